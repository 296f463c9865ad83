package belnefen.cl;

import static org.lwjgl.opencl.CL10.*;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL12;
import org.lwjgl.opencl.CLContextCallback;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;
import org.lwjgl.opencl.CLProgramCallback;
import org.lwjgl.opencl.CLUtil;
import org.lwjgl.opencl.Info;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.MemoryUtil;

/** 
 * Initializes the OpenCL device and has a series of methods for basic operations on that device.
 */
public class PlatformUtil {
	/**
	 * Memory access modes for the OpenCL device
	 */
	public static enum MemType {
		USE(CL_MEM_USE_HOST_PTR, "CL_MEM_USE_HOST_PTR"),
		COPY(CL_MEM_COPY_HOST_PTR, "CL_MEM_COPY_HOST_PTR");

		private final int type;
		private final String description;

		private MemType(int type, String description){
			this.type = type;
			this.description = description;
		}

		/**
		 * @return Returns an int that can be used as the value of the 'flags' parameter in OpenCL calls.
		 */
		public int get(){
			return type;
		}

		/**
		 * @return Returns an human-readable description of the type.
		 */
		public String description(){
			return description;
		}
	}

	/**
	 * Device types for the OpenCL platform
	 */
	public static enum DeviceType {
		CPU(CL_DEVICE_TYPE_CPU, "CL_DEVICE_TYPE_CPU"),
		GPU(CL_DEVICE_TYPE_GPU, "CL_DEVICE_TYPE_GPU");

		private final int type;
		private final String description;
		
		private DeviceType(int type, String description){
			this.type = type;
			this.description = description;
		}
		
		/**
		 * @return Returns an int that can be used as the value of the 'device_type' parameter in OpenCL calls.
		 */
		public int get(){
			return type;
		}

		/**
		 * @return Returns an human-readable description of the type.
		 */
		public String description(){
			return description;
		}
	}

	/**
	 * Access mode to use on data buffers, defaults to CL_MEM_COPY_HOST_PTR.
	 */
	public static MemType MEM_TYPE = MemType.COPY;
	/**
	 * Whether to use the CPU or the GPU as the main computation device. 
	 * Defaults to GPU.
	 */
	public static DeviceType DEVICE_TYPE = DeviceType.GPU;
	/**
	 * The programmer can change this after imports to custom set the OpenCL workgroup size. 
	 * Defaults to 32.
	 */
	public static int WG_SIZE = 32;
	/**
	 * Whether to print kernel compilation "build logs" to the console.
	 */
	public static boolean DISPLAY_BUILD_LOG = false;
	/**
	 * Whether to print the timing information for every OpenCL kernel cal.
	 */
	public static boolean DISPLAY_KERNEL_TIMINGS = false;
	/**
	 * Whether to print the timing information for every run of an OpenCLExecutor.
	 */
	public static boolean DISPLAY_EXECUTOR_TIMINGS = false;
	/**
	 * Use this to change the path that has the LWJGL native libraries 
	 * (defaults to "${pathToCurrentJarDirectory}/native")
	 */
	public static String CUSTOM_NATIVES_PATH = "-1";

	private static boolean initialized = false;

	/**
	 * One-element direct buffer that OpenCL calls write their status into. All users of it are
	 * synchronized on this class, so a code stays in place until it is checked.
	 */
	private static IntBuffer errorCode;

	private static CLPlatform platform;
	private static CLDevice device;
	private static long context;
	/** Kept from the context's creation until the context is released, then freed. */
	private static CLContextCallback contextCallback;
	private static long commandQueue;

	private static int memMode;
	
	/**
	 * Number of requestInit calls not yet matched by a requestShutdown call.
	 */
	private static int initRequests = 0;
	
	private PlatformUtil(){
	}
	
	//since this is "requested" to initialize, and is shutdown by requestShutdown()
	/**
	 * Used to basic initialize OpenCL.
	 */
	public static synchronized void requestInit(){
		System.out.println("Initializing device: " + DEVICE_TYPE.description() + " with flags: " + MEM_TYPE.description());
		//initialize OpenCL
		init(DEVICE_TYPE.get(), MEM_TYPE.get());
		// This is counted only after init returns, so a request whose init throws is not counted.
		// A call made while already initialized still counts, so each requestInit needs its own
		// requestShutdown.
		initRequests++;
	}
	
