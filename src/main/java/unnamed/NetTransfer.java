/*
 * Carries out one credit transfer to the current distributor. It uses one of three transports
 * chosen from ConfigStore: SmsTransport when connectionMode is 2, an HTTP POST when wapConnection
 * is set, and Distributor's own connection otherwise. startTransfer copies the distributor's
 * settings into static fields, checks the amount and numbers, and after confirmation starts a
 * NetTransferThread. runTransfer opens the transport, sends the command built by
 * DistributorMessage, and reads and parses replies until a final result, then records the
 * Operation through RecordManager. The static fields elapsed and connecting are shared with
 * TimeoutWatcher, which resets the HTTP connection once its count reaches 25 while connecting is
 * still true.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import abbn.j2me.trsms.MainMidlet;

public class NetTransfer {
   /**
    * Set by postRequest and cleared only by reset. TimeoutWatcher reads it through isInProgress.
    */
   private static boolean connecting;
   /**
    * Second counter advanced by TimeoutWatcher. readResponse zeroes it on each poll, and reset
    * sets it to 26.
    */
   private static int elapsed;
   private static HttpConnection connection;
   private static String url;
   private static InputStream inputStream;
   private static OutputStream outputStream;
   private static String distributorNumber;
   private static int distributorPort;
   private static String message;
   private static String distributorId;
   private static int clientCode;
   private static String clientNumber;
   private static int sequence;
   private static int amount;
   private static int balance;
   private static int kind;
   private static int ownNumber;
   private static Distributor distributor;
   private static Operation transfer;

   /**
    * In SMS mode the address goes to SmsTransport.prepare. The HTTP and socket modes ignore it and
    * use ConfigStore.serverHost. The HTTP url is set only here, so this must run before
    * postRequest.
    */
   public static void openConnection(String address, int port) {
      if (ConfigStore.wapConnection || ConfigStore.connectionMode == 2) {
         if (ConfigStore.connectionMode == 2) {
            SmsTransport.prepare(address);
         } else {
            url = new StringBuffer().append("http://").append(ConfigStore.serverHost).append(":").append(port).toString();
         }
      } else {
         Distributor.connect(ConfigStore.serverHost, port);
      }

   }

   /**
    * Each close is tried on its own and its errors are ignored, so one failure does not stop the
    * rest. The connection is closed but not cleared here; reset clears it.
    */
   private static void closeStreams() {
      try {
         if (inputStream != null) {
            inputStream.close();
         }
      } catch (Exception e) {
      }

      try {
         if (outputStream != null) {
            outputStream.close();
         }
      } catch (Exception e) {
      }

      try {
         if (inputStream != null) {
            inputStream = null;
         }
      } catch (Exception e) {
      }

      try {
         if (outputStream != null) {
            outputStream = null;
         }
      } catch (Exception e) {
      }

      try {
         if (connection != null) {
            connection.close();
         }
      } catch (Exception e) {
      }

      System.gc();
   }

   public static void reset() {
      if (ConfigStore.wapConnection || ConfigStore.connectionMode == 2) {
         if (ConfigStore.connectionMode == 2) {
            SmsTransport.finish();
         } else {
            closeStreams();
            if (connection != null) {
               connection = null;
            }

            connecting = false;
            // Any value of 25 or more ends the watcher's loop on its next tick.
            elapsed = 26;
            System.gc();
         }
      } else {
         Distributor.disconnect();
      }

   }

   /**
    * Starts a new TimeoutWatcher for each request and marks the transfer as connecting. It writes
    * the encoded data and returns true once the input stream is open, leaving that stream for
    * readResponse. Any exception returns false.
    */
   private static boolean postRequest(String data, boolean closeAfter) {
      try {
         closeStreams();
         TimeoutWatcher watcher = new TimeoutWatcher();
         watcher.start();
         connecting = true;
         byte[] bytes = Distributor.encodeMessage(data);
         connection = (HttpConnection)Connector.open(url);
         connection.setRequestMethod("POST");
         int length = bytes.length;

         // A failure to set a header is ignored, and the body is still written.
         try {
            if (closeAfter) {
               connection.setRequestProperty("Connection", "close");
            } else {
               connection.setRequestProperty("Connection", "keep-alive");
            }

            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Cache-control", "No-cache");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Length", new StringBuffer().append(length).toString());
         } catch (Exception e) {
         }

         outputStream = connection.openOutputStream();
         outputStream.write(bytes);
         inputStream = connection.openInputStream();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * In HTTP mode this asks for a keep-alive connection. In the other modes it behaves exactly
    * like sendAndClose.
    */
   public static boolean sendKeepAlive(String data) {
      if (!ConfigStore.wapConnection && ConfigStore.connectionMode != 2) {
         return Distributor.send(data);
      } else {
         return ConfigStore.connectionMode == 2 ? SmsTransport.verify(data) : postRequest(data, false);
      }
   }

   public static boolean sendAndClose(String data) {
      if (!ConfigStore.wapConnection && ConfigStore.connectionMode != 2) {
         return Distributor.send(data);
      } else {
         return ConfigStore.connectionMode == 2 ? SmsTransport.verify(data) : postRequest(data, true);
      }
   }

   /**
    * Over HTTP it polls every 500 ms up to attempts*5+1 times, so 5 attempts wait at most 26
    * polls, about 13 seconds. It then reads whatever bytes are available in a single read call.
    */
   public static String readResponse(int attempts) {
      if (!ConfigStore.wapConnection && ConfigStore.connectionMode != 2) {
         return Distributor.receive(attempts);
      } else if (ConfigStore.connectionMode == 2) {
         return SmsTransport.poll(attempts);
      } else {
         String result = "";
         int tries = 0;
         int available = 0;

         try {
            // poll every half second until data arrives or the attempts run out
            while (tries <= attempts * 5) {
               ++tries;
               // Zeroing the counter on every poll keeps TimeoutWatcher from resetting the
               // connection while a reply is awaited.
               elapsed = 0;

               try {
                  Thread.currentThread();
                  Thread.sleep(500L);
               } catch (Exception e) {
               }

               if ((available = inputStream.available()) > 0) {
                  break;
               }
            }

            // Fewer than 3 or more than 2124 bytes gives the empty string, which runTransfer
            // treats as no reply.
            if (available < 3 | available > 2124) {
               return "";
            }

            if (available > 0) {
               try {
                  byte[] bytes = new byte[available];
                  inputStream.read(bytes);
                  result = Distributor.decodeMessage(bytes);
               } catch (Exception e) {
                  return result;
               }
            }
         } catch (Exception e) {
            return result;
         }

         System.gc();
         return result;
      }
   }

   /**
    * The argument is ignored; the counter is zeroed and 0 is returned.
    */
   static int resetElapsed(int value) {
      elapsed = 0;
      return 0;
   }

   static int getElapsed() {
      return elapsed;
   }

   static int incrementElapsed() {
      return elapsed++;
   }

   static boolean isInProgress() {
      return connecting;
   }

   /**
    * Copies the current distributor's settings into the static fields runTransfer later uses. It
    * then runs the checks in order, and the first failure shows an alert and returns without
    * sending. For example, a balance of 1000, a credit of 950 and a fee of 60 make 1010, which
    * exceeds the balance. Kind 99 skips the distributor's minimum and maximum but not the price
    * limits.
    */
   public static void startTransfer(int number, int credit) {
      distributor = DistributorRegistry.getCurrentDistributor();
      int fee = distributor.computeFee(credit);
      int minAmount = distributor.getMinimumAmount();
      int maxAmount = distributor.getMaxTransfer();
      kind = distributor.getSelectedCommand();
      balance = distributor.getBalance();
      sequence = distributor.getSequence();
      clientNumber = Distributor.formatSixDigits(number);
      clientCode = number;
      amount = credit;
      // These are stored before any check, so a refused transfer still updates them.
      ConfigStore.lastClientNumber = number;
      ConfigStore.lastAmount = credit;
      distributorNumber = distributor.getFormattedMsisdn();
      distributorId = distributor.getSerialNumber();
      distributorPort = distributor.getPort();
      ownNumber = ConfigStore.ownNumber;
      if (credit + fee > balance) {
         Alerts.askOk("Solde insuffisant", new StringBuffer().append("Votre solde : ").append(balance).append(", Distributeur : ").append(distributorNumber).append("\n Vérifier les paramètres de Distributeur.").toString(), 3);
      } else if (credit > maxAmount && kind != 99) {
         Alerts.askOk("Dist Max", new StringBuffer().append("Crédit à Transférer : ").append(credit).append(" > ").append(maxAmount).append(", Distributeur : ").append(distributorNumber).append(", Vérifier les paramètres de Distributeur.").toString(), 3);
      } else if (credit < minAmount && kind != 99) {
         Alerts.askOk("Dist Min", new StringBuffer().append("Crédit à Transférer : ").append(credit).append(" < ").append(minAmount).append(", Distributeur : ").append(distributorNumber).append(", Vérifier les paramètres de Distributeur.").toString(), 3);
      } else if (credit > ConfigStore.maxPrice) {
         Alerts.askOk("Prix Max", new StringBuffer().append("Crédit à Transférer : ").append(credit).append(" > ").append(ConfigStore.maxPrice).append(", Vérifier les paramètres de votre Tarification.").toString(), 3);
      } else if (credit < ConfigStore.minPrice) {
         Alerts.askOk("Prix Min", new StringBuffer().append("Crédit à Transférer : ").append(credit).append(" < ").append(ConfigStore.minPrice).append(", Vérifier les paramètres de votre Tarification.").toString(), 3);
      } else if (!Distributor.isValidPhone(clientNumber)) {
         Alerts.askOk("Client", new StringBuffer().append(clientNumber).append(" : Numéro invalide.").toString(), 3);
      } else if (!Distributor.isValidPassword(ConfigStore.serverHost)) {
         Alerts.askOk("Distributeur", new StringBuffer().append(distributorNumber).append(" : Net IP invalide, Vérifier les paramètres de votre distributeur.").toString(), 3);
      } else if (!Distributor.isValidPort(distributorPort)) {
         Alerts.askOk("Distributeur", new StringBuffer().append(distributorNumber).append(" : Net Port invalide, Vérifier les paramètres de votre distributeur.").toString(), 3);
      } else {
         if (kind == 99) {
            message = new StringBuffer().append("GRO : Vous voulez Transférer ").append(credit).append(" DA vers ").append(clientNumber).append(" , de Compte ").append(distributorNumber).append(" par Net à votre charge ?").toString();
         } else {
            message = new StringBuffer().append("Vous voulez Transférer ").append(credit).append(" DA vers le N° ").append(clientNumber).append(" , de Compte ").append(distributorNumber).append(" par Net à votre charge ?").toString();
            if (kind > 0) {
               message = new StringBuffer().append(message).append(", Avec la Commande : ").append(kind).toString();
            }
         }

         // The worker thread is started only when the user answers yes.
         if (Alerts.askYesNo("Confirmation", message, 60)) {
            NetTransferThread thread = new NetTransferThread();
            thread.start();
         }

      }
   }

   /**
    * Shows the current status, then sleeps attempts+1 times one second, so 6 gives about 7
    * seconds. It then sends "0421" on a keep-alive connection and returns whether sending
    * succeeded.
    */
   private static boolean retryWithCode(int attempts) {
      Alerts.showAlert("Transfert", new StringBuffer().append(transfer.getAmount()).append("->").append(transfer.getTargetNumber()).append(", Net : ").append(transfer.getStatusText()).toString(), 1);

      for(int count = 0; count <= attempts; ++count) {
         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
         }
      }

      message = "0421";
      return sendKeepAlive("0421");
   }

   private static void reportConnectFailure() {
      clearTransfer();
      Alerts.askOk("Transfert", new StringBuffer().append("Echec 0 de Connexion au Distributeur : ").append(ConfigStore.currentDistributorIndex + 1).toString(), 3);
   }

   private static void reportSendFailure() {
      clearTransfer();
      Alerts.askOk("Transfert", new StringBuffer().append("Echec 1 de l'envoi du CMD Transfert au Distributeur : ").append(0).toString(), 3);
   }

   /**
    * The failed operation is still recorded, as neither paid nor completed, before the error sound
    * plays.
    */
   private static void clearTransfer() {
      transfer.paid = false;
      transfer.completed = false;
      RecordManager.process(transfer);
      Alerts.playError();
   }

   /**
    * Runs the whole exchange for the values set by startTransfer. Any exception resets the
    * transport and reports a connection failure.
    */
   static void runTransfer() {
      try {
         ServerClient.checkTimeout();
         // With the non-short-circuit &, all three conditions are evaluated. When the connection
         // data is stale, the server is queried without error alerts before connecting.
         if (ConfigStore.dirty & ConfigStore.connectionMode != 0 & ConfigStore.autoIpUpdate) {
            ServerClient.showWaitMessage = true;
            ServerClient.showErrors = false;
            ServerClient.queryStatus();
            Alerts.dismiss();
         }

         Alerts.showAlert("Transfert", new StringBuffer().append("Connexion en cours (").append(ConfigStore.currentDistributorIndex + 1).append("), Veuillez patienter").toString(), 1);

         try {
            Thread.currentThread();
            Thread.sleep(200L);
         } catch (InterruptedException e) {
         }

         openConnection(distributorId, distributorPort);
         // ownNumber fills the command-code slot, and sequence fills the tariffType slot.
         message = DistributorMessage.buildCommand(kind, ownNumber, clientCode, amount, sequence, balance);
         transfer = new Operation(amount, clientCode);
         transfer.byNet = true;
         if (!sendKeepAlive(message)) {
            reset();
            reportConnectFailure();
            ConfigStore.dirty = true;
         } else {
            boolean received = false;

            // Each pass reads and parses one reply. Codes 2 and 10 to 19 send "0421" and loop to
            // read again. A success breaks out, and every other code reports failure and returns.
            do {
               try {
                  Thread.currentThread();
                  Thread.sleep(200L);
               } catch (InterruptedException e) {
               }

               System.gc();
               message = readResponse(5);
               if (message.equals("")) {
                  received = false;
               } else {
                  // strip up to two trailing line breaks
                  if (message.endsWith("\n")) {
                     message = message.substring(0, message.length() - 1);
                  }

                  if (message.endsWith("\r")) {
                     message = message.substring(0, message.length() - 1);
                  }

                  if (message.endsWith("\n")) {
                     message = message.substring(0, message.length() - 1);
                  }

                  if (message.endsWith("\r")) {
                     message = message.substring(0, message.length() - 1);
                  }

                  received = true;
               }

               if (!received) {
                  reset();
                  reportSendFailure();
                  return;
               }

               if (!DistributorMessage.parseReply(message)) {
                  reset();
                  reportSendFailure();
                  return;
               }

               int result = DistributorMessage.resultCode;
               transfer.message = DistributorMessage.replyText;
               transfer.state = (byte)DistributorMessage.resultCode;
               if (result == 2) {
                  if (!retryWithCode(6)) {
                     reset();
                     reportConnectFailure();
                     return;
                  }
               } else if (!(result == 3 | result == 40 & kind == 99)) {
                  // Both bounds are exclusive, so only 10 to 19 retry.
                  if (!(result > 9 & result < 20)) {
                     reset();
                     clearTransfer();
                     Alerts.askOk("Transfert Echec", new StringBuffer().append(transfer.getAmount()).append("->").append(transfer.getTargetNumber()).append(", Net : ").append(transfer.getStatusText()).toString(), 5);
                     return;
                  }

                  if (!retryWithCode(12)) {
                     reset();
                     reportConnectFailure();
                     return;
                  }
               } else {
                  // The transport is reset before the bookkeeping. The timestamp is then
                  // refreshed, and the operation is marked paid either by the cashier's answer or
                  // at once when confirmPayment is off.
                  reset();
                  ConfigStore.setTimestamp(System.currentTimeMillis());
                  transfer.paid = false;
                  transfer.completed = true;
                  if (ConfigStore.confirmPayment) {
                     message = new StringBuffer().append("Transfert : ").append(transfer.getAmount()).append(" DA, Pour la somme : ").append(transfer.getFee()).append(" DA, Opération Payée ?").toString();
                     transfer.paid = Alerts.askYesNo("Caisse", message, 30);
                  } else {
                     transfer.paid = true;
                  }

                  RecordManager.process(transfer);
                  MainMidlet.getInstance().refreshTransferForm();
                  Alerts.playOk();
                  String summary = new StringBuffer().append(transfer.getAmount()).append("->").append(transfer.getTargetNumber()).append(", Net : ").append(transfer.getStatusText()).toString();
                  if (kind == 99) {
                     Alerts.askOk("Tran GRO OK", summary, 2);
                  } else {
                     Alerts.askOk("Transfert OK", summary, 2);
                  }
                  break;
               }
            } while(true);
         }
      } catch (Exception e) {
         reset();
         reportConnectFailure();
      }

   }
}
