package com.galtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtator.model.PingResult;
import com.galtator.model.PingStats;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PingerTest {

    @Test
    public void reportsEachProbeAndTheStatsForLoopback() throws Exception {
        final List<PingResult> results = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        Pinger.create("127.0.0.1").setTimeout(1000).setCount(2).startPing(new Pinger.PingListener() {
            public void onPingResult(PingResult pingResult) {
                results.add(pingResult);
            }

            public void onStats(PingStats stats) {
                done.countDown();
            }

            public void onError(Exception e) {
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, results.size());
        assertTrue(results.get(0).reachable);
    }
}
