package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thread that uploads one local file to an FTP URL through URLConnection. When uploadCacheMode is
 * above 0, each constructor appends the file to service.pendingUploads, and run() takes it off
 * again after a successful upload.
 */
public class FtpUploader extends Thread
{
	PhoneCore service = null;
	
	
	String fileName = "";
	String remoteName = "";
	int retries = 3;
	int attempts = 0;
	boolean primary = false;
	String url = "";
	
	String callId = "";
    String userName = "";
    String callerId = "";
    String calledId = "";
    
    boolean userTriggered = false;
    boolean skipCache = false;
    
	public FtpUploader(String fn, String rn, PhoneCore ms,int retries_)
	{
		try
		{
			this.setName("FTPUp"); 
			primary = true;
			
			
			this.service = ms;
			this.fileName = fn;
			this.remoteName = rn;
			this.retries = retries_;
			
			service.lastActivityTime = PhoneCore.now();
			
			if ((service.uploadCacheMode > 0) && (!skipCache))
			{
				// pendingUploads is a flat comma list of remoteName,fileName pairs, each followed
				// by a comma: "a.wav,/rec/a.wav,". Setting asynccfgsave asks for the list to be
				// persisted. The queued name is the one run() derives.
				if (remoteName.length()<1)
					remoteName = service.extractFileName(fileName);	
				else
					remoteName = service.extractFileName(remoteName);
				
				service.pendingUploads=service.pendingUploads+remoteName+","+fileName+",";
				service.settings.asynccfgsave = PhoneCore.now();
			}
			
		}
		catch (Throwable e)
		{
			this.service.logException(2, "FTPUpload ctor", e);
		}
	}
	
	public FtpUploader(String fn, String rn, PhoneCore ms,int retries_, boolean userTriggered_, boolean skipCacheAdd)
	{
		try
		{
			this.setName("FTPUp7"); 
			primary = true;
			
			userTriggered  = userTriggered_;
			skipCache = skipCacheAdd;
			this.service = ms;
			this.fileName = fn;
			this.remoteName = rn;
			this.retries = retries_;
			
			service.lastActivityTime = PhoneCore.now();
			
			if ((service.uploadCacheMode > 0) && (!skipCache))
			{
				if (remoteName.length()<1)
					remoteName = service.extractFileName(fileName);	
				else
					remoteName = service.extractFileName(remoteName);
				
				service.pendingUploads=service.pendingUploads+remoteName+","+fileName+",";
				service.settings.asynccfgsave = PhoneCore.now();
			}
			
		}
		catch (Throwable e)
		{
			this.service.logException(2, "FTPUpload ctor", e);
		}
	}
	
	public FtpUploader(String fn, String rn, PhoneCore ms,int retries_, String callId_, String userName_, String callerId_, String calledId_ )
	{
		try
		{
			this.setName("FTPUp4"); 
			primary = true;
			
			this.service = ms; 
			this.fileName = fn;
			this.remoteName = rn;
			this.retries = retries_;
			service.lastActivityTime = PhoneCore.now();
			
			this.callId = callId_;
			this.userName = userName_;
			this.callerId = callerId_;
			this.calledId = calledId_;
			
			// This constructor reduces remoteName to its file name part before queuing, so the
			// queued name matches what run() derives. An empty remoteName takes the name from
			// fileName.
			if ((service.uploadCacheMode > 0) && (!skipCache))
			{
				if (remoteName.length()<1)
					remoteName = service.extractFileName(fileName);	
				else
					remoteName = service.extractFileName(remoteName);
				
				service.pendingUploads=service.pendingUploads+remoteName+","+fileName+",";
				service.settings.asynccfgsave = PhoneCore.now();
			}
		}
		catch (Throwable e)
		{
			this.service.logException(2, "FTPUpload ctor", e);
		}
	}
	
