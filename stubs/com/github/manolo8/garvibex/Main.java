// Stand-in for the bot's Main (the host program, not rebuilt here): the host's part, as the one short example.
package com.github.manolo8.garvibex;

import eu.garvibex.verifier.AuthAPIImpl;

import java.util.jar.JarFile;

public class Main {
    public static final String VERSION = "1.0.0";

    public static void main(String[] args) throws Exception {
        AuthAPIImpl auth = new AuthAPIImpl();
        auth.setupAuth();

        for (String plugin : args) {
            try (JarFile jar = new JarFile(plugin)) {
                System.out.println("checkPluginJarSignature(" + plugin + "): " + auth.checkPluginJarSignature(jar));
            }
        }
        System.out.println("isAuthenticated(): " + auth.isAuthenticated());
        System.out.println("getAuthId(): " + auth.getAuthId());
        System.out.println("requireDonor(): " + auth.requireDonor());
        System.out.println("getAuthId(): " + auth.getAuthId());
        System.exit(0);
    }
}
