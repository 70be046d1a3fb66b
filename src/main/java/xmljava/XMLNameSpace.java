/*
 * Namespace declaration that serializes as xmlns="value" when it has no prefix, or
 * xmlns:prefix="value" otherwise.
 */
package xmljava;

public class XMLNameSpace extends XMLAttribute{

    public XMLNameSpace(String name, String text) {
        super(name, text);
    }

    @Override
    public byte[] serialize() {
        byte[] data = null;
        String tmpString = ((getName() != null) ? "xmlns:" + getName() : "xmlns") + "=\"";
        tmpString += getValue() + "\"";
        try{
            data = tmpString.getBytes("UTF-8");
        }
        catch(Exception e){}
        return data;
    }
}
