/*
 * Pairs a Codahale Timer with an error counter and exposes both through MetricsTimerMBean. invoke
 * wraps a command so that each run is timed and each throwable is counted. The duration getters
 * convert the timer's nanosecond values to milliseconds through DURATION_FACTOR. Rates come
 * straight from the timer as events per second. toSnapshot packs the same figures into one
 * TimerSnapshot.
 */
package com.zennorel.metric.springframework;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.zennorel.common.function.CheckedCommand;
import com.zennorel.common.util.TimerSnapshot;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MetricsTimer implements MetricsTimerMBean {
    /**
     * Holds the counts, rates and nanosecond durations that every getter here reads.
     */
    private Timer timer;
    private final AtomicLong errorCount = new AtomicLong();

    private static final TimeUnit RATE_UNIT = TimeUnit.SECONDS;
    private static final TimeUnit DURATION_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Equals 1 / 1,000,000. For example, a 2,500,000 ns sample times the factor gives 2.5 ms.
     */
    private static final double DURATION_FACTOR = 1.0 / DURATION_UNIT.toNanos(1);

    public MetricsTimer() {
    }

    public MetricsTimer(Timer timer) {
        this.timer = timer;
    }

    public Timer.Context start() {
        return timer.time();
    }

    /**
     * Nothing is timed when this method returns. Each call() on the returned command opens its own
     * timer context, so a single wrapper can be reused for many runs.
     */
    public <T> CheckedCommand<T> invoke(CheckedCommand<T> command) throws Throwable {
        return () -> {
            Timer.Context context = null;
            try {
                // Starting inside the try means that if timer.time() throws, the error is still
                // counted and context stays null, so no stop is attempted.
                context = start();
                return command.call();
            } catch (Throwable throwable) {
                // The error is counted and rethrown unchanged. Because finally still stops the
                // context, failed runs are also timed and included in the invocation count.
                errorCount.incrementAndGet();
                throw throwable;
            } finally {
                if(context != null) {
                    context.stop();
                }
            }
        };
    }

    @Override
    public long getErrorCount() {
        return errorCount.get();
    }

    @Override
    public long getInvocationCount() {
        return this.timer.getCount();
    }

    @Override
    public double get50thPercentile() {
        return this.timer.getSnapshot().getMedian() * DURATION_FACTOR;
    }

    @Override
    public double get90thPercentile() {
        // Reads the 0.9 quantile of the snapshot, since Snapshot has no dedicated 90th-percentile
        // getter.
        return this.timer.getSnapshot().getValue(0.9) * DURATION_FACTOR;
    }

    @Override
    public double get99thPercentile() {
        return this.timer.getSnapshot().get99thPercentile() * DURATION_FACTOR;
    }

    @Override
    public double getMax() {
        return this.timer.getSnapshot().getMax() * DURATION_FACTOR;
    }

    @Override
    public double getMeanRate() {
        return this.timer.getMeanRate();
    }

    @Override
    public double getMin() {
        return this.timer.getSnapshot().getMin() * DURATION_FACTOR;
    }

    @Override
    public double getOneMinuteRate() {
        return this.timer.getOneMinuteRate();
    }

    @Override
    public TimeUnit getRateUnit() {
        return RATE_UNIT;
    }

    @Override
    public TimeUnit getDurationUnit() {
        return DURATION_UNIT;
    }

    public TimerSnapshot toSnapshot() {
        // Takes one snapshot so that all latencies in the result come from the same sample set,
        // whereas each getter above takes a fresh snapshot.
        Snapshot snapshot = this.timer.getSnapshot();

        return TimerSnapshot.builder()
                .count(this.timer.getCount())
                .meanRate(this.timer.getMeanRate())
                .oneMinuteRate(this.timer.getOneMinuteRate())
                .maxLatency(snapshot.getMax() * DURATION_FACTOR)
                .minLatency(snapshot.getMin() * DURATION_FACTOR)
                .set50thPercentileLatency(snapshot.getMedian() * DURATION_FACTOR)
                .set90thPercentileLatency(snapshot.getValue(0.9) * DURATION_FACTOR)
                .set99thPercentileLatency(snapshot.get99thPercentile() * DURATION_FACTOR)
                .rateUnit(RATE_UNIT)
                .durationUnit(DURATION_UNIT)
                .build();
    }
}
