// Stand-in for net.http.async.handler.ResponseHandler, a thin base class over loopj
// android-async-http's AsyncHttpResponseHandler that no registry serves. Subclasses override
// onSuccess/onFailure of AsyncHttpResponseHandler directly; nothing is added here.
package net.http.async.handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

public abstract class ResponseHandler extends AsyncHttpResponseHandler {
}
