public final class BoundedValue {

	private int maxValue;
	private int value;

	// Only the last argument is used: it sets the maximum, and the value starts at it.
	public BoundedValue(int x, int y, int width, int height, int red1, int green1, int blue1,
			int red2, int green2, int blue2, int max) {
		maxValue = max;
		value = maxValue;
	}

	/**
	 * Values are clamped into 0 to maxValue, e.g. with a maximum of 100, 150 becomes 100 and -5
	 * becomes 0.
	 */
	public final void setValue(int v) {
		value = v;
		if (value < 0) {
			value = 0;
		}
		if (value > maxValue) {
			value = maxValue;
		}
	}

}
