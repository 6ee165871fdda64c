/*
 * Builds dual-tone keypad signals: each instance pairs a key label with one low-group row
 * frequency and one high-group column frequency from the standard DTMF grid. mixSample adds
 * half-amplitude sines of both frequencies. sampleAt and nextSample scale that sum to a signed
 * integer range, and generateTone fills a PCM buffer with silence, then tone, then silence.
 * nextSample keeps its position in the sampleIndex field, so repeated calls on one instance
 * continue one waveform; sampleAt and generateTone take the index as input and keep no state.
 */
package quarivia;

public class DtmfTone
{
    /**
     * Row frequencies in Hz; index 0 to 3 selects the keypad row, and both the key constants and
     * the button constructor address them by row number.
     */
    private static final double[] lowFrequencies =
    {
        697.0,
        770.0,
        852.0,
        941.0
    };

    /**
     * Column frequencies in Hz; index 3 is the column used only by keys A to D.
     */
    private static final double[] highFrequencies =
    {
        1209.0,
        1336.0,
        1477.0,
        1633.0
    };

    /**
     * Ready-made tones built with the three-argument constructor, so they carry no logger; for
     * example keyFive is row 1 and column 1, 770 Hz plus 1336 Hz.
     */
    public static final DtmfTone keyZero = new DtmfTone("0", lowFrequencies[3], highFrequencies[1]);
    public static final DtmfTone keyOne = new DtmfTone("1", lowFrequencies[0], highFrequencies[0]);
    public static final DtmfTone keyTwo = new DtmfTone("2", lowFrequencies[0], highFrequencies[1]);
    public static final DtmfTone keyThree = new DtmfTone("3", lowFrequencies[0], highFrequencies[2]);
    public static final DtmfTone keyFour = new DtmfTone("4", lowFrequencies[1], highFrequencies[0]);
    public static final DtmfTone keyFive = new DtmfTone("5", lowFrequencies[1], highFrequencies[1]);
    public static final DtmfTone keySix = new DtmfTone("6", lowFrequencies[1], highFrequencies[2]);
    public static final DtmfTone keySeven = new DtmfTone("7", lowFrequencies[2], highFrequencies[0]);
    public static final DtmfTone keyEight = new DtmfTone("8", lowFrequencies[2], highFrequencies[1]);
    public static final DtmfTone keyNine = new DtmfTone("9", lowFrequencies[2], highFrequencies[2]);
    public static final DtmfTone keyStar = new DtmfTone("*", lowFrequencies[3], highFrequencies[0]);
    public static final DtmfTone keyPound = new DtmfTone("#", lowFrequencies[3], highFrequencies[2]);
    public static final DtmfTone keyA = new DtmfTone("A", lowFrequencies[0], highFrequencies[3]);
    public static final DtmfTone keyB = new DtmfTone("B", lowFrequencies[1], highFrequencies[3]);
    public static final DtmfTone keyC = new DtmfTone("C", lowFrequencies[2], highFrequencies[3]);
    public static final DtmfTone keyD = new DtmfTone("D", lowFrequencies[3], highFrequencies[3]);

    /**
     * These act as milliseconds: sample counts are samples per millisecond times these values, so
     * at 8000 Hz a tone is 8 × 150 = 1200 samples and each silence 8 × 45 = 360.
     */
    private static final int toneSamplesPerSec = 150;
    private static final int silenceSamplesPerSec = 45;

    private String key;
    private double lowHz;
    private double highHz;
    PhoneCore logger = null;

