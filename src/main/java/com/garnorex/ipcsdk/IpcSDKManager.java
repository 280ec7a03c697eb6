/*
 * Process-wide singleton that links app code to a native camera client library. Most public
 * methods forward their arguments to a private native method and return its result unchanged,
 * while some first build JSON, parse time strings or run microphone capture. Native code reports
 * back through private methods that no Java code here calls, and these hand results to whichever
 * listener the matching public method stored last. Listeners, the Wi-Fi result list and the audio
 * recorder are instance fields, so every caller of getInstance shares them. StartIntercom blocks
 * its thread in a capture loop that ends only when StopIntercom is called from another thread.
 */
package com.garnorex.ipcsdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import garnorex.platform.g711codec.G711Coder;

import org.json.JSONException;
import org.json.JSONObject;

public class IpcSDKManager {

    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully constructed
     * instance published by another thread.
     */
    private static volatile IpcSDKManager INSTANCE;

    private static final String TAG = "IpcSDKManager";

    /**
     * Playback command codes sent as ClientRecordPlayCtrl's command argument; they are assigned in
     * the static block, and this class only sends START, RESUME, PAUSE and STOP.
     */
    private static int COMMON_CTRL_PLAYRECORD_PAUSE;

    private static int COMMON_CTRL_PLAYRECORD_STOP;

    private static int COMMON_CTRL_PLAYRECORD_STEPFORWARD;

    private static int COMMON_CTRL_PLAYRECORD_STEPBACKWARD;

    private static int COMMON_CTRL_PLAYRECORD_FORWARD;

    private static int COMMON_CTRL_PLAYRECORD_BACKWARD;

    private static int COMMON_CTRL_PLAYRECORD_SEEKTIME;

    private static int COMMON_CTRL_PLAYRECORD_END;

    private static int COMMON_CTRL_PLAYRECORD_START;

    private static int COMMON_CTRL_PLAYRECORD_RESUME;

    static {
        // Below API level 23 no library is loaded, so every native method of this class has no
        // implementation and calling one throws UnsatisfiedLinkError.
        Boolean hasError = Build.VERSION.SDK_INT < 23;
        if (hasError) {
            Log.e("txt", "Not able to load IPC libraries. Android version is below 6: " + hasError);
        } else {
            // Loading happens during class initialization, before getInstance can return an
            // instance.
            String[] names = new String[] {"native-lib"};
            for (String name : names) {
                try {
                    Log.e("txt", name);
                    System.loadLibrary(name);
                } catch (Exception e) {
                    Log.e("txt", "lib" + name + " error", e);
                }
            }
        }

        COMMON_CTRL_PLAYRECORD_PAUSE = 0;
        COMMON_CTRL_PLAYRECORD_STOP = 1;
        COMMON_CTRL_PLAYRECORD_STEPFORWARD = 2;
        COMMON_CTRL_PLAYRECORD_STEPBACKWARD = 3;
        COMMON_CTRL_PLAYRECORD_FORWARD = 4;
        COMMON_CTRL_PLAYRECORD_BACKWARD = 5;
        COMMON_CTRL_PLAYRECORD_SEEKTIME = 6;
        COMMON_CTRL_PLAYRECORD_END = 7;
        COMMON_CTRL_PLAYRECORD_START = 8;
        COMMON_CTRL_PLAYRECORD_RESUME = 9;
    }

    /**
     * Capture settings for the intercom: 8000 Hz, mono, 16-bit PCM; StartIntercom reads them only
     * when it has to create a new AudioRecord.
     */
    int frequency = 8000;
    int channel = AudioFormat.CHANNEL_IN_MONO;// 单声道
    int sampbit = AudioFormat.ENCODING_PCM_16BIT;// 采样精度

    public native int register(String name, String address, String ti,
            String deviceId);

    /**
     * Called by init with the caller's path; init only logs its status and returns Initialize's
     * result instead.
     */
    private native int ClientInit(String path);

    private native int Initialize(String config, int configLength);

    /**
     * Also called by deInit, which follows it with ClientDeInit.
     */
    public native int Deinitialize();

    private native int ClientNotifyOTA(int cltId, int type, String url,
            String version, String md5, String serial, String token);

