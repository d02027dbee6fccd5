/*
 * MDC key names shared by the logging code, and a helper that sets one entry on the current
 * thread's diagnostic context.
 */
package uk.gov.ixmenia.integration.sft.agent.utils;

import org.slf4j.MDC;

public final class MdcUtil {

    public static final String ROUTE_ID = "routeId";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_SIZE = "fileSize";
    public static final String EXCHANGE_ID = "exchangeId";
    public static final String SENDER_CHECKSUM = "senderChecksum";
    public static final String RECEIVER_CHECKSUM = "receiverChecksum";


    private MdcUtil() {
    }

    public static void addMdcProperty(final String key, final String value) {
        // The entry belongs to the calling thread and stays until it is removed or the MDC is
        // cleared.
        MDC.put(key, value);
    }
}
