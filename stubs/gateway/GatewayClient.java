// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// A Retrofit client of the account gateway under the given address, sending the given headers.
package gateway;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class GatewayClient {
    public interface Api {
        @GET
        Call<ResponseBody> get(@Url String path);

        @GET("oauth/1.0/users/profile")
        Call<ResponseBody> getProfile();
    }

    public final Api api;

    public GatewayClient(String url, Headers headers) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().headers(headers).build())).build();
        api = new Retrofit.Builder().baseUrl(url.endsWith("/") ? url : url + "/").client(client).build().create(Api.class);
    }
}
