// Stand-in for the SuperAwesome SDK's SAVersion, written for this project's tests and example.
package tv.superawesome.sdk.publisher;

public final class SAVersion {

    private SAVersion() {
    }

    public static String getVersion() {
        return "8.1.3";
    }

    // The plugin name, when given, prefixes the version.
    public static String getSDKVersion(String plugin) {
        return plugin == null || plugin.isEmpty() ? getVersion() : plugin + "_" + getVersion();
    }
}