	public static synchronized void requestShutdown(){
		initRequests--;
		// Resources are released only once no earlier request is still outstanding. The "<= 0"
		// also covers more shutdown calls than init calls.
		if(initRequests <= 0){
			System.out.println("Shutting down CL subsystem");
			
			//clean up OpenCL resources
			clReleaseCommandQueue(commandQueue);
			CL12.clReleaseDevice(device.address());
			clReleaseContext(context);
			contextCallback.release();
			// This lets a later requestInit build a new platform, device, context and queue.
			initialized = false;
		}else{
			System.out.println("Not shutting down CL subsystem yet, since there are still pending requests");
		}
	}
	
	/**
	 * @return Returns an int that can be used as the bitfield value for the cl_mem_flags parameter in OpenCL calls.
	 */
	public static int memMode(){
		return memMode;
	}
	
	/**
	 * Initialize OpenCL context
	 * TODO detect vendor and set appropriate work group size
	 */
	private static synchronized void init(int deviceType, int mem) {
	   // While initialized, later calls change nothing. New deviceType or mem values take effect
	   // only after a full shutdown.
	   if(!initialized){
			memMode = mem;

			String nativePath = "";
			// "-1" means no custom natives path was set.
			if(CUSTOM_NATIVES_PATH.equals("-1")){
				String path = PlatformUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				String decodedPath;
				try {
					decodedPath = URLDecoder.decode(path, "UTF-8");
					String jarName = new File(decodedPath).getName();
					// For example, a code source of /opt/app/lib.jar gives /opt/app/native. Every
					// occurrence of the jar name in the decoded path is replaced.
					nativePath = decodedPath.replace(jarName, "native");
				} catch (UnsupportedEncodingException ex) {
					// If decoding fails, nativePath stays "" and is still passed on below.
					Logger.getLogger(PlatformUtil.class.getName()).log(Level.SEVERE, null, ex);
				}
			}else{
				nativePath = CUSTOM_NATIVES_PATH;
			}
			
			System.out.println("Loading native LWJGL files from: " + nativePath);
			// This must be set before the first CLPlatform call below, which loads LWJGL's native
			// library. The system property would be read only once, when the first LWJGL buffer
			// is made, so a host run before this would have kept it from taking effect.
			Configuration.LIBRARY_PATH.set(nativePath);

			//create a buffer that will hold the error code
			//needs to be a direct buffer, because it will be passed to the OpenCL lwjgl API
			errorCode = BufferUtils.createIntBuffer(1);

			//get the first platform
			//TODO get all the platforms and pick the one specified by user
			List<CLPlatform> platforms = CLPlatform.getPlatforms();
			// The first platform and then its first device of the requested type are used. An
			// empty list makes get(0) throw IndexOutOfBoundsException.
			platform = platforms.get(0);
			printPlatformInfo(platform);

			//get devices list for the specified platform
			List<CLDevice> devices = platform.getDevices(deviceType);

			//get the first device from the list
			//TODO get all the devices and pick the one specified by user
			device = devices.get(0);
			printDeviceInfo(device);
			printDeviceCapabilities(device);

			//initialize the device id
			clGetDeviceIDs(platform.address(), deviceType, BufferUtils.createPointerBuffer(1).put(device.address()), null);

			//create a context with a single device
			//context_properties list, terminated by 0, specifying the platform
			PointerBuffer ctxProps = BufferUtils.createPointerBuffer(3);
			// The properties are key/value pairs ended by 0: CL_CONTEXT_PLATFORM, the platform, 0.
			// That makes three entries, which is why the capacity is 3. flip sets position 0 and
			// limit 3 so the whole list is read.
			ctxProps.put(CL_CONTEXT_PLATFORM).put(platform).put(0).flip();
			context = clCreateContext(ctxProps, device.address(), contextCallback = new CLContextCallback() { //context callback. We don't need that
				@Override
				public void invoke(long errinfo, long private_info, long cb, long user_data) {
					// The driver calls this to report context errors. It only logs them, and does
					// not stop anything.
					System.err.println("[LWJGL] cl_create_context_callback");
					System.err.println("\tInfo: " + MemoryUtil.memDecodeUTF8(errinfo));
				}
			}, 0, errorCode);
			// errorCode is shared, so it must be checked right after each call, before the next
			// call overwrites it.
			checkCLError(errorCode);

			//create a command queue for the first device with no properties (0)
			commandQueue = clCreateCommandQueue(context, device.address(), 0, errorCode);
			checkCLError(errorCode);
			
			initialized = true;
			System.out.println("CL subsystem initialized");
		}else{
			System.out.println("CL subsystem already initialized");
		}
	}

