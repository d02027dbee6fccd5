/*
 * Each run drops an empty, timestamped file into a route's source folder, then polls the receiving
 * location until a file of the same name appears or the retry budget runs out. doRun reads the
 * route and receiving location from the job context and calls the write step and then the wait
 * step. The write step sets heartbeatFilename, which the wait step reads, so the write must happen
 * first. Bad configuration, a failed write or an interrupted sleep each end the run with
 * JobInterruptException.
 */
package uk.gov.ixmenia.integration.sft.agent.jobs;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;

import uk.gov.ixmenia.integration.sft.agent.api.HeartbeatRoute;

/**
 * Implementation of a Heartbeat job used to ensure the integrity of the secured file transfer.
 *
 */
@Data
@Slf4j
@SuppressFBWarnings({"CRLF_INJECTION_LOGS", "PATH_TRAVERSAL_IN"})
public class HeartbeatJob extends Job {

    // The time part uses hyphens rather than colons, so the timestamp can be used in a file name
    // on file systems that reject colons.
    private static final String FILENAME_PATTERN = "yyyy-MM-dd'T'HH-mm-ss";

    // SimpleDateFormat keeps mutable state, so each job instance holds its own formatter.
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(FILENAME_PATTERN, Locale.getDefault());

    private HeartbeatRoute route;

    private String receivingLocation;

    // Set by writeFileToHeartbeatFolder and read by waitForHeartbeatFile to build the expected
    // receive path.
    private String heartbeatFilename;

    @Override
    public void doRun() {
        // Both values are cast without checks, so a value of the wrong type in the job context
        // throws ClassCastException.
        route = (HeartbeatRoute) getJobContext().get("route");
        receivingLocation = (String) getJobContext().get("receivingLocation");

        if (route != null && receivingLocation != null) {
            log.debug("Heartbeat job {} started", route.getName());

            writeFileToHeartbeatFolder();

            waitForHeartbeatFile();

            log.debug("Heartbeat job {} finished", route.getName());
        } else {
            log.error("Heartbeat job is not configured correctly");
            throw new JobInterruptException();
        }
    }

    /**
     * Writes an empty heartbeat file to the source folder.
     */
    @SuppressFBWarnings({"EXS_EXCEPTION_SOFTENING_NO_CONSTRAINTS", "LEST_LOST_EXCEPTION_STACK_TRACE", "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE"})
    public void writeFileToHeartbeatFolder() {
        // The name is the timestamp, a dot, then the route name. It has one-second resolution, so
        // two runs of the same route within one second produce the same name.
        heartbeatFilename = String.format("%s.%s", dateFormat.format(new Date()), route.getName());
        String heartbeatFileDestination = route.getSource() + File.separator + heartbeatFilename;

        byte[] fileContents = new byte[]{};
        try (OutputStream outputStream = Files.newOutputStream(Paths.get(heartbeatFileDestination))) {
            outputStream.write(fileContents);
        } catch (InvalidPathException | IOException ioe) {
            log.error(String.format("Unable to write heartbeat file %s to destination %s", heartbeatFilename, heartbeatFileDestination), ioe);
            throw new JobInterruptException();
        }
    }

    /**
     * Waits for the heartbeat file to be received.
     *
     * @return the heartbeat file received status.
     */
    @SuppressFBWarnings({"EXS_EXCEPTION_SOFTENING_NO_CONSTRAINTS", "LEST_LOST_EXCEPTION_STACK_TRACE"})
    public boolean waitForHeartbeatFile() {
        boolean receivedHeartbeat = false;
        String heartbeatReceivePath = receivingLocation + File.separator + heartbeatFilename;

        log.debug("Expecting heartbeat file to appear at {}", heartbeatReceivePath);

        File heartbeatReceiveFile = new File(heartbeatReceivePath);

        // The count is the number of polls. Each miss sleeps for interval milliseconds, so a count
        // of 5 with an interval of 1000 waits about 5 seconds. A count of 0 skips polling and
        // returns false.
        int count = route.getParameters().getCount();
        while (count != 0) {
            if (heartbeatReceiveFile.exists()) {
                receivedHeartbeat = true;
                // Setting the count to zero ends the loop as soon as the file is seen.
                count = 0;
                log.debug("Heartbeat file received successfully");
            } else {
                try {
                    TimeUnit.MILLISECONDS.sleep(route.getParameters().getInterval());
                    count--;
                } catch (InterruptedException interrupted) {
                    throw new JobInterruptException();
                }
            }
        }
        if (!heartbeatReceiveFile.exists()) {
            log.error("Heartbeat file has not been received");
        }
        return receivedHeartbeat;
    }
}
