/*
 * Links the running bot to a Discord account and answers plugin questions about authentication,
 * donor status, the account id and plugin jar signatures. setupAuth first tries a signed JWT from
 * a local "token" file. Failing that, and after an hour has passed since the first run,
 * authenticate reuses a stored OAuth token or starts a loopback HTTP server on one of five ports,
 * opens the browser and blocks on a modal dialog. Browser requests reach handleRequest, which
 * stores the returned token and calls fetchProfile to load the user and their guilds. fetchProfile
 * then hides the dialog so authenticate can return. Profile fields are volatile because the Swing
 * thread, the server thread and plugin callers all read and write them.
 */
package eu.garvibex.verifier;

import com.github.manolo8.garvibex.Main;
import com.github.manolo8.garvibex.gui.MainGui;
import com.github.manolo8.garvibex.gui.utils.Popups;
import com.github.manolo8.garvibex.utils.AuthAPI;
import com.github.manolo8.garvibex.utils.I18n;
import com.github.manolo8.garvibex.utils.SystemUtils;
import com.github.manolo8.garvibex.utils.Time;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.garvibex.verifier.a.SignatureChecker;
import eu.garvibex.verifier.a.TrustedKey;
import eu.garvibex.verifier.b.RemoteData;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Every public query except checkPluginJarSignature first runs the same cached signature check,
 * and throws SecurityException once the bot is found unsigned.
 */
@SuppressWarnings("unused")
public class AuthAPIImpl implements AuthAPI {
    /**
     * The version is part of the key, so ticking "don't show again" only silences the prompt for
     * this version; a new version shows it again.
     */
    private static final String IGNORE_KEY = "DBOT_IGNORE_" + Main.VERSION;
    /**
     * Per-user preference node holding the ignore flag, the first-run time and the stored OAuth
     * token.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(AuthAPIImpl.class);
    private static final Gson gson = new Gson();
    private static final String version = Main.VERSION.toString();

    /**
     * One instance shared by all AuthAPIImpl objects.
     */
    private static final Blacklist BLACKLIST = new Blacklist();

    /**
     * Kept across authenticate calls so startServer can stop the previous server before binding
     * again.
     */
    private HttpServer server;
    /**
     * Stays -1 when no port in the tried range could be bound.
     */
    private int port;
    /**
     * state is the random value sent with the authorization URL and compared on callback; token is
     * the bearer token used by fetch.
     */
    private String state, token;

    /**
     * isDonor polls this dialog's visibility, and fetchProfile waits for it to appear before
     * hiding it.
     */
    private JDialog dialog;

    /**
     * Only fetchProfile sets this, so it stays null when the user came from the JWT file.
     */
    private String userLabel = null;
    /**
     * Null until the first public query runs the signature check; afterwards it caches the result.
     */
    private volatile Boolean unsignedCache;
    private volatile User user;
    private volatile List<Guild> guilds;
    private volatile boolean authenticated, blacklisted, donor, dev;

    public AuthAPIImpl() {
        // Construction fails unless SignatureChecker and this class report the same signers.
        if (!Arrays.equals(SignatureChecker.class.getSigners(), this.getClass().getSigners()))
            throw new SecurityException("Invalid signature checker!");
    }

