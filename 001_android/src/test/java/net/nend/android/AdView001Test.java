/*
 * Checks NendAdView end to end against the local AdServer. Each test places a layout whose
 * attributes pick the spot and runs the main looper while the fetch works in the background. It
 * then checks the view's children, the log lines, the started intents and the count of answered
 * requests. Timing tests push the looper clock past the reload and retry waits. Device data and
 * logging are checked by calling NendDeviceParams.init directly and reading its static fields.
 */
package net.nend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import net.nend.android.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdView001Test extends TestHost {

	/**
	 * The server puts this base into its ads, so clicks and web views should end on BASE +
	 * "/page.html".
	 */
	private static final String BASE = "http://127.0.0.1:8931";

	@Test
	public void layoutWithoutSpotIdIsLoggedAndShowsNoAd() {
		NendAdView view = place(R.layout.no_spot);
		// Checked without awaiting, so the line must be logged while the layout is inflated and
		// attached. The fetch that follows still fails and logs "illegal values.".
		assertTrue(logged("spotid is null."));
		await(() -> logged("illegal values."));
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void withoutPermissionsTheViewShowsNoAd() {
		// This undoes the grant from setUpHost. The view logs each missing permission and ends
		// with "illegal values." and no child.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
		NendAdView view = place(R.layout.banner);
		assertTrue(logged("INTERNET FALSE"));
		assertTrue(logged("ACCESS_NETWORK_STATE FALSE"));
		await(() -> logged("illegal values."));
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void deviceParamsComeFromTheDeviceAndTheMetaData() {
		Context app = RuntimeEnvironment.getApplication();
		// A known ANDROID_ID makes mBuildAndroidId a fixed 32-hex value that can be compared
		// exactly.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		NendDeviceParams.init(app);
		assertEquals(Build.MODEL, NendDeviceParams.mBuildModel);
		assertEquals(Build.DEVICE, NendDeviceParams.mBuildDevice);
		assertEquals(Build.VERSION.RELEASE, NendDeviceParams.mBuildVersionRelease);
		assertEquals(Locale.getDefault().toString(), NendDeviceParams.mBuildLocalize);
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, NendDeviceParams.mBuildWidth);
		// Authority and path come from the test app's meta-data and point the view at AdServer's
		// /ad on AdServer.PORT.
		assertEquals("127.0.0.1:8931", NendDeviceParams.mAdAuthority);
		assertEquals("ad", NendDeviceParams.mAdPath);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", NendDeviceParams.mBuildAndroidId);
		// without ANDROID_ID the uid hashes model, device and time
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		NendDeviceParams.init(app);
		assertTrue(NendDeviceParams.mBuildAndroidId.matches("[0-9a-f]{32}"));
		assertNotEquals("900150983cd24fb0d6963f7d28e17f72", NendDeviceParams.mBuildAndroidId);
	}

	@Test
	public void bannerIsShownAndOpensItsLink() {
		NendAdView view = place(R.layout.banner);
		await(() -> view.getChildCount() > 0);
		ImageView image = (ImageView) view.getChildAt(0);
		float density = NendDeviceParams.mBuildScaledDensity;
		// Worked example: at density 2 the ImageView must be 640 by 96 pixels.
		assertEquals((int) (320 * density), image.getLayoutParams().width);
		assertEquals((int) (48 * density), image.getLayoutParams().height);
		assertNotNull(image.getDrawable());
		image.performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(BASE + "/page.html", intent.getDataString());
	}

	@Test
	public void textAdShowsItsTextColourAndImages() {
		NendAdView view = place(R.layout.text);
		// A text ad gives four children: the TextView at index 1 and ImageViews at 0, 2 and 3.
		await(() -> view.getChildCount() == 4);
		TextView text = (TextView) view.getChildAt(1);
		assertEquals("Text ad of the stand-in", text.getText().toString());
		assertEquals(0xFFFFFF00, text.getCurrentTextColor());
		for (int i : new int[] { 0, 2, 3 }) {
			assertNotNull(((ImageView) view.getChildAt(i)).getDrawable());
		}
		text.performClick();
		assertEquals(BASE + "/page.html", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void webViewAdLoadsItsUrlAndIsDestroyedOnDetach() {
		NendAdView view = place(R.layout.web);
		await(() -> view.getChildCount() > 0);
		WebView web = (WebView) view.getChildAt(0);
		// The WebView loads the ad's URL and gets the same scaled 320 width as a banner.
		assertEquals(BASE + "/page.html", shadowOf(web).getLastLoadedUrl());
		assertEquals((int) (320 * NendDeviceParams.mBuildScaledDensity), web.getLayoutParams().width);
		// Replacing the content view detaches NendAdView, which must destroy its WebView.
		mActivity.setContentView(new View(mActivity));
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void nextAdComesAfterReloadWhileShownAndFocused() throws Exception {
		NendAdView view = place(R.layout.banner);
		await(() -> view.getChildCount() > 0);
		View first = view.getChildAt(0);
		// 30 s of looper time bring a new ad, and a new first child replaces the old one.
		idleFor(30000);
		await(() -> view.getChildAt(0) != first);

		int requests = requests();
		View second = view.getChildAt(0);
		// While the window is GONE, 60 s pass with no answered request. Becoming VISIBLE again
		// starts a fresh 30 s wait.
		view.dispatchWindowVisibilityChanged(View.GONE);
		idleFor(60000);
		assertEquals(requests, requests());
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		idleFor(30000);
		await(() -> view.getChildAt(0) != second);

		// Without focus no fetch comes in 60 s, so the count stays at the one answer that followed
		// VISIBLE.
		view.dispatchWindowFocusChanged(false);
		idleFor(60000);
		assertEquals(requests + 1, requests());
		view.dispatchWindowFocusChanged(true);
		idleFor(10000);
		view.dispatchWindowFocusChanged(true); // the next fetch stays one reload after the last focus
		// Focus came twice, 10 s apart. 20 s after the second focus it is 30 s after the first,
		// yet no new answer is counted, because the wait restarted at the second focus.
		idleFor(20000);
		assertEquals(requests + 1, requests());
		View third = view.getChildAt(0);
		// Only the clock moves here, without TestHost.idleFor's sleeps, so the fetch has started
		// but its answer is not yet handled when the view is detached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000)); // a fetch starts
		mActivity.setContentView(new View(mActivity));
		await(() -> view.getChildAt(0) != third); // and ends after detach
		// The total stays at requests + 2: the detached view finishes the fetch it had started and
		// starts no other.
		idleFor(60000);
		assertEquals(requests + 2, requests());
	}

	@Test
	public void failedAdIsNotShownAndAskedForAgainAfterTheRetryTime() throws Exception {
		// Three answers that fail in different ways: a text ad without a colour, a banner without
		// an image, and a spot without an ad. Each log fragment in errors is at the same index,
		// and "illegal image [" matches only the start of its line.
		int[] layouts = { R.layout.text_no_color, R.layout.banner_no_image, R.layout.no_ad };
		String[] errors = { "illegal text paramator.", "illegal image [", "illegal values." };
		for (int i = 0; i < layouts.length; i++) {
			String error = errors[i];
			NendAdView view = place(layouts[i]);
			await(() -> logged(error));
			assertEquals(0, view.getChildCount());
			int requests = requests();
			// After NETWORK_RETRY of clock exactly one more answer must come, because
			// awaitRequests compares with ==.
			idleFor(NendConstants.NETWORK_RETRY);
			awaitRequests(requests + 1);
		}
	}

	@Test
	public void isDebuggableAnswersForTheApp() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(NendHelper.isDebuggable(app));
		// isDebuggable reads FLAG_DEBUGGABLE from the installed package's ApplicationInfo, so
		// clearing the flag there changes its answer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertFalse(NendHelper.isDebuggable(app));
	}

	@Test
	public void debugLinesFollowNendDebuggableAndErrorsAlwaysShow() {
		Context app = RuntimeEnvironment.getApplication();
		NendDeviceParams.init(app);
		NendLog.d(NendConstants.LOG_TAG, "debug while debuggable");
		assertTrue(logged("debug while debuggable"));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("NendDebuggable", false);
		NendDeviceParams.init(app);
		NendLog.d(NendConstants.LOG_TAG, "debug line");
		NendLog.v(NendConstants.LOG_TAG, "verbose line");
		NendLog.e(NendConstants.LOG_TAG, "error line");
		NendLog.infoMessage(NendConstants.LOG_TAG, "info line");
		NendLog.errorMessage(420, "statuscode=400");
		NendLog.errorMessage(110);
		assertFalse(logged("debug line"));
		assertFalse(logged("verbose line"));
		assertTrue(logged("error line"));
		assertTrue(logged("info line"));
		// The error line joins code, fixed text and detail: "[" + 420 + "] " + "ad not found." + "
		// " + "statuscode=400".
		assertTrue(logged("[420] ad not found. statuscode=400"));
		assertTrue(logged("[110] api key is missing."));
	}
}
