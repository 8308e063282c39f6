/*
 * Background thread that owns the link to one device and runs a request/response loop. On each
 * pass it sends at most one queued command, then reads bytes until a zero-delimited frame arrives,
 * COBS-decodes it and hands it to the frame parser. Parsed data blocks go to a queue that callers
 * drain. Parsed responses are matched to sent commands by sequence number, and the waiting command
 * object is filled in and notified. setFrameParser must be called before start, because
 * receivePayloads uses the parser directly.
 */
package sew;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class DeviceProxy extends Thread {
		
	private final String TAG="DeviceProxy";
	BluetoothCommunicationAgent  bluetoothAgent=null;	
	BluetoothDevice bluetoothDevice=null;	
	private BlockingQueue<SewCommand> commandQueue =null;
	private BlockingQueue<RegularDataBlock> dataQueue =null;
	/**
	 * Commands that have been sent and are still waiting for their response, in send order.
	 */
	private BlockingQueue<SewCommand> sentCommandDeque=null;
	/**
	 * Volatile so that a kill request made on another thread is seen by the run loop.
	 */
	private volatile boolean kill = false; 
	private boolean terminated = false;
	/**
	 * Incremented for every sent command and wraps as a byte; responses are matched on this
	 * number.
	 */
	private byte sequence=0;
	private int frameNumber=0;
	private SewFrameParser parser=null;
	/**
	 * Bytes from the last agent read that are not yet consumed, with streamIdx marking the next
	 * one. When one read holds the end of one frame and the start of the next, the rest is kept
	 * for the following call.
	 */
	private byte [] savedStream= new byte[0];
	private int streamIdx=0;	
	
	public DeviceProxy(String address) throws CommunicationException {
		SewBluetoothDevice device=DeviceFinder.getDevice(address);
		bluetoothDevice=device.getRemoteDevice();
		bluetoothAgent=new BluetoothCommunicationAgent(bluetoothDevice);
		terminated=false;
		commandQueue=new LinkedBlockingQueue<SewCommand>();
		dataQueue=new LinkedBlockingQueue<RegularDataBlock>();
		sentCommandDeque=new LinkedBlockingQueue<SewCommand>();
	}
	
	public void connect () throws CommunicationException {
		bluetoothAgent.connect();
	}
	
	public void disconnect () throws IOException {
		bluetoothAgent.cancel();
	}
	
	public void addInCommandQueue(SewCommand cmd) throws InterruptedException{
		commandQueue.put(cmd);
	}
	
	public void addInDataQueue(RegularDataBlock[] rdbs) throws InterruptedException{
		if (rdbs!=null){
			for (int i=0; i<rdbs.length;i++)
				dataQueue.put(rdbs[i]);
		}
	}
	
	/**
	 * signalCode is not used. It drains as many blocks as the queue held when the call began;
	 * blocks added during the drain stay for the next call.
	 */
	public RegularDataBlock[] retreiveFromDataQueue(int signalCode){
		RegularDataBlock[] rdbs = null;
		if (dataQueue!=null){
			rdbs=new RegularDataBlock[dataQueue.size()];
			for (int i=0; i<rdbs.length;i++)
				rdbs[i]=dataQueue.poll();
		}
		return rdbs;
	}
	
	/**
	 * Replaces the queue with a new empty one instead of clearing it.
	 */
	public void flushDataQueue(){
		dataQueue=new LinkedBlockingQueue<RegularDataBlock>();
	}
	
	/**
	 * The sequence number is stamped before framing so the frame carries it. The command is added
	 * to sentCommandDeque only after send returns. Any exception is swallowed and reported as
	 * false.
	 */
	private boolean sendNextCommand () {
		boolean sent=false;
		try{
			if(commandQueue.size()>0){
				SewCommand cmd=commandQueue.poll();
				if (cmd !=null){
					cmd.insertSequenceNumber(sequence++);
					byte [] outgoing=FrameMaker.getFrame(cmd,frameNumber++);
					bluetoothAgent.send(outgoing);
					sentCommandDeque.add(cmd);
					sent=true;
				}
			}
		}
		catch (Exception ex){;}
		return sent;
	}
	
	/**
	 * Takes bytes one at a time from savedStream, refilling it from the agent whenever it runs
	 * out, until a zero byte ends the frame. waitTime goes back to zero whenever data arrives. The
	 * loop gives up once waitTime exceeds 3000, which is after seven empty 500 ms sleeps in a row.
	 * Returns null when no frame was parsed, on overflow, or on an exception.
	 */
	private SewCommand[] receivePayloads(){
		byte[] buffer=new byte[4096];
		int length=0;
		byte b=-1;
		SewCommand[] cmds=null;
		RegularDataBlock[] dataBlocks=null;
		boolean receiving=streamIdx<savedStream.length; // bytes left over from an earlier read
		boolean overflow=false;
		int waitTime=0;

		try{		
			do {
				if (streamIdx>=savedStream.length){
					savedStream= bluetoothAgent.receive();		
					if (savedStream.length>0){
						receiving=true;
						waitTime=0;
						streamIdx=0;
					}
					else{
						receiving=false;
						waitTime+=500;
						sleep (500);
					}
				}
				else {
					b=savedStream[streamIdx++]; 
					// Bytes beyond 4096 are still consumed up to the delimiter, so the next call
					// starts at a frame boundary, but this frame is discarded.
					if (length<buffer.length)
						buffer[length++]=b;
					else
						overflow=true;
				}
			} 
			while (b!=0 && waitTime<=3000);
			if (overflow){
				Log.w(TAG, "frame exceeds receive buffer");
			}
			else if (receiving){
				// length includes the zero delimiter, which is what Cobs.decode expects.
				parser.setFrame(Cobs.decode(buffer, length));
				parser.process();
				cmds = parser.getCmds();
				dataBlocks=parser.getDataBlocks();
				if (dataBlocks!=null && dataBlocks.length>0)
					addInDataQueue(dataBlocks);
			}
			else{
				Log.w(TAG, "nothing in the queue");
			}
		}
		catch (Exception ex){
			Log.e(TAG, ex.getMessage());
		}

		return cmds;
	}
	
	/**
	 * Waits for responses only when a command was sent. With nothing to send, each pass makes one
	 * receive attempt, which keeps streamed data flowing into the data queue.
	 */
	public void run(){
		boolean sent;
		SewCommand sentCmd=null;
		int rcmdIdx, scmdIdx;

		while (!kill){
		sent=sendNextCommand();
			SewCommand[] responses = null;
			do {
				responses = receivePayloads();
			} while (responses==null && sent && !kill);
			
			if (responses != null){
				for (rcmdIdx=0; rcmdIdx<responses.length; rcmdIdx++){
					// Rotates the pending deque: each entry is removed and then either completed
					// or added back at the tail.
					for (scmdIdx=0; scmdIdx <sentCommandDeque.size(); scmdIdx++){
						sentCmd = sentCommandDeque.remove();
						if (responses[rcmdIdx].isResponseOf(sentCmd)){
							sentCmd.setSize(responses[rcmdIdx].getSize());
							sentCmd.setBuffer(responses[rcmdIdx].getBuffer(), 0, responses[rcmdIdx].getBuffer().length);
							sentCmd.beginParameterSearch();
							// The waiting caller is woken only after size, buffer and the
							// parameter cursor are set, so it can read the response at once.
							synchronized (sentCmd){
								sentCmd.notifyAll();
							}
						}
						else{
							sentCommandDeque.add(sentCmd);
						}
					}
				}
		    }
		}
		terminated = true;
		Log.i(TAG, "device proxy thread is terminated");

	}

	public void kill() {
		kill=true;
	}
	
	public boolean isTerminated() {
		return terminated;
	}
	
	public void setFrameParser(SewFrameParser parser) {
		this.parser=parser;
		
	}

}