    /**
     * Called once at startup; shows the Discord prompt and returns for JWT users and for hosts
     * outside 192.168, and otherwise may start browser authentication.
     */
    public void setupAuth() {
        try {
            // Relative path, resolved against the process working directory.
            Path tokenFile = Paths.get("token");
            boolean userDetected;
            // The assignment records whether the file existed; it is read below only when parsing
            // succeeded or there was no file.
            if (userDetected = Files.exists(tokenFile)) {
                // The trusted key bytes are decoded as an X.509 SubjectPublicKeyInfo RSA public
                // key.
                PublicKey publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(TrustedKey.encoded()));

                // parseClaimsJws verifies the signature against that key and throws on a bad or
                // expired token; the catch then sends control to the first-run check.
                Claims claims = Jwts.parserBuilder()
                        .setSigningKey(publicKey)
                        .build()
                        .parseClaimsJws(new String(Files.readAllBytes(tokenFile)))
                        .getBody();

                //construct user
                user = new User();
                user.id = claims.get("snowflake", String.class);
                user.username = claims.get("username", String.class);
                user.discriminator = claims.get("discriminator", String.class);

                donor = claims.get("donor", Boolean.class);
                authenticated = true;

                // A missing or null dev claim counts as false.
                dev = Boolean.TRUE.equals(claims.get("dev", Boolean.class));
            }

            // Only users without a token on a 192.168 network go on to the first-run check
            if (userDetected || !Inet4Address.getLocalHost().getHostAddress().startsWith("192.168")) {
                // Skipped once the user ticked the checkbox for this version.
                if (!prefs.getBoolean(IGNORE_KEY, false)) {
                    JPanel propertiesPanel = new JPanel(new MigLayout("ins 0, wrap 1", ""));
                    propertiesPanel.add(new JLabel(I18n.getOrDefault("verifier.discord_warn.content.1", "This bot is free, if you paid for it or watched ads, you were scammed!")));
                    propertiesPanel.add(new JLabel(I18n.getOrDefault("verifier.discord_warn.content.2", "Make sure you are in the official discord server to get latest updates for free.")));
                    final JCheckBox checkBox = new JCheckBox(I18n.getOrDefault("verifier.discord_warn.checkbox.dont_show", "Don't show this message again"));
                    propertiesPanel.add(checkBox);

                    final JButton discord = new JButton(I18n.getOrDefault("verifier.discord_warn.button.join_discord", "Join discord"));
                    discord.addActionListener(e -> {
                        SystemUtils.openUrl("https://discord.gg/EXAMPLE1");
                        // The flag is saved only if the box is ticked when a button is pressed;
                        // closing the window another way saves nothing.
                        if (checkBox.isSelected()) prefs.putBoolean(IGNORE_KEY, true);
                        // With a null parent the option dialog is owned by this shared root frame,
                        // so disposing the frame closes it.
                        JOptionPane.getRootFrame().dispose();
                    });

                    final JButton ignore = new JButton(I18n.getOrDefault("verifier.discord_warn.button.ignore", "Ignore"));
                    ignore.addActionListener(e -> {
                        if (checkBox.isSelected()) prefs.putBoolean(IGNORE_KEY, true);
                        JOptionPane.getRootFrame().dispose();
                    });

                    // The custom buttons replace the standard ones, so the OK_CANCEL type does not
                    // decide what is shown. The call blocks until the dialog closes, and the
                    // discord button has the initial focus.
                    JOptionPane.showOptionDialog(null, propertiesPanel, I18n.getOrDefault("verifier.discord_warn.title", "Join the official discord!"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[]{discord, ignore}, discord);
                }
                // Callers reaching here never authenticate during setup; isDonor can still start
                // authentication later.
                return;
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable or rejected token file or a failed host lookup,
            // skips the network check and falls through to the first-run timer.
            e.printStackTrace();
        }

        // The first call stores the current time; later runs read the stored value, so the timer
        // counts from the very first run.
        long firstRun = prefs.getLong("DBOT_FIRST_RUN", System.currentTimeMillis());
        prefs.putLong("DBOT_FIRST_RUN", firstRun);

        // 3600000 ms is one hour. A start 30 minutes after the first run gives 1800000 < 3600000
        // and returns without authenticating.
        if (System.currentTimeMillis() - firstRun < 3600000L) return;

        authenticate();
    }

    @Override
    public boolean isAuthenticated() {
        // Unsigned bot versions should not be able to access this API
        if (unsignedCache == null) {
            // Only a Boolean.FALSE result marks the bot unsigned; null or TRUE lets calls through.
            unsignedCache = Boolean.FALSE.equals(SignatureChecker.check(AuthAPI.class, true));
        }
        if (unsignedCache) {
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");
        }

        return authenticated;
    }

    /**
     * Unlike isAuthenticated, this can block the caller: it waits out a visible auth dialog, then
     * runs the browser flow if not yet authenticated, which exits the process on failure.
     */
    @Override
    public boolean isDonor() {
        if (unsignedCache == null) {
            unsignedCache = Boolean.FALSE.equals(SignatureChecker.check(AuthAPI.class, true));
        }
        if (unsignedCache) {
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");
        }

        // Polls every 100 ms so a caller does not read donor while another authentication is still
        // in progress.
        while (dialog != null && dialog.isVisible()) {
            Time.sleep(100);
        }

        if (!authenticated) {
            this.authenticate();
        }

        return donor;
    }

    /**
     * Donors get true at once. Others see a popup that can open Discord, switch account or close,
     * and donor status is then checked again.
     */
    public boolean requireDonor() {
        if (unsignedCache == null) {
            unsignedCache = Boolean.FALSE.equals(SignatureChecker.check(AuthAPI.class, true));
        }
        if (unsignedCache) {
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");
        }

        if (this.isDonor()) return true;

        final JButton discord = new JButton("Join discord / donate");
        discord.addActionListener(e -> {
            SystemUtils.openUrl("https://discord.gg/EXAMPLE2");
            // The window is hidden rather than disposed.
            SwingUtilities.getWindowAncestor(discord).setVisible(false);
        });
        final JButton signOut = new JButton("Switch account");
        signOut.addActionListener(e -> {
            // Removing the stored token makes authenticate start a fresh authorization. The
            // profile fields are cleared first because authenticate returns early while
            // authenticated is true.
            prefs.remove("DBOT_AUTH_TOKEN");

            authenticated = false;
            user = null;
            guilds = null;
            // Runs on the Swing event thread, so the modal auth dialog nests inside this button
            // handler.
            this.authenticate();

            SwingUtilities.getWindowAncestor(signOut).setVisible(false);
        });
        final JButton close = new JButton("Close");
        close.addActionListener(e -> SwingUtilities.getWindowAncestor(close).setVisible(false));

        Popups.showMessageSync("Only donors can use this feature",
                new JOptionPane("You're authenticated as " + userLabel + ", who isn't a donor.\n" +
                        "The feature you're trying to use is only available to donors.",
                        JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                        new Object[]{discord, signOut, close}, discord));

        // Checked again so a successful account switch is reflected in the result.
        return this.isDonor();
    }

    @Override
    public String getAuthId() {
        // Unsigned bot versions should not be able to access this API
        if (unsignedCache == null) {
            unsignedCache = Boolean.FALSE.equals(SignatureChecker.check(AuthAPI.class, true));
        }
        if (unsignedCache) {
            throw new SecurityException("Unsigned bot, plugins refuse to load on unsigned bot versions.");
        }

        if (user == null) return null;
        return "discord-" + user.id + "-" + user.username + "#" + user.discriminator;
    }

    @Override
    public Boolean checkPluginJarSignature(JarFile jar) {
        Boolean res = SignatureChecker.check(jar);
        if (!this.dev) return res;

        return res == null || res;
    }

    /**
     * First retries the stored token. If that fails it starts the local server, opens the browser
     * and blocks on a modal dialog that fetchProfile hides once authentication succeeds.
     */
    private void authenticate() {
        this.token = prefs.get("DBOT_AUTH_TOKEN", null);
        try {
            // Errors are ignored here; fetchProfile has already nulled a rejected token, so the
            // code below opens the authorization URL instead of the local page.
            fetchProfile();
        } catch (Exception ignored) {}

        if (authenticated) return;

        this.startServer();

        final JOptionPane pane;
        if (port == -1) {
            pane = new JOptionPane(I18n.getOrDefault("verifier.authenticate.error", "The bot failed to start. Try restarting your pc."),
                    JOptionPane.ERROR_MESSAGE);
        } else {
            // The empty options array gives the dialog no buttons, so it closes only when
            // fetchProfile hides it or the user closes the window.
            pane = new JOptionPane(I18n.getOrDefault("verifier.authenticate.content",
                    "Follow the instructions in your browser, don't close this window.\n" +
                            "Authentication is local and will not send any data to any server.\n" +
                            "If the page doesn't load in your browser, try using chrome or disabling antivirus."),
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                    new Object[]{});

        }

        // Without a token the browser goes to Discord's authorization page, which also sets a
        // fresh state. With a token, the local page retries the profile and redirects to
        // authorization if that fails.
        SystemUtils.openUrl(token == null ? buildAuthUrl() : "http://127.0.0.1:" + port + "/?a=showServers");

        this.dialog = pane.createDialog(I18n.getOrDefault("verifier.authenticate.title", "Discord auth"));
        this.dialog.setIconImage(MainGui.ICON);
        this.dialog.setAlwaysOnTop(true);
        // The dialog is modal, so this blocks until it is hidden or closed.
        this.dialog.setVisible(true);

        // Closing the dialog without authenticating ends the whole process.
        if (!authenticated) System.exit(0);
    }

    /**
     * Does nothing without a token. It loads the user, then the guilds. Membership in a
     * blacklisted guild stops it before authenticated is set, and any failure clears the token and
     * rethrows.
     */
    private void fetchProfile() {
        if (token == null) return;
        try {
            user = fetch("users/@me", User.class);
            // For username "bob" and discriminator "0001" the label is "@bob#0001".
            userLabel = "@" + user.username + "#" + user.discriminator;

            guilds = fetch("users/@me/guilds", new TypeToken<List<Guild>>() {
            }.getType());

            // When blacklisted, authenticated is left unchanged and the dialog stays up; the local
            // page shows the blacklist notice.
            if (blacklisted = guilds.stream().anyMatch(guild -> BLACKLIST.isBlacklisted(guild.id))) return;
            authenticated = true;

            // Donor only if the user is in the guild with this id and that guild's permissions
            // have bit 0x4000000 set, e.g. 0x4000400 gives true; no matching guild gives false.
            donor = guilds.stream().filter(g -> g.id.equals("523159099870019584"))
                    .findFirst().map(g -> (g.permissions & 0x4000000L) == 0x4000000L)
                    .orElse(false);

            // A non-null server means the browser flow is running. The callback can arrive before
            // the dialog is shown, and hiding it too early would leave the later setVisible(true)
            // blocking.
            if (server != null) {
                while (dialog == null || !dialog.isVisible()) Time.sleep(100);
                dialog.setVisible(false);
            }
        } catch (Exception e) {
            // Clearing the token sends later attempts back to the authorization URL.
            token = null;
            throw e;
        }
    }

    /**
     * Each call replaces state, so only a callback from the most recently built URL is accepted.
     * The token response type returns the token in the URL fragment, which handleRequest's script
     * turns into a query.
     */
    private String buildAuthUrl() {
        state = UUID.randomUUID().toString();
        String query = "client_id=YOUR_CLIENT_ID&redirect_uri=http://127.0.0.1:" + port +
                "/&response_type=token&scope=identify+guilds&state=" + state;
        try {
            return new URI("https", "discordapp.com", "/api/oauth2/authorize", query, null).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries ports 55230 to 55234 in order. Any previous server is stopped with a short pause
     * before each attempt, and port stays -1 if all five fail.
     */
    private void startServer() {
        port = -1;
        for (int i = 55230; i < 55235; i++) {
            try {
                if (server != null) {
                    server.stop(0);
                    Thread.sleep(100);
                }

                server = HttpServer.create(new InetSocketAddress("127.0.0.1", i), 0);
                server.createContext("/", this::handleRequest);
                server.start();

                port = i;
                return;
            } catch (Exception e) {
                System.err.println("Error binding port " + i + ", will try next port");
                e.printStackTrace();
            }
        }
    }

    private void handleRequest(HttpExchange exchange) {
        try {
            if (exchange.getRequestURI().getQuery() == null) {
                // Browsers do not send the fragment to the server, so this script reloads with
                // "/#" turned into "/?", e.g. /#access_token=x&state=y becomes
                // /?access_token=x&state=y. Otherwise it appends a=showServers.
                respond("<script>window.location = " +
                        "window.location.toString().includes('/#') ? " +
                        "window.location.toString().replace('/#', '/?') : " +
                        "window.location.toString() + '?a=showServers'</script>", exchange);
                return;
            }

            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = new HashMap<>();

            // Values are split on the first "=" and kept without URL decoding.
            for (String param : query.split("&")) {
                String[] kv = param.split("=", 2);
                params.put(kv[0], kv[1]);
            }

            // The Discord callback carries no "a" parameter, so it defaults to auth.
            String action = params.getOrDefault("a", "auth");

            if (action.equals("auth")) {
                String token = params.get("access_token");
                // The returned state must equal the one from the last buildAuthUrl call.
                if (!params.get("state").equals(this.state) || token == null) {
                    respond("Invalid authentication, try restarting", exchange);
                    return;
                }

                this.token = token;
                // Persisted so later runs can skip the browser step.
                prefs.put("DBOT_AUTH_TOKEN", this.token);
                // A failure here skips the redirect; the catch closes the exchange without a
                // response.
                this.fetchProfile();

                redirect("?a=showServers", exchange);
            } else if (action.equals("showServers")) {
                if (this.token == null) {
                    redirect(this.buildAuthUrl(), exchange);
                    return;
                } else if (user == null || guilds == null || blacklisted) {
                    try {
                        fetchProfile();
                    } catch (Exception e) {
                        redirect(this.buildAuthUrl(), exchange);
                        return;
                    }
                }

                String html;
                if (guilds.isEmpty()) {
                    html = I18n.getOrDefault("verifier.panel.authenticated.no_server",
                            "You have been authenticated as {0}<br>You don't seem to be on any server.", escapeHtml(userLabel));
                } else {
                    html = I18n.getOrDefault("verifier.panel.authenticated.server",
                            "You have been authenticated as {0}, member of:<br><ul>{1}</ul>",
                            escapeHtml(userLabel), guilds.stream()
                                    .map(g -> "<li class='" + (g.id.equals("523159099870019584") ? "official" : BLACKLIST.isBlacklisted(g.id) ? "blacklist" : "") + "'>" +
                                            "<img src='" + g.getIconUrl() + "'>" + escapeHtml(g.name) + (g.owner ? "<span class='owner'/>" : "") + "</li>")
                                    .collect(Collectors.joining()));
                }

                if (guilds.stream().noneMatch(g -> g.id.equals("523159099870019584"))) {
                    html += I18n.getOrDefault("verifier.panel.authenticated.join_official",
                            "You should <a href='{0}'>join the official server</a> to get updates!<br>",
                            "https://discord.gg/EXAMPLE1");
                }

                if (blacklisted) {
                    html += I18n.getOrDefault("verifier.panel.authenticated.blacklisted",
                            "You are a member of blacklisted servers who are redistributing my work without my consent.<br>" +
                                    "You must <strong>leave blacklisted servers</strong> before using the bot. <a href=''>Click to update after you've left.</a><br>");
                }

                respond(html, exchange);

                // The server is kept alive while blacklisted so reloads can re-check membership;
                // otherwise stop waits up to 10 seconds for open exchanges.
                if (!blacklisted) server.stop(10);
            }
        } catch (Exception e) {
            // The exchange is closed without sending a response.
            e.printStackTrace();
            exchange.close();
        }
    }

    private static String escapeHtml(String text) {
        if (text == null) return null;
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; "a<b" becomes "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void respond(String html, HttpExchange exchange) throws IOException {
        // The length must be the UTF-8 byte count, not the character count, since it is sent as
        // the content length.
        byte[] response = PAGE_TEMPLATE.replace("$body", html).getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().put("Content-Type", Collections.singletonList("text/html; charset=utf-8"));

        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
        exchange.getResponseBody().close();
    }

    private static void redirect(String location, HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().put("Location", Collections.singletonList(location));

        // -1 tells HttpServer there is no response body.
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * The "discord.api" system property can replace the base URL, which must end with "/" because
     * the path is appended directly. Any failure, checked ones included, is rethrown unchanged
     * through sneakyThrow.
     */
    private <T> T fetch(String url, Type type) {
        try {
            URLConnection connection = new URL(System.getProperty("discord.api", "https://discordapp.com/api/") + url)
                    .openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("User-Agent", "GarviBex (https://discord.gg/EXAMPLE1, " + version + ")");

            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, type);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gson fills these fields by name from the API's JSON.
     */
    private static class User {
        String id;
        String username, discriminator;
    }

    private static class Guild {
        String id, name, icon;
        boolean owner;
        long permissions;

        /**
         * Without an icon hash an inline data URI is returned, so the img tag still has a source.
         */
        private String getIconUrl() {
            if (icon != null)
                return "https://cdn.discordapp.com/icons/" + id + "/" + icon + ".png?size=32";
            else
                return "data:image/gif;base64,R0lGODlhAQABAAD/ACwAAAAAAQABAAACADs=";
        }
    }

    /**
     * Passes a URL and a fixed id set supplier to RemoteData; isBlacklisted checks membership in
     * whatever get() returns, and test delegates to it.
     */
    static final class Blacklist extends RemoteData<Set<String>> implements Predicate<String> {
        private Blacklist() {
            super("https://gist.githubusercontent.com/example-user/00000000000000000000000000000000/raw/blacklist.json", () -> {
                return new HashSet<>(Arrays.asList("553246449178247188", "586100055325409281",
                        "495778176979697684", "597014602966106138", "612748682693050397",
                        "672948324663427072"));
            });
        }

        public final boolean isBlacklisted(String guildId) {
            return this.get().contains(guildId);
        }


        public final boolean test(String guildId) {
            return isBlacklisted(guildId);
        }
    }

    private static final String PAGE_TEMPLATE;

    static {
        // Built at class initialization with the /style.css resource inlined; respond replaces the
        // $body placeholder. A missing resource makes the stream null and initialization fails.
        PAGE_TEMPLATE =
                "<html lang=\"en\">\n" +
                        "    <head>\n" +
                        "        <title>GarviBex panel</title>\n" +
                        "        <style>\n" +
                        new BufferedReader(new InputStreamReader(AuthAPIImpl.class.getResourceAsStream("/style.css"), StandardCharsets.UTF_8))
                                .lines().collect(Collectors.joining(System.lineSeparator())) +
                        "        </style>\n" +
                        "    </head>\n" +
                        "    <body>\n" +
                        "    <div>\n" +
                        "        $body\n" +
                        "    </div>\n" +
                        "    </body>\n" +
                        "</html>";
    }
}
