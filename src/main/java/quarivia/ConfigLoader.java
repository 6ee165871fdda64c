/*
 * Runs the one-time startup of the phone. It gathers settings from a CRLF-separated command line,
 * config files searched across several directories, the page URL query, and stored settings, and
 * writes them into the shared PhoneCore object. It then applies them to logging, platform flags,
 * API ports, network, codec, audio-processing and video fields, and finally to the Swing widgets
 * before it starts the main timer. initialize drives seven phases in a fixed order, each inside
 * its own try/catch, so a failure in one phase is logged under its own tag and the later phases
 * still run. PhoneCore.reloadReason is the shared signal between phases: when it is above zero,
 * the command line is applied again and afterReload is called. Later phases rely on fields set by
 * earlier ones, for example the directories and log level found before any file is searched.
 */
package quarivia;
import java.awt.Color;
import java.net.URL;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * One instance performs one startup for one phone object and one PhoneCore; every private method
 * reads and writes the same two objects held in the fields below.
 */
public class ConfigLoader {
    /**
     * The phone object whose debug log, module status, text fields and widgets are read and
     * changed during startup. initialize checks it for null only before its first warning; the
     * phases call it directly.
     */
    quarivia_2 phone = null;
    /**
     * The PhoneCore that receives every setting. It may start as null, in which case
     * loadConfiguration fetches the shared instance and also stores it in phone.common, so both
     * objects point at the same configuration.
     */
    PhoneCore config = null;
    /**
     * Set by the first initialize call before any phase runs, so a second call returns at once
     * even when the first one failed part way.
     */
    boolean initialized = false;

    /**
     * Only stores the two references; no settings are read until initialize is called.
     */
    public ConfigLoader(quarivia_2 phone, PhoneCore config) {
        this.phone = phone;
        this.config = config;
    }

