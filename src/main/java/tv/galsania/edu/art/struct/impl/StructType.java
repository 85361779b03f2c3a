/*
 * Fetches a two-level tree of type categories, in which each parent holds a list of children, and
 * answers lookups by name against the cached tree. Every lookup returns null or 0 until onGetBean
 * has stored a response.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructType extends StructBase {

	public StructBean mBean;

	@Override
	public Class<?> getBeanClass() {
		return StructBean.class;
	}

	@Override
	public String getRequestUrl() {
		return ApiUrls.getTypeUrl(getSessionId());
	}

	@Override
	public void onGetBean(ResponseBean bean) {
		mBean = (StructBean) bean;
	}

	public Object findType(String typeName) {
		if (mBean == null) {
			return null;
		}
		// The search checks each parent before that parent's own children, and the first match
		// wins. So if a child of the first parent and a later parent share a name, the child is
		// returned.
		for (int i = 0; i < mBean.list.size(); ++i) {
			StructBean.ParentBean parentBean = mBean.list.get(i);
			if (parentBean.type_name.equals(typeName)) {
				return parentBean;
			}
			for (int j = 0; j < parentBean.children.size(); ++j) {
				StructBean.ParentBean.ChildBean childBean = parentBean.children
						.get(j);
				if (childBean.type_name.equals(typeName)) {
					return childBean;
				}
			}
		}
		return null;
	}

	public int findParentTypeId(String parentName) {
		if (mBean == null) {
			return 0;
		}
		// Only top-level names are compared here; children are never checked.
		for (int i = 0; i < mBean.list.size(); ++i) {
			StructBean.ParentBean parentBean = mBean.list.get(i);
			if (parentBean.type_name.equals(parentName)) {
				return parentBean.type_id;
			}
		}
		return 0;
	}

	public int findChildTypeId(String parentName, String childName) {
		if (mBean == null) {
			return 0;
		}
		for (int i = 0; i < mBean.list.size(); ++i) {
			StructBean.ParentBean parentBean = mBean.list.get(i);
			if (parentBean.type_name.equals(parentName)) {
				for (int j = 0; j < parentBean.children.size(); ++j) {
					StructBean.ParentBean.ChildBean childBean = parentBean.children
                            .get(j);
					if (childBean.type_name.equals(childName)) {
						return childBean.type_id;
					}
				}
				// The search ends at the first parent with this name even when none of its
				// children match, so later parents with the same name are never searched.
				return 0;
			}
		}
		return 0;
	}

	public class StructBean extends StructBase.ResponseBean{
		public List<ParentBean> list;
		
		public class ParentBean {
			public int type_id;
			public String type_name;
			public List<ChildBean> children;

			public class ChildBean {
				public int type_id;
				public String type_name;
			}
		}
	}
	
}
