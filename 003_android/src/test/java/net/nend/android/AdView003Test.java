/*
 * Runs ListenerHost's tests and three more on NendAdView built in code. A web view ad is kept
 * rather than refreshed and reloads on resume. A banner rotation clears the replaced image, and a
 * detach stops fetching. Failed fetches reach the listener and are retried after
 * NendDeviceParams.mNetworkRetry.
 */
package net.nend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdView003Test extends ListenerHost {

	@Test
	public void webViewAdIsNotRefreshedAndReloadsOnResume() throws Exception {
		NendAdView view = placeWithListener(new NendAdView(mActivity, 3, "testkey"));
		await(() -> view.getChildCount() > 0);
		WebView web = (WebView) view.getChildAt(0);
		assertEquals("http://127.0.0.1:8931/page.html", shadowOf(web).getLastLoadedUrl());
		int requests = requests();
		// While the web view ad is shown, 60 s pass without any answered request.
		idleFor(60000);
		assertEquals(requests, requests());
		view.pause();
		assertFalse(web.getSettings().getJavaScriptEnabled());
		view.resume();
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// resume must call reload on the shown WebView exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		mActivity.setContentView(new View(mActivity));
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void bannerRotationClearsTheOldImageAndDetachDropsAll() throws Exception {
		NendAdView view = placeWithListener(new NendAdView(mActivity, 1, "testkey"));
		await(() -> view.getChildCount() > 0);
		ImageView first = (ImageView) view.getChildAt(0);
		idleFor(30000);
		await(() -> view.getChildAt(0) != first);
		// The replaced ImageView must have its drawable cleared.
		assertNull(first.getDrawable());
		assertEquals(List.of("receive", "receive"), mHeard);

		int requests = pauseAndResume(view);
		view.dispatchWindowVisibilityChanged(View.GONE);
		idleFor(60000);
		assertEquals(requests, requests());
		view.dispatchWindowVisibilityChanged(View.VISIBLE);

		ImageView shown = (ImageView) view.getChildAt(0);
		// Detaching clears the shown image, and no fetch follows for 60 s.
		mActivity.setContentView(new View(mActivity));
		assertNull(shown.getDrawable());
		idleFor(60000);
		assertEquals(requests, requests());
		mHeard.clear();
		place(view); // attached again, without a listener
		idleFor(30000);
		await(() -> view.getChildAt(0) != shown);
		// mHeard stays empty, which shows the detach also dropped the listener set by
		// placeWithListener.
		assertTrue(mHeard.isEmpty());
	}

	@Test
	public void failedFetchesCallTheListenerAndAreRetried() throws Exception {
		// Both spots fail. The [430] line checked after the loop comes from one of them.
		for (int spot : new int[] { 8, 4 }) {
			mHeard.clear();
			NendAdView view = placeWithListener(new NendAdView(mActivity, spot, "testkey"));
			await(() -> !mHeard.isEmpty());
			assertEquals(List.of("fail"), mHeard);
			assertEquals(0, view.getChildCount());
			int requests = requests();
			idleFor(NendDeviceParams.mNetworkRetry);
			awaitRequests(requests + 1);
		}
		assertTrue(logged("[430]"));
	}
}