    /**
     * Runs the phases in this order: loadConfiguration, applyStartupSettings, applySettings,
     * configureServer, loadConfig, applyStoredSettings, applyStartupSettings2. Then it handles any
     * pending reload request and publishes the configuration as PhoneCore.instance. Each phase has
     * its own catch with a distinct tag, from OnInitInnn1 to OnInitInnn7, so a log line shows
     * which phase failed, and the phases after it still run.
     */
    public void initialize() {
        try {
            // The flag is set before any other work, so even when a later phase throws, a repeated
            // call to initialize does not run the startup a second time.
            if (this.initialized) return;
            this.initialized = true;
            if (this.config != null) {
                // Cleared while startup runs and set back to true near the end, so code reading
                // mainInitFinished can tell that init is still in progress.
                this.config.mainInitFinished = false;
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn000", throwable);
        }
        // A main thread that already exists is only reported at level 3; startup goes on
        // regardless.
        if (this.phone != null && this.phone.mainthread != null) {
            this.phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        try {
            // Reads all configuration sources and fills PhoneCore; every later phase depends on
            // the values set here.
            this.loadConfiguration();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn1", throwable);
        }
        try {
            // Applies directories, logging, platform flags, API ports, license fields, locale,
            // server and IP settings, provisioning, and the GUI build through jbInit.
            this.applyStartupSettings();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn2", throwable);
        }
        try {
            // Runs loadParameters, the long list of protocol, codec, audio and feature keys.
            this.applySettings();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn3", throwable);
        }
        try {
            // Hands the phone and config to a fresh PhoneInit object for server setup.
            this.configureServer();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn4", throwable);
        }
        try {
            // Reads encryption, tunneling, custom headers, SIPREC, external API entries and video
            // settings.
            this.loadConfig();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn5", throwable);
        }
        try {
            // Applies codec lists, decides the echo cancellation, denoise and gain values, gates
            // codecs by level, then sets the look and feel and colors.
            this.applyStoredSettings();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn6", throwable);
        }
        try {
            // Fills the credential and callto fields, sets widget visibility, and starts the main
            // timer.
            this.applyStartupSettings2();
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn7", throwable);
        }
        // A phase may have set reloadReason above zero after the last check in loadConfiguration.
        // The command line is applied again so its values win over whatever the reload brought
        // back. The value is copied into n for the log line before it is cleared. It is cleared
        // again after afterReload, so a request made inside afterReload does not start another
        // pass.
        if (this.config.reloadReason > 0) {
            int n = this.config.reloadReason;
            this.config.reloadReason = 0;
            this.phone.PutToDebugLog(5, "EVENT,load config again on clearead B " + PhoneCore.intToStr(n));
            this.applyCommandLine();
            this.config.afterReload();
            this.config.reloadReason = 0;
        }
        try {
            // The command line is a static string on quarivia_2. Emptying it here makes any later
            // call to applyCommandLine or computeCommandLineHash return early, because both check
            // for a length below 1.
            quarivia_2.commandline = "";
            this.config.mainInitFinished = true;
            // The configuration is published as the shared instance only after every phase has
            // run, whether or not a phase failed.
            PhoneCore.instance = this.config;
            if (this.config.logLevel >= 6) {
                this.phone.PutToDebugLog(6, "EVENT," + PhoneCore.productName + " main init finished");
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.OnInitInnn888", throwable);
        }
    }

    /**
     * Reads all configuration sources in order of rising precedence. First a few keys are pre-read
     * from the command line, then the main config file, then a secondary file, then the page URL
     * query, then stored settings, and finally the full command line. A reset of stored settings
     * can happen at three points: when the command-line server hash changes, when the file's
     * server details change, and when versions change in loadFirstSettings.
     */
    private void loadConfiguration() {
        // A module status from 5 to 9 means init was already done. The method then returns without
        // reading anything and without setting configLoaded at the end.
        if (this.phone.modulestatus >= 5 && this.phone.modulestatus < 10) {
            this.phone.PutToDebugLog(5, "EVENT,on init already done " + PhoneCore.intToStr(this.phone.modulestatus));
            return;
        }
        // Any status outside 1..4 is moved to 1. The second argument, 30, is passed as is; the
        // final phase passes 31 when it moves the status to 2.
        if (this.phone.modulestatus < 1 || this.phone.modulestatus >= 5) {
            this.phone.SetModuleStatus(1, 30);
        }
        try {
            // Only when the constructor got no configuration. The shared instance is fetched and
            // stored in phone.common as well. A failure here is logged through the static logger,
            // since no configuration object exists yet to log through.
            if (this.config == null) {
                this.config = PhoneCore.getInstance();
                this.phone.common = this.config;
                this.phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        }
        catch (Throwable throwable) {
            PhoneCore.logStaticError("ERROR: err424", throwable);
        }
        // The entry name is recorded before the first log line that prints the log and debug
        // levels.
        this.config.setEntryName("wmain");
        this.phone.PutToDebugLog(5, "EVENT,on init " + PhoneCore.intToStr(this.config.logLevel) + " " + PhoneCore.intToStr(this.config.debugLevel));
        try {
            // The JVM default locale is saved only once, before it may be replaced below, so
            // phone.deflocale keeps the value the process started with.
            if (this.phone.deflocale == null) {
                this.phone.deflocale = Locale.getDefault();
            }
            // English becomes the default locale unless keepLocale, silentMode or customLocale is
            // set. Calls that use the default locale, such as the toLowerCase() without an
            // argument in loadConfig, follow this choice.
            if (!(PhoneCore.keepLocale || PhoneCore.silentMode || PhoneCore.customLocale)) {
                Locale.setDefault(Locale.ENGLISH);
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.setlocaledef", throwable);
        }
        try {
            // A fresh six-element int array. Java already sets every element to 0; the loop clears
            // indexes 1 to 4 explicitly.
            this.phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; ++i) {
                this.phone.blinkiglines[i] = 0;
            }
        }
        catch (Throwable throwable) {
        }
        // Cleared before the pre-parse, so only reload requests made during this load are seen by
        // the check near the end of the method.
        this.config.reloadReason = 0;
        // a few parameters have to be known before the full command line is applied
        try {
            // Every pattern below includes the leading CRLF, so it matches only a key that comes
            // after a line break. getBetween returns the text up to the next CRLF, and toInt falls
            // back to the current value when that text is not a number.
            if (quarivia_2.commandline.length() > 0) {
                if (quarivia_2.commandline.indexOf("\r\nresetsettingsonconfigchange=") >= 0) {
                    // resetsettingsonconfigchange is needed before the full command line is
                    // applied, because it decides whether the hash check below may reset stored
                    // settings.
                    this.config.resetSettingsOnConfigChange = PhoneCore.toInt(this.config.getBetween(quarivia_2.commandline, "\r\nresetsettingsonconfigchange=", "\r\n", false).trim(), this.config.resetSettingsOnConfigChange);
                }
                // The log level is taken from the command line before any reset, so messages
                // logged while resetting use the requested level; applyLogLevel puts the new value
                // into effect.
                if (quarivia_2.commandline.indexOf("\r\nloglevel=") >= 0) {
                    this.config.logLevel = PhoneCore.toInt(this.config.getBetween(quarivia_2.commandline, "\r\nloglevel=", "\r\n", false).trim(), this.config.logLevel);
                    this.config.applyLogLevel();
                }
                // Only with a value above 1. The hash of the server-related command-line values is
                // compared with the hash stored by the last run. For example, stored "abc" and
                // current "abd" reset settings with reason 191, while an empty stored hash on a
                // first run only stores the current one.
                if (this.config.resetSettingsOnConfigChange > 1) {
                    String storedHash = this.config.getStoredSetting("commandlinehash", "");
                    String currentHash = this.computeCommandLineHash();
                    if (storedHash.length() > 0 && currentHash.length() > 0 && !storedHash.equalsIgnoreCase(currentHash)) {
                        this.config.resetSettings(0, 191);
                    }
                    // The current hash is stored whether or not a reset happened. When hashing
                    // failed, the empty string is stored, and the next run then skips the
                    // comparison.
                    this.config.storeSetting("commandlinehash", currentHash);
                }
                // Read again after the possible reset, so the command-line log level is in force
                // afterwards whatever resetSettings changed.
                if (quarivia_2.commandline.indexOf("\r\nloglevel=") >= 0) {
                    this.config.logLevel = PhoneCore.toInt(this.config.getBetween(quarivia_2.commandline, "\r\nloglevel=", "\r\n", false).trim(), this.config.logLevel);
                    this.config.applyLogLevel();
                }
                // PhoneCore.handleExceptions is a static field; setting it here lets the command
                // line change exception handling before any file is read.
                if (quarivia_2.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    PhoneCore.handleExceptions = PhoneCore.toInt(this.config.getBetween(quarivia_2.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), PhoneCore.handleExceptions);
                }
                // The user directory is set now because the config file search below looks inside
                // it. An empty value after trimming is ignored.
                if (quarivia_2.commandline.indexOf("\r\nuserdirectory=") >= 0) {
                    String directory = this.config.getBetween(quarivia_2.commandline, "\r\nuserdirectory=", "\r\n", false).trim();
                    if (directory.length() > 0) {
                        this.config.setUserDirectory(directory);
                    }
                }
                // cleanPath then normalizeDir are applied before the short directory is stored; it
                // is the third place the file search checks.
                if (quarivia_2.commandline.indexOf("\r\nshortuserdirectory=") >= 0) {
                    String directory = this.config.getBetween(quarivia_2.commandline, "\r\nshortuserdirectory=", "\r\n", false).trim();
                    if (directory.length() > 0) {
                        this.config.shortUserDirectory = this.config.normalizeDir(this.config.cleanPath(directory));
                    }
                }
                // Needs resetsettingsonconfigchange above 0 and an exact "resetsettings=true" line
                // with CRLF on both sides. Settings are reset with reason 18 and the four settings
                // maps are emptied; each map is checked for null first, so a missing map is
                // skipped.
                if (this.config.resetSettingsOnConfigChange > 0 && quarivia_2.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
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
            // Looks for the main config file in this order: the plain name, which is relative to
            // the process working directory, then appDirectory, shortUserDirectory, userDirectory
            // when it differs from the short one, and workingDirectory when it differs from
            // userDirectory. The first existing file wins; later places are not checked.
            String configPath = "";
            String configContent = "";
            if (this.config.fileExists(PhoneCore.configFileName)) {
                configPath = PhoneCore.configFileName;
            } else if (this.config.fileExists(this.config.appDirectory + PhoneCore.configFileName)) {
                configPath = this.config.appDirectory + PhoneCore.configFileName;
            } else if (this.config.shortUserDirectory.length() > 0 && this.config.fileExists(this.config.shortUserDirectory + PhoneCore.configFileName)) {
                configPath = this.config.shortUserDirectory + PhoneCore.configFileName;
            } else if (this.config.userDirectory.length() > 0 && !this.config.shortUserDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.userDirectory + PhoneCore.configFileName)) {
                configPath = this.config.userDirectory + PhoneCore.configFileName;
            } else if (this.config.workingDirectory.length() > 0 && !this.config.workingDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.workingDirectory + PhoneCore.configFileName)) {
                configPath = this.config.workingDirectory + PhoneCore.configFileName;
            } else if (!PhoneCore.configFileName.equalsIgnoreCase("wpcfg.ini")) {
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
                // readConfigFile returns the file text, which is kept so it can be parsed a second
                // time after a reset.
                configContent = this.config.readConfigFile(configPath, true);
                // Read before the new content is parsed, so it still holds the server details
                // stored by the previous run.
                String oldServerDetails = this.config.getStoredSetting("oldserverdetails", "");
                // Parsing with mode 1 applies the file and returns a string of the server details
                // it contained, which is compared below.
                String serverDetails = this.config.parseConfigContent(configContent, 1);
                // A reset with reason 192 needs all of these: resetsettingsonconfigchange above 1,
                // no pending reload, server details old and new both non-empty and different
                // ignoring case, no active session, and resetSettings returning true. The && chain
                // calls resetSettings only when the other conditions hold. After a reset the
                // content is parsed again with 1011, so the file's values are applied again on top
                // of the cleared settings.
                if (this.config.resetSettingsOnConfigChange > 1 && this.config.reloadReason <= 0 && serverDetails.length() > 0 && oldServerDetails.length() > 0 && !serverDetails.equalsIgnoreCase(oldServerDetails) && (this.config.session == null || !this.config.session.isActive()) && this.config.resetSettings(0, 192)) {
                    this.config.parseConfigContent(configContent, 1011);
                }
                // Stored only when non-empty, so a file without server details does not erase the
                // value kept for the next comparison.
                if (serverDetails.length() > 0) {
                    this.config.storeSetting("oldserverdetails", serverDetails);
                }
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.fileparams21", throwable);
        }
        try {
            // Searches for the secondary config file in the same way as the main one, but without
            // the short user directory and without a fallback name. The file is read with false
            // and its returned text is not used.
            String configPath = "";
            String unusedContent = "";
            if (this.config.fileExists(PhoneCore.secondaryConfigFileName)) {
                configPath = PhoneCore.secondaryConfigFileName;
            } else if (this.config.fileExists(this.config.appDirectory + PhoneCore.secondaryConfigFileName)) {
                configPath = this.config.appDirectory + PhoneCore.secondaryConfigFileName;
            } else if (this.config.userDirectory.length() > 0 && this.config.fileExists(this.config.userDirectory + PhoneCore.secondaryConfigFileName)) {
                configPath = this.config.userDirectory + PhoneCore.secondaryConfigFileName;
            } else if (this.config.workingDirectory.length() > 0 && !this.config.workingDirectory.equals(this.config.userDirectory) && this.config.fileExists(this.config.workingDirectory + PhoneCore.secondaryConfigFileName)) {
                configPath = this.config.workingDirectory + PhoneCore.secondaryConfigFileName;
            } else if (this.config.fileExists(PhoneCore.secondaryConfigFileName)) {
                configPath = PhoneCore.secondaryConfigFileName;
            }
            if (configPath.length() > 0) {
                this.phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + configPath);
                this.config.readConfigFile(configPath, false);
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.fileparams22", throwable);
        }
        // Unless skipUrlParams is set, query parameters from the page address are applied.
        // getPageUrl is tried first; when it returns null, the applet-style getDocumentBase is
        // tried, and any failure there is swallowed so the URL is treated as absent.
        if (!PhoneCore.skipUrlParams) {
            try {
                URL pageUrl = this.config.getPageUrl();
                if (pageUrl == null) {
                    try {
                        pageUrl = this.phone.getDocumentBase();
                    }
                    catch (Throwable throwable) {
                    }
                }
                if (pageUrl != null) {
                    String urlText = pageUrl.toString();
                    // Only the text after the first '?' is passed to parseDOCParams. A URL without
                    // '?' adds no parameters.
                    if (urlText != null && urlText.indexOf("?") > -1) {
                        this.config.log(5, "EVENT,read doc parameters");
                        String query = urlText.substring(urlText.indexOf("?") + 1);
                        this.phone.parseDOCParams(query);
                    }
                }
            }
            catch (Throwable throwable) {
                // URL errors are logged unless suppressUrlErrors or silentMode is set.
                if (!PhoneCore.suppressUrlErrors && !PhoneCore.silentMode) {
                    this.config.logException(5, "phone.loadurlparams", throwable);
                }
            }
        }
        try {
            // Stored settings are loaded first and the command line is applied after them, so
            // command-line values override stored ones. loadFirstSettings(true) then reads the
            // early keys and runs the version-based reset check.
            this.phone.LoadSettings();
            this.applyCommandLine();
            this.loadFirstSettings(true);
            // When any step above requested a reload, the command line is applied again and
            // afterReload is called. loadFirstSettings runs again with false, which returns before
            // the version and reset logic, so this second pass cannot start another reset.
            if (this.config.reloadReason > 0) {
                int n = this.config.reloadReason;
                this.config.reloadReason = 0;
                this.phone.PutToDebugLog(5, "EVENT,load config again on clearead A " + PhoneCore.intToStr(n));
                this.applyCommandLine();
                this.config.afterReload();
                this.loadFirstSettings(false);
                this.config.reloadReason = 0;
            }
        }
        catch (Throwable throwable) {
            this.config.logException(5, "phone.fileparams23", throwable);
        }
        // Set even when some of the steps above failed. The early return for an already
        // initialized module skips it.
        this.config.configLoaded = true;
    }

    /**
     * Applies each line of the static command line through config.applySetting and marks
     * settingsChanged when a value is accepted. Keys already set through the API are left as they
     * are, and the special values DEF, NULL and undefined are translated first.
     */
    private void applyCommandLine() {
        try {
            // With no command line there is nothing to apply; this is also the case after
            // initialize has emptied it.
            if (quarivia_2.commandline.length() < 1) {
                return;
            }
            String remaining = quarivia_2.commandline;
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
                // A usable line needs at least a key character, a separator and a value character,
                // so "a=b" is the shortest line accepted.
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
                // Empty keys or values are skipped, and so are keys starting with '#', '/' or '-',
                // which lets such lines act as comments; for example "#loglevel=5" changes
                // nothing.
                if (key.length() < 1 || value.length() < 1 || key.charAt(0) == '#' || key.charAt(0) == '/' || key.charAt(0) == '-') continue;
                // A key that already has a value set through the API keeps it. The skipped
                // command-line value is only logged, at log level above 5.
                String apiValue = this.config.getApiParameter(key);
                if (apiValue.length() > 0) {
                    if (this.config.logLevel > 5) {
                        this.phone.PutToDebugLog(6, "EVENT,keep parameter for " + key + " set by API (" + apiValue + ") instead of cmdline (" + value + ")");
                    }
                    continue;
                }
                // One pair of surrounding double quotes is removed from the value and then from
                // the key, for example "\"abc\"" becomes abc. A lone quote character is left alone
                // because the length must be above 1.
                if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                    value = value.substring(1, value.length() - 1).trim();
                }
                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                    key = key.substring(1, key.length() - 1).trim();
                }
                // After decodeValue, three tokens are special. DEF is replaced by the default
                // value for the key from defaultSettings, and the line is skipped when there is
                // none. NULL becomes an empty value. Both of these are applied with isDefault
                // true. The text undefined skips the line entirely.
                String decoded = this.config.decodeValue(value);
                boolean isDefault = false;
                if (decoded.length() == 3 && decoded.equals("DEF")) {
                    decoded = this.config.getDefaultValue(this.config.defaultSettings, key);
                    if (decoded == null) continue;
                    isDefault = true;
                } else if (decoded.length() == 4 && decoded.equals("NULL")) {
                    decoded = "";
                    isDefault = true;
                } else if (decoded.length() == 9 && decoded.equals("undefined")) continue;
                // The parameter is remembered before it is applied, so it is recorded even when
                // applySetting rejects it.
                this.config.rememberParameter(key, decoded);
                // settingsChanged is set only when applySetting returns true. The constant 777 and
                // the isDefault flag are passed with every command-line value.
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
     * runs. Returns "" when there is no command line or on error, and loadConfiguration treats "" as
     * "do not reset".
     */
    private String computeCommandLineHash() {
        // Without a command line the result is empty, and the comparison in loadConfiguration then
        // skips the reset.
        try {
            if (quarivia_2.commandline.length() < 1) {
                return "";
            }
            String remaining = quarivia_2.commandline;
            String lineText = "";
            String paramName = "";
            String paramValue = "";
            // only the server related parameters go into the hash
            String hashInput = "x";
            // The splitting, trimming and quote removal match applyCommandLine, so keys are
            // recognized here the same way they are applied there. DEF and NULL are not translated
            // here; the decoded text is hashed as written.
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
                // Only these eight keys count. They are matched ignoring case, and their
                // lowercased values are appended in command-line order. For example,
                // serveraddress=A.com followed by platform=web gives "xa.comweb", and swapping the
                // two lines gives a different hash.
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

    /**
     * Reads keys that must take effect right after stored settings and the command line have been
     * merged. With firstrun true it also decides whether a version change should reset stored
     * settings; the second pass after a reload stops before that part.
     */
    private void loadFirstSettings(boolean firstrun)
    {
        try
        {
            // A negative value read from settings is replaced by 1.
            PhoneCore.handleExceptions = config.getInt("handleexceptions", PhoneCore.handleExceptions);
            if (PhoneCore.handleExceptions < 0)
                PhoneCore.handleExceptions = 1;
            PhoneCore.changeSystemSettings = config.getInt("changesystemsettings", PhoneCore.changeSystemSettings);
            // When changesystemsettings is 0, keepSystemSettings is called at once, before any
            // later step changes system settings.
            if (PhoneCore.changeSystemSettings == 0)
                PhoneCore.keepSystemSettings();
            // A non-empty configfilename replaces the config file name. Its companion name is read
            // from configfilenameex and defaults to the name derived from configfilename.
            String configfilename = config.cleanPath(config.getString("configfilename", ""));
            if (configfilename.length() > 0)
            {
                config.configFileName = configfilename;
                config.configFileNameEx = config.cleanPath(config.getString("configfilenameex", config.deriveConfigFileNameEx(configfilename)));
            }
            // singleinstance is read and applyInstanceSettings is called straight after, so the
            // instance handling uses the value just loaded.
            PhoneCore.singleInstance = config.getBool("singleinstance", PhoneCore.singleInstance);
            config.applyInstanceSettings();
            config.autoCfgSave = config.getInt("autocfgsave", config.autoCfgSave);
            // The reload pass returns here, so the reset decision below is made at most once per
            // load.
            if (!firstrun)
                return;
            // resetlevel is the reason passed to the single resetSettings call at the end. It is
            // 20 for a plain resetsettings key, 201 for a config version change, and 288 for a
            // config file version change when no higher reason was chosen before.
            int resetlevel = 20;
            boolean resetsettings = PhoneCore.parseBool(config.getString("resetsettings", ""), false);
            PhoneCore.configVersion = config.getInt("configversion", PhoneCore.configVersion);
            PhoneCore.prevConfigVersion = config.getInt("prevconfigversion", PhoneCore.prevConfigVersion);
            config.resetOnVersionChange = config.getInt("resetsettingsonversionchange", config.resetOnVersionChange);
            config.resetSettingsOnConfigChange = config.getInt("resetsettingsonconfigchange", config.resetSettingsOnConfigChange);
            // Example: prevconfigversion 3, configversion 4, resetsettingsonversionchange 2 and no
            // resetsettings key give resetsettings true with level 201. The new version is saved
            // as prevconfigversion whenever the two differ, even when no reset follows because the
            // option is 1 or less or the version is 0.
            if (PhoneCore.prevConfigVersion != PhoneCore.configVersion)
            {
                if (PhoneCore.configVersion > 0 && !resetsettings && config.resetOnVersionChange > 1)
                {
                    resetsettings = true;
                    resetlevel = 201;
                }
                config.saveSetting("prevconfigversion", PhoneCore.configVersion);
            }
            // The last config file version is read from saved settings, with 0 when missing. A
            // reset needs a previous value between 1 and 999999999 that differs from the current
            // one. On a first run the stored value is 0, so the current version is only saved and
            // no reset happens.
            int puiolderversion = PhoneCore.parseInt(config.getSavedSetting("lastcfgfileversion"), 0);
            if (config.resetOnVersionChange > 1 && puiolderversion != config.cfgFileVersion && puiolderversion >= 1 && puiolderversion <= 999999999)
            {
                config.saveSetting("lastcfgfileversion", config.cfgFileVersion);
                if (resetlevel <= 20)
                    resetlevel = 288;
                resetsettings = true;
            }
            else if (puiolderversion != config.cfgFileVersion)
                config.saveSetting("lastcfgfileversion", config.cfgFileVersion);
            // With no previous config file version recorded and the embedded flag set,
            // onFirstCfgFile runs once.
            if (puiolderversion < 1 && PhoneCore.isEmbedded)
                config.onFirstCfgFile();
            // All reasons lead to at most one reset, using the level chosen above; a config
            // version change keeps 201 even when the file version also changed.
            if (resetsettings)
                config.resetSettings(0, resetlevel);
        }
        catch (Throwable t)
        {
            config.logException(5, "phone.LoadFirstSettings", t);
        }
    }

    /**
     * Applies settings needed before the main parameter list: storage and log paths, log options,
     * platform flags and the API ports that follow from them, license values, the log window,
     * locale, server address, IP stack, provisioning, ED-137 options and subscription counters,
     * and finally the GUI build through jbInit. The path statements at the top sit outside any
     * try, so an exception there skips the rest of this method and is logged by initialize as
     * OnInitInnn2.
     */
    private void applyStartupSettings()
    {
        // The pass phrase is read first, before any path or log setting.
        PhoneCore.passPhrase = config.getString("passPhrase", PhoneCore.passPhrase);
        // userdirectory defaults to defaultUserDirectory and goes through expandPath and
        // cleanPath. A non-empty result replaces the directory set earlier from the command line.
        String userdir = config.cleanPath(config.expandPath(config.getString("userdirectory", config.defaultUserDirectory)));
        if (userdir.length() > 0)
            config.setUserDirectory(userdir);
        String userdir2 = config.cleanPath(config.expandPath(config.getString("shortuserdirectory", "")));
        if (userdir2.length() > 0)
            config.shortUserDirectory = config.cleanPath(config.expandPath(userdir2));
        // Storage and log directories are created through ensureDirectory only when a non-empty
        // path is configured.
        config.storageDir = config.cleanPath(config.expandPath(config.getString("storagedir", config.storageDir)));
        if (config.storageDir.length() > 0)
            config.ensureDirectory(config.storageDir);
        config.logPath = config.cleanPath(config.expandPath(config.getString("logpath", config.logPath)));
        if (config.logPath.length() > 0)
            config.ensureDirectory(config.logPath);
        try
        {
            // Several settings in this method and the ones after it are read from more than one
            // key in turn. Each read uses the previous value as its default, so the last key
            // present wins; here logview overrides canopenlogview.
            PhoneCore.logView = config.getInt("canopenlogview", PhoneCore.logView);
            PhoneCore.logView = config.getInt("logview", PhoneCore.logView);
            PhoneCore.maxLogLevel = config.getInt("maxloglevel", PhoneCore.maxLogLevel);
            PhoneCore.minLogLevel = config.getInt("minloglevel", PhoneCore.minLogLevel);
            config.logLevel = config.getInt("loglevel", config.logLevel);
            PhoneCore.useLoggerThread = config.getInt("useloggerthread", PhoneCore.useLoggerThread);
            PhoneCore.indentLogs = config.getInt("indentlogs", PhoneCore.indentLogs);
            PhoneCore.useToolkit = config.getInt("usetoolkit", PhoneCore.useToolkit);
            // usetoolkit 1 is resolved here: it becomes 0 on a headless system and 2 otherwise.
            // Other values are kept as read.
            if (PhoneCore.useToolkit == 1)
            {
                if (PhoneCore.isHeadless)
                    PhoneCore.useToolkit = 0;
                else
                    PhoneCore.useToolkit = 2;
            }
            config.logPolling = config.getInt("logpolling", config.logPolling);
            // applyLoadedSettings is called here after the log options and again after
            // provisioning further down.
            config.applyLoadedSettings();
            PhoneCore.extClockDiff = config.getLong("extclockdiff", PhoneCore.extClockDiff);
            PhoneCore.fromExe = config.getBool("fromexe", PhoneCore.fromExe);
            // The platform name is lowercased with PhoneCore.locale. "web" sets web mode, and the
            // desktop and service names set desktop mode. "winservice" marks a service, and the
            // four unix-style service names mark both service and unix service. For example,
            // "linservice" gives isDesktop, isService and isUnixService all true. An unknown name
            // only sets PhoneCore.platform and leaves the flags as they were.
            String pentry = config.getString("platform", "").toLowerCase(PhoneCore.locale).trim();
            if (pentry.length() > 0)
            {
                // onPlatformSet is called before PhoneCore.platform takes the new name, so it
                // still sees the old one.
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
                PhoneCore.isService = true;
                config.setUnixServicePorts();
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneCore.intToStr(config.wpapiConnectPort));
            }
            else if (PhoneCore.useWebPorts)
            {
                config.wpapiUdpPort = 0;
                config.wpapiTcpPort = 19422;
                config.wpapiConnectPort = 19421;
                // Inside the web-ports branch, a unix-style service platform still switches to the
                // unix service ports and sets both service flags.
                if (pentry.equals("linmacservice") || pentry.equals("macservice") || pentry.equals("linservice") || pentry.equals("winlinservice") || pentry.equals("linwinservice"))
                {
                    PhoneCore.isService = true;
                    PhoneCore.isUnixService = true;
                    config.setUnixServicePorts();
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + PhoneCore.intToStr(config.wpapiConnectPort));
                }
                else
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + PhoneCore.intToStr(config.wpapiConnectPort));
            }
            else if (PhoneCore.isWinSdk)
            {
                config.wpapiUdpPort = 18622;
                config.wpapiTcpPort = 18622;
                config.wpapiConnectPort = 18621;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneCore.intToStr(config.wpapiConnectPort));
                config.apiMode = 0;
            }
            else if (PhoneCore.isService)
            {
                config.wpapiUdpPort = 18522;
                config.wpapiTcpPort = 18522;
                config.wpapiConnectPort = 18521;
                // Inside the service branch, the unix-style platform names switch to the unix
                // service ports; other service names keep 18522/18521.
                if (pentry.equals("linmacservice") || pentry.equals("macservice") || pentry.equals("linservice") || pentry.equals("winlinservice") || pentry.equals("linwinservice"))
                {
                    PhoneCore.isUnixService = true;
                    config.setUnixServicePorts();
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + PhoneCore.intToStr(config.wpapiConnectPort));
                }
                else
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + PhoneCore.intToStr(config.wpapiConnectPort));
            }
            else if (PhoneCore.isDesktop && (config.wpapiUdpPort == 19422 || config.wpapiTcpPort == 0 || config.wpapiTcpPort == 19422))
            {
                config.wpapiUdpPort = 18422;
                config.wpapiTcpPort = 18422;
                config.wpapiConnectPort = 18421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneCore.intToStr(config.wpapiConnectPort));
            }
            else if (PhoneCore.isWeb && config.wpapiUdpPort == 18422)
            {
                config.wpapiUdpPort = 19422;
                config.wpapiTcpPort = 0;
                config.wpapiConnectPort = 19421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + PhoneCore.intToStr(config.wpapiConnectPort));
            }
            // Both encryption options keep their current values when the keys are missing.
            config.encProxyMode = config.getInt("encv2_proxymode", config.encProxyMode);
            config.encTMode = config.getInt("encv2_tmode", config.encTMode);
            // Above log level 9 the standard Java TLS debug property and the HttpURLConnection log
            // level are turned fully on. Above 7 verbose logging is set; these flags are not
            // turned back off here when the level is lower.
            if (config.logLevel > 9)
            {
                PhoneCore.setSystemProperty("javax.net.debug", "all");
                PhoneCore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }
            if (config.logLevel > 7)
            {
                PhoneCore.verboseLogging = true;
            }
            // Below log level 2, logging to file is turned off. Above 4 it is turned on when it
            // was off. The logtofile and canlogtofile keys are read after this, so an explicit key
            // wins over the level rule.
            if (config.logLevel < 2)
            {
                if (config.logToFile > 0)
                    config.logToFile = 0;
            }
            else if (config.logLevel > 4 && config.logToFile < 1)
                config.logToFile = 1;
            // generatedhkeys is parsed from its string form, with 0 when missing or not a number.
            phone.generatedhkeys = PhoneCore.parseInt(config.getString("generatedhkeys", ""), 0);
            config.logToFile = config.getInt("logtofile", config.logToFile);
            config.logToFile = config.getInt("canlogtofile", config.logToFile);
            // hlcKeyNew defaults to the value of hlcKey. A new non-empty value that differs from
            // the current hlcValue is adopted. hlcState moves from 0 to 1 only when the command
            // line contains that key followed by '=' and the value matches neither saved entry
            // hlcka nor hlckf.
            String hlc = config.getString(config.hlcKey, "").trim();
            String hlcnew = config.getString(config.hlcKeyNew, hlc).trim();
            if (hlcnew.length() > 0 && !hlcnew.equals(config.hlcValue))
            {
                config.hlcValue = hlcnew;
                if (config.hlcState == 0 && config.hlcValue.length() > 0 && quarivia_2.commandline.contains(config.hlcKey + "="))
                {
                    if (!config.hlcValue.equals(config.getSavedSetting("hlcka")) && !config.hlcValue.equals(config.getSavedSetting("hlckf")))
                        config.hlcState = 1;
                }
            }
            PhoneCore.licenseId = config.getString("licenseid", PhoneCore.licenseId).trim();
            PhoneCore.licenseServer = config.getString("licenseserver", PhoneCore.licenseServer).trim();
            // When no hlcValue is set, adbtlc 741 is passed to API_SetXChange as 4, 914 as 11, and
            // any other positive value unchanged. setAdbtlc receives the raw value in every case.
            int mlc = config.getInt("adbtlc", 0);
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
            // logview above 2 always creates the log frame. logview 2 creates it only when log and
            // debug levels are above 2 on a desktop that is not headless, web, winsdk, embedded or
            // service. jButton16 is shown when the frame is created, or when logview is 0 or more
            // and either logview is above 1 or those level conditions hold. For example, logview 2
            // without the level conditions shows the button but creates no frame.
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
            // The environment is logged only after the log frame and file settings above are in
            // place.
            phone.LogEnvironment();
        }
        catch (Throwable t)
        {
            // An exception anywhere from the log options down to here is reported with level 1,
            // and the method goes on with locale and language.
            config.reportException(1, "phone.wp.logframe", t);
        }
        try
        {
            // Locale and then language are applied from settings, with empty strings when missing.
            // languageIndex becomes -1 when neither an index above 0 nor a language name was set.
            config.setLocale(config.getString("locale", ""));
            config.setLanguage(config.getString("language", ""));
            if (PhoneCore.languageIndex < 1 && PhoneCore.languageName.length() < 1)
                PhoneCore.languageIndex = -1;
        }
        catch (Throwable t)
        {
            config.reportException(2, "phone.lang", t);
        }
        try
        {
            if (phone.mainthread != null)
                phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
        }
        catch (Throwable t)
        {
        }
        // autocfgsave is read again here after the files and command line; loadFirstSettings and
        // loadParameters read the same key, and the last read wins.
        config.autoCfgSave = config.getInt("autocfgsave", config.autoCfgSave);
        phone.PutToDebugLog(3,"EVENT," + PhoneCore.productName + " init (from " + " " + PhoneCore.intToStr(phone.sipstackstartfrom) + " loglevel is " + PhoneCore.intToStr(config.logLevel) + ")");
        // The server address is taken in this order: serveraddress_orig, which defaults to
        // defaultServerAddress, then serveraddress_user, then serveraddress. The first non-empty
        // value is normalized and put into the server field, and onServerAddressSet runs after it.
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
        // values are lowercased with locale and trimmed.
        config.upperServer = config.getString("upperserveraddress", config.upperServer).toLowerCase(PhoneCore.locale).trim();
        config.upperServer = config.getString("upperserver", config.upperServer).toLowerCase(PhoneCore.locale).trim();
        PhoneCore.upperServerDomain = config.getString("upperserverdomain", PhoneCore.upperServerDomain).toLowerCase(PhoneCore.locale).trim();
        PhoneCore.upperServerIp = config.getString("upperserverip", PhoneCore.upperServerIp).toLowerCase(PhoneCore.locale).trim();
        PhoneCore.upperProxy = config.getString("upperproxy", PhoneCore.upperProxy).toLowerCase(PhoneCore.locale).trim();
        PhoneCore.upperServerTransport = config.getInt("upperservertransport", PhoneCore.upperServerTransport);
        if (config.upperServer.length() < 1 && PhoneCore.upperServerDomain.length() > 0)
            config.upperServer = PhoneCore.upperServerDomain;
        if (config.upperServer.length() < 1 && PhoneCore.upperServerIp.length() > 0)
            config.upperServer = PhoneCore.upperServerIp;
        if (PhoneCore.upperServerDomain.length() < 1 && config.upperServer.length() > 0)
            PhoneCore.upperServerDomain = config.upperServer;
        if (config.debugLevel >= 5)
            config.putToLog(5, "EVENT, upper server set0 to "  + config.upperServer + " / " + PhoneCore.upperServerDomain + " / " + PhoneCore.upperProxy);
        // favlocalip is read after fawlocalip, so it wins when both are set.
        config.favLocalIp = config.getString("fawlocalip", config.favLocalIp).trim();
        config.favLocalIp = config.getString("favlocalip", config.favLocalIp).trim();
        config.localSdpIp = config.getString("localsdpip", config.localSdpIp);
        config.localIpProbe = config.getString("localipprobe", config.localIpProbe).trim();
        config.localSdpPort = config.getInt("localsdpport", config.localSdpPort);
        config.localIp = config.getString("localip", config.localIp).trim();
        // setLocalIp is called with the trimmed value even when it is empty.
        config.setLocalIp(config.localIp);
        config.bindToLocalIp = config.getInt("bindtolocalip", config.bindToLocalIp);
        config.bindIp = config.getString("bindip", config.bindIp);
        config.rtpBindIp = config.getString("rtpbindip", config.rtpBindIp);
        config.handleSipAlg = config.getInt("handlesipalg", config.handleSipAlg);
        // The standard JVM properties java.net.preferIPv4Stack and java.net.preferIPv6Addresses
        // set the defaults. The IPv4/IPv6 keys read after them can still override.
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
        // The resolve flags are cleared and the resolve state set to 2 before applyIpSettings
        // runs. That call receives the raw key strings, empty when missing, so it can tell which
        // ones were given; the server defaults to the current server field.
        config.ipv4Resolved = false;
        config.ipv6Resolved = false;
        config.ipvResolveState = 2;
        config.applyIpSettings(config.getString("inet", PhoneCore.inetToStr(config.inetMode)), config.getString("hasipv4", ""), config.getString("hasipv6", ""), config.getString("preferipv", ""), config.getString("listenonipv6", ""), config.getString("bindip", ""), config.getString("serveraddress", phone.GetFieldServer()), config.getString("proxyaddress", PhoneCore.defaultProxyAddress));
        if (config.debugLevel >= 5)
            config.putToLog(5, "EVENT,ipv inet: " + PhoneCore.inetToStr(config.inetMode) + ", ipv4: " + PhoneCore.boolToStr(config.hasIpv4) + ", ipv6: " + PhoneCore.boolToStr(PhoneCore.ipv6Supported && config.enableIpv6) + ", preferipv: " + PhoneCore.numToStr(config.preferIpv) + ", listenipv6: " + PhoneCore.boolToStr(config.listenOnIpv6) + ", cropscope: " + PhoneCore.boolToStr(config.cropIpv6ScopeId) + ", bindip: " + config.bindIp);
        // Unless skipBackgroundTask is set, an AsyncTask is constructed with code 9; no reference
        // to it is kept.
        if (!config.skipBackgroundTask)
            new AsyncTask(config, 9);
        config.ftpAutoProvisioning = config.getString("ftp_autoprovisioning", "").trim();
        config.ftpAddr = config.getString("ftp_addr", config.ftpAddr).trim();
        config.httpAddr = config.getString("http_addr", config.httpAddr).trim();
        config.ftpContacts = config.getString("ftp_contacts", config.ftpContacts).trim();
        config.autoProvisioning = config.getInt("fautoprovisioning", config.autoProvisioning);
        config.loadContacts = config.getInt("loadcontacts", config.loadContacts);
        // autoProvisioning is reduced to 0 or 3. It becomes 3 when above 3, or above 1 with an FTP
        // address, or above 0 with an ftp_autoprovisioning value. For example, 2 with both
        // addresses empty becomes 0.
        if (!(config.autoProvisioning > 3 || (config.autoProvisioning > 1 && config.ftpAddr.length() > 0) || (config.autoProvisioning > 0 && config.ftpAutoProvisioning.length() > 0)))
            config.autoProvisioning = 0;
        else
            config.autoProvisioning = 3;
        // loadContacts becomes 4 when above 4, or above 2 with an FTP address, or above 1 with a
        // contacts address. Otherwise values above 1 drop to 1, and 0 or 1 stay. For example, 3
        // without any address becomes 1.
        if (!(config.loadContacts > 4 || (config.loadContacts > 2 && config.ftpAddr.length() > 0) || (config.loadContacts > 1 && config.ftpContacts.length() > 0)))
        {
            if (config.loadContacts > 1)
                config.loadContacts = 1;
        }
        else
            config.loadContacts = 4;
        // Second call of applyLoadedSettings, after provisioning and contact values are final.
        config.applyLoadedSettings();
        config.ed137 = config.getInt("ed137", config.ed137);
        // applyEd137 runs right after ed137 is read and before the ED-137 related options below.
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
            // initCount grows by one on every startup. When resetCountersEnabled is set, all
            // subscription counters reset when the count is a multiple of 101 or when more than 30
            // subscription failures were recorded; for example, a count of 202 resets. The log
            // line tells which of the two caused it.
            if (PhoneCore.resetCountersEnabled && (config.initCount % 101 == 0 || config.subsFailCount > 30))
            {
                if (config.subsFailCount > 30)
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                else
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                // The retry limit returns to 6 and the last index to -1, and every counter and
                // last-result string is cleared.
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
                // A running subscription handler is restarted so it works from the cleared
                // counters.
                if (config.subsActive && config.subsHandler != null)
                    config.subsHandler.restart();
                phone.asynccfgsave = PhoneCore.getAsyncCfgSave();
            }
            // jbInit builds the GUI and runs whether or not counters were reset. Its failure is
            // reported as "jbinit" and ends this method.
            phone.jbInit();
        }
        catch (Throwable t)
        {
            config.reportException(1, "jbinit", t);
        }
    }

    
    /**
     * Reads the configuration parameters into the phone core and adjusts the GUI to them.
     */
      private void  loadParameters()
    {
    ///////////////////////////////////////////////////////////////////////////////
    if(config.logLevel>4)
    {
        // At log level above 4, debug features are at least 1, jButton29 is enabled and shown, and
        // label7 is hidden. The label block below may make label7 visible again with text.
        if(config.debugFeatures<1)config.debugFeatures=1;
        phone.jButton29.setEnabled(true);
        phone.jButton29.setVisible(true);
        phone.label7.setVisible(false);
    }
    try
    {
        // Only when labelTextMode is below 3: non-empty label text is formatted into label7, and
        // empty text hides it. The else belongs to the inner if, so with mode 3 or more label7 is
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
        // The compact default is "true" when compactDefault is set and "false" otherwise.
        // Boolean.valueOf is true only for "true" in any case, so "1" or "yes" gives false.
        if(config!=null && config.compactDefault)phone.iscompact = Boolean.valueOf( config.getParam("compact", "true"));
        else phone.iscompact = Boolean.valueOf( config.getParam("compact", "false"));

        // Auto call follows the compact setting, except in sdkMode where it is off.
        phone.auto_call = phone.iscompact;
        if(PhoneCore.sdkMode)phone.auto_call = false;
    }
    catch(Throwable e2)
    {
               
    }
    ///////////////////////////////////////////////////////////////////////////////
    try
    {
        // serveraddress defaults to preconfigServerAddress and is normalized before it is stored.
        PhoneCore.serverAddress = config.getParam("serveraddress", PhoneCore.preconfigServerAddress).trim();
        PhoneCore.serverAddress = config.normalizeServerAddress(PhoneCore.serverAddress);
        
        config.displaySipUsername = config.getBoolParam("displaysipusername", config.displaySipUsername);
        config.displayDisplayName = config.getBoolParam("displaydisplayname", config.displayDisplayName);
        
        config.fastEncrypt = config.getBoolParam("fastencrypt", config.fastEncrypt);
        PhoneCore.fastEncryptKey = config.getParam("fastencryptkey", PhoneCore.fastEncryptKey);
        // The key bytes are parsed from the key text just read, so they match the current
        // fastencryptkey.
        config.fastEncryptKeyBytes = PhoneCore.parseEncryptKey(PhoneCore.fastEncryptKey);
        
            // The SIP username and display name fields are hidden when their display flags are
            // false. Nothing here shows them again; the compact handling in applyStartupSettings2
            // only hides them further.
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
        // Decides the register mode from the register key. A value parseBool accepts gives at
        // least 1, and anything else first gives 0. "false" or "0" then force 0 and clear
        // mustConnect, while "true" or "2" give at least 1, with "2" also setting mustConnect.
        // Every other value, including a missing key, runs the automatic check below.
        PhoneCore.startSipStack = config.getIntParam("startsipstack", PhoneCore.startSipStack);
        
        String usereg = config.getParam("register","");
       
        if(PhoneCore.parseBool(usereg, false))
        {
            if(config.registerMode<1)config.registerMode=1;
        }
        else config.registerMode=0;
        
        if(usereg.equals("false") || usereg.equals("0"))
        {
            config.registerMode=0;
            config.mustConnect=false;
        }
        else if(usereg.equals("true") || usereg.equals("2"))
        {
            if(config.registerMode<1)config.registerMode=1;
            if(usereg.equals("2"))config.mustConnect=true;
        }
        else//AUTO
        {
        // Automatic mode. A username is taken from the username field, then the auth username
        // field, then the keys username, t47r41, sipusername, authusername, sipuser, user, usr and
        // callerid, stopping at the first non-empty one. Most of these are passed through
        // decodeValue.
        config.autoRegisterState = 0;
        String usn = phone.GetFieldUsername();
        if(usn.length()<1)usn = phone.GetFieldAuthusername();
        if(usn.length()<1)usn = config.decodeValue(config.getParam("username",usn));
        if(usn.length()<1)usn = config.decodeValue(config.getParam("t47r41",usn).trim());
        if(usn.length()<1)
        {
                usn = config.decodeValue(config.getParam("sipusername",usn));
                if(usn.length()<1)usn = config.decodeValue(config.getParam("authusername",usn));
                if(usn.length()<1)usn = config.decodeValue(config.getParam("sipuser",usn));
                if(usn.length()<1)usn = config.getParam("user",usn);
                if(usn.length()<1)usn = config.getParam("usr",usn);
                if(usn.length()<1)usn = config.decodeValue(config.getParam("callerid",usn));
        }
        
        // credentialIndex is set to -1 before the username and password lookup.
        config.credentialIndex = -1;
        
        // The password is taken from password, defaulting to the stored one, then sippassword,
        // pwd, f83bgg63sp and md5, stopping at the first non-empty value.
        String pwd = config.decodeValue(config.getParam("password",config.password));
        if(pwd.length()<1)
        {
            pwd = config.decodeValue(config.getParam("sippassword",pwd).trim());
            if(pwd.length()<1)pwd = config.getParam("pwd",pwd).trim();
        }
        if(pwd.length()<1)pwd = config.decodeValue(config.getParam("f83bgg63sp",pwd).trim());
        if(pwd.length()<1)pwd = config.getParam("md5",pwd);
        
        // In sdkMode a register mode of 2 or more is kept and anything lower becomes 0. The inner
        // else is an empty statement, so the outer else holds the credential checks for all other
        // modes.
        if(PhoneCore.sdkMode)
        if(config.registerMode<2)config.registerMode=0;
        else;
        else
        {
        // A real username with an auth hash registers at once, unless the values are the
        // placeholders USERNAME or MD5AUTH. Otherwise a username and password register unless both
        // are the placeholders USERNAME and PASSWORD. Example: username u1 with password p1 gives
        // register mode 1.
        if(usn!=null && config.authHash!=null && usn.length()>0 && config.authHash.length()>0 && !usn.equals("USERNAME") && !config.authHash.equalsIgnoreCase("MD5AUTH"))
        {
            if(config.registerMode<1)config.registerMode=1;
        }
        else if(usn!=null && pwd!=null && usn.length()>0 && pwd.length()>0 && 
                (!usn.equals("USERNAME") || !pwd.equals("PASSWORD")))
        {
            if(config.registerMode<1)config.registerMode=1;
        }
        else if(config.registerMode<2)config.registerMode=0;
        }
        }
        
        // NAT keepalive is on only for the text "true" in any case.
        phone.auto_natkeepalive = Boolean.valueOf(config.getParam("natkeepalive", "false"));
    }
    catch(Throwable e)
    {
   
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    try
    {       
        // These wpapi keys come after the platform defaults set in applyStartupSettings, so
        // explicit ports here override them.
        config.cacheNotifications = config.getIntParam("wpapicahche",config.cacheNotifications);
        config.wpapiConnectAddress = config.getParam("wpapiconnecttoaddress",config.wpapiConnectAddress).trim();
        config.wpapiBindAddress = config.getParam("wpapilistenip",config.wpapiBindAddress);
        config.wpapiTcpPort = config.getIntParam("wpapilistenport",config.wpapiTcpPort);
        config.wpapiTlsPort = config.getIntParam("wpapilistenporttls",config.wpapiTlsPort);      
        PhoneCore.forceTls = config.getIntParam("wpapiforcetls",PhoneCore.forceTls);
        config.wpapiUdpPort = config.getIntParam("wpapiudplistenport",config.wpapiUdpPort);
        config.maxLogSize = config.getLongParam("maxlogsize",config.maxLogSize);
        PhoneCore.waveHeaderLen = config.getIntParam("waveheaderlen",PhoneCore.waveHeaderLen);
        config.wpapiConnectPort = config.getIntParam("wpapiconnectport",config.wpapiConnectPort);   
        
        config.canUseUdpNotifications = config.getIntParam("canuseudpnotifications",config.canUseUdpNotifications);
        config.techPrefix = config.getParam("techprefix",config.techPrefix).trim();
        
        // The rewrite rules start from the built-in default. filters, numpxrewrite and
        // numrewriterules are read in turn and the last key present wins. The rules are logged at
        // level 5 when any are set.
        config.numRewriteRules = config.defaultNumRewriteRules();
        config.numRewriteRules = config.getParam("filters", config.numRewriteRules).trim();
        config.numRewriteRules = config.getParam("numpxrewrite", config.numRewriteRules).trim();
        config.numRewriteRules = config.getParam("numrewriterules", config.numRewriteRules).trim();
        config.numRewriteRulesAdv = config.getParam("numrewriterulesadv", config.numRewriteRulesAdv).trim();
        if(config.logLevel>=5 && (config.numRewriteRules.length()>0 || config.numRewriteRulesAdv.length()>0))
        {
            phone.PutToDebugLog(5, "EVENT, number rewrite rules: "+config.numRewriteRules+" / "+config.numRewriteRulesAdv);
        }
        
        config.blacklist = config.getParam("blacklist",config.blacklist).trim();
        config.whitelist = config.getParam("whitelist",config.whitelist).trim();
        config.blockMode = config.getIntParam("blockmode",config.blockMode);
        
        config.mediaEncExt = config.getParam("mediaenchext", config.mediaEncExt).trim();
        
        PhoneCore.brandId = config.getIntParam("brandid",PhoneCore.brandId);
                 
        // applyBrandSettings runs right after brandid is read, so the brand values it uses are
        // current.
        config.applyBrandSettings();
        
        // enablepresence is read only while presence is below 3, so a value of 3 or more set
        // earlier cannot be lowered here. -1 becomes 1.
        if(PhoneCore.enablePresence<3)
        PhoneCore.enablePresence = config.getIntParam("enablepresence",PhoneCore.enablePresence);
        
        if(PhoneCore.enablePresence==-1)PhoneCore.enablePresence=1;
        
        PhoneCore.enablePresenceSip = config.getIntParam("enablepresencesip",PhoneCore.enablePresenceSip);
        // With presence 1, a per-account key overrides enablepresencesip. The key is formed from
        // "enablepresencesip_" and a suffix built from stored value 75149.
        if(PhoneCore.enablePresence==1 || PhoneCore.enablePresence==-1)
            PhoneCore.enablePresenceSip = config.getIntParam("enablepresencesip_"+config.keySuffix(config.getStoredValue(75149)),PhoneCore.enablePresenceSip);
        
        if(PhoneCore.enableBlf<3)
        PhoneCore.enableBlf = config.getIntParam("enableblf",PhoneCore.enableBlf);
        
        // A new system username is saved, unless it is empty or the placeholder USERNAME.
        String sysun = config.getParam("systemusername", "").trim();
        if(sysun.length()>0 && !PhoneCore.systemUsername.equals(sysun) && !sysun.equals("USERNAME"))
        {
            PhoneCore.systemUsername = sysun;
            config.saveParam("systemusername", PhoneCore.systemUsername);
        }

        config.jTime = config.getParam("jtime",config.jTime);
        // jhour and jmin default to -1 on every load rather than keeping earlier values.
        // scheduleJTime runs only when a minute of 0 or more was given.
        config.jHour = config.getIntParam("jhour",-1);
        config.jMin = config.getIntParam("jmin",-1);
        if(config.jMin>=0)config.scheduleJTime();
        
        
        // With fcmtest above 0, push mode becomes 3 when push was off or fcmtest is above 1, and
        // an empty client ID and gateway get built-in test values. The fcmclientid and fcmgateway
        // keys read just after still override both.
        PhoneCore.fcmTest = config.getIntParam("fcmtest",PhoneCore.fcmTest);
        if(PhoneCore.fcmTest>0)       
        {
            if(PhoneCore.pushNotifications==0 || PhoneCore.fcmTest>1)PhoneCore.pushNotifications=3;
            if(PhoneCore.fcmClientId.length()<1)PhoneCore.fcmClientId = "h9h9h9h9h9h9h9";
            if(PhoneCore.fcmGateway.length()<1)PhoneCore.fcmGateway = "fcm.pushgateway.example:35060";
        }
        PhoneCore.packageName = config.getParam("packagename",PhoneCore.packageName).trim();
        PhoneCore.fcmClientId = config.getParam("fcmclientid",PhoneCore.fcmClientId).trim();
        PhoneCore.fcmGateway = config.getParam("fcmgateway",PhoneCore.fcmGateway).trim();
        
        // lasthasfcm is read only while the field still holds the marker value -99.
        if(PhoneCore.lastHasFcm==-99)PhoneCore.lastHasFcm = config.getIntParam("lasthasfcm", PhoneCore.lastHasFcm);

        // The push setting is applied with reason 7 when forced or when it was not yet loaded.
        if(config.pushSettingForced || !config.pushSettingLoaded)config.setPushNotifications(config.getIntParam("pushnotifications",PhoneCore.pushNotifications), 7);
            
        PhoneCore.brandName = config.getParam("brandnamestr", PhoneCore.brandName).trim();
        PhoneCore.brandName = config.getParam("brandname", PhoneCore.brandName).trim();
                
        PhoneCore.tunnelServerAddress = config.getParam("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
        
        PhoneCore.preconfigServerAddress = config.getParam("preconfig_serveraddress", PhoneCore.preconfigServerAddress).trim();
        
        config.customExtension = config.getParam("opusext", config.customExtension).trim();
        // base URL the native libraries may be downloaded from; empty keeps the web load off
        config.webBase = config.getParam("webbase", config.webBase).trim();
        
        config.dropDuplicatePackets = config.getIntParam("dropduplicatepackets", config.dropDuplicatePackets);
        
        // A non-empty lastpresence of "invisible" stamps the current time, and any other non-empty
        // value clears the stamp. The else belongs to the inner if, so an empty value leaves
        // invisibleSince unchanged.
        config.lastPresence = config.getParam("lastpresence", config.lastPresence);
        if(config.lastPresence.length()>0)
        if(config.lastPresence.equalsIgnoreCase("invisible"))config.invisibleSince = PhoneCore.getTime();
        else config.invisibleSince = 0;
        
        config.proxyUser = config.getParam("proxyusername", config.proxyUser).trim();
        config.proxyPassword = config.getParam("proxypassword", config.proxyPassword).trim();
        config.remoteProxyUsername = config.getParam("remoteproxyusername", config.remoteProxyUsername).trim();
        config.remoteProxyPassword = config.getParam("remoteproxypassword", config.remoteProxyPassword).trim();
        
        config.acceptText = config.getParam("accepttext", config.acceptText).trim();
        config.rejectText = config.getParam("rejecttext", config.rejectText).trim();
        
        config.getSockLocalIp = config.getIntParam("getsocklocalip",config.getSockLocalIp);
                
        // Each payload key is applied only when present. The field is read and then registered
        // with setPayloadType together with a negative number that differs per codec key; absent
        // keys leave both the field and the registration untouched.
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
        
        // A positive opusallpayload overrides all four Opus payload fields with one value, after
        // the per-variant keys above.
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
                        
        // The user agent is read and then updateUserAgent is called, so the new text takes effect
        // at once.
        PhoneCore.userAgent = config.getParam("useragent",PhoneCore.userAgent).trim();
        PhoneCore.updateUserAgent();
        
        // When licensecontact is given, the license text is rebuilt as header, type, details and
        // contact; without the key the old text stays.
        if(config.getParam("licensecontact","").length()>0)
        {
        config.licenseContact = config.getParam("licensecontact",config.licenseContact).trim();
        config.licenseText = config.licenseHeader+","+PhoneCore.licenseType+" "+config.licenseDetails+". "+config.licenseContact;
        }                
        
        PhoneCore.sdpSessionName = config.getParam("sdpsessionname",PhoneCore.sdpSessionName).trim();
        
        config.rDeviceId = config.getParam("rdeviceid", config.rDeviceId).trim();
        
        config.supportList = config.getParam("supportlist", config.supportList).trim();
        
        config.requireList = config.getParam("requirelist", config.requireList).trim();
        
        config.deviceAddress = config.getParam("deviceaddress", config.deviceAddress).trim();
        
        config.email = config.getParam("email", config.email).trim();
        config.smtpServer = config.getParam("smtpserver", config.smtpServer).trim();
                
        PhoneCore.sipProto = config.getParam("sipproto", PhoneCore.sipProto).trim();
        
        // A non-empty SIP protocol prefix gets a trailing ':' when it lacks one, so "sips" becomes
        // "sips:".
        if(PhoneCore.sipProto.length()>0)
        if(PhoneCore.sipProto.charAt(PhoneCore.sipProto.length()-1)!=':')PhoneCore.sipProto=PhoneCore.sipProto+":";// add ':' at end
                
        // ims3gp and then ims3gpp are read, so ims3gpp wins. applyIms3gpp runs only when either
        // key is present.
        if(config.getParam("ims3gpp","").length()>0 || config.getParam("ims3gp","").length()>0)
        {
            PhoneCore.ims3gpp = config.getIntParam("ims3gp",PhoneCore.ims3gpp);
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
        
        // With IMS SMS on, a negative is-composing or offline-chat value becomes 0 before the
        // sendchatiscomposing key and the offlinechat key in a later section are read.
        if(PhoneCore.ims3gppSms>0 && PhoneCore.sendChatIsComposing<0)PhoneCore.sendChatIsComposing = 0;
        if(PhoneCore.ims3gppSms>0 && PhoneCore.offlineChat<0)PhoneCore.offlineChat = 0;
        PhoneCore.sendChatIsComposing = config.getIntParam("sendchatiscomposing", PhoneCore.sendChatIsComposing);
        
        // enable_3pcc is read after 3pcc and wins. A value above 1 is lowered to 1 below feature
        // level 40; the warning appears only when the 3pcc key itself was given.
        PhoneCore.enable3pcc = config.getIntParam("3pcc", PhoneCore.enable3pcc);
        PhoneCore.enable3pcc = config.getIntParam("enable_3pcc", PhoneCore.enable3pcc);
        if(PhoneCore.enable3pcc > 1)
        if(PhoneCore.featureLevel<40)
        {
            PhoneCore.enable3pcc = 1;            
            if(config.getParam("3pcc","").length()>0)config.showWarning("WARNING, 3PCC "+config.upgradeNotice);            
        }

        config.tlsVersionSetting = config.getParam("tlsversion", config.tlsVersionSetting).trim();
                        
        // parseTransport combines the transport name and the itransport number. iTransport keeps
        // the raw result, including a negative one, while transportType falls back to
        // defaultTransport, then the previous transportType, then 0. For example, a result of -1
        // with defaultTransport -1 and transportType 2 keeps 2.
        int itran = config.parseTransport(config.getParam("transport",""), config.getIntParam("itransport",config.iTransport), true); 
        config.iTransport = itran;        
        if(itran<0)itran = config.defaultTransport;        
        if(itran<0)itran = config.transportType;        
        if(itran<0)itran = 0;
        config.transportType = itran;        
        PhoneCore.isServer = config.getIntParam("isserver",PhoneCore.isServer);
        
        // updateServerMode runs right after isserver is read.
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
        // The initial media encryption is kept after both aliases are read, so later changes to
        // mediaEncryption can be compared with the configured value.
        config.initialMediaEncryption = config.mediaEncryption;
        config.strictSrtp = config.getIntParam("strictsrtp", config.strictSrtp);   
        config.permissiveSrtpDecode = config.getIntParam("permissivesrtpdecode", config.permissiveSrtpDecode); 
        config.srtpSuite = config.getParam("srtp_suite", config.srtpSuite);
        config.multipleSigStreams = config.getIntParam("multiplesigstreams", config.multipleSigStreams);
        
        config.autoTransportUdpPacketLoss1 = config.getIntParam("autotransport_udppacketloss1", config.autoTransportUdpPacketLoss1);
        config.autoTransportUdpPacketLoss2 = config.getIntParam("autotransport_udppacketloss2", config.autoTransportUdpPacketLoss2);
        
        config.translateMode = config.getIntParam("translatemode",config.translateMode);
        config.udpReadTimeout = config.getIntParam("udpreadtimeout",config.udpReadTimeout);
        config.connectTimeout = config.getIntParam("tcpconnecttimeout",config.connectTimeout);

        PhoneCore.showServerInput = config.getIntParam("showserverinput",PhoneCore.showServerInput);
        PhoneCore.autoProvisioning = config.getIntParam("autoprovisioning", PhoneCore.autoProvisioning);
        
        // showserverinput 1 is resolved here: 0 when a fixed server address exists, 2 otherwise.
        if(PhoneCore.showServerInput==1)
            if(PhoneCore.fixedServerAddress.length()>0)PhoneCore.showServerInput = 0;
            else PhoneCore.showServerInput = 2;
        
        PhoneCore.autoTransportDetect = config.getBoolParam("autotransportdetect", PhoneCore.autoTransportDetect);
        config.canTransportSwitch = config.getBoolParam("canstransportswitch",config.canTransportSwitch);
        config.canTryUdpDirectEp = config.getBoolParam("cantryudpdirectep",config.canTryUdpDirectEp);
        
        
        PhoneCore.allowSimpleUdpEncrypt = config.getBoolParam("allowsimpleudpencrypt", PhoneCore.allowSimpleUdpEncrypt);
        // Only when PhoneCore has an ssidCode. A matching ssidcode, ignoring case, marks it valid.
        // A different non-empty value shows a warning and sets pending error 355 when no other
        // error is pending. A missing key changes nothing.
        if(PhoneCore.ssidCode.length()>0)
        {
            String setsid = config.getParam("ssidcode","").trim();
            if(setsid.equalsIgnoreCase(PhoneCore.ssidCode))PhoneCore.ssidCodeValid = 1;
            else if(setsid.length()>0)
            {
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
            
        if(PhoneCore.directServerAddress.length()<1)PhoneCore.directServerAddress = config.getParam("serveraddressfirst","").trim();

        
        config.audioDeviceIn = config.getParam("audiodevicein",config.audioDeviceIn).trim();
        config.audioDeviceOut = config.getParam("audiodeviceout",config.audioDeviceOut).trim();
        config.audioDeviceRing = config.getParam("audiodevicering",config.audioDeviceRing).trim();

                
        config.profileStatusText = config.getParam("profilestatustext", config.profileStatusText).trim();
        config.changeCodecForConf = config.getIntParam("changecodecforconf",config.changeCodecForConf);
        config.allowRuntimeCodecChange = config.getIntParam("allowruntimecodecchange",config.allowRuntimeCodecChange);

        
        // Connection types 5, 6 and 7 without a direct server address switch to relay mode 2 and
        // turn STUN off unless it is 5 or more. This happens before the usestun keys, so an
        // explicit key can still set STUN again.
        if( (config.getConnectionType()==5 || config.getConnectionType()==6 || config.getConnectionType()==7) && PhoneCore.directServerAddress.length()<1)
        {
                config.relayMode = 2;
                if(PhoneCore.useStun<5)PhoneCore.useStun=0;
        }
        
        config.useRport = config.getIntParam("userport",config.useRport);
        config.useRport = config.getIntParam("use_rport",config.useRport);
        
        // Four STUN keys are read in turn and the last one present wins; a result above 5 becomes
        // 2.
        PhoneCore.useStun = config.getIntParam("usestun", PhoneCore.useStun);
        PhoneCore.useStun = config.getIntParam("use_stun", PhoneCore.useStun);
        PhoneCore.useStun = config.getIntParam("use_fast_stun", PhoneCore.useStun);
        PhoneCore.useStun = config.getIntParam("fast_stun", PhoneCore.useStun);
        
        
        if(PhoneCore.useStun>5)PhoneCore.useStun = 2;
        
        // The same four keys are read again through the phone's own parameter lookup, starting
        // from 1. A result below 1 turns RTP STUN off before the rtpstun keys below are read.
        int ia = 1;
        ia = phone.getParameter("usestun",ia);
        ia = phone.getParameter("use_stun",ia);
        ia = phone.getParameter("use_fast_stun",ia);
        ia = phone.getParameter("fast_stun",ia);
        
        if(ia<1)PhoneCore.rtpStun = 0;
        
        PhoneCore.rtpStun = config.getIntParam("rtpstun", PhoneCore.rtpStun);
        PhoneCore.rtpStun = config.getIntParam("use_rtpstun", PhoneCore.rtpStun);

        PhoneCore.keepStunBinding = config.getIntParam("keepstunbinding", PhoneCore.keepStunBinding);
        
        if(PhoneCore.rtpStun==0 && PhoneCore.p2pRtp<2)
        {
        }
        
        // RTP STUN 1 becomes -1 when stored value 45562 is a LAN address. Otherwise it becomes -1
        // when the local IP toward the host of stored value 45563 is in the same subnet as that
        // value. Each change is logged at level 5.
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
        
        // fast_ice and use_fast_ice are read after p2prtp, so the last key present wins.
        PhoneCore.p2pSignaling = config.getIntParam("p2psignaling", PhoneCore.p2pSignaling);
        PhoneCore.p2pRtp = config.getIntParam("p2prtp", PhoneCore.p2pRtp);
        PhoneCore.p2pRtp = config.getIntParam("fast_ice", PhoneCore.p2pRtp);
        PhoneCore.p2pRtp = config.getIntParam("use_fast_ice", PhoneCore.p2pRtp);
        PhoneCore.p2pRtpEncrypt = config.getIntParam("p2prtpencryt", PhoneCore.p2pRtpEncrypt);

        if(PhoneCore.p2pRtp<1)
        {
            config.log(5, "EVENT, not using p2prtp");
        }

        config.aqTest = config.getIntParam("aqtest",config.aqTest);
        // A positive aqtest turns both P2P RTP and STUN off, overriding the keys above.
        if(config.aqTest>0){PhoneCore.p2pRtp=0;PhoneCore.useStun=0;}
        
        config.waitForStun = config.getIntParam("waitforstun",config.waitForStun);
        config.waitForMediaEnch = config.getIntParam("waitformediaench",config.waitForMediaEnch);
        
        PhoneCore.enableMediaEnch = config.getIntParam("enablemediaench",PhoneCore.enableMediaEnch);
        // enablemediaench 0 turns native audio off here. The usenativeaudio key read much later
        // can still turn it back on.
        if(PhoneCore.enableMediaEnch==0)config.useNativeAudio = 0;
        
        config.doubleSendRtp = config.getIntParam("doublesendrtp",config.doubleSendRtp);
        config.fixRtpSkew = config.getIntParam("fixrtpskew",config.fixRtpSkew);
        config.fixRtpSkewBehind = config.getIntParam("fixrtpskewbehind",config.fixRtpSkewBehind);
        config.disableNagle = config.getIntParam("disablenagle",config.disableNagle);
        config.sendCacheMax = config.getIntParam("tcpsendcache",config.sendCacheMax);
        config.allowShortPackets = config.getIntParam("allowshortpackets",config.allowShortPackets);
        config.allowEcho = config.getIntParam("allowecho",config.allowEcho);
        config.checkSystemHttpProxy = config.getIntParam("checksystemhttpproxy",config.checkSystemHttpProxy);
        config.pastMaxCallCount = config.getIntParam("pastmaxcallcount",config.pastMaxCallCount);
        config.multipleRtp = config.getIntParam("multiplertp",config.multipleRtp);
        config.userDirType = config.getIntParam("userdirtype",config.userDirType);
        
        // Each codec enable flag is read from all its aliases in turn, so the last alias present
        // wins; use_speexnb, for example, overrides speex.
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
        
        config.detectLanPeers = config.getIntParam("detectlanpeers",config.detectLanPeers);
        
        config.disableWbOnMac = config.getIntParam("disablewbonmac",config.disableWbOnMac);
        config.releaseAfterWidebandCheck = config.getBoolParam("releaseafterwidebandcheck",config.releaseAfterWidebandCheck);
        config.reopenWithDifferentSampleRate = config.getIntParam("reopenwithdifferentsamplerate",config.reopenWithDifferentSampleRate);
        config.callRetryOnReject = config.getIntParam("callretryonreject", config.callRetryOnReject);
        
        config.canLoadG729 = config.getIntParam("canloadg729",config.canLoadG729);
        config.canLoadGsm = config.getIntParam("canloadgsm",config.canLoadGsm);
                        
        PhoneCore.alwaysAllowLowCodec = config.getIntParam("alwaysallowlowcodec",PhoneCore.alwaysAllowLowCodec);
        
        // An alwaysallowlowcodec value of 1 drops to 0 when any explicit codec enable key is
        // given, so a codec list set by keys is not widened.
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
        
        // The G.729 aliases are read after the low-codec check above.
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

        // redialonfail defaults to 2, which leaves allowRecall alone. 0 lowers it to at most 1 and
        // 1 raises it to at least 3. An allowrecall key then overrides both.
        int rof = config.getIntParam("redialonfail",2);
        if(rof==0)
        {
            if(config.allowRecall>1)config.allowRecall = 1;
        }
        else if(rof==1)
        {
            if(config.allowRecall<3)config.allowRecall = 3;
        }
        
        config.allowRecall = config.getIntParam("allowrecall",config.allowRecall);

        config.jitterSize = config.getIntParam("jittersize",config.jitterSize);
        // A jitter size outside 0..6 falls back to 3.
        if(config.jitterSize <0 || config.jitterSize >6)config.jitterSize = 3;
        config.allowSpeedup = config.getIntParam("allowspeedup",config.allowSpeedup);
        config.allowFirstDrop = config.getIntParam("allowfirstdrop",config.allowFirstDrop);
        
        config.rtpPort = config.getIntParam("rtpport",config.rtpPort);
        config.lastRtpPortSaved = config.getIntParam("lastrtpportsaved",config.lastRtpPortSaved);
        config.disableWriteToDesktop = config.getIntParam("disablewritetodesktop",config.disableWriteToDesktop);
        
        config.natOpenPackets = config.getIntParam("natopenpackets",config.natOpenPackets);
        config.streamSoundIsRtp = config.getIntParam("streamsoundisrtp",config.streamSoundIsRtp);

        // The streaming keys are read only with a media streaming license. Without one, a warning
        // is shown when any of the three main streaming keys is set.
        if(PhoneCore.mediaStreamingLicense>=1)
        {
            config.sendMediaMode = config.getIntParam("sendmedia_mode",config.sendMediaMode);
            // sendmedia_mtype defaults to -1, which changes nothing. 3 sets the header media flag.
            // 4 maps the media type to 3, and any other value is used as the media type. For
            // example, 4 gives header flag 0 and media 3. The explicit sendmedia_media keys below
            // still override.
            int apx = config.getIntParam("sendmedia_mtype",-1);
            if(apx>=0)
            {
                if(apx==3)config.sendMediaHdrMedia=1; else config.sendMediaHdrMedia=0;
                if(apx==4)config.sendMediaMedia=3; else config.sendMediaMedia=apx;
            }
            config.sendMediaMedia = config.getIntParam("sendmedia_media",config.sendMediaMedia);
            config.sendMediaHdrMedia = config.getIntParam("sendmedia_hdr_media",config.sendMediaHdrMedia);
                     
            config.sendMediaDirection = config.getIntParam("sendmedia_dir",config.sendMediaDirection);
            config.sendMediaDirection = config.getIntParam("sendmedia_direction",config.sendMediaDirection);
            config.sendMediaHdrDirection = config.getIntParam("sendmedia_hdr_direction",config.sendMediaHdrDirection);
            
            // sendmediaout_line is only the default for sendmedia_line. The switch then sets the
            // line, call ID and VAD header flags as a set, and values above 4 leave them
            // unchanged.
            apx = config.getIntParam("sendmediaout_line",-1);     
            
            apx = config.getIntParam("sendmedia_line",apx);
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
        config.aiTransferNumber = config.getParam("ai_transfer_num",config.aiTransferNumber);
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
        
        // Extra register accounts and old push accounts are read only above feature level 30. A
        // non-empty list is registered at once through AccountManager.
        if(PhoneCore.featureLevel>30)
        {
            config.extraRegisterAccounts = config.getParam("extraregisteraccounts",config.extraRegisterAccounts);
            if(config.extraRegisterAccounts.length()>0)AccountManager.registerExtraAccounts(config.extraRegisterAccounts);
            
            config.oldFcmAccounts = config.getParam("oldfcmaccounts",config.oldFcmAccounts);
        }
        
        // Marked as loaded here in the middle of the list; loadConfiguration sets the same flag.
        config.configLoaded=true;
        
        config.acceptSrvExpire = config.getIntParam("acceptsrvexpire",config.acceptSrvExpire);
        config.registerInterval = config.getLongParam("registerinterval",config.registerInterval);
        config.sendRegExpire = config.getIntParam("sendregexpire",config.sendRegExpire);
        
        config.callWithOffer = config.getIntParam("callwithoffer",config.callWithOffer);
        
        config.actualRegisterExpiresVal = config.getLongParam("actualregisterexpires_val",config.actualRegisterExpiresVal);
        // The divisor is parsed as a float with 2 as the fallback, and only when the key is
        // present.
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
        // maxLine follows maxLines when it is above 0, otherwise 8.
        config.maxLine = config.maxLines > 0 ? config.maxLines : 8;
        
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
        
        PhoneCore.defaultWssUrl = config.getParam("webrtcserveraddress", PhoneCore.defaultWssUrl);
        PhoneCore.defaultWssUrl = config.getParam("websocketurl", PhoneCore.defaultWssUrl);
        PhoneCore.websocketWaitMs = config.getIntParam("websocketconnecttimeout",PhoneCore.websocketWaitMs);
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
        
        if(PhoneCore.useCommDevice==0)config.focusAudio = 1;
        else if(PhoneCore.useCommDevice==1)config.focusAudio = 2;
        
        PhoneCore.disableSameCall = config.getIntParam("disablesamecall",PhoneCore.disableSameCall);

        if(PhoneCore.disableSameCall<0)
        {
             // A negative disableSameCall is resolved. Servers and platform types above 2 get 0.
             // Single-call platforms or modes get 1. Multi-call platforms, SDK or multi-call mode
             // get 0. Legacy clients and every other case get 1.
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
        // The playback stream format sets a default input sample rate, 8000 Hz for 0 and 16000 Hz
        // for 1. The audioinput_samplerate key read next overrides it.
        if(config.playbackStreamFormat==0)config.audioInputSampleRate = 8000;
        else if(config.playbackStreamFormat==1)config.audioInputSampleRate = 16000;
        
        config.audioInputSampleRate = config.getIntParam("audioinput_samplerate", config.audioInputSampleRate);
        config.audioInputBitDepth = config.getIntParam("audioinput_bitdepth", config.audioInputBitDepth);
        config.audioInputChannels = config.getIntParam("audioinput_channels", config.audioInputChannels);
       
        config.realtimePlayback = config.getIntParam("realtimeplayback", config.realtimePlayback);
        
        config.voiceRecBuffCapacity = config.getIntParam("voicerecbuffcapacity", config.voiceRecBuffCapacity);
        
        // Voice recording is turned off with a warning below feature level 30 or without a
        // recording license.
        config.voiceRecording = config.getIntParam("voicerecording", config.voiceRecording);
        if(config.voiceRecording>0 && (PhoneCore.featureLevel<30 || PhoneCore.voiceRecordingLicense<1))
        {
            config.voiceRecording = 0;
            config.showWarning("WARNING,voice record "+config.upgradeNotice);
        }

        // When voicerecording is given, a changed value is saved as lastepvoicerecording. Without
        // the key, the saved value is read, and when it is below 1 and differs from the current
        // setting, the current setting is saved instead.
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
            config.lastEpVoiceRecording = config.getIntParam("lastepvoicerecording", config.lastEpVoiceRecording);
            if(config.lastEpVoiceRecording<1 && config.lastEpVoiceRecording!=config.voiceRecording)
            {
                config.lastEpVoiceRecording=config.voiceRecording;
                config.saveIntParam("lastepvoicerecording",config.lastEpVoiceRecording);
            }
        }
        
        config.keepRecFiles = config.getIntParam("keeprecfiles",config.keepRecFiles);
        
        // On Android an explicit androidvoicerecording key sets recording to 1 or 0 and overrides
        // the checks above.
        if(PhoneCore.androidMode && config.getParam("androidvoicerecording","").length()>0)
            if(config.getBoolParam("androidvoicerecording",false))config.voiceRecording = 1;
            else config.voiceRecording = 0;
        
        String vrup = config.getParam("voicerecupload","").trim();
        if(vrup.length()>0)config.setVoiceRecUpload(vrup);
        
        config.voiceRecFormat = config.getIntParam("voicerecformat", config.voiceRecFormat);
	// Recording formats 1 and 4 turn a negative sync setting into 0. The syncvoicerec key then
	// overrides, and with fewer than 3 audio streams a negative value becomes 0 again.
	if((config.voiceRecFormat == 1 || config.voiceRecFormat == 4) && config.syncVoiceRec<0)config.syncVoiceRec = 0;
        config.voiceRecSampleRate = config.getIntParam("voicerecsamplerate", config.voiceRecSampleRate);
        config.syncVoiceRec = config.getIntParam("syncvoicerec", config.syncVoiceRec);
        
        config.maxVoiceRecDiff = config.getIntParam("maxvoicerecdiff",config.maxVoiceRecDiff);
        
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
        config.maxQueueSize = config.getIntParam("audioqueuemaxsize", config.maxQueueSize);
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
        // A positive ppphone sets level 3 and type 2, and gives port knocking and FE key handling
        // the default 1 when they are negative. The portknock and handlefekey keys read next can
        // change them.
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
        
        // Timer intervals below 1 fall back to 10. timer2 also falls back to 10 when above 1000.
        // Any other timer2 value sets idleTimeout to 12000 times it, so timer2 5 gives 60000. The
        // idletimeut key read later overrides idleTimeout.
        if(config.timerInterval<1)config.timerInterval=10;
        if(config.timer3Interval<1)config.timer3Interval=10;
        
        if(config.timer2Interval<1 || config.timer2Interval >1000)config.timer2Interval=10;
        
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
        
        // An unsupported SIP charset is replaced by UTF-8, or by ISO-8859-1 when the unsupported
        // name was UTF-8 itself. When even that is not supported the charset becomes empty. The
        // standard Java charset set includes both replacement names.
        if(PhoneCore.charsetSip.length()>0)
        try
        {
            if(!java.nio.charset.Charset.isSupported(PhoneCore.charsetSip))
            {
                if(!PhoneCore.charsetSip.equalsIgnoreCase("UTF-8"))PhoneCore.charsetSip = "UTF-8";
                else PhoneCore.charsetSip = "ISO-8859-1";
                if(!java.nio.charset.Charset.isSupported(PhoneCore.charsetSip))PhoneCore.charsetSip="";
            }
        }
        catch(Throwable t){config.logWarning(5,"phone.charset_sip not supported", t);}
            
        // Same fallback for the byte charset. A failure is only logged at level 5 as a warning.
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
        
        PhoneCore.guiAvailable = config.getBoolParam("hasgui",PhoneCore.guiAvailable);
        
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
		
        // checkmicrophone feeds both the check flag and the check mode.
        config.checkMicrophone = config.getIntParam("checkmicrophone",config.checkMicrophone); 
        config.checkMicrophoneMode = config.getIntParam("checkmicrophone",config.checkMicrophoneMode);
        
        // Mode 2 turns device recording on and mode -1 turns it off; the other modes leave it.
        if(config.checkMicrophoneMode==2)config.useAudioDeviceRecord = true;
        else if(config.checkMicrophoneMode==-1)config.useAudioDeviceRecord = false;
        
        // With useaudiodevicerecord given, a numeric value from -1 to 2 sets both fields: -1 turns
        // recording off with mode 0, and 0, 1 and 2 turn it on with that mode. true or false only
        // brings the mode into line: on with mode -1 becomes mode 0, and off with mode 2 becomes
        // mode 1.
        if(config.getParam("useaudiodevicerecord","").length()>0)
        {
            config.useAudioDeviceRecord = config.getBoolParam("useaudiodevicerecord",config.useAudioDeviceRecord);
            String p = config.getParam("useaudiodevicerecord","");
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
        // nextcallid is used once. After a non-empty value is read, the key is saved as empty so
        // the next load does not reuse it.
        if(config.nextCallId.length()>0)config.saveParam("nextcallid", "");
        config.ringCode = config.getIntParam("ringcode",config.ringCode);        
        PhoneCore.sendSessionProgress = config.getIntParam("sendsessionprogress", PhoneCore.sendSessionProgress);
        config.discCode = config.getIntParam("disccode",config.discCode);
        config.disableLocalhostQuery = config.getIntParam("disablelocalhostquery",config.disableLocalhostQuery);
        config.userRejectDiscCode = config.getIntParam("userrejectdisccode",config.userRejectDiscCode);
        config.autoRejectDiscCode = config.getIntParam("autorejectdisccode",config.autoRejectDiscCode);        
        config.blockRejectCode = config.getIntParam("blockrejectcode",config.blockRejectCode);
        
        config.keepAliveInterval = config.getLongParam("keepaliveival",config.keepAliveInterval);
        // sipkeepalive false sets the keepalive interval to 0, whatever keepaliveival said.
        if(!config.getBoolParam("sipkeepalive",true))config.keepAliveInterval = 0;
        config.rtpKeepAliveInterval = config.getLongParam("rtpkeepaliveival",config.rtpKeepAliveInterval);
        config.rtpKeepAliveMultiplier = config.getLongParam("rtpkeepalivemultiplier",config.rtpKeepAliveMultiplier);
        config.keepAliveType = config.getIntParam("keepalivetype",config.keepAliveType);
        config.reconnectOnNoKeepAlive = config.getIntParam("reconnectonnokeepalive",config.reconnectOnNoKeepAlive);
        
        config.presenceExpire = config.getLongParam("presenceexpiresec",config.presenceExpire);
            config.presenceExpire = config.getLongParam("presenceexpire",config.presenceExpire);
        
        // ringtimeot is read before ringtimeout, so ringtimeout wins.
        config.ringTimeout = config.getLongParam("ringtimeot",config.ringTimeout);
        config.ringTimeout = config.getLongParam("ringtimeout",config.ringTimeout);
        
        
        // Timeouts from 1 to 999 are taken as seconds and multiplied by 1000, so 60 becomes 60000.
        // Values of 1000 or more are kept as milliseconds.
        if(config.ringTimeout>0 && config.ringTimeout<1000)config.ringTimeout = 1000*config.ringTimeout;
        config.callTimeout = config.getLongParam("calltimeout",config.callTimeout);        
        if(config.callTimeout>0 && config.callTimeout<1000)config.callTimeout = 1000*config.callTimeout;
        
        // With no call timeout, the maximum call duration is 18 hours (64800000 ms); otherwise it
        // equals the call timeout.
        if(config.callTimeout<1)config.maxCallDuration = 18*60*60*1000;//18h
        else config.maxCallDuration = config.callTimeout;
                
        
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
        // showConfirmDialog is modal and blocks this loader until the dialog is dismissed. It is
        // skipped without a display, where it would throw and leave the remaining parameters unread.
        if(mdlg.length()>0 && !PhoneCore.isHeadless)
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
        // Each code list is parsed from its text form, with the current list as the default, and
        // applyPlayToneCodes then applies all six together.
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
        PhoneCore.geoServer = config.getParam("geolocation_server", PhoneCore.geoServer).trim();

        /////////advanced
        config.altExternPublicIp = config.getIntParam("altexternpublicip",config.altExternPublicIp);
        config.extCheckLocalIp = config.getIntParam("extchecklocalip",config.extCheckLocalIp);
        
        config.vadStatInterval = config.getLongParam("vadstat_ival",config.vadStatInterval);      
        
        config.enableNoMicVoiceWarning = config.getIntParam("enablenomicvoicewarning",config.enableNoMicVoiceWarning);
        
        config.vadStat = config.getIntParam("vadstat",config.vadStat);      
                
        // VAD statistics mode 1 moves to 2 when network latency is above 1500. A mode above 1 then
        // forces alwaysVad 4 unless it is already 1 or at least 4. The alwaysvad and vad keys read
        // next can still override.
        if(config.vadStat==1 && config.getNetworkLatency()>1500)config.vadStat=2;
        if(config.vadStat>1 && config.alwaysVad<4 && config.alwaysVad!=1)config.alwaysVad=4;
        
        ///////////////////////////////////////////////////////////////////////////
        
        config.alwaysVad = config.getIntParam("alwaysvad",config.alwaysVad);
        config.alwaysVad = config.getIntParam("vad",config.alwaysVad);  
        config.forceVad = config.getIntParam("forcevad",config.forceVad);
        config.vadByLine = config.getIntParam("vadbyline",config.vadByLine);
        
        config.proximitySensor = config.getIntParam("proximitysensor",config.proximitySensor);

        config.plc = config.getBoolParam("plc",config.plc);
        
        config.aec = config.getIntParam("aec",config.aec);
        
        // aec2 defaults to 1. Below 1 the fast mode is off. Above 1 the fast mode becomes 2, and
        // above 2 the volume mode becomes 2 as well. Exactly 1 with aec above 2 also sets the fast
        // mode to 2.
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
        // A fast mode of 1 with echo cancellation on but not supported moves to 2.
        if(config.aecFast == 1)
            if(config.aec>0)
                if(!config.isAecSupported())
            config.aecFast = 2;
        
        // The explicit aec_fast, aec_volume and aecvolumechange keys come after the derived values
        // and win.
        config.aecFast = config.getIntParam("aec_fast",config.aecFast);
        config.aecVolume = config.getIntParam("aec_volume",config.aecVolume);
        config.aecVolumeChange = config.getIntParam("aecvolumechange",config.aecVolumeChange);
        
        // With echo cancellation off, a fast mode of 1 is cleared.
        if(config.aec < 1)
            if(config.aecFast==1)config.aecFast = 0;
        
        
        config.denoise = config.getIntParam("denoise",config.denoise);
        
        config.silenceSuppress = config.getIntParam("silencesupress",config.silenceSuppress);
        // silencesupress -1 means automatic: it becomes 0, or 1 on a network with latency above
        // 1000, a bandwidth level below 1, and silencesupressforce not 0.
        if(config.silenceSuppress==-1)
        {
            config.silenceSuppress = 0;
            if(config.getNetworkLatency()>1000 && config.getBandwidthLevel()<1 && config.silenceSuppressForce!=0)
            {
                phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
                config.silenceSuppress = 1;                
            }           
        }
        
        // silencesupressforce 0 or 1 overrides the result above; other values leave it.
        config.silenceSuppressForce = config.getIntParam("silencesupressforce",config.silenceSuppressForce);
        if(config.silenceSuppressForce==0)config.silenceSuppress = 0;
        else if(config.silenceSuppressForce==1)config.silenceSuppress = 1;
        
        // A latency above 2000 raises the network quality level to at least 3.
        if(PhoneCore.networkQualityLevel<3 && config.getNetworkLatency()>2000)PhoneCore.networkQualityLevel = 3;
                
        config.agc = config.getIntParam("agc",config.agc);
        config.denoise = config.getIntParam("denoise",config.denoise);
        
        // The fast silence suppression defaults to the silence suppression value now in force.
        config.silenceSuppressFast = config.getIntParam("silencesupress_fast",config.silenceSuppress);
        config.agc = config.getIntParam("agc",config.agc);
        config.agcFast = config.getIntParam("agc_fast",config.agcFast);
        
        // When echo cancellation is below 3 and not supported, echo cancellation, denoise, silence
        // suppression and gain control are all turned off.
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
        
        // hasvolume sets the media mode. displayvolumecontrols "false" then forces 0, and "true"
        // raises 0 to 1.
        config.mediaMode = config.getIntParam("hasvolume",config.mediaMode);
        String volc = config.getParam("displayvolumecontrols", "");
        if(volc.equalsIgnoreCase("false"))config.mediaMode = 0;
        else if(volc.equalsIgnoreCase("true") && config.mediaMode<1)config.mediaMode = 1;
        
        // Both keys default to -2, meaning missing. A textmessaging value of -1 or more is used
        // directly. Otherwise haschat maps 1 to 3, 0 to 0, 2 to 5, 3 to 6 and 4 to -1.
        int tmchat = config.getIntParam("haschat",-2);
        int textmsg = config.getIntParam("textmessaging", -2);
        if(textmsg>=-1)
        PhoneCore.textMessaging=textmsg;
        else
        {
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
        // A negative displaychat becomes 1 when chat is shown by default, or 0 without a GUI, with
        // hidden chat or in Android mode; otherwise it stays negative.
        if(PhoneCore.displayChat<0)
        {
            if(PhoneCore.chatDisplayDefault)PhoneCore.displayChat = 1;
            else if(!PhoneCore.guiAvailable || PhoneCore.chatHidden || PhoneCore.androidMode)PhoneCore.displayChat = 0;
        }
        
        config.hasCall = config.getIntParam("hascall",config.hasCall);
        
        config.iconLevel = config.getIntParam("volumeicons", config.iconLevel);
        
        config.pwdEncrypted = config.getIntParam("pwdencrypted", config.pwdEncrypted);
        
        PhoneCore.encryptionMethod = config.getIntParam("encryptionmethod", PhoneCore.encryptionMethod);
        PhoneCore.encryptionSeries = config.getIntParam("encryptionseries", PhoneCore.encryptionSeries);
        
        // An encryption series above 1 is applied at once.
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
        // Without auto config saving, the save checkbox jCheckBox1 is hidden.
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
       
        
        // Only when enableautoaccept is missing and autoaccept holds a boolean string: true gives
        // enableAutoAccept 3 and false gives 1. The enableautoaccept read after it then keeps that
        // value.
        if(config.getParam("autoaccept","").length()>0 && config.getParam("enableautoaccept","").length()<1)
            if(PhoneCore.isBoolString(config.getParam("autoaccept","")))
                if(config.getBoolParam("autoaccept",false))PhoneCore.enableAutoAccept = 3;
                else PhoneCore.enableAutoAccept = 1;
        
        PhoneCore.enableAutoAccept = config.getIntParam("enableautoaccept",PhoneCore.enableAutoAccept);

        config.autoAcceptDelay = config.getIntParam("autoacceptdelay",config.autoAcceptDelay);
        // The auto-accept header name is lowercased with PhoneCore.locale, and autoacceptheader
        // overrides autoacceptsipheader.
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
        
        // With rejectonvoipbusy given, 3 is resolved by latency: below 770 gives 0, otherwise 1.
        // Only 0 sets rejectOnBusy. The rejectonbusy key read later overrides the result.
        int voipbusy=3;
        if(config.getParam("rejectonvoipbusy","").length()>0)
        {
            voipbusy=config.getIntParam("rejectonvoipbusy",3);
            if(voipbusy==3)
                if(config.getNetworkLatency()<770)voipbusy=0;
                else voipbusy=1;
            if(voipbusy==0)config.rejectOnBusy=true;
            else config.rejectOnBusy=false;
        }
        
        config.callForwardOnBusy = config.getParam("callforwardonbusy",config.callForwardOnBusy).trim();
        config.callForwardAlways = config.getParam("callforwardalways",config.callForwardAlways).trim();
        config.callForwardOnNoAnswer = config.getParam("callforwardonnoanswer",config.callForwardOnNoAnswer).trim();
        config.callForwardOnNoAnswerTimeout = config.getIntParam("callforwardonnoanswertimeout",config.callForwardOnNoAnswerTimeout);
        
        
        config.allowTransferNotConnectedCalls = config.getBoolParam("allowtransfernotconnectedcalls",config.allowTransferNotConnectedCalls);
        config.rejectOnBusy = config.getBoolParam("rejectonbusy",config.rejectOnBusy);
        config.maxSimCalls = config.getIntParam("maxsimcalls",config.maxSimCalls);
        config.autoHold = config.getIntParam("autohold",config.autoHold);
        config.detectDtmf = config.getIntParam("detectdtmf",config.detectDtmf);
        
        // autoanswer_forward selects one handling mode. 0 is normal ringing, 1 is auto answer, and
        // 6 sets enableAutoAccept 2; these three clear all forwarding. 2 forwards always, 5
        // forwards to a target, 3 sets autoIgnore 1, and 4 sets autoIgnore 2. A negative value
        // changes nothing.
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
                // Mode 2 fills the always-forward address from the first non-empty of always,
                // on-busy, target and no-answer, then clears the target.
                if(config.callForwardAlways.length()<1)config.callForwardAlways = config.callForwardOnBusy;
                if(config.callForwardAlways.length()<1)config.callForwardAlways = config.callForwardTarget;
                if(config.callForwardAlways.length()<1)config.callForwardAlways = config.callForwardOnNoAnswer;
                
                config.callForwardTarget = "";config.autoIgnore = 0;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }
            else if(autofwd==5)
            {
                // Mode 5 fills the target from target, always or on-busy, then clears
                // always-forward.
                if(config.callForwardTarget.length()<1)config.callForwardTarget = config.callForwardAlways;
                if(config.callForwardTarget.length()<1)config.callForwardTarget = config.callForwardOnBusy;
                
                config.callForwardAlways = "";config.autoIgnore = 0;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }
            else if(autofwd==3)
            {
                config.callForwardAlways = "";config.callForwardTarget = "";config.autoIgnore = 1;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }            
            else if(autofwd==4)
            {
                config.callForwardAlways = "";config.callForwardTarget = "";config.autoIgnore = 2;config.autoAnswer = false;PhoneCore.enableAutoAccept=0;
            }
        }

        PhoneCore.xdidChange = config.getIntParam("xdidchange", PhoneCore.xdidChange);
        // A positive xdidchange counts down by one on every load and is saved, so 3 becomes 2 and
        // reaches 0 after three loads.
        if(PhoneCore.xdidChange>0)
        {
            PhoneCore.xdidChange--;
            config.saveIntParam("xdidchange", PhoneCore.xdidChange);
        }
        
            config.recAudioBuffers = config.getIntParam("recaudiobuffers",config.recAudioBuffers);       
            config.recAudioMode = config.getIntParam("recaudiomode",config.recAudioMode);
            
            // notificationevents is the last polling alias and wins. pollingDefault keeps the
            // configured value so later changes to polling can be compared with it.
            config.polling = config.getIntParam("polling",config.polling);
            config.polling = config.getIntParam("jsscriptpoll",config.polling);
            config.polling = config.getIntParam("notificationevents",config.polling);
            config.pollingDefault = config.polling;
            
            config.jsEvents = config.getIntParam("events",config.jsEvents);
            config.jsEvents = config.getIntParam("jsscriptevents",config.jsEvents);
            config.jsEvents = config.getIntParam("jsscriptevent",config.jsEvents);
            config.jsEvents = config.getIntParam("javascriptevents",config.jsEvents);
            
            config.notificationsSingleton = config.getIntParam("notificationssingleton",config.notificationsSingleton);
            config.notificationsSingleton = config.getIntParam("reusenotificationevents",config.notificationsSingleton);
            
            config.notificationEventThread = config.getIntParam("notificationeventthread",config.notificationEventThread);
            
            config.mainTimerMode = config.getIntParam("maintimer",config.mainTimerMode);
            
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
        
        // backgroundcalls defaults to -2, which changes nothing. -1 sets the call receiver to -1,
        // 0 turns any non-zero receiver into 1, and 1 sets it to 2.
        switch(config.getIntParam("backgroundcalls",-2))
        {
            case -1:
                config.callReceiver = -1;
                break;
            case 0:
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
        
        // With no media timeout, the notify timeout defaults to 0 rather than to its previous
        // value.
        if(config.mediaTimeout==0)
            config.mediaTimeoutNotify = config.getIntParam("mediatimeoutnotify",0);
        else
            config.mediaTimeoutNotify = config.getLongParam("mediatimeoutnotify",config.mediaTimeoutNotify);
        
        
        // maxSipMessageSizeSet marks that the size came from an explicit key.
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
      
        config.keyStoreType = config.getParam("tlsclientcerttype", config.keyStoreType);
        config.clientCertPath = config.getParam("tlsclientcertfile", config.clientCertPath);
        config.clientCertPassword = config.getParam("tlsclientcertpass", config.clientCertPassword);
        config.defaultKeyStoreType = config.getParam("tlsservercerttype", config.defaultKeyStoreType); 
        config.certPath = config.getParam("tlsservercertfile", config.certPath);
        config.certPassword = config.getParam("tlsservercertpass", config.certPassword);
        PhoneCore.certServer = config.getParam("certserver", PhoneCore.certServer).trim();
        config.tlsContext = config.getParam("tlscontext", config.tlsContext);
       
        config.sipDomain = config.getParam("sipdomain", config.sipDomain);
		
        PhoneCore.ssidVal = config.getParam("ssidval", PhoneCore.ssidVal);
		
        config.increasePriority = config.getBoolParam("increasepriority", config.increasePriority);
        
        PhoneCore.offlineChat = config.getIntParam("offlinechat", PhoneCore.offlineChat);
        PhoneCore.offlineChatText = config.getParam("offlinechat", PhoneCore.offlineChatText).trim();
        
        
        PhoneCore.chatAcceptAsOk = config.getIntParam("chatacceptasok",PhoneCore.chatAcceptAsOk);

        PhoneCore.base64Chat = config.getIntParam("base64chat", PhoneCore.base64Chat);
        
        
        config.useNativeAudioTurnedOffAt = config.getIntParam("usenativeaudioturnedoffat",config.useNativeAudioTurnedOffAt);
        
        config.sendEarlyAck = config.getIntParam("sendearlyack", config.sendEarlyAck);
        
        config.uriParsing = config.getIntParam("uriparsing", config.uriParsing);
        
        config.preferLocalUsername = config.getIntParam("preferlocalusername", config.preferLocalUsername);

        // sendearlymedia "true" gives 5 and "false" gives 2. A number n above 0 gives n+3, so "2"
        // gives 5, and 0 stays 0. The earlymedia key read after it wins over all of these.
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
        
        config.sendEarlyMedia = config.getIntParam("earlymedia",config.sendEarlyMedia);
    }
    catch(Throwable t)
    {
        // Any exception ends the parameter list at that point. initErrorState 3 records that the
        // list was not completed, and the exception is logged as "init 0".
        config.initErrorState=3;config.logException(3, "init 0", t);
    }
    }


    /**
     * Reads encryption and tunneling options, transport overrides for matching servers, custom SIP
     * and SDP fields, RTP extra header, API and SIPREC options, external API entries, and video
     * settings. It then sets the video buttons. The main blocks have separate, mostly silent
     * catches, so a failure in one block leaves the others running.
     */
    private void loadConfig() {
        try {
            // A preliminary tunneling value is computed first. It is 0 when tunneling is on, the
            // tunneled call count is above 102 and tunneling is not allowed; 2 when tunneling is 2
            // or more; otherwise the current value. It is the default for cfgusetunneling below.
            int force_noshureclient_tunnel = PhoneCore.useTunneling;
            if ((PhoneCore.useTunneling!=0) && (config.currTunneledCall>102) && (!PhoneCore.isTunnelAllowed())) force_noshureclient_tunnel = 0;
            else if (PhoneCore.useTunneling>=2) {
                force_noshureclient_tunnel = 2;
            }

            // Encryption mode 1 reads encrypt, encrypted, useencryption and use_encryption, taking
            // the first non-empty one. Mode 0 forces encryption off and mode 2 forces it on.
            if (config.encryptionMode==1) {
                String tmpstr = config.getStringParam("encrypt","");
                if (tmpstr.length()<1) tmpstr = config.getStringParam("encrypted","");
                if (tmpstr.length()<1) tmpstr = config.getStringParam("useencryption","");
                if (tmpstr.length()<1) tmpstr = config.getStringParam("use_encryption","");
                PhoneCore.useEncryption =
                        PhoneCore.parseBool(tmpstr.toLowerCase(PhoneCore.locale).trim(), PhoneCore.useEncryption);
            } else if (config.encryptionMode == 0) {
                PhoneCore.useEncryption = false;
            } else if (config.encryptionMode == 2) {
                PhoneCore.useEncryption = true;
            }
            // With encryption on and no tunnel address, a TLS mode below 5 becomes 0.
            if ((PhoneCore.useEncryption) && (PhoneCore.tunnelAddress.length()<1)) {
                if (PhoneCore.tlsMode < 5) PhoneCore.tlsMode = 0;
            }

            config.currTunneledCall=config.getIntParam("currtunneledcall", config.currTunneledCall);
            // cfgusetunneling defaults to the preliminary value above, and usetunneling read later
            // overrides it.
            PhoneCore.useTunneling=config.getIntParam("cfgusetunneling", force_noshureclient_tunnel);
            PhoneCore.allowSwitchToTunnel=config.getIntParam("allowswitchtotunnel", PhoneCore.allowSwitchToTunnel);
            PhoneCore.useTunneling=config.getIntParam("usetunneling", PhoneCore.useTunneling);
            // The first-run date is stored once; later loads find it set and keep it.
            if (config.getStringParam("firstdt","").length()<1) config.setParam("firstdt",PhoneCore.getCurrentDate());
            // Tunneling 1 without a tunnel address, and not connection type 21 with encryption and
            // a key, is turned off when the server field is empty or both username fields are
            // empty.
            if ((PhoneCore.useTunneling==1) && (PhoneCore.tunnelAddress.length()<1) && ((PhoneCore.connectionType != 21) || (!PhoneCore.useEncryption) || (config.encryptionKey.length() < 1))) {
                if ((phone.GetFieldServer().length() < 1) || (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1)) {
                    phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                    PhoneCore.useTunneling = 0; // do not use tunneling
                }
            }
        } catch (Throwable err) {
        }
        try {
            // A server field containing knownServerPattern, with matching enabled, moves a
            // transport mode below 3 to 7, sets signaling mode 2 and raises the feature level to
            // at least 40. Otherwise transport mode 7 returns to the saved mode when one was
            // saved.
            if ((phone.GetFieldServer().indexOf(config.knownServerPattern)>=0) && (PhoneCore.serverMatchEnabled)) {
                if (PhoneCore.transportMode < 3) PhoneCore.transportMode = 7;
                if (config.logLevel >= 5) config.log(5,"EVENT,set iswsptrt3 to "+PhoneCore.transportName(PhoneCore.transportMode));
                PhoneCore.signalingMode = 2;
                if (PhoneCore.featureLevel < 40) PhoneCore.featureLevel = 40;
            } else if ((PhoneCore.transportMode == 7) && (PhoneCore.savedTransportMode >= 0)) {
                PhoneCore.transportMode = PhoneCore.savedTransportMode;
                if (config.logLevel >= 5) config.log(5,"EVENT,set iswsptrt4 to "+PhoneCore.transportName(PhoneCore.transportMode));
            }

            // Tunnel modes 5, 6 and 7 force encryption mode 2 and turn the TLS and DTLS modes off.
            // Otherwise plain encryption without a tunnel address turns both off.
            if ((config.getTunnelMode() == 5) || (config.getTunnelMode() == 6) || (config.getTunnelMode() == 7)) {
                config.encryptionMode = 2;
                PhoneCore.tlsMode = 0;
                config.dtlsMode = 0;
            }
            else if (PhoneCore.useEncryption) {
                if (PhoneCore.tunnelAddress.length()<1) {
                    config.dtlsMode = 0;
                    PhoneCore.tlsMode = 0;
                }
            }

            config.networkSpeed=config.getIntParam("networkspeed",config.networkSpeed);
            config.networkSpeed=config.getIntParam("cfgnetworkspeed",config.networkSpeed);
            config.cpuSpeed=config.getIntParam("cpuspeed",config.cpuSpeed);
            config.cpuSpeed=config.getIntParam("cfgcpuspeed",config.cpuSpeed);

            config.setQos=config.getIntParam("setqos",config.setQos);
        } catch (Throwable err) {
        }
        try {
            try {
                config.sipUui=config.getStringParam("sip_uui",config.sipUui);
                config.keepOldCustomValues=config.getIntParam("keepoldcustomvalues",config.keepOldCustomValues);
                config.lineSeparator=config.getStringParam("lineseparator",config.lineSeparator);

                // Custom SIP headers come from customsipheader. When that key is empty, they come
                // from the system property for a standalone phone, or from the page parameter
                // otherwise. The text "null" counts as missing. The two SDP blocks below follow
                // the same pattern, with true passed to addCustomFields.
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
            // The raw RTP extra header is converted, and its pending flag takes the on-mute
            // setting as it stands before the key below is read.
            if (config.getRawParam("rtpextraheader").length()>0) {
                config.rtpExtraHeader=config.convertExtraHeader(config.getRawParam("rtpextraheader"));
                config.rtpExtraHeaderPending=config.sendRtpExtraHeaderOnMute;
            }
            config.rtpExtraHeaderProfile=config.getIntParam("rtpextraheader_profile",config.rtpExtraHeaderProfile);
            config.rtpExtraHeaderNotify=config.getIntParam("rtpextraheadernotify",config.rtpExtraHeaderNotify);
            if (config.getRawParam("sendrtpextraheaderonmute").length()>0) {
                // sendrtpextraheaderonmute 0 stores 0, and a positive n stores n+1, so 1 becomes
                // 2. A negative or non-numeric value keeps the old setting.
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
            // serverapisalt and apiv2md5salt are read after serversalt, so the last key present
            // wins.
            PhoneCore.serverSalt=config.getStringParam("serversalt",PhoneCore.serverSalt);
            PhoneCore.serverSalt=config.getStringParam("serverapisalt",PhoneCore.serverSalt);
            PhoneCore.serverSalt=config.getStringParam("apiv2md5salt",PhoneCore.serverSalt);
            // The HTTP server address has an empty default, so a load without the key clears any
            // earlier value.
            PhoneCore.httpServerAddress=config.getStringParam("httpserveraddress","").trim();
            config.bargeInHeader=config.getStringParam("bargeinheader",config.bargeInHeader).trim();
            config.siprecSrc=config.getIntParam("siprec_src",config.siprecSrc);
            config.siprecSrsUri=config.getStringParam("siprec_srs_uri",config.siprecSrsUri);
            config.siprecSrcStart=config.getIntParam("siprec_src_start",config.siprecSrcStart);
            // multimediastreams true sets SRS mode 5, and false turns mode 5 back into 1;
            // siprec_srs read next overrides both.
            if (config.getStringParam("multimediastreams","").length()>0) {
                if (config.getBoolParam("multimediastreams",false)) config.siprecSrs=5;
                else if (config.siprecSrs==5) config.siprecSrs=1;
            }
            config.siprecSrs=config.getIntParam("siprec_srs",config.siprecSrs);
            // An SRS mode above 1 needs feature level 40 or more, together with level 50 or
            // extended features. Without them the mode becomes 1 with a warning; with them
            // initSiprecSrs runs.
            if (config.siprecSrs>1) {
                if ((PhoneCore.featureLevel>=40) && ((PhoneCore.featureLevel>=50) || (PhoneCore.extendedFeatures>=1))) {
                    config.initSiprecSrs();
                } else {
                    config.siprecSrs = 1; // disable siprec SRS
                    config.logWarning("WARNING, SIPREC "+config.featureNotice);
                }
            }
            config.siprecSrsHide=config.getIntParam("siprec_srs_hide",config.siprecSrsHide);

            // Same feature check for both SIPREC modes: a mode above 1 is lowered to 1 with a
            // warning.
            if (((config.siprecSrc>1) || (config.siprecSrs>1)) && ((PhoneCore.featureLevel<40) || ((PhoneCore.featureLevel<50) && (PhoneCore.extendedFeatures<1)))) { // restrict value
                if (config.siprecSrc>1) config.siprecSrc=1;
                if (config.siprecSrs>1) config.siprecSrs=1;
                config.logWarning("WARNING, SIPREC "+config.featureNotice);
            }

            config.wpNotificationPrefix=config.getStringParam("wpnotificationprefix",config.wpNotificationPrefix).trim();
            config.continuousCallTo=config.getStringParam("continouscallto","").trim();
            // the probe servers of the public address check (address:port)
            PhoneCore.primaryServer=config.getStringParam("stunserver","").trim();
            // Two probe servers are read, each with an empty default, so a missing key clears an
            // earlier value.
            PhoneCore.secondaryServer=config.getStringParam("stunserver2","").trim();
            PhoneCore.remoteHttpPort=config.getIntParam("remotehttpport",PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort=config.getIntParam("remotetunneltlsport",PhoneCore.remoteTunnelTlsPort);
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
            PhoneCore.fastExit=config.getIntParam("fastexit",PhoneCore.fastExit);
            PhoneCore.systemExit=config.getIntParam("systemexit",PhoneCore.systemExit);
            config.exitUrl=config.getStringParam("exiturl",config.exitUrl).trim();
            PhoneCore.knownDomain=config.getStringParam("knowndomain",PhoneCore.knownDomain).trim();
            PhoneCore.knownIp=config.getStringParam("knownip",PhoneCore.knownIp).trim();

            config.skipAudioDevFail=config.getBoolParam("skipaudiodevfail",config.skipAudioDevFail);
            
            config.remoteTcpTunnelingPort=config.getIntParam("remotetcptunnelingrport",config.remoteTcpTunnelingPort);
            PhoneCore.fileTransferUrl=config.getStringParam("filetransferurl",PhoneCore.fileTransferUrl);
            PhoneCore.fileTransferWeb=config.getStringParam("filetransfer_web",PhoneCore.fileTransferWeb);
            // When only one of the two file transfer URLs is set, the other takes its value. A web
            // URL that lacks a trailing slash or backslash gets '/' appended.
            if ((PhoneCore.fileTransferUrl.length()>0) && (PhoneCore.fileTransferWeb.length()<1)) PhoneCore.fileTransferWeb=PhoneCore.fileTransferUrl;
            else if ((PhoneCore.fileTransferWeb.length()>0) && (PhoneCore.fileTransferUrl.length()<1)) PhoneCore.fileTransferUrl=PhoneCore.fileTransferWeb;
            if ((PhoneCore.fileTransferWeb.length()>0) && (PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length()-1)!='/') && (PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length()-1)!='\\'))
                PhoneCore.fileTransferWeb=PhoneCore.fileTransferWeb+"/";
            PhoneCore.fileTransferFtp=config.getStringParam("filetransfer_ftp",PhoneCore.fileTransferFtp);
            PhoneCore.profilePicFtp=config.getStringParam("profilepic_ftp",PhoneCore.profilePicFtp);
            PhoneCore.profilePicDownloadUrl=config.getStringParam("profilepic_download_url",PhoneCore.profilePicDownloadUrl);
            PhoneCore.contactExportFtp=config.getStringParam("contactexport_ftp",PhoneCore.contactExportFtp);
            PhoneCore.quariviaForVideoUrl=config.getStringParam("webphoneforvideo_url",PhoneCore.quariviaForVideoUrl);
            
            PhoneCore.explicitIntentPackage=config.getStringParam("explicitintent_package",PhoneCore.explicitIntentPackage);
            PhoneCore.explicitIntentClass=config.getStringParam("explicitintent_class",PhoneCore.explicitIntentClass);
            PhoneCore.apiResultNotifications=config.getIntParam("apiresultnotifications",PhoneCore.apiResultNotifications);

            // read the numbered external API entries; stop after 5 empty ones in a row
            PhoneCore.ExternApi r_tmp;
            // dtmf2bw makes sure the default API fills at most one empty slot. num_fail counts
            // empty slots in a row, and last_cfg_items holds the signature of the last accepted
            // entry.
            boolean dtmf2bw = false;
            int anum = -1;
            int num_fail = 0;
            String sub_num;
            String last_cfg_items = "";
            // The loop starts at anum -1, which reads the unnumbered keys such as externapi_url,
            // then goes through externapi0 to externapi99. It ends at 100 or after five empty
            // slots in a row.
            do {
                if (anum>=100) break;
                sub_num = "";
                if (anum>=0) sub_num = PhoneCore.intToStr(anum);
       
                // On Android each empty externapi value falls back to the matching broadcastintent
                // key; line and dir default to -9.
                String api_url = config.getStringParam("externapi"+sub_num+"_url","");
                if ((api_url.length() < 1) && (PhoneCore.isAndroid)) {
                    api_url = config.getStringParam("broadcastintent"+sub_num+"_name","");
                }
                String api_name = config.getStringParam("externapi"+sub_num+"_data","");
                if ((api_name.length() < 1) && (PhoneCore.isAndroid)) {
                    api_name = config.getStringParam("broadcastintent"+sub_num+"_data","");
                }
                String api_event = config.getStringParam("externapi"+sub_num+"_event","");
                if ((api_event.length() < 1) && (PhoneCore.isAndroid)) {
                    api_event = config.getStringParam("broadcastintent"+sub_num+"_events","");
                }
                String api_filter = config.getStringParam("externapi"+sub_num+"_filter","");
                if ((api_filter.length() < 1) && (PhoneCore.isAndroid)) {
                    api_filter = config.getStringParam("broadcastintent"+sub_num+"_filter","");
                }
                int line = config.getIntParam("externapi"+sub_num+"_line",-9);
                if (PhoneCore.isAndroid) {
                    line = config.getIntParam("broadcastintent"+sub_num+"_line",line);
                }
                int dir = config.getIntParam("externapi"+sub_num+"_dir",-9);
                if (PhoneCore.isAndroid) {
                    dir = config.getIntParam("broadcastintent"+sub_num+"_dir",dir);
                }
                // The text "null" in any field counts as empty.
                if (api_url.equalsIgnoreCase("null")) api_url="";
                if (api_name.equalsIgnoreCase("null")) api_name="";
                if (api_event.equalsIgnoreCase("null")) api_event="";
                if (api_filter.equalsIgnoreCase("null")) api_filter="";
                
                // Outside Android a URL that does not start with "http" is dropped. toLowerCase()
                // here uses the default locale set in loadConfiguration.
                if ((!PhoneCore.isAndroid) && (!api_url.toLowerCase().startsWith("http"))) api_url="";
                // An entry whose fields all equal the last accepted entry, ignoring case, is
                // treated as empty. For example, externapi_url and externapi0_url with identical
                // values produce only one entry.
                String cfg_items = api_url+"_"+api_name+"_"+api_event+"_"+api_filter+"_"+PhoneCore.intToStr(line)+"_"+PhoneCore.intToStr(dir);
                if (cfg_items.equalsIgnoreCase(last_cfg_items)) {
                    api_url="";
                }
                // The first empty slot takes the built-in default API when one is configured, and
                // dtmf2bw stops it from being used again.
                if ((api_url.length()<1) && (!dtmf2bw)) {
                    if (PhoneCore.defaultApiUrl.length()>0) {
                        dtmf2bw=true;
                        api_url=PhoneCore.defaultApiUrl;
                        api_name=PhoneCore.defaultApiData;
                        api_event=PhoneCore.defaultApiEvent;
                        api_filter=PhoneCore.defaultApiFilter;
                        line=PhoneCore.defaultApiLine;
                        dir=PhoneCore.defaultApiDir;
                    }
                }
                // An empty slot adds to the failure count, and a filled slot resets it.
                // getExternApi returns the slot object for this index, and its fields are
                // overwritten.
                if (api_url.length()<1) {
                    num_fail++;
                    if (num_fail>4) break;
                } else {
                    num_fail=0;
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
            
            // Only when video is supported: has_video true or false sets the enabled flag.
            // ProcessCfgvideo(-1) returns a value; when video is disabled and that value is 2 or
            // less, the video keys are not read again.
            if (PhoneCore.isVideoSupported()) {
                String check_flag = config.getStringParam("has_video","");
                if (check_flag.equalsIgnoreCase("true")) PhoneCore.setVideoEnabled(true);
                else if (check_flag.equalsIgnoreCase("false")) PhoneCore.setVideoEnabled(false);
                
                int was_already_loaded = phone.ProcessCfgvideo(-1);
                if ((!PhoneCore.isVideoEnabled()) && (was_already_loaded<=2)) {
                    // don't reload config of video
                } else {
                    // reload config of video
                    config.videoPlatform=config.getIntParam("video_platform",config.videoPlatform);
                    // video_module is read after video_platform and wins. Every video key below
                    // keeps its current value when missing.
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
                    // Each payload key is applied only when present and is registered with
                    // setPayloadCodec using a negative number that depends on the key. The later
                    // alias of each pair wins.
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

                    // With video platform 1, a frame rate of 3 or more or a non-empty video level
                    // sets sprop and the ff config to "d", overriding the keys just read.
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
                    config.videoDevice=config.getStringParam("video_device",config.videoDevice);
                    // A non-empty device name is normalized before it is stored.
                    if (config.videoDevice.length()>0) config.videoDevice = PhoneCore.normalizeDeviceName(config.videoDevice);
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
                    // applyVideoSettings runs once, after every video key has been read.
                    config.applyVideoSettings();
                }
            }
        } catch (Throwable err) {
        }
        try {
            // Video is turned off when it is not supported. The two video buttons are enabled and
            // shown only with video on. Then videoSendSdp becomes at least 1, and when neither
            // auto-accept nor auto-send is set they become 5 and 1.
            if (!PhoneCore.isVideoSupported()) {
                PhoneCore.setVideoEnabled(false);
            }
            if (!PhoneCore.isVideoEnabled()) {
                phone.jButton30.setEnabled(false);
                phone.jButton30.setVisible(false);
                phone.jButton31.setEnabled(false);
                phone.jButton31.setVisible(false);
            } else {
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);
                if (config.videoSendSdp<1) config.videoSendSdp=1;
                if ((config.videoAutoAccept<1) && (config.videoAutoSend<1)) {
                    config.videoAutoAccept=5;
                    config.videoAutoSend=1;
                }

            }
        } catch (Throwable err) {
        }

    }


    /**
     * Applies codec preferences, decides the echo cancellation, denoise and gain control values
     * from stored choices, echo measurements and a performance score, then gates codecs by build
     * level and library loading. With a GUI it then sets the look and feel and widget colors. Each
     * part has its own catch, mostly silent, so a failure leaves the later parts running.
     */
    private void applyStoredSettings()
    {
        try
        {
            // Each codec list is passed to the phone only when non-empty. video_codec and
            // video_prefcodec override vcodec and prefvcodec.
            PhoneCore.codecList = this.config.getParam("codec", PhoneCore.codecList);
            if (PhoneCore.codecList.length() > 0)
            {
                phone.SetCodec(PhoneCore.codecList);
            }
            PhoneCore.prefCodec = this.config.getParam("prefcodec", PhoneCore.prefCodec);
            if (PhoneCore.prefCodec.length() > 0)
            {
                phone.SetPrefCodec(PhoneCore.prefCodec);
            }
            PhoneCore.videoCodec = this.config.getParam("vcodec", PhoneCore.videoCodec);
            PhoneCore.videoCodec = this.config.getParam("video_codec", PhoneCore.videoCodec);
            if (PhoneCore.videoCodec.length() > 0)
            {
                phone.SetVCodec(PhoneCore.videoCodec);
            }
            PhoneCore.prefVideoCodec = this.config.getParam("prefvcodec", PhoneCore.prefVideoCodec);
            PhoneCore.prefVideoCodec = this.config.getParam("video_prefcodec", PhoneCore.prefVideoCodec);
            if (PhoneCore.prefVideoCodec.length() > 0)
            {
                phone.SetPrefVCodec(PhoneCore.prefVideoCodec);
            }

            // When this line is reached, media mode 0 becomes 2, so the volume-control hiding for
            // mode 0 in applyStartupSettings2 applies only when an exception stopped this block
            // earlier.
            if (config.mediaMode == 0)
            {
                config.mediaMode = 2;
            }
        }
        catch (Throwable t)
        {
        }

        try
        {
            // plc_orig defaults to -1, which leaves packet loss concealment unchanged. 0 turns it
            // off and 1 or more turns it on. plcOriginal then keeps the result.
            config.plcSetting = config.getIntParam("plc_orig", -1);
            if (config.plcSetting >= 0)
            {
                if (config.plcSetting < 1)
                {
                    config.plcEnabled = false;
                }
                else
                {
                    config.plcEnabled = true;
                }
            }
            config.plcOriginal = config.plcEnabled;
            config.denoiseSetting = config.getIntParam("denoise_orig", config.denoiseSetting);
            config.agcSetting = config.getIntParam("agc_orig", config.agcSetting);
            config.aecCalculated = config.getIntParam("doaeccalculated", config.aecCalculated);
            // The echo cancellation type comes from the raw aec_orig value, and aectype overrides
            // it.
            config.aecType = config.getRawParam("aec_orig");
            config.aecType = config.getParam("aectype", config.aecType);
            config.hardwareMedia = config.getIntParam("hardwaremedia", config.hardwareMedia);
            if (config.aecType.length() > 0)
            {
                // parse the comma separated aec type list
                String aecs = "," + config.aecType + ",";
                // The list is wrapped in commas so each test matches a whole item. For example,
                // "1,fast" becomes ",1,fast," and sets both software and fast. Numbers and names
                // are accepted: -1/auto, 0/none, 1/software, 2/hardware, 3/fast, 4/volume.
                phone.PutToDebugLog(5, "EVENT, selected aec is (" + PhoneCore.intToString(config.aec) + ") " + aecs);
                boolean rauto = false;
                boolean rnone = false;
                boolean rsoft = false;
                boolean rhard = false;
                boolean rfast = false;
                boolean rvolume = false;
                // An empty list is at most two characters after wrapping, so it means auto; a list
                // with no known item also falls back to auto.
                if (aecs.length() < 3)
                {
                    rauto = true;
                }
                if (aecs.indexOf(",-1,") >= 0 || aecs.indexOf(",auto,") >= 0)
                {
                    rauto = true;
                }
                if (aecs.indexOf(",0,") >= 0 || aecs.indexOf(",none,") >= 0)
                {
                    rnone = true;
                }
                if (aecs.indexOf(",1,") >= 0 || aecs.indexOf(",software,") >= 0)
                {
                    rsoft = true;
                }
                if (aecs.indexOf(",2,") >= 0 || aecs.indexOf(",hardware,") >= 0)
                {
                    rhard = true;
                }
                if (aecs.indexOf(",3,") >= 0 || aecs.indexOf(",fast,") >= 0)
                {
                    rfast = true;
                }
                if (aecs.indexOf(",4,") >= 0 || aecs.indexOf(",volume,") >= 0)
                {
                    rvolume = true;
                }
                if (!rauto && !rnone && !rsoft && !rhard && !rfast && !rvolume)
                {
                    // default
                    rauto = true;
                }
                // Auto clears every other choice. none is dropped when combined with any other
                // choice.
                if (rauto)
                {
                    rnone = false;
                    rsoft = false;
                    rhard = false;
                    rfast = false;
                    rvolume = false;
                }
                if (rnone && (rauto || rsoft || rhard || rfast || rvolume))
                {
                    rnone = false;
                }

                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");

                // Both values start at 0. none keeps 0, software gives 2 and auto gives 1;
                // hardware, fast or volume alone leave the base mode 0.
                config.aec = 0;
                config.aecOrig = 0;

                if (rnone)
                {
                    config.aecOrig = 0;
                    config.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 2");
                }
                else if (rsoft)
                {
                    config.aecOrig = 2;
                    config.aec = 2;
                }
                else if (rauto)
                {
                    config.aecOrig = 1;
                    config.aec = 1;
                }

                // none clears the fast, native and volume modes. Otherwise fast sets the fast mode
                // 2, or else hardware sets native mode 2, and volume adds volume mode 2.
                if (rnone)
                {
                    config.aecFast = 0;
                    config.aecNative = 0;
                    config.aecVolume = 0;
                }
                else if (rfast)
                {
                    config.aecFast = 2;
                }
                else if (rhard)
                {
                    config.aecNative = 2;
                }

                if (rvolume)
                {
                    config.aecVolume = 2;
                }

                // Base mode 0 turns echo cancellation off and software mode 2 turns it on. Auto
                // mode 1 goes through echo measurements, then the calculated result, then the
                // performance score. Example: echoLevel 0, aecCalculated 0, gain and denoise
                // settings 1 and score 1200 reach the first score test; 1200 is above 1150, so
                // echo cancellation is on.
                if (config.aecOrig < 1)
                {
                    config.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 3");
                }
                else if (config.aecOrig > 1)
                {
                    config.aec = 1;
                }
                else if (config.echoLevel >= 0 && config.aecCalculated == 1)
                {
                    config.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 4");
                }
                else if (config.echoLevel <= 0 && config.aecCalculated == 2)
                {
                    config.aec = 1;
                }
                else if (config.echoLevel <= -18)
                {
                    config.aec = 1;
                }
                else if (config.echoLevel >= 18)
                {
                    config.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 5");
                }
                else if (config.aecCalculated == 1)
                {
                    config.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 6");
                }
                else if (config.aecCalculated == 2)
                {
                    config.aec = 1;
                }
                else if (config.echoLevel <= -9)
                {
                    config.aec = 1;
                }
                else if (config.echoLevel >= 9)
                {
                    config.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 7");
                }
                else if (config.agcSetting <= 1 && config.denoiseSetting <= 1)
                {
                    if (config.getPerformanceScore() > 1150)
                    {
                        config.aec = 1;
                    }
                    else
                    {
                        config.aec = 0;
                        phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 9");
                    }
                }
                else
                {
                    if (config.getPerformanceScore() > 850)
                    {
                        config.aec = 1;
                    }
                    else
                    {
                        config.aec = 0;
                        phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 8");
                    }
                }

                // In auto mode only, a fast mode of 1 is resolved by score. It is off with echo
                // cancellation 1 below 1000, off above 1 below 750, and otherwise 2 above 750. For
                // example, echo cancellation 1 with score 900 turns it off. Native mode 1 becomes
                // 2 above 550 and 0 otherwise.
                if (rauto)
                {
                    if (config.aecFast == 1)
                    {
                        if (config.aec == 1 && config.getPerformanceScore() < 1000)
                        {
                            config.aecFast = 0;
                        }
                        else if (config.aec > 1 && config.getPerformanceScore() < 750)
                        {
                            config.aecFast = 0;
                        }
                        else if (config.getPerformanceScore() > 750)
                        {
                            config.aecFast = 2;
                        }
                        else
                        {
                            config.aecFast = 0;
                        }
                    }
                    if (config.aecNative == 1)
                    {
                        if (config.getPerformanceScore() > 550)
                        {
                            config.aecNative = 2;
                        }
                        else
                        {
                            config.aecNative = 0;
                        }
                    }
                }
            }

            // Only when denoise_orig was set. 0 turns denoise off, 3 or more gives 2, and 2 gives
            // 1; the secondary denoise follows unless hardwareMedia is 1. 1 means automatic, using
            // score thresholds 1600 and 1350 without echo cancellation, or 1450 and 1250
            // otherwise. For example, a score of 1300 with echo cancellation gives 1.
            if (config.getParam("denoise_orig", "").length() > 0)
            {
                if (config.denoiseSetting < 1)
                {
                    config.denoise = 0;
                    config.secondaryDenoise = 0;
                }
                else if (config.denoiseSetting > 2)
                {
                    config.denoise = 2;
                    if (config.hardwareMedia != 1)
                    {
                        config.secondaryDenoise = 2;
                    }
                }
                else if (config.denoiseSetting > 1)
                {
                    config.denoise = 1;
                    if (config.hardwareMedia != 1)
                    {
                        config.secondaryDenoise = 1;
                    }
                }
                else if (config.aec <= 0 && config.agcSetting <= 1 && config.agcSetting <= 1)
                {
                    if (config.getPerformanceScore() > 1600)
                    {
                        config.denoise = 2;
                    }
                    else if (config.getPerformanceScore() > 1350)
                    {
                        config.denoise = 1;
                    }
                    else
                    {
                        config.denoise = 0;
                    }
                }
                else
                {
                    if (config.getPerformanceScore() > 1450)
                    {
                        config.denoise = 2;
                    }
                    else if (config.getPerformanceScore() > 1250)
                    {
                        config.denoise = 1;
                    }
                    else
                    {
                        config.denoise = 0;
                    }
                }
            }
            // Only when agc_orig was set, with the same level mapping as denoise. In automatic
            // mode the thresholds are 1550 and 1100 with echo cancellation on, and 1550 and 1300
            // without it.
            if (config.getParam("agc_orig", "").length() > 0)
            {
                if (config.agcSetting < 1)
                {
                    config.secondaryAgc = 0;
                    config.agc = 0;
                }
                else if (config.agcSetting > 2)
                {
                    if (config.hardwareMedia != 1)
                    {
                        config.secondaryAgc = 2;
                    }
                    config.agc = 2;
                }
                else if (config.agcSetting > 1)
                {
                    if (config.hardwareMedia != 1)
                    {
                        config.secondaryAgc = 1;
                    }
                    config.agc = 1;
                }
                else if (config.aec > 0)
                {
                    if (config.denoise > 1 && config.getPerformanceScore() > 1400)
                    {
                        config.agc = 2;
                    }
                    if (config.getPerformanceScore() > 1550)
                    {
                        config.agc = 2;
                    }
                    else if (config.getPerformanceScore() > 1100)
                    {
                        config.agc = 1;
                    }
                    else
                    {
                        config.agc = 0;
                    }
                }
                else
                {
                    if (config.getPerformanceScore() > 1550)
                    {
                        config.agc = 2;
                    }
                    else if (config.getPerformanceScore() > 1300)
                    {
                        config.agc = 1;
                    }
                    else
                    {
                        config.agc = 0;
                    }
                }
            }

            // One log line records the final audio-processing values, so the automatic choices
            // above can be checked.
            phone.PutToDebugLog(5, "EVENT, autovalues aec: " + PhoneCore.intToString(config.aec) + ", aecfast: " + PhoneCore.intToString(config.aecFast) + ", aecvol: " + PhoneCore.intToString(config.aecVolume) + ", aecnative: " + PhoneCore.intToString(config.aecNative) + ", aecorig: " + PhoneCore.intToString(config.aecOrig) + ", agc: " + PhoneCore.intToString(config.agc) + ", denoise: " + PhoneCore.intToString(config.denoise) + ", plc: " + PhoneCore.boolToString(config.plcEnabled));

        }
        catch (Throwable t2)
        {
        }

        try
        {
            // Applies when the codec limit is positive, or negative with the default limit on. It
            // also needs any listed codec above 1, a limit reported as needed, and a positive
            // limit count. Each codec field checked below is then capped at 1.
            if (config.codecLimit > 0 || config.codecLimit < 0 && PhoneCore.codecLimitDefault)
            {
                if (config.codecFfmpeg > 1 || config.codecPcmu > 1 || config.codecPcma > 1 || config.codecG729 > 1 || config.codecG729Alt > 1 || config.codecG729Norm > 1 || config.codecG7221 > 1)
                {
                    if (config.isCodecLimitNeeded() && config.codecLimitCount > 0)
                    {
                        if (config.codecBcg729 > 1) // max is 1 here
                        {
                            config.codecBcg729 = 1;
                        }
                        if (config.codecBcg729b > 1)
                        {
                            config.codecBcg729b = 1;
                        }
                        if (config.codecBcg729Active > 1)
                        {
                            config.codecBcg729Active = 1;
                        }
                        if (config.codecBcg729bActive > 1)
                        {
                            config.codecBcg729bActive = 1;
                        }
                        if (config.codecWebrtc > 1)
                        {
                            config.codecWebrtc = 1;
                        }
                        if (config.codecLarynx > 1)
                        {
                            config.codecLarynx = 1;
                        }
                        if (config.codecSpeex > 1)
                        {
                            config.codecSpeex = 1;
                        }
                        if (config.codecWebrtcActive > 1)
                        {
                            config.codecWebrtcActive = 1;
                        }
                        if (config.codecLarynxActive > 1)
                        {
                            config.codecLarynxActive = 1;
                        }
                        if (config.codecSpeexActive > 1)
                        {
                            config.codecSpeexActive = 1;
                        }
                        if (config.codecSilk > 1)
                        {
                            config.codecSilk = 1;
                        }
                        if (config.codecOpus > 1)
                        {
                            config.codecOpus = 1;
                        }
                    }
                }
            }
            // When audio processing is not allowed, all processing is turned off, overriding every
            // choice above.
            if (!config.isAudioProcessingAllowed())
            {
                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
                config.aec = 0;
                config.denoise = 0;
                config.audioProcessing = 0;
                config.agc = 0;
            }

            // When the server string does not contain ownDomain, codecs are turned off by build
            // and package level. adjustCodecSettings runs in the middle, so it sees the codecs
            // zeroed before it but not G.722.1, GSM, ffmpeg or G.726, which are handled after it.
            if (phone.serverdomainandport.indexOf(config.ownDomain) < 0)
            {
                if (PhoneCore.buildLevel < 30)
                {
                    config.codecG729 = 0;
                }
                if (PhoneCore.buildLevel < 40)
                {
                    config.codecBcg729 = 0;
                }
                if (PhoneCore.buildLevel < 40)
                {
                    config.codecBcg729b = 0;
                }
                if (PhoneCore.buildLevel <= 20)
                {
                    config.codecG729Alt = 0;
                }
                if (PhoneCore.buildLevel < 40 && PhoneCore.packageLevel < 2)
                {
                    config.codecWebrtc = 0;
                }
                if (PhoneCore.buildLevel < 40 && PhoneCore.packageLevel < 2)
                {
                    config.codecLarynx = 0;
                }
                if (PhoneCore.buildLevel < 40 && PhoneCore.packageLevel < 2)
                {
                    config.codecSpeex = 0;
                }
                if (PhoneCore.buildLevel <= 20 && PhoneCore.packageLevel < 2)
                {
                    config.codecG729Norm = 0;
                }
                config.adjustCodecSettings();
                if (PhoneCore.buildLevel <= 20)
                {
                    config.codecG7221 = 0;
                }
                if (PhoneCore.buildLevel < 40)
                {
                    config.codecEasyGsm = false;
                }
                if (PhoneCore.buildLevel < 40)
                {
                    config.codecFfmpeg = 0;
                }

                // Below build level 50, ffmpeg stays on only when isFfmpegAllowed agrees, unless
                // the platform type is 3, the runtime type is 4, or the product name matches one
                // of two listed names.
                if (PhoneCore.buildLevel < 50 && config.codecFfmpeg > 0)
                {
                    if (PhoneCore.platformType != 3 && PhoneCore.runtimeType != 4)
                    {
                        if (!PhoneCore.productName.equalsIgnoreCase("mizudroid") && !PhoneCore.productName.equalsIgnoreCase("mizuphone"))
                        {
                            if (!config.isFfmpegAllowed())
                            {
                                config.codecFfmpeg = 0;
                            }
                        }
                    }
                }
                if (PhoneCore.buildLevel <= 20)
                {
                    config.codecG726 = 0;
                }

                if (PhoneCore.featureLevel < 1)
                {
                    config.featureEnabled = false;
                }
            }

            // The Active copies are taken after all gating, so they hold the final configured
            // values.
            config.codecG729AltActive = config.codecG729Alt;
            config.codecBcg729Active = config.codecBcg729;
            config.codecBcg729bActive = config.codecBcg729b;
            config.codecG729NormActive = config.codecG729Norm;
            config.codecWebrtcActive = config.codecWebrtc;
            config.codecLarynxActive = config.codecLarynx;
            config.codecSpeexActive = config.codecSpeex;

            // A codec whose library failed to load is turned off. A failed shared library turns
            // off both codecs that use it.
            if (config.g729Library == PhoneCore.loadFailed)
            {
                phone.PutToDebugLog(3, "WARNING,disabling codec g729 because cannot load");
                config.codecG729 = 0;
            }
            if (config.g7221Library == PhoneCore.loadFailed)
            {
                config.codecG7221 = 0;
            }
            if (config.silkOpusLibrary == PhoneCore.loadFailed)
            {
                config.codecSilk = 0;
                config.codecOpus = 0;
            }

            // When no codec is at level 2 or more, PCMA is forced to 2 and PCMU is raised to at
            // least 1, so at least one codec stays usable.
            if (config.codecFfmpeg < 2 && config.codecPcmu < 2 && config.codecPcma < 2 && config.codecG729 < 2 && config.codecG729Alt < 2 && config.codecG7221 < 2 && config.codecBcg729 < 2 && config.codecBcg729b < 2 && config.codecG729Norm < 2 && config.codecWebrtc < 2 && config.codecLarynx < 2 && config.codecSpeex < 2 && config.codecSilk < 2 && config.codecOpus < 2)
            {
                // must have at least one supported codec
                config.codecPcma = 2;
                if (config.codecPcmu < 1)
                {
                    config.codecPcmu = 1;
                }
            }
        }
        catch (Throwable t3)
        {
            config.logException(3, "init 0002", t3);
        }

        // With loadSettingsAtStart, stored settings are loaded once more after the codec
        // decisions.
        if (config.loadSettingsAtStart)
        {
            phone.LoadSettings();
        }

        // Everything below changes widgets, so without a GUI the method ends here.
        if (!PhoneCore.guiEnabled)
        {
            return;
        }

        // Set look and feel
        try
        {
            // Each look-and-feel name maps to a standard Swing class; "platform" and "system" both
            // use the system look and feel. A failure, such as a class missing on this platform,
            // is swallowed and the current look is kept.
            String slaf = config.getParam("lookandfeel", "").trim();
            if (slaf.length() > 0)
            {
                if (slaf.equalsIgnoreCase("motif"))
                {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                }
                else if (slaf.equalsIgnoreCase("nimbus"))
                {
                    // Nimbus is found by its display name among the installed looks, because it
                    // has no fixed name here.
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
                    {
                        if ("Nimbus".equals(info.getName()))
                        {
                            UIManager.setLookAndFeel(info.getClassName());
                            break;
                        }
                    }
                }
                else if (slaf.equalsIgnoreCase("metal"))
                {
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                }
                else if (slaf.equalsIgnoreCase("windows"))
                {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                }
                else if (slaf.equalsIgnoreCase("mac"))
                {
                    UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                }
                else if (slaf.equalsIgnoreCase("platform"))
                {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                else if (slaf.equalsIgnoreCase("system"))
                {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            }
        }
        catch (Throwable t_400)
        {
        }

        // Set colors
        {
            try
            {
                // Each color group has its own try, so one bad value does not skip the other
                // groups. parseColor gets the widget's current color as fallback. Several groups
                // also store the raw text on the phone.
                String bgcolor = config.getParam("color_background", "");
                phone.color_background = bgcolor;
                // A background named "black" switches the default text color to white and applies
                // it to label5 before the background itself is set.
                if (bgcolor != null && bgcolor.toLowerCase(PhoneCore.locale).equalsIgnoreCase("black"))
                {
                    phone.deftextcolor = Color.white;
                    phone.label5.setForeground(phone.deftextcolor);
                }
                if (bgcolor.length() > 0)
                {
                    phone.setBackground(this.config.parseColor(bgcolor, phone.getBackground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_foreground", "");
                if (cv.length() > 0)
                {
                    phone.setForeground(this.config.parseColor(cv, phone.getForeground()));
                }
            }
            catch (Throwable t_1)
            {
            }

            try
            {
                String cv = config.getParam("color_label_background", "");
                phone.color_label_background = cv;
                if (cv.length() > 0)
                {
                    phone.label1.setBackground(this.config.parseColor(cv, phone.label1.getBackground()));
                    phone.label2.setBackground(this.config.parseColor(cv, phone.label2.getBackground()));
                    phone.label3.setBackground(this.config.parseColor(cv, phone.label3.getBackground()));
                    phone.label4.setBackground(this.config.parseColor(cv, phone.label4.getBackground()));
                    phone.label5.setBackground(this.config.parseColor(cv, phone.label5.getBackground()));
                    phone.label7.setBackground(this.config.parseColor(cv, phone.label7.getBackground()));
                    phone.jLabel2.setBackground(this.config.parseColor(cv, phone.jLabel2.getBackground()));
                    phone.jLabel3.setBackground(this.config.parseColor(cv, phone.jLabel3.getBackground()));
                    phone.label7.setBackground(this.config.parseColor(cv, phone.label7.getBackground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_label_foreground", "");
                phone.color_label_foreground = cv;
                if (cv.length() > 0)
                {
                    phone.label1.setForeground(this.config.parseColor(cv, phone.label1.getForeground()));
                    phone.label2.setForeground(this.config.parseColor(cv, phone.label2.getForeground()));
                    phone.label3.setForeground(this.config.parseColor(cv, phone.label3.getForeground()));
                    phone.label4.setForeground(this.config.parseColor(cv, phone.label4.getForeground()));
                    phone.label5.setForeground(this.config.parseColor(cv, phone.label5.getForeground()));
                    phone.label7.setForeground(this.config.parseColor(cv, phone.label7.getForeground()));
                    phone.jLabel2.setForeground(this.config.parseColor(cv, phone.jLabel2.getForeground()));
                    phone.jLabel3.setForeground(this.config.parseColor(cv, phone.jLabel3.getForeground()));
                    phone.label7.setForeground(this.config.parseColor(cv, phone.label7.getForeground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_edit_background", "");
                phone.color_edit_background = cv;
                if (cv.length() > 0)
                {
                    phone.field_username.setBackground(this.config.parseColor(cv, phone.field_username.getBackground()));
                    phone.field_server.setBackground(this.config.parseColor(cv, phone.field_server.getBackground()));
                    phone.field_password.setBackground(this.config.parseColor(cv, phone.field_password.getBackground()));
                    phone.field_callto.setBackground(this.config.parseColor(cv, phone.field_callto.getBackground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_edit_foreground", "");
                phone.color_edit_foreground = cv;
                if (cv.length() > 0)
                {
                    phone.field_username.setForeground(this.config.parseColor(cv, phone.field_username.getForeground()));
                    phone.field_server.setForeground(this.config.parseColor(cv, phone.field_server.getForeground()));
                    phone.field_password.setForeground(this.config.parseColor(cv, phone.field_password.getForeground()));
                    phone.field_callto.setForeground(this.config.parseColor(cv, phone.field_callto.getForeground()));
                }
            }
            catch (Throwable t_1)
            {
            }

            try
            {
                String cv = config.getParam("color_buton_background", "");
                phone.color_buton_background = cv;
                if (cv.length() > 0)
                {
                    phone.jButton14.setBackground(this.config.parseColor(cv, phone.jButton14.getBackground()));
                    phone.jButton15.setBackground(this.config.parseColor(cv, phone.jButton15.getBackground()));
                    phone.jButton16.setBackground(this.config.parseColor(cv, phone.jButton16.getBackground()));
                    phone.jButton23.setBackground(this.config.parseColor(cv, phone.jButton23.getBackground()));
                    phone.button1.setBackground(this.config.parseColor(cv, phone.button1.getBackground()));
                    phone.jButton20.setBackground(this.config.parseColor(cv, phone.jButton20.getBackground()));
                    phone.jButton21.setBackground(this.config.parseColor(cv, phone.jButton21.getBackground()));
                    phone.jButton22.setBackground(this.config.parseColor(cv, phone.jButton22.getBackground()));
                    phone.jButton24.setBackground(this.config.parseColor(cv, phone.jButton24.getBackground()));
                    phone.jButton13.setBackground(this.config.parseColor(cv, phone.jButton13.getBackground()));
                    phone.button2.setBackground(this.config.parseColor(cv, phone.button2.getBackground()));
                    phone.jButton18.setBackground(this.config.parseColor(cv, phone.jButton18.getBackground()));
                    phone.jButton25.setBackground(this.config.parseColor(cv, phone.jButton25.getBackground()));
                    phone.jButton17.setBackground(this.config.parseColor(cv, phone.jButton17.getBackground()));
                    phone.jButton19.setBackground(this.config.parseColor(cv, phone.jButton19.getBackground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_buton_foreground", "");
                phone.color_buton_foreground = cv;
                if (cv.length() > 0)
                {
                    phone.jButton14.setForeground(this.config.parseColor(cv, phone.jButton14.getForeground()));
                    phone.jButton15.setForeground(this.config.parseColor(cv, phone.jButton15.getForeground()));
                    phone.jButton16.setForeground(this.config.parseColor(cv, phone.jButton16.getForeground()));
                    phone.jButton23.setForeground(this.config.parseColor(cv, phone.jButton23.getForeground()));
                    phone.button1.setForeground(this.config.parseColor(cv, phone.button1.getForeground()));
                    phone.jButton20.setForeground(this.config.parseColor(cv, phone.jButton20.getForeground()));
                    phone.jButton21.setForeground(this.config.parseColor(cv, phone.jButton21.getForeground()));
                    phone.jButton22.setForeground(this.config.parseColor(cv, phone.jButton22.getForeground()));
                    phone.jButton24.setForeground(this.config.parseColor(cv, phone.jButton24.getForeground()));
                    phone.jButton13.setForeground(this.config.parseColor(cv, phone.jButton13.getForeground()));
                    phone.button2.setForeground(this.config.parseColor(cv, phone.button2.getForeground()));
                    phone.jButton18.setForeground(this.config.parseColor(cv, phone.jButton18.getForeground()));
                    phone.jButton25.setForeground(this.config.parseColor(cv, phone.jButton25.getForeground()));
                    phone.jButton17.setForeground(this.config.parseColor(cv, phone.jButton17.getForeground()));
                    phone.jButton19.setForeground(this.config.parseColor(cv, phone.jButton19.getForeground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_buton_dial_background", "");
                // Dial-pad buttons jButton1 to jButton12 share one background color, and the
                // foreground block below does the same for text.
                if (cv.length() > 0)
                {
                    phone.jButton1.setBackground(this.config.parseColor(cv, phone.jButton1.getBackground()));
                    phone.jButton2.setBackground(this.config.parseColor(cv, phone.jButton2.getBackground()));
                    phone.jButton3.setBackground(this.config.parseColor(cv, phone.jButton3.getBackground()));
                    phone.jButton4.setBackground(this.config.parseColor(cv, phone.jButton4.getBackground()));
                    phone.jButton5.setBackground(this.config.parseColor(cv, phone.jButton5.getBackground()));
                    phone.jButton6.setBackground(this.config.parseColor(cv, phone.jButton6.getBackground()));
                    phone.jButton7.setBackground(this.config.parseColor(cv, phone.jButton7.getBackground()));
                    phone.jButton8.setBackground(this.config.parseColor(cv, phone.jButton8.getBackground()));
                    phone.jButton9.setBackground(this.config.parseColor(cv, phone.jButton9.getBackground()));
                    phone.jButton10.setBackground(this.config.parseColor(cv, phone.jButton10.getBackground()));
                    phone.jButton11.setBackground(this.config.parseColor(cv, phone.jButton11.getBackground()));
                    phone.jButton12.setBackground(this.config.parseColor(cv, phone.jButton12.getBackground()));
                    phone.jButton1.setBackground(this.config.parseColor(cv, phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(this.config.parseColor(cv, phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(this.config.parseColor(cv, phone.jButton1.getBackground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_buton_dial_foreground", "");
                if (cv.length() > 0)
                {
                    phone.jButton1.setForeground(this.config.parseColor(cv, phone.jButton1.getForeground()));
                    phone.jButton2.setForeground(this.config.parseColor(cv, phone.jButton2.getForeground()));
                    phone.jButton3.setForeground(this.config.parseColor(cv, phone.jButton3.getForeground()));
                    phone.jButton4.setForeground(this.config.parseColor(cv, phone.jButton4.getForeground()));
                    phone.jButton5.setForeground(this.config.parseColor(cv, phone.jButton5.getForeground()));
                    phone.jButton6.setForeground(this.config.parseColor(cv, phone.jButton6.getForeground()));
                    phone.jButton7.setForeground(this.config.parseColor(cv, phone.jButton7.getForeground()));
                    phone.jButton8.setForeground(this.config.parseColor(cv, phone.jButton8.getForeground()));
                    phone.jButton9.setForeground(this.config.parseColor(cv, phone.jButton9.getForeground()));
                    phone.jButton10.setForeground(this.config.parseColor(cv, phone.jButton10.getForeground()));
                    phone.jButton11.setForeground(this.config.parseColor(cv, phone.jButton11.getForeground()));
                    phone.jButton12.setForeground(this.config.parseColor(cv, phone.jButton12.getForeground()));
                    phone.jButton1.setForeground(this.config.parseColor(cv, phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(this.config.parseColor(cv, phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(this.config.parseColor(cv, phone.jButton1.getForeground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                // The background for the checkbox and the four sliders is applied but not stored
                // on the phone; the foreground block below stores its value.
                String cv = config.getParam("color_other_background", "");
                if (cv.length() > 0)
                {
                    phone.jCheckBox1.setBackground(this.config.parseColor(cv, phone.jCheckBox1.getBackground()));
                    phone.jSlider1.setBackground(this.config.parseColor(cv, phone.jSlider1.getBackground()));
                    phone.jSlider2.setBackground(this.config.parseColor(cv, phone.jSlider2.getBackground()));
                    phone.jSlider3.setBackground(this.config.parseColor(cv, phone.jSlider3.getBackground()));
                    phone.jSlider4.setBackground(this.config.parseColor(cv, phone.jSlider4.getBackground()));
                }
            }
            catch (Throwable t_1)
            {
            }
            try
            {
                String cv = config.getParam("color_other_foreground", "");
                phone.color_other_foreground = cv;
                if (cv.length() > 0)
                {
                    phone.jCheckBox1.setForeground(this.config.parseColor(cv, phone.jCheckBox1.getForeground()));
                    phone.jSlider1.setForeground(this.config.parseColor(cv, phone.jSlider1.getForeground()));
                    phone.jSlider2.setForeground(this.config.parseColor(cv, phone.jSlider2.getForeground()));
                    phone.jSlider3.setForeground(this.config.parseColor(cv, phone.jSlider3.getForeground()));
                    phone.jSlider4.setForeground(this.config.parseColor(cv, phone.jSlider4.getForeground()));
                }
            }
            catch (Throwable t_1)
            {
            }

            try
            {
                // The button is relabeled only when PhoneCore reports a settings button.
                if (PhoneCore.hasSettingsButton())
                {
                    // The button text and tooltip are fixed English strings set here; TranslateGUI
                    // runs later in the next phase.
                    phone.jButton23.setText("Settings");
                    phone.jButton23.setToolTipText("Select audio and video device");
                }
                // The status color defaults to yellow. A parsed color replaces the built-in status
                // colors on label5 and jLabel1xx.
                String dstatus = config.getParam("color_status", "");
                Color defc = Color.yellow;
                // The test is by reference: only a returned object other than the given yellow
                // instance counts as a custom color, so the result depends on parseColor returning
                // its fallback object when nothing was parsed.
                Color statuscol = this.config.parseColor(dstatus, defc);
                if (statuscol != defc)
                {
                    // custom color set
                    phone.usestatuscolors = false;
                    phone.label5.setForeground(statuscol);
                    phone.jLabel1xx.setForeground(statuscol);
                }
            }
            catch (Throwable t_1x)
            {
            }
        }
    }




    /**
     * The last phase. It fills the password and callto fields, sets which widgets are visible by
     * mode and flags, applies volume and fixed values, shows the log window, then runs the first
     * tick, starts the Swing main timer, translates the GUI, and moves the module status to 2.
     */
    private void applyStartupSettings2() {
       try { 
          // These values come through getSetting, each keeping its current value as default.
          PhoneCore.appUrl = config.getSetting("wphoneappurl",PhoneCore.appUrl);
          config.realm=config.getSetting("realm",config.realm);
          config.privacy = config.getSetting("privacy",config.privacy);
          config.referredIdentity = config.getSetting("p_referred_identity", config.referredIdentity);
          config.assertedIdentity = config.getSetting("p_asserted_identity", config.assertedIdentity);        
          config.remotePartyId = config.getSetting("remote_party_id", config.remotePartyId);

          // An md5 hash equal to the placeholder MD5AUTH is cleared so it is not used as a real
          // hash.
          config.md5Hash=config.getSettingValue("md5");
          if (config.md5Hash.equalsIgnoreCase("MD5AUTH") ) { config.md5Hash = ""; }

          // The JavaScript callback name defaults to "webphonetojs".
          config.jsCallbackName= config.getSetting("webphonetojs","webphonetojs");

          // With an md5 hash the password field is emptied, so the hash is used instead of a clear
          // password.
          if (config.md5Hash.length() > 0) { 
              phone.SetFieldPwd("");
          } else {
              // password defaults to defaultPassword, and the f83bgg63sp key then overrides it.
              String password2 = (String)config.getSetting("password", config.defaultPassword); 
              String password3 = (String)config.getSetting("f83bgg63sp", password2); 
              password3 = password3.trim();
              // The placeholder pair PASSWORD with username USERNAME gives an empty password.
              if (password3 != null && password3.equals("PASSWORD") && config.getSettingValue("username").equals("USERNAME")) {
                 password3 = "";
              }
              if (password3 != null) { password3 = password3.trim(); }

              // With password encoding enabled, the value is decoded before it is put into the
              // field.
              if (config.passwordEncoding > 0) { password3 = config.decodePassword(false,(String)password3); } 

              // An empty result keeps whatever the password field already held, so an earlier
              // value is not wiped.
              if (password3==null || password3.length()<1){
                 password3 = phone.GetFieldPwd();
              }

              phone.SetFieldPwd(password3); 
          }
       } catch (Throwable e) {
      }

       try {
          // Media mode 1 becomes 2 in extended mode and 3 otherwise.
          if (config.mediaMode == 1) { 
                if (config.extendedMode) {
                    config.mediaMode = 2;
                } else {
                    config.mediaMode = 3;
                }
          }

          // The callto value starts from the field, then a preset value, then the keys callto,
          // destination, to and nwn7a3plgt in turn, so the last key present wins.
          String calltoinput = (String)phone.GetFieldCallto();
          if (config.presetCallto.length() > 0) { calltoinput = config.presetCallto; }  

          calltoinput = (String)config.getSetting("callto",calltoinput);
          calltoinput = (String)config.getSetting("destination",calltoinput);
          calltoinput = (String)config.getSetting("to",calltoinput);
          calltoinput = (String)config.getSetting("nwn7a3plgt",calltoinput);
          // hascalltosetting is set for any non-empty result, even when it only came from the
          // existing field.
          if (calltoinput.length() > 0) {
              phone.hascalltosetting = true;
          }
          phone.SetFieldCallto(calltoinput, true);
       } catch (Throwable e) {
      }


       try {
          // With calls disabled, the three call buttons are disabled but stay visible.
          if (config.callsDisabled) {
             phone.button2.setEnabled(false); 
             phone.jButton15.setEnabled(false);
             phone.jButton13.setEnabled(false);
          }

          // Compact mode shows jButton14 and jButton15, hides the server, username, password,
          // display name and auth username fields, and unchecks jCheckBox1. The full layout does
          // the opposite for the server, username and password fields and checks the box, but
          // leaves the display name fields as loadParameters set them.
          if (phone.iscompact) {

              phone.jButton14.setVisible(true);
              phone.jButton15.setVisible(true);

              phone.label4.setVisible(false);
              phone.field_server.setVisible(false);
   
              phone.label1.setVisible(false);
              phone.field_password.setVisible(false);

              phone.jCheckBox1.setSelected(false);

              phone.label2.setVisible(false);
              phone.field_username.setVisible(false);  

              phone.label1.setVisible(false);
              phone.field_password.setVisible(false); 

              phone.jLabel4.setVisible(false);
              phone.jLabel1.setVisible(false);
              phone.field_displayname.setVisible(false);
              phone.field_authusername.setVisible(false);  

          } else {

              phone.jButton14.setVisible(false);
              phone.jButton15.setVisible(false);
              phone.label4.setVisible(true);
              phone.field_server.setVisible(true);

              phone.label1.setVisible(true);
              phone.field_password.setVisible(true);

              phone.jCheckBox1.setSelected(true);

              phone.label2.setVisible(true);
              phone.field_username.setVisible(true);

              phone.label1.setVisible(true);
              phone.field_password.setVisible(true);
          }

          // the line buttons are shown up to the configured line count
          if (!config.extendedMode) {
             // Outside extended mode no line button is shown. Otherwise the line count decides: 0
             // shows none, 1 shows jButton20, 2 adds jButton21, 3 adds jButton22, and 4 or more
             // keeps all four.
             phone.jButton20.setVisible(false);
             phone.jButton21.setVisible(false);
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 1) {
             phone.jButton20.setVisible(false);
             phone.jButton21.setVisible(false);
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 2) {
             phone.jButton21.setVisible(false);
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 3) {
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 4) {
             phone.jButton24.setVisible(false);
          }

       } catch (Throwable e) {
       }

       // These run after the compact layout, so hideServer and hideUsernamePwdInput win over it.
       if (PhoneCore.hideServer) {
          try {
              phone.label4.setVisible(false);
              phone.field_server.setVisible(false);
          } catch (Throwable e) {
          }
       }
       if (config.hideUsernamePwdInput) {
          try {
              phone.field_username.setVisible(false);
              phone.field_password.setVisible(false);
              phone.field_server.setVisible(false);
              phone.jCheckBox1.setVisible(false);
              phone.label2.setVisible(false);
              phone.label1.setVisible(false);
          } catch (Throwable e) {
          }
       }
       try {
          // Each toolbar button flag can only hide its button here; nothing in this block shows
          // one.
          if (!config.showStatusButton) {
              phone.button1.setVisible(false);
          }
          if (!config.showConfigButton) {
              phone.jButton25.setVisible(false);
          }
          if (!config.showPasswordButton) {
              phone.jButton18.setVisible(false);
          }
          if (!config.showSettingsButton) {
              phone.jButton19.setVisible(false);
          }
          if (!config.showLookupButton) {
              phone.jButton23.setVisible(false);
          }
          // Register button mode 0 hides jButton17.
          if (config.registerButtonMode==0) {
              phone.jButton17.setVisible(false);
          }
       } catch (Throwable e) {
       }
       try {
          // Media mode 0 hides all volume sliders, labels and icon buttons. Mode 3 hides sliders 1
          // and 2 with their labels and, from icon level 2 with a GUI, loads the speaker and
          // microphone icons. Any other mode hides sliders 3 and 4 and the icon buttons.
          if (config.mediaMode == 0) { 
             phone.jSlider1.setVisible(false);
             phone.jSlider2.setVisible(false);

             phone.jLabel2.setVisible(false);
             phone.jLabel3.setVisible(false);  
             phone.jSlider3.setVisible(false);
             phone.jSlider4.setVisible(false);
             phone.jButton26.setVisible(false);
             phone.jButton27.setVisible(false);
          } else if (config.mediaMode == 3) { 
            phone.jSlider1.setVisible(false);
            phone.jSlider2.setVisible(false);
            phone.jLabel2.setVisible(false);
            phone.jLabel3.setVisible(false);  
            if (config.iconLevel >= 2) {
              if (PhoneCore.guiAvailable) {
                try { 
                  // Icons load from classpath resources through the phone's class loader. A
                  // failure, for example a missing resource, logs the error and hides both icon
                  // buttons.
                  ClassLoader loader =
                   phone.getClass() .getClassLoader();
                  java.net.URL imgURL =
                   loader.getResource("quarivia/speaker.jpg");
                  java.net.URL imgURL2 =
                   loader.getResource("quarivia/micro.jpg");
                  ImageIcon ii = new ImageIcon(imgURL);
                  phone.jButton26.setIcon(ii);
                  ii = new ImageIcon(imgURL2);
                  phone.jButton27.setIcon(ii);
                } catch (Throwable e) { 
                   config.logError(4,"phone.icons",e);
                   phone.jButton26.setVisible(false);
                   phone.jButton27.setVisible(false);
                }
              }
            }
          } else { 
             phone.jSlider3.setVisible(false);
             phone.jSlider4.setVisible(false);
             phone.jButton26.setVisible(false);
             phone.jButton27.setVisible(false);
          }

          // Text messaging -1, or above 4, keeps the chat buttons. Other values hide jButton15 and
          // jButton13, and 5 relabels jButton13 as "SMS".
          if (PhoneCore.textMessaging != -1 && PhoneCore.textMessaging <= 4) {
             phone.jButton15.setVisible(false);
             phone.jButton13.setVisible(false);
          } else if (PhoneCore.textMessaging == 4 || PhoneCore.textMessaging == 5) {
             phone.jButton13.setText("SMS");
          }

          // A feature level below 2 hides jButton14 and button2.
          if (config.featureLevel < 2) { 
             phone.jButton14.setVisible(false);
             phone.button2.setVisible(false);
          }

          // The logo is shown only with hasLogo and a GUI; a loading failure hides its button.
          if (config.hasLogo && PhoneCore.guiAvailable) {
                  try {
                       ClassLoader loader =
                       phone.getClass() .getClassLoader();
                       java.net.URL imgURL =
                       loader.getResource("quarivia/logo.jpg");
                       ImageIcon ii = new ImageIcon(imgURL);
                       phone.jButton28.setIcon(ii);
                       phone.jButton28.setVisible(true);
                  } catch (Throwable e) {
                       config.logError(4,"phone.logo",e);
                       phone.jButton28.setVisible(false);
                  }
          } else {
             phone.jButton28.setVisible(false);
          }

       } catch (Throwable e) {
       }

       try { 
          // adjustVolume gets each slider's current value and the returned value is set back;
          // sliders 1 and 3 are called with true, sliders 2 and 4 with false.
          phone.jSlider1.setValue(config.adjustVolume(true,phone.jSlider1.getValue()));
          phone.jSlider2.setValue(config.adjustVolume(false,phone.jSlider2.getValue()));
          phone.jSlider3.setValue(config.adjustVolume(true,phone.jSlider3.getValue()));
          phone.jSlider4.setValue(config.adjustVolume(false,phone.jSlider4.getValue()));

       } catch (Throwable e) {
          config.logError(2,"phone.setvol",e);
       }

       // Without the text area, it is hidden together with its scroll pane and three buttons.
       if (!PhoneCore.showTextArea) {  
              phone.jTextArea1.setVisible(false);
              phone.button5.setVisible(false);
              phone.button3.setVisible(false);
              phone.button4.setVisible(false);
              phone.jTextArea1.setVisible(false);
              phone.jScrollPane1.setVisible(false);
       }

       try {
           // A fixed server replaces the field and disables it when override is not allowed or the
           // field is empty.
           if (PhoneCore.fixedServerAddress.length()>0) {
              if (!config.allowServerOverride || phone.GetFieldServer().length() < 1) { 
                 phone.SetFieldServer(PhoneCore.fixedServerAddress, true, 4);
                 phone.field_server.setEnabled(false);
              }
           }
           // A fixed username fills and disables both username fields, and a fixed password and
           // callto are applied after it.
           if (PhoneCore.fixedUsername.length()>0) {
              phone.SetFieldAuthusername(PhoneCore.fixedUsername);
              phone.field_authusername.setEnabled(false);

              phone.SetFieldUsername(PhoneCore.fixedUsername);
              phone.field_username.setEnabled(false);
           }
           if (PhoneCore.fixedPassword.length()>0) {
              phone.SetFieldPwd(PhoneCore.fixedPassword); 
              phone.field_password.setEnabled(false);
           }
           if (PhoneCore.fixedCallto.length()>0) {
               phone.SetFieldCallto(PhoneCore.fixedCallto, true);
           }
           // The default server is used only when the field is still empty after the fixed server
           // step, so a fixed server wins over it.
           if (PhoneCore.defaultServer.length()>0  && phone.GetFieldServer().length() < 1) { 
               phone.SetFieldServer(PhoneCore.defaultServer, true, 5); 
           }
       } catch (Throwable e) {
       }

     // The log frame exists only when applyStartupSettings created it. It is shown at log window
     // level above 2, or at level 2 with trace and log levels above 2 and none of the silent,
     // hidden, service, headless or embedded modes.
     if (phone.logframe != null) {
       if (PhoneCore.logWindowLevel > 1) {
          if (PhoneCore.logWindowLevel > 2 || (config.logLevel>2 && config.traceLevel>2 && !PhoneCore.silentMode && !PhoneCore.hiddenMode && !PhoneCore.serviceMode && !PhoneCore.headlessMode && !PhoneCore.embeddedMode)) {
            try { 
             phone.logframe.setVisible(true);  
            } catch (Throwable e) {
            }
          }
       }
     }

      try {
         // initStage marks how far the startup got
         PhoneCore.initStage = 630;
          // Stage markers 630 to 634 are set as each step finishes, so after an exception
          // initStage shows the last step reached. runtimerdone goes from 1 to 2 once the timer
          // has started.
          phone.runtimerdone = 1;
          // When the phone's own worker thread is not running, one tick runs directly before the
          // timer takes over.
          if (!phone.wpthreadrunning) {
              phone.QuariviaTick();
          }
         // The timer period comes from timerInterval, which loadParameters keeps at 1 or more. A
         // value below 1 would use 100 ms, or 40 ms for engine type 0 with a media engine present.
         int uafterprioms = (int) config.timerInterval;

         if (uafterprioms < 1) {
               uafterprioms = 100;
               int isFieldv = config.engineType;
               if (isFieldv == 0 && config.mediaEngine != null) {
                  uafterprioms = 40;
               }
         }

         PhoneCore.initStage = 631;
         config.activeTimerInterval = uafterprioms; 
         // A javax.swing.Timer fires MainTimerListener on the Swing event thread every
         // uafterprioms milliseconds once started; the period is also stored as
         // activeTimerInterval.
         phone.maintimer = new Timer(uafterprioms, new MainTimerListener(phone));
         PhoneCore.initStage = 632;
         phone.maintimer.start(); 
         phone.runtimerdone = 2;

        // GUI translation runs only with a GUI, after the timer has started.
        if (PhoneCore.guiAvailable) {
             PhoneCore.initStage = 633;
             phone.TranslateGUI();
        }
        PhoneCore.initStage = 634;

      } catch (Throwable e) {
      }

      try {
         // An AsyncTask is constructed with code 46 and no reference is kept; a failure is
         // ignored.
         new AsyncTask(config, 46);
      } catch (Throwable e) {
      }


      try {
       phone.PutToDebugLog(3,"EVENT,"+PhoneCore.productName+" init finished2");
       // The module status moves to 2 unless it is already between 2 and 4; the value 31 is passed
       // with it, as 30 was with status 1.
       if (phone.modulestatus < 2 || phone.modulestatus >= 5) {
           phone.SetModuleStatus(2, 31);
       }

      } catch (Throwable e) {
         config.logError(2,"phone.autoactions",e);
      }
       

    }

    /**
     * Runs loadParameters inside initialize's third try, so its exceptions are logged under
     * OnInitInnn3 unless loadParameters catches them itself.
     */
    private void applySettings() {
        loadParameters();
    }

    private void configureServer() {
        // A new PhoneInit is created on every call. It shares this loader's phone and config
        // objects, so whatever its configureServer changes shows in the same configuration the
        // later phases read.
        PhoneInit init = new PhoneInit();
        init.phone = this.phone;
        init.config = this.config;
        init.configureServer();
    }
}
