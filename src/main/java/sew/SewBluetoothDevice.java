/*
 * Public interface to one wearable sensor reached over Bluetooth. connect builds a DeviceProxy
 * with a frame parser, opens the link and starts the proxy thread. Every device command then goes
 * through a short-lived SewDeviceAgent wrapped around that proxy. The cached status field gates
 * every operation: getStatus refreshes it from the device only while it is above DISCONNECTED, and
 * the start and stop methods throw a DeviceException when the current state does not allow them.
 */
package sew;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * @brief Bluetooth wearable sensor device.
 *
 */
public class SewBluetoothDevice {
	private static final String TAG = "SewBluetoothDevice"; ///< Class TAG for debug purpose.
	public static final int BLUETOOTH=0; ///< Connection Type, BLUETOOTH 
	public static final int USB=1; ///< Connection Type, USB
	public static final int UART=2; ///< Connection Type, UART
	public static final int DISCONNECTED=-1; ///< 	// Indicates that the device is disconnected
	public static final int CONNECTED=0; ///< 	// Indicates that the device is connected
	public static final int STREAMING=1; ///< 	// Indicates that the device is streaming
	public static final int RECORDING=2; ///< 	// Indicates that the device is recording
	public static final int STREAMING_RECORDING=3; ///< 	// Indicates that the device is streaming and recording
	public static final int DOWNLOADING=4; ///< 	// Indicates that the device is downloading data

	protected String name=null;	///< Sensor name
	protected String address=null; ///< Sensor Bluetooth address
	protected String description = null; ///< Sensor description
	protected int channel; ///< Sensor communication channel
	protected DeviceProxy deviceProxy=null; ///< Proxy to the bluetooth device
	protected Signal[] signals=null; ///< Array of signals recorded by the sensor
	/**
	 * Wall-clock time taken when startStreaming succeeds; getDataBlocks adds it to the relative
	 * block times.
	 */
	protected long streamingStartTimeInMillis=0;
	protected long recordingStartTimeInMillis=0;
	/**
	 * Cached device state. Only connect, disconnect and getStatus assign it.
	 */
	protected int status = DISCONNECTED;
	/**
	 * Android device handle set by package code through setRemoteDevice; DeviceProxy reads it to
	 * open the socket.
	 */
	private BluetoothDevice bluetoothDevice=null;
	
	/**
	 * @brief Constructor.
	 * Does not perform a bluetooth scan, and constructs the SewBluetoothDevice with the given name and address.
	 * @param address Bluetooth address.
	 * @param name Sensor name.
	 * @param description Sensor description.
	 */
	public SewBluetoothDevice(String address, String name, String description) {
		super();
	    this.address=address;
	    this.name=name;
	    this.description = description;
		channel=BLUETOOTH;
		status=DISCONNECTED;
		signals=null;
	}
	
	/**
	 * @brief Connects to the device.
	 * @throws CommunicationException
	 * @throws DeviceException 
	 */
	public void connect () throws CommunicationException, DeviceException {
			// getStatus does not query the device while the status is DISCONNECTED, so a new
			// object reaches the connect path. The parser is set before start, and the socket
			// connects before the thread begins reading from it. If any step throws, status stays
			// DISCONNECTED.
			getStatus();
			if (status==DISCONNECTED){
				deviceProxy=new DeviceProxy(getAddress());
				deviceProxy.setFrameParser(new SewFrameParser());
				deviceProxy.connect();
				deviceProxy.start();
				status=CONNECTED;
			}
			else {
				DeviceException de=new DeviceException();
				de.setCode(3012);
				de.setMessage("Operation cannot be applied");
				throw de;
			}
	}
	
	/**
	 * @brief Disconnects from the device.
	 * @throws CommunicationException
	 * @throws DeviceException
	 */
	public void disconnect () throws CommunicationException, DeviceException {
		getStatus();
		if (status!=DISCONNECTED){
			try {
				// The proxy thread is stopped first so that it stops reading before the socket is
				// closed.
				killDeviceProxy();
				deviceProxy.disconnect();
				status=DISCONNECTED;
			} catch (IOException ex) {
				CommunicationException bce=new CommunicationException();
				bce.setCode(2000);
				bce.setMessage("Cannot disconnect from the device");
				throw bce;
			}
		}
		else {
			   DeviceException de=new DeviceException();
				de.setCode(3012);
				de.setMessage("Operation cannot be applied");
				throw de;			
		}
	}
	
