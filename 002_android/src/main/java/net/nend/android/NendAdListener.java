package net.nend.android;

/**
 * Listener of ad status, set on NendAdView by setListener; the app implements it.
 */
public interface NendAdListener {

	/**
	 * An ad was received and is shown.
	 */
	void onReceiveAd(NendAdView adView);

	/**
	 * No ad could be received.
	 */
	void onFailedToReceiveAd(NendAdView adView);
}
