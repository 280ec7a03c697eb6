// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// The ThinQ service calls that the module makes, as a Retrofit interface.
package thinq;

import com.google.gson.JsonObject;
import com.ralmerel.rmodule.thinqModule.share.model.CertificateOTP;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Thinq2Api {
    @POST("service/users/client")
    Call<ResponseBody> registerClient(@Body JsonObject param);

    @HTTP(method = "DELETE", path = "service/devices/{deviceId}/users", hasBody = true)
    Call<ResponseBody> deleteProduct(@Path("deviceId") String deviceId, @Body JsonObject param);

    @POST("service/devices")
    Call<ResponseBody> registerDevice(@Body JsonObject param);

    @POST("service/users/client/certificate")
    Call<CertificateOTP> requestCertificateOtp(@Body JsonObject param);

    @GET("service/application/network")
    Call<ResponseBody> checkNetworkConnection();
}
