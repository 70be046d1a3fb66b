package waba.io.json;

import waba.util.Vector;
import static waba.io.json.JSONObject.*;

/**
 * A JSON parser to help build JSON trees within application context. This class does not parse validate types or
 * expect a specific hierarchy to be built.
 *
 */
public class JSONParser 
{
    
    /**
     * A parser state. No JSON objects created. 
     */
    public static final int WAITING_FOR_OBJECT_OR_ARRAY = 1;
    
    /**
     * This will break the while loop and the parse will return no result.
     */
    public static final int THROW_ERROR = 2;
    
    /**
     * This will break the while loop and but will let the last object in the stack be the result.
     */
    public static final int PARSE_END = 3;
    
    /**
     * Finds an open curly brace of an object and pushes a new object on the stack.
     */
    public static final int FOUND_OBJECT = 4;
    
    /**
     * Finds an open bracket of an array and pushes a new array on the stack.
     */
    public static final int FOUND_ARRAY = 5;
    
    /**
     * Waiting for the opening double quotes of a property name, or a closing brace, as in {}.
     * Switches to FOUND_PROPERTY_NAME state when the quotes are found.
     */
    public static final int WAITING_FOR_PROPERTY_NAME = 6;
    
    /**
     * Waiting for a value: a string, number, constant, object or array, or the closing bracket of an
     * array.
     */
    public static final int WAITING_FOR_VALUE = 7;
    
    /**
     * Waiting for the colon to assign a value to a property.
     */
    public static final int WAITING_FOR_PROPERTY_ASSIGNING = 8;
    
    /**
     * Building up a property name. The value will be parsed as a string. The stack will have
     * a JSONObject of type name.
     */
    public static final int FOUND_PROPERTY_NAME = 9;
    
    
    /**
     * Building up a string value. The stack will have a JSONObject of type string.
     */
    public static final int FOUND_STRING_VALUE = 10;
    
    /**
     * Building up a numeric value. The stack will have a JSONObject of type number.
     */
    public static final int FOUND_NUMBER_VALUE = 11;
    
    /**
     * Append child at the end of the JSON Object. The end construction can be either a value 
     * (property, string or number) or an already built object or an array.
     */
    public static final int APPEND_CHILD = 12;
    
    /**
     * Entered after a property is added to an object. Accepts a comma for the next name or a
     * closing brace.
     */
    public static final int WAITING_FOR_MORE_PROPERTIES_OR_CLOSING = 13;
    
    /**
     * Entered after a value is added to an array. Accepts a comma for the next value or a closing
     * bracket.
     */
    public static final int WAITING_FOR_MORE_VALUES_OR_CLOSING = 14;
    
    /**
     * The closing delimiter is already consumed. Pops the finished container and either ends the
     * parse or attaches it to the container beneath.
     */
    public static final int FOUND_OBJECT_CLOSE = 15;
    
    /**
     * A nested object or array. Both are parsed by a recursive call that starts at the opening
     * delimiter.
     */
    public static final int FOUND_OBJECT_VALUE = 16;
    
    public static final int FOUND_ARRAY_VALUE = 17;
    
    /**
     * A value starting with t, f or n, matched against null, true and false.
     */
    public static final int FOUND_CONSTANT_VALUE= 18;
    
    
    /**
     * Helper class to implement a state through pass by reference. Just call setValue to assign the value.
     */
    public static class Value
    {
        private int value;
        
        public Value(int value) { setValue(value); }
        
        public void setValue(int value) { this.value = value; }
        
        public int getValue() { return value; }
    }
    

