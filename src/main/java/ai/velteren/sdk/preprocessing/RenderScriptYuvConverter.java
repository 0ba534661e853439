/*
 * Converts YUV_420_888 frames to ARGB bitmaps with a RenderScript kernel that also rotates and
 * optionally mirrors. process copies the three planes into input allocations, runs the kernel
 * variant for the rotation and copies the result into a bitmap. configure builds the allocations,
 * output bitmap and launch bounds, and runs only on the first frame or when size or rotation
 * changes. All of this is kept in fields and reused, so calls share this state and each returned
 * bitmap is overwritten by the next frame.
 */
package ai.velteren.sdk.preprocessing;

import ai.velteren.bnhsdk.ScriptC_yuv2rotated_rgb;

import android.graphics.Bitmap;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

import java.nio.ByteBuffer;

/**
 * Implementation for YUV-420-888 {@link Image} to {@link Bitmap} format converter.
 */
class RenderScriptYuvConverter implements ImageFormatConverter {
    private final RenderScript renderScript;
    private final ScriptC_yuv2rotated_rgb script;
    /**
     * Rotation, width and height of the last configured frame; width and height start at 0 and
     * outputBitmap at null, so the first call always configures.
     */
    private int lastRotation;
    private Script.LaunchOptions launchOptions;
    private Allocation outputAllocation;
    private int lastWidth;
    private int lastHeight;
    private Bitmap outputBitmap;
    /**
     * Kernel dispatch for lastRotation; it is replaced only right after configure.
     */
    private ConversionStep step;
    private byte[] yBytes;
    private byte[] uBytes;
    private byte[] vBytes;
    private Allocation yAllocation;
    private Allocation uAllocation;
    private Allocation vAllocation;

    RenderScriptYuvConverter(RenderScript renderScript, boolean mirror) {
        this.renderScript = renderScript;

        script = new ScriptC_yuv2rotated_rgb(renderScript);
        // The mirror choice is fixed for the converter's lifetime as a script global.
        script.set_useMirroring(mirror ? 1L : 0L);
    }

    private void configure(Image.Plane[] planes, int width, int height, ByteBuffer yBuffer, ByteBuffer uBuffer, int rotation) {
        lastRotation = rotation;
        Image.Plane yPlane = planes[0];
        Image.Plane uPlane = planes[1];

        int yRowStride = yPlane.getRowStride();
        int uvRowStride = uPlane.getRowStride();
        int uvPixelStride = uPlane.getPixelStride();

        launchOptions = new Script.LaunchOptions();

        // For 90 and 270 the output is transposed: a 640x480 frame yields a 480x640 bitmap, and
        // the launch range covers the output, not the input.
        if (rotation == 90 || rotation == 270) {
            outputBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            launchOptions.setX(0, height);
            launchOptions.setY(0, width);
        } else {
            outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            launchOptions.setX(0, width);
            launchOptions.setY(0, height);
        }

        outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));

        Type.Builder uvTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
        // Input arrays are sized from the planes of the configuring frame; later frames of the
        // same size are read into these same arrays.
        yBytes = new byte[yBuffer.remaining()];
        uBytes = new byte[uBuffer.remaining()];
        vBytes = new byte[uBuffer.remaining()];
        // The Y allocation is 2D with the row stride as width, so padded rows are copied as they
        // are; for example, stride 640 and 307200 bytes give 480 rows. The chroma allocations are
        // flat, with their strides passed as script globals below.
        yuvTypeBuilder.setX(yRowStride).setY(yBytes.length / yRowStride);
        yAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create());
        uvTypeBuilder.setX(uBytes.length);
        uAllocation = Allocation.createTyped(renderScript, uvTypeBuilder.create());
        vAllocation = Allocation.createTyped(renderScript, uvTypeBuilder.create());

        script.set_ypsIn(yAllocation);
        script.set_uIn(uAllocation);
        script.set_vIn(vAllocation);
        script.set_width(width);
        script.set_height(height);
        script.set_uvRowStride(uvRowStride);
        script.set_uvPixelStride(uvPixelStride);
    }

    @Override
    public Bitmap process(Image image, int rotation) {
        if (image == null) return null;

        int width = image.getWidth();
        int height = image.getHeight();

        try {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();

            // Reconfigure on the first frame or on any change of size or rotation; a rotation
            // other than 90, 180 or 270 uses the unrotated kernel.
            if (width != lastWidth || height != lastHeight || outputBitmap == null || lastRotation != rotation) {
                configure(planes, width, height, yBuffer, uBuffer, rotation);
                switch (rotation) {
                    case 90:
                        step = new Rotate90Step();
                        break;
                    case 180:
                        step = new Rotate180Step();
                        break;
                    case 270:
                        step = new Rotate270Step();
                        break;
                    case 0:
                    default:
                        step = new Rotate0Step();
                }
            }

            lastWidth = width;
            lastHeight = height;

            // ByteBuffer.get fills each whole array and advances the buffer, so it throws
            // BufferUnderflowException if a plane holds fewer bytes than when configured.
            yBuffer.get(yBytes);
            uBuffer.get(uBytes);
            vBuffer.get(vBytes);

            yAllocation.copyFrom(yBytes);
            uAllocation.copyFrom(uBytes);
            vAllocation.copyFrom(vBytes);

            // The kernel writes into outputAllocation, which is then copied into the shared
            // outputBitmap that is returned.
            step.convert();
            outputAllocation.copyTo(outputBitmap);

            return outputBitmap;
        } catch (IllegalStateException ignored) {
        }
        // Null also results when the image or a plane access throws IllegalStateException, as an
        // already closed image does.
        return null;
    }

    /**
     * Each implementation launches the kernel variant for one rotation over the configured launch
     * range.
     */
    private interface ConversionStep {
        void convert();
    }

    private class Rotate0Step implements ConversionStep {
        @Override
        public void convert() {
            script.forEach_doConvert_0(outputAllocation, launchOptions);
        }
    }

    private class Rotate90Step implements ConversionStep {
        @Override
        public void convert() {
            script.forEach_doConvert_90(outputAllocation, launchOptions);
        }
    }

    private class Rotate180Step implements ConversionStep {
        @Override
        public void convert() {
            script.forEach_doConvert_180(outputAllocation, launchOptions);
        }
    }

    private class Rotate270Step implements ConversionStep {
        @Override
        public void convert() {
            script.forEach_doConvert_270(outputAllocation, launchOptions);
        }
    }
}
