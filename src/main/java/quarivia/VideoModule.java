/*
 * Runs one video session for the phone core, optionally bound to an endpoint: it chooses codec and
 * ports, writes a receive-side SDP file for playback, assembles launch parameters, and starts or
 * stops player, recorder and preview. prepareVideo sets mode, codec, ports and the SDP;
 * startVideoApplet then builds parameters, launches, marks the matching state STARTING and resets
 * mode to NOTSET. The stop methods move a state to STOPPING; in run modes 2 and 3 an AsyncTask
 * finishes the stop, otherwise the state becomes STOPPED at once and onVideoStopped may release a
 * temporary object. Recorder state is a VideoState that getState may borrow from the current
 * endpoint's dialog2 or from phone.mainVideo, so several objects can share one. The bitrate, fps
 * and profile getters read the remote SDP and, in videoStateMode 1 or 2, cache their results in
 * that state.
 */
package quarivia;

import java.applet.AppletContext;
import java.io.BufferedReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class VideoModule
 {
	/**
	 * Owning phone core; every method reads it, and the constructor already dereferences it, so it
	 * must be non-null.
	 */
	PhoneCore phone = null;
	public Endpoint endpoint = null;
	/**
	 * Player process handle and its output readers; clearPlayer nulls all three together.
	 */
	public Process playProcess = null;	
	public BufferedReader playOut = null;
	public BufferedReader playErr = null;
	
	/**
	 * Holds STATE_* values for remote playback; a value from STARTING up to but excluding STOPPED
	 * counts as busy in isIdle.
	 */
	int playState = 0;
	/**
	 * Mode values serve both as the current start mode and as the type argument of
	 * stopVideoPlayback, where -2 means every playback type and -1 falls into the plain player
	 * branch.
	 */
	public static final int MODE_NOTSET = 0;
	public static final int MODE_CACHE = 1;
	public static final int MODE_PLAYER = 2;
	public static final int MODE_RECORDER = 3;
	public static final int MODE_RECORDER_SCREEN = 4;
	public static final int MODE_PREVIEW_DIRECT = 5;
	public static final int MODE_PREVIEW_STREAM = 6;
	public static final int MODE_EXTRA = 7;
	
	/**
	 * Local video port, -1 while unset; getLocalPort treats any value above 6 as already chosen.
	 */
	int localPort = -1;
	int playPort = -1;
	/**
	 * Base control port; the constructor replaces it with an even random value, and
	 * buildLaunchParams adds 0, 2, 4 or 6 depending on mode, so the four module kinds get distinct
	 * ports.
	 */
	int controlPort = 14908;
	String localAddress = "127.0.0.1";
	/**
	 * Launch mode chosen by startVideoApplet; 21, 22 and 23 make launchInSameWindow emit a 1x1
	 * applet outside test mode.
	 */
	int launchMode = 0;
	
	String mediaInfo = "";
	public List params = null;

	/**
	 * Download mode copied from settings by prepareVideo; -1 keeps it out of the launch
	 * parameters.
	 */
	int downloadMode = -1;	
	
	/**
	 * Last playback SDP text; sdpVersion rises on every prepareVideo call and goes into the o=
	 * line.
	 */
	String sdp = "";
	int sdpVersion = 0;	
	
	/**
	 * Counter that makes each generated applet id and name unique, e.g. the third launch gets id
	 * mvideo3.
	 */
	int appletCount = 0;
	
	/**
	 * Codec last chosen by prepareVideo; startVideoApplet snapshots it into playCodec or
	 * recordCodec, which log shows.
	 */
	String launchCodec = "";
	String codecName = "";
	String recordCodec = "";
	String playCodec = "";
	/**
	 * Transient mode for the next start: prepareVideo sets it and startVideoApplet reads it and
	 * resets it to NOTSET; videoType and playMode keep the last started recorder and playback
	 * modes.
	 */
	int mode = MODE_NOTSET;
	int videoType = MODE_NOTSET;
	int playMode = MODE_NOTSET;
	
	/**
	 * These numbers match VideoState.state, which is also compared as plain integers 1..6.
	 */
	public static final int STATE_NEW = 0;
	/**
	 * STARTING and STARTED count as running in most checks; STOPPING through STOPPING3 are
	 * transitional, and stateToString also names 7 as failed.
	 */
	public static final int STATE_STARTING = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_STOPPING = 3;
	public static final int STATE_STOPPING2 = 4;
	public static final int STATE_STOPPING3 = 5;
	public static final int STATE_STOPPED = 6;
	
	/**
	 * cameraName is remembered by getQuality; the other four are written only by
	 * parseProfileLevelId.
	 */
	String cameraName = "";
	String profileName = "";
	String pixelFormat = "";
	String levelName = "";
	String encodeFlags = "";
	
	/**
	 * Non-preview SDP paths cached by getSdpPath; an empty string means not cached.
	 */
	String cachedPlaySdp = "";
	String cachedRecordSdp = "";
	
	/**
	 * Each is filled once by its getter and then returned unchanged, even if endpoint changes
	 * later.
	 */
	String recordSdpPath = "";
	String playSdpPath = "";
	String previewSdpPath = "";
	
	/**
	 * This object's own VideoState; getState uses it only in videoStateMode 3 and above or when
	 * nothing else can be borrowed.
	 */
	VideoState state = null;

	
/**
 * The from argument is used only in the log message.
 */
VideoModule (PhoneCore newPhone, Endpoint ep, int from)
{
	phone = newPhone;
	endpoint = ep;
	localAddress = phone.getLocalIp();
	
	controlPort = phone.randomInt(14020, 15000);
	
	// An odd draw such as 14021 becomes 14022, so the offsets of 2, 4 and 6 added in
	// buildLaunchParams also give even ports.
	if ((controlPort%2) != 0) controlPort += 1;
	
	
	if (phone.logLevel >= 5)
		log(5, "EVENT, create new video interface object from " + PhoneCore.formatInt(from));	
}

/**
 * Reports idle unless the own recorder state or playState lies between 1 and 5; the two phone-wide
 * preview states are not checked.
 */
boolean isIdle()
{
    // Reads the field directly, so a state borrowed through getState from another object is not
    // checked here.
    if (state != null)
	{
		if (state.state >= 1 && state.state < 6)	
			return false;
	}
	
	if (playState >= STATE_STARTING && playState < STATE_STOPPED)
		return false;
		
	return true;
}

/**
 * Called after a stop completes; the log line appears only when both record and playback are idle.
 */
void onVideoStopped()
{
	if (phone.logLevel >= 5 && isIdle())
		log(5, "EVENT, video fully stopped");

	releaseTempVideo();
}

/**
 * Closes and detaches this object only when it is phone.tmpVideo, is not mainVideo, is idle, is
 * not on the current endpoint, and its endpoint no longer holds it as dialog2 with a state below
 * 16; any failing check returns and leaves everything in place.
 */
void releaseTempVideo()
 {
	try
	 {
		if (phone.tmpVideo != this)
			return;

		if (phone.mainVideo == this)
			return;
		
        if (!isIdle())
			return;
			
		if (endpoint != null && endpoint == phone.currentEndpoint)
			return;

		if (endpoint != null && endpoint.dialog2 == this && endpoint.state < 16)
			return;
			
			
		if (phone.logLevel >= 5)
			log(5, "EVENT, video release tmpvideoobj");

		// Kept because closeVideo sets endpoint to null, and the link on the old endpoint still
		// has to be cleared below.
		Endpoint old = endpoint; 
			
		closeVideo();
			
		phone.tmpVideo = null;

		// Cleared only when the endpoint still points here, so a newer video object attached to it
		// is kept.
		if (old != null && old.dialog2 == this)
			old.dialog2 = null;
	 }
	catch (Throwable e) 
	{ 
		phone.logException(3, "Video.CheckTmpVideoRelease", e);
	}

}


/**
 * Stops everything this object runs and gives back its ports; each stop call first checks its own
 * state, so calling this on an already stopped object does little.
 */
void closeVideo ()
{
	try
	{
		if (phone.logLevel >= 5)
			log(5, "EVENT, closing video interface object");

		boolean disc = false;
		if (endpoint != null)
		{
			// disc records that this object belonged to the current endpoint; it forces both
			// preview stops below.
			if (endpoint == phone.currentEndpoint)
			{
				disc = true;
				phone.refreshVideo(endpoint, true, 1023);

				if (endpoint != null && endpoint == phone.currentEndpoint)
					disc = true;		
			}
			
			// Detaches the endpoint's dialog2 link before the stops run.
			if (endpoint != null)
				endpoint.dialog2 = null;
		}

		// Only a starting or started player is stopped; -2 makes stopVideoPlayback handle player
		// and both previews.
		if (playState >= 1 && playState < 3)
			stopVideoPlayback(-2, MODE_PLAYER);

		// hasState is checked first, so getState does not create a state just to test it.
		if ((hasState() || endpoint == phone.currentEndpoint) && getState().state >= 1 && getState().state < 3)
			stopVideoRecord(-2);

		// Direct preview is phone-wide; it is stopped only when videoStateMode is below 1, this
		// was the current endpoint, there is no endpoint list, hasEndpoint(2, 1, null) matches, or
		// hasEndpoint(2, 0, null) does not.
		if (phone.directPreviewState >= STATE_STARTING && phone.directPreviewState < STATE_STOPPING)
		{
			if (phone.videoStateMode < 1 || disc || phone.endpoints == null || phone.endpoints.hasEndpoint(2, 1, null) || (!phone.endpoints.hasEndpoint(2, 0, null)))
				stopVideoPlayback(-2, MODE_PREVIEW_DIRECT);
		}
		
        if (phone.streamPreviewState >= STATE_STARTING && phone.streamPreviewState < STATE_STOPPING)
		{
			if (phone.videoStateMode < 1 || disc || phone.endpoints == null || phone.endpoints.hasEndpoint(2, 1, null) || (!phone.endpoints.hasEndpoint(2, 0, null)))
				stopVideoPlayback(-2, MODE_PREVIEW_STREAM);
		}
			
		// Ports equal to the shared media stream's port are not released, because that stream is
		// phone-wide and outlives this object.
		if (playPort > 0 && (phone.sharedMediaStream == null || playPort != phone.sharedMediaStream.port))
			phone.releasePort(playPort);

		if (localPort > 0 && (phone.sharedMediaStream == null || localPort != phone.sharedMediaStream.port))
			phone.releasePort(localPort);
		
		// Reset to -1 so that getLocalPort and getPlayPort allocate fresh ports if the object is
		// prepared again.
		playPort = -1;
		localPort = -1;
		
		endpoint = null;
	}
	catch (Throwable e)
	{ 
		phone.logException(3, "Video.Close", e);
	}
}

/**
 * Drops messages above the phone's log level; at level 5 and above it appends a snapshot of
 * record, playback, preview and launch state, then writes through the endpoint's log when one is
 * attached.
 */
void log(int logLevel, String msg)
{
	if (phone.logLevel < logLevel) return;
	
	if (logLevel >= 5)
	{
        String msg_state = "";
        // hasState keeps a log call from creating a VideoState as a side effect.
        if (hasState()) msg_state = stateToString(getState().state); else msg_state = "null";

		msg += " [video record: ";
		msg += msg_state + " ";
		msg += PhoneCore.formatInt(localPort) + " " + recordCodec + " " + modeToString(videoType) + ", ";
		msg += "playback: " + stateToString(playState) + " " + PhoneCore.formatInt(playPort) + " " + playCodec + " " + modeToString(playMode) + ", ";
		msg += "preview: " + stateToString(phone.directPreviewState) + "/" + stateToString(phone.streamPreviewState) + " " + PhoneCore.formatInt(phone.previewPort) + ", ";
		msg += "launch: " + modeToString(launchMode) + " " + launchCodec + " " + codecName;
		msg += "]";
	    
	}
	
	if (endpoint != null)
		endpoint.log(logLevel, msg);
	else
		phone.writeLog(logLevel, msg);
}

/**
 * Chooses codec and ports for mode and, for MODE_PLAYER, writes the receive SDP; returns false
 * only when an exception is caught.
 */
boolean prepareVideo(Endpoint ep, int newMode, String newCodec, String debugMsg)
 {
	try 
	{
        mode = newMode;
		
		// An endpoint already attached is kept; ep is used only when none is set.
		if (endpoint == null) endpoint = ep;
		
		Endpoint debugEp = endpoint;

		if (endpoint != null)
			phone.refreshEndpoint(endpoint, false, 1010);	
		
		// An empty codec argument becomes the endpoint's numeric video codec id as a string.
		if (newCodec.length() < 1 && endpoint != null)
			newCodec = PhoneCore.intToString(endpoint.getVideoCodec());
			
		String debugOld = codecName;
		
		// Unless forceVideoCodec is positive, newCodec is not copied into codecName and only
		// appears in the log below.
		if (phone.forceVideoCodec > 0)
		{
			codecName = newCodec;
				
			if (phone.logLevel >= 5) 
				log(5, "EVENT, set video codec p1 to " + codecName);
		}
			
		// With no codec, the previous name is kept, and H264 is the last fallback.
		if (codecName.length() < 1)
		{
			if (phone.videoTestMode < 1 && this.mode != MODE_CACHE && this.mode < MODE_PREVIEW_DIRECT && phone.logLevel >= 5)
				log(5, "WARNING, no video codec passed for PrepareVideoParameters with type " + getModeName() + ". old was: " + debugOld);
			
			codecName = debugOld;
			
			if (codecName.length() < 1)
				codecName = "H264";
		}
			
		// codecStr is the full codec name, pcma its id and pcma2 its payload type; codecName is
		// then normalized to the short form.
		String codecStr =  phone.getCodecName(codecName);
		int pcma = phone.getCodecId(codecName);
		int pcma2 = phone.getPayloadType(pcma);
		
		String pcmaStr =  PhoneCore.intToString(pcma);
		String pcma2Str = PhoneCore.intToString(pcma2);
		codecName = phone.getCodecShortName(codecStr);
		
		if (endpoint != null)
			mediaInfo = endpoint.getMediaInfo();
		
		if (phone.logLevel >= 5)
			log(5, "EVENT, prepare video on " + debugMsg + ". set video codec p4 to " + newCodec + " " + codecName + " " + codecStr + " " + pcmaStr + " " + pcma2Str + " type: " + getModeName());
		
		if (endpoint != null)
		{
			// Both counters are set to -1 at the start of each session.
			endpoint.videoRxCount = -1;
			endpoint.videoTxCount = -1;
		}
		
		// The SDP address is trimmed and replaced by detectLocalIp when it is shorter than 2
		// characters or not a valid IP.
		phone.sdpAddress = phone.sdpAddress.trim();
		if (phone.sdpAddress.length() < 2 || !phone.isValidIp(phone.sdpAddress))
			phone.sdpAddress = phone.detectLocalIp();

		// Playback port choice: with the JS interface the local port is reused; in run mode 3
		// without a media proxy the endpoint's video port, or the host and port from its remote
		// address; in test mode 3 or above the existing local port; otherwise getPlayPort
		// allocates one.
		if (mode == MODE_PLAYER)
		{
			if (PhoneCore.useJsInterface)
			{
				if (this.mode < MODE_PREVIEW_DIRECT) playPort = getLocalPort();
			} else if (phone.runMode == 3 && phone.mediaProxy == 0 && endpoint != null)
			{
				if (endpoint.videoPort > 6){ playPort = endpoint.videoPort;} else
				 {
					String address = endpoint.getRemoteAddress();
					// The remote host also replaces sdpAddress, so the c= line written below
					// carries that host.
					if (phone.getHost(address).length() > 0) phone.sdpAddress = phone.getHost(address);

					playPort = phone.getPort(address, playPort);
				 }
			} else if (phone.videoTestMode >= 3 && localPort > 0)
				playPort = getLocalPort();
			else
				getPlayPort();
		 }
		
		// The per-call value is copied first, so the setting derived below takes effect only on
		// the next call.
		downloadMode = phone.downloadModeSetting;
			
		// Cache mode turns download mode 0 into 10.
		if (mode == MODE_CACHE && downloadMode == 0)
			downloadMode = 10;
			
		// An unset download setting is derived once from playModeSetting: 0 gives 20 and 4 gives
		// 0; any other value leaves it at -1.
		if (phone.downloadModeSetting == -1)
		{
			if (phone.playModeSetting == 0)
				phone.downloadModeSetting = 20;
			else if (phone.playModeSetting == 4)
				phone.downloadModeSetting = 0;
		}
			
		// Defaults the SDP directory to the work directory without a trailing separator, e.g.
		// /tmp/work/ becomes /tmp/work when the separator is a slash.
		if (phone.sdpFilePath.length() < 1 && phone.workDir.length() > 1)
		{
            phone.sdpFilePath = phone.workDir;

			if (phone.sdpFilePath.length() > 1 && phone.sdpFilePath.charAt(phone.sdpFilePath.length() - 1) == (phone.pathSeparator.charAt(0))) 
				phone.sdpFilePath = phone.sdpFilePath.substring(0, phone.sdpFilePath.length() - 1);
		}
			
		// Incremented on every call, including non-player modes, so version numbers in written SDP
		// files can skip values.
		sdpVersion++;

		// Only the player mode writes an SDP file; other modes return true after logging.
		if (mode == MODE_PLAYER)
		{
			String videoRxSdp = "v=0\r\n";
			
			if (endpoint != null)
			{
					if (phone.logLevel >= 5) 
						log(5, "EVENT, using playback video codec " + codecName + " " + codecStr + " " + pcmaStr + " " + pcma2Str);
				
					// IPv6 lines are written when IPv6 is enabled and getIpVersion reports 2 for
					// the address; otherwise IPv4.
					if (phone.ipv6Enabled && phone.getIpVersion(phone.sdpAddress) == 2)
					{
						// The digit 2 is appended to the session id as text, so session id 12345
						// yields origin id 123452.
						videoRxSdp += "o=" + endpoint.getSdpUserName(1400) + " " + PhoneCore.intToString(endpoint.sessionId) + "2" + " " + PhoneCore.intToString(sdpVersion) + " IN IP6 " + phone.sdpAddress + "\r\n";
						videoRxSdp += "c=IN IP6 " + phone.sdpAddress + "\r\n";
					} else 
					{
						videoRxSdp += "o=" + endpoint.getSdpUserName(1400) + " " + PhoneCore.intToString(endpoint.sessionId) + "2" + " " + PhoneCore.intToString(sdpVersion) + " IN IP4 " + phone.sdpAddress + "\r\n";
						videoRxSdp += "c=IN IP4 " + phone.sdpAddress + "\r\n";
					}

					videoRxSdp += "t=0 0\r\n";
					// With payload type 96, codec name H264 and play port 40006 this gives m=video
					// 40006 RTP/AVP 96 and a=rtpmap:96 H264/90000.
					videoRxSdp += "m=video " + PhoneCore.intToString(getPlayPort()) + " RTP/AVP " + pcma2Str + "\r\n";
					videoRxSdp += "a=rtpmap:" + pcma2Str + " " + codecStr + "/90000" + "\r\n";
					videoRxSdp += endpoint.getVideoFmtp(pcma, pcma2, phone.lowLatency);
					
					// The endpoint's video codec is passed as the default value; a b=AS line is
					// added only for a positive bitrate.
					int bitrate = getBitrate(endpoint, endpoint.getVideoCodec());
					if (bitrate > 0)
						videoRxSdp += "b=AS:" + PhoneCore.intToString(bitrate) + "\r\n";
				

				} else {

					// Without an endpoint the origin uses a fixed session id, no t= or fmtp lines
					// are written, and only a positive phone.videoBitrate produces b=AS.
					if (phone.logLevel >= 5) 
						log(5, "EVENT, no ep for playback video sdp");

					if (phone.ipv6Enabled && phone.getIpVersion(phone.sdpAddress) == 2)
					{
						videoRxSdp += "o=- " + "7" + " " + PhoneCore.intToString(sdpVersion) + " IN IP6 " + phone.sdpAddress + "\r\n";
						videoRxSdp += "c=IN IP6 " + phone.sdpAddress + "\r\n";
					} else 
					{
						videoRxSdp += "o=- " + "7" + " " + PhoneCore.intToString(sdpVersion) + " IN IP4 " + phone.sdpAddress + "\r\n";
						videoRxSdp += "c=IN IP4 " + phone.sdpAddress + "\r\n";
					}

					videoRxSdp += "m=video " + PhoneCore.intToString(getPlayPort()) + " RTP/AVP " + pcma2Str + "\r\n";
					videoRxSdp += "a=rtpmap:" + pcma2Str + " " + codecStr + "/90000" + "\r\n";

					if (phone.videoBitrate > 0)					
						videoRxSdp += "b=AS:" + PhoneCore.intToString(phone.videoBitrate) + "\r\n";
				}

			// A trailing blank line ends the SDP; the text is kept in sdp and written to the play
			// SDP path.
			videoRxSdp += "\r\n";
			
			sdp = videoRxSdp;

			phone.writeFile(videoRxSdp, getPlaySdpPath());
			
			if (phone.logLevel > 5) 
				log(6, "EVENT, video sdp: " + videoRxSdp);
				
			if (phone.logLevel > 4) 
				log(5, "EVENT, video sdp saved to: " + getPlaySdpPath());
		 }
			
		if (phone.logLevel >= 3)
			log(3, "EVENT,will start video on: " + debugMsg + ", type: " + modeToString(mode) + ", codec: " +  codecName + " " + codecStr + " " + pcmaStr + " " + pcma2Str + ", port: " + PhoneCore.intToString(playPort) + "/" + PhoneCore.intToString(localPort) );
		
		return true;
	} catch (Throwable e)
	{	
		phone.logException(3, "PrepareVideoParameters", e);
		return false;
	}
}

/**
 * Rebuilds params from settings for the launchers; in run modes above 1 it returns true and leaves
 * params unchanged.
 */
boolean buildLaunchParams()
{
	if (phone.runMode > 1) return true;
	
	try
	{
		// The list object is reused, so callers holding params see the new contents.
		if (params == null) params = new LinkedList();
		else params.clear();

		String codecStr = codecName;
		if (codecStr.length() > 0)
		{
			codecStr = phone.getCodecShortName(codecStr);
			// These three codecs force the ts muxer when none is set, and the choice is stored in
			// the phone settings.
			if (phone.muxer.length() < 1 && (codecStr.equals("theo") || codecStr.equals("VP80") || codecStr.equals("h261")))
				phone.muxer = "ts";
		}

		// An unset bitrate is derived from a bandwidth of 101 to 19999: copied directly outside
		// run mode 1, or in run mode 1 bucketed as below 250 to 200, 250 to 349 to 300, 351 to 649
		// to 400; exactly 350 or 650 and above leave it unset.
		if (phone.videoBitrate < 0 && phone.videoBandwidth > 100 && phone.videoBandwidth < 20000)
		{
			if (phone.runMode != 1)
				phone.videoBitrate = phone.videoBandwidth;
			else
			{
				if (phone.videoBandwidth > 350 && phone.videoBandwidth < 650)
					phone.videoBitrate = 400;
				else if (phone.videoBandwidth < 250)
					phone.videoBitrate = 200;
				else if (phone.videoBandwidth < 350)
					phone.videoBitrate = 300;
			}
		}
		
		// Order matters: the mode sections below append names such as mrl, param1, ip and port
		// again, so the list can hold two entries with one name and both are emitted.
		if (phone.logLevel >= 0) params.add(new VideoParam("common.loglevel", phone.logLevel));
		if (mode > 0) params.add(new VideoParam("mvmode", mode));
		if (downloadMode >= 0) params.add(new VideoParam("downloadmode", downloadMode));
		if (launchMode >= 0) params.add(new VideoParam("launchmode", launchMode));
		if (phone.mrl.length() > 0) params.add(new VideoParam("mrl", phone.mrl));
		if (phone.muxer.length() > 0) params.add(new VideoParam("muxer", phone.muxer));
		if (phone.videoEncoder.length() > 0) params.add(new VideoParam("venc", phone.videoEncoder));
		if (phone.videoTestMode > 0) params.add(new VideoParam("testmode", phone.videoTestMode));

		if (phone.param1.length() > 0) params.add(new VideoParam("param1", phone.param1));
		if (phone.h264Profile != 0 && phone.h264Profile != 10) params.add(new VideoParam("h264profile", phone.h264Profile));
		if (phone.param2.length() > 0) params.add(new VideoParam("param2", phone.param2));
		if (phone.param3.length() > 0) params.add(new VideoParam("param3", phone.param3));
		if (phone.param4.length() > 0) params.add(new VideoParam("param4", phone.param4));
		if (phone.param5.length() > 0) params.add(new VideoParam("param5", phone.param5));
		if (phone.param6.length() > 0) params.add(new VideoParam("param6", phone.param6));
		if (phone.param7.length() > 0) params.add(new VideoParam("param7", phone.param7));
		if (phone.param8.length() > 0) params.add(new VideoParam("param8", phone.param8));
		if (phone.param9.length() > 0) params.add(new VideoParam("param9", phone.param9));
		
		if (phone.addParam1.length() > 0) params.add(new VideoParam("addparam1", phone.addParam1));
		if (phone.addParam2.length() > 0) params.add(new VideoParam("addparam2", phone.addParam2));
		if (phone.addParam3.length() > 0) params.add(new VideoParam("addparam3", phone.addParam3));

		if (phone.videoDevice.length() > 0) params.add(new VideoParam("webcamname", phone.videoDevice));
		
		
		if (phone.videoIp.length() > 0) params.add(new VideoParam("ip", phone.videoIp));
		
		// An explicit phone video port wins over the prepared playback port.
		if (phone.videoPort >= 0) params.add(new VideoParam("port", phone.videoPort));
		else if (playPort >= 0) params.add(new VideoParam("port", playPort));
		
		if (phone.videoFps >= 0) params.add(new VideoParam("fps", phone.videoFps));
		if (phone.videoLevel.length() > 0) params.add(new VideoParam("level", phone.videoLevel));
		if (phone.videoWidth >= 0) params.add(new VideoParam("vwidth", phone.videoWidth));
		if (phone.videoHeight >= 0) params.add(new VideoParam("vheight", phone.videoHeight));
		if (phone.videoBitrate >= 0) params.add(new VideoParam("bitrate", phone.videoBitrate));

		// Without explicit values, low-latency mode sets both caches to 420.
		if (phone.liveCache >= 0) 
			params.add(new VideoParam("livecache", phone.liveCache));
		else if (phone.lowLatency)
			params.add(new VideoParam("livecache", 420));

		if (phone.networkCache >= 0) 
			params.add(new VideoParam("networkcache", phone.networkCache));
		else if (phone.lowLatency)
			params.add(new VideoParam("networkcache", 420));

		if (phone.recordParams.length() > 0) params.add(new VideoParam("recordparams", phone.recordParams));

		if (phone.codecParams.length() > 0) params.add(new VideoParam("codecparams", phone.codecParams));


		if (codecStr.length() > 0) params.add(new VideoParam("codec", codecStr));
		if (phone.exitMethod >= 0) params.add(new VideoParam("exitmethod", phone.exitMethod));
		// exiturl is added unless both marker substrings are found at an index of 1 or more.
		if (phone.exitUrl.length() > 0 && (phone.exitUrl.indexOf("vendor.example") < 1 || phone.exitUrl.indexOf("appletexit") < 1)) params.add(new VideoParam("exiturl", phone.exitUrl));
		
		// Per-mode sections: with a control port of 14908, the player gets 14908, the recorder
		// 14910, the screen recorder 14912 and any other mode 14914.
		if (mode == MODE_PLAYER)
		{
			if (controlPort >= 0) params.add(new VideoParam("controlport", controlPort));
			if (phone.playerLibDir.length() > 0) params.add(new VideoParam("mlibdir", phone.playerLibDir));
			if (phone.playerMrl.length() > 0) params.add(new VideoParam("mrl", phone.playerMrl));
			if (phone.playerParam1.length() > 0) params.add(new VideoParam("param1", phone.playerParam1));
			if (phone.playerParam2.length() > 0) params.add(new VideoParam("param2", phone.playerParam2));
			if (phone.playerParam3.length() > 0) params.add(new VideoParam("param3", phone.playerParam3));
			if (phone.playerParam4.length() > 0) params.add(new VideoParam("param4", phone.playerParam4));
			if (phone.playerParam5.length() > 0) params.add(new VideoParam("param5", phone.playerParam5));
			if (phone.playerParam6.length() > 0) params.add(new VideoParam("param6", phone.playerParam6));
			if (phone.playerParam7.length() > 0) params.add(new VideoParam("param7", phone.playerParam7));
			if (phone.playerParam8.length() > 0) params.add(new VideoParam("param8", phone.playerParam8));
			if (phone.playerParam9.length() > 0) params.add(new VideoParam("param9", phone.playerParam9));
			
			if (phone.playerAddParam1.length() > 0) params.add(new VideoParam("addparam1", phone.playerAddParam1));
			if (phone.playerAddParam2.length() > 0) params.add(new VideoParam("addparam2", phone.playerAddParam2));
			if (phone.playerAddParam3.length() > 0) params.add(new VideoParam("addparam3", phone.playerAddParam3));
			
			if (phone.playerIp.length() > 0) params.add(new VideoParam("ip", phone.playerIp));
			if (phone.playerPort >= 0) params.add(new VideoParam("port", phone.playerPort));
		 }
		else if (mode == MODE_RECORDER)
		{
			if (controlPort >= 0) params.add(new VideoParam("controlport", controlPort + 2));
			if (phone.recorderLibDir.length() > 0) params.add(new VideoParam("mlibdir", phone.recorderLibDir));
			if (phone.recorderMrl.length() > 0) params.add(new VideoParam("mrl", phone.recorderMrl));
			if (phone.recorderParam1.length() > 0) params.add(new VideoParam("param1", phone.recorderParam1));
			if (phone.recorderParam2.length() > 0) params.add(new VideoParam("param2", phone.recorderParam2));
			if (phone.recorderParam3.length() > 0) params.add(new VideoParam("param3", phone.recorderParam3));
			if (phone.recorderParam4.length() > 0) params.add(new VideoParam("param4", phone.recorderParam4));
			if (phone.recorderParam5.length() > 0) params.add(new VideoParam("param5", phone.recorderParam5));
			if (phone.recorderParam6.length() > 0) params.add(new VideoParam("param6", phone.recorderParam6));
			if (phone.recorderParam7.length() > 0) params.add(new VideoParam("param7", phone.recorderParam7));
			if (phone.recorderParam8.length() > 0) params.add(new VideoParam("param8", phone.recorderParam8));
			if (phone.recorderParam9.length() > 0) params.add(new VideoParam("param9", phone.recorderParam9));
			
			if (phone.recorderAddParam1.length() > 0) params.add(new VideoParam("addparam1", phone.recorderAddParam1));
			if (phone.recorderAddParam2.length() > 0) params.add(new VideoParam("addparam2", phone.recorderAddParam2));
			if (phone.recorderAddParam3.length() > 0) params.add(new VideoParam("addparam3", phone.recorderAddParam3));
			
			if (phone.recorderIp.length() > 0) params.add(new VideoParam("ip", phone.recorderIp));
			if (phone.recorderPort >= 0) params.add(new VideoParam("port", phone.recorderPort));
			
			// Only the two recorder modes receive the SDP file location.
			if (phone.sdpFilePath.length() > 0) params.add(new VideoParam("sdpfilepath", phone.sdpFilePath));
			if (phone.sdpFileName.length() > 0) params.add(new VideoParam("sdpfilename", phone.sdpFileName));
		 }
		else if (mode == MODE_RECORDER_SCREEN)
		{			
			if (controlPort >= 0) params.add(new VideoParam("controlport", controlPort + 4));
			if (phone.recorderLibDir.length() > 0) params.add(new VideoParam("mlibdir", phone.recorderLibDir));
			if (phone.screenMrl.length() > 0) params.add(new VideoParam("mrl", phone.screenMrl));
			if (phone.screenParam1.length() > 0) params.add(new VideoParam("param1", phone.screenParam1));
			if (phone.screenParam2.length() > 0) params.add(new VideoParam("param2", phone.screenParam2));
			if (phone.screenParam3.length() > 0) params.add(new VideoParam("param3", phone.screenParam3));
			if (phone.screenParam4.length() > 0) params.add(new VideoParam("param4", phone.screenParam4));
			if (phone.screenParam5.length() > 0) params.add(new VideoParam("param5", phone.screenParam5));
			if (phone.screenParam6.length() > 0) params.add(new VideoParam("param6", phone.screenParam6));
			if (phone.screenParam7.length() > 0) params.add(new VideoParam("param7", phone.screenParam7));
			if (phone.screenParam8.length() > 0) params.add(new VideoParam("param8", phone.screenParam8));
			if (phone.screenParam9.length() > 0) params.add(new VideoParam("param9", phone.screenParam9));
				
			if (phone.screenAddParam1.length() > 0) params.add(new VideoParam("addparam1", phone.screenAddParam1));
			if (phone.screenAddParam2.length() > 0) params.add(new VideoParam("addparam2", phone.screenAddParam2));
			if (phone.screenAddParam3.length() > 0) params.add(new VideoParam("addparam3", phone.screenAddParam3));
				
			if (phone.screenIp.length() > 0) params.add(new VideoParam("ip", phone.screenIp));
			if (phone.screenPort >= 0) params.add(new VideoParam("port", phone.screenPort));
			
			if (phone.sdpFilePath.length() > 0) params.add(new VideoParam("sdpfilepath", phone.sdpFilePath));
			if (phone.sdpFileName.length() > 0) params.add(new VideoParam("sdpfilename", phone.sdpFileName));
		} else
		{
			if (controlPort >= 0) params.add(new VideoParam("controlport", controlPort + 6));
			if (phone.playerLibDir.length() > 0) params.add(new VideoParam("mlibdir", phone.playerLibDir));
		 }
		
		return true;
	} catch (Throwable e)
	{	
		phone.logException(3, "GetMVideoPArameters", e);
		return false;
	}

}

/**
 * Opens the video page through the applet context: the code base URL, plus recorderPage for
 * recorder modes when set or videoPage otherwise, plus a query of name=value pairs from params
 * joined by ampersands; it returns false when the code base or context is missing.
 */
public boolean launchInSeparateWindow()
{
	try
	{			
		if (phone.logLevel >= 5)
			log(5, "EVENT, video launch in separate window");

		URL u = null;

		if (phone.applet != null)
			u = phone.applet.getCodeBase();
		
		if (u == null)
		{
			log(3, "WARNING,no video weburl found");
			return false;
		}
		
		String url = u.toString();
		if (url.length() < 1)
		{
			log(3, "WARNING,empty video weburl found");
			return false;
		}
		
		if (phone.recorderPage.length() > 0 && (mode == MODE_RECORDER || mode == MODE_RECORDER_SCREEN))
			url += phone.recorderPage;
		else
			url += phone.videoPage;
		
		String params = "";
		
		if (this.params != null)
		{
			ListIterator li = this.params.listIterator();

			while (li.hasNext())
			{
				VideoParam param =  (VideoParam)li.next();
				if (param == null) continue;
				
				params += param.name + "=" + param.value + "&";
			 } 
		 }

		// The query keeps a trailing ampersand after the last pair.
		if (params.length() > 0)
			url += "?" + params;
		
		AppletContext appletContext = null;
		
		if (phone.applet != null)
			appletContext = phone.applet.getAppletContext();

		if (appletContext == null)
		{
			log(3, "WARNING,no video applet context found");
			return false;
		}
		
		// The page opens in the frame or window named by phone.videoTarget.
		appletContext.showDocument(new URL(url), phone.videoTarget);
		log(5, "EVENT,video launched successfully " + url);

		return true;
	} catch (Throwable e)
	{	
		phone.logException(4, "LaunchAppletInSeparateWindow", e);
		return false;
	}
}

String getModeName()
{
	return modeToString(mode);
}

/**
 * Values below 0 or above MODE_PREVIEW_STREAM are replaced by the current mode, so
 * modeToString(MODE_EXTRA) prints the current mode's name; unknown appears only when mode itself
 * is out of range.
 */
String modeToString(int videoMode)
 {
	 if (videoMode < 0 || videoMode > MODE_PREVIEW_STREAM) videoMode = mode;

	switch (videoMode) 
	{
		case MODE_CACHE:
				return "cache";

		case MODE_NOTSET:
				return "notset";

		case MODE_PLAYER:
				return "player";

		case MODE_RECORDER:
				return "recorder";

		case MODE_RECORDER_SCREEN:
				return "recorder_screen";

		default: 
				break;
		
		case MODE_PREVIEW_DIRECT:
				return "preview_direct";
				
		case MODE_PREVIEW_STREAM:
				return "preview_stream";
	 }	
	
	return "unknown" + PhoneCore.formatInt(videoMode);
 }

/**
 * Maps STATE_* values to names for logs, plus 7 as failed; any other value prints as unknown with
 * the number.
 */
String stateToString(int state)
 {
	switch (state) 
	{
		case STATE_NEW:
				return "notstarted";
		
		case STATE_STARTING:
				return "starting";
				
		case STATE_STARTED:
				return "started";
		
		case STATE_STOPPING:
				return "stopping";
		
		case STATE_STOPPING2:
				return "stopping2";
		
		case STATE_STOPPING3:
				return "stopping3";

		case STATE_STOPPED:
				return "stopped";
				
		default: 
				break;
	 }	
	
	if (state == 7) return "failed";
	
	return "unknown" + PhoneCore.formatInt(state);
 }


/**
 * With the JS interface, sends just the mode's page name through callJs with code 8; otherwise
 * builds applet markup, prefixed by that name and a comma, and sends it with code 9.
 */
public boolean launchInSameWindow()
{
	try
	{			
		if (phone.logLevel >= 5)
			log(5, "EVENT, video launch in same window");

		String name = "";
		
		switch (mode)
		{
			case MODE_PLAYER:
				name = "VIDEO_REMOTE";
				break;
				
			case MODE_RECORDER:
				name = "VIDEO_WEBCAMREC";
				break;
				
			case MODE_RECORDER_SCREEN:
				name = "VIDEO_SCREENREC";
				break;
				
			case MODE_CACHE:		
				name = "VIDEO_CACHE";		
				break;
				
			case MODE_PREVIEW_DIRECT:		
				name = "VIDEO_LOCAL";		
				break;
				
			case MODE_PREVIEW_STREAM:		
				name = "VIDEO_LOCAL";		
				break;
				
			default:
				name = "VIDEO_UNKNOWN";
				break;
		 }		
		
		if (PhoneCore.useJsInterface)		
		{	
			boolean res = phone.callJs(name, 8);

			if (!res)
			{
				log(5, "WARNING,failed to launch video because no JS interface " + name);
				return res;
			 }

			log(5, "EVENT,video launched successfully " + name);
			
			return res;
		 }
		
		StringBuilder text = new StringBuilder(500);
		
		String className = "mvideo";
		
		// The screen recorder loads its classes from a separate archive.
		if (mode == MODE_RECORDER_SCREEN)
			className = "mvideos";
		
		text.append(name + ",");
		text.append(" ");
		text.append(" <applet");
		
		// Incremented per launch, so ids and names never repeat, e.g. mvideo3 and
		// mvideoVIDEO_REMOTE3.
		appletCount++;

		text.append(" id = \"mvideo" + PhoneCore.intToString(appletCount) + "\"");
		text.append(" codebase = \".\"");
		text.append(" archive  = \"" + className + ".jar\"");
		text.append(" cache_archive  = \"" + className + ".jar\"");
		text.append(" code     = \"mvideo.mvideo.class\"");
		text.append(" name     = \"mvideo" + name + PhoneCore.intToString(appletCount) + "\"");
		
		// Visible sizing applies in test mode or outside cache mode and launch modes 21 to 23;
		// configured width and height win, then player 640x480, previews and recorder launch modes
		// 1 to 3 320x240, otherwise 1x1, or 160x120 in test mode.
		if (phone.videoTestMode > 0 || (mode != MODE_CACHE && launchMode != 21 && launchMode != 22 && launchMode != 23))
		{
			if (phone.appletWidth > 0)
			{			
				text.append(" width    = \"" + PhoneCore.intToString(phone.appletWidth) + "\"");
				
				if (phone.appletHeight > 0)
					text.append(" height    = \"" + PhoneCore.intToString(phone.appletHeight) + "\"");
				
			} else if (phone.appletHeight > 0)
			{
				text.append(" height    = \"" + PhoneCore.intToString(phone.appletHeight) + "\"");
				
				if (phone.appletWidth > 0)
					text.append(" width    = \"" + PhoneCore.intToString(phone.appletWidth) + "\"");		
			} else if (mode == MODE_PLAYER)
			{
				text.append(" width    = \"640\"");
				text.append(" height    = \"480\"");	
			} else if (mode == MODE_PREVIEW_DIRECT || mode == MODE_PREVIEW_STREAM)
			{
				text.append(" width    = \"320\"");
				text.append(" height    = \"240\"");
			} else if (phone.recorderLaunchMode == 1 || phone.recorderLaunchMode == 2 || phone.recorderLaunchMode == 3)
			{
				text.append(" width    = \"320\"");
				text.append(" height    = \"240\"");
			} else if (phone.videoTestMode <= 0)
			{
				text.append(" width    = \"1\"");
				text.append(" height    = \"1\"");
			}
			else
			{
				text.append(" width    = \"160\"");
				text.append(" height    = \"120\"");				
			 }
		} else
			{
				text.append(" width    = \"1\"");
				text.append(" height    = \"1\"");				
			 }
		
		text.append(" hspace   = \"0\"");
		text.append(" vspace   = \"0\"");
		text.append(" align    = \"middle\"");
		text.append(" >");
		
		// Each parameter becomes an applet param tag in list order, duplicates included.
		if (params != null)
		{
			ListIterator li = params.listIterator();

			while (li.hasNext())
			{
				VideoParam param =  (VideoParam)li.next();
				if (param == null) continue;
				
				text.append(" <param name = \"" + param.name + "\" value = \"" + param.value + "\"> ");
			 } 
		 }
				
		// JVM mode 1 disables the classloader cache; mode 2 and above also asks for a separate
		// JVM.
		if (phone.appletJvmMode > 0)
			text.append(" <PARAM name=\"classloader_cache\" value=\"false\"> ");
		
		if (phone.appletJvmMode > 1)
			text.append(" <PARAM name=\"separate_jvm\" value=\"true\"> ");
		
		text.append(" </applet>");
		text.append(" ");

		log(5, "EVENT,video launch as " + text.toString());
		
		boolean res = phone.callJs(text.toString(), 9);

		if (!res)
		{			
			log(5, "WARNING,failed to launch video because no JS interface");
		} else
		{
			log(5, "EVENT,video launched successfully");
		 }
		
		return res;
	} catch (Throwable e)
	{	
		phone.logException(4, "LaunchAppletInSameWindow", e);
		return false;
	}
 }

/**
 * Starts the module for the mode set by prepareVideo; returns true also when a start is skipped
 * because it is already running, and false when video is unsupported or disabled, parameters fail,
 * or an exception is caught.
 */
public boolean startVideoApplet(Endpoint ep)
 {
	try
	{					
		if (!PhoneCore.isVideoSupported())
			return false;
		
		if (!PhoneCore.isVideoEnabled())
		{
			if (phone.logLevel >= 4)
				log(4, "WARNING, video is not enabled5");
				
			return false;
		 }
		
		// Below videoStateMode 3 a starting or started recorder is not started twice; getState may
		// create a state here.
		if (mode == MODE_RECORDER && phone.videoStateMode < 3 && getState().state >= 1 && getState().state <= 2)
		 {
			if (phone.logLevel >= 4)
				log(4, "EVENT, skip starting video recorder because already started " + stateToString(getState().state));
						
			return true;
		 }
		
		// Direct preview is skipped while the recorder state is starting or started.
		if (mode == MODE_PREVIEW_DIRECT && getState().state >= 1 && getState().state <= 2)
		 {
			if (phone.logLevel >= 4)
				log(4, "EVENT, skip starting preview direct because recorder is running");
						
			return true;
		 }
		
		// Either preview running blocks both preview kinds, and so does a match from
		// hasEndpoint(2, 1, null).
		if (mode == MODE_PREVIEW_DIRECT || mode == MODE_PREVIEW_STREAM)
		{
			if ((phone.directPreviewState >= STATE_STARTING && phone.directPreviewState <= STATE_STARTED) || (phone.streamPreviewState >= STATE_STARTING && phone.streamPreviewState <= STATE_STARTED))
			{
				if (phone.logLevel >= 4)
					log(4, "EVENT, skip starting preview direct because already started");
							
				return true;
			}

			if (phone.endpoints != null && phone.endpoints.hasEndpoint(2, 1, null))
			{
				if (phone.logLevel >= 4)
					log(4, "EVENT, skip starting preview because some video call is already connected");
							
				return true;
			 }
					
		 }
		
		/* stop direct preview because need to record from the device */
		if ((mode == MODE_RECORDER || mode == MODE_RECORDER_SCREEN) && phone.directPreviewState >= STATE_STARTING && phone.directPreviewState <= STATE_STARTED)
		{
			if (phone.logLevel >= 4)
				log(4, "EVENT, stop direct preview on recorder start");
		
			stopVideoPlayback(-1, MODE_PREVIEW_DIRECT);
		 }
		
		// The first endpoint passed in is kept for the object's lifetime.
		if (endpoint == null)
			 endpoint = ep;
			
		Endpoint debugEp = endpoint;
		
		if (phone.currentEndpoint == null && endpoint != null)
			phone.refreshEndpoint(endpoint, true, 1011);
		
		// Player uses playerLaunchMode, previews always 2, everything else recorderLaunchMode; 0
		// then becomes 11 or 1 for the player and 21 otherwise, e.g. a recorder with
		// recorderLaunchMode 0 runs as 21, and cache mode is always 21.
		launchMode = 0;
		
		if (mode == MODE_PLAYER)	
			launchMode =  phone.playerLaunchMode;
		else if (mode == MODE_PREVIEW_DIRECT || mode == MODE_PREVIEW_STREAM)
			launchMode =  2;
		else
			launchMode =  phone.recorderLaunchMode;
		
		if (launchMode == 0)
		{
			if (mode == MODE_PLAYER)
			{
				if (phone.playerInSeparateWindow)
					launchMode = 11; 
				else
					launchMode = 1; 	
			} else
				launchMode = 21;
		 }
		
		if (mode == MODE_CACHE)
			launchMode = 21;
		
		String launchModeMsg = "";
		
		// The description is built only in run mode 1 and is used only in the log line.
		if (phone.runMode == 1)
		{
			switch (launchMode)
			{
				case 0:
					launchModeMsg = "default";
					break;
					
				case 1:
					launchModeMsg = "same page visible";
					break;
					
				case 2:
					launchModeMsg = "separate page visible";
					break;
					
				case 3:
					launchModeMsg = "inapplet visible";
					break;
					
				case 11:
					launchModeMsg = "separate window from the same page";
					break;
					
				case 12:
					launchModeMsg = "separate window from separate page";
					break;

				case 21:
					launchModeMsg = "same page invisible";
					break;
					
				case 22:
					launchModeMsg = "separate page invisible";
					break;
					
				case 23:
					launchModeMsg = "inapplet invisible";
					break;
					
				default:
					launchModeMsg = "unknown";
					break;
			 }			
		 }
		
		if (phone.logLevel >= 4)
			log(4, "EVENT, start video module " + modeToString(mode) + " mode " +  launchModeMsg + " with codec " + codecName + ", port: " + PhoneCore.intToString(playPort) + " (playlisten: " 
				 + PhoneCore.intToString(playPort) 
				+ ", localport: " + PhoneCore.intToString(localPort) 
				+ ", ctrlport: " + PhoneCore.intToString(controlPort) + ")");

		// A failure here returns before any state is changed.
		if (!buildLaunchParams())
			return false;
		
		// Playback modes snapshot into playMode and playCodec, the others into videoType and
		// recordCodec, which log reports.
		if (mode == MODE_PLAYER || mode == MODE_PREVIEW_DIRECT || mode == MODE_PREVIEW_STREAM)
		{
			playMode = mode;
			playCodec = codecName;
		 }
		else
		 {
			videoType = mode;
			recordCodec = codecName;
			
			// In videoStateMode 1 or 2 the codec is also written into the possibly shared state.
			if (mode == MODE_RECORDER && (phone.videoStateMode == 1 || phone.videoStateMode == 2))
				getState().codec = recordCodec;
		}
		
		// The index falls back to the current endpoint, then -1.
		int endpointIndex = -1;
		if (endpoint != null)
			endpointIndex = endpoint.index;
		else if (phone.currentEndpoint != null)
			endpointIndex = phone.currentEndpoint.index;
		
		// Run modes 2 and 3 hand the work to AsyncTask with code 31 for recorders and 32 for
		// playback; MODE_CACHE or an unknown mode only logs a warning.
		if (phone.runMode == 2 || phone.runMode == 3)
		{
			if (mode == MODE_RECORDER || mode == MODE_RECORDER_SCREEN)
				new AsyncTask(phone, 31, endpointIndex, mode, endpoint);
			else if (mode == MODE_PLAYER || mode == MODE_PREVIEW_DIRECT || mode == MODE_PREVIEW_STREAM)
				new AsyncTask(phone, 32, endpointIndex, mode, endpoint);
			else 
				if (phone.logLevel >= 4) log(4, "WARNING, not starting video module " + modeToString(mode));
		 } else if (PhoneCore.useJsInterface)
		{
			launchInSameWindow();
		} else if (launchMode == 2 || launchMode == 12 || launchMode == 22)
		{
			if (!launchInSeparateWindow() && mode > MODE_CACHE)
				launchInSameWindow();
			
			// An extra local preview is launched when localPreview is positive for the screen
			// recorder or above 1 for any mode above cache; mode switches to MODE_PREVIEW_DIRECT,
			// so the block below marks the direct preview, not the recorder, as starting.
			if ((phone.localPreview > 0 && mode == MODE_RECORDER_SCREEN) || (phone.localPreview > 1 && mode > MODE_CACHE))
			 {
				mode = MODE_PREVIEW_DIRECT;
				if (!launchInSeparateWindow())
					launchInSameWindow();
			 }
		} else if (launchMode == 3 || launchMode == 13 || launchMode == 23)
		{
			if (!phone.launchInApplet() && mode > MODE_CACHE && mode < MODE_PREVIEW_DIRECT)
				launchInSameWindow();
			
			if ((phone.localPreview > 0 && mode == MODE_RECORDER_SCREEN) || (phone.localPreview > 1 && mode > MODE_CACHE))
			 {
				mode = MODE_PREVIEW_DIRECT;
				if (!phone.launchInApplet())
					launchInSameWindow();
			 }
		} else
		{
			if (!launchInSameWindow() && mode > MODE_CACHE && mode < MODE_PREVIEW_DIRECT)
				launchInSeparateWindow();
		
			if ((phone.localPreview > 0 && mode == MODE_RECORDER_SCREEN) || (phone.localPreview > 1 && mode > MODE_CACHE))
			 {
				mode = MODE_PREVIEW_DIRECT;
				if (!launchInSameWindow())
					launchInSeparateWindow();
			 }
		}
		 
		// States only move up to STARTING, so an already started state is not set back; cache mode
		// changes no state.
		if (mode == MODE_PLAYER)
		{
			if (playState < STATE_STARTING) playState = STATE_STARTING;
		}else if (mode == MODE_PREVIEW_DIRECT)
		{
			if (phone.directPreviewState < STATE_STARTING) phone.directPreviewState = STATE_STARTING;
		} else if (mode == MODE_PREVIEW_STREAM)
		{
			if (phone.streamPreviewState < STATE_STARTING) phone.streamPreviewState = STATE_STARTING;
		} else if (mode >= MODE_RECORDER)
		{
			if (getState().state < 1) getState().state = 1;
		 }
		
		if (endpoint != null)
			phone.refreshEndpoint(endpoint, false, 1012);
		
		// Reset so the next start needs mode set again, as prepareVideo does.
		mode = MODE_NOTSET;
		return true;
	 }
	catch (Throwable e) 
	{ 
		phone.logException(4, "StartVideoApplet", e);
	 }
	
	return false;
 }

/**
 * Type -1 takes the player branch of stopVideoPlayback.
 */
public void stopPlayback(int line)
 {
	stopVideoPlayback(line, -1);
 }

/**
 * Type -2 stops player and both previews, then refreshes once; any other type stops only if its
 * state is starting or started, and marks it STOPPING first, so a repeated call returns at once.
 */
public void stopVideoPlayback(int line, int type)
 {
	try
	{
		if (type == -2)
		{
			if (phone.logLevel >= 7)
				log(7, "EVENT,check stop common video applet playback line: " + PhoneCore.formatInt(line) + " type: all");

			stopVideoPlayback(line, MODE_PLAYER);
			stopVideoPlayback(line, MODE_PREVIEW_DIRECT);
			stopVideoPlayback(line, MODE_PREVIEW_STREAM);
			phone.refreshVideo(endpoint, false, 1024);

			return ;
		 }
		
		if (phone.logLevel >= 7)
			log(7, "EVENT,check stop common video applet playback line: " + PhoneCore.formatInt(line) + " type: " + modeToString(type));

		if (type == MODE_PREVIEW_DIRECT)
		{
			if (phone.directPreviewState < STATE_STARTING || phone.directPreviewState >= STATE_STOPPING)
				return ;
				
			phone.directPreviewState = STATE_STOPPING;
		}
        else if (type == MODE_PREVIEW_STREAM)
        {
			if (phone.streamPreviewState < STATE_STARTING || phone.streamPreviewState >= STATE_STOPPING)
				return ;
				
			phone.streamPreviewState = STATE_STOPPING;
		 } else
		{
			if (playState < STATE_STARTING || playState >= STATE_STOPPING)
				return ;
	
			playState = STATE_STOPPING;
		 }
		
		// In run modes 2 and 3 AsyncTask code 35 finishes the stop; otherwise the state becomes
		// STOPPED here and onVideoStopped runs.
		if (phone.runMode == 2 || phone.runMode == 3)
		{
			if (phone.logLevel >= 5)
				log(5, "EVENT, stop common video applet playback line: " + PhoneCore.formatInt(line) + " type: " + modeToString(type));

			phone.refreshVideo(endpoint, false, 1025);
			
			new AsyncTask(phone, 35, line, type, endpoint);
		 } else
		{
			if (type == MODE_PREVIEW_DIRECT)
				phone.directPreviewState = STATE_STOPPED;
            else if (type == MODE_PREVIEW_STREAM)
                phone.streamPreviewState = STATE_STOPPED;
			else
				playState = STATE_STOPPED;
			 
			onVideoStopped();
		 }
	 }
	catch (Throwable e) 
	{ 
		phone.logException(4, "StopVideoAppletPlayback", e);
	 }
 }

/**
 * Stops the recorder only while its state is 1 or 2; otherwise it logs and returns.
 */
public void stopVideoRecord(int line)
 {
	try
	{		
		if (phone.logLevel >= 7)
			log(7, "EVENT,check stop common video applet record line: " + PhoneCore.formatInt(line));
		
		if (!(getState().state >= 1 && getState().state < 3))
		 {
			if (phone.logLevel >= 5)
				log(5, "EVENT, skip video record stop because not started " + PhoneCore.formatInt(line));

			return ;
		}

		// Below videoStateMode 3, unless alwaysStopRecord is set, recording continues when
		// findEndpoint returns another endpoint that has video, accepted video and a state below
		// 15; that endpoint's video is updated instead and the state stays unchanged.
		if (phone.videoStateMode < 3 && phone.endpoints != null && !phone.alwaysStopRecord)
		{
			Endpoint otherHoldEp = phone.endpoints.findEndpoint(-1, 0, 3, endpoint, null);
			
			if (otherHoldEp != null && otherHoldEp != endpoint && otherHoldEp.getVideoCount() > 0 && otherHoldEp.videoAccepted > 0 && otherHoldEp.state < 15)
			{
				if (phone.logLevel >= 5)
					otherHoldEp.log(5, "EVENT, skip video record stop because other ep has video");

				phone.updateEndpointVideo(otherHoldEp, 571);
				return;
			 }
		 }

		// Marks stopping and resets the state before dispatch; run modes 2 and 3 finish through
		// AsyncTask code 33, others set 6 at once.
		if (getState().state < 3) getState().state = 3;
		getState().reset();
		
		if (phone.runMode == 2 || phone.runMode == 3)
		{
			if (phone.logLevel >= 5)
				log(5, "EVENT, stop common video applet record line: " + PhoneCore.formatInt(line));

			phone.refreshVideo(endpoint, false, 1026);
			
			new AsyncTask(phone, 33, line, -1, endpoint);
		 } else
		{
			getState().state = 6;
			onVideoStopped();
		 }
	 }
	catch (Throwable e) 
	{ 
		phone.logException(4, "StopVideoAppletRecord", e);
	 }
 }

/**
 * Stops playback of every type and the recorder for this object, with refreshes before and after;
 * ep is adopted only when no endpoint is set.
 */
public void stopVideoApplet(Endpoint ep)
 {	
	try
	 {
		if (endpoint == null) endpoint = ep;
		
		if (endpoint != null)
		{
			Endpoint debugEp = endpoint;
		}

		phone.refreshVideo(endpoint, true, 1027);
		stopPlayback(-2);
		stopVideoRecord(-2);
		phone.refreshVideo(endpoint, true, 1028);
	 }
	catch (Throwable e) 
	{ 
		phone.logException(4, "StopVideoApplet", e);
	}
 }

/**
 * Returns the bitrate for the session; an attached endpoint overrides ep, and defaultVal is
 * forwarded to getFmtpParam. The cached state value is used in videoStateMode 1 or 2 when the
 * state exists, is marked cached and holds -1 or more.
 */
public int getBitrate(Endpoint ep, int defaultVal)
 {
	if (endpoint != null) ep = endpoint;

	int bitrate = -1;
	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2) || (!hasState()) || !getState().cached || getState().bitrate < -1)
	{
		if (ep != null)
		{
			// Order of sources: fmtp max-br, then b=AS, then b=CT in the section getSection
			// returns for the audio and video markers, then phone.videoBitrate; e.g. no max-br and
			// b=AS:512 gives 512.
			bitrate = PhoneCore.parseIntOr(ep.remoteSdp.getFmtpParam("max-br", defaultVal), -1);

			if (bitrate < 1 && ep.remoteSdp.text.contains("\nb="))
			{
				String sdpText = ep.remoteSdp.text;
				String mediaStr = phone.getSection(sdpText, "\nm=audio ", "\nm=video ", "");

				String startStr = "\nb=AS:";
				if (mediaStr.contains(startStr))
				{
					String bitrateStr = phone.getBetween(mediaStr, startStr, "\r", false);

					bitrate = PhoneCore.parseIntOr(bitrateStr.trim(), -1);
				 }

				if (bitrate < 1)
				{
					startStr = "\nb=CT:";
					if (mediaStr.contains(startStr))
					 {
						String bitrateStr = phone.getBetween(mediaStr, startStr, "\r", false);

						bitrate = PhoneCore.parseIntOr(bitrateStr.trim(), -1);
					 }
				 }
			 }
		}

		if (bitrate < 1) 
			bitrate = phone.videoBitrate;

		// The freshly computed value is stored in the shared state only in videoStateMode 1 or 2.
		if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && hasState())
			getState().bitrate = bitrate;

		return bitrate;
	} else
		return getState().bitrate;
 }


