/*
 * Passes a sending route whose thread pool size does not exceed its maximum thread pool size.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import uk.gov.ixmenia.integration.sft.agent.annotation.ValidThreadPoolConfiguration;
import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;

public class ThreadPoolValidator implements ConstraintValidator<ValidThreadPoolConfiguration, SendingRoute> {

    @Override
    public void initialize(ValidThreadPoolConfiguration validThreadPoolConfiguration) {
    }

    @Override
    public boolean isValid(SendingRoute sendingRoute, ConstraintValidatorContext constraintValidatorContext) {
        // Equal sizes pass, e.g. 4 and 4, while 5 against a maximum of 4 fails; only the relation
        // is checked, not whether the sizes are positive.
        return sendingRoute.getThreadPoolSize() <= sendingRoute.getMaxThreadPoolSize();
    }
}
