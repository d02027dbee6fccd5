/*
 * Bridges a supplied Spring annotation-config context into the Dropwizard Managed lifecycle by
 * forwarding start and stop to it.
 */
package uk.gov.ixmenia.integration.sft.agent.service;

import io.dropwizard.lifecycle.Managed;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

@ToString
@Slf4j
public class SpringContextManager implements Managed {
    private final AnnotationConfigApplicationContext context;

    public SpringContextManager(final AnnotationConfigApplicationContext context) {
        this.context = context;
    }

    @Override
    public void start() {
        // Only signals the context's lifecycle beans to start; it does not refresh the context.
        context.start();
    }

    @Override
    public void stop() {
        log.info("Received request to stop Spring Context..");
        // Stopping does not close the context or destroy its beans.
        context.stop();
        log.info("Stopped Spring Context");
    }
}
