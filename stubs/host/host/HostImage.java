// Stands in for the camera HAL's image buffers: a YUV_420_888 frame (I420 planes, pixel stride 1)
// that an ImageReader hands out on a device. Robolectric's own images have no planes.
package host;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class HostImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;

    /**
     * A frame of one background colour with a centred area of another, both given as RGB.
     */
    public HostImage(int width, int height, long timestamp, int backgroundRgb, int areaRgb, int areaWidth, int areaHeight) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        int left = (width - areaWidth) / 2, top = (height - areaHeight) / 2;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                boolean inArea = col >= left && col < left + areaWidth && row >= top && row < top + areaHeight;
                int rgb = inArea ? areaRgb : backgroundRgb;
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // BT.601 limited range, as camera YUV is.
                y[row * width + col] = (byte) (16 + (66 * r + 129 * g + 25 * b + 128) / 256);
                if (row % 2 == 0 && col % 2 == 0) {
                    int c = (row / 2) * (width / 2) + col / 2;
                    u[c] = (byte) (128 + (-38 * r - 74 * g + 112 * b + 128) / 256);
                    v[c] = (byte) (128 + (112 * r - 94 * g - 18 * b + 128) / 256);
                }
            }
        }
        planes = new Plane[]{new HostPlane(y, width), new HostPlane(u, width / 2), new HostPlane(v, width / 2)};
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    /**
     * Closing releases nothing here, so the planes stay readable. After close, an Image from a
     * device throws IllegalStateException from getPlanes and from most getters.
     */
    @Override
    public void close() {
    }

    private static class HostPlane extends Plane {
        private final byte[] data;
        private final int rowStride;

        HostPlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            // Each call wraps the plane's heap array in a new buffer, so array() works and the
            // position starts at zero. A plane on a device returns a direct buffer instead.
            return ByteBuffer.wrap(data);
        }
    }
}
