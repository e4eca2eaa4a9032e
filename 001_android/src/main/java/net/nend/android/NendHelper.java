/*
 * Static helpers for NendAdView and NendAdParams: a permission count checked at construction, a
 * network check before each fetch, and a blocking HTTP GET that returns the response entity or
 * null. None of them keeps state between calls.
 */
package net.nend.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class NendHelper {

	/**
	 * Reads FLAG_DEBUGGABLE from the installed app's flags; a package that cannot be found counts
	 * as not debuggable.
	 */
	public static boolean isDebuggable(Context context) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = manager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			return true;
		}

		return false;
	}

	/**
	 * Checks the permission.
	 *
	 * @return int permission check error count.
	 */
	public static int isPermission(Context context)
	{
		// Returns 0 when both permissions are granted and 2 when neither is; callers treat any
		// positive count as a failure.
		int error = 0;
		
        /** Permission - ACCESS_NETWORK_STATE */
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED)
		{
			NendLog.e(NendConstants.LOG_TAG, "ACCESS_NETWORK_STATE FALSE");
			error++;
		}
        /** Permission - INTERNET */
		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED)
		{
			NendLog.e(NendConstants.LOG_TAG, "INTERNET FALSE");
			error++;
        }

		return error;
	}


	/**
	 * Checks the network.
	 * 
	 * @return boolean
	 *         <P>
	 *         true : online <br>
	 *         false : offline
	 *         </p>
	 */
	public static boolean isNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // True whenever the system reports an active network, whatever its connection state.
        if (connectivityManager.getActiveNetworkInfo() != null) return true;
		return false;
	}

	/**
	 * Get HttpEntity.
	 * 
	 * @param uri request uri
	 * @return HttpEntity
	 */
	public static HttpEntity getRequest(String uri) {
		HttpEntity entity = null;
		// A new client is built for each call, so no connections or cookies carry over between
		// fetches.
		HttpGet method = new HttpGet(uri);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(method);
			int status = response.getStatusLine().getStatusCode();
			NendLog.v("getRequest", "Status Code" + status);
			if (status != HttpStatus.SC_OK) {
				// Any status other than 200 is turned into an IOException, so it takes the same
				// null path as a network error.
				throw new IOException("");
			}
			entity = response.getEntity();
		} catch (IOException e) {
			// Only IOException is caught here, and callers must handle the null entity it leaves.
			Log.e(NendConstants.LOG_TAG, "getRequest", e);
			entity = null;
		}
		return entity;
	}

}
