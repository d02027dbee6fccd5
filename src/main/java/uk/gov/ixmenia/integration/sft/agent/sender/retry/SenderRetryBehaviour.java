/*
 * Holds the redelivery settings that both route builders pass to Camel's onException handling,
 * with defaults used when none are supplied. Bean Validation annotations require each value to be
 * zero or more, and the getters are exposed to Jackson.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.retry;

import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SenderRetryBehaviour {
    @Min(0)
    private Long maximumRedeliveryDelay = 60000L;

    @NotNull
    @Min(0)
    private Integer maximumRedeliveries = 3;

    @NotNull
    @Min(0)
    private Long redeliveryDelay = 10_000L;

    /**
     * With the defaults and exponential back-off, the three retries wait 10000, 20000 and 40000
     * ms; a fourth wait would be 80000, cut to the 60000 cap.
     */
    @NotNull
    @DecimalMin(value = "0")
    private Double backOffMultiplier = 2.0d;

    public SenderRetryBehaviour() {
    }

    @SuppressFBWarnings(
            value = "OPM_OVERLY_PERMISSIVE_METHOD",
            justification = "Needs to be public for CamelContextManagerTest")
    public SenderRetryBehaviour(final Integer maximumRedeliveries, final Long redeliveryDelay, final Double backOffMultiplier) {
        // The three-argument form keeps the default cap of 60000 ms, which the four-argument form
        // then overwrites.
        this();
        this.maximumRedeliveries = maximumRedeliveries;
        this.redeliveryDelay = redeliveryDelay;
        this.backOffMultiplier = backOffMultiplier;
    }

    public SenderRetryBehaviour(final Integer maximumRedeliveries, final Long redeliveryDelay, final Double backOffMultiplier, final Long maximumRedeliveryDelay) {
        this(maximumRedeliveries, redeliveryDelay, backOffMultiplier);
        this.maximumRedeliveryDelay = maximumRedeliveryDelay;
    }

    @JsonProperty
    public Long getRedeliveryDelay() {
        return redeliveryDelay;
    }

    @JsonProperty
    public Double getBackOffMultiplier() {
        return backOffMultiplier;
    }

    @JsonProperty
    public Integer getMaximumRedeliveries() {
        return maximumRedeliveries;
    }

    @JsonProperty
    public Long getMaximumRedeliveryDelay() {
        return maximumRedeliveryDelay;
    }
}
