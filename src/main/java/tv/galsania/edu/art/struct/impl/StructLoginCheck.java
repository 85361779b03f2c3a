/*
 * Checks the current session with the server and, on success, stores the session id and username
 * from the reply with login type 2. The session sent is whatever getSessionId returns;
 * onResponseSuccess reads mBean, so onGetBean must have stored the reply first.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;
import app.support.PrefsStore;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructLoginCheck extends StructBase {
    public StructBean mBean;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.loginCheckUrl(getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    @Override
    public void onResponseSuccess(ResponseBean bean) {
        PrefsStore.getInstance().putUserSessionId(mBean.PHPSESSID);
        PrefsStore.getInstance().putUsername(mBean.userinfo.username);
        PrefsStore.getInstance().putLoginType(2);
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
