/*
 * Exposes the device's network configuration through static Java methods that wrap a small set of
 * native calls. Getters fill a fixed-size byte buffer through one of two native entry points: one
 * for general options, and one for per-interface options selected by an optional name. Setters
 * check for an admin user before writing. Addresses are carried as 16-byte arrays with any IPv4
 * address in bytes 12 to 15, and helper methods convert between that form and dotted-quad or
 * colon-hex text. An all-zero buffer counts as an unset option, so string getters return an empty
 * string. The class initializer stores a MAC-derived hostname when no valid one is stored.
 */
package com.fenlavan.tininet;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.CommitException;
import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * <P>Utility methods for accessing TININet structures such as Network links,  
 * I/O link status, ARP cache, etc..
 */ 
public class TININet
{
  /**
   * Size of the buffer for length-prefixed strings: byte 0 holds the length and the characters
   * follow. setNativeString rejects 46 or more characters, so at most 45 are ever written.
   */
  public static final int MAX_NAME_LEN = 46;
  
  /** Network configuration not committed */
  public static final int UNCOMMITTED         = 1;
  /** Network configuration committed */
  public static final int COMMITTED           = 2;
  /** Network restore disabled */
  public static final int RESTORE_DISABLED    = 3;

  /** Ethernet state link up */
  public static final int ETH_STATUS_LINK     = 0x01;
  /** Ethernet state transmit */
  public static final int ETH_STATUS_TX       = 0x02;
  /** Ethernet state receive */
  public static final int ETH_STATUS_RX       = 0x04;
  
  /** IP Preference unspecified */
  public static final int PREFER_UNSPEC       = 0;
  /** IPv4  Preference */
  public static final int PREFER_IPV4	      = 1;
  /** IPv6 Preference */
  public static final int PREFER_IPV6	      = 2;
  
  /** TCP_TIMEOUT_FACTOR 8 */
  public static final int TCP_TIMEOUT_8       = 8;
  /** TCP_TIMEOUT_FACTOR 16 */
  public static final int TCP_TIMEOUT_16      = 16;
  /** TCP_TIMEOUT_FACTOR 32 */
  public static final int TCP_TIMEOUT_32      = 32;
  /** TCP_TIMEOUT_FACTOR 64 */
  public static final int TCP_TIMEOUT_64      = 64;
  /** TCP_TIMEOUT_FACTOR 128 */
  public static final int TCP_TIMEOUT_128     = 128;
  
  /**
   * "" empty string constant
   */
  private static final String NOT_SET = "";

  /**
   * Option selectors for getSetGeneralNetworkOptionNative. Each caller sizes its buffer for the
   * option: 6 bytes for ETHERNET, 16 for address options, 4 for int options, 1 for
   * TCP_TIMEOUT_FACTOR and MAX_NAME_LEN for name strings.
   */
  private static final int ETHERNET		 = 0;
  private static final int PRI_DNS              = 1;
  private static final int SEC_DNS              = 2;
  private static final int DHCP_SERVER          = 3;
  private static final int PROXY_SERVER         = 4;
  private static final int MAIL_HOST_NAME       = 5;
  private static final int DNS_TIMEOUT          = 6;
  private static final int PROXY_PORT           = 7;
  private static final int HOST_NAME            = 8;
  private static final int DOMAIN_NAME          = 9;
  private static final int ADRS_FAMILY          = 10;
  private static final int TCP_TIMEOUT_FACTOR   = 11;
  
  /**
   * Option selectors for getSetNetworkOptionNative, which also takes an interface name. Callers
   * pass a null name to get or set the station-wide value.
   */
  private static final int GATEWAY_IP	  = 0;
  private static final int MY_IP          = 1;
  private static final int SUBNET_MASK    = 2;
  private static final int PREFIX_IP4     = 3;
  private static final int MY_IP6         = 4;
  private static final int PREFIX_IP6     = 5;
  private static final int MSS_VALUE      = 6;
  private static final int INTERFACE_FLAGS= 7;

  private static final String eth0 = "eth0";
  
  /**
   * Start of the hostname built from the MAC when none is stored; returned alone when the MAC
   * cannot be read or is all zero.
   */
  private static final String hostPrefix = "tini";
  /**
   * Maximum number of network interface slots
   */
  public static final int MAX_NETWORK_INTERFACES = 4;
  /**
   * Record length for one interface slot: the last field, INTERFACE_TCP_RETRY at offset 85, is one
   * byte, so the record ends at 86.
   */
  public static final int INTERFACE_DATA_LENGTH = 86;
  // Network interface data offsets
  public static final int INTERFACE_FLAGS_OFFS              = 0;
  public static final int INTERFACE_TYPE_OFFS               = INTERFACE_FLAGS_OFFS + 1; // 1
  public static final int INTERFACE_IP4ADDR_OFFS            = INTERFACE_TYPE_OFFS + 1;  // 2
  /**
   * The IPv4 address field is 16 bytes wide, like the other address fields, so the subnet field
   * starts at 2 + 16 = 18.
   */
  public static final int INTERFACE_IP4SUBNET_OFFS          = INTERFACE_IP4ADDR_OFFS + 16;  // 18
  public static final int INTERFACE_IP4PREFIX_OFFS          = INTERFACE_IP4SUBNET_OFFS + 4;  // 22
  public static final int INTERFACE_GATEWAY_OFFS            = INTERFACE_IP4PREFIX_OFFS + 1;  // 23
  public static final int INTERFACE_IP6ADDR_OFFS            = INTERFACE_GATEWAY_OFFS + 16;  // 39
  public static final int INTERFACE_IP6PREFIX_OFFS          = INTERFACE_IP6ADDR_OFFS + 16;  // 55
  public static final int INTERFACE_NAME_LEN_OFFS           = INTERFACE_IP6PREFIX_OFFS + 1;  // 56
  public static final int INTERFACE_NAME_OFFS               = INTERFACE_NAME_LEN_OFFS + 1;  // 57
  /**
   * The name field is 25 bytes, so the next field starts at 57 + 25 = 82.
   */
  public static final int INTERFACE_PID_OFFS                = INTERFACE_NAME_OFFS + 25;  // 82
  /**
   * The MSS field is two bytes, which puts the retry field at 83 + 2 = 85.
   */
  public static final int INTERFACE_TCP_MSS                 = INTERFACE_PID_OFFS + 1;  // 83
  public static final int INTERFACE_TCP_RETRY               = INTERFACE_TCP_MSS + 2;  // 85

  /**
   * IPv4 interface flag
   */
  public static final int INTERFACE_IPV4                    = 0x02;
  /**
   * Default interface
   */
  public static final int INTERFACE_DEFAULT                 = 0x04;
  /**
   * IPv6 fields are valid
   */
  public static final int INTERFACE_IPV6                    = 0x80;

