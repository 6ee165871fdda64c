package quarivia;

// Loads the startup settings: configuration file, logging, platform ports, server and network options.
public class ConfigLoader
{
    /**
     * Both fields must be set before either method runs, because neither is null-checked.
     */
    PhoneCore config = null;
    QuariviaMain phone = null;
    boolean initialized = false;

    private void loadFirstSettings(boolean firstrun)
    {
        try
        {
            PhoneCore.handleExceptions = config.getInt("handleexceptions", PhoneCore.handleExceptions);
            // A negative handleexceptions is clamped to 1.
            if (PhoneCore.handleExceptions < 0)
                PhoneCore.handleExceptions = 1;
            PhoneCore.changeSystemSettings = config.getInt("changesystemsettings", PhoneCore.changeSystemSettings);
            // Only an explicit 0 calls keepSystemSettings.
            if (PhoneCore.changeSystemSettings == 0)
                PhoneCore.keepSystemSettings();
            String configfilename = config.cleanPath(config.getString("configfilename", ""));
            // An empty configfilename keeps the current file names. When it is set,
            // configfilenameex defaults to a name derived from it.
            if (configfilename.length() > 0)
            {
                config.configFileName = configfilename;
                config.configFileNameEx = config.cleanPath(config.getString("configfilenameex", config.deriveConfigFileNameEx(configfilename)));
            }
            PhoneCore.singleInstance = config.getBool("singleinstance", PhoneCore.singleInstance);
            config.applyInstanceSettings();
            config.autoCfgSave = config.getInt("autocfgsave", config.autoCfgSave);
            // Everything above runs on every call. The version checks and resets below run only on
            // the first run.
            if (!firstrun)
                return;
            // resetlevel starts at 20. A configversion change raises it to 201. A cfg file version
            // change raises it to 288 only while it is still 20, so when both change the level
            // stays 201.
            int resetlevel = 20;
            boolean resetsettings = PhoneCore.parseBool(config.getString("resetsettings", ""), false);
            PhoneCore.configVersion = config.getInt("configversion", PhoneCore.configVersion);
            PhoneCore.prevConfigVersion = config.getInt("prevconfigversion", PhoneCore.prevConfigVersion);
            config.resetOnVersionChange = config.getInt("resetsettingsonversionchange", config.resetOnVersionChange);
            config.resetOnConfigChange = config.getInt("resetsettingsonconfigchange", config.resetOnConfigChange);
            if (PhoneCore.prevConfigVersion != PhoneCore.configVersion)
            {
                // An automatic reset on a configversion change needs a positive configversion, no
                // explicit resetsettings, and resetsettingsonversionchange above 1.
                // prevconfigversion is saved whenever the two versions differ, so each change
                // resets at most once.
                if (PhoneCore.configVersion > 0 && !resetsettings && config.resetOnVersionChange > 1)
                {
                    resetsettings = true;
                    resetlevel = 201;
                }
                config.saveSetting("prevconfigversion", PhoneCore.configVersion);
            }
            int puiolderversion = PhoneCore.parseInt(config.getSavedSetting("lastcfgfileversion"), 0);
            // A saved lastcfgfileversion outside 1..999999999 never causes a reset. This includes
            // a missing value, which parses as 0. Any differing value is still overwritten with
            // the current version.
            if (config.resetOnVersionChange > 1 && puiolderversion != config.cfgFileVersion && puiolderversion >= 1 && puiolderversion <= 999999999)
            {
                config.saveSetting("lastcfgfileversion", config.cfgFileVersion);
                if (resetlevel <= 20)
                    resetlevel = 288;
                resetsettings = true;
            }
            else if (puiolderversion != config.cfgFileVersion)
                config.saveSetting("lastcfgfileversion", config.cfgFileVersion);
            // With no valid saved cfg file version, embedded builds get first cfg file handling.
            if (puiolderversion < 1 && PhoneCore.isEmbedded)
                config.onFirstCfgFile();
            if (resetsettings)
                config.resetSettings(0, resetlevel);
        }
        catch (Throwable t)
        {
            // A failure skips the remaining steps of this method and is only logged.
            config.logException(5, "phone.LoadFirstSettings", t);
        }
    }

