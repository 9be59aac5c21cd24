package eu.garvibex.verifier.a;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// The signature checker: whether a jar is signed by the trusted key
public class SignatureChecker {

    // null when the class was not loaded from a jar; strict makes an unsigned jar FALSE
    public static Boolean check(Class<?> type, boolean strict) {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        if (source == null) return null;
        try {
            File file = new File(source.getLocation().toURI());
            if (file.isDirectory()) return null;

            Boolean res;
            try (JarFile jar = new JarFile(file)) {
                res = check(jar);
            }
            return res == null && strict ? Boolean.FALSE : res;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    // null when nothing is signed, TRUE when every entry is signed by the trusted key, FALSE otherwise
    public static Boolean check(JarFile jar) {
        try {
            byte[] key = TrustedKey.encoded();
            boolean signed = false, trusted = true;
            byte[] buffer = new byte[8192];

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Read to the end, so that the JDK verifies the entry against its signature
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) ;
                }
                if (entry.isDirectory() || isSignatureFile(entry.getName())) continue;

                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null) {
                    trusted = false;
                    continue;
                }
                signed = true;
                trusted &= Arrays.stream(signers)
                        .flatMap(signer -> signer.getSignerCertPath().getCertificates().stream())
                        .map(Certificate::getPublicKey)
                        .map(PublicKey::getEncoded)
                        .anyMatch(encoded -> Arrays.equals(encoded, key));
            }

            if (!signed) return null;
            return trusted;
        } catch (Exception e) {
            // SecurityException: an entry was altered after signing
            return Boolean.FALSE;
        }
    }

    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase();
        return upper.startsWith("META-INF/") && (upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF")
                || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC"));
    }
}
