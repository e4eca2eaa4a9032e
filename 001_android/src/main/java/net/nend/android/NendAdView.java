/*
 * A layout view that keeps fetching an ad and showing it while the view is visible and focused.
 * Window callbacks store visibility and focus in the shared NendAdParams and call run, which
 * schedules NendRunnable on mNendHandler. The runnable starts DoNendGetParamTaskAsync to fetch
 * parameters off the main thread, and on success that task starts DoNendGetAdTaskAsync to validate
 * the ad and build its views. The second task's onPostExecute shows the web view, banner or text
 * ad and queues the next fetch after the reload delay; any failure queues a retry after
 * NETWORK_RETRY. Detaching cancels the pending fetch and destroys the web view.
 */
package net.nend.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * nendSDK of AdView.
 * <p>
 * You can put AdView into your layout.<br>
 * Also, you have to describe same value as below to <a href="http://developer.android.com/guide/topics/manifest/uses-permission-element.html">AndroidManifest.xml - <uses-permission></a>
 * <ul>
 * <li><a href="http://developer.android.com/reference/android/Manifest.permission.html#ACCESS_NETWORK_STATE">String Android.permission.ACCESS_NETWORK_STATE</a> - To check the network state.</li>
 * <li><a href="http://developer.android.com/reference/android/Manifest.permission.html#INTERNET">String Android.permission.INTERNET</a> - To receive AD's.</li>
 * </ul>
 * </p>
 *
 */
public final class NendAdView extends RelativeLayout implements View.OnClickListener {

	/**
	 * the class of Runnable
	 */
	private class NendRunnable implements Runnable {
		/**
		 * Posted through mNendHandler, which is created along with the view, so execute is called
		 * on that thread.
		 */
		public void run() {
			try {
				/** Async get params */
				new DoNendGetParamTaskAsync().execute("Nend");
			} catch (Exception e) {
				NendLog.d(NendConstants.LOG_TAG, "Async", e);
			}
		}
	}

	/**
	 * the class of AsyncTask for getParam
	 */
	class DoNendGetParamTaskAsync extends AsyncTask<String, Integer, Long> {
		
		/**
		 * Set in doInBackground and read in onPostExecute of the same task, to tell a fetched ad
		 * apart from a network or parse failure.
		 */
		boolean isExecute = false;
		
		protected Long doInBackground(final String... param) {
			// Guards against overlapping fetches. A task started while another is running returns
			// 1, and its onPostExecute then returns without clearing the flag, leaving that to the
			// running task.
			if (mIsRunningDoNendGetParamTask) {
				return 1L;
			}
			mIsRunningDoNendGetParamTask = true;
			isExecute = false;
			
			if (!NendHelper.isNetwork(mAppContext)) {
				NendLog.d(NendConstants.LOG_TAG, "network was not ready.");
				// Returns 0 with isExecute false, which onPostExecute turns into a retry rather
				// than a silent skip.
				return 0L;
			}
			if (!mNendAdParams.getParams()) {
				/** no exists ad */
				NendLog.d(NendConstants.LOG_TAG, "illegal paramator.");
				return 0L;
			}
			isExecute = true;
			return 0L;
		}

		protected void onPostExecute(final Long result) {
			super.onPostExecute(result);
			if (result > 0) {
				return;
			}
			if (isExecute) {
				new DoNendGetAdTaskAsync().execute("Nend");
				// do update ctrl in DoNendGetAdTaskAsync
			} else {
				// retry
				postNendRunnable(NendConstants.NETWORK_RETRY);
			}
			// Cleared only after the follow-up task or the retry has been queued.
			mIsRunningDoNendGetParamTask = false;
		}
	}

	/**
	 * the class of AsyncTask
	 * 
	 * <pre>
	 *    View type
	 * 1: advertisement view
	 * 2: webview 
	 * 
	 *    Reload msec
	 * 
	 *    Ad Elements
	 * 1: banner
	 * 2: text 
	 * </pre>
	 */
	class DoNendGetAdTaskAsync extends AsyncTask<String, Integer, Long> {
		
		/**
		 * Returns 0 when the ad can be shown and 1 when it must be retried. Banner and text images
		 * are downloaded here, off the main thread.
		 */
		protected Long doInBackground(final String... param) {
			
			if (!mNendAdParams.validate()) {
				NendLog.d(NendConstants.LOG_TAG, "illegal values.");
				return 1L;
			}
			
			if (mNendAdParams.mViewType == NendConstants.VIEW_TYPE_WEBVIEW) {
				// A web view ad needs only its URL; the page itself loads later, in
				// ViewTypeWebView.
				return mNendAdParams.validateWebView() ? 0L : 1L;
			} else if (mNendAdParams.mType == NendConstants.TYPE_BANNER) {
				if (!mNendAdParams.validateBanner() || !mNendAdParams.getBannerAd(mContext)) {
					return 1L;
				}
			} else if (mNendAdParams.mType == NendConstants.TYPE_TEXT) {
				// getTextAd runs validateText itself, so this branch needs no separate check.
				if (!mNendAdParams.getTextAd(mContext)) {
					return 1L;
				}
			}

			// An ad view whose type is neither banner nor text also returns 0, and onPostExecute
			// then shows nothing and queues no further fetch.
			return 0L;
		}

