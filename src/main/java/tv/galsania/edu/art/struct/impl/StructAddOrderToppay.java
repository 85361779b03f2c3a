/*
 * Creates an order from a tvid and a param string, both set by setParams before request, and keeps
 * the reply's order id and qrcode in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructAddOrderToppay extends StructBase {

    public class StructBean extends StructBase.ResponseBean {

        public DataBean data;

        public class DataBean {

            public int order_id;
            /**
             * Returned as text and not interpreted here.
             */
            public String qrcode;
        }

    }

    public StructBean mBean;
    public String mTvid;
    public String mParam;

    public void setParams(String tvid, String param) {
        mTvid = tvid;
        mParam = param;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.addOrderToppay(mTvid, mParam, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }
}
