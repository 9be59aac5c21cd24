// Stand-in for the bot's AuthAPI (the host program, not rebuilt here): the members the verifier implements.
package com.github.manolo8.garvibex.utils;

import java.util.jar.JarFile;

public interface AuthAPI {
    boolean isAuthenticated();

    boolean isDonor();

    String getAuthId();

    Boolean checkPluginJarSignature(JarFile jar);
}
