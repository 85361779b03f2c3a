/*
 * Starts a purchase or a repayment for an id and returns an order id with a qrcode; mType picks
 * which URL getRequestUrl builds.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 购买视频
 */
public class StructBuy extends StructBase {
    public class StructBean extends StructBase.ResponseBean{

        public DataBean data;

        public class DataBean{

            public int order_id;
            public String qrcode;
        }

    }

    public StructBean mBean;
    public int mType;
    public String mId;
    /**
     * Deduction amount, which stays 0 unless setDeduct runs before request.
     */
    public double mDeduct;
    public boolean mByWeixin;
    public static final int TYPE_BUY=0;
    public static final int TYPE_REPAY=1;

    public StructBuy(int type,String id,boolean byWeixin){
        mType=type;
        mByWeixin=byWeixin;
        mId=id;
    }

    @Override
    public String getRequestUrl() {
        // TYPE_BUY maps to the buy URL and TYPE_REPAY to the repay URL; any other type yields
        // null.
        if (mType==TYPE_BUY){
            return ApiUrls.buy(mId,mDeduct,mByWeixin,getSessionId());
        }else if (mType==TYPE_REPAY){
            return ApiUrls.repay(mId,mDeduct,mByWeixin,getSessionId());
        }
        return null;
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean=(StructBean) bean;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    public void setDeduct(double deduct){
        mDeduct=deduct;
    }

}
