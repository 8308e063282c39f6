/*
 * Holds one packet's payload bytes and a separate size; setBuffer copies the slice, so later
 * changes to the source stream don't reach it, and size changes only through setSize or
 * subclasses.
 */
package sew;

/**
 * Bytes of one packet's payload, filled by SewCommand and SewData.
 */
class Payload {
	protected byte[] buffer = null;
	protected int size = 0;

	public byte[] getBuffer() {
		return buffer;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Keeps a copy of length bytes of stream, from offset on.
	 */
	public void setBuffer(byte[] stream, int offset, int length) {
		buffer = new byte[length];
		System.arraycopy(stream, offset, buffer, 0, length);
	}
}
