/*
 * Posts one barrage entry. setContent stores the id, text and time, and getRequestUrl puts them
 * into the URL with the session id, so setContent must run before request.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructAddBarrage extends StructBase {

    public StructBase.ResponseBean mBean;
    public String mId;
    public String mContent;
    public int mTime;

    public void setContent(String id,String content,int time){
        mId=id;
        mContent=content;
        mTime=time;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.addBarrage(mId,mContent,mTime,getSessionId());
    }

    @Override
    public void onGetBean(ResponseBean bean) {
        // A plain ResponseBean, so only returnCode and returnMsg are kept.
        mBean=bean;
    }
}
