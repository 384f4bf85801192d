/*
 * Stand-in for the collector server and the NTP servers, which are not to be had here. It accepts
 * event batches and prints each event, answers fid requests with a fid it makes and keeps per
 * appId and device and the region from the request's language tag, serves each appId's remote
 * config from a JSON file ({"appId": {"enabled": 1, "disabled_events": []}}), and answers NTP on
 * 127.0.0.1, UDP 123, with its own clock. It uses org.json, which android-all holds:
 *   java -cp ANDROID_ALL_JAR stubs/collector/Collector.java PORT [CONFIG_FILE]
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Collector {

    /** Every batch taken, in order. */
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    /** How far this clock runs ahead of the machine's, in ms. */
    public volatile long clockAhead = 0;
    public final String url;
    private final Map<String, String> fids = new ConcurrentHashMap<>();
    private final File config;
    private final DatagramSocket ntp;

    public Collector(int port, File config) throws IOException {
        this.config = config;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        ntp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        Thread ntpThread = new Thread(this::answerNtp);
        ntpThread.setDaemon(true);
        ntpThread.start();
    }

    public static void main(String[] args) throws Exception {
        Collector collector = new Collector(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("collector at " + collector.url + ", NTP at 127.0.0.1:123");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        int status = 200;
        String answer;
        try {
            if (path.endsWith("/fid")) {
                String fid = fids.computeIfAbsent(query.get("appid") + "/" + query.get("did"), key -> UUID.randomUUID().toString());
                String language = query.get("lang");
                answer = new JSONObject().put("fid", fid).put("region", language.substring(language.indexOf('-') + 1)).toString();
            } else if (path.endsWith("/config")) {
                JSONObject all = config == null ? new JSONObject() : new JSONObject(Files.readString(config.toPath()));
                JSONObject appConfig = all.optJSONObject(query.get("appid"));
                answer = appConfig == null ? "{}" : appConfig.toString();
            } else {
                JSONObject batch = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray events = batch.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    System.out.println("event from device " + batch.getString("did") + (batch.getInt("test") == 1 ? " (test)" : "") + ": " + events.get(i));
                }
                batches.add(batch);
                answer = "{}";
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers each NTP request in server mode with this clock as receive and transmit time. */
    private void answerNtp() {
        byte[] request = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                ntp.receive(packet);
                long now = System.currentTimeMillis() + clockAhead;
                long ntpNow = (now / 1000 + 2208988800L) << 32 | ((now % 1000) << 32) / 1000;
                ByteBuffer answer = ByteBuffer.allocate(48);
                answer.put(0, (byte) (request[0] & 0x38 | 4)).put(1, (byte) 1);
                // Receive and transmit time are the same instant here and the reference timestamp
                // stays zero, whereas an NTP server following the standard stamps arrival and
                // sending separately and fills in its reference time.
                answer.put(24, request, 40, 8).putLong(32, ntpNow).putLong(40, ntpNow);
                ntp.send(new DatagramPacket(answer.array(), 48, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }
}
