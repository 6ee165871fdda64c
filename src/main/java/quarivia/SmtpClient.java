package quarivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends one plain-text mail per run: configure or send stores the fields, then start runs
 * deliverMail on this thread.
 */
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

  private void sendCommand(String paramString)
    throws IOException
  {
    sendCommand(paramString, paramString);
  }

  // logText is logged instead of the command, so credentials can be kept out of the log
  private void sendCommand(String paramString, String logText)
    throws IOException
  {
    if (this.host != null)
      this.host.log(5, "EVENT, SMTP send: " + logText);
    if (paramString != null)
    {
      // SMTP lines end with CRLF (println would end them with the system's line separator)
      this.writer.print(paramString + "\r\n");
      this.writer.flush();
    }
    // Reads exactly one reply line per call; with a null command nothing is written and only the
    // pending line, such as the greeting, is read.
    paramString = this.reader.readLine();
    if (this.host != null)
      this.host.log(5, "EVENT, SMTP rec: " + paramString);
  }

  public boolean send(String paramString1, String paramString2, String paramString3)
  {
    // Stores only subject, body and recipient; the empty sender, user, password and server, and
    // port -1, let deliverMail apply its defaults.
    return configure(paramString1, paramString2, paramString3, "", "", "", "", -1);
  }

  public boolean configure(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, int paramInt)
  {
    this.subject = paramString1;
    this.body = paramString2;
    this.recipient = paramString3;
    this.sender = paramString4;
    this.userName = paramString5;
    this.password = paramString6;
    this.server = paramString7;
    this.port = paramInt;
    return true;
  }

  @Override
  public void run()
  {
    deliverMail(this.subject, this.body, this.recipient, this.sender, this.userName, this.password, this.server, this.port);
  }

  public boolean deliverMail(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, int paramInt)
  {
    int i = 0;
    Socket localSocket = null;
    try
    {
      i = 1;
      i = 2;
      if (this.host == null)
        this.host = PhoneCore.getInstance();
      this.host.registerThread("SMTPClient");
      this.host.setLogTag("ftp9");
      if (this.host == null)
        return false;
      if ((paramString1.length() < 1) && (paramString2.length() < 1))
      {
        this.host.log(5, "WARNING, SMTP no subjecjt ");
        return false;
      }
      i = 3;
      this.host.log(5, "EVENT, SMTP begin");
      // With neither user nor sender, both become cmailer at the host domain with a built-in
      // password; otherwise each fills the other when empty.
      if ((paramString5.length() < 1) && (paramString4.length() < 1))
      {
        i = 4;
        paramString5 = "cmailer@" + this.host.domain;
        paramString4 = "cmailer@" + this.host.domain;
        paramString6 = "YOUR_SMTP_PASSWORD";
      }
      i = 5;
      if (paramString4.length() < 1)
        paramString4 = paramString5;
      if (paramString5.length() < 1)
        paramString5 = paramString4;
      if ((paramString6.length() < 1) && (paramString5.equals("cmailer@" + this.host.domain)))
        paramString6 = "YOUR_SMTP_PASSWORD";
      if (paramString3.length() < 1)
        paramString3 = "support@" + this.host.domain;
      // Without a server, the host domain on port 2025 is used and any given port is overridden;
      // any other port below 1 becomes 25.
      if (paramString7.length() < 1)
      {
        paramString7 = this.host.domain;
        paramInt = 2025;
      }
      if (paramInt < 1)
        paramInt = 25;
      i = 6;
      localSocket = new Socket(paramString7, paramInt);
      i = 7;
      // Each readLine now fails after 5 s without data, and the exception ends the session in the
      // catch below with false.
      localSocket.setSoTimeout(5000);
      i = 71;
      this.writer = new PrintWriter(localSocket.getOutputStream());
      i = 8;
      this.reader = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
      i = 9;
      if ((this.writer == null) || (this.reader == null))
      {
        this.host.log(5, "WARNING, SMTP cannot get connection");
        return false;
      }
      i = 10;
      this.host.log(5, "EVENT, SMTP start to sent");
      i = 11;
      sendCommand(null);
      i = 12;
      this.host.flushLog();
      try
      {
        InetAddress localInetAddress = InetAddress.getLocalHost();
        String str1 = localInetAddress.getHostName();
      }
      catch (Throwable localThrowable1)
      {
      }
      i = 13;
      String str2 = "mail." + this.host.domain;
      sendCommand("HELO " + str2);
      // AUTH LOGIN is sent only when a password is present; the password line is logged masked.
      if (paramString6.length() > 0)
      {
        i = 14;
        sendCommand("AUTH LOGIN");
        sendCommand(Base64Util.encode(paramString5));
        sendCommand(Base64Util.encode(paramString6), "******");
      }
      i = 15;
      sendCommand("MAIL FROM: " + paramString4);
      sendCommand("RCPT TO: " + paramString3);
      sendCommand("DATA");
      i = 16;
      this.host.log(6, "EVENT, SMTP send: Subject: " + paramString1);
      // Header lines go out without reading a reply; the blank line separates headers from body,
      // and only the closing dot reads one.
      this.writer.print("Subject:" + paramString1 + "\r\n");
      this.writer.print("From:" + paramString4 + "\r\n");
      this.writer.print("To:" + paramString3 + "\r\n");
      this.writer.print("Content-Type: text/plain\r\n");
      this.writer.print("\r\n");
      i = 17;
      // Bodies over 15 characters are logged as their first 10.
      if (paramString2.length() > 15)
        this.host.log(6, "EVENT, SMTP send body: " + paramString2.substring(0, 10) + "...");
      else
        this.host.log(6, "EVENT, SMTP send body: " + paramString2);
      this.writer.print(paramString2 + "\r\n");
      sendCommand(".");
      i = 18;
      localSocket.close();
      i = 19;
      this.host.log(5, "EVENT, SMTP finished");
      return true;
    }
    catch (Throwable localThrowable2)
    {
      PhoneCore.getInstance().logError(5, "EVENT, SMTP send (" + PhoneCore.formatInt(i) + ") ", localThrowable2);
      if (localSocket != null)
        try { localSocket.close(); } catch (IOException localIOException) { }
      return false;
    }
  }
}
