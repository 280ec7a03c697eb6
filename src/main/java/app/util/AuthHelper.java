/*
 * Helpers for sign-in screens. They map a server error body to a string resource id and check
 * email and password formats. They also store a previous-login flag and the user role in
 * preferences.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public class AuthHelper {

    public static int resolveErrorId(Context context, String errorResponse) {
        String errorString = "general_error";

        try {
            JsonObject obj = JsonParser.parseString(errorResponse).getAsJsonObject();
            // Takes the value of the first key the parsed object yields; toString gives its JSON
            // form, so {"error":"bad-token"} gives "bad-token" with its quote marks included.
            errorString = obj
                          .get(obj.keySet().iterator().next())
                          .toString();
            // Drops the first and last characters, which are the JSON quotes for a string value.
            errorString = errorString.substring(1, errorString.length() - 1);
        } catch (JsonParseException | IllegalStateException | NoSuchElementException
                 | StringIndexOutOfBoundsException e) {
            // ignore exception
        }

        // Resource names cannot contain '-', so bad-token becomes bad_token before the lookup.
        if (errorString.contains("-")) {
            errorString = errorString.replaceAll("-", "_");
        }

        int errorId = context.getResources().
                getIdentifier(errorString, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name, so unknown codes and
        // unparsable bodies fall back to general_error.
        if (errorId == 0) {
            errorId = context.getResources().
                    getIdentifier("general_error", "string", context.getPackageName());
        }

        return errorId;
    }

    public static void setLoggedInPreviously(Context context, boolean loggedInPreviously) {
        SharedPreferences sharedpref = context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putBoolean("logged_in_previously", loggedInPreviously);
        editor.apply();
    }

    public static boolean isEmpty(String input) {
        // Whitespace-only input counts as empty: "   " trims to length 0.
        return input == null || input.trim().length() < 1;
    }

    public static boolean isValidEmail(String email) {
        String emailReg = "^[a-zA-Z0-9_!#$%&’*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$";
        // matches() needs the whole string to fit: allowed local-part characters, one @, then only
        // letters, digits, dots or hyphens; a null email throws.
        return Pattern.compile(emailReg).matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        // At least 8 characters long
        // Has at least one number
        // Has at least one special character
        // Has at least one upper case
        // Has at least one lower case
        // Cannot start with a period
        // Cannot contain new lines
        String passwordReg = "(?=^.{8,}$)(?=.*\\d)(?=.*[!@#$%^&*()\\-_+.{}\\[\\]]+)(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$";
        // matches() needs the final .*$ to consume the whole input after the lookaheads pass at
        // the start.
        return Pattern.compile(passwordReg).matcher(password).matches();
    }

    public static void setUserRole(Context context, String userRole) {
        // Stored in "VivaPreferences", so clearPrefs removes it.
        AppUtils.setStringPref(context, "userRole", userRole);
    }
}
