// Stand-in for the SuperAwesome SDK's SAInterface, written for this project's tests and example.
package tv.superawesome.sdk.publisher;

public interface SAInterface {

    void onEvent(int placementId, SAEvent event);
}
