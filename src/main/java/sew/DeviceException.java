/*
 * Holds a code and a message set through setters; getMessage returns only this message field, so
 * it is null until setMessage is called.
 */
package sew;

/**
 * Thrown with code 3012 when an operation cannot be applied in the device's state.
 */
public class DeviceException extends Exception {
	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
