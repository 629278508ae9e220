/*
 * Declares the channel operations used for CT-KIP messages: send a message alone or with a header,
 * read a byte or a status, open input and output streams, flush output, and close.
 */
package com.rsa.ctkip.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract interface Transport
{
  public abstract void close() throws IOException;

  public abstract void sendMessage(String paramString) throws IOException;

  public abstract void sendHeaderAndMessage(String paramString1, String paramString2) throws IOException;

  public abstract OutputStream openOutputStream() throws IOException;

  public abstract void flushOutput() throws IOException;

  public abstract InputStream openInputStream() throws IOException;

  public abstract int readByte() throws IOException;

  public abstract int readStatus() throws IOException;
}
