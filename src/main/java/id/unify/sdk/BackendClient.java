/*
 * Synchronous HTTP client for the backend. The constructor builds a Retrofit proxy of BackendHttp
 * over OkHttp with a lenient Gson converter. Each method then makes one blocking call and returns
 * the raw Response, with the JSON body parsed into a map. registerClient and postToken sign their
 * fields with sodiumWrapper before sending, and uploadData sends raw bytes. No method keeps state
 * between calls, so they can be called in any order.
 */
package id.unify.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.unify.sdk.common.SodiumWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class BackendClient {

    private BackendHttp backendHttp;
    private SodiumWrapper sodiumWrapper;

    BackendClient(String serverUrl) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        // Connect, read and write each give up after 4 seconds, which surfaces as an IOException
        // from execute().
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        backendHttp = retrofit.create(BackendHttp.class);
        sodiumWrapper = new SodiumWrapper();
    }

    Response<Map<String, Object>> getServerPublicKey() throws IOException{
        Call<Map<String, Object>> call = backendHttp.getServerPublicKey();
        // execute() blocks the calling thread. An HTTP error status comes back as a Response,
        // while a network failure or timeout throws IOException.
        return call.execute();
    }

    Response<Map<String, Object>> getMasterOracleScore(String clientId, String customerId) throws IOException{
        Call<Map<String, Object>> call = backendHttp.getScoreFromMasterOracle(clientId, customerId);
        return call.execute();
    }

    Response<Map<String, Object>> getClientConfig(String clientId,
                                                  String customerId,
                                                  String customerUserId) throws IOException{
        Call<Map<String, Object>> call = backendHttp.getClientConfig(clientId, customerId, customerUserId);
        return call.execute();
    }

    Response<Map<String, Object>> registerClient(String customerUserId,
                                                 byte[] signingPublicKey,
                                                 byte[] signingPrivateKey,
                                                 String customerId) throws IOException{
        // This value is in milliseconds, unlike postToken, which sends seconds. The same value is
        // both signed and sent, so the two agree.
        Long timestamp = System.currentTimeMillis();
        // The signature is built from the user and customer ids, the "ED25519" label, the key pair
        // and the timestamp. Only the public key and the signature go into the request, never the
        // private key.
        byte[] clientSignature = sodiumWrapper.getClientSignature(
                customerUserId, customerId, "ED25519", signingPublicKey,
                signingPrivateKey, timestamp);

        Map<String, Object> params = new HashMap<>();
        params.put("customer_user_id", customerUserId);
        params.put("customer_id", customerId);
        params.put("sign_key_type", 1);
        params.put("sign_pub_key", Base64.encodeToString(signingPublicKey, Base64.DEFAULT));
        params.put("timestamp", timestamp);
        params.put("client_signature", Base64.encodeToString(clientSignature, Base64.DEFAULT));
        Call<Map<String, Object>> call = backendHttp.registerClient(params);
        return call.execute();
    }

    Response<Map<String, Object>> postToken(String clientId,
                                            String customerId,
                                            String customerUserId,
                                            byte[] signingPrivateKey) throws IOException{
        // This is whole seconds: for example 1234567 ms becomes 1234, and that same value is both
        // signed and sent.
        long timestamp = System.currentTimeMillis() / 1000;
        // The labels are joined with no separators, in clientId, customerUserId, customerId,
        // timestamp order, e.g. "clientId:c1customerUserId:u1customerId:k1timestamp:1234".
        // Changing the order or the labels changes the signed bytes.
        byte[] message = ByteString.encodeUtf8(
                "clientId:" + clientId +
                        "customerUserId:" + customerUserId +
                        "customerId:" + customerId +
                        "timestamp:" + timestamp
        ).toByteArray();
        byte[] clientSignature = sodiumWrapper.signInDetachedMode(signingPrivateKey, message);
        Map<String, Object> params = new HashMap<>();
        params.put("clientId", clientId);
        params.put("customerId", customerId);
        params.put("customerUserId", customerUserId);
        params.put("timestamp", timestamp);
        params.put("clientSignature", Base64.encodeToString(clientSignature, Base64.DEFAULT));
        Call<Map<String, Object>> call = backendHttp.postToken(params);
        return call.execute();
    }

    Response<Map<String, Object>> uploadData(String token,
                                             String sensorName,
                                             byte[] payload) throws IOException{
        // The payload goes out as raw bytes with an octet-stream type, while the token and sensor
        // name travel as separate call arguments.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), payload);
        Call<Map<String, Object>> call = backendHttp.uploadData(token, sensorName, body);
        return call.execute();
    }
}
