package quarivia;
import java.net.URL;
import java.util.Locale;

/**
 * Runs the phone's startup configuration once. Sources are applied in a fixed order: config files,
 * then page URL parameters, then stored settings, then the command line, so later sources override
 * earlier ones.
 */
public class ConfigLoader {
    quarivia_applet phone = null;
    PhoneCommon config = null;
    boolean initialized = false;

    public ConfigLoader(quarivia_applet phone, PhoneCommon config) {
        this.phone = phone;
        this.config = config;
    }

    /**
     * Each step has its own try block, so a failing step is logged and the remaining steps still
     * run. mainInitFinished stays false until every step has been attempted.
     */
    public void initialize() {
        try {
            // A second call returns at once. The flag is set before any work starts, so a call
            // made while the first is still running also returns.
            if (this.initialized) return;
            this.initialized = true;
            if (this.config != null) {
                this.config.mainInitFinished = false;
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn000", throwable);
        }
        if (this.phone != null && this.phone.mainthread != null) {
            this.phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        try {
            this.loadConfiguration();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn1", throwable);
        }
        try {
            this.applyStartupSettings();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn2", throwable);
        }
        try {
            this.applySettings();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn3", throwable);
        }
        try {
            this.configureServer();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn4", throwable);
        }
        try {
            this.loadConfig();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn5", throwable);
        }
        try {
            this.applyStoredSettings();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn6", throwable);
        }
        try {
            this.applyStartupSettings2();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn7", throwable);
        }
        // A step can ask for a reload by setting reloadReason. The counter is cleared before the
        // command line is applied again, and cleared again afterwards, so this runs only one extra
        // pass and never loops.
        if (this.config.reloadReason > 0) {
            int n = this.config.reloadReason;
            this.config.reloadReason = 0;
            this.phone.PutToDebugLog(5, "EVENT,load config again on clearead B " + PhoneCommon.intToStr(n));
            this.applyCommandLine();
            this.config.afterReload();
            this.config.reloadReason = 0;
        }
        try {
            // Clearing the command line makes any later applyCommandLine or computeCommandLineHash
            // call return at once.
            quarivia_applet.commandline = "";
            this.config.mainInitFinished = true;
            // The shared instance is published only after every step has run, so readers never see
            // a half-loaded config.
            PhoneCommon.instance = this.config;
            if (this.config.logLevel >= 6) {
                this.phone.PutToDebugLog(6, "EVENT," + PhoneCommon.productName + " main init finished");
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn888", throwable);
        }
    }

    private void loadConfiguration() {
        // Status 5 to 9 means init already ran. Because that range returns here, the reset below
        // only applies to status below 1 or 10 and above.
        if (this.phone.modulestatus >= 5 && this.phone.modulestatus < 10) {
            this.phone.PutToDebugLog(5, "EVENT,on init already done " + PhoneCommon.intToStr(this.phone.modulestatus));
            return;
        }
        if (this.phone.modulestatus < 1 || this.phone.modulestatus >= 5) {
            this.phone.SetModuleStatus(1, 30);
        }
        try {
            if (this.config == null) {
                this.config = PhoneCommon.getInstance();
                this.phone.common = this.config;
                this.phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        }
        catch (Throwable throwable) {
            PhoneCommon.logStaticError("ERROR: err424", throwable);
        }
        this.config.setEntryName("wmain");
        this.phone.PutToDebugLog(5, "EVENT,on init " + PhoneCommon.intToStr(this.config.logLevel) + " " + PhoneCommon.intToStr(this.config.debugLevel));
        try {
            // The platform default is saved only once, before it is forced to English. This keeps
            // the original locale available on repeated init.
            if (this.phone.deflocale == null) {
                this.phone.deflocale = Locale.getDefault();
            }
            if (!(PhoneCommon.keepLocale || PhoneCommon.silentMode || PhoneCommon.customLocale)) {
                Locale.setDefault(Locale.ENGLISH);
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.setlocaledef", throwable);
        }
        try {
            this.phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; ++i) {
                this.phone.blinkiglines[i] = 0;
            }
        }
        catch (Throwable throwable) {
        }
        this.config.reloadReason = 0;
        // a few parameters have to be known before the full command line is applied
        try {
            if (quarivia_applet.commandline.length() > 0) {
                // These lookups need "\r\n" before the key. A key on the very first line matches
                // only if the command line starts with "\r\n".
                if (quarivia_applet.commandline.indexOf("\r\nresetsettingsonconfigchange=") >= 0) {
                    this.config.resetSettingsOnConfigChange = PhoneCommon.toInt(this.config.getBetween(quarivia_applet.commandline, "\r\nresetsettingsonconfigchange=", "\r\n", false).trim(), this.config.resetSettingsOnConfigChange);
                }
                if (quarivia_applet.commandline.indexOf("\r\nloglevel=") >= 0) {
                    this.config.logLevel = PhoneCommon.toInt(this.config.getBetween(quarivia_applet.commandline, "\r\nloglevel=", "\r\n", false).trim(), this.config.logLevel);
                    this.config.applyLogLevel();
                }
                // A reset needs both a stored and a current hash that differ. On the first run no
                // hash is stored, so nothing is reset. The current hash is stored every time, even
                // when empty.
                if (this.config.resetSettingsOnConfigChange > 1) {
                    String storedHash = this.config.getStoredSetting("commandlinehash", "");
                    String currentHash = this.computeCommandLineHash();
                    if (storedHash.length() > 0 && currentHash.length() > 0 && !storedHash.equalsIgnoreCase(currentHash)) {
                        this.config.resetSettings(0, 191);
                    }
                    this.config.storeSetting("commandlinehash", currentHash);
                }
                // Log level is read again after a possible reset, so the command line value
                // applies even if the reset changed it.
                if (quarivia_applet.commandline.indexOf("\r\nloglevel=") >= 0) {
                    this.config.logLevel = PhoneCommon.toInt(this.config.getBetween(quarivia_applet.commandline, "\r\nloglevel=", "\r\n", false).trim(), this.config.logLevel);
                    this.config.applyLogLevel();
                }
                if (quarivia_applet.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    PhoneCommon.handleExceptions = PhoneCommon.toInt(this.config.getBetween(quarivia_applet.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), PhoneCommon.handleExceptions);
                }
                if (quarivia_applet.commandline.indexOf("\r\nuserdirectory=") >= 0) {
                    String directory = this.config.getBetween(quarivia_applet.commandline, "\r\nuserdirectory=", "\r\n", false).trim();
                    if (directory.length() > 0) {
                        this.config.setUserDirectory(directory);
                    }
                }
                if (quarivia_applet.commandline.indexOf("\r\nshortuserdirectory=") >= 0) {
                    String directory = this.config.getBetween(quarivia_applet.commandline, "\r\nshortuserdirectory=", "\r\n", false).trim();
                    if (directory.length() > 0) {
                        this.config.shortUserDirectory = this.config.normalizeDir(this.config.cleanPath(directory));
                    }
                }
                // This matches only the exact lowercase line "resetsettings=true" with no spaces.
                // It also needs resetSettingsOnConfigChange of at least 1.
                if (this.config.resetSettingsOnConfigChange > 0 && quarivia_applet.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
                    this.config.resetSettings(0, 18);
                    if (this.config.savedSettings != null) {
                        this.config.savedSettings.clear();
                    }
                    if (this.config.sessionSettings != null) {
                        this.config.sessionSettings.clear();
                    }
                    if (this.config.profileSettings != null) {
                        this.config.profileSettings.clear();
                    }
                    if (this.config.extraSettings != null) {
                        this.config.extraSettings.clear();
                    }
                }
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone preparse command line", throwable);
        }
        try {
            String configPath = "";
            String configContent = "";
            // The first existing file wins. Search order is the plain name, appDirectory,
            // shortUserDirectory, userDirectory, then workingDirectory. A directory equal to the
            // one checked before it is skipped.
            if (this.config.fileExists(PhoneCommon.configFileName)) {
                configPath = PhoneCommon.configFileName;
            } else if (this.config.fileExists(this.config.appDirectory + PhoneCommon.configFileName)) {
                configPath = this.config.appDirectory + PhoneCommon.configFileName;
            } else if (this.config.shortUserDirectory.length() > 0 && this.config.fileExists(this.config.shortUserDirectory + PhoneCommon.configFileName)) {
                configPath = this.config.shortUserDirectory + PhoneCommon.configFileName;
            } else if (this.config.userDirectory.length() > 0 && !this.config.shortUserDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.userDirectory + PhoneCommon.configFileName)) {
                configPath = this.config.userDirectory + PhoneCommon.configFileName;
            } else if (this.config.workingDirectory.length() > 0 && !this.config.workingDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.workingDirectory + PhoneCommon.configFileName)) {
                configPath = this.config.workingDirectory + PhoneCommon.configFileName;
            } else if (!PhoneCommon.configFileName.equalsIgnoreCase("wpcfg.ini")) {
                if (this.config.fileExists("wpcfg.ini")) {
                    configPath = "wpcfg.ini";
                } else if (this.config.fileExists(this.config.appDirectory + "wpcfg.ini")) {
                    configPath = this.config.appDirectory + "wpcfg.ini";
                } else if (this.config.shortUserDirectory.length() > 0 && this.config.fileExists(this.config.shortUserDirectory + "wpcfg.ini")) {
                    configPath = this.config.shortUserDirectory + "wpcfg.ini";
                } else if (this.config.userDirectory.length() > 0 && !this.config.shortUserDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.userDirectory + "wpcfg.ini")) {
                    configPath = this.config.userDirectory + "wpcfg.ini";
                } else if (this.config.workingDirectory.length() > 0 && !this.config.workingDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.workingDirectory + "wpcfg.ini")) {
                    configPath = this.config.workingDirectory + "wpcfg.ini";
                }
            }
            if (configPath.length() > 0) {
                this.phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + configPath);
                configContent = this.config.readConfigFile(configPath, true);
                String oldServerDetails = this.config.getStoredSetting("oldserverdetails", "");
                String serverDetails = this.config.parseConfigContent(configContent, 1);
                // A server change resets settings only when all of these hold:
                // resetSettingsOnConfigChange is above 1, no reload is pending, both old and new
                // server details are non-empty and differ, no session is active, and the reset
                // succeeds. The file is then parsed again in mode 1011 over the reset settings.
                if (this.config.resetSettingsOnConfigChange > 1 && this.config.reloadReason <= 0 && serverDetails.length() > 0 && oldServerDetails.length() > 0 && !serverDetails.equalsIgnoreCase(oldServerDetails) && (this.config.session == null || !this.config.session.isActive()) && this.config.resetSettings(0, 192)) {
                    this.config.parseConfigContent(configContent, 1011);
                }
                // Empty server details never overwrite the stored ones, so the next comparison
                // still has a baseline.
                if (serverDetails.length() > 0) {
                    this.config.storeSetting("oldserverdetails", serverDetails);
                }
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.fileparams21", throwable);
        }
        try {
            String configPath = "";
            String unusedContent = "";
            if (this.config.fileExists(PhoneCommon.secondaryConfigFileName)) {
                configPath = PhoneCommon.secondaryConfigFileName;
            } else if (this.config.fileExists(this.config.appDirectory + PhoneCommon.secondaryConfigFileName)) {
                configPath = this.config.appDirectory + PhoneCommon.secondaryConfigFileName;
            } else if (this.config.userDirectory.length() > 0 && this.config.fileExists(this.config.userDirectory + PhoneCommon.secondaryConfigFileName)) {
                configPath = this.config.userDirectory + PhoneCommon.secondaryConfigFileName;
            } else if (this.config.workingDirectory.length() > 0 && !this.config.workingDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.workingDirectory + PhoneCommon.secondaryConfigFileName)) {
                configPath = this.config.workingDirectory + PhoneCommon.secondaryConfigFileName;
            } else if (this.config.fileExists(PhoneCommon.secondaryConfigFileName)) {
                configPath = PhoneCommon.secondaryConfigFileName;
            }
            if (configPath.length() > 0) {
                this.phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + configPath);
                // Only the side effects of reading this file are used; its returned content is not
                // kept.
                this.config.readConfigFile(configPath, false);
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.fileparams22", throwable);
        }
        if (!PhoneCommon.skipUrlParams) {
            try {
                URL pageUrl = this.config.getPageUrl();
                // Falls back to the document base. Failures there are ignored and just leave the
                // URL null.
                if (pageUrl == null) {
                    try {
                        pageUrl = this.phone.getDocumentBase();
                    }
                    catch (Throwable throwable) {
                    }
                }
                if (pageUrl != null) {
                    String urlText = pageUrl.toString();
                    if (urlText != null && urlText.indexOf("?") > -1) {
                        this.config.log(5, "EVENT,read doc parameters");
                        // Everything after the first '?' is passed on, including any '#' fragment.
                        String query = urlText.substring(urlText.indexOf("?") + 1);
                        this.phone.parseDOCParams(query);
                    }
                }
            }
            catch (Throwable throwable) {
                if (!PhoneCommon.suppressUrlErrors && !PhoneCommon.silentMode) {
                    this.config.logException(5, "phone.loadurlparams", throwable);
                }
            }
        }
        try {
            // The command line is applied after stored settings, so its values override them. A
            // reload requested during this sequence repeats it once, without reloading stored
            // settings.
            this.phone.LoadSettings();
            this.applyCommandLine();
            this.loadFirstSettings(true);
            if (this.config.reloadReason > 0) {
                int n = this.config.reloadReason;
                this.config.reloadReason = 0;
                this.phone.PutToDebugLog(5, "EVENT,load config again on clearead A " + PhoneCommon.intToStr(n));
                this.applyCommandLine();
                this.config.afterReload();
                this.loadFirstSettings(false);
                this.config.reloadReason = 0;
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.fileparams23", throwable);
        }
        // Set even when earlier steps failed. It only means loading was attempted.
        this.config.configLoaded = true;
    }

    /**
     * Applies "\r\n"-separated key=value or key:value lines from the command line as settings. At
     * most 2000 lines are read.
     */
    private void applyCommandLine() {
        try {
            if (quarivia_applet.commandline.length() < 1) {
                return;
            }
            String remaining = quarivia_applet.commandline;
            String lineText = "";
            String paramName = "";
            String paramValue = "";
            String paramText = "";
            int paramCount = 0;
            if (this.config.debugLevel >= 5) {
                this.config.log(5, "EVENT,read commandline parameters");
            }
            // each line holds one key=value (or key:value) parameter
            for (int i = 0; i < 2000 && remaining.length() >= 1; ++i) {
                String line = this.config.getBefore(remaining, "\r\n", false);
                remaining = this.config.getAfter(remaining, "\r\n", false);
                if (line.length() < 3) continue;
                String rawKey = "";
                String rawValue = "";
                // 61 is '=' and 58 is ':'. When a line has '=' after its first character it is
                // split on '=', and ':' is used only when there is no such '='.
                if (line.indexOf(61) > 0) {
                    rawKey = this.config.getBefore(line, "=", false);
                    rawValue = this.config.getAfter(line, "=", false);
                } else if (line.indexOf(58) > 0) {
                    rawKey = this.config.getBefore(line, ":", false);
                    rawValue = this.config.getAfter(line, ":", false);
                }
                String key = rawKey.trim();
                String value = rawValue.trim();
                // Keys starting with '#', '/' or '-' are treated as comments. Lines with an empty
                // key or an empty value are ignored.
                if (key.length() < 1 || value.length() < 1 || key.charAt(0) == '#' || key.charAt(0) == '/' || key.charAt(0) == '-') continue;
                // A value already set through the API takes precedence, and the command line entry
                // is dropped.
                String apiValue = this.config.getApiParameter(key);
                if (apiValue.length() > 0) {
                    if (this.config.logLevel > 5) {
                        this.phone.PutToDebugLog(6, "EVENT,keep parameter for " + key + " set by API (" + apiValue + ") instead of cmdline (" + value + ")");
                    }
                    continue;
                }
                // Quotes are removed only when they wrap the whole value. For example, "\"abc\""
                // becomes "abc", while "\"abc" is kept as it is.
                if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                    value = value.substring(1, value.length() - 1).trim();
                }
                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                    key = key.substring(1, key.length() - 1).trim();
                }
                String decoded = this.config.decodeValue(value);
                boolean isDefault = false;
                // "DEF" restores the default value, and the line is skipped when the key has no
                // default. "NULL" clears the value. Both are passed on as defaults. "undefined" is
                // ignored.
                if (decoded.length() == 3 && decoded.equals("DEF")) {
                    decoded = this.config.getDefaultValue(this.config.defaultSettings, key);
                    if (decoded == null) continue;
                    isDefault = true;
                } else if (decoded.length() == 4 && decoded.equals("NULL")) {
                    decoded = "";
                    isDefault = true;
                } else if (decoded.length() == 9 && decoded.equals("undefined")) continue;
                this.config.rememberParameter(key, decoded);
                // settingsChanged is set only when applySetting reports that the setting was
                // accepted.
                if (!this.config.applySetting(key, decoded, true, 777, isDefault)) continue;
                this.config.settingsChanged = true;
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.commandlineparams", throwable);
        }
    }

