/*
 * Runs one command line as a child process through the platform shell. init stores the command and
 * directory on a single reused ProcessBuilder and returns this so start can be chained. start
 * launches the process and reports the outcome as a Boolean instead of throwing. It waits for the
 * exit code only when asked.
 */
package uk.gov.ixmenia.integration.sft.agent.command;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.gov.ixmenia.integration.sft.agent.exception.SftException;

@ToString
@EqualsAndHashCode
@SuppressFBWarnings(value = {"WEM_WEAK_EXCEPTION_MESSAGING", "COMMAND_INJECTION", "CRLF_INJECTION_LOGS"}, justification = "no user input")
public class CommandExecutorImpl implements CommandExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandExecutorImpl.class);
    // Starts with an empty command list, which start treats as init never having been called; a
    // later init overwrites the directory and command.
    private final ProcessBuilder processBuilder = new ProcessBuilder();
    private String command;

    @Override
    public CommandExecutor init(File dir, String command) {

        boolean isWindows = System.getProperty("os.name")
                .toLowerCase(Locale.getDefault()).startsWith("windows");
        this.command = command;
        processBuilder.directory(dir);
        if (isWindows) {
            // Passing the whole string to cmd.exe /c or sh -c lets the shell parse pipes and
            // quoting; inheritIO sends the child's output to the agent's own streams.
            processBuilder.inheritIO().command("cmd.exe", "/c", command);
        } else {
            processBuilder.inheritIO().command("sh", "-c", command);
        }
        return this;
    }

    @Override
    public Boolean start(Boolean waitForCompletion) {
        if (processBuilder.command().isEmpty()) {
            throw new SftException("Command Not Initialised");
        }
        boolean result = true;
        try {
            Process process = processBuilder.start();
            if (waitForCompletion) {
                int commandReturnCode = process.waitFor();
                // Any nonzero exit code, for example 1 or 127, gives false; only 0 keeps the
                // result true.
                if (commandReturnCode != 0) {
                    result = false;
                }
                LOGGER.debug("Command completed with exit code {}", commandReturnCode);
            } else {
                // Here true only means the process started; its exit status is never checked.
                LOGGER.debug("Not waiting for completion of command");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers; the child process is not stopped and may
            // still be running.
            Thread.currentThread().interrupt();
            result = false;
        } catch (IOException e) {
            LOGGER.error("Unable to execute command {}", command, e);
            result = false;
        }
        return result;
   }

    @Override
    public String getCommand() {
        return command;
    }
}
