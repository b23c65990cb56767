/**
 * A first start of the suite in a JVM of its own, on the file record store named by the
 * argument: answers the sound prompt, waits for the title, then ends.
 */
public class FirstStart {
	public static void main(String[] args) throws Exception {
		toTitle(args[0]);
		System.exit(0);
	}

	/** Starts the suite on the file record store, answers the sound prompt, waits for the title. */
	static void toTitle(String id) throws Exception {
		Suite.start("--rms", "file", "--id", id);
		Suite.waitForState("10/-1", 20000);
		Play.menuKey(Suite.FIRE);
		Suite.waitForState("3/12", 5000);
	}
}
