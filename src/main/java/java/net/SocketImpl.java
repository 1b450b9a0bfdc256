/*
 * Abstract base for the state shared by a socket implementation, ServerSocket and the socket
 * streams: descriptor, remote address and port, local port and the native socketId. Subclasses
 * supply every operation. The concrete getters only return fields, and the timeout helpers go
 * through getOption and setOption from SocketOptions with SO_TIMEOUT.
 */
package java.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The operations behind a Socket. socketId is the native handle, -1 before create and after close.
 */
public abstract class SocketImpl implements SocketOptions {
   protected FileDescriptor fd;
   protected InetAddress address;
   protected int port;
   protected int localport;
   /**
    * Package-private, so only java.net code reads it; SocketOutputStream copies it when the stream
    * is built.
    */
   int socketId = -1;

   protected abstract void accept(SocketImpl s) throws IOException;

   protected abstract int available() throws IOException;

   protected abstract void bind(InetAddress host, int port) throws IOException;

   protected abstract void close() throws IOException;

   protected abstract void connect(String host, int port) throws IOException;

   protected abstract void connect(InetAddress host, int port) throws IOException;

   protected abstract void create(boolean stream) throws IOException;

   protected abstract InputStream getInputStream() throws IOException;

   protected abstract OutputStream getOutputStream() throws IOException;

   protected abstract void listen(int backlog) throws IOException;

   protected FileDescriptor getFileDescriptor() {
      return fd;
   }

   protected InetAddress getInetAddress() {
      return address;
   }

   protected int getPort() {
      return port;
   }

   protected int getLocalPort() {
      return localport;
   }

   int getSocketId() {
      return socketId;
   }

   int getSoTimeout() throws SocketException {
      // Unboxes the Integer that getOption returns for SO_TIMEOUT; any other type there throws
      // ClassCastException.
      return ((Integer) getOption(SO_TIMEOUT)).intValue();
   }

   void setSoTimeout(int timeout) throws SocketException {
      setOption(SO_TIMEOUT, new Integer(timeout));
   }

   public String toString() {
      return "Socket[addr=" + getInetAddress() + ",port=" + getPort() + ",localport=" + getLocalPort() + "]";
   }
}
