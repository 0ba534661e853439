// Converts a YUV 4:2:0 camera frame to RGBA (BT.601, limited range), turned clockwise by 0, 90, 180
// or 270 degrees and then, when useMirroring is set, flipped left to right. Each kernel is launched
// over the output, whose width and height a quarter turn swaps.
#pragma version(1)
#pragma rs java_package_name(ai.velteren.bnhsdk)
#pragma rs_fp_relaxed

rs_allocation ypsIn;    // 2D: one row of the Y row stride per frame row
rs_allocation uIn;      // 1D: addressed with uvRowStride and uvPixelStride
rs_allocation vIn;
int32_t width;          // the frame's size before rotation
int32_t height;
int32_t uvRowStride;
int32_t uvPixelStride;
uint32_t useMirroring;

static uchar4 yuvToRgba(uint32_t x, uint32_t y) {
    uint32_t c = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
    int Y = (int) rsGetElementAt_uchar(ypsIn, x, y) - 16;
    int U = (int) rsGetElementAt_uchar(uIn, c) - 128;
    int V = (int) rsGetElementAt_uchar(vIn, c) - 128;
    int4 rgba = {(298 * Y + 409 * V + 128) >> 8, (298 * Y - 100 * U - 208 * V + 128) >> 8,
            (298 * Y + 516 * U + 128) >> 8, 255};
    return convert_uchar4(clamp(rgba, 0, 255));
}

uchar4 RS_KERNEL doConvert_0(uint32_t x, uint32_t y) {
    uint32_t mx = useMirroring ? width - 1 - x : x;
    return yuvToRgba(mx, y);
}

uchar4 RS_KERNEL doConvert_90(uint32_t x, uint32_t y) {
    uint32_t mx = useMirroring ? height - 1 - x : x;
    return yuvToRgba(y, height - 1 - mx);
}

uchar4 RS_KERNEL doConvert_180(uint32_t x, uint32_t y) {
    uint32_t mx = useMirroring ? width - 1 - x : x;
    return yuvToRgba(width - 1 - mx, height - 1 - y);
}

uchar4 RS_KERNEL doConvert_270(uint32_t x, uint32_t y) {
    uint32_t mx = useMirroring ? height - 1 - x : x;
    return yuvToRgba(width - 1 - y, mx);
}
