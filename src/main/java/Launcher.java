/**
 * Opens a URL for the game through MIDlet.platformRequest: 0 the forced update
 * (LoginController.updateJar). The URLs for 1 (not a beta tester) and 2 (recharge details) are
 * not in the sources, so those open nothing.
 */
public final class Launcher {
	public static void open(GameMidlet midlet, byte which) {
		if (which != 0) {
			return;
		}
		try {
			// True means the MIDlet must exit before the platform can handle the request.
			if (midlet.platformRequest(LoginController.updateJar)) {
				midlet.exit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
