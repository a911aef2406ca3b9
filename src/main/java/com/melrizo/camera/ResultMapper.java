package com.melrizo.camera;

/**
 * Maps the native layer's negative results onto AlErrorCode values; 0 and library codes pass
 * through unchanged.
 */
public class ResultMapper {
    public static int map(int nativeResult) {
        switch (nativeResult) {
            case -3:
                return AlErrorCode.ERR_INVALID_PARAM;
            case -5:
                return AlErrorCode.ERR_NOT_STREAMING;
            case -6:
                return AlErrorCode.ERR_BUSY;
            case -7:
                return AlErrorCode.ERR_TIMEOUT;
            default:
                return nativeResult < 0 ? AlErrorCode.ERR_UNKNOWN : nativeResult;
        }
    }
}
