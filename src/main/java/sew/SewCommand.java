/*
 * Command or response payload in tag-length-value layout. Byte 0 is the sequence number, byte 1
 * holds the command class in its low six bits and the opcode flag in its top two, byte 2 is the
 * opcode, and parameters follow from byte 3. A single index is the write cursor while parameters
 * are appended and the read cursor while they are searched, so beginParameterSearch must run
 * before the get...Value methods.
 */
package sew;

	class SewCommand extends Payload {
		private int index;
		
		public SewCommand (SewCommandsDefinition.Classes cmdClass, SewCommandsDefinition.OpcodeFlag opflag, short opcode) {
			// Fixed 64-byte buffer; byte 0 stays zero until insertSequenceNumber is called.
			buffer = new byte[64];
			buffer[1]=(byte)(cmdClass.code | opflag.flag);
			buffer[2]=(byte)opcode;
			index=3;
		}
		
		/**
		 * Wraps received bytes with the cursor at 0, so the header is not skipped until
		 * beginParameterSearch runs.
		 */
		public SewCommand(byte[] stream, int offset, int length) {
			size=length;
			buffer = new byte[length];
			System.arraycopy(stream, offset, buffer, 0, length);
			index=0;
		}

		/**
		 * Writes the value big-endian in the fewest of 1, 2 or 4 bytes, with a length byte in
		 * front. For example, 300 gives tag, 2, 0x01, 0x2C. A missing value is written as length
		 * 0, and negative values take the one-byte branch.
		 */
		public void appendParameter (short tag, boolean exist, int value) {
			buffer[index++]=(byte)(tag & 0x00ff);
			if (exist) {
				if (value<256) {
					buffer[index++]=1;
					buffer[index++]=(byte)(value & 0x00ff);
				}
				else if (value<65536){
					buffer[index++]=2;
					buffer[index++]=(byte)(value >> 8);
					buffer[index++]=(byte) (value & 0x00ff);
				}
				else {
					buffer[index++]=4;
					buffer[index++]=(byte) (value >> 24);
					buffer[index++]=(byte) (value >> 16);
					buffer[index++]=(byte) (value >> 8);
					buffer[index++]=(byte) (value & 0x00ff);
				}
			}
			else
				buffer[index++]=0;  
		}
		
		public void insertSequenceNumber(int sequence) {
			buffer[0]=(byte) sequence;		
		}
		
		public int getSequenceNumber(){
			// Returned as a signed byte, so sequence 200 reads back as -56; isResponseOf compares
			// both sides the same way.
			return buffer[0];
		}

		public SewCommandsDefinition.OpcodeFlag getType () {
			short commandType=(short) (getBuffer()[1] & 0x00c0);
			return SewCommandsDefinition.OpcodeFlag.get(commandType);
		}

		public SewCommandsDefinition.Classes getCommandClass ( ) {
			short commandClass = (short) (getBuffer()[1] & 0x003f);
			return SewCommandsDefinition.Classes.get(commandClass);
		}

		public short getCommandOpcode () {
			return (short) (getBuffer()[2] & 0x00ff);
		}

	    public byte[] getParameter () {
	

			// Returns the bytes from the current cursor up to size.
			byte[] param=new byte[size-getIndex()];
			System.arraycopy (getBuffer(),  getIndex(), param, 0,param.length);
			return param;
		}


	    public int getIndex() {
			return index;
		}

		public void beginParameterSearch () {
			index=3;
		}

	    /**
	     * Scans forward from the cursor and leaves it just past the match, so a later search only
	     * finds tags further on. Entries that do not match are skipped using their length byte.
	     */
	    public String getStringParameterValue (short parameterCode) {
			byte[] buffer=null;
			
			while (index<size){
				if ((this.buffer[index++] & 0x00ff)== parameterCode) {
					int parameterSize=this.buffer[index++];
					buffer= new byte [parameterSize];
					for (int i=0; i<parameterSize; i++)
						buffer[i]=this.buffer[index++];
					return new String(buffer);	
				 }
				else
					index+=1+this.buffer[index]; //skip value
			}
			return null;
		}

		/**
		 * Builds the value big-endian from as many bytes as its length byte gives. Returns -1 when
		 * the tag does not appear after the cursor.
		 */
		public long getParameterValue (short parameterCode) {
			while (index<size){
				if ((this.buffer[index++] & 0x00ff)== parameterCode) {
					long value=0;
					int parameterSize=buffer[index++];
					for (int i=0; i<parameterSize; i++)
						value=value*256+(buffer[index++] & 0x00ff);
					return value;	
				 }
				else
					index+=1+this.buffer[index]; //skip value
			}
			return -1;
		}

	    /**
	     * Matches on the sequence number alone.
	     */
	    public boolean isResponseOf (SewCommand request) {
			return (getSequenceNumber()==request.getSequenceNumber());
		}


	}
