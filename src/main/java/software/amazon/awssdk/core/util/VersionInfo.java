/*
 * Exposes the SDK release version as one public string constant.
 */
package software.amazon.awssdk.core.util;

public final class VersionInfo {

    /**
     * Compile-time constant, so referencing classes inline its value.
     */
    public static final String SDK_VERSION = "2.13.32";
}
