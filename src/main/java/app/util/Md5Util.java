/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters, taking the
 * string's bytes in the platform default charset.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Util {

    /**
     * Calculate the MD5 value of a string.
     * @param str - the string
     * @return - the MD5 string
     */
    static String md5(String str) {
        // Null or empty input yields null, while a missing MD5 provider yields "".
        if (str == null || str.length() == 0) {
            return null;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] bytes = md.digest();
            StringBuffer buf = new StringBuffer();
            for (byte aByte : bytes) {
                // Masking with 0xFF turns signed bytes into 0 to 255, and padding keeps two
                // digits: byte 0x0A prints "a", padded to "0a".
                StringBuilder elem = new StringBuilder(Integer.toHexString(aByte & 0xFF));
                while (elem.length() < 2)
                    elem.insert(0, "0");
                buf.append(elem);
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
