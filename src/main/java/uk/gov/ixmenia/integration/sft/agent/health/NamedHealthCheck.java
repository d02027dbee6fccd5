package uk.gov.ixmenia.integration.sft.agent.health;

import com.codahale.metrics.health.HealthCheck;

import lombok.Getter;
import lombok.Setter;

/**
 * A health check that carries the name it is registered under.
 */
@Getter
@Setter
public abstract class NamedHealthCheck extends HealthCheck {

    private String name;
}
