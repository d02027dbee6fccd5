/*
 * Runs a command string in a given directory: init configures it, then start runs it.
 */
package uk.gov.ixmenia.integration.sft.agent.command;

import java.io.File;

public interface CommandExecutor {

    CommandExecutor init(File dir, String command);

    Boolean start(Boolean waitForCompletion);

    String getCommand();
}
