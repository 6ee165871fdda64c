/*
 * Runs one background job per instance on its own thread. A constructor stores a type code and its
 * arguments in fields and starts the thread at once. run() then switches on the code and either
 * calls into the shared PhoneCore (DNS, HTTP, license, file writes, audio, TCP, startup work) or
 * starts, drains and stops ffmpeg and ffplay processes. Many jobs start follow-up AsyncTask
 * instances; for example, a stop job starts a second stop stage and separate reader-closing jobs.
 * Another thread can block in waitFor until run() ends with cancel(), which notifies waitLock. The
 * volatile aborted flag, set by requestAbort() or cancel(), is polled by every long wait.
 */
package quarivia;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JOptionPane;

// Executes a single task on its own thread.
// Long running tasks periodically check whether they have to stop.
public class AsyncTask extends Thread{
	/**
	 * Type codes handed to the constructors and dispatched in run(). The numbering skips some
	 * values, so taskName reports any code without a case as MATASK_UNKNOWN_ followed by the
	 * number.
	 */
	public static final int TASK_NONE=1;
	public static final int TASK_CHECK_LICENSE=2;
	public static final int TASK_CHECK_GEO_COUNTRY=3;
	public static final int TASK_HTTP_REQ=4;
	public static final int TASK_API_REQ=5;
	public static final int TASK_USER_LICENSE_KEY_INPUT=6;
	public static final int TASK_DNS_LOOKUP_SRV=7;
	public static final int TASK_DNS_LOOKUP_A=8;
	public static final int TASK_COMMON_INIT2=9;
	public static final int TASK_API_STOP=10;
	public static final int TASK_API_EXIT=12;
	public static final int TASK_LOCAL_IP_FROM_GOO=14;
	public static final int TASK_AUDIO_CLOSE_PLAYER=15;
	public static final int TASK_AUDIO_CLOSE_RECORDER=16;
	public static final int TASK_START_MEDIA=17;
	public static final int TASK_PLAY_RINGTONE=18;
	public static final int TASK_GET_AUDIO_CFG=19;
	public static final int TASK_REFRESH_MIXERS=20;
	public static final int TASK_LCC_ERR_DISPLAY=21;
	public static final int TASK_WPAPI_TCP_SERVER=22;
	public static final int TASK_WPAPI_TLS_SERVER=23;
	public static final int TASK_WPAPI_TCP_CLIENT=24;
	public static final int TASK_WPAPI_TCP_UDP=25;
	public static final int TASK_WPAPI_SRV_TCP_CLIENT=26;
	public static final int TASK_TLS_CERT_DOWNLOAD=27;
	public static final int TASK_ASK_FOR_WHITELIST=28;
	public static final int TASK_WRITE_TEXT_FILE=29;
	public static final int TASK_WRITE_BINARY_FILE=30;
	public static final int TASK_START_FFMPEG=31;
	public static final int TASK_START_FFPLAY=32;
	public static final int TASK_STOP_FFMPEG=33;
	public static final int TASK_STOP_FFMPEG2=34;
	public static final int TASK_STOP_FFPLAY=35;
	public static final int TASK_STOP_FFPLAY2=36;
	public static final int TASK_FFMPEG_STDOUT=37;
	public static final int TASK_FFMPEG_STDERR=38;
	public static final int TASK_FFPLAY_STDOUT=39;
	public static final int TASK_FFPLAY_STDERR=40;
	public static final int TASK_GET_VIDEO_DEVICES=41;
	public static final int TASK_CHECK_FFMPEG_BIN=42;
	public static final int TASK_TEST=43;
	public static final int TASK_MAIN_LOGIC_PREINIT=44;
	public static final int TASK_DNS_LOOKUP_G=45;
	public static final int TASK_DELAYED_STARTUP_TASKS=46;
	public static final int TASK_GET_MIXER_INFO=49;
	public static final int TASK_STOP_BUFFERED_READER=50;
	public static final int TASK_PROCESS_DESTROY=51;
	public static final int TASK_PROCESS_DESTROY2=52;
	public static final int TASK_CHECK_FFMPEG_BIN_X=53;
	public static final int TASK_STOP_AUDIO_CLIP=54;
	public static final int TASK_HTTP_REQ_SCURL=55;
	public static final int TASK_TCP_CONNECT=56;
	public static final int TASK_PLAY_TONE=57;
	public static final int TASK_PLAY_BEEP=58;
	public static final int TASK_SWITCH_LINE_ON_DISC=59;
	public static final int TASK_CHECK_GEO_GPS=60;

  /**
   * Core instance every job acts on. getPhone() falls back to PhoneCore.getInstance() when this is
   * null, but run() and the video helpers read the field directly.
   */
  PhoneCore phone=null;
  /**
   * Set by requestAbort() and cancel() from any thread. It is volatile so the polling loops in
   * waitUnlessStopped, waitFor, the start waits and the stream readers see it without a lock.
   */
  volatile boolean aborted=false;
  /**
   * True from the start of run() until cancel() clears it.
   */
  boolean running=false;
  int taskType=TASK_NONE;
  /**
   * Meaning depends on the job. TCP connect and mixer refresh set 1 on success. The startup job
   * sets 1 after its first wait and 2 when it deleted a leftover stderr log. Media start, audio
   * config and mixer info store the called method's return value.
   */
  int result=0; // return value of the async task
  /**
   * Text result callers read after the job ends: the HTTP reply, the DNS result ('-' when empty),
   * the resolved server address, the local address, or the first 100 characters of an API reply.
   */
  String answer="";
  /**
   * Boolean argument whose meaning depends on the job. It is start versus stop for the ring tone,
   * the close flag for the audio player and recorder, and the third writeTextFile argument.
   */
  boolean playbackFlag=false;
  /**
   * Integer argument. The video jobs use it as the call line number. DNS lookups, geo checks and
   * tones pass it through unchanged to the core.
   */
  int intArg1=0;
  /**
   * Second integer argument. The ffplay jobs use it as the playback kind: 5 is the direct preview,
   * 6 is the stream preview, and anything else is normalised to 2. For the geo checks, 1 marks the
   * thread as media and 0 as background.
   */
  int intArg2=0;
  String strArg1="";
  String strArg2="";
  /**
   * Object argument, cast per job to StackController, AudioPlayer, AudioRecorder, Endpoint,
   * Socket, BufferedReader, Process or AudioClip. Most jobs null it once taken. For video jobs a
   * non-null value is the Endpoint whose VideoModule is used instead of the active call's.
   */
  Object objArg=null;
  /**
   * Monitor published by waitFor while another thread waits for this task, and nulled when that
   * wait ends. cancel() notifies it, and the task's own wait loops end early while it is non-null.
   */
  Object waitLock=null;
  byte[] binaryData=null; // binary data to write
  
  /**
   * Static because the ring start and ring stop run in different AsyncTask instances. A stop that
   * arrives while a start is still inside PlayRingToneInner leaves 0 here for the start task to
   * see.
   */
  static int ringState=-1; // -1 (initial value) 0 (stop pending) 1 (start pending) 

  /**
   * Set on construction and set again when run() begins, so the 'finished in' log line measures
   * only the job itself.
   */
  long startTime=0L;
  
  /**
   * Label for this task's own type; the -1 tells the overload to use taskType.
   */
  String taskName()
  {
  	return(taskName(-1));
  }
  
  /**
   * Returns the bound core, or the process-wide instance when none was passed in.
   */
  PhoneCore getPhone()
  {
  	if(phone != null) return(phone);
  	return(PhoneCore.getInstance());
  }
  
  /**
   * Maps a type code to the fixed label used in logs, in taskStarted and in the markBackground,
   * markBlocking and markMedia names. Any negative argument selects this task's type. Codes
   * without a case come out as MATASK_UNKNOWN_ plus the number, so 11 gives MATASK_UNKNOWN_11.
   */
  String taskName(int tnType)
  { 
  	if(tnType < 0) tnType=taskType;
    String res="";
    switch (tnType)
    {
			case TASK_NONE:   res="MATASK_NONE";break;
			case TASK_CHECK_LICENSE:   res="MATASK_CHECKLICENSE";break;
			case TASK_CHECK_GEO_COUNTRY:   res="MATASK_CHECKGEO_COUNTRY";break;
			case TASK_HTTP_REQ:   res="MATASK_HTTPREQ";break;
			case TASK_API_REQ:   res="MATASK_APIREQ";break;
			case TASK_USER_LICENSE_KEY_INPUT:   res="MATASK_USERLICENSEKEYINPUT";break;
			case TASK_DNS_LOOKUP_SRV:   res="MATASK_DNSLOOKUP_SRV";break;
			case TASK_DNS_LOOKUP_A:   res="MATASK_DNSLOOKUP_A";break;
			case TASK_COMMON_INIT2:   res="MATASK_COMMONINIT2";break;
			case TASK_API_STOP:   res="MATASK_API_Stop";break;
			case TASK_API_EXIT:   res="MATASK_API_Exit";break;
			case TASK_LOCAL_IP_FROM_GOO:   res="MATASK_LOCALIPFROMGOO";break;
			case TASK_AUDIO_CLOSE_PLAYER:   res="MATASK_AUDICLOSE_PLAYER";break;
			case TASK_AUDIO_CLOSE_RECORDER:   res="MATASK_AUDICLOSE_RECORDER";break;
			case TASK_START_MEDIA:   res="MATASK_STARTMEDIA";break;
			case TASK_PLAY_RINGTONE:   res="MATASK_PLAYRINGTONE";break;
			case TASK_GET_AUDIO_CFG:   res="MATASK_GETAUDIOCFG";break;
			case TASK_REFRESH_MIXERS:   res="MATASK_REFRESHMIXERS";break;
			case TASK_LCC_ERR_DISPLAY:   res="MATASK_LCCERRDSPLAY";break;
			case TASK_WPAPI_TCP_SERVER:  res="MATASK_WPAPI_TCPSERVER";break;
			case TASK_WPAPI_TLS_SERVER:  res="MATASK_WPAPI_TLSSERVER";break;
			case TASK_WPAPI_TCP_CLIENT:  res="MATASK_WPAPI_TCPCLIENT";break;
			case TASK_WPAPI_TCP_UDP:  res="MATASK_WPAPI_TCPUDP";break;
			case TASK_WPAPI_SRV_TCP_CLIENT:  res="MATASK_WPAPI_SRVTCPCLIENT";break;
			case TASK_TLS_CERT_DOWNLOAD:  res="MATASK_TLSCERTDOWNLOAD";break;
			case TASK_ASK_FOR_WHITELIST:  res="MATASK_ASKFORWHITELIST";break;
			case TASK_WRITE_TEXT_FILE:  res="MATASK_WRITETEXTFILE";break;
			case TASK_WRITE_BINARY_FILE:  res="MATASK_WRITEBINARYFILE";break;
			case TASK_START_FFMPEG:  res="MATASK_START_FFMPEG";break;
			case TASK_START_FFPLAY:  res="MATASK_START_FFPLAY";break;
			case TASK_STOP_FFMPEG:  res="MATASK_STOP_FFMPEG";break;
			case TASK_STOP_FFMPEG2:  res="MATASK_STOP_FFMPEG2";break;
			case TASK_STOP_FFPLAY:  res="MATASK_STOP_FFPLAY";break;
			case TASK_STOP_FFPLAY2:  res="MATASK_STOP_FFPLAY2";break;
			case TASK_FFMPEG_STDOUT:  res="MATASK_FFMPEG_STDOUT";break;
			case TASK_FFMPEG_STDERR:  res="MATASK_FFMPEG_STDERR";break;
			case TASK_FFPLAY_STDOUT:  res="MATASK_FFPLAY_STDOUT";break;
			case TASK_FFPLAY_STDERR:  res="MATASK_FFPLAY_STDERR";break;
			case TASK_GET_VIDEO_DEVICES:  res="MATASK_GETVIDEODEVICES";break;
			case TASK_CHECK_FFMPEG_BIN:  res="MATASK_CHCECKFFMPEGBIN";break;
			case TASK_TEST:  res="MATASK_TEST";break;
			case TASK_MAIN_LOGIC_PREINIT:  res="MATASK_MAINLOGICPREINIT";break;
			case TASK_DNS_LOOKUP_G:  res="MATASK_DNSLOOKUP_G";break;
			case TASK_DELAYED_STARTUP_TASKS:  res="MATASK_DELAYEDSTARTUPTASKS";break;
			case TASK_GET_MIXER_INFO:  res="MATASK_GETMIXERINFO";break;
			case TASK_STOP_BUFFERED_READER:  res="MATASK_STOPBUFFEREDREADER";break;
			case TASK_PROCESS_DESTROY:  res="MATASK_PROCESSDESTROY";break;
			case TASK_PROCESS_DESTROY2:  res="MATASK_PROCESSDESTROY2";break;
			case TASK_CHECK_FFMPEG_BIN_X:  res="MATASK_CHCECKFFMPEGBINX";break;
			case TASK_STOP_AUDIO_CLIP:  res="MATASK_STOPAUDIOCLIP";break;
			case TASK_HTTP_REQ_SCURL:  res="MATASK_HTTPREQ_SCURL";break;
			case TASK_TCP_CONNECT:  res="MATASK_TCP_CONNECT";break;
			case TASK_PLAY_TONE:  res="MATASK_PLAYTONE";break;
			case TASK_PLAY_BEEP:  res="MATASK_PLAYBEEP";break;
			case TASK_SWITCH_LINE_ON_DISC:  res="MATASK_SWITCHLINEONDISC";break;
			case TASK_CHECK_GEO_GPS:  res="MATASK_CHECKGEO_GPS";break;
			default:   res="MATASK_UNKNOWN_" + PhoneCore.intToStr(tnType);break;
    }

    return(res);
  }
  
  /**
   * Prepares a task without starting its thread. Only the single-argument constructor uses it, so
   * such a task stays idle until start() or startTask is called with a type.
   */
  void init(PhoneCore iphone)
  {
    setName("MAsyncTask");
    phone=iphone;
    waitLock=null;
  }
  
  /**
   * Records the type and starts the thread. Every constructor assigns its argument fields before
   * calling this, because run() may start reading them as soon as start() returns.
   */
  void startTask(PhoneCore iphone,int itaskType)
  {
    setName("MAsyncTask");
    phone=iphone;
    taskType=itaskType;
    waitLock=null;
    
    startTime=PhoneCore.now();
    start();
  }

  /**
   * Creates an idle task with no type (TASK_NONE) and no running thread.
   */
  public AsyncTask(PhoneCore aphone)
  {
    init(aphone);
  }
  
  /**
   * Starts a job that needs nothing beyond its type code.
   */
  public AsyncTask(PhoneCore aphone,int aTaskType)
  {
    startTask(aphone,aTaskType);
  }

  /**
   * Starts a job whose only input is an object, such as a reader to close or a process to destroy.
   */
  public AsyncTask(PhoneCore aphone,int aTaskType,Object aobjArg)
  {
    objArg=aobjArg;
    startTask(aphone,aTaskType);
  }
  
  /**
   * Used for the delayed audio clip stop, where intArg1 5 marks the second phase.
   */
  public AsyncTask(PhoneCore aphone,int aTaskType,Object aobjArg,int aintArg1)
  {
    intArg1=aintArg1;
    objArg=aobjArg;
    startTask(aphone,aTaskType);
  }

  public AsyncTask(PhoneCore aphone,int aTaskType,Object aobjArg,String astrArg1)
  {
    strArg1=astrArg1;
    objArg=aobjArg;
    startTask(aphone,aTaskType);
  }

  public AsyncTask(PhoneCore aphone,int aTaskType,Object aobjArg,String astrArg1,String astrArg2)
  {
    strArg1=astrArg1;
    strArg2=astrArg2;
    objArg=aobjArg;
    startTask(aphone,aTaskType);
  }

  public AsyncTask(PhoneCore aphone,int ataskType,String astrArg1)
  {
    strArg1=astrArg1;
    startTask(aphone,ataskType);
  }

  public AsyncTask(PhoneCore aphone,int ataskType,String astrArg1,String astrArg2)
  {
    strArg1=astrArg1;
    strArg2=astrArg2;
    startTask(aphone,ataskType);
  }

  public AsyncTask(PhoneCore aphone,int ataskType,String astrArg1,String astrArg2,int aintArg1)
  {
    strArg1=astrArg1;
    strArg2=astrArg2;
    intArg1=aintArg1;
    startTask(aphone,ataskType);
  }

  public AsyncTask(PhoneCore aphone,int ataskType,String astrArg1,String astrArg2,int aintArg1,int aintArg2)
  {
    strArg1=astrArg1;
    strArg2=astrArg2;
    intArg1=aintArg1;
    intArg2=aintArg2;
    startTask(aphone,ataskType);
  }

  /**
   * Used for jobs keyed by a line number, such as the ffmpeg stdout and stderr readers.
   */
  public AsyncTask(PhoneCore aphone,int ataskType,int aintArg1)
  {
    intArg1=aintArg1;
    startTask(aphone,ataskType);
  }

   public AsyncTask(PhoneCore aphone,int ataskType,int aintArg1,int aintArg2)
 {
   intArg1=aintArg1;
   intArg2=aintArg2;
   startTask(aphone,ataskType);
 }

  /**
   * Used by the video stop and reader jobs to pass line, playback kind and endpoint together.
   */
  public AsyncTask(PhoneCore aphone,int ataskType,int aintArg1,int aintArg2,Object aobjArg)
  {
 	 intArg1=aintArg1;
 	 intArg2=aintArg2;
 	 objArg=aobjArg;
 	 startTask(aphone,ataskType);
  }
  
  public AsyncTask(PhoneCore aphone,int ataskType,int aintArg1,int aintArg2,String astrArg1,Object aobjArg)
  {
 	 intArg1=aintArg1;
 	 intArg2=aintArg2;
 	 strArg1=astrArg1;
 	 objArg=aobjArg;
 	 startTask(aphone,ataskType);
  }

  /**
   * The only constructor that sets playbackFlag.
   */
  public AsyncTask(PhoneCore aphone,int ataskType,Object aobjArg,boolean aplaybackFlag,int aintArg1,String astrArg2)
  {
 	 objArg=aobjArg;
 	 playbackFlag=aplaybackFlag;
 	 intArg1=aintArg1;
 	 strArg2=astrArg2;
 	 startTask(aphone,ataskType);
  }

  /**
   * Only raises the flag. The job notices it at its next poll, so a blocking call already in
   * progress runs to its end.
   */
  public void requestAbort()
  {
    try {    	
    	aborted=true;    	
    }
    catch(Throwable e) 
    {
    }
  }

  /**
   * True when this task was aborted, the core is stopping, or the thread is not alive (not yet
   * started or already finished). Any exception also counts as stopped.
   */
  public boolean isStopped()
  {
    try {    	
    	if(aborted==true || (phone!=null && phone.stopRequested==true)|| isAlive()==false) return(true);
    	return(false);
    }
    catch(Throwable e) 
    {
    	return(true);
    }
  }

  /**
   * Last step of every run, called directly or through logAbrupt. Waking waitLock here releases a
   * thread blocked in waitFor. For the video device listing it also clears
   * phone.videoDevicesHolder.
   */
  public void cancel()
  {
    try {    	
    	aborted=true;
    	if(waitLock != null)
    	{
    		try
    		{              
    			// notifyAll must be called while holding the monitor the waiter sleeps on.
    			synchronized(waitLock)  
    			{
    				waitLock.notifyAll();
    			}
    		}
    		catch(Throwable e)
    		{}
    	}
    	
    	running=false;
    	if(taskType==TASK_GET_VIDEO_DEVICES && phone!=null) phone.videoDevicesHolder=null;
    }
    catch(Throwable e) {}
  }
  
  // returns false if something happened and the wait loop is not finished
  private boolean waitUnlessStopped(long timeoutMillis) 
  {
  	// Sleeps in 100 ms steps and checks before each step for an abort, a core stop, a waiter
  	// (non-null waitLock) and a dead thread. It returns true only when the full time passed with
  	// none of these. For example, 2000 ms gives 20 checked sleeps. Callers that ignore the return
  	// value just use it as an interruptible delay.
  	try
  	{
  		// lightweight variant for short waits
  		if(timeoutMillis <= 100L) 
  		{
  			// Waits of 100 ms or less are one plain sleep with the same checks before and after.
  			if(aborted==false && (phone == null || phone.stopRequested == false) && waitLock == null && isAlive() == true)
  			{
  				Thread.sleep(timeoutMillis);
  				if(aborted==false && phone.stopRequested == false && waitLock == null && isAlive() == true)
  				{
  					return(true);
  				}
  				return(false);
  			}
  			return(false);
  		}
  			
  		// loopTimes is the number of 100 ms steps, e.g. 700 gives 7. The elapsed-time check ends
  		// the loop early with true once the wall clock passes the timeout, because each step can
  		// overshoot its sleep.
  		int loopTimes=(int)timeoutMillis/100;
  		long started=PhoneCore.now();
  		for(long c=0;c<loopTimes;c++){
  			if(aborted == true) return(false);
  			if(phone!=null && phone.stopRequested==true) return(false);
  			// A waiter on this task makes the task stop idling and move on, so it finishes and
  			// notifies sooner.
  			if(waitLock!=null) return(false);
  			if(isAlive()==false) return(false);
  			if(PhoneCore.now()-started > timeoutMillis) return(true); // avoid wait loop too long
  			Thread.sleep(100L); // occasionally check stop conditions
  		}
  		// done waiting
  		if(aborted==false && (phone == null || phone.stopRequested == false) && waitLock == null && isAlive() == true)
  		{
  			return(true);
  		} 
  		return(false);
  	}
  	catch(Throwable e)
  	{
  		// An interrupt during a sleep also ends up here and counts as an unfinished wait.
  		if(phone!=null) phone.logError(3,"MAsyncTask Wait",e); 
  		return(false);
  	}	
  }
  
