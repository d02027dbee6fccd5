/*
 * Turns carriage returns and line feeds in a message into underscores through one static method,
 * so the text stays on one line, with a debug line logged before and after.
 */
package uk.gov.ixmenia.integration.sft.agent.utils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class SanitizeMessageHelper {

    private static final char UNDERSCORE = '_';
    private static final char CARRIAGE_RETURN = '\r';
    private static final char NEW_LINE = '\n';

    /**
     * A private constructor blocks instantiation, so callers use only the static method.
     */
    private SanitizeMessageHelper() {
    }

    /**
     * Replaces CR and LF with '_', so "a\r\nb" becomes "a__b". Null input returns null.
     */
    public static String sanitizeMessage(final String message) {
        log.debug("Start:sanitizeMessage");
        String sanitizedMessage = null;
        if(message != null) {
            // Each character is replaced one for one, so the result keeps the input's length.
            sanitizedMessage = message.replace(CARRIAGE_RETURN, UNDERSCORE).replace(NEW_LINE, UNDERSCORE);
        }
        log.debug("End:sanitizeMessage");
        return sanitizedMessage;
    }
}
