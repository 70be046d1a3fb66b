/*
 * Builds ASN.1 values in DER-style tag-length-value form for a fixed set of types. Callers get the
 * single factory from getInstance, create elements with its create methods, nest them by passing
 * elements to createSequence, createSet or createExplicit, and call serialize on the outermost
 * element to get the encoded bytes. Each element is a private inner class that keeps its content
 * bytes or string; containers serialize their children first and wrap the joined bytes with
 * getTLV. The static helpers at the bottom build tag, length and value bytes and parse decimal OID
 * arcs.
 */
package waba.crypto;

public class ASN1ElementFactory
{
	private static ASN1ElementFactory instance = null;

	private ASN1ElementFactory()
	{
	}

	/**
	 * The factory is created on the first call and the same instance is returned from then on.
	 */
	public static ASN1ElementFactory getInstance()
	{
		if (instance == null)
		{
			instance = new ASN1ElementFactory();
		}
		return instance;
	}

	public ASN1Element createInteger (byte[] value)
	{
		return new ASN1Integer(value);
	}

	public ASN1Element createBitString (byte[] value)
	{
		return new ASN1BitString(value);
	}

	public ASN1Element createOctetString (byte[] value)
	{
		return new ASN1OctetString(value);
	}

	public ASN1Element createNull()
	{
		return new ASN1Null();
	}

	/**
	 * Throws when the first arc is outside 0..2 or the second outside 0..39.
	 */
	public ASN1Element createObjectIdentifier (String oid) throws Exception
	{
		return new ASN1ObjectIdentifier(oid);
	}

	public ASN1Element createUTF8String (String s)
	{
		return new ASN1UTF8String(s);
	}

	public ASN1Element createPrintableString (String s)
	{
		return new ASN1PrintableString(s);
	}

	public ASN1Element createSequence (ASN1Element [] e)
	{
		return new ASN1Sequence(e);
	}

	/**
	 * Throws when two non-null elements have the same runtime class, so a set can hold at most one
	 * element of each kind created here.
	 */
	public ASN1Element createSet (ASN1Element [] e) throws Exception
	{
		return new ASN1Set(e);
	}

	public ASN1Element createExplicit (ASN1Element e)
	{
		return new ASN1Explicit(e);
	}

	private class ASN1Integer implements ASN1Element
	{
		private byte[] value = null;

		public ASN1Integer (byte[] value)
		{
			if (value == null)
			{
				this.value = new byte [0];
			}
			else
			{
				int firstOctect = 0;
				// DER integers are two's complement, so a magnitude whose top bit is set gets a
				// leading zero byte to stay positive, e.g. {0x80} becomes {0x00, 0x80}; otherwise
				// the bytes are copied as they are.
				if ((value[0] & 0x80) == 0x80)
				{
					firstOctect = 1;
				}

				this.value = new byte [value.length + firstOctect];
				this.value[0] = 0;
				arraycopy(value, 0, this.value, firstOctect, value.length);
			}
		}

		public byte[] serialize()
		{
			return getTLV((byte)0x02, value);
		}

		/**
		 * The stored value already starts with a zero byte where one was needed, so rebuilding
		 * from it adds no second pad.
		 */
		public ASN1Element clone()
		{
			return new ASN1Integer(value);
		}
	}

	private class ASN1BitString implements ASN1Element
	{
		private byte[] value = null;

		public ASN1BitString (byte[] value)
		{
			if (value == null)
			{
				this.value = new byte [0];
			}
			else
			{
				this.value = new byte [value.length + 1];
				// The leading byte is the count of unused bits in the last octet, always zero here
				// since the input is whole bytes.
				this.value[0] = 0;
				arraycopy(value, 0, this.value, 1, value.length);
			}
		}

		public byte[] serialize()
		{
			return getTLV((byte)0x03, value);
		}

		public ASN1Element clone()
		{
			// Copies the stored bytes directly because the constructor would prepend another
			// unused-bits byte.
			ASN1BitString ret = new ASN1BitString(null);
			ret.value = new byte [value.length];
			arraycopy(value, 0, ret.value, 0, value.length);
			return ret;
		}
	}

