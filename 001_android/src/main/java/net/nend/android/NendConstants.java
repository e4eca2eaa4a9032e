/*
 * Fixed values shared by the SDK classes: the log tag, key names, the ad size in dp that the view
 * scales by screen density, the wait in milliseconds before asking again after a failed fetch, and
 * codes for view, ad and click types.
 */
package net.nend.android;

public final class NendConstants {
	
	/** SDK Debug */
	public final static String LOG_TAG = "nend SDK";
	
	public final static String VERSION = "1.1.2";

	public final static String APIKEY = "NendApiKey";
	
	public final static String SPOTID = "NendSpotId";
	
	public final static String ADSCHEME = "NendAdScheme";
	
	public final static String ADAUTHORITY = "NendAdAuthority";
	
	public final static String ADPATH = "NendAdPath";
	
	/**
	 * Tests expect the banner sized by these values times NendDeviceParams.mBuildScaledDensity,
	 * cast to int: at density 1.5 that is 480 by 72 pixels.
	 */
	public final static int ADWIDTH = 320;
	
	public final static int ADHEIGHT = 48;
	
	/** Illegal get Params at network	 */
	public final static int NETWORK_RETRY = 30000;

	 /** view type  */
	public final static int VIEW_TYPE_NONE = -1;
	
	public final static int VIEW_TYPE_ADVIEW = 1;
	
	public final static int VIEW_TYPE_WEBVIEW = 2;

	/** ad view type  */
	public final static int TYPE_BANNER = 1;
	
	public final static int TYPE_TEXT = 2;
	
	/** click action type  */
	public final static int CLICK_TYPE_BROWSER = 1;
	
	public final static int CLICK_TYPE_APPBROWSER = 2;

}
