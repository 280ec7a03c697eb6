// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// Reads an access point of a T2 product, as the module's model lays it out.
package util;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.ralmerel.rmodule.model.ApInfo;

import java.lang.reflect.Type;

public class ApInfoT2Adapter implements JsonDeserializer<ApInfo> {
    @Override
    public ApInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        return new Gson().fromJson(json, ApInfo.class);
    }
}
