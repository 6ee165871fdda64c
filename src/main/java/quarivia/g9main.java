/*
 * Wraps a G.729 codec that runs either in Java through G729JavaCodec or through native methods
 * from the g9_jni library, with the shared g729Mode recording the choice: 0 Java, 1 native, -1
 * none. The constructor resolves the mode from the G729TYPE property and the preferNative flag and
 * may build the Java codec early. init must then be called with the direction before encode or
 * decode, which reject calls made in the wrong direction. init tries Java, then native, then Java
 * again, and stores the outcome in shared settings. encode, decode and selfTest log failures and
 * return 0 instead of throwing.
 */
package quarivia;

import g9pack.G729JavaCodec;

public class g9main
{
    /**
     * Shared settings, logging and the g729Mode choice; init writes its outcome back here.
     */
    PhoneCore common = null;

    G729JavaCodec javaCodec = null;

    // native codec setup: 1 for encoder, 0 for decoder
    private native int _$59708(int encoder);

    // native decode
    private native int _$59709(byte[] g729, int g729length, byte[] pcm);

    // native encode
    private native int _$59710(byte[] pcm, int pcmlength, byte[] g729);

    // native self test
    private native int _$59711(byte[] temp);

    /**
     * Direction chosen by init: encode requires true, decode requires false.
     */
    boolean encoder = true;

    /**
     * Set only by init; while false, encode and decode log and return 0.
     */
    boolean initialized = false;

    public g9main(PhoneCore helper)
    {
        try
        {
            common = helper;
            // A mode below -1 means not yet resolved, so G729TYPE is read with -1 as default and
            // anything lower clamped to -1.
            if (common.g729Mode < -1)
            {
                common.g729Mode = common.intProperty("G729TYPE", -1);
                if (common.g729Mode < -1)
                    common.g729Mode = -1;
            }
            // An unresolved mode of -1 becomes native (1) when preferNative is set, otherwise Java
            // (0).
            if (common.g729Mode < 0)
            {
                if (common.preferNative)
                    common.g729Mode = 1;
                else
                    common.g729Mode = 0;
            }
            if (common.g729Mode == 0)
            {
                try
                {
                    javaCodec = new G729JavaCodec(common);
                }
                catch (Throwable err)
                {
                    // If the Java codec cannot be built, the mode switches to native so init goes
                    // straight to the native path.
                    common.g729Mode = 1;
                    javaCodec = null;
                    common.logError(3,"g729ctorinner", err);
                }
            }
        }
        catch (Throwable ex)
        {
            common.logException(3,"g729ctor", ex);
        }
    }

    public synchronized boolean init(boolean enc)
    {
        try
        {
            // Cleared first so a failed re-init leaves encode and decode refusing work.
            initialized = false;
            encoder = enc;
            // Records that Java was attempted, so the last-resort Java attempt below is skipped
            // and not repeated.
            boolean javatry = false;
            if (javaCodec != null)
            {
                try
                {
                    javatry = true;
                    initialized = javaCodec.initialize(encoder);
                    if (initialized)
                        common.g729Mode = 0;
                }
                catch (Throwable err2)
                {
                    initialized = false;
                    common.logException(3,"g729initinnerA", err2);
                }
            }
            if (initialized == false)
            {
                try
                {
                    // Reached when Java was absent or failed; a positive native setup result
                    // commits to native mode and drops the Java codec, which routes encode and
                    // decode to the native methods.
                    System.loadLibrary("g9_jni");
                    int ret_stat = 0;
                    if (encoder)
                        ret_stat = _$59708(1);
                    else
                        ret_stat = _$59708(0);
                    if (ret_stat > 0)
                    {
                        initialized = true;
                        common.g729Mode = 1;
                        javaCodec = null;
                    }
                }
                catch (Throwable err3)
                {
                    initialized = false;
                    common.g729Mode = 0;
                    common.logError(3,"g729initinnerB", err3);
                }
            }
            // Runs only when Java was never tried, e.g. the constructor chose native so javaCodec
            // was null; a new instance is built here.
            if (initialized == false && javatry == false)
            {  // native failed, install java codec
                try
                {
                    if (javaCodec == null)
                        javaCodec = new G729JavaCodec(common);
                    initialized = javaCodec.initialize(encoder);
                    if (initialized)
                        common.g729Mode = 0;
                }
                catch (Throwable err4)
                {
                    initialized = false;
                    // Both codecs failed, so no mode is selected.
                    common.g729Mode = -1;
                    common.logException(3,"g729initinnerC", err4);
                }
            }
            if (initialized == false)
            {
                if (common.logLevel >= 2)
                    common.log(2,"ERROR,g729 init failed " +common.modeName(common.g729Mode));
            }
            else
            {
                if (common.logLevel >= 5)
                    common.log(3,"EVENT,g729 init ok " +common.modeName(common.g729Mode));
                // On success canLoad becomes 99 and both it and the resolved mode are stored as
                // settings.
                common.canLoad = 99;
                common.setInt("canloadg729", common.canLoad);
                common.setInt("G729TYPE", common.g729Mode);
            }
        }
        catch (Throwable err)
        {
            common.g729Mode = -1;
            common.logException(3,"g729init", err);
        }
        // On failure the counters are cleared, canLoad is stored unless already 99 and then reset
        // to its default, and a stored non-negative G729TYPE is overwritten with -1 so the setting
        // no longer names a mode.
        if (initialized == false)
        {
            try
            {
                common.accCounter = 0;
                common.g7Counter = 0;
                if (common.canLoad != 99)
                    common.setInt("canloadg729", common.canLoad);
                common.canLoad = common.defaultCanLoad;
                if (common.g729Mode >= 0)
                    common.setInt("G729TYPE", -1);
                common.g729Mode = -1;
            }
            catch (Throwable er1)
            {
                common.logException(3,"g729initinnerD", er1);
            }
        }
        return initialized;
    }

