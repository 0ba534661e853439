package ai.velteren.sdk.frames.camera;

/**
 * Abstract base class for {@link Camera} implementations, providing common configuration management
 * and listener handling logic.
 * 
 */
abstract class CameraBase implements Camera {

    protected final CameraConfig config;
    /**
     * Only one listener is held; addListener replaces any previous one.
     */
    protected CameraListener listener;

    CameraBase(CameraConfig config) {
        this.config = config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CameraConfig getConfig() {
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(CameraListener listener) {
        if (this.listener == listener)
            this.listener = null;
    }
}
