/*
 * Pages through notices 20 at a time. Unlike the course lists, the reply holds the notice list
 * directly in data and its paging figures, total_count and total_pages, at the top level.
 */
package tv.galsania.edu.art.struct.impl;

import app.list.BaseList;
import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructNotice extends BaseList {
    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public List<?> getList(StructBase.ResponseBean bean) {
        // data is the notice list itself; a reply without it makes this return null.
        return ((StructBean) bean).data;
    }

    @Override
    public String getRequestUrl() {
        // currentPage() + 1 makes a current page of 0 request page 1.
        return ApiUrls.noticeUrl(currentPage() + 1, 20, getSessionId());
    }

    @Override
    public int getTotalCount(StructBase.ResponseBean bean) {
        return ((StructBean) bean).total_count;
    }

    @Override
    public int getTotalPage(StructBase.ResponseBean bean) {
        return ((StructBean) bean).total_pages;
    }

    public class StructBean extends StructBase.ResponseBean {
        public List<NoticeBean> data;
        public int total_count;
        public int total_pages;

        public class NoticeBean {
            public String notice_content;
            public String notice_id;
            public String notice_time;
            public String notice_title;
            public int notice_type;
        }
    }
}
