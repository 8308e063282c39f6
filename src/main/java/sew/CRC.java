/*
 * Computes a 16-bit CRC over the first length bytes, most significant bit first; each caller
 * appends the result high byte first.
 */
package sew;

/**
 * Frame check: CRC-16/CCITT, polynomial 0x1021, start 0xFFFF.
 */
class CRC {

	public static int crc16(byte[] buffer, int length) {
		int crc = 0xFFFF;

		for (int i = 0; i < length; i++) {
			crc ^= (buffer[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}
}
