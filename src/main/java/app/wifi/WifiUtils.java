/*
 * Static helpers that connect the app to device access points and to its backend. Scan results
 * become JSON (scanResultsToJson), and findMatchingAp picks the model's AP from that list, with
 * its address, port and password. bindToWifiNetwork and reassociateWifi steer the process onto
 * Wi-Fi and away from product APs; bindToWifiNetwork shares the static networkCallback and writes
 * the "NUTS_PREFS" flag that isDefaultNetworkEnabled reads. buildCommonHeaders and createSignature
 * prepare backend requests from the lazily created PrefsManager and ServerModeRepository
 * singletons, which both read the "<package>_public" preferences file.
 */
package app.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.registration.WfmBackendParam;

import com.fasterxml.uuid.EthernetAddress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmerel.rmodule.model.ConnectionInfo;
import com.ralmerel.rmodule.network.NetworkInfo;
import com.ralmerel.rmodule.thinqModule.share.network.NetworkUtils;
import com.ralmerel.rmodule.thinqModule.share.repository.ServerModeRepository;

import app.config.BackendConfig;
import app.config.LoadedBackendConfig;
import app.device.NetworkBindCallback;
import app.device.ScoredEntry;
import app.device.WifiScanner;
import okhttp3.Headers;
import logging.Logger2;
import app.repository.DeviceInfoHelper;
import app.repository.PrefsManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.util.SecretStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for Wi-Fi scanning, connecting, process network binding and backend request headers and signing.
 */
public class WifiUtils {
  public static String ssidCache;
  /**
   * Non-null means a Wi-Fi NetworkRequest callback is registered; bindToWifiNetwork sets it on
   * bind and clears it on unbind, under the class lock.
   */
  public static NetworkBindCallback networkCallback;
  public static Network boundNetwork;

  /**
   * Returns connection info for the first scanned AP whose SSID matches the model's SSIDs, or null.
   */
  public static ConnectionInfo findMatchingAp(JSONArray apList, String modelTypeCode, String macAddress) throws JSONException {
	String purifierBasicSsid = "";
	String basicSsid = "";
	String ipAddress = "";
	String ipPort = "";
	// Model-specific defaults: ip, port, the basic SSID, and a second SSID used to detect T2
	// access points.
	ConnectionInfo connectionInfo01 = NetworkInfo.getNetworkInfo(modelTypeCode, macAddress);
	ipAddress = connectionInfo01.getIp();
	ipPort = connectionInfo01.getPort();
	basicSsid = connectionInfo01.getSsid();
	purifierBasicSsid = connectionInfo01.getSsidT2();
	// an unsupported product has empty SSIDs, which would match every AP
	if (purifierBasicSsid != null && purifierBasicSsid.isEmpty()) purifierBasicSsid = null;
	for (int i = 0; i < apList.length(); i++) {
	  JSONObject currAp = apList.getJSONObject(i);
	  String resultSsid = currAp.getString("SSID");
	  // The first matching AP in list order wins. A match is the refrigerator alias pair, the
	  // basic SSID as a substring, or the T2 SSID as a substring.
	  boolean isMatchingAp = ("LG_Smart_Refrigerator".equals(basicSsid) && (resultSsid.contains("LG_Smart_Fridge") || resultSsid.contains("LG_Smart_Fridge2"))) ||
		(!basicSsid.isEmpty() && resultSsid.contains(basicSsid)) ||
		(purifierBasicSsid != null && resultSsid.contains(purifierBasicSsid));
	  if (isMatchingAp) {
		ConnectionInfo connectionInfo = new ConnectionInfo();
		if (connectionInfo.getSsid() == null) {
		  connectionInfo.setSsid(resultSsid);
		}
		// T2 APs, and the second refrigerator alias, get a fixed address and port in place of the
		// model defaults.
		if ((purifierBasicSsid != null && resultSsid.contains(purifierBasicSsid)) ||
		  (resultSsid.contains("LG_Smart_Fridge2"))
		) {
		  connectionInfo.setIp("192.168.120.254");
		  connectionInfo.setPort("5500");
		  connectionInfo.setT2(true);
		} else {
		  connectionInfo.setIp(ipAddress);
		  connectionInfo.setPort(ipPort);
		  connectionInfo.setT2(false);
		}

		// A 4-character SSID suffix means SSL; the password is that suffix twice.
		String password = "";
		// Example: basicSsid "XYZ" and SSID "XYZ_AB12" give "_AB12", which splits into ["",
		// "AB12"]. The last token "AB12" has length 4, so SSL is on and the password is
		// "AB12AB12".
		String removeSsid = resultSsid.replace(basicSsid, "");
		String[] FirstAplevel1 = removeSsid.split("_");
		String FirstAPLevel2 = FirstAplevel1[FirstAplevel1.length - 1];
		if (FirstAPLevel2.length() == 4) {
		  connectionInfo.setSSL(true);
		  password = FirstAPLevel2 + FirstAPLevel2;
		} else {
		  connectionInfo.setSSL(false);
		}

		connectionInfo.setPassword(password);
		// RSSI is read as a string from the JSON built by scanResultsToJson.
		connectionInfo.setRssi(currAp.getString("RSSI"));
		connectionInfo.setSearched(true);
		return connectionInfo;
	  }
	}
	// Null means no AP in the list matched.
	return null;
  }

