/*
 * Holds one name/value attribute node and renders it as name="value" in UTF-8, escaping the value.
 */
package xmljava;

public class XMLAttribute extends XMLListNode
{
   private String value;
   private String name;

   public XMLAttribute(String name, String value)
   {
      this.setName(name);
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getValue()
   {
      return value;
   }

   /**
    * A null value serializes as an empty pair of quotes; if encoding fails, null is returned.
    */
   public byte[] serialize()
   {
      String str = this.getName() + "=\"";
      if (this.getValue() != null)
      {
         str += escape(this.getValue());
      }
      str += "\"";
      byte[] result = null;
      try
      {
         result = str.getBytes("UTF-8");
      }
      catch (Exception e)
      {
      }
      return result;
   }

   public String toString()
   {
      return new String(this.serialize(), java.nio.charset.Charset.forName("UTF-8"));
   }

   /**
    * '&' is left as it is: a parsed value keeps its entity references, which would be escaped again.
    */
   private static String escape(String s)
   {
      // Only '<' and the double quote are replaced, as neither may appear unescaped inside a
      // double-quoted value.
      return s.replace("<", "&lt;").replace("\"", "&quot;");
   }

   public XMLAttribute clone()
   {
      XMLAttribute attr = new XMLAttribute(null, null);

      // The item and next node are copied through their own clone methods rather than shared with
      // this attribute.
      attr.setItem(this.getItem() != null ? this.getItem().clone() : null);
      attr.setNext(this.getNext() != null ? this.getNext().clone() : null);
      attr.name = this.name;
      attr.value = this.value;

      return attr;
   }
}
