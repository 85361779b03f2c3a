/*
 * Sends a new nickname; setNick must run first, since getRequestUrl reads mNick.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructModifyUserinfo extends StructBase {
    public String mNick;

    public void setNick(String nick) {
        mNick = nick;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.modifyUserinfoUrl(mNick, getSessionId());
    }
}
