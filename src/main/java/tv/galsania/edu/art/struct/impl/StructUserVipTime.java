/*
 * Fetches the user record from the VIP time endpoint, which has the same fields as the profile
 * request, including vipstate and vip_endtime, and keeps it in mBean. On success it saves the
 * nickname to PrefsStore.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;
import app.support.PrefsStore;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructUserVipTime extends StructBase {

	public StructBean mBean;
	@Override
	public Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	public String getRequestUrl() {
		return ApiUrls.getUserVipTimeUrl(getSessionId());
	}

	@Override
	public void onGetBean(ResponseBean bean) {
		mBean = (StructBean) bean;
	}

	@Override
	public void onResponseSuccess(ResponseBean bean) {
		// Reads mBean rather than the argument, so onGetBean must already have stored this
		// response, and data must be present for nick to be read.
		PrefsStore.getInstance().putNickname(mBean.data.nick);
	}

	public class StructBean extends StructBase.ResponseBean{
		public DataBean data;

		public class DataBean {
			public String username;
			public String nick;
			public String phone;
			public String card;
			public String money;
			public double uplevel_need;
			public String watch_course_num;
			public String reg_time;
			public String watch_time;
			public String last_logintime;
			public String sex;
			public String picture;
			public String level_desc;
			public int level;
			public int score;
			public int vipstate;
			public String vip_endtime;
		}
	}
}
