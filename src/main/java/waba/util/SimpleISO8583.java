package waba.util;

import waba.io.File;
import waba.io.UnsupportedEncodingException;
import waba.io.pos.OutOfPaperException;
import waba.io.pos.Printer;
import waba.sys.Convert;
import waba.sys.Vm;

/**
 * So you think you can handle the 1987 ISO8583 standard of financial transaction
 * formating?
 *
 * Usage:
 *
 * myEvent.setMTI ("1234");
 * myEvent.setType (7, "transmision datetime", ISO_NUMERIC, 0, 10);
 * myEvent.setData (7, new String ("0123456789"));
 *
 * MTI is the message type identifier
 *
 * A "transmit datetime" field is a fixed width, numeric, 10 bytes long
 * A variable-length (prefaced by 2 digits) message could use:
 *  myEvent.setType (8, "goober data", ISO_ALPHANUMERIC, 2, -1);
 *
 * Then just call myEvent.toString() and POW, there's your 8583 message!
 */

public class SimpleISO8583
{
	/**
	 * Field numbers run 1..128, with up to two 64-bit bitmaps.
	 */
	public static final int BITS_PER_BITMAP		= 64;
	public static final int MAX_BITMAPS			= 2;
	public static final int MAX_BITS				  = BITS_PER_BITMAP*MAX_BITMAPS;
	public static final int BYTES_PER_BITMAP		= (BITS_PER_BITMAP/8);
	public static final int BYTES_HEX_PER_BITMAP	= BYTES_PER_BITMAP * 2;

	public static final int ERROR_BUFFER_OVERRUN	  = 1;
	public static final int ERROR_BUFFER_UNDERRUN	= 2;
	public static final int ERROR_INVALID_BITMAP	  = 3;

	public static final int UNPACK_OK				= 0;

	/**
	 * Holds one field's layout and value. Null data means the field is absent.
	 */
	private class DataElement
	{
		public byte[] data;
		public String name;
		public int type;
		public int lensize;
		public int len;
	}

	public static final int ISO_BITMAP				= 0;
	public static final int ISO_NUMERIC				= 1;
	public static final int ISO_ALPHANUMERIC			= 2;
	public static final int ISO_BINARY				= 3;
	public static final int ISO_BINARY_BITMAP   = 4;

	private String mti;

	/**
	 * Indexed directly by field number. Slot 0 stays null, and slot 1 is used only for its type,
	 * which selects the bitmap format.
	 */
	private DataElement [] bits;

	protected byte dec2hex(byte hex)
	{
		// Maps a nibble 0..15 to an uppercase ASCII hex digit: 10 becomes 'A' (0x41).
		return (byte)(hex < 10 ? (hex + 0x30) : (hex - 10 + 0x41));
	}

	protected byte hex2Dec(byte dec)
	{
		// Accepts upper- and lowercase hex digits. Letters outside A..F give -1.
		if (dec <= 0x39) return (byte)(dec - 0x30);
		if (dec >= 0x41 && dec <= 0x46) return (byte)(dec - 0x41 + 10);
		if (dec >= 0x61 && dec <= 0x66) return (byte)(dec - 0x61 + 10);
		// if all else fails
		return (byte)-1;
	}

	public SimpleISO8583 ()
	{
		// MAX_BITS + 1 slots, so field numbers index the array without subtracting 1.
		bits = new DataElement [MAX_BITS+1];
		for (int i=1; i<bits.length; i++)
			bits[i] = new DataElement();
	}

	/**
	 * Set the ISO field type - this informs the packing order.  For example,
	 * a field 2 named Card Number, prefixed by a two digit length:
	 *    ISOEvent.setType (2, "Card Number", ISO_NUMERIC, 2, 19);
	 * After a message has been read and unpack() called,
	 * isData(2) tells whether the field was present, and getData(2)
	 * returns its data as a string without the length prefix.
	 * 
	 * You can also call setData() with a string, and pack() will do the
	 * opposite.
	 *
	 * @param bit       ISO fld position number 1-128 (bit 1 is primary bitmap)
	 * @param name      A nice string to go along with the number, could be blank
	 * @param type      Use the documented types in this class
	 * @param lensize   Number of length prefix digits.  Use <= 0 for none
	 * @param len       Fixed data length, ignored if lensize is > 0
	 */
	public void setType (int bit, String name, int type, int lensize, int len)
	{
		bits[bit].type = type;
		bits[bit].name = name;
		bits[bit].lensize = lensize;
		bits[bit].len = len;
	}

