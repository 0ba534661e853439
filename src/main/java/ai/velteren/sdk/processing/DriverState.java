/*
 * Four driver states, declared in the order INITIALIZING, IDLE, PROCESSING, STOPPING; the enum is
 * package-private.
 */
package ai.velteren.sdk.processing;

enum DriverState {
    INITIALIZING,
    IDLE,
    PROCESSING,
    STOPPING
}
