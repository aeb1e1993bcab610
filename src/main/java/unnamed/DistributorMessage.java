/*
 * Parses the distributor's replies into static fields and builds the transfer command sent to it.
 * A reply starts with a two-character length and a two-character type, and the rest is split at
 * '*' by Distributor.split. parseReply sets fields according to the type and returns whether the
 * announced length matches. Every field is static, so each parse overwrites what the last one
 * left, and callers such as NetTransfer read resultCode and replyText right after a successful
 * call.
 */
package unnamed;

public final class DistributorMessage {
   /**
    * Length announced in the first two characters of the reply. It is compared with the whole
    * reply's length, its own two characters included.
    */
   private static int expectedLength;
   private static int commandType;
   public static int resultCode;
   public static int sequence;
   public static int balance;
   public static int distributorBalance;
   public static int commandCount;
   /**
    * Fixed at fifty slots and filled from the type 52 reply. Slots the reply does not fill keep
    * their earlier names.
    */
   public static String[] commandNames = new String[50];
   public static int minimumAmount;
   public static int lowThreshold;
   public static int midThreshold;
   public static int feeLow;
   public static int feeMid;
   public static int feeHigh;
   public static int maxTransfer;
   public static int feeA;
   public static int feeB;
   public static int feeC;
   public static int feeD;
   public static int extraFee;
   public static boolean useSpecialFee;
   public static boolean useDiscount;
   public static boolean allowTransfer;
   public static boolean groEnabled;
   public static int commissionCode;
   public static int typeCode;
   public static String note;
   public static float bonus;
   public static boolean percentMode;
   private static boolean valid;
   public static String serialNumber;
   public static String replyText;

