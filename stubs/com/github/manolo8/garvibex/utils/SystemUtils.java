// Stand-in for the bot's SystemUtils (the host program, not rebuilt here): no browser, the URL is printed to open by hand.
package com.github.manolo8.garvibex.utils;

public class SystemUtils {
    public static void openUrl(String url) {
        System.out.println("Open in your browser: " + url);
    }
}
