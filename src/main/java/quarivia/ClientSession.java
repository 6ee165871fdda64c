/*
 * Holds one client connection's state: its socket type, owning task, socket and streams, counters,
 * pending text and an optional WebSocket. The constructor only stores its five arguments, and
 * format and httpMode start at -1.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class ClientSession {
    public ClientSession(int socketType, AsyncTask task, Socket socket, InputStream input, OutputStream output) {
        this.socketType = socketType;
        this.task = task;
        this.socket = socket;
        this.input = input;
        this.output = output;
    }
    public int commands;
    public int format = -1;
    public int httpMode = -1;
    public InputStream input;
    public OutputStream output;
    public String pending = "";
    public int received;
    public int sent;
    public Socket socket;
    public int socketType;
    public AsyncTask task;
    public WebSocketConnection webSocket;
}
