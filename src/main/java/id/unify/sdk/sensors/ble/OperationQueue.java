package id.unify.sdk.sensors.ble;

import id.unify.sdk.common.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A simple Queue to put and pull Runnable for Gatt connection to do RSSI polling and collection
 */

class OperationQueue {
    private static final String TAG = OperationQueue.class.getSimpleName();
    private ConcurrentLinkedQueue<Runnable> bleOperations;
    // Delay between two consecutive queued operations
    private long fixedDelayPeriod;
    private TimeUnit timeUnit;
    private ScheduledExecutorService scheduledExecutorService;

    OperationQueue(long fixedDelayPeriod, TimeUnit timeUnit) {
        bleOperations = new ConcurrentLinkedQueue<>();
        this.fixedDelayPeriod = fixedDelayPeriod;
        this.timeUnit = timeUnit;
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Start the scheduledExecutorService to run one queued operation per fixed delay period
     */
    void start() {
        // A single thread runs at most one queued operation per tick. The first tick comes one
        // period after start, and each delay is counted from the end of the previous tick.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                doOperation();
            }
        }, fixedDelayPeriod, fixedDelayPeriod, timeUnit);
    }

    void stop() {
        // After shutdown, no more ticks run, and this instance cannot be started again.
        scheduledExecutorService.shutdown();
        bleOperations.clear();
    }

    void queueOperation(Runnable operation) {
        bleOperations.add(operation);
    }

    /**
     * An empty queue makes the tick a no-op. Operations run on the executor thread, not the
     * Bluetooth callback thread.
     */
    private synchronized void doOperation() {
        if (bleOperations.size() > 0) {
            // A throwing operation would cancel every later tick, so it is reported and dropped.
            try {
                bleOperations.poll().run();
            } catch (RuntimeException e) {
                Logger.reportException(e, "BLE operation failed: " + e.getMessage());
            }
        }
    }
}
