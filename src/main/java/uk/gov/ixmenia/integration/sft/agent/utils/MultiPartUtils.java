/*
 * Finds one named field in a multipart HTTP request using streaming FileUpload parsing. It returns
 * the part's file name and its content wrapped so a SHA-256 digest builds up as the stream is
 * read. The result is null when the request is not multipart, the field is absent or parsing
 * fails; a failure is only logged.
 */
package uk.gov.ixmenia.integration.sft.agent.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;

@ToString
@Slf4j
@SuppressFBWarnings(value = {"CRLF_INJECTION_LOGS"})
public class MultiPartUtils {

    private final ServletFileUpload servletFileUpload;

    public MultiPartUtils() {
        this(new ServletFileUpload());
    }

    // Accepts a ready-made ServletFileUpload; the public constructor supplies a default one.
    protected MultiPartUtils(final ServletFileUpload servletFileUpload) {
        this.servletFileUpload = servletFileUpload;
    }

    public MultiPartContent getFormData(final HttpServletRequest request, final String fieldName) {
        MultiPartContent content = null;
        try {
            if (ServletFileUpload.isMultipartContent(request)) {
                FileItemIterator iter = servletFileUpload.getItemIterator(request);
                while (iter.hasNext()) {
                    FileItemStream item = iter.next();

                    // The first part whose field name matches wins, and later parts are never
                    // read.
                    if (fieldName.equals(item.getFieldName())) {
                        content = new MultiPartContent(item.getName(), ChecksumUtils.toDigestInputStream(item.openStream()));
                        // Stopping here keeps the item's stream open, because in streaming mode
                        // moving the iterator on would close it. The caller reads the content from
                        // the request, and the digest is complete only after a full read.
                        break;
                    }
                }
            }
        } catch (IOException | FileUploadException | ChecksumException e) {
            log.error("Failed to parse request", e);
        }

        return content;
    }
}
