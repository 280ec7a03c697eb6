/*
 * Supplies a persistent client ID from the app's private shared preferences. getClientID returns
 * the stored value or, on first use, derives one and commits it. The derived ID is the SHA-256 hex
 * of the advertising ID, or of a random UUID when that ID is missing. The preferences and editor
 * are static and reassigned by every constructor, so all instances write through the most recently
 * created editor.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ads.AdIdClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import services.ServicesNotAvailableException;
import services.ServicesRepairableException;

public class NetworkUtils {


    public static SharedPreferences sPrefs = null;

    public static SharedPreferences.Editor editor = null;

    public static int registerClientCnt = 0;

    public static final int REGISTER_CLIENT_RETRY_MAX_CNT = 3;

    public final Context mContext;

    public NetworkUtils(Context context) {

        mContext = context;
        // The preferences file is named after the package, so the stored client ID survives across
        // instances and app restarts.
        sPrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        editor = sPrefs.edit();
    }

    /**
     * return xClientID
     */
    public String getClientID() {
        String xClientID = sPrefs.getString("x-client-id", "");
        if (TextUtils.isEmpty(xClientID)) {
            xClientID = makeClientId();
            editor.putString("x-client-id", xClientID);
            // commit() writes synchronously, so the ID is persisted before it is returned, and
            // later calls read it back instead of deriving a new one.
            editor.commit();
        }
        return xClientID;
    }

    public String getMessageID() {
        return Utils.getMessageID();
    }

    /**
     * return xClientID
     */
    private String makeClientId() {
        String imeiOrUuid = "";
        try {
            // Any failure to read the advertising ID is only logged and leaves the empty string,
            // which the check below replaces.
            imeiOrUuid = AdIdClient.getInfo(mContext).getId();
        } catch (ServicesNotAvailableException | IOException | ServicesRepairableException e) {
            e.printStackTrace();
        }
        // For an empty ID, isValidImei returns false at once, so this branch always ends with a
        // random UUID. A non-empty ID is hashed as it is.
        if (TextUtils.isEmpty(imeiOrUuid)) {
            if (!isValidImei(imeiOrUuid)) {
                imeiOrUuid = UUID.randomUUID().toString();
            }
        }
        return encodeSHA256(imeiOrUuid);
    }

    /**
     * 입력된 IMEI가 제대로된 IMEI 값인지 확인한다.
     */
    private boolean isValidImei(String IMEI) {

        // If IMEI is null
        if (TextUtils.isEmpty(IMEI)) {
            return false;
        }

        int p = 1;

        int sum = 0;

        // The input must be all digits, because parseLong runs before the length test and throws
        // NumberFormatException on anything else.
        long imeiToLong = (long) Long.parseLong(IMEI);

        int length = IMEI.length();

        if (length != 15) {

            return false;

        } else {

            // Walks the digits from the right and doubles every second one (even p), adding the
            // digits of each product; for example 7 doubles to 14 and adds 1+4=5. The number
            // passes only when the total is a nonzero multiple of 10.
            while (p <= 15) {

                int checkSum = (int) (imeiToLong % 10);

                if (p++ % 2 == 0) {

                    checkSum *= 2;
                }

                sum += sumDig(checkSum);

                imeiToLong /= 10;

            }

        }

        return ((sum % 10 == 0) && (sum != 0));

    }

    /**
     * Digit sum of a non-negative n. Values here are at most 18, so they have at most two digits.
     */
    private int sumDig(int n) {

        int result = 0;

        while (n > 0) {
            result += n % 10;
            n /= 10;
        }

        return result;
    }


    /**
     * Returns the lowercase hex SHA-256 digest of the given string, or null on failure.
     */
    public static String encodeSHA256(String xClientID) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(xClientID.getBytes(StandardCharsets.UTF_8));
            byte byteData[] = digest.digest();

            StringBuffer sb = new StringBuffer();
            for (byte byteDatum : byteData) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair;
                // for example byte 0x0a gives "10a" and then "0a".
                sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
            }


            return sb.toString();

        } catch (Exception e) {

            e.printStackTrace();

        }
        return null;
    }
}
