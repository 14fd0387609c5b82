/*
 * Builds and ties together the data pipeline. start() creates the trigger, sensor, collector and
 * uploader parts and feeds the collectors' buffers to the uploader. It registers the collector and
 * uploader for each trigger and all three managers for config updates, and only then starts the
 * config handler, whose first run fires at once. pause() and resume(), also reached through the
 * broadcast responder methods, switch between a default config and the handler's current one.
 * shutdown() detaches listeners before terminating each part and clearing its field.
 */
package id.unify.sdk;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import id.unify.sdk.common.Identifier;
import id.unify.sdk.common.Logger;
import id.unify.sdk.sensors.datapoints.Event;

import java.util.Map;

class Core implements InternalBroadcastResponder {
    private static final String TAG = Core.class.getSimpleName();

    /**
     * Both dataCollectorManager and dataUploader are registered for each of these three triggers
     * and unregistered in shutdown().
     */
    private Identifier[] triggerIdentifiers = new Identifier[]{
            Identifier.STEP_DETECTION_TRIGGER,
            Identifier.SCREEN_GLOWING_TRIGGER,
            Identifier.EVENT_DETECTED_TRIGGER
    };

    private ClientConfigHandler clientConfigHandler;
    private SensorManager sensorManager;
    private TriggerManager triggerManager;
    private DataCollectorManager dataCollectorManager;
    private DataUploader dataUploader;
    private InternalBroadcastReceiver internalBroadcastReceiver;

    void start(Context context) {
        Logger.safeLog(TAG, "Starting UnifyID Core!");
        triggerManager = new TriggerManager(context);
        sensorManager = new SensorManager(context);
        // This needs sensorManager, so the order must hold. The uploader is then given a buffer
        // map derived from this manager's collectors.
        dataCollectorManager = new DataCollectorManager(context, sensorManager);
        Map<ConfigProto.SensorType,SensorDataDatabaseBuffer> buffers = DataCollectorManager.collectorMapToBufferMap(dataCollectorManager.getDataCollectorMap());
        dataUploader = new DataUploader(context, buffers);
        clientConfigHandler = new ClientConfigHandler();
        internalBroadcastReceiver = new InternalBroadcastReceiver(context, this);
        listenToTriggers();
        listenToConfigHandler();
        // Started last because its first run happens immediately, so the listeners must already be
        // registered to receive it.
        clientConfigHandler.start(ClientConfigHandler.DEFAULT_CLIENT_CONFIG_INTERVAL_SECOND);
    }

    /**
     * Test variant taking injected parts. It builds the uploader from an UploaderJob and the given
     * connectivity monitor, and otherwise follows the same order as start(Context).
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    void start(Context context,
               TriggerManager triggerManager,
               SensorManager sensorManager,
               ClientConfigHandler clientConfigHandler,
               NetworkConnectivityMonitor networkConnectivityMonitor) {
        Logger.safeLog(TAG, "Starting UnifyID Core!");
        this.triggerManager = triggerManager;
        this.sensorManager = sensorManager;
        dataCollectorManager = new DataCollectorManager(context, sensorManager);
        Map<ConfigProto.SensorType,SensorDataDatabaseBuffer> buffers = DataCollectorManager.collectorMapToBufferMap(dataCollectorManager.getDataCollectorMap());
        UploaderJob uploaderJob = new UploaderJob(context, buffers);
        dataUploader = new DataUploader(uploaderJob, networkConnectivityMonitor);
        this.clientConfigHandler = clientConfigHandler;
        internalBroadcastReceiver = new InternalBroadcastReceiver(context, this);
        listenToTriggers();
        listenToConfigHandler();
        clientConfigHandler.start(ClientConfigHandler.DEFAULT_CLIENT_CONFIG_INTERVAL_SECOND);
    }

    /**
     * Each step does nothing when its field is already null, so shutdown() before start() or a
     * second shutdown() does no work.
     */
    void shutdown() {
        Logger.safeLog(TAG, "Shutting down UnifyID Core!");
        // Unregistering before terminating means the handler and trigger manager no longer hold
        // the parts being shut down.
        stopListenToConfigHandler();
        stopListenToTriggers();
        terminateClientConfigHandler();
        terminateTriggerManager();
        terminateSensorManager();
        terminateDataCollectorManager();
        terminateDataUploader();
        terminateInternalBroadcastReceiver();
    }


