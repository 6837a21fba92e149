package com.elvefen.huzza.plugin;

/**
 * Builds ready-to-send raw commands from the short codes in Command.
 */
public class CloudAgentCommandHelper {

    public static class Command{
        /**
         * A local selector for build(), not sent on the wire; it lies outside the 2-byte range the
         * encoded fields use.
         */
        public static final int GET_CVR_STATE = 0xC0000;
    }

    public static byte[] build(int command){
        byte[] toSendCommand = null;
        switch(command){
            case Command.GET_CVR_STATE:
                // CODE is passed as 0, not -1, so the field is encoded and no out-of-range warning
                // is logged.
                toSendCommand = CloudAgentCommand.builder(
                    CloudAgentTLV.CMD_TYPE.APP_TO_DEVICE,// CMD_TYPE, big-endian, max 2 bytes length.
                    CloudAgentTLV.CLASSES.CVR,           // CLASS, big-endian, max 2 bytes length.
                    CloudAgentTLV.CMD.GET,               // CMD, String format
                    null,                                // VAL, String format
                    null,                                // PID, String format
                    null,                                // TIME, String format
                    null,                                // USER, String format
                    null,                                // NONCE, String format
                    null,                                // SERIAL, String format
                    0                                    // CODE, big-endian, max 2 bytes length.
                );
                break;
            default:
                break;

        }
        // Null for any command code build() does not handle.
        return toSendCommand;

    }

}
