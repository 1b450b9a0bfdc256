/*
 * Represents an IPv6 address as the 16 bytes in the inherited ip array, with family set to 2. A
 * 4-byte IPv4 address is stored in the last four bytes with twelve leading zeros. The
 * classification methods test fixed prefix bytes of ip. ipaddress mirrors ip so that serialization
 * can restore it.
 */
package java.net;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.tininet.TININet;

import java.io.IOException;
import java.io.ObjectInputStream;

public final class Inet6Address extends InetAddress {
   private static final long serialVersionUID = 6880410070516793377L;
   byte[] ipaddress;
   static final byte[] loopback = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1};

   static {
      // Loading this class sets the shared any-local address, which Socket.getLocalAddress returns
      // when the bind-address query fails.
      InetAddress.anyLocalAddress = new Inet6Address();
   }
   
   Inet6Address() {
      family = 2;
   };
   
   Inet6Address(String hostName, byte[] addr) {
      int len = addr.length;
      family = 2;
      this.hostName = hostName;
      if (len == 16) {
         // Cloning keeps later changes to the caller's array out of this address.
         ip = addr.clone();
      } else if (len == 4){ //IPv4
         ip = new byte[16];
         System.arraycopy(addr, 0, ip, 12, 4);
      }
      ipaddress = ip;
   }
   
   public byte[] getAddress() {
      return this.ip.clone();
   }
   
   public String getHostAddress() {
      return TININet.ipToString(ip);
   }
   
   public int hashCode() {
      // Sums signed bytes, so 0xff contributes -1; an address with a null ip hashes to 0.
      int sum = 0;
      if (this.ip != null)
         for (int i = 0; i < 16; ++i)
            sum += this.ip[i];
      return sum;
   }
        
   public boolean isAnyLocalAddress() {
      return ArrayUtils.arrayComp(this.ip, 0, 
                                  TININet.anyIPv6Address, 0, 16);
   }
   
   public boolean isIPv4CompatibleAddress() {
      return TININet.isIPv4CompatibleAddress(ip);
   }
   
   public boolean isLinkLocalAddress() {
      // Matches fe80::/64 exactly by requiring the first eight bytes to be fe 80 00 00 00 00 00
      // 00.
      return (ip[0] & 0xff) == 0xfe && (ip[1] & 0xff) == 0x80 && 
             ip[2] == 0 && ip[3] == 0 && ip[4] == 0 && ip[5] == 0 && 
             ip[6] == 0 && ip[7] == 0;
   }
     
   public boolean isLoopbackAddress() {
      return ArrayUtils.arrayComp(ip, 0, loopback, 0, 16);
   }
  
   public boolean isMCGlobal() {
      // The low nibble of the second byte is the multicast scope; for example ff0e:: is global and
      // ff02:: is link-local.
      return (ip[0] & 0xff) == 0xff && (ip[1] & 0x0f) == 0xe;
   }

   public boolean isMCLinkLocal() {
      return (ip[0] & 0xff) == 0xff && (ip[1] & 0x0f) == 0x2;
   }

   public boolean isMCNodeLocal() {
      return (ip[0] & 0xff) == 0xff && (ip[1] & 0x0f) == 0x1;
   }

   public boolean isMCOrgLocal() {
      return (ip[0] & 0xff) == 0xff && (ip[1] & 0x0f) == 0x8;
   }

   public boolean isMCSiteLocal() {
      return (ip[0] & 0xff) == 0xff && (ip[1] & 0x0f) == 0x5;
   }

   public boolean isMulticastAddress() {
      return (ip[0] & 0xff) == 0xff;
   }
   
   public boolean isSiteLocalAddress() {
      // Matches fec0::/48 by checking the first six bytes.
      return (ip[0] & 0xff) == 0xfe && (ip[1] & 0xff) == 0xc0 && 
             ip[2] == 0 && ip[3] == 0 && ip[4] == 0 && ip[5] == 0;
   }

   private synchronized void readObject(ObjectInputStream ois)
       throws ClassNotFoundException, IOException {
      
      ois.defaultReadObject();
      // defaultReadObject restores only ipaddress, so ip is rebuilt from it here.
      ip = ipaddress;  //copy over the non-transient version
   }
}
