/*
 * Reports whether the channel stored in PrefsStore matches none of the CHANNELS entries; a null
 * stored channel also counts as unlisted.
 */
package app.update;

import app.support.PrefsStore;

public class ChannelCheck {
    public static final String[] CHANNELS = {
            "yunguan",
            "haier",
    };


    public static boolean isUnlisted() {
        String channel = PrefsStore.getInstance().getChannel();
        for (int i = 0; i < CHANNELS.length; i++) {
            if (CHANNELS[i].equals(channel)) {
                return false;
            }
        }
        return true;
    }
}
