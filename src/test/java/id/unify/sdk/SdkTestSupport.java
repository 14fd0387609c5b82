package id.unify.sdk;

import android.content.Context;

import backend.BackendServer;

/**
 * Shared set-up for tests that talk to the backend stand-in.
 */
final class SdkTestSupport {

    static final String CUSTOMER_ID = "customer-1";

    private SdkTestSupport() {
    }

    /**
     * Starts the stand-in on a free local port. The caller stops it.
     */
    static BackendServer startBackend() throws Exception {
        return new BackendServer(0);
    }

    /**
     * Points the SDK's preferences at the server, then registers this device as the given user.
     */
    static void registerClient(Context context, BackendServer server, String uid) throws Exception {
        Preferences.init(context);
        ClientDataProvider.init(context);
        Preferences.getInstance().putString("id.unify.sdk.SERVER_URL", server.getUrl());
        Preferences.getInstance().putString("id.unify.sdk.CUSTOMER_ID", CUSTOMER_ID);
        new Client().create(uid);
    }
}
