/*
 * Declares an empty data class with no fields or methods.
 */
package wherami.lbs.sdk.data;

public class Poi2 {
}
