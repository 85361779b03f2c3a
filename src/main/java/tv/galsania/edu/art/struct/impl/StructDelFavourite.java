/*
 * Removes the item whose id is given at construction from favourites for the current session; no
 * reply bean is kept.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructDelFavourite extends StructBase {

    public String mId;

    public StructDelFavourite(String id){
        mId=id;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.delFavourite(mId,getSessionId());
    }
}
