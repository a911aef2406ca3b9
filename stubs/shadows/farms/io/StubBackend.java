// Stand-in for the app's backend (backend.example can't be had here): a small HTTP server on
// 127.0.0.1 that takes the multipart upload of api/Common/UploadAsset/ for real. It checks the
// Authorization token it was started with, stores the file part's bytes under a name it gives back,
// and answers the StringResultResponse JSON (StatusCode, Status, Result, ErrorMessage).
package farms.io;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serves uploads from construction until stop(), on a port the system picks, which baseUrl()
 * reports. Each accepted file is written to a fresh temporary directory under a random UUID,
 * prefixed by the x-client-host header when present, and stored() reads it back by that name.
 * Rejections appear only in the JSON StatusCode, since the HTTP status sent is 200 in every case.
 */
public class StubBackend {
    private final HttpServer server;
    private final String token;
    private final Path storage;

    public StubBackend(String token) throws IOException {
        this.token = token;
        this.storage = Files.createTempDirectory("stub-backend");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/Common/UploadAsset/", this::upload);
        server.start();
    }

    /** The base URL to set as ApiClient.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bytes stored under a name the server gave back. */
    public byte[] stored(String name) throws IOException {
        return Files.readAllBytes(storage.resolve(name));
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(reply, 401, "Unauthorized", null, "Invalid token");
        } else {
            String host = exchange.getRequestHeaders().getFirst("x-client-host");
            byte[] file = contentType == null || !contentType.contains("boundary=") ? null
                    : filePart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            if (file == null) {
                answer(reply, 400, "Failed", null, "No file part in the request");
            } else {
                String name = (host == null ? "" : host + "-") + UUID.randomUUID();
                Files.write(storage.resolve(name), file);
                answer(reply, 200, "Success", name, null);
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void answer(JsonObject reply, int code, String status, String result, String error) {
        reply.addProperty("StatusCode", code);
        reply.addProperty("Status", status);
        reply.addProperty("Result", result);
        reply.addProperty("ErrorMessage", error);
    }

    /** The content of the first part that carries a filename, or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                return content.toByteArray();
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) return i;
        }
        return -1;
    }
}
