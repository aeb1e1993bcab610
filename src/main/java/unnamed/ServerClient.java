/*
 * Asks an HTTP server for the current distributor's address and connection mode and saves them in
 * ConfigStore. queryStatus builds a url-encoded form from the distributor ID, own number and
 * optional password, and postForm sends it, keeping at most 100 characters of the body in
 * response. The answer is split at '=' into address and mode, then stored with a timestamp.
 * checkTimeout marks the data stale after four hours, and queryStatus skips the server when the
 * timestamp is under 30 seconds old. showWaitMessage and showErrors let callers silence alerts for
 * a call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import abbn.j2me.trsms.MainMidlet;

public final class ServerClient {
   private static boolean active;
   private static HttpConnection connection = null;
   private static InputStream inputStream = null;
   private static OutputStream outputStream = null;
   private static String response = "";
   private static String serverUrl = "";
   private static String formData = "";
   public static boolean showWaitMessage = true;
   public static boolean showErrors = true;

   /**
    * Starts an IpUpdateTimeout and marks the request active, then posts the body and pauses 250 ms
    * before reading. It returns true even if nothing is read, and false on any exception. The
    * finally block clears active and closes all three resources, but it does not clear the fields.
    */
   private static boolean postForm(String address, String body) {
      response = "";

      try {
         IpUpdateTimeout watcher = new IpUpdateTimeout();
         watcher.start();
         active = true;
         byte[] bytes = body.getBytes();
         connection = (HttpConnection)Connector.open(address);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Connection", "close");
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestProperty("Pragma", "no-cache");
         connection.setRequestProperty("Cache-control", "No-cache");
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         connection.setRequestProperty("Content-length", new StringBuffer().append(bytes.length).toString());
         outputStream = connection.openOutputStream();
         outputStream.write(bytes);
         inputStream = connection.openInputStream();

         try {
            Thread.currentThread();
            Thread.sleep(250L);
         } catch (InterruptedException e) {
         }

         // When the length is unknown (-1), it reads until end of stream. Otherwise it reads up to
         // the given length. Either way it stops at 100 characters, and each byte of 32 or below,
         // line breaks included, becomes a space.
         long length = connection.getLength();
         StringBuffer buffer = new StringBuffer(500);
         int read;
         // read at most 100 characters, mapping control characters to spaces
         if (length == -1L) {
            do {
               if ((read = inputStream.read()) == -1) {
                  break;
               }

               if (read <= 32) {
                  read = 32;
               }

               buffer.append((char)read);
            } while(buffer.length() < 100);
         } else {
            for(int index = 0; (long)index < length; ++index) {
               if ((read = inputStream.read()) != -1) {
                  if (read <= 32) {
                     read = 32;
                  }

                  buffer.append((char)read);
                  if (buffer.length() >= 100) {
                     break;
                  }
               }
            }
         }

         response = buffer.toString();
      } catch (Exception e) {
         return false;
      } finally {
         active = false;

         try {
            if (inputStream != null) {
               inputStream.close();
            }
         } catch (IOException e) {
         }

         try {
            if (outputStream != null) {
               outputStream.close();
            }
         } catch (IOException e) {
         }

         try {
            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
         }

      }

      return true;
   }

   /**
    * Fails when the server address is under three characters, or when the distributor ID is not 12
    * characters or equals the twelve-zero value. An alert is shown only when userMode is above 1.
    */
   public static boolean checkConfig() {
      String distributorId = DistributorRegistry.getCurrentDistributor().getSerialNumber();
      if (ConfigStore.networkServer.length() < 3) {
         if (ConfigStore.userMode > 1) {
            Alerts.askOk("Erreur", new StringBuffer().append("Adresse de serveur Incorrecte : ").append(ConfigStore.networkServer).append(", Vérifier les paramètres (Net Srv).").toString(), 5);
         }

         return false;
      } else if (distributorId.length() == 12 && !distributorId.equalsIgnoreCase("000000000000")) {
         return true;
      } else {
         if (ConfigStore.userMode > 1) {
            Alerts.askOk("Erreur", "ID de Distributeur Incorrect, Vérifier les paramètres (Net Dis ID).", 5);
         }

         return false;
      }
   }

   public static void checkTimeout() {
      if (ConfigStore.connectionMode != 0) {
         long elapsed;
         // mark the connection data stale after four hours
         if ((elapsed = System.currentTimeMillis() - ConfigStore.getTimestamp()) > 14400000L) {
            ConfigStore.dirty = true;
         }

      }
   }

   public static boolean queryStatus() {
      try {
         // Within 30 seconds of the last saved timestamp, it returns true without contacting the
         // server.
         if (System.currentTimeMillis() - ConfigStore.getTimestamp() < 30000L) {
            try {
               Thread.currentThread();
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            showWaitMessage = true;
            return true;
         } else {
            if (showWaitMessage) {
               Alerts.showAlert("Connexion", "Interrogation du Serveur en cours, Veuillez patienter", 1);
            }

            // The flag is set back to true after each call, so a caller's false silences only one
            // call. showErrors is not restored.
            showWaitMessage = true;

            try {
               Thread.currentThread();
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            serverUrl = new StringBuffer().append("http://").append(ConfigStore.networkServer).append("/t3g/s3g11.php").toString();
            String distributorId = DistributorRegistry.getCurrentDistributor().getSerialNumber();
            String number = Distributor.formatSixDigits(ConfigStore.ownNumber);
            String password = ConfigStore.networkPassword;
            formData = new StringBuffer().append("s=").append(distributorId).toString();
            formData = new StringBuffer().append(formData).append("&c=").append(number).toString();
            // The password is sent only when it is longer than three characters.
            if (password.length() > 3) {
               formData = new StringBuffer().append(formData).append("&p=").append(password).toString();
            }

            formData = new StringBuffer().append(formData).append("&f=8").toString();
            if (postForm(serverUrl, formData)) {
               active = false;
               String[] parts;
               // Expects "address=mode". For example, "host=2" gives address "host" and mode 2,
               // which are saved only if the address passes Distributor.isValidPassword.
               if ((parts = Distributor.split(response, "=")).length > 1) {
                  String address = parts[0];
                  byte mode = (byte)Distributor.toInt(parts[1]);
                  if (Distributor.isValidPassword(address)) {
                     ConfigStore.setConnection(mode, address, System.currentTimeMillis());
                     ConfigStore.saveStateRecord();
                     return true;
                  }

                  if (showErrors) {
                     showServerError();
                  }

                  return false;
               }

               if (showErrors) {
                  showServerError();
               }

               return false;
            }

            try {
               Thread.currentThread();
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            if (showErrors) {
               showUpdateError();
            }

            return false;
         }
      } catch (Exception e) {
         if (showErrors) {
            showUpdateError();
         }

         return false;
      }
   }

   /**
    * Maps a few exact responses to specific messages. Any other response gets the generic update
    * error.
    */
   private static void showServerError() {
      String text;
      if (response.equals("ERR : 0")) {
         text = "le Distributeur n'est pas enregistrer  sur le Serveur";
      } else if (response.equals("ERR : 1")) {
         text = "le Distributeur n'est pas enregistrer  sur le Serveur";
      } else if (response.equals("ERR : 2")) {
         text = "le Mot de passe n'est pas valide";
      } else if (response.equals("0")) {
         text = "Le Distributeur est déconnecter";
      } else {
         text = "Erreur de mis ajour de l'Adresse IP de Distributeur";
      }

      Alerts.askOk("Info", text, 3);
   }

   private static void showUpdateError() {
      Alerts.askOk("Info", "Erreur de mis ajour de l'Adresse IP de Distributeur", 5);
   }

   static boolean isActive() {
      return active;
   }

   static HttpConnection getConnection() {
      return connection;
   }

   static InputStream getInputStream() {
      return inputStream;
   }

   /**
    * The argument is ignored; the field is cleared and null is returned.
    */
   static InputStream clearInputStream(InputStream stream) {
      inputStream = null;
      return null;
   }

   static OutputStream getOutputStream() {
      return outputStream;
   }

   /**
    * The argument is ignored; the field is cleared and null is returned.
    */
   static OutputStream clearOutputStream(OutputStream stream) {
      outputStream = null;
      return null;
   }
}
