// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// A Retrofit client of the dashboard under the given address, sending the given headers.
package dashboard;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class DashboardClient {
    public interface Api {
        @GET("service/application/dashboard")
        Call<ResponseBody> getDashboard();
    }

    public final Api api;

    public DashboardClient(String url, Headers headers) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().headers(headers).build())).build();
        api = new Retrofit.Builder().baseUrl(url.endsWith("/") ? url : url + "/").client(client).build().create(Api.class);
    }
}
