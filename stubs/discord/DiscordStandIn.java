// Stand-in for Discord's API, a sign-in service that is not rebuilt here: the two calls the verifier makes,
// answered from local accounts on 127.0.0.1. It answers unpaid: accounts read from a file carry no permissions.
package discord;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class DiscordStandIn {
    private static final Gson gson = new Gson();

    private final Map<String, Account> accounts;
    private final HttpServer server;

    // accounts: access token -> account
    public DiscordStandIn(int port, Map<String, Account> accounts) throws IOException {
        this.accounts = accounts;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/api/users/@me", this::handleRequest);
        this.server.start();
    }

    // Usage: DiscordStandIn <port> <accounts.json>
    public static void main(String[] args) throws IOException {
        Map<String, Account> accounts = parse(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        accounts.values().forEach(account -> account.guilds.forEach(guild -> guild.permissions = 0));
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), accounts);
        System.out.println("Discord stand-in on http://127.0.0.1:" + discord.getPort() + "/api/");
    }

    public static Map<String, Account> parse(String json) {
        return gson.fromJson(json, new TypeToken<Map<String, Account>>() {
        }.getType());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Only a Bearer token can name an account; Discord also accepts Bot tokens, which get 401
        // here.
        Account account = auth == null || !auth.startsWith("Bearer ") ? null : accounts.get(auth.substring(7));
        String path = exchange.getRequestURI().getPath();

        int status = 200;
        Object body;
        if (account == null) {
            status = 401;
            body = Map.of("message", "401: Unauthorized");
        } else if (path.equals("/api/users/@me")) {
            body = account.user;
        } else if (path.equals("/api/users/@me/guilds")) {
            // Sends every guild at once and ignores query parameters, unlike Discord, which pages
            // this list with limit, before and after.
            body = account.guilds;
        } else {
            status = 404;
            body = Map.of("message", "404: Not Found");
        }

        byte[] response = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    public static class Account {
        public User user;
        public List<Guild> guilds;
    }

    public static class User {
        public String id, username, discriminator;
    }

    public static class Guild {
        public String id, name, icon;
        public boolean owner;
        public long permissions;
    }
}
