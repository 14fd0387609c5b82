package id.unify.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import id.unify.sdk.common.Identifier;
import id.unify.sdk.common.Logger;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.triggers.Event;
import id.unify.sdk.triggers.Listener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the UploaderJob every on_start upload period (0: never), and at once when a trigger starts
 * or stops or the network state changes. A run needs a network, and Wi-Fi when the config asks for
 * it. Every run and every change of the schedule happens on ThreadManager's misc operation thread.
 */
class DataUploader implements ClientConfigListener, Listener {
    private static final String TAG = DataUploader.class.getSimpleName();

    private UploaderJob uploaderJob;
    private NetworkConnectivityMonitor networkConnectivityMonitor;

    // Only touched on the misc operation thread.
    private Handler handler;
    private ConfigProto.UploadConfigAction uploadConfigAction;
    private volatile boolean terminated = false;

    private final Runnable periodicUpload = new Runnable() {
        @Override
        public void run() {
            if (terminated) {
                return;
            }
            uploadIfAllowed();
            handler.postDelayed(this, TimeUnit.SECONDS.toMillis(uploadConfigAction.getPeriod()));
        }
    };

    DataUploader(Context context, Map<ConfigProto.SensorType, SensorDataDatabaseBuffer> buffers) {
        this(new UploaderJob(context, buffers), new NetworkConnectivityMonitor(context));
    }

    DataUploader(UploaderJob uploaderJob, NetworkConnectivityMonitor networkConnectivityMonitor) {
        this.uploaderJob = uploaderJob;
        this.networkConnectivityMonitor = networkConnectivityMonitor;
        networkConnectivityMonitor.registerListener(new NetworkConnectivityMonitor.Listener() {
            @Override
            public void onNewNetworkState(NetworkConnectivityMonitor.State currentState) {
                uploadNow();
            }
        });
    }

    @Override
    public void onNewConfig(ConfigProto.ClientConfig config) {
        final ConfigProto.UploadConfigAction action = config.getTriggers().getOnStart().getUploadConfigAction();
        ThreadManager.runOnMiscOperationThread(new Runnable() {
            @Override
            public void run() {
                if (terminated) {
                    return;
                }
                if (null == handler) {
                    handler = new Handler(Looper.myLooper());
                }
                handler.removeCallbacks(periodicUpload);
                uploadConfigAction = action;
                long period = action.getPeriod();
                if (period > 0) {
                    handler.postDelayed(periodicUpload, TimeUnit.SECONDS.toMillis(period));
                }
            }
        });
    }

    @Override
    public void onTriggerStart(Event event) {
        uploadNow();
    }

    @Override
    public void onTriggerStop(Event event) {
        uploadNow();
    }

    private void uploadNow() {
        ThreadManager.runOnMiscOperationThread(new Runnable() {
            @Override
            public void run() {
                uploadIfAllowed();
            }
        });
    }

    private void uploadIfAllowed() {
        if (terminated || null == uploadConfigAction || uploadConfigAction.getPeriod() <= 0) {
            return;
        }
        if (!networkConnectivityMonitor.hasNetwork()) {
            Logger.safeLog(TAG, "No network, upload skipped");
            return;
        }
        if (uploadConfigAction.getNetworkType() == ConfigProto.UploadConfigAction.NetworkType.WIFI
                && !networkConnectivityMonitor.hasWifi()) {
            Logger.safeLog(TAG, "No Wi-Fi, upload skipped");
            return;
        }
        uploaderJob.upload(uploadConfigAction);
    }

    void terminate() {
        terminated = true;
        ThreadManager.runOnMiscOperationThread(new Runnable() {
            @Override
            public void run() {
                if (null != handler) {
                    handler.removeCallbacks(periodicUpload);
                }
            }
        });
        networkConnectivityMonitor.close();
    }

    @Override
    public Identifier getIdentifier() {
        return Identifier.DATA_UPLOADER;
    }
}
