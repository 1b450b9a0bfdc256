/*
 * Sends and receives UDP datagrams through native calls keyed by an integer socket handle. The
 * constructor fills the 18-byte sockAddr buffer with a bind address and port, creates the native
 * socket, then binds it, keeping the port that bind returns. receive reuses sockAddr as the
 * out-parameter for the sender's address, while send builds a private buffer. Timeout and
 * bind-address queries go through the getsockopt and setsockopt natives, selected by the small
 * integer option codes declared at the top.
 */
package java.net;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.tininet.TINIDatagramSocket;
import com.fenlavan.tininet.TINIMulticastSocket;
import com.fenlavan.tininet.TININet;

import java.io.IOException;

public class DatagramSocket {
   private static final int SOCKET_OPTION_TCP_NODELAY = 0;
   private static final int SOCKET_OPTION_SO_LINGER = 1;
   private static final int SOCKET_OPTION_SO_TIMEOUT = 2;
   private static final int SOCKET_OPTION_SO_BINDADDR = 3;
   
   int socket;
   private int localPort;
   private byte[] sockAddr = new byte[18]; // 16 address bytes followed by the port
   
   /**
    * Static and not assigned in this class, so every instance passes the same value as the domain
    * to socketCreateNative.
    */
   private static int family;
   private boolean fastReceive;

   public DatagramSocket() throws SocketException {
      this(0, null);
   }
   
   public DatagramSocket(int port) throws SocketException {
      this(port, null);
   }
   
   public DatagramSocket(int port, InetAddress iaddr) throws SocketException {
      if (iaddr != null)
         System.arraycopy(iaddr.ip, 0, sockAddr, 0, 16);
      else
         System.arraycopy(TININet.anyIPv6Address, 0, sockAddr, 0, 16);
      
      // The cast keeps the low 16 bits, so port 65535 is stored as the bytes 0xFF 0xFF; receive
      // undoes this with a 0xffff mask.
      ArrayUtils.setShort(sockAddr, 16, (short) port);
      socket = socketCreateNative(family, false, 0);
      try {
         // The value bind returns becomes localPort, which is what getLocalPort reports, so a
         // requested port of 0 reports the port the native layer chose.
         localPort = socketBindNative(socket, sockAddr, 18);
      } catch (SocketException se) {
         // The handle was created just above, so it is closed here before rethrowing so a failed
         // bind does not leave an open native socket.
         socketCloseNative(socket);
         throw se;
      }
      
      // Only these two subclasses may reuse a packet's existing address object in receive.
      fastReceive = (this instanceof TINIDatagramSocket || this instanceof TINIMulticastSocket);
   }
   
   public void close() {
      socketCloseNative(socket);
   }
      
   public InetAddress getLocalAddress() {
      InetAddress ia = new Inet6Address();
      ia.ip = new byte[16]; //IPv6      
      try {          
         // Failures are swallowed, so the caller gets an address of sixteen zero bytes when the
         // query fails.
         getsockoptNative(socket, 0, SOCKET_OPTION_SO_BINDADDR, ia.ip, new byte[16]);
      } catch (SocketException se) {}      
      return ia;
   }
   
   public int getLocalPort() {
      return localPort;
   }
   
   public synchronized int getSoTimeout() throws SocketException {
      byte[] optVal = new byte[4];
      getsockoptNative(socket, 0, SOCKET_OPTION_SO_TIMEOUT, optVal, new byte[4]);
      return ArrayUtils.getInt(optVal, 0);
   }
   
   private static native byte[] getsockoptNative(int socket, int level, int optionType, byte[] result, byte[] resultLen) throws SocketException;
   
   public synchronized void receive(DatagramPacket p) throws IOException {
      synchronized (p) {
         // On the fast path the caller's existing address object is written in place below;
         // otherwise a new one is allocated first, so ip must be set by the Inet6Address no-arg
         // constructor or its parent.
         if (p.address == null || !fastReceive)
             p.address = new Inet6Address();
         // The native call fills p.datagram up to p.length bytes and writes the sender's address
         // and port into the shared sockAddr; its return value becomes the packet length.
         p.setLength(socketReceiveNative(socket, p.datagram, p.length, 0, sockAddr, 18));
         //copy the received sockAddr.address bytes
         System.arraycopy(sockAddr, 0, p.address.ip, 0, 16);
         // Masking turns the signed short back into 0..65535, so the stored bytes 0xFF 0xFF read
         // as 65535 rather than -1.
         p.port = ArrayUtils.getShort(sockAddr, 16) & 0xffff;
      }
   }
   
   public void send(DatagramPacket dp) throws IOException {
      synchronized (dp) {
         // Its own sockAddr, as a receive in another thread writes the shared one.
         byte[] sockAddr = new byte[18];
         System.arraycopy(dp.address.ip, 0, sockAddr, 0, 16);
         ArrayUtils.setShort(sockAddr, 16, (short) dp.port);
         socketSendNative(socket, dp.datagram, dp.length, 0, sockAddr, 18);
      }
   }
 
   public synchronized void setSoTimeout(int timeout) throws SocketException {
      byte[] optVal = new byte[4];
      ArrayUtils.setInt(optVal, 0, timeout);
      setsockoptNative(socket, 0, SOCKET_OPTION_SO_TIMEOUT, optVal, 4);
   }      
   private static native byte[] setsockoptNative(int socket, int level, int optionType, byte[] optionVal, int optionValLen) throws SocketException;
   
   private static native int socketBindNative(int socket, byte[] address, int addrlen) throws SocketException;
   private static native void socketCloseNative(int socket);
   private static native int socketCreateNative(int domain, boolean stream, int port) throws SocketException;
   private static native int socketReceiveNative(int socket, byte[] bytes, int length, int flags, byte[] address, int addrlen) throws IOException, SocketException;
   private static native void socketSendNative(int socket, byte[] bytes, int length, int flags, byte[] address, int addrlen) throws IOException, SocketException;
   
}/* End of java.net.DatagramSocket.java */
