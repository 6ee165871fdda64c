/*
 * Plain holder for one session's ports, peer, protocol, host, user credentials and label; ports
 * start at -1 and createdAt is stamped on construction.
 */
package quarivia;

public class SessionInfo
{
  public int localPort = -1;
  public int remotePort = -1;
  public boolean enabled = true;
  public Endpoint peer = null;
  public String protocol = "";
  public String host = "";
  public String user = "";
  public String secret = "";
  public String label = "";
  public long createdAt = 0;


  SessionInfo()
  {
    createdAt = PhoneCore.now();
  }
}
