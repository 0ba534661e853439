/*
 * Runs a vital-signs session whose input is camera frames from a FramesProducer, passing the
 * producer, processor, dispatcher, prerequisite, torch controller and configuration to the
 * superclass. Its own logic is building the image data that pairs each display bitmap with its
 * processing result, while the lifecycle calls are inherited.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.images.ImageData;
import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.frames.BitmapImageData;
import ai.velteren.sdk.frames.FramesProducer;
import ai.velteren.sdk.frames.TorchController;
import ai.velteren.sdk.processing.CoreProcessResult;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisite;
import ai.velteren.sdk.utils.Utils;

import android.graphics.Rect;

/**
 * An implementation of the {@link Session session} interface, which invokes the vital signs measurement and reporting pipeline
 * based on input from the camera frame data producer.
 */
class FramesSession extends VitalSignsSession implements Session {

  FramesSession(FramesProducer producer, SDKProcessor processor,
                SessionMessageDispatcher dispatcher, SessionPrerequisite prerequisite,
                TorchController torchController,
                VitalSignsSessionConfiguration configuration) {
    super(producer, processor, dispatcher, prerequisite, torchController, configuration);
  }

  @Override
  protected ImageData buildImageData(BitmapImageData data, CoreProcessResult result) {
    // The ROI from the processing result is resolved against the display bitmap's own width and
    // height and the configured device orientation, so the returned rectangle is paired with that
    // same bitmap.
    Rect displayedROI = Utils.resolveROI(result.getROI(), data.getDisplayBitmap().getWidth(), data.getDisplayBitmap().getHeight(), configuration.getDeviceOrientation());
    return new ImageData(data.getDisplayBitmap(), displayedROI, result.getImageValidity());
  }

  /**
   * Each of these four overrides only delegates to the superclass, so the inherited lifecycle
   * serves the public Session interface.
   */
  @Override
  public SessionState getState() {
    return super.getState();
  }

  @Override
  public void start(long timeoutInSeconds) {
    super.start(timeoutInSeconds);
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public void terminate() {
    super.terminate();
  }
}
