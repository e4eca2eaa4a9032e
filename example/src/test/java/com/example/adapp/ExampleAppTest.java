/*
 * Starts AdServer on its fixed port and launches MainActivity with the permissions granted and the
 * window shown and focused. It then polls the main looper until a listener callback writes the
 * status text. It prints the ad view's first child and the intent a click on it starts, and
 * asserts that the result was onReceiveAd.
 */
package com.example.adapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.nend.android.NendAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AdServer;

/**
 * Runs the example app with Robolectric as its Android host and the ad server stand-in of stubs/,
 * and prints what its ad view shows, what the listener heard and what a click on the ad opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {

	@Test
	public void showsTheAdOfItsSpot() throws Exception {
		AdServer server = AdServer.start(AdServer.PORT);
		try {
			// what Android does at install and when the app's window is shown
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
			controller.windowFocusChanged(true);

			NendAdView adView = (NendAdView) activity.findViewById(R.id.ad);
			TextView status = (TextView) activity.findViewById(R.id.status);
			// Up to 500 rounds of idle plus 10 ms sleep, about 5 s. The loop stops at the first
			// non-empty status, whichever callback wrote it.
			for (int i = 0; i < 500 && status.getText().length() == 0; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			View shown = adView.getChildAt(0);
			// For a banner, this prints the image's own size beside its layout size, which has
			// been scaled by screen density.
			if (shown instanceof ImageView) {
				Drawable image = ((ImageView) shown).getDrawable();
				System.out.println("ad view shows: banner image " + image.getIntrinsicWidth() + "x"
						+ image.getIntrinsicHeight() + ", sized " + shown.getLayoutParams().width + "x"
						+ shown.getLayoutParams().height + " px");
			} else if (shown instanceof WebView) {
				System.out.println("ad view shows: web view of " + ((WebView) shown).getUrl());
			}
			System.out.println("listener heard: " + status.getText());
			shown.performClick();
			Intent click = shadowOf(activity).getNextStartedActivity();
			System.out.println("a click opens: " + click.getAction() + " " + click.getDataString());
			assertEquals("onReceiveAd", status.getText().toString());
		} finally {
			// The server is stopped even when the test fails, which frees the port for the next
			// class that starts one.
			server.stop();
		}
	}
}
