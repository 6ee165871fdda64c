/*
 * Holds one account record as named string fields plus an integer flag set, and converts it to and
 * from a single tab-separated line of fourteen columns. toLine ends every field with a tab, so its
 * output parses back through parseLine into the same fields.
 */
package quarivia;

/**
 * Represents the phone table tab record.
 */
public class TabRecord
{
	public static final int COLUMN_1 = 1;
	public static final int COLUMN_2 = 2;
	public static final int COLUMN_3 = 3;
	public static final int COLUMN_4 = 4;
	public static final int COLUMN_5 = 5;
	public static final int COLUMN_6 = 6;
	public static final int COLUMN_7 = 7;
	public static final int COLUMN_8 = 8;
	public static final int COLUMN_9 = 9;	
	public static final int COLUMN_10 = 10;	
	public static final int COLUMN_11 = 11;	
	public static final int COLUMN_12 = 12;	
	public static final int COLUMN_13 = 13;	
	public static final int COLUMN_14 = 14;	
	public static final int COLUMN_15 = 15;	
	public static final int COLUMN_16 = 16;	


	public String title = "Unknown";
	public String number = "";
	public String server = "";
	public String port = "";	
	public String user = "";
	public String password = "";
	public String proxy = "";
	public String proxyPort = "";
	public String notes = "";
	public String codec = "";
	public String codecMode = "";
	public String status = "";
	public String clientId = "";
	/**
	 * Stored as the fourteenth column, read through PhoneCore.parseInt and written through
	 * PhoneCore.formatInt.
	 */
	int flags = 0;

	PhoneCore owner = null;

	public TabRecord(PhoneCore arg)
	{
		owner = arg;
	}

	/**
	 * Records built from a line have no owner, so refreshStatus on them changes nothing.
	 */
	public TabRecord(String line)
	{
		parseLine(line);
	}

	@SuppressWarnings("unused")
	public boolean parseLine(String line)
	{
		// Inputs under three characters are rejected before any field is touched, so every field
		// keeps its default.
		if (line.length() < 3)
			return false;
		boolean valid = false;
		StringBuilder sb = new StringBuilder();
		char ch;
		int pos = 0;
		int collen = 0;
		do
		{
			// A column is stored only when its closing tab is read, so text after the last tab is
			// dropped; for example "a\tb\tc" sets title and number but not server, and returns
			// false.
			ch = line.charAt(pos++);

			if (ch == '\t')
			{
				// Counting stops after the fourteenth tab, so any further columns are ignored.
				if (++collen > 14)
					break;
				switch (collen)
				{
				case COLUMN_1:
					title = sb.toString();
					break;
				case COLUMN_2:
					number = sb.toString();
					break;
				case COLUMN_3:
					server = sb.toString();
					// The result becomes true once a third tab has been read, even if that column
					// is empty.
					valid = true;
					break;
				case COLUMN_4:
					port = sb.toString();
					break;
				case COLUMN_5:
					user = sb.toString();
					break;
				case COLUMN_6:
					password = sb.toString();
					break;
				case COLUMN_7:
					proxy = sb.toString();
					break;
				case COLUMN_8:					
					proxyPort = sb.toString();
					break;
				case COLUMN_9:
					notes = sb.toString();
					break;
				case COLUMN_10:
					codec = sb.toString();
					break;
				case COLUMN_11:
					codecMode = sb.toString();
					break;
				case COLUMN_12:
					status = sb.toString();
					break;
				case COLUMN_13:
					clientId = sb.toString();
					break;	
				case COLUMN_14:
					flags = PhoneCore.parseInt(sb.toString());
					break;
				default:
					break;
				}//switch
				sb.setLength(0);
			}//if
			else
				sb.append(ch);
		}//do
		while (pos < line.length());
		return valid;
	}//parseLine

	public String toLine()
	{
		StringBuilder dat = new StringBuilder();
		dat.append(title).append('\t');
		dat.append(number).append('\t');
		dat.append(server).append('\t');
		dat.append(port).append('\t');
		dat.append(user).append('\t');
		dat.append(password).append('\t');
		dat.append(proxy).append('\t');
		dat.append(proxyPort).append('\t');
		dat.append(notes).append('\t');
		dat.append(codec).append('\t');
		dat.append(codecMode).append('\t');
		dat.append(status).append('\t');
		dat.append(clientId).append('\t');
		dat.append(PhoneCore.formatInt(flags)).append('\t');
		return dat.toString();
	}//toLine()

	/**
	 * Obtain a new status value for the owner.
	 */
	void refreshStatus()
	{
		// Only records made with the PhoneCore constructor have an owner to update.
		if (owner != null)
			owner.statusText = PhoneCore.currentStatus();
	}


}//TabRecord
