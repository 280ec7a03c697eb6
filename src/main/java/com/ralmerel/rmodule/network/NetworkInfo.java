/*
 * Maps an appliance product code, plus a sub-code for one product, to the Wi-Fi network names and
 * the IP address and port used to reach the device. It also holds the status and error code
 * strings the module reports. getNetworkInfo reads the constants below through one switch and
 * wraps the four chosen values in a new ConnectionInfo; nothing is cached or shared between calls.
 * Each product has a plain SSID and a T2 SSID, and in most pairs the T2 name is the plain name
 * with a trailing 2.
 */
package com.ralmerel.rmodule.network;

import com.ralmerel.rmodule.model.ConnectionInfo;

public class NetworkInfo
{
    /**
     * getNetworkInfo switches to this address and port pair only for product codes 401, 402, 403,
     * 405 and C406. The port is kept as a String, like every address value here.
     */
    public static final String WFM_NETWORK_CODE_AE_IP = "192.168.1.1";
    public static final String WFM_NETWORK_CODE_AE_PORT = "9000";

    /**
     * These hold the same two strings as the T2 pair below, so either pair gives the same
     * endpoint.
     */
    public static final String WFM_NETWORK_CODE_HA_IP = "192.168.120.254";
    public static final String WFM_NETWORK_CODE_HA_PORT = "5500";

    /**
     * getNetworkInfo starts with this pair as its default and keeps it for every product code that
     * does not replace it, including unknown codes.
     */
    public static final String WFM_NETWORK_CODE_T2_IP = "192.168.120.254";
    public static final String WFM_NETWORK_CODE_T2_PORT = "5500";

    /**
     * Only product code 501 selects this pair.
     */
    public static final String WFM_NETWORK_CODE_RK_IP = "192.168.0.1";
    public static final String WFM_NETWORK_CODE_RK_PORT = "4001";

    /**
     * Unlike the address and SSID constants, these are not final, so any code can reassign them
     * and later readers see the new value. The same holds for the status and error code strings
     * below.
     */
    public static String WFM_NETWORK_MODULE_NAME = "wfmNetworkModule";
    public static String WFM_NETWORK_MODULE_VERSION = "1.0.0";


    //------------------------------------------------------------
    // ssid values
    //------------------------------------------------------------

    /**
     * refrigerator
     */
    public static final String WFM_NETWORK_CODE_101_SSID = "LG_Smart_Refrigerator";
    /**
     * getNetworkInfo returns both the plain and the T2 name in one ConnectionInfo and leaves the
     * choice between them to the caller.
     */
    public static final String WFM_NETWORK_CODE_101_T2_SSID = "LG_Smart_Refrigerator2";

    /**
     * kimchi
     */
    public static final String WFM_NETWORK_CODE_102_SSID = "Acme_Smart_KimChi";
    public static final String WFM_NETWORK_CODE_102_T2_SSID = "Acme_Smart_KimChi2";

    /**
     * water purifier
     */
    public static final String WFM_NETWORK_CODE_103_SSID = "Acme_Smart_Water";
    public static final String WFM_NETWORK_CODE_103_T2_SSID = "Acme_Smart_Water2";

    /**
     * wine
     */
    public static final String WFM_NETWORK_CODE_105_SSID = "Acme_Smart_Wine";
    public static final String WFM_NETWORK_CODE_105_T2_SSID = "Acme_Smart_Wine2";

    /**
     * plant grower
     */
    public static final String WFM_NETWORK_CODE_106_SSID = "Acme_Smart_Grower";
    public static final String WFM_NETWORK_CODE_106_T2_SSID = "Acme_Smart_Grower2";

    /**
     * washer
     */
    public static final String WFM_NETWORK_CODE_201_SSID = "Acme_Smart_Laundry";
    public static final String WFM_NETWORK_CODE_201_T2_SSID = "Acme_Smart_Laundry2";

    /**
     * dryer
     */
    public static final String WFM_NETWORK_CODE_202_SSID = "Acme_Smart_Dryer";
    public static final String WFM_NETWORK_CODE_202_T2_SSID = "Acme_Smart_Dryer2";

    /**
     * clothes styler
     */
    public static final String WFM_NETWORK_CODE_203_SSID = "Acme_Smart_Styler";
    public static final String WFM_NETWORK_CODE_203_T2_SSID = "Acme_Smart_Styler2";

    /**
     * dishwasher
     */
    public static final String WFM_NETWORK_CODE_204_SSID = "Acme_Smart_DishWasher";
    public static final String WFM_NETWORK_CODE_204_T2_SSID = "Acme_Smart_DishWasher2";

