/*
 * Builds and queries a small in-memory XML tree and writes it back as UTF-8 markup. Each element
 * keeps its children, attributes and namespace declarations in separate singly linked lists of
 * XMLListNode wrappers, edited only through listAppend and listRemove. Children also get a parent
 * link, and XMLEnumNamespaces follows that link upward. Text lives in child elements of text type
 * whose name field holds the text. serialize rebuilds markup recursively through each child's
 * toString.
 */
package xmljava;

public class XMLElement extends XMLListNode{

    /**
     * Tag name for a tag element; for a text node this field holds the text itself.
     */
    private String name;
    /**
     * Only ever set to one of the two XMLListNode type constants, so comparing it with == works.
     */
    private String type;
    private XMLListNode children;
    private XMLListNode namespaces;
    private XMLElement parent;
    private XMLListNode attrs;

    public XMLElement(String name){
        this(name, null);
    }

    public XMLElement(String name, String text){
        setName(name);
        this.type = XMLListNode.ELEMENT_TYPE_TAG;
        if (text != null){
            XMLElement child = new XMLElement(text, true);
            appendChild(child);
        }
    }

    public XMLElement(String name, boolean isTextNode){
        setName(name);
        this.type = isTextNode ? XMLListNode.ELEMENT_TYPE_TEXT : XMLListNode.ELEMENT_TYPE_TAG;
    }

