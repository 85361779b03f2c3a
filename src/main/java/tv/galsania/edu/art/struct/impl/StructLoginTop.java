/*
 * Logs in with an openId, phone, email, timestamp and sign, and on success saves the session id
 * and username with login type 1, the same type StructLogin stores. setInfo must fill the fields
 * before the request; mNick is sent too, but setInfo never sets it.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;
import app.support.PrefsStore;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructLoginTop extends StructBase {
    public static String TAG = StructLoginTop.class.getName();

    public StructBean mBean;
    public String mOpenId;
    public String mNick;
    public String mEmail;
    public String mPhone;
    public long mTimeStamp;
    public String mSign;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.loginTopUrl(mOpenId,  mPhone, mEmail, mNick, mTimeStamp, mSign, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    @Override
    public void onResponseSuccess(ResponseBean bean) {
        PrefsStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        PrefsStore.getInstance().putUsername(mBean.userinfo.username);
        PrefsStore.getInstance().putLoginType(1);
    }

    public void setInfo(String openId, String phone, String email, long timeStamp, String sign) {
        mOpenId = openId;
        mSign = sign;
        // The literal text "null" becomes a real null for phone and email; openId and sign are
        // kept exactly as given.
        if (phone!=null && phone.equals("null")) mPhone = null;
        else mPhone = phone;
        if (email!=null && email.equals("null")) mEmail = null;
        else mEmail = email;
        mTimeStamp = timeStamp;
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
