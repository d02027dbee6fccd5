package uk.gov.ixmenia.integration.sft.agent.jobs;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.ServiceStatus;
import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;

import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.service.CamelContextManager;
import uk.gov.ixmenia.integration.sft.agent.service.SenderManager;

/**
 * Job implementation for monitoring routes and stopping/starting according to the start/stop time period.
 *
 */
@Slf4j
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
public class RouteMonitoringJob extends Job {

    @Override
    public void doRun() {
        log.debug("Route Monitoring job started");

        SenderManager senderManager = (SenderManager) getJobContext().get("senderManager");

        if (senderManager == null) {
            log.error("Route Monitoring job is not configured correctly {missing SenderManager}");
            throw new JobInterruptException();
        }
        @SuppressWarnings("unchecked")
        Set<SendingRoute> sendingRoutes = (Set<SendingRoute>) getJobContext().get("sendingRoutes");
        // The managed object is cast to CamelContextManager, so senderManager must manage one.
        CamelContextManager camelContextManager = (CamelContextManager) senderManager.getManaged();
        checkRoutes(camelContextManager.getContext(), sendingRoutes);

        log.debug("Route Monitoring job finished");
    }

    /**
     * Checks each route to see if it needs stopping/starting according to stop/start time settings.
     *
     * @param camelContext - the CamelContext where the routes are held
     * @param sendingRoutes - the routes to check.
     */
    private void checkRoutes(CamelContext camelContext, Set<SendingRoute> sendingRoutes) {
        for(SendingRoute sendingRoute : sendingRoutes) {
            // Routes without a start time are never started or stopped here. Routes with one also
            // need a stop time, because convertTimeToToday parses both.
            if (sendingRoute.getStartTime() != null) {
                String routeId = sendingRoute.getName();
                ServiceStatus routeStatus = camelContext.getRouteController().getRouteStatus(routeId);

                log.debug("Route {} has status {}", routeId, routeStatus);
                // Stopped or suspended routes are only considered for starting, and running ones
                // only for stopping. Any other status is logged and skipped.
                switch (routeStatus) {
                    case Stopped:
                    case Stopping:
                    case Suspended:
                    case Suspending:
                        checkStartRoute(camelContext, sendingRoute);
                        break;
                    case Started:
                    case Starting:
                        checkStopRoute(camelContext, sendingRoute);
                        break;
                    default:
                        log.warn("Unknown Route Service Status {}", routeStatus);
                }
            }
        }
    }

    /**
     * Checks if the given SendingRoute needs starting.
     *
     * @param camelContext - the CamelContext holding the route
     * @param sendingRoute - the route to check.
     */
    private void checkStartRoute(CamelContext camelContext, SendingRoute sendingRoute) {
        Date now = new Date();
        Date startTime = convertTimeToToday(sendingRoute.getStartTime());
        Date stopTime  = convertTimeToToday(sendingRoute.getStopTime());

        // Both times are taken on today's date. With start before stop, e.g. 08:00-18:00, the
        // route starts when now is in [08:00, 18:00). With a window over midnight, e.g.
        // 22:00-06:00, it starts at or after 22:00 or before 06:00. When start equals stop, it
        // never starts.
        if ((startTime.compareTo(stopTime) <= 0 && afterStartTime(now, startTime) && !afterStopTime(now, stopTime)) ||
            (startTime.compareTo(stopTime) > 0 && (afterStartTime(now, startTime) || !afterStopTime(now, stopTime)))) {
            try {
                camelContext.getRouteController().startRoute(sendingRoute.getName());
            } catch (Exception e) {
                log.error("Unable to start route {}", sendingRoute.getName(), e);
            }
        }
    }

    /**
     * Checks if the given SendingRoute needs stopping.
     *
     * @param camelContext - the CamelContext holding the route
     * @param sendingRoute - the route to check.
     */
    private void checkStopRoute(CamelContext camelContext, SendingRoute sendingRoute) {
        Date now 		  = new Date();
        Date stopTime     = convertTimeToToday(sendingRoute.getStopTime());
        Date startTime    = convertTimeToToday(sendingRoute.getStartTime());

        // This mirrors the start rule. For 08:00-18:00 the route stops at or after 18:00 or before
        // 08:00. For 22:00-06:00 it stops when now is in [06:00, 22:00). When start equals stop,
        // it never stops.
        if ((stopTime.compareTo(startTime) <= 0 && afterStopTime(now, stopTime) && !afterStartTime(now, startTime)) ||
            (stopTime.compareTo(startTime) > 0 && (afterStopTime(now, stopTime) || !afterStartTime(now, startTime)))) {
            try {
                camelContext.getRouteController().stopRoute(sendingRoute.getName());
            } catch (Exception e) {
                log.error("Unable to stop route {}", sendingRoute.getName(), e);
            }
        }
    }

    /**
     * Inclusive, so reaching the exact minute counts as after.
     */
    private boolean afterStartTime(Date now, Date startTime) {
        return now.compareTo(startTime) >= 0;
    }

    private boolean afterStopTime(Date now, Date stopTime) {
        return now.compareTo(stopTime) >= 0;
    }

    /**
     * Given a time string in HH:mm form, returns a date object with today's date and
     * that time.
     *
     * @param time - the time of day as HH:mm
     * @return today's date at the given time
     */
    private Date convertTimeToToday(String time) {
        // Uses the default time zone and today's date. time must be H:mm or HH:mm, with any
        // further parts ignored. Otherwise it throws NumberFormatException or
        // ArrayIndexOutOfBoundsException, and null throws NullPointerException.
        Calendar day = Calendar.getInstance();
        String [] hourMinute = time.split(":");
        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
        day.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }
}
