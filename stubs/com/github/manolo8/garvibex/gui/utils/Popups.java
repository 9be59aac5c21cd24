// Stand-in for the bot's Popups (the host program, not rebuilt here).
package com.github.manolo8.garvibex.gui.utils;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class Popups {
    // Shows the pane in a modal dialog and returns once it closes; the pane's own buttons hide it
    public static void showMessageSync(String title, JOptionPane pane) {
        JDialog dialog = pane.createDialog(title);
        dialog.setVisible(true);
        dialog.dispose();
    }
}
