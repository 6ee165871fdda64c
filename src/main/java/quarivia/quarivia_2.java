package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class quarivia_2 extends javax.swing.JApplet {
    public int activeline;
    public void AfterStart(boolean flag) {}
    public boolean afterstartdone;
    public boolean API_Accept(int line, int calltype, int strict, int audiodirection, int videodirection) { return false; }
    public boolean API_Accept(int line) { return false; }
    public boolean API_AcceptStrict(int line) { return false; }
    public boolean API_AddAccount(String uri, String proxy, String username, String sipusername, String displayname, String password, int transport, int registerinterval, int ismain) { return false; }
    public boolean API_AddAccount(String accountParams) { return false; }
    public boolean API_AddAccount(String name, String username, String password, String server, String proxy, String options, int transport, long expires) { return false; }
    public boolean API_AddAccount(String name, String username, String password, String server, String proxy, String options, int transport, long expires, int flags) { return false; }
    public boolean API_AddAccount(String name, String username, String password, String server, String proxy, String options, int transport, long expires, boolean enabled) { return false; }
    public boolean API_AddContact(String params) { return false; }
    public boolean API_AddLog(int level, String text) { return false; }
    public boolean API_AddLog(String entry) { return false; }
    public boolean API_AddToBlacklist(String str) { return false; }
    public boolean API_AddToWhitelist(String str) { return false; }
    public boolean API_AddVideo(int line, int calltype, int direction) { return false; }
    public boolean API_AudioDevice() { return false; }
    public boolean API_Call(int line, String peer, int calltype, int audiodirection, int videodirection, String callparameters) { return false; }
    public boolean API_Call(int line, String destination) { return false; }
    public boolean API_Call(int line, String destination, int callTypeOrFlag) { return false; }
    public boolean API_CallEx(int line, String peer, int calltype, String callparameters) { return false; }
    public boolean API_CallEx(int line, String destination, int flags) { return false; }
    public boolean API_CanShowLicKeyUserInput() { return false; }
    public int API_CanShowLicKeyUserInputEx() { return -1; }
    public boolean API_CapabilityRequest(String server, String username) { return false; }
    public boolean API_CapabilityRequest() { return false; }
    public boolean API_Chat(String peer) { return false; }
    public boolean API_CheckBLF(String userlist) { return false; }
    public void API_CheckConnection() {}
    public boolean API_CheckPresence(String userlist) { return false; }
    public boolean API_CheckVoicemail(int line) { return false; }
    public boolean API_CheckVoicemail() { return false; }
    public boolean API_ClearCredentials() { return false; }
    public boolean API_Conf(String peer) { return false; }
    public boolean API_ConfEx(int line, String peer, boolean add, int confline) { return false; }
    public boolean API_CredentialsChanged(String username, String password) { return false; }
    public boolean API_DelAccount(String uri, boolean unregister) { return false; }
    public boolean API_DelAccount(String account) { return false; }
    public boolean API_DelContact(String name) { return false; }
    public boolean API_DelSettings(int level) { return false; }
    public boolean API_DelSettings() { return false; }
    public boolean API_DisableBLF(String userlist) { return false; }
    public boolean API_Dtmf(int line, String dtmf) { return false; }
    public boolean API_ED137PTT(int line, int ptt, int pttid) { return false; }
    public boolean API_EnterLicKey(String lickey) { return false; }
    public void API_Exit() {}
    public void API_ExitEx() {}
    public boolean API_Forward(int line, String peer) { return false; }
    public String API_GetAccount(String uri, boolean strict) { return ""; }
    public String API_GetAccount(String account) { return ""; }
    public String API_GetAccountForLine(int line, boolean strict, int format) { return ""; }
    public String API_GetAccountForLine(int line) { return ""; }
    public String API_GetAccountForLine(int line, boolean strict) { return ""; }
    public String API_GetAccountForLine(int line, int format) { return ""; }
    public int API_GetAccountRegState(String uri, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) { return -1; }
    public int API_GetAccountRegState(String account, String username, String password, String server) { return -1; }
    public String API_GetAccountRegStateString(String uri, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) { return ""; }
    public String API_GetAccountRegStateString(String account, String username, String password, String server) { return ""; }
    public String API_GetAddress() { return ""; }
    public String API_GetAltWorkdir() { return ""; }
    public String API_GetAudioDevice(int dev) { return ""; }
    public String API_GetAudioDeviceList(int dev) { return ""; }
    public String API_GetBindir() { return ""; }
    public String API_GetBlacklist() { return ""; }
    public int API_GetBuildNumber() { return -1; }
    public String API_GetCallerID(int line) { return ""; }
    public String API_GetCallerID() { return ""; }
    public String API_GetCallerID(int line, int flags) { return ""; }
    public String API_GetConfigHash() { return ""; }
    public String API_GetContact(String name) { return ""; }
    public String API_GetContactName(String name) { return ""; }
    public String API_GetContactPhone(String name) { return ""; }
    public String API_GetContactPresence(String name) { return ""; }
    public String API_GetContactPresenceStr(String name) { return ""; }
    public String API_GetContacts() { return ""; }
    public String API_GetContactSIP(String name) { return ""; }
    public String API_GetContactSpeedDial(String name) { return ""; }
    public int API_GetCurrentConnectedCallCount() { return -1; }
    public String API_GetDeviceID() { return ""; }
    public String API_GetDiscReasonText(String line) { return ""; }
    public int API_GetExeVersion() { return -1; }
    public String API_GetGlobalStatus() { return ""; }
    public String API_GetIncomingDisplay(int line) { return ""; }
    public int API_GetIncomingVideoEndpoint(int line) { return -1; }
    public String API_GetLastCallDetails() { return ""; }
    public String API_GetLastRecFileName() { return ""; }
    public String API_GetLastRecInvite() { return ""; }
    public String API_GetLastRecSIPMessage(String line) { return ""; }
    public String API_GetLastSentInvite() { return ""; }
    public int API_GetLine() { return -1; }
    public String API_GetLineDetails(int line) { return ""; }
    public String API_GetLineParameter(int line, String param) { return ""; }
    public int API_GetLineStatus(int line) { return -1; }
    public String API_GetLineStatusText(int line) { return ""; }
    public String API_GetLogPath() { return ""; }
    public String API_GetMAC() { return ""; }
    public String API_GetMainAccount(boolean strict, int format) { return ""; }
    public String API_GetMainAccount() { return ""; }
    public String API_GetMainAccount(boolean strict) { return ""; }
    public String API_GetMainAccount(int line) { return ""; }
    public byte[] API_GetMedia(int timeout) { return null; }
    public String API_GetMySIPURI(boolean all) { return ""; }
    public SIPNotification API_GetNotification() { return null; }
    public String API_GetParameter(String param) { return ""; }
    public String API_GetPresenceStatus() { return ""; }
    public String API_GetProfileStatusText(String username) { return ""; }
    public String API_GetRegFailReason(boolean extended) { return ""; }
    public String API_GetSDPField(int line, String field) { return ""; }
    public String API_GetSIPHeader(int line, String hdr) { return ""; }
    public String API_GetSIPHeaderInternal(int line, String hdr) { return ""; }
    public String API_GetSIPMessage(int line, int dir, int type) { return ""; }
    public String API_GetStatus(int line, int strict) { return ""; }
    public String API_GetStatus(int lineOrType) { return ""; }
    public SIPNotification.Status API_GetStatusEx(int lineOrType) { return null; }
    public int API_GetStatusId(int lineOrType) { return -1; }
    public String API_GetUDeviceID() { return ""; }
    public String API_GetVersion() { return ""; }
    public String API_GetVideoDevice() { return ""; }
    public String API_GetVideoDeviceList(int async, boolean strict) { return ""; }
    public int API_GetVideoEndpoint(int line) { return -1; }
    public String API_GetVideoRTPAddrForPlayback() { return ""; }
    public int API_GetVolume(int dev, int line) { return -1; }
    public int API_GetVolume(int dev) { return -1; }
    public String API_GetWhitelist() { return ""; }
    public String API_GetWorkdir() { return ""; }
    public String API_GuiStarted() { return ""; }
    public boolean API_HandleCall(int flags) { return false; }
    public boolean API_Hangup(int line, String reasontext) { return false; }
    public boolean API_Hangup() { return false; }
    public boolean API_Hangup(int line) { return false; }
    public boolean API_HasLicenseLimit() { return false; }
    public int API_HiddenLine() { return -1; }
    public boolean API_Hold(int line, boolean hold) { return false; }
    public boolean API_Hold(int line, int direction, int media) { return false; }
    public boolean API_HoldChange(int line) { return false; }
    public String API_HTTPGet(String url) { return ""; }
    public boolean API_HTTPKeepAlive() { return false; }
    public boolean API_HTTPPost(String url, String data) { return false; }
    public String API_HTTPReq(String url, String data) { return ""; }
    public boolean API_HTTPReqAsync(String url, String data) { return false; }
    public boolean API_HTTPReqAsyncFavafone(String url, String data) { return false; }
    public boolean API_Ignore(int line) { return false; }
    public boolean API_Info(int line, String msg) { return false; }
    public int API_IsEncrypted() { return -1; }
    public int API_IsInCall() { return -1; }
    public boolean API_IsIncomingVideo() { return false; }
    public int API_IsMuted(int line) { return -1; }
    public void API_IsNewBrowserConnection() {}
    public int API_IsOnHold(int line) { return -1; }
    public boolean API_IsOnline() { return false; }
    public boolean API_IsRegistered() { return false; }
    public int API_IsRegisteredEx() { return -1; }
    public boolean API_IsSpeaking() { return false; }
    public boolean API_IsTerminated() { return false; }
    public boolean API_JSSendTest(int count) { return false; }
    public String API_LcExpired() { return ""; }
    public String API_ListAccounts(int format, String markmain, boolean withstatus, String separator) { return ""; }
    public String API_ListAccounts() { return ""; }
    public String API_LoadFile(String filename) { return ""; }
    public boolean API_LoadFileRemote(String filename) { return false; }
    public String API_LoadFileRemoteSync(String filename) { return ""; }
    public boolean API_MightStop() { return false; }
    public boolean API_Mute(int line, boolean mute, int direction) { return false; }
    public boolean API_Mute(int line, boolean mute) { return false; }
    public boolean API_MuteEx(int line, boolean mute, int direction) { return false; }
    public boolean API_NATKeepAlive(String server) { return false; }
    public boolean API_NeedRatingRequest() { return false; }
    public boolean API_NewUser(String user) { return false; }
    public String API_NextCallID(String callid) { return ""; }
    public boolean API_NoUnregister() { return false; }
    public boolean API_NumExists() { return false; }
    public SIPNotification API_ParseNotification(String text) { return null; }
    public boolean API_PeerIsMizu(int line) { return false; }
    public boolean API_PlayBuff(boolean pcm, byte[] buf, int len, boolean loop, String name, int sampleRate, int flags) { return false; }
    public boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) { return false; }
    public boolean API_PlayTone(int toneType) { return false; }
    public String API_Poll() { return ""; }
    public String API_Poll(boolean flag) { return ""; }
    public String API_PollSync() { return ""; }
    public String API_PollSync(boolean flag) { return ""; }
    public boolean API_PushContactlist(String userlist) { return false; }
    public boolean API_RecFiles_Clear() { return false; }
    public boolean API_RecFiles_Del() { return false; }
    public boolean API_RecFiles_Upload() { return false; }
    public boolean API_RecFiles_UploadEx(String filelist, String ftp) { return false; }
    public boolean API_Record(int record) { return false; }
    public boolean API_Register(String server, String username, String password, String authname, String displayname) { return false; }
    public boolean API_Register() { return false; }
    public boolean API_Register(String username, String password, String host, String displayName, String moreParams, boolean useTls) { return false; }
    public boolean API_Registered() { return false; }
    public boolean API_RegisterEx(String accounts) { return false; }
    public boolean API_RegisterNoParam() { return false; }
    public boolean API_Reject(int line) { return false; }
    public boolean API_RejectEx(int line, String reasontext) { return false; }
    public void API_RequestStatus() {}
    public boolean API_ReStart() { return false; }
    public boolean API_RTPHeaderExtension(int line, int profile, String extension) { return false; }
    public boolean API_RTPHeaderExtension(int line, int id, int data) { return false; }
    public String API_RTPStat(int line) { return ""; }
    public boolean API_SaveFile(String filename, String content) { return false; }
    public boolean API_SaveFileRaw(String fileName, String content) { return false; }
    public boolean API_SaveFileRemote(String filename, String content) { return false; }
    public boolean API_ScreenShare(String peer) { return false; }
    public boolean API_ScreenShareAccept(String peer) { return false; }
    public boolean API_ScreenShareReject(String peer) { return false; }
    public boolean API_SendChat(int line, String peer, String group, String message, int msgid) { return false; }
    public boolean API_SendChat(String dest, String text) { return false; }
    public boolean API_SendChat(int line, String dest, String text) { return false; }
    public boolean API_SendChat(int line, String dest, String group, String text) { return false; }
    public boolean API_SendChatIsComposing(int line, String peer) { return false; }
    public boolean API_SendSIP(String msg) { return false; }
    public boolean API_SendSIPMessage(int line, String msg, String body, String account, String target) { return false; }
    public boolean API_SendSMS(int line, String peer, String message, int msgid) { return false; }
    public boolean API_SendSMS(int line, String to, String text) { return false; }
    public boolean API_SendSMS(int line, String to, String text, String loginText, int flags) { return false; }
    public boolean API_SendUSSD(int line, String method, String ussd) { return false; }
    public boolean API_SendVideoRTP(int payloadType, byte[] data, int flags) { return false; }
    public boolean API_ServerInit(String address) { return false; }
    public boolean API_ServerIsMizu() { return false; }
    public boolean API_SetAccount(String uri, String proxy, String username, String sipusername, String displayname, String password, int transport, int registerinterval, int ismain) { return false; }
    public boolean API_SetAccount(String accountParams) { return false; }
    public boolean API_SetAccount(String name, String username, String password, String server, String proxy, String options, int transport, long expires) { return false; }
    public boolean API_SetAccount(String name, String username, String password, String server, String proxy, String options, int transport, long expires, int flags) { return false; }
    public boolean API_SetAccount(String name, String username, String password, String server, String proxy, String options, int transport, long expires, boolean enabled) { return false; }
    public void API_SetAChange() {}
    public boolean API_SetAudioDevice(int dev, String devicename, int immediate) { return false; }
    public boolean API_SetAudioDevice(int dev, String deviceName) { return false; }
    public void API_SetBChange() {}
    public boolean API_SetBlacklist(String str) { return false; }
    public boolean API_SetContact(String name, String params) { return false; }
    public boolean API_SetContactName(String name, String param) { return false; }
    public boolean API_SetContactPhone(String name, String param) { return false; }
    public boolean API_SetContacts(String contacts) { return false; }
    public boolean API_SetContactSIP(String name, String param) { return false; }
    public boolean API_SetContactSpeedDial(String name, String param) { return false; }
    public boolean API_SetContactStatus(String name, String value) { return false; }
    public boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) { return false; }
    public boolean API_SetCredentials() { return false; }
    public boolean API_SetCredentials(String username, String password, String host) { return false; }
    public boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) { return false; }
    public boolean API_SetDIDChange(String did1, String did2, String fromcode) { return false; }
    public boolean API_SetLine(int line) { return false; }
    public boolean API_SetLineEx(String line) { return false; }
    public boolean API_SetLineParameter(int line, String param, String value, int permanent) { return false; }
    public boolean API_SetLineParameter(int line, String name, boolean value, int permanent) { return false; }
    public boolean API_SetLineParameter(int line, String name, long value, int permanent) { return false; }
    public boolean API_SetMainAccount(String uri) { return false; }
    public boolean API_SetNotificationListener(SIPNotificationListener listener) { return false; }
    public boolean API_SetParameter(String param, String value) { return false; }
    public boolean API_SetParameter(String name, boolean value) { return false; }
    public boolean API_SetParameter(String name, long value) { return false; }
    public boolean API_SetParameters(String parameters) { return false; }
    public boolean API_SetPresenceStatus(String status) { return false; }
    public boolean API_SetPushNotifications(int mode, String token, String server, String extra, int flags) { return false; }
    public boolean API_SetSDPField(int line, String field, int type) { return false; }
    public boolean API_SetSIPHeader(int line, String hdr) { return false; }
    public boolean API_SetSpeakerMode(boolean enabled) { return false; }
    public boolean API_SetSSID(String ssidval) { return false; }
    public boolean API_SetSSLContext(javax.net.ssl.SSLContext ctx) { return false; }
    public boolean API_SetUUI(int line, String value, int fortarget) { return false; }
    public boolean API_SetVideoDevice(String devicename) { return false; }
    public boolean API_SetVolume(int dev, int volume, int line) { return false; }
    public boolean API_SetVolume(int volumeIn, int volumeOut) { return false; }
    public boolean API_SetVolumeIn(int volume) { return false; }
    public boolean API_SetVolumeOut(int volume) { return false; }
    public boolean API_SetWhitelist(String str) { return false; }
    public void API_SetXChange(int code) {}
    public int API_ShouldReset() { return -1; }
    public boolean API_ShouldResetBeforeCall() { return false; }
    public boolean API_ShowLog() { return false; }
    public boolean API_SoftphoneScreenshare(String peer) { return false; }
    public boolean API_SoftphoneVideoCall(String peer) { return false; }
    public boolean API_Start() { return false; }
    public boolean API_Start2() { return false; }
    public boolean API_StartRing(int line) { return false; }
    public boolean API_StartStack() { return false; }
    public void API_Stop(int fast) {}
    public boolean API_StopRing(int line) { return false; }
    public boolean API_StopVideo(int line, int direction) { return false; }
    public boolean API_StreamSoundBuff(int start, int line, byte[] buff, int len) { return false; }
    public boolean API_StreamSoundBuff(int direction, int line, byte[] buf, int len, boolean pcm, int sampleRate) { return false; }
    public boolean API_StreamSoundStream(int start, int line, java.io.InputStream in) { return false; }
    public boolean API_Test() { return false; }
    public String API_TestEcho(String echo) { return ""; }
    public String API_TestEncoded() { return ""; }
    public boolean API_TestEx() { return false; }
    public void API_TestPrint() {}
    public String API_TestService() { return ""; }
    public boolean API_Transfer(int line, String peer, int calltype) { return false; }
    public boolean API_Transfer() { return false; }
    public boolean API_Transfer(int otherLine) { return false; }
    public boolean API_Transfer(int line, String target) { return false; }
    public boolean API_TransferDialog() { return false; }
    public boolean API_Unregister(int waitfor) { return false; }
    public boolean API_Unregister(String account, String unused, int waitfor, int stopallsessions, int delaccount) { return false; }
    public boolean API_Unsubscribe() { return false; }
    public String API_VAD(int line) { return ""; }
    public String API_VAD() { return ""; }
    public boolean API_VideoAccept(int accept, int direction, boolean remember) { return false; }
    public boolean API_VideoDisplayAccept() { return false; }
    public String API_VideoGetCodec() { return ""; }
    public String API_VideoGetCointainer() { return ""; }
    public int API_VideoGetPayload() { return -1; }
    public boolean API_VideoPreview(int line, int type) { return false; }
    public boolean API_VoiceRecord(int startstop, int now, String filename, int line) { return false; }
    public boolean API_VoiceRecord() { return false; }
    public boolean API_VoiceRecord(String fileName) { return false; }
    public boolean API_VoiceRecord(int startStopOrLine) { return false; }
    public boolean API_WaitFor() { return false; }
    public boolean API_WaitFor(int millis) { return false; }
    public long asynccfgsave;
    public volatile int asyncneedproxyauthui = 0;
    public Endpoint asyncrec_call;
    public boolean asyncrec_statuschanged;
    public boolean auto_call;
    public boolean auto_natkeepalive;
    public int[] blinkiglines;
    public java.awt.Button button1;
    public java.awt.Button button2;
    public java.awt.Button button3;
    public java.awt.Button button4;
    public java.awt.Button button5;
    public int CallIDToLine(String callid) { return -1; }
    public String cfgproxyaddress = "";
    public void checkdisplayname() {}
    public void CleanCredentials() {}
    public String color_background = "";
    public String color_buton_background = "";
    public String color_buton_foreground = "";
    public String color_edit_background = "";
    public String color_edit_foreground = "";
    public String color_label_background = "";
    public String color_label_foreground = "";
    public String color_other_foreground = "";
    public static String commandline = "";
    public PhoneCore common;
    public java.util.Locale deflocale = null;
    public java.awt.Color deftextcolor;
    public Object engineState;
    public javax.swing.JTextField field_authusername;
    public javax.swing.JTextField field_callto;
    public javax.swing.JTextField field_displayname;
    public javax.swing.JPasswordField field_password;
    public javax.swing.JTextField field_server;
    public javax.swing.JTextField field_username;
    public Endpoint findEndpoint(int line, boolean create) { return null; }
    public int generatedhkeys;
    public Endpoint getActiveEndpoint() { return null; }
    public java.net.URL getDocumentBase() { return null; }
    public String GetFieldAuthusername() { return ""; }
    public String GetFieldCallto() { return ""; }
    public String GetFieldDisplayname() { return ""; }
    public String GetFieldPwd() { return ""; }
    public String GetFieldServer() { return ""; }
    public String GetFieldUsername() { return ""; }
    public int getParameter(String key, int def) { return -1; }
    public String getParameter(String name) { return ""; }
    public boolean hascalltosetting;
    public void InitJSObj() {}
    public int inittimerdone;
    public boolean iscompact;
    public boolean isStandalone;
    public javax.swing.JButton jButton13;
    public javax.swing.JButton jButton14;
    public javax.swing.JButton jButton15;
    public javax.swing.JButton jButton16;
    public javax.swing.JButton jButton17;
    public javax.swing.JButton jButton18;
    public javax.swing.JButton jButton19;
    public javax.swing.JButton jButton20;
    public javax.swing.JButton jButton21;
    public javax.swing.JButton jButton22;
    public javax.swing.JButton jButton23;
    public javax.swing.JButton jButton24;
    public javax.swing.JButton jButton25;
    public javax.swing.JButton jButton26;
    public javax.swing.JButton jButton27;
    public javax.swing.JButton jButton28;
    public javax.swing.JButton jButton29;
    public javax.swing.JButton jButton30;
    public javax.swing.JButton jButton31;
    public javax.swing.JCheckBox jCheckBox1;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel1xx;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JLabel jLabel3;
    public javax.swing.JLabel jLabel4;
    public javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JSlider jSlider1;
    public javax.swing.JSlider jSlider2;
    public javax.swing.JSlider jSlider3;
    public javax.swing.JSlider jSlider4;
    public javax.swing.JTextArea jTextArea1;
    public java.awt.Label label1;
    public java.awt.Label label2;
    public java.awt.Label label3;
    public java.awt.Label label4;
    public java.awt.Label label5;
    public java.awt.Label label7;
    public String LineToCallID(int line) { return ""; }
    public void LoadSettings() {}
    public void LoadVolumeSettings(boolean recorder) {}
    public void LogEnvironment() {}
    public LogFrame logframe;
    public MainThread mainthread = null;
    public javax.swing.Timer maintimer;
    public int modulestatus;
    public String oldstatustext = "";
    public String origproxyaddress = "";
    public void parseDOCParams(String query) {}
    public void PlayRingToneInner(boolean start, int line, boolean outgoingCall) {}
    public int previousline = -1;
    public int ProcessCfgvideo(int mode) { return -1; }
    public String proxyaddr = "";
    public int proxyport;
    public void PutToDebugLog(int level, String msg) {}
    public quarivia_2() { }
    public void QuariviaTick() {}
    public int runtimerdone;
    public void SaveAllSettings() {}
    public void schedule(long delayMs, String reason) {}
    public void schedule(int what, Object arg, int line, String s, String reason) {}
    public String serveraddr = "";
    public String serverdomainandport = "";
    public int serverport;
    public void SetCodec(String codecs) {}
    public void SetFieldAuthusername(String u) {}
    public void SetFieldCallto(String to, boolean flag) {}
    public void SetFieldDisplayname(String n) {}
    public void SetFieldPwd(String pwd) {}
    public void SetFieldServer(String srv, boolean flag, int reason) {}
    public void SetFieldUsername(String u) {}
    public void SetModuleStatus(int status, int reason) {}
    public void SetPrefCodec(String codec) {}
    public void SetPrefVCodec(String codec) {}
    public void SetStatusText(String text) {}
    public void SetVCodec(String codecs) {}
    public int sipstackstartfrom;
    public void StartAll(int reason) {}
    public static int stopfromapi;
    public void ThreadRun() {}
    public void TranslateGUI() {}
    public boolean usestatuscolors = true;
    public String usr_proxydomainandport = "";
    public ApiServer wpapi;
    public boolean wpthreadrunning;
    public boolean wrongserveraddress = false;
    public javax.swing.JButton jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12;
    public void jbInit() throws Exception { }
}