    /**
     * oven
     */
    public static final String WFM_NETWORK_CODE_301_SSID = "Acme_Smart_Oven";
    public static final String WFM_NETWORK_CODE_301_T2_SSID = "Acme_Smart_Oven2";

    /**
     * range
     */
    public static final String WFM_NETWORK_CODE_302_SSID = "Acme_Smart_Range";
    public static final String WFM_NETWORK_CODE_302_T2_SSID = "Acme_Smart_Range2";

    /**
     * cook-top
     */
    public static final String WFM_NETWORK_CODE_303_SSID = "Acme_Smart_CookTop";
    public static final String WFM_NETWORK_CODE_303_T2_SSID = "Acme_Smart_CookTop2";

    /**
     * hood
     */
    public static final String WFM_NETWORK_CODE_304_SSID = "Acme_Smart_Hood";
    public static final String WFM_NETWORK_CODE_304_T2_SSID = "Acme_Smart_Hood2";

    /**
     * air-conditioner
     */
    public static final String WFM_NETWORK_CODE_401_SSID = "Acmewhisen";
    /**
     * For product 401 these names are returned only when ssidCode is exactly PAC.
     */
    public static final String WFM_NETWORK_CODE_401_T2_SSID = "Acmewhisen2";
    /**
     * Selected for every 401 ssidCode other than "PAC": the access points that the connect step names (LGE_AC_XXXX,
     * LGE_AC2_XX-XX-XX).
     */
    public static final String WFM_NETWORK_CODE_401_SSID_AC = "LGE_AC";
    public static final String WFM_NETWORK_CODE_401_T2_SSID_AC = "LGE_AC2";

    /**
     * air-purifier
     */
    public static final String WFM_NETWORK_CODE_402_SSID = "Acme_AIR";
    public static final String WFM_NETWORK_CODE_402_T2_SSID = "Acme_AIR2";

    /**
     * dehumidifier
     */
    public static final String WFM_NETWORK_CODE_403_SSID = "Acme_DHUM";
    public static final String WFM_NETWORK_CODE_403_T2_SSID = "Acme_DHUM2";

    /**
     * fan
     */
    public static final String WFM_NETWORK_CODE_405_SSID = "Acme_FAN";
    public static final String WFM_NETWORK_CODE_405_T2_SSID = "Acme_FAN2";

    /**
     * whisen tower
     */
    public static final String WFM_NETWORK_CODE_406_SSID = "Acme_WHT";
    public static final String WFM_NETWORK_CODE_406_T2_SSID = "Acme_WHT2";

    /**
     * robot cleaner
     */
    public static final String WFM_NETWORK_CODE_501_SSID = "LG_HOMBOT_REG";
    public static final String WFM_NETWORK_CODE_501_T2_SSID = "LG_HOMBOT_REG2";

    /**
     * hand stick cleaner
     */
    public static final String WFM_NETWORK_CODE_504_SSID = "Acme_Smart_HandStick";
    public static final String WFM_NETWORK_CODE_504_T2_SSID = "Acme_Smart_HandStick2";

    /**
     * light
     */
    public static final String WFM_NETWORK_CODE_4006_T2_SSID = "Acme_Smart_Light2";


    /**
     * notify to getting ssid in onboarding.
     */
    public static String WFM_NETWORK_CODE_NOTIFY_GETTING_SSID = "WFM004_003_001";

    /**
     * Network info was resolved in WI-FI mandatory module.
     */
    public static String WFM_NETWORK_CODE_RESOLVE_NETWORK_CONNECTED = "WFM004_002_001";

