package com.fenlavan.tininet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.CommitException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * TININet's per-interface settings, interface table, commit, ARP cache and status, on the
 * firmware stand-in.
 */
public class BoardTest
{
  /**
   * The interface name as bytes in the platform charset, the form the entry methods take.
   */
  private static final byte[] ppp0 = "ppp0".getBytes();

  /**
   * Narrows each int to a byte, so 255 becomes -1; the array holds as many bytes as values given,
   * 4 for the IPv4 uses here.
   */
  private static byte[] ip(int... values)
  {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++)
    {
      bytes[i] = (byte)values[i];
    }
    return bytes;
  }

  /**
   * Walks every slot, letting getInterfaceInfo fill table, and compares the stored name, whose
   * length byte sits at INTERFACE_NAME_LEN_OFFS; -1 means no used slot has the name. On a match,
   * table still holds that slot's entry, which callers read right after.
   */
  private static int slotOf(String name, byte[] table)
  {
    for (int i = 0; i < TININet.MAX_NETWORK_INTERFACES; i++)
    {
      if (TININet.getInterfaceInfo(i, table)
          && new String(table, TININet.INTERFACE_NAME_OFFS, table[TININet.INTERFACE_NAME_LEN_OFFS]).equals(name))
      {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void interfaceSettings()
  {
    // The unnamed setters and getters work on the default interface, which is eth0 here, as the
    // later flag checks show.
    assertTrue(TININet.setIPAddress("127.0.0.2"));
    assertEquals("127.0.0.2", TININet.getIPAddress());
    byte[] ip4 = new byte[4];
    // This form fills a 4-byte array instead of returning text.
    TININet.getIPAddress(ip4);
    assertArrayEquals(ip(127, 0, 0, 2), ip4);
    assertTrue(TININet.setSubnetMask("255.255.255.0"));
    assertEquals("255.255.255.0", TININet.getSubnetMask());
    assertTrue(TININet.setGatewayIP("127.0.0.254"));
    assertEquals("127.0.0.254", TININet.getGatewayIP());
    // unreadable address text is refused, and the setting stays
    assertFalse(TININet.setGatewayIP("127.0.0.25x"));
    assertEquals("127.0.0.254", TININet.getGatewayIP());
    assertFalse(TININet.setSubnetMask("255.255.255.x"));
    assertEquals("255.255.255.0", TININet.getSubnetMask());

    // Named setters take raw 4-byte addresses, and eth0 is then read back as text.
    assertTrue(TININet.setIPAddress("eth0", ip(127, 0, 0, 3)));
    assertEquals("127.0.0.3", TININet.getIPAddress("eth0"));
    assertTrue(TININet.setSubnetMask("eth0", ip(255, 255, 0, 0)));
    assertEquals("255.255.0.0", TININet.getSubnetMask("eth0"));
    byte[] prefix = new byte[1];
    TININet.getIPv4Prefix("eth0", prefix);
    assertEquals(16, prefix[0]);
    assertTrue(TININet.setGatewayIP("eth0", ip(127, 0, 0, 1)));
    byte[] gateway = new byte[16];
    // The named gateway comes back as 16 bytes, in the layout stringToIP gives, although it was
    // set from 4.
    TININet.getGatewayIP("eth0", gateway);
    assertArrayEquals(TININet.stringToIP("127.0.0.1"), gateway);
    // No IPv6 address is set on eth0, so the text is empty and the prefix written into the same
    // array is 0.
    assertEquals("", TININet.getIPv6Address("eth0"));
    TININet.getIPv6Prefix("eth0", prefix);
    assertEquals(0, prefix[0]);

    // MSS values of 1000 and 1460 are kept while 0 and 1461 are refused; a null name stands for
    // the default interface for both set and get.
    assertTrue(TININet.setInterfaceMSS("eth0", 1000));
    assertEquals(1000, TININet.getInterfaceMSS(null));
    assertFalse(TININet.setInterfaceMSS("eth0", 0));
    assertFalse(TININet.setInterfaceMSS(null, 1461));
    assertTrue(TININet.setInterfaceMSS(null, 1460));
    assertEquals(1460, TININet.getInterfaceMSS("eth0"));

    // eth0 starts out flagged as both default and IPv4.
    int both = TININet.INTERFACE_DEFAULT | TININet.INTERFACE_IPV4;
    assertEquals(both, TININet.getInterfaceFlags("eth0"));
    // The arguments are the name, the flags to clear and the flags to set. Clearing IPV4 leaves
    // only DEFAULT, and the unnamed getter still reads eth0's address.
    assertTrue(TININet.setInterfaceFlags("eth0", TININet.INTERFACE_IPV4, 0));
    assertEquals(TININet.INTERFACE_DEFAULT, TININet.getInterfaceFlags(null));
    assertEquals("127.0.0.3", TININet.getIPAddress());
    assertTrue(TININet.setInterfaceFlags(null, 0, TININet.INTERFACE_IPV4));
    assertEquals(both, TININet.getInterfaceFlags("eth0"));
    // Clearing DEFAULT is refused; the default is moved instead by setDefaultInterface or by an
    // added entry's flags, as interfaceTable shows.
    assertFalse(TININet.setInterfaceFlags("eth0", TININet.INTERFACE_DEFAULT, 0));

    // An unknown name gives empty text, -1 for numbers and false from every setter.
    assertEquals("", TININet.getIPAddress("ppp9"));
    assertEquals("", TININet.getSubnetMask("ppp9"));
    assertEquals(-1, TININet.getInterfaceMSS("ppp9"));
    assertEquals(-1, TININet.getInterfaceFlags("ppp9"));
    assertFalse(TININet.setIPAddress("ppp9", "127.0.0.4"));
    assertFalse(TININet.setInterfaceMSS("ppp9", 100));
    assertFalse(TININet.setInterfaceFlags("ppp9", 0, TININet.INTERFACE_IPV4));
  }

  @Test
  public void interfaceTable()
  {
    // Sized for one entry as getInterfaceInfo copies it.
    byte[] table = new byte[TININet.INTERFACE_DATA_LENGTH];
    // The seven-argument form takes name, address, mask, gateway, type, flags and a byte that is
    // stored at INTERFACE_PID_OFFS.
    TININet.addInterfaceEntry(ppp0, ip(127, 0, 0, 9), ip(255, 255, 255, 0), ip(127, 0, 0, 1),
                              (byte)TININet.INTERFACE_PPP, (byte)TININet.INTERFACE_IPV4, 7);
    int slot = slotOf("ppp0", table);
    assertTrue(slot > 0);
    assertEquals(TININet.INTERFACE_IPV4, table[TININet.INTERFACE_FLAGS_OFFS]);
    assertEquals(TININet.INTERFACE_PPP, table[TININet.INTERFACE_TYPE_OFFS]);
    assertArrayEquals(TININet.stringToIP("127.0.0.9"), java.util.Arrays.copyOfRange(table, 2, 18));
    assertArrayEquals(ip(255, 255, 255, 0), java.util.Arrays.copyOfRange(table, 18, 22));
    assertEquals(24, table[TININet.INTERFACE_IP4PREFIX_OFFS]);
    assertArrayEquals(TININet.stringToIP("127.0.0.1"), java.util.Arrays.copyOfRange(table, 23, 39));
    assertEquals(7, table[TININet.INTERFACE_PID_OFFS]);
    // Without MSS and retry arguments the entry gets MSS 256 and TCP_TIMEOUT_128, and the retry
    // byte is read as unsigned.
    assertEquals(256, ArrayUtils.getShort(table, TININet.INTERFACE_TCP_MSS));
    assertEquals(TININet.TCP_TIMEOUT_128, table[TININet.INTERFACE_TCP_RETRY] & 0xFF);
    assertEquals("127.0.0.9", TININet.getIPAddress("ppp0"));

    // Each row is an MSS and a retry value for the nine-argument form; MSS 0 or 1461, or a retry
    // value of 100, must throw IllegalArgumentException.
    int[][] refused = {{0, TININet.TCP_TIMEOUT_8}, {1461, TININet.TCP_TIMEOUT_8}, {1000, 100}};
    for (int i = 0; i < refused.length; i++)
    {
      try
      {
        TININet.addInterfaceEntry(ppp0, ip(127, 0, 0, 9), ip(255, 0, 0, 0), ip(127, 0, 0, 1),
                                  (byte)TININet.INTERFACE_PPP, (byte)0, 7, refused[i][0], refused[i][1]);
        fail();
      }
      catch (IllegalArgumentException expected)
      {
      }
    }

    // the same name takes the same slot, and its default flag moves the default there
    TININet.addInterfaceEntry(ppp0, TININet.stringToIP("127.0.0.10"), ip(255, 0, 0, 0), ip(127, 0, 0, 1),
                              (byte)TININet.INTERFACE_PPP,
                              (byte)(TININet.INTERFACE_IPV4 | TININet.INTERFACE_DEFAULT), 7, 1000,
                              TININet.TCP_TIMEOUT_16);
    // The slot number is unchanged, and the new retry value has replaced the old one.
    assertEquals(slot, slotOf("ppp0", table));
    assertEquals(TININet.TCP_TIMEOUT_16, table[TININet.INTERFACE_TCP_RETRY]);
    // The unnamed getters now read ppp0, and eth0 has lost DEFAULT and keeps only IPV4.
    assertEquals("127.0.0.10", TININet.getIPAddress());
    assertEquals(1000, TININet.getInterfaceMSS(null));
    assertEquals(TININet.INTERFACE_IPV4, TININet.getInterfaceFlags("eth0"));

    // The name goes in as bytes. eth0 takes DEFAULT back from ppp0, and an unknown name returns
    // false.
    assertTrue(TININet.setDefaultInterface("eth0".getBytes()));
    assertFalse(TININet.setDefaultInterface("ppp9".getBytes()));
    assertEquals(TININet.INTERFACE_IPV4, TININet.getInterfaceFlags("ppp0"));
    assertEquals(TININet.INTERFACE_DEFAULT | TININet.INTERFACE_IPV4, TININet.getInterfaceFlags("eth0"));

    // Removing the entry frees its slot, so getInterfaceInfo reports it unused; -1 and
    // MAX_NETWORK_INTERFACES fall outside the slot range and also return false.
    TININet.removeInterfaceEntry(ppp0);
    assertFalse(TININet.getInterfaceInfo(slot, table));
    assertEquals("", TININet.getIPAddress("ppp0"));
    assertFalse(TININet.getInterfaceInfo(-1, table));
    assertFalse(TININet.getInterfaceInfo(TININet.MAX_NETWORK_INTERFACES, table));

    // with every slot used, a new name finds none free
    String[] names = {"sl1", "sl2", "sl3"};
    for (int i = 0; i < names.length; i++)
    {
      TININet.addInterfaceEntry(names[i].getBytes(), ip(127, 0, 1, i), ip(255, 0, 0, 0),
                                ip(127, 0, 0, 1), (byte)TININet.INTERFACE_PPP, (byte)0, 0);
    }
    try
    {
      // ppp0 was removed above, so this adds a new name rather than reusing a slot.
      TININet.addInterfaceEntry(ppp0, ip(127, 0, 0, 9), ip(255, 0, 0, 0), ip(127, 0, 0, 1),
                                (byte)TININet.INTERFACE_PPP, (byte)0, 7);
      fail();
    }
    catch (IllegalStateException expected)
    {
    }
    finally
    {
      // Runs whether or not the expected exception came, freeing the slots for other tests.
      for (int i = 0; i < names.length; i++)
      {
        TININet.removeInterfaceEntry(names[i].getBytes());
      }
    }
  }

  @Test
  public void commitStates()
  {
    // The first commit moves the state to COMMITTED; a second commit with no change in between
    // throws CommitException with the message checked below.
    assertEquals(TININet.UNCOMMITTED, TININet.getNetworkCommitState());
    try
    {
      TININet.commitNetworkState();
      assertEquals(TININet.COMMITTED, TININet.getNetworkCommitState());
      TININet.commitNetworkState();
      fail();
    }
    catch (CommitException e)
    {
      assertEquals("Network configuration has already been committed", e.getMessage());
    }
    // Changing a setting, such as the DNS timeout, returns the state to UNCOMMITTED.
    assertTrue(TININet.setDNSTimeout(1000));
    assertEquals(TININet.UNCOMMITTED, TININet.getNetworkCommitState());

    // Once restore is disabled, the state reads RESTORE_DISABLED and a commit fails with its own
    // message.
    TININet.disableNetworkRestore();
    assertEquals(TININet.RESTORE_DISABLED, TININet.getNetworkCommitState());
    try
    {
      TININet.commitNetworkState();
      fail();
    }
    catch (CommitException e)
    {
      assertEquals("Restore disabled", e.getMessage());
    }
  }

  @Test
  public void arpCache()
  {
    // Records the table length in bytes, so the check after the unanswered request compares
    // against it.
    int before = TININet.getARPCacheTable().length;
    // no host interface or neighbour holds this address: no entry
    TININet.ARPRequest(ip(127, 0, 0, 99));
    assertEquals(before, TININet.getARPCacheTable().length);

    // The same address is requested as 16 bytes from stringToIP and as 4 raw bytes, and the loop
    // below expects a single entry for it, not two.
    TININet.ARPRequest(TININet.stringToIP("127.0.0.1"));
    TININet.ARPRequest(ip(127, 0, 0, 1));
    byte[] table = TININet.getARPCacheTable();
    // The table is a flat array of fixed-length entries.
    assertEquals(0, table.length % TININet.ARP_CACHE_ENTRY_LENGTH);
    int found = 0;
    for (int i = 0; i < table.length; i += TININet.ARP_CACHE_ENTRY_LENGTH)
    {
      // Each entry keeps the IPv4 address as 4 bytes at ARP_IP_ADDR_OFFS, and the match must have
      // flags 0 and a TTL of 20.
      if (ArrayUtils.arrayComp(table, i + TININet.ARP_IP_ADDR_OFFS, ip(127, 0, 0, 1), 0, 4))
      {
        found++;
        assertEquals(0, table[i + TININet.ARP_FLAGS_OFFS]);
        assertEquals(20, table[i + TININet.ARP_TTL_OFFS]);
      }
    }
    assertEquals(1, found);
  }

  @Test
  public void phyRegistersAndIGMP()
  {
    // A value written to PHY 1, register 31 reads back; PHY 31, register 1 was never written and
    // reads 0.
    TININet.writeMII(1, 31, 0xBEEF);
    assertEquals(0xBEEF, TININet.readMII(1, 31));
    assertEquals(0, TININet.readMII(31, 1));
    // Each pair has one value outside 0 to 31, and both readMII and writeMII must throw for it.
    int[][] outside = {{32, 0}, {0, 32}, {-1, 0}, {0, -1}};
    for (int i = 0; i < outside.length; i++)
    {
      try
      {
        TININet.readMII(outside[i][0], outside[i][1]);
        fail();
      }
      catch (IllegalArgumentException expected)
      {
      }
      try
      {
        TININet.writeMII(outside[i][0], outside[i][1], 1);
        fail();
      }
      catch (IllegalArgumentException expected)
      {
      }
    }

    // Both report-type constants are accepted, and 3 is refused.
    TININet.setIGMPReportType(TININet.IGMPV1_REPORTS);
    TININet.setIGMPReportType(TININet.IGMPV2_REPORTS);
    try
    {
      TININet.setIGMPReportType(3);
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test(timeout = 10000)
  public void trafficBits() throws Exception
  {
    // The mask keeps only the transmit and receive bits of the status word.
    int traffic = TININet.ETH_STATUS_TX | TININet.ETH_STATUS_RX;
    DatagramSocket s = new DatagramSocket();
    // This first read is discarded. Each later check expects only the bit for the step just taken:
    // TX after sending, RX after receiving, and neither after close.
    TININet.getEthernetStatus();
    s.send(new DatagramPacket(new byte[3], 3, InetAddress.getByName("127.0.0.1"), s.getLocalPort()));
    assertEquals(TININet.ETH_STATUS_TX, TININet.getEthernetStatus() & traffic);
    s.receive(new DatagramPacket(new byte[3], 3));
    assertEquals(TININet.ETH_STATUS_RX, TININet.getEthernetStatus() & traffic);
    s.close();
    assertEquals(0, TININet.getEthernetStatus() & traffic);
  }

  @Test(timeout = 10000)
  public void connectionTable() throws Exception
  {
    ServerSocket server = new ServerSocket(0);
    Socket client = new Socket("127.0.0.1", server.getLocalPort());
    Socket accepted = server.accept();
    // Entries are 36 bytes long; the loop reads the local port at 16, the 16-byte remote address
    // at 18 and the remote port at 34.
    byte[] table = TININet.getConnectionTable();
    assertEquals(0, table.length % 36);
    int found = 0;
    for (int i = 0; i < table.length; i += 36)
    {
      int local = ArrayUtils.getShort(table, i + 16) & 0xFFFF;
      int remote = ArrayUtils.getShort(table, i + 34) & 0xFFFF;
      // The client end and the server end each have an entry, with the ports swapped between them,
      // so two matches are expected.
      if ((local == client.getLocalPort() && remote == server.getLocalPort())
          || (local == server.getLocalPort() && remote == client.getLocalPort()))
      {
        found++;
        assertEquals("127.0.0.1", TININet.ipToString(java.util.Arrays.copyOfRange(table, i + 18, i + 34)));
      }
    }
    assertEquals(2, found);
    accepted.close();
    client.close();
    server.close();
    // Closing both ends removes those two entries: 2 × 36 = 72 bytes.
    assertEquals(table.length - 72, TININet.getConnectionTable().length);
  }
}
