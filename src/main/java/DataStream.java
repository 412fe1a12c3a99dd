/**
 * A resource's bytes and the read position in them, as BitStream.openStream hands them out.
 */
public class DataStream {
    public byte[] data;
    /**
     * Index of the next byte. readBytes and skipHeader advance it.
     */
    public int pos;

    public DataStream(byte[] data) {
        this.data = data;
    }
}
