package uk.gov.ixmenia.integration.sft.agent.action.router;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@AllArgsConstructor
@ToString
public class RoutedDetail {

  /**
   * Transfer count for the current window. The router starts it at 0 and adds one per finished
   * transfer.
   */
  @Getter
  @Setter
  private Integer numberRouted;

  /**
   * Start of the current counting window.
   */
  private final DateTime resetDateTime;

  // Returns a copy so callers cannot share the stored instance
  public DateTime getResetDateTime() {
    return new DateTime(resetDateTime.getMillis());
  }

}
