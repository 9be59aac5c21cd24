// Stand-in for the bot's MainGui (the host program, not rebuilt here): a blank placeholder icon.
package com.github.manolo8.garvibex.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class MainGui {
    public static final Image ICON = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
}