  // wait max 10sec, terminate if module is in the stop state
  public boolean waitDone()
  {
  	// Called from another thread to wait up to 10 s for this task to finish.
  	return(waitFor(10000L,true)); 
  }
  
  // wait based on milliseconds, terminate if module is in the stop state
  public boolean waitDoneMillis(long waitMillis) 
  {
  	return(waitFor(waitMillis,true));  
  }
  
  // waits until notified, aborted or timed out; can terminate if module is in the stop state
  public boolean waitFor(long waitMillis,boolean takeModuleStopInAccount)
  {
    // waited becomes true once at least one 100 ms step was taken on the lock. It is the return
    // value whatever ends the loop.
    boolean waited=false;
    boolean lockCreated=false;
    try {    	
    	// Returns false at once if the task is already aborted, the thread is not alive (for
    	// example it already finished), or the core is stopping and the caller asked to respect
    	// that.
    	if(aborted==true || (takeModuleStopInAccount==true && phone!=null && phone.stopRequested==true)|| isAlive()==false) {
    		return(false);
    	}
    	
    	int loopTimes=(int)waitMillis/100;
    	long started=PhoneCore.now();
    	// Publishing the lock gives cancel() something to notify and makes the task's own wait
    	// loops finish early.
    	if(waitLock == null) waitLock=new Object();
    	lockCreated=true;
    	long c=0;
    	while(c<loopTimes)
    	{
    		if(aborted==true || (takeModuleStopInAccount==true && phone!=null && phone.stopRequested==true) || isAlive()==false) return(waited);
    		// A notify from cancel() only cuts the current step short. The next pass sees
    		// isAlive() false once run() has returned. The step count and the elapsed-time check
    		// cap the whole wait at waitMillis.
    		if(PhoneCore.now()-started > waitMillis || waitLock == null) break; // avoid wait loop too long
    		synchronized(waitLock)  
    		{
    			waited=true;
    			waitLock.wait(100L); // occasionally check stop conditions
    			c++;
    		}
    	}
    	// A timeout warning is logged only when the wait ran to its limit while the task was still
    	// alive and not stopped.
    	if(phone!=null && phone.logLevel>=3 && (c>=loopTimes || PhoneCore.now()-started > waitMillis) && aborted==false && (takeModuleStopInAccount==false || phone.stopRequested==false) && isAlive()==true) {
    		phone.log(3,"EVENT,(warn) thread wait timeout " + PhoneCore.longToStr(waitMillis) + " " + PhoneCore.longToStr(loopTimes) + " for task: " + taskName(taskType));
    	}
    }
    catch(Throwable e) 
    {
      if(phone!=null) phone.logError(3,"MAsyncTask abrupt termination " + taskName(taskType),e);
    }
    
    // The lock is cleared whenever setup got past its creation, so the task's later waits go back
    // to their full timing.
    if(lockCreated==true) 
    {
      waitLock=null;
    }
    return(waited);
  }
  
  /**
   * Thread body. It marks the thread's category with the core, logs the start, dispatches on
   * taskType and logs the duration. It then always ends with cancel(), so waiters are released
   * even when the job threw; early returns go through logAbrupt, which also calls cancel().
   */
  @Override
  public void run()
  {
    try {    	
    	
    try
    {
    	running=true;
    	   
      if(phone!=null)
      {
      	phone.taskStarted(taskName(taskType));
      	// Classifies the thread with the core. Media start, the X variant of the binary check, and
      	// geo checks with intArg2 1 are marked as media. Network, file, license and DNS jobs in
      	// the first list are background. Long-lived socket, stop and stream-reader jobs, and
      	// ffplay starts with intArg2 of 5 or more, are blocking. Other types get no mark.
      	if(taskType != AsyncTask.TASK_START_MEDIA &&
      			taskType != AsyncTask.TASK_CHECK_FFMPEG_BIN_X &&
      			(taskType != AsyncTask.TASK_CHECK_GEO_COUNTRY || intArg2 != 1) &&
      			(taskType != AsyncTask.TASK_CHECK_GEO_GPS || intArg2 != 1))
      	{
      		if(taskType == AsyncTask.TASK_SWITCH_LINE_ON_DISC
      				||taskType == AsyncTask.TASK_STOP_BUFFERED_READER
      				||taskType == AsyncTask.TASK_PROCESS_DESTROY2
      				||taskType == AsyncTask.TASK_CHECK_LICENSE
      				||(taskType == AsyncTask.TASK_CHECK_GEO_COUNTRY && intArg2 == 0)
      				||(taskType == AsyncTask.TASK_CHECK_GEO_GPS && intArg2 == 0)
      				||taskType == AsyncTask.TASK_HTTP_REQ
      				||taskType == AsyncTask.TASK_HTTP_REQ_SCURL
      				||taskType == AsyncTask.TASK_API_REQ
      				||taskType == AsyncTask.TASK_USER_LICENSE_KEY_INPUT
      				||taskType == AsyncTask.TASK_TLS_CERT_DOWNLOAD
      				||taskType == AsyncTask.TASK_WRITE_TEXT_FILE
      				||taskType == AsyncTask.TASK_CHECK_FFMPEG_BIN
      				||taskType == AsyncTask.TASK_DNS_LOOKUP_G
      				||taskType == AsyncTask.TASK_DELAYED_STARTUP_TASKS)
      		{
      			phone.markBackground("MAsyncTask_" + taskName(taskType));      	
      		}
      		else if(((taskType == AsyncTask.TASK_START_FFPLAY && intArg2 >= 5))
      				||taskType == AsyncTask.TASK_WPAPI_TCP_SERVER
      				||taskType == AsyncTask.TASK_STOP_AUDIO_CLIP
      				||taskType == AsyncTask.TASK_WPAPI_TLS_SERVER
      				||taskType == AsyncTask.TASK_WPAPI_TCP_CLIENT
      				||taskType == AsyncTask.TASK_WPAPI_TCP_UDP
      				||taskType == AsyncTask.TASK_STOP_FFMPEG
      				||taskType == AsyncTask.TASK_STOP_FFMPEG2
      				||taskType == AsyncTask.TASK_STOP_FFPLAY2
      				||taskType == AsyncTask.TASK_FFMPEG_STDOUT
      				||taskType == AsyncTask.TASK_FFMPEG_STDERR
      				||taskType == AsyncTask.TASK_FFPLAY_STDOUT
      				||taskType == AsyncTask.TASK_FFPLAY_STDERR)
      		{
      			phone.markBlocking("MAsyncTask_" + taskName(taskType));
      		}
      	}
      	else
      	{
      		phone.markMedia("MAsyncTask_" + taskName(taskType));
      	}
      	if (phone.logLevel>=5) 
      	{
      		// For the text file write, strArg1, the first writeTextFile argument, is left out of
      		// the log line.
      		if(taskType==AsyncTask.TASK_WRITE_TEXT_FILE)
      		{
      			phone.log(5,"EVENT,async task start " + taskName(taskType) + " (pb: " + PhoneCore.boolToStr(playbackFlag) + " pi1: " + PhoneCore.intToStr(intArg1) + " pi2: " + PhoneCore.intToStr(intArg2) + " p2: " + strArg2 + ")");  
      		}
      		else
      		{
      			phone.log(5,"EVENT,async task start " + taskName(taskType) + " (pb: " + PhoneCore.boolToStr(playbackFlag) + " pi1: " + PhoneCore.intToStr(intArg1) + " pi2: " + PhoneCore.intToStr(intArg2) + " p1: " + strArg1 + " p2: " + strArg2 + ")");  
      		}      	
      	}
      }
      
      // Set again here so the logged duration leaves out the time the thread waited to be
      // scheduled.
      startTime=PhoneCore.now();
      // A task aborted before the switch does nothing but run cancel().
      if(aborted==true)  { cancel(); return; }
      switch(taskType)
      {
        case TASK_NONE:
          break;

        case TASK_CHECK_LICENSE:
          phone.checkLicense(strArg1);   
          break;
          
        case TASK_CHECK_GEO_COUNTRY:
        	phone.checkGeoCountry(intArg1);
          break;

        case TASK_HTTP_REQ:
        {
        	// An empty reply is replaced by an error text so listeners of the ANSWER event always
        	// get a value. The request text is included so replies can be matched to requests.
        	String httpanswer=phone.httpRequest(strArg1,strArg2);
        	if(httpanswer.length()<1) httpanswer="ERROR: no answers";
        	answer=httpanswer;
        	phone.sendEvent("ANSWER,RESULT:" + httpanswer + ", REQUEST:" + strArg1 + ",EOFANSWER",240);
          if(phone.logLevel>=5) phone.log(5,"EVENT,http async api req answer is " + httpanswer);
          break;
        }
          
        case TASK_API_REQ:
        {
        	// The full reply goes to the SERVERCONTACTS event and to handleContactListAnswer.
        	// answer and the log keep at most 100 characters.
        	String apianswer=phone.apiRequest(strArg1);
        	if(apianswer.length()<1) apianswer="noneexists";
        	phone.sendEvent("SERVERCONTACTS," + apianswer,241);
        	String logmsg=apianswer;
        	if(logmsg.length()>100) logmsg=logmsg.substring(0,100);
        	answer=logmsg;
          if(phone.logLevel>=5) phone.log(5,"EVENT,api req answer is " + logmsg);
          handleContactListAnswer(apianswer);           
          break;
        }

        case TASK_USER_LICENSE_KEY_INPUT:
            phone.licenseKeyInput(strArg1);
        		break;
        		
        case TASK_DNS_LOOKUP_SRV:
        {
        		// An empty host ends the job before any counter or shared list is touched.
        		if(strArg1 == null || strArg1.length() < 1)
            {
            	phone.log(5,"EVENT,async task no dns lookup parameter a");
            	break;
            }
        		// srvLookups counts lookups in flight. It is decremented afterwards, but never
        		// below 0.
        		phone.srvLookups++;
        		boolean forced=false;
        		if(strArg2.equals("forced")) forced=true;
        		// Registers the lookup in phone.dnsActions as 's+threadId+host;' and removes it
        		// after the lookup. For example, thread 42 resolving host h adds 's+42+h;'.
        		String dnsaction="s+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + strArg1 + ";";
        		if(phone.dnsActions.contains(";" + dnsaction)==false) phone.dnsActions=phone.dnsActions + dnsaction;
        		
        		// strArg2 equal to 'forced' sets the forced flag; intArg1 is passed through.
        		String dnsres=phone.lookupSrv(strArg1,forced,intArg1);        		
        		if(dnsres==null || dnsres.length() < 1) dnsres="-";
        		answer=dnsres;
        		// One host name is logged only at level 7 or above, and all others from level 5.
        		if(phone.logLevel>=5 && (phone.logLevel>=7 || strArg1.equalsIgnoreCase("mnt.voip.example")==false)) phone.log(5,"EVENT,async task dns srv finished for " + strArg1 + ": " + dnsres);
        		if(phone.srvLookups>0) phone.srvLookups--;
        		// The result is published in single shared fields, with srvResultReady set to 1. A
        		// later lookup of another host overwrites an earlier one.
        		phone.lastSrvHost=strArg1;
        		phone.lastSrvResult=dnsres;
        		phone.srvResultReady=1;
            phone.dnsActions=phone.replaceText(phone.dnsActions,dnsaction,""); // unreg action
        		break;
        }
        		
        case TASK_DNS_LOOKUP_A:
        {
        		if(strArg1 == null || strArg1.length() < 1)
              {
              	phone.log(5,"EVENT,async task no dns lookup parameter a");
              	break;
              }
        		phone.aLookups++;
        		boolean forced=false;
        		if(strArg2.equals("forced")) forced=true;
        		String dnsaction="a+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + strArg1 + ";";
        		if(phone.dnsActions.contains(";" + dnsaction)==false) phone.dnsActions=phone.dnsActions + dnsaction;
        		
        		String dnsres;
        		// dnsResolverMode 0 selects lookupADefault; any other value selects lookupA. The
        		// counter, registration and publishing follow the SRV case with the 'a+' prefix.
        		if(phone.dnsResolverMode != 0)
        		{
        			dnsres=phone.lookupA(strArg1,forced,intArg1);
        		}
        		else
        		{
        			dnsres=phone.lookupADefault(strArg1,forced,intArg1);
        		}
        		if(dnsres==null || dnsres.length() < 1) dnsres="-";
        		answer=dnsres;
        		if(phone.logLevel>=5 && (phone.logLevel>=7 || strArg1.equalsIgnoreCase("mnt.voip.example")==false)) phone.log(5,"EVENT,async task dns a finished for " + strArg1 + ": " + dnsres);
        		if(phone.aLookups>0) phone.aLookups--;
        		phone.lastAHost=strArg1;
        		phone.lastAResult=dnsres;
        		phone.aResultReady=1;
           	phone.dnsActions=phone.replaceText(phone.dnsActions,dnsaction,""); // unreg action
        		break;
        }

        case TASK_DNS_LOOKUP_G:
        {
        		if(strArg1 == null || strArg1.length() < 1)
            {
            	phone.log(5,"EVENT,async task no dns lookup parameter g");
            	break;
            }
        		// The address known before resolving is kept so a change can be detected after
        		// resolveServerAddress.
        		String oid=phone.knownAddress(strArg1); // ip or old
        		// strArg2 is parsed as a long and passed on together with intArg1.
        		String resolved=phone.resolveServerAddress(strArg1,intArg1,PhoneCore.strToLong(strArg2),true);
        		if(resolved != null) answer=resolved;

        		// Removes the host from the comma-wrapped pendingLookups list, so ',a,b,' without
        		// b becomes ',a,'.
        		String rem="," + strArg1 + ",";
        		phone.pendingLookups=phone.replaceText(phone.pendingLookups,rem,",");
        		
            // Only a result that is an IP address is appended to resolvedHosts and can count as a
            // change.
            if(resolved!=null && resolved.length()>1 && phone.isIp(resolved)==true) 
            {
            	phone.resolvedHosts=phone.resolvedHosts + strArg1 + ",";
            	// A change is acted on only when an earlier address existed and differs, the
            	// server is in use, and the core is neither shutting down nor stopping and has a
            	// stack.
            	if(oid!=null && oid.length()>0 && oid.equals(resolved)==false &&
                		phone.isServerInUse(strArg1)==true && phone.shuttingDown==false && phone.stopRequested==false && phone.stack != null)
                {
                	if(phone.logLevel>=2) phone.log(2,"EVENT,server address changed for " + strArg1 + " from " + oid + " to " + resolved);
                	phone.serverAddressUpdated(strArg1,resolved,"",-1,-1);
                	
                	// Each change increments serverEpoch, timestamps it and saves it. updatedms is
                	// the time since the previous change, or 9999999 when none was recorded, and
                	// it feeds the restart rule below.
                	long oepoch=phone.serverEpoch;
                	long updatedms=9999999L;
                	if(phone.epochTime!=0L) updatedms=PhoneCore.now() - phone.epochTime;
                	phone.serverEpoch++;
                	phone.epochTime=PhoneCore.now();
           				phone.saveEpoch();
           				PhoneCore.serverAddressChanged=true;
           				phone.connectionState=6;
           				
              		// A restart is considered only when registrationState is 2 or more, no call is
              		// active, and the stack is running or restarting. It is also skipped if the
              		// last stack restart was within the past 4 s; a negative difference from a
              		// clock change counts as not recent.
              		if(phone.registrationState>=2 && phone.isInCall()==false && (phone.lastStackRestart==0L || (PhoneCore.now()-phone.lastStackRestart<4000L && PhoneCore.now()-phone.lastStackRestart >= 0L)==false) && (phone.stackRunning==true || phone.stackRestarting==true)) 
              		{
              			if(phone.stackRestarting==true)
              			{ // wait for a pending restart, max 10 sec
              				// Polls up to 100 times at 100 ms, about 10 s, for a pending restart
              				// to finish, stopping early on abort or core stop.
              				for(int kc100=0;kc100<100;kc100++)
              				{
              					if(phone.stackRestarting==false) break;
              					if(aborted == true) break;            					
              					if(phone.stopRequested==true) break;        						
              					if(isAlive()==false) break;
              					Thread.sleep(100L);            					
              				}            				
              			}

              			if((phone.lastStackRestart!=0L && PhoneCore.now()-phone.lastStackRestart<4000L && PhoneCore.now()-phone.lastStackRestart >= 0L)==false
              					&& aborted == false && isAlive() == true && phone.shuttingDown == false)      		       		
              			{
              				// The required quiet time grows with the cube of the previous epoch:
              				// 60 s × epoch³. At epoch 2 a restart needs more than 480 s since the
              				// previous change, and at epoch 1 more than 60 s. An epoch below 1
              				// always allows it.
              				if(phone.stopRequested == false && phone.stack != null && phone.restartOnAddressChange==true && phone.isInCall() == false
              						&& (oepoch<1L || updatedms > 60000L*oepoch*oepoch*oepoch))
              				{
              					if(phone.logLevel>=2) phone.log(2,"EVENT,restart sipstack on server address change");
              					phone.stack.restart(true,1); // restart stack
              				}
              			}												
              		}            
                }
            }
            break;
        }

		case TASK_COMMON_INIT2:
			// intArg1 is an optional delay in milliseconds. The wait's result is ignored, so an
			// abort only shortens the delay and commonInit2 still runs.
			if(intArg1>0) 
			{ // milliseconds
				waitUnlessStopped((long)intArg1);
			}
			if(phone!=null) phone.commonInit2();
			break;

			case TASK_API_STOP:
			{
					// objArg is cleared before apiStop so the task no longer holds the controller.
					// A null controller skips the call.
					StackController sc=(StackController)objArg;
					if(sc != null)
					{
						objArg=null;
						phone.apiStop(sc,intArg1,intArg2,0);
					}
					objArg=null;
					break;
			}

			case TASK_API_EXIT:
			{
					// intArg1 above 0 becomes apiExit's boolean argument; the controller is passed
					// even if null.
					StackController scc=(StackController)objArg;
					objArg=null;
					phone.apiExit(scc,intArg1>0);
					break;
			}
		 
		case TASK_LOCAL_IP_FROM_GOO:
		{
			// localIpLookups is raised while the lookup runs. An empty or null result is stored as
			// '-' in both answer and googleLocalAddress.
			phone.localIpLookups++;
			String localaddr=phone.localAddressFromGoogle();
			if(localaddr==null || localaddr.length()<1) localaddr="-";
			answer=localaddr;
			phone.log(6,"EVENT,async task local addr from google: " + localaddr);
			phone.googleLocalAddress=localaddr;				
			phone.localIpLookups--;
			break;
		}
		
			case TASK_AUDIO_CLOSE_PLAYER:
			{
				// The reference is taken and objArg cleared; a null player is skipped.
				AudioPlayer audp=(AudioPlayer)objArg;
				objArg=null;
				if(audp != null) audp.close(playbackFlag);
				break;
			}

			case TASK_AUDIO_CLOSE_RECORDER:
			{
				AudioRecorder audr=(AudioRecorder)objArg;
				objArg=null;
				if(audr != null) audr.close(playbackFlag);
				break;
			}
				
			case TASK_START_MEDIA:
			{
				Endpoint epm=(Endpoint)objArg;
				objArg=null;
				if(epm != null)
				{
					phone.markMedia("startmedia");
					result=epm.startMedia(intArg1,strArg1);					
				}
				break;
			}

			case TASK_PLAY_RINGTONE:
			{
				// A start while the ring is muted is turned into a stop.
				if(playbackFlag==true && phone.ringMuted==true) playbackFlag=false; // mute ring tone if muted previously
				// 1 marks a start in progress and 0 a stop. A stop task writing 0 during a start
				// is detected after the start call returns.
				if(playbackFlag==true) ringState=1;
				else ringState=0;
				boolean isoutgoingcall=false;
				if(strArg2.length()>0 && strArg2.equalsIgnoreCase("outgoingcall")) isoutgoingcall=true;
				
				if(phone.api!=null) 
				{
					phone.api.PlayRingToneInner(playbackFlag,intArg1,isoutgoingcall);
					if(playbackFlag==true)
					{ // stop again if a stop was requested meanwhile
						// Example: task A sets 1 and enters PlayRingToneInner. Task B asks to stop
						// and sets 0 meanwhile. When A returns it sees 0 and stops the tone again,
						// so the ring does not keep playing. A start always resets the state to -1
						// afterwards.
						if(ringState==0)
						{
							if(phone.logLevel>=5) phone.log(5,"EVENT,ring stopped while start finished. Stopping again");
							phone.api.PlayRingToneInner(false,intArg1,isoutgoingcall);							
						}
						ringState=-1;
					}
				}
				break;
			}
				
      case TASK_GET_AUDIO_CFG:      	
      	result=phone.loadAudioConfig();
    		break;

      case TASK_REFRESH_MIXERS:
      {
      	String amixers="";
      	// result becomes 1 when refreshMixers returned any text, and otherwise stays 0.
      	if(phone.refreshMixers().length()>0) result=1;
    		break;
      }

     	case TASK_LCC_ERR_DISPLAY:
      	phone.displayLccError();
    		break;

     	case TASK_WPAPI_TCP_SERVER:
     	case TASK_WPAPI_TCP_CLIENT:
     	case TASK_WPAPI_TCP_UDP:
     	case TASK_WPAPI_TLS_SERVER:
     		// The TCP server uses startServer(2) and the TLS server startServer(4). All four are
     		// marked blocking in run().
     		if(taskType==TASK_WPAPI_TCP_SERVER) phone.api.wpapi.startServer(2);
     		else if(taskType==TASK_WPAPI_TCP_CLIENT) phone.api.wpapi.startTcpClient();
     		else if(taskType==TASK_WPAPI_TCP_UDP) phone.api.wpapi.startTcpUdp();
     		else if(taskType==TASK_WPAPI_TLS_SERVER) phone.api.wpapi.startServer(4);     		
      	break;

     	case TASK_WPAPI_SRV_TCP_CLIENT:
     		// Passes this task so the handler can check its stop state. intArg1 is the port and
     		// objArg the accepted Socket, released afterwards.
     		phone.api.wpapi.handleServerClient(this,intArg1,(Socket)objArg); // port,client
     		objArg=null;
      	break;

     	case TASK_TLS_CERT_DOWNLOAD:
     		phone.downloadTlsCert(false);
      	break;
      	
     	case TASK_WRITE_TEXT_FILE:
     		// phone.fileWriter points at this task only while the write runs.
     		phone.fileWriter=this;
     		phone.writeTextFile(strArg1,strArg2,playbackFlag);
     		// The file name is removed from phone.pendingFiles while holding that object's
     		// monitor, after the write finished. It is strArg2 here and strArg1 for binary files.
     		synchronized(phone.pendingFiles)
     		{		
     			phone.pendingFiles=phone.replaceText(phone.pendingFiles,"," + strArg2 + ",",""); // unreg action
     		}
     		phone.fileWriter=null;
      	break;

      case TASK_WRITE_BINARY_FILE:
      	phone.fileWriter=this;
      	phone.writeBinaryFile(binaryData,intArg1,strArg1);
      	synchronized(phone.pendingFiles)
      	{		
      		phone.pendingFiles=phone.replaceText(phone.pendingFiles,"," + strArg1 + ",",""); // unreg action
      	}
      	phone.fileWriter=null;
      	break;

  		case TASK_START_FFMPEG:
  			startFfmpeg();
  			break;

  		case TASK_START_FFPLAY:
  			startFfplay();
  			break;
  			
  		case TASK_STOP_FFMPEG:
  		{
  			// Resolves the VideoModule up front. The number is only passed on to
  			// defaultVideoModule or ensureDialog.
  			getVideoStateAt(123);
  			// Recorder states used in this file: 1 starting, 2 running, 3 stop begun, 4 quit sent,
  			// 5 a new start waiting, 6 stopped, 7 failed. A value of 6 or more means nothing is
  			// left to stop.
  			if(getVideoState().recorder().state >= 6)
  			{
  				if(phone.logLevel>=5) getVideoState().log(5,"EVENT,(warn) video recording already stopped: " + getVideoState().stateName(getVideoState().recorder().state));
  				logAbrupt();
  				return;
  			}
  			// Running or starting recorders move to 3; states 4 and 5 are kept.
  			if(getVideoState().recorder().state < 3) getVideoState().recorder().state=3;
  			
  			String vramsg="VIDEO,STOP,";
  			int vrtype=getVideoState().videoType;
  			if(vrtype != 3 && vrtype != 4) vrtype=3;
  			vramsg+=PhoneCore.intToStr(vrtype) + ",";
  			vramsg+=PhoneCore.intToStr(intArg1)+",";
  			vramsg+=getVideoState().sdpId+",";
  			phone.sendEvent(vramsg,244);
  			Process vrproc=getVideoState().recorder().process;
  			
  			// In provider mode 3 an external module runs the recording, so the state goes straight
  			// to 6 and no process is touched.
  			if(phone.providerMode==3)
  			{ // handled by an external module
  				getVideoState().recorder().state = 6;
  				if(phone.logLevel>=5) getVideoState().log(5,"EVENT,video recording stop on line: " + PhoneCore.formatInt(intArg1));          	
  				getVideoState().update();
  				break;
  			}
  			if(phone.logLevel>=5 && getVideoState().recorder().process !=null) getVideoState().log(5,"EVENT,ffmpeg video recording stop on line: " + PhoneCore.formatInt(intArg1));          	
  			
  			if(phone.isProcessAlive(getVideoState().recorder().process)==true)
  			{
  				// platformed records whether the quit characters were written. If not, state 4 is
  				// rolled back to 3 below, so no stage waits for a voluntary exit.
  				boolean platformed=false;
	  			try
	  			{
	  				if(getVideoState().recorder().state == 3)
	  				{
	  					// 4 tells the second stage that ffmpeg was asked to quit and deserves time
	  					// to exit on its own.
	  					getVideoState().recorder().state =4;
	  				}
	  				// The second stage is started before ffmpeg's stdin is written, so cleanup
	  				// goes ahead even if the write hangs or throws.
	  				new AsyncTask(phone,AsyncTask.TASK_STOP_FFMPEG2,objArg);
	  				BufferedWriter oustFfmpeg=new BufferedWriter(new OutputStreamWriter(getVideoState().recorder().process.getOutputStream()));
	  				// Sends ffmpeg's interactive quit key 'q', then ESC (27) and Ctrl-C (3),
	  				// flushing after each, and closes stdin.
	  				if(oustFfmpeg != null)
	  				{
	  					// ask ffmpeg to quit
	  					oustFfmpeg.write("q");
	  					platformed=true;
	  					
	  					if(phone.logLevel>=9) getVideoState().log(9,"EVENT,video recording quite on line: " + PhoneCore.formatInt(intArg1) + " type: " + PhoneCore.formatInt(intArg2)); 
	  					oustFfmpeg.flush();
	  					
	  					oustFfmpeg.write(27); 
	  					oustFfmpeg.flush();
	  					oustFfmpeg.write(3);
	  					oustFfmpeg.flush();
	  					
	  					oustFfmpeg.close();
	  					oustFfmpeg=null;
	  					
	  					// If ffmpeg already exited, the recorder is cleared and marked stopped at
	  					// once.
	  					if(phone.isProcessAlive(getVideoState().recorder().process)==false) 
	  					{
	  						getVideoState().recorder().process=null;
	  						getVideoState().clearRecorder();
	  						getVideoState().recorder().state =6;
	  						getVideoState().update();
	  					}	  		    					
	  				}
	  			}
	  			catch(Throwable e){}	     
	  				
	  			if(platformed==false && getVideoState().recorder().state == 4) 
    			{
    				getVideoState().recorder().state = 3;
    			}
  			}
  			// Readers are detached from the recorder and closed on their own threads.
  			// BufferedReader.close waits for the lock held by a thread blocked in readLine.
  			BufferedReader bris1 = getVideoState().recorder().stdout;
  			getVideoState().recorder().stdout=null;
  			if(bris1!=null) {
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,bris1);
  				bris1=null;
  			}
  			
  			BufferedReader brir1 = getVideoState().recorder().stderr;
  			getVideoState().recorder().stderr=null;
  			if(brir1!=null) {
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,brir1);
  				brir1=null;
  			}	
  			
  			if(vrproc != null)
  			{
  				try { 
  					// With a quit pending, ffmpeg gets up to 2 s. Stage two takes
  					// recorder().process after at most about 1.9 s of waiting, so this stage then
  					// leaves the stop to it.
  					if(getVideoState().recorder().state == 4)
  					{ // quit request is pending, give it some time
  						waitUnlessStopped(2000L);
  					}
  					if(getVideoState().recorder().process != null)
  					{
  						// ffmpegStopMode and the configured process name decide how stopProcess
  						// ends the process.
  						phone.stopProcess(vrproc,phone.ffmpegStopMode,getVideoState().ffmpegProcessName);
  						if(phone.logLevel>=9) getVideoState().log(9,"EVENT,ffmpeg video recording stopped"); 
  					}
  				}
  				catch(Throwable e)
  				{}
  	
  				vrproc=null;
  			}
  			break;
  		}
  			
  		case TASK_STOP_FFMPEG2:
  		{
  			getVideoStateAt(124);      	
  	    if(phone.logLevel>=5 && getVideoState().recorder().process != null) getVideoState().log(5,"EVENT,ffmpeg video recording stop2"); 
  	    // Gives stage one time to send the quit: 700 ms unless a new start is waiting (state 5),
  	    // then 1.2 s more while a quit is pending (state 4).
  	    if(getVideoState().recorder().state != 5) waitUnlessStopped(700L);
  			if(getVideoState().recorder().state== 4)
  			{
  				waitUnlessStopped(1200L);
  			}
  			
  			BufferedReader bris2 = getVideoState().recorder().stdout;
  			getVideoState().recorder().stdout=null;
  			BufferedReader brir2 = getVideoState().recorder().stderr;
  			getVideoState().recorder().stderr=null;
  			
  			// Taking the process out of the shared state first means only this stage stops it.
  			Process vrproc=getVideoState().recorder().process;
  			getVideoState().recorder().process = null;
  			if(vrproc != null)
  			{
  				if(phone.isProcessAlive(vrproc)==true)
  				{
  					try
  					{
  						if(getVideoState().recorder().state== 4){
  							waitUnlessStopped(1200L);
  						}

  						phone.stopProcess(vrproc,phone.ffmpegStopMode,getVideoState().ffmpegProcessName);	    					
  						if(phone.logLevel>=9) getVideoState().log(9,"EVENT,ffmpeg video recording stopped2"); 
  					}
  					catch(Throwable e)
  					{}
  				}
  				vrproc=null;
  			}
  			
  			if(bris2!=null){
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,bris2);
  				bris2=null;
  			}
  			if(brir2!=null) {
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,brir2);
  				brir2=null;
  			}			
  		  
  			// With no process recorded, it waits 1 s more unless a start is waiting. If still none
  			// is recorded, it kills any process named ffmpeg or by the configured name, catching
  			// one that outlived its handle.
  			if(getVideoState().recorder().process == null) 
  			{
  				if(getVideoState().recorder().state != 5)
  				{
  					waitUnlessStopped(1000L);
  				}
  				if(getVideoState().recorder().process == null)
  				{
  					if(phone.processExists("ffmpeg")==true) phone.killProcess("ffmpeg");
  					if(phone.processExists(getVideoState().ffmpegProcessName)==true) phone.killProcess(getVideoState().ffmpegProcessName);	    					
  				}
  			}
  			// Always ends in state 6 and publishes it with update().
  			getVideoState().clearRecorder();
  			getVideoState().recorder().state = 6;
  			getVideoState().update();
  			break;
  		}
  			
