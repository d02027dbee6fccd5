/*
 * Holds the heartbeat settings bound from JSON: the actions to run, the routes, the receiving
 * endpoint and the sender retry behaviour. The collection accessors copy their argument, so
 * callers never share the stored list or set. Validation requires actions, checks the endpoint's
 * characters and cascades into the routes and the retry behaviour.
 */
package uk.gov.ixmenia.integration.sft.agent.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.api.HeartbeatRoute;
import uk.gov.ixmenia.integration.sft.agent.sender.retry.SenderRetryBehaviour;

public class HeartbeatConfiguration {

    /**
     * Used only to build the default SenderRetryBehaviour below, which applies when configuration
     * supplies none: three redeliveries, a 10000 delay, a 2.0 multiplier and a 10000 cap.
     */
    private static final int DEFAULT_MAXIMUM_REDELIVERIES = 3;
    private static final long DEFAULT_REDELIVERY_DELAY = 10000L;
    private static final double DEFAULT_BACKOFF_MULTIPLIER = 2.0;
    private static final long DEFAULT_MAXIMUM_REDELIVERY_DELAY = 10000L;

    @NotNull
    private List<ActionContainer> actions;

    @Valid
    private Set<HeartbeatRoute> routes;

    /**
     * Needs one or more letters, digits or - . _ ~ / characters, so heartbeat/in passes and heart
     * beat fails on the space; under Bean Validation a null endpoint is not rejected.
     */
    @Pattern(regexp =  "[-A-Za-z0-9._~/]+",
            message = "Heartbeat receiving route contains an invalid character")
    private String endpoint;

    @Valid
    private SenderRetryBehaviour senderRetryBehaviour =
            new SenderRetryBehaviour(DEFAULT_MAXIMUM_REDELIVERIES, DEFAULT_REDELIVERY_DELAY, DEFAULT_BACKOFF_MULTIPLIER, DEFAULT_MAXIMUM_REDELIVERY_DELAY);


    @JsonProperty("routes")
    public Set<HeartbeatRoute> getRoutes() {
        // Copying a null set throws NullPointerException, so routes must have been set before this
        // is called.
        return new HashSet<>(routes);
    }

    @JsonProperty("routes")
    public void setRoutes(Set<HeartbeatRoute> routes) {
        this.routes = new HashSet<>(routes);
    }

    @JsonProperty("endpoint")
    public String getEndpoint() {
        return endpoint;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @JsonProperty("senderRetryBehaviour")
    public SenderRetryBehaviour getSenderRetryBehaviour() {
        return senderRetryBehaviour;
    }

    @JsonProperty("senderRetryBehaviour")
    public void setSenderRetryBehaviour(SenderRetryBehaviour senderRetryBehaviour) {
        this.senderRetryBehaviour = senderRetryBehaviour;
    }

    @JsonProperty("actions")
    public List<ActionContainer> getActions() {
        return new ArrayList<>(actions);
    }

    public void setActions(Collection<ActionContainer> actions) {
        this.actions = new ArrayList<>(actions);
    }


    /**
     * Replaces any existing actions with a one-element list; Jackson binds a property named action
     * here by the setter's name, so a single action can be given.
     */
    public void setAction(ActionContainer actionContainer) {
        actions = new ArrayList<>();
        actions.add(actionContainer);
    }
}
