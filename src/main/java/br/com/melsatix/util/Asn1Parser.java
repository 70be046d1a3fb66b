package br.com.melsatix.util;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the DER objects that lie one after another in a byte array, without descending into them:
 * a constructed object's value holds its children, to be read with a new parser. Only
 * single-byte tags are read (the ones certificates use).
 */
public class Asn1Parser {

    private final byte[] data;
    private int pos;

    public Asn1Parser(byte[] data) {
        this.data = data;
    }

    /**
     * Bytes not read yet. After a malformed object this is 0 or less, so a read loop ends.
     */
    public int available() {
        return data.length - pos;
    }

    /**
     * Reads the next object. A length past the end of the data consumes the rest of it and
     * throws, so that Util.getCAIssuersURI, which also parses the bytes of primitive values, moves
     * on.
     */
    public Asn1Object read() throws IOException {
        int tag = data[pos++] & 0xFF;
        int length = data[pos++] & 0xFF;
        // Long form: the low 7 bits count the length bytes that follow, most significant first.
        if (length > 0x7F) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        if (length < 0 || length > available()) {
            pos = data.length;
            throw new IOException("DER length past the end of the data");
        }
        byte[] value = Arrays.copyOfRange(data, pos, pos + length);
        pos += length;
        return new Asn1Object(tag, value);
    }
}
