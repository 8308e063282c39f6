/*
 * Consistent Overhead Byte Stuffing. encode rewrites a payload so that it contains no zero bytes
 * and appends a single zero as the frame delimiter; decode reverses this for a received frame that
 * includes the delimiter.
 */
package sew;

	class Cobs  {
		
		/**
		 * Each code byte holds one plus the number of non-zero bytes before the next zero; a run
		 * of 254 non-zero bytes gets code 255 with no implied zero. Example: {0x11,0x00,0x22}
		 * becomes {2,0x11,2,0x22,0}.
		 */
		public static byte[] encode (byte[] input){

			int rdindex=0;
			int wrindex=1;
			int code_index=0;
			short code=1;
			byte[] result=null;
			byte[] buffer= new byte[2*input.length];
			
			while (rdindex<input.length){
				if (input[rdindex]==0){
					buffer[code_index]=(byte) code;
					code_index=wrindex++;
					code=1;
					rdindex++;
				}
				else {
					buffer[wrindex++]=input[rdindex++];
					code++;
					if (code==255){
						buffer[code_index]=(byte) code;
						code_index=wrindex++;
						code=1;
					}
				}
			}
			
			buffer[code_index]=(byte) code;
			result= new byte [wrindex+1];
			System.arraycopy(buffer, 0, result, 0, wrindex);
			result[wrindex]=0;
			
			return result;		
		}
		
		/**
		 * length counts the trailing zero, which the loop stops before. Each code below 255 adds
		 * an implied zero, and the final one is dropped by trimming a byte. Example:
		 * {2,0x11,2,0x22,0} with length 5 gives {0x11,0,0x22}.
		 */
		public static byte[] decode (byte[] input, int length){
			int rdindex=0;
			int wrindex=0;
			int code;
			byte[] buffer= new byte[2*length];
			byte[] result= null;
			
			while(rdindex<length-1){
				code=input[rdindex++] & 0x00ff;
				if (code>1){
					for(int copydecount=code-1;copydecount>0 && rdindex<length;copydecount--)
						buffer[wrindex++]=input[rdindex++];
				}
				if (code<255)
					buffer[wrindex++]=0;
			} 
			result = new byte [Math.max(wrindex-1, 0)];
			System.arraycopy(buffer, 0, result, 0, result.length);
			return result;
		}
}
