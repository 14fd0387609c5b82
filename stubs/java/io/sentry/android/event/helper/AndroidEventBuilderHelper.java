// Stand-in for the error reporter's mobile event helper (io.sentry.android.event.helper), which
// ships only as an AAR: adds the app's and the device's details to each event.
package io.sentry.android.event.helper;

import android.content.Context;
import android.os.Build;

import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;

import java.util.HashMap;
import java.util.Map;

public class AndroidEventBuilderHelper implements EventBuilderHelper {
    private final Context context;

    public AndroidEventBuilderHelper(Context context) {
        this.context = context;
    }

    @Override
    public void helpBuildingEvent(EventBuilder eventBuilder) {
        Map<String, Object> app = new HashMap<>();
        app.put("app_identifier", context.getPackageName());

        Map<String, Object> device = new HashMap<>();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);

        Map<String, Object> os = new HashMap<>();
        os.put("version", Build.VERSION.RELEASE);
        os.put("sdk_int", Build.VERSION.SDK_INT);

        Map<String, Map<String, Object>> contexts = new HashMap<>();
        contexts.put("app", app);
        contexts.put("device", device);
        contexts.put("os", os);
        eventBuilder.withContexts(contexts);
    }
}
