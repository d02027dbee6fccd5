package uk.gov.ixmenia.integration.sft.agent.utils;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One part of a multipart request: the file name it was sent with and its content stream.
 */
@Getter
@ToString
@AllArgsConstructor
public class MultiPartContent {

    private final String name;
    private final InputStream inputStream;
}
