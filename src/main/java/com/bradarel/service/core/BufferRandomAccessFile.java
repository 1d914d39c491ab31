package com.bradarel.service.core;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The middle generation's name for utils.BufferRandomAccessFile.
 */
public class BufferRandomAccessFile extends com.bradarel.utils.BufferRandomAccessFile {
    public BufferRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }
}
