/*
 * Pages through the user's courses 20 items at a time and maps each reply onto StructBean;
 * mIsLarge, fixed at construction, picks which of two course URLs is requested. The list and
 * paging overrides cast the response bean to StructBean and read videolist, total_num and maxpage
 * from its data block.
 */
package tv.galsania.edu.art.struct.impl;

import app.list.BaseList;
import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructMyCourse extends BaseList {
    public boolean mIsLarge;

    /**
     * Leaves mIsLarge false, so myCourseUrl is used.
     */
    public StructMyCourse() {
    }

    public StructMyCourse(boolean large) {
        mIsLarge = large;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public List<?> getList(StructBase.ResponseBean bean) {
        return ((StructBean) bean).data.videolist;
    }

    @Override
    public String getRequestUrl() {
        // Both URLs ask for page currentPage() + 1, so a current page of 0 requests page 1.
        if (mIsLarge)
            return ApiUrls.myCourseLargeUrl(currentPage() + 1, 20, getSessionId());
        else return ApiUrls.myCourseUrl(currentPage() + 1, 20, getSessionId());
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
                public int index;
                public String introduction;
                /**
                 * learn_progress is the only floating-point field; score, tvid and update_episode
                 * arrive as strings.
                 */
                public double learn_progress;
                public String picture;
                public String picture_color;
                public String score;
                public String teacher_id;
                public String teacher_name;
                public String total_episode;
                public String tvid;
                public String update_episode;
                public String update_time;
                public String video_name;
            }
        }
    }
}
