/*
 * Holds one account's connection settings as strings and flags, and fills them from a
 * comma-separated record or an address string (loadFromString), from explicit values (loadFrom),
 * or from an Endpoint (loadFromEndpoint); toCsv writes the positional record back out. Matching
 * methods compare the account with configured usernames and servers, with Endpoints, or with other
 * accounts. scoreEndpoint ranks an endpoint in hundreds-based tiers, and findRegisterEndpoint
 * keeps the best-scoring one from the endpoint manager's list. updateEndpoint copies the fields
 * into a new or given Endpoint, and registerWith then calls register on it. Parsing, logging,
 * config and host lookups all go through the shared PhoneCore context.
 */
package quarivia;

import java.util.Iterator;

public class Account {
    /**
     * Every parser, logger, config lookup and host helper used below is reached through this
     * reference, which the constructor sets.
     */
    PhoneCore context = null;

    /**
     * String fields start empty rather than null, and the many length() checks rely on that;
     * loadFrom skips null arguments so the rule holds after loading.
     */
    public String user = "";
    public String authUser = "";
    public String displayName = "";
    public String domain = "";
    public String server = "";
    public String proxy = "";
    public String realm = "";
    /**
     * -1 means unset, and merge and compare methods treat values of 0 or more as set.
     * loadFromString maps sips: and tls: to 2, udp: to 0, tcp: to 1, ws: to 3 and wss: to 4.
     */
    public int transport = -1;
    /**
     * -1 means unset, and only values above 0 count as set in comparisons and merges.
     * updateEndpoint replaces anything below 10 with the endpoint's value or 3600.
     */
    public long expires = -1;
    /**
     * Only copied, merged, printed by describe, and counted by getRank.
     */
    public boolean originGlobal = false;

    /**
     * -1 unset, 0 secondary, 1 or more main. loadFromString sets it from a leading [MAIN] marker
     * or from field 9.
     */
    public int mainFlag = -1;

    /**
     * Chooses endpoints with authCount above 0 in findRegisterEndpoint, and makes updateEndpoint
     * point the endpoint at the global host.
     */
    public boolean fcm = false;
    /**
     * When false, getRank returns 0 and priorityFor subtracts one point.
     */
    public boolean enabled = true;

    /**
     * A null context falls back to the shared PhoneCore instance.
     */
    public Account(PhoneCore context) {
        this.context = context;
        if (this.context == null) {
            this.context = PhoneCore.getInstance();
        }
    }

    /**
     * Uses the replacing mode; only toCsv asks for the escaping mode, for the domain field.
     */
    public String normalizeList(String s) {
        return normalizeList(s, false);
    }

    /**
     * Trims first. The escaping mode hands any value with a comma or semicolon to
     * context.escapeSeparators; the other mode passes each separator to context.replaceString with
     * a space as its replacement. Either way the result is kept from breaking the comma-split that
     * loadFromString performs on toCsv output.
     */
    public String normalizeList(String s, boolean original_method) {
        s = s.trim();

        if(original_method) {
            if (s.contains(",") || s.contains(";")) {
                s = context.escapeSeparators(s);
            }
        }
        else {
            if (s.contains(",")) {
                s = context.replaceString(s, ",", " ", true);
            }
            if (s.contains(";")) {
                s = context.replaceString(s, ";", " ", true);
            }
        }

        return s;
    }

    /**
     * Mode 3 is replaced by the account manager's mode for this account when a manager exists.
     * Modes 2 and 3 give user@server, 4 prefers the user, 5 prefers the server, and any other
     * mode, including one the manager returns, gives the full toCsv record.
     */
    public String getIdentity(int nMode) {
        if ((nMode == 3) && (context.accountManager != null)) {
            nMode = context.accountManager.getIdentityMode(this);
        }

        switch (nMode) {
            case 2:
            case 3:
                return getUserAtDomain();
            case 4:
                if (getUser().length() > 0) return getUser();
                return getDomainOrServer();
            case 5:
                if (getDomainOrServer().length() > 0) return getDomainOrServer();
                return getUser();
        }

        return toCsv();
    }

    /**
     * Reads getUser and getDomainOrServer, so authUser, proxy or config value 8422 can stand in.
     * For example, user "101" with an empty server and proxy "srv1" gives "101@srv1"; with no user
     * it gives just "srv1".
     */
    public String getUserAtDomain() {
        String sUsername = getUser();
        String sDomain = getDomainOrServer();

        if ((sUsername.length() > 0) && (sDomain.length() > 0)) return sUsername + "@" + sDomain;
        if (sUsername.length() > 0) return sUsername;
        return sDomain;
    }

    /**
     * Writes twelve fields in the order that loadFromString reads them by index: server, user,
     * domain, expires, proxy, realm, authUser, displayName, transport, mainFlag, fcm, enabled.
     * mainFlag is written as a number, and field 9 of the parser accepts that form.
     */
    public String toCsv() {
        return normalizeList(server) + "," + normalizeList(user) + "," + normalizeList(domain, true) + "," + PhoneCore.longToString(expires) +
                "," + normalizeList(proxy) + "," + normalizeList(realm) + "," + normalizeList(authUser) + "," +
                normalizeList(displayName) + "," + PhoneCore.intToString(transport) + "," + PhoneCore.intToString(mainFlag) + "," + PhoneCore.boolToString(fcm) + "," + PhoneCore.boolToString(enabled);
    }

    /**
     * Builds a log line. The server part joins server, realm and proxy with slashes and takes its
     * label from the first one present; the user part does the same for user, authUser and
     * displayName. The domain appears only as its length. Example: server "s", proxy "p", user "u"
     * gives "uri: u@s, srv: s/p, usr: u, plen: 0, reg: ...".
     */
    public String describe() {
        String sServer = "";
        if (server.length() > 0) sServer = "srv: " + server;
        if (realm.length() > 0) {
            if (sServer.length() > 0) sServer += "/" + realm; else sServer = "realm: " + realm;
        }
        if (proxy.length() > 0) {
            if (sServer.length() > 0) sServer += "/" + proxy; else sServer = "proxy: " + proxy;
        }

        String sUser = "";
        if (user.length() > 0) sUser = "usr: " + user;
        if (authUser.length() > 0) {
            if (sUser.length() > 0) sUser += "/" + authUser; else sUser = "usr: " + authUser;
        }
        if (displayName.length() > 0) {
            if (sUser.length() > 0) sUser += "/" + displayName; else sUser = "display: " + displayName;
        }

        // Guarantees a trailing ", " before "plen" whichever parts exist, and leaves the string
        // empty when neither part does.
        if (sServer.length() > 0) {
            if (sUser.length() > 0) sServer += ", " + sUser;
            sServer += ", ";
        } else {
            if (sUser.length() > 0) sServer = sUser + ", ";
        }

        String sIdentity = getUserAtDomain();
        if (sIdentity.length() > 0) sIdentity = "uri: " + sIdentity + ", ";

        String info = sIdentity + sServer + "plen: " + PhoneCore.intToString(domain.length()) + ", reg: " + PhoneCore.longToString(expires) +
                ", proto: " + PhoneCore.transportName(transport) + ", ismain: " + PhoneCore.intToString(mainFlag) + ", isorigglobal: " + PhoneCore.boolToString(originGlobal) +
                ", isfcm: " + PhoneCore.boolToString(fcm) + ", enabled: " + PhoneCore.boolToString(enabled);
        return info;
    }

    /**
     * Null arguments keep the current value; fcm is always overwritten. The fields stay assigned
     * even when isUsable fails and false is returned. Any exception is logged and also yields
     * false.
     */
    public boolean loadFrom(String svrAddr, String sProxy, String username, String sAuthUser, boolean is_fcm) {
        try {
            if (svrAddr != null) server = svrAddr;
            if (sProxy != null) proxy = sProxy;
            if (username != null) user = username;
            if (sAuthUser != null) authUser = sAuthUser;

            fcm = is_fcm;

            if (!isUsable()) {
                if (context.logLevel >= 5) context.log(5, "WARNING, (account) invalid account load A: " + describe());
                return false;
            }

            if (context.logLevel >= 8) context.log(8, "EVENT, (account) loaded A: " + describe());
            return true;
        } catch (Throwable t) {
            context.logException(2, "(account) LoadFrom", t);
        }

        return false;
    }

