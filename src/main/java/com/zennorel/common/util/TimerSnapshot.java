/*
 * Holds an immutable set of timer figures, filled through a Builder and read back through getters.
 * Rates are counts per rateUnit and latencies are in durationUnit. MetricsTimerTest expects
 * seconds and milliseconds, so a 2,500,000 ns call reads as 2.5.
 */
package com.zennorel.common.util;

import java.util.concurrent.TimeUnit;

/**
 * The figures of a timer at one moment: rates in rateUnit, latencies in durationUnit.
 */
public final class TimerSnapshot {
    /**
     * Number of calls the timer has recorded, counting failing ones as well.
     */
    private final long count;
    private final double meanRate;
    private final double oneMinuteRate;
    private final double maxLatency;
    private final double minLatency;
    private final double percentile50thLatency;
    private final double percentile90thLatency;
    private final double percentile99thLatency;
    private final TimeUnit rateUnit;
    private final TimeUnit durationUnit;

    /**
     * The only constructor. It copies each Builder field, so later changes to the builder do not
     * touch this snapshot.
     */
    private TimerSnapshot(Builder builder) {
        count = builder.count;
        meanRate = builder.meanRate;
        oneMinuteRate = builder.oneMinuteRate;
        maxLatency = builder.maxLatency;
        minLatency = builder.minLatency;
        percentile50thLatency = builder.percentile50thLatency;
        percentile90thLatency = builder.percentile90thLatency;
        percentile99thLatency = builder.percentile99thLatency;
        rateUnit = builder.rateUnit;
        durationUnit = builder.durationUnit;
    }

    public long getCount() {
        return count;
    }

    public double getMeanRate() {
        return meanRate;
    }

    public double getOneMinuteRate() {
        return oneMinuteRate;
    }

    public double getMaxLatency() {
        return maxLatency;
    }

    public double getMinLatency() {
        return minLatency;
    }

    public double get50thPercentileLatency() {
        return percentile50thLatency;
    }

    public double get90thPercentileLatency() {
        return percentile90thLatency;
    }

    public double get99thPercentileLatency() {
        return percentile99thLatency;
    }

    public TimeUnit getRateUnit() {
        return rateUnit;
    }

    public TimeUnit getDurationUnit() {
        return durationUnit;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters overwrite on repeat, and each returns this for chaining. Any figure left unset stays
     * 0, and an unset unit stays null.
     */
    public static final class Builder {
        private long count;
        private double meanRate;
        private double oneMinuteRate;
        private double maxLatency;
        private double minLatency;
        private double percentile50thLatency;
        private double percentile90thLatency;
        private double percentile99thLatency;
        private TimeUnit rateUnit;
        private TimeUnit durationUnit;

        private Builder() {
        }

        public Builder count(long count) {
            this.count = count;
            return this;
        }

        public Builder meanRate(double meanRate) {
            this.meanRate = meanRate;
            return this;
        }

        public Builder oneMinuteRate(double oneMinuteRate) {
            this.oneMinuteRate = oneMinuteRate;
            return this;
        }

        public Builder maxLatency(double maxLatency) {
            this.maxLatency = maxLatency;
            return this;
        }

        public Builder minLatency(double minLatency) {
            this.minLatency = minLatency;
            return this;
        }

        public Builder set50thPercentileLatency(double latency) {
            this.percentile50thLatency = latency;
            return this;
        }

        public Builder set90thPercentileLatency(double latency) {
            this.percentile90thLatency = latency;
            return this;
        }

        public Builder set99thPercentileLatency(double latency) {
            this.percentile99thLatency = latency;
            return this;
        }

        public Builder rateUnit(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        public Builder durationUnit(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        /**
         * Every call makes a new snapshot from the builder's current values, so one builder can
         * produce several snapshots.
         */
        public TimerSnapshot build() {
            return new TimerSnapshot(this);
        }
    }
}
