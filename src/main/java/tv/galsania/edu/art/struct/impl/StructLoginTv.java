/*
 * Logs in by a device id, set through setDeviceId before the request, and on success saves only
 * the session id with login type 3, since its reply carries no user info. checkLogin, isLogging
 * and needLogin work as in StructLogin: the login screen opens when no session id is stored and no
 * request is fetching.
 */
package tv.galsania.edu.art.struct.impl;

import android.content.Context;
import android.content.Intent;

import app.list.RequestStruct;
import app.support.ApiUrls;
import app.support.PrefsStore;

import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.struct.base.StructBase;

public class StructLoginTv extends StructBase {
    public String deviceId;
    public StructBean mBean;

    public void setDeviceId(String s) {
        deviceId = s;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.loginTvUrl(deviceId, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    @Override
    public void onResponseSuccess(ResponseBean bean) {
        PrefsStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        // The stored username is left as it was; nothing here writes or clears it.
        PrefsStore.getInstance().putLoginType(3);
    }

    public boolean checkLogin(Context context) {
        if (needLogin()) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            return false;
        }
        return !isLogging();
    }

    public boolean isLogging() {
        if (getStatus() == RequestStruct.Status.Status_Fetching) {
            return true;
        }
        return false;
    }

    public boolean needLogin() {
        String session = PrefsStore.getInstance().getUserSessionId();
        return !(session != null) && getStatus() != RequestStruct.Status.Status_Fetching;
    }


    public class StructBean extends ResponseBean {
        public String PHPSESSID;
    }
}
