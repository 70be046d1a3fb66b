/*
 * Singly linked list node whose item points to the payload and next to the following node.
 * XMLElement extends it, so payloads and wrappers share one type. Name calls go through to the
 * item.
 */
package xmljava;

public class XMLListNode {

    public static final String ELEMENT_TYPE_TAG = "T";
    public static final String ELEMENT_TYPE_TEXT = "X";

    private XMLListNode item;
    private XMLListNode next;

    public XMLListNode(){
    }

    public XMLListNode(XMLListNode item, XMLListNode next){
        setItem(item);
        setNext(next);
    }

    public String getName(){
        return (getItem() != null) ? getItem().getName() : null;
    }

    public void setName(String name){
        XMLListNode item = this.item;
        if (item != null)
            item.setName(name);
    }

    public XMLListNode getItem(){
        return this.item;
    }

    public void setItem(XMLListNode item){
        this.item = item;
    }

    public XMLListNode getNext(){
        return this.next;
    }

    public void setNext(XMLListNode next){
        this.next = next;
    }

    public boolean hasNext(){
        return this.next != null;
    }

    /**
     * Orders by String.compareTo on the item names, with null counted as empty.
     */
    public int compareTo(XMLListNode xmlListNode){
        return ((getName() == null) ? "" : getName()).compareTo((xmlListNode.getName() != null) ? xmlListNode.getName() : "");
    }

    /**
     * Clones the item and then the whole tail recursively, so recursion depth equals list length.
     */
    public XMLListNode clone(){
        XMLListNode listNodeClon = new XMLListNode();
        if (this.item != null)
            listNodeClon.item = this.item.clone();
        if (this.next != null)
            listNodeClon.next = this.next.clone();

        return listNodeClon;
    }
}