    /**
     * The password argument is stored in displayName and the realm argument in domain; the realm
     * field itself is left as is. transport, expires and mainFlag are overwritten even when
     * negative.
     */
    public boolean loadFrom(String svrAddr, String sProxy, String username, String sAuthUser, String password, String realm, int transport, long expires2, int priority, boolean is_fcm) {
        try {
            if (svrAddr != null) server = svrAddr;
            if (sProxy != null) proxy = sProxy;
            if (username != null) user = username;
            if (sAuthUser != null) authUser = sAuthUser;

            if (password != null) displayName = password;
            if (realm != null) domain = realm;

            this.transport = transport;
            expires = expires2;
            mainFlag = priority;

            fcm = is_fcm;

            if (!isUsable()) {
                if (context.logLevel >= 5) context.log(5, "WARNING, (account) invalid account load B: " + describe());
                return false;
            }

            if (context.logLevel >= 8) context.log(8, "EVENT, (account) loaded B: " + describe());
            return true;
        } catch (Throwable t) {
            context.logException(2, "(account) LoadFrom", t);
        }

        return false;
    }

    /**
     * Looks only at domain, authUser, proxy, displayName, realm and expires, so an account holding
     * just a user and a server still counts as empty.
     */
    public boolean isEmpty() {
        if ((domain.length() > 0) || (authUser.length() > 0) || (proxy.length() > 0) || (displayName.length() > 0) || (realm.length() > 0) || (expires > 0)) return false;
        return true;
    }

    /**
     * Empty or null input and input starting with [DISABLED] fail at once. A leading [MAIN] marks
     * the account main and is removed. The shape of the trimmed rest picks the parser, and
     * isUsable decides the result in every case.
     */
    public boolean loadFromString(String sInfoIn) {
        try {
            if ((sInfoIn == null) || (sInfoIn.length() < 1)) return false;
            if (sInfoIn.indexOf("[DISABLED]") == 0) return false;

            int i;

            boolean isMain = false;
            if (sInfoIn.indexOf("[MAIN]") == 0) {
                isMain = true;
                sInfoIn = context.substringAfter(sInfoIn, "[MAIN]", false);
                if (sInfoIn.length() < 1) return false;
            }

            String xInfo = sInfoIn.trim();
            if (xInfo.length() < 1) return false;

            // A comma means the positional record. No comma and no '@' means a single bare token.
            // Anything else is treated as an address, optionally with a quoted display name.
            if (xInfo.contains(",") || !xInfo.contains("@"))
            {
                if (xInfo.contains(",")) {
                    // The appended comma ends the last field, so substringBefore finds it. The
                    // loop runs at most 20 times, and only indices 0 to 11 store anything.
                    xInfo += ",";

                    for (i = 0; i < 20; i++) {
                        String sTok = context.substringBefore(xInfo, ",", false).trim();

                        // Quotes are removed up to twice, so a value written as ""x"" becomes x
                        // before decoding.
                        if ((sTok.length() > 1) && (sTok.charAt(0) == '"') && (sTok.charAt(sTok.length() - 1) == '"')) {
                            sTok = sTok.substring(1, sTok.length() - 1).trim();
                        }

                        if ((sTok.length() > 1) && (sTok.charAt(0) == '"') && (sTok.charAt(sTok.length() - 1) == '"')) {
                            sTok = sTok.substring(1, sTok.length() - 1).trim();
                        }

                        sTok = context.decodeValue(sTok);
                        sTok = context.normalizeValue(sTok).trim();

                        // DEF keeps the field's current value; NULL and undefined clear it. For
                        // field 9 a cleared value then falls to the [MAIN] rule below.
                        if ((sTok.length() == 3) && (sTok.equals("DEF"))) {
                            // just leave the defaults
                        }
                        else {
                            if ((sTok.length() == 4) && (sTok.equals("NULL"))) {
                                sTok = "";
                            }
                            else if ((sTok.length() == 9) && (sTok.equals("undefined"))) {
                                sTok = "";
                            }

                            switch (i) {
                                case 0:
                                    server = sTok;
                                    break;
                                case 1:
                                    user = sTok;
                                    break;
                                case 2:
                                    domain = sTok;
                                    break;
                                case 3:
                                    // A value that does not parse leaves expires at -1, that is
                                    // unset.
                                    expires = PhoneCore.toInt(sTok, -1);
                                    break;
                                case 4:
                                    proxy = sTok;
                                    break;
                                case 5:
                                    realm = sTok;
                                    break;
                                case 6:
                                    // authUser is normalized once more, on top of the
                                    // normalizeValue call that all tokens get above.
                                    authUser = context.normalizeValue(sTok);
                                    break;
                                case 7:
                                    displayName = sTok;
                                    break;
                                case 8:
                                    transport = context.parseTransport(sTok);
                                    break;
                                case 9:
                                    // Empty means main only when a [MAIN] prefix was present. true
                                    // and false map to 1 and 0. Any other text is parsed as a
                                    // number, and the current mainFlag is kept if it fails.
                                    if (sTok.length() < 1) {
                                        if (isMain) mainFlag = 1; else mainFlag = 0;
                                    }
                                    else {
                                        if (sTok.equalsIgnoreCase("true")) mainFlag = 1;
                                        else if (sTok.equalsIgnoreCase("false")) mainFlag = 0;
                                        else mainFlag = PhoneCore.toInt(sTok, mainFlag);
                                    }
                                    break;
                                case 10:
                                    fcm = PhoneCore.toBool(sTok, fcm);
                                    break;
                                case 11:
                                    enabled = PhoneCore.toBool(sTok, enabled);
                                    break;
                            }
                        }

                        // Moves past the consumed field. Example: "srv,u" becomes "srv,u,", index
                        // 0 stores server "srv" and leaves "u,", index 1 stores user "u" and
                        // leaves "", which ends the loop.
                        xInfo = context.substringAfter(xInfo, ",", false);
                        if (xInfo.length() < 1) break;
                    }
                } else {
                    // A lone token fills only one field: server if it passes isValidAddress,
                    // otherwise user.
                    if (PhoneCore.isValidAddress(xInfo)) server = xInfo;
                    else user = xInfo;
                }
            } else {
                // A fully quoted string loses its outer quotes. Otherwise the text up to the next
                // quote becomes displayName, and what follows replaces xInfo only when it has at
                // least 3 characters; a shorter remainder discards the display name and keeps the
                // original string.
                if (xInfo.charAt(0) == '"') {
                    if (xInfo.charAt(xInfo.length() - 1) == '"') {
                        xInfo = xInfo.substring(1, xInfo.length() - 1);
                    } else {
                        String disp = xInfo.substring(1);

                        if (disp.contains("\"")) {
                            displayName = context.textBefore(disp, "\"").trim();
                            disp = context.textAfter(disp, "\"").trim();

                            if (disp.length() >= 3) xInfo = disp;
                            else displayName = "";
                        }
                    }
                }

                // If earlier stripping left xInfo empty, charAt throws here; the catch below logs
                // it and returns false.
                if (xInfo.charAt(0) == '<') xInfo = xInfo.substring(1);
                if (xInfo.charAt(xInfo.length() - 1) == '>') xInfo = xInfo.substring(0, xInfo.length() - 1);

                String sAddr = xInfo.trim();
                if (sAddr.length() < 1) return false;

                // Scheme prefixes are checked only when a colon is present, ignoring case. sip:
                // and tel: are dropped without changing transport. One leading backslash and then
                // one leading slash are also removed, and an empty remainder fails the load.
                if (sAddr.contains(":")) {
                    if (sAddr.toLowerCase().startsWith("sips:")) {
                        sAddr = sAddr.substring(5);
                        transport = 2;
                    } else if (sAddr.toLowerCase().startsWith("sip:")) {
                        sAddr = sAddr.substring(4);
                    } else if (sAddr.toLowerCase().startsWith("tel:")) {
                        sAddr = sAddr.substring(4);
                    } else if (sAddr.toLowerCase().startsWith("udp:")) {
                        sAddr = sAddr.substring(4);
                        transport = 0;
                    } else if (sAddr.toLowerCase().startsWith("tcp:")) {
                        sAddr = sAddr.substring(4);
                        transport = 1;
                    } else if (sAddr.toLowerCase().startsWith("tls:")) {
                        sAddr = sAddr.substring(4);
                        transport = 2;
                    } else if (sAddr.toLowerCase().startsWith("ws:")) {
                        sAddr = sAddr.substring(3);
                        transport = 3;
                    } else if (sAddr.toLowerCase().startsWith("wss:")) {
                        sAddr = sAddr.substring(4);
                        transport = 4;
                    }


                    if (sAddr.toLowerCase().startsWith("\\")) {
                        sAddr = sAddr.substring(1);
                    }

                    if (sAddr.toLowerCase().startsWith("/")) {
                        sAddr = sAddr.substring(1);
                    }

                    sAddr = sAddr.trim();
                    if (sAddr.length() < 1) return false;
                }

                // Each parser gets the field's current value as its second argument.
                server = context.parseServer(sAddr, server);
                user = context.parseUser(sAddr, user);
                displayName = context.parseDisplayName(sAddr, displayName);

                // The part after the first colon is decoded into domain, the part before it is
                // normalized into user, and authUser is cleared. Example: "u:x@h" gives user "u"
                // before normalization.
                if (user.contains(":"))		// account:password
                {
                    domain = context.decodeValue(context.substringAfter(user, ":", false));
                    user = context.normalizeValue(context.substringBefore(user, ":", false));
                    authUser = "";
                }

                // In this form [MAIN] can only set the flag to 1; without it mainFlag keeps its
                // previous value.
                if (isMain) mainFlag = 1;
            }

            // Removes a [MAIN] marker left inside the server value, for example from positional
            // field 0.
            if (server.indexOf("[MAIN]") >= 0) {
                server = context.substringAfter(server, "[MAIN]", false);
            }

            server = context.normalizeAddress(server);

            // When one of user and authUser contains a space and the other does not, the
            // space-free value replaces it. authUser is checked first, so if both contain spaces
            // neither changes. Example: user "a b" with authUser "ab" sets user to "ab".
            if ((authUser.length() > 0) && authUser.contains(" ")) {
                if ((user.length() > 0) && (!user.contains(" "))) authUser = user;
            }

            if ((user.length() > 0) && user.contains(" ")) {
                if ((authUser.length() > 0) && (!authUser.contains(" "))) user = authUser;
            }

            if (!isUsable()) {
                if (context.logLevel >= 5) context.log(5, "WARNING, (account) invalid account string (" + describe() + ")");
                return false;
            }

            if (context.logLevel >= 8) context.log(8, "EVENT, (account) loaded from string (" + describe() + ")");
            return true;
        } catch (Throwable t) {
            context.logException(2, "(account) LoadFromString", t);
        }

        return false;
    }

