package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/** the log window: shows the log lines written while it is open */
public class LogFrame extends javax.swing.JFrame {
    PhoneCore core;
    javax.swing.JTextArea textArea = new javax.swing.JTextArea();

    public LogFrame(PhoneCore core) {
        this.core = core;
        textArea.setEditable(false);
        textArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        getContentPane().add(new javax.swing.JScrollPane(textArea));
        // closing only hides it, so the Logs button can open it again
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    }

    /** appends one line to the window; ep is not used here */
    public boolean addMessage(Endpoint ep, String text) {
        if (text == null) return false;
        javax.swing.SwingUtilities.invokeLater(() -> {
            textArea.append(text);
            textArea.append("\n");
            textArea.setCaretPosition(textArea.getDocument().getLength());
        });
        return true;
    }

    public void closeWindow(String title, int mode) {}
}
