/*
 * Wraps the set of receiving routes bound from JSON and validated by cascade; the accessors copy
 * the set, so the stored one is never shared.
 */
package uk.gov.ixmenia.integration.sft.agent.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import uk.gov.ixmenia.integration.sft.agent.api.ReceivingRoute;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class ReceiverConfiguration {
    @Valid
    private Set<ReceivingRoute> routes;

    @JsonProperty("routes")
    public Set<ReceivingRoute> getRoutes() {
        // Throws NullPointerException if routes was never set; the all-args constructor stores its
        // set without copying.
        return new HashSet<>(routes);
    }

    @JsonProperty("routes")
    public void setRoutes(Set<ReceivingRoute> routes) {
        this.routes = new HashSet<>(routes);
    }
}
