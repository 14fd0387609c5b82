package id.unify.sdk;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Read-only view of the client data that Client stored in Preferences.
 */
class ClientDataProvider {

    private ClientDataProvider() {
    }

    static void init(Context context) {
        Preferences.init(context);
    }

    @Nullable
    static String getServerUrl() {
        return Preferences.getInstance().getString("id.unify.sdk.SERVER_URL");
    }

    @Nullable
    static String getClientId() {
        return Preferences.getInstance().getString("id.unify.sdk.CLIENT_ID");
    }

    @Nullable
    static String getCustomerId() {
        return Preferences.getInstance().getString("id.unify.sdk.CUSTOMER_ID");
    }

    @Nullable
    static String getUserProvidedUid() {
        return Preferences.getInstance().getString("id.unify.sdk.USER_PROVIDED_UID");
    }

    @Nullable
    static byte[] getClientPrivateKey() {
        return Preferences.getInstance().getBase64DecodedData("id.unify.sdk.PRIVATE_KEY");
    }

    /**
     * Client stores the key as the server sent it, a Base64 string.
     */
    @Nullable
    static byte[] getServerPublicKey() {
        return Preferences.getInstance().getBase64DecodedData("id.unify.unifyid.SERVER_PUBLIC_KEY");
    }

    static boolean isClientDataReady() {
        return null != getServerUrl() &&
                null != getClientId() &&
                null != getCustomerId() &&
                null != getUserProvidedUid() &&
                null != getClientPrivateKey() &&
                null != getServerPublicKey();
    }
}