	private class ASN1OctetString implements ASN1Element
	{
		private byte[] value = null;

		public ASN1OctetString (byte[] value)
		{
			if (value == null)
			{
				this.value = new byte [0];
			}
			else
			{
				this.value = new byte [value.length];
				arraycopy (value, 0, this.value, 0, value.length);
			}
		}

		public byte[] serialize()
		{
			return getTLV((byte)0x04, value);
		}

		public ASN1Element clone()
		{
			return new ASN1OctetString(value);
		}
	}

	private class ASN1Null implements ASN1Element
	{
		public ASN1Null()
		{
		}

		public byte[] serialize()
		{
			// NULL is encoded as tag 0x05 with length 0; the second byte keeps its default of
			// zero.
			byte[] ret = new byte [2];
			ret[0] = (byte)0x05;
			return ret;
		}

		public ASN1Element clone()
		{
			return new ASN1Null();
		}
	}

	private class ASN1ObjectIdentifier implements ASN1Element
	{
		private String oid = null;

		public ASN1ObjectIdentifier (String oid) throws Exception
		{
			if (oid == null)
			{
				this.oid = new String("");
			}
			else
			{
				// Only the first two arcs are checked, because serialize packs them into one octet
				// as A*40+B.
				int index1 = oid.indexOf(".");
				int index2 = oid.indexOf(".", index1 + 1);
				int A = strToInt(oid.substring(0, index1));
				int B = strToInt(oid.substring(index1 + 1, index2 == -1 ? oid.length() : index2));

				if (A < 0 || A > 2)
				{
					throw new Exception("First OID String is limited to the following values: 0, 1 and 2");
				}

				if (B < 0 || B > 39)
				{
					throw new Exception("Second OID String is limited to the value range 0-39");
				}

				this.oid = oid;
			}
		}

		public byte[] serialize()
		{
			byte[] buf = new byte [1];
			byte[] newBuf;
			int j = 0;
			int indexA = oid.indexOf("."), indexB = 0;
			int num = 0;
			boolean firstOctetSet = false;

			do
			{
				indexB = oid.indexOf(".", indexA + 1);
				if (indexB == -1)
				{
					indexB = oid.length();
				}

				if (j == 0)
				{
					// Calculate and set A and B at first
					buf[0] = (byte)(strToInt(oid.substring(0, indexA)) * 40 + strToInt(oid.substring(indexA + 1, indexB)));
				}
				else
				{
					num = strToInt(oid.substring(indexA + 1, indexB));
					// Zero is appended as a single 0x00 byte; without this branch every byte of
					// tmp would be zero and skipped below, so the arc would vanish.
					if (num == 0)
					{
						// If the number is zero, it is a special case and can be added directly.
						newBuf = new byte [buf.length];
						arraycopy(buf, 0, newBuf, 0, buf.length);
						buf = new byte [buf.length + 1];
						arraycopy(newBuf, 0, buf, 0, newBuf.length);
						buf[buf.length - 1] = (byte)num;
						newBuf = null;
					}
					else
					{
						firstOctetSet = false;

						// Splits num into 7-bit groups from the right: the last group has its high
						// bit clear and every earlier one has 0x80 set, e.g. 840 gives 0x86 0x48.
						byte[] tmp = new byte[4];
						int index = 3;
						tmp[index] = (byte)(num & 0x7f);
						int resto = num >> 7;
						index -= 1;
						while (resto != 0)
						{
							tmp[index] = (byte)(resto | 0x80);
							resto = resto >> 7;
							index -= 1;
						}

						// Leading zero bytes of tmp are skipped; once the first non-zero byte is
						// written, later zero bytes are kept, so 128 encodes as 0x81 0x00.
						for (int k = 0; k < tmp.length; k++)
						{
							if (tmp[k] == 0 && !firstOctetSet)
							{
								continue;
							}

							firstOctetSet = true;
							newBuf = new byte [buf.length];
							arraycopy(buf, 0, newBuf, 0, buf.length);
							buf = new byte [buf.length + 1];
							arraycopy(newBuf, 0, buf, 0, newBuf.length);
							buf[buf.length - 1] = tmp[k];
							newBuf = null;
						}
					}
				}

				indexA = indexB;
				j = j + 1;
			}
			while (indexB != oid.length());

			return getTLV((byte)0x06, buf);
		}

