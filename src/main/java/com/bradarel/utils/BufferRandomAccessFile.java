package com.bradarel.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link RandomAccessFile} whose writes collect in a buffer and reach the file on
 * {@link #flush()}, {@link #seek(long)}, a read or {@link #close()}.
 */
public class BufferRandomAccessFile extends RandomAccessFile {

    private static final int BUFFER_SIZE = 64 * 1024;
    private final byte[] mBuffer = new byte[BUFFER_SIZE];
    private int mCount;

    public BufferRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    public BufferRandomAccessFile(String name, String mode) throws FileNotFoundException {
        super(name, mode);
    }

    @Override
    public void write(int b) throws IOException {
        if (mCount == mBuffer.length) flush();
        mBuffer[mCount++] = (byte) b;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= mBuffer.length) {
            flush();
            super.write(b, off, len);
            return;
        }
        if (len > mBuffer.length - mCount) flush();
        System.arraycopy(b, off, mBuffer, mCount, len);
        mCount += len;
    }

    /** Writes the buffered bytes to the file. */
    public void flush() throws IOException {
        if (mCount > 0) {
            super.write(mBuffer, 0, mCount);
            mCount = 0;
        }
    }

    @Override
    public int read() throws IOException {
        flush();
        return super.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        flush();
        return super.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        flush();
        return super.read(b, off, len);
    }

    @Override
    public void seek(long pos) throws IOException {
        flush();
        super.seek(pos);
    }

    @Override
    public long length() throws IOException {
        flush();
        return super.length();
    }

    @Override
    public long getFilePointer() throws IOException {
        return super.getFilePointer() + mCount;
    }

    @Override
    public void close() throws IOException {
        flush();
        super.close();
    }
}
