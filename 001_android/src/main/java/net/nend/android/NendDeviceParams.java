/*
 * Collects device and app values into static fields shared by every ad view: build strings, the
 * locale, screen metrics, an ad server address that manifest metadata can override, and a hashed
 * device id. init overwrites them all each time it runs, and NendAdParams.getParams reads them
 * when it builds the request.
 */
package net.nend.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Device parameters.
 * 
 * 端末パラメータクラスです。
 *
 */
public final class NendDeviceParams {

	/**
	 * 本番サーバへの接続
	 */
	public static String mAdScheme = "http";
	public static String mAdAuthority = "ad1.nend.net";
	public static String mAdPath = "s.php";
	public static boolean mIsDebuggable = false;
	
	public static boolean mIsNetwork = false;

	/**
	 * USER ID
	 */
	public static String mBuildAndroidId = "";
	public static String mOs = "android";
	public static String mBuildDevice = "";
	public static String mBuildModel = "";
	public static String mBuildVersionRelease = "";
	public static String mBuildLocalize = "";
	
	/**
	 * 端末画面サイズ
	 */
	public static int mBuildWidth = 0;
	public static int mBuildHeight = 0;
	/**
	 * Multiplies the dp sizes in NendAdView; it stays 1.0 until init runs.
	 */
	public static float mBuildScaledDensity = 1.0f;

	/**
	 * Initialize Build value.
	 */
	public static void init(Context context)
	{
		
		mBuildModel = Build.MODEL;

		mBuildDevice = Build.DEVICE;
		
		mBuildVersionRelease = Build.VERSION.RELEASE;

		mBuildLocalize = Locale.getDefault().toString();

        WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        w.getDefaultDisplay().getMetrics(metrics);
        mBuildWidth = metrics.widthPixels;
        mBuildHeight = metrics.heightPixels;
        mBuildScaledDensity = metrics.scaledDensity;
        
        try {
            // A null metadata bundle throws on the next line, and the empty catch keeps every
            // default. A single missing key returns null and is skipped by the checks below.
            ApplicationInfo applicationinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mIsDebuggable = applicationinfo.metaData.getBoolean("NendDebuggable", false);
            String adScheme = applicationinfo.metaData.getString(NendConstants.ADSCHEME);
            if (adScheme != null) mAdScheme = adScheme;
            String adAuthority = applicationinfo.metaData.getString(NendConstants.ADAUTHORITY);
            if (adAuthority != null) mAdAuthority = adAuthority;
            String adPath = applicationinfo.metaData.getString(NendConstants.ADPATH);
            if (adPath != null) mAdPath = adPath;
        } catch (Exception e) {
		}
        byte[] mdbytes = new byte[16];
		try {
			MessageDigest md = MessageDigest.getInstance("MD5"); 
	        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	        if (android_id == null) {
	        	// Without ANDROID_ID, the id mixes in the current time, so each init produces a
	        	// different id.
	        	android_id = mBuildModel+mBuildDevice+System.currentTimeMillis();
	        }
	        md.update(android_id.getBytes());
	        mdbytes = md.digest();
		} catch (NoSuchAlgorithmException e) {
			NendLog.e(NendConstants.LOG_TAG, e.getMessage(), e);
		}

        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
            // zero-pads each byte: 0x0a gives 266, then "10a", then "0a". Sixteen bytes give 32
            // characters.
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }

		mBuildAndroidId = sb.toString();
	}


}
