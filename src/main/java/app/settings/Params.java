package app.settings;

public final class Params {
	
	public int value = 0;
	public byte total = 0x0;
	public byte index = 0x0;
	
	public Params() {
	}
	
	/**
	 * Sets only value; total and index keep their default of zero.
	 */
	public Params(int i) {
		value = i;
	}

}
