/*
 * Loads barrage entries for an id between start and end, given by setContent, and keeps the parsed
 * list in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 加载弹幕
 */
public class StructBarrage extends StructBase {
    public String mId;
    public int mEnd;
    public int mStart;

    public static class StructBean extends StructBase.ResponseBean{
        public List<ItemBean> list;

        public static class ItemBean{
            /**
             * ts, post_id and content mirror the JSON keys; Gson matches them by field name.
             */
            public int ts;
            public int post_id;
            public String content;
        }
    }

    public StructBean mBean;

    @Override
    public String getRequestUrl() {
        return ApiUrls.getBarrage(mId,mStart,mEnd,getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean=(StructBean) bean;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    /**
     * Must run before request, since getRequestUrl reads these fields.
     */
    public void setContent(String id,int start,int end){
        mId=id;
        mStart=start;
        mEnd=end;
    }
}
