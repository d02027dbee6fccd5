/*
 * Checks a String against Quartz cron syntax, naming the Quartz class in full because the
 * constraint annotation shares its simple name.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import uk.gov.ixmenia.integration.sft.agent.annotation.CronExpression;

public class CronExpressionValidator implements
        ConstraintValidator<CronExpression, String> {

    @Override
    public void initialize(CronExpression cronExpression) {
    }

    @Override
    public boolean isValid(String expression, ConstraintValidatorContext constraintValidatorContext) {
        boolean valid = false;

        // Null is rejected here instead of being handed to Quartz.
        if (expression != null) {
            valid = org.quartz.triggers.CronExpression.isValidExpression(expression);
        }

        return valid;
    }
}