	/**
	* @brief Returns the communication channel used.
	*/
	public int getCommChannel() {
		return channel;
	}
	
	/**
	 * @brief Returns the device ID.
	 */
	public String getDeviceID () throws CommunicationException{
		// Each call wraps the current proxy in a new agent; before connect the proxy is null.
		SewDeviceAgent agent =new SewDeviceAgent(deviceProxy);
		return agent.getDeviceID();
	}

	/**
	 * @brief Sets the device clock.
	 * @param time The time in milliseconds since January 1, 1970 to be set on the clock.
	 */
	public void setClock(long time) throws CommunicationException {
		SewDeviceAgent agent =new SewDeviceAgent(deviceProxy);
		// Splits the timestamp into calendar fields in the phone's default time zone. MONTH is
		// Calendar's zero-based month and is passed on unchanged.
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.setTimeInMillis(time);
		int year= c.get(Calendar.YEAR);
		int month=c.get(Calendar.MONTH);
		int day=c.get(Calendar.DAY_OF_MONTH);
		int hour=c.get(Calendar.HOUR_OF_DAY);
		int minute=c.get(Calendar.MINUTE);
		int second=c.get(Calendar.SECOND);
		agent.setTimeClock(year,month,day,hour,minute,second);

	}
	/**
	 * @brief Gets the device clock.
	 */
	public long getClock( ) throws CommunicationException{
		SewDeviceAgent agent =new SewDeviceAgent(deviceProxy);
		return agent.getClockTime();
	}
	
	
	
	/**
	 * Builds a fixed table of eleven signals once, on the first call made while the cached status
	 * is above DISCONNECTED; before connect it returns null. Frequencies below one mean one sample
	 * every several seconds: for example, 1/5 Hz is one value every 5 s.
	 */
	public Signal[] getSignals() throws CommunicationException{
		
		if(status>DISCONNECTED && signals==null){
			//HARDCODED VALUES
			
			signals=new Signal[11];
			signals[0]=new Signal();
			signals[0].setName("ecg");
			signals[0].setEnabled(true);
			signals[0].setSamplingFrequency(250);
			
			signals[1]=new Signal();
			signals[1].setName("resp");
			signals[1].setEnabled(true);
			signals[1].setSamplingFrequency(25);
			
			signals[2]=new Signal();
			signals[2].setName("acc_x");
			signals[2].setEnabled(true);
			signals[2].setSamplingFrequency(25);
			
			signals[3]=new Signal();
			signals[3].setName("acc_y");
			signals[3].setEnabled(true);
			signals[3].setSamplingFrequency(25);
			
			signals[4]=new Signal();
			signals[4].setName("acc_z");
			signals[4].setEnabled(true);
			signals[4].setSamplingFrequency(25);
			
			signals[5]=new Signal();
			signals[5].setName("hr");
			signals[5].setEnabled(true);
			signals[5].setSamplingFrequency(1f/5f);
			
			signals[6]=new Signal();
			signals[6].setName("br");
			signals[6].setEnabled(true);
			signals[6].setSamplingFrequency(1f/15f);
			
			signals[7]=new Signal();
			signals[7].setName("ecg_qi");
			signals[7].setEnabled(true);
			signals[7].setSamplingFrequency(1f/5f);
			
			signals[8]=new Signal();
			signals[8].setName("resp_qi");
			signals[8].setEnabled(true);
			signals[8].setSamplingFrequency(1f/5f);
			
			signals[9]=new Signal();
			signals[9].setName("class");
			signals[9].setEnabled(true);
			signals[9].setSamplingFrequency(1f/5f);
			
			signals[10]=new Signal();
			signals[10].setName("pace");
			signals[10].setEnabled(true);
			signals[10].setSamplingFrequency(1f/5f);
			
		}
		return signals;
	}

	/**
	 * @brief Starts streaming
	 * @exception DeviceException Thrown if the device is already streaming.
	 */
	public void startStreaming () throws CommunicationException, DeviceException {
		// Unlike the other start and stop methods, this one does not refresh status first and
		// relies on the cached value. The start time is taken after the agent call returns.
		if (!isStreaming()){
			SewDeviceAgent agent=new SewDeviceAgent(deviceProxy);
			agent.startStreaming();
			streamingStartTimeInMillis=System.currentTimeMillis();
		}
		else{
			DeviceException de=new DeviceException();
			de.setCode(3012);
			de.setMessage("Operation cannot be applied");
			throw de;
			}
	}

