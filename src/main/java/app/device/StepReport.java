package app.device;

import com.google.gson.f_2;
import com.google.gson.l_2;
import com.google.gson.JsonObject;
import com.google.gson.q_2;

/**
 * Step report serialized to JSON with os fixed to AOS.
 */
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
        jsonObject.s("device", this.device);
        jsonObject.s("os", "AOS");
        jsonObject.s("step", this.step);
        // alias goes in through r when the m check on q_2.c(alias) passes, otherwise through s as
        // the raw string.
        l_2 el_aliases = q_2.c(this.alias);
        if (el_aliases.m()) {
            jsonObject.r("alias", el_aliases);
        } else {
            jsonObject.s("alias", this.alias);
        }
        jsonObject.s("message", this.message);
        jsonObject.s("additional", this.additional);
        return new f_2().t(jsonObject);
    }
}
