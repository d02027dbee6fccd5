/*
 * For S3 sending routes, checks with a HEAD bucket request that the archive bucket, when set, and
 * the error bucket can be reached; routes of any other type pass without a network call. isValid
 * opens one S3Client per validation, shares it between both checks and closes it through
 * try-with-resources.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndErrorBucketsMustExist;
import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;

public class ArchiveAndErrorBucketsValidator implements
        ConstraintValidator<ArchiveAndErrorBucketsMustExist, SendingRoute> {

    @Override
    public void initialize(ArchiveAndErrorBucketsMustExist archiveAndErrorBucketsMustExist) {
    }

    @Override
    public boolean isValid(SendingRoute sendingRoute, ConstraintValidatorContext constraintValidatorContext) {
        boolean valid = true;
        if ("s3".equals(sendingRoute.getType())) {
            // S3Client.create() takes its region and credentials from the SDK's default provider
            // chains, so problems there surface as exceptions rather than as a false result.
            try (S3Client client = S3Client.create()) {

                String archiveFolder = sendingRoute.getArchiveFolder();
                if (archiveFolder != null && !bucketExists(archiveFolder, client)) {
                    valid = false;
                }
                // The error folder is checked with no null test, and this check still runs after
                // the archive check has failed.
                if (!bucketExists(sendingRoute.getErrorFolder(), client)) {
                    valid = false;
                }
            }
        }

        return valid;
    }

    private boolean bucketExists(String bucketName, S3Client client) {
        HeadBucketRequest headBucketRequest = HeadBucketRequest.builder().bucket(bucketName).build();
        boolean result = true;
        try {
            client.headBucket(headBucketRequest);
        } catch (final S3Exception amazonS3Exception) {
            result = false;
        }
        return result;
    }
}
