package com.galtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galtator.model.PingResult;
import com.galtator.model.PingStats;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PingerTest {

    @Test
    public void reportsEachProbeAndTheStatsForLoopbackAndCancelEndsAnEndlessRun() throws Exception {
        final List<PingResult> results = new CopyOnWriteArrayList<>();
        final BlockingQueue<PingStats> done = new LinkedBlockingQueue<>();
        final Pinger.PingListener listener = new Pinger.PingListener() {
            public void onPingResult(PingResult pingResult) {
                results.add(pingResult);
            }

            public void onStats(PingStats stats) {
                done.add(stats);
            }

            public void onError(Exception e) {
            }
        };
        Pinger.create("127.0.0.1").setTimeout(1000).setCount(2).startPing(listener);
        assertNotNull(done.poll(10, TimeUnit.SECONDS));
        assertEquals(2, results.size());
        assertTrue(results.get(0).reachable);

        Pinger.create("127.0.0.1").setTimeout(1000).setCount(0).startPing(listener).cancel();
        assertNotNull(done.poll(10, TimeUnit.SECONDS));
    }
}
