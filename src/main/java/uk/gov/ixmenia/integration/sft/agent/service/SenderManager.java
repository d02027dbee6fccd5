/*
 * Contract for a sender: it supplies the lifecycle object used to start and stop it, plus its
 * named health checks.
 */
package uk.gov.ixmenia.integration.sft.agent.service;

import io.dropwizard.lifecycle.Managed;

import java.util.Set;

import uk.gov.ixmenia.integration.sft.agent.health.NamedHealthCheck;

public interface SenderManager {
    Managed getManaged();
    Set<NamedHealthCheck> getHealthChecks();
}
