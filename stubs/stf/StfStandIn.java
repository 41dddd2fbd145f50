// Stand-in for an STF (Smartphone Test Farm) server, not a rebuild of it: serves on 127.0.0.1:PORT the
// six REST calls that the plugin's STF client makes, for the serials given, and keeps their state.
// Its answerAdb stands in for the device behind each remote connect URL: it answers adb's handshake,
// so that the real `adb connect` takes it as a device.
// Run: java stubs/stf/StfStandIn.java PORT TOKEN SERIAL...
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class StfStandIn {
    static final List<String> serials = new ArrayList<>();
    static final Set<String> using = new HashSet<>();
    static final Map<String, ServerSocket> remotes = new HashMap<>();
    static final Pattern SERIAL = Pattern.compile("devices/([^/]+)|\"serial\"\\s*:\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        serials.addAll(List.of(args).subList(2, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/", exchange -> {
            String answer = "401 Bad access token";
            synchronized (serials) {
                if (("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer = answer(exchange);
                }
            }
            // a refusal is "STATUS description"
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
        Matcher found = SERIAL.matcher(path + new String(exchange.getRequestBody().readAllBytes()));
        String serial = found.find() ? Objects.requireNonNullElse(found.group(1), found.group(2)) : null;
        String call = exchange.getRequestMethod() + " " + path.replaceFirst("devices/[^/]+", "devices/*");
        if (call.equals("GET /devices")) {
            return "\"devices\":[" + serials.stream().map(StfStandIn::json).collect(Collectors.joining(",")) + "]";
        }
        if (!serials.contains(serial)) return "404 Device not found";
        switch (call) {
            case "GET /devices/*":
                return "\"device\":" + json(serial);
            case "POST /user/devices":
                // The timeout sent with this call is ignored here, so a device stays taken until
                // it is released, whereas STF gives a device back by itself once it has been idle
                // for that many milliseconds.
                if (!using.add(serial)) return "403 Device is being used";
                break;
            case "POST /user/devices/*/remoteConnect":
                if (!using.contains(serial)) return "403 Device is not owned by you";
                if (!remotes.containsKey(serial)) remotes.put(serial, listen());
                return "\"remoteConnectUrl\":\"127.0.0.1:" + remotes.get(serial).getLocalPort() + "\"";
            case "DELETE /user/devices/*/remoteConnect":
                if (remotes.containsKey(serial)) remotes.remove(serial).close();
                break;
            case "DELETE /user/devices/*":
                using.remove(serial);
                break;
            default:
                return "404 Not found";
        }
        return "\"description\":\"" + call + " done\"";
    }

    static String json(String serial) {
        ServerSocket remote = remotes.get(serial);
        String url = remote == null ? null : "\"127.0.0.1:" + remote.getLocalPort() + "\"";
        // present is fixed at true for every serial, whereas STF reports whether the device is
        // actually connected.
        return String.format("{\"serial\":\"%s\",\"present\":true,\"using\":%b,\"remoteConnect\":%b,\"remoteConnectUrl\":%s}",
                serial, using.contains(serial), url != null, url);
    }

    static ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    answerAdb(server.accept());
                } catch (IOException closedOrGone) {
                    // the listener was closed, or adb went away
                }
            }
        }).start();
        return server;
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
                    .putInt(0x4e584e43).putInt(0x01000001).putInt(4096).putInt(payload.length).putInt(checksum)
                    .putInt(~0x4e584e43).put(payload).array());
            in.transferTo(OutputStream.nullOutputStream());
        }
    }
}
