package id.unify.sdk;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.protobuf.util.JsonFormat;

import id.unify.sdk._exceptions.ServiceException;
import id.unify.sdk.common.Logger;

import java.io.IOException;
import java.util.Map;

import retrofit2.Response;

/**
 * The backend calls the SDK makes, over BackendClient. A non-2xx answer becomes a
 * ServiceException holding its status code. Calls given the signing private key post the signed
 * token first and fail when the server refuses it.
 */
class BackendApi {
    private static final String TAG = BackendApi.class.getSimpleName();

    private BackendClient backendClient;

    BackendApi(String serverUrl) {
        backendClient = new BackendClient(serverUrl);
    }

    /**
     * Answers the server's public key as the Base64 string it sent.
     */
    String getServerPublicKey() throws IOException, ServiceException {
        Response<Map<String, Object>> response = backendClient.getServerPublicKey();
        return getStringField(response, "publicKey", "get server public key");
    }

    /**
     * Registers the signing key pair for the user and answers the new client id.
     */
    String createUser(String userProvidedUid,
                      String customerId,
                      byte[] signingPublicKey,
                      byte[] signingPrivateKey) throws IOException, ServiceException {
        Response<Map<String, Object>> response = backendClient.registerClient(userProvidedUid,
                signingPublicKey, signingPrivateKey, customerId);
        return getStringField(response, "clientId", "register client");
    }

    /**
     * Returns null when any step fails or the server's score is not valid.
     */
    @Nullable
    MasterOracleScore getScoreFromMasterOracle(String clientId,
                                               String customerId,
                                               String customerUserId,
                                               byte[] signingPrivateKey) {
        try {
            postToken(clientId, customerId, customerUserId, signingPrivateKey);
            Response<Map<String, Object>> response = backendClient.getMasterOracleScore(clientId, customerId);
            Map<String, Object> body = getBody(response, "get score");
            Gson gson = new Gson();
            MasterOracleScore score = gson.fromJson(gson.toJsonTree(body), MasterOracleScore.class);
            if (null == score || !score.isValidScore()) {
                Logger.safeLog(TAG, "Server answered no valid score: " + score);
                return null;
            }
            return score;
        } catch (Exception e) {
            Logger.safeLog(TAG, "Failed to get score: " + e);
            return null;
        }
    }

    /**
     * The answer is the config in protobuf JSON.
     */
    ConfigProto.ClientConfig getClientConfig(String clientId,
                                             String customerId,
                                             String customerUserId,
                                             byte[] signingPrivateKey) throws IOException, ServiceException {
        postToken(clientId, customerId, customerUserId, signingPrivateKey);
        Response<Map<String, Object>> response = backendClient.getClientConfig(clientId, customerId, customerUserId);
        Map<String, Object> body = getBody(response, "get client config");
        ConfigProto.ClientConfig.Builder builder = ConfigProto.ClientConfig.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge(new Gson().toJson(body), builder);
        return builder.build();
    }

    /**
     * Posts one encrypted payload for the sensor's table and answers the number of rows the server
     * took.
     */
    int uploadData(String clientId,
                   String customerId,
                   String customerUserId,
                   byte[] signingPrivateKey,
                   String sensorName,
                   byte[] payload) throws IOException, ServiceException {
        String token = postToken(clientId, customerId, customerUserId, signingPrivateKey);
        Response<Map<String, Object>> response = backendClient.uploadData(token, sensorName, payload);
        Object rows = getBody(response, "upload " + sensorName).get("rows");
        if (!(rows instanceof Number)) {
            throw new ServiceException(response.code(), "upload " + sensorName + ": no row count in answer");
        }
        return ((Number) rows).intValue();
    }

    private String postToken(String clientId,
                             String customerId,
                             String customerUserId,
                             byte[] signingPrivateKey) throws IOException, ServiceException {
        Response<Map<String, Object>> response = backendClient.postToken(clientId, customerId,
                customerUserId, signingPrivateKey);
        return getStringField(response, "token", "post token");
    }

    private static Map<String, Object> getBody(Response<Map<String, Object>> response,
                                               String request) throws ServiceException {
        if (!response.isSuccessful()) {
            throw new ServiceException(response.code(),
                    request + " failed: " + response.code() + " " + response.message());
        }
        Map<String, Object> body = response.body();
        if (null == body) {
            throw new ServiceException(response.code(), request + ": empty answer");
        }
        return body;
    }

    private static String getStringField(Response<Map<String, Object>> response,
                                         String field,
                                         String request) throws ServiceException {
        Object value = getBody(response, request).get(field);
        if (!(value instanceof String)) {
            throw new ServiceException(response.code(), request + ": no " + field + " in answer");
        }
        return (String) value;
    }
}
