/*
 * Holds one cron expression string, checked by the CronExpression constraint when validated and
 * read from JSON under the name cronExpression.
 */
package uk.gov.ixmenia.integration.sft.agent.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import uk.gov.ixmenia.integration.sft.agent.annotation.CronExpression;

public class RouteMonitorConfiguration {

    @CronExpression
    private String cronExpression;

    @JsonProperty
    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}
