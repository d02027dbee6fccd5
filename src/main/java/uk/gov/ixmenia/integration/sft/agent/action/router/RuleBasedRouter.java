package uk.gov.ixmenia.integration.sft.agent.action.router;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

/**
 * This router will function based on the following rules:
 * <ul>
 *   <li>If no "limit" property is defined, the "destination"
 *   property is used.</li>
 *   <li>Once the number transferred on a route reaches the
 *   threshold defined in the "limit" property, the
 *   "destination-2" property is used instead.</li>
 *   <li>The number transferred counter resets after the
 *   "until" amount of minutes has elapsed.</li>
 *   <li>Otherwise, the DESTINATION property is used.</li>
 * </ul>
 * The above algorithm will choose one route or the other,
 * and the tendency will be to stick with it until the reset
 * threshold has expired.
 */
@Slf4j
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
public class RuleBasedRouter implements Router {

  private static final String DESTINATION_2_PROPERTY = "destination-2";
  private static final String LIMIT_PROPERTY = "limit";
  private static final String UNTIL_PROPERTY = "until";

  /**
   * Fixed when the class loads. A route's first window starts here, so a route first used more
   * than "until" minutes after load resets at once.
   */
  private static final DateTime START_TIME = new DateTime(new Date());

  /**
   * Cache the start times and the actual number of transfers
   * for each route. The routes will be identified by name
   * as stored in the pipelineProperties map. When the reset
   * time is reached, the entry is set again with the current datetime.
   */
  private static final ConcurrentMap<String, RoutedDetail> TRANSFER_PER_ROUTE = new ConcurrentHashMap<>();

  @Override
  public String getDestination(Map<ActionPropertyType, Object> pipelineProperties, Map<String, String> properties) {
    String uri;
    // Without "limit", nothing is counted and "destination-2" is never used.
    if (properties.get(LIMIT_PROPERTY) == null) {
      uri = properties.get(ActionPropertyType.DESTINATION.getPropertyName());
    } else {
      uri = getRuleBasedDestination(pipelineProperties, properties);
    }

    return uri;
  }

  /**
   * When a limit is defined, increment the current
   *   number of transfers counter for the route.
   *
   * @param pipelineProperties The pipeline properties to retrieve the route name from
   * @param properties         The router properties
   */
  @Override
  public void finished(Map<ActionPropertyType, Object> pipelineProperties, Map<String, String> properties) {
    if (properties.get(LIMIT_PROPERTY) != null) {
      String routeName = (String) pipelineProperties.get(ActionPropertyType.ROUTE_NAME);
      // Needs the entry that getDestination creates for the same route. Without it, the lookup in
      // increment returns null.
      log.debug("route {} - total num transferred : {}", routeName, increment(routeName));
    }
  }

  private String getRuleBasedDestination(Map<ActionPropertyType, Object> pipelineProperties,
                                         Map<String, String> properties) {
    String uri = properties.get(ActionPropertyType.DESTINATION.getPropertyName());
    String routeName = (String) pipelineProperties.get(ActionPropertyType.ROUTE_NAME);

    if (!TRANSFER_PER_ROUTE.containsKey(routeName)) {
      initialise(routeName, START_TIME);
    }

    // Example with limit 3 and until 10: the first three transfers go to destination. Once
    // finished has counted three, destination-2 is used until 10 whole minutes have passed since
    // the window start.
    if (limitReached(pipelineProperties, properties)) {
      uri = properties.get(DESTINATION_2_PROPERTY);
      log.debug("Switching to destination {}", uri);
    }
    return uri;
  }

  private boolean limitReached(Map<ActionPropertyType, Object> pipelineProperties, Map<String, String> properties) {
    String routeName = (String) pipelineProperties.get(ActionPropertyType.ROUTE_NAME);

    // First, determine if the time elapsed has reached the "until" property. If it has, we will reset the counters.
    if (isResetTimeReached(routeName, properties)) {
      // The new window starts now with count 0, so the limit check below sees 0.
      initialise(routeName, new DateTime(new Date()));
    }

    // Determine if we have reached the number of transfers allowed in the "until" period, and should
    //   therefore use the destination-2
    boolean limitReached = false;

    Integer numSent = TRANSFER_PER_ROUTE.get(routeName).getNumberRouted();
    // "limit" and "until" must both parse as integers. If limit is set and "until" is missing,
    // parseInt throws.
    int limit = Integer.parseInt(properties.get(LIMIT_PROPERTY));
    if (numSent >= limit) {
      log.debug("Limit of {} reached for {}", limit, routeName);
      limitReached = true;
    }
    return limitReached;
  }

  private boolean isResetTimeReached(String routeName, Map<String, String> properties) {
    String limit = properties.get(UNTIL_PROPERTY);
    DateTime startDateTime = TRANSFER_PER_ROUTE.get(routeName).getResetDateTime();
    Minutes minutesLimit = Minutes.minutes(Integer.parseInt(limit));
    DateTime now = new DateTime(new Date());
    Interval elapsed = new Interval(startDateTime, now);
    // Counts whole minutes only: 9 minutes 59 seconds counts as 9, so the reset comes at the tenth
    // minute.
    Period totalElapsedMinutes = elapsed.toPeriod(PeriodType.minutes());

    boolean limitIsReached = false;
    if (totalElapsedMinutes.getMinutes() >= minutesLimit.getMinutes()) {
      log.debug("Time limit of {} minute(s) reached", limit);
      limitIsReached = true;
    }
    return limitIsReached;
  }

  private void initialise(String routeName, DateTime startTime) {
    TRANSFER_PER_ROUTE.put(routeName, new RoutedDetail(0, startTime));
  }

  private Integer increment(String routeName) {
    RoutedDetail routedDetail = TRANSFER_PER_ROUTE.get(routeName);
    Integer numberSent = routedDetail.getNumberRouted();
    // Returns the new count, which finished logs.
    routedDetail.setNumberRouted(numberSent = numberSent + 1);

    return numberSent;
  }
}
