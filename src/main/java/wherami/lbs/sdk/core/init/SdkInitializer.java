/*
 * Declares an empty initializer class with no fields or methods.
 */
package wherami.lbs.sdk.core.init;

public class SdkInitializer {
}
