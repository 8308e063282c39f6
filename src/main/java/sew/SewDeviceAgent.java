/*
 * Sends commands to the device and reads each reply back from the same command object. Each method
 * builds a SewCommand, appends any parameters, queues it on the proxy and waits on the command's
 * monitor for up to CMD_WAIT_TIME milliseconds. Replies are read with beginParameterSearch and a
 * lookup by parameter code, where -1 means a missing value. Each method catches its own exceptions
 * and returns a default result: null, 0, DISCONNECTED, an empty array or a default Signal.
 */
package sew;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;

/** Sends commands to the device through the proxy and reads back their responses.
 **/
class SewDeviceAgent {
	/**
	 * Not final and shared by every command method, so changing it changes every later wait.
	 */
	public static int CMD_WAIT_TIME = 20000;  // wait time in milliseconds

    // blocking communication queue
    protected BlockingQueue <SewFrame>incoming = null;
    protected BlockingQueue <SewFrame>outgoing = null;
    protected DeviceProxy proxy = null;
    
    public SewDeviceAgent(DeviceProxy proxy) {
    	this.proxy = proxy;
    }

	public String getDeviceID() throws CommunicationException {
		String id = null;
		
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 8);
			proxy.addInCommandQueue(cmd);
			// Object.wait needs the command's monitor held. The method goes on after a notify or
			// after the timeout alike, and reads whatever the command then holds.
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
			cmd.beginParameterSearch();
			// Parameter 4 carries the identifier, returned in lowercase hex, so 255 gives "ff". A
			// missing parameter leaves the result null.
			long value = cmd.getParameterValue((short) 4);
			if (value != -1)
				id = Long.toHexString(value);
		} catch (Exception ex) {
			CommunicationException bce = new CommunicationException();
			bce.setCode(2001);
			bce.setMessage("Cannot connect to the device");
		}
		
		return id;
	}
	
	/**
	 * The year goes out as its offset from 1900, and getClockTime adds 1900 back. Parameters 7, 6,
	 * 5, 10, 11 and 12 carry year, month, day, hour, minute and second, the same codes
	 * getClockTime reads.
	 */
	public void setTimeClock(int year, int month, int day, int hour, int minute, int second) {
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 4);
			// setup parameters
			cmd.appendParameter((short) 7, true, year-1900);
			cmd.appendParameter((short) 6, true, month);
			cmd.appendParameter((short) 5, true, day);
			cmd.appendParameter((short) 10, true, hour);
			cmd.appendParameter((short) 11, true, minute);
			cmd.appendParameter((short) 12, true, second);

			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
		} catch (Exception ex) {
			CommunicationException bce = new CommunicationException();
			bce.setCode(2000);
			bce.setMessage("Cannot get the clock of the device");
		}
	}
	
	public long getClockTime() {
		long time = 0;
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 3);

			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
			cmd.beginParameterSearch();
			int year = (int) cmd.getParameterValue((short) 7);
			cmd.beginParameterSearch();
			int month = (int) cmd.getParameterValue((short) 6);
			cmd.beginParameterSearch();
			int day = (int) cmd.getParameterValue((short) 5);
			cmd.beginParameterSearch();
			int hour = (int) cmd.getParameterValue((short) 10);
			cmd.beginParameterSearch();
			int minute = (int) cmd.getParameterValue((short) 11);
			cmd.beginParameterSearch();
			int second = (int) cmd.getParameterValue((short) 12);
			
			// The fields are read as local time in the default time zone. A missing year (-1)
			// leaves the result at 0.
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			c.set(year + 1900, month, day, hour, minute, second);
			if (year != -1)
				time = c.getTimeInMillis();
		} catch (Exception ex) {
			CommunicationException bce = new CommunicationException();
			bce.setCode(2000);
			bce.setMessage("Cannot get the clock of the device");
		}
		return time;
	}

	/**
	 * Opcode 10 with parameter 19 set to 1 starts streaming and set to 0 stops it. Parameter 18
	 * controls recording the same way. Without parameters, as in getDeviceStatus, the reply is
	 * read for both.
	 */
	public void startStreaming() {
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 10);
			// setup parameters
			cmd.appendParameter((short) 19, true, 1);
			
			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
		} catch (Exception ex) {
			CommunicationException bce = new CommunicationException();
			bce.setCode(2006);
			bce.setMessage("Cannot start the streaming");
		}
	}

	public void stopStreaming() {
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 10);
			// setup parameters
			cmd.appendParameter((short) 19, true, 0);
			
			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
		} catch (Exception ex) {
		}
	}

	public void startRecording() {
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 10);
			// setup parameters
			cmd.appendParameter((short) 18, true, 1);
			
			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
		} catch (Exception ex) {
		}		
	}

	public void stopRecording() {
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 10);
			// setup parameters
			cmd.appendParameter((short) 18, true, 0);
			
			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
		} catch (Exception ex) {
		}		
	}

	public int getDeviceStatus() {
		int status = SewBluetoothDevice.DISCONNECTED;
		int value = -1;
		
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.SYSTEM, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 10);
			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
			// 1 when streaming, plus 2 when recording
			status = SewBluetoothDevice.CONNECTED;
			cmd.beginParameterSearch();
			value = (int) cmd.getParameterValue((short) 19);
			if (value == 1)
				status = SewBluetoothDevice.STREAMING;
			cmd.beginParameterSearch();
			value = (int) cmd.getParameterValue((short) 18);
			if (value == 1)
				status += SewBluetoothDevice.RECORDING;
		} catch (Exception ex) {
		}		
		
		return status;
	}
	
	/**
	 * One beginParameterSearch is followed by repeated lookups of parameter 3 until -1, keeping
	 * the low 8 bits of each. A 65th channel overflows the array, and the exception is caught, so
	 * the first 64 are returned. The result is never null.
	 */
	public int [] getSignalsChannels() {
		int numberOfSignals=0;
		int channels[] = null;
		int intChannels[] = new int[64];
		int channel = -1;
		try {
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.ACQUISITION, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 2);
			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}
			cmd.beginParameterSearch();
			do {
				channel = (int) cmd.getParameterValue((short) 3);
				if (channel != -1)
					intChannels[numberOfSignals++] = 0xFF & channel;
			} while (channel != -1);
		} catch (Exception ex) {
		}
		
		channels = new int[numberOfSignals];
		System.arraycopy(intChannels, 0, channels, 0, numberOfSignals);
		
		return channels;
	}

	public Signal getSignal(int channel) {
		Signal signal = new Signal();
		long value = 0;

		try {
			// The same opcode with parameter 3 set to a channel asks for that channel. Parameters
			// 14, 1 and 13 then give its name, sampling frequency and enabled state.
			SewCommand cmd = new SewCommand(SewCommandsDefinition.Classes.ACQUISITION, SewCommandsDefinition.OpcodeFlag.COMMAND, (short) 2);
			// setup parameters
			cmd.appendParameter((short) 3, true, channel);
			
			proxy.addInCommandQueue(cmd);
			synchronized (cmd) {
				cmd.wait(CMD_WAIT_TIME);
			}

			// name of the signal
			cmd.beginParameterSearch();
			signal.setName(cmd.getStringParameterValue((short) 14));

			// sampling frequency
			cmd.beginParameterSearch();
			value = cmd.getParameterValue((short) 1);
			if (value != -1)
				signal.setSamplingFrequency(0xFF & value);
			
			// enabled state
			cmd.beginParameterSearch();
			value = cmd.getParameterValue((short) 13);
			// Only an explicit 0 disables the signal. A missing value keeps the default, enabled.
			if (value == 0)
				signal.setEnabled(false);
			
		} catch (Exception ex) {
		}
		
		return signal;
	}
	
}
