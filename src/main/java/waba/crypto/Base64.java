/*
 * Converts between bytes and Base64 text using the A-Z, a-z, 0-9, '+', '/' alphabet with '='
 * padding; both methods return null for null input.
 */
package waba.crypto;

public class Base64
{
	private Base64()
	{
	}

	public static String encode (byte[] value)
	{
		if (value == null)
		{
			return null;
		}
		
		// Zero-padding the input to a multiple of three lets the loop always read three bytes per
		// four output characters.
		byte tmp[] = new byte[3 * ((value.length + 2) / 3)];
		for (int i = 0; i < value.length; i++)
		{
			tmp[i] = value[i];
		}
		
		byte buf[] = new byte[4 * ((value.length + 2) / 3)];
		for (int i = 0, j = 0; i < value.length; i += 3, j+= 4)
		{
				buf[j]   = (byte)((tmp[i] >>> 2) & 0x3F); 
				buf[j+1] = (byte)(((tmp[i] << 4) & 0x3F) | ((tmp[i+1] >>> 4) & 0x0F));
				buf[j+2] = (byte)((((tmp[i+1] << 2) & 0x3F) | ((tmp[i+2] >>> 6) & 0x03)));
				buf[j+3] = (byte)(tmp[i+2] & 0x3F);
		}
		
		for (int i = 0; i < buf.length; i++)
		{
			if (buf[i] < 26)
				{
					buf[i] += 'A';
				}
				else
				if (buf[i] < 52)
				{
					buf[i] += 'a' - 26;
				}
				else
				if (buf[i] < 62)
				{
					buf[i] += '0' - 52;
				}
				else
				if (buf[i] < 63)
				{
					buf[i] = '+';
				}
				else
				{
					buf[i] = '/';
				}
		}
		
		// Overwrites the characters produced only from padding with '=': one input byte leaves
		// two, two leave one, three leave none.
		for (int i = buf.length - 1; i > (value.length * 4 / 3); i--)
		{
			buf[i] = '=';
		}
		
		return new String(buf);
	}
	
	public static byte[] decode (String value)
	{
		if (value == null)
		{
			return null;
		}
		
		byte[] b = value.getBytes();
		int i;
		for(i = b.length; i > 0 && b[i -1] == '='; i--){}
		
		// Output length is the character count without trailing '=' minus one per four characters,
		// e.g. "QQ==" gives 2-1 = 1 byte and "QUJD" gives 4-1 = 3.
		byte[] ret = new byte[Math.max(0, (i) - (b.length / 4))];
		
		for (i = 0; i < b.length; i++)
		{
			if (b[i] == '=')
			{
				b[i] = 0;
			}
			else
			if (b[i] == '/')
			{
				b[i] = 63;
			}
			else
			if (b[i] == '+')
			{
				b[i] = 62;
			}
			else
			if (b[i] >= '0' && b[i] <= '9')
			{
				b[i] = (byte)(b[i] + 4);
			}
			else
			if (b[i] >= 'a' && b[i] <= 'z')
			{
				b[i] = (byte)(b[i] - 71); 
			}
			else
			if (b[i] >= 'A' && b[i] <= 'Z')
			{
				b[i] = (byte)(b[i] - 65); 
			}
		}

		// i*4/3 is the index of the first character of the group that fills output bytes i to i+2;
		// the two checks after the loop fill a final one or two bytes.
		for (i = 0; i < ret.length - 2; i+=3)
		{
			ret[i] = (byte)(((b[i * 4 / 3] << 2) & 0xFF) | ((b[1 + (i * 4 / 3)] >>> 4) & 0x03));
			ret[i+1] = (byte)(((b[1 + (i * 4 / 3)] << 4) & 0xFF) | ((b[2 + (i * 4 / 3)] >>> 2) & 0x0F));
			ret[i+2] = (byte)((((b[2 + (i * 4 / 3)] << 6) & 0xFF) | (b[3 + (i * 4 / 3)] & 0x3F)));
		}
		
		if (i < ret.length)
		{
			ret[i] = (byte)(((b[i * 4 / 3] << 2) & 0xFF) | ((b[1 + (i * 4 / 3)] >>> 4) & 0x03));
		}
		i++;
		if (i < ret.length)
		{
			ret[i] = (byte)((((b[1 + ((i - 1) * 4 / 3)] << 4) & 0xFF) | ((b[2 + ((i - 1) * 4 / 3)] >>> 2) & 0x0F)));
		}
		
		return ret;
	}
}
