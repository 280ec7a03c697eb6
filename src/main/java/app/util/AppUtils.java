/*
 * Static helpers shared by the app: reading and writing the "VivaPreferences" shared preferences,
 * building the app and device description sent with requests, and querying connectivity, versions,
 * dates and keyboard behaviour. The token and tester flag live in a separate map, loaded lazily
 * from PrefsMapStore under "Viva", cached in a static field and saved back after each change.
 * Screen size sits in static fields set by the caller and read when request parameters are built.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.amazonaws.util.IOUtils;
import com.google.gson.Gson;
import com.nordelia.viva.AppLifecycleCallbacks;
import logging.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {

    /**
     * Stays 0 until setScreenWidth or setScreenHeight is called; the request builders report
     * whatever value is set at that moment.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Null until ensureLoaded runs; after that it is the in-memory copy that every token or tester
     * read and write goes through.
     */
    private static Map<String, String> appMap;

    public static String getPref(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        // A missing key yields the empty string.
        return sharedPref.getString(key, "");
    }

    public static ArrayList<String> getStringList(Context context, String key, ArrayList<String> defaultList){
        SharedPreferences sharedPref = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(key, "");

        // An absent key reads back as "", so defaultList is returned as given; a stored "[]"
        // instead yields an empty list.
        if (json != null && json.equals("")) {
            return defaultList;
        }


        // Gson fills a plain ArrayList from the class token; a stored JSON array of strings such
        // as ["a","b"] comes back as those strings.
        ArrayList<String> list = gson.fromJson(json, new ArrayList<String>().getClass());
        return list;
    }

    public static void logDebug(String message, Object... objects) {
        // Formatting runs only when arguments are passed, so a message containing a literal % and
        // no arguments is logged unchanged.
        if(objects.length > 0) {
            message = String.format(message, objects);
        }

        if(message == null) {
            return;
        }

        if (Logger2.isLoggable(Log.DEBUG)) {
            Log.d("Acme", "Acme: " + message);
        }
    }

    public static void logError(String message, Throwable throwable){
        // The trace goes to standard error first, then is captured in the writer so it can be
        // passed as the Dump argument, where %s prints the writer's text.
        throwable.printStackTrace();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);

        if (Logger2.isLoggable(Log.INFO)) {
            Logger2.getInstance().logFormat(message + " Message: %s, Dump: %s", throwable.getMessage(), writer);
        }
    }

    public static void removePref(Context context, String key) {
        SharedPreferences sharedPref= context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        // commit writes synchronously, unlike apply in the setters here, so the key is gone from
        // storage when this returns.
        editor.commit();
    }

    static public void setBoolPref(Context context, String key, Boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setStringList(Context context, String key, ArrayList<String> list){
        SharedPreferences sharedPref = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }

    public static void setAppToken(Context context, String token) {
        logDebug("Setting app token");
        // Loading first keeps the tester flag and other stored entries in the map that saveAppMap
        // writes back.
        ensureLoaded(context);
        appMap.put("token", token);
        saveAppMap(context);
    }

    public static void setTester(Context context, boolean tester) {
        ensureLoaded(context);
        // isTester treats only "1" as true, so a missing entry means not a tester.
        appMap.put("tester", tester ? "1" : "0");
        saveAppMap(context);
    }

    public static SpannableString underline(CharSequence text) {
        SpannableString content = new SpannableString(text);
        // The span covers the whole text, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);

        return content;
    }

    public static void clearPrefs(Context context){
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears only "VivaPreferences"; the "DevicePreferences" flag written by AuthHelper is not
        // affected.
        editor.clear();
        editor.apply();
    }

    public static void clearAppToken(Context context) {
        logDebug("Clearing app token");
        ensureLoaded(context);
        appMap.remove("token");
        saveAppMap(context);
    }

    public static String buildQueryParams(Context context, String appContext) {
        // Builds an &-joined key=value string with the same keys as buildParamMap plus app.beta,
        // which is always 0; values are not URL-encoded.
        String requestString = "app.v=" + getAppVersion(context);
        requestString += "&app.context=" + appContext;
        requestString += "&app.locale=" + Locale.getDefault().toString();
        requestString += "&app.lang=" + Locale.getDefault().getLanguage();
        requestString += "&app.platform=" + "Android";
        requestString += "&app.model=" + getDeviceModel();
        requestString += "&app.beta=" + 0;
        requestString += "&app.osver=" + String.format("%s", Build.VERSION.SDK_INT);
        requestString += "&app.uid=" + getDeviceId(context);
        requestString += "&app.connection=" + getConnectionType(context);
        requestString += "&app.tester=" + ((isTester(context)) ? "1" : "0");
        int appFlags =  context.getApplicationInfo().flags;
        // FLAG_DEBUGGABLE is set for debuggable builds, which app.debug then reports as 1.
        boolean debugMode = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        requestString += "&app.debug=" + ((debugMode) ? "1" : "0");
        requestString += "&app.height=" + String.format("%d", screenHeight);
        requestString += "&app.width=" + String.format("%d", screenWidth);
        requestString += "&app.state=" + ((AppLifecycleCallbacks.Companion.isForeground()) ? "foreground" : "background");
        // Runs over the whole string built so far, keys included; a model such as "Maker Model 5"
        // becomes "Maker_Model_5", while the carrier code appended below is not touched.
        requestString = requestString.replaceAll(" ", "_"); // ensure there are no spaces in the values so far, e.g. the device model
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        // When no TelephonyManager is returned, the carrier key is left out.
        if (telephonyManager != null) {
            requestString += "&app.carrierCountryIso=" + (telephonyManager.getSimCountryIso());
        }
        return requestString;
    }

    public static HashMap<String, String> buildParamMap(Context context, String appContext) {
        // Holds the same values as buildQueryParams, but as separate entries with spaces kept and
        // no app.beta key.
        HashMap<String, String> params = new HashMap<>();
        params.put("app.v", getAppVersion(context));
        params.put("app.context", appContext);
        params.put("app.locale", Locale.getDefault().toString());
        params.put("app.lang", Locale.getDefault().getLanguage());
        params.put("app.platform", "Android");
        params.put("app.model", getDeviceModel());
        params.put("app.osver", String.format("%s", Build.VERSION.SDK_INT));
        params.put("app.uid", getDeviceId(context));
        params.put("app.connection", getConnectionType(context));
        params.put("app.tester", ((isTester(context)) ? "1" : "0"));
        int appFlags =  context.getApplicationInfo().flags;
        boolean debugMode = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        params.put("app.debug", ((debugMode) ? "1" : "0"));
        params.put("app.height", String.format("%d", screenHeight));
        params.put("app.width", String.format("%d", screenWidth));
        params.put("app.state", ((AppLifecycleCallbacks.Companion.isForeground()) ? "foreground" : "background"));
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            params.put("app.carrierCountryIso", telephonyManager.getSimCountryIso());
        }
        return params;
    }

    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "2.1" and versionCode 40 give "2.1(40)".
            return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            logDebug("Package name: " + context.getPackageName() + " not found" + e.getMessage());
        }
        // Reached only when the package lookup fails, so callers get "" instead of a version.
        return "";
    }

    public static String getAppName(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static String getConnectionType(Context context) {
        String connectionType = "none";
        // getActiveNetwork needs API 23 (M), so older systems use the NetworkInfo path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            // if no network is available network will be null
            if (network != null) {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                if (nc != null) {
                    // Wi-Fi wins when a network reports both transports; any other transport, such
                    // as ethernet, leaves "none".
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = "wifi";
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = "wwan";
                    }
                }
            }
        } else {
             connectionType = getLegacyConnectionType(context);
        }
        return connectionType;
    }

    public static String getLegacyConnectionType(Context context) {
        String connectionType = "none";
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            int netType = networkInfo.getType();
            int netSubtype = networkInfo.getSubtype();
            // Only Wi-Fi and mobile types map to a value; a connected network of any other type
            // reports "none".
            if (netType == ConnectivityManager.TYPE_WIFI) {
                connectionType = "wifi";
            } else if (netType == ConnectivityManager.TYPE_MOBILE && netSubtype >= TelephonyManager.NETWORK_TYPE_UMTS
                    /* anything below UMTS counts as none */) {
                connectionType = "wwan";
            }
        }

        return connectionType;
    }

    public static String getWifiSsid(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // Returns the SSID as WifiInfo gives it, which may be wrapped in double quotes; the
            // result is null when Wi-Fi is not connected or the SSID is empty.
            if (connectionInfo != null && connectionInfo.getSSID() != null && !"".equals(connectionInfo.getSSID())) {
                return (connectionInfo.getSSID());
            }
        }
        return null;
    }

    public static String readAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // try-with-resources closes the stream on both paths; any read failure makes the
            // method return null.
            return IOUtils.toString(in);
        } catch (IOException|NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppToken(Context context) {
        ensureLoaded(context);
        // Null when no token has been stored or after clearAppToken; getToken maps that case to
        // "".
        String token = appMap.get("token");
        logDebug("Got token");
        return token;
    }

    public static Uri getResourceUri(Context context, int resourceId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getResources().getResourcePackageName(resourceId))
                .appendPath(context.getResources().getResourceTypeName(resourceId))
                .appendPath(context.getResources().getResourceEntryName(resourceId))
                .build();
    }

    public static String getAuthHeader(Context context, String appContext) {
        // The header is the scheme word, one space, then the full query string from
        // buildQueryParams.
        return "Viva-App " + buildQueryParams(context, appContext);
    }

    public static boolean hasPref(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        return sharedPref.contains(key);
    }

    private static void ensureLoaded(Context context) {
        // The map loads once, and later calls reuse the cached copy without reading storage again.
        if (appMap == null) {
            appMap = PrefsMapStore.load(context, "Viva");
            // Falls back to an empty map when load returns null, so callers can put entries into
            // it without a null check.
            if (appMap == null) {
                appMap = new HashMap<String, String>();
            }
        }
    }

    private static boolean isTester(Context context) {
        ensureLoaded(context);
        return "1".equals(appMap.get("tester"));
    }

    public static Boolean isToday(String giveDate, SimpleDateFormat sdf) {
        try {
           // The literal "now" counts as today without parsing; a null giveDate throws
           // NullPointerException, which is not caught here.
           if (giveDate.equals("now")) {
               return true;
           }

            Calendar backCalendar = Calendar.getInstance();
            backCalendar.setTime(sdf.parse(giveDate));

            Calendar today = Calendar.getInstance();

            // Compares calendar year, month and day in the default time zone, so 23:59 yesterday
            // and 00:01 today differ although only two minutes apart.
            if(backCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && backCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) && backCalendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                return true;
            }

        } catch (ParseException e) {
            if (Logger2.isLoggable(Log.INFO)) {
                Logger2.getInstance().log("Received date has the wrong format");
            }
            e.printStackTrace();
        }
        // Reached for a valid date on another day or after a parse failure.
        return false;
    }

    public static Boolean getBoolPref(Context context, String key, Boolean defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, defaultValue);
    }

    private static void saveAppMap(Context context) {
        PrefsMapStore.save(context, "Viva", appMap);
    }

    public static void setScreenHeight(int h) {
        screenHeight = h;
    }

    public static void setScreenWidth(int screenWidth) {
        AppUtils.screenWidth = screenWidth;
    }

    public static int getDensity() {
        // The cast truncates, so a density of 2.75 returns 2 and 1.5 returns 1.
        return (int)Resources.getSystem().getDisplayMetrics().density;
    }

    public static String getDeviceId(Context context) {
        return DeviceIds.getDeviceId(context);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static Date getYesterday() {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; the result is exactly 24
        // hours before now, not the start of the previous calendar day.
        Date date = new Date(new Date().getTime() - (1000 * 60 * 60 * 24));
        return date;
    }

    public static View.OnFocusChangeListener hideKeyboardOnFocusLoss(Context context, final View v) {
        // Hides the keyboard using v's window token, whichever view the listener is attached to;
        // gaining focus does nothing.
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        };
    }

    public static Boolean isCompanyEmail(String email) {

        return email != null && (email.contains("@company.example") || email.contains("@company.local.example"));
    }

    public static Boolean alwaysFalseA() {
        return false;
    }
    public static Boolean alwaysFalseB() {
        return false;
    }

    public static String getDeviceUid(Context context) {
        return getDeviceId(context);
    }

    public static String getPreference(Context context, String key) {
        return getPref(context, key);
    }

    public static String loadPreference(Context context, String key) {
        return getPref(context, key);
    }

    public static String getStringPref(Context context, String key) {
        return getPref(context, key);
    }

    public static String getToken(Context context) {
        String token = getAppToken(context);
        // A null token becomes "", so callers can use the result without a null check.
        return token == null ? "" : token;
    }

    public static Date getYesterdayDate() {
        return getYesterday();
    }

    public static Boolean isStringDateToday(String giveDate, SimpleDateFormat sdf) {
        return isToday(giveDate, sdf);
    }

    public static String getAppVersionCodeAndName(Context context) {
        return getAppVersion(context);
    }

    public static Boolean isDevEmail(String email) {
        return isCompanyEmail(email);
    }
}