	public static synchronized boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * Get the initialized cl_platform_id (used in clGetPlatformIDs())
	 * @return Returns the initialized cl_platform_id (used in clGetPlatformIDs())
	 */
	public static synchronized CLPlatform getPlatform(){
		return platform;
	}
	
	/**
	 * Get the default device of this class
	 * @return Returns the default device of this class
	 */
	public static synchronized CLDevice getDevice(){
		return device;
	}
	
	/**
	 * Get the context of this OpenCL subsystem
	 * @return Returns the context of this OpenCL subsystem
	 */
	public static synchronized long getContext(){
		return context;
	}
	
	/**
	 * Get the default command queue of this class
	 * @return Returns the default command queue of this class
	 */
	public static synchronized long getCommandQueue(){
		return commandQueue;
	}

	/**
	 * Create a new program based on the given source
	 * @param source the source of the new program (usually read from a file).
	 * @return Returns the pointer to the created program
	 */
	public static synchronized long createProgram(String source) {
		//create the program
		// The source is handed on null-terminated through a pointer list; LWJGL's CharSequence
		// overload writes its terminator past the buffer it allocates.
		ByteBuffer encoded = MemoryUtil.memEncodeUTF8(source, true);
		long program = clCreateProgramWithSource(context, BufferUtils.createPointerBuffer(1).put(encoded).flip(), null, errorCode);
		checkCLError(errorCode);
		return program;
	}
	
