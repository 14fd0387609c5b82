/*
 * Drives AuthCore's public calls end to end under Robolectric against a local backend, playing the
 * host's part in starting services, firing alarms and delivering activity results. The tests cover
 * registration and the half-hour alarm, the foreground variant and stop, and pause, resume and
 * reported data reaching storage. They also cover the server's score and an activity result
 * becoming an events row. Shared statics such as Preferences, ThreadManager's threads and
 * BackgroundService.isServiceRunning carry state between tests, so setUp clears the running flag
 * and the helpers wait on the SDK's threads before asserting.
 */
package id.unify.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import id.unify.sdk.google_activity_recognition.GoogleActivityRecognitionEventService;
import id.unify.sdk.common.ThreadManager;
import id.unify.sdk.sensors.datapoints.DataPoint;
import id.unify.sdk.sensors.datapoints.Event;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AuthCoreTest {
    /**
     * On start, this backend config collects only the EVENTS sensor at rate 1, so the Event
     * sensor's receiver is the one the tests look for.
     */
    static final String EVENTS_CONFIG = "{\"triggers\":{\"onStart\":{\"sensorCollectionAction\":"
            + "{\"sensorConfigs\":[{\"type\":\"EVENTS\",\"rate\":1}]}}}}";

    private Application context;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets its own backend, stopped in tearDown.
        server = SdkTestSupport.startBackend();
        server.setConfigJson(EVENTS_CONFIG);
        // Cleared so that a service started by an earlier test does not leave the flag set for
        // this one.
        BackgroundService.isServiceRunning.set(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeRegistersOnceAndRunsCollectionInTheBackground() throws Exception {
        // Started by the host before any registration: nothing to collect yet.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // Lets the service's start work on the misc thread finish before the SDK is initialized.
        awaitThread(true);
        AuthCore.initialize(context, server.getUrl(), SdkTestSupport.CUSTOMER_ID, "user-1");
        String clientId = Preferences.getInstance().getString("id.unify.sdk.CLIENT_ID");
        assertNotNull(clientId);

        // initialize must have queued a BackgroundService start; running it registers the sensors
        // named in the config.
        runBackgroundService(shadowOf(context).getNextStartedService());
        assertTrue(isRegistered(id.unify.sdk.sensors.Event.class));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        // Firing the alarm's saved intent through the receiver must start BackgroundService again.
        new PeriodicTaskIntentReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(BackgroundService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());

        // A second initialize for the same user must keep the stored client id.
        AuthCore.initialize(context, server.getUrl(), SdkTestSupport.CUSTOMER_ID, "user-1");
        assertEquals(clientId, Preferences.getInstance().getString("id.unify.sdk.CLIENT_ID"));
    }

    @Test
    public void foregroundVariantPostsItsNotificationAndStopEndsBothServices() throws Exception {
        AuthCore.initializeInForeground(context, server.getUrl(), SdkTestSupport.CUSTOMER_ID, "user-2");
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        // The controller drives the service the SDK asked to start, so its notification and
        // receivers can be checked.
        org.robolectric.android.controller.ServiceController<ForegroundService> controller =
                Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        awaitThread(true);

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("auth_core_channel_1", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(isRegistered(InternalBroadcastReceiver.class));

        // A fake ":auth_core" process with pid 4242 lets the test see that stop kills the
        // background process.
        ActivityManager.RunningAppProcessInfo backgroundProcess = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName() + ":auth_core", 4242, null);
        shadowOf(context.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(backgroundProcess));
        AuthCore.stop(context);

        assertEquals(ForegroundService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must unregister InternalBroadcastReceiver.
        controller.destroy();
        assertFalse(isRegistered(InternalBroadcastReceiver.class));
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void publicCallsReachCoreThroughItsBroadcasts() throws Exception {
        AuthCore.initialize(context, server.getUrl(), SdkTestSupport.CUSTOMER_ID, "user-3");
        runBackgroundService(shadowOf(context).getNextStartedService());
        Class<?> eventSensor = id.unify.sdk.sensors.Event.class;
        assertTrue(isRegistered(eventSensor));

        // Pause and resume reach the core by broadcast, so the main looper is idled before each
        // check.
        AuthCore.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isRegistered(eventSensor));
        AuthCore.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isRegistered(eventSensor));

        AuthCore.reportEvent("door", "open");
        // An event with empty data must not be stored; only "open" is expected below.
        AuthCore.reportEvent("door", "");
        AuthCore.reportUserMetadata(Collections.singletonMap("plan", "gold"));
        shadowOf(Looper.getMainLooper()).idle();
        // Broadcasts are delivered on the main looper first; then the database thread is drained
        // so the rows are written.
        awaitThread(false);

        List<String> doorEvents = new ArrayList<>();
        for (DataPoint point : new SensorDataDatabaseBuffer(context, "events").read(1, 1000, false)) {
            if ("door".equals(((Event) point).type)) {
                doorEvents.add(((Event) point).data);
            }
        }
        assertEquals(Collections.singletonList("open"), doorEvents);
        assertTrue(Preferences.getInstance().getString(UserReportedMetadata.PREFERENCES_KEY)
                .contains("\"plan\":\"gold\""));
    }

    @Test
    public void getAuthenticationScoreAnswersTheServersScore() throws Exception {
        AuthCore.initialize(context, server.getUrl(), SdkTestSupport.CUSTOMER_ID, "user-4");
        String clientId = Preferences.getInstance().getString("id.unify.sdk.CLIENT_ID");
        // The server's timestamp has no zone, and the assertion below expects it to be read as
        // UTC.
        server.setScore(clientId, "2024-05-06T07:08:09.010", 0.75, 0.5);

        AuthenticationScore score = AuthCore.getAuthenticationScore();
        assertEquals("user-4", score.getUserId());
        assertEquals(clientId, score.getClientId());
        assertEquals(Instant.parse("2024-05-06T07:08:09.010Z").toEpochMilli(), score.getTimestamp().getTime());
        assertEquals(0.75, score.getProbability(), 0);
        assertEquals(0.5, score.getConfidence(), 0);
    }

    @Test
    public void activityRecognitionResultEndsAsAnEventsRow() throws Exception {
        AuthCore.initialize(context, server.getUrl(), SdkTestSupport.CUSTOMER_ID, "user-5");
        // The pending intent the SDK gave the activity recognition client must target the result
        // service.
        Intent requested = shadowOf(ActivityRecognitionClient.getRequestedPendingIntent()).getSavedIntent();
        assertEquals(GoogleActivityRecognitionEventService.class.getName(),
                requested.getComponent().getClassName());
        runBackgroundService(shadowOf(context).getNextStartedService());

        // A copy of the requested intent that carries a WALKING result with confidence 80.
        Intent result = new Intent(requested).putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 80), 0, 0));
        GoogleActivityRecognitionEventService service =
                Robolectric.buildService(GoogleActivityRecognitionEventService.class, result).create().get();
        // onHandleIntent is protected and this test sits in another package, so it is called
        // through reflection.
        Method onHandleIntent = GoogleActivityRecognitionEventService.class
                .getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, result);
        // Idling delivers the rebroadcast to the events sensor; waiting on the database thread
        // then lets the row be written.
        shadowOf(Looper.getMainLooper()).idle();
        awaitThread(false);

        List<String> activities = new ArrayList<>();
        for (DataPoint point : new SensorDataDatabaseBuffer(context, "events").read(1, 1000, false)) {
            if (GoogleActivityRecognitionEventService.ACTION_ACTIVITY_RECOGNITION.equals(((Event) point).type)) {
                activities.add(((Event) point).data);
            }
        }
        assertEquals(1, activities.size());
        // 7 is the value of DetectedActivity.WALKING.
        assertTrue(activities.get(0).contains("\"activity_type\":7"));
        assertTrue(activities.get(0).contains("\"confidence\":80"));
    }

    /**
     * Plays the host: starts BackgroundService from the given intent and waits until its Core has
     * delivered the first config.
     */
    static BackgroundService runBackgroundService(Intent work) throws Exception {
        assertEquals(BackgroundService.class.getName(), work.getComponent().getClassName());
        BackgroundService service = Robolectric.buildService(BackgroundService.class, work)
                .create().startCommand(0, 1).get();
        awaitThread(true);
        // Reaches the private fields core, clientConfigHandler and runnerThread by name, so
        // renaming any of them breaks this helper; the empty task below is awaited for at most ten
        // seconds.
        Object handler = field(field(service, "core"), "clientConfigHandler");
        ((ScheduledExecutorService) field(handler, "runnerThread")).submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Waits until the misc (true) or database (false) thread has run what was posted before.
     */
    static void awaitThread(boolean misc) throws InterruptedException {
        // The latch is counted down by a task posted to the chosen thread; the wait fails the test
        // if that task does not run within ten seconds.
        CountDownLatch latch = new CountDownLatch(1);
        if (misc) {
            ThreadManager.runOnMiscOperationThread(latch::countDown);
        } else {
            ThreadManager.runOnDatabaseOperationThread(latch::countDown);
        }
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    static boolean isRegistered(Class<?> receiverClass) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // isInstance also counts subclasses of the given class.
            if (receiverClass.isInstance(wrapper.broadcastReceiver)) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
