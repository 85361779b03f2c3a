/*
 * Creates an order for card payment of the item with the given tvid. The reply's orderinfo is
 * parsed into StructBean and kept in mBean once parsing succeeds.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 卡支付生产订单
 */
public class StructAddOrderCard extends StructBase {
    public class StructBean extends StructBase.ResponseBean {

        /**
         * Order fields as the server sends them; price stays a string and quantity is an int.
         */
        public OrderBean orderinfo;

        public class OrderBean {

            public String buyer_id;
            public String comefrom;
            public String goods_id;
            public String order_id;
            public String price;
            public int quantity;
            public String tvid;
        }

    }

    public StructBean mBean;
    public String mTvid;

    public StructAddOrderCard(String tvid) {
        mTvid = tvid;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.addOrderCard(mTvid, getSessionId());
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