	/**
	 * Secondary upload to an explicit URL. primary is false, so the local file is never deleted
	 * after this upload.
	 */
	public FtpUploader(String fu, String fn, String rn, PhoneCore ms)
	{
		try
		{
			this.setName("FTPUp2"); 
			primary = false;
			url = fu;
			this.service = ms;
			this.fileName = fn;
			this.remoteName = rn;
			
			service.lastActivityTime = PhoneCore.now();
			
			if ((service.uploadCacheMode > 0) && (!skipCache))
			{
				if (remoteName.length()<1)
					remoteName = service.extractFileName(fileName);	
				else
					remoteName = service.extractFileName(remoteName);
				
				service.pendingUploads=service.pendingUploads+remoteName+","+fileName+",";
				service.settings.asynccfgsave = PhoneCore.now();
			}
		}
		catch (Throwable e)
		{
			this.service.logException(2, "FTPUpload ctor2", e);
		}
	}
	
	public FtpUploader(String fu, String fn, String rn, PhoneCore ms, boolean userTriggered_)
	{
		try
		{
			this.setName("FTPUp27"); 
			userTriggered = userTriggered_;
			primary = false;
			url = fu;
			this.service = ms;
			this.fileName = fn;
			this.remoteName = rn;
			
			service.lastActivityTime = PhoneCore.now();
			
			if ((service.uploadCacheMode > 0) && (!skipCache))
			{
				if (remoteName.length()<1)
					remoteName = service.extractFileName(fileName);	
				else
					remoteName = service.extractFileName(remoteName);
				
				service.pendingUploads=service.pendingUploads+remoteName+","+fileName+",";
				service.settings.asynccfgsave = PhoneCore.now();
			}
		}
		catch (Throwable e)
		{
			this.service.logException(2, "FTPUpload ctor2", e);
		}
	}
	
	/**
	 * Uses the PhoneCore singleton and no explicit URL, so the target comes from service.ftpUrl or
	 * the fallback.
	 */
	public FtpUploader(String fn, String rn)
	{
		try
		{
			this.setName("FTPUp2"); 
			primary = false;
			service = PhoneCore.getInstance();
			this.fileName = fn;
			this.remoteName = rn;
			
			service.lastActivityTime = PhoneCore.now();
			
			if ((service.uploadCacheMode > 0) && (!skipCache))
			{
				if (remoteName.length()<1)
					remoteName = service.extractFileName(fileName);	
				else
					remoteName = service.extractFileName(remoteName);
				
				service.pendingUploads=service.pendingUploads+remoteName+","+fileName+",";
				service.settings.asynccfgsave = PhoneCore.now();
			}
		}
		catch (Throwable e)
		{
			service.logException(2, "FTPUpload ctor3", e);
		}
	}

