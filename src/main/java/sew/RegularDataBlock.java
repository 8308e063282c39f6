/*
 * A block of samples taken at a fixed rate, adding a start time and a sampling frequency to what
 * DataBlock holds.
 */
package sew;

	public class RegularDataBlock extends DataBlock{
	private long startTimeInMillis;
	private float samplingFrequency;
	
	public RegularDataBlock(String signal, int code){
		super(signal,code);
	}
	
	
	/**
	 * Preallocates the inherited values array with numberOfSamples zeros.
	 */
	public RegularDataBlock(String signal, int code, int numberOfSamples){
		super(signal,code);
		values = new float[numberOfSamples];
	}
	
	/**
	 * startTimeInMillis may be relative to the start of streaming;
	 * SewBluetoothDevice.getDataBlocks adds the streaming start time to it.
	 */
	public RegularDataBlock(String signal, int code, long startTimeInMillis, float samplingFrequency, float[] samples){
		super(signal, code, samples);
		this.startTimeInMillis=startTimeInMillis;
		this.samplingFrequency=samplingFrequency;
	}

	public long getStartTimeInMillis() {
		return startTimeInMillis;
	}
	
	public void setStartTimeInMillis(long startTimeInMillis) {
		this.startTimeInMillis = startTimeInMillis;
	}	
	
	public float getSamplingFrequency() {
		return samplingFrequency;
	}
	
	public void setSamplingFrequency(float samplingFrequency) {
		this.samplingFrequency=samplingFrequency;
	}	


}
