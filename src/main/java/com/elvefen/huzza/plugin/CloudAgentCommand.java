/*
 * Encodes and decodes commands as nested TLV byte sequences. Each present field becomes an inner
 * TLV keyed by a 2-byte tag. The builder joins these in tag order and wraps them in one outer TLV
 * tagged PREFIX. The parser reverses this: it splits the input into outer TLVs, keeps those tagged
 * PREFIX, splits each body into inner TLVs and maps each tag back onto a field. On both sides, -1
 * for int fields and null for string fields mean the field is absent. The fields are public and
 * mutable, and toRawData and clone read whatever values they hold at call time.
 */
package com.elvefen.huzza.plugin;

import com.elvefen.huzza.utility.Log;
import com.elvefen.huzza.utility.TLV;
import com.elvefen.huzza.utility.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CloudAgentCommand{
    private static final String TAG = "CloudAgentCommand";
    private static final boolean DEBUG = false;
    /**
     * Tag of the outer TLV that wraps one whole command; the parser turns only top-level entries
     * with this tag into commands.
     */
    protected final static int PREFIX = 0xFFFF;
    /**
     * Tags 0 through 9 double as indices into the slot array in builder, so they must stay
     * consecutive and start at zero.
     */
    protected final static int CMD_TYPE = 0x0000;
    protected final static int CLASS = 0x0001;
    protected final static int CMD = 0x0002;
    protected final static int VAL = 0x0003;
    protected final static int PID = 0x0004;
    protected final static int TIME = 0x0005;
    protected final static int USER = 0x0006;
    protected final static int NONCE = 0x0007;
    protected final static int SERIAL = 0x0008;
    protected final static int CODE = 0x0009;
    /**
     * The -1 and null defaults mark a field as absent: builder leaves it out, and the parser keeps
     * these values for any tag not found in the input.
     */
    public int      cmdType = -1;
    public int      classes = -1;
    public String   cmd     = null;
    public String   val     = null;
    public String   pid     = null;
    public String   time    = null;
    public String   user    = null;
    public String   nonce   = null;
    public String   serial  = null;
    public int      code    = -1;

    public CloudAgentCommand(int cmdType, int classes, String cmd, String val, String pid, String time, String user, String nonce, String serial, int code) {
        this.cmdType  = cmdType;
        this.classes  = classes;
        this.cmd      = cmd;
        this.val      = val;
        this.pid      = pid;
        this.time     = time;
        this.user     = user;
        this.nonce    = nonce;
        this.serial   = serial;
        this.code     = code;
    }

    /**
     * Logs only the fields that differ from their absent markers, in tag order.
     */
    public void showInfo(){
        if(cmdType != -1){
            Log.i(TAG, "CMD_TYPE = " + cmdType);
        }
        if(classes != -1){
            Log.i(TAG, "   CLASS = " + classes);
        }
        if(cmd != null){
            Log.i(TAG, "     CMD = " + cmd);
        }
        if(val != null){
            Util.showLargeStringWithInfoLogLevel(TAG, "     VAL = " + val);
        }
        if(pid != null){
            Log.i(TAG, "     PID = " + pid);
        }
        if(time != null){
            Log.i(TAG, "    TIME = " + time);
        }
        if(user != null){
            Log.i(TAG, "    USER = " + user);
        }
        if(nonce != null){
            Log.i(TAG, "   NONCE = " + nonce);
        }
        if(serial != null){
            Log.i(TAG, "  SERIAL = " + serial);
        }
        if(code != -1){
            Log.i(TAG, "    CODE = " + code);
        }
    }

    /**
     * Serializes the current field values, so any change made to the public fields after
     * construction is included.
     */
    public byte[] toRawData(){
        return CloudAgentCommand.builder(cmdType, classes, cmd, val, pid, time, user, nonce, serial, code);
    }

    public static byte[] builder(int cmdType, int classes, String cmd, String val, String pid, String time, String user, String nonce, String serial, int code) {
        // With SERIAL = 8 this gives 10 slots, indices 0 to 9, one per tag from CMD_TYPE to CODE.
        // Each encoded field is stored at its own tag's index, so the output order is fixed by tag
        // number and not by the order of the checks below.
        final int TLV_COUNT = SERIAL + 2;
        byte[][] byteArrays = new byte [TLV_COUNT][];
        int resultLength = 0;
        // Int fields are written into 2 bytes, hence the 0 to 0xFFFF range. The -1 marker fails
        // this test, so an absent int is left out but still logs a warning; 0x0033 passes, while
        // -1 or 0x10000 do not.
        if(cmdType >= 0 && cmdType <= 0xFFFF){
            try{
                byteArrays[CMD_TYPE] = TLV.builder(Util.intToByte(CMD_TYPE, 2), Util.intToByte(cmdType, 2));
                resultLength += byteArrays[CMD_TYPE].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "CMD_TYPE " + e.getMessage());
            }
        }else{
            Log.w(TAG, "CMD_TYPE is out of range (0x0000~0xFFFF)");
        }

        if(classes >= 0 && classes <= 0xFFFF){
            try{
                byteArrays[CLASS] = TLV.builder(Util.intToByte(CLASS, 2), Util.intToByte(classes, 2));
                resultLength += byteArrays[CLASS].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "CLASS " + e.getMessage());
            }
        }else{
            Log.w(TAG, "CLASS is out of range (0x0000~0xFFFF)");
        }

        // Null and empty strings are both dropped without a warning, so after a round trip through
        // the parser an empty string comes back as null.
        if(cmd != null && cmd.length() > 0){
            try{
                // getBytes() uses the platform default charset, and the parser decodes with new
                // String(byte[], int, int), which also uses the default, so text only round-trips
                // unchanged when both ends share that charset.
                byteArrays[CMD] = TLV.builder(Util.intToByte(CMD, 2), cmd.getBytes());
                resultLength += byteArrays[CMD].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "CMD " + e.getMessage());
            }
        }

        if(val != null && val.length() > 0){
            try{
                byteArrays[VAL] = TLV.builder(Util.intToByte(VAL, 2), val.getBytes());
                resultLength += byteArrays[VAL].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "VAL " + e.getMessage());
            }
        }

        if(pid != null && pid.length() > 0){
            try{
                byteArrays[PID] = TLV.builder(Util.intToByte(PID, 2), pid.getBytes());
                resultLength += byteArrays[PID].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "PID " + e.getMessage());
            }
        }

        if(time != null && time.length() > 0){
            try{
                byteArrays[TIME] = TLV.builder(Util.intToByte(TIME, 2), time.getBytes());
                resultLength += byteArrays[TIME].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "TIME " + e.getMessage());
            }
        }

        if(user != null && user.length() > 0){
            try{
                byteArrays[USER] = TLV.builder(Util.intToByte(USER, 2), user.getBytes());
                resultLength += byteArrays[USER].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "USER " + e.getMessage());
            }
        }

        if(nonce != null && nonce.length() > 0){
            try{
                byteArrays[NONCE] = TLV.builder(Util.intToByte(NONCE, 2), nonce.getBytes());
                resultLength += byteArrays[NONCE].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "NONCE " + e.getMessage());
            }
        }

        if(serial != null && serial.length() > 0){
            try{
                byteArrays[SERIAL] = TLV.builder(Util.intToByte(SERIAL, 2), serial.getBytes());
                resultLength += byteArrays[SERIAL].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "SERAIL " + e.getMessage());
            }
        }

        // A code of 0 is in range and is encoded; only values outside 0 to 0xFFFF, including the
        // -1 marker, are skipped with a warning.
        if(code >= 0 && code <= 0xFFFF){
            try{
                byteArrays[CODE] = TLV.builder(Util.intToByte(CODE, 2), Util.intToByte(code, 2));
                resultLength += byteArrays[CODE].length;
            }catch(TLV.TlvException e){
                Log.w(TAG, "CODE " + e.getMessage());
            }
        }else{
            Log.w(TAG, "CODE is out of range (0x0000~0xFFFF)");
        }

        // resultLength is the sum of the lengths of the non-null slots, so the buffer is filled
        // exactly and array() returns just the joined bytes with no trailing zeros. If a
        // TLV.builder call threw, its slot stayed null and added nothing, so that field is
        // silently missing from the output.
        ByteBuffer byteBuffer = ByteBuffer.allocate(resultLength);
        for(byte[] b : byteArrays){
            if(b != null){
                byteBuffer.put(b);
            }
        }
        // The outer wrap is outside any try block, so an exception from it reaches the caller. If
        // every field was skipped, the wrap is attempted with an empty body.
        return TLV.builder(Util.intToByte(PREFIX, 2), byteBuffer.array());
    }

    /**
     * Parse byte array to one or more CloudAgentCommand objects.
     * @param byteArray
     * @return One or more CloudAgentCommand objects
     * @throws TLV.TlvException
     */
    public static List<CloudAgentCommand> parser(byte[] byteArray) throws TLV.TlvException {
        List<CloudAgentCommand> CloudAgentCommandList = new ArrayList<CloudAgentCommand>();
        // The input may hold several outer TLVs back to back, and each one tagged PREFIX yields
        // one command, in input order. An exception from TLV.parser, here or in the inner parse,
        // propagates, and any commands already parsed are discarded.
        List<byte[][]> list = TLV.parser(byteArray);
        for (byte[][] item : list) {
            byte[] title = item[0];
            byte[] value = item[1];
            int integerTitle = Util.byteToInt(title);
            // There is no default branch, so top-level entries with any tag other than PREFIX are
            // ignored without logging.
            switch (integerTitle) {
                case PREFIX:
                    CloudAgentCommand CloudAgnetCommand = transContinuousTlvToCloudAgnetCommand(value);
                    CloudAgentCommandList.add(CloudAgnetCommand);
                    break;
            }
        }
        return CloudAgentCommandList;
    }

    /**
     * Transform one complete TLV byte array to one CloudAgentCommand object.
     * @param continuousTlvByteArray
     * @return one CloudAgentCommand Object
     * @throws TLV.TlvException
     */
    private static CloudAgentCommand transContinuousTlvToCloudAgnetCommand (byte[] continuousTlvByteArray) throws TLV.TlvException {
        // Locals start at the absent markers, so tags missing from the input leave the matching
        // fields at -1 or null.
        int cmdType = -1;
        int classes = -1;
        String cmd  = null;
        String val  = null;
        String pid  = null;
        String time = null;
        String user = null;
        String noce = null;
        String serial = null;
        int code = -1;
        int CMD_TYPE_COUNT = 0;
        int CLASS_COUNT = 0;
        int CMD_COUNT = 0;
        int VAL_COUNT = 0;
        int PID_COUNT = 0;
        int TIME_COUNT = 0;
        int USER_COUNT = 0;
        int NONCE_COUNT = 0;
        int SERIAL_COUNT = 0;
        int CODE_COUNT = 0;
        // Only the body of one outer TLV arrives here, so these are the inner field TLVs.
        List<byte[][]> list = TLV.parser(continuousTlvByteArray);
        for (byte[][] item : list) {
            byte[] title = item[0];
            byte[] value = item[1];
            int integerTitle = Util.byteToInt(title);
            switch(integerTitle){
                case CMD_TYPE:
                    // Repeated tags are allowed and the last one wins. For example, CMD "get"
                    // followed by CMD "event" leaves cmd as "event" and logs that "get" was
                    // abandoned. The same pattern holds for every case below.
                    if(CMD_TYPE_COUNT > 0){
                        Log.w(TAG, "CMD_TYPE is repeated. " + cmdType + " is abandoned");
                    }
                    cmdType = Util.byteToInt(value);
                    CMD_TYPE_COUNT++;
                    break;
                case CLASS:
                    if(CLASS_COUNT > 0){
                        Log.w(TAG, "CLASS is repeated. " + classes + " is abandoned");
                    }
                    classes = Util.byteToInt(value);
                    CLASS_COUNT++;
                    break;
                case CMD:
                    if(CMD_COUNT > 0){
                        Log.w(TAG, "CMD is repeated. " + cmd + " is abandoned");
                    }
                    // Decodes with the platform default charset; see the note in builder.
                    cmd = new String(value, 0, value.length);
                    CMD_COUNT++;
                    break;
                case VAL:
                    if(VAL_COUNT > 0){
                        Log.w(TAG, "VAL is repeated. " + val + " is abandoned");
                    }
                    val = new String(value, 0, value.length);
                    VAL_COUNT++;
                    break;
                case PID:
                    if(PID_COUNT > 0){
                        Log.w(TAG, "PID is repeated. " + pid + " is abandoned");
                    }
                    pid = new String(value, 0, value.length);
                    PID_COUNT++;
                    break;
                case TIME:
                    if(TIME_COUNT > 0){
                        Log.w(TAG, "TIME is repeated. " + time + " is abandoned");
                    }
                    time = new String(value, 0, value.length);
                    TIME_COUNT++;
                    break;
                case USER:
                    if(USER_COUNT > 0){
                        Log.w(TAG, "USER is repeated. " + user + " is abandoned");
                    }
                    user = new String(value, 0, value.length);
                    USER_COUNT++;
                    break;
                case NONCE:
                    if(NONCE_COUNT > 0){
                        Log.w(TAG, "NONCE is repeated. " + noce + " is abandoned");
                    }
                    noce = new String(value, 0, value.length);
                    NONCE_COUNT++;
                    break;
                case SERIAL:
                    if(SERIAL_COUNT > 0){
                        Log.w(TAG, "SERIAL is repeated. " + serial + " is abandoned");
                    }
                    serial = new String(value, 0, value.length);
                    SERIAL_COUNT++;
                    break;
                case CODE:
                    if(CODE_COUNT > 0){
                        Log.w(TAG, "CODE is repeated. " + code + " is abandoned");
                    }
                    code = Util.byteToInt(value);
                    CODE_COUNT++;
                    break;
                // Unknown tags are logged and dumped but do not abort the parse, so the rest of
                // the fields are still read.
                default:
                    Log.w(TAG, "Unknown Title");
                    Util.showByteArray(title, "title");
                    break;
            }
        }
        // The local noce supplies the nonce field.
        return new CloudAgentCommand(cmdType, classes, cmd, val, pid, time, user, noce, serial, code);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public CloudAgentCommand clone(){
        // Builds a new object from the current field values instead of calling super.clone().
        // Changing the copy's public fields leaves the original unchanged, and the shared Strings
        // cannot change because Strings are immutable.
        return new CloudAgentCommand(cmdType, classes, cmd, val, pid, time, user, nonce, serial, code);
    }

}
