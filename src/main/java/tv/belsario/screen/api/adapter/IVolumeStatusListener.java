/*
 * Callback for volume changes; the value is a fraction of 1, as in VZBAdapter.
 */
package tv.belsario.screen.api.adapter;

public interface IVolumeStatusListener {

    void onVolumeChanged(float volume);
}
