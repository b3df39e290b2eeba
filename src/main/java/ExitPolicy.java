/**
 * MIDP lets a MIDlet refuse only a conditional destroy request.
 */
public final class ExitPolicy {
	/**
	 * Private because the class holds only a static rule and is never instantiated.
	 */
	private ExitPolicy() {
	}

	/** True for a conditional request, false for an unconditional one. */
	public static boolean shouldBlockExit(boolean unconditional) {
		// MIDP allows a refusal only when the request is conditional.
		return !unconditional;
	}
}
