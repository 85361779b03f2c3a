/*
 * Base for every API request: it builds the URL from the subclass, sends it through HttpHelper,
 * parses the JSON reply into the subclass's bean class, and maps the reply's return code to a
 * status and a callback. request() sets Fetching, records the session and a request id, then
 * doRequest sends. The shared handler routes the answer to onResponse, which calls onGetBean
 * before the status hooks so subclasses store their bean first. A static counter numbers requests
 * across all instances, and cancel uses that number.
 */
package tv.galsania.edu.art.struct.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import app.list.RequestStruct;
import app.support.AppLog;
import app.support.HttpHelper;
import app.support.PrefsStore;

import org.apache.http.Header;

/**
 * 请求基类
 */
public abstract class StructBase extends RequestStruct {
    /**
     * Shared Gson instance; serializeNulls only changes output, so parsing through fromJson is
     * unaffected.
     */
    public static Gson parser;
    public static final String TAG = StructBase.class.getName();
    /**
     * Counter shared by all requests; each request() takes the next value, so the first request
     * ever gets id 1.
     */
    public static int mAutoIncrement;
    static {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        parser = builder.create();
    }
    public static class ResponseBean{
        public String returnCode;
        public String returnMsg;
    }
    public String mLastSession;
    /**
     * Id of this instance's latest call, 0 until request() runs; cancel passes it to HttpHelper.
     */
    public int mRequestId;

    public StructBase(){
        mRequestId = 0;
    }

    public AsyncHttpResponseHandler mResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The body is decoded with the platform default charset.
            StructBase.this.onResponse(new String(responseBody));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            StructBase.this.setStatus(RequestStruct.Status.Status_RequestFailure);
            StructBase.this.onRequestError();
        }
    };

    private void onResponse(String response) {
        AppLog.verbose(TAG, response);
        // Drops anything before the first brace, so abc{"returnCode":"0000"} parses as the object;
        // with no brace the whole text is parsed.
        int start = response.indexOf('{');
        if (start != -1) {
            response = response.substring(start);
        }
        // Turns each backslash, backslash, slash sequence into a plain slash before parsing.
        response = response.replace("\\\\/", "/");
        try {
            ResponseBean bean = parseJson(response);
            onGetBean(bean);
            // "0000" is success and the four codes below count as empty. Any other code is a
            // result error, and "-1014" also clears the stored session id.
            if ("0000".equals(bean.returnCode)) {
                onResponseSuccess(bean);
                setStatus(RequestStruct.Status.Status_Success);
                // Exceptions from onResultSuccess are only printed and never reach the parse-error
                // path. An exception from any other hook inside the try does reach it and is
                // reported as a parse error.
                try {
                    onResultSuccess(bean.returnMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("-601".equals(bean.returnCode)
                    || "-3006".equals(bean.returnCode)
                    || "-3102".equals(bean.returnCode)
                    || "-3505".equals(bean.returnCode)) {
                setStatus(RequestStruct.Status.Status_Empty);
                onResultEmpty(bean.returnMsg);
            } else{
                setStatus(RequestStruct.Status.Status_ResultError);
                onResultError(bean.returnMsg);
                if ("-1014".equals(bean.returnCode)) {
                    PrefsStore.getInstance().clearSessionId();
                }
            }

        } catch (Exception e) {
            AppLog.error(TAG,"parse error: "+e.getMessage());
            setStatus(RequestStruct.Status.Status_ResultError);
            onParseError();
        }
    }

    private ResponseBean parseJson(String jsonStr) {
        AppLog.info("json",jsonStr);
        // The cast holds only while getBeanClass returns ResponseBean or a subclass; otherwise the
        // ClassCastException lands in onResponse's catch.
        return (ResponseBean) parser.fromJson(jsonStr,getBeanClass());
    }

    public void onGetBean(ResponseBean bean){}
    public void onResponseSuccess(ResponseBean bean){}

    public abstract String getRequestUrl();

    /**
     * Subclasses put their arguments in the URL, so the default sends no params.
     */
    public RequestParams getParams() {
        return null;
    }

    public Class<?> getBeanClass() {
        return ResponseBean.class;
    }

    @Override
    public boolean isLazy() {
        // True when the session is non-null, differs from the one the last request used, and
        // nothing is fetching; in every other case the parent decides.
        if (getSessionId() == null || getSessionId().equals(mLastSession)|| isFetching()){
            return super.isLazy();
        }else {
            return true;
        }
    }

    public void request() {
        // A second call while a reply is pending does nothing.
        if (getStatus() == RequestStruct.Status.Status_Fetching) {
            return;
        }
        setStatus(RequestStruct.Status.Status_Fetching);
        mLastSession = getSessionId();
        mRequestId = ++mAutoIncrement;
        doRequest(mResponseHandler, mRequestId);
    }

    public void doRequest(AsyncHttpResponseHandler handler, int id) {
        HttpHelper.requestWithParams(getRequestUrl(), getParams(), handler, id);
    }

    @Override
    public void reset() {
        // Cancels an in-flight call before the parent reset runs.
        cancel();
        super.reset();
    }

    public void cancel(){
        if (isFetching()){
            HttpHelper.cancel(mRequestId);
        }
    }
}
