/*
 * Fetches ad info for the current session and keeps the parsed reply, whose data holds a url, in
 * mBean.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 获取广告信息
 */
public class StructAd extends StructBase{
    public class StructBean extends StructBase.ResponseBean{
        public StructData data;

        public class StructData{
            public String url;
        }
    }
    public StructBean mBean;


    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }
    @Override
    public void onGetBean(ResponseBean bean) {
        // The cast holds because getBeanClass makes the parser build a StructBean.
        mBean = (StructBean) bean;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.getAd(getSessionId());
    }
}
