/*
 * Wraps one command in a single-packet frame, protected by a CRC and COBS-encoded.
 */
package sew;

/**
 * Builds the frame that carries one command, as SewFrame reads it.
 */
class FrameMaker {

	/**
	 * Frame number (2 bytes, high first), flag byte 0, one packet (flags 0, size, channel 0, the
	 * command's bytes up to its index), CRC (2 bytes, high first); COBS-encoded, ending with 0.
	 */
	public static byte[] getFrame(SewCommand cmd, int frameNumber) {
		int length = cmd.getIndex();
		// Three frame header bytes, three packet header bytes, the command bytes and two CRC
		// bytes; a 10-byte command gives an 18-byte frame.
		byte[] frame = new byte[3 + 3 + length + 2];

		frame[0] = (byte) (frameNumber >> 8);
		frame[1] = (byte) frameNumber;
		// Bytes 2, 3 and 5 keep the 0 they were allocated with.
		frame[4] = (byte) length;
		System.arraycopy(cmd.getBuffer(), 0, frame, 6, length);

		int crc = CRC.crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) (crc >> 8);
		frame[frame.length - 1] = (byte) crc;

		return Cobs.encode(frame);
	}
}
