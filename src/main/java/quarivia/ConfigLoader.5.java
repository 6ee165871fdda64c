package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

/**
 * Applies stored parameters from config to the CallHelper settings and the PhoneWindow. Both
 * fields must be set before applyStoredSettings runs, because they are dereferenced outside any
 * try near the end.
 */
public class ConfigLoader
{
    PhoneWindow phone = null;
    CallHelper config = null;

    /**
     * Order is codecs, then echo cancellation, denoise and agc (each reads the one before), then
     * codec limits and gating, then LoadSettings, then the look and feel and colors. Each group
     * has its own try, and only the codec-gating group logs its failure. Any Throwable ends the
     * rest of its group but not the later groups.
     */
    private void applyStoredSettings()
    {
        try
        {
            // Each parameter defaults to the current static value, so an absent key keeps it.
            // Empty values are not pushed to the phone.
            CallHelper.codecList = this.config.getParam("codec", CallHelper.codecList);
            if (CallHelper.codecList.length() > 0)
            {
                phone.SetCodec(CallHelper.codecList);
            }
            CallHelper.prefCodec = this.config.getParam("prefcodec", CallHelper.prefCodec);
            if (CallHelper.prefCodec.length() > 0)
            {
                phone.SetPrefCodec(CallHelper.prefCodec);
            }
            CallHelper.videoCodec = this.config.getParam("vcodec", CallHelper.videoCodec);
            // Read after "vcodec" with its result as the default, so "video_codec" wins when both
            // are set.
            CallHelper.videoCodec = this.config.getParam("video_codec", CallHelper.videoCodec);
            if (CallHelper.videoCodec.length() > 0)
            {
                phone.SetVCodec(CallHelper.videoCodec);
            }
            CallHelper.prefVideoCodec = this.config.getParam("prefvcodec", CallHelper.prefVideoCodec);
            // Same rule: "video_prefcodec" overrides "prefvcodec" when both are set.
            CallHelper.prefVideoCodec = this.config.getParam("video_prefcodec", CallHelper.prefVideoCodec);
            if (CallHelper.prefVideoCodec.length() > 0)
            {
                phone.SetPrefVCodec(CallHelper.prefVideoCodec);
            }

            // A mediaMode of 0 is replaced by 2. This sits in the first try, so an exception in
            // the codec steps skips it.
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
            // A default of -1 means an absent or negative "plc_orig" leaves plcEnabled unchanged.
            // Zero disables PLC and any positive value enables it.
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
            // Snapshot taken after "plc_orig" is applied, so it holds the previous plcEnabled when
            // the parameter is absent.
            config.plcOriginal = config.plcEnabled;
            config.denoiseSetting = config.getIntParam("denoise_orig", config.denoiseSetting);
            config.agcSetting = config.getIntParam("agc_orig", config.agcSetting);
            config.aecCalculated = config.getIntParam("doaeccalculated", config.aecCalculated);
            config.aecType = config.getRawParam("aec_orig");
            // "aectype" overrides "aec_orig" when present. Otherwise the raw "aec_orig" value is
            // kept.
            config.aecType = config.getParam("aectype", config.aecType);
            config.hardwareMedia = config.getIntParam("hardwaremedia", config.hardwareMedia);
            if (config.aecType.length() > 0)
            {
                // parse the comma separated aec type list
                String aecs = "," + config.aecType + ",";
                // Logs the aec value from before this pass recomputes it.
                phone.PutToDebugLog(5, "EVENT, selected aec is (" + CallHelper.intToString(config.aec) + ") " + aecs);
                boolean rauto = false;
                boolean rnone = false;
                boolean rsoft = false;
                boolean rhard = false;
                boolean rfast = false;
                boolean rvolume = false;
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
                // A list with no recognized token falls back to auto.
                if (!rauto && !rnone && !rsoft && !rhard && !rfast && !rvolume)
                {
                    // default
                    rauto = true;
                }
                // Auto overrides every other token, so "auto,software" behaves as plain auto.
                if (rauto)
                {
                    rnone = false;
                    rsoft = false;
                    rhard = false;
                    rfast = false;
                    rvolume = false;
                }
                // Auto already cleared the others above, so this only drops "none" when a concrete
                // mode is also listed. "none,fast" ends up as fast alone.
                if (rnone && (rauto || rsoft || rhard || rfast || rvolume))
                {
                    rnone = false;
                }

                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");

                // Reset before selection. A list naming only hardware, fast or volume leaves
                // aecOrig at 0, so aec ends up 0 below.
                config.aec = 0;
                config.aecOrig = 0;

                // Priority is none, then software, then auto. aecOrig becomes 0, 2 or 1
                // respectively.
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

                // Fast wins over hardware, so only one of aecFast and aecNative is raised to 2. If
                // neither is listed, their current values are kept. Volume is decided
                // independently.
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

                // Only auto mode (aecOrig 1) reaches the heuristic. The order of checks sets
                // priority: a calculated result that agrees with the echo-level sign, then a
                // strong echo level (±18), then the calculated result alone, then a mild echo
                // level (±9), then the performance score. For example, echoLevel 20 with
                // aecCalculated 2 gives aec 0 at the ±18 step, while echoLevel 10 with
                // aecCalculated 2 gives aec 1.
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

                // Only in auto mode are aecFast and aecNative values of 1 resolved to 0 or 2 by
                // performance score. With aec 1, fast needs a score of at least 1000; with aec 0,
                // it needs more than 750. For example, aec 1 and score 900 gives aecFast 0, and
                // aec 0 and score 900 gives 2.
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

            // Runs only when "denoise_orig" is present as a non-empty string, whatever its numeric
            // value. Settings are 0 for off, 2 giving denoise 1, 3 or more giving denoise 2, and 1
            // for score-based auto. It reads config.aec, so it must stay after the echo
            // cancellation decision.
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
                    // The secondary denoise level is not raised when hardwareMedia is 1. In auto
                    // mode it is left unchanged.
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
                    // When aec is off and agcSetting is 1 or less, auto needs a score above 1350
                    // for level 1 and above 1600 for level 2. Otherwise the thresholds are 1250
                    // and 1450.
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
            // Runs only when "agc_orig" is non-empty. It uses the same 0/1/2/3 scale as denoise
            // and reads both aec and denoise, so it must stay after them.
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
                    // With aec on, auto gives agc 2 above a score of 1550 and 1 above 1100. With
                    // aec off, level 1 needs more than 1300.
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

            phone.PutToDebugLog(5, "EVENT, autovalues aec: " + CallHelper.intToString(config.aec) + ", aecfast: " + CallHelper.intToString(config.aecFast) + ", aecvol: " + CallHelper.intToString(config.aecVolume) + ", aecnative: " + CallHelper.intToString(config.aecNative) + ", aecorig: " + CallHelper.intToString(config.aecOrig) + ", agc: " + CallHelper.intToString(config.agc) + ", denoise: " + CallHelper.intToString(config.denoise) + ", plc: " + CallHelper.boolToString(config.plcEnabled));

        }
        catch (Throwable t2)
        {
        }

        try
        {
            // && binds tighter than ||, so this reads codecLimit > 0 or (codecLimit < 0 and
            // codecLimitDefault). A codecLimit of 0 never applies the caps.
            if (config.codecLimit > 0 || config.codecLimit < 0 && CallHelper.codecLimitDefault)
            {
                if (config.codecFfmpeg > 1 || config.codecPcmu > 1 || config.codecPcma > 1 || config.codecG729 > 1 || config.codecG729Alt > 1 || config.codecG729Norm > 1 || config.codecG7221 > 1)
                {
                    if (config.isCodecLimitNeeded() && config.codecLimitCount > 0)
                    {
                        // The caps only lower values of 2 or more down to 1. Zero and 1 stay
                        // unchanged.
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
            // Overrides everything computed above for aec, denoise and agc. aecFast, aecNative and
            // aecVolume keep their values.
            if (!config.isAudioProcessingAllowed())
            {
                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
                config.aec = 0;
                config.denoise = 0;
                config.audioProcessing = 0;
                config.agc = 0;
            }

            // Build and package level gating applies only when the server address does not contain
            // ownDomain as a substring.
            if (phone.serverdomainandport.indexOf(config.ownDomain) < 0)
            {
                if (CallHelper.buildLevel < 30)
                {
                    config.codecG729 = 0;
                }
                if (CallHelper.buildLevel < 40)
                {
                    config.codecBcg729 = 0;
                }
                if (CallHelper.buildLevel < 40)
                {
                    config.codecBcg729b = 0;
                }
                if (CallHelper.buildLevel <= 20)
                {
                    config.codecG729Alt = 0;
                }
                if (CallHelper.buildLevel < 40 && CallHelper.packageLevel < 2)
                {
                    config.codecWebrtc = 0;
                }
                if (CallHelper.buildLevel < 40 && CallHelper.packageLevel < 2)
                {
                    config.codecLarynx = 0;
                }
                if (CallHelper.buildLevel < 40 && CallHelper.packageLevel < 2)
                {
                    config.codecSpeex = 0;
                }
                if (CallHelper.buildLevel <= 20 && CallHelper.packageLevel < 2)
                {
                    config.codecG729Norm = 0;
                }
                // Placement matters. Codecs cleared above are already 0 when this runs, and those
                // cleared below are zeroed after it.
                config.adjustCodecSettings();
                if (CallHelper.buildLevel <= 20)
                {
                    config.codecG7221 = 0;
                }
                if (CallHelper.buildLevel < 40)
                {
                    config.codecEasyGsm = false;
                }
                if (CallHelper.buildLevel < 40)
                {
                    config.codecFfmpeg = 0;
                }

                // Builds below 40 already cleared ffmpeg above, so this check only matters for
                // buildLevel 40 to 49. isFfmpegAllowed is consulted only outside platformType 3,
                // runtimeType 4 and the two named products.
                if (CallHelper.buildLevel < 50 && config.codecFfmpeg > 0)
                {
                    if (CallHelper.platformType != 3 && CallHelper.runtimeType != 4)
                    {
                        if (!CallHelper.productName.equalsIgnoreCase("mizudroid") && !CallHelper.productName.equalsIgnoreCase("mizuphone"))
                        {
                            if (!config.isFfmpegAllowed())
                            {
                                config.codecFfmpeg = 0;
                            }
                        }
                    }
                }
                if (CallHelper.buildLevel <= 20)
                {
                    config.codecG726 = 0;
                }

                if (CallHelper.featureLevel < 1)
                {
                    config.featureEnabled = false;
                }
            }

            // Copied after the build gating, so the active values match the gated ones and replace
            // the caps applied to active fields above. The library-load checks below change only
            // the base fields.
            config.codecG729AltActive = config.codecG729Alt;
            config.codecBcg729Active = config.codecBcg729;
            config.codecBcg729bActive = config.codecBcg729b;
            config.codecG729NormActive = config.codecG729Norm;
            config.codecWebrtcActive = config.codecWebrtc;
            config.codecLarynxActive = config.codecLarynx;
            config.codecSpeexActive = config.codecSpeex;

            // A codec whose library failed to load is switched off after the build gating, so it
            // cannot survive through a build level.
            if (config.g729Library == CallHelper.loadFailed)
            {
                phone.PutToDebugLog(3, "WARNING,disabling codec g729 because cannot load");
                config.codecG729 = 0;
            }
            if (config.g7221Library == CallHelper.loadFailed)
            {
                config.codecG7221 = 0;
            }
            if (config.silkOpusLibrary == CallHelper.loadFailed)
            {
                config.codecSilk = 0;
                config.codecOpus = 0;
            }

            // Fallback after all gating and load failures: if no codec is left at level 2, PCMA is
            // forced to 2 and PCMU to at least 1. codecG726 and codecEasyGsm are not part of this
            // check.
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
            // The only block that logs its failure. The others swallow it silently.
            config.logException(3, "init 0002", t3);
        }

        // Runs after all derived audio and codec values are set and before the GUI check, so it
        // also happens without a GUI.
        if (config.loadSettingsAtStart)
        {
            phone.LoadSettings();
        }

        // Everything below only styles the window.
        if (!CallHelper.guiEnabled)
        {
            return;
        }

        // Set look and feel
        try
        {
            // Unknown names are ignored. "platform" and "system" mean the same thing. A look and
            // feel that cannot be loaded leaves the current one in place, since the Throwable is
            // swallowed. UIManager.setLookAndFeel does not restyle components that already exist.
            String slaf = config.getParam("lookandfeel", "").trim();
            if (slaf.length() > 0)
            {
                if (slaf.equalsIgnoreCase("motif"))
                {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                }
                else if (slaf.equalsIgnoreCase("nimbus"))
                {
                    // Nimbus is looked up by its installed name. If it is not installed, nothing
                    // changes.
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
            // Every color key has its own try, so one unparseable value does not stop the others.
            // parseColor receives the component's current color as its fallback.
            try
            {
                String bgcolor = config.getParam("color_background", "");
                // The raw string is kept on the phone even when empty. The dial and
                // other-background keys are not stored this way.
                phone.color_background = bgcolor;
                // A "black" background, in any case, switches the default text color and label5 to
                // white.
                if (bgcolor != null && bgcolor.toLowerCase(CallHelper.locale).equalsIgnoreCase("black"))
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
                    phone.field_username.setForeground(this.config.parseColor(cv, phone.field_username.getBackground()));
                    phone.field_server.setForeground(this.config.parseColor(cv, phone.field_server.getBackground()));
                    phone.field_password.setForeground(this.config.parseColor(cv, phone.field_password.getBackground()));
                    phone.field_callto.setForeground(this.config.parseColor(cv, phone.field_callto.getBackground()));
                }
            }
            catch (Throwable t_1)
            {
            }

            try
            {
                // The key is read with the spelling "buton". Stored configurations use that name,
                // so it must not be respelled.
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
                // The button is relabeled only when CallHelper reports a settings button.
                if (CallHelper.hasSettingsButton())
                {
                    phone.jButton23.setText("Settings");
                    phone.jButton23.setToolTipText("Select audio and video device");
                }
                String dstatus = config.getParam("color_status", "");
                Color defc = Color.yellow;
                Color statuscol = this.config.parseColor(dstatus, defc);
                // Compared by reference. Only the exact defc object returned by parseColor counts
                // as "no custom color"; a separate Color object equal to yellow would still count
                // as custom.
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
}