    /**
     * Candidate usernames come from the settings source fields, then context.getUsername(true),
     * else getUsername(false), and finally the sipusername and username parameters. Any
     * case-insensitive match with user or authUser returns true. Non-empty candidates are counted;
     * once at least one was counted and none matched, the result is false. An account with neither
     * name never matches.
     */
    private boolean matchesUser(int level)
    {
        if ((user.length() < 1) && (authUser.length() < 1)) return false;

        try {
            int nUsers = 0;

            if (context.settingsSource != null) {
                String creds = context.settingsSource.GetFieldUsername();
                if (creds.length() > 0) {
                    nUsers += 1;

                    if (creds.equalsIgnoreCase(user)) return true;
                    if (creds.equalsIgnoreCase(authUser)) return true;
                }

                creds = context.settingsSource.GetFieldAuthusername();
                if (creds.length() > 0) {
                    nUsers += 1;

                    if (creds.equalsIgnoreCase(user)) return true;
                    if (creds.equalsIgnoreCase(authUser)) return true;
                }
            }

            String username = context.getUsername(true);
            if (username.length() > 0) {
                nUsers += 1;

                if (username.equalsIgnoreCase(user)) return true;
                if (username.equalsIgnoreCase(authUser)) return true;
            } else {
                // A match here returns true, but this candidate is not counted, so a miss still
                // lets the parameter fallback below run.
                username = context.getUsername(false);
                if (username.length() > 0) {
                    if (username.equalsIgnoreCase(user)) return true;
                    if (username.equalsIgnoreCase(authUser)) return true;
                }
            }

            // The parameters are consulted only when no settings field or primary username was
            // non-empty.
            if (nUsers < 1) {
                username = context.getParameter("sipusername");
                if (username.length() > 0) {
                    nUsers += 1;

                    if (username.equalsIgnoreCase(user)) return true;
                    if (username.equalsIgnoreCase(authUser)) return true;
                }

                username = context.getParameter("username");
                if (username.length() > 0) {
                    nUsers += 1;

                    if (username.equalsIgnoreCase(user)) return true;
                    if (username.equalsIgnoreCase(authUser)) return true;
                }
            }

            // With no candidates at all, level 0 accepts, a positive level rejects, and a negative
            // level defers to accountManager.isGlobalAccount.
            if (nUsers < 1) {
                if (level == 0) return true;
                if (level > 0) return false;

                if ((context.accountManager != null) && context.accountManager.isGlobalAccount(this)) return true;
            } else return false;
        } catch (Throwable t) {
            context.logException(2, "(account) GlobalUserNameMatch", t);
        }

        return false;
    }

    /**
     * With no server and no proxy, a match needs some username, an empty config string 8547 and
     * matchesUser(1). Otherwise server and proxy are tried with isServerMatch(false), and only
     * when matchRealm is set tried again with true.
     */
    private boolean matchesServer(boolean matchRealm) {
        try {
            if ((server.length() < 1) && (proxy.length() < 1)) {
                if ((user.length() <= 0) && (authUser.length() <= 0)) return false;

                if ((context.getConfigString(8547, false).length() < 1) && matchesUser(1)) return true;
                return false;
            }

            if ((server.length() > 0) && context.isServerMatch(server, false)) return true;
            if ((proxy.length() > 0) && context.isServerMatch(proxy, false)) return true;
            if (!matchRealm) return false;
            if ((server.length() > 0) && context.isServerMatch(server, true)) return true;
            if ((proxy.length() > 0) && context.isServerMatch(proxy, true)) return true;
        } catch (Throwable t) {
            context.logException(2, "(account) GlobalServerMatch", t);
        }

        return false;
    }

    /**
     * Needs both the username check at the given level and the server check.
     */
    public boolean matches(boolean matchRealm, int level) {
        if (matchesUser(level) && matchesServer(matchRealm)) return true;
        return false;
    }

    /**
     * Level -1 means that when no username is configured, the account manager's isGlobalAccount
     * decides.
     */
    public boolean matchesGlobal(boolean matchRealm) {
        if (matchesUser(-1) && matchesServer(matchRealm)) return true;
        return false;
    }

    /**
     * The variant updateEndpoint uses for main push accounts.
     */
    public boolean matchesGlobalDefault() {
        if (matchesUser(-1) && matchesServer(true)) return true;
        return false;
    }

    public static boolean isValidAccount(Account acct) {
        if (acct == null) return false;
        return acct.isUsable();
    }

    /**
     * Needs a user or authUser, and a valid address either in server or in config string 8547; a
     * proxy alone does not make the account usable.
     */
    public boolean isUsable() {
        if ((user.length() <= 0) && (authUser.length() <= 0)) return false;
        if ((!PhoneCore.isValidAddress(server)) && (!PhoneCore.isValidAddress(context.getConfigString(8547, false)))) return false;
        return true;
    }

    /**
     * Inputs shorter than 5 characters come back unchanged, so a bare "udp:" stays. Only lowercase
     * udp:, tcp: and tls: are removed, once. Example: "tcp:h:5070" becomes "h:5070".
     */
    private String stripTransport(String sIn) {
        if ((sIn == null) || (sIn.length() < 5)) return sIn;

        String sVal = sIn;
        if (sVal.startsWith("udp:")) sVal = sVal.substring(4);
        else if (sVal.startsWith("tcp:")) sVal = sVal.substring(4);
        else if (sVal.startsWith("tls:")) sVal = sVal.substring(4);

        return sVal;
    }

    /**
     * Ports below 6, which covers -1 for none and 0, count as standard, and so do 5060 and 5061.
     * 80 and 443 count only when the account's transport, or the context default when the
     * account's is unset, is 3 or 4 respectively.
     */
    private boolean isStandardPort(int port) {
        if ((port < 6) || (port == 5060) || (port == 5061)) return true;
        if ((port == 80) && ((transport == 3) || ((transport < 0) && (context.defaultTransport == 3)))) return true;
        if ((port == 443) && ((transport == 4) || ((transport < 0) && (context.defaultTransport == 4)))) return true;
        return false;
    }

    /**
     * The port argument matters only through equality; any standard target is accepted whatever
     * port is.
     */
    private boolean portMatches(int target, int port) {
        if (target == port) return true;
        return isStandardPort(target);
    }

