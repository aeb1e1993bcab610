/*
 * Holds one transfer or balance record: amounts, numbers, flags, a state code and a message, plus
 * three display strings rebuilt from the timestamp. Instances come from three places: a new
 * transfer built from the current distributor and configuration settings, a balance reply with
 * state 90, or bytes read back from storage through the byte-array constructor. toBytes and
 * readFrom share one fixed field order, so the two must always change together. getStatusText
 * turns the state code into user text, and appendRow writes one tab-separated export row.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Operation {

    /**
     * Milliseconds since the epoch, as given by System.currentTimeMillis; values is derived from
     * it rather than stored with it.
     */
    private long timestamp;

    private int amount;

    private int fee;

    private int credit;

    private int target;

    private int sourceNumber;

    private int index;

    private int extra1;

    private int extra2;

    private int sequence;

    private int rank;

    private short bonus;

    private short bonusCount;

    private float weight;

    private float rate;

    /**
     * Code, date and time strings, read by getCode, getDate and getTime at indexes 0, 1 and 2; the
     * repository picks the record store by the code and keys its map by the time string.
     */
    private String[] values = {
        "", "", ""
    };

    /**
     * Id of this operation's record in its store, set by the repository after a save or load; it
     * is not part of the serialized bytes.
     */
    public int recordId;

    public boolean paid;

    public boolean completed;

    private boolean pending;

    public boolean byNet;

    private boolean flag;

    /**
     * Status code read by getStatusText; stored and read back as one signed byte.
     */
    public byte state;

    private byte kind;

    private byte priority;

    public String message = "";

    private String detail = "";

    /**
     * Default state for the no-argument constructor, a null byte array and a failed read; fields
     * not assigned here keep whatever value they already hold.
     */
    private void reset() {
        timestamp = 1262304000000L;
        amount = 0;
        credit = 0;
        target = 0;
        sourceNumber = 0;
        index = 0;
        rank = 0;
        sequence = 0;
        paid = false;
        completed = false;
        byNet = false;
        state = 0;
        weight = 0f;
        fee = 0;
        values = new String[]{"100101", "2010/01/01", "00:00:00"};
    }

    public Operation() {
        reset();
    }

    /**
     * A null array gives the reset defaults; otherwise fields are decoded in toBytes order, and
     * any decode failure also ends in reset.
     */
    public Operation(byte[] data) {
        if (null != data) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            readFrom(new DataInputStream(stream));
        } else {
            reset();
        }
    }

    /**
     * Builds a new transfer that is neither paid, completed nor pending, taking its source,
     * distributor index, balance, credit and rate from the current distributor and configuration
     * state.
     */
    public Operation(int amount, int target) {
        timestamp = System.currentTimeMillis();
        this.amount = amount;
        this.target = target;
        // Position of the target number as reported by ClientStore; appendRow prints it one-based.
        this.sequence = ClientStore.indexOfNumber(target);
        this.sourceNumber = DistributorRegistry.getCurrentAchat();
        this.rank = ConfigStore.currentDistributorIndex;
        this.index = DistributorRegistry.getCurrentSolde();
        this.credit = DistributorRegistry.getCurrentValueAt(amount);
        // The fee is the amount plus the configured benefit; for example, an amount of 100 with a
        // benefit of 20 gives a fee of 120.
        this.fee = ConfigStore.computeBenefit(amount) + amount;
        this.weight = DistributorRegistry.getCurrentRate();
        this.paid = false;
        this.completed = false;
        this.pending = false;
        this.byNet = ConfigStore.netTransfer;
        // A negative current distributor index is stored as 0, so appendRow's one-based rank
        // column shows at least 1.
        if (rank < 0) {
            rank = 0;
        }
        values = DateStrings.splitDateParts(timestamp);
        this.message = "";
        this.detail = "";
    }

    /**
     * Builds a balance reply: state 90 makes getStatusText prefix the message with "Solde : ", and
     * the operation is marked pending but neither completed nor paid.
     */
    public Operation(int balance, int index, int solde) {
        state = 90;
        timestamp = System.currentTimeMillis();
        // Amount is the difference of the two arguments; for example, balance 500 and index 800
        // give 300, while the index field keeps the balance argument, 500.
        amount = index - balance;
        target = DistributorRegistry.getCurrentAchat();
        sourceNumber = DistributorRegistry.getCurrentAchat();
        sequence = 0;
        rank = ConfigStore.currentDistributorIndex;
        this.index = balance;
        extra1 = 0;
        credit = 0;
        fee = 0;
        weight = DistributorRegistry.getCurrentRate();
        pending = true;
        completed = false;
        paid = false;
        byNet = ConfigStore.netTransfer;
        if (rank < 0) {
            rank = 0;
        }
        values = DateStrings.splitDateParts(timestamp);
        // The distributor balance line is added only when solde is positive; zero or a negative
        // value leaves just the client balance line.
        if (solde <= 0) {
            message = "Votre Solde est : ".concat(String.valueOf(index)).concat(".");
        } else {
            message = "Votre Solde est : ".concat(String.valueOf(index)).concat("\nSolde Distributeur : ").concat(String.valueOf(solde)).concat(".");
        }
        detail = "";
    }

    /**
     * Copies in place so that every holder of this object, such as the repository's map, sees the
     * new values; values is shared by reference, and extra1, extra2, bonus, bonusCount, rate,
     * flag, kind, priority and recordId are left untouched.
     */
    public final void copyFrom(Operation other) {
        timestamp = other.timestamp;
        amount = other.amount;
        fee = other.fee;
        credit = other.credit;
        target = other.target;
        sourceNumber = other.sourceNumber;
        index = other.index;
        rank = other.rank;
        sequence = other.sequence;
        weight = other.weight;
        paid = other.paid;
        pending = other.pending;
        completed = other.completed;
        byNet = other.byNet;
        state = other.state;
        values = other.values;
        message = other.message;
        detail = other.detail;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Numbers are kept as ints and only turned into text on read, through
     * Distributor.formatSixDigits.
     */
    public final String getSourceNumber() {
        return Distributor.formatSixDigits(sourceNumber);
    }

    public final int getSequence() {
        return sequence;
    }

    public final int getTarget() {
        return target;
    }

    public final String getTargetNumber() {
        return Distributor.formatSixDigits(target);
    }

    public final int getRank() {
        return rank;
    }

    public final int getAmount() {
        return amount;
    }

    public final int getFee() {
        return fee;
    }

    public final int getCredit() {
        return credit;
    }

    public final float getWeight() {
        return weight;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getCode() {
        return values[0];
    }

    public final String getDate() {
        return values[1];
    }

    public final String getTime() {
        return values[2];
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes this operation's
     * code, date and time.
     */
    public final String[] getFields() {
        return values;
    }

    /**
     * Maps the state code to French user text; codes 3, 4, 5, 9, 20, 23, 24, 29, 40, 80 and 90
     * append the message, and any code not listed gives "Inconnue !!".
     */
    public final String getStatusText() {
        String text;
        switch (state) {
            case 2:
                text = "Transfert en cours , Veuillez patienter";
                break;
            case 32:
                text = "Opération hors limite (Min, Max)";
                break;
            case 33:
                text = "Opération non autorisée ...";
                break;
            case 34:
                text = "Opération non autorisée ....";
                break;
            case 38:
                text = "Opération Echouée (Vérifier votre solde) !";
                break;
            case 49:
                text = "Opération GRO Echouée (9).";
                break;
            case 48:
            // Codes 48 and 39 share one text.
            case 39:
                text = "Votre Numéro n'est pas enregistré..";
                break;
            case 29:
                text = "Répétée (Réussite)" + message;
                break;
            case 41:
                text = "Opération GRO Echouée (1).";
                break;
            case 42:
                text = "Opération GRO Echouée (4: Vérifier votre solde).";
                break;
            case 45:
                text = "Opération GRO Echouée (Transfert NET Client Destinataire (Désactivé).";
                break;
            case 46:
                text = "Opération GRO Echouée (6: Vérifier votre solde).";
                break;
            case 47:
                text = "Opération GRO Echouée (le Client Destinataire n'est pas enregistré).";
                break;
            case 40:
                text = "GRO Réussite : " + message;
                break;
            case 21:
                text = "Opération Répétée (Activ en Attente)";
                break;
            case 25:
                text = "Opération Répétée (Désactivé ou Retard)";
                break;
            case 26:
                text = "Opération Répétée (Opération Impayé)";
                break;
            case 22:
                text = "Répétée (en Pause)";
                break;
            case 12:
                text = "Transfert en instance , Veuillez patienter : 20s";
                break;
            case 13:
                text = "Transfert en instance , Veuillez patienter : 30s";
                break;
            case 14:
                text = "Transfert en instance , Veuillez patienter : 40s";
                break;
            case 15:
                text = "Transfert en instance , Veuillez patienter : 50s";
                break;
            case 16:
                text = "Transfert en instance , Veuillez patienter : 60s";
                break;
            case 17:
                text = "Transfert en instance , Veuillez patienter : 70s";
                break;
            case 18:
                text = "Transfert en instance , Veuillez patienter : 80s";
                break;
            case 19:
                text = "Transfert en instance , Veuillez patienter : 90s";
                break;
            case 11:
                text = "Transfert en instance , Veuillez patienter : 10s";
                break;
            case 37:
                text = "Transfert Net Désactivé";
                break;
            case 6:
                text = "Opération en Pause";
                break;
            case 7:
                text = "Opération Désactivé ou Retard";
                break;
            case 8:
                text = "Opération Impayé";
                break;
            case 9:
                text = "Inconnue : " + message;
                break;
            case 5:
                text = "Echouée : " + message;
                break;
            case 24:
                text = "Répétée (Echouée):" + message;
                break;
            case 3:
                text = "Réussite : " + message;
                break;
            case 4:
                text = "Annulée : " + message;
                break;
            case 23:
                text = "Répétée (Annulée):" + message;
                break;
            case 30:
                text = "Distributeur Saturé, Réessayer plus tard";
                break;
            case 20:
                text = "Répétée (Inconnue !):" + message;
                break;
            case 80:
                text = "Activation : " + message;
                break;
            case 90:
                text = "Solde : " + message;
                break;
            default:
                text = "Inconnue !!";
                break;
        }
        return text;
    }

    /**
     * Fixed-width fields go first and the two UTF strings last; rank, sequence, bonus and
     * bonusCount are written as 16-bit shorts, so larger values lose their high bits. Stream
     * errors are swallowed and whatever was buffered is returned.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeLong(timestamp);
            stream.writeInt(amount);
            stream.writeInt(fee);
            stream.writeInt(credit);
            stream.writeInt(target);
            stream.writeInt(sourceNumber);
            stream.writeInt(index);
            stream.writeInt(extra1);
            stream.writeInt(extra2);
            stream.writeShort(rank);
            stream.writeShort(sequence);
            stream.writeShort(bonus);
            stream.writeShort(bonusCount);
            stream.writeFloat(weight);
            stream.writeFloat(rate);
            stream.writeBoolean(paid);
            stream.writeBoolean(completed);
            stream.writeBoolean(pending);
            stream.writeBoolean(byNet);
            stream.writeBoolean(flag);
            stream.writeByte(state);
            stream.writeByte(kind);
            stream.writeByte(priority);
            stream.writeUTF(message);
            stream.writeUTF(detail);
            stream.flush();
        } catch (Exception er) {
        }
        return buffer.toByteArray();
    }

    /**
     * Reads the fields in exactly the order toBytes writes them.
     */
    private void readFrom(DataInputStream stream) {
        try {
            timestamp = stream.readLong();
            // The display strings are rebuilt from the timestamp, since toBytes does not store
            // them.
            values = DateStrings.splitDateParts(timestamp);
            amount = stream.readInt();
            fee = stream.readInt();
            credit = stream.readInt();
            target = stream.readInt();
            sourceNumber = stream.readInt();
            index = stream.readInt();
            extra1 = stream.readInt();
            extra2 = stream.readInt();
            rank = stream.readShort();
            sequence = stream.readShort();
            bonus = stream.readShort();
            bonusCount = stream.readShort();
            weight = stream.readFloat();
            rate = stream.readFloat();
            paid = stream.readBoolean();
            completed = stream.readBoolean();
            pending = stream.readBoolean();
            byNet = stream.readBoolean();
            flag = stream.readBoolean();
            state = stream.readByte();
            kind = stream.readByte();
            priority = stream.readByte();
            message = stream.readUTF();
            detail = stream.readUTF();
        } catch (Exception er) {
            // A short or corrupt record lands here; fields read before the failure that reset does
            // not assign keep their read values.
            reset();
        }
    }

    /**
     * Appends one row with neither a leading row number nor a line end; exportOperations supplies
     * both.
     */
    public final void appendRow(StringBuffer buffer) {
        buffer.append("\t").append(values[2]);
        // Sequence and rank are printed one-based, and a literal 0 is printed before the target
        // and source numbers.
        buffer.append("\t").append(sequence + 1).append("\t0").append(target);
        buffer.append("\t").append(amount);
        buffer.append("\t").append(fee);
        buffer.append("\t").append(rank + 1).append("\t0").append(sourceNumber);
        buffer.append("\t").append(index);
        // Flags print as Oui or Non.
        buffer.append("\t").append(completed ? "Oui" : "Non");
        buffer.append("\t").append(paid ? "Oui" : "Non");
        buffer.append("\t").append(byNet ? "Oui" : "Non");
        buffer.append("\t").append(message);
    }

}
