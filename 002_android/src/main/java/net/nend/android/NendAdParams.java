/*
 * Holds one ad slot's settings and the last ad server reply, and does the network work behind a
 * fetch. init reads the api key, spot id and width from layout attributes. getParams builds the
 * request URL from those plus NendDeviceParams values and parses the JSON reply into the public
 * fields. validate, then validateBanner or validateWebView, check those fields, and getBannerAd
 * downloads the image into a fresh ImageView. NendAdView owns one instance, writes mVisibility and
 * mHasWindowFocus into it and reads the parsed fields to decide what to show and when to fetch
 * again.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class NendAdParams {

    public int mViewType = NendConstants.VIEW_TYPE_NONE;
    /**
     * Reload interval in milliseconds once getParams has converted the server's seconds; validate
     * rejects zero or negative values.
     */
    public int mReload = 0;
    public int mClickType = 0;
    public String mUrl;
    public String mImageUrl;
    public String mClickUrl;
    public int mStatusCode = 0;
    public int mWidth = NendConstants.ADWIDTH;
    public int mHeight = 50;
    /**
     * Starts invisible and unfocused so NendAdView does not begin fetching until the window
     * reports it as visible and focused.
     */
    public int mVisibility = View.INVISIBLE;
    public boolean mHasWindowFocus = false;
    public String mApiKey = null;
    public int mSpotId = 0;
    
    public ImageView mImageViewImageAd;
    
    /**
     * These are instance fields, but they are final with constant initializers, so they are
     * constant variables and can serve as the case labels in validate.
     */
    public final int STATUSCODE_SUCCESS = 200;
    public final int STATUSCODE_INVALIDPARAM = 300;
    public final int STATUSCODE_NOTFOUND = 400;
    public final int STATUSCODE_OUTOFSTOCK = 501;

	/**
	 * A null attrs leaves every field unset. Each required attribute that is missing or bad logs
	 * and returns at once, leaving the later fields at their defaults. Attributes are looked up
	 * with a null namespace, so they match by bare name.
	 */
	public void init(AttributeSet attrs){
		if(attrs != null){
			mApiKey = attrs.getAttributeValue(null, "NendApiKey");
			if(mApiKey ==null){
				NendLog.errorMessage(110);
				return;
			}
			final String spotid = attrs.getAttributeValue(null, "NendSpotId");
			if(spotid ==null){
				NendLog.errorMessage(120);
				return;
			}
			// A non-numeric spot id such as "abc" falls to 0 here and is then rejected by the zero
			// check below, together with a literal 0.
			try {
				mSpotId = Integer.parseInt(spotid);
			} catch (NumberFormatException e) {
				mSpotId = 0;
			}
			if(mSpotId ==0){
				NendLog.errorMessage(120, String.format("spotid=%s", spotid));
				return;
			}
			// Width is optional; without the attribute the default mWidth stays.
			final String adwidth = attrs.getAttributeValue(null, "NendAdWidth");
			if(adwidth !=null){
				mWidth = Integer.parseInt(adwidth);
			}
		}
	}
	
    /**
     * Only a 200 status with a known view type, a positive reload and the browser click type
     * passes. Any other status fails after logging a code picked by the switch. For example, a
     * reply without a statuscode key leaves 0 and takes the default branch, and a 501 logs 430 and
     * returns false.
     */
    public boolean validate() {
        int error = 0;
        if (mStatusCode == STATUSCODE_SUCCESS) {
            // view driver
            if (mViewType != NendConstants.VIEW_TYPE_ADVIEW && mViewType != NendConstants.VIEW_TYPE_WEBVIEW) {
                NendLog.errorMessage(510, "validate illegal view");
                error++;
            }
            if (mReload <= 0) {
                NendLog.errorMessage(510, "validate illegal reload");
                error++;
            }
            if (mClickType != NendConstants.CLICK_TYPE_BROWSER) {
                NendLog.errorMessage(510, "validate illegal click_type");
                error++;
            }
        } else {
            // ad server error
            switch (mStatusCode) {
            case STATUSCODE_INVALIDPARAM:
                NendLog.errorMessage(410, String.format("statuscode=%d", mStatusCode));
                break;
            case STATUSCODE_NOTFOUND:
                NendLog.errorMessage(420, String.format("statuscode=%d", mStatusCode));
                break;
            case STATUSCODE_OUTOFSTOCK:
                NendLog.errorMessage(430, String.format("statuscode=%d", mStatusCode));
                break;
            default:
                NendLog.errorMessage(400, String.format("statuscode=%d", mStatusCode));
                break;
            }
            error++;
        }
        if (error > 0) {
            return false;
        }
        return true;
    }
    
    /**
     * A web ad needs only the page URL.
     */
    public boolean validateWebView() {
        int error = 0;
        if (mUrl == null) {
            NendLog.d("nend SDK", "validate illegal url");
            error++;
        }
        if (error > 0) {
            return false;
        }
        return true;
    }
    
    /**
     * An image banner needs both the image to load and the URL that NendAdView.onClick opens.
     */
    public boolean validateBanner() {
        int error = 0;
        if (mImageUrl == null) {
            NendLog.d("nend SDK", "validate illegal image url");
            error++;
        }
        if (mClickUrl == null) {
            NendLog.d("nend SDK", "validate illegal click url");
            error++;
        }
        if (error > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns true once the reply is parsed. An empty body, a failed request or bad JSON returns
     * false. A failure partway through the assignments leaves the fields set so far updated.
     */
    public boolean getParams() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(NendDeviceParams.mAdScheme);
        uriBuilder.authority(NendDeviceParams.mAdAuthority);
        uriBuilder.path(NendDeviceParams.mAdPath);
        // appendQueryParameter encodes each value, so the key and the device strings need no
        // escaping here.
        uriBuilder.appendQueryParameter("apikey", mApiKey);
        uriBuilder.appendQueryParameter("spot", Integer.toString(mSpotId));
        uriBuilder.appendQueryParameter("uid", NendDeviceParams.mBuildUuidHash);
        uriBuilder.appendQueryParameter("os", NendDeviceParams.mOs);
        uriBuilder.appendQueryParameter("version", NendDeviceParams.mBuildVersionRelease);
        uriBuilder.appendQueryParameter("model", NendDeviceParams.mBuildModel);
        uriBuilder.appendQueryParameter("device", NendDeviceParams.mBuildDevice);
        uriBuilder.appendQueryParameter("localize", NendDeviceParams.mBuildLocalize);
        uriBuilder.appendQueryParameter("sdkver", "1.2.0");
        String source = null;
        try {
            final HttpEntity entity = NendHelper.getRequest(uriBuilder.toString());
            source = EntityUtils.toString(entity);
            if(source.length() ==0){
                NendLog.v("nend SDK", "Source zero");
            	return false;
            }
            // The body is treated as percent-encoded and decoded as UTF-8 before parsing, so any
            // raw '+' in it becomes a space.
            final String decode_source = URLDecoder.decode(source, "UTF-8");
	        JSONObject adJson = new JSONObject(decode_source);
	        // Absent or null keys default to 0 or null rather than throwing, so a reply without
	        // statuscode still parses and is then failed by validate.
	        mViewType = adJson.isNull("view_type") ? 0 : adJson.getInt("view_type");
	        // The server gives seconds; for example, a reload of 60 becomes 60000 ms for
	        // Handler.postDelayed.
	        mReload = adJson.isNull("reload") ? 0 : adJson.getInt("reload") * 1000;
	        mClickType = adJson.isNull("click_type") ? 0 : adJson.getInt("click_type");
	        mUrl = adJson.isNull("url") ? null : adJson.getString("url");
	        mImageUrl = adJson.isNull("image_url") ? null : adJson.getString("image_url");
	        mClickUrl = adJson.isNull("click_url") ? null : adJson.getString("click_url");
	        mStatusCode = adJson.isNull("statuscode") ? 0 : adJson.getInt("statuscode");
	        return true;
        }
        catch (Exception e) {
            // source is still null here if the request itself threw.
            NendLog.e("nend SDK", "Source [" + source + "]");
            NendLog.e("nend SDK", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Builds a new ImageView on every call; FIT_XY stretches the bitmap to whatever size
     * NendAdView lays the view out at.
     */
    public boolean getBannerAd(Context ctx){
    	mImageViewImageAd = new ImageView(ctx);
    	mImageViewImageAd.setScaleType(ImageView.ScaleType.FIT_XY);
    	if(loadImage(mImageViewImageAd, mImageUrl) ==false){
    		return false;
    	}
    	return true;
    }
    
    /**
     * Reparses the URL and rebuilds it through Uri.Builder, which keeps the authority as given but
     * encodes the path and query. It then opens the result with URL.getContent and decodes the
     * stream into the view. Any exception returns false, while a null stream returns true with no
     * bitmap set.
     */
    private boolean loadImage(ImageView imageview, String string_url) {
        NendLog.d("nend SDK", "start, loadImage.");
        try {
            InputStream is;
            try {
                URL url = new URL(string_url);
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(url.getProtocol());
                uriBuilder.encodedAuthority(url.getAuthority());
                uriBuilder.path(url.getPath());
                uriBuilder.query(url.getQuery());
                
                is = (InputStream) (new URL(uriBuilder.toString())).getContent();
                if(is !=null){
                	imageview.setImageBitmap(BitmapFactory.decodeStream(is));
                	is.close();
                }            
            }
            catch (Exception e) {
                NendLog.d("nend SDK", "illegal image [" + string_url + "].", e);
                return false;
            }
        }
        catch (Exception e) {
            NendLog.e(this.getClass().toString(), e.getMessage(), e);
            return false;
        }finally {
            NendLog.d("nend SDK", "finish, loadImage.");
        }
        return true;
    }
}
