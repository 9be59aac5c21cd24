// Stand-in for the bot's I18n (the host program, not rebuilt here): no translations, the fallback text with {i} as args[i].
package com.github.manolo8.garvibex.utils;

public class I18n {
    public static String getOrDefault(String key, String fallback, Object... args) {
        for (int i = 0; i < args.length; i++) {
            fallback = fallback.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return fallback;
    }
}
