/*
 * Creates a top-up order for mAmount and returns an order id with a qrcode; the boolean flag from
 * the constructor is passed through to the URL.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructCharge extends StructBase {
    public class StructBean extends StructBase.ResponseBean{

        public DataBean data;

        public class DataBean{

            public int order_id;
            public String qrcode;
        }

    }

    public StructBean mBean;
    public int mAmount;
    public boolean mByWeixin;

    public StructCharge(boolean byWeixin){
        mByWeixin=byWeixin;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.charge(mAmount,mByWeixin,getSessionId());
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
     * Resets only when the amount changes. Setting 50 twice leaves state alone, while switching to
     * 100 cancels any pending call and resets before the next request.
     */
    public void setAmount(int amount){
        if (mAmount!=amount){
            mAmount=amount;
            reset();
        }
    }

}