    /**
     * error network code in wi-fi mandatory module.
     */
    public static String WFM_NETWORK_CODE_ERROR_NO_PRODUCT_SSID = "WFM004_004_001";
    /**
     * The error codes share one prefix and differ only in the last field, which counts up from 001
     * for the missing product SSID to 017 for a lost network.
     */
    public static String WFM_NETWORK_CODE_ERROR_NPM_GET_APLIST_FAILED = "WFM004_004_002";
    public static String WFM_NETWORK_CODE_ERROR_NPM_SET_WIFI_STATUS_FAILED = "WFM004_004_003";
    public static String WFM_NETWORK_CODE_ERROR_NPM_GET_PRODUCT_INFO_FAILED = "WFM004_004_004";
    public static String WFM_NETWORK_CODE_ERROR_NPM_SET_AP_INFO_FAILED = "WFM004_004_005";
    public static String WFM_NETWORK_CODE_ERROR_NPM_CONNECT_AP_INFO_FAILED = "WFM004_004_006";
    public static String WFM_NETWORK_CODE_ERROR_NPM_STOP_CONNECT_MODEM_INFO_FAILED = "WFM004_004_007";
    public static String WFM_NETWORK_CODE_ERROR_NPM_RTI_CONNECT_PRODUCT_FAILED = "WFM004_004_008";
    public static String WFM_NETWORK_CODE_ERROR_NPM_RTI_DISCONNECT_PRODUCT_FAILED = "WFM004_004_009";
    public static String WFM_NETWORK_CODE_ERROR_NPM_SEND_RTI_MESSAGE_FAILED = "WFM004_004_010";
    public static String WFM_NETWORK_CODE_ERROR_GET_MODEM_INFO_FAILED = "WFM004_004_011";
    public static String WFM_NETWORK_CODE_ERROR_NPM_RTI_GET_MONITORING_DATA_FAILED = "WFM004_004_012";
    public static String WFM_NETWORK_CODE_ERROR_NPM_GET_CONNECTED_SSID_FAILED = "WFM004_004_013";
    public static String WFM_NETWORK_CODE_ERROR_NPM_DEVICE_INIT_FAILED = "WFM004_004_014";
    public static String WFM_NETWORK_CODE_ERROR_NPM_SET_COUNTRY_INFO_FAILED = "WFM004_004_015";
    public static String WFM_NETWORK_CODE_ERROR_NPM_RECONNECT_PREVIOUS_AP_FAILED = "WFM004_004_016";
    public static String WFM_NETWORK_CODE_ERROR_NETWORK_DISCONNECTED = "WFM004_004_017";


    //---------------------------------------------------------
    // network state code
    //---------------------------------------------------------
    public static String WFM_NETWORK_CODE_RETURN_SUCCESS = "s";
    public static String WFM_NETWORK_CODE_RETURN_ERROR = "e";
    public static String WFM_NETWORK_CODE_RETURN_NOTIFY = "i";

    /**
     * Server result codes are four-digit strings, so leading zeros survive; compare them with
     * equals rather than by parsing them to a number.
     */
    public static String WFM_NETWORK_CODE_SERVER_RETURN_OK = "0000";

    public static String WFM_NETWORK_CODE_PRODUCT_NOT_CONNECTED = "0106";

    //-----------------------------------------------------------------------
    // network functions
    //-----------------------------------------------------------------------