    /**
     * Checks if a character is whitespace, returning true on space, tab, carriage return and new line. 
     */
    private static boolean isWhiteSpace(char ch) { return (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'); }
    
    /**
     * Pushes the JSONObject into the stack. 
     */
    private static JSONObject push(Vector<JSONObject> stack, JSONObject obj)
    {
        stack.add(obj);
        
        return obj;
    }
    
    /**
     * Returns the head of the stack and remove it.
     */
    private static JSONObject pop(Vector<JSONObject> stack)
    {
        // Returns null on an empty stack instead of throwing, so callers test the result for null.
        int sz = stack.size();
        JSONObject obj = null;
        
        if (sz > 0)
        {
            obj = stack.get(sz - 1);
            stack.remove(sz - 1);
        }
        
        return obj;
    }
    
    /**
     * Returns the head entry of the stack.
     */
    private static JSONObject peek(Vector<JSONObject> stack)
    {
        int sz = stack.size();
        
        if (sz > 0) return stack.get(sz - 1);
        
        return null;
    }

    
    /**
     * Parse a string throug a character array. Will skip one backslash in order to continue scanning for
     * a closing double quotes.
     */
    private static int parseString(char[] chars, int start)
    {
        int index = 0;
        
        // Counts the characters before the closing quote, with an escape counting as two. For the
        // text ab\"c" after the opening quote the result is 5, and the slice keeps the backslash.
        while (start < chars.length && chars[start] != '"')
        {
            // A NUL character stops scanning with -1, the same result as a missing closing quote.
            if (chars[start] == 0) return -1;
            
            if (chars[start] == '\\') 
            {
                start++;
                // A backslash as the last character leaves nothing to close the string.
                if (start >= chars.length || chars[start] == 0) return -1;
                index++;
            }
            
            index++;
            start++;
        }
        
        // cannot determine where the string stops.
        if (start >= chars.length) return -1;
        
        return index;
    }
    
    /**
     * Parse a number value. Also accepts signed values and exponents.
     */
    private static int parseNumber(char[] chars, int start)
    {
        int index = 0;
        
        // No bounds check here. A number running to the end of the array reads past it, and the
        // exception makes parse return null. Any mix of the listed characters is taken without
        // checking its format, so 1-2 counts as 3.
        while ((chars[start] >= '0' && chars[start] <= '9') 
                || chars[start] == '-' 
                || chars[start] == '+' 
                || chars[start] == '.' 
                || chars[start] == 'e' 
                || chars[start] == 'E')
        {
            start++;
            index++;
        }
 
        return index;
    }
    
    
    /**
     * Compare two character arrays at a given offset for a given amount of characters.
     */
    private static int constantcmp(char[] constant, char[] chars, int offset, int count)
    {
        for (int n = 0; n < count; n++)
        {
            // Compares like strcmp over count characters. Reading past the end of chars throws,
            // and parse then returns null.
            if (constant[n] < chars[n + offset]) return -1;
            
            if (constant[n] > chars[n + offset]) return 1;
        }
        
        return 0;
    }
       
    /**
     * Parses for JSON constant values. We cant just rely on the first character since it can be t, f or n.
     */
    private static int parseConstant(char[] chars, int start)
    {
        char[][] matching = new char[][] {
            "null".toCharArray(),
            "true".toCharArray(),
            "false".toCharArray()
        };
 
        for (int n = 0; n < 3; n++) {
            int len = matching[n].length;            
            // Only a prefix is matched, so nullx yields 4 and the x is left for the next state to
            // reject. The result is the matched length: 4 for null or true, 5 for false.
            if (constantcmp(matching[n], chars, start, len) == 0) return len;
        }
        
        return 0;
    }
    
    /**
     * Parse a JSONObject from a string. The caller needs to call either getChildCount(), get(index) or
     * toString() on the parent for array an object kinds. For named properties, name and objectValue needs to be called
     * on the child to determine the property and value. Whe parsing a string or number value kind, the caller
     * needs to call toString() on the child.
     */
    public static JSONObject parse(String str)
    {
        // Discards the final state and end position. The result is null on any failure.
        return parse(str.toCharArray(), 0, new Value(0), new Value(0));
    }
    
    /**
     * Parse a JSON string and builds a JSONObject representing the input string. The final parser state
     * is stored in state and the position after the parsed text in endIndex.
     */
    public static JSONObject parse(char[] chars, int start, Value state, Value endIndex)
    {
        JSONObject obj = null;
        Vector<JSONObject> stack = new Vector<JSONObject>();
        int offset = start;
        int cur = WAITING_FOR_OBJECT_OR_ARRAY;
        
        try {
            while (cur != THROW_ERROR && cur != PARSE_END)
            {
                // Past the end a NUL is read, which no state accepts. Truncated input therefore
                // ends in THROW_ERROR instead of looping.
                char ch = offset < chars.length? chars[offset]: 0;
    
                switch (cur)
                {
                    case WAITING_FOR_OBJECT_OR_ARRAY:
                    {
                        if (isWhiteSpace(ch)) { offset++; break; }
                        
                        // Only an object or array may start the text; a bare string or number
                        // fails.
                        cur = (ch == '{')? FOUND_OBJECT: (ch == '[')? FOUND_ARRAY: THROW_ERROR;
                        break;
                    }
    
                    case FOUND_OBJECT: 
                    {
                        push(stack, new JSONObject(JSON_KIND_OBJECT));
                        offset++;
                        
                        cur = WAITING_FOR_PROPERTY_NAME;
                        break;
                    }
    
                    case FOUND_ARRAY:
                    {
                        push(stack, new JSONObject(JSON_KIND_ARRAY));
                        offset++;
                        
                        cur = WAITING_FOR_VALUE;
                        break;
                    }
                    
                    case FOUND_OBJECT_VALUE:
                    case FOUND_ARRAY_VALUE:
                    {
                        // nested objects and arrays are parsed recursively
                        Value innerState = new Value(0);
                        Value innerEnd = new Value(0);
                        
                        // The inner call starts at the opening delimiter and reports the offset
                        // just past its closing one. If it failed by exception its state stays
                        // zero, so anything but PARSE_END is treated as an error.
                        push(stack, parse(chars, offset, innerState, innerEnd));
                        offset = innerEnd.getValue();
                        cur = innerState.getValue() == PARSE_END? APPEND_CHILD: THROW_ERROR;
                        break;
                    }
                    
                    case FOUND_CONSTANT_VALUE:
                    {
                        int sz = parseConstant(chars, offset);
                        if (sz == 0) {
                            cur = THROW_ERROR;
                            break;
                        }
                        
                        // Constant text is kept verbatim, so toBoolean later sees exactly true or
                        // false.
                        push(stack, new JSONObject(JSON_KIND_CONSTANT, new String(chars, offset, sz)));
                        offset += sz;
                        cur = APPEND_CHILD;
                        
                        break;
                    }
                    
                    case FOUND_NUMBER_VALUE:
                    {
                        int sz = parseNumber(chars, offset);
                        if (sz == 0) {
                            cur = THROW_ERROR;
                            break;
                        }
                        
                        push(stack, new JSONObject(JSON_KIND_NUMBER, new String(chars, offset, sz)));
                        offset += sz;    
                        cur = APPEND_CHILD;
                        
                        break;
                    }
                    
                    case WAITING_FOR_PROPERTY_NAME:
                    {
                        if (isWhiteSpace(ch)) { offset++; break; } // need to skip white space.
                        
                        if (ch == '"') { cur = FOUND_PROPERTY_NAME; }
                        else if (ch == '}') { offset++; cur = FOUND_OBJECT_CLOSE; }
                        else cur = THROW_ERROR;
                        
                        break;
                    }
                    
                    case WAITING_FOR_VALUE:
                    {
                        if (isWhiteSpace(ch)) { offset++; break; } // need to skip white space.
                        
                        if (ch == '"') {
                            cur = FOUND_STRING_VALUE;
                        } else if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '+') {
                            cur = FOUND_NUMBER_VALUE;
                        } else if (ch == '{') {
                            cur = FOUND_OBJECT_VALUE;
                        } else if (ch == '[') {
                            cur = FOUND_ARRAY_VALUE;
                        } else if (ch == 't' || ch == 'f' || ch == 'n') {
                            cur = FOUND_CONSTANT_VALUE;
                        } else if (ch == ']') {
                            // Closes an empty array such as []. This branch is also reached right
                            // after a comma, so [1,] closes the same way.
                            cur = FOUND_OBJECT_CLOSE;
                            offset++;
                        } else {                        
                            cur = THROW_ERROR;
                        }
                        
                        
                        break;
                    }
                    
                    case FOUND_STRING_VALUE:
                    {
                        offset++;
                        
                        int sz = parseString(chars, offset);
                        if (sz < 0) {
                            cur = THROW_ERROR;
                            break;
                        }
                        
                        push(stack, new JSONObject(JSON_KIND_STRING, new String(chars, offset, sz)));
                        // sz counts the characters between the quotes; the extra one skips the
                        // closing quote.
                        offset += (sz + 1); // add one position for the closing double quotes.
                        cur = APPEND_CHILD;                        
                        break;
                    }
                                            
                    case FOUND_PROPERTY_NAME:
                    {
                        offset++;
                        
                        int sz = parseString(chars, offset);
                        // An empty name "" gives zero and is rejected.
                        if (sz == 0) {
                            cur = THROW_ERROR;
                            break;
                        }
                        
                        push(stack, new JSONObject(JSON_KIND_NAME, new String(chars, offset, sz)));
                        offset += sz + 1; // add one position for the double quotes.
                        cur = WAITING_FOR_PROPERTY_ASSIGNING;
                        break;
                    }
                    
                    case WAITING_FOR_PROPERTY_ASSIGNING:
                    {
                        if (isWhiteSpace(ch)) { offset++; break; }
                        
                        if (ch == ':') {
                            offset++;
                            cur = WAITING_FOR_VALUE;
                            break;
                        }
                        
                        cur = THROW_ERROR;
                        
                        break;
                    }
                    
                    case APPEND_CHILD:
                    {
                        // Stack shape here is [..., object, name, value] inside an object or [...,
                        // array, value] inside an array. The value is popped first, then whatever
                        // sits beneath it.
                        JSONObject value = pop(stack);
                        JSONObject owner = pop(stack);
                        JSONObject current = null;
                        JSONObject name = null;
                        
                        if (owner == null || value == null) {
                            cur = THROW_ERROR;
                            break;
                        }
                        
                        // get the property name if any. 
                        if (owner.getKind() != JSON_KIND_NAME) {
                            // Not a name, so this is the container itself and it goes back on the
                            // stack.
                            push(stack, owner);
                            current = owner;
                        } else {
                            // The name stays popped, and the container beneath it receives the
                            // property.
                            current = peek(stack);
                            name = owner;
                        }
                        
                        if (current != null) 
                        {
                            if (current.getKind() == JSON_KIND_OBJECT) 
                            {
                                if (name == null) {
                                    // A value inside an object must come after a name.
                                    cur = THROW_ERROR;
                                    break;
                                }
                                
                                current.appendChild(new JSONObject(JSON_KIND_PROPERTY, name, value));
                                cur = WAITING_FOR_MORE_PROPERTIES_OR_CLOSING;
                                
                                break;
                            } 
                            
                            // With a name above an array this test fails and the parse ends in an
                            // error.
                            if (current.getKind() == JSON_KIND_ARRAY && name == null) 
                            {
                                current.appendChild(value);
                                cur = WAITING_FOR_MORE_VALUES_OR_CLOSING;
                                
                                break;
                            }
                        }
                        
                        cur = THROW_ERROR;
                        break;
                    }
                    
                    case WAITING_FOR_MORE_PROPERTIES_OR_CLOSING:
                    {
                        if (isWhiteSpace(ch)) { offset++; break; }
                        
                        if (ch == ',') { 
                            offset++;
                            cur = WAITING_FOR_PROPERTY_NAME; 
                        } else if (ch == '}') {
                            offset++;
                            cur = FOUND_OBJECT_CLOSE;
                        } else {
                            cur = THROW_ERROR;
                        }
                        
                        break;
                    }
                    
                    case WAITING_FOR_MORE_VALUES_OR_CLOSING:
                    {
                        if (isWhiteSpace(ch)) { offset++; break; }
                        
                        if (ch == ',') {
                            offset++;
                            cur = WAITING_FOR_VALUE;
                        } else if (ch == ']') {
                            offset++;
                            cur = FOUND_OBJECT_CLOSE;
                        } else {
                            cur = THROW_ERROR;
                            break;
                        }
                        
                        break;
                    }
                    
                    case FOUND_OBJECT_CLOSE:
                    {
                        // Each nested container is parsed in its own recursive call with its own
                        // stack. The parent is therefore normally absent, and the finished
                        // container becomes the result.
                        JSONObject complete = pop(stack);
                        JSONObject parent = peek(stack);
                        
                        if (complete == null) 
                        {
                            cur = THROW_ERROR;
                            break;
                        }
                        
                        if (parent == null)
                        {
                            obj = complete;
                            cur = PARSE_END;
                            break;
                        }
                        
                        if (parent.getKind() == JSON_KIND_OBJECT)
                        {
                            parent.appendChild(complete);
                            cur = WAITING_FOR_MORE_PROPERTIES_OR_CLOSING;
                            
                            break;
                        } 
                        
                        if (parent.getKind() == JSON_KIND_ARRAY)
                        {
                            parent.appendChild(complete);
                            cur = WAITING_FOR_MORE_VALUES_OR_CLOSING;
                            
                            break;
                        }
                        
                        cur = THROW_ERROR;
                        break;
                    }                
                }
            }
            
            // Set only on a normal exit; after an exception both keep their earlier values. For
            // {"a":1} x the end index is 7, just past the closing brace, and the trailing text is
            // not examined.
            state.setValue(cur);
            endIndex.setValue(offset);
        }
        catch (Exception ioe)
        {
            // Any runtime failure, such as reading past the end of the array, yields null.
            return null;
        }
        catch (StackOverflowError soe)
        {
            // Very deep nesting exhausts the call stack through the recursive calls. The innermost
            // catch returns null, and each enclosing level then sees a state other than PARSE_END
            // and fails.
            return null;
        }  
        
        return obj;
    }
}