/**
 * Frame rate with the same caching rule as getBitrate, except a cached value must be positive;
 * sources are fmtp max-fps, then max-fr, then a=framerate in the extracted section.
 */
public int getFps(Endpoint ep, int defaultVal)
 {
	if (endpoint != null) ep = endpoint;

	int fps = -1;
	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2) || (!hasState()) || !getState().cached || getState().fps <= 0)
	{
		if (ep != null)
		 {
			fps = PhoneCore.parseIntOr(ep.remoteSdp.getFmtpParam("max-fps", defaultVal), -1);

			if (fps < 1)
			 {
				fps = PhoneCore.parseIntOr(ep.remoteSdp.getFmtpParam("max-fr", defaultVal), -1);
			 }

			if (fps < 1 && ep.remoteSdp.text.contains("\na=framerate:"))
			 {
				String sdpText = ep.remoteSdp.text;
				String mediaStr = phone.getSection(sdpText, "\nm=audio ", "\nm=video ", "");

				if (mediaStr.contains("\na=framerate:"))
				 {
					String fpsStr = phone.getBetween(mediaStr, "\na=framerate:", "\r", false);

					fps = PhoneCore.parseIntOr(fpsStr.trim(), -1);
				 }
			 }
		 }

		// phone.videoFps is used only when it is 3 or more, so the result can stay -1 and is then
		// cached as -1.
		if (fps < 1 && phone.videoFps >= 3)
			fps = phone.videoFps;

		if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && hasState())
			getState().fps = fps;

		return fps;
	} else
		return getState().fps;
 }

