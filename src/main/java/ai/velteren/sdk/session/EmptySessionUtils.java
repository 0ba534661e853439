/*
 * Declares a final public class with no fields or methods.
 */
package ai.velteren.sdk.session;

public final class EmptySessionUtils {
}
