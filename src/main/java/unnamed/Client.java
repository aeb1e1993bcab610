package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One client's identity and running totals. They are serialized as two separate blocks by the
 * read/write pairs below.
 */
public final class Client {

    private String name;

    private String cachedNumber = null;

    public int index;

    private short flags;

    protected int number;

    private int credits;

    private int totalAmount;

    private int operationCount;

    private int extra;

    private long lastDate;

    public Client(int index) {
        this.index = index;
        resetIdentity();
        resetTotals();
    }

    public final void resetIdentity() {
        cachedNumber = null;
        flags = 0;
        number = 0;
        // The default name is 1-based: index 0 gives "Client 1".
        name = "Client ".concat(String.valueOf(index + 1));
    }

    public final void resetTotals() {
        credits = 0;
        totalAmount = 0;
        operationCount = 0;
        extra = 0;
        lastDate = 1262304000000L;
    }

    /**
     * Only completed operations count. The amount and the count grow even for a paid
     * operation, but the fee is credited only when it isn't paid.
     */
    public final void addOperation(Operation operation) {
        if (operation.completed) {
            int amount = operation.getAmount();
            totalAmount = totalAmount + amount;
            if (!operation.paid) {
                credits = credits + operation.getFee();
            }
            operationCount++;
            lastDate = operation.getTimestamp();
        }
    }

    /**
     * Moves the fee by the operation's current paid flag: it is subtracted when now paid
     * and added back otherwise. The amount and the count are left as they are.
     */
    public final void removeOperation(Operation operation) {
        if (operation.paid) {
            credits = credits - operation.getFee();
        } else {
            credits = credits + operation.getFee();
        }
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * The formatted number is cached. Every path that changes number except setNumber
     * clears the cache.
     */
    public final String getFormattedNumber() {
        if (null == cachedNumber) {
            cachedNumber = Distributor.formatSixDigits(number);
        }
        return cachedNumber;
    }

    public final int getNumber() {
        return number;
    }

    /**
     * The given string is kept verbatim as the cached number, even if it differs from the formatted
     * form of its parsed value.
     */
    public final void setNumber(String name) {
        cachedNumber = name;
        number = Distributor.toInt(cachedNumber);
    }

    public final long getLastDate() {
        return lastDate;
    }

    public final int getTotalAmount() {
        return totalAmount;
    }

    public final int getCredits() {
        return credits;
    }

    public final int getOperationCount() {
        return operationCount;
    }

    public final void setAll(String name, int number, int credits, int totalAmount, int operationCount, long lastDate) {
        cachedNumber = null;
        this.name = name;
        this.number = number;
        this.credits = credits;
        this.totalAmount = totalAmount;
        this.operationCount = operationCount;
        this.lastDate = lastDate;
    }

    /**
     * On a read failure the identity is reset. If the index was already read by then, the reset
     * name uses that new index.
     */
    public final void readIdentity(DataInputStream stream) {
        try {
            cachedNumber = null;
            index = stream.readShort();
            flags = stream.readShort();
            number = stream.readInt();
            name = stream.readUTF();
        } catch (Exception sr) {
            resetIdentity();
        }
    }

    public final void readTotals(DataInputStream stream) {
        try {
            credits = stream.readInt();
            totalAmount = stream.readInt();
            operationCount = stream.readInt();
            extra = stream.readInt();
            lastDate = stream.readLong();
        } catch (Exception er) {
            resetTotals();
        }
    }

    /**
     * index and flags are written as 16 bits, so values above 32767 don't round-trip. For example,
     * 40000 reads back as -25536.
     */
    public final void writeIdentity(DataOutputStream stream) {
        try {
            stream.writeShort(index);
            stream.writeShort(flags);
            stream.writeInt(number);
            stream.writeUTF(name);
        } catch (Exception er) {
        }
    }

    public final void writeTotals(DataOutputStream stream) {
        try {
            stream.writeInt(credits);
            stream.writeInt(totalAmount);
            stream.writeInt(operationCount);
            stream.writeInt(extra);
            stream.writeLong(lastDate);
        } catch (Exception er) {
        }
    }

    /**
     * Shows the formatted number, not the display name.
     */
    public final String toString() {
        return getFormattedNumber();
    }

}
