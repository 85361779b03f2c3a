/*
 * Resolves playable stream URLs for one episode part, one URL per clarity, and lets callers pick a
 * stream by clarity name. The episode and part ids come from the constructor or setParameter and
 * feed getRequestUrl; once onGetBean stores the reply, getClarities and getUrl read mBean.list.
 * getClarityMap separately loads a comma-separated table from a raw resource.
 */
package tv.galsania.edu.art.struct.impl;

import android.content.Context;

import app.list.RequestStruct;
import app.support.ApiUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;

public class StructUrl extends StructBase {
	public String mEpisodeId;
	public String mPartId;

	public StructBean mBean;

	public StructUrl() {
	}

	public StructUrl(String episodeId, String partId) {
		mEpisodeId = episodeId;
		mPartId = partId;
	}

	public static HashMap<String, String> getClarityMap(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		InputStream stream = context.getResources().openRawResource(R.raw.clarity);
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Each line is split on commas into a key and a value, so "a,b,c" maps a to b and
				// drops c. A later line with the same key overwrites the earlier one.
				String keyval[] = line.split(",");
				map.put(keyval[0], keyval[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream is closed after the loop whether or not reading failed.
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	@Override
	public Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	public String getRequestUrl() {
		return ApiUrls.getPlayUrl(mEpisodeId, mPartId, getSessionId());
	}

	@Override
	public void onGetBean(ResponseBean bean) {
		mBean = (StructBean) bean;
	}

	public List<String> getClarities(Context context) {
		List<String> clarities = new ArrayList<String>();
		if (mBean != null && mBean.list != null) {
			for (StructBean.UrlBean urlBean : mBean.list) {
				clarities.add(urlBean.typename);
			}
		}
		return clarities;
	}

	/**
	 * Returns a {typename, url} pair for an exact clarity match. With entries A and B, asking for
	 * C returns A's pair; null comes back only when there is no reply, no list or an empty list.
	 */
	public String[] getUrl(String clarity) {
		if (mBean != null && mBean.list != null) {
			for (StructBean.UrlBean urlBean : mBean.list) {
				if (urlBean.typename.equals(clarity)) {
					return new String[]{urlBean.typename, urlBean.url};
				}
			}
			// fall back to the first available clarity
			if (mBean.list.size() > 0) {
				return new String[]{mBean.list.get(0).typename, mBean.list.get(0).url};
			}
		}
		return null;
	}

	public void setParameter(String episodeId, String partId) {
		mEpisodeId = episodeId;
		mPartId = partId;
		// The status is reset along with the ids, so the struct no longer reports the state of the
		// previous fetch.
		setStatus(RequestStruct.Status.Status_Init);
	}

	public class StructBean extends StructBase.ResponseBean{
		public List<UrlBean> list;

		public class UrlBean {
			public String typename;
			public String url;
		}
	}
}
