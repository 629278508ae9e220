/*
 * Describes one key on a card by label, role and serial, which are fixed at construction, plus a
 * certificate that can be attached later.
 */
package smartcard2;

import java.io.Serializable;
import java.security.cert.Certificate;

public final class KeySlot
        implements Serializable {

    private final String label;
    private final KeyRole role;
    private final String serial;
    /**
     * Null until setCertificate is called, and replaceable at any time, unlike the other fields.
     */
    private Certificate certificate;

    public KeySlot(String label, KeyRole role, String serial) {
        this.label = label;
        this.role = role;
        this.serial = serial;
    }

    public String getLabel() {
        return this.label;
    }

    public Certificate getCertificate() {
        return this.certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public String getSerial() {
        return this.serial;
    }

    public KeyRole getRole() {
        return this.role;
    }
}