	/**
	 * Sets the MTI for sending requests
	 */
	public void setMTI (String mti)
	{
		this.mti = mti;
	}

	/**
	 * Returns whatever MTI is currently set - if
	 * unpack was called, it will return the MTI of the
	 * unpacked ISO8583 message.
	 * 
	 * @return The current MTI
	 */
	public String getMTI ()
	{
		return mti;
	}

	/**
	 * Make some magic with the shtuff ya got when setType and setData have been called.
	 *
	 * @return packed ISO message - NOT a string-able message.  Use toString or toString(String) for that.
	 *         null when a variable field's length has more digits than its length prefix.
	 */
	public byte [] pack ()
	{
		// 16 bytes hold two binary 8-byte bitmaps, enough for fields up to 128. The hex text is
		// produced later.
		byte[] bitmap = new byte[BYTES_HEX_PER_BITMAP];
		
		Vm.fillArray (bitmap, 0, BYTES_HEX_PER_BITMAP, (byte)0);

		/* find out how big it is going to be and set the bitmap bit
		 * of every field that has data.
		 */
		int totalLength = 4; // MTI length
		// this is dependent on bitmap types, and whethe you used a bitmap decimal/binary type or hex type
		int totalBitmaps = 1; // start with 1 since that's all we need for zero bitmap size
		int currentBitmap = 0;

		for (int i=2; i <bits.length; i++)
		{
			if (bits[i].data != null)
			{
				// Field i is bit i-1, stored MSB first in byte (i-1)/8 under mask 0x80 >> ((i-1) %
				// 8). Field 65 lands in byte 8 with mask 0x80 and needs the second bitmap.
				currentBitmap = (i-1)/BITS_PER_BITMAP;

				if (currentBitmap >= totalBitmaps)
					totalBitmaps = currentBitmap + 1;

				// Variable fields count their prefix digits plus actual data. Fixed fields always
				// count len, whatever the data length.
				if (bits[i].lensize > 0) // variable length type - put prefacing length plus length of data!
					totalLength += bits[i].lensize + bits[i].data.length;
				else
					totalLength += bits[i].len;

				// set bit in proper bitmap byte
				bitmap[(i-1)/8] |= 0x80 >> ((i-1) - (((i-1)/8)*8));
			}
		}

		// 0th bit indicate extended bitmap (as we know them)
		for (int i=1; i < totalBitmaps; i++)
		{
			// The high bit of bitmap i-1 flags that bitmap i follows. With two bitmaps this sets
			// 0x80 in byte 0.
			bitmap[(i-1)*8] |= 0x80;
		}

		// Each bitmap takes 8 raw bytes in binary form or 16 characters in hex form. Two hex
		// bitmaps add 32.
		totalLength += totalBitmaps*(bits[1].type == ISO_BINARY_BITMAP ? 8 : BYTES_HEX_PER_BITMAP);

		// now we have the total length don't we? Let's make some data
		byte [] message = new byte [totalLength];
		// yeah, just fill it up with blanks, dudes
		Vm.fillArray (message, 0, totalLength, (byte)' ');
		int curMsgLoc = 0;

		// setMTI must have been called, or getBytes fails on null. At most 4 bytes are copied, and
		// a shorter MTI leaves the blank prefill.
		Vm.copyArray (mti.getBytes(), 0, message, curMsgLoc, (mti.length () < 4 ? mti.length () : 4));
		curMsgLoc += 4;

		if (bits[1].type != ISO_BINARY_BITMAP)
		{
			for (int i=0; i< totalBitmaps*8; i++)
			{
				// Each bitmap byte becomes two hex characters, high nibble first: 0xA2 gives "A2".
				message[curMsgLoc++] = dec2hex((byte)((bitmap[i]>>4)&0x0f));
				message[curMsgLoc++] = dec2hex((byte)(bitmap[i]&0x0f));
			}
		}
		else
		{
			Vm.copyArray (bitmap, 0, message, curMsgLoc, totalBitmaps*BYTES_PER_BITMAP);
			curMsgLoc += totalBitmaps * 8;
		}

		for (int i=2; i<bits.length; i++)
		{
			if (bits[i].data == null) continue;
			if (bits[i].lensize > 0)
			{
				// The length is left-padded with zeros to lensize digits. 7 data bytes with
				// lensize 2 give "07". A length with more digits than lensize cannot be sent, and
				// pack returns null.
				String tmpBlah = String.valueOf (bits[i].data.length);
				if (tmpBlah.length() > bits[i].lensize) return null;
				for (int j=tmpBlah.length(); j < bits[i].lensize; j++)
					tmpBlah = "0" + tmpBlah;
				Vm.copyArray (tmpBlah.getBytes(), 0, message, curMsgLoc, bits[i].lensize);
				curMsgLoc += bits[i].lensize;

				Vm.copyArray (bits[i].data, 0, message, curMsgLoc, bits[i].data.length);
				curMsgLoc += bits[i].data.length;
			}
			else
			{
				// Longer data is cut at len and shorter data keeps the blank padding. The cursor
				// always advances len.
				Vm.copyArray (bits[i].data, 0, message, curMsgLoc, (bits[i].len < bits[i].data.length ? bits[i].len : bits[i].data.length));
				curMsgLoc += bits[i].len;
			}

		}

		return message;
	}

