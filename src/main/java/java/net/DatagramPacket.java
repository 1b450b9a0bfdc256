/*
 * Holds a buffer, a length, an address and a port, with every accessor synchronized on the packet.
 * The fields are package-private and address and port have no setters, so only java.net code can
 * change them.
 */
package java.net;

public final class DatagramPacket {
   byte[] datagram;
   int length;
   InetAddress address;
   int port;

   /**
    * This form leaves address null and port 0.
    */
   public DatagramPacket(byte[] buf, int length) {
      // The array is kept, not copied, so getData returns the caller's own buffer.
      this.datagram = buf;
      this.length = length;
   }

   public DatagramPacket(byte[] buf, int length, InetAddress address, int port) {
      this(buf, length);
      this.address = address;
      this.port = port;
   }

   public synchronized InetAddress getAddress() {
      return address;
   }

   public synchronized byte[] getData() {
      return datagram;
   }

   public synchronized int getLength() {
      return length;
   }

   public synchronized int getPort() {
      return port;
   }

   public synchronized void setLength(int length) {
      this.length = length;
   }
}
