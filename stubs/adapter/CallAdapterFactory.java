// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// Adds no call adapter, so Retrofit's own Call is used.
package adapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

public final class CallAdapterFactory extends CallAdapter.Factory {
    public static CallAdapterFactory create() { return new CallAdapterFactory(); }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) { return null; }
}
