/*
 * Adds to TestHost a listener that records each callback in mHeard, a helper that places a view
 * with it, and a pause/resume helper. JUnit runs the @Test methods declared here once for every
 * concrete subclass. Each subclass reaches them with its own NendAdView, and the expected sizes
 * and codes must hold for all of them.
 */
package net.nend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.nend.android.test.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * TestHost with a NendAdListener that notes what it hears, for the parts that have the listener,
 * and the tests that parts 002 and 003 share: each runs them with its own NendAdView.
 */
public abstract class ListenerHost extends TestHost {

	/**
	 * JUnit makes a new instance for each test, so the list starts empty. Tests clear it
	 * themselves between cases within one test.
	 */
	protected final List<String> mHeard = new ArrayList<>();

	protected final NendAdListener mListener = new NendAdListener() {
		public void onReceiveAd(NendAdView adView) {
			mHeard.add("receive");
		}

		public void onFailedToReceiveAd(NendAdView adView) {
			mHeard.add("fail");
		}
	};

	protected NendAdView placeWithListener(NendAdView view) {
		// The listener is set before the view is attached, so the first fetch, which follows the
		// attach, also reports.
		view.setListener(mListener);
		return place(view);
	}

	/**
	 * Pauses the view for a while, in which it fetches nothing, then resumes it; returns the request
	 * count once the fetch after the resume is made.
	 */
	protected static int pauseAndResume(NendAdView view) throws InterruptedException {
		int requests = requests();
		view.pause();
		idleFor(60000);
		// While paused, 60 s pass with no answer. After resume a fetch comes within 30 s.
		assertEquals(requests, requests());
		view.resume();
		idleFor(30000);
		awaitRequests(requests + 1);
		// awaitRequests has already checked the exact count, so the value is returned without
		// reading the log again.
		return requests + 1;
	}

	@Test
	public void bannerIsShownAndOpensItsLinkInANewTask() {
		NendAdView view = placeWithListener((NendAdView) mActivity.getLayoutInflater().inflate(R.layout.banner, null));
		await(() -> view.getChildCount() > 0);
		assertEquals(List.of("receive"), mHeard);
		ImageView image = (ImageView) view.getChildAt(0);
		assertEquals((int) (320 * NendDeviceParams.mBuildScaledDensity), image.getLayoutParams().width);
		// Worked example: at density 2 the banner must be 640 by 100 pixels.
		assertEquals((int) (50 * NendDeviceParams.mBuildScaledDensity), image.getLayoutParams().height);
		assertNotNull(image.getDrawable());
		image.performClick();
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:8931/page.html", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a click must start no activity.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		image.performClick();
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void layoutWithoutSpotIdIsLoggedAndShowsNoAd() {
		NendAdView view = place(R.layout.no_spot);
		// Logged while the layout is placed, as code 120. The fetch that follows still fails with
		// [420].
		assertTrue(logged("[120] spot id is missing or invalid."));
		await(() -> logged("[420]"));
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void focusLostAndRegainedWhileFetchingKeepsOneRefresh() throws Exception {
		NendAdView view = placeWithListener(new NendAdView(mActivity, 1, "testkey"));
		await(() -> mHeard.size() == 1);
		// Only the clock moves, so the fetch is in flight when focus is lost and regained. The
		// test expects that answer and then exactly one more after 30 s, not two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000)); // the next fetch starts
		view.dispatchWindowFocusChanged(false);
		view.dispatchWindowFocusChanged(true);
		await(() -> mHeard.size() == 2);
		int requests = requests();
		idleFor(30000);
		await(() -> mHeard.size() == 3);
		idleFor(0);
		assertEquals(requests + 1, requests());
	}

	@Test
	public void withoutPermissionsTheViewShowsNoAd() {
		// This undoes the grant from setUpHost. The view logs the missing permission and its fetch
		// fails with [420].
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
		NendAdView view = place(R.layout.banner);
		assertTrue(logged("INTERNET FALSE"));
		await(() -> logged("[420]"));
		assertEquals(0, view.getChildCount());
	}
}
