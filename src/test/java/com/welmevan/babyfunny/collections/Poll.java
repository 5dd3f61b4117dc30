package com.welmevan.babyfunny.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welmevan.babyfunny.collections.manager.AccountManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Waits for the app's background work (AsyncTasks on real threads): polls for up to 10 s,
 * idling the main looper in between.
 */
public final class Poll {

    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    public static void awaitEquals(Object expected, Supplier<?> actual) throws InterruptedException {
        until(() -> expected.equals(actual.get()));
        assertEquals(expected, actual.get());
    }

    /**
     * The start-up config task has ended: caching the collections is its last step.
     */
    public static void synced() throws InterruptedException {
        until(() -> AccountManager.getInstance().getString("collection_cache_data", null) != null);
        assertNotNull(AccountManager.getInstance().getString("collection_cache_data", null));
    }
}
