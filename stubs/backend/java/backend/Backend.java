// Stand-in for the app's backend (https://api.backend.example), which can't be had here: answers the
// eight endpoints that NetworkApi calls on 127.0.0.1, from the data files in stubs/backend/data.
// A request that lacks a parameter the app always sends, or names an unknown packingNum or address,
// gets status 400 and a message inside the JSON; an unknown path gets HTTP 404. Notes and ad values
// are appended to target/backend/record.log.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Backend {
    private static final Path DATA = Paths.get("stubs/backend/data");
    private static final Path RECORD = Paths.get("target/backend/record.log");

    private final HttpServer server;
    private final int closedPort;

    private Backend() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend on a free port of 127.0.0.1. */
    public static Backend start() throws IOException {
        return new Backend();
    }

    /** The base URL to give the app's "woof.backend" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        try {
            answer = answer(path, query, body, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (IllegalArgumentException e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "no such endpoint: " + path : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, Map<String, String> query, String body, String caller) throws IOException {
        if (path.endsWith("/advertising")) {
            return result(query, "turnBack", "annotate", "adsList", data("advertising.json"),
                    "utilityNum", "apparatusId", "platformType", "acknowledge");
        } else if (path.endsWith("/appConfiguration")) {
            return result(query, "condition", "explanatoryNote", "detail", data("config.json"),
                    "applianceId", "machineKey", "landscape", "makeBetter");
        } else if (path.endsWith("/gaintoken")) {
            JsonObject token = new JsonObject();
            token.addProperty("token", sha256(body));
            return result(fields(body), "ment", "footNote", "dataInfo", token, "applianceId", "hardWareId");
        } else if (path.endsWith("/ipParam/getinformation")) {
            String address = query.getOrDefault("addressIp", "");
            JsonObject info = data("ipinfo.json").getAsJsonObject().getAsJsonObject(address.isEmpty() ? caller : address);
            if (info != null) {
                info.addProperty("addressIp", address.isEmpty() ? caller : address);
            }
            return result(query, "turnBack", "footnote", "information", info, "addressIp", "utilityNum", "polishUp");
        } else if (path.endsWith("/webServer/getInformation")) {
            return result(query, "state", "annotate", "record", connectInfo(query.get("packingNum")),
                    "packingNum", "mobileId", "prepareId", "state", "dealType", "setupTime", "dispenseName", "analyzingType");
        } else if (path.endsWith("/ipAddress/values")) {
            return record("values", query, "backState", "exegesis",
                    "locationIp", "adsKey", "currentMoney", "publicityValues", "hardWareId", "applianceId");
        } else if (path.endsWith("/packing/listview")) {
            JsonArray servers = data("servers.json").getAsJsonArray();
            for (JsonElement server : servers) {
                server.getAsJsonObject().addProperty("second", System.currentTimeMillis());
            }
            return result(query, "returnStatus", "message", "news", servers,
                    "applicationKey", "equipmentNum", "showType", "theory");
        } else if (path.endsWith("/purchasers/note")) {
            return record("note", fields(body), "status", "explanatoryNote", "giblets", "softwareKey", "equipId", "createDate");
        }
        throw new IllegalArgumentException(path);
    }

    /** The OpenVPN config for a listed server: its remote is this backend's port, or a closed one. */
    private JsonObject connectInfo(String packingNum) throws IOException {
        JsonObject known = packingNum == null ? null : data("connect.json").getAsJsonObject().getAsJsonObject(packingNum);
        if (known == null) {
            return null;
        }
        int port = known.get("reachable").getAsBoolean() ? server.getAddress().getPort() : closedPort;
        JsonObject info = new JsonObject();
        info.addProperty("newsInfo", "client\ndev tun\nproto tcp-client\nremote 127.0.0.1 " + port + " tcp-client\n");
        info.addProperty("useTo", known.get("useTo").getAsInt());
        info.addProperty("serverNum", known.get("serverNum").getAsString());
        return info;
    }

    private JsonObject record(String kind, Map<String, String> fields, String statusKey, String messageKey,
                              String... required) throws IOException {
        JsonObject answer = result(fields, statusKey, messageKey, null, null, required);
        if (answer.get(statusKey).getAsInt() == 200) {
            Files.createDirectories(RECORD.getParent());
            Files.writeString(RECORD, kind + " " + new Gson().toJson(fields) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return answer;
    }

    private static JsonObject result(Map<String, String> fields, String statusKey, String messageKey,
                                     String payloadKey, JsonElement payload, String... required) {
        JsonObject answer = new JsonObject();
        for (String name : required) {
            if (!fields.containsKey(name)) {
                return status(answer, statusKey, messageKey, 400, "missing parameter " + name);
            }
        }
        if (payloadKey != null && payload == null) {
            return status(answer, statusKey, messageKey, 400, "unknown " + required[0] + " " + fields.get(required[0]));
        }
        if (payloadKey != null) {
            answer.add(payloadKey, payload);
        }
        return status(answer, statusKey, messageKey, 200, "success");
    }

    private static JsonObject status(JsonObject answer, String statusKey, String messageKey, int status, String message) {
        answer.addProperty(statusKey, status);
        answer.addProperty(messageKey, message);
        return answer;
    }

    private static JsonElement data(String name) throws IOException {
        return JsonParser.parseString(Files.readString(DATA.resolve(name), StandardCharsets.UTF_8));
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        try {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                fields.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        } catch (RuntimeException e) {
            // not a JSON object: no fields
        }
        return fields;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
