/*
 * Charges a card identified by id and password, both set through setParams before request, and
 * keeps the returned money string in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructCardCharge extends StructBase {
    public class StructBean extends StructBase.ResponseBean{
        public DataBean data;
        public class DataBean{
            /**
             * Money comes back as a string and is not parsed here.
             */
            public String money;
        }
    }

    public StructBean mBean;
    public String mId;
    public String mPwd;

    @Override
    public String getRequestUrl() {
        return ApiUrls.cardCharge(mId,mPwd,getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean=(StructBean) bean;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    public void setParams(String id,String pwd){
        mId=id;
        mPwd=pwd;
    }
}
