// Stand-in for the host platform class kd.bos.util.io.ByteArrayOutputStream: an in-memory output stream.
package kd.bos.util.io;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
    public ByteArrayOutputStream() {
        super();
    }

    public ByteArrayOutputStream(int size) {
        super(size);
    }
}
