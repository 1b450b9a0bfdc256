/*
 * The constructor builds a stream PlainSocketImpl, binds it to the given port with no host and
 * listens with a backlog of 50. accept creates a Socket, prepares its impl and lets the listening
 * impl fill it in. close and getLocalPort go straight to the listening impl.
 */
package java.net;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Listens for stream connections through a PlainSocketImpl.
 */
public class ServerSocket {
   private SocketImpl impl;

   public ServerSocket(int port) throws IOException {
      impl = new PlainSocketImpl();
      impl.create(true);
      impl.bind(null, port);
      impl.listen(50);
   }

   public Socket accept() throws IOException {
      Socket s = new Socket();
      // PlainSocketImpl.accept replaces the bytes of an address that must already exist, and the
      // socket streams open on the impl's descriptor.
      s.impl.address = new Inet6Address();
      s.impl.fd = new FileDescriptor();
      impl.accept(s.impl);
      return s;
   }

   public void close() throws IOException {
      impl.close();
   }

   public int getLocalPort() {
      return impl.getLocalPort();
   }
}