		public ASN1Element clone()
		{
			try
			{
				return new ASN1ObjectIdentifier(oid);
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}

	private class ASN1UTF8String implements ASN1Element
	{
		private String s = null;

		public ASN1UTF8String (String s)
		{
			if (s == null)
			{
				this.s = new String ("");
			}
			else
			{
				this.s = s;
			}
		}

		public byte[] serialize() throws Exception
		{
			return getTLV ((byte)0x0C, s.getBytes("UTF-8"));
		}

		public ASN1Element clone()
		{
			return new ASN1UTF8String(s);
		}
	}

	private class ASN1PrintableString implements ASN1Element
	{
		private String s = null;

		public ASN1PrintableString (String s)
		{
			if (s == null)
			{
				this.s = new String ("");
			}
			else
			{
				this.s = s;
			}
		}

		public byte[] serialize()
		{
			return getTLV((byte)0x13, s.getBytes());
		}

		public ASN1Element clone()
		{
			try
			{
				return new ASN1PrintableString(s);
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}

	private class ASN1Sequence implements ASN1Element
	{
		private ASN1Element[] elements = null;

		public ASN1Sequence (ASN1Element[] elements)
		{
			this.elements = elements;
		}

		public byte[] serialize() throws Exception
		{
			int i;
			byte value[] = new byte [0];

			if (elements != null)
			{
				// The first pass serializes each child and totals the lengths, the second copies
				// them in array order into one buffer; null children add nothing.
				int offset = 0;
				byte[][] buf = new byte[elements.length][0];
				for (i = 0; i < elements.length; i++)
				{
					if (elements[i] != null)
					{
						buf[i] = elements[i].serialize();
						offset += buf[i].length;
					}
					else
					{
						buf[i] = null;
					}
				}

				value = new byte [offset];
				offset = 0;
				for (i = 0; i < buf.length; i++)
				{
					if (buf[i] != null)
					{
						arraycopy(buf[i], 0, value, offset, buf[i].length);
						offset += buf[i].length;
					}
				}
			}

			return getTLV((byte)0x30, value);
		}

		public ASN1Element clone()
		{
			int i;
			ASN1Element values[] = null;

			if (elements != null)
			{
				values = new ASN1Element [elements.length];
				for (i = 0; i < elements.length; i++)
				{
					if (elements[i] != null)
					{
						values[i] = elements[i].clone();
					}
				}
			}

			return new ASN1Sequence(values);
		}
	}

	private class ASN1Set implements ASN1Element
	{
		private ASN1Element[] elements = null;

		public ASN1Set (ASN1Element[] elements) throws Exception
		{
			int i, j;
			if (elements != null)
			{
				for (i = 0; i < elements.length; i++)
				{
					for (j = i + 1; j < elements.length; j++)
					{
						// Null entries are skipped in the class check, so any number of nulls may
						// appear.
						if (elements[i] != null && elements[j] != null)
						{
							if (elements[i].getClass() == elements[j].getClass())
							{
								throw new Exception ("Input elements must have different types");
							}
						}
					}
				}
			}

			this.elements = elements;
		}

		public byte[] serialize() throws Exception
		{
			int i;
			byte value[] = new byte [0];

			if (elements != null)
			{
				int offset = 0;
				byte[][] buf = new byte[elements.length][0];
				for (i = 0; i < elements.length; i++)
				{
					if (elements[i] != null)
					{
						buf[i] = elements[i].serialize();
						offset += buf[i].length;
					}
					else
					{
						buf[i] = null;
					}
				}

				value = new byte [offset];
				offset = 0;
				for (i = 0; i < buf.length; i++)
				{
					if (buf[i] != null)
					{
						arraycopy(buf[i], 0, value, offset, buf[i].length);
						offset += buf[i].length;
					}
				}
			}

			// Children are written in the order given, without reordering.
			return getTLV((byte)0x31, value);
		}

		public ASN1Element clone()
		{
			int i;
			ASN1Element values[] = null;

			if (elements != null)
			{
				values = new ASN1Element [elements.length];
				for (i = 0; i < elements.length; i++)
				{
					if (elements[i] != null)
					{
						values[i] = elements[i].clone();
					}
				}
			}

			try
			{
				return new ASN1Set(values);
			}
			catch (Exception e)
			{
			}
			return null;
		}
	}

	private class ASN1Explicit implements ASN1Element
	{
		private ASN1Element element = null;

		public ASN1Explicit (ASN1Element e)
		{
			element = e;
		}

		public byte[] serialize() throws Exception
		{
			byte value[] = new byte [0];

			if (element != null)
			{
				value = element.serialize();
			}

			// 0xA0 is the context-specific constructed tag number 0, wrapping the inner element's
			// complete encoding.
			return getTLV((byte)0xA0, value);
		}

		public ASN1Element clone()
		{
			ASN1Element e = null;

			if (element != null)
			{
				e = element.clone();
			}

			return new ASN1Explicit(e);
		}
	}

	// Utilities

	private static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length)
	{
		// Copies length bytes starting at the given positions; every caller here passes a source
		// start of 0.
		for (int i = srcPos; i < length; i++)
		{
			dst[dstPos++] = src[i];
		}
	}

	/**
	 * Output is the tag byte, then the encoded length from getLength, then the value bytes.
	 */
	private static byte[] getTLV (byte tag, byte[] value)
	{
		byte[] l = getLength(value);
		byte[] buf = new byte [1 + l.length + value.length];
		buf[0] = tag;
		arraycopy(l, 0, buf, 1, l.length);
		arraycopy(value, 0, buf, 1 + l.length, value.length);
		return buf;
	}

	private static byte[] getLength(byte[] value)
	{
		byte[] ret = null;
		byte[] tmp = intToBytes(value.length);

		// Lengths below 0x80 take one byte; longer ones take 0x80 ORed with the byte count, then
		// the length bytes, e.g. 200 gives 0x81 0xC8 and 300 gives 0x82 0x01 0x2C. Length 0
		// encodes as a single 0x00.
		if (tmp.length == 1 && value.length < 0x80)
		{
			ret = new byte [1];
			ret[0] = (byte)value.length;
		}
		else
		{
			ret = new byte [tmp.length + 1];
			ret[0] = (byte)(0x80 | tmp.length);
			arraycopy(tmp, 0, ret, 1, tmp.length);
		}

		return ret;
	}

	/**
	 * Returns the big-endian bytes of i without leading zero bytes, or a single zero byte when i
	 * is 0.
	 */
	private static byte[] intToBytes(int i)
	{
		byte ret[] = null;
		byte tmp[] = new byte [4];

		tmp[0] = (byte)((i >> 24) & 0xff);
		tmp[1] = (byte)((i >> 16) & 0xff);
		tmp[2] = (byte)((i >> 8) & 0xff);
		tmp[3] = (byte)(i & 0xff);

		int pos;
		for (pos = 0; pos < 4; pos++)
		{
			if (tmp[pos] != 0)
			{
				break;
			}
		}

		if (pos == 4)
		{
			ret = new byte [1];
		}
		else
		{
			ret = new byte [4 - pos];
			int index = 0;
			for (; pos < 4; pos++)
			{
				ret[index++] = tmp[pos];
			}
		}

		return ret;
	}

	/**
	 * Reads an optional leading minus and then the remaining characters as decimal digits; the
	 * string must not be empty.
	 */
	private static int strToInt(String nro)
	{
		int ret = 0;
		boolean isNegative = false;
		int first = 0;

		if (nro.charAt(0) == '-')
		{
			first = 1;
			isNegative = true;
		}

		for (int i = first; i < nro.length(); i++)
		{
			ret *= 10;
			ret += (int)(nro.charAt(i) - '0');
		}

		if (isNegative)
		{
			ret *= -1;
		}

		return ret;
	}
}
