// Stand-in for an STF (Smartphone Test Farm) server, not a rebuild of it: serves on 127.0.0.1:PORT the
// six REST calls that the plugin's STF client makes, for the serials given, and keeps their state.
// Its Device is the stand-in for the device behind each remote connect URL: it answers adb's
// handshake, so that the real `adb connect` takes it as a device.
// Run: java stubs/stf/StfStandIn.java PORT TOKEN SERIAL...
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class StfStandIn {
    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Pattern SERIAL = Pattern.compile("devices/([^/]+)|\"serial\"\\s*:\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        for (int i = 2; i < args.length; i++) devices.put(args[i], new Device(args[i]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/", exchange -> {
            String answer = "401 Bad access token";
            synchronized (devices) {
                if (("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer = answer(exchange);
                }
            }
            // A refusal is answered as its status and STF's description.
            int status = answer.startsWith("\"") ? 200 : Integer.parseInt(answer.substring(0, 3));
            answer = status == 200 ? "{\"success\":true," + answer + "}"
                    : "{\"success\":false,\"description\":\"" + answer.substring(4) + "\"}";
            exchange.sendResponseHeaders(status, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        System.out.println("STF stand-in on 127.0.0.1:" + args[0]);
    }

    static String answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
        Matcher serial = SERIAL.matcher(path + new String(exchange.getRequestBody().readAllBytes()));
        Device device = serial.find() ? devices.get(Objects.requireNonNullElse(serial.group(1), serial.group(2))) : null;
        String call = exchange.getRequestMethod() + " " + path.replaceFirst("devices/[^/]+", "devices/*");
        if (call.equals("GET /devices")) {
            return "\"devices\":[" + devices.values().stream().map(Object::toString).collect(Collectors.joining(",")) + "]";
        }
        if (device == null) return "404 Device not found";
        switch (call) {
            case "GET /devices/*":
                return "\"device\":" + device;
            case "POST /user/devices":
                if (device.using) return "403 Device is being used";
                device.using = true;
                break;
            case "POST /user/devices/*/remoteConnect":
                if (!device.using) return "403 Device is not owned by you";
                if (device.url == null) device.listen();
                return "\"remoteConnectUrl\":\"" + device.url + "\"";
            case "DELETE /user/devices/*/remoteConnect":
                device.close();
                break;
            case "DELETE /user/devices/*":
                device.using = false;
                break;
            default:
                return "404 Not found";
        }
        return "\"description\":\"" + call + " done\"";
    }

    static class Device {
        static final int CNXN = 0x4e584e43;
        final String serial;
        boolean using;
        String url;
        ServerSocket listener;

        Device(String serial) {
            this.serial = serial;
        }

        @Override
        public String toString() {
            return "{\"serial\":\"" + serial + "\",\"present\":true,\"using\":" + using + ",\"remoteConnect\":" + (url != null)
                    + ",\"remoteConnectUrl\":" + (url == null ? "null" : "\"" + url + "\"") + "}";
        }

        void listen() throws IOException {
            ServerSocket server = listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            url = "127.0.0.1:" + server.getLocalPort();
            new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        answerAdb(server.accept());
                    } catch (IOException closedOrGone) {
                        // the listener was closed, or adb went away
                    }
                }
            }).start();
        }

        void close() throws IOException {
            if (listener != null) listener.close();
            url = null;
        }

        // Reads adb's first message, answers with CNXN, then reads and drops until adb closes.
        static void answerAdb(Socket socket) throws IOException {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[24];
                in.readFully(header);
                in.skipNBytes(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
                byte[] payload = "device::\0".getBytes();
                int checksum = 0;
                for (byte b : payload) checksum += b;
                socket.getOutputStream().write(ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(CNXN).putInt(0x01000001).putInt(4096).putInt(payload.length).putInt(checksum).putInt(~CNXN)
                        .put(payload).array());
                in.transferTo(OutputStream.nullOutputStream());
            }
        }
    }
}
