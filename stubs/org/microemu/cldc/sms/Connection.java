/*
 * Stand-in for the phone's SMS sender: the emulator's "sms:" connection (MicroEmulator's Connector
 * loads org.microemu.cldc.<scheme>.Connection). Each sent text message is appended as one line,
 * destination TAB text, to the outbox file named by the system property "sms.outbox".
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type, String address) {
        return new Text(address == null ? this.address : address);
    }

    public void send(Message msg) throws IOException {
        Text text = (Text) msg;
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null) {
            throw new IOException("sms.outbox is not set");
        }
        String to = text.address.substring(text.address.indexOf("//") + 2);
        FileOutputStream out = new FileOutputStream(outbox, true);
        try {
            out.write((to + "\t" + text.payload + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private final String address;
        private String payload = "";

        Text(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
