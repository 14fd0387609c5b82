/*
 * Registers this device with the backend and reads back its score. create() fetches and stores the
 * server public key, generates a signing key pair, stores it Base64-encoded and then registers it.
 * The client id and user id are stored only after registration succeeds, so isClientCreated()
 * stays false after any failure. getAuthenticationScore() signs its request with the stored
 * private key and merges the returned score with the stored ids.
 */
package id.unify.sdk;

import android.support.annotation.Nullable;

import id.unify.sdk._exceptions.ServiceException;
import id.unify.sdk.common.SodiumWrapper;

import java.io.IOException;

class Client {

    private Preferences preferences;
    private BackendApi backendApi;
    private SodiumWrapper sodiumWrapper;

    Client() {
        preferences = Preferences.getInstance();
        backendApi = new BackendApi(preferences.getString("id.unify.sdk.SERVER_URL"));
        sodiumWrapper = new SodiumWrapper();
    }

    boolean isClientCreated() {
        // True only when both ids are stored, and create() writes them together as its last step.
        return null != getClientId() && null != getUserProvidedUid();
    }

    @Nullable
    String getClientId() {
        return preferences.getString("id.unify.sdk.CLIENT_ID", null);
    }

    @Nullable
    String getUserProvidedUid() {
        return preferences.getString("id.unify.sdk.USER_PROVIDED_UID", null);
    }

    void create(String userProvidedUid) throws IOException, ServiceException {
        String newServerPublicKey = backendApi.getServerPublicKey();
        // Stored before registration and not removed on failure, unlike the key pair.
        preferences.putString("id.unify.unifyid.SERVER_PUBLIC_KEY", newServerPublicKey);
        byte[][] keyPair = sodiumWrapper.makeSigningKeyPair();
        // Index 0 is taken as the public key and index 1 as the private key.
        byte[] signingPublicKey = keyPair[0];
        byte[] signingPrivateKey = keyPair[1];

        preferences.putBase64EncodedData("id.unify.sdk.PRIVATE_KEY", signingPrivateKey);
        preferences.putBase64EncodedData("id.unify.sdk.PUBLIC_KEY", signingPublicKey);

        String clientId;
        try {
            clientId = backendApi.createUser(userProvidedUid,
                    preferences.getString("id.unify.sdk.CUSTOMER_ID"),
                    signingPublicKey,
                    signingPrivateKey);
        } catch (IOException | ServiceException e) {
            // If registering the keys with the server failed, we don't want these keys saved.
            preferences.remove("id.unify.sdk.PRIVATE_KEY");
            preferences.remove("id.unify.sdk.PUBLIC_KEY");
            throw e;
        }
        preferences.putString("id.unify.sdk.CLIENT_ID", clientId);
        preferences.putString("id.unify.sdk.USER_PROVIDED_UID", userProvidedUid);
    }

    @Nullable
    AuthenticationScore getAuthenticationScore() {
        MasterOracleScore masterOracleScore = backendApi.getScoreFromMasterOracle(preferences.getString("id.unify.sdk.CLIENT_ID"),
                preferences.getString("id.unify.sdk.CUSTOMER_ID"),
                preferences.getString("id.unify.sdk.USER_PROVIDED_UID"),
                preferences.getBase64DecodedData("id.unify.sdk.PRIVATE_KEY"));
        if (null == masterOracleScore) {
            return null;
        }
        String userProvidedUid = getUserProvidedUid();
        String clientId = getClientId();
        // The ids are read from preferences again, so they reflect what create() stored rather
        // than anything in the response.
        return new AuthenticationScore(userProvidedUid,
                clientId,
                masterOracleScore.getTimestampInDate(),
                masterOracleScore.probability,
                masterOracleScore.confidence
        );
    }
}