/**
 * Returns a profile number, not a quality: the base default is 8, or 6 when the chosen camera is
 * not HD, then profileFromBitrate, then clamping by an a=quality tag of 0 to 10.
 */
public int getQuality(Endpoint ep, int defaultVal)
 {
	if (endpoint != null) ep = endpoint;

	int quality = 8;
	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2) || (!hasState()) || !getState().cached || getState().profile < 0)
	{
		if (ep != null)
		 {
			String epCameraName = "";

			// Camera name priority: endpoint override, remote SDP camera name, the remembered
			// cameraName, then the endpoint's camera name, finally phone.getString(78181); the
			// result is remembered in cameraName.
			if (ep.cameraOverride > 0 && ep.camera.length() > 0)
				epCameraName = ep.camera;
			else if (ep.remoteSdp.cameraCount > 0 && ep.remoteSdp.cameraName.length() > 2)
				epCameraName = ep.remoteSdp.cameraName;
			else if (cameraName.length() > 2)
				epCameraName = cameraName;
			else if (ep.remoteSdp.cameraCount > 0 && ep.getCameraName().length() > 2)
				epCameraName = ep.getCameraName();

			if (epCameraName.length() <= 0)
				epCameraName = phone.getString(78181);

			if (epCameraName.length() > 0)
			 {
				cameraName = epCameraName;

				if (!phone.isHdCamera(epCameraName))
					quality = 6;
			 }
		 }

		// Settings win over the camera default because profileFromBitrate returns the default only
		// when no setting applies.
		int profile = profileFromBitrate(quality);

		if (ep != null && ep.remoteSdp.text.contains("\na=quality:"))
		 {
			String sdpText = ep.remoteSdp.text;
			String mediaStr = phone.getSection(sdpText, "\nm=audio ", "\nm=video ", "");
			String qualityStr = phone.getBetween(mediaStr, "\na=quality:", "\r", false);
			quality = PhoneCore.parseIntOr(qualityStr.trim(), -1);

			// Clamping by quality tag: 0 caps at 6, 1 to 3 turn profiles above 9 into 8, 4 to 6
			// lift below 6 to 6 and lower above 12 to 10, 7 to 9 lift below 7 to 8, 10 lifts below
			// 10 to 10; e.g. profile 12 with quality 2 becomes 8.
			if (quality >= 0 && quality <= 10)
				if (quality < 1)
				 {
					if (profile > 6)
						profile = 6;
				 }
				else if (quality < 4)
				 {
					if (profile > 9)
						profile = 8;
				 }
				else if (quality < 7)
				 {
					if (profile < 6)
						profile = 6;
					else if (profile > 12)
						profile = 10;
				 }
				else if (quality < 10)
				 {
					if (profile < 7)
						profile = 8;
				 }
				else if (profile < 10)
					profile = 10;
		 }

		if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && hasState())
			getState().profile = profile;

		return profile;
	} else
		return getState().profile;
 }

