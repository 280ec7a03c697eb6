/*
 * Holds the fields of one step and turns them into a Gson JSON string, adding a fixed os value of
 * AOS.
 */
package app.device;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class StepReport {
    public String alias;
    public String additional;
    public String message;
    public String step;
    public String device;

    public StepReport() {
    }

    public String toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("device", this.device);
        jsonObject.addProperty("os", "AOS");
        jsonObject.addProperty("step", this.step);
        // alias goes in as parsed JSON when it parses to an array of aliases, otherwise as the raw
        // string.
        JsonElement el_aliases = null;
        if (this.alias != null) {
            try {
                // Example: ["a","b"] is added as an array. A plain name either fails to parse or
                // parses to a primitive, and in both cases is added as a string.
                el_aliases = JsonParser.parseString(this.alias);
            } catch (JsonParseException e) {
                el_aliases = null;
            }
        }
        if (el_aliases != null && el_aliases.isJsonArray()) {
            jsonObject.add("alias", el_aliases);
        } else {
            jsonObject.addProperty("alias", this.alias);
        }
        jsonObject.addProperty("message", this.message);
        jsonObject.addProperty("additional", this.additional);
        return new Gson().toJson(jsonObject);
    }
}
