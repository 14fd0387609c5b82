package id.unify.sdk;

import id.unify.sdk.common.Constants;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface of the backend. Every answer is a JSON object.
 */
interface BackendHttp {

    @GET(Constants.ENDPOINT_GET_SERVER_PUBLIC_KEY)
    Call<Map<String, Object>> getServerPublicKey();

    @GET(Constants.ENDPOINT_GET_MASTER_ORACLE_SCORE)
    Call<Map<String, Object>> getScoreFromMasterOracle(@Query("clientId") String clientId,
                                                       @Query("customerId") String customerId);

    @GET(Constants.ENDPOINT_GET_CONFIG)
    Call<Map<String, Object>> getClientConfig(@Query("clientId") String clientId,
                                              @Query("customerId") String customerId,
                                              @Query("customerUserId") String customerUserId);

    @POST(Constants.ENDPOINT_POST_REGISTER_CLIENT)
    Call<Map<String, Object>> registerClient(@Body Map<String, Object> params);

    @POST(Constants.ENDPOINT_POST_TOKEN)
    Call<Map<String, Object>> postToken(@Body Map<String, Object> params);

    @POST(Constants.ENDPOINT_POST_UPLOAD)
    Call<Map<String, Object>> uploadData(@Header("Authorization") String token,
                                         @Query("sensor") String sensorName,
                                         @Body RequestBody payload);
}
