/*
 * Checks a phone number as a username for the current session.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructCheckUsername extends StructBase {
    public String mPhone;

    public void setPhone(String phone){
        // Reset comes first so a call still pending for the old number is cancelled.
        reset();
        mPhone=phone;
    }

    @Override
    public String getRequestUrl() {
        return ApiUrls.checkUsername(mPhone,getSessionId());
    }
}
