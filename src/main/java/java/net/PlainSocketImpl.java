/*
 * Implements stream sockets on top of native calls that address each socket by the integer
 * socketId. Socket drives it in a fixed order: create, then bind, then connect. Server code
 * instead uses listen and accept. The 18-byte sockAddr buffer, 16 address bytes then the port,
 * carries addresses into bind and connect and out of accept. bind, connect and listen close the
 * socket and rethrow a generic IOException on any failure. The stream objects returned here wrap
 * this impl and read through its socket id.
 */
package java.net;

import com.fenlavan.system.ArrayUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class PlainSocketImpl extends SocketImpl {
   /**
    * Passed as the domain to socketCreateNative by every create call.
    */
   private static int family = 0;
   private static final int SOCKET_OPTION_TCP_NODELAY = 0;
   private static final int SOCKET_OPTION_SO_LINGER = 1;
   private static final int SOCKET_OPTION_SO_TIMEOUT = 2;
   private static final int SOCKET_OPTION_SO_BINDADDR = 3;
   public static final String socksDefaultPortStr = "1080";
   public static final String socksPortProp = "socksProxyPort";
   public static final String socksServerProp = "socksProxyHost";
   
   private byte[] sockAddr = new byte[18]; // 16 address bytes followed by the port

   protected synchronized void accept(SocketImpl s) throws IOException {
      // The accepting SocketImpl must already have an address object; only its ip array is
      // replaced here.
      s.address.ip = new byte[16]; //IPv6
      // The native call waits for a connection, returns the new socket's id and writes the peer's
      // address and port into sockAddr.
      s.socketId = socketAcceptNative(socketId, sockAddr, 18);
      System.arraycopy(sockAddr, 0, s.address.ip, 0, 16);
      s.port = ArrayUtils.getShort(sockAddr, 16) & 0xffff;
      // The accepted socket reports the listening socket's local port.
      s.localport = localport;
   }
   
   protected synchronized int available() throws IOException {
      return socketAvailableNative(socketId);
   }
   
   protected synchronized void bind(InetAddress host,int port) throws IOException {
      if (host == null)
         address = new Inet6Address();
      else {
         address = host;
      }
      localport = port;
      try {
         System.arraycopy(address.ip, 0, sockAddr, 0, 16);
         ArrayUtils.setShort(sockAddr, 16, (short) port);         
         int bindport = socketBindNative(socketId, sockAddr, 18);
         // A requested port of 0 lets the native layer choose, so the port it returns replaces 0;
         // a nonzero request is kept as given.
         if (localport == 0)
            localport = bindport;
      } catch (Exception e) {
         close();
         // Any exception, including BindException, closes the socket and is reduced to this one
         // message.
         throw new IOException("Bind attempt unsuccessful");
      }
   }
 
   protected void close() throws IOException {
      // socketId of -1 marks the socket closed, so repeated close calls do nothing.
      if (socketId != -1) {
         socketCloseNative(socketId);
         socketId = -1;
      }
   }
   
   protected void connect(String host, int port) throws UnknownHostException, IOException {
      try {
         // Resolving the name happens here, and a failure to resolve also closes the socket.
         connect(InetAddress.getByName(host), port);
      } catch (UnknownHostException e) {
         close();
         throw e;
      } catch (IOException e2) {
         close();
         throw e2;
      }
   }

   protected void connect(InetAddress host, int port) throws IOException {
      try {
         System.arraycopy(host.ip, 0, sockAddr, 0, 16);
         ArrayUtils.setShort(sockAddr, 16, (short) port);
         socketConnectNative(socketId, sockAddr, 18);
         // The remote address and port are recorded only after the native connect succeeds.
         this.address = host;
         this.port = port;
      } catch (Exception e) {
         close();
         throw new IOException("Unable to connect to remote host");
      }
   }
 
   protected synchronized void create(boolean stream) throws IOException {
      fd = new FileDescriptor();
      // stream is true for TCP, as the Socket constructors pass it.
      socketId = socketCreateNative(family, stream, 0);
   }
   
   protected void finalize() throws IOException {
      try {
         super.finalize();
      } catch (Throwable t) {
         throw new IOException(t.toString());
      }
   }
  
   protected synchronized InputStream getInputStream() throws IOException {
      return new SocketInputStream(this);
   }
   
   public Object getOption(int optID) throws SocketException {
      byte[] addr = new byte[16];
      switch(optID) {  // implementing options that can be gotten
         case TCP_NODELAY:
            getsockoptNative(socketId, 0, SOCKET_OPTION_TCP_NODELAY, addr, new byte[4]);
            // The flag is stored inverted: setOption writes 1 for false and 0 for true, so a zero
            // first byte reads back as true.
            return new Boolean(addr[0] == 0);
         case SO_BINDADDR:
            getsockoptNative(socketId, 0, SOCKET_OPTION_SO_BINDADDR, addr, new byte[16]);
            // The bind address is copied into a new Inet6Address with no host name.
            return new Inet6Address(null, addr);
         case SO_LINGER:
            // Linger is always reported as false, and setOption ignores it.
            return new Boolean(false);
         case SO_TIMEOUT:
            getsockoptNative(socketId, 0, SOCKET_OPTION_SO_TIMEOUT, addr, new byte[4]);
            return new Integer(ArrayUtils.getInt(addr, 0));
      }/* end switch */
      // Options not listed return null, whereas setOption throws for them.
      return null;
   }
   
   private static native byte[] getsockoptNative(int socket, int level, int optionType, byte[] result, byte[] resultLen) throws SocketException;
   
   protected synchronized OutputStream getOutputStream() throws IOException {
      return new SocketOutputStream(this);
   }
   
   int getSoTimeout() throws SocketException {
      byte[] optVal = new byte[4];
      getsockoptNative(socketId, 0, SOCKET_OPTION_SO_TIMEOUT, optVal, new byte[4]);
      return ArrayUtils.getInt(optVal, 0);
   }
   
   int getSocketId() {
      return this.socketId;
   }

   protected synchronized void listen(int backlog) throws IOException {
      try {
         socketListenNative(socketId, backlog);       
      } catch (Exception e) {
         close();
         throw new IOException("Unable to listen on ServerSocket");
      }
   }
   
   public void setOption(int optID, Object value) throws SocketException {
      byte[] optVal = new byte[4];
      switch(optID) {  // implementing options that can be set
         case TCP_NODELAY:
            if ((value == null) || !(value instanceof Boolean))
               throw new SocketException("value must be a Boolean");
            // A true value leaves the byte at 0 and false writes 1, the inverse that getOption
            // decodes.
            if (!((Boolean)value).booleanValue())
               optVal[0] = 1;
            setsockoptNative(socketId, 0, SOCKET_OPTION_TCP_NODELAY, optVal, 4);
            break;
         case SO_BINDADDR:
            // The bind address cannot be changed through options; bind is the only way to set it.
            throw new SocketException("Socket already bound");
         case SO_LINGER:
            break;
         case SO_TIMEOUT:
            if ((value == null) || !(value instanceof Integer))
               throw new SocketException("timeout must be an Integer");
            int timeout = ((Integer) value).intValue();
            // Negative timeouts are rejected here, while setSoTimeout below passes its value
            // through unchecked.
            if (timeout < 0)
               throw new IllegalArgumentException("timeout < 0");
            // set the new timeout value
            ArrayUtils.setInt(optVal, 0, timeout);
            setsockoptNative(socketId, 0, SOCKET_OPTION_SO_TIMEOUT, optVal, 4);
            break;
         default :
            throw new SocketException("bad option");
      } /* end switch */
   }
      
   void setSoTimeout(int timeout) throws SocketException {
      byte[] optVal = new byte[4];
      ArrayUtils.setInt(optVal, 0, timeout);
      setsockoptNative(socketId, 0, SOCKET_OPTION_SO_TIMEOUT, optVal, 4);
   }
   private static native byte[] setsockoptNative(int socket, int level, int optionType, byte[] optionVal, int optionValLen) throws SocketException;
   
   private static native int socketAcceptNative(int socket, byte[] sockAddr, int addrLen) throws InterruptedIOException;
 
   private static native int socketAvailableNative(int socket) throws SocketException;
   private static native int socketBindNative(int socket, byte[] name, int namelen) throws SocketException, BindException;
   private static native void socketCloseNative(int socket);
   private static native void socketConnectNative(int socket, byte[] name, int namelen) throws SocketException;
   private static native int socketCreateNative(int domain, boolean stream, int port) throws SocketException;
   private static native void socketListenNative(int socket, int backlog) throws SocketException;

}
