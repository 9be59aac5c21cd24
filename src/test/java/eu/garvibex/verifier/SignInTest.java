package eu.garvibex.verifier;

import com.github.manolo8.garvibex.Main;
import discord.DiscordStandIn;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.net.Inet4Address;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

// The sign-in as the host joins it, against the Discord stand-in, with the dialogs on a display (Xvfb)
class SignInTest {
    /**
     * The node for the verifier package; the tests steer sign-in through its DBOT_ keys: the
     * stored access token, the first-run time and the notice flag.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(AuthAPIImpl.class);
    /**
     * The notice flag is keyed per host version, so silencing it for one version does not carry to
     * another.
     */
    private static final String IGNORE_KEY = "DBOT_IGNORE_" + Main.VERSION;
    private static final Path TOKEN = Paths.get("token");
    private static Map<String, DiscordStandIn.Account> accounts;

    @BeforeAll
    static void discord() throws Exception {
        // The donor permission in the official server is given here, by the test's own call
        accounts = DiscordStandIn.parse("{" +
                "plain: {user: {id: '1', username: 'plain', discriminator: '0001'}, guilds: [" +
                "{id: '523159099870019584', name: 'Official', permissions: 0}, {id: '2', name: '<b>Mine</b>', owner: true}]}," +
                "donor: {user: {id: '3', username: 'donor', discriminator: '0003'}, guilds: [" +
                "{id: '523159099870019584', name: 'Official', permissions: 67108864}]}," +
                "banned: {user: {id: '4', username: 'banned', discriminator: '0004'}, guilds: [" +
                "{id: '553246449178247188', name: 'Blacklisted'}]}}");
        // Port 0 lets the system pick a free port, which getPort reads back before the URL is
        // built.
        System.setProperty("discord.api", "http://127.0.0.1:" + new DiscordStandIn(0, accounts).getPort() + "/api/");
    }

    @BeforeEach
    void noNotice() throws Exception {
        // With this flag true, setupAuth does not open the join notice; only noticeCanBeSilenced
        // removes it.
        prefs.putBoolean(IGNORE_KEY, true);
        prefs.putLong("DBOT_FIRST_RUN", System.currentTimeMillis());
        // The token file is read from the working directory.
        Files.deleteIfExists(TOKEN);
    }

    @Test
    void setupRefusesForeignTokensAndSignsInAfterTheFirstHour() throws Exception {
        // Carries the claims of a genuine token, donor included, but is signed by a freshly made
        // RSA key, so only its signature can tell it apart.
        String foreign = Jwts.builder().claim("snowflake", "1").claim("username", "plain").claim("discriminator", "0001")
                .claim("donor", true).signWith(Keys.keyPairFor(SignatureAlgorithm.RS256).getPrivate()).compact();
        prefs.put("DBOT_AUTH_TOKEN", "plain");
        Files.write(TOKEN, foreign.getBytes());
        AuthAPIImpl api = new AuthAPIImpl();
        api.setupAuth();
        assertFalse(api.isAuthenticated());
        // The foreign token blocks sign-in even though a valid access token is stored.
        assertNull(api.getAuthId());

        // Moving the first run back one hour (3600000 ms) is the only change from the refused case
        // above.
        prefs.putLong("DBOT_FIRST_RUN", System.currentTimeMillis() - 3600000L);
        api = new AuthAPIImpl();
        api.setupAuth();
        // The id is discord-<id>-<username>#<discriminator>, here 1, plain and 0001.
        assertEquals("discord-1-plain#0001", api.getAuthId());
    }

    @Test
    void noticeCanBeSilenced() throws Exception {
        assumeFalse(Inet4Address.getLocalHost().getHostAddress().startsWith("192.168"));
        prefs.remove(IGNORE_KEY);
        // setupAuth blocks while the notice is open, so it runs on another thread, and the test
        // waits for it only after the clicks, for at most 10 s.
        CompletableFuture<Void> setup = CompletableFuture.runAsync(new AuthAPIImpl()::setupAuth);

        Window notice = window("Join the official discord!");
        click(notice, "Don't show this message again");
        click(notice, "Ignore");
        setup.get(10, TimeUnit.SECONDS);
        assertTrue(prefs.getBoolean(IGNORE_KEY, false));
    }

