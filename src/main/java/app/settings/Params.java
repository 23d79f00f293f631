package app.settings;

public final class Params {
	
	public int value = 0;
	public byte first = 0x0;
	public byte second = 0x0;
	
	public Params() {
	}
	
	/**
	 * Sets only value; first and second keep their default of zero.
	 */
	public Params(int i) {
		value = i;
	}

}
