/*
 * Exercises UDP through the library's DatagramSocket and TINIDatagramSocket over 127.0.0.1. It
 * covers exchanges in both directions, address reuse on receive, two threads sending on one
 * socket, receive timeouts and a non-stream Socket that sends datagrams. Every test binds
 * ephemeral ports and closes its own sockets, and each has a JUnit timeout, so a lost datagram
 * fails the test instead of hanging it.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import com.fenlavan.tininet.TINIDatagramSocket;

import org.junit.Test;

/**
 * UDP through the library's DatagramSocket, on the firmware stand-in.
 */
public class DatagramTest {
   /**
    * Resolved once for all tests; a failure here fails class loading through
    * ExceptionInInitializerError.
    */
   private static final InetAddress loopback;

   static {
      try {
         loopback = InetAddress.getByName("127.0.0.1");
      } catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   private static void send(DatagramSocket from, DatagramSocket to, String text) throws Exception {
      byte[] data = text.getBytes("US-ASCII");
      from.send(new DatagramPacket(data, data.length, loopback, to.getLocalPort()));
   }

   private static String text(DatagramPacket p) throws Exception {
      return new String(p.getData(), 0, p.getLength(), "US-ASCII");
   }

   @Test(timeout = 10000)
   public void exchangeOverLoopback() throws Exception {
      DatagramSocket plain = new DatagramSocket();
      DatagramSocket tini = new TINIDatagramSocket(0);
      assertTrue(plain.getLocalPort() > 0);
      // An unbound local address reports as the any-local Inet6Address.
      assertTrue(((Inet6Address) plain.getLocalAddress()).isAnyLocalAddress());

      send(plain, tini, "to tini");
      DatagramPacket p = new DatagramPacket(new byte[100], 100);
      tini.receive(p);
      assertEquals("to tini", text(p));
      assertEquals("127.0.0.1", p.getAddress().getHostAddress());
      // The source port seen is the sender's own local port.
      assertEquals(plain.getLocalPort(), p.getPort());

      send(tini, plain, "to plain");
      DatagramPacket q = new DatagramPacket(new byte[100], 100);
      plain.receive(q);
      assertEquals("to plain", text(q));
      assertEquals(tini.getLocalPort(), q.getPort());
      plain.close();
      tini.close();
   }

   @Test(timeout = 10000)
   public void onlyFastReceiveReusesTheAddress() throws Exception {
      DatagramSocket plain = new DatagramSocket();
      DatagramSocket tini = new TINIDatagramSocket();
      DatagramPacket p = new DatagramPacket(new byte[10], 10);
      DatagramPacket q = new DatagramPacket(new byte[10], 10);
      // Two datagrams are queued on each socket before any receive, so the second receive reuses
      // the same packet.
      send(plain, tini, "one");
      send(plain, tini, "two");
      send(tini, plain, "one");
      send(tini, plain, "two");

      tini.receive(p);
      InetAddress first = p.getAddress();
      tini.receive(p);
      assertEquals("two", text(p));
      // TINIDatagramSocket refills the same InetAddress object, while the plain socket hands out a
      // new one, leaving the first still readable as 127.0.0.1.
      assertSame(first, p.getAddress());

      plain.receive(q);
      first = q.getAddress();
      plain.receive(q);
      assertEquals("two", text(q));
      assertNotSame(first, q.getAddress());
      assertEquals("127.0.0.1", first.getHostAddress());
      plain.close();
      tini.close();
   }

   @Test(timeout = 20000)
   public void concurrentSendsKeepTheirDestinations() throws Exception {
      // shared is sent on from two threads at once, one sending to other and one to mine.
      final DatagramSocket shared = new DatagramSocket();
      final DatagramSocket other = new DatagramSocket();
      DatagramSocket mine = new DatagramSocket();
      Thread sender = new Thread() {
         public void run() {
            try {
               while (!isInterrupted())
                  send(shared, other, "other");
            } catch (Exception e) {
            }
         }
      };
      sender.start();
      // a send that takes the other's destination leaves mine waiting, or brings it "other"
      mine.setSoTimeout(1000);
      DatagramPacket p = new DatagramPacket(new byte[10], 10);
      // 50000 round trips give a lost or misdirected send many chances to show; each must come
      // back as mine within one second.
      for (int i = 0; i < 50000; i++) {
         send(shared, mine, "mine");
         mine.receive(p);
         assertEquals("mine", text(p));
      }
      // interrupt ends the loop at its next check, and join waits for the thread before the
      // sockets close.
      sender.interrupt();
      sender.join();
      shared.close();
      other.close();
      mine.close();
   }

   @Test(timeout = 10000)
   public void receiveTimesOut() throws Exception {
      DatagramSocket s = new DatagramSocket(0);
      // A 150 ms timeout is stored and read back, and it makes a receive with nothing queued throw
      // SocketTimeoutException.
      s.setSoTimeout(150);
      assertEquals(150, s.getSoTimeout());
      try {
         s.receive(new DatagramPacket(new byte[10], 10));
         fail();
      } catch (SocketTimeoutException expected) {
      }
      s.close();
   }

   @Test(timeout = 10000)
   public void nonStreamSocketSendsDatagrams() throws Exception {
      DatagramSocket receiver = new DatagramSocket();
      // false asks for a non-stream socket; one write on its output stream arrives as one datagram
      // from its local port.
      Socket s = new Socket("127.0.0.1", receiver.getLocalPort(), false);
      s.getOutputStream().write("datagram".getBytes("US-ASCII"));
      DatagramPacket p = new DatagramPacket(new byte[100], 100);
      receiver.receive(p);
      assertEquals("datagram", text(p));
      assertEquals(s.getLocalPort(), p.getPort());
      s.close();
      receiver.close();
   }
}