    /**
     * Reached through bindingDevice; binding outcomes are delivered to bindListener by
     * deviceDataNotify and bindingResultNotify.
     */
    private native int ClientBindingDevice(BindConfig config);

    private native int ClientSearch(List<SearchDevice> searchDeviceList);

    private native int ClientSearchStop();

    private native int ClientSearchStart(int existenceDay);

    /**
     * actionType 1 is sent by deviceReboot and 2 by deviceReset; no other value is used in this
     * class.
     */
    private native int ClientDeviceAction(int cltId, int actionType,
            int channel);

    public int deviceReboot(int cltId, int channel) {
        return ClientDeviceAction(cltId, 1, channel);
    }

    public int deviceReset(int cltId, int channel) {
        return ClientDeviceAction(cltId, 2, channel);
    }

    private native int ClinetActionFormat(int cltId, int channel);

    public int actionFormat(int cltId, int channel) {
        return ClinetActionFormat(cltId, channel);
    }

    private native void ClientDeInit();

    /**
     * Returns only Deinitialize's result; ClientDeInit returns nothing, so no status from it
     * reaches the caller.
     */
    public int deInit() {
        int ret =  Deinitialize();
        ClientDeInit();
        return ret;
    }

    /**
     * Takes the JSON text built by login and returns a String that login hands back unchanged.
     */
    private native String Login(String token, int disconnectedSeconds);

    private native int Logout(String sdkLoginToken);

    private native String GetDeviceList(String currentPage, String customerId);

    private native String GetDeviceListByPage(int page, int pageCount,
            String extra, String customerId);

    private native int UnbindDevice(int cltId, String serial, String customerId, String token);

    private native int ClientCreate(String name, String address, String ti,
            String deviceId);

    private native int ClientLogin(int version);

    private native int ClientLogout(int version);

    private native void ClientRelease(int version);

    private native String GetDeviceOTAInfo(int version, String serial,
            String token);

    private native int ClientSetOsdStatus(int cltId, int channel, int osd);

    private native int TurnOnTheIntercom(int cltId);

    private native int TurnOffTheIntercom(int cltId);

    private native int SendIntercomData(int cltId, byte[] intercomData,
            int intercomDataLength);

    private native int UpdateOtaFile(int cltId, String m, String url);

    private native int GetIpcRtspUrl(int cltId, int type);

    private native int ClientGetLedState(int cltId, int channel);

    private native int ClientSetLedState(int cltId, int state, int channel);

    private native int ClientStartVideo(int cltId, int type);

    private native int ClientStopVideo(int cltId, int type);

    /**
     * The four frame readers share one shape, a client id plus a caller-supplied FrameObj with an
     * int result; the two PB readers serve getRecordVideoStream and getRecordAudioStream.
     */
    private native int ClientGetVideoStream(int cltId, FrameObj frameObj);

    private native int ClientGetAudioStream(int cltId, FrameObj frameObj);

    private native int ClientGetPBVideoStream(int cltId, FrameObj frameObj);

    private native int ClientGetPBAudioStream(int cltId, FrameObj frameObj);

    /**
     * Reached through getSnaapNetPicture, which always passes 2000 as picType.
     */
    private native int ClinetGetSnapNetPicture(int cltId, PictureObj picture,
            int picType);

    private native int ClientGetRecordType(int cltId, int channel);

    private native int ClientSetRecordType(int cltId, int type, int channel);

    private native int ClientPtzCtrl(int cltId, int command, int step,
            int speed, int channel);

    private native int ClientGetSdInfo(int cltId, SdInfoObj sdinfo, int type);

    /**
     * The four playback wrappers fill the slots after command positionally with year, 1-based
     * month, day, hour, minute, second and channel.
     */
    private native int ClientRecordPlayCtrl(int cltId, int command, int year,
            int month, int day, int minute, int second, int res,
            int channelStatus);

    private native int ClientGetMicStatus(int cltId, int channel);

    private native int ClientSetMicStatus(int cltId, int channel, int status);

    private native int ClientSetImageRotationr(int cltId, int channel, int mode);

    private native int ClientSetAntiFlicker(int cltId, int channel, int mode);

    private native int ClientGetAntiFlicker(int cltId, int channel);

    private native int ClientGetRoiParam(int cltId, List<RoiObj> list,
            int channel);

