/*
 * run polls the library's outgoing bytes every 10 ms, cuts them at each 0, decodes the frame and
 * passes it to answer. answer replies to each known SYSTEM command with a one-packet frame that
 * reuses the request's sequence number, and skips any other opcode. While streaming is on,
 * dataFrame is sent whenever nextFrame is due. Replies and data frames draw on the same
 * frameNumber counter.
 */
package sew;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the SEW sensor, a device: it answers on Robolectric's Bluetooth socket, in a thread of
 * its own. It answers the SYSTEM commands device ID (8), set clock (4), read clock (3) and the
 * streaming and recording switches and status (10), and while streaming sends a data frame every
 * FRAME_TIME ms: SAMPLES samples a channel, all taken from one running sample counter.
 */
class SewSensor extends Thread {
	static final int FRAME_TIME = 100;
	static final int SAMPLES = 4;
	// channel, packet flags: time stamp of 4 bytes (0x20), interval of 1 byte (0x08), sample size, unsigned
	static final int[][] CHANNELS = {
		{ SewUtils.ACC_X, 0x28 },               // 8 bits, signed
		{ SewUtils.ALG_ECG_HR, 0x28 | 1 },      // 8 bits, unsigned
		{ SewUtils.ECG, 0x28 | 1 << 1 },        // 12 bits, signed
		{ SewUtils.RESP, 0x28 | 2 << 1 | 1 },   // 16 bits, unsigned
	};

	private final BluetoothSocket socket;
	private final int id;
	private long clock = System.currentTimeMillis();
	private long clockSetAt = clock;
	private boolean streaming, recording;
	private long streamingStart, nextFrame;
	private int counter, frameNumber;

	SewSensor(String address, int id) throws IOException {
		// Robolectric gives every RFCOMM call of a test the same socket, the library's among them.
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		this.id = id;
		setDaemon(true);
	}

	/**
	 * Runs until the library closes the socket or stops reading it.
	 */
	public void run() {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		InputStream in = shadow.getOutputStreamSink();
		OutputStream out = shadow.getInputStreamFeeder();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		boolean wasConnected = false;

		try {
			while (!wasConnected || socket.isConnected()) {
				wasConnected |= socket.isConnected();
				while (in.available() > 0) {
					int b = in.read();
					if (b != 0) {
						received.write(b);
						continue;
					}
					received.write(0);
					byte[] frame = received.toByteArray();
					received.reset();
					answer(Cobs.decode(frame, frame.length), out);
				}
				if (streaming && System.currentTimeMillis() >= nextFrame) {
					out.write(dataFrame());
					nextFrame += FRAME_TIME;
				}
				sleep(10);
			}
		} catch (IOException | InterruptedException ex) {
		}
	}

	private void answer(byte[] bytes, OutputStream out) throws IOException {
		SewFrame frame = new SewFrame(bytes);
		if (!frame.isValid())
			return;
		frame.process();
		for (SewPacket packet : frame.getPackets()) {
			if (!(packet.getPayload() instanceof SewCommand))
				continue;
			SewCommand request = (SewCommand) packet.getPayload();
			if (request.getCommandClass() != SewCommandsDefinition.Classes.SYSTEM)
				continue;
			short opcode = request.getCommandOpcode();
			SewCommand response = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, opcode);
			Calendar c = Calendar.getInstance();
			switch (opcode) {
			case 8:
				response.appendParameter((short) 4, true, id);
				break;
			case 4:
				c.clear();
				c.set((int) parameter(request, 7) + 1900, (int) parameter(request, 6), (int) parameter(request, 5),
						(int) parameter(request, 10), (int) parameter(request, 11), (int) parameter(request, 12));
				clock = c.getTimeInMillis();
				clockSetAt = System.currentTimeMillis();
				break;
			case 3:
				c.setTimeInMillis(clock + System.currentTimeMillis() - clockSetAt);
				response.appendParameter((short) 7, true, c.get(Calendar.YEAR) - 1900);
				response.appendParameter((short) 6, true, c.get(Calendar.MONTH));
				response.appendParameter((short) 5, true, c.get(Calendar.DAY_OF_MONTH));
				response.appendParameter((short) 10, true, c.get(Calendar.HOUR_OF_DAY));
				response.appendParameter((short) 11, true, c.get(Calendar.MINUTE));
				response.appendParameter((short) 12, true, c.get(Calendar.SECOND));
				break;
			case 10:
				long value = parameter(request, 19);
				if (value == 1 && !streaming)
					nextFrame = streamingStart = System.currentTimeMillis();
				if (value != -1)
					streaming = value == 1;
				value = parameter(request, 18);
				if (value != -1)
					recording = value == 1;
				response.appendParameter((short) 19, true, streaming ? 1 : 0);
				response.appendParameter((short) 18, true, recording ? 1 : 0);
				break;
			default:
				continue;
			}
			response.insertSequenceNumber(request.getSequenceNumber());
			out.write(FrameMaker.getFrame(response, frameNumber++));
		}
	}

	private static long parameter(SewCommand request, int tag) {
		request.beginParameterSearch();
		return request.getParameterValue((short) tag);
	}

	/**
	 * One packet a channel: time stamp of the first sample (ms since streaming began), interval,
	 * then the samples, 12-bit ones two in three bytes, 16-bit ones low byte first.
	 */
	private byte[] dataFrame() {
		int interval = FRAME_TIME / SAMPLES;
		int time = (int) (nextFrame - streamingStart);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(frameNumber >> 8);
		frame.write(frameNumber++);
		frame.write(0);
		for (int[] channel : CHANNELS) {
			int sampleSize = (channel[1] >> 1) & 3;
			frame.write(channel[1]);
			frame.write(5 + SAMPLES * (2 + sampleSize) / 2);
			frame.write(channel[0]);
			for (int shift = 24; shift >= 0; shift -= 8)
				frame.write(time >> shift);
			frame.write(interval);
			for (int i = 0; i < SAMPLES; i++) {
				int value = counter + i;
				if (sampleSize == 0)
					frame.write(value);
				else if (sampleSize == 2) {
					frame.write(value);
					frame.write(value >> 8);
				}
				else if (i % 2 == 0)
					frame.write(value);
				else {
					frame.write(((value - 1) >> 8) & 0x0F | (value >> 4) & 0xF0);
					frame.write(value);
				}
			}
		}
		counter += SAMPLES;
		byte[] bytes = frame.toByteArray();
		int crc = CRC.crc16(bytes, bytes.length);
		frame.write(crc >> 8);
		frame.write(crc);
		return Cobs.encode(frame.toByteArray());
	}
}
