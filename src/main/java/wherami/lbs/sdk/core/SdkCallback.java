/*
 * Declares an empty generic callback interface with no methods.
 */
package wherami.lbs.sdk.core;

public interface SdkCallback<T> {
}
