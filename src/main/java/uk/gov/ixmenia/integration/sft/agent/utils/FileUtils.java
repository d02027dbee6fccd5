/*
 * Helpers for checking file names and writing files. Two static checks flag names that contain
 * forbidden characters or a double dot. Two instance methods write a stream to a path, creating
 * parent directories, and move a file atomically, reporting a failed move as false instead of
 * throwing.
 */
package uk.gov.ixmenia.integration.sft.agent.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FileUtils {
    private static final char[] ILLEGAL_CHARACTERS_FOR_FILENAME = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|',
        '\"'};
    private static final String POSSIBLE_PATH_TRAVERSAL_CHARS = "..";

    public static boolean isInvalidFileName(final String fileName) {
        // indexOfAny returns -1 when no listed character occurs, and also for a null or empty
        // name, so such names pass this check.
        return StringUtils.indexOfAny(fileName, ILLEGAL_CHARACTERS_FOR_FILENAME) >= 0;
    }

    public static boolean isPossiblePathTraversal(final String fileName) {
        // Matches ".." anywhere, so a name like "a..b.txt" is flagged too.
        return fileName.contains(POSSIBLE_PATH_TRAVERSAL_CHARS);
    }

    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    public long writeFileToDirectoryFromStream(final Path filePath, final InputStream stream) throws IOException {
        Path parentDir = filePath.getParent();
        // Missing parent directories are created first; ones that already exist are left as they
        // are.
        Files.createDirectories(parentDir);

        // An existing file is overwritten. Returns the number of bytes copied and leaves the
        // stream open for the caller.
        return Files.copy(stream, filePath, StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean moveFile(Path tmpFilename, Path destFilename) {
        boolean result;
        try {
            // If the file system cannot move atomically, for example across file stores, the
            // IOException it throws makes this return false.
            Files.move(tmpFilename, destFilename, StandardCopyOption.ATOMIC_MOVE);
            log.debug("File moved from {} to {}", SanitizeMessageHelper.sanitizeMessage(tmpFilename.toString()),
                SanitizeMessageHelper.sanitizeMessage(destFilename.toString()));
            result = true;
        } catch (IOException e) {
            // The whole message, including both paths, is sanitized before logging.
            log.error(SanitizeMessageHelper.sanitizeMessage(String.format("Unable to move file from %s to %s", tmpFilename, destFilename)), e);
            result = false;
        }
        return result;
    }
}
