/*
 * Runs a camera vital-signs session with developer extras on top of VitalSignsSession. Each
 * processed frame becomes an ImageData whose JSON payload carries face angles, the image RGB
 * values, the frame's sensor metadata and the face distance. Start may first create a per-run
 * measurement folder under the session folder. Torch calls take effect only while the session is
 * READY, and the other overrides delegate to the base class unchanged.
 */
package ai.velteren.sdk.session;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.images.ImageData;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.frames.BitmapImageData;
import ai.velteren.sdk.frames.FramesProducer;
import ai.velteren.sdk.frames.TorchController;
import ai.velteren.sdk.internal.MeasurementFolder;
import ai.velteren.sdk.processing.CoreProcessResult;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisite;
import ai.velteren.sdk.utils.Utils;

import frames.FrameSensorsMetadata;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class DevelopmentCameraSession extends VitalSignsSession implements DeveloperSession {

    DevelopmentCameraSession(FramesProducer framesProducer,
                             SDKProcessor sdkProcessor,
                             SessionMessageDispatcher messageDispatcher,
                             SessionPrerequisite sessionPrerequisite,
                             TorchController torchController,
                             VitalSignsSessionConfiguration configuration) {
        super(framesProducer, sdkProcessor, messageDispatcher, sessionPrerequisite, torchController, configuration);
    }

    /**
     * Flattens one processing result into JSON. Array slots map in a fixed order: index 0 is yaw,
     * 1 roll and 2 pitch for angles, and 0 red, 1 green and 2 blue for imageRgb. A null array
     * leaves its key out. Metadata entries go in after those two keys, and faceDistance goes in
     * last, so a metadata key with the same name replaces angles or imageRgb, and faceDistance
     * always wins over metadata.
     */
    private JSONObject buildResultJson(FrameSensorsMetadata frameMetadata, CoreProcessResult result) {
        Map<String, Object> resultMap = new HashMap<>();

        if (result.getFaceAngles() != null) {
            Map<String, Object> anglesMap = new HashMap<>();
            anglesMap.put("yaw", result.getFaceAngles()[0]);
            anglesMap.put("roll", result.getFaceAngles()[1]);
            anglesMap.put("pitch", result.getFaceAngles()[2]);
            resultMap.put("angles", anglesMap);
        }
        if (result.getImageRGB() != null) {
            Map<String, Object> rgbMap = new HashMap<>();
            rgbMap.put("red", result.getImageRGB()[0]);
            rgbMap.put("green", result.getImageRGB()[1]);
            rgbMap.put("blue", result.getImageRGB()[2]);
            resultMap.put("imageRgb", rgbMap);
        }
        if (frameMetadata != null) {
            resultMap.putAll(frameMetadata.toMap());
        }
        resultMap.put("faceDistance", result.getFaceDistance());

        return Utils.mapToJson(resultMap);
    }

    @Override
    protected ImageData buildImageData(BitmapImageData bitmapImageData, CoreProcessResult result){
        return new ImageData(
                bitmapImageData.getDisplayBitmap(),
                Utils.resolveROI(
                        result.getROI(),
                        bitmapImageData.getDisplayBitmap().getWidth(),
                        bitmapImageData.getDisplayBitmap().getHeight(),
                        configuration.getDeviceOrientation()
                ),
                result.getImageValidity(),
                buildResultJson(bitmapImageData.getFrameMetadata(), result)
        );
    }

    @Override
    public SessionState getState() {
        return super.getState();
    }

    @Override
    public void start(long timeoutInSeconds) {
        // A timestamp to the second, formatted with Locale.US so its digits stay ASCII whatever
        // the device locale, names the measurement folder.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());

        // The folder is created before super.start. If mkdirs returns false, which includes the
        // case where the directory already exists, start throws the RECORDER error and the base
        // start never runs.
        if(configuration.isRequireMeasurementFolder()) {
            measurementFolder= new MeasurementFolder(configuration.getSessionFolder(), timestamp);
            File folder = new File(measurementFolder.getFullPath());
            boolean created = folder.mkdirs();
            if(!created)
                throw new HealthMonitorException("RECORDER", 5001);
        }

        super.start(timeoutInSeconds);
    }

    @Override
    public void startTorch() {
        // Outside READY the request is dropped without an error.
        if (getState() == SessionState.READY)
            startTorchIfPresent();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void stopTorch() {
        if (getState() == SessionState.READY)
            stopTorchIfPresent();
    }

    @Override
    public void terminate() {
        super.terminate();
    }
}
