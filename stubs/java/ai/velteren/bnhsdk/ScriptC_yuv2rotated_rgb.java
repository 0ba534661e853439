// Stands in for the class the RenderScript compiler generates from src/main/rs/yuv2rotated_rgb.rs (no such
// compiler here): the members RenderScriptYuvConverter calls. Under Robolectric, RenderScript computes nothing.
package ai.velteren.bnhsdk;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_yuv2rotated_rgb extends ScriptC {
    // Export indices in the order of the .rs file; kernel slot 0 is the absent root().
    private static final int mExportVarIdx_ypsIn = 0;
    private static final int mExportVarIdx_uIn = 1;
    private static final int mExportVarIdx_vIn = 2;
    private static final int mExportVarIdx_width = 3;
    private static final int mExportVarIdx_height = 4;
    private static final int mExportVarIdx_uvRowStride = 5;
    private static final int mExportVarIdx_uvPixelStride = 6;
    private static final int mExportVarIdx_useMirroring = 7;
    private static final int mExportForEachIdx_doConvert_0 = 1;
    private static final int mExportForEachIdx_doConvert_90 = 2;
    private static final int mExportForEachIdx_doConvert_180 = 3;
    private static final int mExportForEachIdx_doConvert_270 = 4;

    private final Element __U8_4;
    private FieldPacker __rs_fp_U32;

    public ScriptC_yuv2rotated_rgb(RenderScript rs) {
        // The generated constructor loads the compiled bitcode, which does not exist here; the script
        // takes the object id 1 that Robolectric's RenderScript gives every object it creates.
        super(1L, rs);
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Unlike the generated class, the setters keep no copy of the value, and there are no get_
     * accessors or getFieldID_ methods, so a value once set cannot be read back.
     */
    public synchronized void set_ypsIn(Allocation v) {
        setVar(mExportVarIdx_ypsIn, v);
    }

    public synchronized void set_uIn(Allocation v) {
        setVar(mExportVarIdx_uIn, v);
    }

    public synchronized void set_vIn(Allocation v) {
        setVar(mExportVarIdx_vIn, v);
    }

    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
    }

    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
    }

    public synchronized void set_uvRowStride(int v) {
        setVar(mExportVarIdx_uvRowStride, v);
    }

    public synchronized void set_uvPixelStride(int v) {
        setVar(mExportVarIdx_uvPixelStride, v);
    }

    public synchronized void set_useMirroring(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_useMirroring, __rs_fp_U32);
    }

    /**
     * Only the overloads that take launch options exist here. The generated class also has
     * forEach_ overloads that take just the output allocation.
     */
    public void forEach_doConvert_0(Allocation aout, Script.LaunchOptions sc) {
        launch(mExportForEachIdx_doConvert_0, aout, sc);
    }

    public void forEach_doConvert_90(Allocation aout, Script.LaunchOptions sc) {
        launch(mExportForEachIdx_doConvert_90, aout, sc);
    }

    public void forEach_doConvert_180(Allocation aout, Script.LaunchOptions sc) {
        launch(mExportForEachIdx_doConvert_180, aout, sc);
    }

    public void forEach_doConvert_270(Allocation aout, Script.LaunchOptions sc) {
        launch(mExportForEachIdx_doConvert_270, aout, sc);
    }

    private void launch(int slot, Allocation aout, Script.LaunchOptions sc) {
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(slot, (Allocation) null, aout, null, sc);
    }
}
