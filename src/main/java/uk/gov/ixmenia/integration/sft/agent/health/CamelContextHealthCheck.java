package uk.gov.ixmenia.integration.sft.agent.health;

import java.util.Collection;
import java.util.List;

import lombok.ToString;

import org.apache.camel.CamelContext;
import org.apache.camel.Route;
import org.apache.camel.ServiceStatus;
import org.apache.camel.StatefulService;
import org.springframework.util.CollectionUtils;

/**
 * Performs health checks on a provided CamelContext.
 *
 */
@ToString
public class CamelContextHealthCheck extends NamedHealthCheck {

    /**
     * The CamelContext to perform health checks on.
     */
    private final CamelContext camelContext;

    public CamelContextHealthCheck(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    /**
     * Routes are inspected only once the context itself reports started. Until then the context
     * message is returned and no route is checked.
     */
    @Override
    protected Result check() {
        Result result = checkCamelContextHasStarted();

        if (result.isHealthy()) {
            List<Route> routes = camelContext.getRoutes();
            result = checkRoutesStarted(routes);
        }
        return result;
    }

    /**
     * Checks if the provided routes have started.
     *
     * @param routes - the routes to check.
     *
     * @return an unhealthy result if any route has not started, otherwise a healthy result.
     */
    private Result checkRoutesStarted(Collection<Route> routes) {
        Result result = Result.healthy();

        // A null or empty route list counts as healthy.
        if (!CollectionUtils.isEmpty(routes)) {
            for(Route route : routes) {
                result = checkRouteHasStarted(route);
                if (!result.isHealthy()) {
                    // Stops at the first route that is not started, so only that route's id is
                    // reported.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks if the provided CamelContext has started.
     *
     * @return an unhealthy result if CamelContext has not started, otherwise a healthy result.
     */
    private Result checkCamelContextHasStarted() {
        Result result = Result.healthy();
        ServiceStatus camelStatus = camelContext.getStatus();
        if (! camelStatus.isStarted()) {
            result = Result.unhealthy("The CamelContext is not running");
        }
        return result;
    }

    /**
     * Checks if the provided route has started.
     *
     * @return an unhealthy result if the route has not started, otherwise a healthy result.
     */
    private Result checkRouteHasStarted(Route route) {
        Result result = Result.healthy();
        // Routes that are not a StatefulService cannot report a state and are treated as healthy.
        if (route instanceof StatefulService) {
            StatefulService statefulService = (StatefulService)route;
            if (! statefulService.isStarted()) {
                result = Result.unhealthy(String.format("Route %s is not running", route.getId()));
            }
        }
        return result;
    }
}
