/*
 * Wraps one OpenCL kernel created from an already built program. Each add call takes the next
 * argument index, and each buffer argument creates its device buffer at once from the caller's
 * ByteBuffer. execute copies inputs to the device, binds every argument, launches a
 * one-dimensional range and reads outputs back into the same ByteBuffers. The call order is: add
 * arguments and set the global size, then execute, then resetArgs before the next use. release
 * frees the kernel, its buffers and the program handle.
 */
package belnefen.cl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;

/**
 * A Kernel for OpenCL handling. Wraps a OpenCL kernel and is limited to the use
 * of this classifier. The intended use is to enable easy buffer usage, by
 * handling argument indexes automatically.
 */
public class Kernel {

    /**
     * Timestamp of the last timing mark; each start and end call resets it, so an end reports
     * milliseconds since the previous mark.
     */
    private long time;
    private final long program;
    private final String name;
    private final long clKernel;
    private IntBuffer errorCode;
    /**
     * Next kernel parameter index, shared by local and buffer arguments, so the order of add calls
     * must match the kernel's parameter order.
     */
    private int argCounter = 0;
    private PointerBuffer globalSize;
    /**
     * Stays null unless setLocalSize is called; null lets the OpenCL implementation choose the
     * work-group size.
     */
    private PointerBuffer localSize;
    private List<KernelArg> args;
    /**
     * Byte sizes of local-memory arguments; execute binds them at indices 0, 1, … in insertion
     * order, so they line up with argCounter only when added before any buffer argument.
     */
    private List<Long> localArgs;

    public Kernel(long program, String name) {
        this.globalSize = BufferUtils.createPointerBuffer(1);
        this.localSize = null;
        this.args = new LinkedList<>();
        this.localArgs = new LinkedList<>();
        this.errorCode = BufferUtils.createIntBuffer(1);

        this.program = program;
        this.name = name;

        clKernel = CL10.clCreateKernel(this.program, this.name, errorCode);
        PlatformUtil.checkCLError(errorCode);

        // A zero handle is only reported here; no exception is thrown.
        if (clKernel == 0l) {
            System.out.println("ERROR: Created 0-pointer kernel!");
        }
    }

    public long getCLKernel() {
        return clKernel;
    }

    /**
     * Reserves device local memory of this many bytes; no host data is copied.
     */
    public void addLocalArg(long size) {
        localArgs.add(size);
        argCounter++;
    }

    public void addInputArg(ByteBuffer buffer) {
        args.add(new KernelArg(buffer, argCounter, RWFlag.READ_ONLY));
        argCounter++;
    }

    public void addOutputArg(ByteBuffer buffer) {
        args.add(new KernelArg(buffer, argCounter, RWFlag.WRITE_ONLY));
        argCounter++;
    }

    public void addInputOutputArg(ByteBuffer buffer) {
        args.add(new KernelArg(buffer, argCounter, RWFlag.READ_WRITE));
        argCounter++;
    }

    /**
     * put then flip leaves position 0 and limit 1, so a second call overwrites the single value
     * instead of overflowing.
     */
    public void setGlobalSize(long size) {
        globalSize.put(size);
        globalSize.flip();
    }

    public void setLocalSize(long size) {
        if (localSize == null) {
            localSize = BufferUtils.createPointerBuffer(1);
        }
        localSize.put(size);
        localSize.flip();
    }

