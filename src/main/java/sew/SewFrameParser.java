/*
 * Turns one received frame into the command replies and data blocks it carries. setFrame must come
 * before process. getCmds and getDataBlocks return the arrays from the last process call, and null
 * before the first.
 */
package sew;

import java.util.LinkedList;
import java.util.List;

class SewFrameParser {
	protected SewFrame frame = null;
	protected SewCommand[] cmds = null;
	protected RegularDataBlock[] rdbs = null;
	
	public SewFrameParser() {
	}

	public void setFrame(byte[] buffer) {
		frame  = new SewFrame(buffer);
	}

	public void process() {
		List<SewCommand> cmdList = new LinkedList<>();
		List<RegularDataBlock> dataList = new LinkedList<>();
		Payload payload = null;
		SewPacket[] packets = null;

		// A frame that fails the CRC check gives empty arrays, not null.
		if (frame.isValid()) {
			frame.process();
			packets = frame.getPackets();
			if (packets != null) {
				for (int i = 0; i < packets.length; i++) {
					payload = packets[i].getPayload();
					if (payload instanceof SewCommand)
						cmdList.add((SewCommand) payload);
					if (payload instanceof SewData) {
						// Data packets whose header does not fit their payload are dropped.
						// Structure packets carry no payload and match neither type.
						if (((SewData) payload).parseHeader())
							dataList.add(((SewData) payload).getDataBlock());
					}
				}
			}
		}
			
		if (cmdList != null) {
			cmds = new SewCommand[cmdList.size()];
			for (int i = 0; i < cmds.length; i++)
				cmds[i] = cmdList.get(i);
		}
		
		if (dataList != null) {
			rdbs = new RegularDataBlock[dataList.size()];
			for  (int i = 0; i < rdbs.length; i++)
				rdbs[i] = dataList.get(i);
		}
	
	}

	public SewCommand[] getCmds() {
		return cmds;
	}

	public RegularDataBlock[] getDataBlocks() {
		return rdbs;
	}
}
