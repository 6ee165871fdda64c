/*
 * Runs one background consumer that takes script strings from a FIFO and passes each to
 * PhoneCore.sendScript. Producers call enqueue from any thread, and run keeps calling dequeue,
 * which waits on the queue monitor. This continues until shutdown sets stopped, empties the queue
 * and wakes the waiter. Failures inside the loop are logged and the loop carries on.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JsSenderThread
  extends Thread
{
  public List queue = null;

  boolean stopped = false;

  PhoneCore host = null;

  CallManager callback = null;

  public JsSenderThread(PhoneCore host)
  {
    this.host = host;
    // synchronizedList locks on the list itself, so the explicit synchronized blocks and their
    // wait and notifyAll use that same monitor.
    this.queue = Collections.synchronizedList(new LinkedList());
  }

  public void shutdown()
  {
    try
    {
      this.stopped = true;
      if (this.queue != null)
        synchronized (this.queue)
        {
          // Clearing drops scripts not yet sent, and notifyAll wakes a dequeue blocked in wait so
          // it sees stopped and returns.
          this.queue.clear();
          this.queue.notifyAll();
        }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Returns true only when sendScript returns normally. A null script or a thrown error gives
   * false, and the error is logged rather than rethrown.
   */
  boolean trySend(String script)
  {
    try
    {
      if (script == null)
        return false;
      this.host.sendScript(script);
      return true;
    }
    catch (Throwable e)
    {
      this.host.logError(2, "jssenderSend", e);
    }
    return false;
  }

  public boolean enqueue(String script)
  {
    if ((this.queue == null) || (script == null))
      return false;
    synchronized (this.queue)
    {
      this.queue.add(script);
      this.queue.notifyAll();
    }
    return true;
  }

  public String dequeue()
  {
    try
    {
      if (this.queue == null)
        return "";
      String script = "";
      synchronized (this.queue)
      {
        // Waits in slices of 200 ms while the host runs or is null, and 2000 ms otherwise, so a
        // change of stopped is noticed even without a notify.
        while ((this.queue != null) && (this.queue.isEmpty()) && (!this.stopped))
          if ((this.host == null) || (this.host.running))
            this.queue.wait(200L);
          else
            this.queue.wait(2000L);
        if ((this.queue != null) && (!this.queue.isEmpty()))
        {
          script = (String)this.queue.remove(0);
          if (script == null)
            script = "";
        }
        return script;
      }
    }
    catch (Throwable e)
    {
      if (!this.host.running)
        this.host.logException(3, "JSSenderGetData", e);
    }
    return null;
  }

  @Override
  public void run()
  {
    try
    {
      int step = 0;
      this.host.registerThread("jssender");
      this.host.logEvent(5, "EVENT, start jssender thread", true);
      this.host.markStarted("jssender");
      while (!this.stopped)
        try
        {
          step = 17;
          String script = dequeue();
          step = 18;
          if ((script != null) && (script.length() > 0))
          {
            step = 19;
            trySend(script);
          }
          else if (!this.stopped)
            this.host.pause(10L);
          step = 20;
        }
        catch (Throwable e)
        {
          this.host.logException(3, "jssenderthread " + PhoneCore.formatInt(step), e);
          if (!this.stopped)
            PhoneCore.sleepQuietly(100L);
        }
      shutdown();
    }
    catch (Throwable e)
    {
      PhoneCore.fatal("FATALCATCH: yf5455wevt23");
    }
  }
}
