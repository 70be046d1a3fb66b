package br.com.melsatix.util;

/**
 * One DER object read by Asn1Parser: its identifier octet (for instance 6 = OBJECT IDENTIFIER,
 * 0x30 = SEQUENCE, 0x86 = the URI choice of a GeneralName) and its content octets.
 */
public class Asn1Object {

    private final int type;
    private final byte[] value;

    Asn1Object(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}
