/*
 * Writes the incoming stream to a temporary file, checksums it and, when that checksum matches the
 * one in the pipeline properties, moves the file into the destination directory. The directory
 * comes from the DESTINATION_OVERRIDE pipeline property when set, otherwise from the build-time
 * destination property. The file name comes from FILE_NAME, and every path part passes through
 * validate. Each step clears the shared result flag on failure, and later steps run only while it
 * is still true. On success, the final file and directory are written back into the pipeline
 * properties for later actions.
 */
package uk.gov.ixmenia.integration.sft.agent.action.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.util.Map;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.StreamingAction;
import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;
import uk.gov.ixmenia.integration.sft.agent.utils.ChecksumUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.FileUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.MdcUtil;

/**
 * Write stream content to a file, the file path and name is obtained from standard pipeline properties
 * - {@see ActionPropertyType#DESTINATION_OVERRIDE}
 * - {@see ActionPropertyType#FILE_NAME}
 * if the property {@see ActionPropertyType#DESTINATION_OVERRIDE} exists then it's value is used
 * if not then the property set at build time using the property "destination" is used
 */
@Slf4j
@Component("writeFile")
@Scope("prototype")
@SuppressFBWarnings({"CRLF_INJECTION_LOGS", "PATH_TRAVERSAL_IN"})
@ToString
public class StreamToFileAction extends StreamingAction {

    // Optional action property whose validated value, when present, replaces the default temporary
    // folder.
    public static final String TMP_FOLDER_PROPERTY = "tempFolder";
    private final ChecksumUtils checksumUtils = new ChecksumUtils();
    private final FileUtils fileUtils = new FileUtils();

    @Override
    public boolean process() {
        long start = System.nanoTime();

        String destinationDir;
        // Check if the destination override has been previously set
        if (null == getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.DESTINATION_OVERRIDE)) {
            // use the destination property defined at build time
            destinationDir = validate(properties.get(DESTINATION_PROPERTY));
        } else {
            // The destination has been determined previously
            destinationDir = validate((String) getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.DESTINATION_OVERRIDE));
        }

        log.info("{} [writeFile] destination {}", LogEntryType.ACTION_START, destinationDir);

        Map<ActionPropertyType, Object> pipelineProperties = getActionPipeline().getActionPipelineProperties();
        String filename = validate((String) pipelineProperties.get(ActionPropertyType.FILE_NAME));

        // The staging file keeps the same name, e.g. destination /data/in and file a.csv stage at
        // /data/in/.tmp/a.csv and then move to /data/in/a.csv with a Unix separator.
        Path destFile = Paths.get(destinationDir, filename);
        Path tmpFile = Paths.get(getTempDirPath(destinationDir), filename);

        stageFile(tmpFile);

        // Runs even when staging failed; result is then already false, so the comparison and the
        // move below are skipped.
        String checksum = calculateChecksum(tmpFile);

        if (result) {
            // A missing sender checksum yields false, because a String never equals null.
            result = compareChecksums((String) pipelineProperties.get(ActionPropertyType.CHECKSUM), checksum);
        }

        if (result) {
            // The move's outcome becomes the result, and the two properties below are set inside
            // this branch whether or not the move succeeded.
            result = fileUtils.moveFile(tmpFile, destFile);
            pipelineProperties.put(ActionPropertyType.PAYLOAD_SOURCE, destFile.toFile());
            pipelineProperties.put(ActionPropertyType.DESTINATION, destinationDir);
        }
        log.debug("[writeFile] elapsed time (ms):{}", (System.nanoTime() - start) / 1_000_000);
        log.info("{} [writeFile] destination {}", LogEntryType.ACTION_END, destinationDir);
        // Hands over to the superclass's process, whose return value is returned unchanged.
        return super.process();
    }

    // Copies the whole input stream into the temp file and records the byte count as the MDC file
    // size; an IOException is logged and clears result instead of propagating.
    private void stageFile(Path tmpFile) {
        // copy the stream into the temporary file
        try {
            long start = System.nanoTime();
            long fileSize = fileUtils.writeFileToDirectoryFromStream(tmpFile, getInputStream());
            MdcUtil.addMdcProperty(MdcUtil.FILE_SIZE, String.valueOf(fileSize));
            log.debug("Temporary file {} written elapsed time (ms):{}", tmpFile, (System.nanoTime() - start) / 1_000_000);

        } catch (IOException ioe) {
            log.error("Unable to write temporary file {}", tmpFile, ioe);
            result = false;
        }
    }

    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "No redundant null check performed")
    private String calculateChecksum(Path tmpFile) {
        String checksum = "";
        try {
            // A DigestInputStream has already been consumed while staging, so it is passed to
            // generate directly; any other stream forces the staged file to be reopened and read
            // again.
            InputStream checksumInputStream = getInputStream() instanceof DigestInputStream ?
                    getInputStream() :
                    Files.newInputStream(tmpFile);

            long start = System.nanoTime();
            checksum = checksumUtils.generate(checksumInputStream);
            log.debug("checksum elapsed time (ms):{}", (System.nanoTime() - start) / 1_000_000);

        } catch (ChecksumException | IOException e) {
            log.error("Error generating the Checksum.", e);
            result = false;
        }
        return checksum;
    }

    // The default is a .tmp folder inside the destination, e.g. /data/in gives /data/in/.tmp; a
    // tempFolder property is used instead and is not placed under the destination.
    public String getTempDirPath(String destinationDir) {
        String tempFolder = String.format("%s%s%s", validate(destinationDir), File.separator, ".tmp");
        if (properties != null && properties.get(TMP_FOLDER_PROPERTY) != null) {
            tempFolder = validate(properties.get(TMP_FOLDER_PROPERTY));
        }
        return tempFolder;
    }

    // Stores the receiver checksum in the MDC first, then compares by exact, case-sensitive string
    // equality.
    private boolean compareChecksums(String senderChecksum, String receiverChecksum) {
        MdcUtil.addMdcProperty(MdcUtil.RECEIVER_CHECKSUM, receiverChecksum);
        boolean result;
        if (receiverChecksum.equals(senderChecksum)) {
            log.info("Checksum match successful");
            result = true;
        } else {
            log.error("Checksum match failure, sender: {}, receiver: {}", senderChecksum, receiverChecksum);
            result = false;
        }
        return result;
    }

    // Returns the value unchanged, or throws SftException when FileUtils flags a possible path
    // traversal, which aborts process rather than clearing result.
    public String validate(String value) {
        if (FileUtils.isPossiblePathTraversal(value)) {
            throw new SftException(String.format("Possible path traversal attempt, using %s", value));
        }
        return value;
    }
}
