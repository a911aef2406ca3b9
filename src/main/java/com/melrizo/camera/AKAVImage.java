/*
 * Wraps a native camera channel: the constructor asks the native layer for up to 42 stream
 * configurations and exposes them as an iterator, and the other methods start, read and stop
 * streams through native calls. videoStart applies the config's resolution, writes a one-byte mode
 * register when FlagHolder.enabled is set, then starts streaming. getVideo copies one frame into
 * an AlFrame along with its serial id, pts and the cached clock frequency. videoStop stops the
 * stream and then writes mode 1. A dualStreaming flag is set by a YUV start, cleared by a YUV
 * stop, and gates later MJPEG starts.
 */
package com.melrizo.camera;

import app.log.LogBuffer;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class AKAVImage extends BaseCamera {

    /**
     * Set by a YUV start and cleared by a YUV stop; while it is set, an MJPEG start needs both
     * formats among the configs.
     */
    private boolean dualStreaming = false;

    /**
     * One-element output buffers that the native frame read fills with the serial id and pts;
     * getVideo reads them under synchronized(this) because they are shared across calls.
     */
    private int[] serialIds = new int[1];
    private int[] spareBuffer = new int[1];
    private StreamConfig[] streamConfigs;
    /**
     * Count of valid entries in streamConfigs as reported by the native layer; iteration stops
     * here rather than at the array length, and the count stays 0 if the native query fails.
     */
    private int streamCount;
    int[] ptsBuffer = new int[1];
    private ConfigIterable<StreamConfig> configList;
	private ReentrantLock lock = new ReentrantLock();
    private FrameTimer frameTimer = new FrameTimer();
    /**
     * Fetched on the first videoStart; 0 means it has not been fetched or the fetch failed, so the
     * next start tries again.
     */
    private int clockFrequency = 0;

    /**
     * The cursor lives in this single shared instance rather than in each iterator, so calling
     * iterator() again rewinds any iteration already in progress; remove() does nothing.
     */
    private class ConfigIterable<T> implements Iterable<T> {
        int size=0;
        int position=0;

        public ConfigIterable(){

        }

        @Override
        public Iterator<T> iterator() {
            position = 0;
            size = streamCount;
            return new Iterator<T>(){
                public boolean hasNext() {
                    return position < size;
                }

                public T next() {
                    T r = (T) streamConfigs[position];
                    position++;
                    return r;
                }

                public  void remove()   {
                }
            };
        }
    }

    protected AKAVImage(AlCamNative nat, int ch, boolean use, long id, AlCameraDevice device) {
        super(nat, ch, use, id, device);
        initStreamConfigs();
    }


    /**
     * Allocates 43 config objects but passes a capacity of 42 to the native call, which fills them
     * and the count. If the native layer reports 2 configs, it logs res[0] and res[1], each as
     * streamId-format:widthxheight, for example 640x480.
     */
    private int initStreamConfigs(){
        LogBuffer.logSeparator();
        int[] streamConfigNum=new int[1];
        streamConfigs=new StreamConfig[43];
        for(int i=0;i<streamConfigs.length;i++){
            streamConfigs[i]=new StreamConfig();
        }
        configList=new ConfigIterable<StreamConfig>();
        int err=camNative.nativeGetStreamConfig(streamConfigs,streamConfigNum, 42, handle, channel);
        if (err != 0) {
            LogBuffer.logError("Fail to get Stream config");
            return err;
        } else {
            LogBuffer.logWarning("Stream config num ="+streamConfigNum[0]);
        }
        streamCount = streamConfigNum[0];
        for (int index = 0; index < streamCount; ++index) {
            StringBuilder formatInfo = new StringBuilder("res[");
            formatInfo.append(index).append("]=").append(
                    streamConfigs[index].streamId).append("-").append(
                    StreamConfig.getFormatString(streamConfigs[index].format))
                    .append(":").append(streamConfigs[index].width).append("x")
                    .append(streamConfigs[index].height);
            LogBuffer.logWarning(formatInfo.toString());
        }
        return err;
    }

    /**
     * Returns true only when at least one YUV config and at least one MJPEG config exist; other
     * formats are ignored. Because it uses the shared iterator, it rewinds any other iteration.
     */
    private boolean hasDualStreamFormats() {
        Iterator<StreamConfig> list = this.getStreamConfigList();
        boolean hasYUV = false;
        boolean hasMJPEG = false;
        while (list.hasNext()) {
            int format = list.next().format;
            if (format == StreamConfig.FORMAT_YUV) {
                hasYUV = true;
            } else if (format == StreamConfig.FORMAT_MJPEG) {
                hasMJPEG = true;
            }
        }
        return hasYUV && hasMJPEG;
    }


    public Iterator<StreamConfig> getStreamConfigList() {
        if (this.camNative == null ) throw new RuntimeException("device is closed or not properly initialized in AKAVImage.()");
        return configList.iterator();
    }

    /**
     * A positive native result is the frame length in bytes: with 4096, validBufferLength becomes
     * 4096 and the method returns ResultMapper.map(0). A result of 0 or a negative result is
     * mapped unchanged, and -7 is logged as a timeout.
     */
    public int getVideo(AlFrame frame, final int time) {
        // ERR_NULL_POINTER is returned without going through ResultMapper.
        if (this.camNative == null) return AlErrorCode.ERR_NULL_POINTER;

        synchronized (this) {
            int result = this.camNative.nativeGetFrameOnce(frame.getStreamId(),
                    frame.getFrameByteArray(), this.serialIds, this.ptsBuffer, time, this.handle, this.channel);
            LogBuffer.logDebug("getVideo  result=" + result);
            if (result > 0) {
                frame.validBufferLength = result;
                frame.serialId = this.serialIds[0];
                frame.pts = this.ptsBuffer[0];
                frame.mClockFrequency = clockFrequency;
                // Each good frame restarts the frame timer that videoStart began.
                frameTimer.reset();
                result = 0;
            } else if (result == -7) {
            	LogBuffer.logError("nativeGetFrameOnce timeout");
            } else if (result < 0) {
                LogBuffer.logError("nativeGetFrameOnce error "+result);
            }
            return ResultMapper.map(result);
        }
    }

    public void videoStart(final StreamConfig config,final Byte mode) throws CameraException {
    	LogBuffer.logSeparator();
        if (this.camNative == null) {
            LogBuffer.logError("AKAVImage is not initial");
            throw new CameraException("ERR_NULL_POINTER");
        }
        if (config == null){
            LogBuffer.logError("config is null");
            throw new CameraException("StreamConfig is NULL");
        }

        // Once a YUV stream has started, an MJPEG start needs both formats among the stream
        // configs. The flag is set before the native calls below, so it stays set if
        // any of them throws.
        if (dualStreaming && config.format == StreamConfig.FORMAT_MJPEG && !hasDualStreamFormats()) {
            LogBuffer.logError("dual streaming is not supported");
            throw new CameraException("ERR_NOT_SUPPORTED");
        }else if(config.format == StreamConfig.FORMAT_YUV){
        	dualStreaming = true;
        }

        synchronized (this) {
            if (clockFrequency == 0) {
                int[] clockFrequencyBuffer = new int[1];
                int err = this.camNative.getDeviceClockFrequency(clockFrequencyBuffer, channel);
                if (err == 0){
                    clockFrequency = clockFrequencyBuffer[0];
                }
            }
        	// Order matters: resolution first, then the optional mode write, then the stream
        	// start. Each step throws on a nonzero status, so the later steps are skipped.
        	checkNativeResult(applyStreamConfig(config));
        	if (FlagHolder.enabled){
        		// mode is unboxed here, so it must be non-null whenever FlagHolder.enabled is set.
        		checkNativeResult(writeModeRegister(mode));
        	}
            int result =  this.camNative.nativeStartStreaming(config.streamId, this.handle, this.channel);
            checkNativeResult(result);
        }
        // Reached only when every native step succeeded; it runs after the lock is released.
        frameTimer.start();
    }
    
    /**
     * Returns silently when the native handle is gone. The YUV flag is cleared before the native
     * stop, so it stays cleared even if the stop fails.
     */
    public void videoStop(final StreamConfig config) throws CameraException {

    	LogBuffer.logSeparator();
    	if (this.camNative == null){
            LogBuffer.logError("config is null");
            return;
        }
        if (config == null){
            throw new CameraException("Attempt to use NullPointer of StreamConfig");
        }

        if (config.format == StreamConfig.FORMAT_YUV) {
            dualStreaming = false;
        }

        int result;
        synchronized (this) {
        	result = this.camNative.nativeStopStreaming(config.streamId, this.handle,
                    this.channel);
        }

        if(result!=0){
        	LogBuffer.logError("videoStop fail");
        	// The failure code is shown in hex, so -1 appears as ffffffff.
        	String errInfo = "videoStop fai:0x"+Integer.toHexString(result);
        	throw new CameraException(errInfo);
        }else if (FlagHolder.enabled){
        	// After a successful stop, mode 1 is written; its status goes through ResultMapper
        	// before being checked.
        	checkNativeResult(ResultMapper.map(writeModeRegister((byte)1)));
        }
    }

    /**
     * Returns the native status unchanged, or ERR_NULL_POINTER when the native handle is null.
     */
    private int setResolution(int streamId, int width, int height, int format, int fps) {
    	LogBuffer.logWarning("setResolution-" + format + "-" + streamId + " " + width + "x" + height + "fps:"+fps);
        if (this.camNative == null) {
            LogBuffer.logError("AKAVImage is not initial");
            return AlErrorCode.ERR_NULL_POINTER;
        }
        return this.camNative.nativeSetResolution(streamId, width, height, format, fps,
                this.handle, this.channel);
    }


    private int applyStreamConfig(StreamConfig config) {
    	LogBuffer.logSeparator();
        if (config == null) {
            LogBuffer.logError("config is null");
            return AlErrorCode.ERR_NULL_POINTER;
        }
        if (this.camNative == null) {
            LogBuffer.logError("AKAVImage is not initial");
            return AlErrorCode.ERR_NULL_POINTER;
        }
        return setResolution(config.streamId, config.width, config.height,
                 config.format,config.fps);
    }

    /**
     * Index 1 of a fresh stack trace is the direct caller, so a failure inside videoStart reads
     * "videoStart fail(...)". It must be called directly from the method whose name should appear.
     */
    private void checkNativeResult(int result) throws CameraException {

        StackTraceElement[] traceElements = new Exception().getStackTrace();

        String methodName = traceElements[1].getMethodName();

        if ( result != 0 ){
            throw new CameraException(methodName + " fail(" + AlErrorCode.errorCode2String(result) +")");
        }
    }

    /**
     * Accepts only 0 or 1 and throws on anything else. It returns -6 without writing when
     * isAvailable() is false, and after a write releaseAccess() balances the access that
     * isAvailable() granted.
     */
    private int writeModeRegister(byte mode) throws CameraException {
        short regAddr = 0xB88;
        short regLen =1;
        byte[] data = new byte[1];
        if (mode < 0 || mode >1){
            throw new CameraException("Invalid parameter "+mode);
        }
        data[0]=mode;
        int err=-6;
        if (isAvailable()){
            err =this.camNative.XuRegWrite(channel, regAddr, regLen, data);
            releaseAccess();
        }
        return err;
    }
}
