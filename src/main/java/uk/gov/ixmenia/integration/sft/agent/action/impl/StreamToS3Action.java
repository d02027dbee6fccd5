/*
 * Uploads the pipeline's current input stream to an S3 bucket, either as a single PUT or, for
 * files of five gibibytes and more, as a multipart upload in 100 MiB parts, with optional
 * client-side encryption under a KMS key. process reads the bucket, endpoint override and key
 * settings from the action properties and builds the object key from the root directory and the
 * pipeline's file name. It then hands off to sendToBucket, which picks the upload path from the
 * FILE_SIZE pipeline property. Failures are logged and set the shared result flag to false rather
 * than escaping, and each multipart path completes its upload only while that flag is still true.
 * Unencrypted uploads use a v2 SDK client; encrypted ones use the v1 encryption client.
 */
package uk.gov.ixmenia.integration.sft.agent.action.impl;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DescribeKeyResult;
import com.amazonaws.services.s3.AmazonS3EncryptionClientV2Builder;
import com.amazonaws.services.s3.AmazonS3EncryptionV2;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.CryptoConfigurationV2;
import com.amazonaws.services.s3.model.CryptoMode;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.KMSEncryptionMaterialsProvider;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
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
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

import uk.gov.ixmenia.integration.sft.agent.action.StreamingAction;
import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;
import uk.gov.ixmenia.integration.sft.agent.utils.ChecksumUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.KmsUtils;

/**
 * Prototype scope gives each lookup of the writeFileToS3 bean its own instance, so one run's
 * instance state, such as its checksumUtils and result flag, is not shared with another run.
 */
@Component("writeFileToS3")
@Scope("prototype")
@Slf4j
@ToString
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
/**
 * <p>
 * This class streams the file being run through the pipeline up to the S3 bucket specified by the 'destination' property.
 * </p>
 * <p>
 * The supported configuration attributes are:<br>
 * <ul>
 * <li>root directory: This will create a 'folder' within the S3 bucket.</li>
 * <li>destination: Destination S3 bucket. (Required)</li>
 * <li>awsOverrideEndpoint: overrides the S3 endpoint for unencrypted uploads. (Optional)</li>
 * <li>keyARN: Arn of AWS KMS key; when set, the file is encrypted with this key before upload. (Optional)</li>
 * <li>awsEncryptionEndpointOverride: if using KMS for encryption, you can override the endpoint, together with the region. (Optional)</li>
 * <li>awsEncryptionRegionOverride: if using KMS for encryption, you can override the region, together with the endpoint. (Optional)</li>
 * </ul>
 * </p>
 */
public class StreamToS3Action extends StreamingAction {

    /**
     * Endpoint URI for the plain v2 S3 client only; encrypted uploads ignore it and use the two
     * encryption overrides below instead.
     */
    private static final String AWS_OVERRIDE_PROPERTY = "awsOverrideEndpoint";

    /**
     * A non-empty value switches every upload path to client-side encryption, and the same value
     * is passed to KmsUtils to look the key up.
     */
    private static final String KEY_ARN = "keyARN";

    /**
     * Takes effect in generateS3EncryptionClient only when the region override is also non-empty;
     * the same endpoint then serves both the S3 encryption client and its KMS client, and it is
     * also passed to KmsUtils.
     */
    private static final String AWS_ENCRYPTION_ENDPOINT_OVERRIDE = "awsEncryptionEndpointOverride";

    /**
     * Paired with the endpoint override above; generateS3EncryptionClient ignores it when it is
     * set on its own.
     */
    private static final String AWS_ENCRYPTION_REGION_OVERRIDE = "awsEncryptionRegionOverride";

    /**
     * Binary units: 1,073,741,824 bytes.
     */
    private static final long GIGABYTE = 1024L * 1024L * 1024L;

    /**
     * 5,368,709,120 bytes, the size from which sendToBucket switches from a single PUT to a
     * multipart upload.
     */
    private static final long FIVE_GIGABYTES = GIGABYTE * 5L;

    private static final long MEGABYTE = 1024L * 1024L;

