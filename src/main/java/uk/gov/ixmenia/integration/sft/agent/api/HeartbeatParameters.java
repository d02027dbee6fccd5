/*
 * Carries heartbeat settings: a cron expression, a count and an interval, each exposed to Jackson
 * through a getter and guarded by a bean-validation constraint. The no-argument constructor keeps
 * the field defaults of 30 and 1000, while the three-argument constructor stores whatever it is
 * given until validation runs. Equality, hash and toString all use the same three fields.
 */
package uk.gov.ixmenia.integration.sft.agent.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.validation.constraints.Min;

import uk.gov.ixmenia.integration.sft.agent.annotation.CronExpression;

public class HeartbeatParameters {

    @CronExpression
    private String cronExpression;
    /**
     * Defaults to 30; validation rejects anything below 1.
     */
    @Min(1)
    private int count = 30;
    /**
     * The default of 1000 sits exactly on the validated minimum, so lowering it fails validation.
     */
    @Min(1000)
    private long interval = 1000L;

    public HeartbeatParameters() {
    }

    public HeartbeatParameters(String cronExpression, int count, long interval) {
        this.cronExpression = cronExpression;
        this.count = count;
        this.interval = interval;
    }

    @JsonProperty
    public String getCronExpression() {
        return cronExpression;
    }

    @JsonProperty
    public int getCount() {
        return count;
    }

    @JsonProperty
    public long getInterval() {
        return interval;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        HeartbeatParameters that = (HeartbeatParameters) other;
        // The primitives are compared directly, and the expression goes through Objects.equals so
        // that two null expressions count as equal.
        return count == that.count &&
                interval == that.interval &&
                Objects.equals(cronExpression, that.cronExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cronExpression, count, interval);
    }

    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("cronExpression", cronExpression)
                .add("count", count)
                .add("interval", interval)
                .toString();
    }
}
