/*
 * Tests NendAdView built in code from a spot number and an api key, with ListenerHost's listener
 * attached, so results show as "receive" and "fail" in mHeard. They cover the uid file and the
 * clamped retry wait of NendDeviceParams, the WebView's life through reload, pause and resume,
 * failing answers and checks on ad values, and rotation around reload, retry, focus, pause and
 * resume.
 */
package net.nend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdView002Test extends ListenerHost {

	@Test
	public void uidIsKeptInTheFilesDirAndRetryIsClamped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// sID is cleared by reflection so that init reads or writes the uid file as at a fresh
		// start instead of using the cached value.
		Field cached = NendDeviceParams.class.getDeclaredField("sID");
		cached.setAccessible(true);
		cached.set(null, null);
		NendDeviceParams.init(app);
		String uid = NendDeviceParams.mBuildUuidHash;
		assertTrue(uid.matches("[0-9a-f]{32}"));
		assertEquals(uid, new String(Files.readAllBytes(new File(app.getFilesDir(), "NENDUUID").toPath())));
		cached.set(null, null); // the next start
		NendDeviceParams.init(app);
		assertEquals(uid, NendDeviceParams.mBuildUuidHash);
		assertEquals("127.0.0.1:8931", NendDeviceParams.mAdAuthority);
		// 45000 is what the app's meta-data gives before this test changes it.
		assertEquals(45000, NendDeviceParams.mNetworkRetry);

		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		// Clamp trace: 10000 is raised to the 30000 floor, 5000000 is cut to the 3600000 ceiling,
		// and with the key removed the wait falls back to 60000.
		metaData.putInt("NendAdNetworkRetry", 10000);
		NendDeviceParams.init(app);
		assertEquals(30000, NendDeviceParams.mNetworkRetry);
		metaData.putInt("NendAdNetworkRetry", 5000000);
		NendDeviceParams.init(app);
		assertEquals(3600000, NendDeviceParams.mNetworkRetry);
		metaData.remove("NendAdNetworkRetry");
		NendDeviceParams.init(app);
		assertEquals(60000, NendDeviceParams.mNetworkRetry);
	}

	@Test
	public void webViewAdFromCodeIsPausedResumedAndDestroyed() throws Exception {
		// Spot 3 gives a web view ad. Here it is reloaded after 30 s like any other ad, and the
		// replaced WebView is destroyed.
		NendAdView view = placeWithListener(new NendAdView(mActivity, 3, "testkey"));
		await(() -> view.getChildCount() > 0);
		WebView first = (WebView) view.getChildAt(0);
		idleFor(30000);
		await(() -> view.getChildAt(0) != first); // the reloaded ad replaces the web view
		assertTrue(shadowOf(first).wasDestroyCalled());
		WebView web = (WebView) view.getChildAt(0);
		assertEquals("http://127.0.0.1:8931/page.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(List.of("receive", "receive"), mHeard);
		// pause turns JavaScript off on the shown WebView, and resume turns it back on.
		view.pause();
		assertFalse(web.getSettings().getJavaScriptEnabled());
		view.resume();
		assertTrue(web.getSettings().getJavaScriptEnabled());
		mActivity.setContentView(new View(mActivity));
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void serverStatusesAndIllegalAdsFail() {
		// Each row holds apikey, spot and an expected log fragment. The empty apikey makes
		// AdServer answer statuscode 300 for a missing parameter, which the view must log as
		// [410].
		Object[][] cases = { { "", 1, "[410]" }, { "testkey", 99, "[420]" }, { "testkey", 4, "[430]" },
				{ "testkey", 7, "[400] ad server error. statuscode=500" }, { "testkey", 9, "validate illegal view" },
				{ "testkey", 10, "validate illegal reload" }, { "testkey", 11, "validate illegal click_type" },
				{ "testkey", 12, "validate illegal image url" }, { "testkey", 13, "validate illegal click url" },
				{ "testkey", 14, "validate illegal url" }, { "testkey", 8, "Source zero" } };
		for (Object[] c : cases) {
			mHeard.clear();
			// Each case uses a new view and must give exactly one "fail" and no child.
			NendAdView view = placeWithListener(new NendAdView(mActivity, (Integer) c[1], (String) c[0]));
			await(() -> !mHeard.isEmpty());
			assertEquals(List.of("fail"), mHeard);
			assertTrue((String) c[2], logged((String) c[2]));
			assertEquals(0, view.getChildCount());
		}
	}

	@Test
	public void rotationFollowsReloadRetryPauseAndResume() throws Exception {
		NendAdView view = placeWithListener(new NendAdView(mActivity, 1, "testkey"));
		await(() -> mHeard.size() == 1);
		idleFor(30000);
		await(() -> mHeard.size() == 2);

		int requests = pauseAndResume(view);
		view.dispatchWindowFocusChanged(false);
		idleFor(60000);
		assertEquals(requests, requests());
		view.dispatchWindowFocusChanged(true);
		View shown = view.getChildAt(0);
		// Rotation goes on without the listener: mHeard stays at 3, from the first ad, the reload
		// at 30 s and the fetch after resume.
		view.removeListener();
		idleFor(30000);
		await(() -> view.getChildAt(0) != shown);
		assertEquals(3, mHeard.size());

		NendAdView failing = placeWithListener(new NendAdView(mActivity, 99, "testkey"));
		await(() -> mHeard.contains("fail"));
		requests = requests();
		// The failing spot is asked for again after mNetworkRetry, 45000 here: no answer at 44 s,
		// and exactly one once 45 s have passed.
		idleFor(44000);
		assertEquals(requests, requests());
		idleFor(1000);
		awaitRequests(requests + 1);
		assertEquals(0, failing.getChildCount());
	}
}