    /**
     * Multipart part size, 104,857,600 bytes. A file of exactly 5 GiB is 5,120 MiB, so it is sent
     * as 51 full parts plus a final 20 MiB part, 52 parts in all.
     */
    private static final long ONE_HUNDRED_MEGABYTES = MEGABYTE * 100L;

    /**
     * Used only on the unencrypted single-PUT path, to compute an MD5 when the pipeline did not
     * supply one.
     */
    private final ChecksumUtils checksumUtils;

    public StreamToS3Action() {
        checksumUtils = new ChecksumUtils();
    }

    /**
     * Starts the v1 encrypted multipart upload and declares the whole object's length and the
     * pipeline's MD5 in its metadata; the MD5 is null if the pipeline never set it.
     */
    private static InitiateMultipartUploadResult initiateMultipartUpload(Map<ActionPropertyType, Object> pipelineProperties, String bucketName, String key, AmazonS3EncryptionV2 s3Encryption, long contentLength) {
        InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(bucketName, key);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(contentLength);
        metadata.setContentMD5((String) pipelineProperties.get(ActionPropertyType.MD5));
        initiateMultipartUploadRequest.setObjectMetadata(metadata);
        return s3Encryption.initiateMultipartUpload(initiateMultipartUploadRequest);
    }

    /**
     * Builds one v1 part request that reads partSize bytes from the shared stream; part numbers
     * count from 1, and lastPart marks the part that closes the encrypted object.
     */
    private static UploadPartRequest uploadPartRequest(InputStream inputStream, String bucketName, String filename, String uploadId, long partSize, boolean lastPart, int part) {
        return new UploadPartRequest()
                .withBucketName(bucketName)
                .withKey(filename)
                .withUploadId(uploadId)
                .withPartNumber(part)
                .withInputStream(inputStream)
                .withPartSize(partSize)
                .withLastPart(lastPart);
    }

    /**
     * A null or empty override yields a client from the SDK's default configuration; any other
     * value must parse as a URI, or URI.create throws IllegalArgumentException.
     */
    private static S3Client generateS3Client(String overridePath) {
        S3Client clientToReturn;
        if (StringUtils.isEmpty(overridePath)) {
            clientToReturn = S3Client.create();
        } else {
            clientToReturn = S3Client.builder().endpointOverride(URI.create(overridePath)).build();
        }
        return clientToReturn;
    }

