/*
 * Reads bytes from a connected socket through a native read keyed by the socket id taken from the
 * impl at construction. The array read marks end of stream when the native call returns zero or
 * less, and every later read then returns -1 without calling native code. The single-byte read
 * returns -1 on such a result but does not set that flag. skip is built on the array read, and
 * close closes the whole socket through the impl.
 */
package java.net;

import java.io.FileInputStream;
import java.io.IOException;

class SocketInputStream extends FileInputStream {
   private boolean eof;
   private SocketImpl impl;
   /**
    * A one-byte scratch buffer; reads lock it so concurrent single-byte reads do not overwrite
    * each other's byte.
    */
   private byte[] temp = new byte[1];
   private int socketId;

   SocketInputStream(SocketImpl impl) throws IOException {
      super(impl.getFileDescriptor());
      this.impl = impl;
      socketId = impl.getSocketId();
   }
   
   public int available() throws IOException {
      return impl.available();
   }
   
   public void close() throws IOException {
      // Closing the stream closes the socket itself, not just this stream.
      impl.close();
   }
   
   protected void finalize() {
      try{super.finalize();}
      catch (IOException ioe) {}
   }    
   
   public int read() throws IOException {
      if (eof) 
         return -1;
      synchronized (temp) {
         if (socketReadNative(socketId, temp, 1, 0, 0) > 0) {
            return temp[0] & 0xff;
         } else {
            return -1;
         }
      }
   }
   
   public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
   }

   public int read(byte[] b, int off, int len) throws IOException {
      if (eof) 
         return -1;
      // A range that runs past the end of the array is rejected before the native call.
      if ((off + len) > b.length)
         throw new ArrayIndexOutOfBoundsException();
      if (len == 0)
         return 0;
      // The offset is passed separately, so the native layer writes the data starting at b[off].
      int ret = socketReadNative(socketId, b, len, 0, off);
      // Zero bytes read for a nonzero length counts as end of stream, and eof then stays set for
      // later reads.
      if (ret <= 0) {
         eof = true;
         return -1;
      } else {
         return ret;
      }
   }
   
   /**
    * Skips data in stream by reading it into a scratch buffer.
    */
   public long skip(long n) throws IOException {
      // Requests above Integer.MAX_VALUE are capped, and zero or negative requests skip nothing.
      int total = (int) Math.min(n, Integer.MAX_VALUE);
      if (total <= 0) {
         return 0;
      }
      int read = total;
      // The scratch buffer holds at most 1024 bytes, so skipping 5000 bytes reads 1024 four times
      // and then 904.
      int size = Math.min(1024, read);
      byte[] buffer = new byte[size];
      while (read > 0 ) {
         int ret = read(buffer, 0, Math.min(size, read));      
         if (ret < 0) {
            break;
         }            
         read -= ret;
      }
      // Returns how many bytes were actually consumed: a request for 5000 that hits end of stream
      // after 3000 leaves read at 2000 and returns 3000.
      return (((long) total) - read);
   }   


   private static native int socketReadNative(int socket, byte[] bytes, int length, int flags, int offset) throws IOException;
}
