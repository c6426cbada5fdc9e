/*
 * Tells whether a member joined or left a channel.
 */
package tv.belsario.sync.presence;

public enum PresenceEvent {
    JOIN,
    LEAVE
}
