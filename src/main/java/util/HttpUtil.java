/*
 * Sends one blocking HTTP request with SdkConfig's timeout for both connecting and reading, and
 * returns the whole answer body as text.
 */
package util;

import app.tracking.SdkConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The one HTTP helper of EventSender, FidUtil and RemoteConfig. Call it off the main thread.
 */
public class HttpUtil {

    /**
     * GETs url, or POSTs body as JSON when body is not null; returns the answer's text and throws
     * on anything but 200.
     */
    public static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // timeoutMillis is read on every call, so a change takes effect on the next request.
        connection.setConnectTimeout(SdkConfig.timeoutMillis);
        connection.setReadTimeout(SdkConfig.timeoutMillis);
        try {
            if (body != null) {
                // setDoOutput makes HttpURLConnection send a POST; without a body the request
                // stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is sent as UTF-8, and the stream is closed before the response code
                    // is read.
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 throws, including other 2xx codes such as 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token; an empty body gives an empty string.
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            // disconnect runs on every path, including when the exceptions above are thrown.
            connection.disconnect();
        }
    }
}
