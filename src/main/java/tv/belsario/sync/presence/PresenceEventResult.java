/*
 * Pairs a presence change, join or leave, with the Device it concerns; both are fixed when the
 * result is built.
 */
package tv.belsario.sync.presence;

public class PresenceEventResult {

    private final PresenceEvent event;
    private final Device member;

    public PresenceEventResult(PresenceEvent event, Device member) {
        this.event = event;
        this.member = member;
    }

    public PresenceEvent getEvent() {
        return event;
    }

    public Device getMember() {
        return member;
    }
}
