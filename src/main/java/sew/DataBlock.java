/*
 * Holds a signal name, its numeric code and the sample values; values stays null after the
 * two-argument constructor until setValues, and arrays are stored as given.
 */
package sew;

/**
 * Samples of one signal, as getDataBlocks returns them.
 */
public class DataBlock {
	protected String signal;
	protected int code;
	protected float[] values;

	public DataBlock(String signal, int code) {
		this.signal = signal;
		this.code = code;
	}

	public DataBlock(String signal, int code, float[] values) {
		this(signal, code);
		this.values = values;
	}

	public String getSignal() {
		return signal;
	}

	public int getCode() {
		return code;
	}

	public float[] getValues() {
		return values;
	}

	public void setValues(float[] values) {
		this.values = values;
	}
}
