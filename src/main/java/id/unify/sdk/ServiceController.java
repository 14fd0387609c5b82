package id.unify.sdk;

import android.content.Context;

/**
 * Starts and stops the SDK's two services in the way the running Android version allows. Each
 * version has its own subclass.
 */
abstract class ServiceController {

    abstract void runInForegroundService(Context context);

    abstract void stopForegroundService(Context context);

    abstract void runInBackgroundService(Context context);

    abstract void stopBackgroundService(Context context);
}
