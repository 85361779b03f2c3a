/*
 * Queries the status of one order by id and keeps the parsed reply in mBean, whose data holds the
 * order's description and status as strings. Either setId overload must run before the URL is
 * built; the int form stores the decimal text, so 42 becomes "42".
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructQueryOrder extends StructBase {
    public StructBean mBean;
    public String mOrderId;
    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.getQueryOrderUrl(mOrderId, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    public void setId(String orderNumber) {
        mOrderId = orderNumber;
    }

    public void setId(int orderId) {
        mOrderId = String.valueOf(orderId);
    }

    public class StructBean extends StructBase.ResponseBean{

        public DataBean data;

        public class DataBean{
            public String order_desc;
            public String order_status;
        }
    }
}