    @Test
    void signsInThroughTheCallbackServer() throws Exception {
        // With no stored token, isDonor opens the Discord auth dialog and blocks until sign-in, so
        // it runs on another thread.
        prefs.remove("DBOT_AUTH_TOKEN");
        AuthAPIImpl api = new AuthAPIImpl();
        assertNull(api.getAuthId());
        CompletableFuture<Boolean> donor = CompletableFuture.supplyAsync(api::isDonor);
        window("Discord auth");

        int port = callbackPort();
        // HttpClient does not follow redirects by default, so the Location header of the authorize
        // redirect can be read. Taking the text after "state=" assumes state is the URL's last
        // parameter.
        String authorize = get(port, "/?a=showServers").headers().firstValue("Location").orElseThrow();
        String state = authorize.substring(authorize.indexOf("state=") + 6);
        // A wrong state gives the error page; only the state from this redirect is accepted, and
        // it sends the browser back to ?a=showServers.
        assertTrue(get(port, "/?access_token=plain&state=wrong").body().contains("Invalid authentication, try restarting"));
        assertEquals("?a=showServers", get(port, "/?access_token=plain&state=" + state).headers().firstValue("Location").orElseThrow());

        String page = get(port, "/?a=showServers").body();
        assertTrue(page.contains("authenticated as @plain#0001"));
        assertTrue(page.contains("<li class='official'>"));
        assertTrue(page.contains("&lt;b&gt;Mine&lt;/b&gt;<span class='owner'/>"));
        // plain has permissions 0 in the official server, so isDonor returns false once sign-in
        // completes.
        assertFalse(donor.get(10, TimeUnit.SECONDS));
        assertEquals("discord-1-plain#0001", api.getAuthId());

        // The stored token signs in again without a dialog
        assertEquals("plain", prefs.get("DBOT_AUTH_TOKEN", null));
        AuthAPIImpl again = new AuthAPIImpl();
        // Fails if a dialog opens and blocks this call for longer than 10 s.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), again::isDonor));
        assertEquals("discord-1-plain#0001", again.getAuthId());
    }

    @Test
    void donorIsTheOfficialServersPermission() {
        prefs.put("DBOT_AUTH_TOKEN", "donor");
        AuthAPIImpl api = new AuthAPIImpl();
        // No dialog opens here; donor's official-server permissions set in discord() make both
        // calls true.
        assertTrue(api.isDonor());
        assertTrue(api.requireDonor());
    }

    @Test
    void blacklistedMembersMustLeaveFirst() throws Exception {
        prefs.put("DBOT_AUTH_TOKEN", "banned");
        AuthAPIImpl api = new AuthAPIImpl();
        CompletableFuture<Boolean> donor = CompletableFuture.supplyAsync(api::isDonor);
        window("Discord auth");
        // While the account is in a blacklisted server, sign-in stays open and isDonor stays
        // blocked.
        assertFalse(api.isAuthenticated());

        int port = callbackPort();
        String page = get(port, "/?a=showServers").body();
        assertTrue(page.contains("<li class='blacklist'>"));
        assertTrue(page.contains("You must <strong>leave blacklisted servers</strong> before using the bot."));

        // Emptying the guilds while the dialog is open lets the next page load finish sign-in;
        // with no official server, isDonor then returns false.
        accounts.get("banned").guilds.clear();
        assertTrue(get(port, "/?a=showServers").body().contains("You don't seem to be on any server."));
        assertFalse(donor.get(10, TimeUnit.SECONDS));
        assertTrue(api.isAuthenticated());
    }

    @Test
    void requireDonorTellsNonDonorsSo() throws Exception {
        prefs.put("DBOT_AUTH_TOKEN", "plain");
        // For a non-donor, requireDonor shows a dialog and returns false only after it is closed.
        CompletableFuture<Boolean> allowed = CompletableFuture.supplyAsync(new AuthAPIImpl()::requireDonor);
        click(window("Only donors can use this feature"), "Close");
        assertFalse(allowed.get(10, TimeUnit.SECONDS));
    }

    /**
     * Polls 100 times, 100 ms apart (about 10 s), for a showing Dialog whose title matches
     * exactly.
     */
    private static Window window(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof Dialog && title.equals(((Dialog) window).getTitle())) return window;
            }
        }
        throw new AssertionError("No window " + title);
    }

    private static void click(Container container, String text) throws Exception {
        AbstractButton button = button(container, text);
        assertNotNull(button, text);
        // The click runs on the event dispatch thread, and the test waits until it has run.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * A depth-first search that returns the first matching button in component order, or null.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) return (AbstractButton) component;
            AbstractButton found = component instanceof Container ? button((Container) component, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    // The port that the verifier's callback server took, of 55230-55234
    private static int callbackPort() {
        // Probes ports 55230 to 55234 in order; any error, such as a refused connection, moves on
        // to the next port.
        for (int port = 55230; port < 55235; port++) {
            try {
                get(port, "/");
                return port;
            } catch (Exception ignored) {
            }
        }
        throw new AssertionError("No callback server");
    }

    private static HttpResponse<String> get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString()).get(10, TimeUnit.SECONDS);
    }
}
