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

    /** closes this program's window with the title (the video player's) */
    public void closeWindow(String title, int mode) {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof java.awt.Frame && title.equals(((java.awt.Frame) w).getTitle())) w.dispose();
        }
    }

    // as the chat window: the conversation with peer; what is typed is sent with API_SendChat
    String peer = "";
    javax.swing.JTextField input;

    public void openChat(final quarivia_2 phone, String peer) {
        if (input == null) {
            input = new javax.swing.JTextField();
            javax.swing.JButton send = new javax.swing.JButton(core.translate("Send"));
            java.awt.event.ActionListener sendText = new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    final String text = input.getText().trim();
                    final String to = LogFrame.this.peer;
                    if (text.length() < 1) return;
                    input.setText("");
                    addMessage(null, "> " + text);
                    new Thread(new Runnable() { public void run() { if (!phone.API_SendChat(phone.activeline, to, text)) core.log(2, "WARNING,chat not sent to " + to); } }, "chatsend").start();
                }
            };
            input.addActionListener(sendText);
            send.addActionListener(sendText);
            javax.swing.JPanel row = new javax.swing.JPanel(new java.awt.BorderLayout());
            row.add(input, java.awt.BorderLayout.CENTER);
            row.add(send, java.awt.BorderLayout.EAST);
            getContentPane().add(row, java.awt.BorderLayout.SOUTH);
            setSize(400, 300);
        }
        this.peer = peer;
        setTitle(core.translate("Chat") + " " + peer);
        setVisible(true);
    }
}
