/*
 * Fetches a list of forecast courses with the session id as its only parameter, and keeps the
 * parsed reply in mBean, which stays null until onGetBean runs.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructForcast extends StructBase {
    public StructBean mBean;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.forecastUrl(getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        // Overwrites any earlier result, so readers of mBean.courses see only the latest response.
        mBean = (StructBean) bean;
    }


    public class StructBean extends ResponseBean {
        /**
         * Every CourseBean field, counts and time included, is a String, so numeric use needs
         * parsing.
         */
        public List<CourseBean> courses;

        public class CourseBean {
            public String cf_count;
            public String cf_id;
            public String cf_intro;
            public String cf_name;
            public String cf_people;
            public String cf_picture;
            public String cf_teacher;
            public String cf_teacher_honor;
            public String cf_teacher_intro;
            public String cf_time;
        }
    }
}
