package net.nend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
		view.setListener(mListener);
		return place(view);
	}

	@Test
	public void layoutWithoutSpotIdIsLoggedAndShowsNoAd() {
		NendAdView view = place(R.layout.no_spot);
		assertTrue(logged("[120] spot id is missing or invalid."));
		await(() -> logged("[420]"));
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void focusLostAndRegainedWhileFetchingKeepsOneRefresh() throws Exception {
		NendAdView view = placeWithListener(new NendAdView(mActivity, 1, "testkey"));
		await(() -> mHeard.size() == 1);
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
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
		NendAdView view = place(R.layout.banner);
		assertTrue(logged("INTERNET FALSE"));
		await(() -> logged("[420]"));
		assertEquals(0, view.getChildCount());
	}
}
