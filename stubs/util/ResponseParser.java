// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// Parses a response's JSON body (or, failing that, its error body) into the given type.
package util;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class ResponseParser<T> {
    private final Class<T> type;

    private ResponseParser(Class<T> type) { this.type = type; }

    public static <T> ResponseParser<T> of(Class<T> type) { return new ResponseParser<>(type); }

    public T parse(Response<ResponseBody> response) {
        if (response == null) return null;
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
        try {
            return body == null ? null : new Gson().fromJson(body.string(), type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
