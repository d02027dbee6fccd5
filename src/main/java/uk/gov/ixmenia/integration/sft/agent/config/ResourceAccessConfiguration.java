/*
 * Mutable holder of three strings naming a resource and the account id and credentials for it.
 */
package uk.gov.ixmenia.integration.sft.agent.config;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class ResourceAccessConfiguration {
    private String resourceName;
    private String accountId;
    private String accountCredentials;
}
