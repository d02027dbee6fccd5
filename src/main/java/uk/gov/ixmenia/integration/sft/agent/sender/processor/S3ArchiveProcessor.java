/*
 * Archives an S3 object by copying it, under the same key, into the bucket named by the sending
 * route's archive folder; routes with no archive folder skip this.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CopyObjectResponse;

import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.utils.SanitizeMessageHelper;

@Slf4j
public class S3ArchiveProcessor implements Processor {


    @Override
    public void process(Exchange exchange) {

        SendingRoute route = (SendingRoute) exchange.getIn().getHeader("route");
        String archiveFolder = route.getArchiveFolder();

        if (archiveFolder != null) {
            log.info("Archiving S3 object...");
            String bucketName = exchange.getIn().getHeader("CamelAwsS3BucketName").toString();
            String objectName = exchange.getIn().getHeader("CamelAwsS3Key").toString();

            // A client is built per exchange from the SDK's default region and credential settings
            // and closed by try-with-resources after the copy; the source object is left in place.
            try (S3Client s3Client = S3Client.create()) {
                log.info("Copying...");

                // The archive folder is used as the destination bucket, keeping the same key
                CopyObjectResponse copyRes = s3Client.copyObject(CopyObjectRequest.builder().sourceBucket(bucketName)
                        .sourceKey(objectName)
                        .destinationBucket(archiveFolder)
                        .destinationKey(objectName).build());
                log.info(SanitizeMessageHelper.sanitizeMessage(copyRes.toString()));
                log.info("Finished");
            } catch (SdkException e) {
                log.error("SdkException has been thrown, File has not been archived!", e);
            }
        } else {
            log.debug("Archiving not required");
        }
    }
}
