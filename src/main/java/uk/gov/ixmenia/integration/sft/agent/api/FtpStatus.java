/*
 * Lists the outcomes of an FTPS send, plus an invalid-configuration case, with each constant
 * pairing a numeric code and a readable message. Lombok supplies the getters, the all-arguments
 * constructor and toString.
 */
package uk.gov.ixmenia.integration.sft.agent.api;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
@AllArgsConstructor
public enum FtpStatus {

    SEND_OK(0, "FTPS - Send successful"),
    SEND_FAIL_CAUSE_LOGIN(1, "FTPS - Send failed login incorrect"),
    SEND_FAIL_CAUSE_CONNECTION_REFUSED(2, "FTPS - Send failed connection refused"),
    SEND_FAIL_CAUSE_CHANGE_DIRECTORY(3, "FTPS - Send failed unable to change remote working directory"),
    SEND_FAIL_CAUSE_SET_FILE_TYPE(4, "FTPS - Send failed unable to set file type"),
    SEND_FAIL_CAUSE_MISSING_PARAMETER(4, "FTPS - Send failed missing mandatory parameter"),
    SEND_FAIL_CAUSE_UNKNOWN(16, "FTPS - Send failed cause unknown"),
    /**
     * Not a send result; it reports agent configuration that cannot be used.
     */
    INVALID_CONFIGURATION(999, "FTPS - Invalid Agent configuration");

    private final int code;
    private final String message;
}
