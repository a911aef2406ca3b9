package ValdaTor.Driver;

/**
 * Reads and writes the firmware data record; writes may be batched between BeginWrite and
 * EndWrite.
 */
public interface IFwDataReaderWriter {
    long WriteFWData(int offset, byte[] fwdata, int len, boolean write);

    long BeginWrite();

    long EndWrite();
}
