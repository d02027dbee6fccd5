/*
 * Health check kinds, each carrying the name its check is registered under.
 */
package uk.gov.ixmenia.integration.sft.agent.type;

public enum HealthCheckType {
    CAMEL_CONTEXT("CamelContextHealthCheck")
    ;
    private String name;

    HealthCheckType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