	/**
	 * Build the given program with OpenCL honor-ing the {@link #DISPLAY_BUILD_LOG} flag.
	 * @param program the program to build
	 */
	public static synchronized void buildProgram(long program){
		final CountDownLatch latch = new CountDownLatch(1);
		CLProgramCallback callback;

		//compile the program
		// A failing return code throws here, before the wait, since the callback may then not come.
		checkCLError(clBuildProgram(program, device.address(), "-cl-fast-relaxed-math", callback = new CLProgramCallback() {
			@Override
			public void invoke(long program, long user_data) {
				// DISPLAY_BUILD_LOG is read when the callback runs, not when buildProgram is
				// called.
				if(DISPLAY_BUILD_LOG){
					System.err.printf("The cl_program [0x%X] was built %s\n", program, Info.clGetProgramBuildInfoInt(program, device.address(), CL_PROGRAM_BUILD_STATUS) == CL_SUCCESS ? "successfully" : "unsuccessfully");
					String log = Info.clGetProgramBuildInfoStringASCII(program, device.address(), CL_PROGRAM_BUILD_LOG);
					// An empty build log is not printed.
					if(!log.isEmpty()){
						System.err.printf("BUILD LOG:\n----\n%s\n-----\n", log);
					}
				}

				latch.countDown();
			}
		}, 0));
		// The build may still run after clBuildProgram returns; the callback ends the wait.
		try {
			latch.await();
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
		callback.release();
		if(Info.clGetProgramBuildInfoInt(program, device.address(), CL_PROGRAM_BUILD_STATUS) != CL_BUILD_SUCCESS) checkCLError(CL_BUILD_PROGRAM_FAILURE);
	}
	
	/**
	 * Check the error code and throw if it signals an error.
	 * @param code Code to be checked.
	 */
	public static synchronized void checkCLError(IntBuffer code) {
		// A null argument falls back to the shared errorCode, which holds the status of the last
		// call that wrote into it.
		CLUtil.checkCLError(code != null ? code : errorCode);
	}
	
	/**
	 * Check the error code and throw if it signals an error.
	 * @param code Code to be checked.
	 */
	public static synchronized void checkCLError(int code) {
		IntBuffer codeBuffer = BufferUtils.createIntBuffer(1);
		codeBuffer.put(code);
		// flip moves the position back to 0, so the stored code is the value the buffer overload
		// reads.
		codeBuffer.flip();
		checkCLError(codeBuffer);
	}

	//--------------------------------PRIVATE---------------------------------------------------------------------------------------------------------
	/**
	 * Print platform properties
	 * @param p the platform to print info
	 */
	private static synchronized void printPlatformInfo(CLPlatform p) {
		System.out.println("\tplatform info");
		printPlatformInfo(p, "CL_PLATFORM_PROFILE", CL_PLATFORM_PROFILE);
		printPlatformInfo(p, "CL_PLATFORM_VERSION", CL_PLATFORM_VERSION);
		printPlatformInfo(p, "CL_PLATFORM_NAME", CL_PLATFORM_NAME);
		printPlatformInfo(p, "CL_PLATFORM_VENDOR", CL_PLATFORM_VENDOR);
	}

	/**
	 * Print device properties
	 * @param d the device to print info
	 */
	private static synchronized void printDeviceInfo(CLDevice d) {
		System.out.println("\tdevice info");
		printDeviceInfo(d, "CL_DEVICE_NAME", CL_DEVICE_NAME);
		printDeviceInfo(d, "CL_DEVICE_VENDOR", CL_DEVICE_VENDOR);
		printDeviceInfo(d, "CL_DRIVER_VERSION", CL_DRIVER_VERSION);
		printDeviceInfo(d, "CL_DEVICE_PROFILE", CL_DEVICE_PROFILE);
		printDeviceInfo(d, "CL_DEVICE_VERSION", CL_DEVICE_VERSION);
	}

	/**
	 * Print device capabilities
	 * @param d the device to print the capabilities
	 */
	private static synchronized void printDeviceCapabilities(CLDevice d) {
		System.out.println("\tdevice capabilities");
		printDeviceCapability(d, "CL_DEVICE_GLOBAL_MEM_SIZE", CL_DEVICE_GLOBAL_MEM_SIZE);
		printDeviceCapability(d, "CL_DEVICE_LOCAL_MEM_SIZE", CL_DEVICE_LOCAL_MEM_SIZE);
		printDeviceCapability(d, "CL_DEVICE_MAX_MEM_ALLOC_SIZE", CL_DEVICE_MAX_MEM_ALLOC_SIZE);
		printDeviceCapability(d, "CL_DEVICE_MAX_COMPUTE_UNITS", CL_DEVICE_MAX_COMPUTE_UNITS);
		printDeviceCapability(d, "CL_DEVICE_MAX_WORK_GROUP_SIZE", CL_DEVICE_MAX_WORK_GROUP_SIZE);
		printDeviceCapability(d, "CL_DEVICE_MAX_WORK_ITEM_DIMENSIONS", CL_DEVICE_MAX_WORK_ITEM_DIMENSIONS);
	}

	/**
	 * Print the queried 'param_name' of the given platform that is represented by the value 'param'.
	 * @param p the platform to print info
	 * @param param_name the name of the queried param
	 * @param param the id of the queried param
	 */
	private static synchronized void printPlatformInfo(CLPlatform p, String param_name, int param) {
		System.out.println("\t" + param_name + " = " + Info.clGetPlatformInfoStringUTF8(p.address(), param));
	}

	/**
	 * Print the queried 'param_name' of the given device that is represented by the value 'param'.
	 * @param d the device to print info
	 * @param param_name the name of the queried param
	 * @param param the id of the queried param
	 */
	private static synchronized void printDeviceInfo(CLDevice d, String param_name, int param) {
		System.out.println("\t" + param_name + " = " + Info.clGetDeviceInfoStringUTF8(d.address(), param));
	}

	/**
	 * Print the queried 'param_name' of the given device that is represented by the value 'param'.
	 * @param d the device to print capability
	 * @param param_name the name of the queried param
	 * @param param the id of the queried param
	 */
	private static synchronized void printDeviceCapability(CLDevice d, String param_name, int param) {
		// A single direct 64-bit slot holds the widest queried values, such as the memory sizes.
		LongBuffer buffer = BufferUtils.createLongBuffer(1);
		clGetDeviceInfo(d.address(), param, buffer, null);
		System.out.println("\t" + param_name + " = " + buffer.get(0));
	}
}
