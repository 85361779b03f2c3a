/*
 * Registers an account from a phone number, password and verification code, then records the login
 * by saving the returned session id and username. setRegisterInfo fills the three fields that
 * getRequestUrl puts into the URL, so it must run first.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;
import app.support.PrefsStore;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructRegisterByPhone extends StructBase {
    public StructBean mBean;
    public String mPhone;
    public String mPassword;
    public String mVerify;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.getRegisterByPhoneUrl(mPhone, mPassword, mVerify, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    @Override
    public void onResponseSuccess(ResponseBean bean) {
        // Reads mBean rather than its argument, so onGetBean must already have stored this
        // response. The session id saved here is the one that StructSession.getSessionId returns
        // ahead of the initial session id.
        PrefsStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        PrefsStore.getInstance().putUsername(mBean.userinfo.username);
        PrefsStore.getInstance().putLoginType(1);
    }

    public void setRegisterInfo(String phoneNumber, String password, String verifyNumber) {
        mPhone = phoneNumber;
        mPassword = password;
        mVerify = verifyNumber;
    }

    public class StructBean extends StructBase.ResponseBean{
        public String PHPSESSID;
        public UserInfoBean userinfo;

        public class UserInfoBean {
            public String username;
            public String userid;
        }
    }
}
