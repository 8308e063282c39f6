package sew;

import java.util.LinkedList;
import java.util.List;

/** Implement methods to manipulate the frame  
 * */
class SewFrame {
	protected byte[]buffer = null;
	protected int   index = 0;
	protected SewPacket[] packets = null;
	
	/**
	 * Keeps the buffer as given. Layout: frame number (2 bytes, high first), flag byte, packets,
	 * CRC (2 bytes).
	 */
	public SewFrame(byte[] buffer) {
		this.buffer = buffer;
		index = 0;
	}
	
	public int getFrameNumber() {
		int frameNumber = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);

		return frameNumber & 0xFFFF;
	}

	public boolean isValid() {
		// The smallest frame is 5 bytes: 3 header bytes plus the CRC.
		if (buffer.length < 5)
			return false;

		// The CRC covers every byte before it and is stored high byte first.
		int computedcrc = CRC.crc16(buffer, buffer.length-2);
		int framecrc = (buffer[buffer.length-2+0] & 0xFF) << 8;
	    framecrc += buffer[buffer.length-2+1] & 0xFF;
		if (framecrc != computedcrc)
			return false;
		
		return true;
	}
	
	public void process() {
		SewPacket packet = null;
		List<SewPacket> packetList = new LinkedList<>();
		boolean hasLargeFlags = ((buffer[2] & 8) != 0);
		
		// skip the frame number (2 bytes) and the frame flags (1 byte), the last 2 bytes are the CRC
		index = 3;
		do {
			packet = new SewPacket(hasLargeFlags, index);
			if (!packet.process(buffer))
				break;
			packetList.add(packet);
			
			// Skips payload, flags, size and channel. Example: a 10-byte payload with small flags
			// and size moves 13 bytes on.
			index += packet.getSizeOfPayload() + 1 + 1 + 1;
			
			if (hasLargeFlags)
				index++;
			
			// a packet with a large size uses one more byte for its size
			if ((packet.flags & 0x80) != 0)
				index++;
			
		} while (index < buffer.length - 2);
		
		packets = new SewPacket[packetList.size()];
		for (int i = 0; i < packets.length; i++)
			packets[i] = packetList.get(i);
	}

	public SewPacket[] getPackets() {
		return packets;
	}
}
