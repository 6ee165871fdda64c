/*
 * Answers RTSP requests for playback: incoming request text is parsed into method, CSeq, session
 * ID and client port, a reply is built for that method, and the reply goes out on the stored
 * Packet socket when it is open, otherwise on the stored TcpServer connection. receivePacket,
 * sendOnConnection and sendOnSocket each store the channel they are given, update peer, then call
 * processRequest. cseq, sessionId and the client port fields persist across requests, so one
 * instance follows a whole exchange. sendTo is a separate path that forwards a payload through the
 * stored MediaSession.
 */
package quarivia;

public class RtspSession
{
  MediaSession transport = null;
  Endpoint peer = null;
  TcpServer connection = null;
  Packet socket = null;
  PhoneCore server = null;
  int count = 0;
  String method = "";
  String cseq = "";
  int serverPort = 0;
  int clientPort = 0;
  String clientPortText = "";
  String sessionId = "";


  public RtspSession(PhoneCore server, Endpoint partner)
  {
    this.server = server;
    peer = partner;
  }

  boolean sendTo(String payload, int sequence, String target)
  {
    try
    {
      if (transport == null)
      {
        return false;
      }
      boolean success = transport.sendTo(payload, sequence, target);
      return success;
    }
    catch (Throwable e)
    {
      server.logException(4, "(RTSPServer) send", e);
    }

    return false;
  }

  boolean sendText(String payload)
  {
    try
    {
      server.log(5, "EVENT,rtsp send: " + payload);

      // Tries the socket first; if it is unset, closed or its send fails, the text goes to
      // connection, and an exception there is logged and yields false.
      if ((socket != null) && (socket.isOpen()) && (socket.send(payload)))
      {
        return true;
      }

      return connection.sendText(payload);
    }
    catch (Throwable e)
    {
      server.logException(4, "(RTSPServer) send", e);
    }

    return false;
  }

  boolean receivePacket(MediaSession transport, String target, int payload_type, byte [] buffer, int length)
  {
    if ((buffer == null) || (length < 1))
    {
      return false;
    }

    // A null transport keeps the one stored by an earlier packet; with none ever stored the packet
    // is dropped, and only the first length bytes are read.
    if (transport != null)
    {
      this.transport = transport;
      if (this.transport.endpoint != null)
      {
        peer = this.transport.endpoint;
      }
    }
    if (this.transport == null)
    {
      return false;
    }

    String val = PhoneCore.bytesToText(buffer, 0, length);
    return processRequest(val);
  }

  boolean sendOnConnection(TcpServer connection, String payload)
  {
    if (connection != null)
    {
      this.connection = connection;
      peer = this.connection.sink;
    }
    if ((this.connection == null) || (payload == null) || (payload.length() < 1))
    {
      return false;
    }

    return processRequest(payload);
  }

  boolean sendOnSocket(Packet socket, String payload)
  {
    if (socket != null)
    {
      this.socket = socket;
      peer = this.socket.client.server.sink;
    }
    if ((this.socket == null) || (payload == null) || (payload.length() < 1))
    {
      return false;
    }

    return processRequest(payload);
  }

  boolean parseRequest(String payload)
  {
    try
    {
      // method is cleared on every call, so a payload matching no prefix leaves it empty and
      // processRequest sends the generic 200 reply.
      method = "";

      if ((payload == null) || (payload.length() < 1))
      {
        return false;
      }

      String lpayload = payload.toLowerCase(PhoneCore.locale);
      // Methods are matched by lowercase prefix including the trailing space; a payload starting
      // with "rtsp" is a status line, not a request, and becomes "answer".
      if (lpayload.indexOf("options ") == 0)
      {
        method = "options";
      }
      else
      if (lpayload.indexOf("describe ") == 0)
      {
        method = "describe";
      }
      else
      if (lpayload.indexOf("setup ") == 0)
      {
        method = "setup";
      }
      else
      if (lpayload.indexOf("play ") == 0)
      {
        method = "play";
      }
      else
      if (lpayload.indexOf("get_parameter ") == 0)
      {
        method = "get_parameter";
      }
      else
      if (lpayload.indexOf("set_parameter ") == 0)
      {
        method = "set_parameter";
      }
      else
      if (lpayload.indexOf("teardown ") == 0)
      {
        method = "teardown";
      }
      else
      if (lpayload.indexOf("redirect ") == 0)
      {
        method = "redirect";
      }
      else
      if (lpayload.indexOf("pause ") == 0)
      {
        method = "pause";
      }
      else
      if (lpayload.indexOf("record ") == 0)
      {
        method = "record";
      }
      else
      if (lpayload.indexOf("announce ") == 0)
      {
        method = "announce";
      }
      else
      if (lpayload.indexOf("rtsp") == 0)
      {
        method = "answer";
      }

      // Header lookups need indexOf > 0, so a header on the first line is ignored; a request
      // without CSeq keeps the value from the previous request.
      if (lpayload.indexOf("\ncseq:") > 0)
      {
        cseq = server.extractField(payload, "\ncseq:", "\r", false);
        cseq = "CSeq: " + cseq.trim();
      }

      // The session ID is taken from a request only while none is known, so a later, different
      // Session header does not replace it.
      if ((sessionId.length() < 1) && (lpayload.indexOf("\nsession:") > 0))
      {
        sessionId = server.extractField(payload, "\nsession:", "\r", false);
        sessionId = sessionId.trim();
      }

      if ((lpayload.indexOf("\ntransport:") > 0) && (lpayload.indexOf("client_port=") > 0))
      {
        String temp = server.extractField(payload, "client_port=", "\r", false);
        temp = temp.trim();
        clientPortText = server.extractUntil(temp, ";", true);
        temp = server.extractUntil(clientPortText, "-", true);
        clientPort = PhoneCore.parseIntOr(temp, clientPort);
        // clientPortText is echoed in the SETUP reply; a positive port is also stored as slot
        // 101's peerPort.
        if (clientPort > 0)
        {
          server.getSlot(101).peerPort = clientPort;
        }
        server.log(5, "EVENT,clientportnum set to " + PhoneCore.intToText(clientPort));
      }

      return true;
    }
    catch (Throwable e)
    {
      server.logException(4, "(RTSPServer) ParseParams", e);
    }

    return false;
  }

