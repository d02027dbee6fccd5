/*
 * Adapts a CamelContextManager to the SenderManager contract. The constructor builds one context
 * manager from the injected sender route builders and timeout. getManaged hands out that same
 * instance for lifecycle control, and getHealthChecks reports a Camel-context check over its
 * context. Prototype scope gives each injection point its own instance, and so its own Camel
 * context.
 */
package uk.gov.ixmenia.integration.sft.agent.service;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

import lombok.ToString;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.health.HealthCheckBuilder;
import uk.gov.ixmenia.integration.sft.agent.health.NamedHealthCheck;
import uk.gov.ixmenia.integration.sft.agent.type.HealthCheckType;

@Component
@Scope(scopeName = "prototype")
@ToString
public class CamelSenderManager implements SenderManager {

    private final CamelContextManager contextManager;

    public CamelSenderManager(Set<RouteBuilder> senderRouteBuilders,
                              final Long shutDownTimeoutSeconds) {
        this.contextManager = new CamelContextManager(senderRouteBuilders, shutDownTimeoutSeconds);
    }

    @Override
    @SuppressFBWarnings(value = { "EI_EXPOSE_REP" },
        justification = "CamelContext does not support clone")
    public CamelContextManager getManaged() {
        // Returns the live instance, so starting or stopping it affects this sender directly.
        return contextManager;
    }

    @Override
    public Set<NamedHealthCheck> getHealthChecks() {
        // A new builder is made on every call, so nothing carries over between calls through it.
        HealthCheckBuilder healthCheckBuilder = new HealthCheckBuilder();
        healthCheckBuilder.addHealthCheck(HealthCheckType.CAMEL_CONTEXT,contextManager.getContext());
        return healthCheckBuilder.getHealthChecks();
    }
}
