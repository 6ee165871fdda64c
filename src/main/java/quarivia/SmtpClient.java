/*
 * Sends one plain-text email over a raw SMTP socket dialogue, either directly through deliverMail
 * or on its own thread after configure or send stores the fields for run. Blank arguments are
 * filled from PhoneCore's domain before connecting. Each command is followed by reading one reply
 * line, and the exchange is logged with the password masked. Success is reported once the reply to
 * the final dot is read; any thrown error reports failure with the last step reached.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class SmtpClient
  extends Thread
{
  BufferedReader reader;

  PrintWriter writer;

  PhoneCore host = null;

  String subject = "";

  String body = "";

  String recipient = "";

  String sender = "";

  String userName = "";

  String password = "";

  String server = "";

  int port = -1;

  public SmtpClient()
  {
    setName("SMTPClient");
  }

  private void sendCommand(String command)
    throws IOException
  {
    sendCommand(command, command);
  }

  // logText is logged instead of the command, so credentials can be kept out of the log
  private void sendCommand(String line, String logText)
    throws IOException
  {
    // A null line writes nothing and only reads the next reply, which is how the server greeting
    // is consumed.
    if (this.host != null)
      this.host.log(5, "EVENT, SMTP send: " + logText);
    if (line != null)
    {
      // SMTP lines end with CRLF (println would end them with the system's line separator)
      this.writer.print(line + "\r\n");
      this.writer.flush();
    }
    line = this.reader.readLine();
    if (this.host != null)
      this.host.log(5, "EVENT, SMTP rec: " + line);
  }

  /**
   * Stores the message with a blank sender, credentials and server and port -1, so a later run
   * uses the defaults chosen in deliverMail. Nothing is sent here.
   */
  public boolean send(String subject, String body, String recipient)
  {
    return configure(subject, body, recipient, "", "", "", "", -1);
  }

  public boolean configure(String subject, String body, String recipient, String sender, String userName, String password, String server, int port)
  {
    this.subject = subject;
    this.body = body;
    this.recipient = recipient;
    this.sender = sender;
    this.userName = userName;
    this.password = password;
    this.server = server;
    this.port = port;
    return true;
  }

  @Override
  public void run()
  {
    deliverMail(this.subject, this.body, this.recipient, this.sender, this.userName, this.password, this.server, this.port);
  }

  /**
   * Reply lines are only logged, and the dialogue proceeds whatever the server answers. True means
   * no error was thrown.
   */
  public boolean deliverMail(String subject, String body, String recipient, String sender, String userName, String password, String server, int port)
  {
    int step = 0;
    Socket socket = null;
    try
    {
      step = 1;
      step = 2;
      if (this.host == null)
        this.host = PhoneCore.getInstance();
      this.host.registerThread("SMTPClient");
      this.host.setLogTag("ftp9");
      if (this.host == null)
        return false;
      if ((subject.length() < 1) && (body.length() < 1))
      {
        this.host.log(5, "WARNING, SMTP no subjecjt ");
        return false;
      }
      step = 3;
      this.host.log(5, "EVENT, SMTP begin");
      // With neither an account nor a sender given, both become cmailer at the host domain with
      // the built-in password. Otherwise, when one of sender and userName is blank, it is filled
      // from the other.
      if ((userName.length() < 1) && (sender.length() < 1))
      {
        step = 4;
        userName = "cmailer@" + this.host.domain;
        sender = "cmailer@" + this.host.domain;
        password = "YOUR_SMTP_PASSWORD";
      }
      step = 5;
      if (sender.length() < 1)
        sender = userName;
      if (userName.length() < 1)
        userName = sender;
      if ((password.length() < 1) && (userName.equals("cmailer@" + this.host.domain)))
        password = "YOUR_SMTP_PASSWORD";
      if (recipient.length() < 1)
        recipient = "support@" + this.host.domain;
      // With no server, the host domain on port 2025 is used. A given server with a port below 1
      // gets port 25, so a server with port -1 connects on 25.
      if (server.length() < 1)
      {
        server = this.host.domain;
        port = 2025;
      }
      if (port < 1)
        port = 25;
      step = 6;
      socket = new Socket(server, port);
      step = 7;
      // Each readLine now fails after 5000 ms without data, which lands in the catch below and
      // returns false.
      socket.setSoTimeout(5000);
      step = 71;
      this.writer = new PrintWriter(socket.getOutputStream());
      step = 8;
      this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      step = 9;
      if ((this.writer == null) || (this.reader == null))
      {
        this.host.log(5, "WARNING, SMTP cannot get connection");
        return false;
      }
      step = 10;
      this.host.log(5, "EVENT, SMTP start to sent");
      step = 11;
      sendCommand(null);
      step = 12;
      this.host.flushLog();
      try
      {
        InetAddress localHost = InetAddress.getLocalHost();
        String hostName = localHost.getHostName();
      }
      catch (Throwable e)
      {
      }
      step = 13;
      String heloName = "mail." + this.host.domain;
      sendCommand("HELO " + heloName);
      // AUTH LOGIN runs only with a non-empty password. The user and password are sent
      // Base64-encoded, and the password's log line is masked.
      if (password.length() > 0)
      {
        step = 14;
        sendCommand("AUTH LOGIN");
        sendCommand(Base64Util.encode(userName));
        sendCommand(Base64Util.encode(password), "******");
      }
      step = 15;
      sendCommand("MAIL FROM: " + sender);
      sendCommand("RCPT TO: " + recipient);
      sendCommand("DATA");
      step = 16;
      this.host.log(6, "EVENT, SMTP send: Subject: " + subject);
      // Headers go straight to the writer with no reply read. The empty line ends the headers and
      // the body follows it.
      this.writer.print("Subject:" + subject + "\r\n");
      this.writer.print("From:" + sender + "\r\n");
      this.writer.print("To:" + recipient + "\r\n");
      this.writer.print("Content-Type: text/plain\r\n");
      this.writer.print("\r\n");
      step = 17;
      if (body.length() > 15)
        this.host.log(6, "EVENT, SMTP send body: " + body.substring(0, 10) + "...");
      else
        this.host.log(6, "EVENT, SMTP send body: " + body);
      this.writer.print(body + "\r\n");
      // A lone dot ends the DATA section, and its reply is read before the socket is closed.
      sendCommand(".");
      step = 18;
      socket.close();
      step = 19;
      this.host.log(5, "EVENT, SMTP finished");
      return true;
    }
    catch (Throwable e)
    {
      // step names the stage that failed. The socket is closed here because the close on the
      // success path was not reached.
      PhoneCore.getInstance().logError(5, "EVENT, SMTP send (" + PhoneCore.formatInt(step) + ") ", e);
      if (socket != null)
        try { socket.close(); } catch (IOException ignored) { }
      return false;
    }
  }
}
