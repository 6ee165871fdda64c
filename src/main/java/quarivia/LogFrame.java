package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class LogFrame extends javax.swing.JFrame {
    public LogFrame(PhoneCore core) { }
    public boolean addMessage(Endpoint ep, String text) { return false; }
    public void closeWindow(String title, int mode) {}
}