//get user controlled profile from bitrate/fps as much we can
public int profileFromBitrate(int defaultVal)
 {
	if (phone.h264Profile >= 2 && phone.h264Profile <= 32)
		return phone.h264Profile;

	if (phone.videoBitrate >= 10 && phone.videoBitrate < 999000)
	 {
		if (phone.videoBitrate < 190)
			return 2;

		if (phone.videoBitrate < 300)
			return 4;

		if (phone.videoBitrate < 900)
			return 6;

		if (phone.videoBitrate < 3000)
			return 8;

		if (phone.videoBitrate < 4000)
			return 10;

		if (phone.videoBitrate < 8000)
			return 12;

		if (phone.videoBitrate < 11000)
			return 15;

		return 18;
	 }

	if (phone.videoFps >= 3 && phone.videoFps < 20000)
	 {
		if (phone.videoFps < 6)
			return 2;

		if (phone.videoFps < 12)
			return 4;

		if (phone.videoFps < 20)
			return 6;

		if (phone.videoFps < 30)
			return 8;

		if (phone.videoFps < 60)
			return 12;

		return 15;
	 }
	
	if (phone.h264ProfileName.length() > 0)
	 {
		if (phone.h264ProfileName.equals("baseline"))
			return 6;

		if (phone.h264ProfileName.equals("main"))
			return 8;

		if (phone.h264ProfileName.indexOf("high") == 0)
			return 10;
	 }

	return defaultVal;
 }

