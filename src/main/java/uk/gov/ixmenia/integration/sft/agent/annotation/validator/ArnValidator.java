/*
 * Validates a Route through the properties of its configured actions: a route with no actions, or
 * whose actions have no properties, passes, while each action carrying properties must give a
 * keyARN in KMS key format that KmsUtils can describe as an enabled key. isValid walks the actions
 * in order and hands each non-empty property map to doesArnMatchRegex, which checks the format
 * first and only then makes the KMS call, passing along the optional endpoint and region overrides
 * from the same map.
 */
package uk.gov.ixmenia.integration.sft.agent.annotation.validator;

import com.amazonaws.services.kms.model.DescribeKeyResult;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import uk.gov.ixmenia.integration.sft.agent.action.Action;
import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.annotation.ValidArn;
import uk.gov.ixmenia.integration.sft.agent.api.Route;
import uk.gov.ixmenia.integration.sft.agent.utils.KmsUtils;

@Slf4j
public class ArnValidator implements ConstraintValidator<ValidArn, Route> {

    @Override
    public void initialize(ValidArn validArn) {
    }

    @Override
    public boolean isValid(Route route, ConstraintValidatorContext constraintValidatorContext) {
        boolean isValid = true;

        List<ActionContainer> actionContainers = route.getActions();
        if (actionContainers != null && !actionContainers.isEmpty()) {
            for (ActionContainer actionContainer : actionContainers) {
                // Containers with a null action are skipped and leave the running result
                // unchanged.
                Action action = actionContainer.getAction();
                if (action != null) {
                    Map<String, String> properties = actionContainer.getAction().getProperties();
                    if (properties != null && !properties.isEmpty()) {
                        // Any non-empty property map is checked, so an action with properties but
                        // no keyARN fails the whole route.
                        isValid = doesArnMatchRegex(properties);
                    } else {
                        isValid = true;
                    }
                    // One failing action fails the route, so a later action cannot clear it.
                    if (!isValid) {
                        break;
                    }
                }
            }
        }
        return isValid;
    }


    /**
     * A missing or empty keyARN fails. Otherwise it must have the form
     * arn:aws:kms:<region>:<12-digit account>:key/<lowercase hex UUID>, with a region such as
     * eu-west-2 or ap-southeast-1, e.g.
     * arn:aws:kms:eu-west-2:123456789012:key/1234abcd-12ab-34cd-56ef-1234567890ab.
     */
    private boolean doesArnMatchRegex(Map<String, String> properties) {

        String arn = properties.get("keyARN");
        // Both overrides may be absent from the map and are then passed to KmsUtils as null.
        String awsEncryptionEndpointOverride = properties
                .get("awsEncryptionEndpointOverride");
        String awsEncryptionRegionOverride = properties.get("awsEncryptionRegionOverride");

        boolean isValid = false;
        if (StringUtils.isNotEmpty(arn)) {
            String arnRegex =
                    "^(arn:aws:kms:)([a-z]{2}(-[a-z]+)+-\\d{1})"
                            + ":\\d{12}:key\\/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$";
            Pattern pattern = Pattern.compile(arnRegex);

            Matcher matcher = pattern.matcher(arn);

            // The ^ and $ anchors make find() act as a full match, so a leading space or an
            // uppercase hex digit in the key id fails.
            if (matcher.find()) {
                log.debug("arn is valid format.");

                DescribeKeyResult describeKeyResult = KmsUtils.getKmsKeyResponse(arn,
                        awsEncryptionEndpointOverride, awsEncryptionRegionOverride);
                // A null result from KmsUtils fails, and so does a key that is found but reported
                // as not enabled.
                isValid = describeKeyResult != null && describeKeyResult.getKeyMetadata().isEnabled();

            } else {
                log.error("Format of supplied ARN is invalid");
                isValid = false;
            }

        }

        return isValid;
    }
}
