/*
 * Controls the SDK's services below API 26, where no notification channel or
 * startForegroundService is needed. Both ForegroundService and BackgroundService are started with
 * startService and stopped with stopService.
 */
package id.unify.sdk;

import android.content.Context;
import android.content.Intent;

class PreOreoServiceController extends ServiceController {
    @Override
    void runInForegroundService(Context context) {
        context.startService(
                new Intent(context, ForegroundService.class));
    }

    @Override
    void stopForegroundService(Context context) {
        context.stopService(
            new Intent(context, ForegroundService.class));
    }

    @Override
    void runInBackgroundService(Context context) {
        // Started directly as a service here; the Oreo controller enqueues work instead.
        context.startService(
                new Intent(context, BackgroundService.class));

    }

    @Override
    void stopBackgroundService(Context context) {
        context.stopService(
                new Intent(context, BackgroundService.class));
    }
}
