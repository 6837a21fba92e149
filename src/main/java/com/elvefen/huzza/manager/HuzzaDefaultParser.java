/*
 * Turns two kinds of incoming traffic into typed results that carry the integer codes from
 * HuzzaMessage.Type. parseMessage picks a branch from a cloud-agent command's class and a
 * substring of its cmd; for CVR and firmware commands it passes the JSON in val to a private
 * helper. parseSMMessage decodes a server-message payload as UTF-8, reads it with Gson as a
 * cmd/val pair and maps cmd to a device, share or logout result. Every path that finds no match
 * returns null, except server payloads that only look like a JSON object.
 */
package com.elvefen.huzza.manager;

import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.elvefen.huzza.plugin.CloudAgentTLV;
import com.elvefen.huzza.utility.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class HuzzaDefaultParser implements HuzzaMessageParser{

    private static final String TAG = "HuzzaMessageParser";

    /**
     * Gson fills these fields by name from the top-level keys cmd, cmd_type and val. Because val
     * is read as a string, any nested JSON arrives as text and is parsed a second time into Val.
     */
    private class SeverInfo{
        String cmd;
        String cmd_type;
        String val;
    }

    private class Val{
        String uid;
    }

    /**
     * Conditions are tested in order and the first match wins, with cmd matched as a substring. A
     * SYSTEM command whose cmd held both firmware_mismatch and upgrade_firmware would give
     * FW_MISMATCH, and a command matching no branch gives null.
     */
    @Override
    public MessageResult parseMessage(CloudAgentCommand cloudAgentCommand) {
        MessageResult messageResult = null;

        // command classes: 10 = event, 12 = CVR info, 15 = firmware status
        if ( cloudAgentCommand.classes == CloudAgentTLV.CLASSES.EVENT && cloudAgentCommand.cmd.contains("event")) {
            // The event's val text is passed on unparsed, wrapped in an Event that becomes the
            // result object.
            messageResult = new MessageResult(HuzzaMessage.Type.EVENT, new HuzzaMessage.Value.Event(cloudAgentCommand.val));
        }
        else if(cloudAgentCommand.classes == CloudAgentTLV.CLASSES.CVR
                && cloudAgentCommand.cmd.contains("get"))
        {
            messageResult = parseCVRStateVal(cloudAgentCommand.val);
        }
        else if(cloudAgentCommand.classes == CloudAgentTLV.CLASSES.SYSTEM
                && cloudAgentCommand.cmd.contains("firmware_mismatch"))
        {
            messageResult = new MessageResult(HuzzaMessage.Type.FW_MISMATCH, null);
        }
        else if(cloudAgentCommand.classes == CloudAgentTLV.CLASSES.SYSTEM
                && cloudAgentCommand.cmd.contains("upgrade_firmware"))
        {
            messageResult = parseFirmwareUpgradeVal(cloudAgentCommand.val);
        }
        return messageResult;
    }

    @Override
    public SMMessageResult parseSMMessage(String src, byte[] data) {
        String message = null;
        try {
            message = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        Log.v(TAG, "SM message = " + message);
        try {
            Gson gson = new Gson();
            SeverInfo server_info = gson.fromJson(message, SeverInfo.class);
            // Online, offline, disable, enable, shared-on and shared-off take the peer id from the
            // uid inside val; add and del use val itself, and logout uses the fixed peer id
            // "system". In every case the whole message text becomes the result object. Example:
            // {"cmd":"online","val":"{\"uid\":\"cam1\"}"} gives DEVICE_ONLINE with peer id cam1.
            if(server_info.cmd.equals("online")) {
                Val val = gson.fromJson(server_info.val, Val.class);
                return new SMMessageResult(HuzzaMessage.Type.DEVICE_ONLINE, val.uid, message);
            }
            else if(server_info.cmd.equals("offline")) {
                Val val = gson.fromJson(server_info.val, Val.class);
                return new SMMessageResult(HuzzaMessage.Type.DEVICE_OFFLINE, val.uid, message);
            }
            else if(server_info.cmd.equals("add")) {
                return new SMMessageResult(HuzzaMessage.Type.DEVICE_ADD, server_info.val, message);
            }
            else if(server_info.cmd.equals("del")) {
                return new SMMessageResult(HuzzaMessage.Type.DEVICE_DEL, server_info.val, message);
            }
            else if(server_info.cmd.equals("logout")) {
                return new SMMessageResult(HuzzaMessage.Type.FORCE_LOGOUT, "system", message);
            }
            else if(server_info.cmd.equals("disable")) {
                Val val = gson.fromJson(server_info.val, Val.class);
                return new SMMessageResult(HuzzaMessage.Type.SHARE_DISABLE, val.uid, message);
            }
            else if(server_info.cmd.equals("enable")) {
                Val val = gson.fromJson(server_info.val, Val.class);
                return new SMMessageResult(HuzzaMessage.Type.SHARE_ENABLE, val.uid, message);
            }
            else if(server_info.cmd.equals("shared-on")) {
                Val val = gson.fromJson(server_info.val, Val.class);
                return new SMMessageResult(HuzzaMessage.Type.SHARE_ON, val.uid, message);
            }
            else if(server_info.cmd.equals("shared-off")) {
                Val val = gson.fromJson(server_info.val, Val.class);
                return new SMMessageResult(HuzzaMessage.Type.SHARE_OFF, val.uid, message);
            }
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: SM message is not server nofitication");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception: SM message is not server nofitication");
            e.printStackTrace();
        }

        // Reached when parsing failed or cmd matched nothing. Text wrapped in braces is reported
        // as UNKNOWN_JSON with src as the peer id, and anything else gives null. Example: an empty
        // payload parses to null, is caught above, does not start with a brace, and returns null.
        if(message.startsWith("{") && message.endsWith("}")) {
            return new SMMessageResult(HuzzaMessage.Type.UNKNOWN_JSON, src, message);
        }
        else {
            return null;
        }
    }

    private class CVRStateVal {
        String record;
    }

    /**
     * Returns CVR_ON for record "start" and CVR_OFF for "stop", each with a null object. Any other
     * value, a missing record or JSON that fails to parse gives null.
     */
    private MessageResult parseCVRStateVal(String val)
    {
        CVRStateVal cvr_state_val;
        try {
            Gson gson = new Gson();
            cvr_state_val = gson.fromJson(val, CVRStateVal.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if( cvr_state_val != null && cvr_state_val.record != null )
        {
            if(cvr_state_val.record.equals("start"))
                return new MessageResult(HuzzaMessage.Type.CVR_ON, null);
            else if(cvr_state_val.record.equals("stop"))
                return new MessageResult(HuzzaMessage.Type.CVR_OFF, null);
        }
        return null;
    }

    private class FirmwareUpgradeVal {
        String result;
    }

    /**
     * Maps the exact, case-sensitive result text to one of six firmware codes, for example
     * "downloading" to FW_UPGRADE_DOWNLOADING. Unknown text, a missing result or a parse failure
     * gives null.
     */
    private MessageResult parseFirmwareUpgradeVal(String val)
    {
        FirmwareUpgradeVal firmware_upgrade_val;
        try {
            Gson gson = new Gson();
            firmware_upgrade_val = gson.fromJson(val, FirmwareUpgradeVal.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if( firmware_upgrade_val != null && firmware_upgrade_val.result != null )
        {
            if(firmware_upgrade_val.result.equals("success"))
                return new MessageResult(HuzzaMessage.Type.FW_UPGRADE_SUCCESS, null);
            else if(firmware_upgrade_val.result.equals("downloading"))
                return new MessageResult(HuzzaMessage.Type.FW_UPGRADE_DOWNLOADING, null);
            else if(firmware_upgrade_val.result.equals("upgrading"))
                return new MessageResult(HuzzaMessage.Type.FW_UPGRADE_UPGRADING, null);
            else if(firmware_upgrade_val.result.equals("rebooting"))
                return new MessageResult(HuzzaMessage.Type.FW_UPGRADE_REBOOTING, null);
            else if(firmware_upgrade_val.result.equals("failure"))
                return new MessageResult(HuzzaMessage.Type.FW_UPGRADE_FAILURE, null);
            else if(firmware_upgrade_val.result.equals("no firmware available"))
                return new MessageResult(HuzzaMessage.Type.FW_NOT_AVAILABLE, null);
        }
        return null;
    }
}
