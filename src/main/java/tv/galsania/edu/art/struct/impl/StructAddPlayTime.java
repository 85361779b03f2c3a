/*
 * Reports watch progress for a video of a course, with all values fixed at construction.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructAddPlayTime extends StructBase {

    public String mTvid;
    public String mVid;
    public int mPlayPosition;
    public int mWatchTimeSection;
    public int mDuration;

    /**
     * playTime is stored as mPlayPosition; all five values go into the URL in the order tvid, vid,
     * duration, position, section.
     */
    public StructAddPlayTime(String tvid,String vid,int duration,int playTime,int watchTimeSection){
        mTvid=tvid;
        mVid=vid;
        mPlayPosition=playTime;
        mWatchTimeSection=watchTimeSection;
        mDuration=duration;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.addPlayTime(mTvid,mVid,mDuration,mPlayPosition,mWatchTimeSection,getSessionId());
    }
}
