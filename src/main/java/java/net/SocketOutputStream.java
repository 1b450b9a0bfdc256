/*
 * Writes bytes to a socket through a native call keyed by the socketId read once at construction;
 * the FileOutputStream superclass only receives the impl's descriptor. close closes the whole
 * impl, not just this stream.
 */
package java.net;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes straight to the native socket handle captured when the stream is created.
 */
class SocketOutputStream extends FileOutputStream {
   private SocketImpl impl;
   private byte[] temp = new byte[1];
   private int socketId;

   SocketOutputStream(SocketImpl impl) throws IOException {
      super(impl.getFileDescriptor());
      this.impl = impl;
      // Read only once, so the impl must already be created; a handle the impl gets later is not
      // seen here.
      socketId = impl.getSocketId();
   }

   public void close() throws IOException {
      impl.close();
   }

   public void write(int b) throws IOException {
      // temp is shared across calls, so single-byte writes are serialized on it.
      synchronized (temp) {
         temp[0] = (byte) b;
         socketWriteNative(socketId, temp, 1, 0, 0);
      }
   }

   public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
   }

   public void write(byte[] b, int off, int len) throws IOException {
      // An end past the array throws before the native call: off 4 and len 8 on a 10-byte array
      // end at 12.
      if ((off + len) > b.length)
         throw new ArrayIndexOutOfBoundsException();
      socketWriteNative(socketId, b, len, 0, off);
   }

   private static native void socketWriteNative(int socket, byte[] bytes, int length, int flags, int offset) throws IOException;
}
