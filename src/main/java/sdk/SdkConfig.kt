/*
 * Supplies a fixed API version string, used as a URI path segment.
 */
package sdk

object SdkConfig {
    fun getApiVersion() = "v16.0"
}
