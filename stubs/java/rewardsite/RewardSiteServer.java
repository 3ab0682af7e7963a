package rewardsite;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the reward site's web service, which can't be reached here: it serves the app's
 * calls on this machine from the members of a JSON data file (rewardsite-members.json is a sample),
 * kept in memory while it runs. Feedback 1 is success; an unknown login code, account, password
 * or message id answers Feedback 0, or an empty message list.
 */
public class RewardSiteServer {

    private final JsonArray members;

    private final HttpServer http;

    /**
     * The actions called, in order.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public RewardSiteServer(int port, String dataFile) throws IOException {
        members = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonArray();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/WebService/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        RewardSiteServer server = new RewardSiteServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("reward site stand-in on http://localhost:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The member whose field has this value, or null.
     */
    public synchronized JsonObject member(String field, String value) {
        for (JsonElement member : members) {
            if (member.getAsJsonObject().get(field).getAsString().equals(value)) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/WebService/".length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        JsonObject member = action.equals("Login") ? member("Account", String.valueOf(query.get("Account")))
                : member("LoginCode", String.valueOf(query.get("LoginCode")));
        JsonElement reply = answer(action, query, member);
        calls.add(action);
        System.out.println("rewardsite: " + action + " " + query.keySet() + " -> " + reply);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(String action, Map<String, String> query, JsonObject member) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Feedback", 0);
        if (action.equals("Message")) {
            return member == null ? new JsonArray() : member.get("Messages");
        }
        if (member == null) {
            return reply;
        }
        switch (action) {
            case "Login":
                if (member.get("Password").getAsString().equals(query.get("Password"))) {
                    reply.addProperty("Feedback", 1);
                    reply.add("LoginCode", member.get("LoginCode"));
                }
                break;
            case "Profile":
                reply.addProperty("Feedback", 1);
                for (String field : new String[]{"Name", "Level", "Epoint", "Bankpoint", "Token", "Percentage"}) {
                    reply.add(field, member.get(field));
                }
                break;
            case "ReadMessage":
                for (JsonElement message : member.getAsJsonArray("Messages")) {
                    if (message.getAsJsonObject().get("ID").getAsString().equals(query.get("ID"))) {
                        message.getAsJsonObject().addProperty("Status", 1);
                        reply.addProperty("Feedback", 1);
                    }
                }
                break;
            case "SavePushCode":
                member.addProperty("PushCode", query.get("PushCode"));
                reply.addProperty("Feedback", 1);
                break;
        }
        return reply;
    }
}
