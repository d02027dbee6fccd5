/*
 * Uploads the action's input stream to the S3 bucket named by the action's destination property,
 * under the key formed from the root directory plus the file name. The FILE_SIZE pipeline property
 * picks the route. Sizes up to 5 GiB go in a single putObject carrying a Content-MD5. Larger ones
 * are sent as a multipart upload to a staging key, read back from S3 to compute a checksum,
 * compared with the sender's CHECKSUM, then copied to the final key with the staged copy deleted,
 * or only deleted on mismatch. Errors are logged and clear the inherited result flag rather than
 * propagating, and each S3 step opens and closes its own default S3Client.
 */
package uk.gov.ixmenia.integration.sft.agent.action;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CopyObjectResponse;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.utils.ChecksumUtils;

import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.CHECKSUM;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.DESTINATION;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_NAME;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_SIZE;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.MD5;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.ROOT_DIRECTORY;
import static uk.gov.ixmenia.integration.sft.agent.type.LogEntryType.ACTION_END;
import static uk.gov.ixmenia.integration.sft.agent.type.LogEntryType.ACTION_START;
import static uk.gov.ixmenia.integration.sft.agent.utils.MdcUtil.addMdcProperty;

/**
 * Streams a file into an S3 bucket.
 * Files above five gigabytes are uploaded in parts to a staging folder and
 * checked against the sender's checksum before being moved out of it.
 */
@Slf4j
@Component("writeFileToS3")
@Scope("prototype")
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
@ToString
public class StreamToS3Action extends StreamingAction {
    /**
     * Property naming the staging folder for large uploads; getTempDirPath falls back to "tmp".
     */
    private static final String TMP_FOLDER_PROPERTY = "tempFolder";
    /**
     * 5,368,709,120 bytes. The test against it is strictly greater, so a file of exactly this size
     * takes the single-put route.
     */
    private static final long FIVE_GIGABYTES = 5L * 1024L * 1024L * 1024L;

    /**
     * One per action instance; prototype scope gives each pipeline run its own.
     */
    private final ChecksumUtils checksumUtils = new ChecksumUtils();

    /**
     * Upload errors do not stop the rest of this method, so DESTINATION is recorded and
     * super.process() is called whether or not the upload succeeded.
     */
    @Override
    public boolean process() {
        val t0 = System.nanoTime();

        log.info("{} [writeFileToS3] destination S3 bucket {}", ACTION_START, getProperties().get(DESTINATION_PROPERTY));

        val actionPipelineProperties = getActionPipeline().getActionPipelineProperties();
        val bucketName = properties.get(DESTINATION_PROPERTY);

        sendToBucket(getInputStream(),
                getPath(),
                bucketName,
                actionPipelineProperties);

        // Set on every run, including failed uploads.
        actionPipelineProperties.put(DESTINATION, bucketName);

        log.debug("[writeFileToS3] elapsed time (ms):{}", (System.nanoTime() - t0) / 1000000);
        log.info("{} [writeFileToS3] destination S3 bucket {}", ACTION_END, bucketName);

        return super.process();
    }

    /**
     * Normalises the root directory to end in "/" unless it is empty; for example, "in" becomes
     * "in/", "in/" is unchanged, and a missing value gives "", so the key is the bare file name.
     */
    private String getPath() {
        String path = properties.getOrDefault(ROOT_DIRECTORY.getPropertyName(), "");

        if (path.length() != 0 && !path.endsWith("/")) {
            path = path.concat("/");
        }

        return path;
    }

    private void sendToBucket(InputStream inputStream,
                              String path,
                              String bucketName,
                              Map<ActionPropertyType, Object> actionPipelineProperties) {
        try {
            String filename = path + actionPipelineProperties.get(FILE_NAME);
            // Long.parseLong throws NumberFormatException for a null or non-numeric value, which
            // is handled by the last catch below.
            long fileSize = Long.parseLong((String) actionPipelineProperties.get(FILE_SIZE));

            log.info("Uploading a new object ({}) to S3 bucket ({}) from an inputstream", filename, bucketName);

            // For example, 6 GiB (6,442,450,944 bytes) exceeds the limit and goes to the multipart
            // transfer.
            if (fileSize > FIVE_GIGABYTES) {
                log.warn("File size is > 5Gb, uploading via TransferManager");
                transfer(inputStream,
                        actionPipelineProperties,
                        bucketName,
                        filename);
            } else {
                put(inputStream,
                        actionPipelineProperties,
                        bucketName,
                        filename,
                        fileSize);
            }
        } catch (AwsServiceException ase) {
            // Each catch logs and sets result false without rethrowing, so process continues
            // normally; ChecksumException and IOException come from the MD5 and temporary-file
            // steps in put.
            log.error("Caught an AwsServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response"
                    + " for some reason.");
            log.error("Error Message:    {}", ase.getMessage());
            log.error("HTTP Status Code: {}", ase.statusCode());
            log.error("AWS Error Details:   {}", ase.awsErrorDetails());

            this.result = false;
        } catch (SdkClientException ace) {
            log.error("Caught an SdkClientException, which means the client encountered "
                    + "an internal error while trying to communicate"
                    + " with S3, "
                    + "such as not being able to access the network.");
            log.error("Error Message: {}", ace.getMessage());

            this.result = false;
        } catch (ChecksumException | IOException e) {
            log.error(e.getMessage());
            this.result = false;
        } catch (NumberFormatException e) {
            log.error("File size has not been set. Content length must be greater than or equal to zero.");
            this.result = false;
        }
    }

