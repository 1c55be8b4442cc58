package com.valnerix.android.app;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The payment server: asks whether a device and user have the paid state, and reports a purchase
 * request and a finished purchase. A null field is left out of the form.
 */
public interface PayApi {
    @FormUrlEncoded
    @POST("check")
    Call<ResponseBody> checkIsAmk(@Field("device_id") String deviceId, @Field("user_id") String userId);

    /**
     * Each entry is sent as a field using its value's toString(). Retrofit throws on a null key or
     * value.
     */
    @FormUrlEncoded
    @POST("pay_request")
    Call<ResponseBody> sendPayRequest(@FieldMap Map<String, Object> params);

    /**
     * The same form rules apply as in sendPayRequest.
     */
    @FormUrlEncoded
    @POST("paid_request")
    Call<ResponseBody> sendPaidRequest(@FieldMap Map<String, Object> params);
}
