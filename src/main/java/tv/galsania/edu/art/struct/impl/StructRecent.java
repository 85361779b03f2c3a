/*
 * Fetches two items for the current session, a recommended course and the user's own course entry,
 * and keeps both in mBean once the response is parsed.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructRecent extends StructBase {

    public StructBean mBean;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.getRecentUrl(getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean = (StructBean) bean;
    }

    /**
     * recommend_course carries episode counts plus a picture and its colour, while mycourse_info
     * points at one specific video through vid and video_episode and adds a watchtime.
     */
    public class StructBean extends StructBase.ResponseBean {
        public RecommendBean recommend_course;
        public MyCourseBean mycourse_info;
        public class RecommendBean {
            public String tvid;
            public String name;
            public int update_episode;
            public int total_episode;
            public String picture;
            public String picture_color;
        }

        public class MyCourseBean {
            public String tvid;
            public String video_name;
            public String name;
            public String video_episode;
            public int vid;
            public int watchtime;
            public String picture;
            public String picture_color;
        }
    }
}
