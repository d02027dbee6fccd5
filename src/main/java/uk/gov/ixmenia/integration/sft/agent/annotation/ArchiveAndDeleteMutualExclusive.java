/*
 * Declares a Bean Validation constraint for whole classes, with the check delegated to
 * ArchiveAndDeleteMutualExclusiveValidator; a violation carries MESSAGE unless the annotated class
 * sets its own message.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import uk.gov.ixmenia.integration.sft.agent.annotation.validator.ArchiveAndDeleteMutualExclusiveValidator;

/**
 * TYPE means it is placed on a class, not a field, and RUNTIME retention lets the validator find
 * it by reflection.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ArchiveAndDeleteMutualExclusiveValidator.class)
@Documented
public @interface ArchiveAndDeleteMutualExclusive {

    public static final String MESSAGE = "Archive folder and deleteOnSend cannot both be set";

    String message() default MESSAGE;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
