/*
 * Runs one whole session against the sensor thread and prints each result: connect, read the ID,
 * set and read back the clock, list the signals, switch recording on and off, stream for a second,
 * then disconnect.
 */
package sew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/**
 * Plays an app that uses the library, against the sensor stand-in: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		String address = "00:11:22:33:AA:BB";
		// The sensor must be running before connect, because it answers on the socket that the
		// device gets for the same address.
		new SewSensor(address, 0x5E3A01).start();

		SewBluetoothDevice device = new SewBluetoothDevice(address, "sew", "example sensor");
		device.connect();
		System.out.println("connected to " + device.getAddress());
		System.out.println("device ID: " + device.getDeviceID());
		device.setClock(System.currentTimeMillis());
		System.out.println("clock: " + new Date(device.getClock()));
		for (Signal signal : device.getSignals())
			System.out.println("signal " + signal.getName() + " at " + signal.getSamplingFrequency() + " Hz");
		System.out.println("status: " + device.getStatus());

		device.startRecording();
		System.out.println("recording: " + (device.getStatus() == SewBluetoothDevice.RECORDING) + ", " + device.isRecording());
		device.stopRecording();
		System.out.println("recording: " + (device.getStatus() == SewBluetoothDevice.RECORDING) + ", " + device.isRecording());
		try {
			// Recording was stopped just above, so this second stop is refused with a
			// DeviceException, and the example carries on.
			device.stopRecording();
		} catch (DeviceException ex) {
			System.out.println("stopping a recording that does not run: DeviceException " + ex.getCode() + ", " + ex.getMessage());
		}

		device.startStreaming();
		// While streaming, the sensor sends one frame every 100 ms, so about ten frames arrive in
		// this second, each with one block per channel.
		Thread.sleep(1000);
		DataBlock[] blocks = device.getDataBlocks();
		// The cast relies on every streamed block being a RegularDataBlock, as the tests also
		// assume.
		for (int i = 0; i < Math.min(8, blocks.length); i++)
			System.out.println("block " + blocks[i].getSignal() + " (" + blocks[i].getCode() + ") at "
					+ ((RegularDataBlock) blocks[i]).getStartTimeInMillis() + ": " + Arrays.toString(blocks[i].getValues()));
		device.stopStreaming();
		System.out.println("streaming stopped after " + blocks.length + " blocks; disconnecting (waits for the status)");
		device.disconnect();
		System.out.println("status: " + device.getStatus());
	}
}
