/*
 * Declares a class-level Bean Validation constraint whose check is delegated to
 * ArchiveAndErrorBucketsValidator; RUNTIME retention lets the validation framework find it by
 * reflection when a route is validated.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import uk.gov.ixmenia.integration.sft.agent.annotation.validator.ArchiveAndErrorBucketsValidator;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ArchiveAndErrorBucketsValidator.class)
@Documented
public @interface ArchiveAndErrorBucketsMustExist {

    // Default for message(), reported when the validator returns false unless the annotation is
    // given its own text.
    public static final String MESSAGE = "ERROR: the SFT Agent cannot access 1 or more of your buckets";

    String message() default MESSAGE;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
