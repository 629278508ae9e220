/*
 * The three purposes a key slot can serve, used as the keys of the slot map in VirtualSmartCard.
 */
package smartcard2;

public enum KeyRole {
    AUTHENTICATION,
    SIGNATURE,
    ENCRYPTION,
}
