/*
 * Each test starts its own sensor thread and connects first, then drives one job and checks the
 * status the device reports and the exceptions it throws. Refused operations go through
 * assertNotApplied. Every test ends with disconnect except streamsEverySample, which only stops
 * streaming and then shows that commands go unanswered.
 */
package sew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The jobs, as an app calls them, against the sensor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SewBluetoothDeviceTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private SewBluetoothDevice device;

	@Before
	public void connect() throws Exception {
		new SewSensor(ADDRESS, 0x5E3A01).start();
		device = new SewBluetoothDevice(ADDRESS, "sew", "test sensor");
		device.connect();
	}

	/**
	 * Passes only if the call throws a DeviceException with code 3012; returning normally fails,
	 * and any other exception escapes and fails the test.
	 */
	private static void assertNotApplied(Operation operation) throws Exception {
		try {
			operation.run();
			fail("no DeviceException");
		} catch (DeviceException ex) {
			assertEquals(3012, ex.getCode());
		}
	}

	interface Operation {
		void run() throws Exception;
	}

	@Test
	public void connectsOnceAndDisconnectsOnce() throws Exception {
		assertNotApplied(device::connect);
		device.disconnect();
		assertEquals(SewBluetoothDevice.DISCONNECTED, device.getStatus());
		assertNotApplied(device::disconnect);
		// Robolectric hands out one socket, closed now: the sensor is out of reach
		try {
			device.connect();
			fail("no CommunicationException");
		} catch (CommunicationException ex) {
			// The failed reconnect carries code 2001, and the status must stay DISCONNECTED.
			assertEquals(2001, ex.getCode());
		}
		assertEquals(SewBluetoothDevice.DISCONNECTED, device.getStatus());
	}

	@Test
	public void readsIdAndClock() throws Exception {
		assertEquals("5e3a01", device.getDeviceID());
		// 400 days back, 34,560,000,000 ms; the 400L keeps the product in long, beyond int range.
		long time = System.currentTimeMillis() - 400L * 24 * 3600 * 1000;
		device.setClock(time);
		// a double delta: with an int one JUnit compares floats, which step by 131 s here
		assertEquals(time, device.getClock(), 10000.0);
		device.disconnect();
	}

	@Test
	public void listsSignals() throws Exception {
		Signal[] signals = device.getSignals();
		assertEquals(11, signals.length);
		for (Signal signal : signals)
			assertNotEquals(-1, SewUtils.getID(signal.getName()));
		device.disconnect();
	}

	@Test
	public void startsAndStopsRecording() throws Exception {
		assertEquals(SewBluetoothDevice.CONNECTED, device.getStatus());
		device.startRecording();
		assertEquals(SewBluetoothDevice.RECORDING, device.getStatus());
		assertTrue(device.isRecording());
		assertFalse(device.isStreaming());
		device.stopRecording();
		assertEquals(SewBluetoothDevice.CONNECTED, device.getStatus());
		assertNotApplied(device::stopRecording);
		device.disconnect();
	}

	@Test
	public void streamsEverySample() throws Exception {
		assertNotApplied(device::stopStreaming);
		long start = System.currentTimeMillis();
		device.startStreaming();
		Thread.sleep(1500);
		// a command sent while streaming gets its answer
		assertEquals(SewBluetoothDevice.STREAMING, device.getStatus());
		Thread.sleep(1500);
		DataBlock[] blocks = device.getDataBlocks();
		device.stopStreaming();
		// the proxy thread has ended, so commands get no answer
		SewDeviceAgent.CMD_WAIT_TIME = 500;
		try {
			assertNull(device.getDeviceID());
			assertEquals(0, device.getClock());
		} finally {
			SewDeviceAgent.CMD_WAIT_TIME = 20000;
		}

		// each channel's counter runs on by one from sample to sample, across blocks too
		Map<Integer, Integer> last = new HashMap<>();
		for (DataBlock block : blocks) {
			assertEquals(SewUtils.getName(block.getCode()), block.getSignal());
			assertTrue(((RegularDataBlock) block).getStartTimeInMillis() >= start);
			for (float value : block.getValues()) {
				Integer previous = last.put(block.getCode(), (int) value);
				if (previous != null)
					assertEquals(1, ((int) value - previous) & 0xFF);
			}
		}
		assertEquals(SewSensor.CHANNELS.length, last.size());
		// At one frame per 100 ms, 3 s give about 30 blocks per channel; asking for more than 10
		// leaves room for timing.
		assertTrue(blocks.length > 10 * SewSensor.CHANNELS.length);
	}
}
