// Stands in for the device's camera host, which Robolectric lacks: it registers a back camera
// with a flash and a front camera, runs the repeating capture request at 30 fps in real time
// (640x480 YUV_420_888 frames through the app's ImageReader, a capture result each), lights the
// torch as the request asks (torch() reports the back camera's), and moves the clock with a DeviceHost.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The frames file has one line per frame, "R G B" (0-255): the colour of the face area, a centred
 * 200x200 square on a grey background. Lines starting with # are skipped; the file repeats.
 */
public class CameraHost implements AutoCloseable {
    public static final String BACK_CAMERA = "0";
    public static final String FRONT_CAMERA = "1";
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    private static final long FRAME_NANOS = 1_000_000_000L / 30;

    private static volatile Repeating repeating;
    private static volatile CameraHost instance;

    private final CameraManager cameraManager;
    private volatile boolean torch;
    private final List<Integer> frames = new ArrayList<>();
    private final ScheduledExecutorService pump = Executors.newSingleThreadScheduledExecutor();
    private final DeviceHost clock = new DeviceHost();
    private long frameCount;

    public CameraHost(Context context, File framesFile) throws IOException {
        for (String line : Files.readAllLines(framesFile.toPath())) {
            String[] rgb = line.trim().split("\\s+");
            if (line.isBlank() || line.startsWith("#"))
                continue;
            frames.add((Integer.parseInt(rgb[0]) << 16) | (Integer.parseInt(rgb[1]) << 8) | Integer.parseInt(rgb[2]));
        }
        if (frames.isEmpty())
            throw new IOException("No frames in " + framesFile);

        cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera(BACK_CAMERA, characteristics(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(cameraManager).addCamera(FRONT_CAMERA, characteristics(CameraCharacteristics.LENS_FACING_FRONT, false));
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                if (cameraId.equals(BACK_CAMERA))
                    torch = enabled;
            }
        }, null);

        instance = this;
        pump.scheduleAtFixedRate(this::capture, 0, FRAME_NANOS, TimeUnit.NANOSECONDS);
    }

    /** Whether the back camera's torch is on, as the camera manager reports it. */
    public boolean torch() {
        return torch;
    }

    /**
     * A camera's characteristics: fixed 30 fps, a 640x480 output, the usual sensor orientation for
     * its side.
     */
    public static CameraCharacteristics characteristics(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        // Only 640x480 is offered, where a device usually lists several output sizes per format.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT))
                .addOutputSize(new Size(WIDTH, HEIGHT))
                .build());
        return characteristics;
    }

    static void repeat(CameraCaptureSession session, CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Repeating previous = repeating;
        // A device keeps one repeating request per capture session; this stub keeps a single one
        // for all sessions, so a later session's request replaces an earlier session's.
        repeating = new Repeating(session, request, callback, handler);
        CameraHost host = instance;
        Integer flash = request.get(CaptureRequest.FLASH_MODE);
        Integer previousFlash = previous != null && previous.session == session ? previous.request.get(CaptureRequest.FLASH_MODE) : null;
        boolean torch = flash != null && flash == CaptureRequest.FLASH_MODE_TORCH;
        boolean wasTorch = previousFlash != null && previousFlash == CaptureRequest.FLASH_MODE_TORCH;
        if (host != null && torch != wasTorch) {
            try {
                host.cameraManager.setTorchMode(session.getDevice().getId(), torch);
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void stopRepeating(CameraCaptureSession session) {
        Repeating current = repeating;
        if (current != null && current.session == session)
            repeating = null;
    }

    private void capture() {
        Repeating current = repeating;
        if (current == null)
            return;
        // Timestamps here are exact multiples of 33,333,333 ns counted from this host's first
        // frame, with none of the jitter or dropped frames a device can have.
        long timestamp = ++frameCount * FRAME_NANOS;
        int rgb = frames.get((int) (frameCount % frames.size()));
        // Results here carry only the timestamp, flash mode and target fps range, whereas a
        // device's capture results usually report exposure time, sensitivity, colour gains and
        // more.
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.FLASH_MODE, current.request.get(CaptureRequest.FLASH_MODE))
                .set(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE, current.request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
                .build();
        // Only onCaptureCompleted is called here; a device also calls onCaptureStarted for each
        // capture before its result arrives.
        current.handler.post(() -> current.callback.onCaptureCompleted(current.session, current.request, result));
        for (Surface surface : current.request.getTargets()) {
            HostImageReader reader = HostImageReader.bySurface.get(surface);
            if (reader != null)
                reader.deliver(surface, new HostImage(WIDTH, HEIGHT, timestamp, 0x808080, rgb, 200, 200));
        }
    }

    @Override
    public void close() {
        pump.shutdownNow();
        clock.close();
        repeating = null;
        instance = null;
    }

    private static class Repeating {
        final CameraCaptureSession session;
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;

        Repeating(CameraCaptureSession session, CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            this.session = session;
            this.request = request;
            this.callback = callback;
            this.handler = handler;
        }
    }
}
