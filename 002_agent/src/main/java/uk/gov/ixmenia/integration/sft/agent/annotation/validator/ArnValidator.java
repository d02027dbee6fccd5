/*
 * Bean Validation check on a route's actions: any action that has properties must carry a KMS key
 * ARN that matches the expected format and also resolves to an enabled key. isValid walks the
 * route's action containers and passes each non-empty property map to doesArnMatchRegex.
 * doesArnMatchRegex tests the format first and only then asks KmsUtils for the key's details, so
 * badly formed ARNs never reach the lookup.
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
import uk.gov.ixmenia.integration.sft.agent.annotation.ValidArn;
import uk.gov.ixmenia.integration.sft.agent.api.Route;
import uk.gov.ixmenia.integration.sft.agent.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.utils.KmsUtils;

@Slf4j
public class ArnValidator implements ConstraintValidator<ValidArn, Route> {

    @Override
    public void initialize(ValidArn validArn) {
        // No initialisation required
    }

    @Override
    public boolean isValid(Route route, ConstraintValidatorContext constraintValidatorContext) {

        // Starts true, so a route with no containers, or only containers without an action,
        // passes.
        boolean isValid = true;

        List<ActionContainer> actionContainers = route.getActions();

        if (actionContainers != null && !actionContainers.isEmpty()) {

            for (ActionContainer actionContainer : actionContainers) {
                Action action = actionContainer.getAction();
                if ( action != null ) {
                    Map<String, String> properties = actionContainer.getAction().getProperties();
                    // An action with no properties needs no key and passes. A map with any entries
                    // goes to the ARN check, so a map that lacks keyARN fails the whole route.
                    if( properties != null && !properties.isEmpty() ) {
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

    private boolean doesArnMatchRegex(Map<String, String> properties) {
        String arn = properties.get("keyARN");
        String awsEncryptionEndpointOverride = properties.get("awsEncryptionEndpointOverride");
        String awsEncryptionRegionOverride = properties.get("awsEncryptionRegionOverride");
        boolean isValid = false;

        // A missing or empty keyARN leaves isValid false.
        if (StringUtils.isNotEmpty(arn)) {
            // The region part is two letters, one or more lettered parts and one digit, so
            // "eu-west-2" and "ap-south-1" both match. The key id must be a lowercase hex UUID.
            String arnRegex = "^(arn:aws:kms:)([a-z]{2}(-[a-z]+)+-\\d{1}):\\d{12}:key\\/"
                + "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$";

            Pattern pattern = Pattern.compile(arnRegex);
            Matcher matcher = pattern.matcher(arn);

            // find is used, but the ^ and $ anchors make this a whole-string match. An account
            // part of 11 digits, or uppercase hex in the key id, fails here.
            if (matcher.find()) {
                log.debug("arn is valid format.");
                // The override values come straight from the properties and are null when not set.
                DescribeKeyResult describeKeyResult = KmsUtils.getKmsKeyResponse(arn,
                    awsEncryptionEndpointOverride, awsEncryptionRegionOverride);
                // Needs a non-null result whose key metadata reports the key as enabled, so a
                // disabled key fails even when its ARN is well formed.
                isValid = describeKeyResult != null && describeKeyResult.getKeyMetadata().isEnabled();
            } else {
                log.error("Format of supplied ARN is invalid");
                isValid = false;
            }
        }
        return isValid;
    }

}
