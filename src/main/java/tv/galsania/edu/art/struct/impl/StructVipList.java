/*
 * Fetches the VIP plan list, with no session id in the URL, and keeps it in mBean. Each plan's
 * price, discount, count and recommend flag arrive as strings, while is_activation is the only
 * boolean, sitting beside the pic, protocol and activation strings.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.ArrayList;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructVipList extends StructBase {

	public StructBean mBean;
	@Override
	public Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	public String getRequestUrl() {
		return ApiUrls.getVipListUrl();
	}

	@Override
	public void onGetBean(ResponseBean bean) {
		mBean = (StructBean) bean;
	}

	public class StructBean extends StructBase.ResponseBean{
		public ArrayList<DataBean> list;
		public boolean is_activation;
		public String pic;
		public String protocol;
		public String activation;

		public class DataBean {
			public String ID;//vip id
			public String title;
			public String desc;
			public String discount;//折扣
			public String price;
			public String num;
			public String is_recommend;//是否推荐
			public String create_time;
			public String update_time;
		}
	}

}