    /**
     * Position of the last sample returned by nextSample; -1 means no sample has been produced
     * yet.
     */
    int sampleIndex = -1;
    int lastIndex = -1;

/// <summary>Initializes a new instance of the DtmfTone class for the specified button.</summary>
    public DtmfTone(PhoneCore phoneCore, String button)
    {
        logger = phoneCore;
        // Button text is matched exactly and case-sensitively, so button must be non-null, and a
        // lowercase "a" takes the fallback branch.
        if (button.equals("0"))
        {
          setTone(button, lowFrequencies[3], highFrequencies[1]);
        }
        else
        if (button.equals("1"))
        {
          setTone(button, lowFrequencies[0], highFrequencies[0]);
        }
        else
        if (button.equals("2"))
        {
          setTone(button, lowFrequencies[0], highFrequencies[1]);
        }
        else
        if (button.equals("3"))
        {
          setTone(button, lowFrequencies[0], highFrequencies[2]);
        }
        else
        if (button.equals("4"))
        {
          setTone(button, lowFrequencies[1], highFrequencies[0]);
        }
        else
        if (button.equals("5"))
        {
          setTone(button, lowFrequencies[1], highFrequencies[1]);
        }
        else
        if (button.equals("6"))
        {
          setTone(button, lowFrequencies[1], highFrequencies[2]);
        }
        else
        if (button.equals("7"))
        {
          setTone(button, lowFrequencies[2], highFrequencies[0]);
        }
        else
        if (button.equals("8"))
        {
          setTone(button, lowFrequencies[2], highFrequencies[1]);
        }
        else
        if (button.equals("9"))
        {
          setTone(button, lowFrequencies[2], highFrequencies[2]);
        }
        else
        if (button.equals("*"))
        {
          setTone(button, lowFrequencies[3], highFrequencies[0]);
        }
        else
        if (button.equals("#"))
        {
          setTone(button, lowFrequencies[3], highFrequencies[2]);
        }
        else
        if (button.equals("A"))
        {
          setTone(button, lowFrequencies[0], highFrequencies[3]);
        }
        else
        if (button.equals("B"))
        {
          setTone(button, lowFrequencies[1], highFrequencies[3]);
        }
        else
        if (button.equals("C"))
        {
          setTone(button, lowFrequencies[2], highFrequencies[3]);
        }
        else
        if (button.equals("D"))
        {
            setTone(button, lowFrequencies[3], highFrequencies[3]);
        }
        else
        {
            // Unknown buttons keep their text as key but get the row 3, column 2 pair, the same
            // frequencies as "#"; phoneCore is used only here, to log the warning at level 3.
            setTone(button, lowFrequencies[3], highFrequencies[2]);
            logger.log(3, "WARNING,invalid dtmf: " + button);
        }
    }

/// <summary>Initializes a new instance of the DtmfTone class using the specified tone button and frequencies.</summary>
    public DtmfTone(String code, double lowFrequency, double highFrequency)
    {
      setTone(code, lowFrequency, highFrequency);
    }

  private void setTone(String code, double lowFrequency, double highFrequency)
  {
    key = code;
    lowHz = lowFrequency;
    highHz = highFrequency;
  }

/// <summary>Gets the DTMF button.</summary>
  public String getKey()
  {
    return key;
  }

  public double getLowHz()
  {
    return lowHz;
  }

  public double getHighHz()
  {
    return highHz;
  }

/// <summary>Returns a mixed tone sample (low + high frequency) for the specified sampling frequency and sample index.</summary>
    public double mixSample(double samplingFrequencyHz, int sampleIndex)
    {
        // Radians advanced per sample for each frequency; each sine is weighted 0.5 so their sum
        // stays within -1 to 1, and at sample index 0 both sines are 0, giving 0.
        double rad1 = (2 * Math.PI * lowHz) / samplingFrequencyHz;
        double rad2 = (2 * Math.PI * highHz) / samplingFrequencyHz;
        return (0.5 * Math.sin(rad1 * sampleIndex)) + (0.5 * Math.sin(rad2 * sampleIndex));
    }

    public int nextSample(double samplingFrequencyHz, int bitsPerSample)
    {
      // The first call starts at the silence length, the index where generateTone's tone begins,
      // so a stream built from nextSample matches the phase of that buffer's tone; later calls
      // step one sample.
      if (sampleIndex < 0)
      {
        sampleIndex = (int) (samplingFrequencyHz / 1000) * silenceSamplesPerSec;
      }
      else
      {
        sampleIndex++;
      }

      // Largest positive value for the sample width, e.g. 32767 for 16 bits; the int cast
      // truncates the product toward zero.
      long max = (1L << (bitsPerSample - 1)) - 1;
      return ((int) (mixSample(samplingFrequencyHz, sampleIndex) * max));
    }

/// <summary>Returns a sample value for the specified sampling frequency, sample index and bits per sample.</summary>
    public int sampleAt(double samplingFrequencyHz, int sampleIndex, int bitsPerSample)
    {
        long max = (1L << (bitsPerSample - 1)) - 1;
        return ((int) (mixSample(samplingFrequencyHz, sampleIndex) * max));
    }

    // Returns a pcm short buffer: silence, tone, silence
    public short [] generateTone(double samplingFrequencyHz, int bitsPerSample)
    {
      // The rate is truncated to whole samples per millisecond before multiplying, so 44100 Hz
      // gives 44 × 150 = 6600 tone samples.
      int samplesForTone = (int) (samplingFrequencyHz / 1000) * toneSamplesPerSec;
      int samplesForSilence = (int) (samplingFrequencyHz / 1000) * silenceSamplesPerSec;
      int maxTxIndex = samplesForSilence + samplesForTone + samplesForSilence;

      // New Java arrays are zero-filled, so the leading and trailing silence needs no writes;
      // values fit a short when bitsPerSample is at most 16.
      short [] output = new short[maxTxIndex];
      int endToneIndex = samplesForTone + samplesForSilence;
      // The absolute buffer index n is passed as the sample index, so the tone's phase starts at n
      // = samplesForSilence rather than at 0.
      for (int n = samplesForSilence; n < endToneIndex; n++)
      {
        output[n] = (short) sampleAt(samplingFrequencyHz, n, bitsPerSample);
      }
      return output;
    }
}