    /**
     * Null or empty is false. A standard or missing port on the target is accepted without
     * checking the host.
     */
    private boolean matchesHost(String sTarget) {
        if ((sTarget == null) || (sTarget.length() < 1)) return false;
        if (isStandardPort(context.getPort(sTarget, -1))) return true;

        if (matchesGlobalHost(sTarget)) return true;
        return false;
    }

    /**
     * A standard port on the target passes without a host check. Otherwise the target must both
     * carry exactly this port and match the global host.
     */
    private boolean matchesHostPort(String sTarget, int port) {
        if ((sTarget == null) || (sTarget.length() < 1)) return false;

        int targetPort = context.getPort(sTarget, -1);
        if (isStandardPort(targetPort)) return true;
        if ((targetPort != port) || !matchesGlobalHost(sTarget)) return false;

        return true;
    }

    /**
     * A null endpoint passes. targetPort comes from the global host only for endpoints with
     * authCount above 0, and otherwise stays -1. Every listed host field must pass
     * matchesHostPort, and an empty field fails it, so all of them must be set.
     */
    private boolean matchesEndpoint(Endpoint ep) {
        if (ep == null) return true;

        int targetPort = -1;
        if (ep.authCount > 0) targetPort = context.getPort(PhoneCore.globalHost, -1);

        if ((portMatches(ep.getRemotePort(), targetPort)) && (portMatches(ep.serverPort, targetPort)) &&
                (matchesHostPort(ep.serverHost, targetPort)) && (matchesHostPort(ep.outboundHost, targetPort)) &&
                (matchesHostPort(ep.proxyHost, targetPort)) &&
                (matchesHostPort(stripTransport(ep.localHost), targetPort)) && (matchesHostPort(stripTransport(ep.upperProxy), targetPort)) &&
                (matchesHostPort(stripTransport(ep.authUser), targetPort)) &&
                (matchesHostPort(ep.contactHost, targetPort)) && (matchesHostPort(ep.viaHost, targetPort)) && (matchesHostPort(ep.getHost(), targetPort))) return true;
        return false;
    }

    /**
     * An empty global host never matches. Besides equality ignoring case, a check value that
     * begins the global host matches case-sensitively: "gw" matches a global host "gw.net".
     */
    public boolean matchesGlobalHost(String sChkHost) {
        if ((sChkHost == null) || (sChkHost.length() < 1)) return false;
        if ((PhoneCore.globalHost.length() < 1)) return false;
        if (sChkHost.equalsIgnoreCase(PhoneCore.globalHost) || PhoneCore.globalHost.startsWith(sChkHost)) return true;	// FQDN might just be a prefix
        return false;
    }

    /**
     * Maps regState 1 to 10, 0 to 4, 3 to 3, 2 to 1 and any other value to 2, minus one when
     * disabled. The result stays at 10 or less, so it orders endpoints within one hundreds tier of
     * scoreEndpoint without moving them to another tier.
     */
    private int priorityFor(Endpoint ep) {
        if (ep == null) return 0;

        int priority;
        switch (ep.regState) {
            case 0:
                priority = 4;
                break;
            case 1:
                priority = 10;
                break;
            case 2:
                priority = 1;
                break;
            case 3:
                priority = 3;
                break;
            default:
                priority = 2;
                break;
        }

        if (!enabled) priority -= 1;

        return priority;
    }