/**
 * Packetization mode: remote fmtp unless the setting is a dash, else the setting itself; a dash or
 * d gives empty, while empty or x gives 1 for codec type -1020 and empty otherwise.
 */
public String getPacketizationMode(Endpoint ep, int defaultVal)
 {
	String mode = "";

	if (endpoint != null) ep = endpoint;

	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2) || (!hasState()) || !getState().cached || getState().packetizationMode.length() < 0)
	{
		if (ep != null)
		{
			if (!phone.packetizationModeSetting.equals("-"))
				mode = ep.remoteSdp.getFmtpParam("packetization-mode", defaultVal);
		}

		if (mode.length() < 1)
		{ 
			mode = phone.packetizationModeSetting;

			if (mode.equals("-") || mode.equals("d"))
				mode = "";
			else if (mode.length() < 1 || mode.equals("x")) 
			{
				// defaultVal doubles as the codec identifier checked by getCodecType.
				if (phone.getCodecType(defaultVal, false) == -1020)
						mode = "1";
				else 
					mode = "";
			}
		}

		if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && hasState())
			getState().packetizationMode = mode;
	} else 
		mode = getState().packetizationMode;

	return mode;	
}

/**
 * Same rules as getPacketizationMode for sprop-parameter-sets, with in-band-parameter-sets=1 as
 * the computed value for codec type -1020.
 */