  boolean processRequest(String payload)
  {
    try
    {
      if ((payload == null) || (payload.length() < 1))
      {
        return false;
      }

      server.log(5, "EVENT,rtsp rec: " + payload);

      parseRequest(payload);

      // Until a CSeq has been seen, replies carry CSeq 10.
      if (cseq.length() < 1)
      {
        cseq = "CSeq: 10";
      }

      String text = "";
      if (method.equals("options"))
      {
        text = text + "RTSP/1.0 200 OK\r\n";
        text = text + "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
        text = text + cseq + "\r\n";
        text = text + "Server: Voxline RTSP 1.0\r\n";
      }
      else
      if (method.equals("describe"))
      {
        // Slot 104 is configured on the first DESCRIBE that finds its body empty; the reply's
        // length and body come from slots 105 and 106.
        if (server.getSlot(104).body.length() < 1)
        {
          server.getSlot(104).configure(peer, 2, "", "play_rtsp");
        }

        text = text + "RTSP/1.0 200 OK\r\n";
        text = text + "Content-Type: application/sdp\r\n";
        text = text + "Cache-Control: no-cache\r\n";
        text = text + "Content-Base: " + server.api.API_GetVideoRTPAddrForPlayback() + "/\r\n";
        text = text + cseq + "\r\n";
        text = text + "Server: Voxline RTSP 1.0\r\n";
        text = text + "Content-Length: " + PhoneCore.intToText(server.getSlot(105).body.length()) + "\r\n";
        text = text + "\r\n";
        text = text + server.getSlot(106).body;
      }
      else
      if (method.equals("setup"))
      {
        // Each SETUP makes a fresh session ID from the server sequence and the current time,
        // replacing any earlier one.
        sessionId = "s" + PhoneCore.longToText(server.getSeq()) + "h" + PhoneCore.longToText(PhoneCore.now());

        // Only a TCP-only transport gets 461; a request naming UDP, or neither, gets 200 with UDP
        // ports.
        if ((payload.indexOf("RTP/AVP/TCP") >= 0) && (payload.indexOf("RTP/AVP/UDP") < 0))
        {
          text = text + "RTSP/1.0 461 Unsupported Transport\r\n";
          text = text + cseq + "\r\n";
          text = text + "Session: " + sessionId + "\r\n";
          text = text + "Server: Voxline RTSP 1.0\r\n";
        }
        else
        {
          text = text + "RTSP/1.0 200 OK\r\n";
          // The server port pair is slot 107's port and the next one, e.g. 6000-6001.
          text = text + "Transport: RTP/AVP/UDP;unicast;mode=play;client_port=" + clientPortText + ";server_port=" + PhoneCore.intToText(server.getSlot(107).getPort()) + "-" + PhoneCore.intToText(server.getSlot(107).getPort() + 1) + ";source=" + server.getSourceId() + "\r\n";
          text = text + "Cache-Control: no-cache\r\n";
          text = text + cseq + "\r\n";
          text = text + "Session: " + sessionId + "\r\n";
          text = text + "Server: Voxline RTSP 1.0\r\n";
        }
      }
      else
      if (method.equals("play"))
      {
        if (sessionId.length() < 1)
        {
          sessionId = "f" + PhoneCore.longToText(server.getSeq()) + "h" + PhoneCore.longToText(PhoneCore.now());
        }

        text = text + "RTSP/1.0 200 OK\r\n";
        text = text + "RTP-Info: url=" + server.api.API_GetVideoRTPAddrForPlayback() + "/streamid=0;seq=0\r\n";
        text = text + cseq + "\r\n";
        text = text + "Session: " + sessionId + "\r\n";
        text = text + "Server: Voxline RTSP 1.0\r\n";
      }
      else
      if (method.equals("answer"))
      {
        // Responses from the peer are accepted without sending a reply.
        return true;
      }
      else
      {
        text = text + "RTSP/1.0 200 OK\r\n";
        text = text + cseq + "\r\n";
        if (sessionId.length() > 0)
        {
          text = text + "Session: " + sessionId + "\r\n";
        }
        text = text + "Server: Voxline RTSP 1.0\r\n";
      }

      // The blank line ends the header block; DESCRIBE has written it before its body (a line more after
      // the body would run past its Content-Length into the next reply).
      if (!method.equals("describe"))
      {
        text = text + "\r\n";
      }
      return sendText(text);
    }
    catch (Throwable e)
    {
      server.logException(4, "(RTSPServer) ProcessReceived", e);
    }

    return false;
  }

}
