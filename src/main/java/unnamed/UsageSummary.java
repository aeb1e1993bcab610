/*
 * Holds running totals for a span of operations: counts, amounts, fees split into cash and debt, a
 * float charge, and start and end times with their split date parts. A summary is built from one
 * operation or from bytes, grown with accumulate, combined with merge and reduced with subtract,
 * while moveFee shifts a fee between cash and debt. toBytes and fromBytes share a fixed 64-byte
 * layout that carries only the numeric and flag fields; the date parts are rebuilt from the two
 * times on reading. The spare fields, mode and outbound are only carried through that layout in
 * this class.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class UsageSummary {

    /**
     * Three date parts each for start and end: element 0 is the code, 1 the date and 2 the clock,
     * as the getters read them.
     */
    private String[] firstTimes = {"", "", ""};
    private String[] lastTimes = {"", "", ""};

    /**
     * Not part of the byte layout, so fromBytes leaves it unchanged.
     */
    public int recordId;
    public int credits;
    public int transferBalance;
    public int totalCash;
    public int totalDebt;
    public int operationCount;
    public int successCount;
    public int balanceCheckCount;
    public int recharges;
    public float charge;
    private float spareWeight;
    public short activationCount;
    private short spareShort;
    private byte mode;
    private byte spareByte;
    private boolean outbound;
    private boolean spareFlag;
    private long startMillis;
    private long endMillis;

    public UsageSummary() {
        reset();
    }

    /**
     * Starts and ends at the operation's timestamp with zeroed counters, and takes the operation's
     * first three fields as the date parts. lastTimes gets its own array holding the same strings.
     */
    public UsageSummary(Operation operation) {
        startMillis = operation.getTimestamp();
        endMillis = startMillis;
        credits = 0;
        transferBalance = 0;
        totalCash = 0;
        totalDebt = 0;
        operationCount = 0;
        activationCount = 0;
        successCount = 0;
        recharges = 0;
        charge = 0.0f;
        firstTimes = new String[]{operation.getFields()[0], operation.getFields()[1], operation.getFields()[2]};
        lastTimes = new String[]{firstTimes[0], firstTimes[1], firstTimes[2]};
    }

    public UsageSummary(byte[] bytes) {
        fromBytes(bytes);
    }

    /**
     * Puts the start above the end, so a later merge takes the other summary's start whenever it
     * is smaller and its end whenever it is larger, together with their date parts. This is the
     * empty state for the no-argument constructor and for fromBytes when it has no usable data.
     */
    protected final void reset() {
        startMillis = 32819212800000L;
        endMillis = 1262304000000L;
        credits = 0;
        transferBalance = 0;
        totalCash = 0;
        totalDebt = 0;
        operationCount = 0;
        activationCount = 0;
        successCount = 0;
        balanceCheckCount = 0;
        recharges = 0;
        charge = 0.0f;
        firstTimes = new String[]{"100101", "3010/01/01", "00:00:00"};
        lastTimes = new String[]{firstTimes[0], firstTimes[1], firstTimes[2]};
    }

    /**
     * Adds every counter from other, then keeps the earlier start and the later end. For a start
     * of 100 against other's 80, the start becomes 80 and firstTimes becomes other's array itself,
     * shared rather than copied. On equal times the comparisons are strict, so this summary keeps
     * its own date parts.
     */
    public final void merge(UsageSummary other) {
        transferBalance += other.transferBalance;
        credits += other.credits;
        totalCash += other.totalCash;
        totalDebt += other.totalDebt;
        charge += other.charge;
        operationCount += other.operationCount;
        activationCount += other.activationCount;
        successCount += other.successCount;
        balanceCheckCount += other.balanceCheckCount;
        recharges += other.recharges;

        UsageSummary otherAlias = other;
        long otherStart = other.startMillis;
        if (startMillis > otherStart) {
            startMillis = otherStart;
            firstTimes = other.firstTimes;
        }

        UsageSummary otherAlias2 = other;
        long otherEnd = other.endMillis;
        if (endMillis < otherEnd) {
            endMillis = otherEnd;
            lastTimes = other.lastTimes;
        }
    }

    /**
     * Takes another summary's counters back out, the reverse of the sums in merge. The times stay.
     */
    public final void subtract(UsageSummary other) {
        transferBalance -= other.transferBalance;
        credits -= other.credits;
        totalCash -= other.totalCash;
        totalDebt -= other.totalDebt;
        charge -= other.charge;
        operationCount -= other.operationCount;
        activationCount -= other.activationCount;
        successCount -= other.successCount;
        balanceCheckCount -= other.balanceCheckCount;
        recharges -= other.recharges;
    }

    /**
     * Keeps firstTimes in step with startMillis. getFirstCode returns element 0.
     */
    public final void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
        firstTimes = DateStrings.splitDateParts(this.startMillis);
    }

    public final long getStartMillis() {
        return startMillis;
    }

    public final String getFirstCode() {
        return firstTimes[0];
    }

    public final String getFirstDate() {
        return firstTimes[1];
    }

    public final String getFirstClock() {
        return firstTimes[2];
    }

    public final String getLastDate() {
        return lastTimes[1];
    }

    public final String getLastClock() {
        return lastTimes[2];
    }

    /**
     * Updates the counters for one operation. State 80 counts only an activation; any other state
     * counts an operation and, when completed, a success with its amount, credit and fee. Every
     * state then adds the weight to charge and moves the end time to the operation's time.
     */
    public final void accumulate(Operation operation) {
        // State 90 does not skip the rest. It also goes through the general branch below, so
        // operationCount, charge and end time are updated there as well.
        if (operation.state == 90) {
            Operation op = operation;
            UsageSummary summary = this;
            balanceCheckCount++;
            summary.recharges += op.getAmount();
            summary.charge += op.getWeight();
            summary.updateEndTime(op);
        }
        Operation op;
        UsageSummary summary;
        if (operation.state == 80) {
            op = operation;
            summary = this;
            summary.activationCount++;
        } else {
            op = operation;
            summary = this;
            summary.operationCount++;
            // Operations that are not completed still raise operationCount but add no amounts and
            // no fee.
            if (op.completed) {
                summary.successCount++;
                int amount = op.getAmount();
                int credit = op.getCredit();
                // transferBalance includes the credit and credits does not. For example, amount 100
                // and credit 20 add 120 and 100.
                summary.transferBalance = summary.transferBalance + amount + credit;
                summary.credits += amount;
                // The fee goes to exactly one side, chosen by paid. moveFee later moves
                // it between the two sides.
                if (op.paid) {
                    summary.totalCash += op.getFee();
                } else {
                    summary.totalDebt += op.getFee();
                }
            }
        }
        summary.charge += op.getWeight();
        summary.updateEndTime(op);
    }

    /**
     * Sets the end to this operation's time even when it is earlier than the current end, unlike
     * merge, which keeps the later of two ends. The last date parts follow the same value.
     */
    private void updateEndTime(Operation operation) {
        endMillis = operation.getTimestamp();
        lastTimes = DateStrings.splitDateParts(endMillis);
    }

    /**
     * Moves one fee from one side to the other, so totalCash + totalDebt stays the same. With fee 5
     * and paid set, cash rises by 5 and debt falls by 5.
     */
    public final void moveFee(Operation operation) {
        if (operation.paid) {
            totalCash += operation.getFee();
            totalDebt -= operation.getFee();
        } else {
            totalCash -= operation.getFee();
            totalDebt += operation.getFee();
        }
    }

    /**
     * Writes eight ints, two floats, two shorts, two bytes, two booleans and two longs in this
     * order, 32 + 8 + 4 + 2 + 2 + 16 = 64 bytes; fromBytes must read them back in exactly this
     * order. The date-part strings and recordId are not written.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        UsageSummary summary;
        try {
           summary = this;
            out.writeInt(summary.credits);
            out.writeInt(summary.transferBalance);
            out.writeInt(summary.totalCash);
            out.writeInt(summary.totalDebt);
            out.writeInt(summary.operationCount);
            out.writeInt(summary.successCount);
            out.writeInt(summary.balanceCheckCount);
            out.writeInt(summary.recharges);
            out.writeFloat(summary.charge);
            out.writeFloat(summary.spareWeight);
            out.writeShort(summary.activationCount);
            out.writeShort(summary.spareShort);
            out.writeByte(summary.mode);
            out.writeByte(summary.spareByte);
            out.writeBoolean(summary.outbound);
            out.writeBoolean(summary.spareFlag);
            out.writeLong(summary.startMillis);
            out.writeLong(summary.endMillis);
            out.flush();
        } catch (Exception e) {
        }
        // The catch above is empty, so after a failed write the bytes buffered so far are still
        // returned.
        return buffer.toByteArray();
    }

    /**
     * Restores the fields in toBytes order, then derives both date-part arrays from the restored
     * times, since the strings are not stored. Null input goes straight to reset, and a read that
     * fails part way, for example an array shorter than 64 bytes, also ends in reset; fields that
     * reset does not touch, such as the spare ones, mode and outbound, keep whatever was read
     * before the failure.
     */
    public final void fromBytes(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(buffer);
            UsageSummary summary;
            try {
                summary = this;
                summary.credits = in.readInt();
                summary.transferBalance = in.readInt();
                summary.totalCash = in.readInt();
                summary.totalDebt = in.readInt();
                summary.operationCount = in.readInt();
                summary.successCount = in.readInt();
                summary.balanceCheckCount = in.readInt();
                summary.recharges = in.readInt();
                summary.charge = in.readFloat();
                summary.spareWeight = in.readFloat();
                summary.activationCount = in.readShort();
                summary.spareShort = in.readShort();
                summary.mode = in.readByte();
                summary.spareByte = in.readByte();
                summary.outbound = in.readBoolean();
                summary.spareFlag = in.readBoolean();
                summary.startMillis = in.readLong();
                summary.endMillis = in.readLong();

                summary.firstTimes = DateStrings.splitDateParts(summary.startMillis);
                summary.lastTimes = DateStrings.splitDateParts(summary.endMillis);
            } catch (Exception e) {
                summary= this;
                summary.reset();
            }
        } else {
            reset();
        }
    }
}
