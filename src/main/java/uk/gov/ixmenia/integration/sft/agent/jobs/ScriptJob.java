/*
 * Runs a configured script. The script's folder and name come from the job context. A new executor
 * is built on every run, initialised with them, and then started. The command is logged first.
 */
package uk.gov.ixmenia.integration.sft.agent.jobs;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.knowm.sundial.Job;

import uk.gov.ixmenia.integration.sft.agent.command.CommandExecutor;
import uk.gov.ixmenia.integration.sft.agent.command.CommandExecutorImpl;

/**
 * Script Job implementation used to perform the script actions.
 *
 */
@Slf4j
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
public class ScriptJob extends Job {

    @Override
    public void doRun() {
        log.info("Running {} job", getJobContext().getJobName());
        String scriptPath = (String) getJobContext().get("scriptPath");
        String scriptName = (String) getJobContext().get("scriptName");

        CommandExecutor executor = new CommandExecutorImpl();
        // init must come before getCommand and start, which depend on it.
        executor.init(Path.of(scriptPath).toFile(), scriptName);
        log.info("Script command {}", executor.getCommand());
        executor.start(Boolean.TRUE);
    }
}
