/*
 * Gives TrustedDeviceScanner its own HandlerThread for delayed retries and starts it only when the
 * sensor's runtime checks pass. The thread and the scanner are created once, in the constructor.
 * stop cancels every pending retry on that thread and closes the scanner's connections. terminate
 * does the same, then quits the thread and shuts down the scanner's queue.
 */
package id.unify.sdk.sensors.ble;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

/**
 * Manage the scanning/collection routines
 * for {@link TrustedDeviceScanner}
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class TrustedDevices {
    private static final String TAG = TrustedDevices.class.getSimpleName();
    private static final String THREAD_NAME = "UnifyIDTrustedBluetoothLeDeviceJobQueueThread";

    private BluetoothLe btLeSensor;
    private HandlerThread jobQueueThread;
    private Handler jobQueue;
    private TrustedDeviceScanner scanner;

    TrustedDevices(@NonNull Context context, @NonNull BluetoothLe btLeSensor) {
        this.btLeSensor = btLeSensor;
        jobQueueThread = new HandlerThread(THREAD_NAME);
        jobQueueThread.start();
        jobQueue = new Handler(jobQueueThread.getLooper());
        scanner = new TrustedDeviceScanner(context, btLeSensor, jobQueue);
    }

    public void terminate() {
        stop();
        jobQueueThread.quitSafely();
        scanner.terminate();
    }

    public void start() {
        // isPermitted also requires an enabled adapter, so no retry loop begins while Bluetooth is
        // off.
        if (!btLeSensor.isPermitted()) return;
        if (btLeSensor.getBluetoothManager() == null) return;
        scanner.start();
    }

    public void stop() {
        // Passing null removes every pending callback and message on this handler, including any
        // scheduled retries of start.
        jobQueue.removeCallbacksAndMessages(null);
        scanner.stop();
    }
}
