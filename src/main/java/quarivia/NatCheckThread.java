/*
 * Runs a one-shot UDP probe on its own thread to learn which public address and port a NAT maps a
 * local port to. detectNat binds a datagram socket to an even port chosen from the shared
 * PhoneCore settings, optionally waits for the Mediaench helper, then sends up to five request
 * packets to one or two servers and parses the " is <ip>:<port>;" text of their replies. Results
 * and progress are written straight into fields of the owning PhoneCore and into static PhoneCore
 * fields. stopCheck may be called from another thread at any time; it sets a flag and closes the
 * socket so that a blocked receive returns.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NatCheckThread extends Thread {
    InetAddress localAddress = null;
    /**
     * detectNat dereferences the owner without null checks, so a null owner ends up in its catch
     * blocks instead of probing.
     */
    PhoneCore engine = null; // parent
    /**
     * Set by stopCheck on another thread; volatile so the probe loops see it without locking. It
     * is checked after each bind try and around every send and receive.
     */
    volatile boolean stopRequested = false;
    /**
     * Open only while detectNat runs and shared with stopCheck, which closes it to abort a pending
     * receive.
     */
    DatagramSocket socket = null;
    /**
     * When true, detectNat skips the wait for Mediaench to get ready, but it still reads and
     * counts its state.
     */
    boolean skipMediaench = false;
    public NatCheckThread(PhoneCore core) {
        setName("Natcheck");
        engine = core;
    }

    @Override
    public void run() {
        // Wraps the whole check so that no Throwable escapes the thread.
        try {
            engine.markStart("natcheck");
            // natStartMs holds the start time only while the check is running.
            if (engine!=null) { engine.natStartMs = PhoneCore.now(); }
            detectNat();
            // Reached only when detectNat returns normally: natStartMs becomes 1 and the owner's
            // natThread reference is cleared.
            if (engine!=null) { engine.natStartMs = 1; engine.natThread = null; }
        } catch (Throwable th) { }
    }

    public void stopCheck() {
        try {
            // The flag is set before the close, so when the closed socket makes receive fail, the
            // probe loop sees the stop request and exits instead of treating the failure as a
            // timeout.
            stopRequested = true;
            if (socket!=null) {
                logEvent(5,"EVENT,udp nat terminated");
                try {
                    socket.close();
                } catch (Throwable th) {
                }
                // Clearing the field here means detectNat's own final close finds nothing left to
                // close.
                socket = null;
            }
        } catch (Throwable th) { }
    }

    void logEvent(int logLevel, String text) {
        // Levels 0 and 1 are always passed on; higher levels are passed on only up to the owner's
        // logLevel. For example, with logLevel 3 a level-5 event is dropped and a level-3 event is
        // logged.
        if (engine==null || (logLevel > 1 && logLevel > engine.logLevel)) { return; }
        engine.logLine(logLevel,text+" [stun natcheck]");
    }

    /*
      try to find out nat type and public address
      detect relative and absolute port-changes
    */
    public void detectNat() {
        // Starts true and turns false only just before the probe loop. natDone at the end is
        // therefore set only when probing began and no non-empty reply arrived; bind failures and
        // earlier exceptions leave natDone alone.
        boolean atLeastOneOk = true;
        try {
            socket = null;
            // initStage is updated before each risky step and included in every error log, so each
            // log shows which step failed.
            int initStage = 0;
            try {
                initStage = 1;
                // natState is 1 while binding and probing, 3 if no port could be bound, and 2 once
                // probing ends normally; an exception leaves it at 1.
                engine.natState = 1;
                int startingPort = 0;
                int possibleStartingPort = 0;
                // The first matching rule picks the starting port, and possibleStartingPort
                // records which rule that was (1 to 10) for the logs. Example: fixedPort false,
                // cfgPortA 16100 (excluded by both of its rules), cfgPortB 0 and boundPort 5000
                // give rule 4 and port 5000.
                if (engine.fixedPort) {
                    // fixed port mode: pick a random port
                    startingPort = engine.randomPort(10000, 20000);
                    possibleStartingPort = 1;
                } else if (engine.cfgPortA > 70 && engine.cfgPortA!=16100) {
                    startingPort = engine.cfgPortA;
                    possibleStartingPort = 2;
                } else if (engine.cfgPortB > 70) {
                    startingPort = engine.cfgPortB;
                    possibleStartingPort = 3;
                } else if (engine.boundPort > 1024) {
                    startingPort = engine.boundPort;
                    possibleStartingPort = 4;
                } else if (engine.cfgPortA>0 && engine.cfgPortA!=16100) {
                    startingPort = engine.cfgPortA;
                    possibleStartingPort = 5;
                } else if (engine.cfgPortB>0) {
                    startingPort = engine.cfgPortB;
                    possibleStartingPort = 6;
                } else if (engine.prevLocalPort>0) {
                    // local port used by a previous check
                    startingPort = engine.prevLocalPort;
                    possibleStartingPort = 7;
                } else if (engine.extPort>0) {
                    // previously detected public port
                    startingPort = engine.extPort;
                    possibleStartingPort = 8;
                } else {
                    if (engine.preferHigh || PhoneCore.highPortMode) {
                        startingPort = engine.randomPort(10000,63000);
                        possibleStartingPort = 9;
                    } else {
                        startingPort = engine.randomPort(10000, 20000);
                        possibleStartingPort = 10;
                    }
                    if (startingPort % 2!=0) { startingPort++; }
                }
                initStage = 2;
                // Every candidate is made even, so for example 5061 becomes 5062.
                if (startingPort%2!=0) { startingPort++; }
                // probePort holds the port under test during the bind loop and is reset to -12
                // here and on the normal exits.
                engine.probePort = -12;
                // try to bind to port, take the next one if used
                boolean connected = false;
                boolean logErrors = false;
                // Tries 15 even ports, from startingPort to startingPort+28 (for example 5062 to
                // 5090). It stops at the first successful bind or when a stop is requested.
                for (int usePort = startingPort; usePort < startingPort + 30; usePort += 2) {
                    initStage = 101;
                    try {
                        initStage = 102;
                        engine.probePort = usePort;
                        // Only the first port gets an unbound socket with SO_REUSEADDR before
                        // binding. If that fails, the same port is tried again below with the
                        // plain constructor; later ports use only the plain constructor.
                        if (usePort==startingPort) {
                            try {
                                initStage = 103;
                                socket = new DatagramSocket(null);
                                try {
                                    // A failure to set address reuse is ignored and the bind is
                                    // still attempted.
                                    socket.setReuseAddress(true);
                                } catch (Throwable th) {
                                }
                                initStage = 104;
                                InetSocketAddress bindPoint = new InetSocketAddress(usePort);
                                initStage = 105;
                                socket.bind(bindPoint);
                                initStage = 106;
                                if (engine.verbosity>=3) {
                                    logEvent(3,"EVENT,udp nat bind to port "+PhoneCore.formatNum(usePort)+
                                            " (lst: "+PhoneCore.formatNum(startingPort)+" byf: "+PhoneCore.formatNum(possibleStartingPort)+")");
                                }
                                // From here on startingPort means the port actually bound, and it
                                // is what the mapped public port is compared against.
                                startingPort = usePort;
                                connected = true;
                                break;
                            } catch (Throwable th) {
                                // The half-made socket is closed so that the plain retry on the
                                // same port can bind.
                                if (socket!=null) {
                                    socket.close();
                                    socket = null;
                                }
                                if (engine.verbosity >= 5) {
                                    engine.logError(5,"udp nat bind inner "+
                                            "("+PhoneCore.formatNum(usePort)+"/"+PhoneCore.formatNum(startingPort)+"/"+PhoneCore.formatNum(possibleStartingPort)+" "+PhoneCore.formatNum(initStage)+")",th);
                                }
                                // Any failure is remembered, so that a later success gets an extra
                                // summary log line.
                                logErrors = true;
                            }
                        }
                        if (!connected) {
                            // try next port
                            initStage = 107;
                            socket = new DatagramSocket(usePort);
                            initStage = 108;
                            if (engine.verbosity >= 3) {
                                logEvent(3,"EVENT,udp nat bind to port "+PhoneCore.formatNum(usePort)+
                                        " (lst: "+PhoneCore.formatNum(startingPort)+" byf: "+PhoneCore.formatNum(possibleStartingPort)+")");
                            }
                            startingPort = usePort;
                            connected = true;
                            break;
                        }
                    } catch (Throwable th) {
                        if (engine.verbosity >= 3) {
                            // This port could not be bound; the loop moves on to the next even
                            // port.
                            engine.logError(3,"udp nat bind "+
                                    "("+PhoneCore.formatNum(usePort)+"/"+PhoneCore.formatNum(startingPort)+"/"+PhoneCore.formatNum(possibleStartingPort)+" "+PhoneCore.formatNum(initStage)+")",th);
                        }
                        logErrors = true;
                    }
                    if (stopRequested) { break; }
                }
                if (logErrors && connected) {
                    if (engine.verbosity >= 3) {
                        logEvent(3,"EVENT,udp nat bind succ to port "+PhoneCore.formatNum(startingPort)+" (byf: "+PhoneCore.formatNum(possibleStartingPort)+")");
                    }
                }
                // No port in range could be bound, so the method returns without probing.
                // atLeastOneOk is still true here, so natDone is not set.
                if (!connected) {
                    socket = null;
                    engine.natState = 3;
                    engine.probePort = -12;
                    return;
                }
                // The bound port is published as both the local port and the bound port.
                if (startingPort >0) {
                    engine.localPort = startingPort;
                    engine.boundPort = startingPort;
                }
                initStage = 3;
                try {
                    initStage = 4;
                    // use upnp if available to establish a mapping (pinhole in router)
                    if (PhoneCore.mediaenchMode>0 && engine.useMediaench()) {
                        initStage = 5;
                        long upnpStartTime = PhoneCore.now();
                        if (engine.mediaench==null) {
                            engine.mediaench = new Mediaench(engine, 0, true);
                        }
                        // stat_mediaenchfailcount counts consecutive Mediaench failures across
                        // runs. A count of 17 or more sets engine.mediaenchWaitMs to 0, which also
                        // skips the wait below.
                        int lastFailCount = engine.readStat("stat_mediaenchfailcount", 0);
                        if (lastFailCount >= 17) { engine.mediaenchWaitMs = 0; }
                        boolean logged = false;
                        if (engine.mediaenchWaitMs >0 && !skipMediaench) {
                            // The wait happens only while fewer than 4 failures are recorded.
                            if (lastFailCount < 4) {
                                // wait for mediaench to load and init
                                initStage = 6;
                                // Polls about every 100 ms, bounded both by the number of polls
                                // and by the elapsed time. For example, a 2500 ms wait gives 25
                                // polls, which stop early once Mediaench reaches state 2 or
                                // sleepMs returns false.
                                int checks = engine.mediaenchWaitMs / 100;
                                long startTime2 = upnpStartTime;
                                long timeout = engine.mediaenchWaitMs;
                                for (int upnpCheck = 0; upnpCheck < checks; upnpCheck++) {
                                    if ((PhoneCore.now() - startTime2) > timeout) { break; }
                                    if (engine.mediaench.state >= 2) {
                                        break;
                                    }
                                    if (!logged) {
                                        logged = true;
                                        if (engine.verbosity >= 4) {
                                            logEvent(4, "EVENT,waiting for mediaench to load and init");
                                        }
                                    }
                                    boolean keepGoing = PhoneCore.sleepMs(100);
                                    if (!keepGoing) { break; }
                                }
                            }
                        }
                        initStage = 7;
                        // A state of 5 or more counts as success and resets the counter to 0.
                        // Otherwise the counter is increased only while it is below 7, so this
                        // code never writes a value above 7.
                        if (engine.mediaench.state >= 5) {
                            if (engine.verbosity >= 4) {
                                logEvent(4, "EVENT,mediaench upnp ok " + PhoneCore.formatNum(engine.mediaench.state) + " " + PhoneCore.formatNum(Mediaench.upnpStatus));
                            }
                            if (lastFailCount > 0) { engine.writeStat("stat_mediaenchfailcount", 0); }
                        } else {
                            if (engine.verbosity >= 4) {
                                logEvent(4, "EVENT,mediaench upnp fail " + PhoneCore.formatNum(engine.mediaench.state) + " " + PhoneCore.formatNum(Mediaench.upnpStatus));
                            }
                            if (lastFailCount < 7) { engine.writeStat("stat_mediaenchfailcount", lastFailCount + 1); }
                        }
                    }
                } catch (Throwable th) {
                    // A failure in the Mediaench step is only logged, and probing continues on the
                    // already bound socket.
                    engine.logError(2,"upnp nat inin ("+PhoneCore.formatNum(initStage)+")",th);
                }
                initStage = 8;
                // The same request payload is reused for every send.
                byte[] data = PhoneCore.buildPacket("GG2");
                // 1600 bytes leaves room above the 1550-byte limit, so larger replies can be
                // detected and skipped below.
                byte[] incoming = new byte[1600];
                int maxAttempts = 5;
                int attemptCount = 0;
                long connectStartTime = PhoneCore.now();
                int goodAnswers = 0;
                String matchAddr = "";
                String fromServer = "";
                // Each receive waits at most 1200 ms. The five attempts are also capped at 10 s in
                // total.
                socket.setSoTimeout(1200);
                atLeastOneOk = false;

                // resolve the stun server once
                if (engine.stunServer.length() < 1) {
                    engine.stunServer = engine.resolveHost("mnt." + engine.mntIndex);
                    if (!engine.isValidIp(engine.stunServer)) { engine.stunServer = "203.0.113.2"; }
                }
                initStage = 9;
                // Each attempt sends requests and then takes at most one reply. A reply that
                // settles the mapping breaks out of the loop; otherwise the next attempt sends
                // again.
                for (attemptCount = 0; attemptCount < maxAttempts ; attemptCount++) {
                    initStage = 10;
                    if (stopRequested) { break; }
                    if (PhoneCore.primaryServer.length()>1) {
                        // configured stun servers
                        initStage = 11;
                        // When isNumericHost accepts the host, portFor and hostOnly split it, and
                        // the results are written back into the shared static fields, so later
                        // attempts use the split values.
                        if (engine.isNumericHost(PhoneCore.primaryServer)) {
                            PhoneCore.primaryPort = engine.portFor(PhoneCore.primaryServer, PhoneCore.primaryPort);
                            PhoneCore.primaryServer = engine.hostOnly(PhoneCore.primaryServer);
                        }
                        // InetAddress.getByName may block on DNS, and an unknown host throws,
                        // which ends the whole probe in the outer catch.
                        DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(PhoneCore.primaryServer), PhoneCore.primaryPort);
                        socket.send(packet);
                        initStage = 12;
                        if (PhoneCore.secondaryServer.length()>1) {
                            if (engine.isNumericHost(PhoneCore.secondaryServer)) {
                                PhoneCore.secondaryPort = engine.portFor(PhoneCore.secondaryServer, PhoneCore.secondaryPort);
                                PhoneCore.secondaryServer = engine.hostOnly(PhoneCore.secondaryServer);
                            }
                            packet = new DatagramPacket(data, data.length, InetAddress.getByName(PhoneCore.secondaryServer), PhoneCore.secondaryPort);
                            socket.send(packet);
                            initStage = 13;
                        }
                    } else {
                        // default stun servers
                        initStage = 14;
                        boolean sentAny = false;
                        String serverS1 = engine.resolveHost(engine.stunServer);
                        if (stopRequested) { break; }
                        initStage = 1401;
                        if (!engine.isValidIp(serverS1)) {
                            // fallback address
                            serverS1 = "203.0.113.2";
                        }
                        initStage = 1402;
                        // fromServer holds the address string of the last server whose answer was
                        // accepted. The first default server is not asked again once fromServer
                        // equals the stored stun server.
                        if (!fromServer.equals(engine.stunServer)) {
                            initStage = 1408;
                            sentAny = true;
                            InetAddress address = InetAddress.getByName(serverS1);
                            initStage = 1409;
                            if (address==null) { initStage = 1423; }
                            DatagramPacket packet = new DatagramPacket(data, data.length, address, PhoneCore.primaryPort);
                            socket.send(packet);
                        }

                        initStage = 1403;
                        String serverS2 = engine.resolveHost("stun2.example");
                        if (stopRequested) { break; }
                        initStage = 1404;
                        if (!engine.isValidIp(serverS2)) {
                            // fallback address
                            serverS2 = "203.0.113.1";
                        }
                        initStage = 1405;
                        // After an answer from the second fallback address, the second server is
                        // no longer asked. From the third attempt on (attemptCount 2), the first
                        // server's address is asked on the secondary port instead, unless the last
                        // answer came from the first fallback address.
                        if (!fromServer.equals("203.0.113.1")) {
                            sentAny = true;
                            initStage = 1406;
                            InetAddress address = InetAddress.getByName(serverS2);
                            initStage = 1410;
                            if (address==null) { initStage = 1421; }
                            DatagramPacket packet = new DatagramPacket(data, data.length, address, PhoneCore.secondaryPort);
                            socket.send(packet);
                        } else if (attemptCount > 1 && !fromServer.equals("203.0.113.2")) {
                            sentAny = true;
                            initStage = 1407;
                            InetAddress address = InetAddress.getByName(serverS1);
                            initStage = 1411;
                            if (address==null) { initStage = 1422; }
                            DatagramPacket packet = new DatagramPacket(data, data.length, address, PhoneCore.secondaryPort);
                            socket.send(packet);
                        }
                        initStage = 15;
                        // Nothing was left to ask, so probing ends.
                        if (sentAny == false) { break; }
                    }
                    // wait for an answer
                    if (stopRequested) { break; }
                    initStage = 16;
                    DatagramPacket inPacket = null;
                    try {
                        inPacket = new DatagramPacket(incoming, incoming.length);
                        // A timeout or a close from stopCheck() lands in the catch. The packet is
                        // then dropped, so nothing below treats it as received.
                        socket.receive(inPacket);
                    } catch (Throwable thr) {
                        // timeout or socket closed
                        inPacket = null;
                    }
                    // Also ends on the owner's stopFlag or once 10 s have passed since the first
                    // send. Both paths still reach natState 2.
                    if (stopRequested || engine.stopFlag) { break; }
                    if (PhoneCore.now() - connectStartTime > 10000) { break; }

                    if (inPacket!=null) {
                        initStage = 17;
                        // Any non-empty datagram counts as traffic received, even if parsing
                        // rejects it later.
                        if (inPacket.getLength()>0) {
                            engine.lastRecvMs = PhoneCore.now(); // something received
                            engine.noReplyCount = 0;
                        }
                        // Anything over 1550 bytes is skipped.
                        if (inPacket.getLength() > 1550) { continue; }
                        // An empty datagram uses up an attempt and retries, unless 5 s have
                        // already passed.
                        if (inPacket.getLength() < 1) {
                            if (PhoneCore.now() - connectStartTime > 5000) { break; }
                            PhoneCore.sleepMs(1);
                            continue;
                        } else {
                            atLeastOneOk = true;
                        }
                        // address of the answering server
                        initStage = 18;
                        InetAddress remoteAddress = inPacket.getAddress();
                        String addr = engine.addrString(remoteAddress);
                        int port = inPacket.getPort();
                        String reason = PhoneCore.bytesToString(inPacket.getData(), 0, inPacket.getLength());
                        initStage = 19;

                        // answer format: "... is <ip>:<port>;..."
                        int startAt = reason.indexOf(" is ");
                        if (startAt > 0) {
                            initStage = 20;
                            String from = reason.substring(startAt + 4);
                            String ip = from.substring(0, from.indexOf(':'));
                            String prt = from.substring(from.indexOf(':')+1, from.indexOf(';'));

                            // optional k1 field
                            initStage = 21;
                            // The text between ";k1= " and ";k2=" is decoded by decodeField and
                            // split at '-'. The values are stored only when the first number is
                            // inside the checked year bounds and the second is from 0 to 13.
                            // natExpireMs is then set randomRange(5,186) seconds ahead. Any parse
                            // error is ignored.
                            int startKey = from.indexOf(";k1= ") ;
                            if (startKey > 0) {
                                try {
                                    String tmp = from.substring(startKey + 5, from.indexOf(";k2="));
                                    tmp = engine.decodeField(tmp);
                                    int year = PhoneCore.parseIntOr(tmp.substring(0, tmp.indexOf('-')), 0);
                                    int week = PhoneCore.parseIntOr(tmp.substring(tmp.indexOf('-') + 1), 99);
                                    if (year > 2020 && year < 2070
                                            && week >=0 && week < 14) {
                                        engine.natYear = year;
                                        engine.natWeek = week;
                                        engine.natExpireMs = PhoneCore.now() + 1000 * engine.randomRange(5,186);
                                    }
                                } catch (Throwable th) {
                                }
                            }
                            initStage = 22;
                            String addr2 = engine.resolveName(ip,10,false);
                            int port2 = PhoneCore.parseIntOr(prt, 0);
                            initStage = 23;
                            // A reply is used only if its port is positive and its address is a
                            // valid IP that is neither private nor local; otherwise the loop goes
                            // on.
                            if (port2 > 0 && addr2.length() > 3 && engine.isValidIp(addr2)
                                    && !engine.isPrivate(addr2) && !engine.isLocal(addr2)) {

                                initStage = 24;
                                goodAnswers++;
                                // stunAddr and stunPort always hold the latest accepted reply.
                                engine.stunAddr = addr2;
                                engine.stunPort = port2;
                                engine.recordAddr(addr2);
                                if (engine.verbosity >= 6) {
                                    logEvent(6,"EVENT,stun answer received for local: " + engine.formatAddr(engine.localAddr(), startingPort) + " as extern: " + engine.formatAddr(addr2,port2) + " from server: " + engine.formatAddr(addr,port));
                                } else if (engine.verbosity >= 5) {
                                    logEvent(5,"EVENT,stun answer received for local: " + engine.formatAddr(engine.localAddr(), startingPort) + " as extern: " + engine.formatAddr(addr2,port2) + " from server port: " + PhoneCore.formatNum(port));
                                }

                                initStage = 25;
                                // Mapping checks run when natType is 2 or at least 4, or when
                                // natType is 1 or 3 and the public port equals the bound port.
                                // Every other case is handled by the else branch below.
                                if (PhoneCore.natType > 0 && (PhoneCore.natType == 2 || PhoneCore.natType >= 4 || (port2 == startingPort))) {
                                    initStage = 26;
                                    // The reply repeats the mapping already stored. Only
                                    // matchLevel is updated and the loop does not break, so this
                                    // server is recorded and probing goes on. For example, natType
                                    // 3 with an unchanged port gives level 2.
                                    if (port2 == engine.extPort && addr2.equalsIgnoreCase(engine.changedAddr)) {
                                        if (port2 == startingPort && fromServer.length()>0 && !fromServer.equals(addr) && matchAddr.equals(engine.formatAddr(addr2,port2))) {
                                            engine.matchLevel = 2;
                                        } else if (PhoneCore.natType == 2 && fromServer.length()>0 && !fromServer.equals(addr) && matchAddr.equals(engine.formatAddr(addr2,port2))) {
                                            engine.matchLevel = 2;
                                        } else if (PhoneCore.natType == 3 && port2 == startingPort) {
                                            engine.matchLevel = 2;
                                        } else if (PhoneCore.natType >= 4) {
                                            engine.matchLevel = 1;
                                        }
                                        if (engine.verbosity >= 3) {
                                            logEvent(3,"EVENT,stun addr is same as already changed addr: " + engine.formatAddr(engine.changedAddr,engine.extPort) + " match: " + PhoneCore.formatNum(engine.matchLevel));
                                        }
                                    } else {
                                        // The mapping is adopted when natType is at least 3, or
                                        // when a second, different server reports the same
                                        // address:port as the first. Example with natType 2:
                                        // server A reports M and is recorded below; then server B
                                        // also reports M, so M is adopted and the loop ends.
                                        if (PhoneCore.natType >= 3 || (fromServer.length() > 0 && (!fromServer.equals(addr) && matchAddr.equals(engine.formatAddr(addr2,port2))))) {
                                            initStage = 27;
                                            // changedAddr and extPort are filled only while still
                                            // empty or short, so a mapping stored earlier is kept.
                                            if (engine.changedAddr.length() < 3) {
                                                engine.firstChangedAddr = addr2;
                                                engine.changedAddr = addr2;
                                            }
                                            // extPort is taken only for natType 2 or at least 4,
                                            // or when the bound port is cfgPortA.
                                            if (engine.extPort < 3 && (PhoneCore.natType == 2 || PhoneCore.natType >= 4 || startingPort == engine.cfgPortA)) {
                                                engine.changedPort = port2;
                                                engine.extPort = port2;
                                            }
                                            // Level 1 means the address agrees. Level 2
                                            // additionally needs confirmation by a second server
                                            // and a port equal to the bound port or to extPort.
                                            if (addr2.equalsIgnoreCase(engine.changedAddr)) {
                                                engine.matchLevel = 1;
                                                if ((port2==startingPort || engine.extPort==port2) && fromServer.length() > 0 && !fromServer.equals(addr) && matchAddr.equals(engine.formatAddr(addr2,port2))) {
                                                    engine.matchLevel = 2;
                                                }
                                            }
                                            // Saved as rule 7 of the port choice for the next
                                            // check, except in fixed port mode.
                                            if (!engine.fixedPort) { engine.prevLocalPort = startingPort; }
                                            initStage = 28;
                                            engine.recordAddr(addr2);
                                            engine.recordAddr(engine.formatAddr(addr2,port2));
                                            if (engine.verbosity >= 3) {
                                                logEvent(3,"EVENT,udp nat detected public: " + engine.formatAddr(addr2,port2) + " match: " + PhoneCore.formatNum(engine.matchLevel) + " private: " + engine.formatAddr(engine.localAddr(), startingPort) + " public: " + engine.formatAddr(engine.changedAddr,engine.extPort));
                                            }
                                            break;
                                        } else if (PhoneCore.natType >= 4) {
                                            initStage = 29;
                                            if (engine.changedAddr.length() < 4) {
                                                engine.firstChangedAddr = addr2;
                                                engine.changedAddr = addr2;
                                                engine.recordAddr(addr2);
                                            }
                                            if (PhoneCore.natType >= 5 && engine.extPort < 4) {
                                                engine.changedPort = port2;
                                                engine.extPort = port2;
                                            }
                                            if (addr2.equalsIgnoreCase(engine.changedAddr)) {
                                                engine.matchLevel = 1;
                                            }
                                        } else if (matchAddr.length() > 0 && !matchAddr.equals(engine.formatAddr(addr2,port2))) {
                                            // public address differs from the previous answer
                                            initStage = 30;
                                            if (engine.verbosity >= 3) {
                                                logEvent(3,"EVENT,udp nat not stable. local: " + engine.formatAddr(engine.localAddr(), startingPort) + " public: " + engine.formatAddr(addr2,port2) + " oldchanged: " + engine.formatAddr(engine.changedAddr,engine.extPort));
                                            }
                                            // The mapping changed between servers, so matchLevel
                                            // drops to 0, resetFlag is cleared if it is 1, and
                                            // probing stops.
                                            engine.matchLevel = 0;
                                            if (PhoneCore.resetFlag==1) { PhoneCore.resetFlag = 0; }
                                            break;
                                        }
                                    }
                                } else {
                                    // Reached when natType is 0 or below, or when natType is 1 or
                                    // 3 and the port changed. A changed port sets matchLevel 0 and
                                    // stops; an unchanged port stops without touching the stored
                                    // mapping.
                                    if (port2 != startingPort) {
                                        if (engine.verbosity >= 3) {
                                            logEvent(3,"EVENT,udp nat not simmetric. local: " + engine.formatAddr(engine.localAddr(), startingPort) + " public: " + engine.formatAddr(addr2,port2) + " oldchanged: " + engine.formatAddr(engine.changedAddr,engine.extPort));
                                        }
                                        engine.matchLevel = 0;
                                        if (PhoneCore.resetFlag==1) { PhoneCore.resetFlag = 0; }
                                        break;
                                    }
                                    if (engine.verbosity >= 3) {
                                        logEvent(3,"EVENT,udp nat skip stun detect");
                                    }
                                    break;
                                }

                                // remember the answering server and the public address it reported
                                initStage = 31;
                                // These two values drive the second-server confirmation checks
                                // above on the next accepted reply.
                                fromServer = addr;
                                matchAddr = engine.formatAddr(addr2,port2);
                                if (engine.verbosity >= 3) { 
                                    logEvent(3,"EVENT,udp nat from first server " + matchAddr);
                                }
                            }
                        }
                    }
                }
                // Normal end of probing, including breaks out of the loop.
                engine.natState = 2;
                engine.probePort = -12;
            } catch (Throwable err) {
                if (engine!=null) { engine.logError(2,"udp nat in ("+PhoneCore.formatNum(initStage)+") ",err); }
                // Unless a stop was requested, an error message containing "cess deni" after its
                // first character sets bindDenied on the owner.
                if (!stopRequested && engine!=null && err!=null && err.getMessage()!=null) {
                    if (err.getMessage().indexOf("cess deni")>0) {
                        engine.bindDenied = true;
                    }
                }
            }
            // Not reached after the early return for a failed bind, but the socket is null on that
            // path.
            if (socket!=null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable err) {
            if (engine!=null) { engine.logError(2,"udp nat ex ",err); }
        }
        // Probing began but no non-empty reply came, so the check is marked done and the probe
        // port is reset.
        if (!atLeastOneOk && engine!=null) {
            try {
                engine.natDone = true;
                engine.probePort = -12;
            } catch (Throwable th) {
            }
        } 
    } // detectNat

}