	@Override
	public void run()
	{
		try
		{
			// stage marks how far run() got. It goes into the exception log text so a failure can
			// be located.
			int stage = 0;
			
			boolean uploaded = false;

			String usefuluri = "";
			try
			{
 
				service.registerThread("FTPUpload");
				
				stage = 1;
				// An empty fileName falls back to remoteName as the local path. If both are empty,
				// run() returns here, before the cleanup, requeue and delete steps.
				if (fileName.length() < 1)
					fileName = remoteName;
				
				if (fileName.length() < 1)
					return;
				
				service.trace("ftp9");

				BufferedInputStream bis = null;
				OutputStream ostr = null;
				InputStream istr = null;

				stage = 2;

				service.lastActivityTime = PhoneCore.now();
				
				try
				{
					stage = 3;

					// The retry count comes from the constructor argument, then
					// service.uploadRetry, then service.defaultRetries. The first value of at least
					// 1 wins.
					if (retries < 1)
						retries = service.uploadRetry;

					if (retries < 1)
						retries = service.defaultRetries;
					
					String uri__ = url;
 
					// An explicit url wins. Primary uploads then try voiceRecFtpAddr, and every
					// upload finally falls back to ftpUrl.
					if ((uri__.length()<1) && (primary))
						uri__ = service.voiceRecFtpAddr;

					if (uri__.length()<1)
						uri__ = service.ftpUrl;

					usefuluri = uri__;
					
					// The generated default URL is used only when no URL is configured and
					// ftpFallbackLevel is 2 or more.
					if ((uri__.length()<1) && (service.ftpFallbackLevel >= 2))
					{
						String un__ = "";
						if (primary)
							un__ = service.decrypt("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
						else
							un__ = service.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
							
						uri__ = service.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + un__
								+ "@"+ service.formatAddress(service.serverAddress, 27)  + "/FILENAME";
					}
					
					
					if (remoteName.length()<1)
						remoteName = service.extractFileName(fileName);	
					else
						remoteName = service.extractFileName(remoteName);

					
					// If the extracted name is still empty, buildRemoteName generates one from
					// fileName.
					if (remoteName.length()<1)
						remoteName = service.buildRemoteName(fileName);

					stage = 4;

					int pos = uri__.indexOf("FILENAME");
					if (pos<0)
						pos = uri__.indexOf("THEFILE");

					if (pos>=0)
					{
							stage = 5;
							uri__ = uri__.substring(0,pos)+remoteName+uri__.substring(pos+(uri__.startsWith("FILENAME",pos)?8:7));

					}
					else
					{
						if (uri__.length()>0)
							uri__ = uri__+"/"+remoteName;
						else if (uri__.length()<1)
							uri__ = remoteName;
					}
					
					
					// DATETIME and DATE_TIME must be replaced before DATE and TIME. Otherwise
					// those shorter tokens would match inside the longer ones first and leave
					// fragments behind.
					if (uri__.indexOf("DATETIME")>=0)
						uri__ = service.replaceToken(uri__, "DATETIME", PhoneCore.dateTimeString());

					if (uri__.indexOf("DATE_TIME")>=0)
						uri__ = service.replaceToken(uri__, "DATE_TIME", PhoneCore.dateTimeString());
					
					if (uri__.indexOf("DATE")>=0)
						uri__ = service.replaceToken(uri__, "DATE", PhoneCore.dateString());
					
					if (uri__.indexOf("TIME")>=0)
						uri__ = service.replaceToken(uri__, "TIME", PhoneCore.timeString());
				
					if (uri__.indexOf("SERVER")>=0)
						uri__ = service.replaceToken(uri__, "SERVER", service.extractHost(service.getSetting(5343))); 
					
					// uploadCounter is static and incremented once per run, so concurrent
					// uploaders share one sequence.
					PhoneCore.uploadCounter++;
				
					if (uri__.indexOf("COUNTER")>=0)
						uri__ =  service.replaceToken(uri__, "COUNTER", PhoneCore.intToStr(PhoneCore.uploadCounter));
					
					// Call tokens are replaced only when the value is non-empty. Otherwise the
					// token text stays in the URL.
					if ((callId.length()>0) && (uri__.indexOf("CALLID")>=0))
						uri__ = service.replaceToken(uri__, "CALLID", callId);
					
					if ((userName.length()>0) && (uri__.indexOf("USER")>=0))
						uri__ = service.replaceToken(uri__, "USER", userName);
					
					if ((callerId.length()>0) && (uri__.indexOf("CALLER")>=0))
						uri__ = service.replaceToken(uri__, "CALLER", callerId);
					
					if ((calledId.length()>0) && (uri__.indexOf("CALLED")>=0))
						uri__ = service.replaceToken(uri__, "CALLED", calledId);
					

					// binary transfer mode
					if (uri__.indexOf("type=")<1)
						uri__+=";type=i";
					
					
					// hide the credentials part in logs unless detailed logging is on
					usefuluri = uri__;
					if (usefuluri.indexOf('@')>0)
					{

						if (service.logLevel<5)
							usefuluri = usefuluri.substring(usefuluri.indexOf('@'));
					}

					service.log(service.eventLogLevel, "EVENT, ftp upload to: " + usefuluri + " from file: " + fileName+" ("+remoteName+")");
					
					
					stage = 6;
					
					// The file may still be being written, so this waits up to 40 seconds before
					// opening it.
					service.waitForFile(fileName, 40000L);

					bis = new BufferedInputStream(new FileInputStream(fileName));

					byte[] buf = new byte[2048];

					stage = 7;
					
					URL fileuri = new URL(uri__);
					
					
					stage = 8;
					if (fileuri == null)
					{
						service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+",cannot create url,"+(userTriggered?"USER":"AUTO"), 221);
						
						service.log(2, "ERROR, cannot create ftp url " + remoteName);
					}
					else
					{
						stage = 88;
						URLConnection urlc = fileuri.openConnection();
						stage = 9;
						if (urlc==null)
						{
							service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+",cannot open connection,"+(userTriggered?"USER":"AUTO"), 222);
							
							service.log(2, "ERROR, cannot open ftp connection for  ftp upload to: " + usefuluri + " from file: " + fileName+" ("+remoteName+")");
						}
						else
						{

							
							stage = 99;

							service.lastActivityTime = PhoneCore.now();
							
							stage = 99001;
							// Timeouts are 10 s to connect and 30 s per read. User interaction is
							// disabled so the thread cannot block on a prompt.
							urlc.setConnectTimeout(10000);
							urlc.setReadTimeout(30000);
							urlc.setAllowUserInteraction(false);
							
							stage = 99002;
							ostr = urlc.getOutputStream();
							
							stage = 99003;
							if (ostr==null)
							{
								service.notifyEvent("VREC,-1,4,2,"+usefuluri+",cannot open stream,"+(userTriggered?"USER":"AUTO"), 223);
								
								service.log(2, "ERROR, cannot open ftp stream for  ftp upload to: " + usefuluri + " from file: " + fileName+" ("+remoteName+")");
							}
							else
							{
								
								
								stage = 10;
								service.lastActivityTime = PhoneCore.now();
								
								int tot= 0;
								int len = 0;
								stage = 11;
								while ((len = bis.read(buf)) != -1)  //read from file
								{
									stage = 111;
									
									ostr.write(buf, 0, len);  //write to the ftp stream
									stage = 112;
									tot+=len;
									
									
									// Refreshed after every 2048-byte chunk, so a long transfer
									// keeps lastActivityTime current.
									service.lastActivityTime = PhoneCore.now();
									
									stage = 113;
								}
								
								stage = 12;
								
								// Flush failures are ignored here. The streams are still closed
								// below.
								try
								{
									ostr.flush();
								}
								catch (Throwable e)
								{
									
								}
								
								
						    	// Success means at least one byte was written (and the stream closes
						    	// below). An empty source is reported as "no upload data" and stays pending.
						    	if (tot>0)
						    	{
						    		uploaded = true;
						    		
						    		if (service.uploadCacheMode > 0)
						    		{
						    			
 
						    			if (service.pendingUploads.length()>0)
						    			{ 
						    				// The pair is removed where an entry starts (after the list's
						    				// start or a comma), so a longer name that ends in one of its
						    				// names stays; a second queued copy goes too.
						    				service.pendingUploads=(","+service.pendingUploads).replace(","+remoteName+","+fileName+",",",").substring(1);
						    				
						    				service.pendingUploads=(","+service.pendingUploads).replace(","+remoteName+","+fileName+",",",").substring(1);

					    					service.settings.asynccfgsave = PhoneCore.now();
						    			}
						    			
						    		}
						    		
						    		
						    		service.notifyEvent("VREC,-1,3,2,"+service.escapeField(usefuluri)+",uploaded "+PhoneCore.intToStr(tot)+" bytes,"+(userTriggered?"USER":"AUTO"), 224);
									
						    		service.log(service.eventLogLevel, "EVENT, ftp upload finished successfully "+PhoneCore.intToStr(tot)+" bytes"+" for ftp upload to: " + usefuluri + " from xfile: " + fileName+" ("+remoteName+")");
						    		
						    	}
						    	else
						    	{
						    		service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+",no upload data,"+(userTriggered?"USER":"AUTO"), 225);
									
						    		service.log(service.eventLogLevel, "WARNING, ftp upload error no data uploaded "+PhoneCore.intToStr(tot)+" bytes"+" for ftp upload to: " + usefuluri + " from xfile: " + fileName+" ("+remoteName+")");
						    	}						    								    		
							}
							
						}
					}

				
				}
				catch (Throwable e)
				{
					if (e != null)
						service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+","+service.escapeField("upload error "+e.getMessage())+","+(userTriggered?"USER":"AUTO"), 226);
					else
						service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+",upload error,"+(userTriggered?"USER":"AUTO"), 227);
					
