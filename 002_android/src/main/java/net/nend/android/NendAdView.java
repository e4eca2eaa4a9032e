/*
 * Shows a banner ad that refreshes on a timer while the view is shown, focused and not paused. A
 * posted NendRunnable starts DoNendGetParamTaskAsync, which fetches ad parameters off the UI
 * thread. On success it chains into DoNendGetAdTaskAsync, which validates them and loads the
 * banner image if needed, then on the UI thread swaps in an ImageView or WebView and notifies the
 * listener. Both tasks repost the runnable only while mNendResume is RESUME: after mNetworkRetry
 * on failure, after mReload on success. run() drives that state from the window callbacks and from
 * resume and pause.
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

public final class NendAdView extends RelativeLayout implements View.OnClickListener {
	
    /**
     * The application context serves device and network queries; mContext, the context passed in,
     * builds views and starts the click activity.
     */
    private final Context mAppContext;
	private final Context mContext;

	private Handler mNendHandler = new Handler();
	private NendRunnable mNendRunnable = new NendRunnable();

	/**
	 * Shared with the background tasks, which write it in doInBackground and read it in
	 * onPostExecute.
	 */
	private NendAdParams mNendAdParams = new NendAdParams();

	private WebView mWebViewAd = null;

	private boolean mIsRunningDoNendGetParamTask = false;
	private boolean isEnabledRotation = true;

	enum NENDRESUME {
		NONE, RESUME, PAUSE
	}

	/**
	 * Stays NONE until rotation first starts. doNendResume acts only from NONE or PAUSE and
	 * doNendPAUSE only from RESUME, so repeated callbacks don't post duplicate fetches.
	 */
	private NENDRESUME mNendResume = NENDRESUME.NONE;

	/**
	 * Task result code; any larger value is a failure reason.
	 */
	private static final Long RESULT_SUCCESS = 0L;
    private NendAdListener mListener = null;

	public NendAdView(final Context context) {
		this(context, null, 0);
	}

	public NendAdView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NendAdView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		mAppContext = context.getApplicationContext();
		mContext = context;

		NendDeviceParams.init(mAppContext);
		
		// When NendHelper.isPermission returns a positive value, construction stops before the
		// attributes are read, so the api key stays null and the spot id stays 0.
		if (NendHelper.isPermission(mAppContext) > 0) {	    
		    return;
		}
		mNendAdParams.init(attrs);
	}

	public NendAdView(final Context context, final int Spotid, final String Apikey) {
		super(context, null, 0);
		mAppContext = context.getApplicationContext();
		mContext = context;

		NendDeviceParams.init(mAppContext);
		
        if (NendHelper.isPermission(mAppContext) > 0) {
            return;
        }
		// Takes the key and spot directly instead of from layout attributes; unlike init, nothing
		// here checks for a null key or a zero spot.
		mNendAdParams.mApiKey = Apikey;
		mNendAdParams.mSpotId = Spotid;
		NendLog.infoMessage("nend SDK", String.format("apiKey=%s, spotID=%d", Apikey, Spotid));
	}

	/**
	 * resume and pause only flip the flag; run() then reconciles it with visibility and focus.
	 */
	public void resume() {
		isEnabledRotation = true;
		run();
	}

	public void pause() {
		isEnabledRotation = false;
		run();
	}
	
    /**
     * Sets the listener.
     * 
     * @param listener
     *            Listener can receive notification when ad success or failure
     *            of loading banner ad.
     */
    public void setListener(NendAdListener listener) {
        mListener = listener;
    }
    
	public void removeListener() {
	    mListener = null;
	}

	/**
	 * Does nothing while no click URL has been fetched or the network is down.
	 * FLAG_ACTIVITY_NEW_TASK lets the browser start even when mContext is not an Activity.
	 */
	public void onClick(final View v) {
		if (mNendAdParams.mClickUrl == null) {
			NendLog.d("nend SDK", "click url null");
			return;
		}
		if (!NendHelper.isNetwork(mAppContext)) {
			NendLog.d("nend SDK", "network was not ready. can not jump.");
			return;
		}
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(mNendAdParams.mClickUrl));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			NendLog.d("nend SDK", "illegal click url");
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Marks the view visible and focused but does not call run(); rotation starts from the
		// visibility and focus callbacks.
		mNendAdParams.mVisibility = View.VISIBLE;
        mNendAdParams.mHasWindowFocus = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		NendLog.d("nend SDK", "onDetachedFromWindow");
		// Drops any pending fetch and frees the WebView so neither outlives the window.
		mNendHandler.removeCallbacks(mNendRunnable);
		if (mWebViewAd != null) {
			mWebViewAd.destroy();
			mWebViewAd = null;
		}
		super.onDetachedFromWindow();
	}

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        NendLog.d("nend SDK", "onWindowVisibilityChanged " + visibility);
        mNendAdParams.mVisibility = visibility;
        try{
            run();
        } catch (Exception e) {
            NendLog.e(this.getClass().toString(), e.getMessage(), e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        NendLog.d("nend SDK", "onWindowFocusChanged " + hasWindowFocus);
        mNendAdParams.mHasWindowFocus = hasWindowFocus;
        try{
            run();
        } catch (Exception e) {
            NendLog.e(this.getClass().toString(), e.getMessage(), e);        
        }
    }
    
    private void run() {
        // Rotation needs all three: not paused, window VISIBLE and focused. Losing any one of them
        // pauses it.
        if (isEnabledRotation && (mNendAdParams.mVisibility == View.VISIBLE) && mNendAdParams.mHasWindowFocus) {
            doNendResume();
        } else {
            doNendPAUSE();
        }
    }

	@SuppressLint("SetJavaScriptEnabled")
	private boolean ViewTypeWebView() {
		if (mWebViewAd != null) {
			mWebViewAd.destroy();
		}
		mWebViewAd = new WebView(mContext);
		mWebViewAd.getSettings().setJavaScriptEnabled(true);
		mWebViewAd.setBackgroundColor(Color.TRANSPARENT);
		mWebViewAd.loadUrl(mNendAdParams.mUrl);
		removeAllViews();
		addView(mWebViewAd, new LinearLayout.LayoutParams(
				(int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
				(int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));
		try{
            run();
        } catch (Exception e) {
            NendLog.e(this.getClass().toString(), e.getMessage(), e);
        }
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void doNendResume() {
		switch (mNendResume) {
		case NONE:
		case PAUSE:
			switch (mNendAdParams.mViewType) {
			case NendConstants.VIEW_TYPE_NONE:
				try {
					mNendHandler.postDelayed(mNendRunnable, 0);
				} catch (Exception e) {}
				break;
			case NendConstants.VIEW_TYPE_ADVIEW:
				try {
					mNendHandler.postDelayed(mNendRunnable,
							mNendAdParams.mReload);
				} catch (Exception e) {}
				break;
			case NendConstants.VIEW_TYPE_WEBVIEW:
				if (mWebViewAd != null) {
					mWebViewAd.getSettings().setJavaScriptEnabled(true);
					mWebViewAd.loadUrl(mNendAdParams.mUrl);
				}
				break;
			}
			NendLog.d("nend SDK", "resume rotation...");
			mNendResume = NENDRESUME.RESUME;
			break;
		}
	}

	/**
	 * For an image banner the pending fetch is removed; a web ad only has JavaScript turned off. A
	 * fetch already in flight still completes but does not repost while the state is PAUSE.
	 */
	private void doNendPAUSE() {
		switch (mNendResume) {
		case RESUME:
			switch (mNendAdParams.mViewType) {
			case NendConstants.VIEW_TYPE_ADVIEW:
				try {
					mNendHandler.removeCallbacks(mNendRunnable);
				} catch (Exception e) {}
				break;
			case NendConstants.VIEW_TYPE_WEBVIEW:
				if (mWebViewAd != null) {
					mWebViewAd.getSettings().setJavaScriptEnabled(false);
				}
				break;
			}
			NendLog.d("nend SDK", "pause rotation...");
			mNendResume = NENDRESUME.PAUSE;
			break;
		}
	}

	/**
	 * Makes the image built in the background the only child and routes its clicks to onClick; any
	 * exception is logged rather than thrown on the UI thread.
	 */
	private void FlipView() {
	    try{
		mNendAdParams.mImageViewImageAd.setOnClickListener(this);
		removeAllViews();

		addView(mNendAdParams.mImageViewImageAd, new LinearLayout.LayoutParams(
				(int) (mNendAdParams.mWidth * NendDeviceParams.mBuildScaledDensity),
				(int) (mNendAdParams.mHeight * NendDeviceParams.mBuildScaledDensity)));
	    } catch (Exception e) {
	        NendLog.e(this.getClass().toString(), e.getMessage(), e);
	    }
	}

	/**
	 * Creates a new task each time because an AsyncTask instance can be executed only once.
	 */
	private class NendRunnable implements Runnable {
		public void run() {
			try {
				new DoNendGetParamTaskAsync().execute("Nend");
			} catch (Exception e) {
				NendLog.d("nend SDK", "Async", e);
			}
		}
	}

	class DoNendGetParamTaskAsync extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... args) {
			// Codes 1 to 4 mark the step that failed and 0 means success; onPostExecute treats
			// every positive value alike except in its log line.
			if (mIsRunningDoNendGetParamTask) {
				return 1L;
			}
			
			if (!NendHelper.isNetwork(mAppContext)) {
				NendLog.d("nend SDK", "network was not ready.");
				return 2L;
			}
			try {
				if (!mNendAdParams.getParams()) {
					NendLog.d("nend SDK", "illegal paramator.");
					return 3L;
				}
			}
			catch (Exception e) {
				NendLog.e(this.getClass().toString(), e.getMessage(), e);
				return 4L;
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// A failure ends the chain here, so this is where the retry is posted; for example, a
			// code of 3 logs "param status [00003]".
			if (result > RESULT_SUCCESS) {
                NendLog.d("nend SDK", String.format("param status [%05d]", result));
				if (mNendResume == NENDRESUME.RESUME) {
					try {
						mNendHandler.removeCallbacks(mNendRunnable);
						mNendHandler.postDelayed(mNendRunnable,
								NendDeviceParams.mNetworkRetry);
					} catch (Exception e) {
						NendLog.e(this.getClass().toString(), e.getMessage(),
								e);
					}
				}
		        NendLog.infoMessage("nend SDK", "Failed To Receive Ad.");
                if (mListener != null) {
                    mListener.onFailedToReceiveAd(NendAdView.this);
                }
            } else {
			    try {
                    // On success the second task takes over and does the rescheduling.
                    new DoNendGetAdTaskAsync().execute("Nend");
                } catch (Exception e) {
                    NendLog.e(this.getClass().toString(), e.getMessage(), e);
                }
            }
		}
	}

	class DoNendGetAdTaskAsync extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... args) {
			// Runs off the UI thread; for an image banner the picture is downloaded here, so
			// onPostExecute only attaches it.
			if (!mNendAdParams.validate()) {
				NendLog.d("nend SDK", "illegal values.");
				return 1L;
			}

			switch (mNendAdParams.mViewType) {
			case NendConstants.VIEW_TYPE_ADVIEW:
				if (!mNendAdParams.validateBanner()) {
					return 2L;
				}
				mNendAdParams.getBannerAd(mContext);
				break;
			case NendConstants.VIEW_TYPE_WEBVIEW:
				if (!mNendAdParams.validateWebView()) {
					return 3L;
				}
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

			// While resumed, exactly one next fetch is queued whatever the outcome.
			// removeCallbacks first clears any pending one, then the delay is mNetworkRetry after
			// a failure or mReload after success, for example 60000 ms for a reload of 60 seconds.
			if (mNendResume == NENDRESUME.RESUME) {
				try {
					mNendHandler.removeCallbacks(mNendRunnable);
					mNendHandler.postDelayed(mNendRunnable, result > RESULT_SUCCESS
							? NendDeviceParams.mNetworkRetry : mNendAdParams.mReload);
				} catch (Exception e) {
					NendLog.e(this.getClass().toString(), e.getMessage(), e);
				}
			}
		}
	}
}
