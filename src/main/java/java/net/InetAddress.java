/*
 * Keeps every address as 16 bytes in ip and formats it with TININet.ipToString. getByName has a
 * native resolver fill a new 16-byte array and wraps it, together with the name asked for, in an
 * Inet6Address. getAddress returns a clone, so callers cannot change the stored bytes.
 */
package java.net;

import com.fenlavan.tininet.TININet;

import java.io.Serializable;

/**
 * An IP address of 16 bytes, IPv4 in the IPv4-compatible form, with the name it was asked by.
 */
public class InetAddress implements Serializable {
   private static final long serialVersionUID = 1L;
   transient byte[] ip = new byte[16];
   int family;
   String hostName;
   static InetAddress anyLocalAddress;

   InetAddress() {
   }

   public byte[] getAddress() {
      return ip.clone();
   }

   public String getHostAddress() {
      return TININet.ipToString(ip);
   }

   /**
    * Resolves a name or an address literal through the firmware's resolver.
    */
   public static InetAddress getByName(String host) throws UnknownHostException {
      byte[] address = new byte[16];
      // A false result from the resolver becomes UnknownHostException naming the host text.
      if (!resolveNative(host, address))
         throw new UnknownHostException(host);
      return new Inet6Address(host, address);
   }

   public String toString() {
      // A missing name prints as empty, so an address with no name reads like /127.0.0.1.
      return (hostName == null ? "" : hostName) + "/" + getHostAddress();
   }

   private static native boolean resolveNative(String host, byte[] address);
}