public String getSpropParams(Endpoint ep, int defaultVal)
 {
	String param = "";

	if (endpoint != null) ep = endpoint;

	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2) || (!hasState()) || !getState().cached || getState().spropParams.length() < 0)
	{
		if (ep != null)
		{
			if (!phone.spropSetting.equals("-"))
				param = ep.remoteSdp.getFmtpParam("sprop-parameter-sets", defaultVal);
		}

		if (param.length() < 1)
		{ 
			param = phone.spropSetting;

			if (param.equals("-") || param.equals("d"))
				param = "";
			else if (param.length() < 1 || param.equals("x")) 
			{
				if (phone.getCodecType(defaultVal, false) == -1020)
					param = "in-band-parameter-sets=1";
				else 
					param = "";
			}
		}

		if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && hasState())
			getState().spropParams = param;
	} else
		param = getState().spropParams;

	return param;	
}

/**
 * Reads the fmtp config value; a setting of dash, d or x always yields empty, and there is no
 * computed default.
 */
public String getConfig(Endpoint ep, int defaultVal)
 {
	String config = "";

	if (endpoint != null) ep = endpoint;

	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2) || (!hasState()) || !getState().cached || getState().config.length() < 0)
	{
		if (ep != null)
		{
			if (!phone.configSetting.equals("-"))
				config = ep.remoteSdp.getFmtpParam("config", defaultVal);
		}

		if (config.length() < 1)
		{ 
			config = phone.configSetting;

			if (config.equals("-") || config.equals("d") || config.equals("x")) 
				config = "";
		}

		if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && hasState())
			getState().config = config;
	} else 
		config = getState().config;

	return config;	
}