  /**
   * Returns a builder, so callers can add more headers before building. The config is fetched
   * again for each value, but each fetch goes through the same PrefsManager singleton.
   */
  public static Headers.Builder buildCommonHeaders(Context context, NetworkUtils networkUtils) {
	Headers.Builder headerBuilder = new Headers.Builder();
	headerBuilder.add("Content-type", "application/json;charset=UTF-8");
	headerBuilder.add("Accept", "application/json");
	BackendConfig apiKeyConfig = getPrefsManager(context).getConfig();
	// The API key is sent only when the backend config is loaded; otherwise the header is left
	// out.
	String apiKey = apiKeyConfig.isLoaded() ? ((LoadedBackendConfig) apiKeyConfig).apiKey : null;
	if (apiKey != null) {
	  headerBuilder.add("x-api-key", apiKey);
	}
	String version = "1.0.0300";
	if (!TextUtils.isEmpty(version)) {
	  headerBuilder.add("x-thinq-app-ver", version);
	}

	headerBuilder.add("x-thinq-app-type", "SDK");
	// Run level and service phase both come from the stored server mode.
	headerBuilder.add("x-thinq-app-level", getServerModeRepository(context).getServerMode().runLevel);
	headerBuilder.add("x-thinq-app-os", "ANDROID");
	headerBuilder.add("x-service-code", getServiceCode());
	BackendConfig countryConfig = getPrefsManager(context).getConfig();
	// With no loaded config, country and language fall back to the device's default Locale.
	String countryCode = countryConfig.isLoaded() ? ((LoadedBackendConfig) countryConfig).countryCode : Locale.getDefault().getCountry();
	headerBuilder.add("x-country-code", countryCode);
	BackendConfig languageConfig = getPrefsManager(context).getConfig();
	String languageCode = languageConfig.isLoaded() ? ((LoadedBackendConfig) languageConfig).languageCode : Locale.getDefault().getLanguage();
	headerBuilder.add("x-language-code", languageCode);
	headerBuilder.add("x-service-phase", getServerModeRepository(context).getServerMode().backendMode);
	headerBuilder.add("x-client-id", networkUtils.getClientID());
	// Client and message IDs come from the caller's NetworkUtils for each header set.
	headerBuilder.add("x-message-id", networkUtils.getMessageID());
	BackendConfig originConfig = getPrefsManager(context).getConfig();
	String origin = originConfig.isLoaded() ? ((LoadedBackendConfig) originConfig).origin : null;
	if (origin != null) {
	  headerBuilder.add("x-origin", origin);
	}
	return headerBuilder;
  }

  public static String getServiceCode() {
	return SecretStore.lookup(WfmBackendParam.WFM_BACKEND_PARAM_SVC_CODE.value);
  }

