/*
 * Holds the sending routes and the retry behaviour for outgoing transfers, bound from
 * configuration under the keys routes and retryBehaviour; the route accessors copy the set both
 * ways.
 */
package uk.gov.ixmenia.integration.sft.agent.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.sender.retry.SenderRetryBehaviour;

/**
 * The all-args constructor stores the routes set as given, without the copy that setRoutes makes.
 */
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class SenderConfiguration {
    @Valid
    private Set<SendingRoute> routes;

    @Valid
    private SenderRetryBehaviour senderRetryBehaviour = new SenderRetryBehaviour();

    @JsonProperty("routes")
    public Set<SendingRoute> getRoutes() {
        // Throws NullPointerException if routes was never set.
        return new HashSet<>(routes);
    }

    @JsonProperty("routes")
    public void setRoutes(Set<SendingRoute> routes) {
        this.routes = new HashSet<>(routes);
    }

    /**
     * Bound under the key retryBehaviour, not senderRetryBehaviour as in the heartbeat
     * configuration.
     */
    @JsonProperty("retryBehaviour")
    public SenderRetryBehaviour getSenderRetryBehaviour() {
        return senderRetryBehaviour;
    }

    @JsonProperty("retryBehaviour")
    public void setSenderRetryBehaviour(SenderRetryBehaviour senderRetryBehaviour) {
        this.senderRetryBehaviour = senderRetryBehaviour;
    }
}
