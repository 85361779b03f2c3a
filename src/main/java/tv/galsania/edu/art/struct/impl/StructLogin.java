/*
 * Logs in with a username and password and, on success, saves the returned session id and username
 * to PrefsStore with login type 1. setLoginInfo must run before the request, since getRequestUrl
 * reads the stored credentials. checkLogin and needLogin decide whether the login screen must be
 * shown, from the saved session id and whether a request is in flight.
 */
package tv.galsania.edu.art.struct.impl;

import android.content.Context;
import android.content.Intent;

import app.list.RequestStruct;
import app.support.ApiUrls;
import app.support.PrefsStore;

import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.struct.base.StructBase;

public class StructLogin extends StructBase {
    public String mUsername;
    public String mPassword;

    public StructBean mBean;

    public void setLoginInfo(String username_, String password_) {
        mUsername = username_;
        mPassword = password_;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.loginUrl(mUsername, mPassword, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    /**
     * Reads mBean, not bean, so onGetBean must already have stored it. Saves the session id, the
     * username and login type 1.
     */
    @Override
    public void onResponseSuccess(ResponseBean bean) {
        PrefsStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        PrefsStore.getInstance().putUsername(mBean.userinfo.username);
        PrefsStore.getInstance().putLoginType(1);
    }

    public boolean checkLogin(Context context) {
        if (needLogin()) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            return false;
        }
        // When no login is needed, returns true unless this struct's request is still fetching.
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
        // True only when no session id is stored and no request of this struct is fetching, so a
        // login in progress does not open the login screen again.
        return !(session != null) && getStatus() != RequestStruct.Status.Status_Fetching;
    }

    public class StructBean extends ResponseBean {
        public String PHPSESSID;
        public UserInfoBean userinfo;

        public class UserInfoBean {
            public String userid;
            public String username;
        }
    }
}