   /**
    * Reads the length and type, then fills the fields for types 12, 13, 14, 22 and 52. Any other
    * type leaves valid false and returns false. For example, "1412000005*300" is 14 characters
    * long with length field 14 and type 12, so sequence and balance come from "000005" and "300",
    * and the result is true.
    */
   public static boolean parseReply(String reply) {
      try {
         String lengthField = reply.substring(0, 2);
         String typeField = reply.substring(2, 4);
         expectedLength = Distributor.toInt(lengthField);
         commandType = Distributor.toInt(typeField);
         // Reset before the switch, so only a type 13 reply leaves anything other than -1 here.
         distributorBalance = -1;
         valid = false;
         switch(commandType) {
         case 12: {
            String body = reply.substring(4);
            String[] parts = Distributor.split(body, "*");
            sequence = Distributor.toInt(parts[0]);
            balance = Distributor.toInt(parts[1]);
            valid = expectedLength == reply.length();
            break;
         }
         case 13: {
            String body = reply.substring(4);
            String[] parts = Distributor.split(body, "*");
            sequence = Distributor.toInt(parts[0]);
            balance = Distributor.toInt(parts[1]);
            distributorBalance = Distributor.toInt(parts[2]);
            // A zero balance is stored as -1, the same value used when no balance was sent.
            if (distributorBalance == 0) {
               distributorBalance = -1;
            }

            valid = expectedLength == reply.length();
            break;
         }
         case 14:
            valid = expectedLength == reply.length();
            break;
         case 22:
            String resultField = reply.substring(4, 6);
            resultCode = Distributor.toInt(resultField);
            // The result code takes characters 4 and 5, and the text after it is trimmed and
            // upper-cased.
            replyText = reply.substring(6).trim().toUpperCase();
            // A type 22 reply passes if it has the announced length or exactly 100 characters
            // more.
            valid = expectedLength == reply.length() | expectedLength + 100 == reply.length();
            break;
         case 52:
            try {
               String body = reply.substring(4);
               String[] parts = Distributor.split(body, "*");
               minimumAmount = Distributor.toInt(parts[0]);
               lowThreshold = Distributor.toInt(parts[1]);
               midThreshold = Distributor.toInt(parts[2]);
               maxTransfer = Distributor.toInt(parts[3]);
               feeLow = Distributor.toInt(parts[4]);
               feeMid = Distributor.toInt(parts[5]);
               feeHigh = Distributor.toInt(parts[6]);
               percentMode = Distributor.toInt(parts[7]) == 1;
               // The value is sent in thousandths, so a field of 1500 gives a bonus of 1.5.
               bonus = (float)Distributor.toInt(parts[8]);
               bonus = bonus / 1000.0F;
               // The serial number is replaced only by a 12-character value. Otherwise the
               // previous one is kept.
               if (parts[9].length() == 12) {
                  serialNumber = parts[9];
               }

               feeA = Distributor.toInt(parts[10]);
               feeB = Distributor.toInt(parts[11]);
               feeC = Distributor.toInt(parts[12]);
               feeD = Distributor.toInt(parts[13]);
               extraFee = Distributor.toInt(parts[14]);
               allowTransfer = Distributor.toInt(parts[15]) == 1;
               typeCode = Distributor.toInt(parts[16]);
               // A note of "1" is stored as "*"; any other text is kept as sent.
               if (parts[17].equalsIgnoreCase("1")) {
                  note = "*";
               } else {
                  note = parts[17];
               }

               useSpecialFee = Distributor.toInt(parts[18]) == 1;
               useDiscount = Distributor.toInt(parts[19]) == 1;
               commissionCode = Distributor.toInt(parts[20]);
               // Empty fields fall back to groEnabled false and one command name.
               if (parts[21].length() > 0) {
                  groEnabled = Distributor.toInt(parts[21]) == 1;
               } else {
                  groEnabled = false;
               }

               if (parts[22].length() > 0) {
                  commandCount = Distributor.toInt(parts[22]);
               } else {
                  commandCount = 1;
               }

               // Names are read from parts 23 onward into slots 0 onward. A count of 3 reads parts
               // 23, 24 and 25. Empty names leave their slot unchanged.
               for(int index = 23; index < commandCount + 23; ++index) {
                  if (parts[index].length() > 0) {
                     commandNames[index - 23] = parts[index];
                  }
               }
            } catch (Exception e) {
               // a missing field, or more command names than the fifty kept, refuses the whole reply
               return false;
            }

            // the reply may be longer than announced by a multiple of 100 characters
            valid = expectedLength == reply.length() | expectedLength + 100 == reply.length() | expectedLength + 200 == reply.length() | expectedLength + 300 == reply.length() | expectedLength + 400 == reply.length() | expectedLength + 500 == reply.length() | expectedLength + 600 == reply.length() | expectedLength + 700 == reply.length() | expectedLength + 800 == reply.length() | expectedLength + 900 == reply.length() | expectedLength + 1000 == reply.length() | expectedLength + 1100 == reply.length() | expectedLength + 1200 == reply.length() | expectedLength + 1300 == reply.length() | expectedLength + 1400 == reply.length() | expectedLength + 1500 == reply.length() | expectedLength + 1600 == reply.length() | expectedLength + 1700 == reply.length() | expectedLength + 1800 == reply.length() | expectedLength + 1900 == reply.length() | expectedLength + 2000 == reply.length();
         }
      } catch (Exception e) {
         // Any exception, such as a reply shorter than four characters, clears these fields and
         // returns false. The fee fields, serial number, note and command names keep their
         // previous values.
         expectedLength = 0;
         commandType = 0;
         sequence = 0;
         balance = 0;
         distributorBalance = -1;
         replyText = "";
         valid = false;
         minimumAmount = 0;
         lowThreshold = 0;
         midThreshold = 0;
         maxTransfer = 0;
         feeLow = 0;
         feeMid = 0;
         feeHigh = 0;
         percentMode = false;
         bonus = 0.0F;
      }

      return valid;
   }

   /**
    * Builds "24", kind, '*', commandCode, '*', clientCode, '*', amount, '*', tariffType, '*',
    * balance. It then prefixes the body length plus 2, so the length counts its own two
    * characters, as parseReply expects. If both formatted codes are six characters, kind 0, amount
    * 100, tariffType 5 and balance 2000 give a 28-character body, so the length field is 30.
    */
   public static String buildCommand(int kind, int commandCode, int clientCode, int amount, int tariffType, int balance) {
      String prefix = new StringBuffer().append("24").append(kind).append("*").append(Distributor.formatSixDigits(commandCode)).append("*").toString();
      String body = new StringBuffer().append(prefix).append(Distributor.formatSixDigits(clientCode)).append("*").append(amount).append("*").append(tariffType).append("*").append(balance).toString();
      String lengthField = Distributor.padTwoDigits(body.length() + 2);
      return new StringBuffer().append(lengthField).append(body).toString();
   }
}