		protected void onPostExecute(final Long result) {
			super.onPostExecute(result);
			if (result > 0) {
				// no ad to show: retry
				postNendRunnable(NendConstants.NETWORK_RETRY);
				return;
			}
			/**
			    2 : webview
			 */
			if (mNendAdParams.mViewType == NendConstants.VIEW_TYPE_WEBVIEW) {
				// No reload is queued for a web view ad; later run calls only pause or resume its
				// timers.
				ViewTypeWebView();
			/** 
			      Banner・Text
			 */
			} else if (mNendAdParams.mType == NendConstants.TYPE_BANNER
					|| mNendAdParams.mType == NendConstants.TYPE_TEXT) {
				// After the views change, the next fetch is queued after mReload ms, for example
				// 60000 for a reply of 60.
				FlipView();
				/**
				   Reload ctrl
				 */
				postNendRunnable(mNendAdParams.mReload);
			}
		}
	}
	
	/**
	 * Used for the device parameters and the permission and network checks. mContext, the context
	 * the view was built with, creates the child views and starts the click activity.
	 */
	private final Context mAppContext;
	
	private final Context mContext;
	
	/**
	 * Created when the view is constructed, so posted fetches run on that thread.
	 */
	private Handler mNendHandler = new Handler();
	
	private NendRunnable mNendRunnable = new NendRunnable();
	
	/**
	 * One instance for the lifetime of the view; each fetch overwrites its fields in place.
	 */
	private NendAdParams mNendAdParams = new NendAdParams();
	
	private WebView mWebViewAd = null;
	
	/**
	 * Shared by every DoNendGetParamTaskAsync started from this view, so that at most one fetch is
	 * in progress at a time.
	 */
	private boolean mIsRunningDoNendGetParamTask = false;
	
	/**
	 * Constructor
	 *
	 * @param context Context
	 */
	public NendAdView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Constructor
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public NendAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle int
	 */
	public NendAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The static device values are refreshed on every construction, so the most recently built
		// view sets the values that all views share.
		mAppContext = context.getApplicationContext();
		mContext = context;

		// check build constant
		NendDeviceParams.init(mAppContext);

