/*
 * Contract for elements that serialize to bytes and clone themselves with a narrowed return type.
 */
package waba.crypto;

public interface ASN1Element extends Cloneable {
    byte[] serialize() throws Exception;
    ASN1Element clone();
}
