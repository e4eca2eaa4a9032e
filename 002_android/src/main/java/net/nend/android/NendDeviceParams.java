/*
 * Gathers device, display and locale details into public static fields, reads optional ad endpoint
 * and retry settings from the app's manifest meta-data, and assigns a per-install identifier. The
 * fields keep their initial values until init runs. The identifier is the MD5 hex of a random
 * UUID. It is written once to a file in the app's private files directory and cached in a static
 * field, so later calls and later launches return the same value.
 */
package net.nend.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

final public class NendDeviceParams{
	public static String mAdScheme = "http";

	public static String mAdAuthority = "ad1.adserver.example";

	public static String mAdPath = "s.php";

	public static boolean mIsDev = false;

	public static boolean mIsDebuggable = false;

	public static boolean mIsNetwork = false;

	public static String mBuildUuidHash = "";

	public static String mBuildAndroidId = "";

	public static String mOs = "android";

	public static String mBuildDevice = "";

	public static String mBuildModel = "";

	public static String mBuildVersionRelease = "";

	public static String mBuildLocalize = "";

	public static int mBuildWidth = 0;

	public static int mBuildHeight = 0;

	public static float mBuildScaledDensity = 1.0f;

	public static int mNetworkRetry = 60000;

	public static void init(Context context)
	{
		NendLog.v("nend SDK", "init sdk 1.2.0");

		mBuildModel = android.os.Build.MODEL;
		mBuildDevice = android.os.Build.DEVICE;
		mBuildVersionRelease = android.os.Build.VERSION.RELEASE;
		mBuildLocalize = Locale.getDefault().toString();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		mBuildWidth = displayMetrics.widthPixels;
		mBuildHeight = displayMetrics.heightPixels;
		mBuildScaledDensity = displayMetrics.scaledDensity;

		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// ApplicationInfo.metaData is null when the manifest declares no meta-data; the
			// resulting exception is caught and logged below, and every setting not yet read keeps
			// its default.
			mIsDebuggable = app.metaData.getBoolean("NendDebuggable", false);
			mIsDev = app.metaData.getBoolean("NendDev", false);
			NendLog.d("nend SDK", "NendDev=" + mIsDev);
			String urlScheme = app.metaData.getString("NendAdScheme");
			if(urlScheme != null) {
				mAdScheme = urlScheme;
			}
			String urlAuthority = app.metaData.getString("NendAdAuthority");
			if(urlAuthority != null) {
				mAdAuthority = urlAuthority;
			}
			String urlPath = app.metaData.getString("NendAdPath");
			if(urlPath != null) {
				mAdPath = urlPath;
			}
			mNetworkRetry = app.metaData.getInt("NendAdNetworkRetry", 60000);
			// Clamps the configured value to 30000..3600000, so 10000 becomes 30000 and 5000000
			// becomes 3600000.
			if (mNetworkRetry < 30000) {
				mNetworkRetry = 30000;
			} else if (mNetworkRetry > 3600000) {
				mNetworkRetry = 3600000;
			}
			
		} catch (Exception e) {
			NendLog.e("nend SDK", e.getMessage(), e);
		}

		// Sits outside the try, so the identifier is assigned even when reading meta-data fails;
		// it is null if the file could not be created or read.
		mBuildUuidHash = getUUID(context);
	}


	private static String sID = null;
	private static final String NENDUUID = "NENDUUID";
	/**
	 * Synchronized so two threads cannot both find the file missing and write different ids. A
	 * failed attempt leaves sID null, so the next call tries again.
	 */
	private synchronized static String getUUID(Context context) {

		if (sID == null) {
			File installation = new File(context.getFilesDir(), NENDUUID);
			try {
				if (!installation.exists()) {
					String uuid = UUID.randomUUID().toString();
					writeInstallationFile(installation, md5String(uuid));
				}
				// Reads the value back even just after writing it, so the returned id is always
				// the stored text.
				sID = readInstallationFile(installation);
			}
			catch (Exception e) {
				NendLog.e("nend SDK", "getUUID", e);
			}
		}
		return sID;
	}

	/**
	 * Reads the stored UUID hash from the file
	 */
	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Sizes the buffer to the whole file, which holds only the 32-character hex string written
		// by writeInstallationFile.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * Writes the UUID hash to the file
	 */
	private static void writeInstallationFile(File installation, String uuid) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(uuid.getBytes());
		} catch (IOException e) {
			// a file left empty would be read back as the id on every later start
			installation.delete();
			throw e;
		} finally {
			out.close();
		}
	}

	/**
	 * Returns the MD5 hash of the string as lowercase hex
	 */
	private static String md5String(String string) {
		// Pre-sized so that if MD5 is unavailable the loop still emits 32 hex characters.
		byte[] mdbytes = new byte[16];
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			mdbytes = md.digest();
		} catch (NoSuchAlgorithmException e) {
			NendLog.e("nend SDK", e.getMessage(), e);
		}

		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < mdbytes.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, keeping
			// leading zeros: byte 0x0a gives 0x10a, "10a", then "0a".
			hexString.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}

		return hexString.toString();
	}
}