  /**
   * Derives a MAC address from a version-1 UUID device ID, otherwise from the last
   * hyphen-separated part of the ID padded or cut to 12 hex digits.
   */
  public static String toMacAddress(String deviceID) {
	// Example: "abcd-1234-56789abcdef" is not a UUID, so the fallback runs. The last token
	// "56789abcdef" (11 chars) is padded to "056789abcdef" and becomes "05:67:89:ab:cd:ef".
	String macAddress = "";
	String lastMacAddress = "";
	int i;
	Logger2.d("Utility", "param devId : " + deviceID);

	try {
	  UUID uuid = UUID.fromString(deviceID);
	  // Only version-1 UUIDs carry a 48-bit node field, which is used directly as the MAC. Other
	  // versions throw on purpose to reach the token fallback.
	  if (uuid.version() == 1) {
		macAddress = new EthernetAddress(uuid.node()).toString();
	  } else {
		throw new Exception("pass to Ios logic");
	  }
	} catch (Exception e) {
	  // Null or empty IDs end up here, because UUID.fromString fails on them, and they are
	  // rejected.
	  if (deviceID == null || deviceID.isEmpty()) {
		throw new IllegalArgumentException();
	  } else {
		String[] tokens = deviceID.split("-");
		String modDeviceId = tokens[tokens.length - 1];
		if (modDeviceId != null && !modDeviceId.isEmpty()) {
		  lastMacAddress = modDeviceId.trim();
		  if (lastMacAddress.length() < 12) {
			StringBuilder zeroPaddedModDeviceId = new StringBuilder(lastMacAddress);
			for (int i1 = 12 - lastMacAddress.length(); i1 > 0; --i1) {
			  zeroPaddedModDeviceId.insert(0, "0");
			}

			lastMacAddress = zeroPaddedModDeviceId.toString();
		  } else if (lastMacAddress.length() > 12) {
			// Tokens longer than 12 keep only their last 12 characters.
			lastMacAddress = lastMacAddress.substring(lastMacAddress.length() - 12, lastMacAddress.length());
		  }
		}

		StringBuilder buf = new StringBuilder();

		for (i = 0; i < lastMacAddress.length(); i += 2) {
		  buf.append(lastMacAddress.substring(i, i + 2));
		  // A colon goes between each pair of characters, but not after the last pair.
		  if (i < lastMacAddress.length() - 2) {
			buf.append(":");
		  }
		}

		macAddress = buf.toString();
	  }
	}

	// Fails loudly instead of returning an empty MAC.
	if (macAddress != null && !macAddress.isEmpty()) {
	  Logger2.d("Utility", "Created MacAddress : " + macAddress);
	  return macAddress;
	} else {
	  throw new UnsupportedOperationException();
	}
  }

  /**
   * HMAC-SHA1 over first and second joined by a newline, returned as Base64.
   */
  public static String createSignature(String first, String second, Context context) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
	String signKey = "";
	String base = first + "\n" + second;
	BackendConfig config = getPrefsManager(context).getConfig();
	// In "OP" mode the key comes from the loaded backend config; in every other mode a fixed QA
	// key is looked up from SecretStore.
	if (getBackendMode(context).equalsIgnoreCase("OP")) {
	  signKey = ((LoadedBackendConfig) config).oauthSecretKey;
	} else {
	  signKey = SecretStore.lookup(WfmBackendParam.QA_WFM_BACKEND_PARAM_OAUTH_SECRET_KEY.value);
	}

