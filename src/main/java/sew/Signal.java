/*
 * Holds the description of one signal: its name, ID, sampling frequency, enabled state and the
 * scale and sample fields. A new Signal is enabled, with numeric fields at 0 and object fields
 * null. SewDeviceAgent.getSignal fills only the name, sampling frequency and enabled state. Most
 * accessors are package-private and visible only inside sew.
 */
package sew;

public class Signal {
	private String  name;
	private int     id;
	private String  transducer;
	private String  unit;
	private float   minphys;
	private float   maxphys;
	private int     mindig;
	private int     maxdig;
	private int     numberOfSamples;
	private String  prefiltering;
	private float[] values;
	private float   samplingFrequency;
	private boolean enabled;
	
	public Signal() {
		enabled = true;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	int getNumberOfSamples() {
		return numberOfSamples;
	}

	void setNumberOfSamples(int numberOfSamples) {
		this.numberOfSamples = numberOfSamples;
	}

	float[] getValues() {
		return values;
	}

	/**
	 * The array is kept by reference, so later changes made by the caller show through getValues.
	 */
	void setValues(float[] values) {
		this.values = values;
	}

	String getTransducer() {
		return transducer;
	}

	void setTransducer(String transducer) {
		this.transducer = transducer;
	}

	String getUnit() {
		return unit;
	}

	void setUnit(String unit) {
		this.unit = unit;
	}

	float getMinphys() {
		return minphys;
	}

	void setMinphys(float minphys) {
		this.minphys = minphys;
	}

	float getMaxphys() {
		return maxphys;
	}

	void setMaxphys(float maxphys) {
		this.maxphys = maxphys;
	}

	int getMindig() {
		return mindig;
	}

	void setMindig(int mindig) {
		this.mindig = mindig;
	}

	int getMaxdig() {
		return maxdig;
	}

	void setMaxdig(int maxdig) {
		this.maxdig = maxdig;
	}

	String getPrefiltering() {
		return prefiltering;
	}

	void setPrefiltering(String prefiltering) {
		this.prefiltering = prefiltering;
	}

	public float getSamplingFrequency() {
		return samplingFrequency;
	}

	/**
	 * Stored as a float, although getSignal passes a value limited to 0 through 255.
	 */
	public void setSamplingFrequency(float samplingFrequency) {
		this.samplingFrequency = samplingFrequency;
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
