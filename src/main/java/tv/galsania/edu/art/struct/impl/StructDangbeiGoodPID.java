/*
 * Looks up goods info for an id set through setParams before request, and keeps course_id,
 * order_id and goods_id, all strings, in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructDangbeiGoodPID extends StructBase {
    public class StructBean extends StructBase.ResponseBean{
        public DataBean data;
        public class DataBean{
            public String course_id;
            public String order_id;
            public String goods_id;
        }
    }

    public StructBean mBean;
    public String mId;

    @Override
    public String getRequestUrl() {
        return ApiUrls.getDangbeiGoodPid(mId,getSessionId());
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
     * Does not reset, unlike the setters in StructCharge and StructExercise.
     */
    public void setParams(String id){
        mId=id;
    }
}
