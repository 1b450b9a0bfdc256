/*
 * Checks TININet's conversions between address text and 16-byte arrays, in both directions and
 * with input it refuses. It then checks the station settings: names, Ethernet address, DNS, DHCP
 * and proxy servers, numeric options and the combined setOptions. Each setter is checked through
 * its getter, and the Ethernet address is put back at the end of its test.
 */
package com.fenlavan.tininet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;

import org.junit.Test;

/**
 * TININet's address text and its station settings, on the firmware stand-in.
 */
public class TININetTest
{
  /**
   * Narrows each int to a byte, so 0xfe and 255 fit, and returns as many bytes as values given.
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

  @Test
  public void addressTextRoundTrips() throws Exception
  {
    // IPv4 text becomes 16 bytes, with the octets last and zeros before them, and formats back as
    // dotted text; a 4-byte array formats the same way.
    byte[] v4 = TININet.stringToIP("192.168.1.2");
    assertArrayEquals(ip(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 192, 168, 1, 2), v4);
    assertEquals("192.168.1.2", TININet.ipToString(v4));
    assertEquals("10.0.0.1", TININet.ipToString(ip(10, 0, 0, 1)));
    assertArrayEquals(v4, TININet.stringToIPv4("192.168.1.2"));

    // '::' stands for the missing zero groups wherever it sits. Formatting writes all eight groups
    // in hex, without leading zeros or '::', so fe80::1 comes back as fe80:0:0:0:0:0:0:1.
    byte[] middle = TININet.stringToIPv6("fe80::1");
    assertArrayEquals(ip(0xfe, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1), middle);
    assertEquals("fe80:0:0:0:0:0:0:1", TININet.ipToString(middle));
    assertEquals("0:0:0:0:0:0:5:6", TININet.ipv6ToString(TININet.stringToIPv6("::5:6")));
    assertEquals("1:2:0:0:0:0:0:0", TININet.ipToString(TININet.stringToIP("1:2::")));
    assertEquals("1:2:3:4:5:6:7:8", TININet.ipToString(TININet.stringToIPv6("1:2:3:4:5:6:7:8")));
    // Brackets are stripped, and a dotted IPv4 tail fills the last four bytes, here after ffff in
    // bytes 10 and 11.
    assertArrayEquals(middle, TININet.stringToIPv6("[fe80::1]"));
    assertArrayEquals(ip(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xff, 10, 0, 0, 1),
                      TININet.stringToIPv6("::ffff:10.0.0.1"));
  }

  @Test
  public void refusedAddressText()
  {
    // Nine groups, an unclosed bracket, a group of five hex digits and empty text must each throw
    // UnknownHostException.
    String[] bad = {"1:2:3:4:5:6:7:8:9", "[fe80::1", "12345::", ""};
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        TININet.stringToIPv6(bad[i]);
        fail(bad[i]);
      }
      catch (UnknownHostException expected)
      {
      }
    }
    try
    {
      // Two parts are too few for stringToIPv4, which throws, while stringToIP returns null for
      // text it cannot read.
      TININet.stringToIPv4("1.2");
      fail();
    }
    catch (UnknownHostException expected)
    {
    }
    assertNull(TININet.stringToIP("not an address"));
  }

  @Test
  public void stationNamesAndEthernetAddress()
  {
    // before anything is set, the host name is "tini" and the Ethernet address's last three bytes
    String mac = TININet.getEthernetAddress();
    byte[] saved = new byte[6];
    TININet.getEthernetAddress(saved);
    assertEquals(mac.length() == 0 ? "tini" : "tini" + mac.substring(9).replace(":", ""),
                 TININet.getHostname());

    assertTrue(TININet.setHostname("board"));
    assertEquals("board", TININet.getHostname());
    // This 46-character name is refused.
    assertFalse(TININet.setHostname("a-name-of-forty-six-characters-is-one-too-long"));
    assertTrue(TININet.setDomainname("example.test"));
    assertEquals("example.test", TININet.getDomainname());
    assertTrue(TININet.setMailhost("mail.example.test"));
    assertEquals("mail.example.test", TININet.getMailhost());

    // The text form is two lower-case hex digits per byte, joined by colons.
    assertTrue(TININet.setEthernetAddress(ip(0x02, 0, 0x5e, 0x10, 0x0a, 0xff)));
    assertEquals("02:00:5e:10:0a:ff", TININet.getEthernetAddress());
    byte[] eth = new byte[6];
    TININet.getEthernetAddress(eth);
    assertArrayEquals(ip(0x02, 0, 0x5e, 0x10, 0x0a, 0xff), eth);
    // the firmware refuses a value too long for the option
    assertFalse(TININet.setEthernetAddress(new byte[7]));
    assertTrue(TININet.setEthernetAddress(saved));
  }

  @Test
  public void stationAddresses()
  {
    // DNS servers accept text or 4 bytes; unreadable text returns false and the previous value
    // stays.
    assertTrue(TININet.setPrimaryDNS("127.0.0.53"));
    assertEquals("127.0.0.53", TININet.getPrimaryDNS());
    assertTrue(TININet.setSecondaryDNS(ip(127, 0, 0, 54)));
    assertEquals("127.0.0.54", TININet.getSecondaryDNS());
    assertTrue(TININet.setPrimaryDNS(ip(127, 0, 0, 55)));
    assertEquals("127.0.0.55", TININet.getPrimaryDNS());
    assertFalse(TININet.setPrimaryDNS("127.0.0.5x"));
    assertEquals("127.0.0.55", TININet.getPrimaryDNS());
    assertTrue(TININet.setSecondaryDNS("::1"));
    assertEquals("0.0.0.1", TININet.getSecondaryDNS());
    assertTrue(TININet.setSecondaryDNS("fe80::2"));
    assertEquals("fe80:0:0:0:0:0:0:2", TININet.getSecondaryDNS());

    assertTrue(TININet.setDHCPServerIP("127.0.0.67"));
    assertEquals("127.0.0.67", TININet.getDHCPServerIP());
    byte[] dhcp = new byte[16];
    // The byte form fills 16 bytes, laid out as stringToIP gives.
    TININet.getDHCPServerIP(dhcp);
    assertArrayEquals(TININet.stringToIP("127.0.0.67"), dhcp);

    assertTrue(TININet.setProxyServer("localhost"));
    assertEquals("127.0.0.1", TININet.getProxyServer());
    assertTrue(TININet.setProxyServer(""));
    assertEquals("", TININet.getProxyServer());
  }

  @Test
  public void stationNumbers()
  {
    assertTrue(TININet.setProxyPort(3128));
    assertEquals(3128, TININet.getProxyPort());
    // A timeout above 65535 reads back unchanged.
    assertTrue(TININet.setDNSTimeout(70000));
    assertEquals(70000, TININet.getDNSTimeout());

    // The factor is a byte: 200 reads back as (byte)200, which is -56, while 0 and 256 are refused
    // and leave 200 in place.
    assertTrue(TININet.setTCPTimeoutFactor(200));
    assertEquals((byte)200, TININet.getTCPTimeoutFactor());
    assertFalse(TININet.setTCPTimeoutFactor(0));
    assertFalse(TININet.setTCPTimeoutFactor(256));
    assertEquals((byte)200, TININet.getTCPTimeoutFactor());

    // The preferred family round-trips for PREFER_IPV6 and then back to PREFER_UNSPEC.
    assertTrue(TININet.setPreferredAddressFamily(TININet.PREFER_IPV6));
    assertEquals(TININet.PREFER_IPV6, TININet.getPreferredAddressFamily());
    assertTrue(TININet.setPreferredAddressFamily(TININet.PREFER_UNSPEC));
    assertEquals(TININet.PREFER_UNSPEC, TININet.getPreferredAddressFamily());
  }

  @Test
  public void setOptionsSetsEachSetting()
  {
    // The argument order is DHCP server, IP address, gateway, mask, primary and secondary DNS,
    // domain name and mail host; the mail host goes in as 4 bytes and reads back as dotted text.
    assertTrue(TININet.setOptions(ip(127, 0, 0, 67), ip(127, 0, 0, 5), ip(127, 0, 0, 1), ip(255, 0, 0, 0),
                                  ip(127, 0, 0, 53), ip(127, 0, 0, 54), "example.test".getBytes(),
                                  ip(127, 0, 0, 25)));
    assertEquals("127.0.0.67", TININet.getDHCPServerIP());
    assertEquals("127.0.0.5", TININet.getIPAddress());
    assertEquals("127.0.0.1", TININet.getGatewayIP());
    assertEquals("255.0.0.0", TININet.getSubnetMask());
    assertEquals("127.0.0.53", TININet.getPrimaryDNS());
    assertEquals("127.0.0.54", TININet.getSecondaryDNS());
    assertEquals("example.test", TININet.getDomainname());
    assertEquals("127.0.0.25", TININet.getMailhost());
  }
}