  /**
   * Ethernet Interface type 
   */
  public static final int INTERFACE_ETHERNET                = 0x01;
  /**
   * PPP Interface type 
   */ 
  public static final int INTERFACE_PPP         		    = 0x02;
  /**
   * Loopback Interface type 
   */
  public static final int INTERFACE_LOOPBACK                = 0x03;

  /** IGMP report types */
  public static final int IGMPV1_REPORTS                    = 18;
  public static final int IGMPV2_REPORTS                    = 22;

  // ARP cache table entry layout
  public static final int ARP_CACHE_ENTRY_LENGTH            = 12;
  /**
   * Each 12-byte entry holds flags (byte 0), TTL (byte 1), the Ethernet address (bytes 2 to 7) and
   * the IPv4 address (bytes 8 to 11).
   */
  public static final int ARP_FLAGS_OFFS                    = 0;
  public static final int ARP_TTL_OFFS                      = 1;
  public static final int ARP_ETH_ADDR_OFFS                 = 2;
  public static final int ARP_IP_ADDR_OFFS                  = 8;

  /**
   * Every member is static, so no instance is ever created.
   */
  private TININet()
  {
  }

  /**
   * commitNetworkState passes 0x55 and maps the result codes 0 to 4; disableNetworkRestore passes
   * 0 and ignores the result.
   */
  private static native int commitNetState(int opts);
  
  /**
   * Returns a raw state that getNetworkCommitState maps onto COMMITTED, UNCOMMITTED or
   * RESTORE_DISABLED.
   */
  private static native int getNetCommitState();
  
  /**
   * Reads into ipBuf when setNotGet is false and writes from it when true. The buffer length each
   * caller picks matches the option it names, and every caller here catches the IOException.
   */
  private static native void getSetGeneralNetworkOptionNative(byte[] ipBuf, int ipOption, boolean setNotGet) throws IOException;
  
  /**
   * Same read/write contract as the general variant, with an interface name selecting the entry; a
   * null name is passed for station-wide values.
   */
  private static native void getSetNetworkOptionNative(byte[] name, byte[] ipBuf, int ipOption, boolean setNotGet) throws IOException;
  
  public static native void ARPRequest(byte[] ip);

  public static native void ARPAnnounce();

  /**
   * getARPCacheTable sizes the array with getARPCacheSizeNative before this call fills it.
   */
  private static native void getARPCacheTableNative(byte[] table);

  private static native int getARPCacheSizeNative();

  public static native boolean getInterfaceInfo(int tableSlot, byte[] table);

  public static native void setIGMPReportType(int type) throws IllegalArgumentException;
  
  public static native int getEthernetStatus();
  
  public static native byte[] getConnectionTable();
  
  public static native boolean setDefaultInterface(byte[] name);
  
  public static native void removeInterfaceEntry(byte[] name);
  
  public static native int readMII(int phyAddr, int regAddr) throws IllegalArgumentException, IllegalStateException;
  
  public static native void writeMII(int phyAddr, int regAddr, int value) throws IllegalArgumentException, IllegalStateException;

  /**
   * addInterfaceEntry always passes ip and gateway here in 16-byte form when they were given as 4
   * bytes.
   */
  private static native void addInterfaceNative(byte[] name, byte[] ip, byte[] subnetMask, byte[] gateway,
                                                byte type, byte flags, int pid, int mtu, int tcpTimeout);

  /**
   * Add a network interface entry with an MTU of 256 and a TCP timeout of 128.
   */
  public static void addInterfaceEntry(byte[] name, byte[] ip, byte[] subnetMask, byte[] gateway,
                                       byte type, byte flags, int pid)
  {
    // Uses an MTU of 256 and TCP_TIMEOUT_128, both inside the ranges the full overload checks, so
    // this call never fails validation.
    addInterfaceEntry(name, ip, subnetMask, gateway, type, flags, pid, 256, TCP_TIMEOUT_128);
  }

  /**
   * Add a network interface entry.  4 byte IP and gateway addresses are
   * converted to their 16 byte IPv4 compatible form.
   */
  public static void addInterfaceEntry(byte[] name, byte[] ip, byte[] subnetMask, byte[] gateway,
                                       byte type, byte flags, int pid, int mtu, int tcpTimeout)
  {
    // The MTU uses the same 1 to 1460 bounds that setInterfaceMSS applies to the MSS.
    if (mtu < 1 || mtu > 1460)
    {
        throw new IllegalArgumentException("Invalid MTU value");
    }
    // Only the five TCP_TIMEOUT_* values pass. For example 100 is rejected here, even though
    // setTCPTimeoutFactor accepts any value from 1 to 255.
    if (tcpTimeout != TCP_TIMEOUT_8 && tcpTimeout != TCP_TIMEOUT_16 && tcpTimeout != TCP_TIMEOUT_32
        && tcpTimeout != TCP_TIMEOUT_64 && tcpTimeout != TCP_TIMEOUT_128)
    {
        throw new IllegalArgumentException("Invalid TCP_TIMEOUT value");
    }
    byte[] ip6;
    if (ip.length == IN4ADDRSZ)
    {
        ip6 = new byte[INADDRSZ];
        System.arraycopy(ip, 0, ip6, 12, IN4ADDRSZ);
    }
    else
    {
        ip6 = ip;
    }
    byte[] gateway6;
    // Widens the gateway with the same rule as the address above.
    if (gateway.length == IN4ADDRSZ)
    {
        gateway6 = new byte[INADDRSZ];
        System.arraycopy(gateway, 0, gateway6, 12, IN4ADDRSZ);
    }
    else
    {
        gateway6 = gateway;
    }
    addInterfaceNative(name, ip6, subnetMask, gateway6, type, flags, pid, mtu, tcpTimeout);
  }
  
  /**
   * Returns an array of arp cache table entries.
   * The array will be filled with zero or more
   * 12 byte entries, so the size of the array will be
   * an even multiple of 12.
   * <p>
   * Expected usage is:
   * <PRE>
   *   byte[] arpTable = TININet.getARPCacheTable();
   *   byte[] ethaddr = new byte[6];
   *   byte[] ipaddr = new byte[4];
   *   for(int i = 0; i < arpTable.length; i += ARP_CACHE_ENTRY_LENGTH)
   *   {
   *   	System.arraycopy(arpTable, i+ARP_ETH_ADDR_OFFS, ethaddr, 0, 6);
   *   	System.arraycopy(arpTable, i+ARP_IP_ADDR_OFFS, ipaddr, 0, 4);
   *   	if (arpTable[i+ARP_FLAGS_OFFS] == 1) System.out.println("got static route");
   *   	System.out.println("MAC address: " + TININet.ipToString(ethaddr) +
   *                      "  IP address: " + TININet.ipToString(ipaddr));
   *   }
   * </PRE>
   * @return  zero or more ARP_CACHE_ENTRY_LENGTH byte entries where
   * byte 0 contains the flags,
   * byte 1 contains the TTL of this entry,
   * bytes 2 - 7 contain the Ethernet address for this IP address and
   * bytes 8 - 11 contain the IP address for this entry
   */
  public static byte[] getARPCacheTable()
  {
  	// When the cache is empty the array has length zero, and a loop stepping by
  	// ARP_CACHE_ENTRY_LENGTH does nothing.
  	byte[] arpTable = new byte[getARPCacheSizeNative()];
  	getARPCacheTableNative(arpTable);
  	return arpTable;
  }

