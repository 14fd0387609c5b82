package id.unify.sdk;

import android.content.Context;

import id.unify.sdk.common.Identifier;
import id.unify.sdk.common.Logger;
import id.unify.sdk.sensors.Sensor;
import id.unify.sdk.triggers.Event;
import id.unify.sdk.triggers.Listener;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Owns one DataCollector per available sensor and sets their rates: the config's on_start rates,
 * a trigger's own rates while it runs, and the on_start rates again when it stops.
 */
class DataCollectorManager implements ClientConfigListener, Listener {
    private static final String TAG = DataCollectorManager.class.getSimpleName();

    private final Map<ConfigProto.SensorType, DataCollector> dataCollectorMap =
            new EnumMap<>(ConfigProto.SensorType.class);
    private ConfigProto.ClientConfig config = null;

    DataCollectorManager(Context context, SensorManager sensorManager) {
        for (Map.Entry<ConfigProto.SensorType, Sensor> entry : sensorManager.getSensorMap().entrySet()) {
            Sensor sensor = entry.getValue();
            if (!sensor.isAvailable()) {
                Logger.safeLog(TAG, sensor.getName() + " is not available, no collector");
                continue;
            }
            dataCollectorMap.put(entry.getKey(),
                    new DataCollector(sensor, new SensorDataDatabaseBuffer(context, sensor.getName())));
        }
    }

    Map<ConfigProto.SensorType, DataCollector> getDataCollectorMap() {
        return Collections.unmodifiableMap(dataCollectorMap);
    }

    static Map<ConfigProto.SensorType, SensorDataDatabaseBuffer> collectorMapToBufferMap(
            Map<ConfigProto.SensorType, DataCollector> collectorMap) {
        Map<ConfigProto.SensorType, SensorDataDatabaseBuffer> buffers =
                new EnumMap<>(ConfigProto.SensorType.class);
        for (Map.Entry<ConfigProto.SensorType, DataCollector> entry : collectorMap.entrySet()) {
            buffers.put(entry.getKey(), entry.getValue().getCollectorBuffer());
        }
        return buffers;
    }

    @Override
    public synchronized void onNewConfig(ConfigProto.ClientConfig config) {
        this.config = config;
        applyOnStart();
    }

    /**
     * Step detection applies on_step_detection, an event detection the event_detected entry whose
     * index the event carries. Sensors the action does not name keep their rates.
     */
    @Override
    public synchronized void onTriggerStart(Event event) {
        if (null == config) {
            return;
        }
        ConfigProto.Triggers triggers = config.getTriggers();
        switch (event.getIdentifier()) {
            case STEP_DETECTION_TRIGGER:
                apply(triggers.getOnStepDetection(), false);
                break;
            case EVENT_DETECTED_TRIGGER:
                int index = event.getIntExtra(Event.EVENT_DETECTED_TRIGGER_EXTRA_KEY, -1);
                if (index < 0 || index >= triggers.getEventDetectedCount()) {
                    Logger.safeLog(TAG, "No event_detected entry " + index);
                    return;
                }
                apply(triggers.getEventDetected(index).getSensorCollectionAction(), false);
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onTriggerStop(Event event) {
        if (null == config) {
            return;
        }
        applyOnStart();
    }

    private void applyOnStart() {
        apply(config.getTriggers().getOnStart().getSensorCollectionAction(), true);
    }

    /**
     * A rate of 0 stops a collector, a changed rate restarts it. With {@code all}, collectors the
     * action does not name are stopped too.
     */
    private void apply(ConfigProto.SensorCollectionAction action, boolean all) {
        Map<ConfigProto.SensorType, Integer> rates = new EnumMap<>(ConfigProto.SensorType.class);
        if (all) {
            for (ConfigProto.SensorType type : dataCollectorMap.keySet()) {
                rates.put(type, 0);
            }
        }
        List<ConfigProto.SensorCollectionAction.SensorConfig> sensorConfigs = action.getSensorConfigsList();
        for (ConfigProto.SensorCollectionAction.SensorConfig sensorConfig : sensorConfigs) {
            rates.put(sensorConfig.getType(), sensorConfig.getRate());
        }

        for (Map.Entry<ConfigProto.SensorType, Integer> entry : rates.entrySet()) {
            DataCollector collector = dataCollectorMap.get(entry.getKey());
            if (null == collector) {
                continue;
            }
            int rate = entry.getValue();
            if (rate <= 0) {
                if (collector.isCollecting() || collector.getCurrentRate() != 0) {
                    collector.stop();
                }
                continue;
            }
            if (collector.isCollecting() && collector.getCurrentRate() == rate) {
                continue;
            }
            if (collector.isCollecting()) {
                collector.stop();
            }
            collector.start(rate);
        }
    }

    synchronized void terminate() {
        for (DataCollector collector : dataCollectorMap.values()) {
            collector.terminate();
        }
    }

    @Override
    public Identifier getIdentifier() {
        return Identifier.DATA_COLLECTOR_MANAGER;
    }
}
