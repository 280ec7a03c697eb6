/*
 * Static helpers for the network layer. They pull an error or result code out of a JSON response
 * and make a random message id. They also format strings with a fixed locale, and they check
 * header values for control and non-ASCII characters before adding them to a header map.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import android.text.TextUtils;
import android.util.Base64;

import headers.HeaderMap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static String parsingError(String response) {
        return parsingError(response, null);
    }

    /**
     * Example: {"errorCode":"e12"} gives "E12", or the errorMap value for "E12", which is null if
     * that key is absent. A body without errorCode gives its result string. Malformed JSON or a
     * missing result key is caught and yields null.
     */
    public static String parsingError(String response, Map<String, String> errorMap) {
        String result = null;
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.has("errorCode")) {
                result = obj.getString("errorCode").toUpperCase();
                if (errorMap != null) {
                    result = errorMap.get(result);
                }
            } else {
                result = obj.getString("result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getMessageID() {
        UUID uuid = UUID.randomUUID();
        // The 128 UUID bits are written into 16 bytes, most significant half first. array()
        // returns the whole backing array, so the encoding covers all 16 bytes whatever the buffer
        // position.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        ((Buffer) bb).flip();
        String result = new String(Base64.encode(bb.array(), 9), StandardCharsets.UTF_8);
        // trim drops any whitespace the encoder leaves at either end.
        return result.trim();
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps digits and separators the same whatever the device locale is.
        return String.format(Locale.US, format, args);
    }


    public static boolean validValue(String value, String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            Logger2.getInstance().logError("name or value is null");
            return false;
        }
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            // Only tab and codes 32 to 126 are allowed. For example, "ab\n" fails at index 2 with
            // 0x0a, and any char from 127 upward, including non-ASCII letters, fails as well.
            if ((c <= 31 && c != '\t') || c >= 127) {
                Logger2.getInstance().logException(new IllegalArgumentException(format("Unexpected char %#04x at %d in %s value: %s", Integer.valueOf(c), Integer.valueOf(i), name, value)));
                return false;
            }
        }
        return true;
    }

    public static void addHeaderIfValid(String headerName, String headerValue, HeaderMap<String, String> headers) {
        // An invalid value is only logged, so the header is simply left out of the map.
        if (!validValue(headerValue, headerName)) {
            return;
        }
        headers.put(headerName, headerValue);
    }
}
