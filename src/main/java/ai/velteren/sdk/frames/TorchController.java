/*
 * Switches a torch on and off; Camera declares the same pair of methods.
 */
package ai.velteren.sdk.frames;

public interface TorchController {

    void startTorch();

    void stopTorch();
}
