/*
 * Pages through the course list for one type through BaseList, which reads the total pages, total
 * count and items from each parsed reply through the three getters below.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;
import app.list.BaseList;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

/**
 * 获取课程列表
 */
public class StructCourseList extends BaseList {
    public class StructBean extends StructBase.ResponseBean{
        public List<ItemBean> list;
        public int total_count;
        public int total_pages;

        public class ItemBean{
            public String name;
            public String pic;
            public int id;
            public String total_episode;
        }
    }

    public int type;

    public StructCourseList(int type){
        this.type=type;
    }

    @Override
    public String getRequestUrl() {
        // Requests 20 items per page and asks for the page after currentPage; when currentPage
        // returns 0, page 1 is fetched.
        return ApiUrls.getCourseList(type,currentPage()+1,20,getSessionId());
    }

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public int getTotalPage(StructBase.ResponseBean bean) {
        // The casts hold because getBeanClass makes each reply a StructBean.
        return ((StructBean)bean).total_pages;
    }

    @Override
    public int getTotalCount(StructBase.ResponseBean bean) {
        return ((StructBean)bean).total_count;
    }

    @Override
    public List<?> getList(StructBase.ResponseBean bean) {
        return ((StructBean)bean).list;
    }
}
