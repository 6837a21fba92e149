package com.elvefen.huzza.plugin;

/**
 * Known field values for CloudAgentCommand: CLASS codes, CMD strings and CMD_TYPE codes.
 */
public class CloudAgentTLV {
	/**
	 * CLASS of command types
	 */
	public static class CLASSES {
		/**
		 * Feature name: EVENT
		 */
		public static final int EVENT = 0x000A;
		/**
		 * Feature name: System
		 */
		public static final int SYSTEM = 0x000F;
        /**
         * Feature name: CVR
         */
        public static final int CVR = 0x000C;
	}
	/**
	 * CMD of command types
	 */
	public static class CMD {
		/**
		 * Get command
		 */
		public static final String GET = "get";
		/**
		 * Event command
		 */
		public static final String EVENT = "event";
		/**
		 * Upgrade firmware command
		 */
		public static final String FW_UPGRADE = "upgrade_firmware";
		/**
		 * Firmware mismatch command
		 */
		public static final String FW_MISMATCH = "firmware_mismatch";
	}
	
	/**
	 * CMD_TYPE
	 *
	 */
	public static class CMD_TYPE{
		/**
		 * Application to device only
		 */
		public static final int APP_TO_DEVICE = 0x0033;
	}
}
