/*
 * Keeps the client config current and pushes it to listeners. Once start() schedules it, run()
 * fetches the config from the backend on a single worker thread and caches it as JSON in
 * preferences. On failure it falls back to the cached copy and then to a built-in default, so
 * run() never ends with a null config. pause() only silences notifications while fetching goes on,
 * and resume() fills the config from cache or default if no run has set it, notifies, then lifts
 * the pause. stop() must come before a second start().
 */
package id.unify.sdk;

import android.support.annotation.Nullable;

import com.google.gson.Gson;

import id.unify.sdk.common.IdentifiableListenerMap;
import id.unify.sdk.common.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ClientConfigHandler implements Runnable {
    private static final String TAG = ClientConfigHandler.class.getSimpleName();

    // The default interval is 6 hours (or 21600 seconds).
    static final int DEFAULT_CLIENT_CONFIG_INTERVAL_SECOND = 21600;

    private BackendApi backendApi;
    private ScheduledExecutorService runnerThread;
    /**
     * Volatile because run() writes it on the worker thread while resume() and notifyListeners()
     * may read or write it from another thread.
     */
    private volatile ConfigProto.ClientConfig config = null;

    private IdentifiableListenerMap<ClientConfigListener> listenerMap = new IdentifiableListenerMap<>();
    /**
     * While true, run() still updates config but skips notifying, and resume() clears it.
     */
    private AtomicBoolean notificationPaused = new AtomicBoolean(false);

    ClientConfigHandler() {
        backendApi = new BackendApi(ClientDataProvider.getServerUrl());
    }

    ClientConfigHandler(BackendApi backendApi) {
        this.backendApi = backendApi;
    }

    @Override
    public void run() {
        // Reset each run so a failed fetch uses the fallback chain below, never the previous run's
        // value. It is local, so a concurrent resume() never sees it cleared.
        ConfigProto.ClientConfig config = null;
        try {
            config = backendApi.getClientConfig(ClientDataProvider.getClientId(),
                    ClientDataProvider.getCustomerId(),
                    ClientDataProvider.getUserProvidedUid(),
                    ClientDataProvider.getClientPrivateKey());
            // Reached only if the fetch did not throw. A thrown fetch leaves the previous cache in
            // place for the fallback below.
            cacheClientConfig(config);
        } catch (Exception e) {
            Logger.safeLog(TAG, "Failed to get client config, try pull out the cached client config json and re-construct the previous client config");
        }
        if (null == config) {
            // 1. get cached client config
            config = getCachedClientConfig();
        }

        if (null == config) {
            // 2. make up a default client config
            config = makeDefaultConfig();
        }
        // Published only after the fallbacks, so once any run has finished this field is never
        // null.
        this.config = config;

        if (notificationPaused.get()) {
            Logger.safeLog(TAG, "New client config notification service is paused, ClientConfigListeners won't get notified");
            return;
        }

        // 3. notify all the listeners
        notifyListeners();
    }

    void addClientConfigListener(ClientConfigListener listener) {
        listenerMap.put(listener);
    }

    void removeClientConfigListener(ClientConfigListener listener) {
        listenerMap.remove(listener);
    }

    void start(int secondInterval) {
        if (null != runnerThread && !runnerThread.isShutdown()) {
            Logger.safeLog(TAG, "Runner thread is not shutdown yet, call stop() first");
            return;
        }
        runnerThread = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 runs the first fetch at once, and each later run starts
        // secondInterval seconds after the previous one ends. An exception escaping run() would
        // cancel all later runs.
        runnerThread.scheduleWithFixedDelay(this, 0, secondInterval, TimeUnit.SECONDS);
    }

    void stop() {
        if (null == runnerThread) {
            return;
        }
        // shutdown() lets a run in progress finish but starts no more. Clearing the field lets
        // start() build a new executor.
        runnerThread.shutdown();
        runnerThread = null;
    }

    void pause() {
        this.notificationPaused.set(true);
    }

    void resume() {
        // Covers a resume() before any run() has completed, using the same cache-then-default
        // order as run().
        if (null == config) {
            config = getCachedClientConfig();
        }

        if (null == config) {
            config = makeDefaultConfig();
        }

        notifyListeners();
        this.notificationPaused.set(false);
    }

    private void notifyListeners() {
        for (ClientConfigListener listener : listenerMap.toHashMap().values()) {
            // Each listener receives the field's current value, which a concurrent run() may
            // replace between one listener and the next.
            listener.onNewConfig(config);
        }
    }

    @Nullable
    static ConfigProto.ClientConfig getCachedClientConfig() {
        String jsonString = Preferences.getInstance().getString("id.unify.sdk.CLIENT_CONFIG_CACHE", null);
        if (null == jsonString) {
            return null;
        }

        try {
            // Any failure to parse the stored JSON, errors included, is caught and treated as no
            // cache.
            return new Gson().fromJson(jsonString, ConfigProto.ClientConfig.class);
        } catch (Throwable e) {
            Logger.safeLog(TAG, "Failed to reconstruct a client config from cache");
            return null;
        }
    }

    static void cacheClientConfig(ConfigProto.ClientConfig config) {
        // Stored under the same key that getCachedClientConfig() reads, so the two must change
        // together.
        String jsonString = new Gson().toJson(config);
        Preferences.getInstance().putString("id.unify.sdk.CLIENT_CONFIG_CACHE", jsonString);
    }

    static ConfigProto.ClientConfig makeDefaultConfig() {
        // Each of these ten sensor types gets rate 0.
        ConfigProto.SensorCollectionAction sensorAction = makeSensorCollectionAction(Arrays.asList(
                makeSensorConfig(ConfigProto.SensorType.EVENTS, 0),
                makeSensorConfig(ConfigProto.SensorType.ACCELEROMETER, 0),
                makeSensorConfig(ConfigProto.SensorType.GYROSCOPE, 0),
                makeSensorConfig(ConfigProto.SensorType.MAGNETOMETER, 0),
                makeSensorConfig(ConfigProto.SensorType.GRIP, 0),
                makeSensorConfig(ConfigProto.SensorType.ROTATION, 0),
                makeSensorConfig(ConfigProto.SensorType.HRM_IR, 0),
                makeSensorConfig(ConfigProto.SensorType.BLUETOOTH, 0),
                makeSensorConfig(ConfigProto.SensorType.LOCATION, 0),
                makeSensorConfig(ConfigProto.SensorType.WIFI, 0)));

        ConfigProto.OnStart.Builder onStartBuilder = ConfigProto.OnStart.newBuilder();
        // The default sets only the on-start trigger, and no other trigger is built.
        onStartBuilder.setSensorCollectionAction(sensorAction);
        onStartBuilder.setUploadConfigAction(makeUploadConfigAction());
        ConfigProto.OnStart onStart = onStartBuilder.build();

        ConfigProto.Triggers.Builder triggersBuilder = ConfigProto.Triggers.newBuilder();
        triggersBuilder.setOnStart(onStart);
        ConfigProto.Triggers triggers = triggersBuilder.build();

        ConfigProto.ClientConfig.Builder configBuilder = ConfigProto.ClientConfig.newBuilder();
        configBuilder.setTriggers(triggers);
        return configBuilder.build();
    }

    private static ConfigProto.SensorCollectionAction.SensorConfig makeSensorConfig(ConfigProto.SensorType sensorType, int rate) {
        ConfigProto.SensorCollectionAction.SensorConfig.Builder builder = ConfigProto.SensorCollectionAction.SensorConfig.newBuilder();
        builder.setType(sensorType);
        builder.setRate(rate);
        return builder.build();
    }

    private static ConfigProto.SensorCollectionAction makeSensorCollectionAction(List<ConfigProto.SensorCollectionAction.SensorConfig> sensorConfigs) {
        ConfigProto.SensorCollectionAction.Builder builder = ConfigProto.SensorCollectionAction.newBuilder();
        builder.addAllSensorConfigs(sensorConfigs);
        return builder.build();
    }

    private static ConfigProto.UploadConfigAction makeUploadConfigAction() {
        // The default keeps the upload period of the last cached config: a cached period of 900
        // stays 900, and with no readable cache it is 0. Every other upload field is fixed.
        ConfigProto.ClientConfig cachedClientConfig = getCachedClientConfig();
        long uploadPeriod = 0;

        if (null != cachedClientConfig) {
            uploadPeriod = cachedClientConfig.getTriggers().getOnStart().getUploadConfigAction().getPeriod();
        }
        ConfigProto.UploadConfigAction.Builder builder = ConfigProto.UploadConfigAction.newBuilder();
        builder.setNetworkType(ConfigProto.UploadConfigAction.NetworkType.UNKNOWN_TYPE);
        builder.setMaxUploadSize(0);
        builder.setMinUploadSize(0);
        builder.setPeriod(uploadPeriod);
        builder.setUploadStrategy(ConfigProto.UploadConfigAction.UploadStrategy.UNKNOWN_STRATEGY);
        builder.setUploadWindow(0);
        return builder.build();
    }
}
