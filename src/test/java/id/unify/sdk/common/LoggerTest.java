/*
 * Tests how Logger reports to Sentry and how its uncaught-exception handler passes crashes on.
 * setUp saves the default handler, the Sentry client and the static logger field, then clears that
 * field through reflection and installs a recording handler as the default; tearDown puts all
 * three back. init adds a send callback that records each event and refuses to send it. crash
 * throws on a fresh thread and joins it.
 */
package id.unify.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import id.unify.sdk._exceptions.StaticInstanceNotInitializedException;
import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.event.Event;
import io.sentry.event.interfaces.ExceptionInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final List<Event> events = new ArrayList<>();
    private final List<Throwable> forwarded = new ArrayList<>();
    private Thread.UncaughtExceptionHandler savedHandler;
    private Object savedLogger;
    private SentryClient savedClient;
    private Field loggerField;

    @Before
    public void setUp() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // getStoredClient is read only when Sentry is initialized; otherwise null is saved and
        // later restored.
        savedClient = Sentry.isInitialized() ? Sentry.getStoredClient() : null;
        loggerField = Logger.class.getDeclaredField("logger");
        loggerField.setAccessible(true);
        savedLogger = loggerField.get(null);
        // Clearing the field makes each test start with Logger uninitialized, which
        // reportBeforeInitThrowsAndInstallsNothing depends on.
        loggerField.set(null, null);
        // This recorder is the default handler at the time Logger.init runs. The tests expect
        // Logger's handler to pass each crash on to it, into forwarded.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        loggerField.set(null, savedLogger);
        Sentry.setStoredClient(savedClient);
    }

    private void init() {
        Logger.init(RuntimeEnvironment.getApplication());
        // add returns true and && false turns that into false: each event is recorded, and Sentry
        // is told not to send it.
        Sentry.getStoredClient().addShouldSendEventCallback(e -> events.add(e) && false);
    }

    private void crash(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        // The uncaught handler runs on the crashing thread before that thread ends, so once join
        // returns, events and forwarded are complete.
        thread.join();
    }

    @Test
    public void uncaughtExceptionIsCapturedAndForwarded() throws Exception {
        init();
        RuntimeException boom = new RuntimeException("boom");
        crash(() -> {
            throw boom;
        });

        assertEquals(1, events.size());
        Event event = events.get(0);
        assertEquals(Event.Level.ERROR, event.getLevel());
        // The lambda that throws belongs to this class, which lives in id.unify.sdk.common. Its
        // frame is therefore in the SDK's package, unlike the app crash in
        // appCrashIsTaggedNotFromSdk.
        assertEquals("true", event.getTags().get("directly_from_sdk"));
        assertEquals("boom", ((ExceptionInterface) event.getSentryInterfaces().get(
                ExceptionInterface.EXCEPTION_INTERFACE)).getExceptions().getFirst().getExceptionMessage());
        assertEquals(List.of(boom), forwarded);
    }

    @Test
    public void secondInitKeepsStateAndChainsOnce() throws Exception {
        init();
        Logger.setCustomerId("customer-1");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must leave the handler and the customer id in place. Exactly one event and
        // one forwarded throwable show the handler was not chained to itself.
        Logger.init(RuntimeEnvironment.getApplication());
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        crash(() -> {
            throw new RuntimeException();
        });
        assertEquals(1, events.size());
        assertEquals("customer-1", events.get(0).getTags().get("customer_id"));
        assertEquals(1, forwarded.size());
    }

    @Test
    public void appCrashIsTaggedNotFromSdk() throws Exception {
        init();
        // A JDK method reference: no id.unify.sdk frame in the stack, as in an app crash.
        crash(Collections.emptyIterator()::remove);
        assertEquals("false", events.get(0).getTags().get("directly_from_sdk"));
        assertEquals(1, forwarded.size());
    }

    @Test
    public void reportBeforeInitThrowsAndInstallsNothing() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Reporting before init throws and leaves the default handler unchanged.
        assertThrows(StaticInstanceNotInitializedException.class,
                () -> Logger.reportException(new Exception(), "early"));
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