    public void execute() {
        int ret = 0;

        printTimingStart("Enqueueing write buffers");
        for (KernelArg arg : args) {
            // Write-only buffers are skipped because the kernel only fills them.
            if (arg.flag() != RWFlag.WRITE_ONLY) {
                ret = CL10.clEnqueueWriteBuffer(PlatformUtil.getCommandQueue(), arg.getPointer(), CL10.CL_TRUE, 0, arg.getBuffer(), null, null);
                PlatformUtil.checkCLError(ret);
            }
        }
        // Ensures all input copies are complete before arguments are bound and the kernel is
        // launched.
        ret = CL10.clFinish(PlatformUtil.getCommandQueue());
        PlatformUtil.checkCLError(ret);
        printTimingEnd();

        for (int l = 0; l < localArgs.size(); l++) {
            ret = CL10.clSetKernelArg(clKernel, l, localArgs.get(l));
            PlatformUtil.checkCLError(ret);
        }

        for (KernelArg arg : args) {
            ret = CL10.clSetKernelArg1p(clKernel, arg.getIndex(), arg.getPointer());
            PlatformUtil.checkCLError(ret);
        }

        printTimingStart("Enqueueing kernel");
        // One work dimension and no global offset; globalSize must have been set or the size
        // buffer is empty.
        ret = CL10.clEnqueueNDRangeKernel(PlatformUtil.getCommandQueue(), clKernel, 1, null, globalSize, localSize, null, null);
        PlatformUtil.checkCLError(ret);
        printTimingEnd();

        printTimingStart("Enqueueing read buffers");
        for (KernelArg arg : args) {
            if (arg.flag() != RWFlag.READ_ONLY) {
                // Blocking read into the caller's own ByteBuffer, so results are available in that
                // buffer as soon as execute returns.
                ret = CL10.clEnqueueReadBuffer(PlatformUtil.getCommandQueue(), arg.getPointer(), CL10.CL_TRUE, 0, arg.getBuffer(), null, null);
                PlatformUtil.checkCLError(ret);
            }
        }
        printTimingEnd();

        ret = CL10.clFinish(PlatformUtil.getCommandQueue());
        PlatformUtil.checkCLError(ret);
    }

    /**
     * Resets the arguments and global / local size of this kernel. This must be
     * done for repeated invoking of a kernelcall.
     */
    public void resetArgs() {
        // Frees the device buffers but keeps the kernel, so the next add call starts again at
        // index 0.
        for (KernelArg arg : args) {
            CL10.clReleaseMemObject(arg.getPointer());
        }
        localArgs.clear();
        args.clear();
        argCounter = 0;
        globalSize = BufferUtils.createPointerBuffer(1);
        localSize = null;
    }

    /**
     * Releases all resources occoupied by this kernel.
     */
    public void release() {
        // Releases the program given to the constructor as well, so this Kernel must not be used
        // afterwards.
        CL10.clReleaseKernel(clKernel);

        for (KernelArg arg : args) {
            CL10.clReleaseMemObject(arg.getPointer());
        }
        CL10.clReleaseProgram(program);

        args.clear();
        argCounter = 0;
        globalSize = BufferUtils.createPointerBuffer(1);
        localSize = null;
    }

    private void printTimingStart(String message) {
        if (PlatformUtil.DISPLAY_KERNEL_TIMINGS) {
            System.out.println("Kernel " + name + ": " + message);
        }
        // Reset even when timings are not printed, so the next end measures from here.
        time = System.currentTimeMillis();
    }

    private void printTimingEnd() {
        if (PlatformUtil.DISPLAY_KERNEL_TIMINGS) {
            System.out.println("Kernel " + name + ": done! Time spent: " + (System.currentTimeMillis() - time));
        }
        time = System.currentTimeMillis();
    }

    private class KernelArg {

        private final ByteBuffer buffer;
        private final int index;
        private final long pointer;
        private final RWFlag flag;

        public KernelArg(ByteBuffer buffer, int index, RWFlag flag) {
            this.buffer = buffer;
            this.index = index;
            this.flag = flag;

            // Combines the direction flag with the platform memory mode and passes the host buffer
            // as the data source; the outer errorCode buffer is reused.
            this.pointer = CL10.clCreateBuffer(PlatformUtil.getContext(), flag.get() | PlatformUtil.memMode(), this.buffer, errorCode);
            PlatformUtil.checkCLError(errorCode);

            if (this.pointer == 0l) {
                System.out.println("ERROR: Created 0-pointer buffer!");
            }
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getIndex() {
            return index;
        }

        public long getPointer() {
            return pointer;
        }

        public RWFlag flag() {
            return flag;
        }

    }

    /**
     * Used to flag each OpenCL argument read and or write.
     */
    public enum RWFlag {

        /**
         * Direction is seen from the kernel: READ_ONLY arguments are only uploaded, WRITE_ONLY
         * ones are only downloaded, READ_WRITE both.
         */
        READ_ONLY(CL10.CL_MEM_READ_ONLY), WRITE_ONLY(CL10.CL_MEM_WRITE_ONLY), READ_WRITE(CL10.CL_MEM_READ_WRITE);

        private final int flag;

        RWFlag(int flag) {
            this.flag = flag;
        }

        public int get() {
            return flag;
        }
    }

}
