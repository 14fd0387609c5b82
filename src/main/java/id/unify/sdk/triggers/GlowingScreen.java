/*
 * Reports whether the screen is in use by listening to broadcasts for screen on, screen off, user
 * present and user unlocked. The receiver is registered as soon as the object is constructed. Any
 * of the three on-type actions calls triggerStart, and screen off calls triggerStop. Because the
 * base class guards both calls with compare-and-set, the usual unlock sequence of SCREEN_ON then
 * USER_PRESENT notifies listeners only once. Screen off then stops the trigger so the next on
 * event can start it again.
 */
package id.unify.sdk.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import id.unify.sdk.common.Identifier;

/*
 * Trigger if user activity turns on/off screen glowing
 */
public class GlowingScreen extends Trigger {

    /**
     * Registered with the context in the constructor and unregistered only in terminate.
     */
    private BroadcastReceiver screenOnReceiver;
    private final IntentFilter intentFilter;
    private Context context;

    public GlowingScreen(Context context) {

        this.context = context;
        intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_USER_UNLOCKED);

        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Starts are checked first, but the two action sets don't overlap, so the order
                // doesn't change the outcome.
                if (GlowingScreen.isScreenGlowingOn(intent)) {
                    triggerStart();
                    return;
                }

                if (GlowingScreen.isScreenGlowingOff(intent)) {
                    triggerStop();
                    return;
                }
            }
        };

        context.registerReceiver(screenOnReceiver, intentFilter);
    }

    @Override
    public Identifier getIdentifier() {
        return Identifier.SCREEN_GLOWING_TRIGGER;
    }

    @Override
    public void terminate() {
        // Call once per instance: unregistering a receiver that is no longer registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(screenOnReceiver);
    }

    /*
    * Check if intent indicating glowing on
    *
    * @param intent on which you want to check
    * @return true if glowing on
    * */
    public static boolean isScreenGlowingOn(final Intent intent) {
        // Guards the switch below, since switching on a null String throws NullPointerException;
        // an intent without an action neither starts nor stops.
        if (intent.getAction() == null ) { return false; }

        switch (intent.getAction())
        {
            case Intent.ACTION_SCREEN_ON:
            case Intent.ACTION_USER_PRESENT:
            case Intent.ACTION_USER_UNLOCKED:
            {
                // Any of these counts as on, so a repeat after the first changes nothing because
                // the trigger is already started.
                return true;
            }
        }
        return false;
    }

    /*
    * Check if intent indicating screenGlowingOff
    *
    * @param intent on which you want to check
    * @return true if glowing off
    * */
    public static boolean isScreenGlowingOff(final Intent intent) {
        if (intent.getAction() == null) { return false; }

        switch (intent.getAction()) {
            // Only screen off stops the trigger; user present and unlocked never do.
            case Intent.ACTION_SCREEN_OFF: { return true; }
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
