/*
 * Holds a code and a message set through setters; getMessage returns only this message field, so
 * it is null until setMessage is called.
 */
package sew;

/**
 * Thrown when the exchange with the device fails, with a code and a message.
 */
public class CommunicationException extends Exception {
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