	/**
	 * @brief Stops streaming
	 */
	public void stopStreaming() throws CommunicationException, DeviceException {
		getStatus();
		if (isStreaming()){
			SewDeviceAgent agent=new SewDeviceAgent(deviceProxy);
			agent.stopStreaming();
			// After the stop command, the proxy thread is killed and awaited with no time limit,
			// checking once a second.
			deviceProxy.kill();
			while (deviceProxy.isAlive())
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					;
				}
		}
		else{
			DeviceException de=new DeviceException();
			de.setCode(3012);
			de.setMessage("Operation cannot be applied");
			throw de;
		}
	}

	/**
	 * @brief Returns streamed signals
	 * @return Array of data blocks containing samples
	 */
	public DataBlock[] getDataBlocks (){
		// Drains the proxy's queue and turns each block's relative start time into an absolute
		// one, changing the blocks in place. Example: a block at 2000 ms, after streaming began at
		// 1,000,000 ms, becomes 1,002,000.
		RegularDataBlock[] rdbs=deviceProxy.retreiveFromDataQueue(0);
		//align time of samples
		RegularDataBlock db;
		for (int i=0;i<rdbs.length;i++ ){
			db=rdbs[i];
			db.setStartTimeInMillis(streamingStartTimeInMillis+db.getStartTimeInMillis());
		}
		return rdbs;
	}

	/**
	 * @brief Gets the current device status. 
	 * Updates the private variable status.
	 * @return The status of the device.
	 */
	public int getStatus () throws CommunicationException{
		    	SewDeviceAgent agent=new SewDeviceAgent(deviceProxy);
				// The device is queried only while the cached status is above DISCONNECTED, so
				// before connect no command is sent.
				if (status>DISCONNECTED)
					status=agent.getDeviceStatus();

			return status;
	}
	
	/**
	 * @brief Returns true if the device is streaming.
	 * @return True if the device is streaming, false otherwise.
	 */
	public boolean isStreaming() throws CommunicationException{
		// Reads only the cached status; call getStatus first to get a current value.
		boolean itis=false;
			if(status==STREAMING || status==STREAMING_RECORDING)
					itis=true;
			return itis;	
	}

	/**
	 * @brief Returns true if the device is recording.
	 * @return True if the device is recording, false otherwise.
	 */
	public boolean isRecording() throws CommunicationException{
		boolean itis=false;
			if(status==RECORDING || status==STREAMING_RECORDING)
					itis=true;
			return itis;
	}
	
	/**
	 * @brief Starts recording.
	 * @throws CommunicationException
	 */
	public void startRecording() throws CommunicationException, DeviceException {
		getStatus();
		if (!isRecording()){
			SewDeviceAgent agent =new SewDeviceAgent(deviceProxy);
			agent.startRecording();
		}
		else {
			DeviceException de=new DeviceException();
			de.setCode(3012);
			de.setMessage("Operation cannot be applied");
			throw de;
		}
	}
	
	/**
	 * @brief Stops recording.
	 * @throws CommunicationException
	 */
	public void stopRecording() throws CommunicationException, DeviceException {
		getStatus();
		if (isRecording()){
			SewDeviceAgent agent =new SewDeviceAgent(deviceProxy);
		 	agent.stopRecording();
	    }
		else {
			DeviceException de=new DeviceException();
			de.setCode(3012);
			de.setMessage("Operation cannot be applied");
			throw de;
		}
	}
	
    /**
     * Asks the proxy thread to stop and waits up to 30 × 100 ms = 3 s for it. If the thread is
     * still alive after that, it only logs a warning and returns.
     */
    private void killDeviceProxy (){
		if (deviceProxy==null)
			return;
			deviceProxy.kill();
			int wait=0;
			while (deviceProxy.isAlive() && wait< 30){
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					;
				}
				wait++;
			}
			if (deviceProxy.isAlive()){
				Log.w(TAG, "streaming agent thread is still alive!!!");
			}
			else
				Log.i(TAG,"streaming agent thread is dead");
	}
	
	public String getAddress(){
		return address;
	}
	
	public String getName(){
		return name;
	}
	
	public String getDescription(){
		return description;
	}
	
	void setRemoteDevice(BluetoothDevice device ){
		bluetoothDevice=device;
	}
	
	BluetoothDevice getRemoteDevice( ){
		return bluetoothDevice;
	}

	
	
}
