package app.support;

public class DeviceChannel {
	public static boolean isXiaomi() {
		// Case-insensitive match; needs a stored channel, since getChannel returns null when none
		// is saved.
		return PrefsStore.getInstance().getChannel().compareToIgnoreCase("xiaomi") == 0;
	}
	
	public static boolean isDisabled() {
		return false;
	}
}