    private native int ClientSetRoiParam(int cltId, List<RoiObj> list,
            int channel);

    /**
     * getRecords fills these slots positionally: cltId, its channel argument, start year, 1-based
     * month, day, hour, minute and second, the same six end values, the result list, then its
     * streamType argument.
     */
    private native int ClientRecordGetHourList(int cltId, int searchday,
            int start_year, int start_month, int start_day, int start_minu,
            int start_sec, int start_ms, int end_year, int end_month,
            int end_day, int end_minu, int end_sec, int end_ms,
            List<Record> list, int channel);

    /**
     * Network entries are reported one per call to getWiFiList, which collects them into wifilist.
     */
    private native int SearchGetWiFiList();

    private native int ChangeVideoStream(int cltId, int type, int streamType);

    /**
     * JNI 通知设备ota状态结果
     */
    private void upgradeOTAStatus(int version, int result, int otaStatus) {
        // Only otaStatus reaches the listener, as its first argument with 0 as the second; version
        // and result are only logged.
        if (upgradleStatusListener != null) {
            upgradleStatusListener.onUpgradle(otaStatus, 0);
        }
        Log.e(TAG, "upgradeOTAStatus: " + version + "==" + result + "=="
                + otaStatus);
    }

    /**
     * Set by StartOta and OTAUpgradle, each of which replaces the previous listener; it is never
     * cleared, so later status callbacks still reach the last one set.
     */
    private UpgradleStatusListener upgradleStatusListener;

    private void upgradeOTAStatus2( int result, int otaStatus) {
        // Unlike upgradeOTAStatus, both values pass through: result first, otaStatus second.
        if (upgradleStatusListener != null) {
            upgradleStatusListener
                    .onUpgradle(result, otaStatus);
        }
        Log.e(TAG, "upgradeOTAStatus2: " + result + " percent" + otaStatus);
    }




    /**
     * JNI 设备数据通知
     *
     * @param deviceId 设备标识
     * @param result   通知类型
     * @param code     结果码
     */
    private void deviceDataNotify(String deviceId, int result, int code) {
        Log.e(TAG, "000000deviceDataNotify: " + deviceId + "==" + result + "=="
                + code);
        // Only notification type 2 is acted on, other types are just logged; code 200 calls
        // onSuccess and any other code is passed unchanged, so code 500 gives onError(500). With
        // no stored listener the result is dropped.
        if (result == 2) {// 绑定结果
            Log.e(TAG, "BINDDEVICERESULT: " + bindListener);
            if (bindListener != null) {
                if (code == 200) {
                    bindListener.onSuccess();
                } else {
                    bindListener.onError(code);
                }
            }

        }

    }

    private void bindingResultNotify(int result, String customerId,
            String deviceSerial) {
        // result 2 calls onSuccess and 3 calls onError(3); any other result, and the customerId
        // and deviceSerial values, are ignored.
        if (bindListener != null) {
            if (result == 2) {// 成功
                bindListener.onSuccess();
            } else if (result == 3) {// 失败
                bindListener.onError(result);
            }

        }

    }

    private void connectStateNotify(String devId, int stat) {
        // Connection state changes are only logged; no listener is notified.
        Log.e(TAG, "connectStateNotify: " + devId + "==" + stat);

    }

    public String getDeviceOTAinfo(int cltId, String token, String condition) {
        // Forwards its three arguments in the same order to GetDeviceOTAInfo.
        return GetDeviceOTAInfo(cltId, token, condition);
    }

