/*
 * Mutable holder of read-lock settings whose field initialisers are the defaults when
 * configuration omits a value; Lombok generates the accessors, equals and hashCode.
 */
package uk.gov.ixmenia.integration.sft.agent.config;

import lombok.Data;

@Data
public class ReadLockConfiguration {
    private String type  = "changed";
    private long timeout = 10_000L;
    private long checkInterval = 1L;
    private long minLength = 0L;
    private long minAge = 10;
    private String loggingLevel = "WARN";
    private boolean markerFile = true;
    private boolean greedy = true;
}
