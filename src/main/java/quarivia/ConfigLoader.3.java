package quarivia;

/**
 * Copies named startup parameters into PhoneCore statics and config fields, then adjusts widgets
 * on phone to match. Both fields start null and are dereferenced without checks, so both must be
 * set before loadParameters runs. Across the method, a chain of reads where each call passes the
 * previous value as default means the last key present in the chain wins.
 */
public class ConfigLoader 
{
    quarivia_2 phone = null;
    PhoneCore config = null;
    
    /**
     * Reads the configuration parameters into the phone core and adjusts the GUI to them.
     */
      private void  loadParameters()
    {
    ///////////////////////////////////////////////////////////////////////////////
    if(config.logLevel>4)
    {
        // A log level above 4 raises debugFeatures to at least 1 and swaps the label for the debug
        // button. A higher debugFeatures value is kept.
        if(config.debugFeatures<1)config.debugFeatures=1;
        phone.jButton29.setEnabled(true);
        phone.jButton29.setVisible(true);
        phone.label7.setVisible(false);
    }
    // Each section has its own try, so a failure here only loses the label setup and the later
    // sections still run. This catch swallows the error silently.
    try
    {
        // There are no braces, so the else pairs with the length test. The label is hidden only
        // when labelTextMode is below 3 and the text is empty. With mode 3 or above the label is
        // left as it is.
        if(PhoneCore.labelTextMode<3)
        if(PhoneCore.labelText.length()>0)
        {
            phone.label7.setText(config.formatLabel(PhoneCore.labelText));
        }
        else phone.label7.setVisible(false);
        
    }
    catch(java.lang.Throwable t){}             
    ///////////////////////////////////////////////////////////////////////////////
    try
    {
        // Boolean.valueOf is true only for "true" in any letter case. Any other value, including
        // "1" or "yes", turns compact mode off.
        if(config!=null && config.compactDefault)phone.iscompact = Boolean.valueOf( config.getParam("compact", "true"));
        else phone.iscompact = Boolean.valueOf( config.getParam("compact", "false"));

        // Auto call follows compact mode, except in SDK mode where it is always off.
        phone.auto_call = phone.iscompact;
        if(PhoneCore.sdkMode)phone.auto_call = false;
    }
    catch(Throwable e2)
    {
               
    }
    ///////////////////////////////////////////////////////////////////////////////
    try
    {
        // Falls back to preconfigServerAddress as it stands at this point. The
        // preconfig_serveraddress parameter is read further down, so it does not affect this
        // value.
        PhoneCore.serverAddress = config.getParam("serveraddress", PhoneCore.preconfigServerAddress).trim();
        PhoneCore.serverAddress = config.normalizeServerAddress(PhoneCore.serverAddress);
        
        config.displaySipUsername = config.getBoolParam("displaysipusername", config.displaySipUsername);
        config.displayDisplayName = config.getBoolParam("displaydisplayname", config.displayDisplayName);
        
        // The flag and the key string are both read before the key is parsed. That way
        // parseEncryptKey sees the parameter override and not the old key.
        config.fastEncrypt = config.getBoolParam("fastencrypt", config.fastEncrypt);
        PhoneCore.fastEncryptKey = config.getParam("fastencryptkey", PhoneCore.fastEncryptKey);
        config.fastEncryptKeyBytes = PhoneCore.parseEncryptKey(PhoneCore.fastEncryptKey);
        
            // Hides both the label and the input of a field, so the form never shows a caption
            // without its field.
            if(!config.displaySipUsername)
            {
                phone.jLabel1.setVisible(false);
                phone.field_authusername.setVisible(false);
            }
            if(!config.displayDisplayName)
            {
                phone.jLabel4.setVisible(false);
                phone.field_displayname.setVisible(false);
            }
    }
    catch(Throwable ex)
    {
        // A failure anywhere in this block also skips the widget hiding that comes after the
        // failing line.
        config.logException(3, "cannot load displayauthname", ex);
    }
    ///////////////////////////////////////////////////////////////////////////////
    try
    {       
        PhoneCore.debugMode = config.getBoolParam("debug", PhoneCore.debugMode);
        config.allowHttpUserInteraction = config.getBoolParam("allowhttpuserinteraction", config.allowHttpUserInteraction);
    }
    catch(Throwable e)
    {
   
    }
    ///////////////////////////////////////////////////////////////////////////////
    try
    {       
        // Registration mode is decided in two passes. The first is a boolean parse, then exact
        // strings. Anything that matches neither "false"/"0" nor "true"/"2", including a missing
        // key, falls to automatic detection from the credentials.
        PhoneCore.startSipStack = config.getIntParam("startsipstack", PhoneCore.startSipStack);
        
        // An empty default makes a missing key land in the automatic branch.
        String usereg = config.getParam("register","");
       
        // The first pass gives at least mode 1 when the value parses as true, and otherwise resets
        // to 0. The automatic branch below may raise it again.
        if(PhoneCore.parseBool(usereg, false))
        {
            if(config.registerMode<1)config.registerMode=1;
        }
        else config.registerMode=0;
        
        // String.equals is case-sensitive. "TRUE" or "False" skip these two branches and go to the
        // automatic branch, even if parseBool accepted them above.
        if(usereg.equals("false") || usereg.equals("0"))
        {
            config.registerMode=0;
            config.mustConnect=false;
        }
        else if(usereg.equals("true") || usereg.equals("2"))
        {
            // Only "2" also sets mustConnect. "true" keeps the current mustConnect value.
            if(config.registerMode<1)config.registerMode=1;
            if(usereg.equals("2"))config.mustConnect=true;
        }
        else//AUTO
        {
        // The automatic state is reset only on this path. Explicit true/false values leave it
        // unchanged.
        config.autoRegisterState = 0;
        // Username lookup order: GUI username field, GUI auth username field, then the parameters
        // in the order below. The first non-empty value wins. Each read passes the still-empty usn
        // as default, so a missing key keeps it empty.
        String usn = phone.GetFieldUsername();
        if(usn.length()<1)usn = phone.GetFieldAuthusername();
        if(usn.length()<1)usn = config.decodeValue(config.getParam("username",usn));
        // This key is trimmed before decoding. It is tried only after "username".
        if(usn.length()<1)usn = config.decodeValue(config.getParam("t47r41",usn).trim());
        if(usn.length()<1)
        {
                usn = config.decodeValue(config.getParam("sipusername",usn));
                if(usn.length()<1)usn = config.decodeValue(config.getParam("authusername",usn));
                if(usn.length()<1)usn = config.decodeValue(config.getParam("sipuser",usn));
                // "user" and "usr" are taken as given, without decodeValue. The neighbouring keys
                // are decoded.
                if(usn.length()<1)usn = config.getParam("user",usn);
                if(usn.length()<1)usn = config.getParam("usr",usn);
                if(usn.length()<1)usn = config.decodeValue(config.getParam("callerid",usn));
        }
        
        // Reset to -1 on every automatic pass, before the credentials below are examined.
        config.credentialIndex = -1;
        
        // The stored config.password is the default, so a saved password counts before the
        // alternative keys are tried.
        String pwd = config.decodeValue(config.getParam("password",config.password));
        if(pwd.length()<1)
        {
            pwd = config.decodeValue(config.getParam("sippassword",pwd).trim());
            if(pwd.length()<1)pwd = config.getParam("pwd",pwd).trim();
        }
        if(pwd.length()<1)pwd = config.decodeValue(config.getParam("f83bgg63sp",pwd).trim());
        // "md5" is the last fallback and is used raw, without trimming or decoding.
        if(pwd.length()<1)pwd = config.getParam("md5",pwd);
        
        // The empty "else;" closes the inner if so the next else pairs with the sdkMode test.
        // Removing it would attach that else to the registerMode test. In SDK mode, modes below 2
        // become 0 and mode 2 or above is kept.
        if(PhoneCore.sdkMode)
        if(config.registerMode<2)config.registerMode=0;
        else;
        else
        {
        // Auth-hash path: a non-empty username and hash, where neither is a placeholder, give at
        // least mode 1. "USERNAME" is compared case-sensitively and "MD5AUTH" case-insensitively.
        // If neither path below applies, modes below 2 drop to 0, so a mode of 2 or above is never
        // lowered here.
        if(usn!=null && config.authHash!=null && usn.length()>0 && config.authHash.length()>0 && !usn.equals("USERNAME") && !config.authHash.equalsIgnoreCase("MD5AUTH"))
        {
            if(config.registerMode<1)config.registerMode=1;
        }
        else if(usn!=null && pwd!=null && usn.length()>0 && pwd.length()>0 && 
                (!usn.equals("USERNAME") || !pwd.equals("PASSWORD")))
        {
            // Password path: both values are non-empty and they are not both placeholders.
            // "USERNAME" with "secret" passes. "USERNAME" with "PASSWORD" does not.
            if(config.registerMode<1)config.registerMode=1;
        }
        else if(config.registerMode<2)config.registerMode=0;
        }
        }
        
        // Read here so that a failure in the registration logic above also leaves natkeepalive
        // unread.
        phone.auto_natkeepalive = Boolean.valueOf(config.getParam("natkeepalive", "false"));
    }
    catch(Throwable e)
    {
   
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    try
    {       
        config.wpApiCache = config.getIntParam("wpapicahche",config.wpApiCache);
        config.wpApiConnectAddress = config.getParam("wpapiconnecttoaddress",config.wpApiConnectAddress).trim();
        config.wpApiListenIp = config.getParam("wpapilistenip",config.wpApiListenIp);
        config.wpApiListenPort = config.getIntParam("wpapilistenport",config.wpApiListenPort);
        config.wpApiListenPortTls = config.getIntParam("wpapilistenporttls",config.wpApiListenPortTls);      
        PhoneCore.wpApiForceTls = config.getIntParam("wpapiforcetls",PhoneCore.wpApiForceTls);
        config.wpApiUdpListenPort = config.getIntParam("wpapiudplistenport",config.wpApiUdpListenPort);
        config.maxLogSize = config.getLongParam("maxlogsize",config.maxLogSize);
        PhoneCore.waveHeaderLen = config.getIntParam("waveheaderlen",PhoneCore.waveHeaderLen);
        config.wpApiConnectPort = config.getIntParam("wpapiconnectport",config.wpApiConnectPort);   
        
        config.canUseUdpNotifications = config.getIntParam("canuseudpnotifications",config.canUseUdpNotifications);
        config.techPrefix = config.getParam("techprefix",config.techPrefix).trim();
        
        // Precedence goes from the built-in default, to "filters", to "numpxrewrite", to
        // "numrewriterules". The last key present replaces the rest.
        config.numRewriteRules = config.defaultNumRewriteRules();
        config.numRewriteRules = config.getParam("filters", config.numRewriteRules).trim();
        config.numRewriteRules = config.getParam("numpxrewrite", config.numRewriteRules).trim();
        config.numRewriteRules = config.getParam("numrewriterules", config.numRewriteRules).trim();
        config.numRewriteRulesAdv = config.getParam("numrewriterulesadv", config.numRewriteRulesAdv).trim();
        // Logged only at level 5 or above, and only when at least one rule list is non-empty.
        if(config.logLevel>=5 && (config.numRewriteRules.length()>0 || config.numRewriteRulesAdv.length()>0))
        {
            phone.PutToDebugLog(5, "EVENT, number rewrite rules: "+config.numRewriteRules+" / "+config.numRewriteRulesAdv);
        }
        
        config.blacklist = config.getParam("blacklist",config.blacklist).trim();
        config.whitelist = config.getParam("whitelist",config.whitelist).trim();
        config.blockMode = config.getIntParam("blockmode",config.blockMode);
        
        config.mediaEncExt = config.getParam("mediaenchext", config.mediaEncExt).trim();
        
        PhoneCore.brandId = config.getIntParam("brandid",PhoneCore.brandId);
                 
        // Runs after brandid is loaded. Any field it sets that is read again below is overridden
        // by the parameter.
        config.applyBrandSettings();
        
        // An enablePresence of 3 or above cannot be changed by the parameter. Lower values can.
        if(PhoneCore.enablePresence<3)
        PhoneCore.enablePresence = config.getIntParam("enablepresence",PhoneCore.enablePresence);
        
        // -1 is mapped to 1 here.
        if(PhoneCore.enablePresence==-1)PhoneCore.enablePresence=1;
        
        PhoneCore.enablePresenceSip = config.getIntParam("enablepresencesip",PhoneCore.enablePresenceSip);
        // The per-account key is built from keySuffix of a stored value and read only when
        // presence is enabled. When present it overrides the general enablepresencesip value read
        // just above.
        if(PhoneCore.enablePresence==1 || PhoneCore.enablePresence==-1)
            PhoneCore.enablePresenceSip = config.getIntParam("enablepresencesip_"+config.keySuffix(config.getStoredValue(75149)),PhoneCore.enablePresenceSip);
        
        // As with presence, an enableBlf of 3 or above is fixed against the parameter.
        if(PhoneCore.enableBlf<3)
        PhoneCore.enableBlf = config.getIntParam("enableblf",PhoneCore.enableBlf);
        
        String sysun = config.getParam("systemusername", "").trim();
        // Saved only when the value is non-empty, differs from the current one and is not the
        // "USERNAME" placeholder. An unchanged value is not written again on each start.
        if(sysun.length()>0 && !PhoneCore.systemUsername.equals(sysun) && !sysun.equals("USERNAME"))
        {
            PhoneCore.systemUsername = sysun;
            config.saveParam("systemusername", PhoneCore.systemUsername);
        }

        config.jTime = config.getParam("jtime",config.jTime);
        // jhour and jmin default to -1 on every load, not to their previous values. An absent key
        // therefore clears them, and scheduling runs only when jmin is 0 or more.
        config.jHour = config.getIntParam("jhour",-1);
        config.jMin = config.getIntParam("jmin",-1);
        if(config.jMin>=0)config.scheduleJTime();
        
        
        PhoneCore.fcmTest = config.getIntParam("fcmtest",PhoneCore.fcmTest);
        // The push test mode fills in defaults only. The explicit packagename, fcmclientid and
        // fcmgateway reads below still override them.
        if(PhoneCore.fcmTest>0)       
        {
            // pushNotifications becomes 3 when it was 0, or always when fcmtest is 2 or more.
            if(PhoneCore.pushNotifications==0 || PhoneCore.fcmTest>1)PhoneCore.pushNotifications=3;
            if(PhoneCore.fcmClientId.length()<1)PhoneCore.fcmClientId = "h9h9h9h9h9h9h9";
            if(PhoneCore.fcmGateway.length()<1)PhoneCore.fcmGateway = "fcm.pushgateway.example:35060";
        }
        // Read after the test defaults above, so a configured value replaces them.
        PhoneCore.packageName = config.getParam("packagename",PhoneCore.packageName).trim();
        PhoneCore.fcmClientId = config.getParam("fcmclientid",PhoneCore.fcmClientId).trim();
        PhoneCore.fcmGateway = config.getParam("fcmgateway",PhoneCore.fcmGateway).trim();
        
        // -99 marks "not loaded yet". Once a value is taken it is not reloaded from parameters.
        if(PhoneCore.lastHasFcm==-99)PhoneCore.lastHasFcm = config.getIntParam("lasthasfcm", PhoneCore.lastHasFcm);

        // Applied only when the setting is forced or has not been loaded yet. The 7 is passed as
        // is.
        if(config.pushSettingForced || !config.pushSettingLoaded)config.setPushNotifications(config.getIntParam("pushnotifications",PhoneCore.pushNotifications), 7);
            
        PhoneCore.brandName = config.getParam("brandnamestr", PhoneCore.brandName).trim();
        // "brandname" is read second, so it wins over "brandnamestr".
        PhoneCore.brandName = config.getParam("brandname", PhoneCore.brandName).trim();
                
        PhoneCore.tunnelServerAddress = config.getParam("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
        
        // Read after serveraddress was resolved above, so this value only affects later uses of
        // preconfigServerAddress.
        PhoneCore.preconfigServerAddress = config.getParam("preconfig_serveraddress", PhoneCore.preconfigServerAddress).trim();
        
        config.opusExt = config.getParam("opusext", config.opusExt).trim();
        
        config.dropDuplicatePackets = config.getIntParam("dropduplicatepackets", config.dropDuplicatePackets);
        
        if(config.getParam("lastpresence", config.lastPresence).length()>0)
        if(config.lastPresence.equalsIgnoreCase("invisible"))config.invisibleSince = PhoneCore.getTime();
        else config.invisibleSince = 0;
        
        config.proxyUsername = config.getParam("proxyusername", config.proxyUsername).trim();
        config.proxyPassword = config.getParam("proxypassword", config.proxyPassword).trim();
        config.remoteProxyUsername = config.getParam("remoteproxyusername", config.remoteProxyUsername).trim();
        config.remoteProxyPassword = config.getParam("remoteproxypassword", config.remoteProxyPassword).trim();
        
        config.acceptText = config.getParam("accepttext", config.acceptText).trim();
        config.rejectText = config.getParam("rejecttext", config.rejectText).trim();
        
        config.getSockLocalIp = config.getIntParam("getsocklocalip",config.getSockLocalIp);
                
        // Each payload block runs only when its key is present. It registers the new payload
        // number under a fixed per-codec second argument. Keep each field paired with its own
        // argument when editing.
        if(config.getParam("g7221payload","").length()>0)
        {
        config.g7221Payload = config.getIntParam("g7221payload", config.g7221Payload);
        config.setPayloadType(config.g7221Payload, -1014);
        }
        
        if(config.getParam("g7221uwbpayload","").length()>0)
        {
        config.g7221UwbPayload = config.getIntParam("g7221uwbpayload", config.g7221UwbPayload);
        config.setPayloadType(config.g7221UwbPayload, -1015);
        }
        
        if(config.getParam("ilbcpayload","").length()>0)
        {
        config.ilbcPayload = config.getIntParam("ilbcpayload", config.ilbcPayload);
        config.setPayloadType(config.ilbcPayload, -108);
        }
        
        if(config.getParam("speexpayload","").length()>0)
        {
        config.speexPayload = config.getIntParam("speexpayload", config.speexPayload);
        config.setPayloadType(config.speexPayload, -103);
        }
        
        if(config.getParam("speexwbpayload","").length()>0)
        {
        config.speexWbPayload = config.getIntParam("speexwbpayload", config.speexWbPayload);
        config.setPayloadType(config.speexWbPayload, -104);
        }
        
        if(config.getParam("speexuwbpayload","").length()>0)
        {
        config.speexUwbPayload = config.getIntParam("speexuwbpayload", config.speexUwbPayload);
        config.setPayloadType(config.speexUwbPayload, -105);
        }
        
        if(config.getParam("opuspayload","").length()>0)
        {
        config.opusPayload = config.getIntParam("opuspayload", config.opusPayload);
        config.setPayloadType(config.opusPayload, -109);
        }
        
        if(config.getParam("opuswbpayload","").length()>0)
        {
        config.opusWbPayload = config.getIntParam("opuswbpayload", config.opusWbPayload);
        config.setPayloadType(config.opusWbPayload, -1011);
        }
        
        if(config.getParam("opusuwbpayload","").length()>0)
        {
        config.opusUwbPayload = config.getIntParam("opusuwbpayload", config.opusUwbPayload);
        config.setPayloadType(config.opusUwbPayload, -1013);
        }
        
        if(config.getParam("opusswbpayload","").length()>0)
        {
        config.opusSwbPayload = config.getIntParam("opusswbpayload", config.opusSwbPayload);
        config.setPayloadType(config.opusSwbPayload, -1012);
        }
        
        // Overrides the four Opus payload fields after the per-variant blocks above. Only the
        // fields change: setPayloadType is not called again for this value here.
        int op = config.getIntParam("opusallpayload",0);
        if(op>0)
        {
            config.opusPayload = op;
            config.opusWbPayload = op;
            config.opusUwbPayload = op;
            config.opusSwbPayload = op;
        }
        
        config.opusChannels = config.getIntParam("opuschannels", config.opusChannels);
        config.g7221Bitrate = config.getIntParam("g7221bitrate", config.g7221Bitrate);
        config.g7221UwbBitrate = config.getIntParam("g7221uwbbitrate", config.g7221UwbBitrate);
                        
        PhoneCore.userAgent = config.getParam("useragent",PhoneCore.userAgent).trim();
        // Must follow the useragent read so the rebuilt agent string uses it.
        PhoneCore.updateUserAgent();
        
        if(config.getParam("licensecontact","").length()>0)
        {
        config.licenseContact = config.getParam("licensecontact",config.licenseContact).trim();
        // Rebuilt only when licensecontact is given. For example, header "H", type "T", details
        // "D" and contact "C" give "H,T D. C".
        config.licenseText = config.licenseHeader+","+PhoneCore.licenseType+" "+config.licenseDetails+". "+config.licenseContact;
        }                
        
        PhoneCore.sdpSessionName = config.getParam("sdpsessionname",PhoneCore.sdpSessionName).trim();
        
        config.rDeviceId = config.getParam("rdeviceid", config.rDeviceId).trim();
        
        config.supportList = config.getParam("supportlist", config.supportList).trim();
        
        config.requireList = config.getParam("requirelist", config.requireList).trim();
        
        config.deviceAddress = config.getParam("deviceaddress", config.deviceAddress).trim();
        
        config.email = config.getParam("email", config.email).trim();
                
        PhoneCore.sipProto = config.getParam("sipproto", PhoneCore.sipProto).trim();
        
        // A non-empty protocol always ends with ':'. "sips" becomes "sips:", "sip:" stays
        // unchanged, and an empty value is left empty.
        if(PhoneCore.sipProto.length()>0)
        if(PhoneCore.sipProto.charAt(PhoneCore.sipProto.length()-1)!=':')PhoneCore.sipProto=PhoneCore.sipProto+":";// add ':' at end
                
        // applyIms3gpp runs only when one of the two spellings is present. Otherwise the current
        // ims3gpp is not re-applied.
        if(config.getParam("ims3gpp","").length()>0 || config.getParam("ims3gp","").length()>0)
        {
            PhoneCore.ims3gpp = config.getIntParam("ims3gp",PhoneCore.ims3gpp);
            // "ims3gpp" is read second, so it wins over "ims3gp".
            PhoneCore.ims3gpp = config.getIntParam("ims3gpp",PhoneCore.ims3gpp);
            config.applyIms3gpp();
        }
        PhoneCore.ims3gppMinPhoneLen = config.getIntParam("ims3gpp_minphonelen", PhoneCore.ims3gppMinPhoneLen);
        PhoneCore.ims3gppPhoneNum = config.getIntParam("ims3gpp_phonenum", PhoneCore.ims3gppPhoneNum);
        PhoneCore.ims3gppAuthUname = config.getIntParam("ims3gpp_authuname", PhoneCore.ims3gppAuthUname);
        PhoneCore.ims3gppSms = config.getIntParam("ims3gpp_sms", PhoneCore.ims3gppSms);
        PhoneCore.ims3gppSmsMultipart = config.getIntParam("ims3gpp_sms_multipart", PhoneCore.ims3gppSmsMultipart);
        PhoneCore.ims3gppSmsc = config.getParam("ims3gpp_smsc", PhoneCore.ims3gppSmsc);
        PhoneCore.ims3gppUssd = config.getIntParam("ims3gpp_ussd", PhoneCore.ims3gppUssd);
        
        // With SMS enabled, unset negative values become 0. This happens before their own
        // parameters are read, so an explicit sendchatiscomposing or offlinechat still wins.
        if(PhoneCore.ims3gppSms>0 && PhoneCore.sendChatIsComposing<0)PhoneCore.sendChatIsComposing = 0;
        if(PhoneCore.ims3gppSms>0 && PhoneCore.offlineChat<0)PhoneCore.offlineChat = 0;
        PhoneCore.sendChatIsComposing = config.getIntParam("sendchatiscomposing", PhoneCore.sendChatIsComposing);
        
        PhoneCore.enable3pcc = config.getIntParam("3pcc", PhoneCore.enable3pcc);
        PhoneCore.enable3pcc = config.getIntParam("enable_3pcc", PhoneCore.enable3pcc);
        // A 3pcc level above 1 is clamped to 1 below feature level 40.
        if(PhoneCore.enable3pcc > 1)
        if(PhoneCore.featureLevel<40)
        {
            PhoneCore.enable3pcc = 1;            
            // The warning appears only when the "3pcc" key itself was given. "enable_3pcc" alone
            // is clamped silently.
            if(config.getParam("3pcc","").length()>0)config.showWarning("WARNING, 3PCC "+config.upgradeNotice);            
        }

        config.tlsVersion = config.getParam("tlsversion", config.tlsVersion).trim();
                        
        // iTransport keeps the raw parsed result, which may be negative. The fallbacks below only
        // affect transport, which always ends at 0 or more.
        int itran = config.parseTransport(config.getParam("transport",""), config.getIntParam("itransport",config.iTransport), true); 
        config.iTransport = itran;        
        // Fallback order: defaultTransport, then the previous transport, then 0.
        if(itran<0)itran = config.defaultTransport;        
        if(itran<0)itran = config.transport;        
        if(itran<0)itran = 0;
        config.transport = itran;        
        PhoneCore.isServer = config.getIntParam("isserver",PhoneCore.isServer);
        
        // Must follow the isserver read.
        config.updateServerMode();
        
        config.localDomain = config.getParam("localdomain", config.localDomain);
        config.registrar = config.getIntParam("registrar", config.registrar);
        config.signalingPort = config.getIntParam("signalingport", config.signalingPort);
        config.listenOnUdp = config.getIntParam("listenonudp", config.listenOnUdp);
        config.listenOnTcp = config.getIntParam("listenontcp", config.listenOnTcp);
        config.listenOnTls = config.getIntParam("listenontls", config.listenOnTls);
        config.listenOnTest = config.getIntParam("listenontest", config.listenOnTest);
        config.mediaEncryption = config.getIntParam("mediaenc", config.mediaEncryption);
        config.mediaEncryption = config.getIntParam("mediaencryption", config.mediaEncryption);
        // Snapshot taken after both spellings, with "mediaencryption" winning over "mediaenc".
        config.initialMediaEncryption = config.mediaEncryption;
        config.strictSrtp = config.getIntParam("strictsrtp", config.strictSrtp);   
        config.permissiveSrtpDecode = config.getIntParam("permissivesrtpdecode", config.permissiveSrtpDecode); 
        config.srtpSuite = config.getParam("srtp_suite", config.srtpSuite);
        config.multipleSigStreams = config.getIntParam("multiplesigstreams", config.multipleSigStreams);
        
        config.autoTransportUdpPacketLoss1 = config.getIntParam("autotransport_udppacketloss1", config.autoTransportUdpPacketLoss1);
        config.autoTransportUdpPacketLoss2 = config.getIntParam("autotransport_udppacketloss2", config.autoTransportUdpPacketLoss2);
        
        config.translateMode = config.getIntParam("translatemode",config.translateMode);
        config.udpReadTimeout = config.getIntParam("udpreadtimeout",config.udpReadTimeout);
        config.tcpConnectTimeout = config.getIntParam("tcpconnecttimeout",config.tcpConnectTimeout);

        PhoneCore.showServerInput = config.getIntParam("showserverinput",PhoneCore.showServerInput);
        PhoneCore.autoProvisioning = config.getIntParam("autoprovisioning", PhoneCore.autoProvisioning);
        
        // A value of 1 never survives. It becomes 0 when a fixed server address exists, and 2
        // otherwise. The else pairs with the inner if.
        if(PhoneCore.showServerInput==1)
            if(PhoneCore.fixedServerAddress.length()>0)PhoneCore.showServerInput = 0;
            else PhoneCore.showServerInput = 2;
        
        PhoneCore.autoTransportDetect = config.getBoolParam("autotransportdetect", PhoneCore.autoTransportDetect);
        config.canTransportSwitch = config.getBoolParam("canstransportswitch",config.canTransportSwitch);
        config.canTryUdpDirectEp = config.getBoolParam("cantryudpdirectep",config.canTryUdpDirectEp);
        
        
        PhoneCore.allowSimpleUdpEncrypt = config.getBoolParam("allowsimpleudpencrypt", PhoneCore.allowSimpleUdpEncrypt);
        // Checked only when a service code is set. An empty ssidcode parameter changes nothing.
        if(PhoneCore.ssidCode.length()>0)
        {
            String setsid = config.getParam("ssidcode","").trim();
            // The comparison ignores case. A match marks the code valid with 1.
            if(setsid.equalsIgnoreCase(PhoneCore.ssidCode))PhoneCore.ssidCodeValid = 1;
            else if(setsid.length()>0)
            {
                // A wrong non-empty code shows a warning. It sets pending error 355 only when no
                // error is pending yet.
                config.showWarning(config.invalidServiceCodeText+" 5");
                if(config.pendingErrorCode<1)config.pendingErrorCode = 355;
            }
        }
        
        config.autoTransportUdp = config.getBoolParam("autotransport_udp",config.autoTransportUdp);
        config.autoTransportTcpDirect = config.getBoolParam("autotransport_tcpdirect",config.autoTransportTcpDirect);
        config.autoTransportTcpDirect2 = config.getBoolParam("autotransport_tcpdirect2",config.autoTransportTcpDirect2);
        config.autoTransportTcpProxy = config.getBoolParam("autotransport_tcpproxy",config.autoTransportTcpProxy);
        config.autoTransportTcpProxySocks = config.getBoolParam("autotransport_tcpproxysocks",config.autoTransportTcpProxySocks);
        config.autoTransportTcpRemoteProxySocks = config.getBoolParam("autotransport_tcpremoteproxysocks",config.autoTransportTcpRemoteProxySocks);
        config.autoTransportRemoteProxyConnect = config.getBoolParam("autotransport_remoteproxyconnect",config.autoTransportRemoteProxyConnect);
        config.autoTransportTls = config.getBoolParam("autotransport_tls",config.autoTransportTls);
        config.autoTransportRemoteTunnel = config.getBoolParam("autotransport_remotetunnel",config.autoTransportRemoteTunnel);
        config.autoTransportProxyConnect = config.getBoolParam("autotransport_proxyconnect",config.autoTransportProxyConnect);
        
        PhoneCore.autoTransportHttp = config.getBoolParam("autotransport_http",PhoneCore.autoTransportHttp);
        PhoneCore.extraHeaders = config.getIntParam("extraheaders", PhoneCore.extraHeaders);

        PhoneCore.directServerAddress = config.getParam("directserveraddress", PhoneCore.directServerAddress).trim();
        PhoneCore.directServerDomain = config.getParam("directserverdomain", PhoneCore.directServerDomain).trim();
        PhoneCore.backupServer = config.getParam("backupserver", PhoneCore.backupServer).trim();
        PhoneCore.backupServerDomain = config.getParam("backupserverdomain", PhoneCore.backupServerDomain).trim();
        PhoneCore.backupServerProto = config.getIntParam("backupserverproto",PhoneCore.backupServerProto);
            
        // "serveraddressfirst" is used only when directserveraddress is still empty.
        if(PhoneCore.directServerAddress.length()<1)PhoneCore.directServerAddress = config.getParam("serveraddressfirst","").trim();

        
        config.audioDeviceIn = config.getParam("audiodevicein",config.audioDeviceIn).trim();
        config.audioDeviceOut = config.getParam("audiodeviceout",config.audioDeviceOut).trim();
        config.audioDeviceRing = config.getParam("audiodevicering",config.audioDeviceRing).trim();

                
        config.profileStatusText = config.getParam("profilestatustext", config.profileStatusText).trim();
        config.changeCodecForConf = config.getIntParam("changecodecforconf",config.changeCodecForConf);
        config.allowRuntimeCodecChange = config.getIntParam("allowruntimecodecchange",config.allowRuntimeCodecChange);

        
        // Connection types 5, 6 and 7 without a direct server switch to relay mode 2. This runs
        // before the usestun parameters below, so an explicit STUN setting overrides the reset.
        if( (config.getConnectionType()==5 || config.getConnectionType()==6 || config.getConnectionType()==7) && PhoneCore.directServerAddress.length()<1)
        {
                config.relayMode = 2;
                // A useStun of 5 or above is kept. Lower values are turned off.
                if(PhoneCore.useStun<5)PhoneCore.useStun=0;
        }
        
        config.useRport = config.getIntParam("userport",config.useRport);
        config.useRport = config.getIntParam("use_rport",config.useRport);
        
        // Four spellings are read in turn. "fast_stun", read last, wins.
        PhoneCore.useStun = config.getIntParam("usestun", PhoneCore.useStun);
        PhoneCore.useStun = config.getIntParam("use_stun", PhoneCore.useStun);
        PhoneCore.useStun = config.getIntParam("use_fast_stun", PhoneCore.useStun);
        PhoneCore.useStun = config.getIntParam("fast_stun", PhoneCore.useStun);
        
        
        // Values above 5 collapse to 2, so 7 becomes 2 while 5 is kept.
        if(PhoneCore.useStun>5)PhoneCore.useStun = 2;
        
        // The same four keys are read through phone.getParameter with default 1. Any of them below
        // 1 turns RTP STUN off, and the rtpstun keys below can turn it back on.
        int ia = 1;
        ia = phone.getParameter("usestun",ia);
        ia = phone.getParameter("use_stun",ia);
        ia = phone.getParameter("use_fast_stun",ia);
        ia = phone.getParameter("fast_stun",ia);
        
        if(ia<1)PhoneCore.rtpStun = 0;
        
        // "use_rtpstun" is read second and wins over "rtpstun".
        PhoneCore.rtpStun = config.getIntParam("rtpstun", PhoneCore.rtpStun);
        PhoneCore.rtpStun = config.getIntParam("use_rtpstun", PhoneCore.rtpStun);

        PhoneCore.keepStunBinding = config.getIntParam("keepstunbinding", PhoneCore.keepStunBinding);
        
        if(PhoneCore.rtpStun==0 && PhoneCore.p2pRtp<2)
        {
        }
        
        // Only a value of 1 is checked. It becomes -1 when the stored address is a LAN address, or
        // when the local IP toward the other stored address's host shares its subnet. The else if
        // pairs with the inner if.
        if(PhoneCore.rtpStun==1)
         if(config.isLanAddress(config.getStoredValue(45562)))
         {
              PhoneCore.rtpStun = -1;
              if(config.logLevel>=5)config.log(5, "EVENT, turn off rtp stun on lan a "+config.getStoredValue(45562));              
         }
         else if(config.isSameSubnet(config.localIpFor(config.hostOf(config.getStoredValue(45563))), config.getStoredValue(45563)))
         {
             PhoneCore.rtpStun = -1;
             if(config.logLevel>=5)config.log(5, "EVENT, turn off rtp stun on same subnet a "+config.localIpFor(config.hostOf(config.getStoredValue(45563)))+" "+config.getStoredValue(45563));
         }

        config.dnsRecordTimeout = config.getIntParam("dnsrecordtimeout", config.dnsRecordTimeout);
        
        PhoneCore.p2pSignaling = config.getIntParam("p2psignaling", PhoneCore.p2pSignaling);
        PhoneCore.p2pRtp = config.getIntParam("p2prtp", PhoneCore.p2pRtp);
        // The ICE spellings are read after p2prtp and override it. "use_fast_ice" is read last.
        PhoneCore.p2pRtp = config.getIntParam("fast_ice", PhoneCore.p2pRtp);
        PhoneCore.p2pRtp = config.getIntParam("use_fast_ice", PhoneCore.p2pRtp);
        PhoneCore.p2pRtpEncrypt = config.getIntParam("p2prtpencryt", PhoneCore.p2pRtpEncrypt);

        if(PhoneCore.p2pRtp<1)
        {
            config.log(5, "EVENT, not using p2prtp");
        }

        config.aqTest = config.getIntParam("aqtest",config.aqTest);
        // Read after the STUN and P2P parameters, so aqtest above 0 overrides both.
        if(config.aqTest>0){PhoneCore.p2pRtp=0;PhoneCore.useStun=0;}
        
        config.waitForStun = config.getIntParam("waitforstun",config.waitForStun);
        config.waitForMediaEnch = config.getIntParam("waitformediaench",config.waitForMediaEnch);
        
        PhoneCore.enableMediaEnch = config.getIntParam("enablemediaench",PhoneCore.enableMediaEnch);
        // usenativeaudio is read further down and can turn native audio back on.
        if(PhoneCore.enableMediaEnch==0)config.useNativeAudio = 0;
        
        config.doubleSendRtp = config.getIntParam("doublesendrtp",config.doubleSendRtp);
        config.fixRtpSkew = config.getIntParam("fixrtpskew",config.fixRtpSkew);
        config.fixRtpSkewBehind = config.getIntParam("fixrtpskewbehind",config.fixRtpSkewBehind);
        config.disableNagle = config.getIntParam("disablenagle",config.disableNagle);
        config.tcpSendCache = config.getIntParam("tcpsendcache",config.tcpSendCache);
        config.allowShortPackets = config.getIntParam("allowshortpackets",config.allowShortPackets);
        config.allowEcho = config.getIntParam("allowecho",config.allowEcho);
        config.checkSystemHttpProxy = config.getIntParam("checksystemhttpproxy",config.checkSystemHttpProxy);
        config.pastMaxCallCount = config.getIntParam("pastmaxcallcount",config.pastMaxCallCount);
        config.multipleRtp = config.getIntParam("multiplertp",config.multipleRtp);
        config.userDirType = config.getIntParam("userdirtype",config.userDirType);
        
        config.useGsm = config.getIntParam("gsm",config.useGsm);
        config.useGsm = config.getIntParam("usegsm",config.useGsm);
        config.useGsm = config.getIntParam("use_gsm",config.useGsm);
        config.useIlbc = config.getIntParam("ilbc",config.useIlbc);
        config.useIlbc = config.getIntParam("useilbc",config.useIlbc);
        config.useIlbc = config.getIntParam("use_ilbc",config.useIlbc);
        config.useSpeex = config.getIntParam("speex",config.useSpeex);
        config.useSpeex = config.getIntParam("speexnb",config.useSpeex);
        config.useSpeex = config.getIntParam("usespeex",config.useSpeex);
        config.useSpeex = config.getIntParam("use_speex",config.useSpeex);
        config.useSpeex = config.getIntParam("usespeexnb",config.useSpeex);
        config.useSpeex = config.getIntParam("use_speexnb",config.useSpeex);
        config.useSpeexWb = config.getIntParam("speexwb",config.useSpeexWb);
        config.useSpeexWb = config.getIntParam("usespeexwb",config.useSpeexWb);
        config.useSpeexWb = config.getIntParam("use_speexwb",config.useSpeexWb);
        config.useSpeexUwb = config.getIntParam("speexuwb",config.useSpeexUwb);
        config.useSpeexUwb = config.getIntParam("usespeexuwb",config.useSpeexUwb);
        config.useSpeexUwb = config.getIntParam("use_speexuwb",config.useSpeexUwb);
        
        config.useOpusNb = config.getIntParam("opusnb",config.useOpusNb);
        config.useOpusNb = config.getIntParam("useopusnb",config.useOpusNb);
        config.useOpusNb = config.getIntParam("use_opusnb",config.useOpusNb);
        config.useOpus = config.getIntParam("opus",config.useOpus);
        config.useOpus = config.getIntParam("useopus",config.useOpus);
        config.useOpus = config.getIntParam("use_opus",config.useOpus);
        config.useOpus = config.getIntParam("opuswb",config.useOpus);
        config.useOpus = config.getIntParam("useopuswb",config.useOpus);
        config.useOpus = config.getIntParam("use_opuswb",config.useOpus);
        config.useOpusUwb = config.getIntParam("opusuwb",config.useOpusUwb);
        config.useOpusUwb = config.getIntParam("useopusuwb",config.useOpusUwb);
        config.useOpusUwb = config.getIntParam("use_opusuwb",config.useOpusUwb);
        config.useOpusSwb = config.getIntParam("opusswb",config.useOpusSwb);
        config.useOpusSwb = config.getIntParam("useopusswb",config.useOpusSwb);
        config.useOpusSwb = config.getIntParam("use_opusswb",config.useOpusSwb);        

        config.useG7221 = config.getIntParam("g7221",config.useG7221);
        config.useG7221 = config.getIntParam("g.722.1",config.useG7221);        
        config.useG7221 = config.getIntParam("useg7221",config.useG7221);
        config.useG7221 = config.getIntParam("use_g7221",config.useG7221);        
        config.useG7221Uwb = config.getIntParam("g7221uwb",config.useG7221Uwb);
        config.useG7221Uwb = config.getIntParam("useg7221uwb",config.useG7221Uwb);
        config.useG7221Uwb = config.getIntParam("use_g7221uwb",config.useG7221Uwb);

        config.opusFec = config.getIntParam("opus_cfg_fec", config.opusFec);
        config.opusRateSend = config.getIntParam("opus_cfg_anyrate", config.opusRateSend);
        config.opusRateSend = config.getIntParam("opus_cfg_rate_send", config.opusRateSend);
        config.opusAutoBiw = config.getIntParam("opus_autobiw", config.opusAutoBiw);
        config.opusAutoBiw = config.getIntParam("opus_cfg_autobiw", config.opusAutoBiw);
        config.opusDtx = config.getIntParam("opus_cfg_dtx", config.opusDtx);
        config.opusVbr = config.getIntParam("opus_cfg_vbr", config.opusVbr);
        config.opusLoss = config.getIntParam("opus_cfg_loss", config.opusLoss);
        config.opusComplexity = config.getIntParam("opus_cfg_complexity", config.opusComplexity);
        config.opusRateForce = config.getIntParam("opus_cfg_samplerate", config.opusRateForce);
        config.opusRateForce = config.getIntParam("opus_cfg_rate_force", config.opusRateForce);
        config.opusRateDef = config.getIntParam("opus_cfg_rate_def", config.opusRateDef);
        config.opusBitrate = config.getIntParam("opus_cfg_bitrate", config.opusBitrate);
        config.opusBw = config.getIntParam("opus_cfg_bw", config.opusBw);
                                
        config.opusReopenCount = config.getIntParam("opus_reopencount", config.opusReopenCount);
        config.opusReopenRate = config.getIntParam("opus_reopenrate", config.opusReopenRate);   
        
        config.wrongPubRegDetected = config.getIntParam("wrongpubregdetected", config.wrongPubRegDetected);
        config.strictIp = config.getBoolParam("strictip",config.strictIp);
                
        config.needUnregister = config.getBoolParam("needunregister",config.needUnregister);
        
        config.showToasts = config.getBoolParam("showtoasts",config.showToasts);
        
        config.disableWbForPstn = config.getIntParam("disablewbforpstn",config.disableWbForPstn);
        config.optimizeCodecOnConf = config.getIntParam("optimizecodeconconf",config.optimizeCodecOnConf);
        
        config.detectLanPeers = config.getIntParam("detectlanpeers",config.disableWbForPstn);
        
        config.disableWbOnMac = config.getIntParam("disablewbonmac",config.disableWbOnMac);
        config.releaseAfterWidebandCheck = config.getBoolParam("releaseafterwidebandcheck",config.releaseAfterWidebandCheck);
        config.reopenWithDifferentSampleRate = config.getIntParam("reopenwithdifferentsamplerate",config.reopenWithDifferentSampleRate);
        config.callRetryOnReject = config.getIntParam("callretryonreject", config.callRetryOnReject);
        
        config.canLoadG729 = config.getIntParam("canloadg729",config.canLoadG729);
        config.canLoadGsm = config.getIntParam("canloadgsm",config.canLoadGsm);
                        
        PhoneCore.alwaysAllowLowCodec = config.getIntParam("alwaysallowlowcodec",PhoneCore.alwaysAllowLowCodec);
        
        // A 1 drops to 0 when any of the listed keys is present. Only these exact keys count:
        // "pcma", "usepcma" or "g729" alone do not.
        if(PhoneCore.alwaysAllowLowCodec==1)
            if( config.getParam("useg729","").length()>0
            ||config.getParam("use_g729","").length()>0
            || config.getParam("use_pcmu","").length()>0
            || config.getParam("usepcmu","").length()>0
            || config.getParam("use_pcma","").length()>0
            || config.getParam("use_opus","").length()>0
            || config.getParam("use_opuswb","").length()>0
            || config.getParam("use_opusuwb","").length()>0
            || config.getParam("use_speexwb","").length()>0
            || config.getParam("usespeex","").length()>0
            || config.getParam("use_speexuwb","").length()>0
            || config.getParam("use_gsm","").length()>0
            || config.getParam("use_ilbc","").length()>0
            )
                PhoneCore.alwaysAllowLowCodec = 0;
        
        config.useG729 = config.getIntParam("g729",config.useG729);
        config.useG729 = config.getIntParam("g.729",config.useG729);
        config.useG729 = config.getIntParam("useg729",config.useG729);
        config.useG729 = config.getIntParam("use_g729",config.useG729);

        config.idleSeconds = config.getLongParam("idleseconds", config.idleSeconds);
        
        config.usePcmu = config.getIntParam("pcmu",config.usePcmu);
        config.usePcmu = config.getIntParam("usepcmu",config.usePcmu);        
        config.usePcmu = config.getIntParam("use_pcmu",config.usePcmu);
        
        config.usePcma = config.getIntParam("pcma",config.usePcma);
        config.usePcma = config.getIntParam("usepcma",config.usePcma);        
        config.usePcma = config.getIntParam("use_pcma",config.usePcma);

        config.useH264 = config.getIntParam("h264",config.useH264);
        config.useH264 = config.getIntParam("use_h264",config.useH264);

        config.useH265 = config.getIntParam("h265",config.useH265);
        config.useH265 = config.getIntParam("use_h265",config.useH265);
        
        config.useH261 = config.getIntParam("use_h261",config.useH261);
        config.useH263 = config.getIntParam("h263",config.useH263);
        config.useH263 = config.getIntParam("use_h263",config.useH263);
        config.useMpeg4 = config.getIntParam("use_mpeg4",config.useMpeg4);
        config.useMpeg2 = config.getIntParam("use_mpeg2",config.useMpeg2);
        config.useMpeg1 = config.getIntParam("use_mpeg1",config.useMpeg1);
        config.useVp8 = config.getIntParam("v8",config.useVp8);
        config.useVp8 = config.getIntParam("use_v8",config.useVp8);
        config.useVp8 = config.getIntParam("use_vp8",config.useVp8);
        config.useVp9 = config.getIntParam("v9",config.useVp9);
        config.useVp9 = config.getIntParam("use_v9",config.useVp9);
        config.useVp9 = config.getIntParam("use_vp9",config.useVp9);
        config.useTheora = config.getIntParam("use_theora",config.useTheora);
        
        config.maxJitterPackets = config.getIntParam("maxjitterpackets",config.maxJitterPackets);
        config.codecRetry = config.getBoolParam("codecretry",config.codecRetry);

        // The default 2 leaves allowRecall unchanged.
        int rof = config.getIntParam("redialonfail",2);
        if(rof==0)
        {
            // 0 caps allowRecall at 1. 1 raises it to at least 3.
            if(config.allowRecall>1)config.allowRecall = 1;
        }
        else if(rof==1)
        {
            if(config.allowRecall<3)config.allowRecall = 3;
        }
        
        // An explicit allowrecall replaces whatever redialonfail set.
        config.allowRecall = config.getIntParam("allowrecall",config.allowRecall);

        config.jitterSize = config.getIntParam("jittersize",config.jitterSize);
        // The allowed range is 0 to 6. For example, -1 or 9 becomes 3.
        if(config.jitterSize <0 || config.jitterSize >6)config.jitterSize = 3;
        config.allowSpeedup = config.getIntParam("allowspeedup",config.allowSpeedup);
        config.allowFirstDrop = config.getIntParam("allowfirstdrop",config.allowFirstDrop);
        
        config.rtpPort = config.getIntParam("rtpport",config.rtpPort);
        config.lastRtpPortSaved = config.getIntParam("lastrtpportsaved",config.lastRtpPortSaved);
        config.disableWriteToDesktop = config.getIntParam("disablewritetodesktop",config.disableWriteToDesktop);
        
        config.natOpenPackets = config.getIntParam("natopenpackets",config.natOpenPackets);
        config.streamSoundIsRtp = config.getIntParam("streamsoundisrtp",config.streamSoundIsRtp);

        // All streaming settings need the media streaming license. Without it, only these three
        // keys trigger a warning and the other sendmedia keys are ignored silently.
        if(PhoneCore.mediaStreamingLicense>=1)
        {
            config.sendMediaMode = config.getIntParam("sendmedia_mode",config.sendMediaMode);
            // -1 means the shorthand is absent.
            int apx = config.getIntParam("sendmedia_mtype",-1);
            if(apx>=0)
            {
                // 3 sets the header media flag and keeps media 3. 4 also maps to media 3 but
                // without the flag. Other values are copied unchanged.
                if(apx==3)config.sendMediaHdrMedia=1; else config.sendMediaHdrMedia=0;
                if(apx==4)config.sendMediaMedia=3; else config.sendMediaMedia=apx;
            }
            config.sendMediaMedia = config.getIntParam("sendmedia_media",config.sendMediaMedia);
            config.sendMediaHdrMedia = config.getIntParam("sendmedia_hdr_media",config.sendMediaHdrMedia);
                     
            config.sendMediaDirection = config.getIntParam("sendmedia_dir",config.sendMediaDirection);
            config.sendMediaDirection = config.getIntParam("sendmedia_direction",config.sendMediaDirection);
            config.sendMediaHdrDirection = config.getIntParam("sendmedia_hdr_direction",config.sendMediaHdrDirection);
            
            // "sendmedia_line" is read second and wins. Its value selects one row of presets.
            apx = config.getIntParam("sendmediaout_line",-1);     
            
            apx = config.getIntParam("sendmedia_line",apx);
            // Only 0 to 4 have presets. Any other value leaves the three header fields unchanged.
            // The explicit sendmedia_hdr keys below override the preset.
            if(apx>=0)
                switch(apx)
                {
                    case 0:config.sendMediaHdrLine=0; config.sendMediaHdrCallId=0; config.sendMediaHdrVad=0;break;
                    case 1:config.sendMediaHdrLine=1; config.sendMediaHdrCallId=0; config.sendMediaHdrVad=0;break;
                    case 2:config.sendMediaHdrLine=1; config.sendMediaHdrCallId=1; config.sendMediaHdrVad=0;break;
                    case 3:config.sendMediaHdrLine=2; config.sendMediaHdrCallId=0; config.sendMediaHdrVad=0;break;
                    case 4:config.sendMediaHdrLine=2; config.sendMediaHdrCallId=0; config.sendMediaHdrVad=1;break;
                }
            config.sendMediaHdrLine = config.getIntParam("sendmedia_hdr_line",config.sendMediaHdrLine);
            config.sendMediaHdrCallId = config.getIntParam("sendmedia_hdr_callid",config.sendMediaHdrCallId);
            config.sendMediaHdrVad = config.getIntParam("sendmedia_hdr_vad",config.sendMediaHdrVad);

            config.sendMediaAudioFormat = config.getIntParam("sendmedia_type",config.sendMediaAudioFormat);
            config.sendMediaAudioFormat = config.getIntParam("sendmedia_atype",config.sendMediaAudioFormat);
            config.sendMediaAudioFormat = config.getIntParam("sendmedia_aformat",config.sendMediaAudioFormat);
            config.sendMediaHdrSidx = config.getIntParam("sendmedia_hdr_sidx",config.sendMediaHdrSidx);
            config.sendMediaHdrRate = config.getIntParam("sendmedia_hdr_rate",config.sendMediaHdrRate);
            config.sendMediaHdrSeq = config.getIntParam("sendmedia_hdr_seq",config.sendMediaHdrSeq);
            config.sendMediaMarks = config.getIntParam("sendmedia_marks",config.sendMediaMarks);
            
            config.sendMediaQueue = config.getIntParam("sendmedia_queue",config.sendMediaQueue);
            config.sendMediaQueueDrop = config.getIntParam("sendmedia_queue_dropp",config.sendMediaQueueDrop);
            
            config.sendMediaConf = config.getIntParam("sendmedia_conf",config.sendMediaConf);
            config.sendMediaInTo = config.getIntParam("sendmediain_to",config.sendMediaInTo);
            config.sendMediaOutTo = config.getIntParam("sendmediaout_to",config.sendMediaOutTo);            
           
            config.sendMediaFrom = config.getIntParam("sendmedia_from",config.sendMediaFrom);

            config.sendMediaToIp = config.getParam("sendmedia_to_ip",config.sendMediaToIp);
        }
        else if(config.getParam("sendmediain_to","").length()>0
                || config.getParam("sendmediaout_to","").length()>0
                || config.getParam("sendmedia_mode","").length()>0 )config.showWarning("WARNING,streaming "+config.upgradeNotice);
        
        config.aiEnable = config.getIntParam("ai_enable",config.aiEnable);
        config.aiDir = config.getIntParam("ai_dir",config.aiDir);
        config.aiStartAt = config.getIntParam("ai_start_at",config.aiStartAt);
        
        config.aiMediaDirIn = config.getIntParam("ai_media_dir_in",config.aiMediaDirIn);
        config.aiMediaDirOut = config.getIntParam("ai_media_dir_out",config.aiMediaDirOut);
        config.aiMediaTypeIn = config.getIntParam("ai_media_type_in",config.aiMediaTypeIn);
        config.aiMediaTypeOut = config.getIntParam("ai_media_type_out",config.aiMediaTypeOut);

        config.aiProvider = config.getIntParam("ai_provider",config.aiProvider);
        config.aiUrl = config.getParam("ai_url",config.aiUrl);
        config.aiApiKey = config.getParam("ai_api_key",config.aiApiKey);
        config.aiModel = config.getParam("ai_model",config.aiModel);
        config.aiVoice = config.getParam("ai_voice",config.aiVoice);
        config.aiAudioFormat = config.getIntParam("ai_aformat",config.aiAudioFormat);
        config.aiAudioFormatIn = config.getIntParam("ai_aformat_in",config.aiAudioFormatIn);
        config.aiAudioFormatOut = config.getIntParam("ai_aformat_out",config.aiAudioFormatOut);
        config.aiSampleRate = config.getIntParam("ai_samplerate",config.aiSampleRate);
        config.aiSampleRateIn = config.getIntParam("ai_samplerate_in",config.aiSampleRateIn);
        config.aiSampleRateOut = config.getIntParam("ai_samplerate_out",config.aiSampleRateOut);
        
        config.aiCancelOnSend = config.getIntParam("ai_cancel_on_send",config.aiCancelOnSend);
        config.aiCancelOnMute = config.getIntParam("ai_cancel_on_mute",config.aiCancelOnMute);
        config.aiTurnDetection = config.getIntParam("ai_turn_detection",config.aiTurnDetection);
        config.aiAnswerOnConnect = config.getIntParam("ai_answer_on_connect",config.aiAnswerOnConnect);
        
        config.aiSystemPrompt = config.getParam("ai_system_prompt",config.aiSystemPrompt);
        config.aiSetupCmd = config.getParam("ai_setup_cmd",config.aiSetupCmd);
        config.aiSessionExtra = config.getParam("ai_session_extra",config.aiSessionExtra);
        config.aiStartCmd = config.getParam("ai_start_cmd",config.aiStartCmd);
       
        config.aiTranscriptions = config.getIntParam("ai_transcriptions",config.aiTranscriptions);
        
        config.aiTransferDetect = config.getIntParam("ai_transfer_detect",config.aiTransferDetect);
        config.aiTransferNum = config.getParam("ai_transfer_num",config.aiTransferNum);
        config.aiTransferPrompt = config.getParam("ai_transfer_promt",config.aiTransferPrompt);
        config.aiTransferSystemPrompt = config.getParam("ai_transfer_system_promt",config.aiTransferSystemPrompt);
        
        config.natOpenPacketType = config.getIntParam("natopenpackettype", config.natOpenPacketType);
        
        config.rejectCallsFromUnknown = config.getIntParam("rejectcallsfromunknown", config.rejectCallsFromUnknown);
        config.rejectCallTo = config.getIntParam("rejectcallto", config.rejectCallTo);

        config.allowReinit = config.getIntParam("allowreinit", config.allowReinit);

        config.setRInstance = config.getIntParam("setrinstance", config.setRInstance);
        config.setInstanceId = config.getIntParam("setinstanceid", config.setInstanceId);
        config.setRoute = config.getIntParam("setroute", config.setRoute);
        config.setPath = config.getIntParam("setpath", config.setPath);

        config.addContentDisposition = config.getIntParam("addcontentdisposition",config.addContentDisposition);
        
        config.ciscoTest = config.getIntParam("ciscotest",config.ciscoTest);
       
        config.contactParams = config.getParam("contact_params", config.contactParams);
        config.contactUriParams = config.getParam("contact_uri_params", config.contactUriParams);
        config.contactUsrParams = config.getParam("contact_usr_params", config.contactUsrParams);
        
        // Extra accounts are handled only above feature level 30.
        if(PhoneCore.featureLevel>30)
        {
            config.extraRegisterAccounts = config.getParam("extraregisteraccounts",config.extraRegisterAccounts);
            // Registration starts right away during loading whenever the list is non-empty.
            if(config.extraRegisterAccounts.length()>0)AccountTasks.registerExtraAccounts(config.extraRegisterAccounts);
            
            config.oldFcmAccounts = config.getParam("oldfcmaccounts",config.oldFcmAccounts);
        }
        
        // Set before the rest of this block runs. It is already true if a later line throws and
        // the catch marks initErrorState.
        config.configLoaded=true;
        
        config.acceptSrvExpire = config.getIntParam("acceptsrvexpire",config.acceptSrvExpire);
        config.registerInterval = config.getLongParam("registerinterval",config.registerInterval);
        config.sendRegExpire = config.getIntParam("sendregexpire",config.sendRegExpire);
        
        config.callWithOffer = config.getIntParam("callwithoffer",config.callWithOffer);
        
        config.actualRegisterExpiresVal = config.getLongParam("actualregisterexpires_val",config.actualRegisterExpiresVal);
        // Parsed only when the key is present, with 2f passed to toFloat as its fallback.
        if(config.getParam("actualregisterexpires_div","").length()>0)
        config.actualRegisterExpiresDiv = PhoneCore.toFloat(config.getParam("actualregisterexpires_div",""),2f);
        
        config.allowList = config.getParam("allowlist",config.allowList);
        
        config.blfUserList = config.getParam("blfuserlist",config.blfUserList);
        config.presenceUserList = config.getParam("presenceuserlist",config.presenceUserList);
        config.exContactList = config.getParam("excontactlist",config.exContactList);
                
        config.authType = config.getIntParam("authtype",config.authType);
        config.newDialogForRefer = config.getIntParam("newdialogforrefer", config.newDialogForRefer);
        config.useServerDomainForRefer = config.getIntParam("useserverdomainforrefer", config.useServerDomainForRefer);
        
        config.allowRecordRouteComma = config.getIntParam("allowrecordroutecomma",config.allowRecordRouteComma);
        config.rrOrder = config.getIntParam("rrorder",config.rrOrder);

        config.maxLines = config.getIntParam("maxlines",config.maxLines);
        
        config.maxLinesEx = config.getIntParam("maxlinesex",config.maxLinesEx);
        config.maxLinesEx = config.getIntParam("maxlineex",config.maxLinesEx);
        
        config.maxSigStreams = config.getIntParam("maxsigstreams",config.maxSigStreams);
        
        config.discMode = config.getIntParam("discmode",config.discMode);
        
        config.checkLastSdpConnect = config.getIntParam("checklastsdpconnect",config.checkLastSdpConnect);
        
        config.transferType = config.getIntParam("transfertype",config.transferType);
        
        config.allowReplace = config.getIntParam("allowreplace",config.allowReplace);
        config.replaceType = config.getIntParam("replacetype",config.replaceType);
        
        config.enableDirectCalls = config.getIntParam("enabledirectcalls",config.enableDirectCalls);
        
        config.setServerFromTarget = config.getIntParam("setserverfromtarget",config.setServerFromTarget);
        
        config.targetCanBeRawAddress = config.getIntParam("targetcanberawaddress",config.targetCanBeRawAddress);
        
        config.enableTransferToOtherDomains = config.getIntParam("enabletranfertootherdomains", config.enableTransferToOtherDomains);
        
        config.sendRegisterNotifications = config.getIntParam("sendregisternotifications", config.sendRegisterNotifications);
        config.sendBlockNotifications = config.getIntParam("sendblocknotifications", config.sendBlockNotifications);

        config.fineTuneHistory = config.getParam("finetunehistory",config.fineTuneHistory);
        
        PhoneCore.askForWhitelist = config.getIntParam("askforwhitelist", PhoneCore.askForWhitelist);
        
        PhoneCore.scheduledWakeupStarted = config.getIntParam("scheduledwakeupstarted", PhoneCore.scheduledWakeupStarted);
        PhoneCore.serviceClassName = config.getParam("serviceclassname", PhoneCore.serviceClassName);
        PhoneCore.operationMode = config.getIntParam("operation_mode", PhoneCore.operationMode);
        PhoneCore.runService = config.getIntParam("runservice", PhoneCore.runService);
        PhoneCore.scheduledWakeup = config.getIntParam("scheduledwakeup", PhoneCore.scheduledWakeup);
                
        if(config.getParam("dtmfpayload","").length()>0)
        {
        config.dtmfPayload = config.getIntParam("dtmfpayload", config.dtmfPayload);
        config.setPayloadType(config.dtmfPayload, -1030);
        }
        
        config.viaAddress = config.getIntParam("viaaddress", config.viaAddress);
        config.checkViaAddress = config.getIntParam("checkviaaddress", config.checkViaAddress);
        
        config.audioBufferLength = config.getIntParam("audiobufferlength", config.audioBufferLength);
        config.enableAudioStreams = config.getIntParam("enableaudiostreams", config.enableAudioStreams);
        config.debugStreaming = config.getIntParam("debugstreaming", config.debugStreaming);
        
        config.hideUsernamePwdInput = config.getBoolParam("hideusernamepwdinput",config.hideUsernamePwdInput);

        config.transferDelay = config.getIntParam("transferdelay",config.transferDelay);
        config.transferWithReplace = config.getIntParam("transferwithreplace",config.transferWithReplace);
        config.transferWithReplace = config.getIntParam("transfwithreplace",config.transferWithReplace);
        config.retryTransfer = config.getIntParam("retrytransfer",config.retryTransfer);
        
        config.inverseTransfer = config.getIntParam("inversetransfer",config.inverseTransfer);
        config.inverseTransfer = config.getIntParam("referfrom",config.inverseTransfer);
        
        config.disconIncomingRefer = config.getIntParam("disconincomingrefer",config.disconIncomingRefer);
        config.subscribeForTransfer = config.getIntParam("subscribefortransfer",config.subscribeForTransfer);
        
        PhoneCore.webSocketUrl = config.getParam("webrtcserveraddress", PhoneCore.webSocketUrl);
        PhoneCore.webSocketUrl = config.getParam("websocketurl", PhoneCore.webSocketUrl);
        PhoneCore.webSocketConnectTimeout = config.getIntParam("websocketconnecttimeout",PhoneCore.webSocketConnectTimeout);
        PhoneCore.webSocketSendCache = config.getIntParam("websocketsendcache",PhoneCore.webSocketSendCache);
        

        config.videoRecordPort = config.getIntParam("video_record_port", config.videoRecordPort);
        config.videoPlaybackPort = config.getIntParam("video_playback_port", config.videoPlaybackPort);
        
        config.holdOnTransfer = config.getIntParam("holdontransfer", config.holdOnTransfer);
        config.unholdOnTransfer = config.getIntParam("unholdontransfer", config.unholdOnTransfer);
        config.waitForTransferNotify = config.getIntParam("waitfortransfernotify",config.waitForTransferNotify);
        
        config.musicOnHold = config.getIntParam("musiconhold",config.musicOnHold); 
        config.musicOnHoldFile = config.getParam("musiconholdfile",config.musicOnHoldFile);   
        config.holdType = config.getIntParam("holdtypeonhold",config.holdType);
        config.holdType = config.getIntParam("holdtype",config.holdType);
        config.muteOnHold = config.getIntParam("muteonhold",config.muteOnHold);

        config.nullIpOnHold = config.getIntParam("nulliponhold",config.nullIpOnHold);
        config.holdExplicit = config.getIntParam("holdexplicite",config.holdExplicit);
        config.defMute = config.getIntParam("defmute", config.defMute);
        config.defSetMuted = config.getIntParam("defsetmuted", config.defSetMuted);
        config.defSetHolded = config.getIntParam("defsetholded", config.defSetHolded);
        config.defSetHoldedVideo = config.getIntParam("defsetholdedvideo", config.defSetHoldedVideo);
        
        config.keepVideoSdpOnHold = config.getIntParam("keepvideosdponhold",config.keepVideoSdpOnHold);
        
        PhoneCore.allowCallRedirect = config.getIntParam("allowcallredirect",PhoneCore.allowCallRedirect);
	config.diversion = config.getIntParam("diversion", config.diversion);
        config.callForwardCode = config.getIntParam("callforwardcode", config.callForwardCode);
        config.autoForwardReason = config.getParam("autoforwardreason", config.autoForwardReason);
        
        PhoneCore.upnpNat = config.getIntParam("upnpnat", PhoneCore.upnpNat);
        
        PhoneCore.checkVolumeLevel = config.getIntParam("checkvolumelevel",PhoneCore.checkVolumeLevel);
        
        PhoneCore.useCommDevice = config.getIntParam("usecommdevice",PhoneCore.useCommDevice);
        
        // 0 gives focusAudio 1, 1 gives 2, and other values leave it unchanged. An explicit
        // focusaudio read later overrides this.
        if(PhoneCore.useCommDevice==0)config.focusAudio = 1;
        else if(PhoneCore.useCommDevice==1)config.focusAudio = 2;
        
        PhoneCore.disableSameCall = config.getIntParam("disablesamecall",PhoneCore.disableSameCall);

        // A negative value means "derive it". The checks run in priority order: server or
        // platformType above 2 gives 0; single-call gives 1; multi-call or SDK gives 0; legacy
        // gives 1; anything else gives 1.
        if(PhoneCore.disableSameCall<0)
        {
             if(PhoneCore.isServer>0 || config.platformType>2)PhoneCore.disableSameCall = 0;
             else if(PhoneCore.singleCallPlatform || PhoneCore.singleCallMode)PhoneCore.disableSameCall = 1;
             else if((PhoneCore.multiCallPlatform || PhoneCore.sdkMode || PhoneCore.multiCallMode))PhoneCore.disableSameCall = 0;
             else if(PhoneCore.legacyClient || PhoneCore.legacyMode)PhoneCore.disableSameCall = 1;
             else PhoneCore.disableSameCall = 1;
        }
        
        config.forceReregister = config.getIntParam("forcereregister",config.forceReregister);
        
        config.updateOnReconnect = config.getIntParam("updateonreconnect",config.updateOnReconnect);
        
        config.searchForLocalAddress = config.getIntParam("searchforlocaladdress", config.searchForLocalAddress);
        
        config.acceptHoldChange = config.getIntParam("acceptholdchange", config.acceptHoldChange);
        config.addContactToRoute = config.getIntParam("addcontacttoroute", config.addContactToRoute);
        
        config.httpContentLength = config.getIntParam("httpcontentlength", config.httpContentLength);
        
        config.playbackStreamFormat = config.getIntParam("playbacksteamformat", config.playbackStreamFormat);
        config.playbackStreamFormat = config.getIntParam("playbackstreamformat", config.playbackStreamFormat);
        // Format 0 sets 8000 Hz and format 1 sets 16000 Hz. audioinput_samplerate is read next and
        // wins when present.
        if(config.playbackStreamFormat==0)config.audioInputSampleRate = 8000;
        else if(config.playbackStreamFormat==1)config.audioInputSampleRate = 16000;
        
        config.audioInputSampleRate = config.getIntParam("audioinput_samplerate", config.audioInputSampleRate);
        config.audioInputBitDepth = config.getIntParam("audioinput_bitdepth", config.audioInputBitDepth);
        config.audioInputChannels = config.getIntParam("audioinput_channels", config.audioInputChannels);
       
        config.realtimePlayback = config.getIntParam("realtimeplayback", config.realtimePlayback);
        
        config.voiceRecBuffCapacity = config.getIntParam("voicerecbuffcapacity", config.voiceRecBuffCapacity);
        
        config.voiceRecording = config.getIntParam("voicerecording", config.voiceRecording);
        // Recording needs feature level 30 or above and a recording license. Otherwise it is
        // forced to 0 with a warning.
        if(config.voiceRecording>0 && (PhoneCore.featureLevel<30 || PhoneCore.voiceRecordingLicense<1))
        {
            config.voiceRecording = 0;
            config.showWarning("WARNING,voice record "+config.upgradeNotice);
        }

        // lastepvoicerecording is kept in step with the parameter. When the key is given, the
        // value is saved only if it changed.
        if(config.getParam("voicerecording","").length()>0)
        {
            if(config.lastEpVoiceRecording!=config.voiceRecording)
            {
                config.lastEpVoiceRecording=config.voiceRecording;
                config.saveIntParam("lastepvoicerecording",config.lastEpVoiceRecording);
            }
        }
        else
        {
            // Without the key, the stored value is loaded. It is overwritten only when it is below
            // 1 and differs: stored 0 with current 1 saves 1, and stored 2 with current 0 keeps 2.
            config.lastEpVoiceRecording = config.getIntParam("lastepvoicerecording", config.lastEpVoiceRecording);
            if(config.lastEpVoiceRecording<1 && config.lastEpVoiceRecording!=config.voiceRecording)
            {
                config.lastEpVoiceRecording=config.voiceRecording;
                config.saveIntParam("lastepvoicerecording",config.lastEpVoiceRecording);
            }
        }
        
        config.keepRecFiles = config.getIntParam("keeprecfiles",config.keepRecFiles);
        
        // Runs after the license check, so on Android this key decides the final value when
        // present.
        if(PhoneCore.androidMode && config.getParam("androidvoicerecording","").length()>0)
            if(config.getBoolParam("androidvoicerecording",false))config.voiceRecording = 1;
            else config.voiceRecording = 0;
        
        String vrup = config.getParam("voicerecupload","").trim();
        if(vrup.length()>0)config.setVoiceRecUpload(vrup);
        
        config.voiceRecFormat = config.getIntParam("voicerecformat", config.voiceRecFormat);
	// Formats 1 and 4 turn an unset negative sync value into 0. The syncvoicerec parameter just
	// below can still change it.
	if((config.voiceRecFormat == 1 || config.voiceRecFormat == 4) && config.syncVoiceRec<0)config.syncVoiceRec = 0;
        config.voiceRecSampleRate = config.getIntParam("voicerecsamplerate", config.voiceRecSampleRate);
        config.syncVoiceRec = config.getIntParam("syncvoicerec", config.syncVoiceRec);
        
        config.maxVoiceRecDiff = config.getIntParam("maxvoicerecdiff",config.maxVoiceRecDiff);
        
        // This runs after the parameter, so with enableAudioStreams below 3 the sync value is
        // never left negative.
        if(config.enableAudioStreams<3)
        if(config.syncVoiceRec<0)config.syncVoiceRec=0;
        
        config.voiceRecordingBuff = config.getIntParam("voicerecordingbuff", config.voiceRecordingBuff);
        
        config.voiceRecFilename = config.getIntParam("voicerecfilename", config.voiceRecFilename);
        
        config.voiceRecordingUploadSec = config.getIntParam("voicerecordinguploadsec", config.voiceRecordingUploadSec);
        config.uploadRetry = config.getIntParam("ftpretry", config.uploadRetry);
        config.uploadRetry = config.getIntParam("uploadretry", config.uploadRetry);
        config.httpUploadMode = config.getIntParam("httpuploadmode", config.httpUploadMode);
        config.voiceRecFilenamePrefix = config.getParam("voicerecfilenameprefix", config.voiceRecFilenamePrefix);
                
        config.voiceRecFtpAddr = config.getParam("voicerecftp_addr", config.voiceRecFtpAddr).trim();
        config.voiceRecHttpAddr = config.getParam("voicerechttp_addr", config.voiceRecHttpAddr).trim();
        config.httpRecStreaming = config.getIntParam("httprecstreaming", config.httpRecStreaming);
        
        config.waitForUnregister = config.getLongParam("waitforunregister",config.waitForUnregister);
        config.unregExtraAccounts = config.getIntParam("unregextraccounts",config.unregExtraAccounts);
        config.clearCredentialsOnUnreg = config.getIntParam("clearcredentialsonunreg",config.clearCredentialsOnUnreg);
        config.disconUnregister = config.getIntParam("disconunregister", config.disconUnregister);
        
        config.callerIdDisplay = config.getIntParam("calleriddisplay", config.callerIdDisplay);
        PhoneCore.autoUnregister = config.getLongParam("autounregister", PhoneCore.autoUnregister);
        config.unregAll = config.getIntParam("unregall", config.unregAll);
        config.unregOnIdle = config.getIntParam("unregonidle", config.unregOnIdle);
        config.unregOnStart = config.getIntParam("unregonstart", config.unregOnStart);
        
        PhoneCore.handleUsernameUri = config.getIntParam("handleusernameuri", PhoneCore.handleUsernameUri);
        PhoneCore.handleSipUsernameUri = config.getIntParam("handlesipusernameuri", PhoneCore.handleSipUsernameUri);
        
        config.rejectAction = config.getIntParam("rejectaction", config.rejectAction);
        
        config.useHttpProxy = config.getIntParam("usehttpproxy",config.useHttpProxy);
        config.useHttpProxy = config.getIntParam("use_httpproxy",config.useHttpProxy);
        config.httpMode = config.getIntParam("httpmode",config.httpMode);
        config.favorizeContactAddr = config.getIntParam("favorizecontactaddr",config.favorizeContactAddr);
        config.fixTheContactPort = config.getIntParam("fixthecontactport",config.fixTheContactPort);
        config.checkTargetBranch = config.getIntParam("checktargetbranch",config.checkTargetBranch);
        
        PhoneCore.autoSwitchMainAcc = config.getIntParam("autoswitchmainacc",PhoneCore.autoSwitchMainAcc);
        PhoneCore.accountNotification = config.getIntParam("accountnotification",PhoneCore.accountNotification);
        
        config.contactAddress = config.getIntParam("contactaddress", config.contactAddress);
            config.contactAddressTransport = config.getIntParam("contactaddresstransport", config.contactAddressTransport);
            config.contactAddressFailback = config.getIntParam("contactaddressfailback", config.contactAddressFailback);
        config.unbindBeforeReregister = config.getIntParam("unbindbeforereregister", config.unbindBeforeReregister);
        config.syncIncomingSignaling = config.getIntParam("syncincomingsignaling", config.syncIncomingSignaling);
        config.sendEarlyTrying = config.getIntParam("sendearlytrying", config.sendEarlyTrying);
        config.sendEarlyTryingThreshold = config.getIntParam("sendearlytrying_treshold", config.sendEarlyTryingThreshold);
        config.audioQueueMaxSize = config.getIntParam("audioqueuemaxsize", config.audioQueueMaxSize);
        config.audioRecThread = config.getIntParam("audiorecthread", config.audioRecThread);
        config.audioPlayThread = config.getIntParam("audioplaythread", config.audioPlayThread);
        config.audioPlayThread2 = config.getIntParam("audioplaythread2", config.audioPlayThread2);
        config.asyncAudioOpen = config.getIntParam("asyncaudioopen", config.asyncAudioOpen);
        config.disconTransfer = config.getIntParam("discontransfer", config.disconTransfer);
        config.transferOnDisc = config.getIntParam("transferondisc", config.transferOnDisc);
        config.maxWaitForTransfer = config.getLongParam("maxwaitfortransfer", config.maxWaitForTransfer);
        config.allowVendorServices = config.getIntParam("allowmizuservices", config.allowVendorServices);
        config.networkChecks = config.getIntParam("networkchecks", config.networkChecks);
        config.networkChecksDomain = config.getParam("networkchecksdomain", config.networkChecksDomain);
        
        PhoneCore.ppPhone = config.getIntParam("ppphone", PhoneCore.ppPhone);
        // ppphone above 0 fixes level 3 and type 2. It defaults portKnock and handleFeKey to 1
        // only while they are negative, and the explicit keys below override them.
        if(PhoneCore.ppPhone>0)
        {
            PhoneCore.ppPhoneLevel = 3;
            PhoneCore.ppPhoneType = 2;
            if(PhoneCore.portKnock<0)PhoneCore.portKnock = 1;
            if(PhoneCore.handleFeKey<0)PhoneCore.handleFeKey = 1;
        }

        PhoneCore.portKnock = config.getIntParam("portknock",PhoneCore.portKnock);
        PhoneCore.handleFeKey = config.getIntParam("handlefekey",PhoneCore.handleFeKey);
        phone.PutToDebugLog(5, "EVENT, ppphone is "+PhoneCore.intToString(PhoneCore.ppPhone)+"/"+PhoneCore.intToString(PhoneCore.portKnock)+"/"+PhoneCore.intToString(PhoneCore.handleFeKey));
        
        config.checkSubscriptionState = config.getIntParam("checksubscriptionstate",config.checkSubscriptionState);
        config.ackForAuthRequest = config.getIntParam("ackforauthrequest",config.ackForAuthRequest);
        config.timerInterval = config.getLongParam("timer",config.timerInterval);
        config.timer2Interval = config.getLongParam("timer2",config.timer2Interval);
        config.timer3Interval = config.getLongParam("timer3",config.timer3Interval);
        
        // Zero or negative intervals become 10.
        if(config.timerInterval<1)config.timerInterval=10;
        if(config.timer3Interval<1)config.timer3Interval=10;
        
        // timer2 is allowed from 1 to 1000, and anything else becomes 10.
        if(config.timer2Interval<1 || config.timer2Interval >1000)config.timer2Interval=10;
        
        // Only a timer2 other than 10 rescales the idle timeout: 20 gives 12000*20 = 240000. The
        // idletimeut parameter read later overrides this.
        if(config.timer2Interval!=10)config.idleTimeout = 12000*config.timer2Interval;

        config.mainLogicWaitMultiplier = config.getIntParam("mainlogicwaitmultiplier", config.mainLogicWaitMultiplier);
        
        config.audioRecorder = config.getIntParam("audiorecorder", config.audioRecorder);
        config.useRoutingApi = config.getIntParam("useroutingapi", config.useRoutingApi);
                        
        config.audioPlayer = config.getIntParam("audioplayer", config.audioPlayer);
        config.speakerphonePlayer = config.getIntParam("speakerphoneplayer", config.speakerphonePlayer);
        config.speakerphoneOutput = config.getIntParam("speakerphoneoutput", config.speakerphoneOutput);
        
        PhoneCore.audioManagerMode = config.getIntParam("audiomanagermode", PhoneCore.audioManagerMode);
        PhoneCore.audioPlayerUsage = config.getIntParam("audioplayerusage", PhoneCore.audioPlayerUsage);
        
        config.incomingCallAlert = config.getIntParam("incomingcallalert", config.incomingCallAlert);
        
        config.forceWifi = config.getIntParam("forcewifi", config.forceWifi);
        config.honorDataSaver = config.getIntParam("honordatasaver", config.honorDataSaver);
        config.honorDnd = config.getIntParam("honordnd", config.honorDnd);
        config.dndExceptions = config.getParam("dndexceptions",config.dndExceptions);
        config.honorAirplane = config.getIntParam("honorairplan", config.honorAirplane);
        config.aSpeakerMode = config.getIntParam("aspeakermode", config.aSpeakerMode);
        
        config.autoUseBluetooth = config.getIntParam("autousebluetooth", config.autoUseBluetooth);
        
        config.acceptHeader = config.getParam("acceptheader",config.acceptHeader);
        config.allowEventsHeader = config.getParam("alloweventsheader",config.allowEventsHeader);
        PhoneCore.charsetSip = config.getParam("charset",PhoneCore.charsetSip);
        
        PhoneCore.charsetSip = config.getParam("charset_sip",PhoneCore.charsetSip);
        
        PhoneCore.charsetBytes = config.getParam("charset_bytes",PhoneCore.charsetBytes);
        PhoneCore.charsetMedia = config.getParam("charset_media",PhoneCore.charsetMedia);
        
        // An empty name skips the check. Charset.isSupported throws for an illegal name, and the
        // catch only logs, so such a name is kept as given.
        if(PhoneCore.charsetSip.length()>0)
        try
        {
            if(!java.nio.charset.Charset.isSupported(PhoneCore.charsetSip))
            {
                // An unsupported name other than UTF-8 falls back to UTF-8. An unsupported UTF-8
                // falls back to ISO-8859-1.
                if(!PhoneCore.charsetSip.equalsIgnoreCase("UTF-8"))PhoneCore.charsetSip = "UTF-8";
                else PhoneCore.charsetSip = "ISO-8859-1";
                // If the fallback is unsupported too, the charset is cleared to empty.
                if(!java.nio.charset.Charset.isSupported(PhoneCore.charsetSip))PhoneCore.charsetSip="";
            }
        }
        catch(Throwable t){config.logWarning(5,"phone.charset_sip not supported", t);}
            
        if(PhoneCore.charsetBytes.length()>0)
        try
        {
            if(!java.nio.charset.Charset.isSupported(PhoneCore.charsetBytes))
            {
                if(!PhoneCore.charsetBytes.equalsIgnoreCase("UTF-8"))PhoneCore.charsetBytes = "UTF-8";
                else PhoneCore.charsetBytes = "ISO-8859-1";
                if(!java.nio.charset.Charset.isSupported(PhoneCore.charsetBytes))PhoneCore.charsetBytes = "";
            }
        }
        catch(Throwable t){config.logWarning(5,"phone.charset_bytes not supported", t);}
        
        config.focusAudio = config.getIntParam("focusaudio",config.focusAudio);
        
        config.speakerMode = config.getIntParam("speakermode",config.speakerMode);

        config.enableRtcp = config.getBoolParam("enablertcp", config.enableRtcp);
        config.enableRtcp = config.getBoolParam("rtcp", config.enableRtcp);

        config.enablePrack = config.getIntParam("enableprack", config.enablePrack);
        config.enablePrack = config.getIntParam("prack", config.enablePrack);
        
        config.sendSessionId = config.getIntParam("sessionid", config.sendSessionId);
        config.sendSessionId = config.getIntParam("sendsessionid", config.sendSessionId);
        
        config.sendRegistrationEvent = config.getBoolParam("sendregistrationevent",config.sendRegistrationEvent);

        PhoneCore.alternateLocalPorts = config.getParam("alternatelocalports", PhoneCore.alternateLocalPorts);
        
        config.hasConnect = config.getBoolParam("hasconnect",config.hasConnect);
        
        PhoneCore.hasGui = config.getBoolParam("hasgui",PhoneCore.hasGui);
        
        config.localAddrFromSock = config.getIntParam("localaddrfromsock",config.localAddrFromSock);
        
        config.udpConnect = config.getIntParam("udpconnect",config.udpConnect);
        config.optionsAnswer = config.getIntParam("optionsanswer",config.optionsAnswer);
        config.capabilityRequest = config.getIntParam("capabilityrequest",config.capabilityRequest);
        
        config.voicemail = config.getIntParam("voicemail",config.voicemail);
        config.voicemailFailed = config.getIntParam("voicemailfailed",config.voicemailFailed);
        if(PhoneCore.featureLevel<30)config.voicemail = 0;
        PhoneCore.voicemailNum = config.getParam("voicemailnum",PhoneCore.voicemailNum);
        
        config.mustConnect = config.getBoolParam("mustconnect",config.mustConnect);
        config.preferUserSettings = config.getBoolParam("preferusersettings",config.preferUserSettings);
        config.hasHold = config.getBoolParam("hashold",config.hasHold);
        config.hasMute = config.getBoolParam("hasmute",config.hasMute);
        
        config.checkSrvRecords = config.getIntParam("checksrvrecords",config.checkSrvRecords);
        config.applySrvDomain = config.getIntParam("applysrvdomain",config.applySrvDomain);
        
        config.applySrvPort = config.getIntParam("applysrvport",config.applySrvPort);
        
        // Read only while no DNS cache exists, so the setting cannot change after the cache is
        // created.
        if(config.dnsCache==null)
        config.cacheDnsRecords = config.getIntParam("cachednsrecords",config.cacheDnsRecords);
        
        config.checkMultiARecords = config.getIntParam("checkmultiarecords",config.checkMultiARecords);
        config.dnsCanFailover = config.getIntParam("dnscanfailower",config.dnsCanFailover);
        config.dnsCanFailover = config.getIntParam("srvcanfailower",config.dnsCanFailover);
        
        config.srvAllWeight = config.getIntParam("srvallweight",config.srvAllWeight);
        
        config.hasRedial = config.getBoolParam("hasredial",config.hasRedial);
        
        config.refreshMixers = config.getIntParam("refreshmixers",config.refreshMixers);
        config.mediaOpenRst = config.getIntParam("mediaopenrst",config.mediaOpenRst);
        config.mediaOpenTimeout = config.getLongParam("mediaopentimeout",config.mediaOpenTimeout);
        config.useAudioDevicePlayback = config.getBoolParam("useaudiodeviceplayback",config.useAudioDevicePlayback);
        
        config.sockBuffSize = config.getIntParam("sockbuffsize",config.sockBuffSize);
        config.sockBuffSizeSig = config.getIntParam("sockbuffsize_sig",config.sockBuffSizeSig);
		
        config.checkMicrophone = config.getIntParam("checkmicrophone",config.checkMicrophone); 
        config.checkMicrophoneMode = config.getIntParam("checkmicrophone",config.checkMicrophoneMode);
        
        // Mode 2 forces the audio device recorder on and -1 forces it off. Other modes leave it
        // unchanged.
        if(config.checkMicrophoneMode==2)config.useAudioDeviceRecord = true;
        else if(config.checkMicrophoneMode==-1)config.useAudioDeviceRecord = false;
        
        // Handled only when the key is present. Numeric strings from -1 to 2 set both the recorder
        // flag and the microphone mode. Other non-boolean strings keep the result of getBoolParam.
        if(config.getParam("useaudiodevicerecord","").length()>0)
        {
            config.useAudioDeviceRecord = config.getBoolParam("useaudiodevicerecord",config.useAudioDeviceRecord);
            String p = config.getParam("useaudiodevicerecord","");
            // true or false only fixes a mode that contradicts the flag. true with mode -1 gives
            // 0, and false with mode 2 gives 1.
            if(!p.equalsIgnoreCase("false") && !p.equalsIgnoreCase("true"))
            {
                if(p.equals("-1") || p.equals("0") || p.equals("1") || p.equals("2"))
                    switch(PhoneCore.toInt(p, -2)) {
                        case -1:config.useAudioDeviceRecord=false;config.checkMicrophoneMode = 0;break;
                        case 0:config.useAudioDeviceRecord=true;config.checkMicrophoneMode = 0;break;
                        case 1:config.useAudioDeviceRecord=true;config.checkMicrophoneMode = 1;break;
                        case 2:config.useAudioDeviceRecord=true;config.checkMicrophoneMode = 2;break;
                    }
            }
            else if(config.useAudioDeviceRecord && config.checkMicrophoneMode==-1)config.checkMicrophoneMode = 0;
            else if(!config.useAudioDeviceRecord && config.checkMicrophoneMode==2)config.checkMicrophoneMode = 1;
        }
        
        config.hasConference = config.getBoolParam("hasconference",config.hasConference);
        config.conferenceAddAllLines = config.getIntParam("conference_addalllines",config.conferenceAddAllLines);
        config.conferenceTrackLines = config.getIntParam("conference_tracklines",config.conferenceTrackLines);
        
        config.hasAudio = config.getBoolParam("hasaudio",config.hasAudio);
        PhoneCore.logToConsole = config.getIntParam("logtoconsole", PhoneCore.logToConsole);
        PhoneCore.logcat = config.getBoolParam("logcat", PhoneCore.logcat);
        PhoneCore.systemOut = config.getBoolParam("systemout", PhoneCore.systemOut);
        PhoneCore.logQueueSize = config.getIntParam("logquesize", PhoneCore.logQueueSize);
        
        config.changeAudioDevImmediate = config.getBoolParam("changeaudiodevimmediate",config.changeAudioDevImmediate);
        config.autoAcceptPresenceRequests = config.getIntParam("autoacceptpresencrequests",config.autoAcceptPresenceRequests);
        
        config.forceGc = config.getIntParam("forcegc",config.forceGc);        
        config.invRecordRoute = config.getBoolParam("invrecordroute",config.invRecordRoute);
        config.changeSpToRing = config.getIntParam("changesptoring",config.changeSpToRing);        
        config.nextCallId = config.getParam("nextcallid",config.nextCallId);
        // Consumed once: the stored value is cleared as soon as it is read.
        if(config.nextCallId.length()>0)config.saveParam("nextcallid", "");
        config.ringCode = config.getIntParam("ringcode",config.ringCode);        
        PhoneCore.sendSessionProgress = config.getIntParam("sendsessionprogress", PhoneCore.sendSessionProgress);
        config.discCode = config.getIntParam("disccode",config.discCode);
        config.disableLocalhostQuery = config.getIntParam("disablelocalhostquery",config.disableLocalhostQuery);
        config.userRejectDiscCode = config.getIntParam("userrejectdisccode",config.userRejectDiscCode);
        config.autoRejectDiscCode = config.getIntParam("autorejectdisccode",config.autoRejectDiscCode);        
        config.blockRejectCode = config.getIntParam("blockrejectcode",config.blockRejectCode);
        
        config.keepAliveInterval = config.getLongParam("keepaliveival",config.keepAliveInterval);
        // sipkeepalive=false overrides any interval read above.
        if(!config.getBoolParam("sipkeepalive",true))config.keepAliveInterval = 0;
        config.rtpKeepAliveInterval = config.getLongParam("rtpkeepaliveival",config.rtpKeepAliveInterval);
        config.rtpKeepAliveMultiplier = config.getLongParam("rtpkeepalivemultiplier",config.rtpKeepAliveMultiplier);
        config.keepAliveType = config.getIntParam("keepalivetype",config.keepAliveType);
        config.reconnectOnNoKeepAlive = config.getIntParam("reconnectonnokeepalive",config.reconnectOnNoKeepAlive);
        
        config.presenceExpire = config.getLongParam("presenceexpiresec",config.presenceExpire);
            config.presenceExpire = config.getLongParam("presenceexpire",config.presenceExpire);
        
        config.ringTimeout = config.getLongParam("ringtimeot",config.ringTimeout);
        config.ringTimeout = config.getLongParam("ringtimeout",config.ringTimeout);
        
        
        // Values from 1 to 999 are taken as seconds and converted to milliseconds: 30 becomes
        // 30000. A value of 1000 or more is already in milliseconds.
        if(config.ringTimeout>0 && config.ringTimeout<1000)config.ringTimeout = 1000*config.ringTimeout;
        config.callTimeout = config.getLongParam("calltimeout",config.callTimeout);        
        // The same seconds-to-milliseconds rule as the ring timeout.
        if(config.callTimeout>0 && config.callTimeout<1000)config.callTimeout = 1000*config.callTimeout;
        
        // No call timeout means an 18-hour cap: 18*60*60*1000 = 64800000 ms.
        if(config.callTimeout<1)config.maxCallDuration = 18*60*60*1000;//18h
        else config.maxCallDuration = config.callTimeout;
                
        
        // Read after timer2 adjusted idleTimeout, so an explicit value here wins.
        config.idleTimeout = config.getLongParam("idletimeut",config.idleTimeout);
        
        config.incomingCallPopup = config.getIntParam("hasincomigcall", config.incomingCallPopup);
        config.incomingCallPopup = config.getIntParam("hasincomingcall", config.incomingCallPopup);
        config.incomingCallPopup = config.getIntParam("hasincomingcallpopup", config.incomingCallPopup);
        config.incomingCallPopup = config.getIntParam("incomingcallpopup", config.incomingCallPopup);
        
        config.hasLogo = config.getBoolParam("haslogo",config.hasLogo);
        
        config.stereoMode = config.getBoolParam("stereomode",config.stereoMode);
        
        config.startRecordingFirst = config.getBoolParam("startrecordingfirst",config.startRecordingFirst);
        
        config.enableAecOnMac = config.getBoolParam("enableaeconmac",config.enableAecOnMac);
        
        config.opusOnMac32bit = config.getBoolParam("opusonmac32bit",config.opusOnMac32bit);
        
        config.sendRtpOnMuted = config.getBoolParam("sendrtponmuted",config.sendRtpOnMuted);
        
        config.checkHeadset = config.getBoolParam("checkheadset",config.checkHeadset);
        
        PhoneCore.fcmSent = config.getIntParam("fcmsent", PhoneCore.fcmSent);
        
        config.calledDisplayName = config.getIntParam("calleddisplayname", config.calledDisplayName);
        config.sendRtpOnFailed = config.getIntParam("sendrtponfailed",config.sendRtpOnFailed);
        config.sendRtpOnDisabled = config.getIntParam("sendrtpondisabled",config.sendRtpOnDisabled);
        
        String mdlg = config.getParam("messagedlg", "");
        // showConfirmDialog is modal and blocks this loader until the dialog is dismissed. Without
        // a display it throws, the outer catch runs, and every parameter after this point is left
        // unread.
        if(mdlg.length()>0)
            javax.swing.JOptionPane.showConfirmDialog(
            (java.awt.Component)null,
            mdlg,
            "Quarivia -Message",
            javax.swing.JOptionPane.DEFAULT_OPTION);
           
        config.sendMac = config.getBoolParam("sendmac", config.sendMac);
        config.sendSipLine = config.getParam("sendsipline", config.sendSipLine);
        
        config.ringtone = config.getParam("ringtone",config.ringtone);
        config.ringtoneOut = config.getParam("ringtoneout",config.ringtoneOut); 
        config.noStopRing = config.getIntParam("nostopring",config.noStopRing);
        config.stopRingBeforePlay = config.getIntParam("stopringbeforeplay",config.stopRingBeforePlay);
        config.beepOnIncoming = config.getIntParam("beepincoming", config.beepOnIncoming);
        config.beepOnIncoming = config.getIntParam("beeponincoming", config.beepOnIncoming);
        config.playRing = config.getIntParam("playring", config.playRing);
        config.ringtonePlayerMode = config.getIntParam("ringtoneplayermode",config.ringtonePlayerMode);
        config.ringInCall = config.getIntParam("ringincall",config.ringInCall);
        config.ringbackInCall = config.getIntParam("ringbackincall",config.ringbackInCall);
        config.beepType = config.getIntParam("beeptype", config.beepType);
        config.systemBeepType = config.getIntParam("systembeeptype",config.systemBeepType);
        config.beepDuration = config.getIntParam("beepduration",config.beepDuration);
        config.beepFrequency = config.getIntParam("beepfrequency",config.beepFrequency);
        config.enableSounds = config.getIntParam("enablesounds",config.enableSounds);
        config.ringbackInCall = config.getIntParam("ringbackincall",config.ringbackInCall);
        config.playTone = config.getIntParam("playtone", config.playTone);
        config.playToneType = config.getIntParam("playtone_type", config.playToneType);
        config.playToneMode = config.getIntParam("playtone_mode", config.playToneMode);
        config.playToneAudioDev = config.getParam("playtone_audiodev", config.playToneAudioDev);
        config.playToneHangup = config.getIntParam("playtone_hangup",config.playToneHangup);
        config.playToneDisconnect = config.getIntParam("playtone_disconnect",config.playToneDisconnect);
        config.playToneBusy = config.getIntParam("playtone_busy",config.playToneBusy);
        config.playToneConnect = config.getIntParam("beeponconnect",config.playToneConnect);
        config.playToneConnect = config.getIntParam("playtone_connect",config.playToneConnect);
        config.playToneCallWait = config.getIntParam("playtone_callwait",config.playToneCallWait);
        config.playToneHold = config.getIntParam("playtone_hold",config.playToneHold);
        config.playToneResume = config.getIntParam("playtone_resume",config.playToneResume);
        config.playToneChat = config.getIntParam("playtone_chat",config.playToneChat);
        config.playToneError = config.getIntParam("playtone_error",config.playToneError);
        config.playToneEvent = config.getIntParam("playtone_event",config.playToneEvent);        
        config.playToneDtmf = config.getIntParam("playdtmfsound",config.playToneDtmf);
        config.playToneDtmf = config.getIntParam("playtone_dtmf",config.playToneDtmf);
        // Each list is parsed after its string is read. applyPlayToneCodes runs only once all six
        // lists are set.
        config.playToneBusyCodesOnReject = config.parseCodeList(config.getParam("playtone_busy_codes_onreject",config.playToneBusyCodesOnReject));
        config.playToneHangupCodesOnReject = config.parseCodeList(config.getParam("playtone_hangup_codes_onreject",config.playToneHangupCodesOnReject));
        config.playToneErrorCodesOnReject = config.parseCodeList(config.getParam("playtone_error_codes_onreject",config.playToneErrorCodesOnReject));
        config.playToneBusyCodes = config.parseCodeList(config.getParam("playtone_busy_codes",config.playToneBusyCodes));
        config.playToneHangupCodes = config.parseCodeList(config.getParam("playtone_hangup_codes",config.playToneHangupCodes));
        config.playToneErrorCodes = config.parseCodeList(config.getParam("playtone_error_codes",config.playToneErrorCodes));
        config.applyPlayToneCodes();
        
        PhoneCore.geolocation = config.getIntParam("geolocation", PhoneCore.geolocation);
        PhoneCore.geolocationType = config.getIntParam("geolocation_type", PhoneCore.geolocationType);
        PhoneCore.geolocationPermission = config.getIntParam("geolocation_permission",PhoneCore.geolocationPermission);

        /////////advanced
        config.altExternPublicIp = config.getIntParam("altexternpublicip",config.altExternPublicIp);
        config.extCheckLocalIp = config.getIntParam("extchecklocalip",config.extCheckLocalIp);
        
        config.vadStatInterval = config.getLongParam("vadstat_ival",config.vadStatInterval);      
        
        config.enableNoMicVoiceWarning = config.getIntParam("enablenomicvoicewarning",config.enableNoMicVoiceWarning);
        
        config.vadStat = config.getIntParam("vadstat",config.vadStat);      
                
        // VAD statistics mode 1 on a link slower than 1500 ms latency is raised to 2.
        if(config.vadStat==1 && config.getNetworkLatency()>1500)config.vadStat=2;
        // Mode 2 or above raises alwaysVad to 4 unless it is 1 or already 4 or more. The alwaysvad
        // and vad keys below override this.
        if(config.vadStat>1 && config.alwaysVad<4 && config.alwaysVad!=1)config.alwaysVad=4;
        
        ///////////////////////////////////////////////////////////////////////////
        
        config.alwaysVad = config.getIntParam("alwaysvad",config.alwaysVad);
        // "vad" is read second and wins over "alwaysvad".
        config.alwaysVad = config.getIntParam("vad",config.alwaysVad);  
        config.forceVad = config.getIntParam("forcevad",config.forceVad);
        config.vadByLine = config.getIntParam("vadbyline",config.vadByLine);
        
        config.proximitySensor = config.getIntParam("proximitysensor",config.proximitySensor);

        config.plc = config.getBoolParam("plc",config.plc);
        
        config.aec = config.getIntParam("aec",config.aec);
        
        // aec2 defaults to 1. Below 1 turns aecFast off. 2 sets aecFast 2, and 3 or more also sets
        // aecVolume 2. With 1, an aec above 2 still selects aecFast 2.
        int easy = config.getIntParam("aec2",1);
        if(easy<1)config.aecFast = 0;
        else if(easy>1)
        {
            config.aecFast = 2;
            if(easy>2)config.aecVolume = 2;
        }
        else if(config.aec>2)
        {
            config.aecFast = 2;
        }
        // Fast AEC with AEC on but unsupported is switched to mode 2.
        if(config.aecFast == 1)
            if(config.aec>0)
                if(!config.isAecSupported())
            config.aecFast = 2;
        
        // The explicit keys override every derived value above.
        config.aecFast = config.getIntParam("aec_fast",config.aecFast);
        config.aecVolume = config.getIntParam("aec_volume",config.aecVolume);
        config.aecVolumeChange = config.getIntParam("aecvolumechange",config.aecVolumeChange);
        
        // With AEC off, fast mode 1 is dropped to 0. Other fast modes are kept.
        if(config.aec < 1)
            if(config.aecFast==1)config.aecFast = 0;
        
        
        config.denoise = config.getIntParam("denoise",config.denoise);
        
        config.silenceSuppress = config.getIntParam("silencesupress",config.silenceSuppress);
        // -1 means automatic. It becomes 1 only when latency is over 1000 ms, the bandwidth level
        // is below 1, and the force setting is not 0. It becomes 0 otherwise.
        if(config.silenceSuppress==-1)
        {
            config.silenceSuppress = 0;
            // silenceSuppressForce still holds its earlier value here, because its parameter is
            // read just below.
            if(config.getNetworkLatency()>1000 && config.getBandwidthLevel()<1 && config.silenceSuppressForce!=0)
            {
                phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
                config.silenceSuppress = 1;                
            }           
        }
        
        // A force value of 0 or 1 overrides the automatic result. Other values leave it unchanged.
        config.silenceSuppressForce = config.getIntParam("silencesupressforce",config.silenceSuppressForce);
        if(config.silenceSuppressForce==0)config.silenceSuppress = 0;
        else if(config.silenceSuppressForce==1)config.silenceSuppress = 1;
        
        // Latency over 2000 ms raises the quality level to 3 when it was lower.
        if(PhoneCore.networkQualityLevel<3 && config.getNetworkLatency()>2000)PhoneCore.networkQualityLevel = 3;
                
        config.agc = config.getIntParam("agc",config.agc);
        config.denoise = config.getIntParam("denoise",config.denoise);
        
        // Defaults to the silence suppression setting resolved above.
        config.silenceSuppressFast = config.getIntParam("silencesupress_fast",config.silenceSuppress);
        config.agc = config.getIntParam("agc",config.agc);
        config.agcFast = config.getIntParam("agc_fast",config.agcFast);
        
        // When AEC is below 3 and unsupported, all four processing features are turned off, even
        // if their parameters enabled them. 3 or above skips the support check.
        if(config.aec<3)if(!config.isAecSupported())
        {
            phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
            config.aec = 0;
            config.denoise = 0;
            config.silenceSuppress = 0;
            config.agc = 0;
        }
        
        config.codecFrameCount = config.getIntParam("codecframecount",config.codecFrameCount);
        config.useLastRecvFrameCount = config.getIntParam("uselastrecvframecount",config.useLastRecvFrameCount);
        config.ptime = config.getIntParam("ptime",config.ptime);

        config.incCodecFrameCount = config.getIntParam("inccodecframecount",config.incCodecFrameCount);
        config.incCodecFrameCountHttp = config.getIntParam("inccodecframecounthttp",config.incCodecFrameCountHttp);
        
        
        config.autoServerSelect = config.getBoolParam("autoserverselect",config.autoServerSelect);
        
        config.hasVolume = config.getIntParam("hasvolume",config.hasVolume);
        // "false" turns the volume controls off. "true" raises the value to 1 only when it was
        // below 1.
        String volc = config.getParam("displayvolumecontrols", "");
        if(volc.equalsIgnoreCase("false"))config.hasVolume = 0;
        else if(volc.equalsIgnoreCase("true") && config.hasVolume<1)config.hasVolume = 1;
        
        // -2 marks an absent key.
        int tmchat = config.getIntParam("haschat",-2);
        int textmsg = config.getIntParam("textmessaging", -2);
        // textmessaging wins whenever it is given with -1 or more.
        if(textmsg>=-1)
        PhoneCore.textMessaging=textmsg;
        else
        {
            // Otherwise haschat maps 0 to 0, 1 to 3, 2 to 5, 3 to 6 and 4 to -1. Other values
            // leave textMessaging unchanged.
            if(tmchat>=0)
                switch(tmchat) {
                    case 1: PhoneCore.textMessaging = 3; break;
					
                    case 0: PhoneCore.textMessaging = 0; break;
                    case 2: PhoneCore.textMessaging = 5; break;
                    case 3: PhoneCore.textMessaging = 6;break;
                    case 4: PhoneCore.textMessaging = -1;
                }
        }        
        
        PhoneCore.displayChat = config.getIntParam("displaychat",PhoneCore.displayChat);
        // A negative value is resolved: the default display gives 1, and no GUI, hidden chat or
        // Android gives 0. If none apply it stays negative.
        if(PhoneCore.displayChat<0)
        {
            if(PhoneCore.chatDisplayDefault)PhoneCore.displayChat = 1;
            else if(!PhoneCore.hasGui || PhoneCore.chatHidden || PhoneCore.androidMode)PhoneCore.displayChat = 0;
        }
        
        config.hasCall = config.getIntParam("hascall",config.hasCall);
        
        config.volumeIcons = config.getIntParam("volumeicons", config.volumeIcons);
        
        config.pwdEncrypted = config.getIntParam("pwdencrypted", config.pwdEncrypted);
        
        PhoneCore.encryptionMethod = config.getIntParam("encryptionmethod", PhoneCore.encryptionMethod);
        PhoneCore.encryptionSeries = config.getIntParam("encryptionseries", PhoneCore.encryptionSeries);
        
        // Applied only for series above 1.
        if(PhoneCore.encryptionSeries>1)config.applyEncryptionSeries();
        
        config.aecRecBuffCount = config.getIntParam("aecrecbuffcount", config.aecRecBuffCount);  
        
        config.secondaryStatus = config.getIntParam("secondarystatus",config.secondaryStatus);        
        config.stats = config.getIntParam("stats",config.stats);
        config.stats = config.getIntParam("jsscripstats",config.stats);

        config.stats2 = config.getIntParam("stats2",config.stats2);
          
        config.rtpStat = config.getIntParam("rtpstat",config.rtpStat);
        
        config.sipMsgNotifications = config.getIntParam("sipmsgnotifications",config.sipMsgNotifications);
        
        config.quariviaToJsMode = config.getIntParam("webphonetojsmode",config.quariviaToJsMode);      
        
        config.keepDeviceAwakeInCall = config.getIntParam("keepdeviceawakeincall",config.keepDeviceAwakeInCall);
      
        config.httpSessionTimeout = config.getLongParam("httpsessiontimeout",config.httpSessionTimeout);
        
        config.aecFilterLength = config.getIntParam("aecfilterlength", config.aecFilterLength);
        config.playSideAec = config.getIntParam("playsideaec", config.playSideAec);
        config.checkIfSdpReceived = config.getIntParam("checkifsdpreceived", config.checkIfSdpReceived);
        
        config.autoCfgSave = config.getIntParam("autocfgsave",config.autoCfgSave);
        config.asyncFileSave = config.getIntParam("asyncfilesave",config.asyncFileSave);
        // With automatic saving off, the checkbox for it is hidden.
        if(config.autoCfgSave==0)
        {
            phone.jCheckBox1.setVisible(false);
        }                
                        
        config.unlockPhone = config.getBoolParam("unlockphone",config.unlockPhone);
        
        config.multilineGui = config.getBoolParam("multilinegui",config.multilineGui);
        
        config.handleAppletStop = config.getBoolParam("handleappletstop",config.handleAppletStop);
        
        config.cpuAlwaysPartialLock = config.getBoolParam("cpualwayspartiallock",config.cpuAlwaysPartialLock);
        config.cpuPartialLock = config.getBoolParam("cpupartiallock",config.cpuPartialLock);
        
        config.autoMute = config.getIntParam("automute",config.autoMute);
        config.disableTransferRequests = config.getIntParam("disabletransferrequests",config.disableTransferRequests);
        config.strictLines = config.getIntParam("strictlines",config.strictLines);
        config.strictSsrc = config.getIntParam("strictssrc",config.strictSsrc);       
        config.forceSdp = config.getIntParam("forcesdp",config.forceSdp);
        config.deferIncomingCall = config.getIntParam("deferincomingcall", config.deferIncomingCall);
        config.acceptSettingsFromSip = config.getIntParam("acceptsettingsfromsip",config.acceptSettingsFromSip);
       
        
        // The legacy autoaccept key counts only when enableautoaccept is absent and the value is a
        // boolean string. true gives 3 and false gives 1. The else pairs with the innermost if.
        if(config.getParam("autoaccept","").length()>0 && config.getParam("enableautoaccept","").length()<1)
            if(PhoneCore.isBoolString(config.getParam("autoaccept","")))
                if(config.getBoolParam("autoaccept",false))PhoneCore.enableAutoAccept = 3;
                else PhoneCore.enableAutoAccept = 1;
        
        // An explicit enableautoaccept always wins.
        PhoneCore.enableAutoAccept = config.getIntParam("enableautoaccept",PhoneCore.enableAutoAccept);

        config.autoAcceptDelay = config.getIntParam("autoacceptdelay",config.autoAcceptDelay);
        // Lower-cased with the configured locale. The second key is read after the first and wins.
        config.autoAcceptHeader = config.getParam("autoacceptsipheader",config.autoAcceptHeader).toLowerCase(PhoneCore.locale);
        config.autoAcceptHeader = config.getParam("autoacceptheader",config.autoAcceptHeader).toLowerCase(PhoneCore.locale);
        
        config.autoIgnore = config.getIntParam("autoignore",config.autoIgnore);
       
        config.checkNativeCall = config.getIntParam("checknativecall",config.checkNativeCall);
        
        PhoneCore.nativeCallIntegration = config.getIntParam("nativecallintegration",PhoneCore.nativeCallIntegration);
        config.hideAutoCalls = config.getIntParam("hideautocalls", config.hideAutoCalls);
        config.hideAutoCalls = config.getIntParam("hideautocall", config.hideAutoCalls);
        
        
        config.useNativeAudio = config.getIntParam("usenativeaudio",config.useNativeAudio);
        config.preinitWinAudio = config.getIntParam("preinitwinaudio",config.preinitWinAudio);
        PhoneCore.checkVolumeSettings = config.getIntParam("checkvolumesettings",PhoneCore.checkVolumeSettings);
        
        PhoneCore.separateChatDiag = config.getIntParam("separatechatdiag",PhoneCore.separateChatDiag);
        
        PhoneCore.notifyChatId = config.getIntParam("nitifychatid",PhoneCore.notifyChatId);
        PhoneCore.notifyChatId = config.getIntParam("notifychatid",PhoneCore.notifyChatId);
        
        config.rejectOnPhoneBusy = config.getIntParam("rejectonphonebusy",config.rejectOnPhoneBusy);
        
        int voipbusy=3;
        // The key is handled only when present. Otherwise rejectOnBusy keeps its value until
        // rejectonbusy is read.
        if(config.getParam("rejectonvoipbusy","").length()>0)
        {
            voipbusy=config.getIntParam("rejectonvoipbusy",3);
            // 3 means automatic: latency below 770 ms gives 0, otherwise 1.
            if(voipbusy==3)
                if(config.getNetworkLatency()<770)voipbusy=0;
                else voipbusy=1;
            // Only 0 enables rejecting on busy.
            if(voipbusy==0)config.rejectOnBusy=true;
            else config.rejectOnBusy=false;
        }
        
        config.callForwardOnBusy = config.getParam("callforwardonbusy",config.callForwardOnBusy).trim();
        config.callForwardAlways = config.getParam("callforwardalways",config.callForwardAlways).trim();
        config.callForwardOnNoAnswer = config.getParam("callforwardonnoanswer",config.callForwardOnNoAnswer).trim();
        config.callForwardOnNoAnswerTimeout = config.getIntParam("callforwardonnoanswertimeout",config.callForwardOnNoAnswerTimeout);
        
        
        config.allowTransferNotConnectedCalls = config.getBoolParam("allowtransfernotconnectedcalls",config.allowTransferNotConnectedCalls);
        // Read after rejectonvoipbusy, so an explicit rejectonbusy wins.
        config.rejectOnBusy = config.getBoolParam("rejectonbusy",config.rejectOnBusy);
        config.maxSimCalls = config.getIntParam("maxsimcalls",config.maxSimCalls);
        config.autoHold = config.getIntParam("autohold",config.autoHold);
        config.detectDtmf = config.getIntParam("detectdtmf",config.detectDtmf);
        
        // A single preset controls forwarding and answering. Negative values change nothing, and
        // values 0 to 6 each set a full combination. Values above 6 change nothing either.
        int autofwd = config.getIntParam("autoanswer_forward", config.autoAnswerForward);
        if(autofwd>=0)
        {
            if(autofwd==0)
            {
                config.callForwardAlways = "";config.callForwardTarget = "";config.callForwardOnNoAnswer = "";config.autoIgnore = 0;config.autoAnswer = false; PhoneCore.enableAutoAccept=1;
            }
            else if(autofwd==1)
            {
                config.callForwardAlways = "";config.callForwardTarget = "";config.callForwardOnNoAnswer = "";config.autoIgnore = 0;config.autoAnswer = true;PhoneCore.enableAutoAccept=3;
            }
            else if(autofwd==6)
            {
                config.callForwardAlways = "";config.callForwardTarget = "";config.callForwardOnNoAnswer = "";config.autoIgnore = 0;config.autoAnswer = false; PhoneCore.enableAutoAccept=2;
            }
            else if(autofwd==2)
            {
                // Mode 2 forwards always, taking the first non-empty of always, busy, target and
                // no-answer.
                if(config.callForwardAlways.length()<1)config.callForwardAlways = config.callForwardOnBusy;
                if(config.callForwardAlways.length()<1)config.callForwardAlways = config.callForwardTarget;
                if(config.callForwardAlways.length()<1)config.callForwardAlways = config.callForwardOnNoAnswer;
                
                config.callForwardTarget = "";config.autoIgnore = 0;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }
            else if(autofwd==5)
            {
                // Mode 5 fills the target from always, then from busy. The no-answer target is
                // kept.
                if(config.callForwardTarget.length()<1)config.callForwardTarget = config.callForwardAlways;
                if(config.callForwardTarget.length()<1)config.callForwardTarget = config.callForwardOnBusy;
                
                config.callForwardAlways = "";config.autoIgnore = 0;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }
            else if(autofwd==3)
            {
                // Modes 3 and 4 ignore calls, with levels 1 and 2 respectively.
                config.callForwardAlways = "";config.callForwardTarget = "";config.autoIgnore = 1;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }            
            else if(autofwd==4)
            {
                config.callForwardAlways = "";config.callForwardTarget = "";config.autoIgnore = 2;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }
        }

        PhoneCore.xdidChange = config.getIntParam("xdidchange", PhoneCore.xdidChange);
        // Counts down once per load and is saved back: 3 becomes 2, and once it reaches 0 it stays
        // there.
        if(PhoneCore.xdidChange>0)
        {
            PhoneCore.xdidChange--;
            config.saveIntParam("xdidchange", PhoneCore.xdidChange);
        }
        
            config.recAudioBuffers = config.getIntParam("recaudiobuffers",config.recAudioBuffers);       
            config.recAudioMode = config.getIntParam("recaudiomode",config.recAudioMode);
            
            config.polling = config.getIntParam("polling",config.polling);
            config.polling = config.getIntParam("jsscriptpoll",config.polling);
            config.polling = config.getIntParam("notificationevents",config.polling);
            // Snapshot taken after all three spellings, with "notificationevents" winning.
            config.pollingDefault = config.polling;
            
            config.jsEvents = config.getIntParam("events",config.jsEvents);
            config.jsEvents = config.getIntParam("jsscriptevents",config.jsEvents);
            config.jsEvents = config.getIntParam("jsscriptevent",config.jsEvents);
            config.jsEvents = config.getIntParam("javascriptevents",config.jsEvents);
            
            config.notificationsSingleton = config.getIntParam("notificationssingleton",config.notificationsSingleton);
            config.notificationsSingleton = config.getIntParam("reusenotificationevents",config.notificationsSingleton);
            
            config.notificationEventThread = config.getIntParam("notificationeventthread",config.notificationEventThread);
            
            config.mainTimer = config.getIntParam("maintimer",config.mainTimer);
            
            config.setFinalCodec = config.getIntParam("setfinalcodec",config.setFinalCodec);
            
            config.autoDisableCodec = config.getIntParam("autodisablecodec",config.autoDisableCodec);
            
            config.sendHighLoadNotifications = config.getIntParam("sendhighloadnotifications",config.sendHighLoadNotifications);
            
            
            PhoneCore.checkPermissions = config.getIntParam("checkpermissions", PhoneCore.checkPermissions);
        
        config.answerWithAllCodec = config.getIntParam("answerwithallcodec",config.answerWithAllCodec);
        
        
        
        
        config.ignorePrevHoldState = config.getIntParam("ignoreprevholdstate",config.ignorePrevHoldState);
        
        
        config.dtmfMode = config.getIntParam("dtmfmode",config.dtmfMode);
        config.dtmfWait = config.getIntParam("dtmfwait",config.dtmfWait);
        config.dtmfDuration = config.getIntParam("dtmfduration", config.dtmfDuration);
        
        config.callReceiver = config.getIntParam("callreceiver", config.callReceiver);
        
        // -2 marks an absent key and leaves callReceiver unchanged. -1 and 1 set -1 and 2.
        switch(config.getIntParam("backgroundcalls",-2))
        {
            case -1:
                config.callReceiver = -1;
                break;
            case 0:
                // 0 keeps an explicit 0 and turns every other value into 1.
                if(config.callReceiver!=0)config.callReceiver = 1;
                break;
            case 1:
                {
                    config.callReceiver = 2;
                }
                break;
        }
        
        
        config.pushType = config.getIntParam("pushtype", config.pushType);
        
        
        config.infoContentType = config.getParam("infocontenttype",config.infoContentType);
        config.infoContentType = config.getParam("contenttype", config.infoContentType);
        config.infoContentType = config.getParam("customcontenttype",config.infoContentType);
        
        config.sendEarlyDtmf = config.getIntParam("sendearlydtmf",config.sendEarlyDtmf);
        config.sendEarlyDtmf = config.getIntParam("earlydtmf",config.sendEarlyDtmf);
        
        
        config.pcmaEncMode = config.getIntParam("pcmaencmode", config.pcmaEncMode);
        
        config.mediaTimeout = config.getLongParam("mediatimeout",config.mediaTimeout);
        
        // With no media timeout, the notify value defaults to 0, not to its previous value.
        if(config.mediaTimeout==0)
            config.mediaTimeoutNotify = config.getIntParam("mediatimeoutnotify",0);
        else
            config.mediaTimeoutNotify = config.getLongParam("mediatimeoutnotify",config.mediaTimeoutNotify);
        
        
        // The "set" flag is raised only when the key is present, so the default size does not
        // count as explicitly set.
        if(config.getParam("maxsipmessagesize","").length()>0)
        {
            config.maxSipMessageSizeSet = true;
            config.maxSipMessageSize = config.getIntParam("maxsipmessagesize",config.maxSipMessageSize);
        }        
        config.maxMaxSipMessageSize = config.getIntParam("maxmaxsipmessagesize",config.maxMaxSipMessageSize);
        
        PhoneCore.normalizeNumber = config.getIntParam("normalizenumber", PhoneCore.normalizeNumber);
        
        config.canCloseAudioLine = config.getIntParam("cancloseaudioline", config.canCloseAudioLine);
        
        config.singleAudioStream = config.getIntParam("singleaudiostream", config.singleAudioStream);
        config.forceSingleAudioStream = config.getIntParam("forcesingleautiostream", config.forceSingleAudioStream);
        
        config.strictAudioCheck = config.getIntParam("strictaudiocheck", config.strictAudioCheck);
        
        config.jsAsyncSend = config.getIntParam("jsasyncsend",config.jsAsyncSend);
        
        
        config.separateAudioPlayerForEp = config.getIntParam("separateaudioplayerforep",config.separateAudioPlayerForEp);
        
        config.dnsLookup = config.getIntParam("dnslookup", config.dnsLookup);
        config.saveDnsResults = config.getIntParam("savednsresults", config.saveDnsResults);      
        
        config.waitForClose = config.getIntParam("waitforclose", config.waitForClose);
        
        PhoneCore.destroyMode = config.getIntParam("destroymode", PhoneCore.destroyMode);
        
        PhoneCore.shutdownHook = config.getIntParam("shudownhook", PhoneCore.shutdownHook);

        config.tlsPolicy = config.getIntParam("tlspolicy", config.tlsPolicy);
      
        config.tlsClientCertType = config.getParam("tlsclientcerttype", config.tlsClientCertType);
        config.tlsClientCertFile = config.getParam("tlsclientcertfile", config.tlsClientCertFile);
        config.tlsClientCertPass = config.getParam("tlsclientcertpass", config.tlsClientCertPass);
        config.tlsServerCertType = config.getParam("tlsservercerttype", config.tlsServerCertType); 
        config.tlsServerCertFile = config.getParam("tlsservercertfile", config.tlsServerCertFile);
        config.tlsServerCertPass = config.getParam("tlsservercertpass", config.tlsServerCertPass);
        config.tlsContext = config.getParam("tlscontext", config.tlsContext);
       
        config.sipDomain = config.getParam("sipdomain", config.sipDomain);
		
        PhoneCore.ssidVal = config.getParam("ssidval", PhoneCore.ssidVal);
		
        config.increasePriority = config.getBoolParam("increasepriority", config.increasePriority);
        
        // The same key supplies both the numeric mode and the text.
        PhoneCore.offlineChat = config.getIntParam("offlinechat", PhoneCore.offlineChat);
        PhoneCore.offlineChatText = config.getParam("offlinechat", PhoneCore.offlineChatText).trim();
        
        
        PhoneCore.chatAcceptAsOk = config.getIntParam("chatacceptasok",PhoneCore.chatAcceptAsOk);

        PhoneCore.base64Chat = config.getIntParam("base64chat", PhoneCore.base64Chat);
        
        
        config.useNativeAudioTurnedOffAt = config.getIntParam("usenativeaudioturnedoffat",config.useNativeAudioTurnedOffAt);
        
        config.sendEarlyAck = config.getIntParam("sendearlyack", config.sendEarlyAck);
        
        config.uriParsing = config.getIntParam("uriparsing", config.uriParsing);
        
        config.preferLocalUsername = config.getIntParam("preferlocalusername", config.preferLocalUsername);

        // "true" gives 5 and "false" gives 2. A number n above 0 is shifted to n+3, so 1 becomes 4
        // and 2 becomes 5. 0 stays 0, and a negative or absent value changes nothing.
        String s_earlymedia = config.getParam("sendearlymedia", "");
        if(s_earlymedia.equals("true"))config.sendEarlyMedia = 5;
        else if(s_earlymedia.equals("false"))config.sendEarlyMedia = 2;
        else
        {
            int emx = config.getIntParam("sendearlymedia",-1);
            if(emx>=0)
            {
                if(emx>0)emx=emx+3;             
                config.sendEarlyMedia = emx;
            }
        }
        
        // "earlymedia" is taken unshifted and overrides every result above.
        config.sendEarlyMedia = config.getIntParam("earlymedia",config.sendEarlyMedia);
    }
    catch(Throwable t)
    {
        // Any failure in the main block skips all parameters after the failing line. It marks
        // initErrorState 3 and logs the error.
        config.initErrorState=3;config.logException(3, "init 0", t);
    }
    }        
}
