/*
 * Fetches version information for the current session and keeps it in mBean. Its data holds, all
 * as text, the version name and number, a description, a path, a channel, and a separate
 * ver_force_version.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructUpdate extends StructBase {
	public StructBean mBean;
	@Override
	public Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	public String getRequestUrl() {
		return ApiUrls.getUpdateUrl(getSessionId());
	}

	@Override
	public void onGetBean(ResponseBean bean) {
		mBean = (StructBean) bean;
	}

	public class StructBean extends StructBase.ResponseBean{
		public DataBean data;

		public class DataBean {
			public String ver_desc;
			public String ver_path;
			public String ver_name;
			public String ver_channel;
			public String version;
			public String ver_force_version;
		}
	}
}
