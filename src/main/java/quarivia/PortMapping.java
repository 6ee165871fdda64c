/*
 * Tracks one client's mapped address and port, its media channels and a set of activity
 * timestamps. isActive, isBusy and needsKeepalive compare those timestamps with PhoneCore.now() to
 * decide whether the mapping is in use, and destroy closes each channel that is set.
 */
package quarivia;

public class PortMapping
{
	public String label = "";
  public int mode = 0;
  MediaSession udpRtp = null;
  MediaSession udpRtcp = null;
  MediaSession tcpRtsp = null;
  MediaSession tcpData = null;
  MediaSession udpAudio = null;
  MediaSession udpVideo = null;
	public String address = "";
	public int port = 0;
  public int retries = 0;
  public int flags = 0;
  public int ttl = 0;
  long seenAt = 0;
  long openedAt = 0;
  long lastSendAt = 0;
  public long lastActivity = 0;
  public long lastReceiveAt = 0;
  public long lastRenewAt = 0;
  public long lastSeen = 0;
  public long lastData = 0;
/// <summary>when the resource was allocated</summary>
  public long createdAt = 0;
  PhoneCore core = null;

  /**
   * Default idle limit of 130 s for isActive; the constructor raises it to the core start time
   * plus 10 s when that is larger.
   */
  long timeoutMs = 130 * 1000L;
  boolean stopped = false;
  boolean destroyed = false;
  Endpoint peer = null;

  public long touchedAt = 0;
  public long expiresAt = 0;

	public PortMapping(PhoneCore pc)
	{
    createdAt = PhoneCore.now();
		core = pc;

    if (core.getStartTime() + (10 * 1000L) > timeoutMs)
    {
      timeoutMs = core.getStartTime() + (10 * 1000L);
    }
	}

  String describe()
  {
    return "client: " + core.describeClient(address, port) + " " + label + " " + PhoneCore.longToText((PhoneCore.now() - lastActivity) / 1000L);
  }

  boolean isActive()
  {
    if (destroyed)
    {
      return false;
    }

    if (stopped)
    {
      return false;
    }

    // Any one recent timestamp keeps the mapping active; zero means never set and is skipped, and
    // createdAt alone keeps a new mapping active for timeoutMs.
    if ((lastActivity != 0) && (PhoneCore.now() - lastActivity < timeoutMs))
    {
      return true;
    }

    if ((lastReceiveAt != 0) && (PhoneCore.now() - lastReceiveAt < timeoutMs))
    {
      return true;
    }

    if ((lastData != 0) && (PhoneCore.now() - lastData < timeoutMs))
    {
      return true;
    }

    if ((createdAt != 0) && (PhoneCore.now() - createdAt < timeoutMs))
    {
      return true;
    }

    return false;
  }

/// <summary> check to see if mapping is currently being used </summary>
  boolean isBusy()
  {
    if (lastRenewAt == 0)
    {
      return false;
    }

    if (destroyed)
    {
      return false;
    }

    // Not seen since the last renew: busy for 120 s after the renew, or while data is under 120 s
    // old or a receive under 60 s old.
    if ((lastSeen == 0) || (lastSeen < lastRenewAt))
    {
      if (PhoneCore.now() - lastRenewAt < 120 * 1000L)
      {
        return true;
      }
      if ((lastData != 0) && (PhoneCore.now() - lastData < 120 * 1000L))
      {
        return true;
      }
      if ((lastReceiveAt != 0) && (PhoneCore.now() - lastReceiveAt < 60 * 1000L))
      {
        return true;
      }

      return false;
    }

    // Seen after the renew: busy only while data newer than lastSeen arrived within the last 5 s.
    if ((lastData != 0) && (lastData > lastSeen) && (PhoneCore.now() - lastData < 5 * 1000L))
    {
      return true;
    }

    return false;
  }

  boolean needsKeepalive()
  {
    if (udpRtp == null)
    {
      return false;
    }

    if (!isBusy())
    {
      return false;
    }

    if ((lastData != 0) && (PhoneCore.now() - lastData < 5 * 1000L))
    {
      return true;
    }

    return false;
  }

  void destroy()
  {
    try
    {
      // destroyed is set before any close, so isActive and isBusy report false even if a close
      // throws.
      destroyed = true;
      if (udpRtp != null)
      {
        udpRtp.close();
      }
      if (udpRtcp != null)
      {
        udpRtcp.close();
      }
      if (tcpRtsp != null)
      {
        tcpRtsp.close();
      }
      if (tcpData != null)
      {
        tcpData.close();
      }
      if (udpAudio != null)
      {
        udpAudio.close();
      }
      if (udpVideo != null)
      {
        udpVideo.close();
      }
      udpRtp = null;
      udpRtcp = null;
      tcpRtsp = null;
      tcpData = null;
      udpAudio = null;
      udpVideo = null;
    }
    catch (Throwable e)
    {
      core.logError(3, "portmap.Destroy", e);
    }
  }

}
