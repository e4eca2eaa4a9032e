/*
 * Shows a periodically refreshed ad inside a RelativeLayout, as an image or a WebView. Window
 * attach, visibility and focus callbacks and the public resume()/pause() update three flags, and
 * run() resumes or pauses rotation from them; mNendResume makes each transition act once. Resuming
 * posts NendRunnable on the handler, which starts DoNendGetParamTaskAsync; on success that chains
 * into DoNendGetAdTaskAsync, whose UI-thread step shows the ad, tells the listener and posts the
 * next fetch. Detaching stops the timer, destroys the WebView, clears the image and drops the
 * listener.
 */
package net.nend.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Registers itself as the click listener of each image ad it shows, so taps reach onClick.
 */
public final class NendAdView extends RelativeLayout implements View.OnClickListener {
	/**
	 * The application context is used for device parameters and the permission and network checks;
	 * mContext creates the WebView, loads the banner and starts the click activity.
	 */
	private final Context mAppContext;
	private final Context mContext;

	/**
	 * The handler is bound to the looper of the thread that builds the view, and every refresh
	 * runnable runs there.
	 */
	private Handler mNendHandler = new Handler();
	private NendRunnable mNendRunnable = new NendRunnable();

	private NendAdParams mNendAdParams = new NendAdParams();

	private WebView mWebViewAd = null;
	private boolean mIsRunningDoNendGetParamTask = false;

	/**
	 * Cleared by pause() and set by resume(); it is one of the three conditions run() requires
	 * before resuming.
	 */
	private boolean isEnabledRotation = true;

	/**
	 * Starts as NONE and then alternates between RESUME and PAUSE, so repeated resume or pause
	 * requests do nothing extra.
	 */
	private NENDRESUME mNendResume = NENDRESUME.NONE;
	/**
	 * Both tasks return 0 for success and a positive code for each failure; results are compared
	 * with > against this value.
	 */
	private static final Long RESULT_SUCCESS = 0L;

	/**
	 * Listener of ad status.
	 */
	private NendAdListener mListener = null;

	public NendAdView(Context context) {
		this(context, null);
	}