    public String getName(){
        return this.name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getType(){
        return this.type;
    }

    public XMLListNode getChildren(){
        return this.children;
    }

    public void setNamespaces(XMLListNode namespaces){
        this.namespaces = namespaces;
    }

    public void appendChild(XMLElement child){
        child.setParent(this);
        this.children = listAppend(this.children, child, false);
    }

    public void removeChild(XMLElement child){
        this.children = listRemove(this.children, child);
    }

    /**
     * Keeps attributes sorted by name: with "a" and "c" present, "b" goes between them. serialize
     * writes attributes in this list order.
     */
    public void appendAttribute(XMLAttribute attrb){
        this.attrs = listAppend(this.attrs, attrb, true);
    }

    public void appendAttributeUnsorted(XMLAttribute attrb){
        this.attrs = listAppend(this.attrs, attrb, false);
    }

    public void removeAttribute(XMLAttribute attrb){
        this.attrs = listRemove(this.attrs, attrb);
    }

    /**
     * Namespaces stay sorted by prefix, and a null prefix compares as an empty string, so it sorts
     * first.
     */
    public void appendNamespace(XMLNameSpace ns){
        this.namespaces = listAppend(this.namespaces, ns, true);
    }

    /**
     * Returns the possibly new head, and callers must store it. Unsorted, the walk reaches the
     * tail and the new node is appended there. Sorted, the walk stops at the first greater name,
     * so inserting c into a, c, c gives a, c, c, c, with the new node after the equal names.
     */
    public static XMLListNode listAppend(XMLListNode list, XMLListNode item, boolean sort){
        XMLListNode nnode = new XMLListNode(item, null);
        if (list != null){
            XMLListNode ref = null;
            for(XMLListNode item1 = list; item1 != null; item1 = item1.getNext()){
                if (sort && item1.compareTo(item) > 0) break;  // If sort == false compareTo is never called
                ref = item1;
            }
            if (ref != null){
                nnode.setNext(ref.getNext());
                ref.setNext(nnode);
            }else{
                nnode.setNext(list);
                list = nnode;
            }
        }else{
            list = nnode;
        }
        return list;
    }

    /**
     * Matches by identity, not equals, and unlinks only the first such node. When no node matches,
     * the list comes back unchanged.
     */
    public XMLListNode listRemove(XMLListNode list, XMLListNode item){
        if (list == null) return list;
        XMLListNode ant = null;
        XMLListNode nodo;
        for(nodo = list; nodo != null; nodo = nodo.getNext()){
            if (nodo.getItem() == item) break;
            ant = nodo;
        }
        if (nodo == null) return list;
        if (ant == null){
            list = nodo.getNext();
        }else{
            ant.setNext(nodo.getNext());
        }
        return list;
    }

    public XMLElement getFirstChild(String name){
        return getNextSibling(null, name);
    }

    /**
     * Locates sibling by identity and continues after it; a null sibling starts at the first
     * child. A null name accepts the next node of any type. A sibling that is not a child yields
     * null.
     */
    public XMLElement getNextSibling(XMLElement sibling, String name){
        XMLListNode item = this.children;
        if (sibling != null){
            for(; item != null; item = item.getNext())
                if (item.getItem() == sibling) break;
            if (item != null) item = item.getNext();
        }
        for(; (item != null) && (name != null) && !name.equals(item.getName()); item = item.getNext());
        return (XMLElement) ((item != null) ? ((XMLElement) item.getItem()) : null);
    }

    public XMLAttribute getFirstAttribute(){
        return getNextAttribute(null);
    }

    public XMLAttribute getNextAttribute(XMLAttribute value){
        XMLListNode item = this.attrs;
        if(value != null){
            for(; item != null; item = item.getNext())
                if (item.getItem() == value) break;
            if (item != null) item = item.getNext();
        }
        return (XMLAttribute) ((item != null) ? ((XMLAttribute) item.getItem()) : null);
    }

    /**
     * A null name matches nothing; otherwise the first attribute in list order with that name is
     * returned.
     */
    public XMLAttribute getAttributeWithName(String name){
        XMLListNode item = this.attrs;
        if (name == null) return null;
        for(; item != null; item = item.getNext()){
            if (name.equals(item.getName())) return (XMLAttribute) item.getItem();
        }
        return null;
    }

    public XMLElement[] selectElements(String name){
        return selectElementsWithAttribute(name, null, null);
    }

    public XMLElement[] selectElementsWithAttribute(String name, String attrb, String value){
        XMLListNode matches = selectNodesWithAttribute(name, attrb, value);
        int matchesCount = listCountItems(matches);
        XMLElement[] items = new XMLElement[matchesCount];
        int index = 0;
        for(; matches != null; matches = matches.getNext(), index++){
            items[index] = (XMLElement) matches.getItem();
        }
        return items;
    }

    /**
     * Each null filter is ignored. With attrb given, that attribute must exist and, if value is
     * also given, hold exactly that value. With only value given, any attribute holding it
     * suffices. With all three null every node matches, text nodes included.
     */
    private XMLListNode selectNodesWithAttribute(String name, String attrb, String value){
        boolean iguales = true;
        if ((name == null) || name.equals(getName())) iguales = true; else iguales = false;
        if (iguales){
            if (attrb != null){
                XMLAttribute attrb1 = getAttributeWithName(attrb);
                if (attrb1 == null) iguales = false;
                if (iguales){
                    if (value != null) iguales = (value.equals(attrb1.getValue())) ? true : false; else iguales = true;
                }
            }else if(value != null){
                XMLListNode item = this.attrs;
                iguales = false;
                while((item != null) && !iguales){
                    iguales = (value.equals(((XMLAttribute) item.getItem()).getValue())) ? true : false;
                    item = item.getNext();
                }
            }
        }
        XMLListNode list = null;
        if (iguales) list = listAppend(null, this, false);
        XMLListNode children = this.children;
        // Moves each child's matches over one at a time, appending at the tail and removing from
        // the head of nodes2, so the result stays in pre-order with this element first.
        while(children != null){
            XMLListNode nodes2 = ((XMLElement) children.getItem()).selectNodesWithAttribute(name, attrb, value);
            while(nodes2 != null){
                list = listAppend(list, nodes2.getItem(), false);
                nodes2 = listRemove(nodes2, nodes2.getItem());
            }
            children = children.getNext();
        }
        return list;
    }

    /**
     * Searches the whole subtree for attribute "Id" before trying "id", and returns the first
     * match in pre-order.
     */
    public XMLElement selectElementWithId(String id){
        XMLListNode item = selectNodesWithAttribute(null, "Id", id);
        if (item == null) item = selectNodesWithAttribute(null, "id", id);
        return (XMLElement) ((item != null) ? ((XMLElement) item.getItem()) : null);
    }

    /**
     * Takes the first child with each segment's name in turn; a missing step yields null.
     */
    public XMLElement getFirstChildWithPath(String path){
        XMLListNode pathList = splitPath(path);
        XMLElement element = this;
        while((element != null) && (pathList != null)){
            element = element.getFirstChild(pathList.getName());
            pathList = pathList.getNext();
        }
        return element;
    }

    /**
     * Cuts at each '/' and at the end, so "a/" gives "a" and "". Each segment is carried as the
     * name of a throwaway element.
     */
    private XMLListNode splitPath(String path){
        int start = 0;
        XMLListNode list = null;
        int pathLength = path.length();
        for(int i = 0; i <= path.length(); i++){
            if (pathLength == i || path.charAt(i) == '/'){
                String s1 = path.substring(start, i);
                XMLElement element = new XMLElement(s1);
                list = listAppend(list, element, false);
                start = i + 1;
            }
        }
        return list;
    }

    /**
     * Walks from nodo up through its parents and skips prefixes already collected, so the
     * declaration nearest nodo wins for its prefix.
     */
    public static XMLListNode XMLEnumNamespaces(XMLListNode list, XMLElement nodo) {
        while (nodo != null) {
            XMLListNode ns = nodo.namespaces;
            while (ns != null) {
                if (XMLGetNamespace(list, ns.getItem().getName()) == null) {
                    list = listAppend(list, ns.getItem(), true);
                }
                ns = ns.getNext();
            }
            nodo = nodo.getParent();
        }
        return list;
    }

    private static XMLAttribute XMLGetNamespace(XMLListNode list, String ns) {
        String sname;
        if (ns == null) {
            ns = "";
        }
        for (; list != null; list = list.getNext()) {
            sname = list.getItem().getName();
            if (sname == null) {
                sname = "";
            }
            if (ns.equals(sname)) {
                break;
            }
        }
        return (XMLAttribute) ((list != null) ? list.getItem() : null);
    }

    private int listCountItems(XMLListNode list){
        int count = 0;
        while(list != null){
            count++;
            list = list.getNext();
        }
        return count;
    }

    /**
     * Returns the first child's name, which is its text when that child is a text node; further
     * children are ignored.
     */
    public String getText(){
        XMLListNode textList = this.children;
        return (textList == null) ? null : textList.getName();
    }

    /**
     * Writes namespaces and then attributes in list order, then the children. The end tag is
     * always explicit, so an empty element is written as a start and end pair.
     */
    public byte[] serialize(){
        byte[] data = null;
        String tmpString = "";
        if (getType() == XMLListNode.ELEMENT_TYPE_TEXT){
            tmpString = "" + ((getName() != null) ? getName() : "");
            try {
                data = tmpString.getBytes("UTF-8");
            }catch(Exception e){}
            return data;
        }
        tmpString = "<" + getName();
        for(XMLListNode namespacesList = this.namespaces; namespacesList != null; namespacesList = namespacesList.getNext())
            tmpString += " " + namespacesList.getItem().toString();

        for(XMLListNode attribList = this.attrs; attribList != null; attribList = attribList.getNext())
            tmpString += " " + attribList.getItem().toString();

        tmpString += ">";

        for(XMLListNode childrenList = this.children; childrenList != null; childrenList = childrenList.getNext())
            tmpString += childrenList.getItem().toString();

        tmpString += "</" + getName() + ">";
        try {
            data = tmpString.getBytes("UTF-8");
        }catch(Exception e){}
        return data;
    }

    public XMLElement getParent(){
        return this.parent;
    }

    public void setParent(XMLElement parent){
        this.parent = parent;
    }

    public String toString(){
        return new String(serialize(), java.nio.charset.Charset.forName("UTF-8"));
    }

    /**
     * Clones the child, attribute and namespace lists deeply. The parent link is not copied, so
     * the copy is a detached root.
     */
    public XMLElement clone(){
        XMLElement elementClone = new XMLElement(null);
        elementClone.setItem((getItem() != null) ? getItem().clone() : null);
        elementClone.setNext((getNext() != null) ? getNext().clone() : null);
        elementClone.name = getName();
        elementClone.type = getType();
        elementClone.children = (this.children != null) ? this.children.clone() : null;
        elementClone.attrs = (this.attrs != null) ? this.attrs.clone() : null;
        elementClone.namespaces = (this.namespaces != null) ? this.namespaces.clone() : null;
        return elementClone;
    }
}