					if (service.logLevel >= 5)
						service.logException(2, "ftp upload error1 (" + remoteName + " " + PhoneCore.intToStr(stage) + ") to " + usefuluri,
								e);
					else
						service.logException(2, "ftp upload error1 (" + remoteName + " " + PhoneCore.intToStr(stage) + ")", e);
					
				}

				// Streams are closed whether the transfer succeeded or failed.
				try
				{
					service.lastActivityTime = PhoneCore.now();
					

					if (bis != null)
						bis.close();

					if (ostr != null)
						ostr.close();

					if (istr != null)
						istr.close();
				}
				catch (Throwable e)
				{
					// an FTP transfer completes when its stream closes: a failed close is a failed upload
					uploaded = false;
					service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+","+service.escapeField("upload error "+e.getMessage())+","+(userTriggered?"USER":"AUTO"), 226);
					service.logException(4, "ftp upload error3 " + remoteName, e);
				}

				// a failed upload is tried again after a pause, retries attempts in all
				if ((!uploaded) && (++attempts < retries))
				{
					service.log(service.eventLogLevel, "EVENT, ftp upload retry " + PhoneCore.intToStr(attempts) + " for file: " + fileName);
					PhoneCore.sleep(5000);
					run();
					return;
				}

			}
			catch (Throwable e)
			{
				if (e != null)
					service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+","+service.escapeField("upload error x "+e.getMessage())+","+(userTriggered?"USER":"AUTO"), 228);
				else
					service.notifyEvent("VREC,-1,4,2,"+service.escapeField(usefuluri)+",upload error x,"+(userTriggered?"USER":"AUTO"), 229);
				service.logException(2, "ftp upload error4 " + remoteName, e);
			}

			try
			{
				// The local file and its wav/mp3/ogg/gsm siblings are deleted only for primary
				// uploads with retries exactly 2, and only if the upload worked, caching is off,
				// or skipCache is set while uploadCacheMode is below 2.
				if ((primary) && (retries == 2) && ((uploaded) || (service.uploadCacheMode<1) || ((skipCache) && (service.uploadCacheMode<2))))
				{
					service.log(5, "EVENT, removing local file " + fileName);
					
					service.deleteFile(fileName);


					service.deleteFile(service.changeExtension(fileName, "wav"));
					service.deleteFile(service.changeExtension(fileName, "mp3"));
					service.deleteFile(service.changeExtension(fileName, "ogg"));
					service.deleteFile(service.changeExtension(fileName, "gsm"));
					service.lastRecording = "";
					
					
				}

				else if ((!uploaded) && (service.uploadCacheMode > 0) && (!skipCache))
				{
					service.log(5, "EVENT, not removing local file a " +fileName);
					// The constructors have usually queued this pair already, so it is appended
					// only when the exact "remote,file," sequence is missing. This keeps duplicate
					// entries out of the list.
					if (!service.pendingUploads.contains(remoteName+","+fileName+","))
					{
						service.pendingUploads=service.pendingUploads+remoteName+","+fileName+",";
						service.settings.asynccfgsave = PhoneCore.now();
					}
				}
				
				else
				{
					service.log(5, "EVENT, not removing local file b " +fileName);
				}

				service.lastActivityTime = PhoneCore.now();
			}
			catch (Throwable e)
			{
				service.logException(2, "ftp upload error5 " + remoteName, e);
			}
		}
		catch (Throwable e)
		{
			PhoneCore.staticLog("FATALCATCH: hv564ddsd");
		}
	} 
}
