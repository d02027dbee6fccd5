/*
 * Rejects a sending route that both deletes files on send and names an archive folder, so the
 * route cannot do both.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndDeleteMutualExclusive;
import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;

public class ArchiveAndDeleteMutualExclusiveValidator implements
        ConstraintValidator<ArchiveAndDeleteMutualExclusive, SendingRoute> {

    @Override
    public void initialize(ArchiveAndDeleteMutualExclusive archiveAndDeleteMutualExclusive) {
    }

    @Override
    public boolean isValid(SendingRoute sendingRoute, ConstraintValidatorContext constraintValidatorContext) {
        boolean valid = true;

        // Either setting alone, or neither, passes; a null archive folder counts as no archive, so
        // delete-on-send with no folder is valid.
        if (sendingRoute.isDeleteOnSend() && sendingRoute.getArchiveFolder() != null) {
            valid = false;
        }

        return valid;
    }
}
