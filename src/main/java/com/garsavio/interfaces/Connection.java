package com.garsavio.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transport connection (TCP or UDP) the channel reads calls from and writes responses to.
 */
public interface Connection {

	void close() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;
}
