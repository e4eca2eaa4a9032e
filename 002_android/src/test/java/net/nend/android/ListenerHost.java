package net.nend.android;

import java.util.ArrayList;
import java.util.List;

/**
 * TestHost with a NendAdListener that notes what it hears, for the parts that have the listener.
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
}