    private void applyStartupSettings()
    {
        PhoneCore.passPhrase = config.getString("passPhrase", PhoneCore.passPhrase);
        String userdir = config.cleanPath(config.expandPath(config.getString("userdirectory", config.defaultUserDirectory)));
        if (userdir.length() > 0)
            config.setUserDirectory(userdir);
        String userdir2 = config.cleanPath(config.expandPath(config.getString("shortuserdirectory", "")));
        if (userdir2.length() > 0)
            config.shortUserDirectory = config.cleanPath(config.expandPath(userdir2));
        config.storageDir = config.cleanPath(config.expandPath(config.getString("storagedir", config.storageDir)));
        // A directory is created only when its path is non-empty.
        if (config.storageDir.length() > 0)
            config.ensureDirectory(config.storageDir);
        config.logPath = config.cleanPath(config.expandPath(config.getString("logpath", config.logPath)));
        if (config.logPath.length() > 0)
            config.ensureDirectory(config.logPath);
        try
        {
            PhoneCore.logView = config.getInt("canopenlogview", PhoneCore.logView);
            // logview is read after canopenlogview, so it wins when both are set.
            PhoneCore.logView = config.getInt("logview", PhoneCore.logView);
            PhoneCore.maxLogLevel = config.getInt("maxloglevel", PhoneCore.maxLogLevel);
            PhoneCore.minLogLevel = config.getInt("minloglevel", PhoneCore.minLogLevel);
            config.logLevel = config.getInt("loglevel", config.logLevel);
            PhoneCore.useLoggerThread = config.getInt("useloggerthread", PhoneCore.useLoggerThread);
            PhoneCore.indentLogs = config.getInt("indentlogs", PhoneCore.indentLogs);
            PhoneCore.useToolkit = config.getInt("usetoolkit", PhoneCore.useToolkit);
            // usetoolkit 1 resolves to 0 when headless and to 2 otherwise. Any other value is kept
            // as is.
            if (PhoneCore.useToolkit == 1)
            {
                if (PhoneCore.isHeadless)
                    PhoneCore.useToolkit = 0;
                else
                    PhoneCore.useToolkit = 2;
            }
            config.logPolling = config.getInt("logpolling", config.logPolling);
            config.applyLoadedSettings();
            PhoneCore.extClockDiff = config.getLong("extclockdiff", PhoneCore.extClockDiff);
            PhoneCore.fromExe = config.getBool("fromexe", PhoneCore.fromExe);
            // An empty platform leaves all flags as they were. An unknown value sets platform but
            // leaves isWeb and isDesktop unchanged.
            String pentry = config.getString("platform", "").toLowerCase(PhoneCore.lowerCaseLocale).trim();
            if (pentry.length() > 0)
            {
                config.onPlatformSet();
                PhoneCore.platform = pentry;
                if (pentry.equals("web"))
                {
                    PhoneCore.isWeb = true;
                    PhoneCore.isDesktop = false;
                }
                else if (pentry.equals("desktop") || pentry.equals("windesktop") || pentry.equals("winservice") || pentry.equals("winsdk") || pentry.equals("linmacservice") || pentry.equals("macservice") || pentry.equals("linservice") || pentry.equals("linwinservice"))
                {
                    PhoneCore.isWeb = false;
                    PhoneCore.isDesktop = true;
                }
                if (pentry.equals("winservice"))
                    PhoneCore.isService = true;
                if (pentry.equals("linmacservice") || pentry.equals("macservice") || pentry.equals("linservice") || pentry.equals("linwinservice"))
                {
                    PhoneCore.isService = true;
                    PhoneCore.isUnixService = true;
                }
                if (pentry.equals("winsdk"))
                {
                    PhoneCore.isService = true;
                    PhoneCore.isWinSdk = true;
                }
            }
            // API ports depend on the platform the phone runs on
            if (PhoneCore.isUnixService)
            {
                // isUnixService may already be set before this method, and it always implies
                // isService here.
                PhoneCore.isService = true;
                config.setUnixServicePorts();
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneCore.intToStr(config.apiConnectPort));
            }
            else if (PhoneCore.useWebPorts)
            {
                config.apiPort = 0;
                config.apiListenPort = 19422;
                config.apiConnectPort = 19421;
                if (pentry.equals("linmacservice") || pentry.equals("macservice") || pentry.equals("linservice") || pentry.equals("winlinservice") || pentry.equals("linwinservice"))
                {
                    PhoneCore.isService = true;
                    PhoneCore.isUnixService = true;
                    config.setUnixServicePorts();
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + PhoneCore.intToStr(config.apiConnectPort));
                }
                else
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + PhoneCore.intToStr(config.apiConnectPort));
            }
            else if (PhoneCore.isWinSdk)
            {
                config.apiPort = 18622;
                config.apiListenPort = 18622;
                config.apiConnectPort = 18621;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneCore.intToStr(config.apiConnectPort));
                config.apiMode = 0;
            }
            else if (PhoneCore.isService)
            {
                config.apiPort = 18522;
                config.apiListenPort = 18522;
                config.apiConnectPort = 18521;
                if (pentry.equals("linmacservice") || pentry.equals("macservice") || pentry.equals("linservice") || pentry.equals("winlinservice") || pentry.equals("linwinservice"))
                {
                    PhoneCore.isUnixService = true;
                    config.setUnixServicePorts();
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + PhoneCore.intToStr(config.apiConnectPort));
                }
                else
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + PhoneCore.intToStr(config.apiConnectPort));
            }
            else if (PhoneCore.isDesktop && (config.apiPort == 19422 || config.apiListenPort == 0 || config.apiListenPort == 19422))
            {
                config.apiPort = 18422;
                config.apiListenPort = 18422;
                config.apiConnectPort = 18421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneCore.intToStr(config.apiConnectPort));
            }
            else if (PhoneCore.isWeb && config.apiPort == 18422)
            {
                config.apiPort = 19422;
                config.apiListenPort = 0;
                config.apiConnectPort = 19421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + PhoneCore.intToStr(config.apiConnectPort));
            }
            config.encProxyMode = config.getInt("encv2_proxymode", config.encProxyMode);
            config.encTMode = config.getInt("encv2_tmode", config.encTMode);
            // The loglevel thresholds are: above 9 sets the JSSE and HTTP debug properties, above
            // 7 turns on verbose logging, below 2 forces file logging off, and above 4 turns it on
            // if it was off.
            if (config.logLevel > 9)
            {
                PhoneCore.setSystemProperty("javax.net.debug", "all");
                PhoneCore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }
            if (config.logLevel > 7)
            {
                PhoneCore.verboseLogging = true;
            }
            if (config.logLevel < 2)
            {
                if (config.logToFile > 0)
                    config.logToFile = 0;
            }
            else if (config.logLevel > 4 && config.logToFile < 1)
                config.logToFile = 1;
            phone.generatedhkeys = PhoneCore.parseInt(config.getString("generatedhkeys", ""), 0);
            // This is read after the loglevel adjustment, so an explicit logtofile overrides it,
            // and canlogtofile overrides both.
            config.logToFile = config.getInt("logtofile", config.logToFile);
            config.logToFile = config.getInt("canlogtofile", config.logToFile);
            String hlc = config.getString(config.hlcKey, "").trim();
            String hlcnew = config.getString(config.hlcKeyNew, hlc).trim();
            // The new key overrides the old one and falls back to its value. The result is applied
            // only when it is non-empty and differs. hlcState moves to 1 only from 0, only when
            // the key was passed as a startup parameter, and only when the value matches neither
            // saved hlcka nor hlckf.
            if (hlcnew.length() > 0 && !hlcnew.equals(config.hlcValue))
            {
                config.hlcValue = hlcnew;
                if (config.hlcState == 0 && config.hlcValue.length() > 0 && PhoneCore.startupParameters.contains(config.hlcKey + "="))
                {
                    if (!config.hlcValue.equals(config.getSavedSetting("hlcka")) && !config.hlcValue.equals(config.getSavedSetting("hlckf")))
                        config.hlcState = 1;
                }
            }
            PhoneCore.licenseId = config.getString("licenseid", PhoneCore.licenseId).trim();
            int mlc = config.getInt("adbtlc", 0);
            // adbtlc reaches API_SetXChange only when no hlc value is set. 741 maps to 4, 914 maps
            // to 11, other positive values pass through, and 0 or below is ignored. setAdbtlc
            // always gets the raw value.
            if (config.hlcValue.length() < 1)
            {
                if (mlc == 741)
                    phone.API_SetXChange(4);
                else if (mlc == 914)
                    phone.API_SetXChange(11);
                else if (mlc > 0)
                    phone.API_SetXChange(mlc);
            }
            config.setAdbtlc(mlc);
            // A logview above 2 always opens the log frame. A logview of exactly 2 opens it only
            // on an interactive desktop where loglevel and debuglevel are both above 2, and
            // otherwise falls through and just shows the button. A negative logview always hides
            // the button.
            if (PhoneCore.logView > 1 && (PhoneCore.logView > 2 || config.logLevel > 2 && config.debugLevel > 2 && !PhoneCore.isHeadless && !PhoneCore.isWeb && !PhoneCore.isWinSdk && !PhoneCore.isEmbedded && !PhoneCore.isService))
            {
                phone.jButton16.setVisible(true);
                phone.logframe = new LogFrame(config);
                phone.logframe.setTitle(config.translate("Logs"));
                phone.logframe.setSize(640, 480);
                config.setLogFrame(phone.logframe);
            }
            else if (PhoneCore.logView >= 0 && (PhoneCore.logView > 1 || config.logLevel > 2 && config.debugLevel > 2 && !PhoneCore.isHeadless && !PhoneCore.isWeb && !PhoneCore.isWinSdk && !PhoneCore.isEmbedded && !PhoneCore.isService))
                phone.jButton16.setVisible(true);
            else
                phone.jButton16.setVisible(false);
            phone.LogEnvironment();
        }
        catch (Throwable t)
        {
            // A failure here skips the rest of the logging setup, but locale and server setup
            // still run.
            config.reportException(1, "phone.wp.logframe", t);
        }
        try
        {
            config.setLocale(config.getString("locale", ""));
            config.setLanguage(config.getString("language", ""));
            // A language index of -1 marks that neither an index nor a name was given.
            if (PhoneCore.languageIndex < 1 && PhoneCore.languageName.length() < 1)
                PhoneCore.languageIndex = -1;
        }
        catch (Throwable t)
        {
            config.reportException(2, "phone.lang", t);
        }
        try
        {
            // This is only a warning, and any exception from it is ignored so init continues.
            if (phone.mainthread != null)
                phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
        }
        catch (Throwable t)
        {
        }
        config.autoCfgSave = config.getInt("autocfgsave", config.autoCfgSave);
        phone.PutToDebugLog(3,"EVENT," + PhoneCore.productName + " init (from " + " " + PhoneCore.intToStr(phone.sipstackstartfrom) + " loglevel is " + PhoneCore.intToStr(config.logLevel) + ")");
        // Server address priority is serveraddress_orig (defaulting to defaultServerAddress), then
        // serveraddress_user, then serveraddress. If all are empty, the server field is left
        // unchanged.
        String serveraddress = config.getString("serveraddress_orig", PhoneCore.defaultServerAddress);
        if (serveraddress.length() < 1)
            serveraddress = config.getString("serveraddress_user", "");
        if (serveraddress.length() < 1)
            serveraddress = config.getString("serveraddress", "");
        if (serveraddress.length() > 0)
        {
            String server = config.normalizeServerAddress(serveraddress);
            phone.SetFieldServer(server, true, 1);
            config.onServerAddressSet();
        }
        // upperserver is read after upperserveraddress, so it wins when both are set. All upper
        // values are lowercased with lowerCaseLocale and trimmed.
        config.upperServer = config.getString("upperserveraddress", config.upperServer).toLowerCase(PhoneCore.lowerCaseLocale).trim();
        config.upperServer = config.getString("upperserver", config.upperServer).toLowerCase(PhoneCore.lowerCaseLocale).trim();
        PhoneCore.upperServerDomain = config.getString("upperserverdomain", PhoneCore.upperServerDomain).toLowerCase(PhoneCore.lowerCaseLocale).trim();
        PhoneCore.upperServerIp = config.getString("upperserverip", PhoneCore.upperServerIp).toLowerCase(PhoneCore.lowerCaseLocale).trim();
        PhoneCore.upperProxy = config.getString("upperproxy", PhoneCore.upperProxy).toLowerCase(PhoneCore.lowerCaseLocale).trim();
        PhoneCore.upperServerTransport = config.getInt("upperservertransport", PhoneCore.upperServerTransport);
        // Fallback order is domain, then IP, and the domain then defaults to upperServer. For
        // example, with only upperserverip set, both upperServer and upperServerDomain become that
        // IP.
        if (config.upperServer.length() < 1 && PhoneCore.upperServerDomain.length() > 0)
            config.upperServer = PhoneCore.upperServerDomain;
        if (config.upperServer.length() < 1 && PhoneCore.upperServerIp.length() > 0)
            config.upperServer = PhoneCore.upperServerIp;
        if (PhoneCore.upperServerDomain.length() < 1 && config.upperServer.length() > 0)
            PhoneCore.upperServerDomain = config.upperServer;
        if (config.debugLevel >= 5)
            config.putToLog(5, "EVENT, upper server set0 to "  + config.upperServer + " / " + PhoneCore.upperServerDomain + " / " + PhoneCore.upperProxy);
        config.favLocalIp = config.getString("fawlocalip", config.favLocalIp).trim();
        // favlocalip is read after fawlocalip, so it wins.
        config.favLocalIp = config.getString("favlocalip", config.favLocalIp).trim();
        config.localSdpIp = config.getString("localsdpip", config.localSdpIp);
        config.localSdpPort = config.getInt("localsdpport", config.localSdpPort);
        config.localIp = config.getString("localip", config.localIp).trim();
        config.setLocalIp(config.localIp);
        config.bindToLocalIp = config.getInt("bindtolocalip", config.bindToLocalIp);
        config.bindIp = config.getString("bindip", config.bindIp);
        config.rtpBindIp = config.getString("rtpbindip", config.rtpBindIp);
        config.handleSipAlg = config.getInt("handlesipalg", config.handleSipAlg);
        // JVM properties only set the starting values. The keys read below override them, and
        // hasipv6 is read after enableipv6, so it wins.
        if (PhoneCore.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true"))
        {
            config.enableIpv6 = false;
            config.hasIpv4 = true;
        }
        if (PhoneCore.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true"))
        {
            config.enableIpv6 = true;
            config.preferIpv = 2;
        }
        config.inetMode = config.getInt("inet", config.inetMode);
        config.enableIpv6 = config.getBool("enableipv6", config.enableIpv6);
        config.enableIpv6 = config.getBool("hasipv6", config.enableIpv6);
        config.hasIpv4 = config.getBool("hasipv4", config.hasIpv4);
        config.preferIpv = config.getInt("preferipv", config.preferIpv);
        config.listenOnIpv6 = config.getBool("listenonipv6", config.listenOnIpv6);
        config.ipvDualStack = config.getBool("ipvdualstack", config.ipvDualStack);
        config.cropIpv6ScopeId = config.getBool("cropipv6scopeid", config.cropIpv6ScopeId);
        // The resolved flags and state are reset before applyIpSettings runs with the new values.
        config.ipv4Resolved = false;
        config.ipv6Resolved = false;
        config.ipvResolveState = 2;
        config.applyIpSettings(config.getString("inet", PhoneCore.inetToStr(config.inetMode)), config.getString("hasipv4", ""), config.getString("hasipv6", ""), config.getString("preferipv", ""), config.getString("listenonipv6", ""), config.getString("bindip", ""), config.getString("serveraddress", phone.GetFieldServer()), config.getString("proxyaddress", PhoneCore.defaultProxyAddress));
        if (config.debugLevel >= 5)
            config.putToLog(5, "EVENT,ipv inet: " + PhoneCore.inetToStr(config.inetMode) + ", ipv4: " + PhoneCore.boolToStr(config.hasIpv4) + ", ipv6: " + PhoneCore.boolToStr(PhoneCore.ipv6Supported && config.enableIpv6) + ", preferipv: " + PhoneCore.numToStr(config.preferIpv) + ", listenipv6: " + PhoneCore.boolToStr(config.listenOnIpv6) + ", cropscope: " + PhoneCore.boolToStr(config.cropIpv6ScopeId) + ", bindip: " + config.bindIp);
        if (!config.skipBackgroundTask)
            new AsyncTask(config, 9);
        config.ftpAutoProvisioning = config.getString("ftp_autoprovisioning", "").trim();
        config.ftpAddr = config.getString("ftp_addr", config.ftpAddr).trim();
        config.httpAddr = config.getString("http_addr", config.httpAddr).trim();
        config.ftpContacts = config.getString("ftp_contacts", config.ftpContacts).trim();
        config.autoProvisioning = config.getInt("fautoprovisioning", config.autoProvisioning);
        config.loadContacts = config.getInt("loadcontacts", config.loadContacts);
        // autoProvisioning is normalized to 0 or 3. It becomes 3 when above 3, when above 1 with
        // ftp_addr set, or when above 0 with ftp_autoprovisioning set. For example, 2 with only
        // ftp_autoprovisioning set gives 3, while 2 with both empty gives 0.
        if (!(config.autoProvisioning > 3 || (config.autoProvisioning > 1 && config.ftpAddr.length() > 0) || (config.autoProvisioning > 0 && config.ftpAutoProvisioning.length() > 0)))
            config.autoProvisioning = 0;
        else
            config.autoProvisioning = 3;
        // loadContacts becomes 4 when above 4, when above 2 with ftp_addr set, or when above 1
        // with ftp_contacts set. Otherwise values above 1 clamp to 1, and 1 or below is kept.
        if (!(config.loadContacts > 4 || (config.loadContacts > 2 && config.ftpAddr.length() > 0) || (config.loadContacts > 1 && config.ftpContacts.length() > 0)))
        {
            if (config.loadContacts > 1)
                config.loadContacts = 1;
        }
        else
            config.loadContacts = 4;
        // This is applied a second time, after the provisioning and contact values have been
        // normalized.
        config.applyLoadedSettings();
        config.ed137 = config.getInt("ed137", config.ed137);
        config.applyEd137();
        config.maxForwards = config.getInt("maxforwards", config.maxForwards);
        config.defPtt = config.getInt("defptt", config.defPtt);
        config.processMutedRtp = config.getInt("processmutedrtp", config.processMutedRtp);
        config.pttId = config.getInt("pttid", config.pttId);
        config.disconEd137RtpTimeout = config.getInt("disconed137rtptimeout", config.disconEd137RtpTimeout);
        try
        {
            // the subscription counters are reset every 101 inits or after too many failures
            config.initCount++;
            // initCount is incremented before the modulo, so the reset happens on the 101st, 202nd
            // and later inits. More than 30 subscription failures resets on any init. Neither
            // applies unless resetCountersEnabled is set.
            if (PhoneCore.resetCountersEnabled && (config.initCount % 101 == 0 || config.subsFailCount > 30))
            {
                if (config.subsFailCount > 30)
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                else
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                config.subsMaxRetries = 6;
                config.subsLastIndex = -1;
                config.subsCount = 0;
                config.subsErrors = 0;
                config.subsLastTarget = "";
                config.subsLastEvent = "";
                config.subsLastResult = "";
                config.subsSent = 0;
                config.subsReceived = 0;
                config.subsTimeouts = 0;
                config.subsRejected = 0;
                config.subsPending = 0;
                config.subsAccepted = 0;
                config.subsExpired = 0;
                config.subsRetries = 0;
                config.subsRefreshes = 0;
                config.subsFailCount = 0;
                // The handler is restarted only when subscriptions are active and a handler
                // exists.
                if (config.subsActive && config.subsHandler != null)
                    config.subsHandler.restart();
                phone.asynccfgsave = PhoneCore.getAsyncCfgSave();
            }
            // jbInit shares this try with the counter reset, so an exception during the reset
            // skips jbInit and is only reported.
            phone.jbInit();
        }
        catch (Throwable t)
        {
            config.reportException(1, "jbinit", t);
        }
    }

}
