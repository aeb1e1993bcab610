/*
 * Stand-in for the distributor device (the phone with the SIMs that makes NET transfers) and for
 * its relay server ("SERVEUR 3G", /t3g/s3g11.php), which can't be had here. It listens on loopback
 * only, decodes each request with the app's own Distributor.decodeMessage and answers from its own
 * state: a balance, a sequence number and its parameter values.
 *
 *   java -cp target/classes standin.DistributorDevice <device port> <relay port> <balance> [mode]
 *
 * The device port takes the app's raw socket requests and its HTTP (WAP) POSTs; the relay port
 * takes the form posts of the relay (f=5, 6, 7 and 8).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.Distributor;

public final class DistributorDevice {

    public int balance;
    public int sequence = 1;
    public final StringBuffer relayCalls = new StringBuffer();
    public String serial = "000000054321";
    public String parameters = "100*300*500*5000*5*10*20*0*0*";
    public String commands = "*0*0*0*0*0*1*1*1*0*0*0*0*3*Normal*Flexy*Mix";
    public final ServerSocket device;
    public final ServerSocket relay;
    private final int mode;
    private String pending;

    public DistributorDevice(int devicePort, int relayPort, int balance, int mode) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.device = new ServerSocket(devicePort, 50, loopback);
        this.relay = new ServerSocket(relayPort, 50, loopback);
        this.balance = balance;
        this.mode = mode;
        serve(device);
        serve(relay);
    }

    public static void main(String[] args) throws Exception {
        DistributorDevice d = new DistributorDevice(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("device 127.0.0.1:" + d.device.getLocalPort() + ", relay 127.0.0.1:"
                + d.relay.getLocalPort() + ", balance " + d.balance);
        Thread.sleep(Long.MAX_VALUE);
    }

    public void close() throws IOException {
        device.close();
        relay.close();
    }

    private void serve(final ServerSocket server) {
        Thread accept = new Thread() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread() {
                            public void run() {
                                handle(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** One connection: raw requests answered one by one, or a single HTTP request. */
    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] data = new byte[n];
                System.arraycopy(buffer, 0, data, 0, n);
                if (new String(data, 0, Math.min(5, n), "ISO-8859-1").equals("POST ")) {
                    http(data, in, out);
                    break;
                }
                String reply = answer(Distributor.decodeMessage(data));
                if (reply != null) {
                    out.write(encode(reply));
                    out.flush();
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void http(byte[] start, InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(start);
        String text = new String(request.toByteArray(), "ISO-8859-1");
        byte[] buffer = new byte[8192];
        while (text.indexOf("\r\n\r\n") < 0 || text.length() - text.indexOf("\r\n\r\n") - 4 < contentLength(text)) {
            int n = in.read(buffer);
            if (n < 0) {
                break;
            }
            request.write(buffer, 0, n);
            text = new String(request.toByteArray(), "ISO-8859-1");
        }
        int bodyStart = text.indexOf("\r\n\r\n") + 4;
        byte[] body = new byte[text.length() - bodyStart];
        System.arraycopy(request.toByteArray(), bodyStart, body, 0, body.length);
        byte[] response;
        if (text.startsWith("POST /t3g/s3g11.php")) {
            response = relay(new String(body, "ISO-8859-1")).getBytes("ISO-8859-1");
        } else {
            String reply = answer(Distributor.decodeMessage(body));
            response = reply == null ? new byte[0] : encode(reply);
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + response.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(response);
        out.flush();
    }

    private static int contentLength(String head) {
        int at = head.toLowerCase().indexOf("content-length:");
        if (at < 0) {
            return 0;
        }
        return Integer.parseInt(head.substring(at + 15, head.indexOf("\r\n", at)).trim());
    }

    /** The relay's form post: f=6 takes a request, f=5 gives its reply, f=7 closes, f=8 the IP. */
    private synchronized String relay(String form) throws IOException {
        String f = field(form, "f");
        relayCalls.append(f);
        if (f.equals("8")) {
            return device.getInetAddress().getHostAddress() + "=" + mode;
        }
        if (f.equals("6")) {
            String reply = answer(Distributor.decodeMessage(Distributor.hexToBytes(field(form, "m"))));
            pending = reply == null ? null : hex(encode(reply));
            return "11";
        }
        if (f.equals("5")) {
            String reply = pending == null ? "10" : pending;
            pending = null;
            return reply;
        }
        return "11";
    }

    private static String field(String form, String name) {
        String[] pairs = form.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        return "";
    }

    /** Computes the reply "LLTT..." to a request, or null for a request it doesn't know. */
    public synchronized String answer(String request) {
        if (request.length() < 4) {
            return null;
        }
        String type = request.substring(2, 4);
        String[] parts = Distributor.split(request.substring(4), "*");
        if (type.equals("24")) {
            int amount = Distributor.toInt(parts[3]);
            if (amount > 0 && amount <= balance) {
                balance -= amount;
                return frame("2203Solde " + balance);
            }
            return frame("2238Solde " + balance);
        }
        if (type.equals("10")) {
            sequence++;
            return frame("12" + sequence + "*" + balance);
        }
        if (type.equals("52")) {
            return frame("52" + parameters + serial + commands);
        }
        return null;
    }

    /** Prefixes the two-digit length of the whole reply (modulo 100, as parseReply allows). */
    private static String frame(String body) {
        return Distributor.padTwoDigits((body.length() + 2) % 100) + body;
    }

    /** The plain reply form that Distributor.decodeMessage accepts. */
    private static byte[] encode(String reply) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF("transf" + reply);
        return bytes.toByteArray();
    }

    private static String hex(byte[] data) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            text.append(Integer.toHexString((data[i] >> 4) & 15)).append(Integer.toHexString(data[i] & 15));
        }
        return text.toString();
    }
}
