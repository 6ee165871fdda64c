/*
 * Sets up a phone object's server, proxy, autoprovisioning and user name fields from configuration
 * parameters, stored settings and static PhoneCore values, all in one call to configureServer. It
 * first initialises the phone and loads its volume settings, then picks the auto-call flag, then
 * resolves the server address through a chain of fallbacks and derives an operator code. From
 * these it decides whether autoprovisioning runs, and a successful run may replace the server. It
 * then applies vendor timing tweaks, gateway and proxy addresses and transport ports, and last the
 * caller and auth usernames. Results are written into the phone, into config and into shared
 * static PhoneCore fields, so config must be set first; a null phone only logs an error and ends
 * the call.
 */
package quarivia;

/**
 * Holds the two collaborators that configureServer works on; nothing here creates them, so the
 * caller assigns both before calling it.
 */
public class PhoneInit {
    quarivia_2 phone = null;
    PhoneCore config = null;

    /**
     * Work is split into three try blocks, so a failure in phone initialisation or in auto-call
     * parsing does not stop server and user setup. A Throwable in the last block skips the rest of
     * that block and is logged at level 3.
     */
    void configureServer() {
        // Progress marker written into the error message, so a logged failure shows the step that
        // threw: 1 before the null check, 3 before InitJSObj, 4 before volume loading.
        int i = 0;
        try {
            i = 1;
            // The return leaves the whole method, not just this block, so no server or user fields
            // are set when the phone is missing.
            if (this.phone == null) {
                i = 2;
                this.config.log(1, "ERROR, wp is null on init");
                return;
            }
            i = 3;
            this.phone.InitJSObj();
            i = 4;
            // Called once with true and once with false, so both variants of the volume settings
            // are loaded.
            this.phone.LoadVolumeSettings(true);
            this.phone.LoadVolumeSettings(false);
        } catch (Throwable e) {
            this.config.logError(3, "init 43434 (" + PhoneCore.intToString(i) + ")", e);
        }
        try {
            // autoCallMode only picks the default. Above 1 the default is true, exactly 1 gives
            // false, and 0 or less keeps the phone's current value. In every mode a non-empty
            // "call" parameter is read in place of "autocall".
            if (this.config.autoCallMode > 0) {
                if (this.config.autoCallMode > 1) {
                    if (this.config.getParam("call", "").length() > 0) {
                        this.phone.auto_call = this.config.getBoolParam("call", true);
                    } else {
                        this.phone.auto_call = this.config.getBoolParam("autocall", true);
                    }
                } else if (this.config.getParam("call", "").length() > 0) {
                    this.phone.auto_call = this.config.getBoolParam("call", false);
                } else {
                    this.phone.auto_call = this.config.getBoolParam("autocall", false);
                }
            } else if (this.config.getParam("call", "").length() > 0) {
                this.phone.auto_call = this.config.getBoolParam("call", this.phone.auto_call);
            } else {
                this.phone.auto_call = this.config.getBoolParam("autocall", this.phone.auto_call);
            }
        } catch (Throwable e) {
        }
        try {
            // The configured upper server is appended only when the list is non-empty, lacks it,
            // and contains the literal "uppersrv". The entry is lower-cased and followed by a
            // comma, so list "uppersrv" with upper server "Srv1" becomes "uppersrv,Srv1"
            // lower-cased as "uppersrv,srv1,".
            if (this.config.upperServer.length() > 0 && PhoneCore.upperServerList.length() > 0 && PhoneCore.upperServerList.indexOf(this.config.upperServer) < 0 && PhoneCore.upperServerList.indexOf("uppersrv") >= 0) {
                PhoneCore.upperServerList = PhoneCore.upperServerList + "," + this.config.upperServer.toLowerCase(PhoneCore.locale) + ",";
            }
            if (PhoneCore.defaultUpperServer.length() > 0 && PhoneCore.upperServerList.length() > 0 && PhoneCore.upperServerList.indexOf(PhoneCore.defaultUpperServer) < 0 && PhoneCore.upperServerList.indexOf("uppersrv") >= 0) {
                PhoneCore.upperServerList = PhoneCore.upperServerList + "," + PhoneCore.defaultUpperServer.toLowerCase(PhoneCore.locale) + ",";
            }
            // userServer is the raw user value. origServer falls back from serveraddress_orig to
            // the normalised serveraddress parameter, then to userServer.
            String userServer = this.config.getParam("serveraddress_user", "").trim();
            String origServer = this.config.getParam("serveraddress_orig", PhoneCore.defaultServerAddress).trim();
            if (origServer.trim().length() < 1) {
                String configuredServer = this.config.getParam("serveraddress", PhoneCore.defaultServerAddress).trim();
                origServer = this.config.normalizeAddress(configuredServer);
                if (origServer.trim().length() < 1) {
                    origServer = userServer;
                }
            }
            // A parameter under this key overrides origServer when present; the result is the
            // working server value carried through the rest of the method.
            String server = this.config.getParam("s63g45", origServer).trim();
            if (server.length() > 0 && server.equalsIgnoreCase("acmevoip")) {
                server = "voip." + this.config.vendorDomain;
            }
            // Cleared here and set again only by the placeholder checks or by an empty final
            // server further down.
            this.phone.wrongserveraddress = false;
            // placeholder values left in an unconfigured setup
            if (server.equalsIgnoreCase("YOURSIPDOMAIN.COM") || server.equalsIgnoreCase("serveraddress") || server.equalsIgnoreCase("YOURSIPDOMAIN") || server.equalsIgnoreCase("mydomain.com") || server.indexOf("ENTER ") == 0 || server.indexOf("SERVERADDRESS") == 0 || server.equalsIgnoreCase("yoursipdomain.com") || server.equalsIgnoreCase("SERVER_ADDRESS") || server.equalsIgnoreCase("VOIPSERVER") || server.equalsIgnoreCase("SIPSERVER")) {
                // A matching placeholder empties the server, so the later fallbacks may still
                // replace it.
                this.phone.wrongserveraddress = true;
                server = "";
                this.config.log(1, "ERROR, the serveraddress is not configured");
                this.phone.SetStatusText("Serveraddress is not configured");
            }
            // which source the operator code was taken from (0: a full address)
            int codeSource = 0;
            // Candidates are tried in a fixed order, and the first holding no dot and no colon, a
            // bare code rather than a host, becomes the operator code. Candidates 3, 4, 6 and 7
            // count only when upperServerMode is above 0. For example userServer "abc" gives
            // codeSource 1, while userServer "sip.example" with server "xyz" gives 2.
            if (userServer.length() > 0 && userServer.indexOf(".") < 0 && userServer.indexOf(":") < 0) {
                codeSource = 1;
                this.config.operatorCode = this.config.toOperatorCode(userServer);
            } else if (server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0) {
                codeSource = 2;
                this.config.operatorCode = this.config.toOperatorCode(server);
            } else if (this.config.upperServer.length() > 0 && this.config.upperServer.indexOf(".") < 0 && this.config.upperServer.indexOf(":") < 0 && PhoneCore.upperServerMode > 0) {
                codeSource = 3;
                this.config.operatorCode = this.config.toOperatorCode(this.config.upperServer);
            } else if (PhoneCore.defaultUpperServer.length() > 0 && PhoneCore.defaultUpperServer.indexOf(".") < 0 && PhoneCore.defaultUpperServer.indexOf(":") < 0 && PhoneCore.upperServerMode > 0) {
                codeSource = 4;
                this.config.operatorCode = this.config.toOperatorCode(PhoneCore.defaultUpperServer);
            } else if (this.config.getStoredSetting("serveraddress").length() > 0 && this.config.getStoredSetting("serveraddress").indexOf(".") < 0 && this.config.getStoredSetting("serveraddress").indexOf(":") < 0) {
                codeSource = 5;
                this.config.operatorCode = this.config.toOperatorCode(this.config.getStoredSetting("serveraddress"));
            } else if (this.config.getStoredSetting("upperserver").length() > 0 && this.config.getStoredSetting("upperserver").indexOf(".") < 0 && this.config.getStoredSetting("upperserver").indexOf(":") < 0 && PhoneCore.upperServerMode > 0) {
                codeSource = 6;
                this.config.operatorCode = this.config.toOperatorCode(this.config.getStoredSetting("upperserver"));
            } else if (this.config.getStoredSetting("upperserverdomain").length() > 0 && this.config.getStoredSetting("upperserverdomain").indexOf(".") < 0 && this.config.getStoredSetting("upperserverdomain").indexOf(":") < 0 && PhoneCore.upperServerMode > 0) {
                codeSource = 7;
                this.config.operatorCode = this.config.toOperatorCode(this.config.getStoredSetting("upperserverdomain"));
            } else if (userServer.length() > 0) {
                this.config.operatorCode = this.config.toOperatorCode(userServer);
            } else if (server.length() > 0) {
                this.config.operatorCode = this.config.toOperatorCode(server);
            } else if (this.config.upperServer.length() > 0) {
                this.config.operatorCode = this.config.toOperatorCode(this.config.upperServer);
            } else if (PhoneCore.defaultUpperServer.length() > 0) {
                this.config.operatorCode = this.config.toOperatorCode(PhoneCore.defaultUpperServer);
            }
            // Replacement order: an invalid server takes a valid userServer, then a forced address
            // overrides unless keepConfiguredServer is set and a server exists, then a still
            // invalid result falls back to defaultServerAddress.
            if (!PhoneCore.isValidAddress(server) && PhoneCore.isValidAddress(userServer)) {
                server = userServer;
            }
            if (PhoneCore.forcedServerAddress.length() > 0 && (!this.config.keepConfiguredServer || server.length() < 1)) {
                server = PhoneCore.forcedServerAddress;
            }
            if (!PhoneCore.isValidAddress(server) && PhoneCore.isValidAddress(PhoneCore.defaultServerAddress)) {
                server = PhoneCore.defaultServerAddress;
            }
            // With a brand key and upperServerMode above 0, an invalid upper server takes the
            // default upper server if that is valid, otherwise the fallback one when
            // upperServerMode is above 1.
            if (this.config.brandKey.length() > 0 && PhoneCore.upperServerMode > 0) {
                if (!PhoneCore.isValidAddress(this.config.upperServer) && PhoneCore.isValidAddress(PhoneCore.defaultUpperServer)) {
                    this.config.upperServer = PhoneCore.defaultUpperServer;
                    this.config.log(5, "EVENT, upper server set1 to " + this.config.upperServer);
                } else if (!PhoneCore.isValidAddress(this.config.upperServer) && PhoneCore.isValidAddress(PhoneCore.fallbackUpperServer) && PhoneCore.upperServerMode > 1) {
                    this.config.upperServer = PhoneCore.fallbackUpperServer;
                    this.config.log(5, "EVENT, upper server set2 to " + this.config.upperServer);
                }
            }
            // Read here only for the autoprovisioning decision; the static proxyAddress itself is
            // updated later.
            String proxyParam = this.config.getParam("proxyaddress", PhoneCore.proxyAddress).trim();
            String proxy = this.config.normalizeAddress(proxyParam);
            // A bare server name paired with a proxy holding a dot or colon past the first
            // character sets codeSource to -1. Provisioning then needs autoProvisioning of at
            // least 2.
            if (codeSource > 0 && server.length() > 0 && server.indexOf(".") < 0 && server.indexOf(":") < 0 && proxy.length() > 0 && (proxy.indexOf(".") > 0 || proxy.indexOf(":") > 0)) {
                codeSource = -1;
            }
            // decide whether and how autoprovisioning runs
            this.config.autoProvisioningMode = 0;
            // The block runs only when autoProvisioning is above 0 and either a bare code source
            // was found or autoProvisioning is at least 2. For example autoProvisioning 1 with
            // codeSource 0 or -1 leaves the mode at 0 and nothing runs.
            if (PhoneCore.autoProvisioning > 0 && (codeSource > 0 || PhoneCore.autoProvisioning >= 2)) {
                this.config.autoProvisioningMode = 1;
                // A disabled feature or a provisioned flag of 1 sets the mode back to 0. A valid
                // server or proxy leads to mode 1 or 3, neither valid gives mode 4.
                if (!PhoneCore.autoProvisioningDisabled && this.config.provisionedFlag != 1) {
                    if (PhoneCore.isValidAddress(server) || PhoneCore.isValidAddress(proxy)) {
                        if (PhoneCore.autoProvisioning >= 3) {
                            this.config.autoProvisioningMode = 3;
                        } else if (this.config.brandKey.length() <= 0 || PhoneCore.upperServerMode <= 1 || PhoneCore.isValidAddress(this.config.upperServer)) {
                            if (this.config.operatorCode.length() > 0) {
                                this.config.lastOperatorCode = this.config.getStoredSetting("lastopcode");
                                if (this.config.lastOperatorCode.length() > 0 && !this.config.operatorCode.equals(this.config.lastOperatorCode)) {
                                    this.config.autoProvisioningMode = 3;
                                }
                            }
                        } else {
                            this.config.autoProvisioningMode = 3;
                        }
                    } else {
                        this.config.autoProvisioningMode = 4;
                    }
                } else {
                    this.config.autoProvisioningMode = 0;
                }
                // With a brand key, 3 becomes 2, so the run takes the second runAutoProvisioning
                // call below instead of the first; mode 4 is not changed.
                if (this.config.autoProvisioningMode == 3 && this.config.brandKey.length() > 0) {
                    this.config.autoProvisioningMode = 2;
                }
                this.config.log(5, "EVENT, autoprovisioning check " + PhoneCore.intToString(PhoneCore.autoProvisioning) + " " + PhoneCore.intToString(this.config.autoProvisioningMode) + " " + PhoneCore.intToString(codeSource) + " " + server + " " + this.config.upperServer);
                // Modes 3 and 4 use the first call, modes 1 and 2 the second. In both, a non-empty
                // provisionedServer replaces the server and lowers the mode to 1; an empty one
                // keeps the server, and only the first path reports a failure to the user.
                if (this.config.autoProvisioningMode >= 3) {
                    this.config.runAutoProvisioning(this.config.operatorCode, true, false, 1);
                    if (this.config.provisionedServer.length() > 0) {
                        if (this.config.autoProvisioningMode > 1) {
                            this.config.autoProvisioningMode = 1;
                        }
                        server = this.config.provisionedServer;
                        this.config.log(5, "EVENT, upperserver after autoprovisioning a is: " + server);
                    } else {
                        this.config.log(1, "ERROR, autoprovisioning failed");
                        this.phone.SetStatusText("Autoprovisioning failed");
                        this.config.log(5, "EVENT, upperserver after autoprovisioning b is: " + server);
                    }
                } else if (this.config.autoProvisioningMode >= 1) {
                    this.config.runAutoProvisioning(this.config.operatorCode, false, true, 2);
                    if (this.config.provisionedServer.length() > 0) {
                        if (this.config.autoProvisioningMode > 1) {
                            this.config.autoProvisioningMode = 1;
                        }
                        server = this.config.provisionedServer;
                        this.config.log(5, "EVENT, upperserver after autoprovisioning c is: " + server);
                    } else {
                        this.config.log(5, "EVENT, upperserver after autoprovisioning d is: " + server);
                    }
                }
            }
            // Second placeholder check on the final server, after forced, default or provisioned
            // addresses may have replaced it; it tests a shorter list of values than the first
            // check.
            if (server.length() < 1) {
                this.phone.wrongserveraddress = true;
            } else if (server.equalsIgnoreCase("YOURSIPDOMAIN.COM") || server.equalsIgnoreCase("serveraddress") || server.equalsIgnoreCase("YOURSIPDOMAIN") || server.equalsIgnoreCase("mydomain.com") || server.indexOf("ENTER ") == 0 || server.indexOf("SERVERADDRESS") == 0) {
                this.phone.wrongserveraddress = true;
                server = "";
                this.config.log(1, "ERROR, the serveraddress is not configured correctly");
                this.phone.SetStatusText("Serveraddress is not configured correctly");
            }
            // When the server contains the vendor domain and tweaks are enabled, a wsptrtMode
            // below 3 becomes 7, vendorOption becomes 2 and minTimerValue is raised to at least
            // 40. Otherwise a mode of 7 is replaced by savedWsptrtMode when that is 0 or more.
            if (server.indexOf(this.config.vendorDomain) >= 0 && PhoneCore.vendorTweaksEnabled) {
                if (PhoneCore.wsptrtMode < 3) {
                    PhoneCore.wsptrtMode = 7;
                }
                PhoneCore.vendorOption = 2;
                if (PhoneCore.minTimerValue < 40) {
                    PhoneCore.minTimerValue = 40;
                }
                if (this.config.logLevel >= 5) {
                    this.config.log(5, "EVENT,set iswsptrt1 to " + PhoneCore.intToString(PhoneCore.wsptrtMode));
                }
            } else if (PhoneCore.wsptrtMode == 7 && PhoneCore.savedWsptrtMode >= 0) {
                PhoneCore.wsptrtMode = PhoneCore.savedWsptrtMode;
                if (this.config.logLevel >= 5) {
                    this.config.log(5, "EVENT,set iswsptrt2 to " + PhoneCore.intToString(PhoneCore.wsptrtMode));
                }
            }
            // Each pair reads the first key with the current static value as default, then lets
            // the second key override it.
            PhoneCore.gatewayDomainAndPort = this.config.getParam("gateway", PhoneCore.gatewayDomainAndPort).trim();
            PhoneCore.gatewayDomainAndPort = this.config.getParam("trough_serverdomainandport", PhoneCore.gatewayDomainAndPort).trim();
            PhoneCore.gatewayAddress = this.config.getParam("gatewayaddr", PhoneCore.gatewayAddress).trim();
            PhoneCore.gatewayAddress = this.config.getParam("trough_serveraddr", PhoneCore.gatewayAddress).trim();
            PhoneCore.proxyAddress = this.config.getParam("proxyaddress", PhoneCore.proxyAddress).trim();
            PhoneCore.proxyAddress = this.config.normalizeAddress(PhoneCore.proxyAddress);
            // cfgproxyaddress comes from proxyaddress, then sipproxy, then the static
            // proxyAddress, and is normalised last.
            this.phone.cfgproxyaddress = this.config.getParam("proxyaddress", "").trim();
            if (this.phone.cfgproxyaddress.length() < 1) {
                this.phone.cfgproxyaddress = this.config.getParam("sipproxy", "").trim();
            }
            if (this.phone.cfgproxyaddress.length() < 1) {
                this.phone.cfgproxyaddress = PhoneCore.proxyAddress;
            }
            this.phone.cfgproxyaddress = this.config.normalizeAddress(this.phone.cfgproxyaddress);
            // The static callTo fills the call-to field only while that field is empty, so a value
            // already there is kept.
            if (PhoneCore.callTo.length() > 0 && this.phone.GetFieldCallto().length() < 1) {
                this.phone.SetFieldCallto(PhoneCore.callTo, true);
            }
            // The configured proxy becomes the user proxy only when no forced server address
            // exists or when it equals the static proxyAddress.
            if (this.phone.cfgproxyaddress.length() > 0 && (PhoneCore.forcedServerAddress.length() < 1 || this.phone.cfgproxyaddress.equalsIgnoreCase(PhoneCore.proxyAddress))) {
                this.phone.usr_proxydomainandport = this.phone.cfgproxyaddress;
                this.phone.origproxyaddress = this.phone.usr_proxydomainandport;
            }
            // For transport type 2 the proxies get the default port of that transport when they
            // lack one; the server gets it only when no proxy is configured, so a proxy setup
            // leaves the server as it was.
            if (this.config.transportType == 2) {
                if (this.phone.cfgproxyaddress.length() > 0 && !this.config.hasPort(this.phone.cfgproxyaddress)) {
                    this.phone.cfgproxyaddress = this.config.appendPort(this.phone.cfgproxyaddress, this.config.defaultPortFor(this.config.transportType));
                }
                if (this.phone.usr_proxydomainandport.length() > 0 && !this.config.hasPort(this.phone.usr_proxydomainandport)) {
                    this.phone.usr_proxydomainandport = this.config.appendPort(this.phone.usr_proxydomainandport, this.config.defaultPortFor(this.config.transportType));
                }
                if (server.length() > 0 && !this.config.hasPort(server) && this.phone.cfgproxyaddress.length() < 1) {
                    server = this.config.appendPort(server, this.config.defaultPortFor(this.config.transportType));
                }
            }
            // An empty server leaves the field as it was; wrongserveraddress was already set for
            // that case above.
            if (server.length() > 0) {
                this.phone.SetFieldServer(server, true, 2);
            }
            if (this.config.presetUsername.length() > 0) {
                this.phone.SetFieldUsername(this.config.presetUsername);
            }
            String username = this.config.normalizeParam(this.config.getParam("username", ""));
            String sipUsername = this.config.normalizeParam(this.config.getParam("sipusername", ""));
            String oldUsername = this.config.getParam("oldusername", "");
            String oldSipUsername = this.config.getParam("oldsipusername", "");
            // When username and sipusername differ and the stored old values equal each other, the
            // cached pair still matching the old value is cleared. For example username "b",
            // sipusername "a" and both old values "a" save sipusername and oldsipusername as
            // empty.
            if (username.length() > 0 && sipUsername.length() > 0 && !username.equals(sipUsername) && oldUsername.length() > 0 && oldSipUsername.length() > 0 && oldUsername.equals(oldSipUsername)) {
                if (oldUsername.equals(sipUsername)) {
                    this.phone.PutToDebugLog(5, "EVENT,clear old cached sipusername " + sipUsername);
                    String empty = "";
                    this.config.saveSetting("sipusername", empty);
                    this.config.saveSetting("oldsipusername", empty);
                } else if (oldUsername.equals(username)) {
                    this.phone.PutToDebugLog(5, "EVENT,clear old cached username " + username);
                    String empty = "";
                    this.config.saveSetting("username", empty);
                    this.config.saveSetting("oldusername", empty);
                }
            }
            String fieldUsername = this.phone.GetFieldUsername();
            // The caller name resolves through callerid, then username, then the key on the next
            // line, each using the previous result as default, starting from the current username
            // field.
            String callerId = this.config.normalizeParam(this.config.getParam("callerid", fieldUsername));
            String usernameParam = this.config.normalizeParam(this.config.getParam("username", callerId));
            String callerUsername = this.config.getParam("t47r41", usernameParam).trim();
            // Template credentials, the literal USERNAME together with the stored password
            // PASSWORD and no override, count as no username.
            if (callerUsername.equals("USERNAME") && this.config.getStoredSetting("password").equals("PASSWORD") && this.config.credentialsOverride.length() < 1) {
                callerUsername = "";
            }
            this.phone.SetFieldUsername(callerUsername);
            this.phone.GetFieldAuthusername();
            // The auth name resolves through sipusername, then authusername, starting from the
            // current auth field.
            String sipUser = this.config.normalizeParam(this.config.getParam("sipusername", this.phone.GetFieldAuthusername()));
            String authUsername = this.config.normalizeParam(this.config.getParam("authusername", sipUser));
            // With template credentials the auth name first takes the caller name; if that is
            // still the template, the next check empties it.
            if (authUsername.equals("USERNAME") && this.config.getStoredSetting("password").equals("PASSWORD") && this.config.credentialsOverride.length() < 1) {
                authUsername = callerUsername;
            }
            if (authUsername.equals("USERNAME") && this.config.getStoredSetting("password").equals("PASSWORD") && this.config.credentialsOverride.length() < 1) {
                authUsername = "";
            }
            // a separate callerid turns the username into the auth username
            if ((authUsername.equals(callerUsername) || authUsername.length() < 1) && this.config.getParam("callerid", callerUsername).length() > 0) {
                // For example caller "100" with callerid "alice" makes the auth name "100" and the
                // caller "alice". When callerid equals the caller name nothing changes.
                String altCallerId = this.config.normalizeParam(this.config.getParam("callerid", callerUsername));
                if (!altCallerId.equals(callerUsername)) {
                    authUsername = callerUsername;
                    callerUsername = altCallerId;
                    this.phone.SetFieldUsername(callerUsername);
                }
            }
            this.phone.SetFieldAuthusername(authUsername);
            // authState is reset to -1 once the auth and caller names have been written to the
            // phone fields.
            this.config.authState = -1;
            this.phone.PutToDebugLog(5, "EVENT,sipusername (auth) is " + authUsername);
            this.phone.PutToDebugLog(5, "EVENT,username (callerid) is " + callerUsername);
            this.phone.PutToDebugLog(5, "EVENT,callto is " + PhoneCore.callTo + " " + this.phone.GetFieldCallto());
            this.phone.SetFieldDisplayname(this.config.getParam("displayname", this.phone.GetFieldDisplayname()));
        } catch (Throwable e) {
            this.config.logError(3, "init server and user settings", e);
        }
    }
}