    /**
     * Returns 2 when sMatch equals any endpoint host field ignoring case, 1 when it equals one
     * only after both sides lose their ports, and 0 for no match or empty input.
     */
    private int matchScore(String sMatch, Endpoint ep) {
        if (sMatch.length() < 1) return 0;
        if (sMatch.equalsIgnoreCase(ep.getRemoteHost())) return 2;
        if (sMatch.equalsIgnoreCase(ep.serverHost)) return 2;
        if (sMatch.equalsIgnoreCase(ep.outboundHost)) return 2;
        if (sMatch.equalsIgnoreCase(ep.boundAddress)) return 2;
        // Joins boundAddress with destPort so a "host:port" value can still score 2.
        if (sMatch.equalsIgnoreCase(ep.boundAddress + ":" + PhoneCore.intToString(ep.destPort))) return 2;
        if (sMatch.equalsIgnoreCase(ep.resolvedHost)) return 2;
        if (sMatch.equalsIgnoreCase(ep.publicHost)) return 2;
        if (sMatch.equalsIgnoreCase(ep.proxyHost)) return 2;
        if (sMatch.equalsIgnoreCase(stripTransport(ep.localHost))) return 2;
        if (sMatch.equalsIgnoreCase(stripTransport(ep.upperProxy))) return 2;
        if (sMatch.equalsIgnoreCase(stripTransport(ep.authUser))) return 2;
        if (sMatch.equalsIgnoreCase(ep.contactHost)) return 2;
        if (sMatch.equalsIgnoreCase(ep.viaHost)) return 2;
        if (sMatch.equalsIgnoreCase(ep.getPublicAddress())) return 2;
        if (sMatch.equalsIgnoreCase(ep.getHost())) return 2;

        // Port-stripped comparisons: "h:5070" against a serverHost of "h:5080" scores 1.
        String sCmpA = context.stripPort(sMatch);
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.getRemoteHost()))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.serverHost))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.outboundHost))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.boundAddress))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.resolvedHost))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.publicHost))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.proxyHost))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(stripTransport(ep.localHost)))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(stripTransport(ep.upperProxy)))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(stripTransport(ep.authUser)))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.contactHost))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.viaHost))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.getPublicAddress()))) return 1;
        if (sCmpA.equalsIgnoreCase(context.stripPort(ep.getHost()))) return 1;

        return 0;
    }

    /**
     * Returns 0 for no match, otherwise 100, 200 or 300 plus priorityFor(ep). 100 covers a name
     * match with only a loose host match, or no host to compare; 200 a host match where the port
     * check fails; 300 an exact-case name, host and port match.
     */
    public int scoreEndpoint(Endpoint ep) {
        if (ep == null) return 0;

        int userLevel = 0;

        String sEpLocUser = ep.remoteName;
        String sEpIdentity = ep.identity;
        String sEpAuthUser = ep.authName;

        // For role 0 the local username is used, and identity is blanked whenever a local or auth
        // name exists.
        if (ep.role == 0) {
            sEpLocUser = ep.getLocalUsername(true);
            if ((sEpLocUser.length() > 0) || (sEpAuthUser.length() > 0)) sEpIdentity = "";
        }

        // A case-insensitive match of user or authUser with the endpoint's identity, local user or
        // auth name gives 2. An account with no names at all gives 1, and anything else returns 0
        // below.
        if ((user.length() > 0) && (sEpIdentity.equalsIgnoreCase(user) || sEpLocUser.equalsIgnoreCase(user) || sEpAuthUser.equalsIgnoreCase(user))) userLevel = 2;
        else if ((authUser.length() > 0) && (sEpIdentity.equalsIgnoreCase(authUser) || sEpLocUser.equalsIgnoreCase(authUser) || sEpAuthUser.equalsIgnoreCase(authUser))) userLevel = 2;
        else if ((user.length() < 1) && (authUser.length() < 1)) userLevel = 1;

        if (userLevel < 1) return 0;
        // With no server, proxy or config 8422 value there is no host to compare, so only a name
        // match scores, at 100 plus priority.
        if (getDomainOrServer().length() < 1) {
            if (userLevel >= 2) return 100 + priorityFor(ep);
            return 0;
        }

        // The proxy and, when both server and proxy are empty, config value 8422 are fallbacks,
        // and their score is capped at 1, so only a server match can keep scoreA at 2.
        int scoreA = matchScore(server, ep);
        if (scoreA < 1) {
            scoreA = matchScore(proxy, ep);
            if ((scoreA < 1) && (server.length() < 1) && (proxy.length() < 1)) scoreA = matchScore(context.getConfigValue(8422), ep);
            if ((scoreA < 1)) return 0;
            if (scoreA > 1) scoreA = 1;
        }

        // Level 3 also needs case-sensitive equality: user against identity or local user, and
        // authUser against the auth name.
        if ((userLevel == 2) && (scoreA >= 1)) {
            userLevel = 3;

            if ((user.length() > 0) && ((!sEpIdentity.equals(user)) && (!sEpLocUser.equals(user)))) userLevel = 2;
            else if ((authUser.length() > 0) && (!sEpAuthUser.equals(authUser))) userLevel = 2;

            if (userLevel == 3) {
                int targetPort;
                boolean isGlobalServer = false;

                // Starts at 5060. The server's port is taken unless the server matches the global
                // host, and then the proxy's port overrides it on the same condition.
                targetPort = 5060;
                isGlobalServer = matchesGlobalHost(server);
                if (!isGlobalServer) targetPort = context.getPort(server, targetPort);

                isGlobalServer = matchesGlobalHost(proxy);
                if (!isGlobalServer) targetPort = context.getPort(proxy, targetPort);

                // With a standard port, the full per-field endpoint check separates 300 from 200.
                if (isStandardPort(targetPort)) {
                    if (matchesEndpoint(ep)) return 300 + priorityFor(ep);
                    return 200 + priorityFor(ep);
                }

                // With a non-standard port, any endpoint port or host port equal to it keeps 300.
                // Example: server "s:5070" and ep.destPort 5070 gives 300 plus priority; no equal
                // port gives 200.
                if ((targetPort != ep.getRemotePort()) && (targetPort != ep.destPort) && (targetPort != ep.serverPort)) {
                    if ((targetPort != ep.localPort) && (targetPort != context.getPort(ep.serverHost, -1)) && (targetPort != context.getPort(ep.outboundHost, -1))) {
                        if ((targetPort != context.getPort(ep.proxyHost, -1)) && (targetPort != context.getPort(stripTransport(ep.localHost), -1)) && (targetPort != context.getPort(stripTransport(ep.upperProxy), -1))) {
                            if ((targetPort != context.getPort(stripTransport(ep.authUser), -1)) && (targetPort != context.getPort(ep.contactHost, -1)) && (targetPort != context.getPort(ep.viaHost, -1))) {
                                if (targetPort != context.getPort(ep.getHost(), -1)) return 200 + priorityFor(ep);
                            }
                        }
                    }
                }

                return 300 + priorityFor(ep);
            }
        }

        // Takes the smaller of name and host level. userLevel 2 with scoreA 1 gives 100 plus
        // priority.
        if (scoreA < userLevel) userLevel = scoreA;
        return (userLevel * 100) + priorityFor(ep);
    }

    /**
     * Compares only the fields dst has set: domain and authUser with case, user, server, proxy and
     * realm without case, transport when at least 0, and expires when above 0. displayName,
     * mainFlag, fcm and enabled are not looked at. A null dst gives false.
     */
    public boolean differsFrom(Account dst) {
        if (dst == null) return false;

        if ((dst.domain.length() > 0) && (!dst.domain.equals(domain))) return true;
        if ((dst.getAuthUser().length() > 0) && (!dst.getAuthUser().equals(getAuthUser()))) return true;
        if ((dst.getUser().length() > 0) && (!dst.getUser().equalsIgnoreCase(getUser()))) return true;
        if ((dst.getDomainOrServer().length() > 0) && (!dst.getDomainOrServer().equalsIgnoreCase(getDomainOrServer()))) return true;
        if ((dst.proxy.length() > 0) && (!dst.proxy.equalsIgnoreCase(proxy))) return true;
        if ((dst.realm.length() > 0) && (!dst.realm.equalsIgnoreCase(realm))) return true;
        if ((dst.transport >= 0) && (dst.transport != transport)) return true;
        if ((dst.expires > 0) && (dst.expires != expires)) return true;
        return false;
    }

    /**
     * Runs the same field checks as differsFrom, field for field.
     */
    public boolean hasChangesFrom(Account dst) {
        if (dst == null) return false;

        if ((dst.domain.length() > 0) && (!dst.domain.equals(domain))) return true;
        if ((dst.getAuthUser().length() > 0) && (!dst.getAuthUser().equals(getAuthUser()))) return true;
        if ((dst.getUser().length() > 0) && (!dst.getUser().equalsIgnoreCase(getUser()))) return true;
        if ((dst.getDomainOrServer().length() > 0) && (!dst.getDomainOrServer().equalsIgnoreCase(getDomainOrServer()))) return true;
        if ((dst.proxy.length() > 0) && (!dst.proxy.equalsIgnoreCase(proxy))) return true;
        if ((dst.realm.length() > 0) && (!dst.realm.equalsIgnoreCase(realm))) return true;
        if ((dst.transport >= 0) && (dst.transport != transport)) return true;
        if ((dst.expires > 0) && (dst.expires != expires)) return true;
        return false;
    }

    /**
     * Plain textual comparison, without DNS.
     */
    public boolean isSameAs(Account dst) { return isSameAs(dst, false); }
    /**
     * user, authUser, displayName, domain and realm must match exactly, and server and proxy
     * ignoring case. With dns_check, a differing server or proxy still passes when this side is a
     * hostname, dst's is not, and both resolve to the same text. mainFlag and originGlobal are not
     * compared.
     */
    public boolean isSameAs(Account dst, boolean dns_check) {
        if (dst == null) return false;
        if (this == dst) return true;
        if (!user.equals(dst.user)) return false;
        if (!authUser.equals(dst.authUser)) return false;
        if (!displayName.equals(dst.displayName)) return false;
        if (!domain.equals(dst.domain)) return false;

        if (!server.equalsIgnoreCase(dst.server)) {
            if (!dns_check || !context.isHostName(server) || context.isHostName(dst.server) || !context.resolveHost(server).equalsIgnoreCase(context.resolveHost(dst.server))) return false;
        }

        if (!proxy.equalsIgnoreCase(dst.proxy)) {
            if (!dns_check || !context.isHostName(proxy) || context.isHostName(dst.proxy) || !context.resolveHost(proxy).equalsIgnoreCase(context.resolveHost(dst.proxy))) return false;
        }

        if (!realm.equals(dst.realm)) return false;

        // Values of 0 or below are treated as equal, so transport 0 against -1 passes while 1
        // against -1 fails; expires follows the same rule.
        if ((transport != dst.transport) && ((transport > 0) || (dst.transport > 0))) return false;
        if ((expires != dst.expires) && ((expires > 0) || (dst.expires > 0))) return false;

        if (fcm != dst.fcm) return false;
        if (enabled != dst.enabled) return false;

        return true;
    }

    /**
     * Flags, displayName (ignoring case), domain, realm, transport and expires must agree first.
     * Then names: differing non-empty authUsers fail, a cross-match of user or authUser scores 2,
     * and both sides nameless scores 1. Host and port are checked last.
     */
    public boolean isSameTarget(Account dst) {
        if (dst == null) return false;
        if (this == dst) return true;

        if (fcm != dst.fcm) return false;
        if (enabled != dst.enabled) return false;
        if (!displayName.equalsIgnoreCase(dst.displayName)) return false;
        if (!domain.equals(dst.domain)) return false;
        if (!realm.equals(dst.realm)) return false;
        if ((transport != dst.transport) && ((transport > 0) || (dst.transport > 0))) return false;
        if ((expires != dst.expires) && ((expires > 0) || (dst.expires > 0))) return false;

        int matchScore = 0;

        // authUser against authUser compares with case, while the other name comparisons ignore
        // it.
        if ((dst.authUser.length() > 0) && (authUser.length() > 0) && (!dst.authUser.equals(authUser))) matchScore = 0;
        else if ((dst.user.length() > 0) && (user.equalsIgnoreCase(dst.user) || authUser.equalsIgnoreCase(dst.user))) matchScore = 2;
        else if ((dst.authUser.length() > 0) && (user.equalsIgnoreCase(dst.authUser) || authUser.equals(dst.authUser))) matchScore = 2;
        else if ((dst.user.length() < 1) && (dst.authUser.length() < 1) && (user.length() < 1) && (authUser.length() < 1)) matchScore = 1;

        if (matchScore < 1) return false;

        // When neither side has a server or proxy, only a name match of 2 is accepted.
        if ((dst.server.length() < 1) && (dst.proxy.length() < 1) && (server.length() < 1) && (proxy.length() < 1)) {
            if (matchScore >= 2) return true;
            return false;
        }

        if (!context.resolveHost(getDomainOrServer()).equalsIgnoreCase(context.resolveHost(dst.getDomainOrServer()))) return false;

        // The proxy's port overrides the server's. Example: "s:5070" against "s" gives 5070
        // against 5060, which are unequal and not both standard, so false.
        int chkPort = 5060;

        chkPort = context.getPort(server, chkPort);
        chkPort = context.getPort(proxy, chkPort);

        int targetPort = 5060;

        targetPort = context.getPort(dst.server, targetPort);
        targetPort = context.getPort(dst.proxy, targetPort);

        if (chkPort == targetPort) return true;
        if (isStandardPort(chkPort) && isStandardPort(targetPort)) return true;

        return false;
    }

    /**
     * Runs the same name, host and port checks as isSameTarget, but of the other fields compares
     * only fcm.
     */
    public boolean isSameEndpointIdentity(Account dst) {
        if (dst == null) return false;
        if (this == dst) return true;

        if (fcm != dst.fcm) return false;

        int matchScore = 0;

        if ((dst.authUser.length() > 0) && (authUser.length() > 0) && (!dst.authUser.equals(authUser))) matchScore = 0;
        else if ((dst.user.length() > 0) && (user.equalsIgnoreCase(dst.user) || authUser.equalsIgnoreCase(dst.user))) matchScore = 2;
        else if ((dst.authUser.length() > 0) && (user.equalsIgnoreCase(dst.authUser) || authUser.equals(dst.authUser))) matchScore = 2;
        else if ((dst.user.length() < 1) && (dst.authUser.length() < 1) && (user.length() < 1) && (authUser.length() < 1)) matchScore = 1;

        if (matchScore < 1) return false;

        if ((dst.server.length() < 1) && (dst.proxy.length() < 1) && (server.length() < 1) && (proxy.length() < 1)) {
            if (matchScore >= 2) return true;
            return false;
        }

        if (!context.resolveHost(getDomainOrServer()).equalsIgnoreCase(context.resolveHost(dst.getDomainOrServer()))) return false;

        int chkPort = 5060;

        chkPort = context.getPort(server, chkPort);
        chkPort = context.getPort(proxy, chkPort);

        int targetPort = 5060;

        targetPort = context.getPort(dst.server, targetPort);
        targetPort = context.getPort(dst.proxy, targetPort);

        if (chkPort == targetPort) return true;
        if (isStandardPort(chkPort) && isStandardPort(targetPort)) return true;

        return false;
    }

    /**
     * Unlike the two methods above, a score of 1 is given when either side has no names, but it
     * then needs a non-empty getDomainOrServer on both sides. An empty value falls back to config
     * 8428 before both are resolved and compared ignoring case.
     */
    public boolean sameDomain(Account dst) {
        if (dst == null) return false;
        if (this == dst) return true;

        int matchScore = 0;

        if ((dst.authUser.length() > 0) && (authUser.length() > 0) && (!dst.authUser.equals(authUser))) matchScore = 0;
        else if ((dst.user.length() > 0) && (user.equalsIgnoreCase(dst.user) || authUser.equalsIgnoreCase(dst.user))) matchScore = 2;
        else if ((dst.authUser.length() > 0) && (user.equalsIgnoreCase(dst.authUser) || authUser.equals(dst.authUser))) matchScore = 2;
        else if (((dst.user.length() < 1) && (dst.authUser.length() < 1)) || ((user.length() < 1) && (authUser.length() < 1))) matchScore = 1;

        if (matchScore < 1) return false;
        if ((matchScore < 2) && ((dst.getDomainOrServer().length() < 1) || (getDomainOrServer().length() < 1))) return false;

        String sToCheck = getDomainOrServer();
        if (sToCheck.length() < 1) sToCheck = context.readConfigValue(8428);

        String sToCheck2 = dst.getDomainOrServer();
        if (sToCheck2.length() < 1) sToCheck2 = context.readConfigValue(8428);

        if (context.resolveHost(sToCheck).equalsIgnoreCase(context.resolveHost(sToCheck2))) return true;
        return false;
    }

    /**
     * Level 0 accepts only an exact match on user or authUser. Level 1 and above also ignore case
     * and accept displayName.
     */
    public boolean matchesUserName(int level, String sUsrName) {
        if (sUsrName == null) return false;
        if (sUsrName.length() < 1) return false;

        if (user.equals(sUsrName)) return true;
        if (authUser.equals(sUsrName)) return true;
        if (level < 1) return false;

        if (user.equalsIgnoreCase(sUsrName)) return true;
        if (authUser.equalsIgnoreCase(sUsrName)) return true;
        if (displayName.equalsIgnoreCase(sUsrName)) return true;
        return false;
    }

    /**
     * Level 0 compares server and proxy ignoring case. Level 1 compares resolved hosts and fails
     * when the name does not resolve to anything. Level 2 adds a comparison through transformHost.
     */
    public boolean matchesServerName(int level, String sSrvName) {
        if (sSrvName == null) return false;
        if (sSrvName.length() < 1) return false;

        if ((server.length() > 0) && (server.equalsIgnoreCase(sSrvName))) return true;
        if ((proxy.length() > 0) && (proxy.equalsIgnoreCase(sSrvName))) return true;

        if (level < 1) return false;

        String sCmpR = context.resolveHost(sSrvName);
        if (sCmpR.length() < 1) return false;

        if ((server.length() > 0) && (context.resolveHost(server).equalsIgnoreCase(sCmpR))) return true;
        if ((proxy.length() > 0) && (context.resolveHost(proxy).equalsIgnoreCase(sCmpR))) return true;

        if (level < 2) return false;

        // check if the domain could be changed around a bit

        if (!context.isDomainRoot(sCmpR)) {
            // Only a transformed name that passes isDomainRoot is used, and it is compared with
            // server and proxy after resolving them and transforming them with a different code.
            String sBaseD = context.transformHost(sCmpR, 84442);

            if (context.isDomainRoot(sBaseD)) {
                if ((server.length() > 0) && (context.transformHost(context.resolveHost(server), 84441).equalsIgnoreCase(sBaseD))) return true;
                if ((proxy.length() > 0) && (context.transformHost(context.resolveHost(proxy), 84441).equalsIgnoreCase(sBaseD))) return true;
            }
        }

        return false;
    }

    /**
     * Nulls become empty, and all three empty gives false. Each non-empty criterion must pass. The
     * second server name is tried only when the first did not match and differs from it ignoring
     * case.
     */
    public boolean matchesIdentity(int level, String sUsrName, String sSrvName1, String sSrvName2) {
        if (sUsrName == null) sUsrName = "";
        if (sSrvName1 == null) sSrvName1 = "";
        if (sSrvName2 == null) sSrvName2 = "";

        if ((sUsrName.length() < 1) && (sSrvName1.length() < 1) && (sSrvName2.length() < 1)) return false;

        if (sUsrName.length() > 0) {
            if (!matchesUserName(level, sUsrName)) return false;
        }

        if ((sSrvName1.length() > 0) || (sSrvName2.length() > 0)) {
            boolean ok = false;

            if (sSrvName1.length() > 0) if (matchesServerName(level, sSrvName1)) ok = true;
            if ((!ok) && (sSrvName2.length() > 0) && (!sSrvName2.equalsIgnoreCase(sSrvName1))) {
                if (matchesServerName(level, sSrvName2)) ok = true;
            }

            if (!ok) return false;
        }

        return true;
    }

    /**
     * Falls back to authUser; empty only when both are empty.
     */
    public String getUser() {
        if (user.length() > 0) return user;
        return authUser;
    }

    /**
     * The reverse fallback, to user.
     */
    public String getAuthUser() {
        if (authUser.length() > 0) return authUser;
        return user;
    }

    /**
     * Unlike getServer, this can return the configured value 8422 when server and proxy are both
     * empty.
     */
    public String getDomainOrServer() {
        if (server.length() > 0) return server;
        if (proxy.length() > 0) return proxy;
        return context.getConfigValue(8422);
    }

    /**
     * No config fallback, so getRank counts only the account's own hosts.
     */
    public String getServer() {
        if (server.length() > 0) return server;
        return proxy;
    }

    /**
     * Overwrites all thirteen data fields; context is kept. Returns false only for a null source.
     */
    public boolean copyFrom(Account srcAcct) {
        if (srcAcct == null) return false;

        user = srcAcct.user;
        authUser = srcAcct.authUser;
        displayName = srcAcct.displayName;
        domain = srcAcct.domain;
        server = srcAcct.server;
        proxy = srcAcct.proxy;
        realm = srcAcct.realm;
        transport = srcAcct.transport;
        expires = srcAcct.expires;
        mainFlag = srcAcct.mainFlag;
        fcm = srcAcct.fcm;
        enabled = srcAcct.enabled;
        originGlobal = srcAcct.originGlobal;
        return true;
    }

    /**
     * Set fields in the source win: non-empty strings, transport and mainFlag of 0 or more,
     * expires above 0. fcm and originGlobal are always taken.
     */
    public boolean mergeFrom(Account srcAcct) {
        if (srcAcct == null) return false;

        if (srcAcct.user.length() > 0) user = srcAcct.user;
        if (srcAcct.authUser.length() > 0) authUser = srcAcct.authUser;
        if (srcAcct.displayName.length() > 0) displayName = srcAcct.displayName;
        if (srcAcct.domain.length() > 0) domain = srcAcct.domain;
        if (srcAcct.server.length() > 0) server = srcAcct.server;
        if (srcAcct.proxy.length() > 0) proxy = srcAcct.proxy;
        if (srcAcct.realm.length() > 0) realm = srcAcct.realm;
        if (srcAcct.transport >= 0) transport = srcAcct.transport;
        if (srcAcct.expires > 0) expires = srcAcct.expires;
        if (srcAcct.mainFlag >= 0) mainFlag = srcAcct.mainFlag;
        // Can turn enabled on but never off.
        if (srcAcct.enabled) enabled = srcAcct.enabled;

        fcm = srcAcct.fcm;
        originGlobal = srcAcct.originGlobal;

        return true;
    }

    /**
     * Fills only the fields that are empty or unset here; fcm and originGlobal are always taken.
     */
    public boolean fillMissingFrom(Account srcAcct) {
        if (srcAcct == null) return false;

        if ((user.length() <= 0) && (srcAcct.user.length() > 0)) user = srcAcct.user;
        if ((authUser.length() <= 0) && (srcAcct.authUser.length() > 0)) authUser = srcAcct.authUser;
        if ((displayName.length() <= 0) && (srcAcct.displayName.length() > 0)) displayName = srcAcct.displayName;
        if ((domain.length() <= 0) && (srcAcct.domain.length() > 0)) domain = srcAcct.domain;
        if ((server.length() <= 0) && (srcAcct.server.length() > 0)) server = srcAcct.server;
        if ((proxy.length() <= 0) && (srcAcct.proxy.length() > 0)) proxy = srcAcct.proxy;
        if ((realm.length() <= 0) && (srcAcct.realm.length() > 0)) realm = srcAcct.realm;
        if ((transport < 0) && (srcAcct.transport >= 0)) transport = srcAcct.transport;
        if ((expires <= 0) && (srcAcct.expires > 0)) expires = srcAcct.expires;
        // && binds tighter than ||, so a positive source flag always wins, and otherwise a set
        // source flag fills only an unset one. Local 1 with source 0 stays 1; local -1 with source
        // 0 becomes 0; local 0 with source 1 becomes 1.
        if ((srcAcct.mainFlag > 0) || (mainFlag < 0) && (srcAcct.mainFlag >= 0)) mainFlag = srcAcct.mainFlag;
        if (srcAcct.enabled) enabled = srcAcct.enabled;

        fcm = srcAcct.fcm;
        originGlobal = srcAcct.originGlobal;

        return true;
    }

    // convert to ep and register

    public boolean register() {
        // Lets the fcm field choose between a push and a plain registration.
        return registerWith(-1);
    }

    /**
     * A negative flag is resolved from fcm. updateEndpoint is passed a null endpoint, so each call
     * builds a new Endpoint and adds it to the manager. The label given to ep.register is "acc"
     * plus "fcm", or "secondary" for a non-main plain account.
     */
    public boolean registerWith(int nFcmFlag) {
        try {
            if (nFcmFlag < 0) {
                if (fcm) nFcmFlag = 1;
                else nFcmFlag = 0;
            }

            Endpoint ep = updateEndpoint(null, nFcmFlag);
            if (ep == null) return false;

            String sInf = "acc";
            if (nFcmFlag > 0) sInf += " fcm";
            else {
                if (mainFlag < 1) sInf += " secondary";
            }

            return ep.register(sInf);
        } catch (Throwable t) {
            context.logException(2, "(account) Register", t);
        }

        return false;
    }



    /**
     * Builds and adds a new endpoint rather than looking one up; findRegisterEndpoint is the
     * lookup.
     */
    public Endpoint getEndpoint() {
        return updateEndpoint(null, -1);
    }


    public Endpoint getEndpoint(int nFcmFlag) {
        return updateEndpoint(null, nFcmFlag);
    }

    /**
     * Updates the given endpoint in place; it is not added to the manager.
     */
    public Endpoint getEndpoint(Endpoint ep) {
        return updateEndpoint(ep, -1);
    }



    /**
     * Returns null only when no endpoint is given and there is no endpoint manager. Local copies
     * are resolved with fallbacks, written into the endpoint, rewritten for push mode, and a newly
     * built endpoint is added last. On an exception the endpoint is returned as far as it got.
     */
    public Endpoint updateEndpoint(Endpoint ep_in, int nFcmFlag) {
        Endpoint ep = ep_in;

        try {
            if ((ep == null) && (this.context.endpointManager == null)) {
                return null;
            }

            if (nFcmFlag < 0) {
                if (fcm) nFcmFlag = 1;
                else nFcmFlag = 0;
            }

            if (this.context.traceLevel >= 3) {
                String sInf = "";
                if (nFcmFlag > 0) sInf = "fcm ";

                if (mainFlag >= 1) sInf += "main ";
                else sInf += "secondary ";

                this.context.log(3, "EVENT, (account) register " + sInf + describe());
            }

            String usr = user;
            String aUsr = authUser;
            String dispName = displayName;
            String dom = domain;
            String serv = server;
            String prox = proxy;
            String relm = realm;
            int trns = transport;
            long exp = expires;

            // A missing user falls back to authUser, and a missing display name to that user.
            if (usr.length() < 1) usr = aUsr;
            if (dispName.length() < 1) dispName = usr;

            // The server falls back in turn to the endpoint's server host or host, then the
            // settings source's server field, then config value 8422.
            if (!PhoneCore.isValidAddress(serv) && (ep != null)) {
                if (ep.serverHost.length() > 0) serv = ep.serverHost;
                else                    serv = ep.getHost();
            }

            if (!PhoneCore.isValidAddress(serv) && (this.context.settingsSource != null)) serv = this.context.settingsSource.GetFieldServer();
            if (!PhoneCore.isValidAddress(serv)) serv = this.context.getConfigValue(8422);

            // An unset transport takes the endpoint's forced transport. If still unset and the
            // server resolves to port 5061, transport 2 is used once featureLevel is 40 or more.
            if (trns < 0 && ep != null) trns = ep.forcedTransport;

            if (trns < 0 && this.context.resolvePort(serv) == 5061 && PhoneCore.featureLevel >= 40) {
                trns = 2;
            }

            // Below feature level 40, transports 2 and 4 are replaced by the endpoint's forced
            // transport, then by -1 if that is the same value, and a warning is logged.
            if (trns == 2 && PhoneCore.featureLevel < 40) {
                if (ep != null) trns = ep.forcedTransport;

                if (trns == 2) trns = -1;
                this.context.logWarning("WARNING, TLS " + this.context.unsupportedNotice);
            }
            else if (trns == 4 && PhoneCore.featureLevel < 40) {
                if (ep != null) trns = ep.forcedTransport;

                if (trns == 4) trns = -1;
                this.context.logWarning("WARNING, WSS " + this.context.unsupportedNotice);
            }

            // Set only while the context flag is unset, and only for a non-push account with a
            // transport above 0.
            if (this.context.transportFlag < 0 && trns > 0 && nFcmFlag < 1)  this.context.transportFlag = 2;

            // Keeps the resolved server before push mode replaces it with the global host; push
            // mode stores it in localHost.
            String sLocHostBase = serv;
            if (nFcmFlag > 0) {
                serv = PhoneCore.globalHost;
                if (exp < 3600) exp = 3600;
            }

            // Below 10 seconds the endpoint's expiry is used, then 3600; a main non-push account
            // also notifies the context. Example: expires -1 with no endpoint gives 3600.
            if (exp < 10) {
                if (ep != null) exp = ep.expiresSeconds2;
                if (exp < 10) {
                    if ((mainFlag >= 1) && (nFcmFlag < 1)) this.context.notifyDefaultExpires(true, false);
                    exp = 3600;
                }
            }

            int authCount = 0;
            // 0 for plain, 1 for main push, 2 for secondary push; findRegisterEndpoint tells push
            // endpoints apart by authCount above 0.
            if (nFcmFlag > 0) { if (!(mainFlag >= 1)) authCount = 2; else authCount = 1; }

            boolean to_add = false;
            if (ep == null) {
                to_add = true;
                // The new endpoint is added to the manager only at the end, after every field
                // below is set.
                ep = new Endpoint(1, 4, this.context.settingsSource, this.context.endpointManager, serv, usr, dom, authCount);
            }

            if (serv.length() > 0)  ep.setServerAddress(serv);
            // authUser is applied first, so user replaces it only in the case noted below.
            if (aUsr.length() > 0)  ep.authName = aUsr;

            // A non-empty user sets the auth name only when authUser is empty.
            if (user.length() > 0)  ep.remoteName = user;
            if ((user.length() > 0) && (aUsr.length() < 1))  ep.authName = user;

            if (dispName.length() > 0) ep.displayName2 = dispName;
            // The domain goes to both password and authRealm4; loadFromEndpoint reads password
            // first, then authRealm4.
            if (domain.length() > 0) ep.password = domain;
            if (domain.length() > 0) ep.authRealm4 = domain;
            if (relm.length() > 0) ep.authRealm3 = relm;

            // A proxy longer than 2 characters, for a non-push account, sets destPort from its
            // port and boundAddress from its transformed port-less host.
            prox = this.context.normalizeAddress(prox);
            if (prox.length() > 2 && nFcmFlag < 1) {
                ep.destPort = this.context.parsePort(prox);
                ep.boundAddress = this.context.transformHost(this.context.stripPort(prox), 711147);
            }

            // Only a main non-push account is outgoing; loadFromEndpoint turns isIncoming back
            // into mainFlag 0 or 1.
            if ((mainFlag >= 1) && !(nFcmFlag > 0)) ep.isIncoming = false;
            else ep.isIncoming = true;

            // An expiry of 10 or more already on the endpoint is kept.
            if ((ep == null) || (ep.expiresSeconds2 < 10)) {
                ep.expiresSeconds2 = exp;
            }

            // Applied only when resolved; push mode below resets it to 0.
            if (trns >= 0) ep.forcedTransport = trns;

            // Push mode routes through the proxy as upperProxy and keeps the original server as
            // localHost.
            if (nFcmFlag > 0)  {
                ep.isIncoming = true;
                ep.upperProxy = prox;

                ep.localHost = sLocHostBase;

                // A main push account that matches the global default gets authUser from config
                // 87157, and localHost is replaced by the configured address when it equals that
                // value without its port. A secondary push account gets authUser "null".
                if ((mainFlag >= 1) && (matchesGlobalDefault())) {
                    if (ep.localHost.equalsIgnoreCase(this.context.stripPort(this.context.readConfigValue(87157)))) ep.localHost = this.context.getConfigAddress(87157);
                    ep.authUser = this.context.getConfigValue(87157);
                } else {
                    if (!(mainFlag >= 1)) ep.authUser = "null";
                }

                // For transports 0 to 4, the lowercase transport name is prefixed to the first of
                // upperProxy, a real authUser and localHost that is set. stripTransport removes
                // udp:, tcp: and tls: prefixes again when matching.
                if ((((trns == 0) || (trns == 1) || (trns == 2)) || (trns == 3)) || (trns == 4)) {
                    if (ep.upperProxy.length() > 0)                     ep.upperProxy = PhoneCore.transportName(trns).toLowerCase() + ":" + ep.upperProxy;
                    else if ((ep.authUser.length() > 0) && !ep.authUser.equalsIgnoreCase("null")) ep.authUser = PhoneCore.transportName(trns).toLowerCase() + ":" + ep.authUser;
                    else if (ep.localHost.length() > 0)                 ep.localHost = PhoneCore.transportName(trns).toLowerCase() + ":" + ep.localHost;
                }

                // The transport now lives in the host string. authCount is set again here because
                // a passed-in endpoint skipped the constructor.
                ep.forcedTransport = 0;
                if (mainFlag >= 1) ep.authCount = 1; else ep.authCount = 2;
            }

            // Only an endpoint built here is added, so an endpoint that was passed in is never
            // added twice.
            if (to_add) {
                this.context.endpointManager.addEndpoint(ep);
            }
        } catch (Throwable t) {
            this.context.logException(2, "(account) SetToEp", t);
        }

        return ep;
    }

    /**
     * Maps the endpoint's fields back onto the account. The proxy is rebuilt from the remote host
     * and port. When isUsable fails the fields stay overwritten and enabled is left as it was; on
     * success enabled is set to true.
     */
    public boolean loadFromEndpoint(Endpoint ep) {
        try {
            if (ep == null) {
                return false;
            }

            if (ep.authCount > 0) fcm = true;
            else fcm = false;

            if (ep.isIncoming) mainFlag = 0;
            else mainFlag = 1;

            authUser = ep.authName;

            if (ep.remoteName.length() > 0) user = ep.remoteName;
            else user = ep.identity;

            displayName = ep.displayName2;

            if (ep.password.length() > 0) domain = ep.password;
            else domain = ep.authRealm4;

            if (ep.serverHost.length() > 0) server = ep.serverHost;
            else server = ep.getHost();

            proxy = context.joinHostPort(ep.getRemoteHost(), ep.getRemotePort());
            realm = ep.authRealm3;
            transport = ep.forcedTransport;
            expires = ep.expiresSeconds2;

            if (!isUsable()) {
                if (this.context.logLevel >= 5) this.context.log(5, "WARNING, (account) invalid account load from ep");
                return false;
            }

            enabled = true;
            return true;
        } catch (Throwable t) {
            context.logException(2, "(account) LoadFromEp", t);
        }

        return false;
    }

    // prioritize

    private int getRank() {
        // Disabled gives 0. Otherwise base 1, +3 for a name (+1 more with a domain), +2 for a
        // server or proxy, +1 when main or originGlobal, at most 8. Example: all present and main
        // gives 1+3+1+2+1 = 8.
        if (!enabled) return 0;

        int rank = 1;

        if (getUser().length() > 0) {
            rank += 3;
            if (domain.length() > 0) rank += 1;
        }

        if (getServer().length() > 0) rank += 2;
        if ((mainFlag > 0) || originGlobal) rank++;

        return rank;
    }

    /**
     * Each registration state adds a base that is a multiple of 10: 50 for regState 1, 40 for 0,
     * 30 for 3, 20 for other states, 10 with no endpoint and 0 for regState 2. Since the rank is
     * at most 8, the state always outweighs the rank.
     */
    public int getPriority() {
        Endpoint ep = findRegisterEndpoint(-1);
        if (ep == null) return 10 + getRank();

        switch (ep.regState) {
            case 0:
                return 40 + getRank();
            case 1:
                return 50 + getRank();
            case 2:
                return 0 + getRank();
            case 3:
                return 30 + getRank();
            default:
                return 20 + getRank();
        }
    }

    /**
     * Resolves push or plain mode from the fcm field.
     */
    public Endpoint getRegisterEndpoint() {
        return findRegisterEndpoint(-1);
    }

    // lookup registered ep

    public Endpoint findRegisterEndpoint(int nFcmFlag) {
        // Scans the manager's endpoints and keeps only kind 4, role 1, and authCount matching push
        // mode. The strictly highest positive scoreEndpoint wins, so ties keep the earlier one,
        // and all zero scores give null. An exception is logged and the best found so far is
        // returned.
        Endpoint head_best = null;

        try {
            if ((context.endpointManager == null) || (context.endpointManager.endpoints == null)) return null;

            if (nFcmFlag < 0) {
                if (fcm) nFcmFlag = 1;
                else nFcmFlag = 0;
            }

            int scoreBest = 0;

            Iterator iterator = context.endpointManager.endpoints.iterator();
            while (iterator.hasNext()) {
                Endpoint test = (Endpoint) iterator.next();

                if (test == null) continue;
                if (test.endpointKind != 4) continue;
                if (test.role != 1) continue;

                if ((nFcmFlag > 0) && (test.authCount < 1)) continue;
                if ((nFcmFlag < 1) && (test.authCount > 0)) continue;

                int testScore = scoreEndpoint(test);

                if (testScore > scoreBest) {
                    scoreBest = testScore;
                    head_best = test;
                }
            }
        } catch (Throwable t) {
            context.logException(2, "(account) GetRegisterEpB", t);
        }

        return head_best;
    }

    /**
     * Same strict field comparison as isSameAs without DNS.
     */
    public boolean isExactMatch(Account other) { return isSameAs(other, false); }
}