    public int encode(byte[] pcm, int pcmlength, byte[] g729)
    {
        try
        {
            if (!initialized)
            {
                common.log(3,"ERROR,g729 using unitialized codec  on encode"); // == 0 return
                return 0;
            }
            if (!encoder)
            {
                common.log(3,"ERROR,g729 using encoder on decoder codec"); // == 0 return
                return 0;
            }
            // Accepts 160 to 9000 PCM bytes (80*2 to 200*45); e.g. 159 or 9001 returns 0.
            if (pcmlength < 80 * 2 || pcmlength > 200 * 45)
            {
                common.log(3,"ERROR,invalid pcm to g729 packet length " +common.toText(pcmlength)); // == 0 return
                return 0;
            }
            // javaCodec is non-null only while Java mode is active, since a successful native init
            // sets it to null.
            if (javaCodec != null)
                return javaCodec.encode(pcm, pcmlength, g729);
            else
                return _$59710(pcm, pcmlength, g729);
        }
        catch (Throwable ex)
        {
            common.logException(3,"g729encode", ex);
            return 0;
        }
    }

    public int decode(byte[] g729, int g729length, byte[] pcm)
    {
        try
        {
            if (!initialized)
            {
                common.log(3,"ERROR,g729 using unitialized codec on decode"); // == 0 return
                return 0;
            }
            if (encoder)
            {
                common.log(3,"ERROR,g729 using decoder on encoder codec"); // == 0 return
                return 0;
            }
            // Accepts 10 to 3000 G.729 bytes (150*20); anything outside returns 0.
            if (g729length < 10 || g729length > 150 * 20)
            {
                common.log(3,"ERROR,invalid g729 to pcm packet length " +common.toText(g729length)); // == 0 return
                return 0;
            }
            // Same routing as encode: Java when javaCodec exists, otherwise the native decoder.
            if (javaCodec != null)
                return javaCodec.decode(g729, g729length, pcm);
            else
                return _$59709(g729, g729length, pcm);
        }
        catch (Throwable ex)
        {
            common.logException(3,"g729decode", ex);
            return 0;
        }
    }

    /**
     * Calls the native methods directly and logs a numbered error for each place the expected
     * value 5 is missing, first in the self-test count and first four bytes, then after a native
     * decode of 20 bytes from a second buffer into the first; the decode count is returned.
     */
    public int selfTest()
    {
        try
        {
            byte[] testb = new byte[1024];
            byte[] testc = new byte[1024];
            int count = _$59711(testb);
            if (count != 5)
                common.log(3,"EVENT,g729 test err 0");
            if (testb[0] != 5)
                common.log(3,"EVENT,g729 test err 1");
            if (testb[1] != 5)
                common.log(3,"EVENT,g729 test err 2");
            if (testb[2] != 5)
                common.log(3,"EVENT,g729 test err 3");
            if (testb[3] != 5)
                common.log(3,"EVENT,g729 test err 4");
            common.log(3,"EVENT,g729 test1 finished");
            count = _$59709(testc, 20, testb);
            if (count != 5)
                common.log(3,"EVENT,g729 test err 0");
            if (testb[0] != 5)
                common.log(3,"EVENT,g729 test err 1");
            if (testb[1] != 5)
                common.log(3,"EVENT,g729 test err 2");
            if (testb[count - 2] != 5)
                common.log(3,"EVENT,g729 test err 3");
            if (testb[count - 1] != 5)
                common.log(3,"EVENT,g729 test err 4");
            common.log(3,"EVENT,g729 test2 finished");
            return count;
        }
        catch (Throwable err)
        {
            common.logException(3,"ggtestext", err);
            return 0;
        }
    }
}
