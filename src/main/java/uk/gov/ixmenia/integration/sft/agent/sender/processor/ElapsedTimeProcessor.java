/*
 * Sums the per-node elapsed times that Camel records in the exchange's message history and keeps
 * the total in elapsedTime for later reading.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.MessageHistory;
import org.apache.camel.Processor;

@ToString
@EqualsAndHashCode()
@SuppressFBWarnings(value = "CRLF_INJECTION_LOGS")
@Slf4j
public class ElapsedTimeProcessor implements Processor {

    private static final String THREADS = "threads";

    /**
     * Overwritten by each call to process, so it reflects only the most recent exchange.
     */
    @Getter
    private long elapsedTime;

    @Override
    public void process(Exchange exchange) {
        List<MessageHistory> messageHistories = exchange.getProperty("CamelMessageHistory", List.class);
        Iterator<MessageHistory> iter = messageHistories.iterator();

        // For history entries of 120 ms, a threads node of 300 ms and 30 ms, the total is 120 + 30
        // = 150 ms.
        long elapsed = 0;

        while (iter.hasNext()) {
            MessageHistory messageHistory = iter.next();

            // Nodes of type "threads" are left out of the total
            if (!THREADS.equals(messageHistory.getNode().getShortName())) {
                log.debug("{} elapsed (ms): {}", messageHistory.getNode().getId(), messageHistory.getElapsed());

                elapsed += messageHistory.getElapsed();
            }
        }
        elapsedTime = elapsed;
        log.info("Total elapsed time (ms):{}", elapsed);
    }
}