    /**
     * The contentLength passed to S3 is the FILE_SIZE value, also when the body comes from the
     * temporary copy.
     */
    private void put(InputStream inputStream,
                     Map<ActionPropertyType, Object> actionPipelineProperties,
                     String bucketName,
                     String key,
                     long contentLength)
            throws ChecksumException, IOException {
        // The supplied MD5 is sent as Content-MD5. When it is absent or empty, the stream is first
        // copied to a temporary file, which gives the MD5 and is then uploaded in its place.
        String md5Checksum = (String) actionPipelineProperties.get(MD5);
        Path copy = null;

        // The temporary file is deleted in the finally block, also when the copy fails.
        try {
            // isEmpty treats both null and "" as missing.
            if (StringUtils.isEmpty(md5Checksum)) {
                copy = Files.createTempFile("writeFileToS3", null);
                Files.copy(inputStream, copy, StandardCopyOption.REPLACE_EXISTING);
                try (InputStream copyStream = Files.newInputStream(copy)) {
                    // Only the "MD5" entry of the map returned by generateAll is used.
                    md5Checksum = checksumUtils.generateAll(copyStream).get("MD5");
                }
            }

            // The client is closed as soon as the single put returns or throws.
            try (S3Client client = S3Client.create()) {
                client.putObject(PutObjectRequest.builder()
                                .bucket(bucketName)
                                .key(key)
                                .contentMD5(md5Checksum)
                                .contentLength(contentLength)
                                .build(),
                        copy == null ? RequestBody.fromInputStream(inputStream, contentLength) : RequestBody.fromFile(copy));
            }
        } finally {
            if (copy != null) {
                Files.delete(copy);
            }
        }

        // Reached only when putObject and the temporary-file cleanup both completed without an
        // exception.
        log.info("Upload complete");
    }

    /**
     * Runs the multipart path. It creates an upload on the staging key, sends the stream in 100
     * MiB parts, and completes the upload only if every part succeeded. It then checks the staged
     * object against the sender's checksum before moving it.
     */
    private void transfer(InputStream inputStream,
                          Map<ActionPropertyType, Object> actionPipelineProperties,
                          String bucketName,
                          String filename) {
        try (S3Client client = S3Client.create()) {
            String stagingDir = getTempDirPath();
            // The file name already includes the root path, so staging folder "tmp" and key
            // "in/a.csv" give "tmp/in/a.csv".
            String stagedObject = String.format("%s%s%s", stagingDir, "/", filename);

            CreateMultipartUploadRequest createMultipartUploadRequest = CreateMultipartUploadRequest.builder()
                    .bucket(bucketName)
                    .key(stagedObject)
                    .build();

            // The returned uploadId ties every part, the abort and the completion to this one
            // upload.
            CreateMultipartUploadResponse response = client.createMultipartUpload(createMultipartUploadRequest);

            String uploadId = response.uploadId();

            log.info("UploadId={}", uploadId);

            List<CompletedPart> completedParts = new ArrayList<>();

            // S3 numbers parts from 1, and the number is raised once per uploaded part.
            int partNumber = 1;

            try {
                // 100 MiB (104,857,600 bytes) per read, and each read becomes one part. Each read
                // fills the buffer unless the stream ends, so a 6 GiB file gives 62 parts.
                byte[] buffer = new byte[100 * 1048576];

                // readNBytes returns 0 at end of stream.
                int read = inputStream.readNBytes(buffer, 0, buffer.length);

                // A read of 0 ends the loop, so a stream of exactly n × 100 MiB gives n full parts
                // and no empty part.
                while (read > 0) {
                    // only the bytes actually read belong to this part
                    UploadPartResponse uploadPartResponse = client.uploadPart(UploadPartRequest.builder()
                                    .bucket(bucketName)
                                    .key(stagedObject)
                                    .uploadId(uploadId)
                                    .partNumber(partNumber)
                                    .build(),
                            RequestBody.fromBytes(Arrays.copyOf(buffer, read)));

                    // S3 needs each part's ETag together with its number to assemble the object
                    // when the upload is completed.
                    String etag = uploadPartResponse.eTag();

                    completedParts.add(CompletedPart.builder()
                            .partNumber(partNumber)
                            .eTag(etag)
                            .build());

                    partNumber++;

                    read = inputStream.readNBytes(buffer, 0, buffer.length);
                }
            } catch (IOException | SdkClientException | AwsServiceException e) {
                // A read or upload error stops the loop, aborts the upload so no parts are left
                // stored, and sets result false, which skips completing the upload.
                log.error(e.getMessage());
                client.abortMultipartUpload(AbortMultipartUploadRequest.builder()
                        .bucket(bucketName)
                        .key(stagedObject)
                        .uploadId(uploadId)
                        .build());

                this.result = false;
            }

            // The catch above sets this flag false, which skips completion, verification and the
            // move.
            if (result) {
                CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
                        .parts(completedParts)
                        .build();

                client.completeMultipartUpload(
                        CompleteMultipartUploadRequest.builder()
                                .bucket(bucketName)
                                .key(stagedObject)
                                .uploadId(uploadId)
                                .multipartUpload(completedMultipartUpload)
                                .build()
                );

                String senderChecksum = (String) actionPipelineProperties.get(CHECKSUM);

                // Downloads the whole staged object to compute its checksum; it rebuilds the same
                // staging key from stagingDir and filename.
                String receiverChecksum = calculateChecksum(bucketName,
                        stagingDir,
                        filename);

                // compareChecksums also sets result, true on a match and false otherwise.
                if (compareChecksums(senderChecksum, receiverChecksum)) {
                    moveFile(bucketName,
                            stagedObject,
                            filename);
                } else {
                    log.error("Checksum Mismatch!");

                    this.result = false;

                    log.error("Deleting temp file...");
                    // On a mismatch the staged object is removed and nothing is written under the
                    // final key.
                    client.deleteObject(DeleteObjectRequest.builder()
                            .bucket(bucketName)
                            .key(stagedObject)
                            .build());
                }
            }
        }
    }

