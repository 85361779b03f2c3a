/*
 * Looks up the goods record tied to one tvid and keeps the reply in mBean, whose info pairs that
 * tvid with a goods_id. The tvid is fixed at construction, so each tvid needs its own instance.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructToppayGoods extends StructBase {
	public final String mTvid;
	public StructBean mBean;

	public StructToppayGoods(String tvid) {
		this.mTvid = tvid;
	}

	@Override
	public Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	public String getRequestUrl() {
		return ApiUrls.getToppayGoodsUrl(mTvid, getSessionId());
	}

	@Override
	public void onGetBean(ResponseBean bean) {
		mBean = (StructBean) bean;
	}

	public class StructBean extends StructBase.ResponseBean{
		public InfoBean info;

		public class InfoBean {
			public String tvid;
			public String goods_id;
		}
	}
}
