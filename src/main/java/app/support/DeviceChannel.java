package app.support;

public class DeviceChannel {
	public static boolean isXiaomi() {
		// Case-insensitive match; false when no channel is saved and getChannel returns null.
		return "xiaomi".equalsIgnoreCase(PrefsStore.getInstance().getChannel());
	}
	
	public static boolean isDisabled() {
		return false;
	}
}
