/*
 * Example app that inflates its layout, sets itself as the ad view's listener and passes its own
 * onResume and onPause on to the view's resume and pause. Each callback writes its name into the
 * status TextView, so the screen shows the last result heard.
 */
package com.example.adapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

/**
 * Shows an ad at the top of the screen, and under it what the ad's listener heard last.
 */
public class MainActivity extends Activity implements NendAdListener {

	private NendAdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mAdView = (NendAdView) findViewById(R.id.ad);
		mAdView.setListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called after super.onResume, mirroring pause before super.onPause, so the view's
		// activity matches the Activity's.
		mAdView.resume();
	}

	@Override
	protected void onPause() {
		mAdView.pause();
		super.onPause();
	}

	public void onReceiveAd(NendAdView adView) {
		((TextView) findViewById(R.id.status)).setText("onReceiveAd");
	}

	public void onFailedToReceiveAd(NendAdView adView) {
		((TextView) findViewById(R.id.status)).setText("onFailedToReceiveAd");
	}
}