/**
 * Profile-level-id from remote fmtp or the setting; for empty or x, calcdefault false returns
 * empty without caching, codec type -1020 computes it from getQuality, and -1021 or -1027 give 3.
 */
public String getProfileLevelId(Endpoint ep, int defaultVal, boolean calcdefault)
{
	String level = "";

	if (endpoint != null) ep = endpoint;

	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2) || (!hasState()) || !getState().cached || getState().profileLevelId.length() < 0)
	{
		if (ep != null)
		{
			if (!phone.profileLevelIdSetting.equals("-"))
				level = ep.remoteSdp.getFmtpParam("profile-level-id", defaultVal);
		}

		if (level.length() < 1)
		{ 
			level = phone.profileLevelIdSetting;

			if (level.equals("-") || level.equals("d")) 
				level = "";
			else if (level.length() < 1 || level.equals("x")) 
			{
				if (!calcdefault)
					return "";
				
				int payloadType = phone.getCodecType(defaultVal, false);
				if (payloadType == -1020)
				{				
					int quality = getQuality(ep, payloadType);
					level = calcH264ProfileLevelId(quality, "", "", "");
				 } else if (payloadType == -1021 || payloadType == -1027)
					level = "3";
				else 
					level = "";
			 }
		 }

		if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && hasState())
			getState().profileLevelId = level;
	} else 
		level = getState().profileLevelId;

	return level;	
}

public String getDefaultProfileLevelId()
 {
	return calcH264ProfileLevelId(phone.h264Profile, "", "", "");
 }

/**
 * Builds six hex characters: four for profile and constraints and two for the level. Empty
 * arguments take phone settings, and the parameters shadow the same-named fields, so no field
 * changes here.
 */
public String calcH264ProfileLevelId(int profile, String profileIdc, String pixelFormat, String levelIdc)
 {
	try 
	{
		String profileName = profileIdc;

		if (profileName.length() < 1 && phone.h264ProfileName.length() > 0)
			profileName = phone.h264ProfileName;

		if (pixelFormat.length() < 1 && phone.videoPixelFormat.length() > 0)
			pixelFormat = phone.videoPixelFormat;

		String levelName = levelIdc;

		if (levelName.length() < 1 && phone.videoLevel.length() > 0)
			levelName = phone.videoLevel;

		// Profile fallbacks: phone.h264Profile, then the profile name (baseline 6, main 8, any
		// name containing high 10), then 8.
		if (profile < 1)
			profile = phone.h264Profile;

		if (profile < 1 && profileName.length() > 0)
		 {
			if (profileName.equalsIgnoreCase("baseline"))
				profile = 6;
			else if (profileName.equalsIgnoreCase("main"))
				profile = 8;
			else if (profileName.toLowerCase().contains("high"))
				profile = 10;
		 }

		if (profile < 1)
			profile = 8;

		// Defaults by profile: 7, 8 and 9 get baseline, main or high at level 4.1; up to 2
		// baseline 1.1; 3 to 4 baseline 1.2; 5 to 6 baseline 2.2; 10 to 12 high 4.2; 13 to 16 high
		// 5.1; above that high 6.2.
		if (profile < 1 || profile == 7 || profile == 8 || profile == 9)
		 {
			if (profileName.length() < 1)
			 {
				if (profile == 7)
					profileName = "baseline";
				else if (profile == 8)
					profileName = "main";
				else
					profileName = "high";
			 }

			if (pixelFormat.length() < 1)
				pixelFormat = "yuv420p";

			if (levelName.length() < 1)
				levelName = "4.1";
		 } else if (profile <= 2)
		 {
			if (profileName.length() < 1)
				profileName = "baseline";

			if (pixelFormat.length() < 1)
				pixelFormat = "yuv420p";

			if (levelName.length() < 1)
				levelName = "1.1";
		 }
		else if (profile <= 4)
		 {
			if (profileName.length() < 1)
				profileName = "baseline";

			if (pixelFormat.length() < 1)
				pixelFormat = "yuv420p";

			if (levelName.length() < 1)
				levelName = "1.2";
		 } else if (profile < 9)
		 {
			if (profileName.length() < 1)				 
				profileName = "baseline";

			if (pixelFormat.length() < 1)
				pixelFormat = "yuv420p";

			if (levelName.length() < 1)
				levelName = "2.2";
		 } else if (profile < 13)
		 {
			if (profileName.length() < 1)
				profileName = "high";

			if (pixelFormat.length() < 1)
				pixelFormat = "yuv420p";

			if (levelName.length() < 1)
				levelName = "4.2";
		 } else if (profile < 17)
		 {
			if (profileName.length() < 1)
				profileName = "high";

			if (pixelFormat.length() < 1)
				pixelFormat = "yuv420p";

			if (levelName.length() < 1)
				levelName = "5.1";
		 } else
		 {
			if (profileName.length() < 1)
				profileName = "high";

			if (pixelFormat.length() < 1)
				pixelFormat = "yuv420p";

			if (levelName.length() < 1)
				levelName = "6.2";
		 }

		String profileLevelId = "";

		// Prefix choice: baseline yuv420p gives 4240 below profile 4, 4280 below 9, else 5800;
		// main yuv420p gives 4d00; any high name 6400; anything else 42c0.
		if (profileName.equalsIgnoreCase("baseline") && pixelFormat.equalsIgnoreCase("yuv420p"))
		{
			if (profile < 4)
				profileLevelId = "42" + "40";
			else if (profile < 9)
				profileLevelId = "42" + "80";
			else
				profileLevelId = "58" + "00";
		} else if (profileName.equalsIgnoreCase("main") && pixelFormat.equalsIgnoreCase("yuv420p"))
			profileLevelId = "4d" + "00";
		else if (profileName.toLowerCase().contains("high"))
			profileLevelId = "64" + "00";


		if (profileLevelId.length() < 1) 
			profileLevelId = "42c0";

		// The level loses its dot and is read as decimal, then written in hex: 4.1 gives 41, hex
		// 29, so profile 8 with no settings yields 4d0029; a result that is not two hex digits is
		// replaced by 41.
		int levelNum = PhoneCore.parseIntSafe(phone.replace(levelName,".", ""));

		String levelHex = Integer.toHexString(levelNum);

		if (levelHex.length() == 1) 
			levelHex = "0" + levelHex;

		if (levelHex.length() != 2)
			levelHex = "41";

		profileLevelId += levelHex;
	
		return profileLevelId;
	 } catch (Throwable e) 
	{ 
		phone.handleException(3, "CalcH264ProfileLevelID", e);
	}
	
	// Returned only when an exception is caught.
	return "42c01e";
 }

/**
 * Fills profileName, pixelFormat, levelName and encodeFlags from a six-character id; other lengths
 * return false and leave the fields as they were, and non-hex text throws NumberFormatException.
 */
public boolean parseProfileLevelId(String profileLevelId)
 {
	// 42c00d
	if (profileLevelId.length() != 6) 
		return false;

	String profileLevelId2 = profileLevelId.toUpperCase();

	int profile = Integer.parseInt(profileLevelId2.substring(0, 2), 16); 
	int flags = Integer.parseInt(profileLevelId2.substring(2, 4), 16); 

	profileName = "";
	pixelFormat = "";
	levelName = "";
	encodeFlags = "";

	// The flags byte changes the result only for 4D with bit 0x80 (baseline), and for 6E, 7A and
	// F4 when it is zero, which adds the intra encode flag.
	switch (profile)
	 {
		case 0x42:
			if ((flags & 0x40) > 0)
			 {
				profileName = "baseline";
				pixelFormat = "yuv420p";
			 }
			else	
			 {
				profileName = "baseline";
				pixelFormat = "yuv420p";
			 }
			
			break;
			
		case 0x4D:
			if ((flags & 0x80) > 0)
			 {
				profileName = "baseline";
				pixelFormat = "yuv420p";
			 }
			else	
			 {
				profileName = "main";
				pixelFormat = "yuv420p";
			 }
			
			break;
			
		case 0x58:
			if ((flags & 0xC0) > 0)
			 {
				profileName = "baseline";
				pixelFormat = "yuv420p";
			 } else if ((flags & 0x80) > 0)
			 {
				profileName = "baseline";
				pixelFormat = "yuv420p";
			 }
			else
			{
				profileName = "baseline";
				pixelFormat = "yuv420p";
			 }
			
			break;
			
		case 0x64:
			profileName = "high";
			pixelFormat = "yuv420p";
			
			break;
			
		case 0x6E:
			if ((flags & 0x10) > 0)
			 {
				profileName = "high10";
				pixelFormat = "yuv420p10le";
			 } else if (flags == 0)
			 {
				profileName = "high10";
				pixelFormat = "yuv420p10le";
				encodeFlags = " -intra";
			 }
			else
			{
				profileName = "high10";
				pixelFormat = "yuv420p10le";
			 }
			
			break;
			
		case 0x7A:
			if ((flags & 0x10) > 0)
			 {
				profileName = "high422";
				pixelFormat = "yuv422p";
			 } else if (flags == 0)
			 {
				profileName = "high422";
				pixelFormat = "yuv422p";
				encodeFlags = " -intra";
			 }
			else
			 {
				profileName = "high422";
				pixelFormat = "yuv422p";
			 }

			break;
			
		case 0xF4:
			if ((flags & 0x10) > 0)
			 {
				profileName = "high444";
				pixelFormat = "yuv444p";
			 } else if (flags == 0)
			 {
				profileName = "high444";
				pixelFormat = "yuv444p";
				encodeFlags = " -intra";
			 }
			else
			 {
				profileName = "high444";
				pixelFormat = "yuv444p";
			 }
			
			break;
			
		case 0x2c:
			profileName = "high444";
			pixelFormat = "yuv444p";
			encodeFlags = " -intra";
			encodeFlags += " -coder";
			encodeFlags += " -vlc";
			
			break;
			
		default:			
			profileName = "baseline";
			pixelFormat = "yuv420p";
			break;
	 }	

	// The level byte is printed in decimal with a dot before its last digit: 0d gives 1.3 and 29
	// gives 4.1; a byte below 10 such as 09 gives .9.
	String levelStr = Integer.toString(Integer.parseInt(profileLevelId2.substring(4, 6), 16)); 

	String levelStr1 = levelStr.substring(0, levelStr.length() - 1); 
	String levelStr2 = levelStr.substring(levelStr.length() - 1); 

	levelName = levelStr1 + "." + levelStr2;

	return true;
 }

 /**
  * True only in videoStateMode 1 or 2, and not in run mode 3 without a media proxy.
  */
 boolean isRemoteAllowed()
  {
	if ((phone.videoStateMode != 1 && phone.videoStateMode != 2)
		|| (phone.runMode == 3 && phone.mediaProxy == 0))
		return false;
	
	return true;
  }

/**
 * Under the same condition as isRemoteAllowed a single phone-wide media stream is used, created on
 * first call with type 15 and bound to an allocated port from localVideoPort (if 1000 or more) or
 * 40004; otherwise the endpoint's video port, the cached localPort, or a new allocation.
 */
