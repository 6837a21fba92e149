/*
 * Declares the two parse entry points and the result holders they return; type holds a
 * HuzzaMessage.Type code and object holds any payload, which may be null.
 */
package com.elvefen.huzza.manager;

import com.elvefen.huzza.plugin.CloudAgentCommand;

public interface HuzzaMessageParser {
    MessageResult parseMessage(CloudAgentCommand cloudAgentCmd);
    SMMessageResult parseSMMessage(String src, byte[] data);

    public class MessageResult {
        public int type;
        public Object object;

        public MessageResult(int type, Object object) {
            this.type = type;
            this.object = object;
        }
    }

    public class SMMessageResult {
        public int type;
        /**
         * Names the peer the result refers to; the default parser may also put the fixed text
         * system or the message source here.
         */
        public String peerId;
        public Object object;

        public SMMessageResult(int type, String peerId, Object object) {
            this.type = type;
            this.peerId = peerId;
            this.object = object;
        }
    }
}
