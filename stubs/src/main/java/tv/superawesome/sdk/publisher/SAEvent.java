// Stand-in for the SuperAwesome SDK's SAEvent, written for this project's tests and example.
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded,
    adAlreadyLoaded,
    adEmpty,
    adFailedToLoad,
    adFailedToShow,
    adShown,
    adClicked,
    adEnded,
    adClosed
}
