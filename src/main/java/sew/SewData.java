package sew;

/**
 * Sample payload of one channel. Call parseHeader once and then getDataBlock. Both move the shared
 * read index, so neither can be repeated on the same object.
 */
class SewData extends Payload {
		
	// information taken from the flags
	protected int timeStamp         = 0;
	protected int index             = 0;
	protected boolean isunsigned    = false;
	protected int sampleSize        = 0;
	protected int numberOfSamples   = 0;
	protected int sampleInterval    = 0; // in milliseconds

	protected int flags;
	protected int channel;
	
	public SewData(int flags, int channel, byte[] stream, int payloadStartIndex, int sizeOfPayload) {
		this.flags = flags;
		this.channel = channel;
		this.size = sizeOfPayload;
		this.buffer = new byte[sizeOfPayload];
		System.arraycopy(stream, payloadStartIndex, buffer, 0, sizeOfPayload);
		index = 0;
		numberOfSamples = 0;
	}
	
	public boolean parseHeader() {
		// With large flags these bits come from the second flag byte, because the first byte sits
		// in the high eight bits.
		int timestampType = (flags >> 5) & 3;
		int intervalType  = (flags >> 3) & 3;
		
		isunsigned   = ((flags & 1) != 0);
		sampleSize        = (flags >> 1) & 3;
		
		switch (timestampType) {
		case 0:
			timeStamp = 0;
			break;
		case 1:
			if (index + 4 > buffer.length)
				return false;
			timeStamp = (buffer[index++] & 0xFF) << 24;
			timeStamp |= (buffer[index++] & 0xFF) << 16;
			timeStamp |= (buffer[index++] & 0xFF) << 8;
			timeStamp |= (buffer[index++] & 0xFF) << 0;
			break;
		case 2:
			if (index + 1 > buffer.length)
				return false;
			timeStamp = buffer[index++] & 0xFF;
			break;
		default:
			break;
		}

		// Interval type 3 never gets a SewData, and type 2 leaves sampleInterval unchanged.
		switch (intervalType) {
		case 0:
			sampleInterval = 0;
			break;
		case 1:
			if (index + 1 > buffer.length)
				return false;
			sampleInterval = buffer[index++] & 0xFF;
			break;
		}
		
		// Each sample takes 1, 1.5 or 2 bytes. Example: 20 payload bytes after 5 header bytes,
		// with 12-bit samples, give 15 / 1.5 = 10 samples. A trailing partial sample is dropped.
		float numberOfBytesPerSample = 1 + 0.5f * sampleSize;
		numberOfSamples = (int) ((size - index) / numberOfBytesPerSample);
		
		return true;
	}
	
	/**
	 * Samples must be read in order from 0, because the 12-bit layout depends on the parity of
	 * sample and on index.
	 */
	private int getValue(int sample) {
		int value = 0;

		switch (sampleSize) {
		case 0:
			value = buffer[index++];
			// if the signal is unsigned, keep only the LSB (0xFF) and be positive (int)
			if (isunsigned)
				value &= 0xFF;
			break;
			
		case 1:
			// two 12 bits samples are packed in three bytes: an even sample is represented by
			// all the first byte and the low nibble (0xF) of the second byte as its high bits.
			if ((sample % 2) == 0) {
				value = (buffer[index+0] & 0xFF) | (buffer[index+1] & 0x0F) << 8;
				index++;
			// an odd sample is represented by the high nibble (0xF0) of the shared byte as its
			// high bits and all the next byte.
			} else {
				value = (buffer[index+0] & 0xF0) << 4 | (buffer[index+1] & 0xFF);
				index+=2;
			}
			
			// if the signal is signed, bit 11 is the sign bit of the 12 bits two's complement
			// number, so a set sign bit means a negative value.
			if (!isunsigned)
				value = ((value & 0x0800) != 0) ? (value-4096) : value;

			break;
			
		case 2:
			// 16-bit samples are little-endian. The high byte is sign-extended, and the mask keeps
			// the range 0..65535 when unsigned.
			value  = buffer[index + 1] << 8;
			value += buffer[index + 0] & 0xFF;
			index+=2;

			if (isunsigned)
				value &= 0xFFFF;
			break;
		}
		
		// Every read moves timeStamp on by one interval.
		timeStamp += sampleInterval;

		return value;
	}

	public RegularDataBlock getDataBlock() {
		float values[] = null;
		String name = SewUtils.getName(channel);
		RegularDataBlock rdb = new RegularDataBlock(name, channel, numberOfSamples);
		
		values = new float[numberOfSamples];
		for (int i = 0; i < numberOfSamples; i++)
			values[i] = getValue(i);

		rdb.setStartTimeInMillis(timeStamp);
		rdb.setValues(values);
		
		return rdb;
	}

}
