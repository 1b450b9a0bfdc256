/*
 * Provides the client TCP socket API by forwarding every operation to a SocketImpl. That impl
 * comes from the static factory when one is set, otherwise a new PlainSocketImpl. Each public
 * connecting constructor resolves the host if needed, checks both ports, and then calls create,
 * bind and connect on the impl in that order. Option getters and setters translate to
 * SocketOptions ids or to the impl's timeout methods.
 */
package java.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Socket {
   SocketImpl impl;
   private static SocketImplFactory factory;

   protected Socket() {
      // The factory is read at construction time, so changing it affects only sockets created
      // afterwards.
      impl = factory == null ? new PlainSocketImpl() : factory.createSocketImpl();
   }

   public Socket(String hostName, int port) throws UnknownHostException, IOException {
      this(InetAddress.getByName(hostName), port, null, 0, true);
   }

   public Socket(String hostName, int port, InetAddress localHost, int localPort) throws IOException {
      this(InetAddress.getByName(hostName), port, localHost, localPort, true);
   }
   
   public Socket(String hostName, int port, boolean streaming) throws IOException {
      this(InetAddress.getByName(hostName), port, null, 0, streaming);
   }
   
   public Socket(InetAddress ipAddress, int port) throws IOException {
      this(ipAddress, port, null, 0, true);
   }

   public Socket(InetAddress ipAddress, int port, InetAddress localHost, int localPort) throws IOException {
      this(ipAddress, port, localHost, localPort, true);
   }
   
   // All of the public constructors end up here.
   private Socket(InetAddress ipAddress, int port, InetAddress localHost, int localPort, boolean streaming) throws IOException {
      this();
      // Both ports must lie in 0..65535; a local port of 0 asks bind to choose one.
      if (port < 0 || port > 65535)
         throw new IllegalArgumentException("port out range:"+port);
      if (localPort < 0 || localPort > 65535)
         throw new IllegalArgumentException("port out range:"+localPort);
      // create must run first because bind and connect use the socket id it sets up.
      impl.create(streaming);
      impl.bind(localHost, localPort);
      impl.connect(ipAddress, port);
   }
   
   public Socket(InetAddress ipAddress, int port, boolean streaming) throws IOException {
      this(ipAddress, port, null, 0, streaming);
   }

   protected Socket(SocketImpl impl) throws SocketException {
      // No native socket is created here; the caller's impl is used as it stands.
      this.impl = impl;
   }

   public synchronized void close() throws IOException {
      impl.close();
   }

   public InetAddress getInetAddress() {
      return impl.getInetAddress();
   }

   public InputStream getInputStream() throws IOException {
      return impl.getInputStream();
   }

   public InetAddress getLocalAddress() {
      InetAddress ia = null;               
      try {         
    	  ia = (InetAddress) impl.getOption(SocketOptions.SO_BINDADDR);
      } catch  (Exception e) {
         // Any failure, including a null or wrong-typed result, falls back to the any-local
         // address.
         ia = InetAddress.anyLocalAddress;
      }      
      return ia;  
   }

   public int getLocalPort() {
      return impl.getLocalPort();
   }

   public OutputStream getOutputStream() throws IOException {
      return impl.getOutputStream();
   }
 
   public int getPort() {
      return impl.getPort();
   }

   public int getSoLinger() throws SocketException {
      Object o = impl.getOption(SocketOptions.SO_LINGER);
      // With PlainSocketImpl the linger option comes back as a Boolean, so this returns -1.
      if(o instanceof Integer)
         return ((Integer) o).intValue();
      return -1;
   }

   public int getSoTimeout() throws SocketException {
      return impl.getSoTimeout();
   }

   public boolean getTcpNoDelay() throws SocketException {
      // Throws if the impl returns null or a non-Boolean for this option.
      return ((Boolean) impl.getOption(SocketOptions.TCP_NODELAY)).booleanValue();
   }

   public void setSoLinger(boolean on, int linger) throws SocketException {
      if (!on) {
         // Turning linger off sends a Boolean, while turning it on sends the linger time as an
         // Integer.
         impl.setOption(SocketOptions.SO_LINGER, new Boolean(on));
      } else {
         impl.setOption(SocketOptions.SO_LINGER, new Integer(linger));
      }
   }

   public void setSoTimeout(int timeout) throws SocketException {
      impl.setSoTimeout(timeout);
   }

   public synchronized static void setSocketImplFactory(SocketImplFactory fac) throws IOException {
      // Replaces the factory used by every later protected no-arg constructor.
      factory = fac;
   }

   public void setTcpNoDelay(boolean on) throws SocketException {
      impl.setOption(SocketOptions.TCP_NODELAY, new Boolean(on));
   }
   
   public String toString() {
      return impl.toString();
   }
}
