/*
 * Declares a type-level constraint checked by ArnValidator, which inspects the KMS key settings in
 * a Route's action properties.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import uk.gov.ixmenia.integration.sft.agent.annotation.validator.ArnValidator;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ArnValidator.class)
public @interface ValidArn {
    // The validator returns a single boolean, so this same text is reported for a missing,
    // malformed or disabled key as well as an unknown one.
    public static final String MESSAGE = "The supplied Amazon Resource Name (ARN) does not exist in KMS.  "
            + "Aborting ...";

    String message() default MESSAGE;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
