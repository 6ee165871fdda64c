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

  public JsSenderThread(PhoneCore paramPhoneCore)
  {
    this.host = paramPhoneCore;
    // The list's own monitor is the lock taken below, so the wait and notifyAll in dequeue and
    // enqueue pair with the wrapper's internal locking.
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
          this.queue.clear();
          // Wakes a dequeue blocked in wait; the queue is already cleared, so pending scripts are
          // dropped.
          this.queue.notifyAll();
        }
    }
    catch (Throwable localThrowable)
    {
    }
  }

  boolean trySend(String paramString)
  {
    try
    {
      if (paramString == null)
        return false;
      this.host.sendScript(paramString);
      return true;
    }
    catch (Throwable localThrowable)
    {
      this.host.logError(2, "jssenderSend", localThrowable);
    }
    return false;
  }

  public boolean enqueue(String paramString)
  {
    if ((this.queue == null) || (paramString == null))
      return false;
    synchronized (this.queue)
    {
      this.queue.add(paramString);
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
      String str = "";
      synchronized (this.queue)
      {
        // Waits in bounded slices, 200 ms while the host runs and 2000 ms otherwise, and rechecks
        // emptiness after each wake.
        while ((this.queue != null) && (this.queue.isEmpty()) && (!this.stopped))
          if ((this.host == null) || (this.host.running))
            this.queue.wait(200L);
          else
            this.queue.wait(2000L);
        if ((this.queue != null) && (!this.queue.isEmpty()))
        {
          // Oldest script first; a null entry comes back as an empty string.
          str = (String)this.queue.remove(0);
          if (str == null)
            str = "";
        }
        return str;
      }
    }
    catch (Throwable localThrowable)
    {
      if (!this.host.running)
        this.host.logException(3, "JSSenderGetData", localThrowable);
    }
    // Null only after an exception; run treats it like an empty result and pauses.
    return null;
  }

  @Override
  public void run()
  {
    try
    {
      int i = 0;
      this.host.registerThread("jssender");
      this.host.logEvent(5, "EVENT, start jssender thread", true);
      this.host.markStarted("jssender");
      while (!this.stopped)
        try
        {
          i = 17;
          String str = dequeue();
          i = 18;
          if ((str != null) && (str.length() > 0))
          {
            i = 19;
            trySend(str);
          }
          else if (!this.stopped)
            this.host.pause(10L);
          i = 20;
        }
        catch (Throwable localThrowable)
        {
          this.host.logException(3, "jssenderthread " + PhoneCore.formatInt(i), localThrowable);
          if (!this.stopped)
            PhoneCore.sleepQuietly(100L);
        }
      shutdown();
    }
    catch (Throwable localThrowable1)
    {
      PhoneCore.fatal("FATALCATCH: yf5455wevt23");
    }
  }
}
