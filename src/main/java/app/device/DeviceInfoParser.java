package app.device;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses an XML device-info response into JSON and also copies the values into DeviceInfo's static
 * fields.
 */
public class DeviceInfoParser {

    private static final String TAG = "DeviceInfoParser";

    public static JSONObject parseDeviceInfo(String aReqDeviceinfoRes) throws IOException {
        // Tag names become JSON keys unchanged. A repeated tag overwrites the earlier value both
        // here and in DeviceInfo.
        JSONObject myJSONObject = new JSONObject();
        try {
            String responseType = null;
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();
            // getBytes and InputStreamReader both use the platform default charset, so the text
            // round-trips unchanged.
            ByteArrayInputStream is = new ByteArrayInputStream(aReqDeviceinfoRes.getBytes());
            myparser.setInput(new InputStreamReader(is));

            // DeviceInfo is shared static state. Every field is cleared first, so a tag missing
            // from this response leaves "" rather than the previous call's value.
            DeviceInfo.mac = "";
            DeviceInfo.uuid = "";
            DeviceInfo.deviceType = "";
            DeviceInfo.deviceName = "";
            DeviceInfo.modelName = "";
            DeviceInfo.softwareVer = "";
            DeviceInfo.countryCode = "";
            DeviceInfo.result = "";
            DeviceInfo.protocolVer = "";
            DeviceInfo.errorCode = "";
            DeviceInfo.remainingTime = "";
            DeviceInfo.errorCodeDisplay = "";
            DeviceInfo.firmwareVersion = "";

            int event = myparser.next();

            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and other non-tag events, which is why every comparison
                // below checks for null.
                String name = myparser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        Logger2.log(TAG, "Start TAG - " + name);
                        // Check for the root TAG
                        if (name != null && name.equals("response")) {
                            // Takes the first attribute of the root tag, whatever its name.
                            responseType = myparser.getAttributeCount() > 0 ? myparser.getAttributeValue(0) : null;
                            Logger2.log(TAG, " value " + responseType);
                        }

                        if (name != null && name.equals("mac")) {
                            // nextText consumes the text and the matching end tag, so the loop's
                            // next() continues after this element.
                            DeviceInfo.mac = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.mac);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log(TAG, "mac:" + DeviceInfo.mac);
                        } else if (name != null && name.equals("uuid")) {
                            DeviceInfo.uuid = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.uuid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log(TAG, "uuid:" + DeviceInfo.uuid);
                        } else if (name != null && name.equals("deviceType")) {
                            DeviceInfo.deviceType = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.deviceType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only the codes listed here get a display name. Any other code leaves
                            // deviceName empty.
                            if (DeviceInfo.deviceType.equals("101")) {
                                DeviceInfo.deviceName = "Acme Smart Ref.";
                            } else if (DeviceInfo.deviceType.equals("201") || DeviceInfo.deviceType.equals("202")) {
                                DeviceInfo.deviceName = "Acme Smart Laundry";
                            } else if (DeviceInfo.deviceType.equals("301")) {
                                DeviceInfo.deviceName = "Acme Smart Range";
                            } else if (DeviceInfo.deviceType.equals("302")) {
                                DeviceInfo.deviceName = "Acme Smart MWO";
                            } else {
                                DeviceInfo.deviceName = "";
                            }
                            // This logs the mapped display name, not the raw type code. The JSON
                            // holds only the raw code.
                            Logger2.log(TAG, "deviceType:" + DeviceInfo.deviceName);
                        } else if (name != null && name.equals("modelName")) {
                            DeviceInfo.modelName = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.modelName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log(TAG, "modelName:" + DeviceInfo.modelName);
                        } else if (name != null && name.equals("softwareVer")) {
                            DeviceInfo.softwareVer = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.softwareVer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log(TAG, "softwareVer:" + DeviceInfo.softwareVer);
                        } else if (name != null && name.equals("countryCode")) {
                            DeviceInfo.countryCode = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.countryCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log(TAG, "countryCode:" + DeviceInfo.countryCode);
                        } else if (name != null && name.equals("result")) {
                            DeviceInfo.result = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log(TAG, "go register:" + DeviceInfo.result);
                        }

                        else if (name != null && name.equals("fwVer")) {
                            // The JSON key stays fwVer, while the value is stored in
                            // firmwareVersion.
                            DeviceInfo.firmwareVersion = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.firmwareVersion);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log(TAG, "fwVer : " + DeviceInfo.firmwareVersion);
                        }
                        else if (name != null && name.equals("protocolVer")) {
                            DeviceInfo.protocolVer = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.protocolVer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log("OCS", "protocolVer : " + DeviceInfo.protocolVer);
                        }
                        else if (name != null && name.equals("errorcode")) {
                            // Matching is case-sensitive and exact, so errorcode and
                            // errorcodeDisplay are separate tags.
                            DeviceInfo.errorCode = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.errorCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log("OCS", "errorcode : " + DeviceInfo.errorCode);
                        }
                        else if (name != null && name.equals("remainingTime")) {
                            DeviceInfo.remainingTime = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.remainingTime);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log("OCS", "remainingTime : " + DeviceInfo.remainingTime);
                        }
                        else if (name != null && name.equals("errorcodeDisplay")) {
                            DeviceInfo.errorCodeDisplay = myparser.nextText();
                            try {
                                myJSONObject.put(name, DeviceInfo.errorCodeDisplay);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger2.log("OCS", "errorcodeDisplay : " + DeviceInfo.errorCodeDisplay);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        Logger2.log(TAG, "End TAG - " + name);

                        if (name != null && name.equals("mTosp")) {
                            if ("deviceinfo".equals(responseType)) {
                                // Stay inside the event loop
                            } else if ("ack".equals(responseType)) {
                                // Stay inside the event loop
                            }
                        }
                        break;
                }
                event = myparser.next();
            }

        } catch (XmlPullParserException e) {
            // On malformed XML the error is only printed, and the JSON built so far is still
            // returned. IOException propagates instead.
            e.printStackTrace();
        }

        return myJSONObject;
    }
}
