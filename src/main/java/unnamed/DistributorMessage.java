package unnamed;

public final class DistributorMessage {
   private static int expectedLength;
   private static int commandType;
   public static int resultCode;
   public static int firstValue;
   public static int secondValue;
   public static int thirdValue;
   public static int slotCount;
   public static String[] slots = new String[50];
   public static int balance;
   public static int maxAmount;
   public static int minAmount;
   public static int serviceFlags;
   public static int dailyLimit;
   public static int monthlyLimit;
   public static int feeAmount;
   public static int channelCode;
   public static int retryCount;
   public static int pinLength;
   public static int menuIndex;
   public static int pauseMs;
   public static boolean flagA;
   public static boolean flagB;
   public static boolean printReceipt;
   public static boolean lockedFlag;
   public static int version;
   public static int sessionId;
   public static String separator;
   public static float rate;
   public static boolean flagE;
   private static boolean valid;
   public static String cardNumber;
   public static String serviceName;

   public static boolean parseReply(String reply) {
      try {
         String lengthField = reply.substring(0, 2);
         String typeField = reply.substring(2, 4);
         expectedLength = Distributor.toInt(lengthField);
         commandType = Distributor.toInt(typeField);
         thirdValue = -1;
         valid = false;
         switch(commandType) {
         case 12: {
            String body = reply.substring(4);
            String[] parts = Distributor.split(body, "*");
            firstValue = Distributor.toInt(parts[0]);
            secondValue = Distributor.toInt(parts[1]);
            valid = expectedLength == reply.length();
            break;
         }
         case 13: {
            String body = reply.substring(4);
            String[] parts = Distributor.split(body, "*");
            firstValue = Distributor.toInt(parts[0]);
            secondValue = Distributor.toInt(parts[1]);
            thirdValue = Distributor.toInt(parts[2]);
            if (thirdValue == 0) {
               thirdValue = -1;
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
            serviceName = reply.substring(6).trim().toUpperCase();
            valid = expectedLength == reply.length() | expectedLength + 100 == reply.length();
            break;
         case 52:
            try {
               String body = reply.substring(4);
               String[] parts = Distributor.split(body, "*");
               balance = Distributor.toInt(parts[0]);
               maxAmount = Distributor.toInt(parts[1]);
               minAmount = Distributor.toInt(parts[2]);
               feeAmount = Distributor.toInt(parts[3]);
               serviceFlags = Distributor.toInt(parts[4]);
               dailyLimit = Distributor.toInt(parts[5]);
               monthlyLimit = Distributor.toInt(parts[6]);
               flagE = Distributor.toInt(parts[7]) == 1;
               rate = (float)Distributor.toInt(parts[8]);
               rate = rate / 1000.0F;
               if (parts[9].length() == 12) {
                  cardNumber = parts[9];
               }

               channelCode = Distributor.toInt(parts[10]);
               retryCount = Distributor.toInt(parts[11]);
               pinLength = Distributor.toInt(parts[12]);
               menuIndex = Distributor.toInt(parts[13]);
               pauseMs = Distributor.toInt(parts[14]);
               printReceipt = Distributor.toInt(parts[15]) == 1;
               sessionId = Distributor.toInt(parts[16]);
               if (parts[17].equalsIgnoreCase("1")) {
                  separator = "*";
               } else {
                  separator = parts[17];
               }

               flagA = Distributor.toInt(parts[18]) == 1;
               flagB = Distributor.toInt(parts[19]) == 1;
               version = Distributor.toInt(parts[20]);
               if (parts[21].length() > 0) {
                  lockedFlag = Distributor.toInt(parts[21]) == 1;
               } else {
                  lockedFlag = false;
               }

               if (parts[22].length() > 0) {
                  slotCount = Distributor.toInt(parts[22]);
               } else {
                  slotCount = 1;
               }

               for(int index = 23; index < slotCount + 23; ++index) {
                  if (parts[index].length() > 0) {
                     slots[index - 23] = parts[index];
                  }
               }
            } catch (Exception e) {
               // a missing field, or more slots than the fifty kept, refuses the whole reply
               return false;
            }

            // the reply may be longer than announced by a multiple of 100 characters
            valid = expectedLength == reply.length() | expectedLength + 100 == reply.length() | expectedLength + 200 == reply.length() | expectedLength + 300 == reply.length() | expectedLength + 400 == reply.length() | expectedLength + 500 == reply.length() | expectedLength + 600 == reply.length() | expectedLength + 700 == reply.length() | expectedLength + 800 == reply.length() | expectedLength + 900 == reply.length() | expectedLength + 1000 == reply.length() | expectedLength + 1100 == reply.length() | expectedLength + 1200 == reply.length() | expectedLength + 1300 == reply.length() | expectedLength + 1400 == reply.length() | expectedLength + 1500 == reply.length() | expectedLength + 1600 == reply.length() | expectedLength + 1700 == reply.length() | expectedLength + 1800 == reply.length() | expectedLength + 1900 == reply.length() | expectedLength + 2000 == reply.length();
         }
      } catch (Exception e) {
         expectedLength = 0;
         commandType = 0;
         firstValue = 0;
         secondValue = 0;
         thirdValue = -1;
         serviceName = "";
         valid = false;
         balance = 0;
         maxAmount = 0;
         minAmount = 0;
         feeAmount = 0;
         serviceFlags = 0;
         dailyLimit = 0;
         monthlyLimit = 0;
         flagE = false;
         rate = 0.0F;
      }

      return valid;
   }

   public static String buildCommand(int kind, int commandCode, int clientCode, int amount, int tariffType, int balance) {
      String prefix = new StringBuffer().append("24").append(kind).append("*").append(Distributor.formatSixDigits(commandCode)).append("*").toString();
      String body = new StringBuffer().append(prefix).append(Distributor.formatSixDigits(clientCode)).append("*").append(amount).append("*").append(tariffType).append("*").append(balance).toString();
      String lengthField = Distributor.padTwoDigits(body.length() + 2);
      return new StringBuffer().append(lengthField).append(body).toString();
   }
}
