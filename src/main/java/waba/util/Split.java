package waba.util;

/**
* The class, which splits the strings on an equal length.
*/
public class Split
{
	/**
	* Splits the string on an equal length. It does not split the string at it's end,
    * while it may not fit in the needed length.
	* @param instructions The string to split.
    * @param lineLength The length of splitted string.
	* @return The vector of <code>String</code>, which length is equal or less then
    * <b>lineLength</b>.
	*/
	public static Vector<String> split (String instructions, int lineLength)
	{
		Vector<String> all = new Vector<>();
		while (instructions.length() > 0)
		{
			if (instructions.length() <= lineLength)
			{
				all.add (instructions);
				instructions = "";
				continue;
			}

			int cut;
			// Searches back from lineLength for a space or newline. The break character itself is
			// dropped.
			for (cut = lineLength; cut > 0 && instructions.charAt (cut) != ' ' && instructions.charAt (cut) != '\n'; cut--);

			if (cut > 0)
				all.add (instructions.substring (0, cut));
			else
			{
				// With no break found, a hard cut at lineLength is made. "abcdefgh" with length 3
				// gives "abc", "def", "gh".
				all.add (instructions.substring (0, lineLength));
				cut = lineLength-1;
			}
			cut++;
			instructions = instructions.substring (cut, instructions.length());
		}
		return all;
	}
	
}
