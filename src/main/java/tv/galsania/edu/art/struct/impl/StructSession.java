/*
 * Obtains an initial session id from the server and decides which session id requests carry.
 * request() marks the struct as fetching, and the async handler then sets failure or success; on
 * success the trimmed body is saved as the initial session id. getSessionId returns the user
 * session id saved at login when one exists, and otherwise falls back to this initial one.
 */
package tv.galsania.edu.art.struct.impl;

import android.util.Log;

import app.list.RequestStruct;
import app.support.ApiUrls;
import app.support.HttpHelper;
import app.support.PrefsStore;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class StructSession extends RequestStruct {
    public static final String TAG = StructSession.class.getName();
    @Override
    public String getSessionId() {
        String sessionId = PrefsStore.getInstance().getUserSessionId();
        if (sessionId != null) {
            return sessionId;
        }
        return PrefsStore.getInstance().getInitSessionId();
    }

    public void request() {
        setStatus(Status.Status_Fetching);
        HttpHelper.request(ApiUrls.getSessionUrl(), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                setStatus(Status.Status_RequestFailure);
                onRequestError();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // The body is decoded with the platform's default charset.
                String responseStr = new String(responseBody);
                // the session id comes wrapped in one character on each side
                String sessionId = responseStr.substring(1, responseStr.length() - 1);
                setStatus(Status.Status_Success);
                PrefsStore.getInstance().putInitSessionId(sessionId);
                Log.v(TAG, sessionId);
                // No bean is parsed from this reply, so the success callback receives null.
                onResultSuccess(null);

            }
        });
    }

}
