/*
 * Identifies a channel member by id, with a type carried along; equals and hashCode use the id
 * alone, so two Devices with one id but different types are equal and collide in sets and maps.
 */
package tv.belsario.sync.presence;

/** A member of a sync channel. */
public class Device {

    private final String id;
    private final String type;

    public Device(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Device && id.equals(((Device) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Device{id=" + id + ", type=" + type + "}";
    }
}
