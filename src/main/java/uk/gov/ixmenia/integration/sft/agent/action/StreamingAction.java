package uk.gov.ixmenia.integration.sft.agent.action;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import uk.gov.ixmenia.integration.sft.agent.action.exception.ActionValidationException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

/**
 * The StreamingAction provides a common pattern to allow Actions to share
 * a common input stream e.g Encrypt->FtpSend
 *
 */
@Slf4j
@SuppressFBWarnings(value = "CRLF_INJECTION_LOGS", justification = "Log entries are not derived from user input")
public abstract class StreamingAction extends AbstractAction {

    /**
     * Property key for the Action to indicate the destination
     */
    public static final String DESTINATION_PROPERTY = "destination";

    /**
     * Opened lazily by getInputStream() and closed by cleanup() when the chain returns through
     * this Action.
     */
    protected InputStream inputStream;

    /**
     * Returns the input stream associated with the given pipeline.  If the stream does not yet exist
     * it must be created
     *
     * @return the opened InputStream
     */
    @SuppressWarnings("java:S112") // Allow runtime exception throw in intentional design decision
    @SuppressFBWarnings(value={"EXS_EXCEPTION_SOFTENING_NO_CONSTRAINTS", "ITC_INHERITANCE_TYPE_CHECKING"},justification = "Intentional design decision to throw a RuntimeException here and payload source could be either type but no common interface")
    protected InputStream getInputStream() {

        // Built once per Action instance, so repeated calls return the same stream rather than
        // reopening the source.
        if (inputStream == null) {

            Map<ActionPropertyType, Object> actionPipelineProperties = getActionPipeline().getActionPipelineProperties();

            // A missing PAYLOAD_SOURCE key is a validation failure and never yields a null stream.
            if (!actionPipelineProperties.containsKey(ActionPropertyType.PAYLOAD_SOURCE)) {
                throw new ActionValidationException("StreamingAction requires PAYLOAD_SOURCE property but not found in "+actionPipelineProperties);
            }

            Object payLoadSource = actionPipelineProperties.get(ActionPropertyType.PAYLOAD_SOURCE);

            try {

                // A File is opened here, so this Action owns the new stream. An InputStream is
                // used as given, and cleanup() closes it too.
                if (payLoadSource instanceof File) {
                    inputStream = Files.newInputStream(((File) payLoadSource).toPath());
                } else if (payLoadSource instanceof InputStream) {
                    inputStream = (InputStream) payLoadSource;
                } else {
                    // Only File and InputStream are accepted. Any other type fails the pipeline
                    // build.
                    throw new ActionValidationException("Unknown PAYLOAD SOURCE - expected File or InputStream but received "+payLoadSource.getClass());
                }

            } catch (IOException e) {
                log.error("Unable to open Payload Source for {}", payLoadSource,e);
                // Wrapped as unchecked so process() and its callers need no throws clause.
                throw new ActionValidationException("Unable to build Action Pipeline : "+e.getMessage(),e);
            }
        }

        return inputStream;
    }

    /**
     * Cleanup the input stream if it has been set
     */
    @Override
    public void cleanup() {

        // Nothing is closed unless a stream was opened or assigned. A close failure is only logged
        // so that cleanup() in a finally block cannot replace the chain's result.
        if (inputStream!=null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                log.error("Unable to close stream {}",inputStream,e);
            }
        }

    }

}
