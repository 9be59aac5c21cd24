/*
 * Builds jars from the build's compiled classes folder, signs some of them with an RSA key that
 * keytool makes in a temporary folder, and loads AuthAPIImpl from these jars in a separate class
 * loader. The tests check that the verifier refuses a checker or bot not signed by the trusted
 * key, and call checkPluginJarSignature and SignatureChecker.check directly on such jars and on
 * library classes. The key and all jars live in one temporary folder shared by every test.
 */
package eu.garvibex.verifier;

import com.google.gson.Gson;
import eu.garvibex.verifier.a.SignatureChecker;
import io.jsonwebtoken.Jwts;
import net.miginfocom.swing.MigLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

// The checks against the trusted key, with jars of the build's own classes signed by a key that the test makes
class SignatureTest {
    /**
     * Matches class files directly in eu/garvibex/verifier, such as AuthAPIImpl.class and its
     * nested classes, but not the a and b packages, since [^/]+ allows no slash.
     */
    private static final Predicate<String> VERIFIER = name -> name.matches("eu/garvibex/verifier/[^/]+\\.class");

    @TempDir
    static Path dir;
    static Path classes;

    @BeforeAll
    static void keyStore() throws Exception {
        // Points at a classes folder, not a jar, because the tests run from the build's output
        // directories.
        classes = Paths.get(AuthAPIImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The key is valid for 2 days, long enough for the run; a nonzero keytool exit fails the
        // test through run.
        run("keytool", "-genkeypair", "-keystore", dir.resolve("other.p12").toString(), "-storepass", "secret",
                "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-validity", "2");
    }

    @Test
    void refusesACheckerSignedOtherwise() throws Exception {
        // Loaded from the classes folder, the same class builds without error.
        assertNotNull(new AuthAPIImpl());

        // The verifier's own classes are signed with the test key, while everything else,
        // SignatureChecker included, sits unsigned in rest.jar; the constructor then throws.
        Path verifier = jar("verifier.jar", VERIFIER, true), rest = jar("rest.jar", VERIFIER.negate(), false);
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> load(verifier, rest).getConstructor().newInstance());
        assertEquals("Invalid signature checker!", e.getCause().getMessage());
    }

    @Test
    void refusesTheApiOnAnUnsignedBot() throws Exception {
        assertFalse(new AuthAPIImpl().isAuthenticated());

        // With the whole build in one unsigned jar, construction succeeds and the refusal comes
        // only at isAuthenticated.
        Object api = load(jar("bot.jar", name -> true, false)).getConstructor().newInstance();
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> api.getClass().getMethod("isAuthenticated").invoke(api));
        assertEquals("Unsigned bot, plugins refuse to load on unsigned bot versions.", e.getCause().getMessage());
    }

    @Test
    void checksPluginJarSignatures() throws Exception {
        Path unsigned = jar("plugin.jar", VERIFIER, false), signed = jar("signed.jar", VERIFIER, true);
        Path altered = dir.resolve("altered.jar");
        // Copies the signed jar entry by entry, signature files included, so the copy still counts
        // as signed.
        try (ZipFile in = new ZipFile(signed.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(altered))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.getInputStream(entry).readAllBytes());
                // One extra zero byte makes AuthAPIImpl.class no longer match its signed digest,
                // so reading it throws a SecurityException, which the checker turns into FALSE.
                if (entry.getName().endsWith("AuthAPIImpl.class")) out.write(0);
            }
        }

        AuthAPIImpl api = new AuthAPIImpl();
        try (JarFile plain = new JarFile(unsigned.toFile()); JarFile foreign = new JarFile(signed.toFile()); JarFile broken = new JarFile(altered.toFile())) {
            // Unsigned gives null, signed with a foreign key gives FALSE, and altered after
            // signing gives FALSE.
            assertNull(api.checkPluginJarSignature(plain));
            assertEquals(Boolean.FALSE, api.checkPluginJarSignature(foreign));
            assertEquals(Boolean.FALSE, api.checkPluginJarSignature(broken));
        }
    }

    @Test
    void checksTheJarThatHoldsAClass() {
        // Gson's jar carries no signature here: strict turns that into FALSE, non-strict leaves
        // null.
        assertEquals(Boolean.FALSE, SignatureChecker.check(Gson.class, true));
        assertNull(SignatureChecker.check(Gson.class, false));
        // A class loaded from a directory gives null even in strict mode, because the directory
        // check comes first.
        assertNull(SignatureChecker.check(AuthAPIImpl.class, true));
    }

    // The build's classes whose names pass the filter, signed by the test's key when asked
    private static Path jar(String name, Predicate<String> include, boolean signed) throws Exception {
        Path jar = dir.resolve(name);
        try (Stream<Path> files = Files.walk(classes); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Backslashes from Windows paths become the forward slashes that zip entry names
                // use.
                String entry = classes.relativize(file).toString().replace('\\', '/');
                if (!include.test(entry)) continue;
                out.putNextEntry(new ZipEntry(entry));
                Files.copy(file, out);
            }
        }
        if (signed) run("jarsigner", "-keystore", dir.resolve("other.p12").toString(), "-storepass", "secret", jar.toString(), "other");
        return jar;
    }

    // The jars with the libraries the verifier needs, apart from the build's classes folder
    private static Class<?> load(Path... jars) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) urls.add(jar.toUri().toURL());
        // The platform class loader below does not see the test's class path, so the libraries the
        // verifier uses are added by the jars of these three classes.
        for (Class<?> type : new Class<?>[]{Gson.class, Jwts.class, MigLayout.class})
            urls.add(type.getProtectionDomain().getCodeSource().getLocation());
        // With the platform loader as parent, AuthAPIImpl is defined from the given jars and not
        // from the classes folder.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())
                .loadClass(AuthAPIImpl.class.getName());
    }

    private static void run(String... command) throws Exception {
        // The tool's output is discarded; only an exit code of 0 is checked.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }
}
