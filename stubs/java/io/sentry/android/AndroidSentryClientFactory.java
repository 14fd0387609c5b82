// Stand-in for the error reporter's mobile client factory (io.sentry.android), which ships only as
// an AAR: the served core factory with one context shared by all threads. Without a DSN the core
// falls back to its no-op connection.
package io.sentry.android;

import android.content.Context;

import io.sentry.DefaultSentryClientFactory;
import io.sentry.context.ContextManager;
import io.sentry.context.SingletonContextManager;
import io.sentry.dsn.Dsn;

public class AndroidSentryClientFactory extends DefaultSentryClientFactory {

    /**
     * The context is taken for the caller's sake; nothing here needs it.
     */
    public AndroidSentryClientFactory(Context context) {
    }

    /**
     * One app-wide context: extras set on one thread go with events captured on any other.
     */
    @Override
    protected ContextManager getContextManager(Dsn dsn) {
        return new SingletonContextManager();
    }

    /**
     * The SDK chains its own uncaught-exception handler (see Logger.setupSentry).
     */
    @Override
    protected boolean getUncaughtHandlerEnabled(Dsn dsn) {
        return false;
    }
}
