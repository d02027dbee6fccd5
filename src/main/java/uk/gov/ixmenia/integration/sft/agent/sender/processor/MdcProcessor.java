/*
 * Resets the logging context at the start of an exchange and fills it with the exchange id, route
 * id and, for file or S3 sources, the file name and size.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.MDC;

public class MdcProcessor implements Processor {
    @Override
    public void process(Exchange exchange) {
        MDC.clear();
        MDC.put("exchangeId", exchange.getExchangeId());
        if (exchange.getIn().getHeader("CamelFileName") != null) {
            MDC.put("fileName", exchange.getIn().getHeader("CamelFileName").toString());
            MDC.put("fileSize", exchange.getIn().getHeader("CamelFileLength").toString());
        }
        // Applied after the file headers, so when both sets are present the S3 key and length win.
        if (exchange.getIn().getHeader("CamelAwsS3Key") != null) {
            MDC.put("fileName", exchange.getIn().getHeader("CamelAwsS3Key").toString());
            MDC.put("fileSize", exchange.getIn().getHeader("CamelAwsS3ContentLength").toString());
        }
        MDC.put("routeId", exchange.getFromRouteId());
    }
}
