package app.device;

import org.json.JSONException;
import org.json.JSONObject;

/** Error replies in the shape the registration reads: where it arose, for which command, and an "error_msg". */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    public static ErrorBuilder create(String source, String command) {
        return new ErrorBuilder(source, command);
    }

    public static final class ErrorBuilder {
        private final String source;
        private final String command;

        ErrorBuilder(String source, String command) {
            this.source = source;
            this.command = command;
        }

        public JSONObject fromMessage(String message) {
            return build(new JSONObject(), message);
        }

        public JSONObject fromException(Exception e) {
            return build(new JSONObject(), e.getMessage() != null ? e.getMessage() : e.toString());
        }

        /** The modem's own error reply, marked with its source and command. */
        public JSONObject fromResponse(JSONObject response) {
            JSONObject copy;
            try {
                copy = new JSONObject(response.toString());
            } catch (JSONException e) {
                copy = new JSONObject();
            }
            return build(copy, response.optString("error_msg", response.toString()));
        }

        private JSONObject build(JSONObject json, String message) {
            try {
                json.put("error_src", source).put("command", command).put("error_msg", message);
            } catch (JSONException ignored) {
                // put only fails for a null name or a non-finite number, which these are not
            }
            return json;
        }
    }
}