    public static IpcSDKManager getInstance() {
        // Double-checked locking: the lock is taken only while INSTANCE is still null, and the
        // inner check stops two racing threads from each creating an instance.
        if (INSTANCE == null) {
            synchronized (IpcSDKManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new IpcSDKManager();

                }
            }
        }
        return INSTANCE;
    }

    public int clientCreate(String name, String address, String ti,
            String deviceId) {
        return ClientCreate(name, address, ti, deviceId);
    }

    /**
     * clientRelease returns nothing, so the caller gets no release status.
     */
    public void clientRelease(int version) {
        ClientRelease(version);
    }

    public int clientLogin(int version) {
        return ClientLogin(version);
    }

    public int clientLogout(int version) {
        return ClientLogout(version);
    }

    public int setOsdStatus(int cltId, int channel, int osd) {
        return ClientSetOsdStatus(cltId, channel, osd);
    }

    public int getLedState(int cltId, int channel) {
        return ClientGetLedState(cltId, channel);
    }

    public int startVideo(int cltId, int type) {
        return ClientStartVideo(cltId, type);
    }

    public int stopVideo(int cltId, int type) {
        return ClientStopVideo(cltId, type);
    }

    /**
     * Live video and audio reads; getRecordVideoStream and getRecordAudioStream below have the
     * same shape but call the playback readers.
     */
    public int getVideoStream(int cltId, FrameObj frameObj) {
        return ClientGetVideoStream(cltId, frameObj);
    }

    public int getAudioStream(int cltId, FrameObj frameObj) {
        return ClientGetAudioStream(cltId, frameObj);
    }

    public int getRecordVideoStream(int cltId, FrameObj frameObj) {
        return ClientGetPBVideoStream(cltId, frameObj);
    }

    public int getRecordAudioStream(int cltId, FrameObj frameObj) {
        return ClientGetPBAudioStream(cltId, frameObj);
    }

    /**
     * picType is always 2000 here; callers cannot choose another.
     */
    public int getSnaapNetPicture(int cltId, PictureObj phictureObj) {
        return ClinetGetSnapNetPicture(cltId, phictureObj, 2000);
    }

    public int setetLedState(int cltId, boolean state, int channel) {
        // true maps to 1 and false to 2, so 0 is never sent from this method.
        int iState = state ? 1 : 2;
        return ClientSetLedState(cltId, iState, channel);
    }

    public int getRecordType(int cltId, int channel) {
        return ClientGetRecordType(cltId, channel);
    }

    public int setRecordType(int cltId, int type, int channel) {
        return ClientSetRecordType(cltId, type, channel);
    }

    public int ptzCtrl(int cltId, int command, int step, int speed, int channel) {
        return ClientPtzCtrl(cltId, command, step, speed, channel);
    }

    public int getSdInfo(int cltId, SdInfoObj sdinfo, int type) {
        return ClientGetSdInfo(cltId, sdinfo, type);
    }

    public int getMicStatus(int cltId, int channel) {
        return ClientGetMicStatus(cltId, channel);
    }

    public int setMicStatus(int cltId, int status, int channel) {
        return ClientSetMicStatus(cltId, status, channel);
    }

    public int setImageRotationr(int cltId, int mode, int channel) {
        return ClientSetImageRotationr(cltId, mode, channel);
    }

    public int getAntiFlicker(int cltId, int channel) {
        return ClientGetAntiFlicker(cltId, channel);
    }

    /**
     * Both ROI calls pass the caller's own list object and channel to native code and return only
     * the int result.
     */
    public int getRoiParam(int cltId, List<RoiObj> list, int channel) {
        return ClientGetRoiParam(cltId, list, channel);
    }

    public int setRoiParam(int cltId, List<RoiObj> list, int channel) {
        return ClientSetRoiParam(cltId, list, channel);
    }

    public int setAntiFlicker(int cltId, int mode, int channel) {
        return ClientSetAntiFlicker(cltId, mode, channel);
    }

    public int initPath() {
        // Uses the external storage root as the path given to ClientInit.
        return init(Environment.getExternalStorageDirectory().getPath());
    }

    public int init(String path) {
        // Builds a JSON object whose log entry holds level 1, maxDay 7 and a path; that log path
        // is always the data directory, whatever path the caller gave.
        JSONObject object = new JSONObject();
        JSONObject object2 = new JSONObject();
        try {
            object2.put("level", 1);
            object2.put("maxDay", 7);
            object2.put("path", Environment.getDataDirectory().getAbsolutePath());

            object.put("log", object2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ClientInit runs first and its status is only logged; a failing status does not stop
        // Initialize from being called.
        int status = ClientInit(path);
        Log.e(TAG, "Client_init: " + status);
        // The length passed is the string's character count from String.length().
        return Initialize(object.toString(), object.toString().length());
    }

    public List<Record> getRecords(int cltId, String startTime, String endTime,
            int channel, int streamType) {
        // The list is created here, so the caller always gets a non-null list, empty when parsing
        // fails before the native call.
        List<Record> list = new ArrayList<Record>();
        Calendar startCalendar;
        try {
            // Parsing uses the default time zone and is lenient, so an out-of-range field such as
            // minute 61 rolls into the next hour rather than failing.
            DateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date startDate = simpleDateFormat.parse(startTime);
            startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            Date endDate = simpleDateFormat.parse(endTime);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);
            // Calendar.MONTH is zero-based, hence the +1: a March time gives 2 and is sent as 3.
            // The native int result is discarded, so an empty list alone does not tell the caller
            // why.
            ClientRecordGetHourList(cltId, channel,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH) + 1,
                    startCalendar.get(Calendar.DATE),
                    startCalendar.get(Calendar.HOUR_OF_DAY),
                    startCalendar.get(Calendar.MINUTE),
                    startCalendar.get(Calendar.SECOND),
                    endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH) + 1,
                    endCalendar.get(Calendar.DATE),
                    endCalendar.get(Calendar.HOUR_OF_DAY),
                    endCalendar.get(Calendar.MINUTE),
                    endCalendar.get(Calendar.SECOND), list, streamType);
        } catch (Exception e) {
            // An unparseable start or end string lands here; the list returned is then empty.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Stored by bindingDevice and read by both binding callbacks; a new bindingDevice call
     * replaces it, so a late result from an earlier binding reaches the newer listener.
     */
    private BindListener bindListener;

    public int bindingDevice(BindConfig bind, BindListener listener) {
        // Stored before the native call so that a callback delivered during that call already
        // finds the listener.
        this.bindListener = listener;
        Log.e(TAG, "bindingDevice: ");
        return ClientBindingDevice(bind);
    }

    /**
     * Listener for the current Wi-Fi scan, replaced on each searchGetWiFiList call.
     */
    private SearchWiFiListener searchWiFiListener;
    /**
     * Accumulates entries from getWiFiList; the same list object is handed to the listener and is
     * cleared when the next scan starts.
     */
    ArrayList<WiFiObj> wifilist = new ArrayList<>();

    public int searchGetWiFiList(SearchWiFiListener searchWiFiListener) {
        this.searchWiFiListener = searchWiFiListener;
        // Clearing before the native call keeps entries from an earlier scan out of this scan's
        // count.
        wifilist.clear();
        return SearchGetWiFiList();
    }

    /**
     * JNI WIFILIST回调函数
     */

    private void getWiFiList(int datanum, String ss,
                             int securitymode, int encrytype, int signal,
                             int wifistatus, int isrepeated) {
        Log.e(TAG, String.format("getWiFiList: %d=%s=%d=%d=%d=%d=%d",
                datanum, ss, securitymode, encrytype,
                signal, wifistatus, isrepeated));
        // Each callback carries one network; datanum and isrepeated are not stored on the entry.
        WiFiObj wiFiObj = new WiFiObj();
        wiFiObj.setSsid(ss);
        wiFiObj.setMode(securitymode);
        wiFiObj.setEnctype(encrytype);
        wiFiObj.setSignal(signal);
        wiFiObj.setWifiStatus(wifistatus);
        wifilist.add(wiFiObj);
        // datanum is the expected total: with datanum 3 the listener fires on the third entry. It
        // fires only when the size equals datanum exactly, so extra entries never refire it, and
        // with datanum 0 it never fires.
        if (wifilist.size() == datanum) {
            if (searchWiFiListener != null) {
                searchWiFiListener.onSuccess(wifilist);
            }

        }

    }

    /**
     * Forwards to the native RTSP URL call; only an int status comes back.
     */
    public int GetIpcRtspUrl_(int cltId, int type) {
        return GetIpcRtspUrl(cltId, type);
    }

    public int changeVideoStream(int cltId, int type, int streamType) {
        return ChangeVideoStream(cltId, type, streamType);
    }

    /**
     * Encoder output holder, created with each recorder by initAudioRecord and reused for every
     * chunk in StartIntercom.
     */
    private G711Coder.CoderResult mEncodeRes;

    public int StartIntercom(int cltId) {
        // Runs on and blocks the calling thread until StopIntercom clears isRecord.
        // TurnOnTheIntercom's result is not checked; capture proceeds and that result is returned
        // only when capture ends.
        int ret = TurnOnTheIntercom(cltId);
        isRecord = true;
        // The recorder is built lazily; it is released and set to null at the end of every run
        // that had one, so each call normally builds a fresh one.
        if (audioRecord == null) {
            Log.e(TAG, "StartIntercom frequency: " + frequency + " channel:"
                    + channel + " sampbit:" + sampbit);
            audioRecord = initAudioRecord(frequency, channel, sampbit);
        }

        if (audioRecord != null) {

            boolean isStartRecording = false;
            // Polls every 10 ms until the recorder reports STATE_INITIALIZED; if it never does,
            // this keeps polling until StopIntercom clears isRecord, and isStartRecording stays
            // false.
            while (!isStartRecording && isRecord) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                    isStartRecording = true;
                }
            }
            // Each read asks for exactly the minimum buffer size that initAudioRecord also used to
            // construct the recorder.
            int minBufferSize = this.minBufferSize;
            byte[] audiodata = new byte[minBufferSize];
            int readsize;
            while (isRecord) {
                try {
                    // A 1 ms pause between reads; read itself blocks until data is available.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readsize = audioRecord.read(audiodata, 0, audiodata.length);
                // Only full buffers are encoded and sent; a short read or a negative error code is
                // skipped.
                if (readsize == audiodata.length) {
                    // Encodes the PCM chunk with G711Coder into mEncodeRes, whose fields are then
                    // sent as the intercom payload.
                    G711Coder.g711aEncode(audiodata, audiodata.length,
                            mEncodeRes);
                    SendIntercomData(cltId, mEncodeRes.a, mEncodeRes.b);
                    Log.e(TAG, "StartIntercom len: " + mEncodeRes.b);
                }

            }
            // stop() is called only if recording started; release and the null reset happen either
            // way, so the next StartIntercom builds a new recorder.
            if (isStartRecording) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        return ret;

    }

    private File initfile(String path, String name) {

        String filename = path + "/" + name;
        Log.e(TAG, "StartIntercom filename: " + filename);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        if (file.exists()) {
            Log.e(TAG, "StartIntercom delete 1");
            file.delete();
            Log.e(TAG, "StartIntercom delete 2 ");
        }

        try {
            file.createNewFile();
            Log.e(TAG, "StartIntercom createNewFile ");
        } catch (IOException Exception) {
            Log.e(TAG, "StartIntercom createNewFile err");
            Exception.printStackTrace();
        }

        return file;
    }

    /**
     * Created, started, stopped and released on StartIntercom's thread.
     */
    private AudioRecord audioRecord;
    /**
     * volatile so StartIntercom's loops see StopIntercom's write from another thread.
     */
    volatile boolean isRecord;
    /**
     * Written by initAudioRecord and read by StartIntercom as the chunk size.
     */
    int minBufferSize;

    private AudioRecord initAudioRecord(int frequency, int channel,
            int sampbit) {
        minBufferSize = AudioRecord.getMinBufferSize(frequency, channel,
                sampbit);
        AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC, frequency, channel, sampbit,
                minBufferSize);
        // G711Coder.init and a fresh CoderResult accompany each new recorder, so they run again on
        // every StartIntercom that builds one.
        G711Coder.init();
        mEncodeRes = new G711Coder.CoderResult();
        return audioRecord;
    }

    public int StartOta(int cltId, String dfilePath, String version,
            UpgradleStatusListener upgradleStatusListener) {
        // The listener is stored before the native call so status callbacks can reach it; the file
        // path and version go to UpdateOtaFile in that order.
        this.upgradleStatusListener= upgradleStatusListener;
        return UpdateOtaFile(cltId, dfilePath, version);
    }

    public int OTAUpgradle(int cltId, int type, String url, String version,
            String md5, String filePath, String token,
            UpgradleStatusListener upgradleStatusListener) {
        // Replaces any listener set by StartOta; later status callbacks from either upgrade go to
        // this one.
        this.upgradleStatusListener= upgradleStatusListener;
        return ClientNotifyOTA(cltId, type, url, version, md5, filePath, token);
    }

    public int StopIntercom(int cltId) {
        // The flag is cleared before turning off the intercom, so the capture loop ends after its
        // current read and then stops and releases the recorder on its own thread.
        isRecord = false;
        return TurnOffTheIntercom(cltId);
    }

    public String login(String customerId, String token, String ip, int port) {
        // Login JSON: ip, port, customerId and token from the caller, plus fixed user and password
        // strings, enableSSL 0 and terminalId android.
        JSONObject object = new JSONObject();
        try {
            object.put("ip", ip);
            object.put("port", port);
            object.put("user", "fakeUser");
            object.put("password", "fakePassword");
            object.put("customerId", customerId);
            object.put("token", token);
            object.put("enableSSL", 0);
            object.put("terminalId", "android");
        } catch (JSONException e) {
            // A JSONException is printed and the login call is still made with the fields already
            // put.
            e.printStackTrace();
        }
        // disconnectedSeconds is always 0 here.
        return Login(object.toString(), 0);
    }

    public int logout(String token) {
        return Logout(token);
    }

    public String getDeviceList(String currentPage, String customerId) {
        return GetDeviceList(currentPage, customerId);
    }

    public String getDeviceListByPage(int page, int pageCount, String extra,
            String customerId) {
        return GetDeviceListByPage(page, pageCount, extra, customerId);
    }

    public int unbindDevice(int cltId, String serial, String customerId,
            String token) {
        return UnbindDevice(cltId, serial, customerId, token);
    }

    /**
     * The caller's list is passed straight to native code; only the int result comes back here.
     */
    public int getSearchDevice(List<SearchDevice> list) {
        return ClientSearch(list);
    }

    public int searchStart(int existenceDay) {
        return ClientSearchStart(existenceDay);
    }

    public int searchStop() {
        return ClientSearchStop();
    }

    public int playRecord(int cltId, String time, int channel) {
        int ret;
        try {
            DateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // Same lenient, default-time-zone parsing as getRecords; a 13:05:09 time sends hour
            // 13, minute 5, second 9.
            Date startDate = simpleDateFormat.parse(time);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            // Sends the START command.
            ret = ClientRecordPlayCtrl(cltId, COMMON_CTRL_PLAYRECORD_START,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH) + 1,
                    startCalendar.get(Calendar.DATE),
                    startCalendar.get(Calendar.HOUR_OF_DAY),
                    startCalendar.get(Calendar.MINUTE),
                    startCalendar.get(Calendar.SECOND), channel);
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure returns -1, and in that case no native call is made.
            ret = -1;
        }
        return ret;

    }

    /**
     * Same parsing and -1 fallback as playRecord, but sends the RESUME command.
     */
    public int resumeRecord(int cltId, String time, int channel) {
        int ret;
        try {
            DateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date startDate = simpleDateFormat.parse(time);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            ret = ClientRecordPlayCtrl(cltId, COMMON_CTRL_PLAYRECORD_RESUME,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH) + 1,
                    startCalendar.get(Calendar.DATE),
                    startCalendar.get(Calendar.HOUR_OF_DAY),
                    startCalendar.get(Calendar.MINUTE),
                    startCalendar.get(Calendar.SECOND), channel);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * Same as playRecord with the PAUSE command; the time string must still parse, or -1 comes
     * back.
     */
    public int pauseRecord(int cltId, String time, int channel) {
        int ret;
        try {
            DateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date startDate = simpleDateFormat.parse(time);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            ret = ClientRecordPlayCtrl(cltId, COMMON_CTRL_PLAYRECORD_PAUSE,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH) + 1,
                    startCalendar.get(Calendar.DATE),
                    startCalendar.get(Calendar.HOUR_OF_DAY),
                    startCalendar.get(Calendar.MINUTE),
                    startCalendar.get(Calendar.SECOND), channel);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * Same as playRecord with the STOP command; the time string must still parse, or -1 comes
     * back.
     */
    public int stopRecord(int cltId, String time, int channel) {
        int ret;
        try {
            DateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date startDate = simpleDateFormat.parse(time);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startDate);
            ret = ClientRecordPlayCtrl(cltId, COMMON_CTRL_PLAYRECORD_STOP,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH) + 1,
                    startCalendar.get(Calendar.DATE),
                    startCalendar.get(Calendar.HOUR_OF_DAY),
                    startCalendar.get(Calendar.MINUTE),
                    startCalendar.get(Calendar.SECOND), channel);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

}
