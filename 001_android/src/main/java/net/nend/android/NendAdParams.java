/*
 * Holds one ad slot's settings and the latest ad fetched for it, and turns that ad into views.
 * init reads the key, spot and width from layout attributes. getParams then sends those, together
 * with the static device values in NendDeviceParams, to the ad server and overwrites every ad
 * field from the JSON reply. The validate methods decide which branch is usable, and getBannerAd
 * or getTextAd downloads images into new views that NendAdView lays out. All fields are public and
 * shared with NendAdView, which also reads and writes the view type, visibility and focus
 * directly.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Ad parameters.
 * 
 * 広告パラメータクラスです。
 *
 */
public final class NendAdParams
{

	/**
	 * View type.
	 * 
	 * 表示タイプ：「VIEW_TYPE_NONE (-1)」：初期値、「VIEW_TYPE_ADVIEW (1)」：広告表示、「VIEW_TYPE_WEBVIEW (2)」：リダイレクト広告が設定されている。
	 * 
	 * @see NendConstants
	 */
	public int mViewType = NendConstants.VIEW_TYPE_NONE;
	
	/**
	 * Reload time.
	 * 
	 * second(ミリ秒時間に変換済み)
	 */
	public int mReload = 0;
	
	/**
	 * Click action type.
	 * 
	 * クリックタイプ：「CLICK_TYPE_BROWSER (1)」：標準ブラウザで開く、「CLICK_TYPE_APPBROWSER (2)」：アプリ内ブラウザで開く(未実装)
	 *  
	 * @see NendConstants
	 */
	public int mClickType = 0;
	
	/**
	 * URL [Web View format]
	 * 
	 * http:// で始まる 広告枠内に設置するタグのHTML
	 */
	public String mUrl;
	
	/**
	 * Image ad type.
	 * 
	 * 広告タイプ：「TYPE_BANNER (1)」：バナー、「TYPE_TEXT (2)」：テキスト
	 *  
	 * @see NendConstants
	 */
	public int mType = 0;
	
	/**
	 * Image ad url.
	 * 
	 * 画像広告バナー配信用のURL
	 */
	public String mImageUrl;
	
	/**
	 * Text ad text.
	 * 
	 * テキスト広告 テキスト
	 */
	public String mText;
	
	/**
	 * Text ad icon url.
	 * 
	 * テキスト広告 アイコンURL
	 */
	public String mIconUrl;
	
	/**
	 * Text ad arrow url.
	 * 
	 * テキスト広告 アローURL
	 */
	public String mArrowUrl;
	
	/**
	 * Text ad text color.
	 * 
	 * テキスト広告 文字色
	 */
	public String mTcol;
	
	/**
	 * Text ad background color image url.
	 * 
	 * テキスト広告 背景色画像URL
	 */
	public String mBcolUrl;
	
	/**
	 * Text ad/Image ad click action url.
	 * 
	 * テキスト広告・イメージ広告　共通クリック時の遷移先URL
	 */
	public String mClickUrl;
	
	/**
	 * Ad view width.
	 * 
	 * 広告の横幅
	 */
	public int mWidth = NendConstants.ADWIDTH;
	
	/**
	 * Ad view height.
	 * 
	 * 広告の縦幅
	 */
	public int mHeight = NendConstants.ADHEIGHT;
	
	/**
	 * 広告表示フラグ
	 */
	public int mVisibility = View.INVISIBLE;

	/**
	 * 広告フォーカス
	 */
	public boolean mHasWindowFocus = false;
	
	/**
	 * API KEY
	 */	
	public String mApiKey = null;
	
	/**
	 * SPOT ID
	 */
	public int mSpotId = 0;
	
	/**
	 * Built by getBannerAd on each fetch and placed into the layout by NendAdView.FlipView; null
	 * until the first banner loads.
	 */
	public ImageView mImageViewImageAd;
	
	/**
	 * Like the three image views below, created fresh by getTextAd for each text ad, so the views
	 * of the previous ad are replaced rather than reused.
	 */
	public TextView mTextViewTextAd;
	
	public ImageView mImageViewIcon;
	
	public ImageView mImageViewArrow;
	
	public ImageView mImageViewBcol;
	
