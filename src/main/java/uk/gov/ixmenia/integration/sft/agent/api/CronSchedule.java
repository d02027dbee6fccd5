/*
 * Holds one cron schedule string, annotated with CronExpression, with Lombok-generated accessors,
 * builder and equality.
 */
package uk.gov.ixmenia.integration.sft.agent.api;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import uk.gov.ixmenia.integration.sft.agent.annotation.CronExpression;

@Data
@Builder
@EqualsAndHashCode
public class CronSchedule {

    @CronExpression
    private String schedule;
}
