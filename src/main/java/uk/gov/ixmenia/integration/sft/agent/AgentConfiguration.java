/*
 * Holds the Jackson binding of the agent's YAML configuration, with unknown keys ignored. The
 * routeMonitor, sender, receiver, heartbeat and resourceAccess sections have no default, so they
 * are null when absent; AgentApplication and SpringConfiguration switch features on by testing for
 * null. The remaining fields have defaults.
 */
package uk.gov.ixmenia.integration.sft.agent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.client.HttpClientConfiguration;
import io.dropwizard.health.conf.HealthConfiguration;

import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import uk.gov.ixmenia.integration.sft.agent.config.HeartbeatConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.ReadLockConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.ReceiverConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.ResourceAccessConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.RouteMonitorConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.SenderConfiguration;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentConfiguration extends Configuration {

    /**
     * Used only when a sender section is also present.
     */
    @Valid
    @JsonProperty("routeMonitor")
    private RouteMonitorConfiguration routeMonitorConfiguration;

    @Valid
    @JsonProperty("sender")
    private SenderConfiguration senderConfiguration;

    @Valid
    @JsonProperty("receiver")
    private ReceiverConfiguration receiverConfiguration;

    /**
     * Defaults to an empty client configuration, so the HTTP client bean can always be built.
     */
    @Valid
    @NotNull
    @JsonProperty("httpClient")
    private HttpClientConfiguration httpClientConfiguration = new HttpClientConfiguration();

    @Valid
    @JsonProperty("heartbeat")
    private HeartbeatConfiguration heartbeatConfiguration;

    /**
     * Has a placeholder default, so the NotEmpty check fails only when the key is given an empty
     * value.
     */
    @NotEmpty
    @JsonProperty("apikey")
    private String apikey = "dummy";
    
    /**
     * Passed to SenderManager when sending routes exist.
     */
    @Valid
    @JsonProperty("shutDownTimeoutSeconds")
    private Long shutDownTimeoutSeconds = 30L;

    @JsonProperty("readLock")
    private ReadLockConfiguration readLockConfiguration = new ReadLockConfiguration();
    
    @JsonProperty("fileQueryParameters")
    private String fileQueryParameters = "";
    
    /**
     * May be null. It is handed to the FileReceiver as given.
     */
    @JsonProperty("resourceAccess")
    private Set<ResourceAccessConfiguration> resourceAccessConfigurations;
    
    @Valid
    @JsonProperty("health")
    private HealthConfiguration healthConfiguration = new HealthConfiguration();
}
