/*
 * Fetches app config and keeps it in mBean; only info.andriod.open_exercise is mapped.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 获取配置信息
 */
public class StructConfig extends StructBase {
    public class StructBean extends StructBase.ResponseBean{
        public InfoBean info;

        public class InfoBean{
            /**
             * Spelled andriod to match the JSON key Gson reads by name; renaming it stops the
             * value from being filled.
             */
            public AndroidBean andriod;

            public class AndroidBean{
                public int open_exercise;
            }
        }
    }

    public StructBean mBean;

    @Override
    public String getRequestUrl() {
        return ApiUrls.getConfig(getSessionId());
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
