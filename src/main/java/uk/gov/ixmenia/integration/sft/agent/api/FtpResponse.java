package uk.gov.ixmenia.integration.sft.agent.api;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of one FTPS send: the status reached and, on failure, the exception that ended it.
 */
@Getter
@Setter
@ToString
public class FtpResponse {

    private FtpStatus status;
    private Exception cause;
}
