/*
 * Fetches top-level categories for the current session; each entry pairs a numeric type_id with
 * its type_name.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.ArrayList;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 获取一级分类
 */
public class StructCategory extends StructBase {

    public class StructBean extends StructBase.ResponseBean{
        /**
         * Read from the datas key; Gson leaves it null if the reply omits it.
         */
        public ArrayList<DataBean> datas;
        public class DataBean{
            public int type_id;
            public String type_name;
        }
    }
    public StructBean mBean;

    @Override
    public String getRequestUrl() {
        return ApiUrls.getCategory(getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean=(StructBean)bean;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }
}
