/*
 * Holds one credit distributor's profile (identity, fee tiers, rates, command list and running
 * counters) and the static plumbing that moves transfers out, through a shared socket link and
 * through SMS. Instances are built with an index, filled from index presets by initDistributor,
 * and then overwritten from storage by the three paired sections save/load,
 * saveCounters/loadCounters and saveCommands/loadCommands, each of which must read exactly what
 * its partner wrote. The socket fields are static and shared by every instance, so connect has to
 * run before send or receive can reach the streams. encodeMessage and decodeMessage frame text as
 * masked packets built on the six-bit packing in toSixBitValues and toAlphabet. sendTransfer
 * checks a request against the current distributor and ConfigStore, confirms it and starts
 * DeferredSendThread; sendSms then sends the text and hands the resulting Operation to
 * RecordManager.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import abbn.j2me.trsms.MainMidlet;

public class Distributor {

    // ---- socket state ----
    private static boolean connected = false;
    /**
     * Idle ticks since the last socket activity: send and every receive poll set it to 0,
     * disconnect sets it to 21, and the static accessors below read and bump it.
     */
    private static int idleCounter = 0;

    // ---- socket connection objects ----
    private static SocketConnection socket;
    private static String address;
    private static InputStream input;
    private static OutputStream output;

    // ---- cached derived strings ----
    private String operatorPrefix = null;  // first 2 characters of the formatted msisdn
    /**
     * Lazily built cache of formatSixDigits(msisdn); null means it is rebuilt on the next
     * getFormattedMsisdn call, which is why every path that changes msisdn clears it.
     */
    private String formattedMsisdn = null;  // msisdn as formatted by formatSixDigits

    // ---- identity ----
    public  int    distributorIndex;    // index in the registry (0-based)
    /**
     * initDistributor sets this to the index narrowed to a byte and configure sets it to 0; it is
     * stored with save.
     */
    private byte   shortIndex;          // index kept as a byte, persisted
    /**
     * Only read by load and written back by save in this class.
     */
    private byte   code;                // persisted byte
    private String name;                // display name of the distributor
    /**
     * Stored with the profile; the PIN that sendTransfer actually puts into the SMS comes from
     * ConfigStore.pinCode.
     */
    private String pin;                 // persisted, defaults to "0000"
    private String serialNumber;        // 12-character serial number
    /**
     * Kept as an int, so the leading zero is lost; formatSixDigits puts a "0" back in front, e.g.
     * 661234567 is shown as "0661234567".
     */
    private int    msisdn;              // distributor phone number

    // ---- configuration ----
    private int port;
    private int minimumAmount;          // minimum credit to send
    private int feeLow;                 // fee applied below lowThreshold
    /**
     * Amounts below this value take feeLow when percentMode is false; see computeFee.
     */
    private int lowThreshold;           // upper bound of low-fee tier
    private int feeMid;                 // fee applied in mid tier
    /**
     * Amounts from lowThreshold up to, but not including, this value take feeMid; amounts at or
     * above it take feeHigh.
     */
    private int midThreshold;           // upper bound of mid tier
    private int feeHigh;                // fee applied from midThreshold upwards
    /**
     * sendTransfer rejects a credit above this value unless the selected command is 99.
     */
    private int maxTransfer;            // maximum credit to send
    private float rate;                 // base rate
    private float discountRate;         // rate used while monitoring is enabled
    private float bonus;                // fee percentage used in percent mode
    /**
     * Chooses between the percentage fee and the three-tier fee in computeFee; exposed as 0 or 1
     * by getFeeMode.
     */
    private boolean percentMode;        // true  → fee = bonus% of amount
                                        // false → fee = feeLow/Mid/High by tier

    private boolean flag;               // persisted boolean

    // ---- runtime counters ----
    private int balance;          // current credit balance
    private int totalSent;        // cumulative credit sent via this instance
    private int transferCount;    // number of transfers processed
    private int sequence;
    private int distributorBalance;
    /**
     * 99 is the balance-transfer selection: computeFee returns 0 for it and sendTransfer skips the
     * distributor minimum and maximum checks.
     */
    private int selectedCommand;  // currently selected command, 99 for GRO
    private int reserved;
    private int resetCount;
    /**
     * Set from each completed Operation in applyTransfer and by update; resetCounters starts it at
     * a fixed epoch-millisecond constant.
     */
    private long timestamp;       // epoch ms of the last transfer
    private long lastSync;

    // ---- command parameters ----
    private int feeA;
    private int feeB;
    private int feeC;
    private int feeD;
    private boolean useSpecialFee;
    private boolean useDiscount;
    private int commissionCode;
    private boolean allowTransfer;
    private int extraFee;
    /**
     * Written as a single byte by saveCommands, so configureTariff narrows its int argument with a
     * cast.
     */
    private byte typeCode;        // operator/type code   0=Ooredoo 1=Djezzy 2=Mobilis
    private String note;          // free-text configuration note

    // ---- GRO flag ----
    public  boolean groEnabled;   // when true, "Transfert du Solde" is appended to the command list

    // ---- command list ----
    private int commandCount;               // number of defined commands (default 3)
    /**
     * Always 50 slots whatever commandCount is, because saveCommands and loadCommands move all 50;
     * slots 0 to 48 get "CMD. F1" to "CMD. F49" and slot 49 holds the balance-transfer label.
     */
    private String[] commandNames = new String[50];

    // ---- pending transfer state ----
    private static String distributorNumber;
    /**
     * Shared between sendTransfer, the thread it starts (through getPendingMessage) and sendSms,
     * and reused in turn for the confirmation text, the SMS body and result messages.
     */
    private static String pendingMessage;

    /**
     * The address is stored before disconnect so the old link is torn down first; any failure
     * while opening is swallowed, leaving the streams null so a later send returns false and
     * receive returns "".
     */
    public static void connect(String host, int portNumber) {
        address = host + ":" + portNumber;
        disconnect();
        try {
            // The PollThread is started before the socket is opened, so it runs even when opening
            // fails.
            PollThread t = new PollThread();
            t.start();
            String localAddr = "socket://" + address;
            socket = (SocketConnection) Connector.open(localAddr);
            output = socket.openOutputStream();
            input = socket.openInputStream();
        } catch (Exception ignored) {
        }
    }
    //连接被关闭
    public static void disconnect() {
        // Each close sits in its own try so a failing stream close still lets the other stream and
        // the socket be closed.
        try {
            if (input != null) input.close();
        } catch (Exception ignored) {
        }
        try {
            if (output != null) output.close();
        } catch (Exception ignored) {
        }
        input = null;
        output = null;
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
        socket = null;
        connected = false;
        // Leaves the idle counter at 21 after a teardown instead of 0.
        idleCounter = 21;
        System.gc();
    }

    /**
     * Returns false when encodeMessage rejects the text (empty, 274 or more characters, or packing
     * beyond the largest packet size) or when writing fails, which includes output being null
     * after a failed connect.
     */
    public static boolean send(String message) {
        try {
            byte[] encoded = encodeMessage(message);
            if (encoded == null) {
                return false;
            }
            // Writing counts as activity, so the idle counter is cleared before the bytes go out.
            idleCounter = 0;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(encoded.length);
            buffer.write(encoded);
            output.write(buffer.toByteArray());
            output.flush();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls input.available() every 500 ms for up to timeoutSeconds * 5 + 1 polls and stops at the
     * first poll that sees data; e.g. a timeout of 10 allows 51 polls, about 25.5 seconds of
     * waiting.
     */
    public static String receive(int timeoutSeconds) {
        java.lang.String result = "";
        int available = 0;
        int attempts = 0;
        try {
            while (attempts <= timeoutSeconds * 5) {
                // Waiting for a reply also counts as activity, so each poll keeps the idle counter
                // at 0.
                idleCounter = 0;
                attempts++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                available = input.available();
                if (available > 0) {
                    break;
                }
            }

            // Only a reply of 3 to 2124 waiting bytes is read and decoded; a timeout leaves
            // available at 0 and gives "".
            if ((available < 3)
                    | (available > 2124)) {
                return "";
            }
            byte[] buffer = new byte[available];
            // One read of the counted bytes, which are then passed whole to decodeMessage.
            input.read(buffer);
            result = decodeMessage(buffer);
            System.gc();
            return result;
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Clears the idle counter and returns 0 whatever argument is passed.
     */
    static int resetIdleCounter(int zero) {
        idleCounter = 0;
        return 0;
    }

    static int getIdleCounter() {
        return idleCounter;
    }

    static int incrementIdleCounter() {
        // Post-increment, so the caller gets the value from before this tick.
        return idleCounter++;
    }

    // ------------------------------------------------------------------
    // formatSixDigits — 0 → "0", a 6-digit number as is, anything else
    // gets a single leading "0"
    // ------------------------------------------------------------------
    public static String formatSixDigits(int value) {
        if (value == 0) {
            return "0";
        }
        // A 9-digit mobile number such as 661234567 has 9 characters and so leaves through the "0"
        // branch below as "0661234567".
        String today = value + "";

        if (today.length() == 6) {
            return today;
        }

        return "0" + today;
    }

    // ------------------------------------------------------------------
    // Numeric/string parsing helpers
    // ------------------------------------------------------------------

    public static int toInt(String text) {
        // Null and non-numeric text both give 0, so a caller cannot tell them apart from a real
        // "0".
        if (text == null) {
            return 0;                       // null → 0
        }
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns 0 to 9 for a decimal digit and -1 for anything else, e.g. '7' gives 7 and 'x' gives
     * -1.
     */
    public static int digitValue(char character) {
        try {
            return Integer.parseInt("" + character);
        } catch (Exception e) {
            return -1;
        }
    }

    // parseIntOrZero — Integer.parseInt wrapped in try/catch, returns 0 on error
    public static int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same contract as toInt but for long values: null or unparsable text gives 0.
     */
    public static long toLong(String text) {
        if (text == null) {
            return 0;    // null → 0L
        }
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------
    // Validation helpers
    // ------------------------------------------------------------------

    public static boolean isValidPhone(String phone) {
        // Throws on a null argument, since length() is called before any check.
        int elementNumber = phone.length();

        if (elementNumber != 10 & elementNumber != 6) { // must be 10 or 6
            return false;
        }

        if (phone.equals("0000000000")) {    // known dummy numbers → invalid
            return false;
        }
        if (phone.equals("06")) {
            return false;
        }
        if (phone.equals("07")) {
            return false;
        }
        if (phone.equals("05")) {
            return false;
        }
        if (phone.equals("0")) {
            return false;
        }

        // Text too long for an int fails to parse and becomes 0, e.g. "9999999999" gives 0 and is
        // rejected below.
        int value = parseIntOrZero(phone);   // numeric value of the number

        if (value == 0) {
            return false;
        }
        // A 6-digit string parses to at most 999999 and fails here, so only 10-digit numbers reach
        // true; e.g. "0661234567" parses to 661234567 and passes.
        if (value < 100000000) {           // must be at least 9-digit
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // isValidPort — port must be > 0 and ≤ 65535.
    // ------------------------------------------------------------------
    public static boolean isValidPort(int port) {
        if ((port <= 0)
                | (port > 65535)) {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // isValidPassword — text must be 6…65 characters long.
    // ------------------------------------------------------------------
    public static boolean isValidPassword(String pin) {
        // Throws on a null argument.
        int length = pin.length();
        if ((length < 6)
                | (length > 65)) {
            return false;
        }
        return true;
    }

    public static String padTwoDigits(int number) {
        String result;
        // Any value below 10, negatives included, gets one leading "0".
        if (number < 10) {
            result = "0" + number;   // e.g. 9 → "09"
        } else {
            result = number + "";       // already 2+ digits  → e.g. 15 → "15"
        }
        return result;
    }

    /**
     * Cuts input at each occurrence of delimiter, keeps empty pieces between two delimiters, drops
     * a trailing empty piece and trims every piece; e.g. split(" a ;; b ;", ";") gives ["a", "",
     * "b"].
     */
    public static String[] split(String input, String delimiter) {
        Vector tokens = new Vector();
        String remaining = input;
        int pos = remaining.indexOf(delimiter);
        while (pos >= 0) {
            tokens.addElement(remaining.substring(0, pos));
            remaining = remaining.substring(pos + delimiter.length());
            pos = remaining.indexOf(delimiter);
        }
        // Text after the last delimiter is kept only when non-empty, which is why a trailing
        // delimiter adds no empty element.
        if (remaining.length() > 0) {
            tokens.addElement(remaining);
        }
        String[] parts = new String[tokens.size()];
        if (tokens.size() > 0)
            for (int i = 0; i < tokens.size(); i++) {
                try {
                    parts[i] = (java.lang.String) tokens.elementAt(i);
                    parts[i] = parts[i].trim();
                } catch (Exception ex) {

                }
            }
        return parts;
    }

    /**
     * The call order matters: resetState sets the command fields to neutral values and
     * initDistributor then overwrites them for the presets with index 0 to 3, so other indices
     * keep the values from resetState.
     */
    public Distributor(int indexKey) {
        this.distributorIndex = indexKey;     // index assigned by the registry
        resetCounters();            // zero all runtime counters
        resetState();               // zero all per-command parameters
        initDistributor();
    }

    // ------------------------------------------------------------------
    // Restores the default configuration for this distributor index.
    // ------------------------------------------------------------------
    public void initDistributor() {
        // Both caches are cleared first; the first call to getFormattedMsisdn rebuilds
        // formattedMsisdn, while the presets below set operatorPrefix directly.
        this.operatorPrefix = null;
        this.formattedMsisdn = null;
        // Narrowing keeps the low 8 bits, e.g. index 300 becomes 44.
        this.shortIndex = (byte) this.distributorIndex;
        this.pin = "0000";
        this.serialNumber = "000000000000";
        this.minimumAmount = 100;
        // Default of 3 commands, raised by the presets for indices 1 and 2; the branches for
        // indices 4 to 8 and above keep 3.
        this.commandCount = 3;

        // Indices 0 to 8 are fixed presets; any other index falls to the generic branch at the
        // end, named "Distributeur " followed by the index plus one.
        if (this.distributorIndex == 0) {
            this.msisdn = 600000000;
            this.operatorPrefix = "06";
            this.name = "Mobilis";
            this.minimumAmount = 40;

            this.commandCount = 3;
            this.feeA = 0;
            this.feeB = 0;
            this.feeC = 0;
            this.feeD = 0;
            this.commissionCode = 444;
            this.extraFee = 10;
            this.useSpecialFee = false;
            this.useDiscount = false;
            this.allowTransfer = true;
            this.typeCode = 2;
        } else if (this.distributorIndex == 1) {
            this.msisdn = 700000000;
            this.operatorPrefix = "07";
            this.name = "Djezzy";
            this.commandCount = 8;
            this.feeA = 0;
            this.feeB = 0;
            this.feeC = 0;
            this.feeD = 0;
            this.commissionCode = 0;
            this.extraFee = 0;
            this.useSpecialFee = false;
            this.useDiscount = false;
            this.allowTransfer = false;
            this.typeCode = 1;
        } else if (this.distributorIndex == 2) {
            this.msisdn = 500000000;
            this.operatorPrefix = "05";
            this.name = "Ooredoo";
            this.commandCount = 27;
            this.feeA = 110;
            this.feeB = 880;
            this.feeC = 120;
            this.feeD = 880;
            this.commissionCode = 0;
            this.extraFee = 0;
            this.useSpecialFee = true;
            this.useDiscount = false;
            this.allowTransfer = false;
            this.typeCode = 0;
        } else if (this.distributorIndex == 3) {
            this.msisdn = 770000000;
            this.operatorPrefix = "07";
            this.name = "Djezzy Act";
            this.commandCount = 3;
            this.feeA = 490;
            this.feeB = 0;
            this.feeC = 0;
            this.feeD = 0;
            this.commissionCode = 0;
            this.extraFee = 0;
            this.useSpecialFee = true;
            this.useDiscount = false;
            this.allowTransfer = true;
            this.typeCode = 1;
        } else if (this.distributorIndex == 4) {
            this.msisdn = 700000000;
            this.operatorPrefix = "07";
            this.name = "Djezzy 2";
        } else if (this.distributorIndex == 5) {
            this.msisdn = 500000000;
            this.operatorPrefix = "05";
            this.name = "Ooredoo 2";
        } else if (this.distributorIndex == 6) {
            this.msisdn = 600000000;
            this.operatorPrefix = "06";
            this.name = "Mobilis 3";
            this.minimumAmount = 40;
        } else if (this.distributorIndex == 7) {
            this.msisdn = 700000000;
            this.operatorPrefix = "07";
            this.name = "Djezzy 3";
        } else if (this.distributorIndex == 8) {
            this.msisdn = 500000000;
            this.operatorPrefix = "05";
            this.name = "Ooredoo 3";
        } else {
            this.msisdn = 100000000;
            this.operatorPrefix = "01";
            this.name = "Distributeur " + (this.distributorIndex + 1);
        }

        // Each index gets its own port, e.g. index 2 gives 60303.
        this.port = 60300 + this.distributorIndex + 1;
        this.rate = 5.0F;
        this.discountRate = 0.15F;
        this.percentMode = true;
        this.bonus = 0.0F;
        this.maxTransfer = 3000;
        this.feeLow = 0;
        this.lowThreshold = 100;
        this.feeMid = 0;
        this.midThreshold = 200;
        this.feeHigh = 0;
        int i;
        // Fills slots 0 to 48 with "CMD. F1" to "CMD. F49", the same fill that resetState uses.
        for (i = 0; i < 50 - 1; i++) {
            this.commandNames[i] = "CMD. F" + (i + 1);
        }

        // The last slot always holds the balance-transfer label.
        this.commandNames[50 - 1] = "Transfert du Solde";
    }

    public void resetCounters() {
        // Clear financial counters and operation flags
        this.balance = 0;
        this.totalSent = 0;
        this.transferCount = 0;
        this.sequence = 0;
        this.distributorBalance = 0;
        this.selectedCommand = 0;
        this.reserved = 0;

        // Reset the remaining counter and timestamps
        this.resetCount = 0;
        this.timestamp = 1262304000000L;
        this.lastSync = 1262304000000L;
    }

    public void resetState() {
        // Reset all fee amounts
        this.feeA = 0;
        this.feeB = 0;
        this.feeC = 0;
        this.feeD = 0;

        // Reset commission and extras
        this.commissionCode = 0;
        this.extraFee = 0;

        // Clear all configuration flags
        this.useSpecialFee = false;
        this.useDiscount = false;
        this.allowTransfer = false;
        this.typeCode = 0;
        // An empty note rather than null, so a later saveCommands can write it with writeUTF,
        // which fails on null.
        this.note = "";
        // Off by default, so getCommandNames and getCommandLabels return just commandCount
        // entries.
        this.groEnabled = false;

        // Reset command count and command names
        this.commandCount = 3;
        for (int i = 0; i < 50 - 1; ++i) {
            this.commandNames[i] = "CMD. F" + (i + 1);
        }
        this.commandNames[50 - 1] = "Transfert du Solde";
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMsisdn() {
        return this.msisdn;
    }

    public void setMsisdn(String msisdn) {
        // Invalid text becomes 0 through toInt, which then formats as "0"; the formatted cache is
        // rebuilt at once.
        this.msisdn = toInt(msisdn);
        this.formattedMsisdn = null;
        this.getFormattedMsisdn();
    }

    public String getFormattedMsisdn() {
        // Built once and reused until a setter, configure or load sets the cache back to null.
        if (this.formattedMsisdn == null) {
            this.formattedMsisdn = formatSixDigits(this.msisdn);
        }
        return this.formattedMsisdn;
    }

    public String getOperatorPrefix() {
        // Taken from the first two characters of the formatted number, e.g. 661234567 gives
        // "0661234567" and so "06"; a msisdn of 0 formats as "0", substring throws, and the prefix
        // becomes "0".
        if (this.operatorPrefix == null) {
            try {
                String msisdnStr = formatSixDigits(this.msisdn);
                this.operatorPrefix = msisdnStr.substring(0, 2);
            } catch (Exception e) {
                this.operatorPrefix = "0";
            }
        }
        return this.operatorPrefix;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }
    // Validate and set serial number (must be exactly 12 characters)
    public void setSerialNumber(String serial) {
        if (serial == null || serial.length() != 12) {
            return;
        }

        this.serialNumber = serial;
    }

    public void setPort(String portStr) {
        // Unparsable text gives port 0; no range check is done here, isValidPort is a separate
        // helper.
        this.port = parseIntOrZero(portStr);
    }

    public int getBalance() {
        return this.balance;
    }

    public int getDistributorBalance() {
        return this.distributorBalance;
    }

    public void update(int newBalance, int newDistributorBalance, long now) {
        // Overwrites both balances and the last-update time in one call; none of the counters such
        // as totalSent or transferCount change.
        this.balance = newBalance;
        this.distributorBalance = newDistributorBalance;
        this.timestamp = now;
    }

    public int getSequence() {
        return this.sequence;
    }
    // Set the sequence number of the next balance or parameter exchange
    public void setSequence(int newSequence) {
        this.sequence = newSequence;
    }
    // Get the effective rate based on monitor state
    public float getEffectiveRate() {
        // ConfigStore.netTransfer picks discountRate when true and rate otherwise.
        return ConfigStore.netTransfer ? this.discountRate : this.rate;
    }

    public float getRate() {
        return this.rate;
    }

    public float getDiscountRate() {
        return this.discountRate;
    }

    public int getFeeMode() {
        // 0 stands for the percentage fee and 1 for the tiered fee.
        return this.percentMode ? 0 : 1;
    }

    public float getBonus() {
        return this.bonus;
    }

    // Update balance and transaction tracking after applying a transfer
    public void applyTransfer(Operation record) {
        // Records that were not completed leave the counters untouched and nothing is saved.
        if (record.completed) {
            int amount = record.getAmount();
            // The balance pays for the credit plus its fee, e.g. 1000 with a 2 percent bonus costs
            // 1000 + 20 = 1020.
            int cost = amount + this.computeFee(amount);
            this.balance -= cost;
            this.totalSent += cost;
            this.transferCount++;
            this.timestamp = record.getTimestamp();
            // Counters are persisted right after each completed transfer through the registry.
            DistributorRegistry.saveVariables();
        }
    }
    // Compute the fee for a given amount based on the current configuration
    public int computeFee(int amount) {
        // The balance-transfer selection (99) is free of fees, and the checks in sendTransfer rely
        // on this.
        if (this.selectedCommand == 99) {
            return 0;
        }
        if (this.percentMode) {
            // Adding 0.5 before the int cast rounds half up for positive amounts, e.g. 250 at 3
            // percent gives 7.5 + 0.5 = 8.0, so the fee is 8.
            float fee = amount *bonus / 100.0F + 0.5F;
            return (int)fee;
        }
        // Each tier is exclusive at its upper bound: with thresholds 100 and 200, 99 takes feeLow,
        // 100 to 199 take feeMid and 200 takes feeHigh.
        if (amount < this.lowThreshold) {
            return this.feeLow;
        }
        return amount < this.midThreshold ? this.feeMid : this.feeHigh;
    }

    public int getMinimumAmount() {
        return this.minimumAmount;
    }

    public int getFeeLow() {
        return this.feeLow;
    }

    public int getLowThreshold() {
        return this.lowThreshold;
    }

    public int getFeeMid() {
        return this.feeMid;
    }

    public int getMidThreshold() {
        return this.midThreshold;
    }

    public int getFeeHigh() {
        return this.feeHigh;
    }

    public int getMaxTransfer() {
        return this.maxTransfer;
    }

    public void configure(byte newCode, String name, int msisdn, String serial,
                          int balance, int sent, int count, long timestamp, int port) {
        // Caches are cleared before the new msisdn is set and rebuilt at the end, so the getters
        // reflect the new number; rates and commands are not touched.
        this.operatorPrefix = null;
        this.formattedMsisdn = null;
        this.shortIndex = 0;
        this.name = name;
        this.msisdn = msisdn;
        this.serialNumber = serial;
        this.port = port;
        this.balance = balance;
        this.totalSent = sent;
        this.transferCount = count;
        this.timestamp = timestamp;
        this.getFormattedMsisdn();
        this.getOperatorPrefix();
    }

    public void configureRates(float newRate, float newDiscountRate, boolean newPercentMode, float newBonus, int newMinimumAmount, int newFeeLow, int newLowThreshold, int newFeeMid, int newMidThreshold, int newFeeHigh, int newMaxTransfer) {
        this.rate = newRate;
        this.discountRate = newDiscountRate;
        this.percentMode = newPercentMode;
        this.bonus = newBonus;
        this.minimumAmount = newMinimumAmount;
        this.feeLow = newFeeLow;
        this.lowThreshold = newLowThreshold;
        this.feeMid = newFeeMid;
        this.midThreshold = newMidThreshold;
        this.feeHigh = newFeeHigh;
        this.maxTransfer = newMaxTransfer;
    }
    // Configure all tariff and command settings for this distributor
    public void configureTariff(int feeA, int feeB, int feeC,
                                int feeD, int feeE, boolean specialMode,
                                boolean discountMode, int commissionCode,
                                boolean transferEnabled, int typeCode, String note,
                                boolean groEnabled, int commandCount, String[] commandNames) {
        // Every field below is assigned before the commandCount check, so a count out of range
        // still updates the fees and flags.
        this.useSpecialFee = specialMode;

        this.feeA = feeA;
        this.feeB = feeB;
        this.feeC = feeC;
        this.feeD = feeD;

        this.useDiscount = discountMode;

        this.commissionCode = commissionCode;

        this.allowTransfer = transferEnabled;

        this.extraFee = feeE;
        this.typeCode = (byte) typeCode;
        this.note = note;

        this.groEnabled = groEnabled;

        // Command count must be within 1…49 for the names to be taken over
        if (commandCount <= 50 - 1 & commandCount > 0) {
            this.commandCount = commandCount;

            for (int i = 0; i < commandCount; ++i) {
                this.commandNames[i] = commandNames[i];
            }
        }
    }

    public void configureFees(int newMinimumAmount, int newLowThreshold, int newMidThreshold, int newMaxTransfer, int newFeeLow, int newFeeMid, int newFeeHigh, boolean newPercentMode, float newBonus) {
        // Keeps the current rate and discountRate and passes the rest on; the argument order here
        // (thresholds before fees) differs from configureRates.
        this.configureRates(this.rate, this.discountRate, newPercentMode, newBonus, newMinimumAmount, newFeeLow, newLowThreshold, newFeeMid, newMidThreshold, newFeeHigh, newMaxTransfer);
    }

    public int getSelectedCommand() {
        return this.selectedCommand;
    }
    // Get the effective command based on selection and group status
    public int getEffectiveCommand() {
        // Maps the balance-transfer selection 99 to commandCount, the position of the "Transfert
        // du Solde" entry that getCommandNames appends when groEnabled is true.
        return this.selectedCommand == 99 ? this.commandCount : this.selectedCommand;
    }

    public void selectCommand(int newSelectedCommand) {
        // With commandCount 3: -1 becomes 0, 2 stays 2, 3 (the position of the appended
        // balance-transfer entry) becomes 99, and 5 becomes 0.
        int maxCommand = this.commandCount;
        int adjustedSelection = newSelectedCommand;
        if (newSelectedCommand < 0) {
            adjustedSelection = 0;
        }

        // Values above 49 are first clamped to 49, unless they equal commandCount.
        if (adjustedSelection > 49 && adjustedSelection != maxCommand) {
            adjustedSelection = 49;
        }

        // A selection past the last defined command falls back to 0, the plain transfer without a
        // command prefix.
        if (adjustedSelection > maxCommand && adjustedSelection != 99) {
            adjustedSelection = 0;
        }

        if (adjustedSelection == maxCommand) {
            adjustedSelection = 99;
        }

        this.selectedCommand = adjustedSelection;
    }

    public long getLastUpdate() {
        return this.timestamp;
    }

    public int getPort() {
        return this.port;
    }

    public int getTotalSent() {
        return this.totalSent;
    }

    public int getTransferCount() {
        return this.transferCount;
    }

    public byte getShortIndex() {
        return this.shortIndex;
    }
    // Get the list of command names, including GRO if enabled
    public String[] getCommandNames() {
        // With commandCount 3 and groEnabled true the result has four entries: the three stored
        // names, then "Transfert du Solde".
        int size = this.groEnabled ? this.commandCount + 1 : this.commandCount;
        String[] names = new String[size];
        for (int i = 0; i < this.commandCount; i++) {
            names[i] = this.commandNames[i];
        }
        if (this.groEnabled) {
            names[this.commandCount] = "Transfert du Solde";
        }
        return names;
    }

    public String[] getCommandLabels() {
        // Same size rule as getCommandNames, giving short labels such as "F1   " plus "Gro" for
        // the appended entry.
        int size = this.groEnabled ? this.commandCount + 1 : this.commandCount;
        String[] labels = new String[size];
        for (int i = 0; i < this.commandCount; i++) {
            labels[i] = "F" + (i + 1) + "   ";
        }
        if (this.groEnabled) {
            labels[this.commandCount] = "Gro";
        }
        return labels;
    }
    // Save the distributor configuration to the output stream
    public void save(DataOutputStream out) {
        // Field order here is the record layout that load reads back; a write failure is swallowed
        // and can leave a partial record.
        try {
            // Written so the record layout is complete; load reads it and discards it, keeping the
            // index given to the constructor.
            out.writeShort((short)this.distributorIndex);
            out.writeByte(this.shortIndex);
            out.writeByte(this.code);
            out.writeUTF(this.name);
            out.writeUTF(this.pin);
            out.writeUTF(this.serialNumber);
            out.writeInt(this.msisdn);
            out.writeInt(this.port);
            out.writeInt(this.minimumAmount);
            out.writeInt(this.feeLow);
            out.writeInt(this.lowThreshold);
            out.writeInt(this.feeMid);
            out.writeInt(this.midThreshold);
            out.writeInt(this.feeHigh);
            out.writeInt(this.maxTransfer);
            out.writeFloat(this.rate);
            out.writeFloat(this.discountRate);
            out.writeFloat(this.bonus);
            out.writeBoolean(this.percentMode);
            out.writeBoolean(this.flag);
        } catch (Exception e) {
        }

    }

    // Load the distributor configuration from the input stream, with fallback to defaults on error
    public void load(DataInputStream in) {
        // Any read failure, such as a truncated record, replaces the profile with the preset for
        // this index through initDistributor.
        try {
            this.operatorPrefix = null;
            this.formattedMsisdn = null;
            in.readShort();
            this.shortIndex = in.readByte();
            this.code = in.readByte();
            this.name = in.readUTF();
            this.pin = in.readUTF();
            this.serialNumber = in.readUTF();
            this.msisdn = in.readInt();
            this.port = in.readInt();
            this.minimumAmount = in.readInt();
            this.feeLow = in.readInt();
            this.lowThreshold = in.readInt();
            this.feeMid = in.readInt();
            this.midThreshold = in.readInt();
            this.feeHigh = in.readInt();
            this.maxTransfer = in.readInt();
            this.rate = in.readFloat();
            this.discountRate = in.readFloat();
            this.bonus = in.readFloat();
            this.percentMode = in.readBoolean();
            this.flag = in.readBoolean();
            // Rebuilds both derived-string caches from the msisdn just read.
            this.getFormattedMsisdn();
            this.getOperatorPrefix();
        } catch (Exception e) {
            this.initDistributor();
        }

    }

    /**
     * Ten values in a fixed order that loadCounters reads back the same way.
     */
    public void saveCounters(DataOutputStream out) {
        try {
            out.writeInt(this.balance);
            out.writeInt(this.totalSent);
            out.writeInt(this.transferCount);
            out.writeInt(this.sequence);
            out.writeInt(this.distributorBalance);
            out.writeInt(this.selectedCommand);
            out.writeInt(this.reserved);
            out.writeInt(this.resetCount);
            out.writeLong(this.timestamp);
            out.writeLong(this.lastSync);
        } catch (Exception e) {
        }

    }

    /**
     * A read failure zeroes every counter through resetCounters.
     */
    public void loadCounters(DataInputStream in) {
        try {
            this.balance = in.readInt();
            this.totalSent = in.readInt();
            this.transferCount = in.readInt();
            this.sequence = in.readInt();
            this.distributorBalance = in.readInt();
            this.selectedCommand = in.readInt();
            this.reserved = in.readInt();
            this.resetCount = in.readInt();
            this.timestamp = in.readLong();
            this.lastSync = in.readLong();
        } catch (Exception e) {
            this.resetCounters();
        }

    }
    // Save the command configuration to the output stream
    public void saveCommands(DataOutputStream out) {
        // Writes all 50 command names whatever commandCount is, so the record length is the same
        // every time.
        try {
            out.writeInt(this.feeA);
            out.writeInt(this.feeB);
            out.writeInt(this.feeC);
            out.writeInt(this.feeD);
            out.writeInt(this.commissionCode);
            out.writeInt(this.extraFee);
            out.writeBoolean(this.useSpecialFee);
            out.writeBoolean(this.useDiscount);
            out.writeBoolean(this.allowTransfer);
            out.writeByte(this.typeCode);
            out.writeUTF(this.note);
            out.writeBoolean(this.groEnabled);
            out.writeInt(this.commandCount);
            for (int i = 0; i <= 50 - 1; ++i) {
                out.writeUTF(this.commandNames[i]);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Must mirror saveCommands exactly; a read failure puts every command setting back to the
     * neutral values of resetState.
     */
    public void loadCommands(DataInputStream in) {
        try {
            this.feeA = in.readInt();
            this.feeB = in.readInt();
            this.feeC = in.readInt();
            this.feeD = in.readInt();
            this.commissionCode = in.readInt();
            this.extraFee = in.readInt();
            this.useSpecialFee = in.readBoolean();
            this.useDiscount = in.readBoolean();
            this.allowTransfer = in.readBoolean();
            this.typeCode = in.readByte();
            this.note = in.readUTF();
            this.groEnabled = in.readBoolean();
            this.commandCount = in.readInt();
            for (int i = 0; i <= 50 - 1; ++i) {
                this.commandNames[i] = in.readUTF();
            }
        } catch (Exception e) {
            this.resetState();
        }

    }

    /**
     * Returns null for a null store or any RecordStore error, so callers only have to test for
     * null.
     */
    public static byte[] readRecord(RecordStore store, int offset) {
        if (store != null) {
            try {
                return store.getRecord(offset);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    // Write a record to the RecordStore at the specified offset
    public static boolean writeRecord(RecordStore store, int offset, byte[] data) {
        // Overwrites an existing record by id; false covers both a null store and a failed write.
        if (store != null) {
            try {
                store.setRecord(offset, data, 0, data.length);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns the id of the new record, or -1 for a null store or any failure.
     */
    public static int addRecord(RecordStore store, byte[] data) {
        if (store != null) {
            try {
                return store.addRecord(data, 0, data.length);
            } catch (Exception ex) {
                return -1;
            }
        }
        return -1;
    }

    // Closes the store repeatedly until closing fails
    public static void closeStore(RecordStore store) {
        // A MIDP record store must be closed once per open, so this calls itself until
        // closeRecordStore throws because the store is no longer open.
        if (store != null) {
            try {
                store.closeRecordStore();
                closeStore(store);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Errors such as a store that is still open or does not exist are swallowed.
     */
    public static void deleteStore(String name) {
        if (name != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * XORs the array in place and returns the same array, so applying the same key twice restores
     * the input; keys shorter than 4 characters leave the data unchanged.
     */
    public static byte[] xorWithKey(byte[] data, String key) {
        key.trim();
        int keyLen = key.length();
        if (keyLen < 4) {
            return data;
        }
        // The key position starts at 2 and wraps to 0, e.g. with the key "abcd" the bytes are
        // XORed with 'c', 'd', 'a', 'b', 'c' and so on.
        int idx = 2;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ ((byte) key.charAt(idx)));
            idx++;
            if (idx == keyLen)
            {
                idx = 0;
            }

        }

        return data;
    }
    // Encode a message string into a byte array with optional key obfuscation
    public static byte[] encodeMessage(String message) {
        // Text that starts with "activ" is sent as a plain writeUTF frame (two length bytes and
        // then the text) with no packing or masking; decodeMessage handles such frames first.
        int pos = message.indexOf("activ");
        if (pos == 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(message);
                dos.flush();
                byte[] encoded = baos.toByteArray();
                return encoded;
            } catch (Exception ignored) {
            }
        }

        int len = message.length();
        if ((len >= 274) |
                (len <= 0)) {
            return null;
        }
        // Packs the characters six bits each, so n characters need ceil(6n / 8) bytes, e.g. 20
        // characters give 15 bytes.
        byte[] sixBitBytes = toSixBitValues(message);
        byte payloadLength = (byte) sixBitBytes.length;
        int payloadLen = sixBitBytes.length;
        int block = 0;
        // The packet size is the smallest fixed block that fits the payload; 170 or more payload
        // bytes leave block at 0 and the message is rejected.
        if (payloadLen < 8) {
            block = 24;
        } else if (payloadLen < 16) {
            block = 32;
        } else if (payloadLen < 32) {
            block = 48;
        } else if (payloadLen < 48) {
            block = 64;
        } else if (payloadLen < 80) {
            block = 96;
        } else if (payloadLen < 112) {
            block = 128;
        } else if (payloadLen < 140) {
            block = 160;
        } else if (payloadLen < 170) {
            block = 192;
        }

        int packetSize = block;

        if (block == 0) {
            return null;
        }
        Random random = new Random();

        byte rawStart = (byte) random.nextInt();
        int startIdx = rawStart & 255;

        // The random start is moved down in steps of 7 until the payload, its length byte and the
        // four trailing key bytes fit, and it is raised to at least 4; e.g. with 15 payload bytes
        // and a 32-byte block the limit is 12, and a random 200 becomes 11.
        int maxStart = packetSize - payloadLen - 5;
        while (startIdx > maxStart) {
            startIdx -= 7;
        }

        if (startIdx < 4) {
            startIdx = 4;
        }
        byte rawStartByte = (byte) startIdx;

        byte[] keyBytes = new byte[5];
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = (byte) random.nextInt();
            int checkVal = keyBytes[i] & 255;
            int retries = 0;
            // Key bytes of 0 and 255 are drawn again, up to 100 retries per byte.
            while (((checkVal == 255) | (checkVal == 0))) {
                keyBytes[i] = (byte) random.nextInt();
                checkVal = keyBytes[i] & 255;
                retries++;
                if (retries > 100) {
                    break;
                }
            }
        }

        byte[] packet = new byte[packetSize];

        packet[0] = keyBytes[0];

        // Only the top three bits (mask 224) are random, so decodeMessage can recover the start
        // index from the low five bits after undoing keyBytes[1].
        byte obfuscator = (byte) (random.nextInt() & 224);
        packet[1] = (byte) ((rawStartByte | obfuscator) ^ keyBytes[1]);

        // Random filler fills the gap between the header and the length byte.
        for (int i = 2; i < startIdx - 1; i++) {
            packet[i] = ((byte) random.nextInt());
        }

        // The length byte sits just before the payload, XORed with keyBytes[2]; in the example
        // above it lands at position 10 and the payload at 11 to 25.
        packet[startIdx - 1] = payloadLength;
        packet[startIdx - 1] = (byte) (packet[startIdx - 1] ^ keyBytes[2]);

        int keyByteIndex = 0;
        for (int i = startIdx; i < startIdx + payloadLen; i++) {
            packet[i] = sixBitBytes[i - startIdx];
            // Payload bytes are XORed with the five key bytes in turn, the same cycle that
            // decodeMessage undoes.
            packet[i] = (byte) (packet[i] ^ keyBytes[keyByteIndex]);
            keyByteIndex++;
            if (keyByteIndex == 5) {
                keyByteIndex = 0;
            }
        }

        for (int i = startIdx + payloadLen; i < packetSize - 4; i++) {
            packet[i] = (byte) random.nextInt();
        }

        // The last four positions carry keyBytes[1] to keyBytes[4] unmasked; keyBytes[0] went out
        // at position 0, so the receiver has all five keys.
        packet[packetSize - 4] = keyBytes[1];
        packet[packetSize - 3] = keyBytes[2];
        packet[packetSize - 2] = keyBytes[3];
        packet[packetSize - 1] = keyBytes[4];

        // The whole packet, header and key bytes included, is then masked with the distributor key
        // when it is longer than 3 characters.
        if (ConfigStore.distributorKey.length() > 3) {
            packet = xorWithKey(packet, ConfigStore.distributorKey);
        }

        return packet;
    }


    public static String decodeMessage(byte[] rawData) {
        if (rawData == null) {
            return "";
        }

        try {
            // First tries the plain writeUTF frame: text starting with "activ", "actdel" or
            // "transf" is returned with that prefix stripped; any other text or a failed read
            // falls through to packet decoding.
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
                DataInputStream dis = new DataInputStream(bais);
                String decoded = dis.readUTF(); //解码成字符串

                int pos = decoded.indexOf("activ");  //是否有"activ"

                if (pos == 0) {
                    String result = decoded.substring(pos + 5);   //返回"activ"后面的message
                    return result;
                }

                pos = decoded.indexOf("actdel");
                if (pos == 0) {
                    String result = decoded.substring(pos + 6);
                    return result;
                }

                pos = decoded.indexOf("transf");
                if (pos == 0) {
                    String result = decoded.substring(pos + 6);
                    return result;
                }
            } catch (Exception ignored) {
            }

            // Unmasking works on rawData itself, since xorWithKey changes the array in place.
            byte[] working = rawData;
            if (ConfigStore.distributorKey.length() > 3) {
                working = xorWithKey(working, ConfigStore.distributorKey);
            }

            int totalLen = working.length;
            ByteArrayInputStream inputBais = new ByteArrayInputStream(working);
            DataInputStream inputDis = new DataInputStream(inputBais);

            int[] keys = new int[5];

            keys[0] = inputDis.readUnsignedByte();

            int rawIndexByte = inputDis.readUnsignedByte();

            // The body covers positions 2 to length minus 5, between the two header bytes and the
            // four trailing key bytes.
            int[] body = new int[totalLen - 6]; //除去秘钥后的一堆数据

            for (int i = 0; i < body.length; i++) {
                body[i] = inputDis.readUnsignedByte();
            }

            keys[1] = inputDis.readUnsignedByte();
            keys[2] = inputDis.readUnsignedByte();
            keys[3] = inputDis.readUnsignedByte();
            keys[4] = inputDis.readUnsignedByte();

            // The & 31 drops the random top bits that encodeMessage added, leaving the start
            // index.
            int xorVal = (rawIndexByte ^ keys[1]) & 31;

            // The body begins at packet position 2, so the length byte at packet position start
            // minus 1 is body index start minus 3, and the payload at packet position start is
            // body index start minus 2.
            int payloadLen = (body[xorVal - 1 - 2] ^ keys[2]) & 255;

            // A length that cannot fit in the body yields ""; an index that falls outside the body
            // throws and also ends in "".
            if (payloadLen > body.length - 2) {
                return "";
            }

            int[] payload = new int[payloadLen];
            int keyCounter = 0;
            for (int i = 0; i < payload.length; i++) {
                payload[i] = body[i + xorVal - 2] ^ keys[keyCounter];
                keyCounter++;
                if (keyCounter > 4) {
                    keyCounter = 0;
                }
            }

            return toAlphabet(payload);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Reverses toSixBitValues: every 3 bytes give 4 characters, taking the low bits of each byte
     * first, e.g. 15 bytes give 20 characters; trailing zero values map to the alphabet's first
     * character, a space, which trim removes.
     */
    private static String toAlphabet(int[] data) {
        int carry = 0;
        char[] output = new char[data.length * 8 / 6];
        int outputIdx = 0;
        String alphabet = " 0j!n1a#9yb%mpsc&42ex'o5q\u00e9f(tr7v*z8g+dwh,ik-u.l3:\u00e0;<=>?\u00e7\u00e8)\u00ea6\u00e2/\u00f4_{rwo4.t\u00a7\u00b5t8a";

        for (int i = 1; i <= data.length; i++) {
            // Takes the low bits of the current byte that complete the six-bit value started by
            // the bits carried from the previous byte.
            int first = data[i - 1] & ~(255 << (6 - ((i << 1) - 2) % 6));
            int innerIndex = (first << ((i << 1) - 2) % 6 | carry) & 0x3F;
            output[outputIdx] = alphabet.charAt(innerIndex);
            outputIdx++;
            carry = data[i - 1]
                    >>> (6 - ((i << 1) - 2) % 6);
            int needCheck = i << 1;
            // After every third byte the six carried bits form a whole character of their own and
            // the carry starts over.
            if (needCheck % 6 == 0) {
                output[outputIdx] = alphabet.charAt(carry & 0x3F);
                outputIdx++;
                carry = 0;
            }
        }

        String result = new String(output);
        return result.trim();
    }
    /**
     * Lower-cases the text, replaces each character with its position in the alphabet and packs
     * these six-bit values into bytes, the lowest bits first; e.g. "ab" gives 12 bits and so 2
     * bytes.
     */
    public static synchronized byte[] toSixBitValues(String input) {
        int idxOfLastCode = 0;
        input.trim();
        String lowerCase = input.toLowerCase();
        int len = lowerCase.length();
        byte[] temp = new byte[len];

        for (int i = 0; i < temp.length; i++) {
            temp[i] = (byte) " 0j!n1a#9yb%mpsc&42ex'o5q\u00e9f(tr7v*z8g+dwh,ik-u.l3:\u00e0;<=>?\u00e7\u00e8)\u00ea6\u00e2/\u00f4_{rwo4.t\u00a7\u00b5t8a".indexOf(lowerCase.charAt(i));
        }

        boolean hasRemainder = (len * 6 % 8 != 0);
        int size = len * 6 / 8;
        if (hasRemainder) {
            size++;
        }

        byte[] output = new byte[size];
        int writeIdx = 0;
        for (int i = 0; i < len; i++) {
            byte next = 0;
            if (i < len - 1) {
                next = temp[i + 1];
            }
            // Each byte takes the remaining high bits of the current value and the low bits of the
            // next value; for every fourth character the shift pushes the next value out entirely,
            // the combined value is 0 and nothing is written.
            int combined = temp[i] >>> (i << 1) % 8 | next << 8 - ((i << 1) + 2) % 8 & 255;
            if (combined != 0) {
                output[writeIdx] = (byte) combined;
            }
            idxOfLastCode = (i << 1) + 2;
            // The write position does not advance after every fourth character, since that
            // character's bits already filled the previous byte.
            if (idxOfLastCode % 8 != 0) {
                writeIdx++;
            }
        }

        return output;
    }


    /**
     * Reads pairs of hex digits, e.g. "0a1F" gives {0x0A, 0x1F}; with an odd length the last read
     * throws and the bytes decoded so far are returned, e.g. "abc" gives {0xAB}.
     */
    public static byte[] hexToBytes(String hexStr) {
        byte[] data = new byte[0];
        try {
            data = new byte[hexStr.length() / 2];
            int stringLen = hexStr.length();
            for (int i = 0; i < stringLen; i += 2) {
                int hi = Character.digit(hexStr.charAt(i), 16) << 4;
                int low = Character.digit(hexStr.charAt(i + 1), 16);
                data[i / 2] = (byte) (hi + low);
            }
            return data;
        } catch (Exception ignored) {
            return data;
        }
    }
    // Load an image from the given path, returning null on error
    public static Image loadImage(String path) {
        // Returns null when the resource cannot be loaded and prints the path and the exception.
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception ex) {
            System.err.println("Error while loading image: " + path);
            System.out.println("Description: " + ex.toString());
        }
        return img;
    }
    // Initiate the transfer of credit to the specified phone number
    public static void sendTransfer(int phoneNo, int creditAmount) {
        // Works on the registry's current distributor; the fee already reflects the selected
        // command, so it is 0 for the balance transfer (99).
        Distributor dist = DistributorRegistry.getCurrentDistributor();
        int transferFee = dist.computeFee(creditAmount);
        int creditBalance = dist.getBalance();
        int minTransferable = dist.getMinimumAmount();
        int tariffForSupplier = dist.getMaxTransfer();
        int cmdToUse = dist.getSelectedCommand();
        String phoneStr = formatSixDigits(phoneNo);
        // Stored before any check, because sendSms later reads the amount and number back from
        // ConfigStore rather than receiving them.
        ConfigStore.lastClientNumber = phoneNo;          // remember last requested phone number
        ConfigStore.lastAmount = creditAmount;          // remember last requested credit amount
        distributorNumber = DistributorRegistry.getCurrentDistributor().getFormattedMsisdn();
        String pinCode = ConfigStore.pinCode;

        // Checks run in a fixed order and the first failure shows its alert and stops: balance,
        // distributor maximum and minimum, price maximum and minimum, client number, distributor
        // number, then PIN length.
        if (creditAmount + transferFee > creditBalance) {
            Alerts.askOk("Solde insuffisant",
                    "Votre solde : " + creditBalance + ", "
                            + "Distributeur : " + distributorNumber + ", Vérifier les paramètres de Distributeur.",
                    3);
            return;
        }

        // The distributor limits do not apply to the balance transfer (99); the price limits below
        // apply to every command.
        if ((creditAmount > tariffForSupplier) & (cmdToUse != 99)) {
            Alerts.askOk("Dist Max",
                    "Crédit à Transférer : " + creditAmount + " > " + tariffForSupplier + ", "
                            + "Distributeur : " + distributorNumber + ", Vérifier les paramètres de Distributeur.",
                    3);
            return;
        }

        if ((creditAmount < minTransferable) & (cmdToUse != 99)) {
            Alerts.askOk("Dist Min",
                    "Crédit à Transférer : " + creditAmount + " < " + minTransferable + ", "
                            + "Distributeur : " + distributorNumber + ", Vérifier les paramètres de Distributeur.",
                    3);
            return;
        }

        if (creditAmount > ConfigStore.maxPrice) {
            Alerts.askOk("Prix Max",
                    "Crédit à Transférer : " + creditAmount + " > " + ConfigStore.maxPrice + ", "
                            + "Vérifier les paramètres de votre Tarification.",
                    3);
            return;
        }

        if (creditAmount < ConfigStore.minPrice) {
            Alerts.askOk("Prix Min",
                    "Crédit à Transférer : " + creditAmount + " < " + ConfigStore.minPrice + ", "
                            + "Vérifier les paramètres de votre Tarification.",
                    3);
            return;
        }

        if (!isValidPhone(phoneStr)) {
            Alerts.askOk("Client",
                    phoneStr + " : Numéro invalide.",
                    3);
            return;
        }

        if (!isValidPhone(distributorNumber)) {
            Alerts.askOk("Distributeur",
                    distributorNumber + " : Numéro invalide, Vérifier les paramètres de "
                            + "votre distributeur.",
                    3);
            return;
        }

        // The PIN must be 3 to 10 characters long.
        if ((pinCode.length() < 3)
                | (pinCode.length() > 10)) {
            Alerts.askOk("Distributeur",
                    "( " + pinCode + " ) : Code PIN invalide, Vérifier les paramètres de "
                            + "votre distributeur.",
                    3);
            return;
        }

        // The confirmation text names the command only for ordinary commands above 0; 99 gets the
        // "GRO" wording instead.
        if (cmdToUse == 99) {
            pendingMessage = "GRO : Vous voulez Transférer " + creditAmount + " DA vers " + phoneStr
                    + " , de Compte " + distributorNumber + " par SMS à votre charge ?";
        } else {
            pendingMessage = "Vous voulez Transférer " + creditAmount + " DA vers " + phoneStr
                    + " , de Compte " + distributorNumber + " par SMS à votre charge ?";

            if (cmdToUse > 0) {
                pendingMessage = pendingMessage
                        + ", Avec la Commande : " + cmdToUse;
            }
        }
        // A refusal or timeout of the confirmation ends the request without sending.
        if (!Alerts.askYesNo("Confirmation",
                pendingMessage,
                60)) {
            return;
        }
        // The SMS body is number*amount*PIN, prefixed with the command when it is above 0, e.g.
        // command 2, 661234567, 500 and PIN "1234" give "2*0661234567*500*1234".
        pendingMessage = phoneStr + "*" + creditAmount + "*" + pinCode;

        if (cmdToUse > 0) {
            pendingMessage = cmdToUse + "*" + pendingMessage;
        }
        // The alert is shown first and the send thread started after it, so the progress message
        // is already up when the send begins.
        Thread sendThread = new DeferredSendThread();
        Alerts.showAlert("Info",
                "Envoie d'un SMS en cours : " + pendingMessage,
                1);
        sendThread.start();
    }

    static String getDistributorNumber() {
        return distributorNumber;
    }

    static String getPendingMessage() {
        return pendingMessage;
    }

    // Send an SMS message to the specified phone number and process the resulting Operation
    static void sendSms(String phone, String payload) {
        // Sends payload to phone as a text message and then records the outcome as an Operation
        // built from ConfigStore.lastAmount and lastClientNumber, so sendTransfer must have set
        // those first.
        MessageConnection msgConn = null;
        TextMessage msg = null;
        String smsText = payload;
        String smsTo = phone;
        try {
            smsTo = "sms://" + smsTo;
            msgConn = (MessageConnection) Connector.open(smsTo); //sendsms
            msg = (TextMessage) msgConn.newMessage(MessageConnection.TEXT_MESSAGE, smsTo);
            msg.setPayloadText(smsText);
            msgConn.send(msg);
            Alerts.dismiss();

            int amount = ConfigStore.lastAmount;             // read back the amount to transfer
            int phoneNo = ConfigStore.lastClientNumber;           // and the phone number

            String phoneStr = formatSixDigits(phoneNo);
            Operation record = new Operation(amount, phoneNo);
            pendingMessage = "Un SMS de Transfert à été envoyé au Distributeur "
                    + distributorNumber + ", Pour Transférer "
                    + amount + " DA, Vers : " + phoneStr;
            Alerts.askOk("Info",
                    pendingMessage,
                    1);

            // With confirmation turned on, the user decides whether the transfer succeeded;
            // otherwise it counts as completed.
            if (ConfigStore.confirmTransfer)     // if success confirmation is enabled
            {
                pendingMessage = "Opération Transfert : " + amount + " DA, Vers : " + phoneStr + ", Opération Réussite ?";
                boolean confirmed = Alerts.askYesNo("Confirmation",
                        pendingMessage,
                        90);
                record.completed = confirmed;
            } else {
                record.completed = true;
            }
            if (record.completed) {
                // Payment is asked about only for completed transfers, using the fee reported by
                // the record; with the prompt turned off the transfer counts as paid.
                if (ConfigStore.confirmPayment)     // if payment-confirmation is enabled
                {
                    pendingMessage = "Transfert : " + amount + " DA, Pour la somme : " + record.getFee() + " DA, Opération Payée ?";
                    boolean paid = Alerts.askYesNo("Caisse",
                            pendingMessage,
                            60 / 2);
                    record.paid = paid;
                } else {
                    record.paid = true;
                }
            }

            // The record is processed in both branches, so a failed send is also recorded, as not
            // completed and not paid.
            RecordManager.process(record);
            MainMidlet.getInstance().refreshTransferForm();
            Alerts.playOk();
        } catch (Exception ex) {
            Alerts.dismiss();

            int amount = ConfigStore.lastAmount;     // read back amount
            int phoneNo = ConfigStore.lastClientNumber;    // and phone number
            Operation record = new Operation(amount, phoneNo);
            pendingMessage = "Echec de l'envoi du SMS Transfert au Distributeur.";

            Alerts.askOk("Echec",
                    pendingMessage,
                    30 / 6);

            record.paid = false;
            record.completed = false;

            RecordManager.process(record);
            Alerts.playError();
        } finally {
            // The message connection is closed whether sending worked or not, and errors on close
            // are ignored.
            try {
                if (msgConn != null) msgConn.close();
            } catch (Exception ignored) {
            }
        }
    }

}
