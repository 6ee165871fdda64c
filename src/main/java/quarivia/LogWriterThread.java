package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** writes queued log records in a background thread */
public class LogWriterThread extends Thread{

	public List queue=null;
	volatile boolean stopRequested = false;
	volatile boolean done = false;
	PhoneCore client = null;
	int timeout = 6000;
	boolean running=false;
	long lastOverflowWarning=0;

	public LogWriterThread(PhoneCore client){
		this.client = client;
		queue = Collections.synchronizedList(new LinkedList());
	}

	/** request thread to stop */
	public void requestStop(){
		try {
			stopRequested = true;
			wakeUp();
		} catch (Throwable e){}
	}

	/** interrupt waiting in dequeue if any */
	public void wakeUp(){
		try {
			stopRequested=true;
			if (queue==null) return;
			synchronized(queue) { queue.notifyAll(); } // deal with waiting thread(s) immediately
		} catch (Throwable e){
			// fall back to writing a terminator record and flushing the log file
			try {
				LogRecord term = new LogRecord();
				term.level=98222;
				writeRecord(term);
				if (client!=null && (client.bufferCount>1 || client.bufferCount>0 && client.level>2) && client.flushing==false && client.logFile!=null){
					client.flushing=true;
					client.lastFlushTime=PhoneCore.currentTime();
					client.logFile.flush();
				}
			} catch (Throwable e2) {}
		}
		return;
	}	
	
	/** write to log */
	void writeRecord(LogRecord term){
		client.writeLog(term.level,term.message,term.detail);
		return;
	}

	/** enqueue the data */
	public void enqueue(LogRecord packet){
		if (queue==null || packet==null || done==true) return;
		if (queue.size()>1000) { // basic flood control
			int limit,factor=1;
			if (PhoneCore.verboseLogging==false) factor++;
			if (client.level>5) { // double it at higher log levels
				factor*=2;
				if (client.level>7) {
					factor*=2;
					if (client.level>9) {
						factor*=2;
						if (client.level>10) {
							factor*=2;
							if (client.level>11) {
								factor*=2;
							}
						}
					}
				}
			}
			limit=factor+PhoneCore.overflowFactor;
			if ((packet.level<=1 && queue.size()>1000*limit)
				|| (packet.level>1 && packet.level<5 && queue.size()>800*limit)
					 || (packet.level>=5 && queue.size()>500*limit)){
				if (lastOverflowWarning!=0 && PhoneCore.currentTime()-lastOverflowWarning<=60000) return;
				lastOverflowWarning=PhoneCore.currentTime();
				packet.message="WARNING, log queue overflow ("+PhoneCore.formatInt(queue.size())+"/"+PhoneCore.formatInt(packet.level)+"/"+PhoneCore.formatInt(limit)+"/"+PhoneCore.formatInt(PhoneCore.overflowFactor)+")";
				packet.level=2;
			}
		}
		synchronized(queue) {
			queue.add(packet);
			queue.notifyAll();
		}
		return;
	}
	
	/** retrieve the oldest unprocessed data stored in the queue or null if no data */
	public LogRecord dequeue(){
		try {
			if (queue==null) return null;
			LogRecord packet=null;
			synchronized(queue) {
				while((queue.isEmpty())&& !done){
					if (stopRequested || client==null || client.busy) queue.wait(200L); // interrupt every .2 secs if busy or stopping
					else {
						checkFlushToDisk();
						queue.wait(2000L);
					}
					if (stopRequested && queue.isEmpty()) break;
				}
				if (!queue.isEmpty()) {
					packet=(LogRecord)queue.remove(0);
					if (packet!=null && packet.level==98222) packet=null;
				}
				return packet;
			}
		} catch (Throwable e){
			if (PhoneCore.quiet==false && client!=null) client.logError(3,"LoggerGetData",e);
		}
		return null;
	}
	
	void checkFlushToDisk(){
		try {
			if (stopRequested || client==null || client.bufferCount<=0 || (client.bufferCount<=1 && client.level<=2) || client.flushing || client.logFile==null) return; // only flush if there is a reason to
			// flush at most every 4.5 seconds
			if (PhoneCore.currentTime()-client.lastFlushTime>4500 || client.lastFlushTime==0) {
				client.flushing=true;
				client.lastFlushTime=PhoneCore.currentTime();
				client.logFile.flush();
			}
		} catch (Throwable e){
			client.logError(3,"LoggerCheckFlushToDisk",e);
		}
		return;
	}
	
	@Override
	public void run(){
		try {
			client.registerThread("Logger");
			try {
				setPriority(Thread.MIN_PRIORITY);
			} catch (Throwable e){}
			running=true;
			int cnt=0;
			while (!done){
				if (stopRequested || client==null){
					done=true; // local flag
				}
				try {
					LogRecord next=this.dequeue();
					if (next!=null) {
						writeRecord(next);
						if (++cnt>1000){ // give other threads a chance to use cpu
							cnt=0;
							Thread.sleep(0L);
							Thread.sleep(1L);	// 1ms
						}
					} else {
						cnt=0;
						checkFlushToDisk();
						Thread.sleep(10L); // sleep 10ms
					}
				} catch (Throwable e){
					if (!stopRequested) { // give other threads a chance to recover from any error storms before trying again
						PhoneCore.sleepQuietly(20L);
						clearQueue(); // avoid continuous error loop
					}
				}
			}
			for (LogRecord rest=dequeue(); rest!=null; rest=dequeue()) writeRecord(rest); // records queued before the stop
			requestStop();
		} catch (Throwable e){
			PhoneCore.logFatal("FATALCATCH: y4f35344r");
		}
		running=false;
		return;
	}
	
	void clearQueue(){
		try {
			if (!queue.isEmpty()){
				synchronized(queue) {
					queue.clear();
				}
			}
		} catch (Throwable e){
		}
		return;
	}
	
}
