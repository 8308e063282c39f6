package sew;

/** Description of a SEW packet
<pre>
     flags      1 byte (2 bytes when the frame uses large flags)
     size       1 byte (2 bytes when the large size flag is set)
     channel    1 byte (0 = command or response)
     payload    size bytes

     flags:
     bit 7      large size
     bits 6-5   timestamp (0 = none, 1 = 4 bytes, 2 = 1 byte)
     bits 4-3   interval (0 = none, 1 = 1 byte, 3 = data structure)
     bits 2-1   sample size (0 = 8 bits, 1 = 12 bits, 2 = 16 bits)
     bit 0      signal polarity (1 = unsigned)
</pre>
 * **/
class SewPacket {
	/**
	 * SAMPLES_STRUCTURE packets get no payload, so getPayload returns null for them.
	 */
	public enum PacketType {
		COMMAND_RESPONSE, SAMPLES_CHANNEL, SAMPLES_STRUCTURE
	}

	protected int flags;
	protected int sizeOfPayload;
	protected boolean hasLargeFlags;
	protected int payloadStartIndex;
	protected int index;
	protected Payload payload = null;
	
	public SewPacket(boolean hasLargeFlags, int index) {
		this.hasLargeFlags = hasLargeFlags;
		this.index = index;
	}
	
	public boolean process(byte[] buffer) {
		boolean hasLargeSize = false;
		int channel = 0;
		
		// Flags, size and channel must all lie inside the buffer before any is read.
		if (index + 3 >= buffer.length)
			return false;
		
		// parse the flags
		flags = buffer[index++] & 0xFF;
		// The first flag byte goes to the high eight bits, so the bit tests here, in getType and
		// in SewData read the second byte.
		if (hasLargeFlags)
			flags = ((flags << 8) | (buffer[index++] & 0xFF)) & 0xFFFF;
		
		hasLargeSize = ((flags & 0x80) != 0);
		// the size (1 or 2 bytes) and the channel (1 byte) must be in the buffer
		if (index + (hasLargeSize ? 2 : 1) >= buffer.length)
			return false;
		// parse the size of the payload
		sizeOfPayload  = buffer[index++] & 0xFF;
		// Large size is stored high byte first. Example: bytes 0x01 0x2C give 300.
		if (hasLargeSize)
			sizeOfPayload = ((sizeOfPayload << 8) | (buffer[index++] & 0xFF)) & 0xFFFF;
		
		// parse the channel number and set the pointer to the payload
		channel = buffer[index++] & 0xFF;
		payloadStartIndex = index;
		
		// the payload must fit in the buffer
		if (sizeOfPayload > buffer.length - payloadStartIndex)
			return false;
		
		// now instantiate the correct type of payload
		switch (getType(channel)) {
		case COMMAND_RESPONSE:
			payload = new SewCommand(buffer, payloadStartIndex, sizeOfPayload);
			break;
		case SAMPLES_CHANNEL:
			payload = new SewData(flags, channel, buffer, payloadStartIndex, sizeOfPayload);
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Reads flags, so it is meaningful only after process has parsed them.
	 */
	public PacketType getType(int channel) {
		// if the channel number is 0, it is a command
		if (channel == 0)
			return PacketType.COMMAND_RESPONSE;
		
		// an interval type of 3 marks a data structure (no payload is created for it)
		if (((flags >> 3) & 0x03) == 3)
			return PacketType.SAMPLES_STRUCTURE;

		// otherwise, you have a simple channel, read the datas
		return PacketType.SAMPLES_CHANNEL;
	}
	
	public int getIndex() {
		return index;
	}

	public int getPayloadStartIndex() {
		return payloadStartIndex;
	}

	public int getSizeOfPayload() {
		return sizeOfPayload;
	}

	public boolean hasLargeFlags() {
		return hasLargeFlags;
	}

	public Payload getPayload() {
		return payload;
	}
	
}