	SecretKeySpec signingKey = new SecretKeySpec(signKey.getBytes(), "HmacSHA1");
	Mac mac = Mac.getInstance("HmacSHA1");
	mac.init(signingKey);
	byte[] rawSignature = mac.doFinal(base.getBytes());
	// Flag 2 is Base64.NO_WRAP, so the signature has no line breaks and can go in a header.
	String result = Base64.encodeToString(rawSignature, 2);
	return result;
  }

  /**
   * Sorts the caller's list in place by ScoredEntry's natural order. Each entry's position after
   * the sort becomes its "ID".
   */
  public static JSONArray scanResultsToJson(ArrayList<ScoredEntry> results, int wifiLevel) {
	JSONArray APsArray = new JSONArray();
	Collections.sort(results);

	int index = 0;
	for (Iterator<ScoredEntry> iterator = results.iterator(); iterator.hasNext(); ) {
	  ScoredEntry macAddress = iterator.next();
	  JSONObject readAps = new JSONObject();

	  try {
		readAps.put("ID", Integer.valueOf(index));
		readAps.put("SSID", macAddress.SSID);
		// Each JSON key is filled from the ScoredEntry field named on its line.
		readAps.put("SECURITY", macAddress.BSSID);
		readAps.put("ENCRYPTION", macAddress.kind);
		readAps.put("CAPABILITIES", macAddress.result);
		readAps.put("FREQUENCY", macAddress.position);
		readAps.put("BSSID", macAddress.country);
		readAps.put("RSSI", macAddress.RS);
		// calculateSignalLevel maps RSSI onto 0..wifiLevel-1 buckets.
		readAps.put("WIFILEVEL", WifiManager.calculateSignalLevel(macAddress.RS, wifiLevel));
		APsArray.put(readAps);
		// The index grows only when an entry was written, so IDs stay contiguous even if an entry
		// fails and is skipped.
		index++;
	  } catch (JSONException e) {
		e.printStackTrace();
	  }
	}

	return APsArray;
  }

  /**
   * Synchronized on the class so that registering and unregistering cannot race over
   * networkCallback. When isBind is true, message is only passed on to the callback.
   */
  public static synchronized void bindToWifiNetwork(Context context, boolean isBind, String message) {
	ConnectivityManager manager01 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (isBind) {
	  if (manager01 != null) {
		String message01 = "";
		// Binding again while a callback is registered does nothing, so repeated calls never stack
		// requests.
		if (networkCallback == null) {
		  message01 = "register NetworkCallback";
		  NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
		  networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		  networkCallback = new NetworkBindCallback(context, message);
		  // Asks the system for a Wi-Fi transport network; the callback receives the resulting
		  // network events.
		  manager01.requestNetwork(networkRequestBuilder.build(), networkCallback);
		} else {
		  message01 = "already registered NetworkCallback";
		}

		Logger2.info("PluginNetwork", message01);
	  }
	} else {
	  if (networkCallback != null) {
		try {
		  Logger2.info("PluginNetwork", "unregister NetworkCallback");
		  // unregisterNetworkCallback throws IllegalArgumentException if the system no longer
		  // holds the callback. That case is logged, and the field is still cleared.
		  manager01.unregisterNetworkCallback(networkCallback);
		} catch (IllegalArgumentException e) {
		  Logger2.error("PluginNetwork", "unregister NetworkCallback throws IllegalArgumentException");
		}

		networkCallback = null;
	  }

	  // bindProcessToNetwork exists from API 23; older releases use setProcessDefaultNetwork. Null
	  // clears the binding in both.
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		manager01.bindProcessToNetwork(null);
	  } else {
		ConnectivityManager.setProcessDefaultNetwork(null);
	  }

	  SharedPreferences prefs = context.getSharedPreferences("NUTS_PREFS", Context.MODE_PRIVATE);
	  SharedPreferences.Editor editor = prefs.edit();
	  editor.putBoolean("DEFAULT_NETWORK", false);
	  // commit writes synchronously, so isDefaultNetworkEnabled sees false as soon as this
	  // returns.
	  editor.commit();
	  Logger2.info("PluginNetwork", "unbind Process To Network");
	}

  }

  /**
   * Lazily creates the shared PrefsManager under its class lock. Only the first caller's context
   * picks the preferences file; later contexts are ignored.
   */
  public static PrefsManager getPrefsManager(Context context) {
	String keyPrefix = context.getPackageName() + "_public";
	SharedPreferences sharedPreferences = context.getSharedPreferences(keyPrefix, Context.MODE_PRIVATE);
	PrefsManager prefsManager;
	synchronized (PrefsManager.class) {
	  if (PrefsManager.instance == null) {
		PrefsManager.instance = new PrefsManager(sharedPreferences);
	  }
	  prefsManager = PrefsManager.instance;
	}
	return prefsManager;
  }

  public static boolean isSupportedDevice(Context context, String ssid) {
	// An "AT_" or "AD_" anywhere in the SSID is accepted at once. Otherwise "2_AJ" endings are
	// rejected, and the rest need "2_" plus a known product marker. Example: "XX2_AJ" returns
	// false.
	if (!ssid.contains("AT_") && !ssid.contains("AD_")) {
	  if (ssid.endsWith("2_AJ")) {
		return false;
	  } else {
		return ssid.contains("2_") && (isKnownProductSsid(context, ssid) || ssid.contains("LG_Smart_") || ssid.contains("LG_HOMBOT") || ssid.contains("SENSORHUB"));
	  }
	} else {
	  return true;
	}
  }

  /**
   * Same lazy singleton pattern as getPrefsManager, over the same preferences file.
   */
  public static ServerModeRepository getServerModeRepository(Context context) {
	String keyPrefix = context.getPackageName() + "_public";
	SharedPreferences sharedPreferences = context.getSharedPreferences(keyPrefix, Context.MODE_PRIVATE);
	ServerModeRepository repository;
	synchronized (ServerModeRepository.class) {
	  if (ServerModeRepository.instance == null) {
		ServerModeRepository.instance = new ServerModeRepository(sharedPreferences);
	  }
	  repository = ServerModeRepository.instance;
	}
	return repository;
  }

  public static void reassociateWifi(Context context) {
	Logger2.info("PluginNetwork", "forClose reassociateWifi");
	WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	WifiInfo info = manager.getConnectionInfo();
	if (info == null || info.getSSID() == null) {
	  return;
	}

	String ssid = info.getSSID();
	// Only product-style APs are dropped. Disabling the current network ID before reconnect keeps
	// the device from rejoining that AP, so it moves to another saved network.
	if (isKnownProductSsid(context, ssid) ||
	  ssid.contains("LG_Smart_") ||
	  ssid.contains("LG_HOMBOT") ||
	  isSupportedDevice(context, ssid) ||
	  ssid.contains("lumi-")
	) {
	  manager.disconnect();
	  manager.disableNetwork(info.getNetworkId());
	  manager.reconnect();
	}

  }

  public static WifiConfiguration createWifiConfiguration(
	WifiScanner.SecurityType type,
	String ssid, String password,
	String eapPassword,
	boolean isHiddenSsid) {
	Logger2.info("PluginNetwork", "makeWifiConfiguration ssid = " + ssid);
	WifiConfiguration config = new WifiConfiguration();
	// Starts from empty security bitsets, so only the chosen type's flags end up set.
	config.allowedAuthAlgorithms.clear();
	config.allowedGroupCiphers.clear();
	config.allowedKeyManagement.clear();
	config.allowedPairwiseCiphers.clear();
	config.allowedProtocols.clear();
	// The platform expects a plain SSID wrapped in double quotes.
	config.SSID = "\"" + ssid + "\"";
	if (isHiddenSsid) {
	  config.hiddenSSID = isHiddenSsid;
	}

	// The high priority favours this configuration over other saved networks.
	config.priority = 9999;
	config.status = WifiConfiguration.Status.ENABLED;
	// Branches on the enum's declaration order. An ordinal above 2 leaves all key management
	// unset.
	switch (type.ordinal()) {
	  case 0:
		// open network
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.wepTxKeyIndex = 0;
		break;
	  case 1:
		// WEP
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		if (eapPassword.length() != 0) {
		  int length = eapPassword.length();
		  // Keys of 10, 26 or 58 hex digits are passed as raw hex; anything else is quoted as an
		  // ASCII passphrase. Example: "abcde" becomes "\"abcde\"".
		  if (!((length == 10) || (length == 26) || (length == 58)) || !(eapPassword.matches("[0-9A-Fa-f]*"))) {
			config.wepKeys[0] = "\"" + eapPassword + "\"";
		  } else {
			config.wepKeys[0] = eapPassword;
		  }
		}
		break;
	  case 2:
		// WPA/WPA2
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		// A null eapPassword becomes the text "null", because concat is applied to the quote
		// literal.
		config.preSharedKey = "\"".concat(eapPassword).concat("\"");
	}

	return config;
  }

  public static String resolveCountryCode(Context context, String mcc) {
	// A non-null mcc is returned unchanged. Otherwise the order is SIM country ISO, then locale
	// country, then "US", which is used only when both sources are null.
	if (mcc == null) {
	  String networkCountryIso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
	  String manual = networkCountryIso;
	  if (networkCountryIso == null || networkCountryIso.length() <= 0) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale != null) {
		  manual = locale.getCountry();
		}
	  }

	  mcc = manual != null ? manual : "US";
	}

	return mcc;
  }

  /**
   * Returns the SSID as the platform reports it, or null when Wi-Fi is off or there is no
   * connection info.
   */
  public static String getCurrentSsid(WifiManager wifiManager) {
	if (!(wifiManager.isWifiEnabled())) {
	  return null;
	}

	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	if (wifiInfo == null) {
	  return null;
	}

	return wifiInfo.getSSID();
  }

  public static String getCipherType(String capabilities, String encryption) {
	String chiperType = "";
	// Without "WPA" in capabilities the result is "NONE". With "WPA", matched ciphers join in AES,
	// CCMP, TKIP order. Example: "CCMP+TKIP" gives "CCMP/TKIP"; no known cipher gives "".
	if (capabilities.contains("WPA")) {
	  chiperType = "";
	  if (encryption.contains("AES")) {
		chiperType = "AES";
	  }

	  if (encryption.contains("CCMP")) {
		if (chiperType.isEmpty()) {
		  chiperType = "CCMP";
		} else {
		  chiperType = chiperType + "/CCMP";
		}
	  }

	  if (encryption.contains("TKIP")) {
		if (chiperType.isEmpty()) {
		  chiperType = "TKIP";
		} else {
		  chiperType += "/TKIP";
		}
	  }
	} else {
	  chiperType = "NONE";
	}

	return chiperType;
  }

  public static <T> JSONObject createJsonEntry(String key, T value) {
	// A null value yields null, not an empty object, so callers must check before use.
	if (value == null) {
	  return null;
	} else {
	  JSONObject object = new JSONObject();
	  try {
		object.put(key, value);
	  } catch (JSONException e) {
		e.printStackTrace();
	  }

	  return object;
	}
  }

  public static boolean isLocationEnabled(Context context) {
	LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	boolean gps_enabled = false;
	boolean network_enabled = false;

	// Each provider is checked on its own, and a failing check counts as disabled.
	try {
	  gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	} catch (Exception e) {
	  e.printStackTrace();
	}

	try {
	  network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	} catch (Exception e) {
	  e.printStackTrace();
	}

	return gps_enabled || network_enabled;
  }

  public static boolean matchesSsid(String targetSsid, JsonObject item) {
	JsonElement ssidElement = item.get("ssid");
	// toString gives the JSON text, and the quotes are stripped. Example: {"ssid":"ABC"} yields
	// ABC, which matches "xxABCyy". A missing or empty ssid never matches.
	String ssid = ssidElement != null ? ssidElement.toString().replace("\"", "") : null;
	return !TextUtils.isEmpty(ssid) && targetSsid.contains(ssid);
  }

  public static String getOpConfigValue(Context context) {
	BackendConfig config = getPrefsManager(context).getConfig();
	String opConfigValue = null;
	// Null outside "OP" mode.
	if (getBackendMode(context).equalsIgnoreCase("OP")) {
	  opConfigValue = ((LoadedBackendConfig) config).opConfigValue;
	}

	return opConfigValue;
  }

  /**
   * Adds a label for each marker found, in a fixed order, joined with "/". Example:
   * "[WPA-PSK-TKIP][WPA2-PSK-CCMP][RSN-PSK-CCMP][WPS]" gives "WPA-PSK/WPA2-PSK/WPA2/WPS". No
   * markers gives "NONE".
   */
  public static String getSecurityType(String capabilities) {
	String securityType = "";
	if (capabilities.contains("WEP")) {
	  securityType += "WEP";
	}

	if (capabilities.contains("WPA-PSK")) {
	  if (securityType.isEmpty()) {
		securityType = "WPA-PSK";
	  } else {
		securityType = securityType + "/WPA-PSK";
	  }
	}

	if (capabilities.contains("WPA-EAP")) {
	  if (securityType.isEmpty()) {
		securityType = "WPA-EAP";
	  } else {
		securityType = securityType + "/WPA-EAP";
	  }
	}

	if (capabilities.contains("WPA2-PSK")) {
	  if (securityType.isEmpty()) {
		securityType = "WPA2-PSK";
	  } else {
		securityType = securityType + "/WPA2-PSK";
	  }
	}

	if (capabilities.contains("WPA2-EAP")) {
	  if (securityType.isEmpty()) {
		securityType = "WPA2-EAP";
	  } else {
		securityType = securityType + "/WPA2-EAP";
	  }
	}

	if (capabilities.contains("RSN")) {
	  if (securityType.isEmpty()) {
		securityType = "WPA2";
	  } else {
		securityType = securityType + "/WPA2";
	  }
	}

	if (capabilities.contains("WPS")) {
	  if (securityType.isEmpty()) {
		securityType = "WPS";
	  } else {
		securityType = securityType + "/WPS";
	  }
	}

	if (securityType.isEmpty()) {
	  securityType = "NONE";
	}

	return securityType;
  }

  /**
   * Checks the SSID against known air-product prefixes, then against the SSIDs of "AI" products
   * stored in the "ProductsServerInfo" preference.
   */
  public static boolean isKnownProductSsid(Context context, String ssid) {
	// Any of the air-product prefixes returns true without reading preferences.
	if (!ssid.contains("LGEwhisen") && !ssid.contains("LGE_AIR") && !ssid.contains("LGE_AC") && !ssid.contains("LGE_DHUM") && !ssid.contains("LGE_FAN") && !ssid.contains("LGE_WHT")) {
	  String keyPrefix = context.getPackageName() + "_public";
	  SharedPreferences pref = context.getSharedPreferences(keyPrefix, Context.MODE_PRIVATE);
	  String pss = pref.getString("ProductsServerInfo", "");
	  // With no stored product list, the result is false.
	  if (!TextUtils.isEmpty(pss)) {
		Logger2.getInstance().e("ssid : %s", ssid);
		JsonElement ele = JsonParser.parseString(pss);
		Iterator iterator = ele.getAsJsonArray().iterator();

		while (iterator.hasNext()) {
		  JsonElement element = (JsonElement) iterator.next();
		  // Compares the JSON text of typeCode, so any code containing "AI" qualifies.
		  if (element.getAsJsonObject().get("typeCode").toString().contains("AI")) {
			Iterator iterator1 = element.getAsJsonObject().getAsJsonArray("itemDepth2").iterator();

			while (iterator1.hasNext()) {
			  JsonElement element1 = (JsonElement) iterator1.next();
			  if (matchesSsid(ssid, element1.getAsJsonObject())) {
				return true;
			  }

			  // itemDepth3 is optional, so its entries are searched only when present.
			  if (element1.getAsJsonObject().has("itemDepth3")) {
				Iterator iterator2 = element1.getAsJsonObject().getAsJsonArray("itemDepth3").iterator();

				while (iterator2.hasNext()) {
				  JsonElement element2 = (JsonElement) iterator2.next();
				  if (matchesSsid(ssid, element2.getAsJsonObject())) {
					return true;
				  }
				}
			  }
			}
		  }
		}
	  }

	  return false;
	} else {
	  return true;
	}
  }

  public static boolean isConnectedTo(Context context, String targetSsid) {
	WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	// The supplicant state becomes a DetailedState, so that OBTAINING_IPADDR also counts as
	// connected.
	SupplicantState suppState = wifiInfo.getSupplicantState();
	android.net.NetworkInfo.DetailedState detailState = WifiInfo.getDetailedStateOf(suppState);
	String currentSSID = getCurrentSsid(wifiManager);
	// Wrapping in quotes keeps the contains check working whether or not targetSsid carries the
	// platform's quotes.
	currentSSID = "\"" + currentSSID + "\"";
	Log.d("PluginNetwork", "currentSSID: " + currentSSID + ", ssid: " + targetSsid);
	// Both must hold: the SSID matches and the link is connected or still getting an address.
	if (currentSSID != null && targetSsid != null && currentSSID.contains(targetSsid) &&
	  (detailState == android.net.NetworkInfo.DetailedState.CONNECTED || detailState == android.net.NetworkInfo.DetailedState.OBTAINING_IPADDR)
	) {
	  Logger2.info("PluginNetwork", "#330 " + targetSsid + " is connected ");
	  return true;
	} else {
	  Logger2.info("PluginNetwork", "#330 " + targetSsid + " is not connected ");
	  return false;
	}
  }

  public static String getBackendMode(Context context) {
	return getServerModeRepository(context).getServerMode().backendMode;
  }

  /**
   * Lazy singleton like the others; the context is not used.
   */
  public static DeviceInfoHelper getDeviceInfoHelper(Context context) {
	DeviceInfoHelper helper;
	synchronized (DeviceInfoHelper.class) {
	  if (DeviceInfoHelper.instance == null) {
		DeviceInfoHelper.instance = new DeviceInfoHelper();
	  }
	  helper = DeviceInfoHelper.instance;
	}
	return helper;
  }

  public static boolean isDefaultNetworkEnabled(Context context) {
	SharedPreferences prefs = context.getSharedPreferences("NUTS_PREFS", Context.MODE_PRIVATE);
	// Defaults to false when the key has never been written; unbinding in bindToWifiNetwork also
	// writes false.
	return prefs.getBoolean("DEFAULT_NETWORK", false);
  }


}
