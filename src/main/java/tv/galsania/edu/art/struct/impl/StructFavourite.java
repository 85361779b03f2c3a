/*
 * Pages through a video list from ApiUrls.favouriteUrl, 20 items per page, and maps each reply
 * onto StructBean. The DeletableList overrides each cast the response bean to StructBean and read
 * its data block: videolist for the items, total_num for the item count and maxpage for the page
 * total.
 */
package tv.galsania.edu.art.struct.impl;

import app.list.DeletableList;
import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructFavourite extends DeletableList {
    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public List<?> getList(StructBase.ResponseBean bean) {
        // A reply that is not a StructBean throws ClassCastException here, and one without a data
        // block throws NullPointerException.
        return ((StructBean) bean).data.videolist;
    }

    @Override
    public String getRequestUrl() {
        // currentPage() + 1 turns a current page of 0 into page 1 of the request; 20 is the page
        // size.
        return ApiUrls.favouriteUrl(currentPage() + 1, 20, getSessionId());
    }

    @Override
    public int getTotalCount(StructBase.ResponseBean bean) {
        return ((StructBean) bean).data.total_num;
    }

    @Override
    public int getTotalPage(StructBase.ResponseBean bean) {
        return ((StructBean) bean).data.maxpage;
    }

    public class StructBean extends StructBase.ResponseBean {
        public DataBean data;

        public class DataBean {
            public int maxpage;
            public int total_num;
            public List<VideoBean> videolist;

            public class VideoBean {
                public String course_id;
                public String course_name;
                public int index;
                public String introduction;
                public String picture;
                public String picture_color;
                public int score;
                public String teacher_id;
                public String teacher_name;
                public String total_episode;
                public int update_episode;
                public String update_time;
            }
        }
    }
}
