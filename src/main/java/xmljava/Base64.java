/*
 * Converts bytes to standard Base64 text with '=' padding and back, doing the 6-bit packing and
 * the alphabet mapping by hand on byte arrays.
 */
package xmljava;

public class Base64
{
   private Base64()
   {
   }

   public static String encode(byte[] data)
   {
      if (data == null)
      {
         return null;
      }

      // Two spare zero bytes let the last group read temp[i+1] and temp[i+2] when the data length
      // is not a multiple of three.
      byte[] temp = new byte[data.length + 2];
      byte[] target = new byte[(data.length + 2) / 3 * 4];
      int i, y = 0;

      for (i = 0; i < data.length; i++)
      {
         temp[i] = data[i];
      }

      for (i = 0; i < data.length; i+=3, y+=4)
      {
         // Each masked value is a 6-bit index; the & 0x3F also drops the sign bits a negative byte
         // carries after widening to int.
         target[y] = (byte)(((temp[i] >>> 2) & 0x3F));
         target[y + 1] = (byte)((((temp[i+1] >>> 4) & 0x0F) | ((temp[i] << 4) & 0x3F)));
         target[y + 2] = (byte)((((temp[i+2] >>> 6) & 0x03) | ((temp[i+1] << 2) & 0x3F)));
         target[y + 3] = (byte)(temp[i+2] & 0x3F);
      }

      byte[] alphabet = target;
      for (i = 0; i < alphabet.length; i++)
      {
         if (alphabet[i] < 26)
         {
            alphabet[i] += 65;
         }
         else if (alphabet[i] < 52)
         {
            alphabet[i] = (byte)(alphabet[i] + 97 - 26);
         }
         else if (alphabet[i] < 62)
         {
            alphabet[i] = (byte)(alphabet[i] + 48 - 52);
         }
         else if (alphabet[i] < 63)
         {
            alphabet[i] = (byte)'+';
         }
         else
         {
            alphabet[i] = (byte)'/';
         }
      }

      // Only the first data.length*4/3+1 characters carry data and the rest become '='; for 4
      // bytes, 16/3 = 5, so indices 6 and 7 are padded.
      for (i = alphabet.length - 1; i > (data.length * 4) / 3; i--)
      {
         alphabet[i] = (byte)'=';
      }

      return new String(alphabet);
   }

   public static byte[] decode(String sourceString)
   {
      if (sourceString == null)
      {
         return null;
      }

      int i, y;
      byte[] temp = sourceString.getBytes();
      i = temp.length;

      while (i > 0 && temp[i-1] == (byte)'=')
      {
         i--;
      }

      // The output length is the unpadded character count minus one per 4-character group: "QUI="
      // gives 3 - 1 = 2 bytes.
      temp = new byte[Math.max(0, i - temp.length/4)];

      byte[] source = sourceString.getBytes();

      for (i = 0; i < source.length; i++)
      {
         if (source[i] == (byte)'=')
         {
            source[i] = 0;
         }
         else if (source[i] == (byte)'/')
         {
            source[i] = 63;
         }
         else if(source[i] == (byte)'+')
         {
            source[i] = 62;
         }
         else if (source[i] >= (byte)'0' && source[i] <= (byte)'9')
         {
            // Maps each character back to its 6-bit value: '0' (48) + 4 = 52 and 'a' (97) - 71 =
            // 26; bytes outside the alphabet are left unchanged.
            source[i] += 4;
         }
         else if(source[i] >= (byte)'a' && source[i] <= (byte)'z')
         {
            source[i] -= 71;
         }
         else if(source[i] >= (byte)'A' && source[i] <= (byte)'Z')
         {
            source[i] -= 65;
         }
      }

      // Decodes whole 3-byte groups only; the one or two bytes of a final partial group are
      // written by the checks below.
      for(i = 0, y = 0; y < temp.length-2; i+=4, y+=3)
      {
         temp[y] = (byte)((source[i] << 2) & 0xFF | (((source[i + 1] >>> 4) & 0x03)));
         temp[y + 1] = (byte)((source[i + 1] << 4) & 0xFF | (((source[i + 2] >>> 2) & 0x0F)));
         temp[y + 2] = (byte)((source[i + 2] << 6) & 0xFF | (source[i + 3] & 0x3F));
      }

      if (y < temp.length)
      {
         temp[y] = (byte)((source[i] << 2) & 0xFF | (((source[i + 1] >>> 4) & 0x03)));
      }
      if (++y < temp.length)
      {
         temp[y] = (byte)((source[i + 1] << 4) & 0xFF | ((((source[i+2] >>> 2) & 0x0F))));
      }

      return temp;
   }
}