	/**
	 * Turn the packed data into a String.
	 */
	@Override
	public String toString ()
	{
		byte [] packedData = pack();
		return (packedData == null ? null : new String(packedData));
	}

	/**
	 * Turn the packed data into a String.
	 *
	 * @param encoding  Encoding format UTF8, ISO8859_1
	 */
	public String toString (String encoding)
	  throws UnsupportedEncodingException
	{
		try
		{
			byte [] packedData = pack();
			return (packedData == null ? null : new String(packedData, encoding));
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// Rethrows the java.io exception itself, not a waba.io one.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set up all the data and fields when reading an 8583 packet -
	 * make sure you've set the type before doing this so you get
	 * the right field lengths!
	 *
	 * @param data array of bytes
	 * @return zero on success, non-zero on failure
	 * @see #setType
	 */
	public int unpack (byte [] data)
	{
		return unpack (data, 0, data.length);
	}

	/**
	 * Set up all the data and fields when reading an 8583 packet -
	 * make sure you've set the type before doing this so you get
	 * the right field lengths!
	 *
	 * @param data array of bytes
	 * @param offset Offset into array of bytes
	 * @param bytes number of valid bytes to read
	 * @return zero on success, non-zero on failure
	 * @see #setType
	 */
	public int unpack (byte [] data, int offset, int bytes) 	
	{
		// if field 1 is of type ISO_BITMAP, use hex bitmaps
		boolean isBitmapTypeHex = ((bits[1].type) == ISO_BITMAP);
		// bits[1].type defaults to 0 (ISO_BITMAP), so hex bitmaps are assumed unless setType(1,
		// ...) chose another type.
		int totalBitmaps=0, len, tokenLoc, curBitmap, totalBitmapBytes;
		byte [] bitmap;

		// the length of the whole packet has to be >=
		// 4 for MTI, 8 or 16 for bitmap data, and remaining
		// for each data element
		totalBitmapBytes = (isBitmapTypeHex ? BYTES_HEX_PER_BITMAP : BYTES_PER_BITMAP);

		// At least the 4-byte MTI must be present.
		if (bytes < 4)
			return ERROR_BUFFER_UNDERRUN;

		totalBitmaps = 0;
		curBitmap = 1;  // we start at 1 since that basically means 1 bitmap,
						// have to adjust for bitmaps 2,3,4... etc
		while (curBitmap == 1)
		{
			// Reads bitmaps while the previous one's first bit is set. A third bitmap exceeds
			// MAX_BITMAPS and is rejected.
			totalBitmaps++;
			if (totalBitmaps > MAX_BITMAPS)
				return ERROR_INVALID_BITMAP;
			// Checks that the bitmap is present before its first byte is inspected.
			if (bytes < 4 + totalBitmaps*totalBitmapBytes)
				return ERROR_BUFFER_UNDERRUN;
			// the high bit of each bitmap tells whether another bitmap follows
			if (isBitmapTypeHex)
				curBitmap = ((hex2Dec (data[offset+4 + (totalBitmaps-1)*totalBitmapBytes]) >> 3) == 0 ? 0 : 1);
			else
				curBitmap = (((data[offset + 4 + (totalBitmaps-1)*totalBitmapBytes]) >> 7) == 0 ? 0 : 1);
		}

		// okay all lengths measured out, parse it out
		tokenLoc = offset;

		// The MTI is overwritten here, and fields absent from this message are cleared.
		mti = new String (data, tokenLoc, 4);
		tokenLoc += 4;
		for (int i=2; i<bits.length; i++)
			clrData(i);

		// Always 8 decoded bytes per bitmap. The hex form reads two characters for each.
		int numBitmapBytes = totalBitmaps * 8;
		bitmap = new byte [numBitmapBytes];

		if (isBitmapTypeHex)
		{
			byte first, second;
			for (int i=0; i < numBitmapBytes; i++)
			{
				first = hex2Dec (data[tokenLoc++]);
				second = hex2Dec (data[tokenLoc++]);
				// Any character that is not a hex digit rejects the message.
				if (first < 0 || second < 0) return ERROR_INVALID_BITMAP;
				bitmap[i] = (byte)((first << 4) + second);
			}
		}
		else
		{
			Vm.copyArray (data, tokenLoc, bitmap, 0, numBitmapBytes);
			tokenLoc += numBitmapBytes;
		}

		// go back and get the data of every field set in the bitmap
		for (int i=2; i<=(totalBitmaps*BITS_PER_BITMAP); i++)
		{
			// Bit 1 is the bitmap itself, so fields start at 2. The mask keeps one bit, so the
			// test is really "bit clear".
			if ((bitmap[(i-1)/8] & (0x80 >> ((i-1) % 8))) <= 0) continue;

			len = 0;

			if (bits[i].lensize > 0)
			{
				// The length prefix must fit in the remaining bytes.
				if (bytes < tokenLoc - offset + bits[i].lensize)
					return ERROR_BUFFER_UNDERRUN;

				byte [] lenblah = new byte [bits[i].lensize];
				Vm.copyArray (data, tokenLoc, lenblah, 0, bits[i].lensize);
				tokenLoc += bits[i].lensize;

				len = Convert.toInt (new String (lenblah));
			}
		   else
		   {
		  		// A field never given a type has len 0. It reads no bytes and ends up absent.
		  		len = bits[i].len;
		   }

			// A negative or oversized length is rejected before any copy.
			if (len < 0 || len > bytes - (tokenLoc - offset))
				return ERROR_BUFFER_UNDERRUN;

			byte [] outData = new byte [len];
			Vm.copyArray (data, tokenLoc, outData, 0, len);
			tokenLoc += len;

			// Zero-length data leaves the field absent, because setDataBytes stores null.
			setDataBytes (i, outData);
		}

		// Trailing unparsed bytes are an error. Fields parsed before any error return stay set.
		if (bytes > tokenLoc - offset)
		{
			return ERROR_BUFFER_OVERRUN;
		}
		
		return UNPACK_OK;
	}

	/**
	 * Return true if the field was found or set
	 *
	 * @param bit Bit number of field to lookup
	 * @return true if field has data in it
	 */
	public boolean isData (int bit)
	{
		return bits[bit].data != null;
	}
	
	/**
	 * Return the bit's data contents, without length prefixes and
	 * tokenizers.  Symmetrical with the setData() method.
	 * 
	 * @return String empty string, or the data
	 */
	public String getData(int bit)
	{
		if(isData(bit))
		   return new String(bits[bit].data);
		return "";
	}

	public String getName(int bit)
	{
		// The name is returned only while the field holds data.
		if(isData(bit))
		   return new String(bits[bit].name);
		return "";
	}  	

	/**
	 * Return the bit's data contents, without length prefixes and
	 * tokenizers.  Symmetrical with the setData() method.
	 * 
	 * @param bit int - Bit position of data
	 * @return     String   Empty String or the data
	 */
	public String getDataAsString (int bit)
	{
		if (isData (bit))
		   return new String (bits[bit].data);
		return "";
	}

	/**
	 * Return the bit's data contents, without length prefixes and
	 * tokenizers.  Symmetrical with the setData() method.
	 * 
	 * @param bit int - Bit position of data
	 * @param encoding String - Encoding String (ISO8859_1, UTF8)
	 * @return String    Empty String or the data
	 */
	public String getDataAsString(int bit, String encoding)
	  throws UnsupportedEncodingException
	{
		try
		{
			if(isData(bit))
			   return new String(bits[bit].data, encoding);
			return "";
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Return the bit's data contents, without length prefixes and
	 * tokenizers.  Symmetrical with the setData() method.
	 * 
	 * @return byte []    null or the data
	 */
	public byte [] getDataAsByteArray(int bit)
	{
		return bits[bit].data;
	}

	/**
	 * Set the actual field data for the specified bit.
	 * If there is a length for this particular bit field,
	 * the length will be prepended onto the data when
	 * pack() is called.
	 * 
	 * @param bit Bit position
	 * @param data Bits to set
	 */
	public void setData(int bit, String data)
	{
		// An empty string clears the field just as null does, so a field cannot be sent empty.
		bits[bit].data = (data == null || data.length() <= 0 ? null : data.getBytes());
	}

	/**
	 * Set the actual field data for the specified bit.
	 * If there is a length for this particular bit field,
	 * the length will be prepended onto the data when
	 * pack() is called.
	 * 
	 * @param bit  Bit position
	 * @param data String A String
	 * @param encoding String Encoding Type , (ISO8859_1, UTF8)
	 */
	public void setData(int bit, String data, String encoding)
	  throws UnsupportedEncodingException
	{
		try
		{
			bits[bit].data = (data == null || data.length()  <= 0 ? null : data.getBytes(encoding));
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Clear the actual field data for the specified bit.
	 * 
	 * @param bit     Bit position
	 */
	public void clrData(int bit)
	{
		bits[bit].data = null;
	}

	/**
	 * Set the actual field data for the specified bit.
	 * If there is a length for this particular bit field,
	 * the length will be prepended onto the data when
	 * pack() is called.
	 * 
	 * @param bit  Bit position
	 * @param data Bits to set
	 */
	public void setDataBytes (int bit, byte [] data)
	{
		if (data == null || data.length <= 0)
		{
			bits[bit].data = null;
			return;
		}
		else
		{
			// Stores a copy, so later changes to the caller's array do not affect the field.
			bits[bit].data = new byte [data.length];
			Vm.copyArray(data, 0, bits[bit].data, 0, data.length);
		}
	}

	public int getLen(int bit)
	{
		return bits[bit].len;
	}

	public int getLenSize(int bit)
	{
		return bits[bit].lensize;
	}

	/**
	 * Write the current ISO8583 frame to the debug log
	 *
	 */
	public void dumpToDebug()
	{
		Vm.debugLog("MTI: " + getMTI());
		for (int i=2; i< bits.length; i++)
		{
			if (!isData(i))
				continue;
			Vm.debugLog("" + i + ": " + new String (bits[i].data));
		}
	}

	/**
	 * Write the current ISO8583 frame to the printer
	 *
	 */
	public void dumpToPrinter() throws OutOfPaperException
	{
		Printer.printLn("MTI: " + getMTI());
		for (int i=2; i< bits.length; i++)
		{
			if (!isData(i))
				continue;
			Printer.printLn("" + i + ": " + new String (bits[i].data));
		}
	}

	/**
	 * Write the current ISO8583 frame to the default file (iso8583.txt)
	 */
	public void dumpToFile()
	{
		File f = new File ("iso8583.txt", 15);
		String dataStr = "MTI: " + getMTI() + "\r\n";
		f.writeBytes (dataStr.getBytes(), 0, dataStr.getBytes().length);
		for (int i=2; i< bits.length; i++)
		{
			if (!isData(i))
				continue;
			dataStr = "" + i + ": " + new String (bits[i].data) + "\r\n";
			f.writeBytes (dataStr.getBytes(), 0, dataStr.getBytes().length);
		}
		f.close();
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked exception escape without a throws clause. The return
		// type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

}
