/*
 * Fetches a URL as raw text rather than a parsed bean, so it calls HttpHelper itself and sets the
 * request status by hand. The cleaned URL is left in mUrl and onResultSuccess gets null, so
 * callers read mUrl after success.
 */
package tv.galsania.edu.art.struct.impl;

import android.util.Log;

import app.list.RequestStruct;
import app.support.ApiUrls;
import app.support.HttpHelper;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class StructLoginWeixin extends RequestStruct {

    public static String TAG = StructLoginWeixin.class.getName();

    public String mUrl;

    public void request() {
        setStatus(Status.Status_Fetching);
        HttpHelper.request(ApiUrls.weixinLoginUrl(getSessionId()), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                setStatus(Status.Status_RequestFailure);
                onRequestError();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                mUrl = new String(bytes);
                Log.v(TAG, mUrl);
                // strip the surrounding quotes of a JSON string
                if (mUrl.length()>1 && mUrl.charAt(0)=='\"') {
                    // Cuts the first and last character whenever the first is a quote; the length
                    // check leaves a one-character body alone.
                    mUrl = mUrl.substring(1, mUrl.length()-1);
                }
                // Turns each backslash-slash pair into a plain slash, undoing JSON escaping, so
                // a\/b becomes a/b.
                mUrl = mUrl.replaceAll("\\\\/","/");
                Log.v(TAG, mUrl);
                setStatus(Status.Status_Success);
                onResultSuccess(null);
            }
        });
    }
}