	/**
	 * Each early return leaves the remaining fields at their defaults: a missing key stops before
	 * the spot is read, and a zero spot stops before the width is read. A null attrs, as passed by
	 * the one-argument NendAdView constructor, changes nothing.
	 */
	public void init(AttributeSet attrs) {
		if (attrs != null) {
			mApiKey = attrs.getAttributeValue(null, NendConstants.APIKEY);
			if (mApiKey == null) {
				NendLog.e(NendConstants.LOG_TAG, "api key is null.");
				return;
			}
			String spotid = attrs.getAttributeValue(null, NendConstants.SPOTID);
			if (spotid == null) {
				NendLog.e(NendConstants.LOG_TAG, "spotid is null.");
				return;
			}
			try {
				// A non-numeric spot such as "abc" becomes 0 here and is then rejected as zero
				// below.
				mSpotId = Integer.parseInt(spotid);
			} catch (NumberFormatException e) {
				mSpotId = 0;
			}
			if (mSpotId == 0) {
				NendLog.e(NendConstants.LOG_TAG, "spotid is zero.");
				return;
			}
			String adwidth = attrs.getAttributeValue(null, "NendAdWidth");
			if (adwidth != null) {
				// The width is in density-independent units; NendAdView multiplies it by the
				// scaled density when it sizes views.
				mWidth = Integer.parseInt(adwidth);
			}
		}
	}
	
	/**
	 * Checks only the fields every ad shares; the type-specific checks run afterwards in
	 * NendAdView. The checks are counted rather than returned early, so any single failure gives
	 * false.
	 */
	public boolean validate() {
		int error = 0;
		if (mViewType != NendConstants.VIEW_TYPE_ADVIEW
				&& mViewType != NendConstants.VIEW_TYPE_WEBVIEW) {
			/** view type check */
			error++;
		}
		// A reply without "reload" leaves 0 here, which fails, so every accepted ad has a positive
		// refresh delay.
		if (mReload <= 0) {
			/** reload check */
			error++;
		}
		if (mClickType != NendConstants.CLICK_TYPE_BROWSER) {
			/** click type check */
			error++;
		}

		return (error > 0) ? false : true;
	};
	
	/**
	 * Used only on the web view branch, where the URL is the only content needed.
	 */
	public boolean validateWebView() {
		int error = 0;
		if (mUrl == null) {
			/** url check */
			error++;
		}

		return (error > 0) ? false : true;
	};
	
	/**
	 * Also called from getTextAd, so a text ad is rejected before any views are built if any one
	 * of its six strings is missing.
	 */
	public boolean validateText() {
		int error = 0;
		if (mType != NendConstants.TYPE_TEXT) {
			/** type check */
			error++;
		}
		if (mText == null) {
			/** text check */
			error++;
		}
		if (mIconUrl == null) {
			/** iconUrl check */
			error++;
		}
		if (mArrowUrl == null) {
			/** arrowUrl check */
			error++;
		}
		if (mTcol == null) {
			/** tcol check */
			error++;
		}
		if (mBcolUrl == null) {
			/** bcolUrl check */
			error++;
		}
		if (mClickUrl == null) {
			/** clickUrl check */
			error++;
		}

		return (error > 0) ? false : true;
	};
	
	/**
	 * Paired with getBannerAd in NendAdView; the image URL and the click URL must both be present.
	 */
	public boolean validateBanner() {
		int error = 0;
		if (mType != NendConstants.TYPE_BANNER) {
			/** type check */
			error++;
		}
		if (mImageUrl == null) {
			/** imageUrl check */
			error++;
		}
		if (mClickUrl == null) {
			/** clickUrl check */
			error++;
		}

		return (error > 0) ? false : true;
	};