    void pause() {
        Logger.safeLog(TAG,
                "Core::pause() is invoked. ClientConfigHandler" +
                        "should be paused, DataCollectorManager should stop all data collectors, DataUploader should skip all uploads."
        );

        // Pausing stops the handler's notifications, so a scheduled fetch cannot override the
        // default pushed below.
        if (null != clientConfigHandler) {
            clientConfigHandler.pause();
        }

        // 1. make up a default client config
        ConfigProto.ClientConfig config = ClientConfigHandler.makeDefaultConfig();
        // 2. submit the default to all the listeners
        if (null != dataCollectorManager) {
            // The default config goes only to the collector manager and the uploader, and the
            // trigger manager keeps its last config.
            dataCollectorManager.onNewConfig(config);
        }
        if (null != dataUploader) {
            dataUploader.onNewConfig(config);
        }
    }

    void resume() {
        if (null == clientConfigHandler) {
            return;
        }
        // The handler pushes its current config to all three listeners and lifts its pause. If
        // start() never ran, nothing happens.
        clientConfigHandler.resume();
        Logger.safeLog(TAG, "Core::resume() is invoked, ClientConfigHandler " +
                "should be resumed, all data collectors should be restarted in DataCollectorManager, DataUploader should resume upload again based on client config.");
    }

    private void listenToConfigHandler() {
        if (null == clientConfigHandler) {
            return;
        }

        clientConfigHandler.addClientConfigListener(triggerManager);
        clientConfigHandler.addClientConfigListener(dataCollectorManager);
        clientConfigHandler.addClientConfigListener(dataUploader);
    }

    private void stopListenToConfigHandler() {
        if (null == clientConfigHandler) {
            return;
        }

        clientConfigHandler.removeClientConfigListener(triggerManager);
        clientConfigHandler.removeClientConfigListener(dataCollectorManager);
        clientConfigHandler.removeClientConfigListener(dataUploader);
    }

    private void listenToTriggers() {
        if (null == triggerManager) {
            return;
        }

        for (Identifier identifier : triggerIdentifiers) {
            // Registration is per identifier, so adding a trigger means adding it to
            // triggerIdentifiers.
            triggerManager.registerListenerToTrigger(identifier, dataCollectorManager);
            triggerManager.registerListenerToTrigger(identifier, dataUploader);
        }
    }

    private void stopListenToTriggers() {
        if (null == triggerManager) {
            return;
        }

        for (Identifier identifier : triggerIdentifiers) {
            triggerManager.unregisterListenerFromTrigger(identifier, dataCollectorManager);
            triggerManager.unregisterListenerFromTrigger(identifier, dataUploader);
        }
    }

    private void terminateClientConfigHandler() {
        if (null == clientConfigHandler) {
            return;
        }
        clientConfigHandler.stop();
        clientConfigHandler = null;
    }

    private void terminateTriggerManager() {
        if (null == triggerManager) {
            return;
        }
        triggerManager.terminate();
        triggerManager = null;
    }

    private void terminateSensorManager() {
        if (null == sensorManager) {
            return;
        }
        sensorManager.terminate();
        sensorManager = null;
    }

    private void terminateDataCollectorManager() {
        if (null == dataCollectorManager) {
            return;
        }
        dataCollectorManager.terminate();
        dataCollectorManager = null;
    }

    private void terminateDataUploader() {
        if (null == dataUploader) {
            return;
        }
        dataUploader.terminate();
        dataUploader = null;
    }

    private void terminateInternalBroadcastReceiver() {
        if (null == internalBroadcastReceiver) {
            return;
        }
        internalBroadcastReceiver.terminate();
        internalBroadcastReceiver = null;
    }

    @Override
    public void respondPause() {
        pause();
    }

    @Override
    public void respondResume() {
        resume();
    }

    @Override
    public void reportEvent(String eventName, String description) {
        // Needs a started Core. When no EVENTS collector exists, the event is dropped silently.
        DataCollector eventDataCollector = dataCollectorManager.getDataCollectorMap().get(ConfigProto.SensorType.EVENTS);
        if (null == eventDataCollector) {
            return;
        }
        // The event follows the same path as sensor data and ends in the EVENTS collector's
        // buffer.
        eventDataCollector.onNewSensorDataPoint(new Event(eventName, description));
    }

    @Override
    public void reportUserMetadata(UserReportedMetadata userReportedMetadata) {
        // Stored in preferences only, with no collector or upload involved.
        UserReportedMetadata.saveToPreferences(userReportedMetadata);
    }
}
