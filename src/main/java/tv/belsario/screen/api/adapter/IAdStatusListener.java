/*
 * Callbacks for an ad's progress: pod boundaries, the start of each ad by its GUID, and its
 * quartiles.
 */
package tv.belsario.screen.api.adapter;

public interface IAdStatusListener {

    void onAdStart(String guid);

    void onAdFirstQuartile();

    void onAdMidPoint();

    void onAdThirdQuartile();

    void onAdCompleted();

    void onAdPodStart();

    void onAdPodEnd();
}
