package waba.io.json;

import waba.sys.Convert;
import waba.util.Vector;

/**
 * Base json object. JSON objects can also be created directly and serialized with toString().
 *
 */
public class JSONObject 
{
    /**
     * Root object kind. Contains a child list of properties, array or constant.
     */
    public static final int JSON_KIND_OBJECT = 1;
    
    /**
     * An array kind which contains a child list.
     */
    public static final int JSON_KIND_ARRAY = 2;
    
    /**
     * The name of an object or property.
     */
    public static final int JSON_KIND_NAME = 3;
    
    /**
     * A string value, not numbers.
     */
    public static final int JSON_KIND_STRING = 4;
    
    /**
     * All kind of numbers to float value without discrimination.
     */
    public static final int JSON_KIND_NUMBER = 5;
    
    /**
     * A single property of an object. Contains a kind "name" and a value object. The value can be
     * a string, number, contant, array or object.
     */
    public static final int JSON_KIND_PROPERTY = 6;
    
    /**
     * A JSON constant. True, false or null values. 
     */
    public static final int JSON_KIND_CONSTANT = 7;
    
    
    // kind
    // name
    // string value
    // object value (another type of value, array or object)
    // childs (array or object only).
    
    private int kind;
    /**
     * Only the three-argument constructor sets this. Property kinds rely on it being non-null when
     * they are serialized or searched by name.
     */
    private JSONObject name;
    private String stringValue;
    private JSONObject objectValue;
    /**
     * Created lazily by the first method that touches the children, so a freshly built object
     * holds null here.
     */
    private Vector<JSONObject> childs;
    
    /**
     * Leaves every field null and kind zero. The public constructors chain here before setting
     * their own fields.
     */
    private JSONObject() {}
    
    /**
     * Build a JSON object of the selected kind.
     */
    public JSONObject(int kind) {
        this();
        this.kind = kind;
    }
    
    /**
     * Build a JSON object which stores a string and of the required kind.
     */
    public JSONObject(int kind, String value) {
        this();
        this.kind = kind;
        this.stringValue = value;
    }
    
    /**
     * Build a JSON object which stores another JSON object and is of the required kind.
     */
    public JSONObject (int kind, JSONObject value) {
        this();
        this.kind = kind;
        this.objectValue = value;
    }
    
    /**
     * Build a JSON object which stores a JSON object property. This constructor is to store properties and
     * accept two other JSON objects for name and property value. The property value needs to be an object
     * too.
     */
    public JSONObject (int kind, JSONObject name,  JSONObject value) {
        this();
        this.kind = kind;
        this.name = name;
        this.objectValue = value;
    }

    /**
     * Will retrieve a string representation of the JSON object. This method stringifies the whole
     * object underlying hierarchy. If the retrieved object is an array, it will serialize all the inner
     * items of the array.
     */
    public String toString()
    {
        if (childs == null) childs = new Vector<JSONObject>();
        
        switch(kind) 
        {
            case JSON_KIND_OBJECT:
            case JSON_KIND_ARRAY:
            {
                StringBuilder sb = new StringBuilder();
                // Children are written with their own delimiters but this container adds none;
                // toStringWithDelimiters supplies the braces or brackets. An array holding numbers
                // 1 and 2 gives 1,2 here.
                int sz = childs.size();
                
                for (int n = 0; n < sz; n++) 
                {
                    if (n > 0) sb.append(",");
                    
                    sb.append(childs.get(n).toStringWithDelimiters());
                }
                
                return sb.toString();
            }
            
            case JSON_KIND_CONSTANT:            
            case JSON_KIND_NAME:
            case JSON_KIND_STRING:
            case JSON_KIND_NUMBER:
            {
                // The stored text is returned as is, with no quoting or escaping. Any backslash
                // sequences kept by the parser therefore come back out unchanged.
                return stringValue;
            }
            
            case JSON_KIND_PROPERTY:
            {                
                // Both name and value must be set. A name "a" with number value 1 gives "a":1.
                return new StringBuilder(String.valueOf(name.toStringWithDelimiters())).append(":").append(objectValue.toStringWithDelimiters()).toString();
            }
        }
        
        // Reached only for kinds outside the seven constants. The stored string takes precedence
        // over the object value.
        return stringValue == null? objectValue.toString(): stringValue;
    }
    
    
    /**
     * Retrieves a string representation of the JSON object. Difers in the toString() method in that it will
     * adorn output with the right delimiters. An object will be serialized between braces, arrays will
     * be serialized with brackets and JSON string objects will be separated with double quotes.
     */
    public String toStringWithDelimiters() 
    {
        switch (kind)
        {
            // An object with one property "a":1 gives {"a":1}.
            case JSON_KIND_OBJECT: return "{" + toString() + "}";
            
            case JSON_KIND_ARRAY: return "[" + toString() + "]";
            
            case JSON_KIND_NAME: 
            // Constants and numbers fall through unquoted, so true stays true and 1.5 stays 1.5.
            case JSON_KIND_STRING: return "\"" + toString() + "\""; 
        }
        
        return toString();
    }
    

    /**
     * Retrieve the kind of the object.
     */
    public int getKind() { return kind; }
    
    /**
     * Retrieve the name of properties. The return of this method will be null
     * for all other kind of objects.
     */
    public JSONObject getName() { return name; }
    
    /**
     * Retrieve the object value if available.
     */
    public JSONObject getObjectValue() { return objectValue; }
    
    
    /**
     * Convert the JSON object to an integer value. 
     */
    public int toInteger() { return stringValue == null? 0: Convert.toInt(stringValue); }

    /**
     * Convert the JSON object to a float value.
     */
    public float toFloat() { return stringValue == null? 0.0f: Convert.toFloat(stringValue); }
    
    
    /**
     * Convert the JSON object to a boolean. Use JSON true or false, not 1 or 0.
     */
    public boolean toBoolean() { return stringValue == null? false: stringValue.equals("true"); }
    
    // operations against it's childs
    
    /**
     * Retrieve the number of child JSON objects. This is only used on arrays and objects. Children of an
     * object will be JSON_KIND_PROPERTY while in arrays they will be other JSON objects.
     */
    public int getChildCount() {
        if (childs == null) childs = new Vector<JSONObject>();
        return childs.size(); 
    }
    
    /**
     * Create a valid JSON object and put it in the child list. The childs will be serialized in an array
     * or object.
     */
    public void appendChild(JSONObject child) { 
        if (childs == null) childs = new Vector<JSONObject>();
        childs.add(child); 
    }
    
    /**
     * Retrieve a child JSON object by index. The object needs to be an array or object.
     */
    public JSONObject get(int index) { 
        if (childs == null) childs = new Vector<JSONObject>();
        return childs.get(index); 
    }
    
    /**
     * Retrieve a child JSON object through a property name.
     */
    public JSONObject get(String name)
    {
        if (childs == null) childs = new Vector<JSONObject>();
 
        int sz = childs.size();
        for (int n = 0; n < sz; n++) 
        {
            JSONObject obj = childs.get(n);
             
            // Non-property children are skipped, and the name is compared without its quotes. With
            // duplicate names, the first match wins.
            if (obj.kind == JSON_KIND_PROPERTY && obj.name.toString().equals(name)) {
                // Returns the property's value, not the property itself.
                return obj.objectValue;
            }
        }
        
        // Null when no property has this name, which includes arrays and empty objects.
        return null;
    }

}
