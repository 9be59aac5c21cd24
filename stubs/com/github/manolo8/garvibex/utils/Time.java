// Stand-in for the bot's Time (the host program, not rebuilt here).
package com.github.manolo8.garvibex.utils;

public class Time {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
