/*
 * Names the command class codes and opcode flags and looks them up by code; each lookup scans
 * values() in order and returns null on no match, so callers must check for null.
 */
package sew;

/**
 * Byte 1 of a command: the class in the low 6 bits, the opcode flag in the high 2 bits.
 */
class SewCommandsDefinition {

	public enum Classes {
		SYSTEM(1), ACQUISITION(2);

		public final short code;

		Classes(int code) {
			this.code = (short) code;
		}

		/**
		 * Returns null for a code that no class has.
		 */
		public static Classes get(short code) {
			for (Classes c : values())
				if (c.code == code)
					return c;
			return null;
		}
	}

	public enum OpcodeFlag {
		/**
		 * 0x40 is bit 6, the lower of the two high bits.
		 */
		COMMAND(0x40);

		public final short flag;

		OpcodeFlag(int flag) {
			this.flag = (short) flag;
		}

		/**
		 * Returns null for a flag that no constant has.
		 */
		public static OpcodeFlag get(short flag) {
			for (OpcodeFlag f : values())
				if (f.flag == flag)
					return f;
			return null;
		}
	}
}
