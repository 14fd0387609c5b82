/*
 * Drives ClientConfigHandler against a local BackendServer: a run fetches the config, hands it to
 * the registered listeners and caches it, and when the fetch fails it hands over the cached config
 * or a built default. setUp registers a client and one listener that appends each delivered config
 * to received, so the list size counts deliveries and its order follows the runs. Configs reach
 * the server as protobuf JSON through serve. The cache is read and written through static methods
 * of ClientConfigHandler, and pause holds deliveries back until resume.
 */
package id.unify.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendServer;

import com.google.protobuf.util.JsonFormat;

import id.unify.sdk.common.Identifier;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigHandlerTest {
    private BackendServer server;
    private ClientConfigHandler handler;
    /**
     * Index 0 holds the first delivery and index 1 the second, which
     * serverDownGivesTheCachedConfig relies on.
     */
    private final List<ConfigProto.ClientConfig> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = SdkTestSupport.startBackend();
        SdkTestSupport.registerClient(context, server, "user-1");
        handler = new ClientConfigHandler();
        handler.addClientConfigListener(new ClientConfigListener() {
            @Override
            public void onNewConfig(ConfigProto.ClientConfig config) {
                received.add(config);
            }

            @Override
            public Identifier getIdentifier() {
                return Identifier.TEST_CLIENT_CONFIG_LISTENER;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a config in which the on-start, step-detection and screen-on event triggers all
     * collect the accelerometer at the given rate; the on-start upload is Wi-Fi only, newest
     * first, with a max size of 3000 and the given period.
     */
    private static ConfigProto.ClientConfig makeConfig(int accelerometerRate, long uploadPeriod) {
        ConfigProto.SensorCollectionAction sensors = ConfigProto.SensorCollectionAction.newBuilder()
                .addSensorConfigs(ConfigProto.SensorCollectionAction.SensorConfig.newBuilder()
                        .setType(ConfigProto.SensorType.ACCELEROMETER).setRate(accelerometerRate))
                .build();
        ConfigProto.UploadConfigAction upload = ConfigProto.UploadConfigAction.newBuilder()
                .setNetworkType(ConfigProto.UploadConfigAction.NetworkType.WIFI)
                .setMaxUploadSize(3000)
                .setPeriod(uploadPeriod)
                .setUploadStrategy(ConfigProto.UploadConfigAction.UploadStrategy.NEWEST_FIRST)
                .build();
        return ConfigProto.ClientConfig.newBuilder()
                .setTriggers(ConfigProto.Triggers.newBuilder()
                        .setOnStart(ConfigProto.OnStart.newBuilder()
                                .setSensorCollectionAction(sensors)
                                .setUploadConfigAction(upload))
                        .setOnStepDetection(sensors)
                        .addEventDetected(ConfigProto.EventDetected.newBuilder()
                                .addEventMatchConfig(ConfigProto.EventDetected.EventMatchConfig.newBuilder()
                                        .setActionName("android.intent.action.SCREEN_ON"))
                                .setSensorCollectionAction(sensors)))
                .build();
    }

    private void serve(ConfigProto.ClientConfig config) throws Exception {
        // The server keeps the JSON text, so the equality checks below only pass if the message
        // parsed back from it equals the one built here.
        server.setConfigJson(JsonFormat.printer().print(config));
    }

    @Test
    public void serverConfigIsDeliveredAndCached() throws Exception {
        ConfigProto.ClientConfig config = makeConfig(50, 900);
        serve(config);

        handler.run();

        assertEquals(1, received.size());
        assertEquals(config, received.get(0));
        // The cached config is the same message as the one the listener received.
        assertEquals(config, ClientConfigHandler.getCachedClientConfig());
    }

    @Test
    public void serverDownGivesTheCachedConfig() throws Exception {
        ConfigProto.ClientConfig config = makeConfig(50, 900);
        serve(config);
        handler.run();
        // With the server stopped the second fetch fails, so the second delivery can only come
        // from the cache filled by the first run.
        server.stop();

        handler.run();

        assertEquals(2, received.size());
        assertEquals(config, received.get(1));
    }

    @Test
    public void noCacheGivesTheDefaultKeepingTheCachedUploadPeriod() throws Exception {
        // No config set: the server answers 404 and nothing is cached.
        handler.run();

        // With no cache the default lists ten sensors, each at rate 0, and an upload period of 0.
        ConfigProto.OnStart onStart = received.get(0).getTriggers().getOnStart();
        assertEquals(10, onStart.getSensorCollectionAction().getSensorConfigsCount());
        for (ConfigProto.SensorCollectionAction.SensorConfig sensor
                : onStart.getSensorCollectionAction().getSensorConfigsList()) {
            assertEquals(0, sensor.getRate());
        }
        assertEquals(0, onStart.getUploadConfigAction().getPeriod());

        // After a config is cached, the default takes its upload period (900) but not its rates:
        // the sensor at index 1 still has rate 0, although the cached config asks for 50.
        ClientConfigHandler.cacheClientConfig(makeConfig(50, 900));
        onStart = ClientConfigHandler.makeDefaultConfig().getTriggers().getOnStart();
        assertEquals(900, onStart.getUploadConfigAction().getPeriod());
        assertEquals(0, onStart.getSensorCollectionAction().getSensorConfigs(1).getRate());
    }

    @Test
    public void pauseWithholdsAndResumeDelivers() throws Exception {
        ConfigProto.ClientConfig config = makeConfig(50, 900);
        serve(config);
        // Paused before the run, the handler delivers nothing; resume alone, without a second run,
        // then delivers the config exactly once.
        handler.pause();

        handler.run();
        assertTrue(received.isEmpty());

        handler.resume();
        assertEquals(1, received.size());
        assertEquals(config, received.get(0));
    }
}
