/*
 * Binds the RenderScript script stored under the resource name blender. It loads the script's 32-
 * and 64-bit bitcode and exposes the script globals top_alloc, mask_alloc, offsetX, offsetY and
 * opacity through setters that push each value to the script and cache it for the matching getter.
 * forEach_kernel runs the script's kernel from one U8_4 allocation into another of identical
 * shape, so the globals have to be set before it is launched.
 */
package com.WelraNo.Doodledroid;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Script;
import androidx.renderscript.ScriptC;
import androidx.renderscript.Type;

public class ScriptC_blender extends ScriptC {
    /**
     * The script is looked up by this resource name when the ScriptC base class is constructed.
     */
    private static final String __rs_resource_name = "blender";
    // Constructor
    public  ScriptC_blender(RenderScript rs) {
        super(rs,
              __rs_resource_name,
              blenderBitCode.getBitCode32(),
              blenderBitCode.getBitCode64());
        // Element descriptors are created once per instance against the same RenderScript context;
        // __U8_4 is the one forEach_kernel checks allocations against.
        __ALLOCATION = Element.ALLOCATION(rs);

        __U32 = Element.U32(rs);

        __F32 = Element.F32(rs);

        __U8_4 = Element.U8_4(rs);


    }

    private Element __ALLOCATION;

    private Element __U32;

    private Element __F32;

    private Element __U8_4;

    /**
     * Each export index selects a global slot in the script, so it has to match the script's own
     * declaration order.
     */
    private final static int mExportVarIdx_top_alloc = 0;
    private Allocation mExportVar_top_alloc;
    /**
     * Pushes the allocation to the script first and then caches it; synchronized keeps the two
     * steps together when several threads call it.
     */
    public synchronized void set_top_alloc(Allocation v) {
        setVar(mExportVarIdx_top_alloc, v);
        mExportVar_top_alloc = v;
    }

    /**
     * Returns the cached Java-side value without reading anything back from the script.
     */
    public Allocation get_top_alloc() {
        return mExportVar_top_alloc;
    }

    public Script.FieldID getFieldID_top_alloc() {
        return createFieldID(mExportVarIdx_top_alloc, null);
    }

    private final static int mExportVarIdx_mask_alloc = 1;
    private Allocation mExportVar_mask_alloc;
    public synchronized void set_mask_alloc(Allocation v) {
        setVar(mExportVarIdx_mask_alloc, v);
        mExportVar_mask_alloc = v;
    }

    public Allocation get_mask_alloc() {
        return mExportVar_mask_alloc;
    }

    public Script.FieldID getFieldID_mask_alloc() {
        return createFieldID(mExportVarIdx_mask_alloc, null);
    }

    private final static int mExportVarIdx_offsetX = 2;
    private long mExportVar_offsetX;
    /**
     * One 4-byte packer is shared by set_offsetX and set_offsetY and reset before each use, so one
     * value never carries over into the next.
     */
    private FieldPacker u32Packer;
    public synchronized void set_offsetX(long v) {
        if(u32Packer != null){
            u32Packer.reset();
        } else{
            u32Packer = new FieldPacker(4);
        }
        // addU32 takes a long, so the full unsigned 32-bit range up to 4294967295 can be passed.
        u32Packer.addU32(v);
        setVar(mExportVarIdx_offsetX, u32Packer);
        mExportVar_offsetX = v;
    }

    public long get_offsetX() {
        return mExportVar_offsetX;
    }

    public Script.FieldID getFieldID_offsetX() {
        return createFieldID(mExportVarIdx_offsetX, null);
    }

    private final static int mExportVarIdx_offsetY = 3;
    private long mExportVar_offsetY;
    public synchronized void set_offsetY(long v) {
        if(u32Packer != null){
            u32Packer.reset();
        } else{
            u32Packer = new FieldPacker(4);
        }
        u32Packer.addU32(v);
        setVar(mExportVarIdx_offsetY, u32Packer);
        mExportVar_offsetY = v;
    }

    public long get_offsetY() {
        return mExportVar_offsetY;
    }

    public Script.FieldID getFieldID_offsetY() {
        return createFieldID(mExportVarIdx_offsetY, null);
    }

    private final static int mExportVarIdx_opacity = 4;
    private float mExportVar_opacity;
    private FieldPacker f32Packer;
    public synchronized void set_opacity(float v) {
        // A float is passed to setVar directly, with no packer.
        setVar(mExportVarIdx_opacity, v);
        mExportVar_opacity = v;
    }

    public float get_opacity() {
        return mExportVar_opacity;
    }

    public Script.FieldID getFieldID_opacity() {
        return createFieldID(mExportVarIdx_opacity, null);
    }

    /**
     * The kernel's launch slot in the script, which is separate from the variable indices above.
     */
    private final static int mExportForEachIdx_kernel = 1;
    public Script.KernelID getKernelID_kernel() {
        return createKernelID(mExportForEachIdx_kernel, 59, null, null);
    }

    public void forEach_kernel(Allocation ain, Allocation aout) {
        // A null LaunchOptions runs the kernel over the entire allocation.
        forEach_kernel(ain, aout, null);
    }

    public void forEach_kernel(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Shapes must match exactly, so a 640x480 input with a 640x479 output throws here instead
        // of launching.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces()  != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Launches the kernel with no user data, applying any launch options given.
        forEach(mExportForEachIdx_kernel, ain, aout, null, sc);
    }

}
