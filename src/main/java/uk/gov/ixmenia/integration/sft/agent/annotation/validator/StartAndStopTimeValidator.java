/*
 * Passes a route when its start and stop times are both unset, or both set to different values.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import uk.gov.ixmenia.integration.sft.agent.annotation.StartAndStopTime;
import uk.gov.ixmenia.integration.sft.agent.api.Route;

public class StartAndStopTimeValidator implements ConstraintValidator<StartAndStopTime, Route> {

    @Override
    public void initialize(StartAndStopTime startAndStopTime) {
    }

    @Override
    public boolean isValid(Route route, ConstraintValidatorContext constraintValidatorContext) {
        boolean valid = true;

        // Three failing cases: only a start time, only a stop time, or both set and equal by
        // equals(); e.g. a start with no stop fails, while both null passes.
        if ((route.getStartTime() != null && route.getStopTime() == null)
                || (route.getStartTime() == null && route.getStopTime() != null)
                || (route.getStartTime() != null && route.getStartTime().equals(route.getStopTime()))) {
            valid = false;
        }

        return valid;
    }
}
