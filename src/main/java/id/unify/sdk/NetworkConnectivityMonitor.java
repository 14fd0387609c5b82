/*
 * Tracks network connectivity in a volatile state field. The constructor seeds the state from
 * ConnectivityManager, which yields only CONNECTED or NOT_CONNECTED, then starts a HandlerThread
 * and registers a CONNECTIVITY_ACTION receiver whose callbacks run on that thread. Each broadcast
 * recomputes the state, upgrades it to CONNECTED_VIA_WIFI when Wi-Fi is associated, and then
 * notifies the single listener. close unregisters the receiver and stops the thread.
 */
package id.unify.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;

import id.unify.sdk.common.Logger;
import id.unify.sdk.common.Utilities;

class NetworkConnectivityMonitor {
    private static final String TAG = "NetworkConnectivityMonitor";

    enum State {
        UNKNOWN,
        CONNECTED,
        CONNECTED_VIA_WIFI,
        NOT_CONNECTED
    }

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * volatile because the monitor thread writes it and callers on other threads read it. UNKNOWN
     * is replaced inside the constructor, so callers never see it after construction.
     */
    private volatile State currentState = State.UNKNOWN;

    interface Listener {
        void onNewNetworkState(State currentState);
    }
    /**
     * Only one listener is kept; registering again replaces it. It is called on the monitor
     * thread.
     */
    private Listener listener;

    private Context context;
    private HandlerThread networkConnectivityMonitorThread;

    NetworkConnectivityMonitor(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
            Context.WIFI_SERVICE);

        // Computed synchronously so that getCurrentState has a real value before the first
        // broadcast arrives.
        refreshCurrentState();

        // The thread has to be running before registerReceiver, because its looper is handed to
        // the receiver's Handler.
        startThread();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // Connectivity changes are delivered on the monitor's own thread.
        context.registerReceiver(
                networkConnectivityReceiver,
                intentFilter, null,
                new Handler(networkConnectivityMonitorThread.getLooper()));
    }

    private void startThread() {
        if (networkConnectivityMonitorThread != null) {
            return;
        }

        networkConnectivityMonitorThread = new HandlerThread("NetworkConnectivityMonitorThread");
        networkConnectivityMonitorThread.start();
    }

    private void stopThread() {
        if (networkConnectivityMonitorThread == null ||
                !networkConnectivityMonitorThread.isAlive()) {

            return;
        }

        // quitSafely (API 18+) lets already-queued messages run before the looper stops; quit
        // discards them.
        if (Utilities.isAndroidSdkVersionHigherThan(
                Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            networkConnectivityMonitorThread.quitSafely();
        } else {
            networkConnectivityMonitorThread.quit();
        }
        // Cleared so a later startThread would create a new thread.
        networkConnectivityMonitorThread = null;
    }

    void close() {
        // The receiver is unregistered before the thread stops, so no broadcast is posted to a
        // dead looper. A second close would make unregisterReceiver throw, so close must be called
        // only once.
        context.unregisterReceiver(networkConnectivityReceiver);
        stopThread();
    }

    State getCurrentState() {
        return currentState;
    }

    /**
     * UNKNOWN and NOT_CONNECTED both count as no network.
     */
    boolean hasNetwork() {
        return getCurrentState() == State.CONNECTED ||
                getCurrentState() == State.CONNECTED_VIA_WIFI;
    }

    boolean hasWifi() {
        return getCurrentState() == State.CONNECTED_VIA_WIFI;
    }

    void registerListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyListener(State currentState) {
        if (listener == null) {
            return;
        }

        listener.onNewNetworkState(currentState);
    }

    private void refreshCurrentState() {
        if (connectivityManager == null) {
            currentState =  State.NOT_CONNECTED;
            return;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting already counts as CONNECTED.
        boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        currentState = connected ? State.CONNECTED : State.NOT_CONNECTED;
    }

    @VisibleForTesting
    BroadcastReceiver networkConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The default of false means a broadcast without this extra is treated as connected.
            boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                false);
            // The state is set to CONNECTED first and may be upgraded by checkWifi before the
            // listener runs, so the listener sees the final value.
            currentState = !noConnectivity ? State.CONNECTED : State.NOT_CONNECTED;
            if (currentState == State.CONNECTED) {
                Logger.safeLog(TAG, "Have network connection.");
                checkWifi();
            } else {
                Logger.safeLog(TAG, "No network connection.");
            }
            notifyListener(currentState);
        }
    };

    private void checkWifi() {
        // With Wi-Fi disabled or no WifiManager, the state stays CONNECTED.
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getNetworkId returns -1 when the device is not associated with a configured network, so
        // the connection is not treated as Wi-Fi.
        if (wifiInfo.getNetworkId() == -1) {
            return;
        }
        Logger.safeLog(TAG, "Have WIFI connection.");
        currentState = State.CONNECTED_VIA_WIFI;
    }
}
