package quarivia;

/**
 * Class with functions to load the configuration.
 */
public class ConfigLoader {
    PhoneForm phone = null;
    CallHelper config = null;

    /**
     * Loads settings in four separate try blocks, and each one swallows any Throwable, Errors
     * included. A failure stops only the rest of its own block. Fields assigned before the failure
     * keep their new values, and the later blocks still run. If phone or config is still null,
     * every block stops at its first use of them and leaves no trace.
     */
    private void loadConfig() {
        try {
            int force_noshureclient_tunnel = CallHelper.useTunneling;
            // currTunneledCall is read again further down, so this check sees the value from
            // before this run. The result is only the fallback for cfgusetunneling. It is 0 when
            // tunneling is on, the count is above 102 and the tunnel is not allowed; otherwise any
            // value of 2 or more is capped at 2, e.g. 3 becomes 2.
            if ((CallHelper.useTunneling!=0) && (config.currTunneledCall>102) && (!CallHelper.isTunnelAllowed())) force_noshureclient_tunnel = 0;
            else if (CallHelper.useTunneling>=2) {
                force_noshureclient_tunnel = 2;
            }

            // Mode 1 takes the first non-empty of four names and keeps the current value as
            // fallback. Mode 0 forces encryption off and mode 2 forces it on; any other mode
            // leaves it as is.
            if (config.encryptionMode==1) {
                String tmpstr = config.getStringParam("encrypt","");
                if (tmpstr.length()<1) tmpstr = config.getStringParam("encrypted","");
                if (tmpstr.length()<1) tmpstr = config.getStringParam("useencryption","");
                if (tmpstr.length()<1) tmpstr = config.getStringParam("use_encryption","");
                CallHelper.useEncryption =
                        CallHelper.parseBool(tmpstr.toLowerCase(CallHelper.locale).trim(), CallHelper.useEncryption);
            } else if (config.encryptionMode == 0) {
                CallHelper.useEncryption = false;
            } else if (config.encryptionMode == 2) {
                CallHelper.useEncryption = true;
            }
            // Encryption without a tunnel address resets a tlsMode below 5 to 0; values of 5 and
            // up are kept here.
            if ((CallHelper.useEncryption) && (CallHelper.tunnelAddress.length()<1)) {
                if (CallHelper.tlsMode < 5) CallHelper.tlsMode = 0;
            }

            config.currTunneledCall=config.getIntParam("currtunneledcall", config.currTunneledCall);
            CallHelper.useTunneling=config.getIntParam("cfgusetunneling", force_noshureclient_tunnel);
            CallHelper.allowSwitchToTunnel=config.getIntParam("allowswitchtotunnel", CallHelper.allowSwitchToTunnel);
            // Read after cfgusetunneling with its result as fallback, so usetunneling has the
            // final say. The disable check below applies to whichever value remains.
            CallHelper.useTunneling=config.getIntParam("usetunneling", CallHelper.useTunneling);
            // firstdt is written only while it is still empty, so later runs keep the first date.
            if (config.getStringParam("firstdt","").length()<1) config.setParam("firstdt",CallHelper.getCurrentDate());
            // Only a value of exactly 1 is affected. Tunneling is kept when a tunnel address
            // exists, or when connection type 21 is used with encryption and a non-empty key.
            // Otherwise it is turned off if the server field is empty or both user name fields are
            // empty.
            if ((CallHelper.useTunneling==1) && (CallHelper.tunnelAddress.length()<1) && ((CallHelper.connectionType != 21) || (!CallHelper.useEncryption) || (config.encryptionKey.length() < 1))) {
                if ((phone.GetFieldServer().length() < 1) || (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1)) {
                    phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                    CallHelper.useTunneling = 0; // do not use tunneling
                }
            }
        } catch (Throwable err) {
        }
        try {
            // On a server matching knownServerPattern, a transportMode below 3 is raised to 7 and
            // featureLevel to at least 40; modes 3 and up stay. This must run before the SIPREC
            // limits below, which read featureLevel.
            if ((phone.GetFieldServer().indexOf(config.knownServerPattern)>=0) && (CallHelper.serverMatchEnabled)) {
                if (CallHelper.transportMode < 3) CallHelper.transportMode = 7;
                // The level check avoids building the message text at lower log levels.
                if (config.logLevel >= 5) config.log(5,"EVENT,set iswsptrt3 to "+CallHelper.transportName(CallHelper.transportMode));
                CallHelper.signalingMode = 2;
                if (CallHelper.featureLevel < 40) CallHelper.featureLevel = 40;
            } else if ((CallHelper.transportMode == 7) && (CallHelper.savedTransportMode >= 0)) {
                CallHelper.transportMode = CallHelper.savedTransportMode;
                if (config.logLevel >= 5) config.log(5,"EVENT,set iswsptrt4 to "+CallHelper.transportName(CallHelper.transportMode));
            }

            // This sets encryptionMode only. useEncryption was already derived from encryptionMode
            // above, so the new mode takes effect where encryptionMode is next read, such as the
            // next run of this method.
            if ((config.getTunnelMode() == 5) || (config.getTunnelMode() == 6) || (config.getTunnelMode() == 7)) {
                config.encryptionMode = 2;
                CallHelper.tlsMode = 0;
                config.dtlsMode = 0;
            }
            else if (CallHelper.useEncryption) {
                if (CallHelper.tunnelAddress.length()<1) {
                    config.dtlsMode = 0;
                    CallHelper.tlsMode = 0;
                }
            }

            // For each pair, the cfg-prefixed name is read last with the first result as fallback,
            // so it wins when both are set.
            config.networkSpeed=config.getIntParam("networkspeed",config.networkSpeed);
            config.networkSpeed=config.getIntParam("cfgnetworkspeed",config.networkSpeed);
            config.cpuSpeed=config.getIntParam("cpuspeed",config.cpuSpeed);
            config.cpuSpeed=config.getIntParam("cfgcpuspeed",config.cpuSpeed);

            config.setQos=config.getIntParam("setqos",config.setQos);
        } catch (Throwable err) {
        }
        try {
            // This inner try keeps a failure in the custom header and SDP field handling from
            // skipping the rest of this block.
            try {
                config.sipUui=config.getStringParam("sip_uui",config.sipUui);
                config.keepOldCustomValues=config.getIntParam("keepoldcustomvalues",config.keepOldCustomValues);
                config.lineSeparator=config.getStringParam("lineseparator",config.lineSeparator);

                // The config value wins. Only when it is empty is the system property (standalone)
                // or the getParameter value used. The fallback "null" lets a missing value and the
                // literal text "null" be treated alike.
                String sip_header = config.getStringParam("customsipheader","").trim();
                if (sip_header.length()>0) {
                    config.customSipHeaders=config.addCustomFields(config.customSipHeaders,sip_header,false);
                } else {
                    if (phone.isStandalone) sip_header = System.getProperty("customsipheader","null");
                    else sip_header= phone.getParameter("customsipheader")==null?"null":phone.getParameter("customsipheader");
                    if ((sip_header != null) && (!sip_header.equalsIgnoreCase("null")))
                        config.customSipHeaders=config.addCustomFields(config.customSipHeaders,sip_header,false);
                }

                sip_header = config.getStringParam("customsdpfield","").trim();
                if (sip_header.length()>0) {
                    config.customSdpFields=config.addCustomFields(config.customSdpFields,sip_header,true);
                } else {
                    if (phone.isStandalone) sip_header = System.getProperty("customsdpfield","null");
                    else sip_header= phone.getParameter("customsdpfield")==null?"null":phone.getParameter("customsdpfield");
                    if ((sip_header != null) && (!sip_header.equalsIgnoreCase("null")))
                        config.customSdpFields=config.addCustomFields(config.customSdpFields,sip_header,true);
                }

                sip_header = config.getStringParam("customsdpmediafield","").trim();
                if (sip_header.length()>0) {
                    config.customSdpMediaFields=config.addCustomFields(config.customSdpMediaFields,sip_header,true);
                } else {
                    if (phone.isStandalone) sip_header = System.getProperty("customsdpmediafield","null");
                    else sip_header= phone.getParameter("customsdpmediafield")==null?"null":phone.getParameter("customsdpmediafield");
                    if ((sip_header != null) && (!sip_header.equalsIgnoreCase("null")))
                        config.customSdpMediaFields=config.addCustomFields(config.customSdpMediaFields,sip_header,true);
                }
            } catch (Throwable err) {
            }
            // The pending flag copies sendRtpExtraHeaderOnMute before sendrtpextraheaderonmute is
            // read below, so it reflects the value from before this run.
            if (config.getRawParam("rtpextraheader").length()>0) {
                config.rtpExtraHeader=config.convertExtraHeader(config.getRawParam("rtpextraheader"));
                config.rtpExtraHeaderPending=config.sendRtpExtraHeaderOnMute;
            }
            config.rtpExtraHeaderProfile=config.getIntParam("rtpextraheader_profile",config.rtpExtraHeaderProfile);
            config.rtpExtraHeaderNotify=config.getIntParam("rtpextraheadernotify",config.rtpExtraHeaderNotify);
            if (config.getRawParam("sendrtpextraheaderonmute").length()>0) {
                // An absent or negative value, including the -1 fallback, leaves the setting
                // unchanged. 0 turns it off, and a positive n is stored as n+1, e.g. 1 becomes 2.
                int val_tmp = config.getIntParam("sendrtpextraheaderonmute",-1);
                if (val_tmp == 0) {
                    config.sendRtpExtraHeaderOnMute = 0;
                } else if (val_tmp > 0) {
                    config.sendRtpExtraHeaderOnMute = val_tmp+1;
                }
            }
            config.apiKey=config.getStringParam("apikey",config.apiKey).trim();
            config.serverApiKey=config.getStringParam("serverapikey",config.serverApiKey).trim();
            config.serverApiUrl=config.getStringParam("serverapiurl",config.serverApiUrl).trim();
            config.archive=config.getStringParam("archive",config.archive).trim();
            // Three names for the same salt, and the last one present wins: apiv2md5salt overrides
            // serverapisalt, which overrides serversalt.
            CallHelper.serverSalt=config.getStringParam("serversalt",CallHelper.serverSalt);
            CallHelper.serverSalt=config.getStringParam("serverapisalt",CallHelper.serverSalt);
            CallHelper.serverSalt=config.getStringParam("apiv2md5salt",CallHelper.serverSalt);
            // Unlike most settings here, the fallback is empty rather than the current value, so
            // an absent key clears any earlier address.
            CallHelper.httpServerAddress=config.getStringParam("httpserveraddress","").trim();
            config.bargeInHeader=config.getStringParam("bargeinheader",config.bargeInHeader).trim();
            config.siprecSrc=config.getIntParam("siprec_src",config.siprecSrc);
            config.siprecSrsUri=config.getStringParam("siprec_srs_uri",config.siprecSrsUri);
            config.siprecSrcStart=config.getIntParam("siprec_src_start",config.siprecSrcStart);
            // Only an explicit multimediastreams value acts. True sets siprecSrs to 5; false
            // resets only a 5 back to 1 and leaves other values alone. siprec_srs, read next,
            // overrides both.
            if (config.getStringParam("multimediastreams","").length()>0) {
                if (config.getBoolParam("multimediastreams",false)) config.siprecSrs=5;
                else if (config.siprecSrs==5) config.siprecSrs=1;
            }
            config.siprecSrs=config.getIntParam("siprec_srs",config.siprecSrs);
            if (config.siprecSrs>1) {
                // A siprecSrs above 1 needs featureLevel 50 or more, or 40 or more with
                // extendedFeatures of at least 1. For example, featureLevel 45 with
                // extendedFeatures 0 drops siprecSrs to 1 and logs the warning.
                if ((CallHelper.featureLevel>=40) && ((CallHelper.featureLevel>=50) || (CallHelper.extendedFeatures>=1))) {
                    config.initSiprecSrs();
                } else {
                    config.siprecSrs = 1; // disable siprec SRS
                    config.logWarning("WARNING, SIPREC "+config.featureNotice);
                }
            }
            config.siprecSrsHide=config.getIntParam("siprec_srs_hide",config.siprecSrsHide);

            // Same limit as above, also applied to siprecSrc, which has no earlier check.
            if (((config.siprecSrc>1) || (config.siprecSrs>1)) && ((CallHelper.featureLevel<40) || ((CallHelper.featureLevel<50) && (CallHelper.extendedFeatures<1)))) { // restrict value
                if (config.siprecSrc>1) config.siprecSrc=1;
                if (config.siprecSrs>1) config.siprecSrs=1;
                config.logWarning("WARNING, SIPREC "+config.featureNotice);
            }

            config.wpNotificationPrefix=config.getStringParam("wpnotificationprefix",config.wpNotificationPrefix).trim();
            // These three also fall back to empty rather than the current value, so an absent key
            // clears them.
            config.continuousCallTo=config.getStringParam("continouscallto","").trim();
            CallHelper.stunServer=config.getStringParam("stunserver","").trim();
            CallHelper.stunServer2=config.getStringParam("stunserver2","").trim();
            CallHelper.remoteHttpPort=config.getIntParam("remotehttpport",CallHelper.remoteHttpPort);
            CallHelper.remoteTunnelTlsPort=config.getIntParam("remotetunneltlsport",CallHelper.remoteTunnelTlsPort);
            // mediatos is read after udptos and wins when both are given; likewise aec_fast_manual
            // wins over doaec_fast_manual.
            config.mediaTos=config.getIntParam("udptos",config.mediaTos);
            config.mediaTos=config.getIntParam("mediatos",config.mediaTos);
            config.sigTos=config.getIntParam("sigtos",config.sigTos);
            config.aecFastManual=config.getIntParam("doaec_fast_manual",config.aecFastManual);
            config.aecFastManual=config.getIntParam("aec_fast_manual",config.aecFastManual);
            config.sendReinviteOnNoAudio=config.getIntParam("sendreinviteonnoaudio",config.sendReinviteOnNoAudio);
            config.stunIsNotOkCount=config.getIntParam("stunisnotokcount",config.stunIsNotOkCount);
            config.stunIsNotOkCount2=config.getIntParam("stunisnotokcount2",config.stunIsNotOkCount2);
            config.stunIsNotOkCount3=config.getIntParam("stunisnotokcount3",config.stunIsNotOkCount3);
            config.vibrate=config.getIntParam("vibrate",config.vibrate);
            config.vibrateOnCall=config.getIntParam("vibrateoncall",config.vibrateOnCall);
            config.allCallCount=config.getIntParam("allcallcount",config.allCallCount);
            config.allSuccCallCount=config.getIntParam("allsucccallcount",config.allSuccCallCount);
            config.lastCodecUsed=config.getIntParam("lastcodecused",config.lastCodecUsed);
            config.audioDeviceHash=config.getIntParam("audiodevicehash",config.audioDeviceHash);
            config.audioDeviceHash2=config.getIntParam("audiodevicehash2",config.audioDeviceHash2);
            config.statJitterStart=config.getIntParam("stat_jitter_start",config.statJitterStart);
            config.statJitterAll=config.getIntParam("stat_jitter_all",config.statJitterAll);

            config.exitMethod=config.getIntParam("exitmethod",config.exitMethod);
            CallHelper.fastExit=config.getIntParam("fastexit",CallHelper.fastExit);
            CallHelper.systemExit=config.getIntParam("systemexit",CallHelper.systemExit);
            config.exitUrl=config.getStringParam("exiturl",config.exitUrl).trim();
            CallHelper.knownDomain=config.getStringParam("knowndomain",CallHelper.knownDomain).trim();
            CallHelper.knownIp=config.getStringParam("knownip",CallHelper.knownIp).trim();

            config.skipAudioDevFail=config.getBoolParam("skipaudiodevfail",config.skipAudioDevFail);
            
            config.remoteTcpTunnelingPort=config.getIntParam("remotetcptunnelingrport",config.remoteTcpTunnelingPort);
            CallHelper.fileTransferUrl=config.getStringParam("filetransferurl",CallHelper.fileTransferUrl);
            CallHelper.fileTransferWeb=config.getStringParam("filetransfer_web",CallHelper.fileTransferWeb);
            // If only one of the two file transfer settings is set, it is copied to the other.
            // When both are set, neither changes.
            if ((CallHelper.fileTransferUrl.length()>0) && (CallHelper.fileTransferWeb.length()<1)) CallHelper.fileTransferWeb=CallHelper.fileTransferUrl;
            else if ((CallHelper.fileTransferWeb.length()>0) && (CallHelper.fileTransferUrl.length()<1)) CallHelper.fileTransferUrl=CallHelper.fileTransferWeb;
            // The web path gets a trailing '/' unless it already ends in '/' or '\\'. This runs
            // after the copy, so only fileTransferWeb gains the slash. For example, "files" stays
            // as is in fileTransferUrl and becomes "files/" here.
            if ((CallHelper.fileTransferWeb.length()>0) && (CallHelper.fileTransferWeb.charAt(CallHelper.fileTransferWeb.length()-1)!='/') && (CallHelper.fileTransferWeb.charAt(CallHelper.fileTransferWeb.length()-1)!='\\'))
                CallHelper.fileTransferWeb=CallHelper.fileTransferWeb+"/";
            CallHelper.fileTransferFtp=config.getStringParam("filetransfer_ftp",CallHelper.fileTransferFtp);
            CallHelper.profilePicFtp=config.getStringParam("profilepic_ftp",CallHelper.profilePicFtp);
            CallHelper.profilePicDownloadUrl=config.getStringParam("profilepic_download_url",CallHelper.profilePicDownloadUrl);
            CallHelper.contactExportFtp=config.getStringParam("contactexport_ftp",CallHelper.contactExportFtp);
            CallHelper.quariviaForVideoUrl=config.getStringParam("webphoneforvideo_url",CallHelper.quariviaForVideoUrl);
            
            CallHelper.explicitIntentPackage=config.getStringParam("explicitintent_package",CallHelper.explicitIntentPackage);
            CallHelper.explicitIntentClass=config.getStringParam("explicitintent_class",CallHelper.explicitIntentClass);
            CallHelper.apiResultNotifications=config.getIntParam("apiresultnotifications",CallHelper.apiResultNotifications);

            // read the numbered external API entries; stop after 5 empty ones in a row
            CallHelper.ExternApi r_tmp;
            boolean dtmf2bw = false;
            int anum = -1;
            int num_fail = 0;
            String sub_num;
            String last_cfg_items = "";
            // Slot -1 reads the unnumbered keys such as externapi_url, then slots 0 to 99 read
            // externapi0_url and onward. Five empty slots in a row end the loop, and any stored
            // slot resets that count, so gaps of up to four are bridged. For example, entries at 0
            // and 5 both load, but an entry at 6 after empty slots 1 to 5 is never reached.
            do {
                // This break ends the loop before the while condition can, so slots -1 to 99 are
                // read, at most 101 entries.
                if (anum>=100) break;
                sub_num = "";
                if (anum>=0) sub_num = CallHelper.intToStr(anum);
       
                String api_url = config.getStringParam("externapi"+sub_num+"_url","");
                // On Android an empty externapi key falls back to the broadcastintent key; note
                // the events key is plural there.
                if ((api_url.length() < 1) && (CallHelper.isAndroid)) {
                    api_url = config.getStringParam("broadcastintent"+sub_num+"_name","");
                }
                String api_name = config.getStringParam("externapi"+sub_num+"_data","");
                if ((api_name.length() < 1) && (CallHelper.isAndroid)) {
                    api_name = config.getStringParam("broadcastintent"+sub_num+"_data","");
                }
                String api_event = config.getStringParam("externapi"+sub_num+"_event","");
                if ((api_event.length() < 1) && (CallHelper.isAndroid)) {
                    api_event = config.getStringParam("broadcastintent"+sub_num+"_events","");
                }
                String api_filter = config.getStringParam("externapi"+sub_num+"_filter","");
                if ((api_filter.length() < 1) && (CallHelper.isAndroid)) {
                    api_filter = config.getStringParam("broadcastintent"+sub_num+"_filter","");
                }
                int line = config.getIntParam("externapi"+sub_num+"_line",-9);
                // On Android the broadcastintent line and dir are read last, with the externapi
                // value as fallback, so they win when both are given. -9 is the fallback when
                // neither is set.
                if (CallHelper.isAndroid) {
                    line = config.getIntParam("broadcastintent"+sub_num+"_line",line);
                }
                int dir = config.getIntParam("externapi"+sub_num+"_dir",-9);
                if (CallHelper.isAndroid) {
                    dir = config.getIntParam("broadcastintent"+sub_num+"_dir",dir);
                }
                // The literal text "null", in any case, counts as absent.
                if (api_url.equalsIgnoreCase("null")) api_url="";
                if (api_name.equalsIgnoreCase("null")) api_name="";
                if (api_event.equalsIgnoreCase("null")) api_event="";
                if (api_filter.equalsIgnoreCase("null")) api_filter="";
                
                // Outside Android, only URLs starting with "http" in any case are kept, which also
                // admits https. Any other URL counts as empty.
                if ((!CallHelper.isAndroid) && (!api_url.toLowerCase().startsWith("http"))) api_url="";
                String cfg_items = api_url+"_"+api_name+"_"+api_event+"_"+api_filter+"_"+CallHelper.intToStr(line)+"_"+CallHelper.intToStr(dir);
                // An entry whose six fields match the last stored entry, ignoring case, is
                // dropped, so repeating the unnumbered entry under number 0 does not register it
                // twice. Only stored entries update the value compared against.
                if (cfg_items.equalsIgnoreCase(last_cfg_items)) {
                    api_url="";
                }
                // The first slot that ends up empty takes the default API settings instead, and
                // dtmf2bw limits this to one slot per run. This runs after the duplicate check, so
                // a slot blanked as a duplicate can still receive the default.
                if ((api_url.length()<1) && (!dtmf2bw)) {
                    if (CallHelper.defaultApiUrl.length()>0) {
                        dtmf2bw=true;
                        api_url=CallHelper.defaultApiUrl;
                        api_name=CallHelper.defaultApiData;
                        api_event=CallHelper.defaultApiEvent;
                        api_filter=CallHelper.defaultApiFilter;
                        line=CallHelper.defaultApiLine;
                        dir=CallHelper.defaultApiDir;
                    }
                }
                if (api_url.length()<1) {
                    num_fail++;
                    if (num_fail>4) break;
                } else {
                    num_fail=0;
                    // The slot's configured values are remembered here, not the default ones
                    // substituted above.
                    last_cfg_items = cfg_items;
                    r_tmp=config.getExternApi(anum);
                    r_tmp.url=api_url;
                    r_tmp.data=api_name;
                    r_tmp.event=api_event;
                    r_tmp.filter=api_filter;
                    r_tmp.line=line;
                    r_tmp.dir=dir;
                }
                anum++;
            } while (anum<1000);
            
            if (CallHelper.isVideoSupported()) {
                String check_flag = config.getStringParam("has_video","");
                // Only "true" or "false", in any case, changes the video flag; any other value
                // leaves it as is.
                if (check_flag.equalsIgnoreCase("true")) CallHelper.setVideoEnabled(true);
                else if (check_flag.equalsIgnoreCase("false")) CallHelper.setVideoEnabled(false);
                
                int was_already_loaded = phone.ProcessCfgvideo(-1);
                // Video settings are re-read only when video is enabled or ProcessCfgvideo(-1)
                // returns more than 2.
                if ((!CallHelper.isVideoEnabled()) && (was_already_loaded<=2)) {
                    // don't reload config of video
                } else {
                    // reload config of video
                    config.videoPlatform=config.getIntParam("video_platform",config.videoPlatform);
                    config.videoPlatform=config.getIntParam("video_module",config.videoPlatform);
                    config.videoMultiInstance=config.getIntParam("video_multiinstance",config.videoMultiInstance);
                    config.videoSeparateExecutables=config.getIntParam("video_separateexecutables",config.videoSeparateExecutables);
                    config.videoStartPlay=config.getIntParam("video_startplay",config.videoStartPlay);
                    config.videoStopOnStop=config.getIntParam("video_stoponstop",config.videoStopOnStop);
                    config.videoHoldOnStop=config.getIntParam("video_holdonstop",config.videoHoldOnStop);
                    config.videoRecorderPath=config.getStringParam("video_recorder_path",config.videoRecorderPath);
                    config.videoPlayerPath=config.getStringParam("video_player_path",config.videoPlayerPath);
                    config.cmdVideoDevices=config.getStringParam("cmd_video_devices",config.cmdVideoDevices);
                    config.cmdVideoPlay=config.getStringParam("cmd_video_play",config.cmdVideoPlay);
                    config.cmdVideoPlaySelf=config.getStringParam("cmd_video_play_self",config.cmdVideoPlaySelf);
                    config.cmdVideoPlaySelfStream=config.getStringParam("cmd_video_play_self_stream",config.cmdVideoPlaySelfStream);
                    config.cmdVideoRecCamera=config.getStringParam("cmd_video_rec_camera",config.cmdVideoRecCamera);
                    config.cmdVideoRecScreen=config.getStringParam("cmd_video_rec_screen",config.cmdVideoRecScreen);
                    config.videoTestMode=config.getIntParam("video_testmode",config.videoTestMode);
                    config.videoTestPlay=config.getIntParam("video_testplay",config.videoTestPlay);
                    config.videoDownload=config.getIntParam("video_download",config.videoDownload);
                    config.ffmpegExeName=config.getStringParam("ffmpegexename",config.ffmpegExeName);
                    config.ffplayExeName=config.getStringParam("ffplayexename",config.ffplayExeName);
                    config.videoDownloadWin=config.getStringParam("video_download_win",config.videoDownloadWin);
                    config.videoDownloadLin=config.getStringParam("video_download_lin",config.videoDownloadLin);
                    config.videoDownloadOsx=config.getStringParam("video_download_osx",config.videoDownloadOsx);
                    config.videoKeyframes=config.getIntParam("video_keyframes",config.videoKeyframes);
                    config.videoBorder=config.getIntParam("video_border",config.videoBorder);
                    config.videoAlwaysOnTop=config.getIntParam("video_alwaysontop",config.videoAlwaysOnTop);
                    config.videoPreviewAlwaysOnTop=config.getIntParam("video_preview_alwaysontop",config.videoPreviewAlwaysOnTop);
                    config.videoPreviewFWidth=config.getIntParam("video_preview_fwidth",config.videoPreviewFWidth);
                    config.videoPreviewFHeight=config.getIntParam("video_preview_fheight",config.videoPreviewFHeight);
                    config.videoLeft=config.getIntParam("video_left",config.videoLeft);
                    config.videoTop=config.getIntParam("video_top",config.videoTop);
                    config.videoPreviewLeft=config.getIntParam("video_preview_left",config.videoPreviewLeft);
                    config.videoPreviewTop=config.getIntParam("video_preview_top",config.videoPreviewTop);
                    config.videoTitleRemote=config.getStringParam("video_title_remote",config.videoTitleRemote);
                    config.videoTitleLocalDirect=config.getStringParam("video_title_local_direct",config.videoTitleLocalDirect);
                    config.videoTitleLocalStream=config.getStringParam("video_title_local_stream",config.videoTitleLocalStream);
                    config.videoFakeInput=config.getStringParam("video_fakeinput",config.videoFakeInput);
                    config.videoSendSdp=config.getIntParam("video_sendsdp",config.videoSendSdp);
                    config.videoAutoAccept=config.getIntParam("video_autoaccept",config.videoAutoAccept);
                    config.videoAutoSendOnRec=config.getIntParam("video_autosendonrec",config.videoAutoSendOnRec);
                    config.videoAutoSend=config.getIntParam("video_autosend",config.videoAutoSend);
                    config.videoRecorderLaunchMode=config.getIntParam("video_recorderlaunchmode",config.videoRecorderLaunchMode);
                    config.videoPlayerLaunchMode=config.getIntParam("video_playerlaunchmode",config.videoPlayerLaunchMode);
                    config.videoDownloadMode=config.getIntParam("video_downloadmode",config.videoDownloadMode);
                    config.applyVideoSettings();
                    // Each payload key acts only when given: it sets the payload and passes it on
                    // to setPayloadCodec. For each codec the second name is read last, so it wins
                    // when both are given.
                    if (config.getStringParam("video_h264payload","").length()>0) {
                        config.h264Payload=config.getIntParam("video_h264payload",config.h264Payload);
                         config.setPayloadCodec(config.h264Payload,-1020);
                    }
                    if (config.getStringParam("h264_payload","").length()>0) {
                        config.h264Payload=config.getIntParam("h264_payload",config.h264Payload);
                         config.setPayloadCodec(config.h264Payload,-1020);
                    }
                    if (config.getStringParam("h265_payload","").length()>0) {
                        config.h265Payload=config.getIntParam("h265_payload",config.h265Payload);
                         config.setPayloadCodec(config.h265Payload,-1029);
                    }
                    if (config.getStringParam("video_h265_payload","").length()>0) {
                        config.h265Payload=config.getIntParam("video_h265_payload",config.h265Payload);
                         config.setPayloadCodec(config.h265Payload,-1029);
                    }
                    if (config.getStringParam("video_h263payload","").length()>0) {
                        config.h263Payload=config.getIntParam("video_h263payload",config.h263Payload);
                        config.setPayloadCodec(config.h263Payload,-1022);
                    }
                    if (config.getStringParam("h263_payload","").length()>0) {
                        config.h263Payload=config.getIntParam("h263_payload",config.h263Payload);
                        config.setPayloadCodec(config.h263Payload,-1022);
                    }
                    if (config.getStringParam("vp8_payload","").length()>0) {
                        config.vp8Payload=config.getIntParam("vp8_payload",config.vp8Payload);
                        config.setPayloadCodec(config.vp8Payload,-1028);
                    }
                    if (config.getStringParam("video_vp8_payload","").length()>0) {
                        config.vp8Payload=config.getIntParam("video_vp8_payload",config.vp8Payload);
                        config.setPayloadCodec(config.vp8Payload,-1028);
                    }
                    if (config.getStringParam("vp9_payload","").length()>0) {
                        config.vp9Payload=config.getIntParam("vp9_payload",config.vp9Payload);
                        config.setPayloadCodec(config.vp9Payload,-1028);
                    }
                    if (config.getStringParam("video_vp9_payload","").length()>0) {
                        config.vp9Payload=config.getIntParam("video_vp9_payload",config.vp9Payload);
                        config.setPayloadCodec(config.vp9Payload,-1028);
                    }
                    if (config.getStringParam("video_mpeg4payload","").length()>0) {
                        config.mpeg4Payload=config.getIntParam("video_mpeg4payload",config.mpeg4Payload);
                        config.setPayloadCodec(config.mpeg4Payload,-1021);
                    }
                    if (config.getStringParam("mpeg4_payload","").length()>0) {
                        config.mpeg4Payload=config.getIntParam("mpeg4_payload",config.mpeg4Payload);
                        config.setPayloadCodec(config.mpeg4Payload,-1021);
                    }
                    config.videoRelay=config.getIntParam("video_relay",config.videoRelay);
                    config.videoRelayOpenNat=config.getIntParam("video_relay_opennat",config.videoRelayOpenNat);
                    config.videoSuppressLocalRtp=config.getIntParam("video_suppresslocalrtp",config.videoSuppressLocalRtp);
                    config.videoQuality=config.getIntParam("video_quality",config.videoQuality);
                    config.videoExitMethod=config.getIntParam("video_exitmethod",config.videoExitMethod);
                    config.videoExitUrl=config.getStringParam("video_exiturl",config.videoExitUrl).trim();
                    
                    config.videoMuxer=config.getStringParam("video_muxer",config.videoMuxer);

                    config.videoMlibDirPlay=config.getStringParam("video_mlibdirplay",config.videoMlibDirPlay);
                    config.videoMlibDirRec=config.getStringParam("video_mlibdirrec",config.videoMlibDirRec);

                    config.videoSdpFilePath=config.getStringParam("video_sdpfilepath",config.videoSdpFilePath);
                    config.videoSdpFileName=config.getStringParam("video_sdpfilename",config.videoSdpFileName);
                  
                    config.videoVenc=config.getStringParam("video_venc",config.videoVenc);
                    config.videoCaching=config.getIntParam("video_caching",config.videoCaching);
                    config.videoFps=config.getIntParam("video_fps",config.videoFps);
                    config.videoLevel=config.getStringParam("video_level",config.videoLevel);
                    config.videoProfile=config.getStringParam("video_profile",config.videoProfile);
                    config.videoPixelFmt=config.getStringParam("video_pixelfmt",config.videoPixelFmt);
                    config.videoVWidth=config.getIntParam("video_vwidth",config.videoVWidth);
                    config.videoVHeight=config.getIntParam("video_vheight",config.videoVHeight);
                    config.videoWidth=config.getIntParam("video_width",config.videoWidth);
                    config.videoWidth=config.getIntParam("video_fwidth",config.videoWidth);
                    config.videoHeight=config.getIntParam("video_height",config.videoHeight);
                    config.videoHeight=config.getIntParam("video_fheight",config.videoHeight);
                    config.videoBitrate=config.getIntParam("video_bitrate",config.videoBitrate);
                    config.videoJitter=config.getIntParam("video_jitter",config.videoJitter);
                    config.videoRtpRewrite=config.getIntParam("video_rtprewrite",config.videoRtpRewrite);
                    config.videoPayloadRewrite=config.getIntParam("video_payloadrewrite",config.videoPayloadRewrite);
                    config.videoPayloadRewriteRtp=config.getIntParam("video_payloadrewrite_rtp",config.videoPayloadRewriteRtp);
                    config.videoSeparateJvm=config.getIntParam("video_separatejvm",config.videoSeparateJvm);
                    config.videoLiveCache=config.getIntParam("video_livecache",config.videoLiveCache);
                    config.videoNetworkCache=config.getIntParam("video_networkcache",config.videoNetworkCache);
                  
                    config.videoPreview=config.getIntParam("video_preview",config.videoPreview);
                    config.videoPort=config.getIntParam("video_port",config.videoPort);
                    config.videoPlayerPort=config.getIntParam("video_player_port",config.videoPlayerPort);
                    config.videoRecPort=config.getIntParam("video_rec_port",config.videoRecPort);
                    config.videoScreenPort=config.getIntParam("video_screen_port",config.videoScreenPort);
                    config.videoCodecUse=config.getIntParam("video_codec_use",config.videoCodecUse);
                    config.profileLevelId=config.getStringParam("profilelevelid",config.profileLevelId);
                    config.profileLevelId=config.getStringParam("video_profilelevelid",config.profileLevelId);
                    config.videoPacketizationMode=config.getStringParam("video_packetizationmode",config.videoPacketizationMode);
                    config.videoFfConfig=config.getStringParam("video_ffconfig",config.videoFfConfig);
                    config.videoExtraParams=config.getStringParam("video_extraparams",config.videoExtraParams);
                    config.sprop=config.getStringParam("sprop",config.sprop);
                    config.sprop=config.getStringParam("video_sprop",config.sprop);
                    config.videoFfConfig=config.getStringParam("video_ffconfig",config.videoFfConfig);

                    // On videoPlatform 1, a frame rate of 3 or more, or any videoLevel, replaces
                    // the sprop and videoFfConfig just read with "d", so configured values are
                    // lost in those cases. These checks must stay after the reads.
                    if ((config.videoFps>=3) && (config.videoPlatform == 1)) {
                        config.sprop="d";
                        config.videoFfConfig="d";
                    }   
                    if ((config.videoLevel.length()>0) && (config.videoPlatform==1)) {
                        config.sprop="d";
                        config.videoFfConfig="d";
                    }
                    config.videoRecordParams=config.getStringParam("video_recordparams",config.videoRecordParams);

                    config.videoCodecParams=config.getStringParam("video_codecparams",config.videoCodecParams);

                    config.videoIp=config.getStringParam("video_ip",config.videoIp);
                    config.videoPlayerIp=config.getStringParam("video_player_ip",config.videoPlayerIp);
                    config.videoRecIp=config.getStringParam("video_rec_ip",config.videoRecIp);
                    config.videoScreenIp=config.getStringParam("video_screen_ip",config.videoScreenIp);

                    // video: html
                    config.videoHtmlPageName=config.getStringParam("video_htmlpagename",config.videoHtmlPageName);
                    config.videoHtmlPageNameRec=config.getStringParam("video_htmlpagenamerec",config.videoHtmlPageNameRec);
                    config.videoHtmlPageMode=config.getStringParam("video_htmlpagemode",config.videoHtmlPageMode);
                  
                    // video: device
                    config.videoDevice=config.getStringParam("video_webcamname",config.videoDevice);
                    // video_device overrides video_webcamname, and only a non-empty name is
                    // normalized.
                    config.videoDevice=config.getStringParam("video_device",config.videoDevice);
                    if (config.videoDevice.length()>0) config.videoDevice = CallHelper.normalizeDeviceName(config.videoDevice);
                    config.videoMrl=config.getStringParam("video_mrl",config.videoMrl);
                    config.videoParam1=config.getStringParam("video_param1",config.videoParam1);
                    config.videoParam2=config.getStringParam("video_param2",config.videoParam2);
                    config.videoParam3=config.getStringParam("video_param3",config.videoParam3);
                    config.videoParam4=config.getStringParam("video_param4",config.videoParam4);
                    config.videoParam5=config.getStringParam("video_param5",config.videoParam5);
                    config.videoParam6=config.getStringParam("video_param6",config.videoParam6);
                    config.videoParam7=config.getStringParam("video_param7",config.videoParam7);
                    config.videoParam8=config.getStringParam("video_param8",config.videoParam8);
                    config.videoParam9=config.getStringParam("video_param9",config.videoParam9);
                    config.videoAddParam1=config.getStringParam("video_addparam1",config.videoAddParam1);
                    config.videoAddParam2=config.getStringParam("video_addparam2",config.videoAddParam2);
                    config.videoAddParam3=config.getStringParam("video_addparam3",config.videoAddParam3);
                    config.videoPlayerMrl=config.getStringParam("video_player_mrl",config.videoPlayerMrl);
                    config.videoPlayerParam1=config.getStringParam("video_player_param1",config.videoPlayerParam1);
                    config.videoPlayerParam2=config.getStringParam("video_player_param2",config.videoPlayerParam2);
                    config.videoPlayerParam3=config.getStringParam("video_player_param3",config.videoPlayerParam3);
                    config.videoPlayerParam4=config.getStringParam("video_player_param4",config.videoPlayerParam4);
                    config.videoPlayerParam5=config.getStringParam("video_player_param5",config.videoPlayerParam5);
                    config.videoPlayerParam6=config.getStringParam("video_player_param6",config.videoPlayerParam6);
                    config.videoPlayerParam7=config.getStringParam("video_player_param7",config.videoPlayerParam7);
                    config.videoPlayerParam8=config.getStringParam("video_player_param8",config.videoPlayerParam8);
                    config.videoPlayerParam9=config.getStringParam("video_player_param9",config.videoPlayerParam9);
                    config.videoPlayerAddParam1=config.getStringParam("video_player_addparam1",config.videoPlayerAddParam1);
                    config.videoPlayerAddParam2=config.getStringParam("video_player_addparam2",config.videoPlayerAddParam2);
                    config.videoPlayerAddParam3=config.getStringParam("video_player_addparam3",config.videoPlayerAddParam3);
                    config.videoRecMrl=config.getStringParam("video_rec_mrl",config.videoRecMrl);
                    config.videoRecParam1=config.getStringParam("video_rec_param1",config.videoRecParam1);
                    config.videoRecParam2=config.getStringParam("video_rec_param2",config.videoRecParam2);
                    config.videoRecParam3=config.getStringParam("video_rec_param3",config.videoRecParam3);
                    config.videoRecParam4=config.getStringParam("video_rec_param4",config.videoRecParam4);
                    config.videoRecParam5=config.getStringParam("video_rec_param5",config.videoRecParam5);
                    config.videoRecParam6=config.getStringParam("video_rec_param6",config.videoRecParam6);
                    config.videoRecParam7=config.getStringParam("video_rec_param7",config.videoRecParam7);
                    config.videoRecParam8=config.getStringParam("video_rec_param8",config.videoRecParam8);
                    config.videoRecParam9=config.getStringParam("video_rec_param9",config.videoRecParam9);
                    config.videoRecAddParam1=config.getStringParam("video_rec_addparam1",config.videoRecAddParam1);
                    config.videoRecAddParam2=config.getStringParam("video_rec_addparam2",config.videoRecAddParam2);
                    config.videoRecAddParam3=config.getStringParam("video_rec_addparam3",config.videoRecAddParam3);
                    config.videoScreenMrl=config.getStringParam("video_screen_mrl",config.videoScreenMrl);
                    config.videoScreenParam1=config.getStringParam("video_screen_param1",config.videoScreenParam1);
                    config.videoScreenParam2=config.getStringParam("video_screen_param2",config.videoScreenParam2);
                    config.videoScreenParam3=config.getStringParam("video_screen_param3",config.videoScreenParam3);
                    config.videoScreenParam4=config.getStringParam("video_screen_param4",config.videoScreenParam4);
                    config.videoScreenParam5=config.getStringParam("video_screen_param5",config.videoScreenParam5);
                    config.videoScreenParam6=config.getStringParam("video_screen_param6",config.videoScreenParam6);
                    config.videoScreenParam7=config.getStringParam("video_screen_param7",config.videoScreenParam7);
                    config.videoScreenParam8=config.getStringParam("video_screen_param8",config.videoScreenParam8);
                    config.videoScreenParam9=config.getStringParam("video_screen_param9",config.videoScreenParam9);
                    config.videoScreenAddParam1=config.getStringParam("video_screen_addparam1",config.videoScreenAddParam1);
                    config.videoScreenAddParam2=config.getStringParam("video_screen_addparam2",config.videoScreenAddParam2);
                    config.videoScreenAddParam3=config.getStringParam("video_screen_addparam3",config.videoScreenAddParam3);
                }
            }
        } catch (Throwable err) {
        }
        try {
            // This runs even when the video block above failed, so an unsupported platform always
            // ends with video off and both buttons hidden.
            if (!CallHelper.isVideoSupported()) {
                CallHelper.setVideoEnabled(false);
            }
            if (!CallHelper.isVideoEnabled()) {
                phone.jButton30.setEnabled(false);
                phone.jButton30.setVisible(false);
                phone.jButton31.setEnabled(false);
                phone.jButton31.setVisible(false);
            } else {
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);
                // With video enabled, videoSendSdp is raised to at least 1. When neither
                // auto-accept nor auto-send is positive, they become 5 and 1, overriding
                // configured zeros.
                if (config.videoSendSdp<1) config.videoSendSdp=1;
                if ((config.videoAutoAccept<1) && (config.videoAutoSend<1)) {
                    config.videoAutoAccept=5;
                    config.videoAutoSend=1;
                }

            }
        } catch (Throwable err) {
        }

    }
}
