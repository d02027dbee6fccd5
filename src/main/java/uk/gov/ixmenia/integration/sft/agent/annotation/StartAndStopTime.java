/*
 * Declares a class-level constraint checked by StartAndStopTimeValidator, which fails a route when
 * only one of its start and stop times is set or when both are equal.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import uk.gov.ixmenia.integration.sft.agent.annotation.validator.StartAndStopTimeValidator;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = StartAndStopTimeValidator.class)
@Documented
public @interface StartAndStopTime {

    // Default for message(); the validator only returns true or false, so this text covers every
    // failing case.
    public static final String MESSAGE = "Start Time and Stop Time must both be specified and must have distinct times";

    String message() default MESSAGE;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