		// check permission
		if (NendHelper.isPermission(mAppContext) > 0) {
			// With a permission missing the layout attributes are not read, so the key and spot
			// stay unset.
			return;
		}
		// get constant parameter
		mNendAdParams.init(attrs);
	}
	
	/**
	 * OnClick listener for clicking ad.
	 *
	 * @param view OnClick View
	 */
	public void onClick(View view) {
		// Opens the click URL of the current ad through ACTION_VIEW. The same listener serves
		// banner and text ads.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mNendAdParams.mClickUrl));
		mContext.startActivity(intent);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Treats the view as shown and focused on attach, until the window callbacks report
		// otherwise.
		mNendAdParams.mVisibility = View.VISIBLE;
		mNendAdParams.mHasWindowFocus = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		NendLog.d(NendConstants.LOG_TAG, "onDetachedFromWindow");
		// Cancels the pending fetch or reload. Tasks already running still finish, but their
		// postNendRunnable calls find no window token and post nothing.
		mNendHandler.removeCallbacks(mNendRunnable);

		if (mWebViewAd != null) {
			mWebViewAd.destroy();
			mWebViewAd = null;
		}

		super.onDetachedFromWindow();
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		NendLog.d(NendConstants.LOG_TAG, "onWindowVisibilityChanged " + visibility);

		mNendAdParams.mVisibility = visibility;
		run();
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		NendLog.d(NendConstants.LOG_TAG, "onWindowFocusChanged " + hasWindowFocus);

		mNendAdParams.mHasWindowFocus = hasWindowFocus;
		try {
			run();
		} catch (Exception e) {
		}
	}

	/**
	 * Decides what a visibility or focus change means for the current ad type. Before any ad
	 * exists, becoming visible and focused starts a fetch at once. For a banner or text ad it
	 * restarts the reload countdown, or cancels it while hidden. For example, with mReload at
	 * 60000, regaining focus 50 s after a reload moves the next reload to 60 s after that moment.
	 */
	private void run() {
		switch (mNendAdParams.mViewType) {
			case NendConstants.VIEW_TYPE_NONE:
				if (mNendAdParams.mVisibility == View.VISIBLE
						&& mNendAdParams.mHasWindowFocus) {
					/** get params asap */
					postNendRunnable(0);
				}
				break;
			case NendConstants.VIEW_TYPE_ADVIEW:
				if (mNendAdParams.mVisibility == View.VISIBLE
						&& mNendAdParams.mHasWindowFocus) {
					postNendRunnable(mNendAdParams.mReload);
				} else {
					mNendHandler.removeCallbacks(mNendRunnable);
				}
				// falls through to the web view timer handling
			case NendConstants.VIEW_TYPE_WEBVIEW:
				// pauseTimers and resumeTimers act on every WebView in the process, not just this
				// one.
				if (mWebViewAd != null) {
					if (mNendAdParams.mVisibility == View.VISIBLE
							&& mNendAdParams.mHasWindowFocus) {
						mWebViewAd.resumeTimers();
					} else {
						mWebViewAd.pauseTimers();
					}
				}
				break;	
		}
	}

	/**
	 * Puts the next fetch in place of a pending one, while the view is attached.
	 */
	private void postNendRunnable(long delayMillis) {
		// Removing first keeps at most one fetch pending, so a later call replaces the earlier
		// delay instead of adding a second timer.
		mNendHandler.removeCallbacks(mNendRunnable);
		// Without a window token the view is detached and nothing is posted; run is called again
		// from the window callbacks once the view is shown.
		if (getWindowToken() != null) {
			mNendHandler.postDelayed(mNendRunnable, delayMillis);
		}
	}

	/**
	 * Loads the ad URL in a new web view sized like the other ads, then calls run so the web
	 * view's timers follow the current visibility and focus.
	 */
	private boolean ViewTypeWebView() {
		mWebViewAd = new WebView(mContext);
		mWebViewAd.getSettings().setJavaScriptEnabled(true);
		mWebViewAd.loadUrl(mNendAdParams.mUrl);
		removeAllViews();
		// Sizes are converted from dp to pixels with the scaled density: a width of 320 at density
		// 1.5 gives 480 px.
		addView(mWebViewAd,
				new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
						(int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));
		run();

		/** ad exists */
		return true;
	}

	/**
	 * Replaces the displayed children with the views built by the second task. It must run on the
	 * main thread, which is why it is called from onPostExecute.
	 */
	private void FlipView() {
		switch (mNendAdParams.mType) {
		case NendConstants.TYPE_BANNER:
	        mNendAdParams.mImageViewImageAd.setOnClickListener(this);
			removeAllViews();
			addView(mNendAdParams.mImageViewImageAd,
					new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
							(int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));
			break;
		case NendConstants.TYPE_TEXT:
			mNendAdParams.mTextViewTextAd.setOnClickListener(this);
			removeAllViews();
			mNendAdParams.mTextViewTextAd.setText(mNendAdParams.mText);
			// The colour arrives without '#', so a tcol of "ffffff" becomes "#ffffff".
			mNendAdParams.mTextViewTextAd.setTextColor(Color.parseColor("#"+mNendAdParams.mTcol));
			mNendAdParams.mTextViewTextAd.setGravity(Gravity.CENTER_VERTICAL);
			mNendAdParams.mTextViewTextAd.setTextSize(12.0f);
			// A left padding equal to the ad height leaves a square space on the left for the
			// icon: a height of 50 at density 2 gives 100 px.
			mNendAdParams.mTextViewTextAd.setPadding((int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity), 0, 0, 0);
			mNendAdParams.mImageViewBcol.setScaleType(ImageView.ScaleType.FIT_XY);
			mNendAdParams.mImageViewIcon.setScaleType(ImageView.ScaleType.FIT_START);
			mNendAdParams.mImageViewIcon.setPadding((int) (5.0f * NendDeviceParams.mBuildScaledDensity), (int) (5.0f * NendDeviceParams.mBuildScaledDensity), 0, 0);
			mNendAdParams.mImageViewArrow.setScaleType(ImageView.ScaleType.FIT_END);
			mNendAdParams.mImageViewArrow.setPadding(0, (int) (8.0f * NendDeviceParams.mBuildScaledDensity), (int) (6.0f * NendDeviceParams.mBuildScaledDensity), 0);
			// Later children draw over earlier ones, so the background goes first and the arrow
			// last. All four start at the top left and differ only in height and scale type.
			addView(mNendAdParams.mImageViewBcol,
					new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
							(int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));
			addView(mNendAdParams.mTextViewTextAd,
					new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
							(int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));
			addView(mNendAdParams.mImageViewIcon,
					new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
							(int) ((mNendAdParams.mHeight - 6) * NendDeviceParams.mBuildScaledDensity)));
			// FIT_END keeps the arrow at the right edge, just as FIT_START keeps the icon at the
			// left.
			addView(mNendAdParams.mImageViewArrow,
					new LinearLayout.LayoutParams((int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
							(int) ((mNendAdParams.mHeight - 8) * NendDeviceParams.mBuildScaledDensity)));
			break;
		}
	}

}
