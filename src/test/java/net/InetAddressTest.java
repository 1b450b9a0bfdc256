/*
 * Checks name resolution and the address predicates of InetAddress, where every resolved address,
 * IPv4 literals included, comes back as a 16-byte Inet6Address. The helper at() relies on that by
 * casting each result, and the tests then read flags and hash codes from the addresses it returns.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

/**
 * The library's InetAddress and Inet6Address, resolving through the firmware stand-in.
 */
public class InetAddressTest {

   /**
    * Throws ClassCastException if resolution ever returns something other than an Inet6Address,
    * which fails any test that calls it.
    */
   private static Inet6Address at(String literal) throws UnknownHostException {
      return (Inet6Address) InetAddress.getByName(literal);
   }

   @Test
   public void getByNameResolvesLiteralsAndNames() throws Exception {
      InetAddress literal = InetAddress.getByName("127.0.0.1");
      // An IPv4 literal is stored in the IPv4-compatible form: twelve zero bytes, then 127, 0, 0,
      // 1, with no ffff marker before them.
      assertArrayEquals(new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,127,0,0,1}, literal.getAddress());
      assertEquals("127.0.0.1/127.0.0.1", literal.toString());

      InetAddress local = InetAddress.getByName("localhost");
      assertEquals("127.0.0.1", local.getHostAddress());
      assertEquals("localhost/127.0.0.1", local.toString());
      assertEquals("fe80:0:0:0:0:0:0:1", InetAddress.getByName("fe80::1").getHostAddress());
      try {
         // an empty label: the resolver refuses it without asking any server
         InetAddress.getByName("no..such.host");
         fail();
      } catch (UnknownHostException expected) {
      }
   }

   @Test
   public void predicates() throws Exception {
      assertTrue(at("::").isAnyLocalAddress());
      assertFalse(at("::1").isAnyLocalAddress());
      assertTrue(at("::1").isLoopbackAddress());
      // Only ::1 counts as loopback; the embedded IPv4 loopback address does not.
      assertFalse(at("127.0.0.1").isLoopbackAddress());
      assertTrue(at("fe80::1").isLinkLocalAddress());
      // A neighbouring prefix one step above fe80 must not pass the link-local check.
      assertFalse(at("fe81::1").isLinkLocalAddress());
      assertTrue(at("fec0::1").isSiteLocalAddress());
      assertFalse(at("fe80::1").isSiteLocalAddress());
      assertTrue(at("127.0.0.1").isIPv4CompatibleAddress());
      assertFalse(at("fe80::1").isIPv4CompatibleAddress());

      assertTrue(at("ff0e::1").isMulticastAddress());
      assertFalse(at("fe0e::1").isMulticastAddress());
      // The scopes are listed in the same order as the predicates below, so for scope i exactly
      // predicate j == i must be true and all others false.
      String[] scopes = {"ff0e::1", "ff02::1", "ff01::1", "ff08::1", "ff05::1"};
      for (int i = 0; i < scopes.length; i++) {
         Inet6Address a = at(scopes[i]);
         boolean[] is = {a.isMCGlobal(), a.isMCLinkLocal(), a.isMCNodeLocal(), a.isMCOrgLocal(),
                         a.isMCSiteLocal()};
         for (int j = 0; j < is.length; j++)
            assertEquals(scopes[i] + " scope " + j, i == j, is[j]);
      }
      // a scope nibble on an address that is not multicast
      assertFalse(at("fe0e::1").isMCGlobal());
   }

   @Test
   public void hashCodeSumsSignedBytes() throws Exception {
      // The sum uses signed bytes, so ff02::1 gives ff as -1, plus 02 and the final 01, which is
      // 2.
      assertEquals(-1 + 2 + 1, at("ff02::1").hashCode());
      assertEquals(127 + 1, at("127.0.0.1").hashCode());
   }
}
