/*
 * Checks the units and figures of MetricsTimer.toSnapshot against a Codahale Timer driven by a
 * hand-moved nanosecond clock.
 */
package com.zennorel.metric.springframework;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Timer;
import com.codahale.metrics.UniformReservoir;
import com.zennorel.common.util.TimerSnapshot;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricsTimerTest {

    @Test
    void reportsLatenciesInMillisecondsAndRatesPerSecond() throws Throwable {
        AtomicLong nanos = new AtomicLong();
        // The fake clock only moves when the test changes nanos, which makes every figure exact.
        Clock clock = new Clock() {
            @Override
            public long getTick() {
                return nanos.get();
            }
        };
        // UniformReservoir keeps every sample, so with one 2.5 ms sample the minimum, maximum and
        // every percentile all equal 2.5.
        MetricsTimer timer = new MetricsTimer(new Timer(new UniformReservoir(), clock));

        assertEquals("done", timer.invoke(() -> {
            // The clock advances 2,500,000 ns during the call, and that is recorded as 2.5 ms.
            nanos.addAndGet(2_500_000);
            return "done";
        }).call());
        // Six seconds after the meter started at tick 0, the mean rate is 1 call / 6 s ≈ 0.1667
        // per second.
        nanos.set(TimeUnit.SECONDS.toNanos(6));

        TimerSnapshot snapshot = timer.toSnapshot();
        assertEquals(1, snapshot.getCount());
        assertEquals(2.5, snapshot.getMinLatency(), 1e-9);
        assertEquals(2.5, snapshot.getMaxLatency(), 1e-9);
        assertEquals(2.5, snapshot.get50thPercentileLatency(), 1e-9);
        assertEquals(2.5, snapshot.get90thPercentileLatency(), 1e-9);
        assertEquals(2.5, snapshot.get99thPercentileLatency(), 1e-9);
        assertEquals(1.0 / 6, snapshot.getMeanRate(), 1e-9);
        // The one-minute rate ticks every 5 s: one call in the first tick is 0.2 per second.
        assertEquals(0.2, snapshot.getOneMinuteRate(), 1e-9);
        assertEquals(TimeUnit.SECONDS, snapshot.getRateUnit());
        assertEquals(TimeUnit.MILLISECONDS, snapshot.getDurationUnit());
    }
}