	/**
	 * Returns true only when the reply was read and parsed. It says nothing about whether the ad
	 * is complete, which the validate methods check next. It blocks on the network, so it runs on
	 * a background thread.
	 */
	public boolean getParams() {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(NendDeviceParams.mAdScheme);
		uriBuilder.authority(NendDeviceParams.mAdAuthority);
		uriBuilder.path(NendDeviceParams.mAdPath);
		uriBuilder.appendQueryParameter("apikey", mApiKey);
		uriBuilder.appendQueryParameter("spot", Integer.toString(mSpotId));
		uriBuilder
				.appendQueryParameter("uid", NendDeviceParams.mBuildAndroidId);
		uriBuilder.appendQueryParameter("os", NendDeviceParams.mOs);
		uriBuilder.appendQueryParameter("version",
				NendDeviceParams.mBuildVersionRelease);
		uriBuilder.appendQueryParameter("model", NendDeviceParams.mBuildModel);
		uriBuilder
				.appendQueryParameter("device", NendDeviceParams.mBuildDevice);
		uriBuilder.appendQueryParameter("localize",
				NendDeviceParams.mBuildLocalize);
		uriBuilder.appendQueryParameter("sdkver", NendConstants.VERSION);

		// getRequest returns null on a non-200 status or an I/O error; converting that null to a
		// string then fails, and the catch reports no ad.
		HttpEntity entity = NendHelper.getRequest(uriBuilder.toString());

		String source = null;
		try {
			source = EntityUtils.toString(entity);
			// The whole body is URL-decoded before parsing, so percent-encoded JSON is accepted.
			String decodedSource = URLDecoder.decode(source, "UTF-8");
			JSONObject adJson = new JSONObject(decodedSource);
			// Every field is overwritten, so values from the previous ad never carry into this
			// one, and missing or JSON-null keys become 0 or null. A null view type becomes 0,
			// which validate rejects.
			mViewType = adJson.isNull("view_type") ? 0 : adJson
					.getInt("view_type");
			// The multiplication applies only to a value that is present: "reload": 60 gives 60 *
			// 1000 = 60000 ms.
			mReload = adJson.isNull("reload") ? 0 : adJson.getInt("reload")
					* (int) DateUtils.SECOND_IN_MILLIS;
			mClickType = adJson.isNull("click_type") ? 0 : adJson
					.getInt("click_type");
			mUrl = adJson.isNull("url") ? null : adJson.getString("url");
			mType = adJson.isNull("type") ? 0 : adJson.getInt("type");
			mImageUrl = adJson.isNull("image_url") ? null : adJson
					.getString("image_url");
			mText = adJson.isNull("text") ? null : adJson.getString("text");
			mIconUrl = adJson.isNull("icon_url") ? null : adJson
					.getString("icon_url");
			mArrowUrl = adJson.isNull("arrow_url") ? null : adJson
					.getString("arrow_url");
			mTcol = adJson.isNull("tcol") ? null : adJson.getString("tcol");
			mBcolUrl = adJson.isNull("bcol_url") ? null : adJson
					.getString("bcol_url");
			mClickUrl = adJson.isNull("click_url") ? null : adJson
					.getString("click_url");
		} catch (Exception e) {
			// Logs the raw body when there is one; it is null if reading the entity itself failed.
			NendLog.e(NendConstants.LOG_TAG, source);
			NendLog.e(NendConstants.LOG_TAG, e.getMessage(), e);
			// no ad send
			return false;
		}

		/** ad exists */
		return true;
	}
	
	/**
	 * Runs validateText first. The four new views are then filled in by NendAdView.FlipView, which
	 * sets the text, colour and layout.
	 */
	public boolean getTextAd(Context context) {
		if (!validateText()) {
			NendLog.d(NendConstants.LOG_TAG, "illegal text paramator.");
			return false;
		}
		mTextViewTextAd = new TextView(context);
		mImageViewIcon = new ImageView(context);
		mImageViewArrow = new ImageView(context);
		mImageViewBcol = new ImageView(context);
		// loadImage blocks on the network, so this must run off the main thread, as it does in
		// NendAdView.
		loadImage(mImageViewIcon, mIconUrl);
		loadImage(mImageViewArrow, mArrowUrl);
		loadImage(mImageViewBcol, mBcolUrl);

		return true;
	}
	
	public boolean getBannerAd(Context context) {
        mImageViewImageAd = new ImageView(context);
        // FIT_XY stretches the image to the view bounds, which FlipView sets from mWidth and
        // mHeight.
        mImageViewImageAd.setScaleType(ImageView.ScaleType.FIT_XY);
		// False on a connection or download error, which makes NendAdView schedule a retry.
		if (!loadImage(mImageViewImageAd, mImageUrl)) {
			return false;
		}

		return true;
	}

	/**
	 * Downloads the image at the given URL and sets it on the view.
	 */
	private boolean loadImage(ImageView imageView, String stringUrl) {
		try {
			// The URL is parsed and rebuilt through Uri.Builder, so path() and query() re-encode
			// the path and query before the request, while the authority is kept as it came.
			URL url = new URL(stringUrl);
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme(url.getProtocol());
			uriBuilder.encodedAuthority(url.getAuthority());
			uriBuilder.path(url.getPath());
			uriBuilder.query(url.getQuery());
			InputStream is = (InputStream) new URL(uriBuilder.toString())
					.getContent();
			Drawable drawable = Drawable.createFromStream(is, "");
			is.close();
			// createFromStream gives null when the bytes cannot be decoded; the view is then left
			// without an image, yet the method still returns true.
			if (drawable != null) {
				imageView.setImageDrawable(drawable);
			}
		} catch (Exception e) {
			NendLog.d(NendConstants.LOG_TAG, "illegal image ["+stringUrl+"].", e);
			return false;
		}

		return true;
	}

}
