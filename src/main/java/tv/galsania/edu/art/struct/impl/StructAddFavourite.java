/*
 * Adds the item whose id is given at construction to favourites for the current session, and keeps
 * the plain reply in mBean.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructAddFavourite extends StructBase {

    public StructBase.ResponseBean mBean;
    public String mId;

    public StructAddFavourite(String id){
        mId=id;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.addFavourite(mId,getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        mBean=bean;
    }
}