	public NendAdView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public NendAdView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);

		mAppContext = context.getApplicationContext();
		mContext = context;

		NendDeviceParams.init(mAppContext);
		// When the permission check returns a positive value the constructor returns early,
		// leaving the API key and spot ID unset.
		if (NendHelper.isPermission(mAppContext) > 0)
			return;

		// Reads the API key and spot ID from the layout attributes.
		mNendAdParams.init(attr);

		NendLog.infoMessage("nend SDK", String.format("from layout apiKey=%s, spotID=%d", mNendAdParams.mApiKey, mNendAdParams.mSpotId));
	}

	public NendAdView(Context context, int spotId, String apiKey) {
		super(context, null, 0);

		mAppContext = context.getApplicationContext();
		mContext = context;

		NendDeviceParams.init(mAppContext);
		if (NendHelper.isPermission(mAppContext) > 0)
			return;

		mNendAdParams.mApiKey = apiKey;
		mNendAdParams.mSpotId = spotId;

		NendLog.infoMessage("nend SDK", String.format("from Java apiKey=%s, spotID=%d", apiKey, spotId));
	}

	/**
	 * Sets the isEnabledRotation flag and run.
	 */
	public void resume() {
		isEnabledRotation = true;
		// run() still checks visibility and focus, so a hidden or unfocused view stays paused
		// after resume().
		run();
	}

	/**
	 * Resets the isEnabledRotation flag and run.
	 */
	public void pause() {
		isEnabledRotation = false;
		run();
	}

	/**
	 * Sets an ad status listener.
	 *
	 * @param listener
	 *            AD status listener
	 */
	public void setListener(NendAdListener listener) {
		mListener = listener;
	}

	/**
	 * Removes an ad status listener.
	 */
	public void removeListener() {
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		// The click URL only exists once ad parameters have been fetched, so early taps are
		// ignored.
		if (mNendAdParams.mClickUrl == null) {
			NendLog.d("nend SDK", "click url null");
			return;
		}

		if (!NendHelper.isNetwork(mAppContext)) {
			// OFFLINE
			NendLog.d("nend SDK", "network was not ready. can not jump.");
			return;
		}

		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mNendAdParams.mClickUrl));
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		} catch (Exception e) {
			NendLog.d("nend SDK", "illegal click url");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Attaching assumes visible and focused; the later visibility and focus callbacks correct
		// both flags.
		mNendAdParams.mVisibility = VISIBLE;
		mNendAdParams.mHasWindowFocus = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		NendLog.d("nend SDK", "onDetachedFromWindow");

		// Removing the pending runnable ends the refresh loop, but a task already executing is not
		// cancelled and can still finish.
		mNendHandler.removeCallbacks(mNendRunnable);
		if (mWebViewAd != null) {
			NendLog.d("nend SDK", "mWebViewAd destroy");
			mWebViewAd.stopLoading();
			mWebViewAd.destroy();
			mWebViewAd = null;
		}

		if (mNendAdParams.mImageViewImageAd != null) {
			NendLog.d("nend SDK", "mNendAdParams.mImageViewImageAd destroy.");
			mNendAdParams.mImageViewImageAd.setImageDrawable(null);
			mNendAdParams.mImageViewImageAd = null;

		}

		removeListener();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		NendLog.d("nend SDK", "onWindowVisibilityChanged " + visibility);
		mNendAdParams.mVisibility = visibility;

		try {
			run();

		} catch (Exception e) {
			NendLog.e(this.getClass().toString(), e.getMessage(), e);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		NendLog.d("nend SDK", "onWindowFocusChanged " + hasWindowFocus);
		mNendAdParams.mHasWindowFocus = hasWindowFocus;

		try {
			run();

		} catch (Exception e) {
			NendLog.e(this.getClass().toString(), e.getMessage(), e);
		}
	}

	private void run() {
		// All three must hold: for example, visible and focused but paused by pause() leads to
		// doNendPAUSE().
		if (isEnabledRotation && mNendAdParams.mVisibility == VISIBLE && mNendAdParams.mHasWindowFocus) {
			doNendResume();

		} else {
			doNendPAUSE();
		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	private boolean ViewTypeWebView() {
		if (mWebViewAd != null) {
			NendLog.d("nend SDK", "WebView.destroy");
			mWebViewAd.stopLoading();
			mWebViewAd.destroy();
			mWebViewAd.destroyDrawingCache();
			mWebViewAd = null;
		}

		NendLog.d("nend SDK", "WebView.create");
		mWebViewAd = new WebView(mContext);
		mWebViewAd.getSettings().setJavaScriptEnabled(true);
		mWebViewAd.setBackgroundColor(Color.TRANSPARENT);
		mWebViewAd.loadUrl(mNendAdParams.mUrl);
		// Clearing children keeps exactly one ad view in the layout.
		removeAllViews();
		addView(mWebViewAd, new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity), (int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));
		return true;

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void doNendResume() {
		// Acts only from NONE or PAUSE, so a second resume while already resumed posts no
		// duplicate runnable.
		switch (mNendResume) {
		case NONE:
		case PAUSE:
			switch (mNendAdParams.mViewType) {
			// Nothing has been shown yet, so the first fetch is posted with no delay.
			case NendConstants.VIEW_TYPE_NONE:
				try {
					// Auto Refresh Timer
					mNendHandler.postDelayed(mNendRunnable, 0);

				} catch (Exception e) {
					// no catch
				}

				break;

			// An image ad is already displayed, so the next fetch waits mReload milliseconds.
			case NendConstants.VIEW_TYPE_ADVIEW:
				try {
					// Auto Refresh Timer
					mNendHandler.postDelayed(mNendRunnable, mNendAdParams.mReload);

				} catch (Exception e) {
					// no catch
				}

				break;

			case NendConstants.VIEW_TYPE_WEBVIEW:
				// A WebView ad is refreshed by reloading its page; a null URL means nothing was
				// loaded yet.
				if (mWebViewAd != null && mWebViewAd.getUrl() != null) {
					NendLog.d("nend SDK", "WebView setJavaScriptEnabled(true)");
					mWebViewAd.getSettings().setJavaScriptEnabled(true);
					NendLog.d("nend SDK", mWebViewAd.getUrl());
					mWebViewAd.reload();
				}

				break;
			}

			NendLog.d("nend SDK", "resume rotation...");
			mNendResume = NENDRESUME.RESUME;

		}
	}

	private void doNendPAUSE() {
		// Acts only from RESUME; from NONE the state stays NONE.
		switch (mNendResume) {
		case RESUME:
			switch (mNendAdParams.mViewType) {
			case NendConstants.VIEW_TYPE_ADVIEW:
				try {
					// Auto Refresh Timer
					mNendHandler.removeCallbacks(mNendRunnable);

				} catch (Exception e) {
					// no catch
				}

				break;

			case NendConstants.VIEW_TYPE_WEBVIEW:
				if (mWebViewAd != null) {
					NendLog.d("nend SDK", "WebView setJavaScriptEnabled(false)");
					// JavaScript stays off while paused and is switched back on before the reload
					// in doNendResume().
					mWebViewAd.getSettings().setJavaScriptEnabled(false);
				}
				break;

			}

			NendLog.d("nend SDK", "pause rotation...");
			mNendResume = NENDRESUME.PAUSE;

		}

	}

	/**
	 * Returns silently when no image was produced; otherwise swaps it in as the only child at the
	 * scaled ad size.
	 */
	private void FlipView() {
		if (mNendAdParams.mImageViewImageAd == null)
			return;

		try {
			mNendAdParams.mImageViewImageAd.setOnClickListener(this);
			removeAllViews();

			addView(mNendAdParams.mImageViewImageAd, new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity), (int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));

		} catch (Exception e) {
			NendLog.e(this.getClass().toString(), e.getMessage(), e);
		}

	}

	/**
	 * Each run starts a fresh parameter task; the tasks' post-execute steps repost this runnable
	 * to keep the cycle going.
	 */
	private class NendRunnable implements Runnable {
		@Override
		public void run() {

			try {
				new DoNendGetParamTaskAsync().execute("Nend");

			} catch (Exception e) {
				NendLog.d("nend SDK", "Async", e);
			}
		}
	}

	class DoNendGetParamTaskAsync extends AsyncTask<String, Integer, Long> {

		/**
		 * Runs off the UI thread; returns 2 when offline, 3 when getParams() reports failure and 4
		 * when it throws.
		 */
		@Override
		protected Long doInBackground(String... params) {

			if (mIsRunningDoNendGetParamTask) {
				return 1L;
			}

			if (!NendHelper.isNetwork(mAppContext)) {
				// OFFLINE
				NendLog.d("nend SDK", "network was not ready.");

				return 2L;
			}

			try {
				// Get Nend Params
				if (!mNendAdParams.getParams()) {
					// to Ad Params Error
					NendLog.d("nend SDK", "illegal paramator.");

					return 3L;
				}

			} catch (Exception e) {
				NendLog.e(this.getClass().toString(), e.getMessage(), e);
				return 4L;
			}

			return RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			// On failure no ad task is started and the listener hears onFailedToReceiveAd.
			if (result > RESULT_SUCCESS) {
				NendLog.d("nend SDK", String.format("param status [%05d]", result));

				// The retry uses mNetworkRetry instead of mReload and is posted only while
				// resumed; once paused, the next resume posts the fetch again.
				if (mNendResume == NENDRESUME.RESUME) {
					// Auto Refresh Timer
					try {
						mNendHandler.removeCallbacks(mNendRunnable);
						mNendHandler.postDelayed(mNendRunnable, NendDeviceParams.mNetworkRetry);

					} catch (Exception e) {
						NendLog.e(this.getClass().toString(), e.getMessage(), e);
					}
				}

				NendLog.infoMessage("nend SDK", "Failed To Receive Ad.");

				if (mListener != null) {
					mListener.onFailedToReceiveAd(NendAdView.this);
				}

			} else {
				try {
					// A successful parameter fetch chains into the ad stage, started from the UI
					// thread.
					new DoNendGetAdTaskAsync().execute("Nend");

				} catch (Exception e) {
					NendLog.e(this.getClass().toString(), e.getMessage(), e);
				}

			}
		}
	}

	class DoNendGetAdTaskAsync extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before loading, blanking the old image so it is not shown
			// while the new banner loads.
			if (mNendAdParams.mViewType == NendConstants.VIEW_TYPE_ADVIEW) {
				if (mNendAdParams.mImageViewImageAd != null) {
					mNendAdParams.mImageViewImageAd.setImageDrawable(null);
					NendLog.d("nend SDK", "mNendAdParams.mImageViewImageAd.setImageDrawable(null);");
				}
			}
		}

		@Override
		protected Long doInBackground(String... params) {

			// Returns 1 when the parameters fail validate(), 2 when an image banner fails
			// validateBanner() and 3 when a web ad fails validateWebView().
			if (!mNendAdParams.validate()) {
				// to Ad Params Error
				NendLog.d("nend SDK", "illegal values.");

				return 1L;
			}

			// Get Nend Ad
			switch (mNendAdParams.mViewType) {
			case NendConstants.VIEW_TYPE_ADVIEW:
				if (!mNendAdParams.validateBanner()) {
					// ImageViewAd
					return 2L;
				}

				// The banner is loaded here on the background thread; FlipView() attaches it later
				// on the UI thread.
				mNendAdParams.getBannerAd(mContext);
				break;

			case NendConstants.VIEW_TYPE_WEBVIEW:
				if (!mNendAdParams.validateWebView()) {
					// WebViewAd
					return 3L;
				}

				// A web ad is only validated here, because the WebView is created and loaded in
				// ViewTypeWebView() on the UI thread.
				break;
			}

			return RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			if (result > RESULT_SUCCESS) {
				NendLog.d("nend SDK", String.format("status [b%05d]", result));

				NendLog.infoMessage("nend SDK", "Failed To Receive Ad.");

				if (mListener != null) {
					mListener.onFailedToReceiveAd(NendAdView.this);
				}

			} else {
				// Fliping View
				switch (mNendAdParams.mViewType) {
				case NendConstants.VIEW_TYPE_ADVIEW:
					FlipView();
					break;

				case NendConstants.VIEW_TYPE_WEBVIEW:
					ViewTypeWebView();
					break;

				}

				NendLog.infoMessage("nend SDK", "Receive Ad.");

				if (mListener != null) {
					mListener.onReceiveAd(NendAdView.this);

				}
			}

			// Auto Refresh Timer
			if (mNendResume == NENDRESUME.RESUME) {
				// Web view ads are never refreshed by the timer. Every other type reschedules the
				// next fetch after mReload while rotation is resumed, or after mNetworkRetry on failure.
				if (mNendAdParams.mViewType == NendConstants.VIEW_TYPE_WEBVIEW) {
					mNendHandler.removeCallbacks(mNendRunnable);

				} else {
					try {
						mNendHandler.removeCallbacks(mNendRunnable);
						// Removing first keeps a single pending fetch. For example, result 2
						// reposts after mNetworkRetry, while result 0 reposts after mReload.
						mNendHandler.postDelayed(mNendRunnable, result > RESULT_SUCCESS ? NendDeviceParams.mNetworkRetry : mNendAdParams.mReload);

					} catch (Exception e) {
						NendLog.e(this.getClass().toString(), e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Rotation state: NONE before the first resume, then RESUME or PAUSE.
	 */
	enum NENDRESUME {
		NONE, RESUME, PAUSE
	}
}
