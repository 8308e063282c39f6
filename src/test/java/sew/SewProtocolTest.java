/*
 * Builds bytes by hand or through FrameMaker and checks what Cobs, SewFrame, SewFrameParser and
 * SewData read back from them, with no socket involved. parse runs a decoded frame through the
 * parser, and withCrc and samples build frames and single packets.
 */
package sew;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The wire format that the jobs rest on: COBS, frames, packets, samples and command parameters.
 */
public class SewProtocolTest {

	@Test
	public void cobsRoundTrips() {
		byte[] run = new byte[254];
		Arrays.fill(run, (byte) 7);
		// 254 non-zero bytes fill exactly one COBS block; 255 and 300 force a second block, and
		// the inputs with zeros end blocks early.
		byte[][] inputs = { { 0 }, { 0, 0, 5, 0 }, run, Arrays.copyOf(run, 255), Arrays.copyOf(run, 300) };
		for (byte[] input : inputs) {
			byte[] encoded = Cobs.encode(input);
			for (int i = 0; i < encoded.length - 1; i++)
				assertNotEquals(0, encoded[i]);
			assertEquals(0, encoded[encoded.length - 1]);
			assertArrayEquals(input, Cobs.decode(encoded, encoded.length));
		}
	}

	private static SewFrameParser parse(byte[] frame) {
		SewFrameParser parser = new SewFrameParser();
		parser.setFrame(frame);
		parser.process();
		return parser;
	}

	@Test
	public void commandFrameCarriesParametersAndRejectsWrongCrc() {
		SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 4);
		cmd.appendParameter((short) 7, true, 200);
		cmd.appendParameter((short) 6, true, 300);
		cmd.appendParameter((short) 5, true, 70000);
		cmd.appendParameter((short) 9, false, 0);
		cmd.insertSequenceNumber(42);
		// 513 is 0x0201, written high byte first into the first two frame bytes.
		byte[] encoded = FrameMaker.getFrame(cmd, 513);
		byte[] frame = Cobs.decode(encoded, encoded.length);

		assertEquals(513, new SewFrame(frame).getFrameNumber());
		SewCommand[] cmds = parse(frame).getCmds();
		assertEquals(1, cmds.length);
		assertTrue(cmds[0].isResponseOf(cmd));
		assertEquals(SewCommandsDefinition.OpcodeFlag.COMMAND, cmds[0].getType());
		assertEquals(SewCommandsDefinition.Classes.SYSTEM, cmds[0].getCommandClass());
		assertEquals(4, cmds[0].getCommandOpcode());
		// Tag 9 was appended without a value and reads 0; tag 99 was never appended and reads -1.
		long[] expected = { 200, 300, 70000, 0, -1 };
		short[] tags = { 7, 6, 5, 9, 99 };
		for (int i = 0; i < tags.length; i++) {
			cmds[0].beginParameterSearch();
			assertEquals(expected[i], cmds[0].getParameterValue(tags[i]));
		}
		// the bytes after parameter 6
		cmds[0].beginParameterSearch();
		cmds[0].getParameterValue((short) 6);
		// Parameter 5 is its tag, length 4, then 70000 = 0x00011170 high byte first; parameter 9
		// is its tag with length 0.
		assertArrayEquals(new byte[] { 5, 4, 0, 1, 0x11, 0x70, 9, 0 }, cmds[0].getParameter());

		frame[frame.length - 1] ^= 1;
		SewFrameParser parser = parse(frame);
		assertEquals(0, parser.getCmds().length);
		assertEquals(0, parser.getDataBlocks().length);
	}

	/**
	 * Writes the CRC of all but the last two bytes into those two bytes, in place, as FrameMaker
	 * does before encoding.
	 */
	private static byte[] withCrc(byte[] frame) {
		int crc = CRC.crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) (crc >> 8);
		frame[frame.length - 1] = (byte) crc;
		return frame;
	}

	@Test
	public void packetsWithLargeFlagsAndLargeSize() {
		// frame number, flags (large flags), a 300-sample unsigned packet with large size, then a
		// 2-sample signed one, CRC
		byte[] frame = new byte[3 + 5 + 300 + 4 + 2 + 2];
		// Frame flag 8 gives each packet two flag bytes: packet one has 0x81 in byte 4, meaning
		// unsigned with a two-byte size, and 0x012C = 300 in bytes 5 and 6.
		frame[2] = 8;
		frame[4] = (byte) 0x81;
		frame[5] = 0x01;
		frame[6] = 0x2C;
		frame[7] = SewUtils.ACC_X;
		for (int i = 0; i < 300; i++)
			frame[8 + i] = (byte) i;
		frame[310] = 2;
		frame[311] = SewUtils.ACC_Y;
		frame[312] = -1;
		frame[313] = 5;

		RegularDataBlock[] blocks = parse(withCrc(frame)).getDataBlocks();
		assertEquals(2, blocks.length);
		assertEquals(SewUtils.ACC_X_TXT, blocks[0].getSignal());
		assertEquals(300, blocks[0].getValues().length);
		assertEquals(255, blocks[0].getValues()[255], 0);
		assertEquals(299 & 0xFF, blocks[0].getValues()[299], 0);
		assertArrayEquals(new float[] { -1, 5 }, blocks[1].getValues(), 0);
	}

	private static RegularDataBlock samples(int flags, int... bytes) {
		byte[] payload = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			payload[i] = (byte) bytes[i];
		SewData data = new SewData(flags, SewUtils.ECG, payload, 0, payload.length);
		assertTrue(data.parseHeader());
		return data.getDataBlock();
	}

	@Test
	public void samplesOf8And12And16Bits() {
		// Flag bit 0 selects unsigned and bits 1-2 select the sample size (0: 8, 1: 12, 2: 16
		// bits), so flags 0 to 5 cover every case.
		assertArrayEquals(new float[] { -1, 127 }, samples(0, 0xFF, 0x7F).getValues(), 0);
		assertArrayEquals(new float[] { 255, 127 }, samples(1, 0xFF, 0x7F).getValues(), 0);
		// 0xFFF and 0x800, then 0x123 alone
		int[] twelve = { 0xFF, 0x8F, 0x00, 0x23, 0x01 };
		assertArrayEquals(new float[] { -1, -2048, 0x123 }, samples(2, twelve).getValues(), 0);
		assertArrayEquals(new float[] { 4095, 2048, 0x123 }, samples(3, twelve).getValues(), 0);
		assertArrayEquals(new float[] { -1, 0x1234 }, samples(4, 0xFF, 0xFF, 0x34, 0x12).getValues(), 0);
		assertArrayEquals(new float[] { 65535, 0x1234 }, samples(5, 0xFF, 0xFF, 0x34, 0x12).getValues(), 0);

		// time stamp of 4 bytes (1000) and interval of 10 ms: the block starts after its samples
		RegularDataBlock block = samples(0x28, 0, 0, 0x03, 0xE8, 10, 1, 2);
		assertArrayEquals(new float[] { 1, 2 }, block.getValues(), 0);
		assertEquals(1020, block.getStartTimeInMillis());

		// time stamp of 1 byte, unsigned
		assertEquals(200, samples(0x40, 200, 1).getStartTimeInMillis());

		// a time stamp that does not fit is dropped
		assertFalse(new SewData(0x20, SewUtils.ECG, new byte[3], 0, 3).parseHeader());
	}
}
