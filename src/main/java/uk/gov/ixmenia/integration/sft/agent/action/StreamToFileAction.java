/*
 * Writes the pipeline's input stream to a destination directory by way of a temporary file.
 * process picks the destination, stages the stream into the temp file and checksums it. It then
 * compares that checksum with the sender's checksum from the pipeline properties, and only on a
 * match moves the file into place and records its path and directory in those properties. The
 * inherited result field links the steps: a failure in staging, checksumming or comparison sets it
 * false, and the later gated steps are skipped. Directory and file names pass through validate
 * before use.
 */
package uk.gov.ixmenia.integration.sft.agent.action;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;
import uk.gov.ixmenia.integration.sft.agent.utils.ChecksumUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.FileUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.MdcUtil;

@Component("writeFile")
@Scope("prototype")
@ToString
@Slf4j
@SuppressFBWarnings(value = { "CRLF_INJECTION_LOGS", "PATH_TRAVERSAL_IN" })
public class StreamToFileAction extends StreamingAction {

	public static final String TMP_FOLDER_PROPERTY = "tempFolder";
	
    private final ChecksumUtils checksumUtils = new ChecksumUtils();
    private final FileUtils fileUtils = new FileUtils();
    
	@Override
	public boolean process() {
		long start = System.nanoTime();
		String destinationDir;

		// A DESTINATION_OVERRIDE in the pipeline properties takes precedence over the configured
		// destination property.
		if(null == this.getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.DESTINATION_OVERRIDE)) {
			destinationDir = validate(properties.get("destination"));
		} else {
			destinationDir = validate((String) this.getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.DESTINATION_OVERRIDE));
		}
		log.info("{} [writeFile] destination {}", LogEntryType.ACTION_START, destinationDir);
		final Map<ActionPropertyType, Object> pipelineProperties = getActionPipeline().getActionPipelineProperties();
		final String filename = validate((String) pipelineProperties.get(ActionPropertyType.FILE_NAME));
        
		Path destFile = Paths.get(destinationDir, filename);
		// Destination /data/in and file a.csv give the staging path /data/in/.tmp/a.csv on Unix,
		// unless tempFolder is configured; tempFolder /scratch gives /scratch/a.csv.
		Path tmpFile = Paths.get(getTempDirPath(destinationDir), filename);

		stageFile(tmpFile);
		// The checksum is computed even if staging failed; the result check below stops the
		// comparison from running in that case.
		String checksum = calculateChecksum(tmpFile);

		if (result) {
			result = compareChecksums((String) pipelineProperties.get(ActionPropertyType.CHECKSUM), checksum);
		}

		if (result) {
			result = fileUtils.moveFile(tmpFile, destFile);
			pipelineProperties.put(ActionPropertyType.PAYLOAD_SOURCE, destFile.toFile());
			pipelineProperties.put(ActionPropertyType.DESTINATION, destinationDir);
		}
		// Dividing nanoseconds by 1,000,000 gives whole milliseconds, e.g. 2,600,000 ns is logged
		// as 2.
		log.debug("[writeFile] elapsed time (ms):{}", (System.nanoTime() - start) / 1000000);

		log.info("{} [writeFile] destination {}", LogEntryType.ACTION_END, destinationDir);
		return super.process();
	}
	
	private void stageFile(Path tmpFile) {
		try {
			long start = System.nanoTime();
			long fileSize = fileUtils.writeFileToDirectoryFromStream(tmpFile, getInputStream());
			// The written byte count goes into the logging MDC as fileSize.
			MdcUtil.addMdcProperty("fileSize", String.valueOf(fileSize));
			log.debug("Temporary file {} written elapsed time (ms):{}", tmpFile, (System.nanoTime() - start) / 1000000);
		} catch (IOException ioe) {
			log.error("Unable to write temporary file {}", tmpFile, ioe);
			// Failure is reported through result rather than thrown, so process carries on and the
			// gated steps are skipped.
			result = false;
		}
	}

	private String calculateChecksum(Path tmpFile) {
		final String newChecksum;
        try (InputStream inputStream = Files.newInputStream(tmpFile)) {
			long start = System.nanoTime();
			newChecksum = checksumUtils.generate(inputStream);
			log.debug("checksum elapsed time (ms):{}", (System.nanoTime() - start) / 1000000);
        } catch (ChecksumException | IOException e) {
            log.error("Error generating the Checksum.", e);
            result = false;
            // The empty string is never compared, because result is now false.
            return "";
        }
        return newChecksum;
	}
	
	// The default temp folder is a .tmp subdirectory of the destination; a tempFolder property
	// replaces it entirely and is not joined to the destination.
	public String getTempDirPath(String destinationDir) {
		String tempFolder = String.format("%s%s%s", validate(destinationDir), File.separator, ".tmp");
		if (properties != null && properties.get(TMP_FOLDER_PROPERTY) != null) {
			tempFolder = validate(properties.get(TMP_FOLDER_PROPERTY));
		}
		return tempFolder;
    }
    
	private boolean compareChecksums(final String senderChecksum, final String receiverChecksum) {
		MdcUtil.addMdcProperty("receiverChecksum", receiverChecksum);
		final boolean result;

		// equals is called on the receiver value, so a null sender checksum counts as a mismatch.
		if (receiverChecksum.equals(senderChecksum)) {
			log.info("Checksum match successful");
			result = true;
		} else {
			log.error("Checksum match failure, sender: {}, receiver: {}", senderChecksum, receiverChecksum);
			result = false;
		}
		return result;
	}
	
	// Throws SftException when FileUtils flags the value as a possible path traversal, and
	// otherwise returns it unchanged, so callers can wrap values inline.
	public String validate(String value) { 
		if(FileUtils.isPossiblePathTraversal(value)) {
			throw new SftException(String.format("Possible path traversal attempt, using %s", value));
		}
		return value;
	}
}