    /**
     * get connection info.
     *
     * @param productType product Code like '101'.
     * @param ssidCode   subCode of ssid.
     * @return Connection Info.
     */
    public static ConnectionInfo getNetworkInfo(String productType, String ssidCode)
    {
        // Empty strings, not null, are the fallback. An unmatched productType therefore yields a
        // ConnectionInfo with two empty SSIDs, so callers must test for empty rather than null.
        String ssidValue = "";
        String ssidT2Value = "";
        // The default endpoint is the T2 pair. Cases 101 to 106, 201 to 204, 301 to 304, 504 and
        // 4006 never overwrite it.
        String ipValue = WFM_NETWORK_CODE_T2_IP;
        String portValue = WFM_NETWORK_CODE_T2_PORT;

        // A switch on a String compares with hashCode and equals, so matching is exact and
        // case-sensitive, and a null productType throws NullPointerException. For example,
        // getNetworkInfo("101", null) returns the refrigerator pair with the T2 address and port.
        // ssidCode is read only in the 401 case.
        switch (productType)
        {
            case "101":
                ssidValue = WFM_NETWORK_CODE_101_SSID;
                ssidT2Value = WFM_NETWORK_CODE_101_T2_SSID;
                break;

            case "102":
                ssidValue = WFM_NETWORK_CODE_102_SSID;
                ssidT2Value = WFM_NETWORK_CODE_102_T2_SSID;
                break;

            case "103":
                ssidValue = WFM_NETWORK_CODE_103_SSID;
                ssidT2Value = WFM_NETWORK_CODE_103_T2_SSID;
                break;

            case "105":
                ssidValue = WFM_NETWORK_CODE_105_SSID;
                ssidT2Value = WFM_NETWORK_CODE_105_T2_SSID;
                break;

            case "106":
                ssidValue = WFM_NETWORK_CODE_106_SSID;
                ssidT2Value = WFM_NETWORK_CODE_106_T2_SSID;
                break;

            case "201":
                ssidValue = WFM_NETWORK_CODE_201_SSID;
                ssidT2Value = WFM_NETWORK_CODE_201_T2_SSID;
                break;

            case "202":
                ssidValue = WFM_NETWORK_CODE_202_SSID;
                ssidT2Value = WFM_NETWORK_CODE_202_T2_SSID;
                break;

            case "203":
                ssidValue = WFM_NETWORK_CODE_203_SSID;
                ssidT2Value = WFM_NETWORK_CODE_203_T2_SSID;
                break;

            case "204":
                ssidValue = WFM_NETWORK_CODE_204_SSID;
                ssidT2Value = WFM_NETWORK_CODE_204_T2_SSID;
                break;

            case "301":
                ssidValue = WFM_NETWORK_CODE_301_SSID;
                ssidT2Value = WFM_NETWORK_CODE_301_T2_SSID;
                break;

            case "302":
                ssidValue = WFM_NETWORK_CODE_302_SSID;
                ssidT2Value = WFM_NETWORK_CODE_302_T2_SSID;
                break;

            case "303":
                ssidValue = WFM_NETWORK_CODE_303_SSID;
                ssidT2Value = WFM_NETWORK_CODE_303_T2_SSID;
                break;

            case "304":
                ssidValue = WFM_NETWORK_CODE_304_SSID;
                ssidT2Value = WFM_NETWORK_CODE_304_T2_SSID;
                break;

            case "401":
                // Calling equals on the literal is null-safe. A null ssidCode, or any value other
                // than exactly PAC such as lowercase pac, picks the _AC names. Both lines test the
                // same condition, so the two SSIDs always come from the same family.
                ssidValue = "PAC".equals(ssidCode) ? WFM_NETWORK_CODE_401_SSID : WFM_NETWORK_CODE_401_SSID_AC;
                ssidT2Value = "PAC".equals(ssidCode) ? WFM_NETWORK_CODE_401_T2_SSID : WFM_NETWORK_CODE_401_T2_SSID_AC;
                // Codes 401, 402, 403, 405 and C406 replace the default endpoint with the AE
                // address and port.
                ipValue = WFM_NETWORK_CODE_AE_IP;
                portValue = WFM_NETWORK_CODE_AE_PORT;
                break;

            case "402":
                ssidValue = WFM_NETWORK_CODE_402_SSID;
                ssidT2Value = WFM_NETWORK_CODE_402_T2_SSID;
                ipValue = WFM_NETWORK_CODE_AE_IP;
                portValue = WFM_NETWORK_CODE_AE_PORT;
                break;

            case "403":
                ssidValue = WFM_NETWORK_CODE_403_SSID;
                ssidT2Value = WFM_NETWORK_CODE_403_T2_SSID;
                ipValue = WFM_NETWORK_CODE_AE_IP;
                portValue = WFM_NETWORK_CODE_AE_PORT;
                break;

            case "405":
                ssidValue = WFM_NETWORK_CODE_405_SSID;
                ssidT2Value = WFM_NETWORK_CODE_405_T2_SSID;
                ipValue = WFM_NETWORK_CODE_AE_IP;
                portValue = WFM_NETWORK_CODE_AE_PORT;
                break;

            // Code 504 keeps the default T2 endpoint, unlike the 501 case that follows it.
            case "504":
                ssidValue = WFM_NETWORK_CODE_504_SSID;
                ssidT2Value = WFM_NETWORK_CODE_504_T2_SSID;
                break;

            // This is the only case that uses the RK address and port.
            case "501":
                ssidValue = WFM_NETWORK_CODE_501_SSID;
                ssidT2Value = WFM_NETWORK_CODE_501_T2_SSID;
                ipValue = WFM_NETWORK_CODE_RK_IP;
                portValue = WFM_NETWORK_CODE_RK_PORT;
                break;

            // The key carries a leading C. Passing plain 406 matches no case and falls to default,
            // so it returns empty SSIDs even though the 406 constants exist.
            case "C406":
                ssidValue = WFM_NETWORK_CODE_406_SSID;
                ssidT2Value = WFM_NETWORK_CODE_406_T2_SSID;
                ipValue = WFM_NETWORK_CODE_AE_IP;
                portValue = WFM_NETWORK_CODE_AE_PORT;
                break;

            // Only a T2 SSID is defined for 4006, so both returned SSID fields hold the same name.
            case "4006":
                ssidValue = WFM_NETWORK_CODE_4006_T2_SSID;
                ssidT2Value = WFM_NETWORK_CODE_4006_T2_SSID;
                break;

            // Unknown codes, for example 104, raise no exception. They keep the empty SSIDs and
            // the default T2 address and port.
            default:
                break;
        }

        // A new ConnectionInfo is built on every call, with its arguments in the order plain SSID,
        // T2 SSID, IP, port.
        return new ConnectionInfo(ssidValue, ssidT2Value, ipValue, portValue);
    }

}
