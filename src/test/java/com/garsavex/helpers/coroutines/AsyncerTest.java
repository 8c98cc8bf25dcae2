package com.garsavex.helpers.coroutines;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Blocking work handed to Asyncer runs at once, not behind other blocking work. */
public class AsyncerTest {

    @Test
    public void moreThanTenBlockingTasksRunAtTheSameTime() throws Exception {
        final CountDownLatch allRunning = new CountDownLatch(11);
        for (int i = 0; i < 11; i++) {
            Asyncer.doAsync(() -> {
                allRunning.countDown();
                try {
                    allRunning.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        assertTrue(allRunning.await(5, TimeUnit.SECONDS));
    }
}
