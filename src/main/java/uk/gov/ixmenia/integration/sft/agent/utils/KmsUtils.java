/*
 * Looks up a KMS key's description by ARN, building a new KMS client on every call. A custom
 * endpoint and signing region are used only when both overrides are non-empty; otherwise the SDK's
 * default configuration supplies them. A missing key is logged and yields null, while other
 * service or client errors propagate to the caller.
 */
package uk.gov.ixmenia.integration.sft.agent.utils;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DescribeKeyRequest;
import com.amazonaws.services.kms.model.DescribeKeyResult;
import com.amazonaws.services.kms.model.NotFoundException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@SuppressFBWarnings(value = { "CRLF_INJECTION_LOGS" })
public class KmsUtils {
    public static DescribeKeyResult getKmsKeyResponse(final String keyArn,
                                                       final String awsEncryptionEndpointOverride,
                                                       final String awsEncryptionRegionOverride) {
        final AWSKMSClientBuilder builder = AWSKMSClientBuilder.standard();
        AWSKMS kmsClient;

        // For example, an endpoint with an empty region falls back to the default client.
        if (StringUtils.isNotEmpty(awsEncryptionEndpointOverride)
            && StringUtils.isNotEmpty(awsEncryptionRegionOverride)) {
            kmsClient = builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                awsEncryptionEndpointOverride, awsEncryptionRegionOverride)).build();
        } else {
            kmsClient = builder.build();
        }

        final DescribeKeyRequest keyRequest = new DescribeKeyRequest().withKeyId(keyArn);
        // Stays null when the key is not found, so callers must check for null.
        DescribeKeyResult response = null;
        try {
            response = kmsClient.describeKey(keyRequest);
        }
        catch (NotFoundException e) {
            log.error("Key with ARN {} not found ...", keyArn);
        }
        return response;
    }
}
