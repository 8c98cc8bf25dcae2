package com.garsavex.models;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.TwPair;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device the app runs on: install id, the anonymous ua hash sent to the server,
 * network operator, country and form factor. initialize(Context) must run once at start.
 */
public class DeviceInfo {

    private static final String PREFS_NAME = "device_info";
    private static final String KEY_INSTALL_ID = "install_id";

    /**
     * Devices with the low-RAM flag get the smaller image formats.
     */
    public static boolean IS_MEMORY_CONSTRAINED = false;

    public static boolean IS_CHROME_OS = false;

    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private Context mContext;
    private UUID mInstallId;
    private String mUaHash;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        mContext = context.getApplicationContext();

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installId = prefs.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, installId).apply();
        }
        mInstallId = UUID.fromString(installId);

        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        IS_MEMORY_CONSTRAINED = activityManager != null && activityManager.isLowRamDevice();
        IS_CHROME_OS = mContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * @return a random id made on the first start of this installation
     */
    public synchronized UUID getInstallId() {
        if (mInstallId == null) {
            mInstallId = UUID.randomUUID();
        }
        return mInstallId;
    }

    /**
     * @return the SHA-1 hex hash of the device's Android id (the install id when there is none);
     * it identifies the device without revealing the id itself
     */
    @SuppressLint("HardwareIds")
    public synchronized String getUaHash() {
        if (mUaHash == null) {
            String source = null;
            if (mContext != null) {
                source = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (TextUtils.isEmpty(source)) {
                source = getInstallId().toString();
            }
            mUaHash = sha1Hex(source);
        }
        return mUaHash;
    }

    /**
     * @return the network operator id (MCC+MNC) and name, the SIM values where the network has
     * none; either may be null
     */
    public TwPair<String, String> newMostCompleteOperatorIdAndNamePair() {
        String id = null;
        String name = null;
        TelephonyManager tm = getTelephonyManager();
        if (tm != null) {
            id = emptyToNull(tm.getNetworkOperator());
            name = emptyToNull(tm.getNetworkOperatorName());
            if (id == null) {
                id = emptyToNull(tm.getSimOperator());
            }
            if (name == null) {
                name = emptyToNull(tm.getSimOperatorName());
            }
        }
        return new TwPair<>(id, name);
    }

    /**
     * @return the upper-case ISO country of the SIM or network, else of the default locale
     */
    public String getCountryIso() {
        String iso = null;
        TelephonyManager tm = getTelephonyManager();
        if (tm != null) {
            iso = emptyToNull(tm.getSimCountryIso());
            if (iso == null) {
                iso = emptyToNull(tm.getNetworkCountryIso());
            }
        }
        if (iso == null) {
            iso = Locale.getDefault().getCountry();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }

    /**
     * @return TABLET for screens with a smallest width of 600dp or more, otherwise PHONE
     */
    public static FormFactor getFormFactor() {
        Context context = INSTANCE.mContext;
        Configuration configuration = context != null
                ? context.getResources().getConfiguration()
                : Resources.getSystem().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 ? FormFactor.TABLET : FormFactor.PHONE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private TelephonyManager getTelephonyManager() {
        return mContext != null ? (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE) : null;
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    private static String sha1Hex(String source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(source.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
