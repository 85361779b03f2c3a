/*
 * Pages through the user's order list: BaseList drives the paging and asks this class for each
 * page's URL, the response class, and how to read rows and totals out of a parsed response. The
 * Order_ constants give the order status values as separate powers of two.
 */
package tv.galsania.edu.art.struct.impl;

import app.list.BaseList;
import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructOrder extends BaseList{
    public static final int	Order_Init		= 1;
    public static final int	Order_Confirm	= 2;
    public static final int	Order_PAY_Success	= 4;
    public static final int	Order_Pay_Failure	= 8;
    public static final int	Order_Cancel	= 32;

    @Override
    public Class<?> getBeanClass() {
        return StructBean.class;
    }

    @Override
    public String getRequestUrl() {
        // The page number sent is one more than currentPage(), so a currentPage() of 0 requests
        // page 1, with 20 rows per page and the current session id.
        return ApiUrls.getOrderListUrl(currentPage() + 1, 20, getSessionId());
    }

    @Override
    public List<?> getList(StructBase.ResponseBean bean) {
        // All three getters cast to StructBean, so the bean passed in must be of the class that
        // getBeanClass returns.
        return ((StructBean)bean).order_list;
    }

    @Override
    public int getTotalCount(StructBase.ResponseBean bean) {
        return ((StructBean)bean).total_count;
    }

    @Override
    public int getTotalPage(StructBase.ResponseBean bean) {
        return ((StructBean)bean).total_pages;
    }

    public class StructBean extends StructBase.ResponseBean{
        public int total_count;
        public int total_pages;
        public List<OrderBean> order_list;

        public class OrderBean {
            public String goods_name;
            public String goods_desc;
            public String order_id;
            public String tvid;
            public String order_price;
            public String order_status;
            public String order_creatime;
            public int order_goodsnum;
            public int goods_type;
            public String tvname;
            public String course_url;
            public String picture;
            public String order_statuscode;
        }
    }
}
