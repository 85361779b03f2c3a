/*
 * Fetches the exercises of one video in a course and keeps the list in mBean; each item carries a
 * question plus answer and right_answer lists of strings.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructExercise extends StructBase {

    public class StructBean extends StructBase.ResponseBean{
        public List<ItemBean> list;

        public class ItemBean{
            public String question;
            public String id;
            public String tvid;
            public String time;
            public List<String> right_answer;
            public List<String> answer;
        }
    }

    public StructBean mBean;
    public String mVid;
    public String mTvid;

    @Override
    public String getRequestUrl() {
        return ApiUrls.getExercise(mTvid,mVid,getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean=(StructBean) bean;
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    public void setParams(String tvid,String vid){
        mTvid=tvid;
        mVid=vid;
        // Reset runs after the ids are stored, so any pending call for the previous video is
        // cancelled before the next request.
        reset();
    }
}
