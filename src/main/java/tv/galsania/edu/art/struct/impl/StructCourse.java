/*
 * Fetches one course's detail by the id given at construction and keeps it in mBean. The reply
 * nests course info, its video list and related courses. Every class here implements Serializable
 * with a fixed serialVersionUID, so the request object and its parsed bean can be serialized
 * together. Field names mirror the JSON keys that Gson fills by name.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.io.Serializable;
import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 查询课程详情
 */
public class StructCourse extends StructBase implements Serializable{
    /**
     * Fixed ids let serialized forms survive compatible field changes; editing a value makes forms
     * written earlier unreadable.
     */
    public static final long serialVersionUID = 7170259067794860114L;
    public static class StructBean extends StructBase.ResponseBean implements Serializable{
        public static final long serialVersionUID = 8592581520235264531L;
        public DataBean data;

        public static class DataBean implements Serializable{
            public static final long serialVersionUID = -2842662580994689029L;
            public InfoBean info;
            /**
             * Episodes of the course, kept in the order the JSON array lists them.
             */
            public List<VideoBean> video_list;
            /**
             * Other courses, each a summary with tvid, name, picture, score and watchers.
             */
            public List<RelativeBean> relative;

            public static class RelativeBean implements Serializable{
                public static final long serialVersionUID = -3347586259235098693L;
                public String tvid;
                public String name;
                public String picture;
                public int score;
                public String watchers;
                public String picture_color;
            }

            public static class VideoBean implements Serializable{
                public static final long serialVersionUID = -6989332767632300548L;
                public String name;
                public String url;
                /**
                 * Ints such as if_free and need_login stay 0 when their key is missing.
                 */
                public int if_free;
                public String video_id;
                public int need_login;
                public int duration;
                public boolean is_new;
                public String picture_color;
                public String picture;
                public int learn_progress;
                public String curr_episode;
            }

            public static class InfoBean implements Serializable{
                public static final long serialVersionUID = -540788336590661810L;
                public String picture;
                public String picture_color;
                public String name;
                public String tvid;
                public String teacher_id;
                public String teacher_name;
                public String online_time;
                public int update_episode;
                public int course_type;
                public String total_episode;
                /**
                 * Several counts and amounts stay as strings exactly as sent; only fields declared
                 * int or boolean are converted.
                 */
                public String total;
                public String price;
                public String discount;
                public int has_pay;
                public String for_crowd;
                public String introduction;
                public int num_pay;
                public int score;
                public String watchers;
                public String when_to_play;
                public int learn_progress;
                public String update_time;
                public String teacher_intro;
                public boolean has_collected;
                public boolean is_test;
                /**
                 * Last-watch record holding a vid, a watchtime string and a timesec int.
                 */
                public LastWatchInfoBean last_watch_info;

                public class LastWatchInfoBean implements Serializable{
                    public static final long serialVersionUID = -6725102371679567442L;
                    public String watchtime;
                    public String vid;
                    public int timesec;
                }
            }
        }
    }

    public StructBean mBean;
    public String mId;

    /**
     * The id is fixed here and there is no setter, so a different course needs a new instance.
     */
    public StructCourse(String id){
        mId=id;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.getCourse(mId,getSessionId());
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
