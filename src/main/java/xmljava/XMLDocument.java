/*
 * Reads a small subset of XML from a string into an XMLElement tree, and writes the tree back out
 * behind an XML declaration. loadFromString reads the input one character at a time through a
 * state machine. It keeps a linked stack of open elements in XMLListNode and tracks the current
 * parent, and it attaches attributes, namespaces, text runs and CDATA sections to the element on
 * top of that stack. The declaration's version and encoding go into fields that serialize reads
 * back, and serialize then appends the root element's own text. Each load first clears the root,
 * version and encoding, and a failed load records its code and stopping index for getError and
 * getStopIndex.
 */
package xmljava;

public class XMLDocument {

/**
 * loadFromString compares options with ==, so they do not combine as flags: a value of 3 matches
 * neither FORCE_UTF8 nor PRESERVE_WHITESPACES.
 */
public static final int XMLLOADOPT_NONE                 = 0;
public static final int XMLLOADOPT_PRESERVE_WHITESPACES = 1;
public static final int XMLLOADOPT_FORCE_UTF8           = 2;

/**
 * These are the result codes returned by loadFromString and loadFromBytes. A nonzero code is also
 * kept in error, with the index where parsing stopped kept in stopIndex.
 */
public static final int XMLLOAD_OK                  =   0;
public static final int XMLLOAD_UNEXPECTED_CHAR     =   1;
public static final int XMLLOAD_INVALID_ROOT        =   2;
public static final int XMLLOAD_INVALID_TAG_NAME    =   3;
public static final int XMLLOAD_UNEXPECTED_TAG      =   4;
public static final int XMLLOAD_FILE_CANT_READ      =   5;
public static final int XMLLOAD_UNEXPECTED_TEXT     =   6;
public static final int XMLLOAD_INVALID_ATTR_NAME   =   7;
public static final int XMLLOAD_NO_ROOT             =   8;
public static final int XMLLOAD_UNEXPECTED_END      =   9;

/**
 * Private parser states, each naming what the next character may be; in most states a character
 * outside the accepted set ends the load with an error code.
 */
private static final int PARSE_IDLE           =  0;
private static final int PARSE_TAG            =  1;
private static final int PARSE_TAG_NAME       =  2;
private static final int PARSE_TAG_CLOSE_MARK =  3;
private static final int PARSE_TAG_CLOSE_NAME =  4;
private static final int PARSE_SINGLE_TAG     =  5;
private static final int PARSE_TAG_NAME_END   =  6;
private static final int PARSE_TEXT           =  7;
private static final int PARSE_ATTR_NAME      =  8;
private static final int PARSE_ATTR_NAME_END  =  9;
private static final int PARSE_ATTR_VALUE_WAIT= 10;
private static final int PARSE_ATTR_VALUE     = 11;
private static final int PARSE_TAG_CLOSE_NAME_END = 12;
private static final int PARSE_TEXT_STARTED   = 13;
private static final int PARSE_STRUCTURE_TAG_NAME = 14;
private static final int PARSE_STRUCTURE_TAG_CLOSE_MARK = 15;
private static final int PARSE_STRUCTURE_TAG_NAME_END = 16;
private static final int PARSE_STRUCTURE_TAG = 17;
private static final int PARSE_STRUCTURE_ATTR_NAME = 18;
private static final int PARSE_STRUCTURE_ATTR_VALUE_WAIT = 19;
private static final int PARSE_STRUCTURE_ATTR_NAME_END = 20;
private static final int PARSE_STRUCTURE_ATTR_VALUE = 21;
private static final int PARSE_TAG_COMMENT_OR_CDATA = 22;
private static final int PARSE_CDATA_WAIT_END1 = 23;
private static final int PARSE_CDATA_WAIT_END2 = 24;
private static final int PARSE_CDATA_WAIT_END3 = 25;

/**
 * loadFromString overwrites all three of these fields, and serialize reads them back.
 */
private XMLElement root;
private String version;
private String encoding;

/**
 * Outcome of the last load; a successful load sets these to XMLLOAD_OK and 0.
 */
private int error;
private int stopIndex;


/**
 * Leaves root, version and encoding null, so a load or setRootElement must supply a root before
 * serialize is called.
 */
public XMLDocument(){

}

/**
 * Stores the given root and declaration values as they are, ready for serialize.
 */
public XMLDocument(XMLElement inRoot, String inVersion, String inEncoding){
     this.root = inRoot;
     this.version = inVersion;
     this.encoding = inEncoding;
}

/**
 * Builds the declaration from the version and encoding fields, leaving out each one that is null,
 * then appends the root's text and encodes it all as UTF-8. With version "1.0" and no encoding the
 * text begins <?xml version="1.0"?>, and with both null it begins <?xml?>. A root must be set
 * because its toString is called unconditionally, and null is returned if the encoding step
 * throws.
 */
public byte[] serialize(){
     String str;

     if(getVersion() == null) {
          str = "<?xml";
     }
     else {
          str = "<?xml version=\"" + getVersion() + "\"";
     }

     if(getEncoding() != null) str += " encoding=\"" + getEncoding() + "\"";
     str += "?>";

     str += getRootElement().toString();

     try{
          return str.getBytes("UTF-8");
     }
     catch(Exception err){
          return null;
     }

}


/**
 * Returns XMLLOAD_OK or an error code. openStack holds the elements whose end tag has not been
 * seen yet, newest first, and current is the element that new children go under; both are null
 * outside the root. startTxt marks where the current name, value or text began, and
 * substring(startTxt, i) cuts it out when its terminator arrives.
 */
public int loadFromString(String data, int options){
 int i;
 int state = PARSE_IDLE;

 int startTxt = 0;
 boolean forceUTF8;
 XMLListNode openStack = null;
 XMLElement current  = null;
 XMLElement tmpElem;
 XMLElement newElem;
 String attrName = null;
 String attrValue;
 String tagName;
 // Remembers which quote opened an element attribute value, so the other kind of quote may appear
 // inside it.
 char quote = 0;


 // forceUTF8 is on only when options is exactly XMLLOADOPT_FORCE_UTF8, and a declared encoding can
 // switch it off later.
 if(options == XMLLOADOPT_FORCE_UTF8)  forceUTF8 = true;
 else                                  forceUTF8 = false;

 // A load replaces whatever root and declaration the document held before.
 setRootElement(null);
 setVersion(null);
 setEncoding(null);


 // After the loop i equals data.length(), and the final checks report that value as the stop
 // index.
 for(i = 0; i<data.length(); i++)
   {
   switch(state)
   {
   // Only whitespace may come before the first tag. For example, "x<a/>" fails with
   // UNEXPECTED_CHAR at index 0.
   case PARSE_IDLE           : if(data.charAt(i) == '<') state = PARSE_TAG;
                               else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                               break;


   // After '<', a '/' starts an end tag, '?' a declaration, an ASCII letter an element name, and
   // '!' a CDATA section. Whitespace here is skipped, so "< a>" is read as <a>.
   case PARSE_TAG            : if(data.charAt(i) == '/') state = PARSE_TAG_CLOSE_MARK;
                               else if(data.charAt(i) == '?') {
                                  state = PARSE_STRUCTURE_TAG;
                               }
                               else if(data.charAt(i) >= 'A' && data.charAt(i)<='Z' ||data.charAt(i) >= 'a' && data.charAt(i)<='z') {
                                  startTxt = i;
                                  state = PARSE_TAG_NAME;
                               }
                               else if(data.charAt(i) == '!') {
                                  state = PARSE_TAG_COMMENT_OR_CDATA;
                                  startTxt = i;
                               }
                               else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                               break;


  // When the name ends, the new element becomes the root if none exists; otherwise it must go
  // under current. So the b in "<a></a><b>" fails with INVALID_ROOT. The element is then pushed
  // and becomes current. A '>' moves straight to text, while whitespace moves on to reading
  // attributes. Characters after the first may be ASCII letters, digits or ':'.
  case PARSE_TAG_NAME        : if(isWhiteSpace(data.charAt(i)) || data.charAt(i) == '>') {
                                  tagName = data.substring(startTxt, i);
                                  XMLElement newElm = new XMLElement(tagName, false);

                                  if(getRootElement() == null) setRootElement(newElm); /* First tag is the root */
                                  else if(current == null) return throwError(XMLLOAD_INVALID_ROOT, i);

                                  openStack = new XMLListNode(newElm, openStack);

                                  if(current != null) current.appendChild(newElm);
                                  current = newElm;
                                  if(data.charAt(i) == '>') state = PARSE_TEXT;
                                  else                      state = PARSE_TAG_NAME_END;
                               }
                               else if(data.charAt(i) == '/'){
                                  // An element written as <name/> is appended to current, or becomes
                                  // the root when none is set, and is never pushed, so its '/' needs no pop.
                                  newElem = new XMLElement(data.substring(startTxt, i), false);
                                  if(getRootElement() == null) setRootElement(newElem);
                                  else if(current == null) return throwError(XMLLOAD_INVALID_ROOT, i);
                                  else current.appendChild(newElem);
                                  state = PARSE_SINGLE_TAG;
                               }
                               else if( (data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') ||
                                        (data.charAt(i) >= 'a' && data.charAt(i) <= 'z') ||
                                        (data.charAt(i) >= '0' && data.charAt(i) <= '9') ||  data.charAt(i)== ':' ) {

                               }
                               else return throwError(XMLLOAD_INVALID_TAG_NAME, i);
                               break;

  // After the name inside a start tag, a letter begins an attribute name, '>' opens the element
  // for content, and '/' ends it at once. That element was pushed when its name ended, so the '/'
  // pops it and current falls back to the new top, or to null when the stack empties.
  case PARSE_TAG_NAME_END    : if((data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') || (data.charAt(i) >= 'a' && data.charAt(i) <= 'z')){
                                  state = PARSE_ATTR_NAME;
                                  startTxt = i;
                               }
                               else if(data.charAt(i) == '>') state = PARSE_TEXT;
                               else if(data.charAt(i) == '/') {
                                  /* Self-closing tag: it has no children, so leave it */
                                  openStack = openStack.getNext();
                                  // For "<a><b />", the pop leaves a on top, so a becomes current
                                  // again.
                                  if(openStack != null) {
                                     current = (XMLElement)openStack.getItem();
                                  }
                                  else current = null;
                                  state = PARSE_SINGLE_TAG;
                               }
                               else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                               break;

  // After the '/' of an empty-element tag, only whitespace may come before the '>'.
  case PARSE_SINGLE_TAG      : if(data.charAt(i) == '>')      state = PARSE_TEXT;
                               else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                               break;

  // A '<' starts the next tag. A whitespace character is skipped unless options is exactly
  // XMLLOADOPT_PRESERVE_WHITESPACES and a root exists. Any other character starts a text run, but
  // only while an element is open, so text before the root or after it closes is ignored.
  case PARSE_TEXT            : if(data.charAt(i) == '<')   { state = PARSE_TAG; }
                               else if (!(isWhiteSpace(data.charAt(i)) && (options != XMLLOADOPT_PRESERVE_WHITESPACES || getRootElement() == null))) {
                                     if(openStack != null) {
                                        state = PARSE_TEXT_STARTED;
                                        startTxt = i;
                                     }
                               }
                               break;

  // A text run lasts until the next '<', which it consumes, so the state goes straight to
  // PARSE_TAG. The run, trailing whitespace included, becomes a text child (the true flag) of the
  // element on top of the stack. For "<a>hi <b/></a>", a gets the text "hi " before b.
  case PARSE_TEXT_STARTED    : if(data.charAt(i) == '<' ) {
                                  if(openStack == null) return throwError(XMLLOAD_UNEXPECTED_TEXT, i);
                                  tmpElem = (XMLElement)openStack.getItem();
                                  tagName = data.substring(startTxt, i);
                                  // With forceUTF8, the text is encoded as UTF-8 and decoded again
                                  // with the platform default charset. The re-decoded string is
                                  // kept only when its length differs from the text as read.
                                  if(forceUTF8)
                                     {
                                     byte[] utf8buf = null;

                                     try{ utf8buf = tagName.getBytes("UTF-8"); }
                                     catch(Exception err){}

                                     String utf8str = new String(utf8buf);
                                     if(tagName.length() != utf8str.length()) {
                                       newElem = new XMLElement(utf8str, true);
                                     }
                                     else newElem = new XMLElement(tagName, true);
                                  }
                                  else newElem = new XMLElement(tagName, true);

                                  tmpElem.appendChild(newElem);
                                  state = PARSE_TAG;
                               }
                               break;

  // An attribute name may take ASCII letters, digits, ':' and '_' after its first letter, and it
  // ends at whitespace or '='.
  case PARSE_ATTR_NAME       : if(isWhiteSpace(data.charAt(i)) || data.charAt(i) == '=') {
                                  attrName = data.substring(startTxt, i);
                                  if(data.charAt(i) == '=') state = PARSE_ATTR_VALUE_WAIT;
                                  else                      state = PARSE_ATTR_NAME_END;
                               }
                               else if((data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') ||
                                       (data.charAt(i) >= 'a' && data.charAt(i) <= 'z') ||
                                       (data.charAt(i) >= '0' && data.charAt(i) <= '9') || (data.charAt(i)==':') || (data.charAt(i)=='_')) { }
                               else return throwError(XMLLOAD_INVALID_ATTR_NAME, i);
                               break;

  case PARSE_ATTR_NAME_END   : if(data.charAt(i) == '=') state = PARSE_ATTR_VALUE_WAIT;
                               else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                               break;

  // Only the same kind of quote ends the value, so in title="it's" the apostrophe stays part of
  // the value.
  case PARSE_ATTR_VALUE_WAIT : if(data.charAt(i)=='"' || data.charAt(i)=='\'') { quote = data.charAt(i); startTxt = i + 1; state = PARSE_ATTR_VALUE; }
                               else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                               break;

  // The value goes to the element on top of the stack. xmlns gives a namespace with a null prefix,
  // xmlns:p gives prefix p (the text after the six-character "xmlns:"), and any other name gives
  // an ordinary attribute. Parsing then goes back to reading further attributes or the tag's end.
  case PARSE_ATTR_VALUE      : if(data.charAt(i) == quote){
                                  if(openStack == null) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                                  tmpElem = (XMLElement)openStack.getItem();
                                  attrValue = data.substring(startTxt, i);
                                  if(attrName.equals("xmlns")) {
                                     tmpElem.appendNamespace(new XMLNameSpace(null, attrValue));
                                  }
                                  else if(attrName.startsWith("xmlns:")) {
                                     tmpElem.appendNamespace(new XMLNameSpace(attrName.substring(6, attrName.length()), attrValue));
                                  }
                                  else {
                                   tmpElem.appendAttribute(new XMLAttribute(attrName, attrValue));
                                  }
                                  state = PARSE_TAG_NAME_END;
                               }
                               break;

  // An end tag's name must start with an ASCII letter, and whitespace between "</" and the name is
  // skipped.
  case PARSE_TAG_CLOSE_MARK  : if((data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') || (data.charAt(i) >= 'a' && data.charAt(i) <= 'z')){
                                  state = PARSE_TAG_CLOSE_NAME;
                                  startTxt = i;
                               }
                               else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                               break;

  // When the end tag's name ends, the top of the stack is popped and its name must equal the end
  // tag's. So "<a></b>" fails with UNEXPECTED_TAG, and so does an end tag while no element is
  // current. current then moves to the new top, or to null once the root closes.
  case PARSE_TAG_CLOSE_NAME  : if(isWhiteSpace(data.charAt(i)) || data.charAt(i) == '>') {
                                  if(current == null) return throwError(XMLLOAD_UNEXPECTED_TAG, i);
                                  if(openStack != null) {
                                     tmpElem = (XMLElement)openStack.getItem();
                                  }
                                  else tmpElem = null;
                                  openStack = openStack.getNext();

                                  tagName = data.substring(startTxt, i);

                                  if(tmpElem.getName().equals(tagName) == false) return throwError(XMLLOAD_UNEXPECTED_TAG, i);
                                  if(openStack != null) {
                                     current = (XMLElement)openStack.getItem();
                                  }
                                  else current = null;

                                  if(data.charAt(i) == '>') state = PARSE_TEXT;
                                  else                      state = PARSE_TAG_CLOSE_NAME_END;
                               }
                               else if( (data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') ||
                                        (data.charAt(i) >= 'a' && data.charAt(i) <= 'z') ||
                                        (data.charAt(i) >= '0' && data.charAt(i) <= '9') || (data.charAt(i)==':') ) { }
                               else return throwError(XMLLOAD_INVALID_TAG_NAME, i);
                               break;

 // Only whitespace may come before the '>'. current is reloaded from the stack top, which the name
 // step has already done.
 case PARSE_TAG_CLOSE_NAME_END : if(data.charAt(i) == '>'){
                                    if(openStack != null) {
                                       current = (XMLElement)openStack.getItem();
                                    }
                                    else current = null;
                                    state = PARSE_TEXT;
                                 }
	                         else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
	                         break;

  // A declaration name starts with an ASCII letter and continues with letters or digits. So
  // <?xml-stylesheet fails at the '-' with INVALID_TAG_NAME.
  case PARSE_STRUCTURE_TAG  : if((data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') || (data.charAt(i) >= 'a' && data.charAt(i) <= 'z')){
                                 state = PARSE_STRUCTURE_TAG_NAME;
                                 startTxt = i;
                              }
                              else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                              break;

  // The name only has to begin with "xml", so <?xmlfoo ?> is accepted, while <?abc ?> fails with
  // INVALID_TAG_NAME.
  case PARSE_STRUCTURE_TAG_NAME: if(isWhiteSpace(data.charAt(i)) || data.charAt(i) == '?'){
                                    if(!data.substring(startTxt, i).startsWith("xml")) return throwError(XMLLOAD_INVALID_TAG_NAME, i);
                                    if(data.charAt(i) == '?') state = PARSE_STRUCTURE_TAG_CLOSE_MARK;  // No attributes specified (corrupted document)
                                    else                      state = PARSE_STRUCTURE_TAG_NAME_END;
                                 }
                                 else if( (data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') ||
                                          (data.charAt(i) >= 'a' && data.charAt(i) <= 'z') ||
                                          (data.charAt(i) >= '0' && data.charAt(i) <= '9') ) { }
                                 else return throwError(XMLLOAD_INVALID_TAG_NAME, i);
                                 break;

  // After the '?', optional whitespace and then '>' end the declaration, and parsing carries on as
  // it does between tags.
  case PARSE_STRUCTURE_TAG_CLOSE_MARK : if(data.charAt(i) == '>') state = PARSE_TEXT;
                                        else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                                        break;

  // After the declaration name or a value, a letter begins the next attribute and '?' begins the
  // close.
  case PARSE_STRUCTURE_TAG_NAME_END  :  if((data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') ||
                                           (data.charAt(i) >= 'a' && data.charAt(i) <= 'z')){
                                            state = PARSE_STRUCTURE_ATTR_NAME;
                                            startTxt = i;
                                        }
                                        else if(data.charAt(i) == '?') state = PARSE_STRUCTURE_TAG_CLOSE_MARK; 
	                                else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
	                                break;

 // Declaration attribute names take letters, digits and '_' after their first letter.
 case PARSE_STRUCTURE_ATTR_NAME: if(isWhiteSpace(data.charAt(i)) || data.charAt(i) == '=') {
                                    attrName = data.substring(startTxt, i);
                                    if(data.charAt(i) == '=') state = PARSE_STRUCTURE_ATTR_VALUE_WAIT;
                                    else                      state = PARSE_STRUCTURE_ATTR_NAME_END;
                                 }
                                 else if((data.charAt(i) >= 'A' && data.charAt(i) <= 'Z') ||
                                         (data.charAt(i) >= 'a' && data.charAt(i) <= 'z') ||
                                         (data.charAt(i) >= '0' && data.charAt(i) <= '9') || (data.charAt(i)=='_')) { }
                                 else return throwError(XMLLOAD_INVALID_ATTR_NAME, i);
                                 break;

 case PARSE_STRUCTURE_ATTR_NAME_END : if(data.charAt(i) == '=') state = PARSE_STRUCTURE_ATTR_VALUE_WAIT;
                                      else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                                      break;

 // No quote is recorded here, so either quote opens the value and either quote ends it.
 case PARSE_STRUCTURE_ATTR_VALUE_WAIT : if(data.charAt(i)=='"' || data.charAt(i)=='\'') { startTxt = i + 1; state = PARSE_STRUCTURE_ATTR_VALUE; }
                                        else if(isWhiteSpace(data.charAt(i)) == false) return throwError(XMLLOAD_UNEXPECTED_CHAR, i);
                                        break;

 // Only version and encoding are accepted, each of them once. A repeated one, or any other name
 // such as standalone, fails with INVALID_ATTR_NAME at the closing quote. forceUTF8 stays on only
 // if it was already on and the encoding is not UTF-8 in any letter case, so encoding="utf-8"
 // turns it off.
 case PARSE_STRUCTURE_ATTR_VALUE : if(data.charAt(i) == '"' || data.charAt(i) == '\''){
                                      String value = data.substring(startTxt, i);
                                      if(attrName.equals("version") && getVersion() == null) {
                                         setVersion(value);
                                         state = PARSE_STRUCTURE_TAG_NAME_END;
                                      }
                                      else if(attrName.equals("encoding") && getEncoding() == null) {
                                         setEncoding(value);
                                         if(forceUTF8 && !value.equalsIgnoreCase("UTF-8")) forceUTF8 = true;
                                         else forceUTF8 = false;
                                         state = PARSE_STRUCTURE_TAG_NAME_END;
                                      }
                                      else return throwError(XMLLOAD_INVALID_ATTR_NAME, i);
                                  }
                                  break;

 // A '[' enters the CDATA scan, but only inside an element; otherwise the load fails with
 // UNEXPECTED_TEXT. Any character other than '-' or '[' is passed over while waiting for one of
 // them.
 case PARSE_TAG_COMMENT_OR_CDATA : if(data.charAt(i) == '-') return throwError(XMLLOAD_UNEXPECTED_CHAR, i);  // Simple comment not allowed
                                   else if(data.charAt(i) == '['){
                                      if(openStack == null) return throwError(XMLLOAD_UNEXPECTED_TEXT, i);
                                      state = PARSE_CDATA_WAIT_END1;
                                   }
                                   break;

  // These three states match "]]>". A ']' followed by anything else goes back to waiting for the
  // first ']', except that a further ']' after "]]" keeps waiting for the '>'.
  case PARSE_CDATA_WAIT_END1 : if(data.charAt(i) == ']') state = PARSE_CDATA_WAIT_END2;
                               break;

  case PARSE_CDATA_WAIT_END2: if(data.charAt(i) == ']') state = PARSE_CDATA_WAIT_END3;
                               else                      state = PARSE_CDATA_WAIT_END1;
                               break;

  // On "]]>", the whole section from the '<' before the '!' (startTxt - 1) through the '>' (i + 1)
  // is kept, markup included, as a text child of the top element, with the same forceUTF8 handling
  // as text. For "<a><![CDATA[x]]></a>", a gets the text <![CDATA[x]]>.
  case PARSE_CDATA_WAIT_END3: if(data.charAt(i) == '>') {
                                 tmpElem = (XMLElement)openStack.getItem();
                                 tagName = data.substring(startTxt-1, i+1);
                                 if(forceUTF8)
                                    {
                                    byte[] utf8buf = null;

                                    try{ utf8buf = tagName.getBytes("UTF-8"); }
                                    catch(Exception err){}

                                    String utf8str = new String(utf8buf);
                                    if(tagName.length() != utf8str.length()) {
                                      newElem = new XMLElement(utf8str, true);
                                    }
                                    else newElem = new XMLElement(tagName, true);
                                 }
                                 else newElem = new XMLElement(tagName, true);

                                 tmpElem.appendChild(newElem);
                                 state = PARSE_TEXT;
                              }
                              else if(data.charAt(i) == ']') state = PARSE_CDATA_WAIT_END3;
                              else state = PARSE_CDATA_WAIT_END1;
                              break;
  }
}

 // When no root was read, including for empty input, the load returns NO_ROOT with stopIndex
 // data.length(). An element still open at the end returns UNEXPECTED_END, as "<a><b></b>" does.
 if(getRootElement() == null) return throwError(XMLLOAD_NO_ROOT, i);
 if(openStack != null) return throwError(XMLLOAD_UNEXPECTED_END, i);

 // Success clears any code left by an earlier failed load. A failed load instead keeps whatever
 // root, version and encoding were set before the error.
 error = XMLLOAD_OK;
 stopIndex = 0;

 return XMLLOAD_OK;
}


/**
 * Only the bytes from offset up to offset + len are decoded. The result code and error fields all
 * come from loadFromString.
 */
public int loadFromBytes(byte[] data, int offset, int len, int options){
String strdata;

  // The bytes are decoded as UTF-8.
  strdata = new String(data, offset, len, java.nio.charset.Charset.forName("UTF-8"));
  return loadFromString(strdata, options);
}


/**
 * Records the code and the failing index in the error fields and returns the code, so each failing
 * state can end the load with a single return. No exception is raised.
 */
private int throwError(int errorCode, int idx){
   error = errorCode;
   stopIndex = idx;
   return error;
}

public String getVersion()                {return version; }
public String getEncoding()               {return encoding;}
public void   setEncoding(String value)   { encoding = value; }
public void   setVersion(String value)    { this.version = value; }

public XMLElement getRootElement()        {return this.root;}
public void setRootElement(XMLElement data)         {this.root = data;}

/**
 * Index of the character where the last load stopped with an error, or 0 after a success.
 */
public int getStopIndex()                  {return stopIndex; }

public int getError()                     { return error; }


/**
 * Needs a root element, just as serialize does, because it returns serialize's output as a String.
 */
@Override
public String toString(){
  // serialize() produces UTF-8 bytes, and they are decoded here as UTF-8.
  return new String(this.serialize(), java.nio.charset.Charset.forName("UTF-8"));
}


/**
 * Only space, tab, newline and carriage return count as whitespace, so a form feed, for example,
 * is treated as content.
 */
private boolean isWhiteSpace(char ch){
  return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
}


}