    /**
     * Hashes the server related command line values, so a change of server can be detected across
     * runs. Returns "" when there is no command line or on error, and line 146 treats "" as "do
     * not reset".
     */
    private String computeCommandLineHash() {
        try {
            if (quarivia_applet.commandline.length() < 1) {
                return "";
            }
            String remaining = quarivia_applet.commandline;
            String lineText = "";
            String paramName = "";
            String paramValue = "";
            // only the server related parameters go into the hash
            String hashInput = "x";
            for (int i = 0; i < 2000 && remaining.length() >= 1; ++i) {
                String line = this.config.getBefore(remaining, "\r\n", false);
                remaining = this.config.getAfter(remaining, "\r\n", false);
                if (line.length() < 3) continue;
                String rawKey = "";
                String rawValue = "";
                if (line.indexOf(61) > 0) {
                    rawKey = this.config.getBefore(line, "=", false);
                    rawValue = this.config.getAfter(line, "=", false);
                } else if (line.indexOf(58) > 0) {
                    rawKey = this.config.getBefore(line, ":", false);
                    rawValue = this.config.getAfter(line, ":", false);
                }
                String key = rawKey.trim();
                String value = rawValue.trim();
                if (key.length() < 1 || value.length() < 1 || key.charAt(0) == '#' || key.charAt(0) == '/' || key.charAt(0) == '-') continue;
                if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                    value = value.substring(1, value.length() - 1).trim();
                }
                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                    key = key.substring(1, key.length() - 1).trim();
                }
                String decoded = this.config.decodeValue(value);
                // Only values are added, lowercased and in command line order. Reordering these
                // keys changes the hash, while changing letter case does not.
                if (key.equalsIgnoreCase("isserver") || key.equalsIgnoreCase("serveraddress") || key.equalsIgnoreCase("proxyaddress") || key.equalsIgnoreCase("serveraddress_user") || key.equalsIgnoreCase("serveraddress_orig") || key.equalsIgnoreCase("sipproxy") || key.equalsIgnoreCase("websocketurl") || key.equalsIgnoreCase("platform")) {
                    hashInput = hashInput + decoded.toLowerCase();
                }
            }
            return this.config.hash(hashInput);
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.commandlineparamshash", throwable);
            return "";
        }
    }
}
