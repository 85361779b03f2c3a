/*
 * Sends a logout request and then clears the stored session id.
 */
package tv.galsania.edu.art.struct.impl;

import app.support.ApiUrls;
import app.support.PrefsStore;

import tv.galsania.edu.art.struct.base.StructBase;

public class StructLogout extends StructBase {
    @Override
    public String getRequestUrl() {
        return ApiUrls.logoutUrl(getSessionId());
    }

    @Override
    public void request() {
        super.request();
        // Runs after super.request() returns, so anything that call does before returning still
        // sees the old session id.
        PrefsStore.getInstance().clearSessionId();
    }
}
