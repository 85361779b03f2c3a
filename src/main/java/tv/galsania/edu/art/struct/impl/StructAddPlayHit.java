/*
 * Reports one play hit for the tvid given at construction; no reply bean is kept.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructAddPlayHit extends StructBase {

    public StructAddPlayHit(String tvid){
        mTvid=tvid;
    }

    public String mTvid;

    @Override
    public String getRequestUrl() {
        return ApiUrls.addPlayHit(mTvid,getSessionId());
    }
}
