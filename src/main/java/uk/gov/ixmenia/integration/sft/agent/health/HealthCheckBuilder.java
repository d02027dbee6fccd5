package uk.gov.ixmenia.integration.sft.agent.health;

import java.util.HashSet;
import java.util.Set;

import lombok.ToString;

import org.apache.camel.CamelContext;

import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.HealthCheckType;

@ToString
public class HealthCheckBuilder {

    private final Set<NamedHealthCheck> namedHealthChecks = new HashSet<>();

    /**
     * Returns a copy of the health checks previously added to this builder.
     *
     * @return set of health checks
     */
    public Set<NamedHealthCheck> getHealthChecks() {
        return new HashSet<>(namedHealthChecks);
    }

    /**
     * Adds a health check of the supplied type. Objects needed by the health check are passed in as a vararg.
     *
     * @param healthCheckType - the type of health check to add.
     * @param args - additional objects needed by the health check.
     */
    public void addHealthCheck(HealthCheckType healthCheckType, Object... args) {
        // The first vararg must be a CamelContext whatever the type. An empty args array throws
        // ArrayIndexOutOfBoundsException before this check.
        if (!(args[0] instanceof CamelContext)) {
            throw new SftException("Invalid object supplied - expected instance of CamelContext instead got: " + args[0]);
        }

        // Only CAMEL_CONTEXT adds a check. Other types pass the argument check and add nothing.
        if (healthCheckType == HealthCheckType.CAMEL_CONTEXT) {
            NamedHealthCheck healthCheck = new CamelContextHealthCheck((CamelContext)args[0]);
            healthCheck.setName(HealthCheckType.CAMEL_CONTEXT.getName());
            namedHealthChecks.add(healthCheck);
        }
    }
}