    /**
     * Configures authenticated-encryption mode with the Bouncy Castle provider and a KMS materials
     * provider bound to the given key ARN. The override branch runs only when both endpoint and
     * region are non-empty: it points the S3 and KMS clients at that same endpoint and region and
     * switches to path-style bucket addressing. If either value is missing, the builder's defaults
     * apply.
     */
    private static AmazonS3EncryptionV2 generateS3EncryptionClient(String keyArn, String encryptionEndpointOverride, String encryptionRegionOverride) {
        AmazonS3EncryptionClientV2Builder builder = AmazonS3EncryptionClientV2Builder.standard()
            .withCryptoConfiguration(new CryptoConfigurationV2()
                    .withCryptoProvider(new BouncyCastleProvider())
                    .withCryptoMode(CryptoMode.AuthenticatedEncryption))
            .withEncryptionMaterialsProvider(new KMSEncryptionMaterialsProvider(keyArn));
        AmazonS3EncryptionV2 s3EncryptionToReturn;
        if (StringUtils.isNotEmpty(encryptionEndpointOverride) && StringUtils.isNotEmpty(encryptionRegionOverride)) {
            s3EncryptionToReturn = builder
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(encryptionEndpointOverride, encryptionRegionOverride))
                    .withKmsClient(AWSKMSClientBuilder.standard().withEndpointConfiguration(
                            new AwsClientBuilder.EndpointConfiguration(encryptionEndpointOverride, encryptionRegionOverride)).build())
                    .withPathStyleAccessEnabled(Boolean.TRUE)
                    .build();
        } else {
            s3EncryptionToReturn = builder.build();
        }
        return s3EncryptionToReturn;
    }


    /**
     * Runs the upload and then always returns super.process(); an upload failure shows only
     * through the result flag that the helpers set to false.
     */
    @Override
    public boolean process() {
        long start = System.nanoTime();
        String keyArn = getKeyArn();
        // An absent or empty keyARN means the upload is not encrypted.
        boolean encrypt = StringUtils.isNotEmpty(keyArn);
        log.info("{} [writeFileToS3] destination S3 bucket {}", LogEntryType.ACTION_START, getProperties().get(DESTINATION_PROPERTY));
        Map<ActionPropertyType, Object> pipelineProperties = getActionPipeline().getActionPipelineProperties();
        String bucketName = properties.get(DESTINATION_PROPERTY);
        String endpointOverride = properties.get(AWS_OVERRIDE_PROPERTY);
        sendToBucket(getInputStream(), getPath(), bucketName, endpointOverride, pipelineProperties, encrypt);
        // Written after sendToBucket returns, whether or not the upload succeeded.
        pipelineProperties.put(ActionPropertyType.DESTINATION, bucketName);
        // Dividing elapsed nanoseconds by 1,000,000 gives whole milliseconds, e.g. 2,500,000,000
        // ns is logged as 2500.
        log.debug("[writeFileToS3] elapsed time (ms):{}", (System.nanoTime() - start) / 1_000_000);
        log.info("{} [writeFileToS3] destination S3 bucket {}", LogEntryType.ACTION_END, bucketName);
        return super.process();
    }

    /**
     * Adds one trailing slash to the root directory when it has none, so the result can be
     * prefixed to the file name: "inbound" becomes "inbound/", "inbound/" is kept, and an absent
     * or empty value yields "", which leaves the key as the bare file name.
     */
    private String getPath() {
        String path = properties.getOrDefault(ActionPropertyType.ROOT_DIRECTORY.getPropertyName(), "");
        if (path.length() != 0 && !path.endsWith("/")) {
            path = path.concat("/");
        }
        return path;
    }

    private String getKeyArn() {
        return properties.get(KEY_ARN);
    }

    private String getAwsEncryptionEndpointOverride() {
        return properties.get(AWS_ENCRYPTION_ENDPOINT_OVERRIDE);
    }

    private String getAwsEncryptionRegionOverride() {
        return properties.get(AWS_ENCRYPTION_REGION_OVERRIDE);
    }

    /**
     * Looks up the configured key through KmsUtils, using the same encryption overrides as the S3
     * client; both callers treat a null result as a missing key.
     */
    private DescribeKeyResult getKey() {
        String arn = getKeyArn();
        return KmsUtils.getKmsKeyResponse(arn, getAwsEncryptionEndpointOverride(), getAwsEncryptionRegionOverride());
    }

    /**
     * Builds the object key and reads the size, picks single or multipart upload, and turns every
     * caught exception into a logged error and result = false, so none of them reaches process.
     */
    private void sendToBucket(InputStream inputStream, String path, String bucketName, String awsEndpointOverride, Map<ActionPropertyType, Object> pipelineProperties, boolean encrypt) {

        try {
            // Object key is the root path plus the pipeline's FILE_NAME, e.g. "inbound/" and
            // "data.csv" give "inbound/data.csv".
            String filename = path + pipelineProperties.get(ActionPropertyType.FILE_NAME);
            // FILE_SIZE is stored as a String; if it is missing, Long.parseLong(null) throws
            // NumberFormatException, which is handled below.
            long fileSize = Long.parseLong((String) pipelineProperties.get(ActionPropertyType.FILE_SIZE));
            log.info("Uploading a new object ({}) to S3 bucket ({}) from an inputstream", filename, bucketName);
            // The test is >=, so a file of exactly 5 GiB also takes the multipart path.
            if (fileSize >= FIVE_GIGABYTES) {
                log.info("File size is > 5GB, uploading via multipart uploader");
                transfer(inputStream, pipelineProperties, bucketName, awsEndpointOverride, filename, encrypt);
            } else {
                put(inputStream, pipelineProperties, bucketName, awsEndpointOverride, filename, fileSize, encrypt);
            }
        } catch (AwsServiceException ase) {
            log.error("Caught an AwsServiceException, which means your request made it to Amazon S3, but was rejected with an error response for some reason.");
            log.error("Error Message:    {}", ase.getMessage());
            log.error("HTTP Status Code: {}", ase.statusCode());
            log.error("AWS Error Details:   {}", ase.awsErrorDetails());
            result = false;
        } catch (SdkClientException ace) {
            log.error("Caught an SdkClientException, which means the client encountered an internal error while trying to communicate with S3, such as not being able to access the network.");
            log.error("Error Message: {}", ace.getMessage());
            result = false;
        } catch (com.amazonaws.SdkClientException e) {
            log.error("Caught an SdkClientException from the encryption client: {}", e.getMessage());
            result = false;
        } catch (ChecksumException | IOException e) {
            log.error(e.getMessage());
            result = false;
        } catch (NumberFormatException e) {
            log.error("File size has not been set. Content length must be greater than or equal to zero.");
            result = false;
        }
    }

    /**
     * Encrypted uploads go through the v1 encryption client; plain ones go through a v2 client
     * that is created and closed for this single PUT.
     */
    private void put(InputStream inputStream, Map<ActionPropertyType, Object> pipelineProperties, String bucketName, String awsEndpointOverride, String key, long contentLength, boolean encrypt) throws ChecksumException, IOException {
        if (encrypt) {
            encryptAndPut(pipelineProperties, bucketName, key, contentLength);
        } else {
            String md5Checksum = (String) pipelineProperties.get(ActionPropertyType.MD5);
            Path copy = null;
            // When the pipeline carries no MD5, the stream is first copied to a temporary file,
            // which gives the MD5 before the PUT and is then uploaded in place of the stream.
            // The temporary file is deleted in the finally block, also when the copy fails.
            try {
                if (StringUtils.isEmpty(md5Checksum)) {
                    // A null suffix gives the temporary file the default ".tmp" suffix.
                    copy = Files.createTempFile("writeFileToS3", null);
                    // REPLACE_EXISTING is required because createTempFile has already created the
                    // empty target; without it Files.copy would throw FileAlreadyExistsException.
                    Files.copy(inputStream, copy, StandardCopyOption.REPLACE_EXISTING);
                    try (InputStream copyStream = Files.newInputStream(copy)) {
                        // The original stream has already been drained into the copy, so the MD5
                        // is computed by re-reading the file.
                        md5Checksum = checksumUtils.generateAll(copyStream).get("MD5");
                    }
                }
                try (S3Client client = generateS3Client(awsEndpointOverride)) {
                    // The declared content length still comes from FILE_SIZE even when the body is
                    // the temporary file, so the file's size and FILE_SIZE must agree for S3 to
                    // accept the request.
                    client.putObject(PutObjectRequest.builder()
                                    .bucket(bucketName)
                                    .key(key)
                                    .contentMD5(md5Checksum)
                                    .contentLength(contentLength)
                                    .build(),
                            copy == null ? RequestBody.fromInputStream(inputStream, contentLength) : RequestBody.fromFile(copy));
                }
            } finally {
                // The copy is removed even when hashing or the PUT throws; a failing delete throws
                // IOException, which sendToBucket catches.
                if (copy != null) {
                    Files.delete(copy);
                }
            }
            log.info("Upload complete");
        }
    }

    /**
     * Resolves the KMS key, builds an encryption client for it and sends the object in one PUT,
     * with the pipeline's MD5 and FILE_SIZE as metadata. If the key is missing, result is set to
     * false and the method returns before any upload starts.
     */
    private void encryptAndPut(Map<ActionPropertyType, Object> pipelineProperties, String bucketName, String key, long contentLength) {
        log.info("encrypt and put.  New S3 upload");
        String md5Checksum = (String) pipelineProperties.get(ActionPropertyType.MD5);
        DescribeKeyResult keyResponse = getKey();
        if (keyResponse == null) {
            log.error("No key exists for provided kms key identifier");
            result = false;
            return;
        }
        // The encryption client is built from the ARN in the returned key metadata, not from the
        // configured property value.
        String keyArn = keyResponse.getKeyMetadata().getArn();
        AmazonS3EncryptionV2 s3Encryption = generateS3EncryptionClient(keyArn, getAwsEncryptionEndpointOverride(), getAwsEncryptionRegionOverride());
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(contentLength);
        metadata.setContentMD5(md5Checksum);
        s3Encryption.putObject(bucketName, key, inputStream, metadata);
    }

    /**
     * Multipart path for large files. The unencrypted branch reads the stream strictly in order,
     * one 100 MiB slice per part, and records each part number with its ETag so that S3 can
     * assemble the object on completion.
     */
    private void transfer(InputStream inputStream, Map<ActionPropertyType, Object> pipelineProperties, String bucketName, String awsEndpointOverride, String filename, boolean encrypt) {
        if (encrypt) {
            encryptAndTransfer(inputStream, pipelineProperties, bucketName, filename);
        } else {
            try (S3Client client = generateS3Client(awsEndpointOverride)) {
                // Same FILE_SIZE value that sendToBucket has already parsed successfully.
                long contentLength = Long.parseLong((String) pipelineProperties.get(ActionPropertyType.FILE_SIZE));
                // Create a list of CompletedPart objects, one for each part uploaded.
                List<CompletedPart> completedParts = new ArrayList<>();
                // Create request to initiate upload.
                CreateMultipartUploadRequest createMultipartUploadRequest = CreateMultipartUploadRequest.builder()
                        .bucket(bucketName)
                        .key(filename)
                        .build();
                CreateMultipartUploadResponse response = client.createMultipartUpload(createMultipartUploadRequest);
                // The upload id ties every later part, abort and completion request to this
                // upload.
                String uploadId = response.uploadId();
                log.info("commencing upload of file to S3 - UploadId={}", uploadId);
                try {
                    long partSize = ONE_HUNDRED_MEGABYTES;  // Set part size to 100 MB.

                    long filePosition = 0;
                    // Parts are numbered from 1, and the loop ends once filePosition reaches the
                    // declared length, not when the stream runs out.
                    for (int part = 1; filePosition < contentLength; part++) {
                        // Last part can be less than partSize.
                        partSize = Math.min(partSize, (contentLength - filePosition));

                        // Create request to upload a part.
                        log.info("Upload starts for part: {}", part);
                        software.amazon.awssdk.services.s3.model.UploadPartRequest uploadPartRequest = software.amazon.awssdk.services.s3.model.UploadPartRequest.builder()
                                .bucket(bucketName)
                                .key(filename)
                                .uploadId(uploadId)
                                .partNumber(part)
                                .build();
                        // Each call consumes exactly partSize bytes from the shared stream, so the
                        // parts must be sent one after another in this order.
                        UploadPartResponse uploadPartResponse = client.uploadPart(uploadPartRequest, RequestBody.fromInputStream(inputStream, partSize));
                        // Add the part number and etag to a list of completed uploads
                        CompletedPart completedPart = CompletedPart.builder()
                                .partNumber(part)
                                .eTag(uploadPartResponse.eTag())
                                .build();
                        completedParts.add(completedPart);
                        // Move the file stream position to the next part.
                        filePosition += partSize;
                        log.info("Uploaded part {}, total {} remaining {}", part, filePosition, (contentLength - filePosition));
                    }
                } catch (SdkClientException | AwsServiceException ex) {
                    // On a client or service error, the upload is aborted so that S3 discards the
                    // parts already stored, and result = false below skips the completion step.
                    log.warn("Failed to upload file: {}", ex.getMessage());
                    AbortMultipartUploadRequest abortMultipartUploadRequest = AbortMultipartUploadRequest.builder()
                            .bucket(bucketName)
                            .key(filename)
                            .uploadId(uploadId)
                            .build();
                    client.abortMultipartUpload(abortMultipartUploadRequest);
                    log.info("Aborted upload.");
                    result = false;
                }
                // Completion runs only while result is still true; it needs every part in
                // ascending part-number order, which the loop produces.
                if (result) {
                    CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
                            .parts(completedParts)
                            .build();
                    CompleteMultipartUploadRequest completeMultipartUploadRequest = CompleteMultipartUploadRequest.builder()
                            .bucket(bucketName)
                            .key(filename)
                            .uploadId(uploadId)
                            .multipartUpload(completedMultipartUpload)
                            .build();
                    client.completeMultipartUpload(completeMultipartUploadRequest);
                    log.info("all parts uploaded: {}", uploadId);
                }
            }
        }
    }

    /**
     * Encrypted multipart path on the v1 encryption client. It mirrors the plain loop, but it also
     * tracks the bytes remaining so that the final part can be flagged, and it passes the
     * collected part results straight to the completion request.
     */
    private void encryptAndTransfer(InputStream inputStream, Map<ActionPropertyType, Object> pipelineProperties, String bucketName, String filename) {
        DescribeKeyResult keyResponse = getKey();
        if (keyResponse == null) {
            log.error("No key exists for provided kms key identifier");
            result = false;
            return;
        }
        String keyArn = keyResponse.getKeyMetadata().getArn();
        AmazonS3EncryptionV2 s3Encryption = generateS3EncryptionClient(keyArn, getAwsEncryptionEndpointOverride(), getAwsEncryptionRegionOverride());
        // Same FILE_SIZE value that sendToBucket has already parsed successfully.
        long contentLength = Long.parseLong((String) pipelineProperties.get(ActionPropertyType.FILE_SIZE));
        InitiateMultipartUploadResult initiateMultipartUploadResult = initiateMultipartUpload(pipelineProperties, bucketName, filename, s3Encryption, contentLength);
        String uploadId = initiateMultipartUploadResult.getUploadId();
        log.info("Initiated upload with id: {}", uploadId);
        List<UploadPartResult> uploadResponses = new ArrayList<>();
        long partSize = ONE_HUNDRED_MEGABYTES;
        long remaining = contentLength;
        boolean lastPart = false;
        long filePosition = 0, part = 1;
        try {
            while (filePosition < contentLength) {
                partSize = Math.min(partSize, (contentLength - filePosition));
                // remaining is contentLength minus the bytes already sent, and once it fits within
                // partSize this part is the last. Example: for 5,368,709,120 bytes, part 52 starts
                // with 20,971,520 bytes remaining, partSize shrinks to that amount, and lastPart
                // becomes true.
                if (remaining <= partSize) {
                    lastPart = true;
                }
                UploadPartRequest uploadRequest = uploadPartRequest(inputStream, bucketName, filename, uploadId, partSize, lastPart, (int) part);
                log.info("Upload starts for part: {}", part);
                // Parts must go through the encryption client sequentially, since each one reads
                // the next partSize bytes of the same stream.
                uploadResponses.add(s3Encryption.uploadPart(uploadRequest));
                filePosition += partSize;
                remaining = contentLength - filePosition;
                log.info("Uploaded part {}, total {} remaining {}", part, filePosition, remaining);
                part++;
            }
            log.info("all parts uploaded: {}", uploadId);
        } catch (com.amazonaws.SdkClientException e) {
            // A v1 client error aborts the upload, which discards any parts already stored, and
            // sets result to false so that completion is skipped.
            log.warn("Failed to upload file: {}", e.getMessage());
            com.amazonaws.services.s3.model.AbortMultipartUploadRequest abortMultipartUploadRequest = new com.amazonaws.services.s3.model.AbortMultipartUploadRequest(bucketName, filename, initiateMultipartUploadResult.getUploadId());
            s3Encryption.abortMultipartUpload(abortMultipartUploadRequest);
            log.info("Aborted upload.");
            result = false;
        }
        // Completion joins the parts in order using the ETags from the collected part results,
        // then logs the ETag that S3 returns for the whole object.
        if (result) {
            com.amazonaws.services.s3.model.CompleteMultipartUploadRequest completeMultipartUploadRequest = new com.amazonaws.services.s3.model.CompleteMultipartUploadRequest()
                    .withUploadId(uploadId)
                    .withBucketName(bucketName)
                    .withKey(filename)
                    .withPartETags(uploadResponses);
            CompleteMultipartUploadResult uploadResult = s3Encryption.completeMultipartUpload(completeMultipartUploadRequest);
            log.info("file encrypted and uploaded successfully with Entity Tag: {}", uploadResult.getETag());
        }

    }
}
