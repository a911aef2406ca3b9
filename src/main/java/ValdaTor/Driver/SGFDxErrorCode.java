/*
 * Names the zero result that driver calls give on success.
 */
package ValdaTor.Driver;

public class SGFDxErrorCode {
    public static final long SGFDX_ERROR_NONE = 0;
}
