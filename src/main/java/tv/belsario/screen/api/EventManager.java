package tv.belsario.screen.api;

import tv.belsario.screen.api.messages.CustomEvent;

/** Hands the senders' custom events to the app, through its video adapter. */
public class EventManager {

    public void notifyCustomEvent(CustomEvent event) {
        Belsario.getInstance().getVideoAdapter().onEvent(event);
    }
}
