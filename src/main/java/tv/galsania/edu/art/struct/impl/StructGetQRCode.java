/*
 * Requests a QR code for the id given at construction, with byWeixin passed to ApiUrls.qrCodeUrl
 * as well, and keeps the reply, whose datas block holds goods, order, price and code fields, in
 * mBean.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructGetQRCode extends StructBase {
    public StructBean mBean;

    /**
     * Set by the constructor but public; getRequestUrl reads them each time it runs, so changing
     * them before a request changes the URL.
     */
    public String id;
    public boolean byWeixin;

    public StructGetQRCode(String id, boolean byWeixin) {
        this.id = id;
        this.byWeixin = byWeixin;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.qrCodeUrl(id, byWeixin, getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    public class StructBean extends ResponseBean {
        public DataBean datas;

        public class DataBean {
            public String goods_id;
            public int order_id;
            public String price;
            public String qrcode;
        }
    }
}