int getLocalPort()	
 {
	if ((phone.videoStateMode == 1 || phone.videoStateMode == 2) && (phone.runMode != 3 || phone.mediaProxy != 0))		
	 {
		if (phone.sharedMediaStream == null)	
		 {
            int newPort = -1;
            if (phone.localVideoPort >= 1000) newPort = phone.localVideoPort;
            if (newPort < 1) newPort = 40004; 

            newPort = phone.allocatePort(null, newPort, false);
			
			phone.sharedMediaStream = new MediaStream(phone);
			phone.sharedMediaStream.type = 15;
			phone.sharedMediaStream.bind(newPort);
		 }
		
		if (phone.sharedMediaStream.port > 6)
			return phone.sharedMediaStream.port;
	 }

	if (endpoint != null && endpoint.videoPort > 6)
	 {
		// localPort follows the endpoint's port so log and closeVideo see the same value.
		if (localPort != endpoint.videoPort) localPort = endpoint.videoPort;
		return endpoint.videoPort;
	 }
	
    if (localPort > 6)
        return localPort;

    int newPort = -1;
    if (phone.localVideoPort >= 1000) newPort = phone.localVideoPort;
    localPort = phone.allocatePort(endpoint, newPort, true);
    return localPort;	
 }

/**
 * Returns the cached playPort above 6; otherwise the hint is playerListenPort if 1000 or more,
 * else localPort plus 2, else the endpoint port plus 2, e.g. local port 40004 suggests 40006; the
 * allocated port is also reserved.
 */
int getPlayPort()
 {
	if (playPort > 6)
		return playPort;
		
    int newPort = -1;
	
	if (phone.playerListenPort >= 1000)
		newPort = phone.playerListenPort;
	else if (localPort >= 1000)	
		newPort = localPort + 2;
	else if (endpoint != null && endpoint.videoPort > 1000)
        newPort = endpoint.videoPort + 2;
	
    playPort = phone.allocatePort(endpoint, newPort, false);
	phone.reservePort(playPort);

	return playPort;
}

/**
 * Caches non-empty play and record paths separately; preview paths are rebuilt on every call.
 */
public String getSdpPath(boolean isPlayback, boolean isPreviewLocal)
 {	
	if (isPlayback && !isPreviewLocal && cachedPlaySdp.length() > 0)
		return cachedPlaySdp;
		
	if ((!isPlayback) && !isPreviewLocal && cachedRecordSdp.length() > 0)
		return cachedRecordSdp;
	
	String path = buildSdpPath(isPlayback, isPreviewLocal);	
		
	if (isPlayback && !isPreviewLocal && path.length() > 0)
		cachedPlaySdp = path;
	else if ((!isPlayback) && !isPreviewLocal && path.length() > 0)
		cachedRecordSdp = path;
		
	return path;		
 }
 
 /**
  * Makes a per-call copy of the default SDP file, named mvideo_x, the formatted endpoint index, an
  * underscore and the original file name, in workDir or the default file's directory; an existing
  * copy is reused and a failed copy falls back to the default path.
  */
 public String buildSdpPath(boolean isPlayback, boolean isPreviewLocal)
 {
	String path = phone.getDefaultSdpPath(isPlayback, isPreviewLocal);
	
	if (path.length() < 1 || isPreviewLocal)
		return path;

	if ((endpoint == null || endpoint.index < 1) || (!phone.usePerCallSdp(isPlayback)))
		return path;
	
	String fname = phone.getFileName(path);
	
	if (fname.length() < 1)
		return path;

	String dir = "";
    if (phone.workDir.length() > 0) dir = phone.workDir;
	else dir = phone.getDirectory(path);

	if (dir.length() > 0)
		 dir += phone.pathSeparator;
	
	String callPath = dir + "mvideo_x" + PhoneCore.formatInt(endpoint.index) + "_" + fname;

	// Set before the copy is attempted, whether or not it succeeds.
	phone.tempFilesCreated = true;

	if (phone.fileExists(callPath))
		return callPath;
	
	if (phone.copyFile(path, callPath))
		return callPath;
	
	return path;
 }

/**
 * True only for a cached per-call copy, with an mvideo_x name, that isFileUsable accepts.
 */
public boolean hasCachedPlaySdp()
 {	
	boolean res = false;

	if (isVideoSdp(cachedPlaySdp)) res = true;

	return res;
 }

public boolean hasCachedRecordSdp()
 {
	boolean res = false;
	if (isVideoSdp(cachedRecordSdp)) res = true;

	return res;
 }

public boolean isVideoSdp(String path)
 {
	if (path.length() < 1)
		return false;

	String fname = phone.getFileName(path);
	
	if (!fname.startsWith("mvideo_x"))
		return false;
	
	return phone.isFileUsable(path);
 }
 
 /**
  * Per-call record file name needs videoStateMode 3 or more and an endpoint index of 1 or more;
  * otherwise a shared name in the temp directory.
  */
 String getRecordSdpPath()
 {
	if (recordSdpPath.length() > 0)
		return recordSdpPath;
	
	if (endpoint != null && endpoint.index >= 1 && phone.videoStateMode >= 3)
	 {
		recordSdpPath = phone.getTempDir() + "mvideo_x" + PhoneCore.formatInt(endpoint.index) + "_rec.sdp";
		phone.tempFilesCreated = true;
	 }
	else
		recordSdpPath = phone.getTempDir() + "mvideo_rec.sdp";
		
	return recordSdpPath;
 }

 /**
  * Per-call play file name needs videoStateMode 1 or more; otherwise phone.sdpFileName in the temp
  * directory.
  */
 String getPlaySdpPath()
 {
	if (playSdpPath.length() > 0)
		return playSdpPath;
	
	if (endpoint != null && endpoint.index >= 1 && phone.videoStateMode >= 1)
	 {
		playSdpPath = phone.getTempDir() + "mvideo_x" + PhoneCore.formatInt(endpoint.index) + "_play.sdp";
		phone.tempFilesCreated = true;
	 }
	else
		playSdpPath = phone.getTempDir() + phone.sdpFileName;
		
	return playSdpPath;
 }

 String getPreviewSdpPath()
 {
	if (previewSdpPath.length() > 0)
		return previewSdpPath;
	
    String dir = phone.sdpFilePath;
	
	if (dir.length() > 0) dir += phone.pathSeparator;
	
	// The preview file is always the same name in the temp directory.
	previewSdpPath = phone.getTempDir() + "mvideo_preview.sdp";
		
	return previewSdpPath;	
 }

 /**
  * Resolution order: videoStateMode 3 and above always uses the own state; 0 and below first reuse
  * an existing state of the current endpoint (state below 17) or of mainVideo; then the current
  * endpoint's dialog2 state, then mainVideo's, each created if missing; finally the own state.
  */
 VideoState getState()
  {
	if (phone.videoStateMode >= 3)
	  {
		if (state == null)
			state = new VideoState();
	
		return state;
	  }
	
	if (phone.videoStateMode <= 0)
	 {
		if (phone.currentEndpoint != null && phone.currentEndpoint.dialog2 != null && phone.currentEndpoint.dialog2.state != null && phone.currentEndpoint.state < 17)
			return phone.currentEndpoint.dialog2.state;

		if (phone.mainVideo != null && phone.mainVideo.state != null)
			return phone.mainVideo.state;
	  }
	
	if (phone.currentEndpoint != null && phone.currentEndpoint.dialog2 != null && phone.currentEndpoint.state < 17)
	  {
		if (phone.currentEndpoint.dialog2 == null) phone.currentEndpoint.getDialog();

		if (phone.currentEndpoint.dialog2.state == null)
			phone.currentEndpoint.dialog2.state = new VideoState();
	
		return phone.currentEndpoint.dialog2.state;
	  }
	
	if (phone.mainVideo != null)
	  {
		if (phone.mainVideo.state == null)
			phone.mainVideo.state = new VideoState();
	    
		return phone.mainVideo.state;
	  }
	
	if (state == null)
		state = new VideoState();

	return state;
  }

 /**
  * Same candidates as getState but never creates one; hasState relies on this so a check has no
  * side effect.
  */
 VideoState getExistingState()	
{
	// get whatever state was available. don't create state if none was avaialble previously
	
	if (state != null)
	 	return state;
		
	if (phone.videoStateMode >= 3)
		return null;

	if (phone.currentEndpoint != null && phone.currentEndpoint.dialog2 != null && phone.currentEndpoint.dialog2.state != null && phone.currentEndpoint.state < 17)
		return phone.currentEndpoint.dialog2.state;

	if (phone.mainVideo != null && phone.mainVideo.state != null)
		return phone.mainVideo.state;

	return null;
 }

boolean hasState()
 {
	if (getExistingState() != null)
		return true;
		
	return false;
 }

/**
 * Moves handle, line, port and state from the source, then clears the source's state so only this
 * object holds it; other VideoState fields are not copied.
 */
void copyStateFrom(VideoModule sourceVideo)
 {
	if (sourceVideo == null || sourceVideo.state == null)
		return ;
		
	if (state == null)
		state = new VideoState();
	
	state.handle = sourceVideo.state.handle;
	state.line = sourceVideo.state.line;
	state.port = sourceVideo.state.port;
	state.state = sourceVideo.state.state;

	sourceVideo.state = null;
 }

    // The ffmpeg/ffplay tasks (AsyncTask 31-40) reach the members above under these names.
    public int bandwidth(Endpoint ep, int payloadType) { return getBitrate(ep, payloadType); }
    /**
     * An empty configured executable name falls back to ffmpeg or ffplay.
     */
    public String binaryPath(boolean ffmpeg, boolean flag) { String exe = ffmpeg ? phone.ffmpegExeName : phone.ffplayExeName; return exe.length() > 0 ? exe : (ffmpeg ? "ffmpeg" : "ffplay"); }
    /**
     * Nulls the three references only; the process itself is not ended here.
     */
    public void clearPlayer() { playProcess = null; playOut = null; playErr = null; }
    /**
     * Works on whatever getState returns, which may be a shared or newly created state.
     */
    public void clearRecorder() { getState().process = null; getState().stdout = null; getState().stderr = null; }
    public boolean createSdp(Endpoint ep, int mode, String a, String from) { return prepareVideo(ep, mode, a, from); }
    public String ffmpegProcessName = "";
    public String ffplayProcessName = "";
    /**
     * Returns the profile-level-id string, not a full fmtp line.
     */
    public String fmtp(Endpoint ep, int payloadType, boolean flag) { return getProfileLevelId(ep, payloadType, flag); }
    public int frameRate(Endpoint ep, int payloadType) { return getFps(ep, payloadType); }
    public String packetizationMode(Endpoint ep, int payloadType) { return getPacketizationMode(ep, payloadType); }
    public boolean parseFmtp(String fmtp) { return parseProfileLevelId(fmtp); }
    public int playPort() { return getPlayPort(); }
    /**
     * Returns the profile number computed by getQuality.
     */
    public int qualityTag(Endpoint ep, int payloadType) { return getQuality(ep, payloadType); }
    public VideoState recorder() { return getState(); }
    public String remoteName = "";
    public String remoteSdpFile() { return getPlaySdpPath(); }
    public String sdpFile() { return getRecordSdpPath(); }
    public String sdpId = "";
    public String spropParams(Endpoint ep, int payloadType) { return getSpropParams(ep, payloadType); }
    public String stateName(int state) { return stateToString(state); }
    public void stopPlay(int line, int type) { stopVideoPlayback(line, type); }
    public String streamSdpFile() { return getPreviewSdpPath(); }
    public String typeName(int type) { return modeToString(type); }
    /**
     * Refreshes the view and then runs onVideoStopped, which may release this object if it is an
     * idle temporary one.
     */
    public void update() { phone.refreshVideo(endpoint, false, 1029); onVideoStopped(); }
    /**
     * May create the phone-wide media stream as a side effect.
     */
    public int videoPort() { return getLocalPort(); }
};