  /**
   * Get the 6-byte ethernet MAC
   */
  public static String getEthernetAddress()
  {
    // Six bytes is the MAC length; optionNotSet then compares only these six bytes against zero.
    byte[] bary = new byte[6];
    try
    {
       getSetGeneralNetworkOptionNative(bary, TININet.ETHERNET, false);
    }
    catch (Exception e)
    {
        // A failed read returns the empty string rather than throwing.
        return NOT_SET;
    }
    
    // If we don't have an Ethernet MAC address, then return ""
    if (optionNotSet(bary))
    {
        // An all-zero MAC is treated as absent.
        return NOT_SET;
    }

    StringBuffer creator = new StringBuffer(15);
    // add leading zeros when necessary and ':' at the end
    for (int i=0; i < 6; i++) 
    {
      // Each byte is masked to 0 to 255 and padded to two lowercase hex digits, with a colon after
      // every byte but the last. For example bytes 0, 96, 53, 1, 2, 255 give "00:60:35:01:02:ff".
      if ((bary[i] & 0xFF) < 0x10) creator.append('0');
      creator.append(Integer.toHexString(bary[i] & 0xFF));
      if (i != 5) creator.append(':');
    }
    return creator.toString();
  }

  /**
   * Get the 6-byte ethernet MAC
   * No exception is thrown if the value cannot be read.
   */
  public static void getEthernetAddress(byte[] ipBuf)
  {
    // On failure ipBuf keeps whatever it held before, and the caller is given no signal.
    try
    {
        getSetGeneralNetworkOptionNative(ipBuf, TININet.ETHERNET, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the station IP
   */
  public static String getIPAddress()
  {
    // A null name selects the station-wide address. ipToString prints an IPv4-compatible value as
    // a dotted quad and anything else as colon hex.
    return getNetworkOptionString(null, MY_IP);
  }

  public static String getIPAddress(String name)
  {
    // name.getBytes encodes with the platform default charset. A null name throws
    // NullPointerException here because it is dereferenced before the try block.
    return getNetworkOptionString(name.getBytes(), MY_IP);
  }

  public static void getIPAddress(byte[] ipBuf)
  {
    try
    {
        // The caller sizes ipBuf; 16 bytes matches the buffer getNetworkOptionString uses for the
        // same option.
        getSetNetworkOptionNative(null, ipBuf, MY_IP, false);
    }
    catch (Exception e)
    {
    }
  }

  public static void getIPAddress(String name, byte[] ipBuf)
  {
    try
    {
        getSetNetworkOptionNative(name.getBytes(), ipBuf, MY_IP, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the IPv6 IP address
   */
  public static String getIPv6Address()
  {
    // Formatted by content, not by option: a stored value whose first 12 bytes are zero still
    // prints as a dotted quad.
    return getNetworkOptionString(null, MY_IP6);
  }

  public static String getIPv6Address(String name)
  {
    return getNetworkOptionString(name.getBytes(), MY_IP6);
  }

  public static void getIPv6Address(String name, byte[] ipBuf)
  {
    try
    {
        getSetNetworkOptionNative(name.getBytes(), ipBuf, MY_IP6, false);
    }
    catch (Exception e)
    {
    }
  }

  public static void getIPv6Address(byte[] ipBuf)
  {
    try
    {
        getSetNetworkOptionNative(null, ipBuf, MY_IP6, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the IPv4 prefix
   */
  public static void getIPv4Prefix(String name, byte[] ipBuf)
  {
    try
    {
        // The prefix is read straight into the caller's buffer, and failures are swallowed like
        // the other buffer getters.
        getSetNetworkOptionNative(name.getBytes(), ipBuf, PREFIX_IP4, false);
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Get the IPv6 prefix
   */
  public static void getIPv6Prefix(String name, byte[] ipBuf)
  {
    try
    {
        getSetNetworkOptionNative(name.getBytes(), ipBuf, PREFIX_IP6, false);
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Get the flags of the named interface
   */
  public static int getInterfaceFlags(String ifName)
  {
    // The flags option is a single byte.
    byte[] data = new byte[1];
    byte[] name = null;
    if (ifName != null)
    {
      name = ifName.getBytes();
    }
    try
    {
        // A null name is passed through to select the station-wide entry.
        getSetNetworkOptionNative(name, data, INTERFACE_FLAGS, false);
    }
    catch (Exception e)
    {
      // Don't throw an exception, just send back flags indicating no operations allowed.
      return -1;
    }
    
    // data[0] is a signed byte, so a flag set containing INTERFACE_IPV6 (0x80) comes back
    // negative: 0x86 returns -122. Test individual bits with masks.
    return data[0];
  }

  /**
   * Clear the interface flags in andMask, then set those in orMask.
   * Only the INTERFACE_IPV4 flag may appear in either mask.
   */
  public static boolean setInterfaceFlags(String ifName, int andMask, int orMask)
  {
    // Both masks may contain only INTERFACE_IPV4. For example an andMask of 0x04 returns false
    // before any native call.
    if ((andMask & ~INTERFACE_IPV4) != 0)
    {
      return false;
    }
    if ((orMask & ~INTERFACE_IPV4) != 0)
    {
      return false;
    }
    byte[] data = new byte[1];
    byte[] name = null;
    if (ifName != null)
    {
      name = ifName.getBytes();
    }
    try
    {
        // This is a read-modify-write. Bits outside the masks, such as INTERFACE_DEFAULT, are
        // written back as read. The clear happens before the set, so a bit named in both masks
        // ends up set.
        getSetNetworkOptionNative(name, data, INTERFACE_FLAGS, false);
        data[0] &= ~andMask;
        data[0] |= orMask;
        getSetNetworkOptionNative(name, data, INTERFACE_FLAGS, true);
        return true;
    }
    catch (Exception e)
    {
        return false;
    }
  }
  
  /**
   * Get the TCP MSS of the named interface
   */
  public static int getInterfaceMSS(String ifName)
  {
    // The MSS option is two bytes, decoded with ArrayUtils.getShort.
    byte[] data = new byte[2];
    byte[] name = null;
    if (ifName != null)
    {
      name = ifName.getBytes();
    }
    try
    {
        getSetNetworkOptionNative(name, data, MSS_VALUE, false);
    }     
    catch (Exception e)
    {
      // Don't throw an exception, just send back flags indicating no operations allowed.
      return -1;
    }
    
    // The short is widened to int with sign extension. Values from 1 to 1460 written by
    // setInterfaceMSS read back unchanged.
    return ArrayUtils.getShort(data, 0);
  }

  /**
   * Set the TCP MSS of the named interface, 1 to 1460
   */
  public static boolean setInterfaceMSS(String ifName, int mss)
  {
    // Out-of-range values return false without touching the native layer.
    if (mss < 1 || mss > 1460)
    {
      return false;
    }
    byte[] data = new byte[2];
    // The cast to short cannot lose bits, because mss is at most 1460 here.
    ArrayUtils.setShort(data, 0, (short)mss);
    byte[] name = null;
    if (ifName != null)
    {
      name = ifName.getBytes();
    }
    try
    {
        // The write goes directly to the native call; any exception is reported as false.
        getSetNetworkOptionNative(name, data, MSS_VALUE, true);
        return true;
    }
    catch (Exception e)
    {
        return false;
    }
  }
  
  /**
   * Get the 4-byte subnet mask
   */
  public static String getSubnetMask()
  {
    // The cast picks the String overload, since a bare null would match both getSubnetMask(String)
    // and getSubnetMask(byte[]).
    return getSubnetMask((String)null);
  }

  public static String getSubnetMask(String name)
  {
    byte[] bary = new byte[IN4ADDRSZ];
    try
    {
        if (name != null)
        {
            getSetNetworkOptionNative(name.getBytes(), bary, SUBNET_MASK, false);
        }
        else
        {
            getSetNetworkOptionNative(null, bary, SUBNET_MASK, false);
        }
    }
    catch (Exception e)
    {
        return NOT_SET;
    }
    
    // If we don't have a subnet mask, then return ""
    if (optionNotSet(bary))
    {
        return NOT_SET;
    }
    return ipv4ToString(bary);
  }

  public static void getSubnetMask(String name, byte[] ipBuf)
  {
    try
    {
        // name is required here; null throws NullPointerException before the try block.
        getSetNetworkOptionNative(name.getBytes(), ipBuf, SUBNET_MASK, false);
    }
    catch (Exception e)
    {
    }
        
  }

  public static void getSubnetMask(byte[] ipBuf)
  {
    try
    {
        getSetNetworkOptionNative(null, ipBuf, SUBNET_MASK, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the gateway IP
   */
  public static String getGatewayIP()
  {
    // A null interface name returns the station-wide gateway through the 16-byte address path.
    return getNetworkOptionString(null, GATEWAY_IP);
  }

  /**
   * Get the gateway IP for an interface
   */
  public static String getGatewayIP(String name)
  {
    return getNetworkOptionString(name.getBytes(), GATEWAY_IP);
  }

  public static void getGatewayIP(byte[] ipBuf)
  {
    try
    {
        getSetNetworkOptionNative(null, ipBuf, GATEWAY_IP, false);
    }
    catch (Exception e)
    {
    }
  }

  public static void getGatewayIP(String name, byte[] ipBuf)
  {
    try
    {
        getSetNetworkOptionNative(name.getBytes(), ipBuf, GATEWAY_IP, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the primary DNS IP
   */
  public static String getPrimaryDNS()
  {
    // DNS servers are general options rather than per-interface ones, so no name is involved.
    return getGeneralNetworkOptionString(PRI_DNS);
  }

  /**
   * Get the secondary DNS IP
   */
  public static String getSecondaryDNS()
  {
    return getGeneralNetworkOptionString(SEC_DNS);
  }

  /**
   * Get the DHCP Server IP
   */
  public static String getDHCPServerIP()
  {
    return getGeneralNetworkOptionString(DHCP_SERVER);
  }

  public static void getDHCPServerIP(byte[] ipBuf)
  {
    try
    {
        getSetGeneralNetworkOptionNative(ipBuf, DHCP_SERVER, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the Proxy Server IP
   */
  public static String getProxyServer()
  {
    return getGeneralNetworkOptionString(PROXY_SERVER);
  }

  /**
   * Get the mail host name
   */
  public static String getMailhost()
  {
    // The mail host is read as a length-prefixed name string, not as an address buffer.
    return getNativeString(MAIL_HOST_NAME);
  }

  /**
   * Get the DNS timeout.
   * 
   * @return the value of the DNS timeout length value.
   */
  public static int getDNSTimeout()
  {
    // 0 is returned both when the read fails and when the stored value is 0.
    return getNetworkOptionInt(DNS_TIMEOUT);
  }
  
  /**
   * Get the Proxy port.
   * 
   * @return the value of the proxy port.
   */
  public static int getProxyPort()
  {
    return getNetworkOptionInt(PROXY_PORT);
  }

  /**
   * Get the Preferred address family
   * @return The value of the current preferred address family
   */
  public static int getPreferredAddressFamily()
  {
      return getNetworkOptionInt(ADRS_FAMILY);
  }

  /**
   * Get the TCP timeout multiplier.
   */
  public static byte getTCPTimeoutFactor()
  {
    // Returns the raw signed byte, so a stored factor above 127 comes back negative. For example
    // 128 reads as -128.
    return getNetworkOptionByte(TCP_TIMEOUT_FACTOR);
  }

  /**
   * Returns 0 when the read fails.
   */
  private static final byte getNetworkOptionByte(int option)
  {
    byte[] bary = new byte[1];
    try
    {
       getSetGeneralNetworkOptionNative(bary, option, false);
    }
    catch (Exception e)
    {
        return 0;
    }
        
    return bary[0];
  }

  private static final int getNetworkOptionInt(int option)
  {
    byte[] bary = new byte[4];
    try
    {
       getSetGeneralNetworkOptionNative(bary, option, false);
    }
    catch (Exception e)
    {
        return 0;
    }
        
    // The four bytes are decoded by ArrayUtils.getInt, the counterpart of the ArrayUtils.setInt
    // used in setNetworkOptionInt.
    return ArrayUtils.getInt(bary, 0);
  }

  /**
   * Shared 16-byte path for general address options. A failure and an all-zero value both yield
   * the empty string.
   */
  private static String getGeneralNetworkOptionString(int option)
  {
    byte[] bary = new byte[INADDRSZ];
    try
    {
       getSetGeneralNetworkOptionNative(bary, option, false);
    }
    catch (Exception e)
    {
        return NOT_SET;
    }
    
    // If we don't have an option address, then return ""
    if (optionNotSet(bary))
    {
        return NOT_SET;
    }

    return ipToString(bary);
  }

  /**
   * Per-interface version of the path above; name may be null for the station-wide value.
   */
  private static String getNetworkOptionString(byte[] name, int option)
  {
    byte[] bary = new byte[INADDRSZ];
    try
    {
       getSetNetworkOptionNative(name, bary, option, false);
    }
    catch (Exception e)
    {
        return NOT_SET;
    }
    
    // If we don't have an option address, then return ""
    if (optionNotSet(bary))
    {
        return NOT_SET;
    }

    return ipToString(bary);
  }

  /**
   * Set the Primary DNS server IP
   */
  public static boolean setPrimaryDNS(String ip)
  {
      // The text is parsed by stringToIP, which yields 16 bytes, and only after
      // setNetworkOptionString's admin check passes.
      return setNetworkOptionString(PRI_DNS, ip);
          }

  public static boolean setPrimaryDNS(byte[] ip)
  {
      // The array is passed as given; its length is not checked or widened here.
      return setNetworkOptionBArr(PRI_DNS, ip);
  }

  /**
   * Set the Secondary DNS server IP
   */
  public static boolean setSecondaryDNS(String ip)
  {
      return setNetworkOptionString(SEC_DNS, ip);
  }

  public static boolean setSecondaryDNS(byte[] ip)
  {
      return setNetworkOptionBArr(SEC_DNS, ip);
  }

  /**
   * Set the mail host name
   */
  public static boolean setMailhost(String ip)
  {
    // The argument is stored as a length-prefixed name string of at most 45 characters, whatever
    // its parameter name suggests.
    return setNativeString(MAIL_HOST_NAME, ip);
  }
  
  /**
   * Set the DHCP server IP
   */
  public static boolean setDHCPServerIP(String ip)
  {
      return setNetworkOptionString(DHCP_SERVER, ip);
  }

  public static boolean setDHCPServerIP(byte[] ip)
  {
      return setNetworkOptionBArr(DHCP_SERVER, ip);
  }
  
  /**
   * Set the proxy server, given by name or address.
   * A null or empty server clears the setting.
   */
  public static boolean setProxyServer(String server)
  {
    // A non-admin caller gets false before any lookup or write.
    if (!TINIOS.isCurrentUserAdmin())
    {
        return false;
    }
    if (server == null || server.length() == 0)
    {
        server = "0.0.0.0";
    }
    try
    {
        // InetAddress.getByName may perform a DNS lookup for a host name; an unknown host throws
        // UnknownHostException, which is caught below. A 4-byte result is widened to 16 bytes, and
        // a 16-byte IPv6 result is passed through.
        getSetGeneralNetworkOptionNative(
          makeIP6Compatible(InetAddress.getByName(server).getAddress()), PROXY_SERVER, true);
        return true;
    }
    catch (Exception e)
    {
        return false;
    }
  }

  /**
   * Set the Proxy port.
   * 
   * @param port the desired port to proxy.
   * @return true if the value was set, false otherwise.
   */
  public static boolean setProxyPort(int port)
  {
    // Stored as a 4-byte int through setNetworkOptionInt, which checks for an admin user; the port
    // value is not range-checked.
    return setNetworkOptionInt(PROXY_PORT, port);
  }

  /**
   * Set the DNS timeout length.
   * 
   * @param factor the desired DNS timeout value.
   * @return true if the value was set, false otherwise.
   */
  public static boolean setDNSTimeout(int factor)
  {
    return setNetworkOptionInt(DNS_TIMEOUT, factor);
  }

  /**
   * Set the TCP timeout length.
   * 
   * @param factor - the desired TCP Timeout value, 1 to 255.
   * @return true if the value was set, false otherwise.
   */
  public static boolean setTCPTimeoutFactor(int factor)
  {
      // Accepts any value from 1 to 255, including ones that are not TCP_TIMEOUT_* values; 0 and
      // 256 return false.
      if (factor < 1 || factor > 0xFF)
      {
          return false;
      }
      return setNetworkOptionByte(TCP_TIMEOUT_FACTOR, (byte)(factor & 0xFF));
  }
  
  /**
   * Reference value of 16 zero bytes compared by optionNotSet and isIPv4CompatibleAddress; it must
   * stay all zero for those checks to hold.
   */
  public static final byte[] anyIPv6Address = new byte[16];
  public static final int INADDRSZ  = 16;
  public static final int IN4ADDRSZ =  4;

  /**
   * Builds the default hostname used by the class initializer.
   */
  private static String getInitialHostname()
  {
    byte[] bary = new byte[6];
    try
    {
       getSetGeneralNetworkOptionNative(bary, ETHERNET, false);
    }
    catch (Exception e)
    {
        return hostPrefix;
    }
    
    // If we don't have an Ethernet MAC address, then return hostPrefix
    if (optionNotSet(bary))
    {
        return hostPrefix;
    }

    StringBuffer creator = new StringBuffer(10);
    // hostPrefix followed by the last three MAC bytes in hex, with leading zeros
    creator.append(hostPrefix);
    // Uses only the last three MAC bytes, each padded to two hex digits. A MAC ending 01:02:ff
    // gives "tini0102ff".
    for (int i=3; i < 6; i++) 
    {
      if ((bary[i] & 0xFF) < 0x10) creator.append('0');
      creator.append(Integer.toHexString(bary[i] & 0xFF));
    }
    return  creator.toString();
  }
  
  /**
   * Runs once, on first use of the class and before any other method here, so a hostname is in
   * place from the start.
   */
  static
  {
    byte[] hostio = new byte[MAX_NAME_LEN];
    
    try
    {
       // A failed read leaves the buffer zeroed; the length byte is then 0, which triggers
       // generation below.
       getSetGeneralNetworkOptionNative(hostio, HOST_NAME, false);
    }
    catch (Exception e)
    {
    }
    
    // Byte 0 is the length prefix written by setNativeString. Masking with 0xFF keeps it in the
    // range 0 to 255.
    int len = hostio[0] & 0xFF;
    // If no valid hostname is stored, derive one from the MAC address
    if (len == 0 || len > MAX_NAME_LEN)
    {
        // setHostname goes through setNativeByteArray, which writes only for an admin user;
        // otherwise it returns false and the stored name stays as it was.
        setHostname(getInitialHostname());
    }
  }
  
  /**
   * Set a general network option from a byte array
   */
  private static boolean setNativeByteArray(int NETOPT, byte bary[])
  {
      // Only an admin user may write, and any exception from the native call turns into false.
      boolean retval = false;
      if (TINIOS.isCurrentUserAdmin())
      {
        try
        {
            getSetGeneralNetworkOptionNative(bary, NETOPT, true);
            retval = true;
        }
        catch (Exception e)
            {}
      }
    
    return retval;
  }

  /**
   * Set the Ethernet Address
   */
  public static boolean setEthernetAddress(byte ba[])
  {
      // The array goes to the ETHERNET option as is; its length is not checked here.
      return setNativeByteArray(ETHERNET, ba);
  }

  /**
   * Set the Hostname associated with the Hosts Table
   * must be less than 46
   */
  public static boolean setHostname(String hostname)
  {
    return setNativeString(HOST_NAME, hostname);
  }

  /**
   * Set the Domainname associated with the current network
   */
  public static boolean setDomainname(String domainname)
  {
    return setNativeString(DOMAIN_NAME, domainname);
  }
  
  /**
   * Stores a string option as a length byte followed by its characters
   */
  private static boolean setNativeString(int NETOPT, String str)
  {
    // A null string is treated like an empty one, giving length 0.
    int len;
    if (str == null) len = 0;
    else             len = str.length();
    // For example a 45-character name is accepted and a 46-character one is rejected with a
    // message on standard error.
    if (len >= MAX_NAME_LEN)
    {
        System.err.println("Length must be less than " + MAX_NAME_LEN);
        return false;
    }
    
    // The buffer is zero-filled, so an empty or null string stores a length byte of 0 followed by
    // zeros.
    byte[] nameio = new byte[MAX_NAME_LEN];

    if (len > 0)
    {
        
      // The length goes in byte 0 and the characters from byte 1. The copy uses the character
      // count as the byte count of the default-charset encoding.
      nameio[0] = (byte)(0xFF & len);
      System.arraycopy(str.getBytes(), 0, nameio, 1, len);
    }
    return setNativeByteArray(NETOPT, nameio);
  }

  /**
   * Get the Hostname associated with the Hosts Table
   */
  public static String getHostname()
  {
    return getNativeString(HOST_NAME);
  }

  /**
   * Get the Domainname associated with the current network
   */
  public static String getDomainname()
  {
    return getNativeString(DOMAIN_NAME);
  }
  
  private static String getNativeString(int NETOPT)
  {
    byte[] nameio = new byte[MAX_NAME_LEN];
    
    try
    {
       getSetGeneralNetworkOptionNative(nameio, NETOPT, false);
    }
    catch (Exception e)
    {
        return NOT_SET;
    }
    
    // The string is built from byte 1 for the number of bytes given by the length prefix, so an
    // empty stored name returns "".
    return new String(nameio, 1, nameio[0] & 0xFF);
  }

  /**
   * Returns true whenever the native call completes without throwing; a null name makes getBytes
   * throw, which gives false.
   */
  private static boolean setDefaultInterface(String name)
  {
    try
    {
        setDefaultInterface(name.getBytes());
        return true;
    }
    catch (Exception e)
    {
        return false;
    }
  }

  /**
   * Set the IP address associated with the station
   */
  public static boolean setIPAddress(String ip)
  {
    // The text is parsed to 16 bytes by stringToIP before the admin check in setNetworkOption.
    return setNetworkOption(null, stringToIP(ip), MY_IP);
  }

  /**
   * Set the IP address associated with the station
   */
  public static boolean setIPAddress(byte[] ip)
  {
    return setNetworkOption(null, ip, MY_IP);
  }

  /**
   * Set the IP address associated with the specified interface
   */
  public static boolean setIPAddress(String ifname, String ip)
  {
    return setNetworkOption(ifname.getBytes(), stringToIP(ip), MY_IP);
  }

  /**
   * Set the IP address associated with the specified interface
   */
  public static boolean setIPAddress(String ifname, byte[] ip)
  {
    return setNetworkOption(ifname.getBytes(), ip, MY_IP);
  }

  /**
   * Set the subnet mask associated with the station
   */
  public static boolean setSubnetMask(String ip)
  {
    // Delegates with a null interface name, which selects the station-wide mask.
    return setSubnetMask(null, ip);
  }

  /**
   * Set the subnet mask associated with the station
   */
  public static boolean setSubnetMask(byte[] ip)
  {
    return setNetworkOption(null, ip, SUBNET_MASK);
  }

  /**
   * Set the subnet mask associated with the specified interface
   */
  public static boolean setSubnetMask(String ifname, String ip)
  {
    try
    {
        
        byte[] bip = stringToIP(ip);
        byte[] ipval = new byte[IN4ADDRSZ];
        System.arraycopy(bip, 12, ipval, 0, IN4ADDRSZ);
        
        return setSubnetMask(ifname, ipval);
    }
    catch (NullPointerException e)
    {
        return false;
    }
  }

  /**
   * Set the subnet mask associated with the specified interface,
   * or with the station if ifname is null
   */
  public static boolean setSubnetMask(String ifname, byte[] ip)
  {
    // A null ifname is passed as a null name, meaning the station-wide mask.
    return setNetworkOption(ifname == null ? null : ifname.getBytes(), ip, SUBNET_MASK);
  }

  /**
   * Set the gateway IP address associated with the station
   */
  public static boolean setGatewayIP(byte[] ip)
  {
    return setNetworkOption(null, ip, GATEWAY_IP);
  }

  /**
   * Set the gateway IP address associated with the station
   */
  public static boolean setGatewayIP(String ip)
  {
    return setNetworkOption(null, stringToIP(ip), GATEWAY_IP);
  }

  /**
   * Set the gateway IP address associated with the specified interface
   */
  public static boolean setGatewayIP(String ifname, byte[] ip)
  {
    return setNetworkOption(ifname.getBytes(), ip, GATEWAY_IP);
  }

  /**
   * Set the gateway IP address associated with the specified interface
   */
  public static boolean setGatewayIP(String ifname, String ip)
  {
    return setNetworkOption(ifname.getBytes(), stringToIP(ip), GATEWAY_IP);
  }

  /**
   * The admin check runs before the write; any exception from the native call yields false.
   */
  private static boolean setNetworkOption(byte[] ifname, byte[] ipval, int NETOPT)
  {
      boolean retval = false;
      if (TINIOS.isCurrentUserAdmin())
      {
        try
        {
          getSetNetworkOptionNative(ifname, ipval, NETOPT, true);
          retval = true;
        }
        catch (Exception e)
        {}
      }
      return retval;
  }

  /**
   * Wraps the single byte in a 1-byte buffer, the size getNetworkOptionByte reads back.
   */
  private static final boolean setNetworkOptionByte(int NETOPT, byte value)
  {
    if (TINIOS.isCurrentUserAdmin())
    {
        byte[] byteval = new byte[1];
        byteval[0] = value;
        try
        {
            getSetGeneralNetworkOptionNative(byteval, NETOPT, true);
            return true;
        }
        catch (Exception e)
        {
        }
    }
    return false;
  }

  /**
   * ArrayUtils.setInt encodes the value into four bytes, matching the ArrayUtils.getInt decode in
   * getNetworkOptionInt.
   */
  private static final boolean setNetworkOptionInt(int NETOPT, int value)
  {
    if (TINIOS.isCurrentUserAdmin())
    {
        byte[] bary = new byte[4];
        ArrayUtils.setInt(bary, 0, value);
        try
        {
            getSetGeneralNetworkOptionNative(bary, NETOPT, true);
            return true;
        }
        catch (Exception e)
        {
        }
    }
    return false;
  }

  /**
   * The array is written as given, after the admin check.
   */
  private static final boolean setNetworkOptionBArr(int NETOPT, byte[] ipval)
  {
    if (TINIOS.isCurrentUserAdmin())
    {
        try
        {
            getSetGeneralNetworkOptionNative(ipval, NETOPT, true);
            return true;
        }
        catch (Exception e)
        {
        }
    }
        
    return false;
  }

  /**
   * Parsing happens inside the try block, so any exception during parsing or writing yields false.
   */
  private static final boolean setNetworkOptionString(int NETOPT, String ip)
  {
    if (TINIOS.isCurrentUserAdmin())
    {
        try
        {
            byte[] bip = stringToIP(ip);
            getSetGeneralNetworkOptionNative(bip, NETOPT, true);
            return true;
        }
        catch (Exception e)
        {
        }
    }
        
    return false;
  }

  /**
   * Preferred address family used for unspecified address lookups
   * @param addrFamily the desired address family:
   *                       PREFER_UNSPEC<br>
   *		   PREFER_IPV4<br>
   *		   PREFER_IPV6
   */
  public static boolean setPreferredAddressFamily(int addrFamily)
  {
      // The value is stored as a 4-byte int, with no check against the PREFER_* constants.
      return setNetworkOptionInt(ADRS_FAMILY, addrFamily);
  }
  
  /**
   * Returns the state of the network configuration
   * 
   * @return One of:<br>
   * <OL>
   * <LI>COMMITTED</LI>
   * <LI>UNCOMMITTED</LI>
   * <LI>RESTORE_DISABLED</LI>
   *</OL>
   * 
   * @see COMMITTED
   * @see UNCOMMITTED
   * @see RESTORE_DISABLED
   */
  public static int getNetworkCommitState()
  {
    // 0x55 maps to COMMITTED and 0xFF to UNCOMMITTED. Every other raw value, for example 0, falls
    // through to RESTORE_DISABLED.
    int state = getNetCommitState();
    switch (state)
    {
        case 0x55:
            return COMMITTED;
        case 0xFF:
            return UNCOMMITTED;
        default:
    }
    return RESTORE_DISABLED;
  }
  
  /**
   * Commits the network configuration
   * 
   * @exception CommitException if there is a problem writing
   * 
   * @see CommitException
   */
  public static void commitNetworkState() throws CommitException
  {
    // 0x55 is the commit flag
    int retval = commitNetState(0x55);
    // 0 means success. Codes 1 to 4 throw with a specific message, and any other code throws a
    // CommitException with no message.
    switch (retval)
    {
        case 0:
            return;
        case 1:
            throw new CommitException("Restore disabled");
        case 2:
            throw new CommitException("Network configuration has already been committed");
        case 3:
            throw new CommitException("Bad commit flag");
        case 4:
            throw new CommitException("Write failed");
    }
  
    throw new CommitException();
  }   
    
  public static void disableNetworkRestore()
  {
    // Passes 0 rather than the 0x55 commit flag; the return code is ignored.
    commitNetState(0);
  } 
   
  /**
   * Set all the General network settings.  This is just a convenience method.  
   */
  public static boolean setOptions(byte[] dhcpServer, 
                                   byte[] ourIP, 
                                   byte[] gateway,
                                   byte[] subnetMask, 
                                   byte[] primDNS, 
                                   byte[] secDNS, 
                                   byte[] domainName, 
                                   byte[] mailHost)
  {
    // The setters run left to right and stop at the first false, so settings written before a
    // failure stay written. A null domainName skips the domain step. mailHost is stored as text
    // produced by ipToString.
    return (setDHCPServerIP(dhcpServer)
        && setIPAddress(ourIP)
        && setGatewayIP(gateway)
        && setSubnetMask(subnetMask)
        && setPrimaryDNS(primDNS)
        && setSecondaryDNS(secDNS)
        && setMailhost(ipToString(mailHost))
        && (domainName == null || setDomainname(new String(domainName, 0, domainName.length))));
  }
  
    /**
     * This is for convenience in storing an ip address or prefix as a string.
     */
    public static byte[] createIPFromString(String value)
    {
        // Returns null for text that is neither IPv4 nor IPv6.
        return stringToIP(value);
    }
    
    public static String createIPString(byte[] ip)
    {
        // ipToString picks the format from the array's length and its leading zero bytes.
        return ipToString(ip);
    }

  private static boolean optionNotSet(byte[] ip)
  {
    // True when every byte of ip is zero, compared against the same number of leading bytes of
    // anyIPv6Address.
    return ArrayUtils.arrayComp(
      anyIPv6Address, 0, ip, 0, ip.length);
  }

  /**
   * convert a dotted quad String to an IP value.
   * Accepts both IPv4 and IPv6 formats, and answers null for text in neither.
   */
  public static byte[] stringToIP(String strval)
  {
    // IPv4 is tried first and IPv6 second; null comes back when both throw.
    byte[] ipval = null;
    
    try
    {
        ipval = stringToIPv4(strval);
    }
    catch (UnknownHostException uhe)
    {
        try
        {
            ipval = stringToIPv6(strval);
        }
        catch (UnknownHostException uhe2){}
    }
    
    return ipval;
  }

  public static byte[] makeIP6Compatible(byte[] ipv4Addr)
  {
      byte[] v6val = null;
      // A 16-byte array is returned as the same array. Any other length has its first four bytes
      // copied into bytes 12 to 15 of a new zeroed array.
      if (ipv4Addr.length == INADDRSZ)
      {
          v6val = ipv4Addr;
      }
      else
      {
          v6val = new byte[INADDRSZ];
          System.arraycopy(ipv4Addr, 0, v6val, 12, IN4ADDRSZ);
      }
      
      return v6val;
  }
  
  /**
   * convert an IPv4 dotted quad String to the general 16 byte IP value.
   */
  public static byte[] stringToIPv4(String strval) throws UnknownHostException
  {
    // The result always has 16 bytes, with the IPv4 octets at 12 to 15.
    byte[] ipval = new byte[INADDRSZ];
    
    try
    {
        // The loop takes exactly four tokens, so "1.2.3" fails for want of a fourth while
        // "1.2.3.4.5" ignores the fifth. Integer.decode also accepts hex and octal forms: "0x10"
        // is 16 and "010" is 8.
        StringTokenizer st = new StringTokenizer(strval, ".");
        for (int i = 12; i < INADDRSZ; i++)
        {
            int octet = Integer.decode(st.nextToken()).intValue();
            // Rejects negative octets and any above 255; for example 256 has bit 0x100 set.
            if ((octet & ~0xFF) != 0)
            {
                throw new NumberFormatException();
            }
            ipval[i] = (byte)octet;
        }
    }
    catch (Exception e)
    {
        // Every failure, including a null string, becomes UnknownHostException; that is what lets
        // stringToIP fall back to IPv6 parsing.
        throw new UnknownHostException("Only accepting IPs of the form \"192.168.1.2\"");
    }
    
    return ipval;
  }

  private static final String noRFC2373 =
    "Not an IPv6 text representation conforming to RFC 2373";
  /**
   * convert an IPv6 colon delimited hex String to a 16 byte IP value.
   */
  public static byte[] stringToIPv6(String strval) throws UnknownHostException
  {
      if (strval == null)
      {
          throw new UnknownHostException(noRFC2373);
      }
      int l = strval.length();
      if (l == 0)
      {
          throw new UnknownHostException(noRFC2373);
      }
      // A bracketed form such as "[::1]" is reduced to "::1", and l is reduced by two to match.
      if (strval.charAt(0) == '[')
      {
        if (strval.charAt(l - 1) != ']')
        {
          throw new UnknownHostException(strval);
        }
        strval = strval.substring(1, l - 1);
        l -= 2;
      }
    
    byte[] ipval = new byte[INADDRSZ];
    
    // Without "::" the value is set to -2. Then the backward loop runs down to index 0 and the
    // forward loop does not run.
    int shortsDelim = strval.indexOf("::");
    
		if (shortsDelim < 0)
    {
        shortsDelim = -2;
    }
		int firstDot = strval.indexOf('.');
		int i;
		int pos;
		
		// A dot marks an embedded IPv4 tail. The text after the last colon is parsed into bytes 12
		// to 15, and the backward scan resumes just before that colon with the next group at bytes
		// 10 and 11.
		if (firstDot > 0)
		{        
		    int lastColon = strval.lastIndexOf(':');
		    if (lastColon < 0)
            {
                throw new UnknownHostException(noRFC2373);
            }		    
		    System.arraycopy(
		      stringToIPv4(strval.substring(lastColon + 1)), 12, 
		        ipval, 12, IN4ADDRSZ);
		    i = lastColon - 1;
		    pos = 10;
		}
		else
		{
		    // With no IPv4 tail, the scan starts at the last character and the last group goes to
		    // bytes 14 and 15.
		    i = l - 1;
		    pos = 14;
		}
        // parse the groups after "::" from the end backwards
        while (i >= shortsDelim + 2)
        {
            // pos drops below zero once more than eight groups have been read from the end.
            if (pos < 0)
            {
                throw new UnknownHostException(noRFC2373);
            }
            
            // m is the colon before the current group. For "fe80::1" with i = 6, m is 5 and the
            // group is "1", stored in bytes 14 and 15.
            int m = strval.lastIndexOf(':', i);
            if (m < 0)
            {
                m = -1;
            }
            // An empty group, as from a trailing colon, becomes "0x", which Integer.decode
            // rejects.
            String sval = strval.substring(m + 1, i + 1);
            
            try
            {
                // Groups are read as hex via a "0x" prefix, so "fe80" gives 0xfe80.
                int ic = Integer.decode("0x" + sval).intValue();
                if (ic > 0xFFFF )
                {
                    throw new UnknownHostException(noRFC2373);
                }
                ArrayUtils.setShort(ipval, pos, (short)(ic & 0xFFFF));
            }
            catch (NumberFormatException nfe)
            {
                throw new UnknownHostException(noRFC2373);
            }
            
            // Moves i to the character before the colon. In the "fe80::1" trace i becomes 4, which
            // is below shortsDelim + 2 = 6, so the backward loop ends with pos = 12.
            i = m - 1;
            pos -= 2;
        }
        
        // parse the groups before "::" from the start forwards
        int front = 0;
		// Reads groups before "::" from the left into bytes 0, 2, 4 and so on. In the trace,
		// "fe80" fills bytes 0 and 1, and the zeroed bytes between stand for the "::" gap.
		for (int b = 0; b < shortsDelim;)
		{
		    // front reaching pos means the leading groups would overwrite groups already filled
		    // from the end, so the text has too many groups.
		    if (front >= pos)
            {
                throw new UnknownHostException(noRFC2373);
            }
		    
		    // Every leading group is followed by a colon, since the scan stops before "::", so m
		    // is always found.
		    int m = strval.indexOf(':', b);
		    String sval = strval.substring(b, m);

		    try
		    {
		        int ic = Integer.decode("0x" + sval).intValue();
		        if (ic > 0xFFFF )
		        {
		            throw new UnknownHostException(noRFC2373);
		        }
		        ArrayUtils.setShort(ipval, front, (short)(ic & 0xFFFF));
		    }
		    catch (NumberFormatException nfe)
		    {
		        throw new UnknownHostException(noRFC2373);
		    }
		    
		    // Moves past the colon; b then reaches shortsDelim, where the "::" begins, and the
		    // loop ends.
		    b = m + 1;
		    front += 2;
		}
			
        return ipval;
  }
  
  /**
   * convert an IP value to a dotted quad String.
   * IPv4-compatible IPs are presented in dotted quad format. 
   */
  public static String ipToString(byte[] ipval)
  {
    if (ipval.length == IN4ADDRSZ)
    {
        return ipv4ToString(ipval, 0);
    }
    else if (isIPv4CompatibleAddress(ipval))
    {
        // The offset is 4 * 3 = 12, the start of the IPv4 bytes in the 16-byte form.
        return ipv4ToString(ipval, IN4ADDRSZ * 3);
    }
    else
    {
      return ipv6ToString(ipval);
    }
  }

  /**
   * convert a 4 byte IPv4 value to a dotted quad String.
   */
  public static String ipv4ToString(byte[] ipval)
  {
    return ipv4ToString(ipval, 0);
  }

  /**
   * convert an IPv4 value at offset to a dotted quad String.
   */
  public static String ipv4ToString(byte[] ipval, int offset)
  {
    // Each byte is masked with 0xFF so values above 127 print as 128 to 255 rather than negative
    // numbers.
    String dot = ".";
    StringBuffer strBuf = new StringBuffer(
      String.valueOf(ipval[offset] & 0xFF));
    strBuf.append(dot).append(ipval[offset + 1] & 0xFF).append(dot);
    strBuf.append(ipval[offset + 2] & 0xFF).append(dot);
    strBuf.append(ipval[offset + 3] & 0xFF);
  		
    return strBuf.toString();
  }

  /**
   * convert an IPv6 value to a colon delimited hex String.
   */
  public static String ipv6ToString(byte[] ipval)
  {
    String colon = ":";
    StringBuffer strBuf = new StringBuffer(40);
     
    // Prints all eight groups without zero compression or leading zeros, so fe80::1 becomes
    // "fe80:0:0:0:0:0:0:1".
    for (int i = 0; i < 7; i++)
    {
      strBuf.append(Integer.toHexString(
        ArrayUtils.getShort(ipval, i << 1) & 0xFFFF));
      strBuf.append(colon);
    }
    strBuf.append(Integer.toHexString(
      ArrayUtils.getShort(ipval, 14) & 0xFFFF));

    return strBuf.toString();
  }

  /**
   * checks if an address is an IPv4_compatible address
   * @param addr containing 4 or 16 bytes
   * @return true if an IPv4 address or IPv4 compatible address in addr
   */
  public static boolean isIPv4CompatibleAddress(byte[] addr)
  {
    // A 4-byte array always counts; a 16-byte one counts when its first 12 bytes are zero.
    if (addr.length == IN4ADDRSZ) return true;

    // Check prefix for zeros and return false if not zero.
    return ArrayUtils.arrayComp(addr, 0, anyIPv6Address, 0, IN4ADDRSZ*3);
  }
    
}