    /**
     * Moves the object from the staging key to the final key in the same bucket by copying it and
     * then deleting the source.
     */
    private void moveFile(String bucketName,
                          String stagedObject,
                          String filename) {
        log.info("Moving from staging folder...");

        try (S3Client s3Client = S3Client.create()) {
            log.info("Copying...");
            CopyObjectResponse copyRes = s3Client.copyObject(CopyObjectRequest.builder()
                    .sourceBucket(bucketName)
                    .sourceKey(stagedObject)
                    .destinationBucket(bucketName)
                    .destinationKey(filename)
                    .build());

            // Logs the copy result returned by S3.
            log.info(copyRes.copyObjectResult().toString());

            log.info("Deleting temp file...");
            s3Client.deleteObject(DeleteObjectRequest.builder()
                    .bucket(bucketName)
                    .key(stagedObject)
                    .build());
        }
    }

    /**
     * Returns "" and sets result false when reading or checksumming the staged object fails. It
     * uses generate, not the generateAll used for the MD5 in put.
     */
    private String calculateChecksum(String bucketName,
                                     String stagingDir,
                                     String filename) {
        String checksum = "";

        try (S3Client s3Client = S3Client.create()) {
            String stagedObject = String.format("%s%s%s", stagingDir, "/", filename);

            try (InputStream stream = s3Client.getObject(GetObjectRequest.builder()
                    .bucket(bucketName)
                    .key(stagedObject)
                    .build())) {
                log.info("generating S3 checksum...");
                checksum = checksumUtils.generate(stream);
            } catch (ChecksumException | IOException e) {
                log.error(e.getMessage());

                this.result = false;
            }
        }

        return checksum;
    }

    private boolean compareChecksums(String senderChecksum,
                                     String receiverChecksum) {
        log.info("Sender checksum {}", senderChecksum);
        log.info("S3 checksum {}", receiverChecksum);

        // Recorded through addMdcProperty before the comparison, whether or not the checksums
        // match.
        addMdcProperty("receiverChecksum", receiverChecksum);

        // The comparison is exact and case-sensitive; a receiver value of "" from a failed read
        // cannot match a non-empty sender checksum.
        if (receiverChecksum.equals(senderChecksum)) {
            log.info("Checksum match successful");
            this.result = true;
        } else {
            log.error("Checksum match failure, sender: {}, receiver: {}", senderChecksum, receiverChecksum);
            this.result = false;
        }

        return this.result;
    }

    /**
     * Returns the tempFolder property, or "tmp" when it is null or empty. A trailing slash is not
     * stripped, so "tmp/" would give keys such as "tmp//a.csv".
     */
    private String getTempDirPath() {
        String tempFolder = properties.get(TMP_FOLDER_PROPERTY);

        if (StringUtils.isEmpty(tempFolder)) {
            tempFolder = "tmp";
        }

        return tempFolder;
    }
}
