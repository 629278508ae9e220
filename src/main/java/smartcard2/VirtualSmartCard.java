/*
 * Models a card by numeric id, with an optional model and manufacturer, a counter, and at most one
 * KeySlot per KeyRole. The slot map is created lazily by the first putKey; until then every slot
 * accessor throws IllegalStateException. Equality and hashing use cardId alone, so cards with the
 * same id match in sets and maps whatever their slots hold.
 */
package smartcard2;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class VirtualSmartCard
        implements Serializable {

    private long cardId;
    private String model;
    private String manufacturer;
    private Map<KeyRole, KeySlot> keys;
    private int counter;

    /**
     * With this constructor, model and manufacturer stay null and counter stays 0.
     */
    public VirtualSmartCard(long cardId) {
        this.cardId = cardId;
    }

    public VirtualSmartCard(long cardId, String model, String manufacturer, int counter) {
        this.cardId = cardId;
        this.model = model;
        this.manufacturer = manufacturer;
        this.counter = counter;
    }

    public void putKey(KeyRole keyRole, KeySlot key) {
        if (keys == null) {
            keys = new HashMap<>();
        }
        // A second slot for the same role replaces the first.
        keys.put(keyRole, key);
    }

    /**
     * Requires an existing slot for keyRole. The certificate is set on that KeySlot object itself,
     * so the change shows through getKey and getCertificate.
     */
    public void setCertificate(KeyRole keyRole, Certificate cert) {
        if (keys == null) {
            throw new IllegalStateException("Virtual smart card is in a wrong state");
        }
        (keys.get(keyRole)).setCertificate(cert);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof VirtualSmartCard)) {
            return false;
        } else {
            VirtualSmartCard card = (VirtualSmartCard) object;
            return this.cardId == card.cardId;
        }
    }

    public Collection<KeySlot> getKeys() {
        if (keys == null) {
            throw new IllegalStateException("Virtual smart card is in a wrong state");
        }
        // HashMap.values() is a live view, so later putKey calls show up in a collection that was
        // already returned.
        return keys.values();
    }

    public KeySlot getKey(KeyRole keyRole) {
        if (keys == null) {
            throw new IllegalStateException("Virtual smart card is in a wrong state");
        }
        return keys.get(keyRole);
    }

    public Certificate getCertificate(KeyRole keyRole) {
        if (keys == null) {
            throw new IllegalStateException("Virtual smart card is in a wrong state");
        }
        KeySlot slot = keys.get(keyRole);
        // Null both when no slot exists for the role and when the slot has no certificate yet.
        return slot != null ? slot.getCertificate() : null;
    }

    @Override
    public int hashCode() {
        int hash = 11;
        // Example: cardId 5 gives 31 * 11 + 5 = 346.
        hash = 31 * hash + Long.valueOf(this.cardId).hashCode();
        return hash;
    }

    public long getCardId() {
        return this.cardId;
    }

    public String getModel() {
        return this.model;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public int getCounter() {
        return this.counter;
    }

    public void incrementCounter() {
        // Wraps from Integer.MAX_VALUE to Integer.MIN_VALUE on overflow.
        ++this.counter;
    }
}
