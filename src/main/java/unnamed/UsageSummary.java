package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Running totals for a group of operations, plus the earliest and latest timestamps with their
 * split date strings. toBytes and fromBytes carry the fields between calls, but not the strings.
 */
public final class UsageSummary {

    private String[] firstTimes = {"", "", ""};
    private String[] lastTimes = {"", "", ""};

    public int slotCount;
    public int firstBytes;
    public int totalBytes;
    public int downBytes;
    public int upBytes;
    public int events;
    public int sessions;
    public int pairCount;
    public int elapsed;
    public float weight;
    private float spareWeight;
    public short ticks;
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
     * Starts with start and end both equal to the operation's timestamp. getFields() needs at
     * least three elements.
     */
    public UsageSummary(Operation operation) {
        startMillis = operation.getTimestamp();
        endMillis = startMillis;
        firstBytes = 0;
        totalBytes = 0;
        downBytes = 0;
        upBytes = 0;
        events = 0;
        ticks = 0;
        sessions = 0;
        elapsed = 0;
        weight = 0.0f;
        firstTimes = new String[]{operation.getFields()[0], operation.getFields()[1], operation.getFields()[2]};
        lastTimes = new String[]{firstTimes[0], firstTimes[1], firstTimes[2]};
    }

    public UsageSummary(byte[] bytes) {
        fromBytes(bytes);
    }

    protected final void reset() {
        // Start is set far later than end. The first merge of any real summary then replaces both,
        // because merge keeps the minimum start and the maximum end.
        startMillis = 32819212800000L;
        endMillis = 1262304000000L;
        firstBytes = 0;
        totalBytes = 0;
        downBytes = 0;
        upBytes = 0;
        events = 0;
        ticks = 0;
        sessions = 0;
        pairCount = 0;
        elapsed = 0;
        weight = 0.0f;
        firstTimes = new String[]{"100101", "3010/01/01", "00:00:00"};
        lastTimes = new String[]{firstTimes[0], firstTimes[1], firstTimes[2]};
    }

    /**
     * Counters are added together. The time strings follow whichever summary wins each comparison.
     * On a tie, this summary keeps its own. The winning array is shared with other, not copied.
     */
    public final void merge(UsageSummary other) {
        totalBytes += other.totalBytes;
        firstBytes += other.firstBytes;
        downBytes += other.downBytes;
        upBytes += other.upBytes;
        weight += other.weight;
        events += other.events;
        ticks += other.ticks;
        sessions += other.sessions;
        pairCount += other.pairCount;
        elapsed += other.elapsed;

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
        totalBytes -= other.totalBytes;
        firstBytes -= other.firstBytes;
        downBytes -= other.downBytes;
        upBytes -= other.upBytes;
        weight -= other.weight;
        events -= other.events;
        ticks -= other.ticks;
        sessions -= other.sessions;
        pairCount -= other.pairCount;
        elapsed -= other.elapsed;
    }

    /**
     * Keeps firstTimes in step with startMillis. getFirstTime returns element 0.
     */
    public final void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
        firstTimes = DateStrings.splitDateParts(this.startMillis);
    }

    public final long getStartMillis() {
        return startMillis;
    }

    public final String getFirstTime() {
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

    public final void accumulate(Operation operation) {
        // State 90 does not skip the rest. It also goes through the general branch below, so
        // events, weight and end time are updated there as well.
        if (operation.state == 90) {
            Operation op = operation;
            UsageSummary summary = this;
            pairCount++;
            summary.elapsed += op.getAmount();
            summary.weight += op.getWeight();
            summary.updateEndTime(op);
        }
        Operation op;
        UsageSummary summary;
        if (operation.state == 80) {
            op = operation;
            summary = this;
            summary.ticks++;
        } else {
            op = operation;
            summary = this;
            summary.events++;
            if (op.completed) {
                summary.sessions++;
                int amount = op.getAmount();
                int credit = op.getCredit();
                // totalBytes includes the credit and firstBytes does not. For example, amount 100
                // and credit 20 add 120 and 100.
                summary.totalBytes = summary.totalBytes + amount + credit;
                summary.firstBytes += amount;
                // The fee goes to exactly one side, chosen by cancelled. adjustBytes later moves
                // it between the two sides.
                if (op.cancelled) {
                    summary.downBytes += op.getFee();
                } else {
                    summary.upBytes += op.getFee();
                }
            }
        }
        summary.weight += op.getWeight();
        summary.updateEndTime(op);
    }

    private void updateEndTime(Operation operation) {
        endMillis = operation.getTimestamp();
        lastTimes = DateStrings.splitDateParts(endMillis);
    }

    /**
     * Moves one fee from one side to the other, so downBytes + upBytes stays the same. With fee 5
     * and cancelled set, down rises by 5 and up falls by 5.
     */
    public final void adjustBytes(Operation operation) {
        if (operation.cancelled) {
            downBytes += operation.getFee();
            upBytes -= operation.getFee();
        } else {
            downBytes -= operation.getFee();
            upBytes += operation.getFee();
        }
    }

    /**
     * Fixed 64-byte layout: eight ints, two floats, two shorts, two bytes, two booleans and two
     * longs. The order must match fromBytes exactly.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        UsageSummary summary;
        try {
           summary = this;
            out.writeInt(summary.firstBytes);
            out.writeInt(summary.totalBytes);
            out.writeInt(summary.downBytes);
            out.writeInt(summary.upBytes);
            out.writeInt(summary.events);
            out.writeInt(summary.sessions);
            out.writeInt(summary.pairCount);
            out.writeInt(summary.elapsed);
            out.writeFloat(summary.weight);
            out.writeFloat(summary.spareWeight);
            out.writeShort(summary.ticks);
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
        return buffer.toByteArray();
    }

    /**
     * Short input ends in an exception and a full reset, which drops the fields already read.
     * Bytes past the 64 are ignored.
     */
    public final void fromBytes(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(buffer);
            UsageSummary summary;
            try {
                summary = this;
                summary.firstBytes = in.readInt();
                summary.totalBytes = in.readInt();
                summary.downBytes = in.readInt();
                summary.upBytes = in.readInt();
                summary.events = in.readInt();
                summary.sessions = in.readInt();
                summary.pairCount = in.readInt();
                summary.elapsed = in.readInt();
                summary.weight = in.readFloat();
                summary.spareWeight = in.readFloat();
                summary.ticks = in.readShort();
                summary.spareShort = in.readShort();
                summary.mode = in.readByte();
                summary.spareByte = in.readByte();
                summary.outbound = in.readBoolean();
                summary.spareFlag = in.readBoolean();
                summary.startMillis = in.readLong();
                summary.endMillis = in.readLong();

                // The time strings are not stored, so they are rebuilt from the two longs.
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
