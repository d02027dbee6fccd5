/*
 * Declares a Bean Validation constraint for single fields, checked by CronExpressionValidator,
 * reporting MESSAGE by default.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import uk.gov.ixmenia.integration.sft.agent.annotation.validator.CronExpressionValidator;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CronExpressionValidator.class)
@Documented
public @interface CronExpression {

    public static final String MESSAGE = "Invalid cron expression";

    // message, groups and payload are the three members Bean Validation requires of every
    // constraint; empty groups puts the check in the Default group.
    String message() default MESSAGE;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
