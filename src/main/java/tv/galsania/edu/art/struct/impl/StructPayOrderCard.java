/*
 * Requests card payment for one order and keeps the parsed reply in mBean, whose paymoney holds
 * the amount. setOrderId must be called before the URL is built, because getRequestUrl reads
 * mOrderId directly.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructPayOrderCard extends StructBase {
    public StructBean mBean;
    public String mOrderId;
    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.getPayOrderCardUrl(mOrderId, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public class StructBean extends StructBase.ResponseBean{
        public double paymoney;
    }
}
