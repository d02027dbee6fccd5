/*
 * Wraps one Camel context in the Dropwizard Managed lifecycle. The constructor creates the
 * context, turns on message history and MDC logging, sets the shutdown timeout and registers each
 * route builder before anything starts. start and stop then just forward to that context. A route
 * that fails to register is logged and skipped, so construction still succeeds with the remaining
 * routes.
 */
package uk.gov.ixmenia.integration.sft.agent.service;

import static java.lang.Boolean.TRUE;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.dropwizard.lifecycle.Managed;

import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

@Getter
@ToString
@Slf4j
@SuppressFBWarnings({"CRLF_INJECTION_LOGS"})
public class CamelContextManager implements Managed {
    private final CamelContext context;

    public CamelContextManager(Set<RouteBuilder> routes, Long shutDownTimeoutSeconds) {
        this.context = new DefaultCamelContext();
        this.context.setMessageHistory(TRUE);
        this.context.setUseMDCLogging(TRUE);
        // The value is handed to the shutdown strategy unchanged, so it must be in the unit that
        // strategy uses.
        this.context.getShutdownStrategy().setTimeout(shutDownTimeoutSeconds);
        addRoutesToContext(routes);
    }

    @Override
    public void start() throws Exception {
        context.start();
    }

    @Override
    public void stop() throws Exception {
        context.stop();
    }

    // Each builder is added on its own, so one bad builder does not stop the rest from being
    // registered.
    private void addRoutesToContext(final Set<RouteBuilder> routes) {
        for (RouteBuilder route : routes) {
            try {
                context.addRoutes(route);
            } catch (Exception unableToAddRouteToContext) {
                log.error("Unable to add route {} to the Camel camelContext",
                    route, unableToAddRouteToContext);
            }
        }
    }
}
