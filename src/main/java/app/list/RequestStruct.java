/*
 * Tracks one request's lifecycle as a Status and passes each result to its listeners with a
 * ResultCode and a message. Subclasses implement request and call an onResult* method when an
 * answer is handled. Those calls change only mHasData and notify, so the status must be set
 * separately through setStatus. The is* queries read the status and mHasData directly.
 */
package app.list;

import java.util.ArrayList;
import java.util.List;

import app.support.PrefsStore;

/**
 * 请求基类: the status of one request and the listeners told of its result.
 */
public abstract class RequestStruct {

    public enum Status {
        Status_Init, Status_Fetching, Status_Success, Status_Empty, Status_ResultError, Status_RequestFailure
    }

    public enum ResultCode {
        Success, Empty, ResultError, RequestFail
    }

    public interface OnResultListener {
        void onResult(RequestStruct request, ResultCode code, String message);
    }

    /**
     * The shared message that every request reports on a network failure.
     */
    public static String sRequestFailReason;

    public Status mStatus = Status.Status_Init;
    /**
     * True once a result with data arrived, until reset or an empty answer.
     */
    public boolean mHasData;
    /**
     * Each listener appears once, since addOnResultListener skips one it already holds by equals.
     */
    public List<OnResultListener> mListeners = new ArrayList<OnResultListener>();

    public static void setRequestFailReason(String reason) {
        sRequestFailReason = reason;
    }

    public abstract void request();

    /**
     * The user session if one is stored, otherwise the one from startup.
     */
    public String getSessionId() {
        PrefsStore store = PrefsStore.getInstance();
        String sessionId = store.getUserSessionId();
        // A stored user session wins; the startup session is used only when the user one is null.
        return sessionId != null ? sessionId : store.getInitSessionId();
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Only sets the status; listeners hear of it through the onResult* calls.
     */
    public void setStatus(Status status) {
        mStatus = status;
    }

    /**
     * Never requested, or reset since.
     */
    public boolean isLazy() {
        return mStatus == Status.Status_Init;
    }

    public boolean isNew() {
        return mStatus == Status.Status_Success;
    }

    public boolean isFetching() {
        return mStatus == Status.Status_Fetching;
    }

    public boolean isEmpty() {
        // True before any answer and after an empty one; an error does not change it, so data from
        // an earlier success still counts.
        return !mHasData;
    }

    public boolean isError() {
        return mStatus == Status.Status_ResultError || mStatus == Status.Status_RequestFailure;
    }

    public boolean isResultError() {
        return mStatus == Status.Status_ResultError;
    }

    /**
     * Any answer has arrived.
     */
    public boolean isReturned() {
        // Success, Empty and both error states all count as returned.
        return mStatus != Status.Status_Init && mStatus != Status.Status_Fetching;
    }

    public void addOnResultListener(OnResultListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnResultListener(OnResultListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Back to Init with no data; the listeners stay.
     */
    public void reset() {
        mStatus = Status.Status_Init;
        mHasData = false;
    }

    public void onResultSuccess(String message) {
        mHasData = true;
        notifyResult(ResultCode.Success, message);
    }

    public void onResultEmpty(String message) {
        mHasData = false;
        notifyResult(ResultCode.Empty, message);
    }

    public void onResultError(String message) {
        // Unlike success and empty, an error leaves mHasData as it was.
        notifyResult(ResultCode.ResultError, message);
    }

    public void onParseError() {
        // A response that could not be parsed is reported as a result error with no message.
        notifyResult(ResultCode.ResultError, null);
    }

    public void onRequestError() {
        // Sends the shared message, which is null until setRequestFailReason is called.
        notifyResult(ResultCode.RequestFail, sRequestFailReason);
    }

    /**
     * Over a copy, so a listener may remove itself while being told.
     */
    public void notifyResult(ResultCode code, String message) {
        for (OnResultListener listener : new ArrayList<OnResultListener>(mListeners)) {
            listener.onResult(this, code, message);
        }
    }
}