  		case TASK_STOP_FFPLAY:
  		{
  			getVideoStateAt(125);
  			// intArg2 below 1 takes the module's playMode, and any kind other than 2, 5 or 6
  			// becomes 2. Each kind has its own process, state, readers and window title fields.
  			if(intArg2 < 1) intArg2=getVideoState().playMode;
  			if(intArg2 != 2 && intArg2 != 5 && intArg2 != 6){
  				intArg2=2;
  			}
  			Process vpproc=null;
  			String vptitle="";
  			switch(intArg2)
  			{
  				case 5:
  					// Already stopped (6 or more) with no process left: the job logs a warning and
  					// ends through logAbrupt.
  					if(phone.directPreviewState >= 6 && phone.directPreviewProcess==null)
  		      {
  		      	if(phone.logLevel>=5) getVideoState().log(5,"EVENT,(warn) video preview direct already stopped: " + getVideoState().stateName(phone.directPreviewState));
  		      	logAbrupt();
  		      	return;
  		      }
  					// 3 marks that a stop has begun, the same convention as the recorder.
  					phone.directPreviewState=3;    			
  					vpproc=phone.directPreviewProcess;
  					vptitle=phone.directPreviewTitle;
  					break;
  		    
  				case 6:
  					if(phone.streamPreviewState >= 6 && phone.streamPreviewProcess==null)
  					{
  						if(phone.logLevel>=5) getVideoState().log(5,"EVENT,(warn) video preview direct already stopped: " + getVideoState().stateName(phone.streamPreviewState));
  						logAbrupt();
  						return;
  					}
  					phone.streamPreviewState=3;    			
  					vpproc=phone.streamPreviewProcess;
  					vptitle=phone.streamPreviewTitle;
  					break;
  					
  				default:
  					if(getVideoState().playState >= 6 && getVideoState().playProcess==null)
  					{
  						if(phone.logLevel>=5) getVideoState().log(5,"EVENT,(warn) video preview direct already stopped: " + getVideoState().stateName(getVideoState().playState));
  						logAbrupt();
  						return;
  					}
  					getVideoState().playState=3;
  					vpproc=getVideoState().playProcess;
  					vptitle=phone.remoteVideoTitle;
  					break;
  			}
  			
  			// Unlike the recorder stop, the type field is the playback kind itself, e.g.
  			// 'VIDEO,STOP,5,...' for the direct preview.
  			String vpmsg="VIDEO,STOP,";
  			vpmsg+=PhoneCore.intToStr(intArg2) + ",";
  			vpmsg+=PhoneCore.intToStr(intArg1)+",";
  			vpmsg+=getVideoState().sdpId+",";
  			phone.sendEvent(vpmsg,245);
  			
  			// The player window is closed by the title stored when it was started.
  			if(vptitle.length()>0 && phone.windowHelper!=null) phone.windowHelper.closeWindow(vptitle,0);

  			// In provider mode 3 an external module plays the video, so only the state of the kind
  			// is set to 6.
  			if(phone.providerMode==3)
  			{ // handled by an external module
  				if(phone.logLevel>=5) getVideoState().log(5,"EVENT,video play stop on line: " + PhoneCore.formatInt(intArg1) + " type: " + PhoneCore.formatInt(intArg2));
  				switch(intArg2)
  				{
  					case 5:
  						phone.directPreviewState=6;
  						break;
  					case 6:
  						phone.streamPreviewState=6;
  						break;
  					default:
  						getVideoState().playState=6;
  						break;
  				}
  				getVideoState().update();
  				break;
  			}
  			if(phone.logLevel>=5 && vpproc!=null) getVideoState().log(5,"EVENT,ffplay video play stop on line: " + PhoneCore.formatInt(intArg1) + " type: " + PhoneCore.formatInt(intArg2));          	
  			
  			if(phone.isProcessAlive(vpproc)==true)
  			{
  				boolean platformed=false;
  				try
  				{   			
  					switch(intArg2)
  					{
  						case 5:
  							// 4 marks a quit sent, which stage two and the waits below rely on.
  							phone.directPreviewState=4;
  							break;
  						case 6:
  							phone.streamPreviewState=4;
  							break;
  						default:
  							getVideoState().playState=4;
  							break;
  					}

  					// Stage two receives line, kind and endpoint and is started before ffplay's
  					// stdin is written.
  					new AsyncTask(phone,AsyncTask.TASK_STOP_FFPLAY2,intArg1,intArg2,objArg);
  					BufferedWriter oustFfplay=new BufferedWriter(new OutputStreamWriter(vpproc.getOutputStream()));
  					// Sends the same quit sequence as the recorder stop. If the process is gone
  					// right afterwards, the kind is cleared and marked stopped at once.
  					if(oustFfplay != null)
  					{
  						// ask ffplay to quit
  						oustFfplay.write("q");
  						platformed=true;
  						
  						if(phone.logLevel>=9) getVideoState().log(9,"EVENT,video play quite on line: " + PhoneCore.formatInt(intArg1) + " type: " + PhoneCore.formatInt(intArg2)); 
  						oustFfplay.flush();
  						
  						oustFfplay.write(27); 
  						oustFfplay.flush();
  						oustFfplay.write(3);
  						oustFfplay.flush();
  						
  						oustFfplay.close();
  						oustFfplay=null;
  						
  						if(phone.isProcessAlive(vpproc)==false) 
  						{
  							switch(intArg2)
  							{
  								case 5:
  									phone.directPreviewProcess=null;
  									phone.directPreviewState=6;
  									break;
  								case 6:
  									phone.streamPreviewProcess=null;
  									phone.streamPreviewState=6;
  									break;
  								default:
  									getVideoState().playProcess=null;
  									getVideoState().clearPlayer();
  									getVideoState().playState=6;
  									break;
  							}
  		        	getVideoState().update();
  						}	  		    					
  					}
  				}
  				catch(Throwable e){}
  	      	
  				// If the quit could not be written, state 4 falls back to 3, so no stage waits for
  				// a voluntary exit.
  				if(platformed==false)
  				{
  					switch(intArg2)
  					{
  						case 5:
  							if(phone.directPreviewState == 4)
  							{
  								phone.directPreviewState = 3;
  							}
  							break;
  						case 6:
  							if(phone.streamPreviewState == 4)
  							{
  								phone.streamPreviewState = 3;
  							}
  							break;
  						default:
  							if(getVideoState().playState == 4) 
  							{
  								getVideoState().playState = 3;
  							}
  							break;
  					}
  				}	      	
  			}
      	else
      	{
      		if(phone.logLevel>=9) getVideoState().log(9,"EVENT,video play stop on line: " + PhoneCore.formatInt(intArg1) + " type: " + PhoneCore.formatInt(intArg2) + " but process is not alive anymore"); 	          
      	}	      	
  			
  			// The kind's stdout and stderr readers are detached and closed in separate tasks, as
  			// for the recorder.
  			BufferedReader bris1=null;
  			BufferedReader brir1=null;
  			switch(intArg2)
  			{
  				case 5:
  					bris1=phone.directPreviewOut;
  					phone.directPreviewOut=null;
  					brir1=phone.directPreviewErr;
  					phone.directPreviewErr=null;
  					break;
  				case 6:
  					bris1=phone.streamPreviewOut;
  					phone.streamPreviewOut=null;
  					brir1=phone.streamPreviewErr;
  					phone.streamPreviewErr=null;
  					break;
  				default:
  					bris1=getVideoState().playOut;
  					getVideoState().playOut=null;
  					brir1=getVideoState().playErr;
  					getVideoState().playErr=null;
  					break;
  			}
  			
  			if(bris1!=null){
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,bris1);
  				bris1=null;
  			}
  			if(brir1!=null){
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,brir1);
  				brir1=null;
  			}			
  		  
  			// With a quit pending, the process gets up to 2.5 s. It is then stopped with
  			// ffplayStopMode and the kind is cleared and marked 6. Only the remote kind also
  			// clears the player data.
  			if(vpproc != null)
  			{
  				try
  				{
  					switch(intArg2)
  					{
  						case 5:
  							if(phone.directPreviewState == 4) waitUnlessStopped(2500L);
  							break;
  						case 6:
  							if(phone.streamPreviewState == 4) waitUnlessStopped(2500L);
  							break;
  						default:
  							if(getVideoState().playState == 4) waitUnlessStopped(2500L);
  							break;
  					}
  		      
  		    	if(vpproc != null)
  		    	{
  		    		phone.stopProcess(vpproc,phone.ffplayStopMode,getVideoState().ffplayProcessName);
  		    		switch(intArg2)
      				{
  		    			case 5:
  		    				phone.directPreviewProcess=null;
  		    				phone.directPreviewState=6;
  		    				break;
  		    			case 6:
  		    				phone.streamPreviewProcess=null;
  		    				phone.streamPreviewState=6;
  		    				break;
  		    			default:
  		    				getVideoState().playProcess=null;
  		    				getVideoState().clearPlayer();
  		    				getVideoState().playState=6;
  		    				break;
      				}
  		      	if(phone.logLevel>=9) getVideoState().log(9,"EVENT,video play stopped on line: " + PhoneCore.formatInt(intArg1) + " type: " + PhoneCore.formatInt(intArg2));
  						getVideoState().update();
  		       }
  		    }
  		    catch(Throwable e)
  		    {}
  		    vpproc=null;
  			}
  			break;
  		}

  		case TASK_STOP_FFPLAY2:
  		{
  			getVideoStateAt(125);
  			if(intArg2 != 2 && intArg2 != 5 && intArg2 != 6){
  				intArg2=2;
  			}
  			Process vpproc=null;
  			BufferedReader bris1=null;
  			BufferedReader brir1=null;

  			// Waits 1 s unless a new start is waiting (5), and 3.2 s more while a quit is pending
  			// (4). It then takes the process and readers out of the shared fields so only this
  			// stage handles them.
  			switch(intArg2)
  			{
  				case 5:
  					if(phone.directPreviewState != 5) waitUnlessStopped(1000L);
  					if(phone.directPreviewState== 4)
  					{
  						waitUnlessStopped(3200L);
  					}
  		    	vpproc=phone.directPreviewProcess;
  		    	bris1=phone.directPreviewOut;
  		    	brir1=phone.directPreviewErr;
  		    	phone.directPreviewProcess=null;
  		    	phone.directPreviewOut=null;
  		    	phone.directPreviewErr=null;
  		    	break;
  		    
  				case 6:
  					if(phone.streamPreviewState != 5) waitUnlessStopped(1000L);
  					if(phone.streamPreviewState== 4){
  						waitUnlessStopped(3200L);
  					}
  					vpproc=phone.streamPreviewProcess;
  					bris1=phone.streamPreviewOut;
  					brir1=phone.streamPreviewErr;
  					phone.streamPreviewProcess=null;
  					phone.streamPreviewOut=null;
  					phone.streamPreviewErr=null;
  					break;
  					
  				default:
  					if(getVideoState().playState != 5) waitUnlessStopped(1000L);
  					if(getVideoState().playState== 4){
  						waitUnlessStopped(3200L);
  					}
  					vpproc=getVideoState().playProcess;
  					bris1=getVideoState().playOut;
  					brir1=getVideoState().playErr;
  					getVideoState().playProcess=null;
  					getVideoState().playOut=null;
  					getVideoState().playErr=null;
  					break;
  			}

  	    if(phone.logLevel>=5){
  	    	if(vpproc != null) getVideoState().log(5,"EVENT,ffplay video play stop2 line " + PhoneCore.formatInt(intArg1) + " type " + getVideoState().typeName(intArg2));
  	    	else if(phone.logLevel>=9) getVideoState().log(9,"EVENT,ffplay video play stop2 line " + PhoneCore.formatInt(intArg1) + " type " + getVideoState().typeName(intArg2) + " but process does not exists anymore");
  	    }
  	    
  	    // A still-alive process gets another 2 s if a quit is pending before stopProcess.
  	    if(vpproc != null)
  	    {
  	    	if(phone.isProcessAlive(vpproc)==true)
  	    	{
  	    		try
  	    		{
  	    			switch(intArg2)
  	    			{
  	    				case 5:
  	    					if(phone.directPreviewState == 4) waitUnlessStopped(2000L);
  	    					break;
  	    				case 6:
  	    					if(phone.streamPreviewState == 4) waitUnlessStopped(2000L);
  	    					break;
  	    				default:
  	    					if(getVideoState().playState == 4) waitUnlessStopped(2000L); 
  	    					break;
  	    			}
  	    			phone.stopProcess(vpproc,phone.ffplayStopMode,getVideoState().ffplayProcessName);
  	    			if(phone.logLevel>=9) getVideoState().log(9,"EVENT,ffplay video play stopped2 line " + PhoneCore.formatInt(intArg1) + " type " + getVideoState().typeName(intArg2));
  	    		}
  	    		catch(Throwable e){}
  	    	}
  	    	else
  	    	{
  	    		if(phone.logLevel>=9) getVideoState().log(9,"EVENT,ffplay video play stop2 line " + PhoneCore.formatInt(intArg1) + " type " + getVideoState().typeName(intArg2) + " but process is not alive anymore");
  	    	}
  	    	vpproc=null;
  	    }	

  			if(bris1!=null){
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,bris1);
  				bris1=null;
  			}
  			if(brir1!=null) {
  				new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,brir1);
  				brir1=null;
  			}			
  		  
  	    // Only when no kind holds a process does it wait 1 s more (unless a start is waiting in
  	    // any kind). It then kills leftover processes named ffplay or by the configured name.
  	    if(getVideoState().playProcess == null && phone.directPreviewProcess == null && phone.streamPreviewProcess == null) 
  	    {
  	    	if(phone.directPreviewState != 5 && phone.streamPreviewState != 5 && getVideoState().playState != 5) waitUnlessStopped(1000L);
  				if(getVideoState().playProcess == null && phone.directPreviewProcess == null && phone.streamPreviewProcess == null)
  				{
  					if(phone.processExists("ffplay")==true) phone.killProcess("ffplay");
  					if(phone.processExists(getVideoState().ffplayProcessName)==true) phone.killProcess(getVideoState().ffplayProcessName);	    					
  				}
  			}
  			// Only the remote kind (2) clears the player data; the previews keep theirs.
  			if(intArg2==2)
  			{
  				getVideoState().clearPlayer();
  			}
  			
  			switch(intArg2)
      	{
      		case 5:
      			phone.directPreviewState = 6;      			  
      			break;
      		case 6:
      			phone.streamPreviewState = 6;
      			break;
      		default:
      			getVideoState().playState = 6;
      			break;
      	}
  			
  			if(phone.logLevel >=9){
    			getVideoState().log(9,"EVENT,ffplay video play stop2 done on line " + PhoneCore.formatInt(intArg1) + " type " + getVideoState().typeName(intArg2));
    		}
  			getVideoState().update();
  			break;
  		}

  		// Drains ffmpeg's stdout line by line, logging at level 7, until EOF, abort, shutdown or
  		// process exit. A process whose output pipe is not read can block once the pipe is full.
  		case TASK_FFMPEG_STDOUT:
  		{
  			getVideoStateAt(126);
  	    if(phone.isProcessAlive(getVideoState().recorder().process)==true)
  	    {
  	    	if(phone.logLevel>=5) getVideoState().log(5,"EVENT,ffmpeg video start reading stdout on line: " + PhoneCore.formatInt(intArg1));
  	    	// The reader is stored on the recorder so stop jobs can detach and close it. The null
  	    	// check in the loop condition or an exception from the closed stream then ends the
  	    	// loop.
  	    	getVideoState().recorder().stdout = new BufferedReader(new InputStreamReader(getVideoState().recorder().process.getInputStream()));
  	    	try {    	  	    	
  	    		while(aborted == false && phone.shuttingDown == false && isAlive() == true && getVideoState().recorder().stdout != null && phone.isProcessAlive(getVideoState().recorder().process)==true)
  	    		{
  	    			String tmpOutStr = getVideoState().recorder().stdout.readLine();
  	    			if(tmpOutStr==null) break;
  	    			if(phone.logLevel>=7) getVideoState().log(7,"EVENT, video ffmpeg: " +tmpOutStr);
  	    		}
  	    	}
  	    	catch(Throwable e) {
  	    		if(phone!=null) phone.logError(3,"MAsyncTask ffmpeg stdout",e);  
  	    	}
  	    	
  	    	// A reader still attached is closed by a separate job, as the stop jobs do.
  	    	if(getVideoState().recorder().stdout != null) 
  	    	{
  	    		new AsyncTask(phone,AsyncTask.TASK_STOP_BUFFERED_READER,getVideoState().recorder().stdout);
  					getVideoState().recorder().stdout=null;
  	    	}
  	    	
  	    	// If output ended while the recorder still counts as running (2), a full
  	    	// TASK_STOP_FFMPEG is started so state, events and cleanup follow the usual path.
  	    	if(getVideoState().recorder().state == 2 && getVideoState().recorder().process != null)
  				{
  					if(phone.logLevel >=5) getVideoState().log(5,"EVENT,stop ffmpeg video on stdout close " + PhoneCore.formatInt(getVideoState().recorder().state));
  					new AsyncTask(phone,AsyncTask.TASK_STOP_FFMPEG,intArg1,intArg2,objArg);
  				}
  	    	break;
  	    }
  	    // The process was not alive when this job began; the same clean-up applies if the recorder
  	    // is still marked running.
  	    if(getVideoState().recorder().state == 2 && getVideoState().recorder().process != null)
  	    {
  	    	if(phone.logLevel >=5) getVideoState().log(5,"EVENT,stop ffmpeg video on stdout " + PhoneCore.formatInt(getVideoState().recorder().state));
  	    	new AsyncTask(phone,AsyncTask.TASK_STOP_FFMPEG,intArg1,intArg2,objArg);
  	    }
  	    break;
  		}

  		// Same as the stdout reader but for stderr. It closes its reader itself and never starts a
  		// stop.
  		case TASK_FFMPEG_STDERR:
  		{
  			getVideoStateAt(127);
  	    if(phone.isProcessAlive(getVideoState().recorder().process)==true)
  	    {
  	    	if(phone.logLevel>=5) getVideoState().log(5,"EVENT,ffmpeg video start reading stde on line: " + PhoneCore.formatInt(intArg1));
  	    	getVideoState().recorder().stderr = new BufferedReader(new InputStreamReader(getVideoState().recorder().process.getErrorStream()));
  	    	try {    		    		    		
  	    		while(aborted == false && phone.shuttingDown == false && isAlive() == true && getVideoState().recorder().stderr != null && phone.isProcessAlive(getVideoState().recorder().process)==true)
  	    		{
  	    			String tmpOutStr = getVideoState().recorder().stderr.readLine();
  	    			if(tmpOutStr==null) break;
  	    			if(phone.logLevel>=7) getVideoState().log(7,"EVENT,video ffmpege: " + tmpOutStr);
  	    		}	        	  
  	    	}
  	    	catch(Throwable e) {
  	    		if(phone!=null)
  	    		{	    			
  	    			phone.logError(3,"MAsyncTask ffmpeg stde",e);              			
  	    		}
  	    	}  	      

	    	if(getVideoState().recorder().stderr != null) 
	    	{
	    		try
	    		{
	    			getVideoState().recorder().stderr.close();
	    		}
	    		catch(Throwable e) { }
	    		getVideoState().recorder().stderr=null;
	    	}
  	    }
  	    break;
  		}

  		case TASK_FFPLAY_STDOUT:
  		{
  			getVideoStateAt(128);
  	    // Picks the process for the kind in intArg2: 5 direct preview, 6 stream preview, anything
  	    // else the remote player.
  	    Process pready=null;
  			switch (intArg2)
        {
        	case 5:
        		pready=phone.directPreviewProcess;
        		break;
        	case 6:
        		pready=phone.streamPreviewProcess;
            break;
        	default:
    				pready=getVideoState().playProcess;    				
    				break;
        }
  	    
  	    if(phone.isProcessAlive(pready)==true)
  	    {
  	    	if(phone.logLevel>=7) getVideoState().log(7,"EVENT,ffplay video start reading stdout on line: " + PhoneCore.formatInt(intArg1) + " type: " + getVideoState().typeName(intArg2));

  	    	// The new reader is stored in the kind's stdout field so stop jobs can detach and
  	    	// close it.
  	    	BufferedReader tmpBRdr=new BufferedReader(new InputStreamReader(pready.getInputStream()));
  	    	if(tmpBRdr != null)
  	    	{
  	    		try {
  	    			switch (intArg2)
  	    			{
  	    				case 5:
  	    					phone.directPreviewOut=tmpBRdr;
  	    					break;
  	    				case 6:
  	    					phone.streamPreviewOut=tmpBRdr;
  	    					break;
  	    				default:
  	    					getVideoState().playOut=tmpBRdr;
  	    					break;
  	    			}
  	    	    	  	    	
  	    			// Reads the shared process and reader again for every line. A stop job that
  	    			// nulls either field, or stops the process, ends the loop.
  	    			while(aborted == false && phone.shuttingDown == false && isAlive() == true)
  	    			{
  	    				Process lproc;
  	    				switch (intArg2)
  	    				{
  	    					case 5:
  	    						lproc=phone.directPreviewProcess;
  	    						tmpBRdr=phone.directPreviewOut;
  	    						break;
  	    					case 6:
  	    						lproc=phone.streamPreviewProcess;
  	    						tmpBRdr=phone.streamPreviewOut;
  	    						break;
  	    					default:
  	    						lproc=getVideoState().playProcess;
  	    						tmpBRdr=getVideoState().playOut;
  	    						break;
  	    				}
  	    				
  	    				if(tmpBRdr == null || phone.isProcessAlive(lproc)==false) break;
  	    				String tmpOutStr = tmpBRdr.readLine();
  	    				if(tmpOutStr==null) break;
  	    				if(phone.logLevel>=7) getVideoState().log(7,"EVENT,video ffplay (" + getVideoState().typeName(intArg2) + "): " +tmpOutStr);
  	    			}
  	    		}
  	    		catch(Throwable e) {
  	    			if(phone!=null) phone.logError(3,"MAsyncTask ffplay stdout",e); 
  	    		}
  	    		
   	    		// This job closes its local reader itself and then clears the kind's shared field.
   	    		if(tmpBRdr != null)
	  	  		{
	  					try
	  					{
	  						tmpBRdr.close();
	  					}
	  					catch(Throwable e) {}
	  					tmpBRdr=null;
	  	  		}

  	    		int vrstate;
  	    		Process lvrproc;
  	    		switch (intArg2)
  	    		{
  	    			case 5:
  	    				phone.directPreviewOut=null;
  	    				vrstate=phone.directPreviewState;
  	    				lvrproc=phone.directPreviewProcess;
  	    				break;
  	    			case 6:
  	    				phone.streamPreviewOut=null;
  	    				vrstate=phone.streamPreviewState;
  	    				lvrproc=phone.streamPreviewProcess;
  	    				break;
  	    			default:
  	    				getVideoState().playOut=null;
  	    				vrstate=getVideoState().playState;
  	    				lvrproc=getVideoState().playProcess;
  	    				break;
  	    		}
  	    		
        	// Output ended while the kind is still running (2) with a process: TASK_STOP_FFPLAY is
        	// started for that kind.
        	if(vrstate == 2 && lvrproc != null)
        	{      		
        		if(phone.logLevel>=5) getVideoState().log(5,"EVENT,stop ffplay video on stdout close " + PhoneCore.formatInt(vrstate));
        		new AsyncTask(phone,AsyncTask.TASK_STOP_FFPLAY,intArg1,intArg2,objArg);
        	}  	    		
  	    	}
  	    	break;
  	    }
  	    // The process was not alive when the job began but is still recorded; the same
  	    // running-state check starts a stop.
  	    if(pready != null)
  	    {
  	    	int vrstate;
  	    	switch (intArg2)
  	    	{
  	    		case 5:
  	    			vrstate=phone.directPreviewState;
  	    			break;
  	    		case 6:
  	    			vrstate=phone.streamPreviewState;
  	    			break;
  	    		default:
  	    			vrstate=getVideoState().playState;
  	    			break;
  	    	}
  	    	
  	    	if(vrstate == 2)
  	    	{      	    		
  	    		if(phone.logLevel>=5) getVideoState().log(5,"EVENT,stop ffplay video on stdout " + PhoneCore.formatInt(vrstate));
  	    		new AsyncTask(phone,AsyncTask.TASK_STOP_FFPLAY,intArg1,intArg2,objArg);
  	    	}
  	    }
  	    break;
  		}

  		case TASK_FFPLAY_STDERR:
  		{
  			getVideoStateAt(129);
  	    Process pready=null;
  			switch (intArg2)
        {
        	case 5:
        		pready=phone.directPreviewProcess;
        		break;
        	case 6:
        		pready=phone.streamPreviewProcess;
            break;
        	default:
    				pready=getVideoState().playProcess;    				
    				break;
        }
  	    if(phone.isProcessAlive(pready)==true)
  	    {
     	    if(phone.logLevel>=5) getVideoState().log(5,"EVENT,ffplay video start reading stde on line: " + PhoneCore.formatInt(intArg1) + " type: " + getVideoState().typeName(intArg2));

  	    	// Same as the stdout reader but for stderr, and it never starts a stop.
  	    	BufferedReader tmpBRdr=new BufferedReader(new InputStreamReader(pready.getErrorStream()));
  	    	if(tmpBRdr != null)
  	    	{
  	    		try {
  	    			switch (intArg2)
  	    			{
  	    				case 5:
  	    					phone.directPreviewErr=tmpBRdr;
  	    					break;
  	    				case 6:
  	    					phone.streamPreviewErr=tmpBRdr;
  	    					break;
  	    				default:
  	    					getVideoState().playErr=tmpBRdr;
  	    					break;
  	    			}
  	    	    	  	    	
  	    			while(aborted == false && phone.shuttingDown == false && isAlive() == true)
  	    			{
  	    				Process lproc;
  	    				switch (intArg2)
  	    				{
  	    					case 5:
  	    						lproc=phone.directPreviewProcess;
  	    						tmpBRdr=phone.directPreviewErr;
  	    						break;
  	    					case 6:
  	    						lproc=phone.streamPreviewProcess;
  	    						tmpBRdr=phone.streamPreviewErr;
  	    						break;
  	    					default:
  	    						lproc=getVideoState().playProcess;
  	    						tmpBRdr=getVideoState().playErr;
  	    						break;
  	    				}
  	    				
  	    				if(tmpBRdr == null || phone.isProcessAlive(lproc)==false) break;
  	    				String tmpOutStr = tmpBRdr.readLine();
  	    				if(tmpOutStr==null) break;
  	    				if(phone.logLevel>=7) getVideoState().log(7,"EVENT,video ffplay (" + getVideoState().typeName(intArg2) + "_e): " +tmpOutStr);
  	    			}
  	    		}
  	    		catch(Throwable e) {
  	    			if(phone!=null) phone.logError(3,"MAsyncTask ffplay stde",e); 
  	    		}
  	    		    		  	    		
   	    		// The kind's shared stderr field is cleared only after this job closed its reader.
   	    		if(tmpBRdr != null)
	  	  		{
	  					try
	  					{
	  						tmpBRdr.close();
	  					}
	  					catch(Throwable e) {}
	  					
	  					tmpBRdr=null;
	    				switch (intArg2)
	    				{
	    					case 5:
	    						phone.directPreviewErr=null;
	    						break;
	    					case 6:
	    						phone.streamPreviewErr=null;
	    						break;
	    					default:
	    						getVideoState().playErr=null;
	    						break;
	    				}
	  	  		}
  	    	}
  	    }
  	    break;
  		}

  		case TASK_GET_VIDEO_DEVICES:
  			phone.listVideoDevices();   
  			break;
			
  		case TASK_CHECK_FFMPEG_BIN:
  		case TASK_CHECK_FFMPEG_BIN_X:
  			// binaryCheckLock, when set, serialises binary checks started from several jobs.
  			// intArg1 above 0 selects checkBinaries(false,false), otherwise
  			// checkBinaries(true,false).
  			if(phone.binaryCheckLock!=null) // synchronize since called from various places
  			{
  				synchronized(phone.binaryCheckLock) {
  					if(intArg1>0) phone.checkBinaries(false,false);
  					else phone.checkBinaries(true,false);
  				}
  			}
  			else
  			{
  				if(intArg1>0) phone.checkBinaries(false,false);
  				else phone.checkBinaries(true,false);
  			}
  			break;
  		
  		// Places ten calls to 'testivr3' 300 ms apart, waits 12 s, then calls API_Hangup(-2) three
  		// times. These sleeps do not check for abort.
  		case AsyncTask.TASK_TEST:
  			for(int starti=0;starti<10;starti++)
  			{  			
  				phone.log(3,"EVENT, starting call " + PhoneCore.intToStr(starti));
  				phone.api.API_Call(-1,"testivr3");
  				Thread.sleep(300L);
  			}
  			Thread.sleep(12000L);
  	    for(int starti=0;starti<3;starti++)
  	    {
  	    	phone.api.API_Hangup(-2);
  	    	Thread.sleep(100L);  	    	
  	    }
  			break;

  		case AsyncTask.TASK_MAIN_LOGIC_PREINIT:
  			if(phone.stack != null) phone.stack.preInit();
  			break;
  			
		case TASK_DELAYED_STARTUP_TASKS:
		{
			// Delay before the startup work: 2.5 s normally, 100 ms when either port knock is set
			// or runLevel is below 4. If the wait is cut short by abort, core stop or a waiter,
			// none of the steps below run.
			int casemsec=2500;
			if(PhoneCore.portKnockA>0 || PhoneCore.portKnockB>0) casemsec=100;
			if(PhoneCore.runLevel < 4) casemsec=100;
			if(waitUnlessStopped((long)casemsec) == true)
			{
			result=1;
			int prr=0;
			if(PhoneCore.runLevel < 4) phone.log(5,"EVENT, " + phone.buildName + " " + phone.buildVersion + " txr");
			phone.runStartupChecks(1,false);
      	// License feedback appears only when checks ran, produced a result code, and no license
      	// server key of at least 3 characters is set. The status line and the optional dialog use
      	// the same code: 1 user abort, 2 error, 3 key set, 4 activated, 9 state, 10 invalid, 11
      	// already used, 12 usage exceeded.
      	if(phone.licenseChecks>0 && phone.licenseResult>0 && (PhoneCore.licenseServerKey==null || PhoneCore.licenseServerKey.length()<3))
      	{		
      		if(phone.licenseResult==1) 
      		{
      			if(PhoneCore.licenseFeatureLevel<1) phone.displayStatus("Switched to demo mode on user abort");
      			else if(PhoneCore.licenseFeatureLevel==1) phone.displayStatus("Only basic features on user abort");
      			else phone.displayStatus(PhoneCore.licenseLabel + " required");      			
      		}
      		else if(phone.licenseResult==2) 
      		{
      			phone.displayStatus(PhoneCore.licenseKeyLabel + " is " + phone.licenseStateText.toLowerCase() + " or " + phone.licenseInvalidText);
      		}
      		else if(phone.licenseResult==3) 
      		{
      			phone.displayStatus("The " + PhoneCore.licenseKeyLabel + " have been set");
      		}
      		else if(phone.licenseResult==4) 
      		{
      			phone.displayStatus(PhoneCore.licenseLabel + " activated successfully");
      		}
      		else if(phone.licenseResult==9) 
      		{
      			phone.displayStatus(phone.licenseStateText.toLowerCase() + " " + PhoneCore.licenseKeyLabel);
      		}
      		else if(phone.licenseResult==10) 
      		{
      			phone.displayStatus(PhoneCore.licenseKeyLabel + " " + phone.licenseInvalidText);
      		}
      		else if(phone.licenseResult==11) 
      		{
      			phone.displayStatus("The " + PhoneCore.licenseKeyLabel + " is already used " + phone.licenseUsedByText);
      		}
      		else if(phone.licenseResult==12) 
      		{
      			phone.displayStatus(PhoneCore.licenseKeyLabel + " usage exceeeded");
      		}

      		// showMessageDialog with a null parent opens a modal dialog and blocks this thread
      		// until the user closes it. The later startup steps wait for that.
      		if(phone.canShowDialogs() == true)      			
      		{      			
      			if(phone.licenseResult==1) 
      			{
      				JOptionPane.showMessageDialog(null,"Switched to demo mode (on user abort)",phone.licenseStateText.toLowerCase() + " " + PhoneCore.licenseLabel,JOptionPane.ERROR_MESSAGE);
      			}
      			else if(phone.licenseResult==2) 
      			{
      				JOptionPane.showMessageDialog(null,PhoneCore.licenseLabel + " error",PhoneCore.licenseLabel + " " + phone.productName + " " + phone.productVersion,JOptionPane.ERROR_MESSAGE);
      			}
      			else if(phone.licenseResult==3) 
      			{
      				JOptionPane.showMessageDialog(null,"Thank you. Your " + PhoneCore.licenseKeyLabel + " appears to be valid at first glance and will be verified later." ,PhoneCore.licenseLabel + " Set",JOptionPane.INFORMATION_MESSAGE);
      			}
      			else if(phone.licenseResult==4) 
      			{
      				JOptionPane.showMessageDialog(null,"Thank you. Your " + PhoneCore.licenseKeyLabel + " have been applied.",PhoneCore.licenseLabel + " Activated Successfully",JOptionPane.INFORMATION_MESSAGE);
      			}
      			else if(phone.licenseResult==9)
      			{
      				JOptionPane.showMessageDialog(null,phone.licenseStateText.toLowerCase() + " " + PhoneCore.licenseKeyLabel,PhoneCore.licenseLabel + " " + phone.productName + " " + phone.productVersion,JOptionPane.ERROR_MESSAGE);
      			}
      			else if(phone.licenseResult==10)
      			{
      				JOptionPane.showMessageDialog(null,PhoneCore.licenseKeyLabel + " " + phone.licenseInvalidText,PhoneCore.licenseLabel + " " + phone.productName + " " + phone.productVersion,JOptionPane.ERROR_MESSAGE);      				
      			}
      			else if(phone.licenseResult==11)
      			{
      				JOptionPane.showMessageDialog(null,PhoneCore.licenseKeyLabel + " already used " + phone.licenseUsedByText ,PhoneCore.licenseLabel + " " + phone.productName + " " + phone.productVersion,JOptionPane.ERROR_MESSAGE);      				
      			}
      			else if(phone.licenseResult==12)
      			{
      				JOptionPane.showMessageDialog(null,PhoneCore.licenseKeyLabel + " usage exceeeded",PhoneCore.licenseLabel + " " + phone.productName + " " + phone.productVersion,JOptionPane.ERROR_MESSAGE);      				
      			}      			      			
      		}
      	}
      	// Set after the license stage but before port knocking, stack start and the binary checks
      	// that follow.
      	phone.startupTasksDone=true;
      	// Knock A opens a MediaStream in mode 14, on protocol 5454 if knock B is also set and 0
      	// otherwise, and keeps open()'s result in prr. The payload is the current time, then a
      	// value from phone.decode, then the time again.
      	if(PhoneCore.portKnockA>0)
      	{
      		if(phone.logLevel>=5) phone.log(5,"EVENT,(portknock) init portknock A " + PhoneCore.formatInt(PhoneCore.portKnockState) + "/" + PhoneCore.formatInt(PhoneCore.portKnockA) + "/" + PhoneCore.formatInt(PhoneCore.portKnockB));
      		phone.portKnocker=new MediaStream(phone);			
      		phone.portKnocker.mode=14;
      		int protocol=0;
      		if(PhoneCore.portKnockB>0) protocol=5454;
          prr=phone.portKnocker.open(protocol);
      		String seed=phone.decode("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
      		String pltxt=PhoneCore.formatLong(PhoneCore.now())+seed+PhoneCore.formatLong(PhoneCore.now());
      		
      		String host="";
      		for(int knocki=0;knocki<3;knocki++)
      		{
      			switch(knocki)
      			{
      				case 0: host="host."+phone.serviceDomain;break;
      				case 1: host="www."+phone.serviceDomain;break;
      				case 2: host=phone.decode("encrypted__5__FFsIF14MVhhDDg=="); break;
      				default: break;
      			}

      			String ip=phone.resolveHost(host,85587);
      			if(phone.isIp(ip)==true)
      			{
      				if(phone.logLevel>=5) phone.log(5,"EVENT,(portknock) send portknock to " + PhoneCore.formatInt(knocki) + " / " + host + " / " + ip);
          		phone.portKnocker.send(ip,59998,pltxt);
      			}
      			else
      			{
      				if(phone.logLevel>=5) phone.log(5,"WARNING,(portknock) send portknock failed to " + PhoneCore.formatInt(knocki) + " / " + host + " / " + ip);      				
      			}   			
      		}
      	}           	
      	
      	// Knock B opens its own stream on 5454 only when A's open result was below 7; prr stays 0
      	// when A is off. It replaces any portKnocker reference set by A.
      	if(PhoneCore.portKnockB>0 && prr < 7)
      	{
      		if(phone.logLevel>=5) phone.log(5,"EVENT,(portknock) init portknock B " + PhoneCore.formatInt(PhoneCore.portKnockState) + "/" + PhoneCore.formatInt(PhoneCore.portKnockA) + "/" + PhoneCore.formatInt(PhoneCore.portKnockB));
      		phone.portKnocker=new MediaStream(phone);			
      		phone.portKnocker.mode=14;
      		phone.portKnocker.open(5454);
      	}

      	// Gives the knock exchange 2.4 s before the stack is started.
      	if(PhoneCore.portKnockA>0 || PhoneCore.portKnockB>0)
      	{
      		waitUnlessStopped(2400L);
      	}           	
      	
      	// The stack is started here only if it was not started yet.
      	if(phone.stackStartedFlag<1 && phone.stack != null) phone.stack.start();
      	// Each leftover stderr log of the native binaries is deleted, and result becomes 2 if any
      	// was found.
      	if(phone.fileExists("quarivia_ns_lin64.bin.stderr.log")) {phone.deleteFile("quarivia_ns_lin64.bin.stderr.log");result=2;}
      	if(phone.fileExists("quarivia_lin64.bin.stderr.log")) {phone.deleteFile("quarivia_lin64.bin.stderr.log");result=2;}
      	if(phone.fileExists("quarivia_ns_lin32.bin.stderr.log")) {phone.deleteFile("quarivia_ns_lin32.bin.stderr.log");result=2;}
      	if(phone.fileExists("quarivia_lin32.bin.stderr.log")) {phone.deleteFile("quarivia_lin32.bin.stderr.log");result=2;}
      	if(phone.fileExists("quarivia_ns_lin.bin.stderr.log")) {phone.deleteFile("quarivia_ns_lin.bin.stderr.log");result=2;}
      	if(phone.fileExists("quarivia_lin.bin.stderr.log")) {phone.deleteFile("quarivia_lin.bin.stderr.log");result=2;}
      	
      	// ffmpeg in binary form
      	boolean ckffmpeg=true;
        // The ffmpeg precheck runs only in provider mode 2 with ffmpegMode not 0, 1 or 3.
        // ffmpegMode must also be 2 or 5, or videoCheckMode above 7. Binary checks must be enabled
        // and allowed, and checkBinaries(false,true) must return empty text.
        if(phone.providerMode == 2 && phone.ffmpegMode != 0 && phone.ffmpegMode != 1 && phone.ffmpegMode != 3 && 
            (phone.ffmpegMode == 2 || phone.ffmpegMode==5 || PhoneCore.videoCheckMode > 7) &&
            PhoneCore.binaryCheckDisabled==false && PhoneCore.binariesAllowed()==true && phone.checkBinaries(false,true).length()<1) 
        {
        	// Waits for an idle moment, polling every 2 s up to 600 times (about 20 min). It stops
        	// waiting once there was no user activity for 5 s, no call is active, and the core is
        	// not busy unless forceBinaryCheck is set. An abort leaves ckffmpeg false.
        	for(int ckffmpegc=0;ckffmpegc<600;ckffmpegc++) // max 20 min timeout
        	{
        		if((phone.lastUserActivity==0L || PhoneCore.now()-phone.lastUserActivity > 5000L) && phone.isInCall()==false && (phone.forceBinaryCheck==true || phone.isBusy()==false))
        		{
        			ckffmpeg=true;
        			break;
        		}
        		ckffmpeg=false;
        		if(aborted == true || phone.stopRequested==true || isAlive()==false) break;
        		if(ckffmpegc==0 && phone.videoLogLevel >= 7) phone.log(7,"EVENT,will precheck ffmpeg binaries");
        		Thread.sleep(2000L);            					
        	}

        	if(ckffmpeg==true && aborted == false && phone.stopRequested==false && isAlive()==true)
        	{
        		if(phone.videoLogLevel >= 7) phone.log(7,"EVENT,precheck ffmpeg binaries");
        		ckffmpeg=true;
        		if(phone.binaryCheckLock!=null) // synchronize since called from various places
        		{
        			synchronized(phone.binaryCheckLock) {
        				phone.checkBinaries(false,false);
        			}
        		}
        		else
        		{
        			phone.checkBinaries(false,false);
        		}
        	}
        	else
        	{
        		ckffmpeg=false;
        	}
        }
        
        // video devices
        if(ckffmpeg==true && phone.providerMode == 2 && (PhoneCore.videoCheckMode < 0 || PhoneCore.videoCheckMode > 2) &&
            PhoneCore.binariesAllowed()==true && phone.checkBinaries(true,true).length()>0) 
        {        
        	// Device listing also requires that the precheck was not skipped, provider mode 2,
        	// videoCheckMode outside 0 to 2, and non-empty text from checkBinaries(true,true).
        	if(phone.videoLogLevel >= 7) phone.log(7,"EVENT,precheck video devices");
        	phone.refreshVideoDevices(0);
        }

      	// Without knock B the knock stream stays open for a further 4 s and is then closed.
      	if(phone.portKnocker != null && PhoneCore.portKnockB<1)
      	{
      		waitUnlessStopped(4000L);
      		if(phone.portKnocker != null)
      		{
      			phone.portKnocker.close();
      			phone.portKnocker=null;
      		}
      	}
			}
      	break;
		}

		case TASK_GET_MIXER_INFO:				
			result=phone.loadMixerInfo();        			
			break;

		// Closes a reader handed over by a stop or reader job. The close may wait for a readLine
		// in progress, which is why it runs on its own thread.
		case TASK_STOP_BUFFERED_READER:
			if(objArg != null)
			{            
				try
				{
					((BufferedReader)objArg).close();
				}
				catch(Throwable e)
				{}
				objArg=null;
			}        				
			break;

		// Calls destroyProcess with false; a null process ends the job.
		case TASK_PROCESS_DESTROY:
		{
			Process pdproc=(Process)objArg;
			objArg=null;
			if(pdproc==null) break;
			phone.destroyProcess(pdproc,false);
			break;
		}

		// A process other than the core's keptProcess gets 5 s to end on its own. If it is still
		// alive, processes named by strArg1 and strArg2 are killed and destroyProcess(..., true)
		// is called. keptProcess is released if it was this one.
		case TASK_PROCESS_DESTROY2:
		{
			Process pdproc2=(Process)objArg;
			objArg=null;
			if(pdproc2 != null)
			{
				try
				{
					if(pdproc2 != null && phone.keptProcess!=pdproc2 && phone.isProcessAlive(pdproc2)==true)
					{ // give a chance to terminate the process
						waitUnlessStopped(5000L);            					
						if(pdproc2 != null && phone.keptProcess!=pdproc2 && phone.isProcessAlive(pdproc2)==true)
						{
							if(phone.logLevel>=9) phone.log(9,"EVENT,force terminate process " + strArg1);
							if(strArg1.length()>0) phone.killProcess(strArg1);
							if(strArg2.length()>0) phone.killProcess(strArg2);            						
							phone.destroyProcess(pdproc2,true);            						
						}            				
					}	    				            			
				}
				catch(Throwable e) {}
				if(phone.keptProcess==pdproc2) phone.keptProcess=null;
			}
			break;
		}

		// Two-phase stop. The first job stores the clip in closingClip, starts a delayed job with
		// intArg1 5, and calls stop(), which clears closingClip when it returns. After 3 s the
		// delayed job stops the clip again only if closingClip still points at it, which means the
		// first stop() has not returned.
		case TASK_STOP_AUDIO_CLIP:
			if(intArg1==5) // delayed close of the clip
			{
				if(waitUnlessStopped(3000L)==false || objArg == null || phone.closingClip == null || phone.closingClip != objArg) break;
				phone.closingClip = null;
			}
			if(objArg != null)
			{
				try
				{
					AudioClip whclip=(AudioClip)objArg;
					if(whclip!= null) 
					{
						if(intArg1 != 5)
						{
							phone.closingClip = objArg;
							new AsyncTask(phone,AsyncTask.TASK_STOP_AUDIO_CLIP,objArg,5);
						}
						whclip.stop();
						phone.closingClip = null;
					}
				}
				catch(Throwable e)
				{
					if(objArg == phone.closingClip) phone.closingClip = null;
				}
				objArg=null;
			}
			break;

		// Same request as TASK_HTTP_REQ but without the ANSWER event; callers read answer.
		case TASK_HTTP_REQ_SCURL:
		{
			String scurlanswer=phone.httpRequest(strArg1,strArg2);
			if(scurlanswer.length()<1) scurlanswer="ERROR: no answers";
			answer=scurlanswer;
			if(phone.logLevel>=5) phone.log(5,"EVENT,http scurl api req answer is " + scurlanswer);
			break;
		}
			
		case TASK_TCP_CONNECT:
		{
			// Connects to strArg1:intArg1. strArg2 can select a local address ('local', 'bind' or
			// a literal) and intArg2 a local port, with negative ports treated as 0.
			String raddr=strArg1;
			int rport=intArg1;
			String useladdr=strArg2;
			int lport=intArg2;
			if(lport<0) lport=0;
      InetAddress mth_laddr=null; // use auto
      boolean mth_ladopted=false;
      // A local address that cannot be resolved leaves mth_ladopted false, so the connection is
      // made unbound unless a local port was given.
      if(useladdr.length()>0)
      { // determine own address
      	try
      	{
      		if(useladdr.equals("local"))
      		{
      			mth_laddr=phone.localInetAddress(5);
      		}
      		else if(useladdr.equals("bind"))
      		{
      			mth_laddr=phone.toInetAddress(phone.bindAddress);
      		}
      		else
      		{
      			mth_laddr=phone.toInetAddress(useladdr);
      		}
      		if(mth_laddr !=null) mth_ladopted=true;
      	}
      	catch(Throwable ul){}
      }
      else
      {
      	try
      	{
      		// InetSocketAddress(0) has the wildcard address, which is used only when a local port
      		// above 0 was given.
      		mth_laddr=new InetSocketAddress(0).getAddress();
      	}
      	catch(Throwable ul){}
      }
			Socket mth_mySock=null;
      try
      {
      	if(lport<=0 && mth_ladopted==false)
      	{
      		mth_mySock=new Socket(raddr,rport);
      	}
      	else
      	{
      		mth_mySock=new Socket(raddr,rport,mth_laddr,lport);
      	}   			
      }
      catch(Throwable ee){}
      // After a successful bound connect, the socket is replaced by a new connection without local
      // binding. If that second attempt throws, the bound socket is kept.
      if(mth_mySock != null && (lport > 0 || mth_ladopted==true))
      { // reconnect without the local binding
      	try
      	{
      		mth_mySock=new Socket(raddr,rport);
      	}
      	catch(Throwable ee){}                    		
      }
      // On success the socket and its target are published on the core and result becomes 1.
      if(mth_mySock!=null)
      {
      	phone.tcpSocket=mth_mySock;
      	phone.tcpTarget=phone.joinAddress(raddr,rport);
      	result=1;
      	if(phone.logLevel>=5) phone.log(5,"EVENT,tcp async connected to " + phone.tcpTarget + " from " + PhoneCore.numStr(lport));                		
      }			
      break;
		}
			
		case TASK_PLAY_TONE:			
			phone.playTone(intArg1,intArg2);
			break;

		case TASK_PLAY_BEEP:
			phone.playBeep(intArg1);
			break;
			
		// After 1 s, switches to another call when the active line no longer has a live call. It
		// is skipped if a disconnect happened less than 6 s ago or a line switch less than 1 s
		// ago; negative differences from a clock change do not block.
		case TASK_SWITCH_LINE_ON_DISC:
			if(waitUnlessStopped(1000L)==true && phone.stack != null
					&& (phone.lastDisconnectTime==0L || PhoneCore.now()-phone.lastDisconnectTime >= 6000L || PhoneCore.now()-phone.lastDisconnectTime < 0L)
					&& (phone.lastLineSwitchTime==0L || PhoneCore.now()-phone.lastLineSwitchTime >= 1000L || PhoneCore.now()-phone.lastLineSwitchTime < 0L))
			{
				int activeline=phone.api.activeline;
				Endpoint lep=null;
				if(activeline > 0)
				{
					lep=phone.stack.endpointForLine(activeline,true); // get non temp only
				}
				// Endpoint state 7 to 14 counts as a live call. Anything else is treated as no
				// call on that line.
				if(lep !=null && (lep.state < 7 || lep.state >= 15)) lep=null;
			
				if(lep == null)
				{
					int previousline=phone.api.previousline;
					Endpoint prevep=null;
					if(previousline > 0)
					{
						prevep=phone.stack.endpointForLine(previousline,true); // get non temp only
					}
					if(prevep !=null && (prevep.state < 7 || prevep.state >= 15)) prevep=null; // call has ended
					// Falls back from the previous line to any call endpoint. It switches only to
					// a line number (sessionId3) above 0 that differs from the active line, and
					// then forgets previousline.
					if(prevep == null) prevep=phone.stack.findCallEndpoint(false);
					if(prevep != null && prevep.sessionId3 > 0 && prevep.sessionId3 != activeline)
					{ // switch to other line
						int newcid=prevep.sessionId3;
						if(phone.logLevel>=5) phone.log(5,"EVENT,auto line switch after disc from " + PhoneCore.numStr(activeline) + " to " + PhoneCore.numStr(newcid) + " (" + PhoneCore.numStr(previousline) + ")");
						phone.switchToLine(newcid,395,true);																					
						phone.api.previousline=-1;
					}
				}
			}
			break;

		case TASK_CHECK_GEO_GPS:
			phone.checkGeoGps(true,intArg1);
			break;
			
		default:
			break;
      }
   
      // For the text file write, the finish log again leaves out strArg1 and shows strArg2.
      if(phone!=null && phone.logLevel>=5) 
  		{
      	if(taskType==AsyncTask.TASK_WRITE_TEXT_FILE)
        {
      		phone.log(5,"EVENT,async task " + taskName(taskType) + " finished in " + PhoneCore.longToStr(PhoneCore.now() - startTime) + " msec with " + PhoneCore.intToStr(result) + " " + answer + " (pb: " + PhoneCore.boolToStr(playbackFlag) + " pi2: " + PhoneCore.intToStr(intArg2) + " pi1: " + PhoneCore.intToStr(intArg1) + " p1: " + strArg2 + ")");  	
        }
      	else
      	{
      		phone.log(5,"EVENT,async task " + taskName(taskType) + " finished in " + PhoneCore.longToStr(PhoneCore.now() - startTime) + " msec with " + PhoneCore.intToStr(result) + " " + answer + " (pb: " + PhoneCore.boolToStr(playbackFlag) + " pi1: " + PhoneCore.intToStr(intArg1) + " pi2: " + PhoneCore.intToStr(intArg2) +  " p1: " + strArg1 + " p2: " + strArg2 + ")");            			
      	}            	
  		}
        
    }
    catch(Throwable e) 
    {
    	if(phone!=null) phone.logException(2,"MAsyncTask",e);      
    }
    
    // Reached after normal completion and after any job exception, so waiters in waitFor are
    // always released.
    cancel();	    
    return;
    }
    catch(Throwable e) {
    	// Even a failure inside the outer handling ends the thread quietly.
    	return;
    }
  } 

  /**
   * Used by jobs that give up early. It logs an 'abrupted' line like the normal finish line, then
   * calls cancel() so waiters are released as they would be at the end of run().
   */
  void logAbrupt()
  {
  	try {    		
  		try
  		{
  			if(phone!=null && phone.logLevel>=5) 
  			{
  				if(taskType==AsyncTask.TASK_WRITE_TEXT_FILE)
  				{
  					phone.log(5,"EVENT,async task " + taskName(taskType) + " abrupted in " + PhoneCore.longToStr(PhoneCore.now() - startTime) + " msec with " + PhoneCore.intToStr(result) + " " + answer + " (pb: " + PhoneCore.boolToStr(playbackFlag) + " pi2: " + PhoneCore.intToStr(intArg1) + " pi1: " + PhoneCore.intToStr(intArg1) + " p1: " + strArg2 + ")");  	
  				}
  				else
  				{
  					phone.log(5,"EVENT,async task " + taskName(taskType) + " abrupted in " + PhoneCore.longToStr(PhoneCore.now() - startTime) + " msec with " + PhoneCore.intToStr(result) + " " + answer + " (pb: " + PhoneCore.boolToStr(playbackFlag) + " pi1: " + PhoneCore.intToStr(intArg1) + " pi2: " + PhoneCore.intToStr(intArg1) +  " p1: " + strArg1 + " p2: " + strArg2 + ")");            			
  				}            	
  			}
  		}
  		catch(Throwable e) 
  		{
  			if(phone!=null) phone.logException(2,"MAsyncTaskRunRet",e);   
  		}

  		cancel();
  	}
    catch(Throwable e) 
    {
  	}
  }  	
  
  /**
   * Walks phone.contactIds and sorts each id into existingContacts when the reply contains ',id:',
   * and into missingContacts otherwise. Each list is comma-wrapped and holds no duplicates, and at
   * most 5000 ids are processed per reply.
   */
  void handleContactListAnswer(String answer)
  {
  	try
  	{
  		// Wrapping both strings in commas lets contains match whole tokens only: id 12 matches
  		// ',12:' but not ',112:'.
  		String sanswer = "," + answer + ",";
      String idlist = "," + phone.contactIds + ",";                		
      for (int c=0;c<5000;c++)
      {
      	String idel=phone.firstToken(idlist,",",false);
      	idlist=phone.removeFirstToken(idlist,",",false);
      	if (idel.length()>0)
      	{
      		if (sanswer.contains(',' + idel + ":"))
      		{              				
      			if (phone.existingContacts.contains(',' + idel + ",")==false)
      			{
      				if (phone.existingContacts.length()<1)
      				{
      					phone.existingContacts=",";
      				}
      				else if(phone.existingContacts.length()>9000)
      				{
      					phone.existingContacts=phone.existingContacts.substring(phone.existingContacts.length()-5000);
      					phone.existingContacts="," + phone.removeFirstToken(phone.existingContacts, ",", false);
      				}
      				phone.existingContacts=phone.existingContacts + idel + ",";
      			}
      		}
      		else if (phone.missingContacts.contains(',' + idel + ",")==false)
      		{
      			if (phone.missingContacts.length()<1)
      			{
      				phone.missingContacts=",";
      			}
      			else if(phone.missingContacts.length()>9000)
      			{
      				phone.missingContacts=phone.missingContacts.substring(phone.missingContacts.length()-5000);
      				phone.missingContacts="," + phone.removeFirstToken(phone.missingContacts, ",", false);
      			}
      			phone.missingContacts=phone.missingContacts + idel + ",";
      		}                 			
      	}
      	// Ends once the remaining list is shorter than 2 characters, i.e. only a separator is
      	// left.
      	if (idlist.length()<2) break;
      }
  	}
  	catch(Throwable e)
  	{
  		phone.logError(3,"HandleContactlistExistAnswera",e);
  	}

  	try
  	{
  		// With TLS enabled, a certificate longer than 1 character and a stack present, stack
  		// message 27 is sent after the reply was handled.
  		if(phone != null && phone.tlsEnabled==true && phone.tlsCertificate.length()>1 && phone.stack != null)
  		{
  			phone.stack.sendMessage(27,null,-1,"","");
  		}
  	}
  	catch(Throwable e)
  	{
  		phone.logError(3,"HandleContactlistExistAnswerb",e);
  	}
  }
  
  VideoModule getVideoState()
  {
  	// Resolved again on every call, so a change of the active call between steps is picked up.
  	return(getVideoStateAt(130));
  }
  
  VideoModule getVideoStateAt(int id)
  {
  	// Uses objArg as the endpoint or, if it is null, the active call.
  	Endpoint ep=null;
  	if(objArg != null) ep=(Endpoint) objArg;
  	else ep=phone.activeEndpoint(); // get from active call
  	if(ep != null)
  	{
  		// With no video dialog and the call not live (state below 7, or 15 and above), the default
  		// module is used. Otherwise the module comes from ep.ensureDialog.
  		if(ep.dialog2 == null && (ep.state >= 15 || ep.state < 7)) return(phone.defaultVideoModule(id));
  		return(ep.ensureDialog(id));
  	}
  	return(phone.defaultVideoModule(id));
  }
  
  Endpoint getEndpoint()
  {
  	// objArg is cast without a check, so video jobs must pass an Endpoint or null there.
  	if(objArg != null) return((Endpoint) objArg);
  	return(phone.activeEndpoint()); // get from active call
  }
  
  // keeps a name usable inside a quoted command line argument
  private static String titleText(String text)
  {
  	// Drops double quotes, backslashes and control characters below space. For example, 'A "B"'
  	// becomes 'A B'.
  	StringBuilder sb=new StringBuilder();
  	for(int i=0;i<text.length();i++)
  	{
  		char ch=text.charAt(i);
  		if(ch=='"' || ch=='\\' || ch<' ') continue;
  		sb.append(ch);
  	}
  	return(sb.toString());
  }
  
  /**
   * Builds the ffmpeg command that captures the camera or screen and sends it as RTP with an SDP
   * file, then starts the process. First it waits for and clears an earlier recorder and direct
   * preview. Placeholders in a template are filled from codec, quality preset, negotiated limits
   * and settings, a VIDEO,START event reports the choice, and at log level 5 or more reader jobs
   * drain the output.
   */
  private void startFfmpeg()
  {
  	try
  	{
  		getVideoStateAt(120);
  		
  		if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) start ffmpeg on line: " + PhoneCore.formatInt(intArg1));
  		
  		// 2 means the recorder already runs, so the job ends through logAbrupt.
  		if(getVideoState().recorder().state == 2)
  		{
  			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) video recorder already started");
  			logAbrupt();
  			return;
  		}
  		
  		// A recorder still in a stopping state (3 to 5) is set to 5, which makes the stop stages
  		// skip their idle waits.
  		if(getVideoState().recorder().state >= 3 && getVideoState().recorder().state < 6)
  		{
  			getVideoState().recorder().state = 5;
  		}
  		
  		// stop possibly running player
  		if(phone.directPreviewState>=1 && phone.directPreviewState <= 2)
  		{
  			// A direct preview that is starting or running (1 or 2) is asked to stop through
  			// stopPlay(-1,5).
  			getVideoState().stopPlay(-1,5);
  		}
  		
  		if(phone.directPreviewState>=3 && phone.directPreviewState<6)
  		{
  			phone.directPreviewState = 5;
  		}
  		
  		// Polls every 20 ms for up to 4 s until the old recorder leaves states 3 to 5. It sets 5
  		// again on each pass because a stop stage may have overwritten it.
  		if(getVideoState().recorder().state >= 3 && getVideoState().recorder().state < 6)
  		{
  			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) waiting for previous recorder to stop (" + getVideoState().stateName(getVideoState().recorder().state) + ")");
  			getVideoState().recorder().state = 5;
  			long started=PhoneCore.now();
  			long timeo=4000L;
  			for(int c=0;c<timeo/20L;c++)
  			{
  				Thread.sleep(20L);
  				if(aborted == true) break;
  				if(phone.stopRequested==true) break;
  				if(waitLock!=null) break;
  				if(PhoneCore.now()-started > timeo) break; // avoid wait loop too long
  				if(isAlive()==false) break;                          		
  				if(getVideoState().recorder().state < 3 || getVideoState().recorder().state >= 6) break;
  				if(getVideoState().recorder().state != 5) getVideoState().recorder().state = 5;
  			}
  			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) wait finished for previous recorder in " + PhoneCore.formatLong(PhoneCore.now()-started) + " with state " + getVideoState().stateName(getVideoState().recorder().state));
  		}
  		
  		// also wait if a previous direct preview is still stopping
  		if(phone.directPreviewState>=3 && phone.directPreviewState<6)
  		{
  			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) waiting for previous direct preview to stop (" + getVideoState().stateName(phone.directPreviewState) + ")");
  			phone.directPreviewState = 5;
  			long started=PhoneCore.now();
  			long timeo=3000L;
  			for(int c=0;c<timeo/20L;c++)
  			{
  				Thread.sleep(20L);
  				if(aborted == true) break;
  				if(phone.stopRequested==true) break;
  				if(waitLock!=null) break;
  				if(PhoneCore.now()-started > timeo) break; // avoid wait loop too long
  				if(isAlive()==false) break;                          		
  				if(phone.directPreviewState < 3 || phone.directPreviewState >= 6) break;
  				if(phone.directPreviewState != 5) phone.directPreviewState = 5;
  			}
  			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) wait finished for previous direct preview in " + PhoneCore.formatLong(PhoneCore.now()-started) + " with state " + getVideoState().stateName(phone.directPreviewState));
  		}
  		
  		// close possibly pending streams and processes
  		if(getVideoState().recorder().stdout != null)
  		{
  			// Any remaining pipes of the old recorder and direct preview are closed, and their
  			// processes destroyed outright, before a new process is started.
  			try
  			{
  				getVideoState().recorder().stdout.close();
  			}
  			catch(Throwable e) {}
  			getVideoState().recorder().stdout=null;
  		}
  		
  		if(getVideoState().recorder().stderr != null)
  		{
  			try
  			{
  				getVideoState().recorder().stderr.close();
  			}
  			catch(Throwable e) {}
  			getVideoState().recorder().stderr=null;
  		}
  		
  		if(phone.directPreviewOut != null)
  		{
  			try
  			{
  				phone.directPreviewOut.close();
  			}
  			catch(Throwable e) {}
  			phone.directPreviewOut=null;
  		}
  		
  		if(phone.directPreviewErr != null)
  		{
  			try
  			{
  				phone.directPreviewErr.close();
  			}
  			catch(Throwable e) {}
  			phone.directPreviewErr=null;
  		}
  		if(getVideoState().recorder().process != null)
  		{
  			try
  			{
  				if(phone.isProcessAlive(getVideoState().recorder().process)==true)
  				{
  					phone.destroyProcess(getVideoState().recorder().process,true);
  				}
      		getVideoState().clearRecorder();
  			}
  			catch(Throwable e) {}
  			getVideoState().recorder().process=null;
  		}
  		if(phone.directPreviewProcess != null)
  		{
  			try
  			{
  				if(phone.isProcessAlive(phone.directPreviewProcess)==true)
  				{
  					phone.destroyProcess(phone.directPreviewProcess,true);
  				}
  			}
  			catch(Throwable e) {}
  			phone.directPreviewProcess=null;
  		}
  		
  		// If the job was stopped during the waits, the recorder is marked failed (7) and nothing
  		// is started.
  		if(aborted == true || phone.stopRequested==true || isAlive()==false)
  		{
  			getVideoState().recorder().state = 7;
  			getVideoState().update();
  			logAbrupt();
  			return;
  		}
  		getVideoState().recorder().state = 1;
  		
  		// The record codec gives the RTP payload type and a negative internal codec id that
  		// selects encoder settings below.
  		int vpl=phone.payloadTypeOf(getVideoState().recordCodec);
  		int vcx=phone.codecIdOf(getVideoState().recordCodec);

  		if(getEndpoint()==null && phone.logLevel > 3) {
  			getVideoState().log(3,"WARNING,video ep is null on recording");
  		}
  		
  		// The template uses placeholders that are filled at the end. A configured camera command
  		// (video type 3) or screen command (type 4) replaces it.
  		String ffmpegCmd="FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
  		if(getVideoState().videoType == 3 && phone.cameraCommand.length() > 0)
  		{
  			ffmpegCmd=phone.cameraCommand;
  		}
  		else if(getVideoState().videoType == 4 && phone.screenCommand.length() > 0)
  		{
  			ffmpegCmd=phone.screenCommand;
  		}
  		
  		String ffgeneralParams="-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
  		String ffdeviceParams="-f VDEVICETYPE VDEVICEINPUT";
  		String ffprocessingParams="-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
  		String ffsdpParams="-f rtp";
  		String ffrtpParams="-payload_type VPAYLOAD rtp://VTARGETADDRESS";
  		String ffdeviceParamsType="dshow";
  		String ffdeviceParamsInput="-i video=\"VDEVICENAME\"";
  		String ffdeviceParamsName = phone.videoDevice;
  			
  		int fps=25;
  		int crf=23;
  		int qscale=10;
  		int bw=1000;
  		int buffsize=2000;
  		int wid=1280;
  		int heig=720;
  		int pl=vpl;
  		
  		String forced_h="-2";
  		String forced_loglevel="warning";
  		
  		String forced_vc="h264";
  		String forced_params="";
  		String forced_profile="main";
  		String forced_pixel_format="yuv420p";
  		String forced_level="4.1";
  		String forced_h264_extra="";
  		
  		String gen_camera="";
  		int defaultPort=0;
  		String gen_targetaddr;
  		int gen_targetport;
  		
  		// In provider mode 3 with externalVideoMode 0 and an endpoint, the RTP target is the
  		// endpoint's video address. Otherwise it is the local IP and this module's video port.
  		if(phone.providerMode == 3 && phone.externalVideoMode==0 && getEndpoint() != null)
  		{
  			String gtadr=getEndpoint().getVideoAddress();
  			gen_targetaddr=phone.hostPart(gtadr);
      	gen_targetport=phone.portPart(gtadr,defaultPort);
  		}
  		else
  		{
  			gen_targetaddr=phone.getLocalIp();
      	gen_targetport=getVideoState().videoPort();
  		}
  		
  		if(getEndpoint() !=null) { 
  			gen_camera=getEndpoint().message.cameraFor(vpl);                		
  		}

  		ffsdpParams=ffsdpParams + " -sdp_file \"" + getVideoState().sdpFile() + "\"";
  		
  		// movieTest or videoInput replace the capture device with a file input; videoInput 'true'
  		// means movie.mkv.
  		if(phone.movieTest > 0) ffdeviceParams="-i movie.mkv";
  		if(phone.videoInput.length() > 0)
  		{
  			if(phone.videoInput.equalsIgnoreCase("true")) ffdeviceParams="-i movie.mkv";
  			else ffdeviceParams="-i " + phone.videoInput;
  		}
  		
  		// A gopSize of 0 or more adds -g with that value.
  		if(phone.gopSize > -1)
  		{
  			if(phone.gopSize < 0) ffgeneralParams += " -g 60";
  			else ffgeneralParams = ffgeneralParams + " -g " + PhoneCore.formatInt(phone.gopSize);
  		}
  		
  		// Codec ids map to encoders: -1020 h264, -1029 libx265, -1025 vp8, -1028 vp9, -1022 h263,
  		// -1023 h261, -1024 theora, -1021 libxvid and -1027 mpeg2video. Any other id keeps h264
  		// without extra encoder parameters.
  		if(vcx==-1020) // h264
  		{
  			forced_vc="h264";
  			forced_params="-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
  			// An absent packetization mode counts as 1. Only mode 0 adds h264_mode0 to the RTP
  			// flags.
  			if(PhoneCore.strToInt(getVideoState().packetizationMode(getEndpoint(),vpl),1)==0) ffrtpParams="-rtpflags h264_mode0 " + ffrtpParams; 
  		}
  		else if(vcx==-1029){ //h265/hevc
  			forced_vc="libx265";
  			forced_params="-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
  		}
  		else if(vcx==-1025){ //vp8
  			forced_vc="vp8";
  			forced_params="-crf VCRF -b:v VBANDWIDTHk";
  		}
  		else if(vcx==-1028){ //vp9
  			forced_vc="vp9";
  			forced_params="-crf VCRF -b:v VBANDWIDTHk";
  		}
  		else if(vcx==-1022){ //h263
  			forced_vc="h263";
  			forced_params="";
  		}
  		else if(vcx==-1023){ //h261
  			forced_vc="h261";
  			forced_params="";
  		}
  		else if(vcx==-1024){ //theora
  			forced_vc="theora";
  			forced_params="";
  		}
  		else if(vcx==-1021){ //mpeg4
  			forced_vc="libxvid";
  			forced_params="-qscale:v VQSCALE";
  		}
  		else if(vcx==-1027){ //mpeg2
  			forced_vc="mpeg2video"; 
  			forced_params="-qscale:v VQSCALE"; 
  		}
  		
  		// qualityTag picks a preset. Below 1 and 7 to 9 give the default 1280x720; 1-2 give
  		// 176x144; 3-4 give 320x240; 5-6 give 640x480; 10 gives 1600x1200; 11-12 give 1920x1080;
  		// 13-17 give 2560x1440; above 17 gives 3840x2160. Each preset also sets fps, crf, qscale,
  		// bandwidth and H.264 level.
  		int modtag=getVideoState().qualityTag(getEndpoint(),vpl);
  		
  		if(modtag<1 || modtag == 7 || modtag == 8 || modtag == 9)
  		{ // default quality
  			bw=2000;
  			fps=24;
  			crf=28;
  			qscale=14;
  			// In the default preset, videoQuality 7 selects the baseline profile, 8 main, and
  			// anything else high.
  			if(phone.videoQuality == 7) forced_profile="baseline";
  			else if(phone.videoQuality == 8) forced_profile="main";
  			else forced_profile="high";
  			wid=1280;
  			heig=720;
  			forced_pixel_format="yuv420p";
  			forced_level="4.1";
  		}
  		else if(modtag<=2) // QCIF
  		{
  			bw=192;
  			fps=5;
  			crf=40;
  			qscale=20;
  			wid=176;
  			heig=144;
  			forced_profile="baseline";
  			forced_pixel_format="yuv420p";
  			forced_level="1.1";
  		}
  		else if(modtag<=4) // CIF
  		{
  			bw=192;
  			fps=10;
  			crf=38;
  			qscale=18;
  			wid=320;
  			heig=240;
  			forced_profile="baseline";
  			forced_pixel_format="yuv420p";
  			forced_level="1.2";
  		}
  		else if(modtag<9) // VGA
  		{
  			bw=800;
  			fps=18;
  			crf=35;
  			qscale=16;
  			wid=640;
  			heig=480;
  			forced_profile="baseline";
  			forced_pixel_format="yuv420p";
  			forced_level="2.2";
  		}
  		else if(modtag<=10)
  		{
  			bw=3000;
  			fps=25;
  			crf=24;
  			qscale=10;
  			wid=1600;
  			heig=1200;
  			forced_profile="high";
  			forced_pixel_format="yuv420p";
  			forced_level="4.2";
  		}
  		else if(modtag<=12) 
  		{
  			bw=5000;
  			fps=30;
  			crf=22;
  			qscale=8;
  			wid=1920;
  			heig=1080;
  			forced_profile="high";
  			forced_pixel_format="yuv420p";
  			forced_level="4.2";
  		}
  		else if(modtag<=17)
  		{
  			bw=8000;
  			fps=30;
  			crf=20;
  			qscale=6;
  			wid=2560;
  			heig=1440;
  			forced_profile="high";
  			forced_pixel_format="yuv420p";
  			forced_level="5.1";
  		}
  		else
  		{ // 4K
  			bw=11000;
  			fps=30;
  			crf=18;
  			qscale=4;
  			wid=3840;
  			heig=2160;
  			forced_profile="high";
  			forced_pixel_format="yuv420p";
  			forced_level="6.2";
  		}

  		// For H.264, a parsed fmtp can override profile, pixel format, level and extra flags, and
  		// non-empty settings override those again.
  		if(vcx==-1020) // h264
  		{
  			String fmtp=getVideoState().fmtp(getEndpoint(),vpl,false);
  			if(getVideoState().parseFmtp(fmtp)==true)
  			{
  				forced_profile=getVideoState().profileName;
  				forced_pixel_format=getVideoState().pixelFormat;
  				forced_level=getVideoState().levelName;
  				forced_h264_extra=getVideoState().encodeFlags;            			
  			}
  			
  			if(phone.h264ProfileName.length() > 0) forced_profile=phone.h264ProfileName;
  			if(phone.h264PixelFormat.length() > 0) forced_pixel_format=phone.h264PixelFormat;
  			if(phone.h264Level.length() > 0) forced_level=phone.h264Level;
  		}
  		
  		// Negotiated bandwidth and frame rate can only lower the preset. A limit of 1500 under the
  		// 2000 default gives 1500, and frame rates below 3 are ignored.
  		int modbw=getVideoState().bandwidth(getEndpoint(),vpl);
  		if(modbw>0 && modbw<bw)
  		{
  			bw=modbw;
  		}

  		int modfps=getVideoState().frameRate(getEndpoint(),vpl);
  		if(modfps>=3 && modfps<fps)
  		{
  			fps=modfps;
  		}
  		
      // A configured height switches the scale filter to min(height,ih). Otherwise -2 lets ffmpeg
      // pick an even height that keeps the aspect ratio.
      if(phone.videoWidth>0) wid=phone.videoWidth;
      if(phone.videoHeight>0)
      {
      	heig=phone.videoHeight;
      	forced_h="'min(VHEIGH,ih)'";
      }
      
      // Maps logLevel to ffmpeg's -loglevel: above 10 debug, 9-10 verbose, 6-8 info, 5 info only
      // with movieTest, 4-5 warning, 2-3 error, otherwise quiet.
      if(phone.logLevel > 10) forced_loglevel="debug";
      else if(phone.logLevel > 8) forced_loglevel="verbose";
      else if(phone.logLevel > 5) forced_loglevel="info";
      else if(phone.logLevel >= 5 && phone.movieTest > 0) forced_loglevel="info";
      else if(phone.logLevel > 3) forced_loglevel="warning";
      else if(phone.logLevel > 1) forced_loglevel="error";
      else forced_loglevel="quiet";
      
      // Capture format: avfoundation on macOS, v4l2 on Linux, dshow otherwise.
      if(phone.isMac()) ffdeviceParamsType="avfoundation";
      else if(PhoneCore.isLinux()) ffdeviceParamsType="v4l2";
      if(PhoneCore.isWindows()==false)
      { // the video= prefix is dshow's; elsewhere the device is the input itself, or "format:input" (e.g. lavfi:testsrc)
      	ffdeviceParamsInput="-i \"VDEVICENAME\"";
      	// A colon at index 0 or 1, or a name starting with '/', leaves the name whole. Otherwise
      	// the text before the colon becomes the format and the rest the input, so 'x11grab::0.0'
      	// gives format x11grab and input ':0.0'.
      	int fmtsep=ffdeviceParamsName.indexOf(':');
      	if(fmtsep > 1 && ffdeviceParamsName.startsWith("/")==false)
      	{
      		ffdeviceParamsType=ffdeviceParamsName.substring(0,fmtsep);
      		ffdeviceParamsName=ffdeviceParamsName.substring(fmtsep+1);
      	}
      }

      if(phone.movieTest <= 0 && phone.videoInput.length() <= 0)
      {
      	// Screen capture uses screen-capture-recorder on Windows, device 0 on macOS, and x11grab
      	// on the DISPLAY variable (or :0.0) elsewhere.
      	if(getVideoState().videoType == 4)
        { // screen capture
        	if(PhoneCore.isWindows()==true) ffdeviceParamsName="screen-capture-recorder";
        	else if(phone.isMac()) ffdeviceParamsName="0";
        	else 
        	{
        		ffdeviceParamsType="x11grab";
        		ffdeviceParamsName=System.getenv("DISPLAY") != null ? System.getenv("DISPLAY") : ":0.0";
        	}
        }
      	else if((ffdeviceParamsName.length()<1 || ffdeviceParamsName.equalsIgnoreCase("default")) && phone.movieTest<1) {
      		// Without a configured device, Windows uses the first device listed, falling back to
      		// vfwcap input 0 when none is found. macOS uses 'default' and other systems
      		// /dev/video0.
      		if(PhoneCore.isWindows()==true){
      			String hdevs=phone.listDevices(1,false,"ffmpeg");                  			
      			String hdev=phone.firstToken(hdevs,"\r\n",true).trim();
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT,video device found as " + hdev + " (" + phone.replaceSeparators(hdevs,"\r\n",",",true) + ")");
      			if(hdev.length()>0) ffdeviceParamsName=hdev;
      			if(ffdeviceParamsName.length()<1 || ffdeviceParamsName.equalsIgnoreCase("default"))
      			{
      				ffdeviceParams="-f vfwcap -i 0";
      			}
      		}
      		else if(phone.isMac()) ffdeviceParamsName="default";
      		else ffdeviceParamsInput="-i /dev/video0";
      	}
      }
      
      // Order matters where one placeholder is a prefix of another or introduces others.
      // VDEVICEALL is filled before the device placeholders it brings in, VCODECPARAMS before
      // VCODEC, VHEIGHSTR before VHEIGH, and H264_LEVEL before H264_EXTRA, which directly follows
      // it in the template.
      ffmpegCmd=ffmpegCmd.replace("FFMPEGPATH",getVideoState().binaryPath(true,false));
      ffmpegCmd=ffmpegCmd.replace("VGENERAL",ffgeneralParams);
      ffmpegCmd=ffmpegCmd.replace("VDEVICEALL",ffdeviceParams);
      ffmpegCmd=ffmpegCmd.replace("VCODECPARAMS",forced_params);          			
      ffmpegCmd=ffmpegCmd.replace("VPROCESSING",ffprocessingParams);
      ffmpegCmd=ffmpegCmd.replace("VSDP",ffsdpParams);
      ffmpegCmd=ffmpegCmd.replace("VRTP",ffrtpParams);
      ffmpegCmd=ffmpegCmd.replace("VDEVICETYPE",ffdeviceParamsType);
      ffmpegCmd=ffmpegCmd.replace("VDEVICEINPUT",ffdeviceParamsInput);
      ffmpegCmd=ffmpegCmd.replace("VDEVICENAME",ffdeviceParamsName);
      ffmpegCmd=ffmpegCmd.replace("VCODECPARAMS",forced_params);
      ffmpegCmd=ffmpegCmd.replace("VTARGETADDRESS",phone.joinAddress(gen_targetaddr,gen_targetport));
      ffmpegCmd=ffmpegCmd.replace("VTARGETIP",gen_targetaddr);
      ffmpegCmd=ffmpegCmd.replace("VTARGETPORT",PhoneCore.intToStr(gen_targetport));
      ffmpegCmd=ffmpegCmd.replace("VCODEC",forced_vc);
      ffmpegCmd=ffmpegCmd.replace("VPAYLOAD",PhoneCore.intToStr(pl));
      ffmpegCmd=ffmpegCmd.replace("H264_PROFILE",forced_profile);
      ffmpegCmd=ffmpegCmd.replace("H264_PIXELFORMAT",forced_pixel_format);
      ffmpegCmd=ffmpegCmd.replace("H264_LEVEL",forced_level);
      ffmpegCmd=ffmpegCmd.replace("H264_EXTRA",forced_h264_extra);
      ffmpegCmd=ffmpegCmd.replace("VFPS",PhoneCore.intToStr(fps));
      ffmpegCmd=ffmpegCmd.replace("VCRF",PhoneCore.intToStr(crf));
      ffmpegCmd=ffmpegCmd.replace("VQSCALE",PhoneCore.intToStr(qscale));
      ffmpegCmd=ffmpegCmd.replace("VBANDWIDTH",PhoneCore.intToStr(bw));
      // The buffer size is twice the bandwidth: 2000 gives 'VBUFFSIZEk' as 4000k.
      ffmpegCmd=ffmpegCmd.replace("VBUFFSIZE",PhoneCore.intToStr(bw*2));
      ffmpegCmd=ffmpegCmd.replace("VWIDTH",PhoneCore.intToStr(wid));
      ffmpegCmd=ffmpegCmd.replace("VHEIGHSTR",forced_h);
      ffmpegCmd=ffmpegCmd.replace("VHEIGH",PhoneCore.intToStr(heig));
      ffmpegCmd=ffmpegCmd.replace("LOGLEVEL",forced_loglevel);

      getVideoState().log(5,"EVENT,ffmpeg video cmd: " + ffmpegCmd);
      
      // When intArg1 is below 1, the line comes from the endpoint's sessionId3.
      int callLine=intArg1;
      if(getEndpoint() != null )
      {
      	if (intArg1 < 1) callLine=getEndpoint().sessionId3;
      	getVideoState().log(5,"EVENT,video endpoint is line: " + PhoneCore.intToStr(callLine) + " call-id: " + getEndpoint().callId);
      }      
      else
      {
      	getVideoState().log(5,"EVENT,video endpoint is null");
      }

  		// VIDEO,START lists type, line, SDP id, target, codec, payload, quality tag, chosen and
  		// negotiated bandwidth and frame rate, size, fmtp, H.264 settings, packetization and sprop
  		// parameters. Then come the crypto fields (empty without an endpoint or with external
  		// video mode), device name and camera.
  		String videoLogText="VIDEO,START,";
  		int videoLogType=getVideoState().videoType;
  		if(videoLogType != 3 && videoLogType != 4) videoLogType=3;
  		videoLogText+=PhoneCore.intToStr(videoLogType) + ",";
  		videoLogText+=PhoneCore.intToStr(callLine)+",";
  		videoLogText+=getVideoState().sdpId+",";
  		videoLogText+=gen_targetaddr+",";
  		videoLogText+=PhoneCore.intToStr(gen_targetport)+",";
  		videoLogText+=phone.codecName(vcx)+",";
  		videoLogText+=PhoneCore.intToStr(vpl)+",";
  		videoLogText+=PhoneCore.intToStr(modtag)+",";
  		videoLogText+=PhoneCore.intToStr(bw)+",";
  		videoLogText+=PhoneCore.intToStr(getVideoState().bandwidth(getEndpoint(),vpl)) + ",";
  		videoLogText+=PhoneCore.intToStr(fps) +"," ;
  		videoLogText+=PhoneCore.intToStr(getVideoState().frameRate(getEndpoint(),vpl)) + ",";
  		videoLogText+=PhoneCore.intToStr(wid) +"," ;
  		videoLogText+=PhoneCore.intToStr(heig) +"," ;
  		videoLogText+=getVideoState().fmtp(getEndpoint(),vpl,false) +"," ;
  		videoLogText+=forced_profile +"," ;
  		videoLogText+=forced_pixel_format +"," ;
  		videoLogText+=forced_level +"," ;
  		videoLogText+=getVideoState().packetizationMode(getEndpoint(),vpl) +"," ;
  		String logsprop=getVideoState().spropParams(getEndpoint(),vpl);
	  	// 'in-band-parameter-sets=1' is reported as empty.
	  	if(logsprop.equals("in-band-parameter-sets=1")) logsprop="";
  		videoLogText+=logsprop +"," ;
  		if(getEndpoint() != null && phone.externalVideoMode < 1)
  		{
  			videoLogText+=getEndpoint().videoCrypto +"," ;
  			videoLogText+=getEndpoint().videoKey +"," ;
  			videoLogText+=getEndpoint().message.keyNumber +"," ;
  		}
  		else
  		{
  			videoLogText+=",,,";
  		}
  		videoLogText+=ffdeviceParamsName +"," ;
  		videoLogText+=gen_camera;
  		
  		phone.sendEvent(videoLogText,242);
      // The first video call is recorded in the 'wasvideocall' setting; -1 means not yet loaded
      // from storage.
      if((phone.providerMode != 3 || phone.externalVideoMode==1) && phone.videoCallUsed<1)
      {
      	if(phone.videoCallUsed < 0) phone.videoCallUsed=phone.loadIntSetting("wasvideocall",-1);
      	if(phone.videoCallUsed < 1)
      	{      		
      		phone.videoCallUsed=1;
      		phone.saveIntSetting("wasvideocall",phone.videoCallUsed);
      	}
      }
  		// In provider mode 3 the recorder is marked running without starting a process.
  		if(phone.providerMode == 3)          			
  		{
      	getVideoState().recorder().state = 2;
      	getVideoState().log(5,"EVENT,(video) suppressing ffmpeg recording. handled from external module");
  		}
  		else
  		{
        // The command line is split into an argument array and passed to exec without a shell.
        String[] cmpArr=phone.splitCommandLine(ffmpegCmd);
        getVideoState().recorder().process=Runtime.getRuntime().exec(cmpArr);
            
        if(phone.isProcessAlive(getVideoState().recorder().process)==true)
        {
        	getVideoState().recorder().state = 2;
        	getVideoState().recorder().started=true;
        	// Reader jobs start only at log level 5 or above, so below that ffmpeg's output is not
        	// read by this class.
        	if(phone.logLevel>=5)
        	{
        		getVideoState().log(5,"EVENT,ffmpeg video recording started");
        		new AsyncTask(phone,AsyncTask.TASK_FFMPEG_STDOUT,intArg1); 
        		new AsyncTask(phone,AsyncTask.TASK_FFMPEG_STDERR,intArg1); 
        	}
        }  
        else
        {          
        	// A process that is not alive right after exec is destroyed, and the recorder is
        	// marked failed (7) and published.
        	if(getVideoState().recorder().process != null)
        	{
        		try
        		{               			
        			getVideoState().recorder().process.destroy();
        		}
        		catch(Throwable e){}
        		getVideoState().clearRecorder();
        		getVideoState().recorder().process=null;
        	}
        	getVideoState().recorder().state = 7;
        	if(phone.logLevel >= 2) getVideoState().log(2,"WARNING,ffmpeg failed to start video record");
        	getVideoState().update();                		
        }
  		}
  	}
  	catch(Throwable ea)
  	{
  		if(phone!=null) phone.logException(2,"Handle_MATASK_START_FFMPEG",ea);                          
  	}
  }

  /**
   * Starts ffplay for the kind in intArg2. 5 plays the capture device directly, 6 plays the local
   * recorder's RTP stream through its SDP file, and anything else plays the remote video through
   * the remote SDP file. It stops the previous player of the same kind, builds command and window
   * options, sends VIDEO,START for the remote kind, then starts the process and its reader jobs.
   */
  private void startFfplay()
  {
  	try
  	{
  		getVideoStateAt(121);
  		if(getEndpoint()==null && phone.logLevel > 3) {
  			getVideoState().log(3,"EVENT,video ep is null on playback");
  		}

  		// When intArg1 is below 1, the line comes from the endpoint's sessionId3.
  		if(intArg1 < 1 && getEndpoint() != null)
  		{
  			intArg1=getEndpoint().sessionId3;
  		}
  		
  		if(phone.logLevel>=5) getVideoState().log(5,"EVENT,start video ffplay on line: " + PhoneCore.formatInt(intArg1) + " type: " + getVideoState().typeName(intArg2));
  		
  		int ffplayminul=40;
  		int linbuffer=1000000;
      switch(intArg2)
      {
      	case 5: 
      		if(phone.directPreviewState == 2) 
      		{
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) video preview direct already started");
      			logAbrupt(); 
      			return;
      		}
      		// The direct preview is skipped while the recorder is starting or running (1 or 2).
      		if(getVideoState().recorder().state >= 1 && getVideoState().recorder().state <= 2)
      		{ 
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) skip video preview direct because recorder started");
      			logAbrupt(); 
      			return; 
      		}
      		
      		// A recorder still stopping (3 to 5) is set to 5 so stop stages skip their idle waits.
      		if(getVideoState().recorder().state >= 3 && getVideoState().recorder().state < 6)
      		{
      			getVideoState().recorder().state = 5;
      		}
      		
      		// Polls every 20 ms for up to 3 s until the old direct preview leaves states 3 to 5,
      		// setting 5 again on each pass.
      		if(phone.directPreviewState>=3 && phone.directPreviewState<6)
          {
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) waiting for previous direct preview to stop (" + getVideoState().stateName(phone.directPreviewState) + ")");
      			phone.directPreviewState = 5;
      			long started=PhoneCore.now();
      			long timeo=3000L;
      			for(int c=0;c<timeo/20L;c++)
      			{
      				Thread.sleep(20L);
      				if(aborted == true) break;
      				if(phone.stopRequested==true) break;
      				if(this.waitLock!=null) break;
      				if(PhoneCore.now()-started > timeo) break; // avoid wait loop too long
      				if(isAlive()==false) break;
      				if(phone.directPreviewState < 3 || phone.directPreviewState >= 6) break;
      				if(phone.directPreviewState != 5) phone.directPreviewState = 5;
      			}
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) wait finished for previous direct preview in " + PhoneCore.formatLong(PhoneCore.now()-started) + " with state " + getVideoState().stateName(phone.directPreviewState));
          }

      		// Waits the same way, up to 3 s, for a stopping recorder.
      		if(getVideoState().recorder().state >= 3 && getVideoState().recorder().state < 6)
      		{
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) waiting for recorder to stop (" + getVideoState().stateName(getVideoState().recorder().state) + ")");
      			getVideoState().recorder().state = 5;
      			long started=PhoneCore.now();
      			long timeo=3000L;
      			for(int c=0;c<timeo/20L;c++)
      			{
      				Thread.sleep(20L);
      				if(aborted == true) break;
      				if(phone.stopRequested==true) break;
      				if(this.waitLock!=null) break;
      				if(PhoneCore.now()-started > timeo) break; // avoid wait loop too long
      				if(isAlive()==false) break;
      				if(getVideoState().recorder().state < 3 || getVideoState().recorder().state >= 6) break;
      				if(getVideoState().recorder().state != 5) getVideoState().recorder().state = 5;
      			}
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) wait finished for recorder in " + PhoneCore.formatLong(PhoneCore.now()-started) + " with state " + getVideoState().stateName(getVideoState().recorder().state));
      		}
      	  
      	  // Any old pipes of the kind are closed and its process destroyed before a new one
      	  // starts.
      	  if(phone.directPreviewOut != null)
      	  {
      			try
      			{
      				phone.directPreviewOut.close();
      			}
      			catch(Throwable e) {}
      			phone.directPreviewOut=null;
      		}
      		
      		if(phone.directPreviewErr != null)
      		{
      			try
      			{
      				phone.directPreviewErr.close();
      			}
      			catch(Throwable e) {}
      			phone.directPreviewErr=null;
      		}
      			
      		if(phone.directPreviewProcess != null)
      		{
      			try
      			{
      				if(phone.isProcessAlive(phone.directPreviewProcess)==true)
      				{
      					phone.destroyProcess(phone.directPreviewProcess,true);
      				}
      			}
      			catch(Throwable e) {}
      			phone.directPreviewProcess=null;
      		}
      		// 1 marks the kind as starting, for all three kinds.
      		phone.directPreviewState=1;
      		break;
      	    
      	case 6: 
      		if(phone.streamPreviewState == 2) 
      		{
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT, (video) (warn) video preview stream already started");
      			logAbrupt(); 
      			return; 
      		}
      		if(phone.streamPreviewOut != null)
      		{
      			try
      			{
      				phone.streamPreviewOut.close();
      			}
      			catch(Throwable e) {}
      			phone.streamPreviewOut=null;
      		}
      		
      		if(phone.streamPreviewErr != null)
      		{
      			try
      			{
      				phone.streamPreviewErr.close();
      			}
      			catch(Throwable e) {}
      			phone.streamPreviewErr=null;
      		}
      		
      		if(phone.streamPreviewProcess != null)
      		{
      			try
      			{
      				if(phone.isProcessAlive(phone.streamPreviewProcess)==true)
      				{
      					phone.destroyProcess(phone.streamPreviewProcess,true);
      				}
      			}
      			catch(Throwable e) {}
      			phone.streamPreviewProcess=null;
      		}
      		phone.streamPreviewState=1;
      		break;
      				
      	default: 
      		if(getVideoState().playOut != null)
      		{
      			try
      			{
      				getVideoState().playOut.close();
      			}
      			catch(Throwable e) {}
      			getVideoState().playOut=null;
      		}
      		
      		if(getVideoState().playErr != null)
      		{
      			try
      			{
      				getVideoState().playErr.close();
      			}
      			catch(Throwable e) {}
      			getVideoState().playErr=null;
      		}
      		if(getVideoState().playProcess != null)
      		{
      			try
      			{
      				if(phone.isProcessAlive(getVideoState().playProcess)==true)
      				{
      					phone.destroyProcess(getVideoState().playProcess,true);
      				}
      			}
      			catch(Throwable e) {}
      			getVideoState().playProcess=null;
      			getVideoState().clearPlayer();
      		}
      		getVideoState().playState=1;
      		break;
      }

      int defaultPort=0;
      String gen_targetaddr;
      int gen_targetport;
      // In provider mode 3 with externalVideoMode 0 and an endpoint, the remote kind takes the
      // endpoint's playback address. The endpoint's own videoReceiver is then stopped and closed.
      // Otherwise the local IP and play port are used.
      if(phone.providerMode == 3 && phone.externalVideoMode==0 && getEndpoint() != null && intArg2 < 5)
      {
      	String gtadr=getEndpoint().getPlaybackAddress();
      	gen_targetaddr=phone.hostPart(gtadr);
      	gen_targetport=phone.portPart(gtadr,defaultPort);
      	if(getEndpoint().videoReceiver != null)
      	{
      		try
      		{
      			getEndpoint().stopVideo();
      			getEndpoint().videoReceiver.close();
      			getEndpoint().videoReceiver=null;
      		}
      		catch(Throwable e) {}
      	}
      }
      else
      {
      	gen_targetaddr=phone.getLocalIp();
      	gen_targetport=getVideoState().playPort();
      }

      String ffdeviceParamsName = phone.videoDevice;
      String forced_loglevel;
      if(phone.logLevel > 10) forced_loglevel="debug";
      else if(phone.logLevel > 8) forced_loglevel="verbose";
      else if(phone.logLevel > 5) forced_loglevel="info";
      else if(phone.logLevel >= 5 && phone.movieTest > 0) forced_loglevel="info";
      else if(phone.logLevel > 3) forced_loglevel="warning";
      else if(phone.logLevel > 1) forced_loglevel="error";
      else forced_loglevel="quiet";

      String ffplaybatf;
      if(intArg2==5)
      {
      	// The start is given up when the module's endpoint exists but its state is outside 7 to
      	// 11.
      	if(getVideoState().endpoint != null && (getVideoState().endpoint.state < 7 || getVideoState().endpoint.state >= 12))
      	{
      		if(phone.logLevel >= 5) getVideoState().log(5,"EVENT,(video) preview stream playback aborted");
      		phone.streamPreviewState = 7;
      		getVideoState().update();
      		logAbrupt();
      		return;
      	}
      	// The device part is built as one string. On Windows it is '-f dshow -i video="name"';
      	// elsewhere it is '-i "name"', or '-f fmt -i "input"' after a split.
      	String ffdeviceParams="VDEVICETYPEVDEVICEINPUT";
      	String ffdeviceParamsInput="-i video=\"VDEVICENAME\"";
      	String ffdeviceParamsType="-f dshow ";
      	if(PhoneCore.isWindows()==false)
      	{ // as for the recorder: the device is the input itself, or "format:input" (e.g. lavfi:testsrc)
      		ffdeviceParamsType="";
      		ffdeviceParamsInput="-i \"VDEVICENAME\"";
      		int fmtsep=ffdeviceParamsName.indexOf(':');
      		if(fmtsep > 1 && ffdeviceParamsName.startsWith("/")==false)
      		{
      			ffdeviceParamsType="-f " + ffdeviceParamsName.substring(0,fmtsep) + " ";
      			ffdeviceParamsName=ffdeviceParamsName.substring(fmtsep+1);
      		}
      	}
      	
      	if(phone.movieTest > 0) ffdeviceParams="-i movie.mkv";
      	if(phone.videoInput.length() > 0)
      	{
      		if(phone.videoInput.equalsIgnoreCase("true")) ffdeviceParams="-i movie.mkv";
      		else ffdeviceParams="-i " + phone.videoInput;
      	}

      	// Device fallback matches the recorder's: first listed device or vfwcap 0 on Windows,
      	// 'default' on macOS, /dev/video0 elsewhere.
      	if(phone.movieTest <= 0 && phone.videoInput.length() <= 0 && (ffdeviceParamsName.length()<1 || ffdeviceParamsName.equalsIgnoreCase("default")))
      	{
      		if(PhoneCore.isWindows()==true)
      		{                 			  
      			String hdevs=phone.listDevices(1,false,"ffplaylocalplayback");                			
      			String hdev=phone.firstToken(hdevs,"\r\n",true).trim();
      			if(phone.logLevel>=5) getVideoState().log(5,"EVENT,video device found as " + hdev + " (" + phone.replaceSeparators(hdevs,"\r\n",",",true) + ")");
      			if(hdev.length()>0) ffdeviceParamsName=hdev;
      			if(ffdeviceParamsName.length()<1 || ffdeviceParamsName.equalsIgnoreCase("default"))
      			{
      				ffdeviceParams="-f vfwcap -i 0";
      			}
      		}
      		else if(phone.isMac()) ffdeviceParamsName="default";
      		else ffdeviceParamsInput="-i /dev/video0";      	  	    
      	}
      	  
      	// The title is stored so the stop job can close the window by it; a title setting
      	// overrides the default.
      	String windowtitle=phone.appTitle() + " -Local video preview direct";
      	if(phone.directPreviewTitleSetting.length()>0) windowtitle=phone.directPreviewTitleSetting;
      	phone.directPreviewTitle=windowtitle;
      	String ffplay2cora="FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay " + PhoneCore.formatInt(linbuffer) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \"" + windowtitle + "\" -an -preset ultrafast -tune zerolatency";
      	// A configured command replaces the template; only the placeholders it contains are
      	// filled.
      	if(phone.directPreviewCommand.length()>0) ffplay2cora=phone.directPreviewCommand; // user defined cmd
      	
      	if(phone.movieTest > 0) ffdeviceParams="-i movie.mkv";
      	if(phone.videoInput.length() > 0)
      	{
      		if(phone.videoInput.equalsIgnoreCase("true")) ffdeviceParams="-i movie.mkv";
      		else ffdeviceParams="-i " + phone.videoInput;
      	}
      	
      	ffplaybatf=ffplay2cora.replace("VDEVICEALL",ffdeviceParams).replace("VDEVICETYPE",ffdeviceParamsType).replace("VDEVICEINPUT",ffdeviceParamsInput).replace("VDEVICENAME",ffdeviceParamsName);
      }
      else if(intArg2==6)
      {
      	String sdpfile=getVideoState().sdpFile();
      	// The preview needs the recorder's SDP file. It waits when the recorder is not running or
      	// the file is missing, provided the recorder is starting or the call is live (7 to 11).
      	if((getVideoState().recorder().state != 2 || phone.fileExists(sdpfile)==false) &&
      			(getVideoState().recorder().state == 1 || (getVideoState().endpoint !=null && getVideoState().endpoint.state >= 7 && getVideoState().endpoint.state < 12)))
      	{  // wait for the recorder, ffplay fails to start if the source video does not exists
      		if(phone.logLevel>=9){
      			if(getVideoState().recorder().state != 2) getVideoState().log(9,"EVENT,(video) wait for ffmpeg process A");
      			if(phone.fileExists(sdpfile)==false) getVideoState().log(9,"EVENT,(video) wait for ffmpeg process B");
      		}
      		// Up to 100 steps of 100 ms with an endpoint, or 30 without. The loop also ends once
      		// the recorder runs with its file present, a stop of this preview began, the recorder
      		// stopped starting while the call is gone, or the task is stopped.
      		long ffplaydel=10000L;
      		if(getVideoState().endpoint ==null) ffplaydel=3000L;
      		for(int c=0;c<ffplaydel/100L;c++){
      			waitUnlessStopped(100L);
      			if(getVideoState().recorder().state == 2 && phone.fileExists(sdpfile)==true) break;
      			if(phone.streamPreviewState >= 3) break;
      			if(getVideoState().recorder().state != 1 && (getVideoState().endpoint ==null || getVideoState().endpoint.state < 7 || getVideoState().endpoint.state >= 12)) break;
      			if(aborted == true) break;
      			if(phone.stopRequested==true) break;
      			if(this.waitLock!=null) break;	      			
      			if(isAlive()==false) break;	      			
      		}                 		

      		if(phone.logLevel >= 9){
      			if(phone.streamPreviewState >= 3) getVideoState().log(9,"EVENT,(video) wait for ffmpeg process finished but aborted " + getVideoState().stateName(phone.streamPreviewState));
      			else if(getVideoState().recorder().state != 1 && (getVideoState().endpoint ==null || getVideoState().endpoint.state < 7 || getVideoState().endpoint.state >= 12))
      			{
      				getVideoState().log(9,"EVENT,(video) wait for ffmpeg process finished but ep state changed " + getVideoState().stateName(getVideoState().recorder().state));
      			}
      			else if(aborted == false && phone.stopRequested==false && this.waitLock==null && isAlive()==true)
      			{
      				if(getVideoState().recorder().state != 2) getVideoState().log(9,"EVENT,(video) wait for ffmpeg process finished, but recorder still not started " + getVideoState().stateName(getVideoState().recorder().state));
      				else if(phone.fileExists(sdpfile)==false) getVideoState().log(9,"EVENT,(video) wait for ffmpeg process finished, but no recored have not generated sdp yet");
      				else getVideoState().log(9,"EVENT,(video) wait for ffmpeg process finished succ");  	      					
      			}
      			else 
      			{
      				getVideoState().log(9,"EVENT,(video) wait for ffmpeg process finished but thread terminated");
      			}
      		}
      	}
      	
      	// Gives up, marking the stream preview failed (7), on abort, core stop, a stop already
      	// begun, or an endpoint that is not live.
      	if(aborted == true || phone.stopRequested==true || phone.streamPreviewState >= 3 || 
      			(getVideoState().endpoint != null && (getVideoState().endpoint.state < 7 || getVideoState().endpoint.state >= 12)))
      	{
      		if(phone.logLevel >= 5) getVideoState().log(5,"EVENT,(video) preview direct playback aborted");
      		phone.streamPreviewState = 7;
      		getVideoState().update();
      		logAbrupt();
      		return;
      	}
  	      
      	String sdp="";
      	// Falls back to mvideo_rec.sdp in the working directory. A text shorter than 10 characters
      	// counts as no SDP.
      	if(phone.fileExists(sdpfile)==true) sdp=phone.readTextFile(sdpfile,false);
      	else if(phone.fileExists("mvideo_rec.sdp")) sdp=phone.readTextFile("mvideo_rec.sdp",false);
  	      
      	if(sdp.length()<10)
      	{
      		if(phone.logLevel >= 5) getVideoState().log(5,"WARNING,(video) ffplay preview stream failed because no sdp found: " + sdpfile);
      		phone.streamPreviewState = 7;
      		getVideoState().update();
      		logAbrupt();
      		return;
      	} 
  	      
      	// Values extracted from the recorder's SDP are saved to the stream SDP file, which must
      	// exist before ffplay is started with it.
      	String sdpport=phone.extractValue(sdp,"\nm=video ", " RTP",PhoneCore.formatInt(phone.defaultVideoPort()));
      	String sdpip=phone.extractValue(sdpport,"\nc=IN IP4 ", "\r",phone.localIp);          			
      	String sdpfile2=getVideoState().streamSdpFile();    			
      	phone.saveTextFile(sdpip,sdpfile2);    			
      	if(phone.fileExists(sdpfile2)==false)
      	{
      		if(phone.logLevel >= 5) getVideoState().log(5,"WARNING,(video) ffplay preview stream failed because no sdp2 found: " + sdpfile2);
      		phone.streamPreviewState = 7;
      		getVideoState().update();
      		logAbrupt();
      		return;
      	}
      	
      	ffdeviceParamsName="rtp";
      	String windowtitle=phone.appTitle() + " -Local video preview stream";
      	if(phone.streamPreviewTitleSetting.length()>0) windowtitle=phone.streamPreviewTitleSetting;
      	phone.streamPreviewTitle=windowtitle;
      	// -protocol_whitelist file,rtp,udp lets ffplay open the SDP file and the RTP and UDP
      	// inputs it names.
      	String ffplay2cora="FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneCore.formatInt(linbuffer) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowtitle + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneCore.numStr(ffplayminul) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
      	if(phone.streamPreviewCommand.length()>0) ffplay2cora=phone.streamPreviewCommand; // user defined cmd
      	ffplaybatf=ffplay2cora.replace("SDPFILE",sdpfile2);
      }
      else
      {
      	ffdeviceParamsName="rtp";
      	String sdpfile=getVideoState().remoteSdpFile();
      	// A missing remote SDP file is created once with createSdp. If it is still missing, the
      	// job returns without changing playState.
      	if(sdpfile.length()<2 || phone.fileExists(sdpfile)==false)
      	{
      		getVideoState().createSdp(null,2,"","play_selfcamera");
      		sdpfile=getVideoState().remoteSdpFile();
      		if(sdpfile.length()<2 || phone.fileExists(sdpfile)==false)
      		{
      			getVideoState().log(5,"WARNING,(video) ffplay failed because no sdp found");
      			return;
      		}
      	}
      	String windowtitle=phone.appTitle() + " -Remote video";
      	if(getVideoState().remoteName.length()>0)
      	{
      		// titleText removes quotes, backslashes and control characters so the remote name
      		// stays inside the quoted -window_title argument.
      		windowtitle=windowtitle + " from: " + titleText(getVideoState().remoteName);
      	}            	
      	if(phone.remoteVideoTitleSetting.length()>0) windowtitle=phone.remoteVideoTitleSetting;
      	phone.remoteVideoTitle=windowtitle;
      	String ffplay2cora="FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneCore.formatInt(linbuffer) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowtitle + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneCore.numStr(ffplayminul) + " -protocol_whitelist file,rtp,udp -i SDPFILE";          			
      	if(phone.remoteVideoCommand.length()>0) ffplay2cora=phone.remoteVideoCommand; // user defined cmd
      	ffplaybatf=ffplay2cora.replace("SDPFILE",sdpfile);
      }
      
    	String addon="";
      // EXTRAPARAMS collects window options: -noborder, -alwaysontop, size and position. Each is
      // added only when its value is above 0, so -1 leaves it to ffplay.
      if(phone.windowBorder==0) addon = addon + "-noborder ";

      // Previews use their own always-on-top setting.
      int acv=phone.alwaysOnTop;
      if(intArg2 >= 5)
      {
      	acv=phone.previewAlwaysOnTop;
      }
      int wx=phone.windowWidth;
      int wy=phone.windowHeight;
      int xl=phone.windowLeft;
      int xt=phone.windowTop;
      // Previews use their own size, 480x360 when set to -1, and their own position.
      if(intArg2 >= 5)
      {
      	wx = phone.previewWidth;
      	wy = phone.previewHeight;
      	if(wx==-1) wx = 480;
      	if(wy==-1) wy = 360;
      	xl = phone.previewLeft;
      	xt = phone.previewTop;
      }
      // With autoPlaceWindows and no positions configured, previews go to x 1 and the remote video
      // to x 482. When no top is configured either, both use y 28.
      if(phone.autoPlaceWindows != 0)
      {
      	if(phone.windowLeft==-1 && phone.previewLeft==-1)
      	{
      		if(intArg2 >= 5) xl = 1;
      		else xl=482;
      	}
      	if(phone.windowTop==-1 && phone.previewTop==-1 && phone.windowLeft==-1 && phone.previewLeft==-1) xt=28;
      } 
      
      if(acv > 0) addon = addon + "-alwaysontop ";
      if(wx > 0) addon = addon + "-x " + PhoneCore.formatInt(wx) + " ";         	
      if(wy > 0) addon = addon + "-y " + PhoneCore.formatInt(wy) + " ";
      if(xl > 0) addon = addon + "-left " + PhoneCore.formatInt(xl) + " ";
      if(xt > 0) addon = addon + "-top " + PhoneCore.formatInt(xt) + " ";
      
      String ffplayCmd=ffplaybatf.replace("EXTRAPARAMS",addon).replace("LOGLEVEL",forced_loglevel).replace("FFPLAYPATH",getVideoState().binaryPath(false,false));
      
      if(phone.logLevel >= 5) getVideoState().log(5,"EVENT,ffplay video cmd: " + ffplayCmd);
      
      // The play codec's payload type and id feed the quality tag and the H.264 fields of the
      // event.
      int ffplaypt=phone.payloadTypeOf(getVideoState().playCodec);
      int ffplayvcx=phone.codecIdOf(getVideoState().playCodec);
      
      int modtag2=getVideoState().qualityTag(getEndpoint(),ffplaypt);          		
      String forced_profile="main";
  		String forced_pixel_format="yuv420p";
  		String forced_level="4.1";
      
      // As for the recorder, a parsed fmtp and then non-empty settings decide the H.264 profile,
      // pixel format and level.
      if(ffplayvcx==-1020) // h264
      {
      	String fmtp=getVideoState().fmtp(getEndpoint(),ffplaypt,false);
      	if(getVideoState().parseFmtp(fmtp)==true)
      	{
      		forced_profile=getVideoState().profileName;
      		forced_pixel_format=getVideoState().pixelFormat;
      		forced_level=getVideoState().levelName;            			
      	}          			
      	
      	if(phone.h264ProfileName.length() > 0) forced_profile=phone.h264ProfileName;
      	if(phone.h264PixelFormat.length() > 0) forced_pixel_format=phone.h264PixelFormat;
      	if(phone.h264Level.length() > 0) forced_level=phone.h264Level; 
      }
      
      String gen_camera="";
      if(getEndpoint() != null) gen_camera=getEndpoint().message.cameraFor(ffplaypt);
      int callLine=-1;
      if(getEndpoint() != null) callLine=getEndpoint().sessionId3;
      
      // Previews report their kind (5 or 6) as the type. Everything else becomes 2, and intArg2 is
      // overwritten with it, so the state switches below use 2.
      String videoMsg="VIDEO,START,";
      int videoType=2;
      if(intArg2 >= 5) videoType=intArg2;
      intArg2=videoType;
      videoMsg+=PhoneCore.intToStr(videoType) + ",";
      videoMsg+=PhoneCore.intToStr(callLine) + ",";
      videoMsg+=getVideoState().sdpId+",";
      videoMsg+=gen_targetaddr+",";
      videoMsg+=PhoneCore.intToStr(gen_targetport)+",";
      videoMsg+=phone.codecName(ffplayvcx)+",";
      videoMsg+=PhoneCore.intToStr(ffplaypt)+",";
      videoMsg+=PhoneCore.intToStr(modtag2)+",";
      videoMsg+=PhoneCore.intToStr(getVideoState().bandwidth(getEndpoint(),ffplaypt)) + ",";
      videoMsg+="," ;
      videoMsg+=PhoneCore.intToStr(getVideoState().frameRate(getEndpoint(),ffplaypt)) + ",";
      videoMsg+="," ;
      videoMsg+=PhoneCore.intToStr(wx) +"," ;
      videoMsg+=PhoneCore.intToStr(wy) +"," ;
      videoMsg+=getVideoState().fmtp(getEndpoint(),ffplaypt,false) +"," ;
      videoMsg+=forced_profile +"," ;
      videoMsg+=forced_pixel_format +"," ;
      videoMsg+=forced_level +"," ;
      videoMsg+=getVideoState().packetizationMode(getEndpoint(),ffplaypt) +"," ;
      String spropparam=getVideoState().spropParams(getEndpoint(),ffplaypt);
    	if(spropparam.equals("in-band-parameter-sets=1")) spropparam="";
      videoMsg+=spropparam +"," ; 
      
      if(getEndpoint() != null && phone.externalVideoMode < 1)
      {
      	videoMsg+=getEndpoint().videoCrypto + "," ;
      	videoMsg+=getEndpoint().videoKey + "," ;
      	videoMsg+=getEndpoint().message.keyNumber + "," ;
      }
      else
      {
      	videoMsg+=",,,";
      }

      videoMsg+=ffdeviceParamsName + "," ;            		
      videoMsg+=gen_camera + "," ;
      // Only the remote kind sends the event; for previews it is built but not sent.
      if(intArg2 < 5) phone.sendEvent(videoMsg,243);
      
      // The player process is started here only outside provider mode 3 and without playTest.
      if(phone.providerMode != 3 && phone.playTest <= 0)
      {
      	if(phone.logLevel>=7) getVideoState().log(7,"EVENT,ffplay video process starting...");		  		                      		     
      	String []fplparams = phone.splitCommandLine(ffplayCmd);
      	int onlyitem=0;
      	Process vpproc2=null;
      	if(onlyitem==0) vpproc2=Runtime.getRuntime().exec(fplparams);          	
    	
      	if(onlyitem != 0)
      	{
      		getVideoState().log(1,"EVENT,FFPLAY");				                   		
      	}
    	  else if(phone.isProcessAlive(vpproc2)==false)
    	  {            		
    	  	// A process not alive right after exec marks its kind failed (7) and is destroyed.
    	  	if(phone.logLevel >= 2) getVideoState().log(2,"WARNING,ffplay failed to start video play. type: " + getVideoState().typeName(intArg2));
    	  	switch(intArg2)
    	  	{
    	  		case 5:
    	  			phone.directPreviewState = 7;break;
    	  		case 6:
    	  			phone.streamPreviewState = 7;break;
    	  		default:
    	  			getVideoState().playState = 7;
    	  			break;
    	  	}
    		  if(vpproc2 != null) 
    		  { 
    		  	try
    		  	{ 
   		  			vpproc2.destroy(); 
   		  		}
   		  		catch(Throwable e) { } 
   		  		vpproc2=null; 
   		  	}
    	  	getVideoState().update(); 
    	  }
    	  else
    	  {
    	  	// On success the process is stored in the kind's field and the kind marked running
    	  	// (2).
    	  	if(phone.logLevel >= 5) getVideoState().log(5,"EVENT,ffplay video playback started. type: " + getVideoState().typeName(intArg2));
    	  	switch(intArg2)
    	  	{
    	  		case 5:
    	  			phone.directPreviewProcess = vpproc2;
    	  			phone.directPreviewState = 2;
    	  			break;
    	  		case 6:
    	  			phone.streamPreviewProcess = vpproc2;
    	  			phone.streamPreviewState = 2;
    	  			break;
    	  		default:
    	  			getVideoState().playProcess = vpproc2;
    	  			getVideoState().playState = 2;
    	  			break;
    	  	}
    	  	// Reader jobs start when logLevel is above 1. At lower levels ffplay runs quiet and
    	  	// its output is not read.
    	  	if(phone.logLevel>1 || forced_loglevel.equalsIgnoreCase("quiet") == false)
    	  	{
    	  		new AsyncTask(phone,AsyncTask.TASK_FFPLAY_STDOUT,intArg1,intArg2);
    	  		new AsyncTask(phone,AsyncTask.TASK_FFPLAY_STDERR,intArg1,intArg2);
    	  	}
      	}
      }
      else
      {	                			
      	// In provider mode 3 or with playTest, the kind is marked running without a process.
      	switch(intArg2)
      	{
      		case 5:
      			phone.directPreviewState = 2;break;
      		case 6:
      			phone.streamPreviewState = 2;break;
      		default:
      			getVideoState().playState = 2;break;
      	}
      	
      	// playTest writes the command to playtest.bat in workDir for a manual start instead of
      	// running it.
      	if(phone.playTest > 0){
       		phone.saveTextFile(ffplayCmd,phone.workDir + "playtest.bat");
          if(phone.logLevel>=5) getVideoState().log(5,"EVENT,video test play should be started from " + phone.workDir + "playtest.bat");
      	}
      	else
      	{
      		if(phone.logLevel>=5) getVideoState().log(5,"EVENT,suppressing ffplay video playback type " + getVideoState().typeName(intArg2) + ". handled from external module");
      	}
      }
  	}
  	catch(Throwable er)
  	{ 
  		if(phone!=null) phone.logException(2,"Handle_MATASK_START_FFPLAY",er);
  	}
  }


}
