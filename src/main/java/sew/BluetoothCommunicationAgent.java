/*
 * Wraps one RFCOMM socket to a remote Bluetooth device and offers byte-level send and receive over
 * it. The constructor only creates the socket. connect must succeed before receive or send,
 * because they use the input and output streams that connect fills in. Device discovery is
 * cancelled before every connection attempt, and cancel closes the socket.
 */
package sew;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

	class BluetoothCommunicationAgent extends Thread {
		
		private BluetoothSocket socket; 
	     private InputStream is;
	     private OutputStream os;
	     private final BluetoothDevice bluetoothDevice;
	     /**
	      * Scratch buffer for the no-argument receive, so one call returns at most 1024 bytes.
	      */
	     private byte[] buffer = new byte[1024];
	 
	     /**
	      * A failure to create the socket is turned into a CommunicationException; no connection
	      * is opened here.
	      */
	     public BluetoothCommunicationAgent(BluetoothDevice device) throws CommunicationException { 
		     UUID serialuuid= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	         bluetoothDevice = device;
	         try { 
	         	socket = device.createRfcommSocketToServiceRecord(serialuuid);
	         } catch (IOException e) {
	             CommunicationException bce=new CommunicationException();
	             bce.setCode(2001);
	             bce.setMessage("Cannot connect to the device");
	             throw bce;
	         }
	     }
	 
	     /**
	      * Thread entry that only attempts the connection. Unlike connect, it does not fetch the
	      * streams, and after a failure it closes the socket and returns without reporting
	      * anything.
	      */
	     public void run() {
	    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			mBluetoothAdapter.cancelDiscovery();
	         try { 
	             socket.connect();
	         } catch (IOException connectException) {
	             try { socket.close();
	             } catch (IOException closeException) { }
	             return; 
	         } 
	     }
	 
	     /**
	      * Blocking connect used by DeviceProxy. If connecting or fetching a stream fails, the
	      * socket is closed before the exception is thrown.
	      */
	     public void connect() throws CommunicationException { 
		    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				mBluetoothAdapter.cancelDiscovery();
		         try { 
		             socket.connect();
		             is=socket.getInputStream();
		             os=socket.getOutputStream();
		         } catch (IOException connectException) {
		             try { socket.close();
		             } catch (IOException closeException) { }
		             CommunicationException bce=new CommunicationException();
		             bce.setCode(2001);
		             bce.setMessage("Cannot connect to the device");
		             throw bce; 
		         } 
		     }
	 
	     public void cancel() { 
	         try { 
	             socket.close();
	         } catch (IOException e) { } 
	     }
	 
		/**
		 * Never waits for data: it reads only when available() reports pending bytes, and
		 * otherwise returns an empty array. For example, with 300 bytes waiting, read may return
		 * up to 300 and the result is trimmed to nbRead.
		 */
		public byte[] receive (){
			byte[]  stream  = new byte [0];
			int nbRead=0;
			try {
				if(is.available()>0){
					nbRead=is.read(buffer);
					stream = new byte [nbRead];
					System.arraycopy (buffer, 0, stream, 0, nbRead);	
				}	 
			} catch (IOException e) { e.printStackTrace();	}
			return stream;
	     }
	
		/**
		 * Returns null until at least length bytes are already available or while the stream is
		 * not yet open; otherwise it reads into an array of exactly length bytes.
		 */
		byte[] receive(int length) {
			byte[]  stream  = null;
			try {
				if (is!=null && is.available()>=length){
					stream = new byte [length];
					is.read(stream);
				}	 
			} catch (IOException e) { e.printStackTrace();	}
			return stream;
		}

		/**
		 * Write errors are only printed, so the caller gets no sign that the bytes were not sent.
		 */
		void send(byte[] stream) {
			try{  
				os.write(stream);
	    	    } catch (IOException e) { e.printStackTrace(); }
		}
}
