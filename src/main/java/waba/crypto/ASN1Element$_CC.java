/*
 * Static helper that clones the given ASN1Element by calling its own clone method.
 */
package waba.crypto;

public final class ASN1Element$_CC {
    public static Object $default$clone(ASN1Element _this) throws CloneNotSupportedException {
        return _this.clone();
    }
}
