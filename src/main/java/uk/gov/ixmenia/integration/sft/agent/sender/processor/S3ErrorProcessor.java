/*
 * Moves a failed S3 object out of its source bucket by copying it under the same key into the
 * bucket named by the route's error folder, then deleting the original. It reads the "route"
 * header and the CamelAwsS3 bucket and key headers, so these must be on the exchange;
 * S3SenderRouteBuilder's exception handler sets "route" just before calling it. An SdkException
 * from either call is logged and not rethrown, so the exchange carries on and the object may stay
 * where it was.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CopyObjectResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;

import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.utils.SanitizeMessageHelper;

@Slf4j
public class S3ErrorProcessor implements Processor {

    @Override
    public void process(final Exchange exchange) {

        final SendingRoute route = (SendingRoute) exchange.getIn().getHeader("route");
        // The error folder is used here as a destination bucket name, not as a prefix inside the
        // source bucket.
        final String errorFolder = route.getErrorFolder();

        log.info("Moving file to Error Bucket...");
        final String bucketName = exchange.getIn().getHeader("CamelAwsS3BucketName").toString();
        final String objectName = exchange.getIn().getHeader("CamelAwsS3Key").toString();

        // The copy comes before the delete inside one try, so a failed copy skips the delete and
        // the object is kept; the client is closed when the block ends.
        try (S3Client s3Client = S3Client.create()) {
            log.info("Copying...");

            CopyObjectResponse copyRes = s3Client.copyObject(CopyObjectRequest.builder()
                    .sourceBucket(bucketName)
                    .sourceKey(objectName)
                    .destinationBucket(errorFolder)
                    .destinationKey(objectName)
                    .build());
            log.info(SanitizeMessageHelper.sanitizeMessage(copyRes.toString()));
            log.debug("Successfully copied file to Error Bucket");

            log.info("Deleting old file...");
            final DeleteObjectRequest deleteRequest = DeleteObjectRequest.builder()
                    .bucket(bucketName)
                    .key(objectName)
                    .build();
            s3Client.deleteObject(deleteRequest);
        } catch (SdkException e) {
            log.error("SdkException has been thrown, File has not been moved to error!", e);
        }
        log.info("Finished");
    }

}
