/*
 * Gathers device identifiers and environment facts and packs them into request bodies for the
 * server. createRequest parses the caller's JSON, builds an fp_info object of identifiers,
 * URL-encodes most of its values, nests it under fp_info and picks one of two endpoints from the
 * transcode; putParams builds a smaller, unencoded set of the same fields on its own. Each
 * identifier is read lazily from platform services after a permission check and cached in the
 * single INSTANCE, so a value that came back null is tried again on the next call while a non-null
 * one stays for the life of the process. The root flag is cached in a static field, and the
 * machine id is derived from the cached IMEI, IMSI or MAC under a lock.
 */
package com.lorritor.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.lorritor.DeviceIdProvider;
import com.lorritor.PostRequest;
import com.lorritor.ProductHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public enum DeviceUtil {
    INSTANCE;

    /**
     * 是否允许采集手机号和IMEI
     */
    public static final boolean isDeviceCollect = true;
    /**
     * Values sent as and_root: "1" when an su file was found, "0" otherwise.
     */
    private static final String kSystemRootStateEnable = "1";
    private static final String kSystemRootStateDisable = "0";
    // 缓存检测到的root状态
    private static String systemRootState = "";
    /**
     * Lazily filled caches; null means not read yet or permission missing, so the read is tried
     * again on the next call.
     */
    private String app_id, app_name, imsi, imei, machine_id, mac_address, ssid, phone_number;
    /**
     * Guards only machine_id, so concurrent first calls of getMachineId compute it once.
     */
    private Lock mLock = new ReentrantLock();
    /**
     * Set by callers before createRequest; sent as a nested JSON object and never URL-encoded.
     */
    public JSONObject device_info;
    public String divid_risk;
    public String checkid_risk;

    /**
     * 是否处于ROOT系统中
     */
    public static String isRootSystem() {
        // An empty string marks "not checked yet"; after the first call the cached "1" or "0" is
        // returned without touching the file system again.
        if (!"".equals(systemRootState)) {
            return systemRootState;
        }
        // 通过查找su文件来检测root系统
        String[] paths = {"/system/bin/", "/system/xbin/",
                "/system/sbin/", "/sbin/", "/vendor/bin/"
        };
        // File.exists can throw SecurityException; any exception ends the scan and the result
        // falls through to "0".
        try {
            for (String path : paths) {
                File su = new File(path + "su");
                if (su.exists()) {
                    systemRootState = kSystemRootStateEnable;
                    return systemRootState;
                }
            }
        } catch (Exception ignored) {
        }
        // 未找到su文件时，默认认为是非root系统。
        systemRootState = kSystemRootStateDisable;
        return systemRootState;
    }

    /**
     * 构建请求
     */
    public PostRequest createRequest(Context context, String allRequest, String transcode, String serverNode) throws JSONException {
        // Throws JSONException if allRequest is not a JSON object; the caller's fields stay at top
        // level and fp_info is added beside them.
        JSONObject allParams = new JSONObject(allRequest);
        JSONObject fpParams = new JSONObject();
        //设置API接口编码
        fpParams.put("transcode", transcode);
        //机器码，由imei+imsi（或mac地址）生成
        fpParams.put("id_machine", getMachineId(context));
        fpParams.put("noProduct", ProductHelper.noProduct(transcode));
        //平台，android为1
        fpParams.put("platform", "1");
        // access key
        fpParams.put("access_key", DeviceIdProvider.getAccessKey());
        // 指纹设备ID
        fpParams.put("device_id", DeviceIdProvider.getDeviceId());
        // fp_msg is sent only when no fingerprint device id is available, as the bracketed prefix
        // followed by the suffix.
        if (TextUtils.isEmpty(DeviceIdProvider.getDeviceId())) {
            fpParams.put("fp_msg", "[" + DeviceIdProvider.getFpMsgPrefix() + "]" + DeviceIdProvider.getFpMsgSuffix());
        }
        //渠道标识，android为1
        fpParams.put("flag_chnl", "1");
        //sdk版本号
        fpParams.put("ver_sdk", "V4.3.LL190722.20190725");
        // 手机的厂商（android.os.BUILD.MANUFACTURER）
        fpParams.put("manufacturer", Build.MANUFACTURER);
        // 获取appid（包名）
        fpParams.put("app_id", getAppId(context));
        // 获取app名称
        fpParams.put("app_name", getAppName(context));
        // 手机IMEI
        fpParams.put("imei_mob", getIMEI(context));
        // 手机IMSI
        fpParams.put("imsi_mob", getIMSI(context));
        // 手机mac地址
        fpParams.put("mac_address", getMacAddress(context));
        // 网络名称
        fpParams.put("wifi_name", getSSID(context));
        // 手机型号
        fpParams.put("dri_name", Build.MODEL);
        // 是否root 0:正常模式 1:root模式
        fpParams.put("and_root", isRootSystem());

        // org.json put with a null value removes the key, so unset risk ids, an unset device_info
        // and any identifier the getters could not read, such as IMEI without READ_PHONE_STATE,
        // are simply absent from fp_info.
        fpParams.put("divid_risk", divid_risk);
        fpParams.put("checkid_risk", checkid_risk);

        // 设备信息
        fpParams.put("device_info", device_info);

        // Every value except the three skipped keys is rewritten as a string: double quotes become
        // single quotes and the result is URL-encoded as UTF-8, e.g. My "App" becomes My 'App' and
        // then My+%27App%27. Skipping device_info keeps it a nested object instead of a flattened
        // encoded string.
        Iterator<String> iterator = fpParams.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                if (TextUtils.equals("timer_active", key) || TextUtils.equals("photo_active", key) || TextUtils.equals("device_info", key)) {
                    // timer_active & photo_active keep the original state and are not encoded by utf-8
                    // device_info is NOT encoded
                    continue;
                } else {
                    fpParams.put(key, URLEncoder.encode(fpParams.optString(key, "").replaceAll("\"", "'"), "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; the key would keep its unencoded value.
                e.printStackTrace();
            }
        }
        ULog.e("fp_infoRequest: " + fpParams.toString());
        // Replaces any fp_info the caller already had in allRequest.
        allParams.put("fp_info", fpParams);
        String requestBody = allParams.toString();
        ULog.e("allRequest: " + requestBody);

        // Three specific transcodes go to the OCR URL for the node; every other transcode uses the
        // general request URL.
        String url = TextUtils.equals("F20181010", transcode)
                || TextUtils.equals("F20181102", transcode)
                || TextUtils.equals("F20181105", transcode)
                ? Constants.getOCRRequestUrl(serverNode) : Constants.getRequestUrl(serverNode);

        return new PostRequest(url, requestBody);
    }

    /**
     * 获取手机APPID
     */
    private String getAppId(Context context) {
        if (app_id == null) {
            app_id = context.getPackageName();
        }
        return app_id;
    }

    /**
     * 获取APP名称
     */

    private String getAppName(Context context) {
        if (app_name == null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            app_name = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
        }
        return app_name;
    }

    /**
     * 获取手机IMEI
     */

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getIMEI(Context context) {
        // Stays null when READ_PHONE_STATE is missing, so a call after the grant reads it.
        if (imei == null) {
            if (isGrantedPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            }
        }
        return imei;
    }

    /**
     * 获取手机IMSI
     */

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getIMSI(Context context) {
        if (imsi == null) {
            if (isGrantedPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                imsi = telephonyManager.getSubscriberId();
            }
        }
        return imsi;
    }

    /**
     * 获取手机mac地址
     */
    @SuppressLint({"HardwareIds"})
    private String getMacAddress(Context context) {
        if (mac_address == null) {
            //检测权限
            if (isGrantedPermissions(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // 取得Wi-Fi MAC地址
                WifiInfo info = wifi.getConnectionInfo();
                // getConnectionInfo may return null; mac_address then stays null and is retried
                // next time.
                if (info != null) {
                    mac_address = info.getMacAddress();
                }
            }
        }
        return mac_address;
    }

    /**
     * 获取手机MachineId
     */

    private String getMachineId(Context context) {
        try {
            mLock.lock();
            // Once set, even to "NotGrant", the id is never recomputed, so a permission granted
            // later does not change it in this process.
            if (machine_id == null) {
                machine_id = getDeviceMachineId(context);
            }
            return machine_id;
        } finally {
            mLock.unlock();
        }

    }

    /**
     * 生成手机MachineId
     */

    private String getDeviceMachineId(Context context) {
        // IMEI and IMSI are concatenated when present, the MAC is used only when both are empty,
        // and "NotGrant" is returned when all three are empty.
        String deviceId = "";
        // imei or imsi
        String device_imei = getIMEI(context), device_imsi = getIMSI(context);
        if (!TextUtils.isEmpty(device_imei)) {
            deviceId += device_imei;
        }

        if (!TextUtils.isEmpty(device_imsi)) {
            deviceId += device_imsi;
        }
        // mac
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getMacAddress(context);
        }

        //未获取到权限
        if (TextUtils.isEmpty(deviceId)) {
            return "NotGrant";
        }
        // Both UUID halves come from the 32-bit String hash: the high half is the hash
        // sign-extended, and for a non-negative hash the low half repeats it in both 32-bit words.
        // Hash 1 gives 00000000-0000-0001-0000-000100000001. Equal inputs always give equal UUIDs,
        // and inputs with equal hashes collide.
        UUID uuid = new UUID(deviceId.hashCode(), ((long) deviceId.hashCode() << 32) | deviceId.hashCode());
        return uuid.toString();
    }


    /**
     * 获取当前连接的Wi-Fi名称（SSID）
     */
    private String getSSID(Context context) {
        if (ssid == null) {
            if (isGrantedPermissions(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // 取得Wi-Fi连接信息
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    ssid = info.getSSID();
                    // Strips the double quotes the platform may wrap around the network name.
                    ssid = ssid.replaceAll("\"", "");
                }
            }
        }
        return ssid;
    }

    /**
     * 获取电话号码
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getPhoneNumber(Context context) {
        if (phone_number == null) {
            //检测权限
            if (isGrantedPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Cached only when non-null; a null result leaves the cache empty for a retry.
                phone_number = telephonyManager.getLine1Number();
            }
        }
        return phone_number;
    }

    /**
     * 加入基础验证参数
     */
    public JSONObject putParams(Context context) {
        // Same device fields as createRequest but with a fixed transcode "1000", without access
        // key, device id, risk ids or device_info, and with no URL encoding; a JSONException is
        // printed and the partly filled object is still returned.
        JSONObject params = new JSONObject();
        try {
            //设置API接口编码
            params.put("transcode", "1000");
            params.put("id_machine", getMachineId(context));
            //渠道标识，android为1
            params.put("flag_chnl", "1");
            //sdk版本号
            params.put("ver_sdk", "V4.3.LL190722.20190725");
            // 手机的厂商（android.os.BUILD.MANUFACTURER）
            params.put("manufacturer", Build.MANUFACTURER);
            // 获取appid（包名）
            params.put("app_id", getAppId(context));
            // 获取app名称
            params.put("app_name", getAppName(context));
            // 手机IMEI
            params.put("imei_mob", getIMEI(context));
            // 手机IMSI
            params.put("imsi_mob", getIMSI(context));
            // 手机mac地址
            params.put("mac_address", getMacAddress(context));
            // 网络名称
            params.put("wifi_name", getSSID(context));
            // 手机型号
            params.put("dri_name", Build.MODEL);
            // 是否root 0:正常模式 1:root模式
            params.put("and_root", isRootSystem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }


    /**
     * 检测权限
     */
    private boolean isGrantedPermissions(Context context, String permission) {
        // Before Android M permissions are granted at install, so true is returned; an exception
        // during the check is printed and also ends in true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (ContextCompat.checkSelfPermission(context,
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

}
