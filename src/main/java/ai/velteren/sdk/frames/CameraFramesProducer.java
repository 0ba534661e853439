/*
 * Turns camera callbacks into frame events for a set of FramesConsumer objects. start registers
 * this object as the camera listener and opens the camera; stop removes the listener and closes
 * it. Each incoming image is preprocessed and closed on the calling thread, then wrapped in
 * BitmapImageData and fanned out to consumers on a dedicated handler thread. Errors, reset
 * completions and the ready signal, sent when the camera reports OPENED, are fanned out the same
 * way. The consumer list is shared between callers and that thread and is guarded by one lock,
 * while torch and timestamp calls pass straight through to the camera.
 */
package ai.velteren.sdk.frames;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.frames.camera.Camera;
import ai.velteren.sdk.frames.camera.CameraConfig;
import ai.velteren.sdk.frames.camera.CameraImageData;
import ai.velteren.sdk.frames.camera.CameraListener;
import ai.velteren.sdk.frames.camera.CameraState;
import ai.velteren.sdk.preprocessing.ImagePreprocessResult;
import ai.velteren.sdk.preprocessing.ImagePreprocessor;

import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

public class CameraFramesProducer implements FramesProducer, CameraListener, TorchController {

    /**
     * Guards consumers; every add, remove and dispatch loop holds it.
     */
    private final Object lock = new Object();
    private final List<FramesConsumer> consumers = new ArrayList<>();
    /**
     * Every consumer callback runs on this one thread's looper, in the order the events were
     * posted.
     */
    private final HandlerThread handlerThread = new HandlerThread("camera_consumers_thread");
    private final Handler handler;

    private final Camera camera;

    private final ImagePreprocessor imagePreprocessor;

    CameraFramesProducer(Camera camera, ImagePreprocessor imagePreprocessor) {
        this.camera = camera;
        this.imagePreprocessor = imagePreprocessor;
        // getLooper returns null for a thread that has not been started, so the thread is started
        // before the Handler is built.
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    private void dispatchResetCompleted() {
        synchronized (lock) {
            // Consumers are called while the lock is held, so a consumer must not add or remove
            // consumers inside this callback: the same thread re-enters the lock, and changing the
            // list mid-loop throws ConcurrentModificationException.
            for(FramesConsumer consumer : consumers) {
                consumer.onFramesProducerResetCompleted();
            }
        }
    }
    private void dispatchError(ErrorData error) {
        synchronized (lock) {
            for(FramesConsumer consumer : consumers) {
                consumer.onFramesProducerError(error);
            }
        }
    }
    private void dispatchConsume(BitmapImageData imageData) {
        synchronized (lock) {
            for(FramesConsumer consumer : consumers) {
                consumer.onFramesProducerConsume(imageData);
            }
        }
    }
    private void dispatchReady() {
        synchronized (lock) {
            for(FramesConsumer consumer : consumers) {
                consumer.onFramesProducerReady();
            }
        }
    }

    @Override
    public void addConsumer(FramesConsumer consumer) {
        synchronized (lock) {
            consumers.add(consumer);
        }
    }

    public CameraConfig getCameraConfig() {
        return camera.getConfig();
    }

    @Override
    public void onCameraError(ErrorData error) {
        handler.post(() -> this.dispatchError(error));
    }

    @Override
    public void onCameraImage(CameraImageData imageData) {
        Image image = imageData.getImage();
        // A frame without an Image is dropped, and no event reaches consumers.
        if (image == null) {
            return;
        }
        ImagePreprocessResult result = imagePreprocessor.preprocess(image);
        // The Image is closed right after preprocessing and before dispatch, so consumers only
        // receive the derived bitmaps, never the camera buffer.
        image.close();
        // A null preprocessing result drops the frame; the Image has already been closed either
        // way.
        if (result == null) {
            return;
        }
        BitmapImageData bitmapImageData = new BitmapImageData(
                imageData.getCameraConfig().getCameraId(),
                result.getCameraBitmap(),
                result.getDisplayBitmap(),
                imageData.getTimestamp(),
                imageData.getFrameMetadata(),
                result.isValidOrientation());
        // Only the dispatch is posted; preprocessing runs on whatever thread delivered the camera
        // callback.
        handler.post(() -> this.dispatchConsume(bitmapImageData));
    }

    @Override
    public void onCameraResetCompleted() {
        handler.post(this::dispatchResetCompleted);
    }

    @Override
    public void onCameraStateChange(CameraState cameraState) {
        // Only OPENED is forwarded, as the ready signal; other states are ignored here.
        if (cameraState == CameraState.OPENED) {
            handler.post(this::dispatchReady);
        }
    }

    @Override
    public void removeConsumer(FramesConsumer consumer) {
        synchronized (lock) {
            consumers.remove(consumer);
        }
    }

    @Override
    public void setTimestampEnabled(boolean enabled) {
        camera.setTimestampState(enabled);
    }

    @Override
    public void start() {
        // The listener is added before open so that callbacks triggered by opening reach this
        // producer.
        camera.addListener(this);
        camera.open();
    }

    @Override
    public void startTorch() {
        camera.startTorch();
    }

    @Override
    public void stop() {
        // After the listener is removed, callbacks raised while closing are not received, but
        // events already posted to the handler still reach consumers.
        camera.removeListener(this);
        camera.close();
    }

    @Override
    public void stopTorch() {
        camera.stopTorch();
    }
}
