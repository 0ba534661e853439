/*
 * Converts YUV_420_888 frames to rotated, optionally mirrored ARGB bitmaps through a native
 * library that is loaded once, when the class is initialized. Frames whose Y plane has row padding
 * go to a fallback converter instead. The native handle is created in the constructor and passed
 * on each call.
 */
package ai.velteren.sdk.preprocessing;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Implementation for YUV-420-888 {@link Image} to {@link Bitmap} format converter.
 */
class YUVToBitmapProcessor implements ImageFormatConverter {
    static {
        System.loadLibrary("renderscript-toolkit");
    }

    private final long nativeHandle;
    /**
     * Once set, this stays set: after one frame's Y row stride differs from its width, every later
     * frame goes to the fallback converter.
     */
    private boolean fallback;
    private final ImageFormatConverter fallbackConverter;
    private final boolean mirror;

    YUVToBitmapProcessor(ImageFormatConverter fallbackProcessor, boolean mirror) {
        this.nativeHandle = createNative();
        this.fallbackConverter = fallbackProcessor;
        this.mirror = mirror;
    }

    @Override
    public Bitmap process(Image image, int rotation) {
        Image.Plane[] planes = image.getPlanes();
        Image.Plane yPlane = planes[0];
        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];
        Bitmap convertedBitmap;

        if (!fallback) {
            if (yPlane.getRowStride() == image.getWidth()) {
                ByteBuffer yBuffer = yPlane.getBuffer();
                ByteBuffer uBuffer = uPlane.getBuffer();
                ByteBuffer vBuffer = vPlane.getBuffer();
                // The three planes are concatenated in Y, U, V order into one array whose length
                // is the sum of their remaining bytes. Each put consumes its source buffer, and
                // rewind moves back to the start before the bytes are copied out.
                ByteBuffer combinedBuffers = ByteBuffer.allocate(yBuffer.remaining() + uBuffer.remaining() + vBuffer.remaining());
                combinedBuffers.put(yBuffer);
                combinedBuffers.put(uBuffer);
                combinedBuffers.put(vBuffer);
                ((Buffer) combinedBuffers).rewind();
                byte[] combined = new byte[combinedBuffers.remaining()];
                combinedBuffers.get(combined);
                // For 90 and 270 the bitmap takes swapped dimensions, so 640x480 becomes 480x640;
                // a new bitmap is allocated for each frame.
                boolean swapXY = rotation == 90 || rotation == 270;
                convertedBitmap = Bitmap.createBitmap(swapXY ? image.getHeight() : image.getWidth(), swapXY ? image.getWidth() : image.getHeight(), Bitmap.Config.ARGB_8888);
                nativeYuvToRotatedRgbBitmap(nativeHandle, combined, image.getWidth(), image.getHeight(), yPlane.getRowStride(), uPlane.getRowStride(), convertedBitmap, ImageFormat.YUV_420_888, rotation, mirror);
                return convertedBitmap;
            } else {
                // The Y plane row stride differs from the image width, so from now on the fallback converter is used.
                fallback = true;
            }
        }

        return fallbackConverter.process(image, rotation);
    }

    private native long createNative();

    private native void nativeYuvToRotatedRgbBitmap(long handle, byte[] byteArray, int width, int height,
                                                    int rowStrideY, int rowStrideUV, Bitmap bitmapOut,
                                                    int pixelFormat, int imageRotation, boolean mirror);
}
