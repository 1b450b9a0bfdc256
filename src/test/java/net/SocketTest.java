/*
 * Drives real TCP connections over the loopback address: a ServerSocket on an ephemeral port
 * accepts clients, and each test checks data exchange, stream counting, options and failure cases
 * on both ends. The last test swaps in a recording SocketImpl through the socket factory to see
 * which calls Socket forwards to its impl, then resets the factory.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * TCP through the library's Socket, ServerSocket and PlainSocketImpl, on the firmware stand-in.
 */
public class SocketTest {

   /**
    * A new reader is made per call and may buffer bytes past the newline, which are then lost; the
    * tests only ever have one line in flight, so nothing is dropped.
    */
   private static String line(Socket s) throws IOException {
      return new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
   }

   private static void send(Socket s, String text) throws IOException {
      s.getOutputStream().write(text.getBytes("US-ASCII"));
   }

   @Test(timeout = 10000)
   public void linesBothWays() throws Exception {
      ServerSocket server = new ServerSocket(0);
      assertTrue(server.getLocalPort() > 0);
      // Both clients connect before any accept, so the server must queue the second pending
      // connection while the first is handled.
      Socket[] clients = {new Socket("localhost", server.getLocalPort()),
                          new Socket(InetAddress.getByName("127.0.0.1"), server.getLocalPort())};
      for (int i = 0; i < clients.length; i++) {
         Socket client = clients[i];
         Socket accepted = server.accept();
         send(client, "ping\n");
         assertEquals("ping", line(accepted));
         send(accepted, "pong\n");
         assertEquals("pong", line(client));

         assertEquals("127.0.0.1", accepted.getInetAddress().getHostAddress());
         assertEquals(client.getLocalPort(), accepted.getPort());
         assertEquals(server.getLocalPort(), accepted.getLocalPort());
         assertEquals(server.getLocalPort(), client.getPort());
         accepted.close();
         client.close();
      }
      // toString shows the host name as given, then the address, because this client was opened
      // with "localhost".
      assertEquals("Socket[addr=localhost/127.0.0.1,port=" + server.getLocalPort() + ",localport="
                   + clients[0].getLocalPort() + "]", clients[0].toString());
      server.close();
   }

   @Test(timeout = 10000)
   public void availableSkipAndEndOfStream() throws Exception {
      ServerSocket server = new ServerSocket(0);
      Socket client = new Socket("localhost", server.getLocalPort());
      Socket accepted = server.accept();
      OutputStream out = accepted.getOutputStream();
      out.write("0123456789".getBytes("US-ASCII"));
      InputStream in = client.getInputStream();
      // A zero-length read returns 0 at once instead of blocking or signalling end of stream.
      assertEquals(0, in.read(new byte[1], 0, 0));
      assertEquals('0', in.read());
      // Ten bytes were sent and one read, leaving 9 counted as available.
      assertEquals(9, in.available());
      assertEquals(9, in.skip(9));

      out.write(new byte[3000]);
      out.write(7);
      accepted.close();
      // Skip must consume exactly the 3000 zeros so the next read sees the 7; the peer is already
      // closed, so everything after that is end of stream.
      assertEquals(3000, in.skip(3000));
      assertEquals(7, in.read());
      assertEquals(-1, in.read(new byte[10], 0, 10));
      assertEquals(-1, in.read());
      // skip stops at the end of the stream
      assertEquals(0, in.skip(5));
      client.close();
      server.close();
   }

   @Test(timeout = 10000)
   public void optionsAndErrors() throws Exception {
      ServerSocket server = new ServerSocket(0);
      Socket client = new Socket("localhost", server.getLocalPort());
      Socket accepted = server.accept();

      client.setTcpNoDelay(true);
      assertTrue(client.getTcpNoDelay());
      client.setTcpNoDelay(false);
      assertFalse(client.getTcpNoDelay());
      assertEquals(-1, client.getSoLinger());
      assertEquals("127.0.0.1", client.getLocalAddress().getHostAddress());

      client.setSoTimeout(200);
      assertEquals(200, client.getSoTimeout());
      try {
         // No data was sent, so this read waits out the 200 ms and ends with
         // SocketTimeoutException.
         client.getInputStream().read();
         fail();
      } catch (SocketTimeoutException expected) {
      }
      accepted.close();
      client.close();

      int port = server.getLocalPort();
      server.close();
      try {
         // Nothing listens on the closed server's port any more, so the connect fails with an
         // IOException.
         new Socket("localhost", port);
         fail();
      } catch (IOException expected) {
      }
      try {
         // Ports range from 0 to 65535, so 65536 is rejected as an argument.
         new Socket("localhost", 65536);
         fail();
      } catch (IllegalArgumentException expected) {
      }
      try {
         new Socket("localhost", 80, null, -1);
         fail();
      } catch (IllegalArgumentException expected) {
      }
   }

   /** An impl that only records what the socket asks of it. */
   static class RecordingImpl extends SocketImpl {
      /**
       * Holds whatever value Socket passed for SO_TIMEOUT, so getOption can hand it back
       * unchanged.
       */
      Object timeout;

      protected void create(boolean stream) {}
      protected void connect(String host, int port) {}
      /**
       * Stores the target in the inherited address and port fields, which is where Socket's
       * getPort reads from.
       */
      protected void connect(InetAddress host, int port) {
         this.address = host;
         this.port = port;
      }
      protected void connect(SocketAddress address, int timeout) {}
      /**
       * Sets a fixed local port of 4321 so the test can tell that Socket bound through this impl.
       */
      protected void bind(InetAddress host, int port) {
         this.localport = 4321;
      }
      protected void listen(int backlog) {}
      protected void accept(SocketImpl s) {}
      protected InputStream getInputStream() { return null; }
      protected OutputStream getOutputStream() { return null; }
      protected int available() { return 0; }
      protected void close() {}
      protected void sendUrgentData(int data) {}
      public void setOption(int optID, Object value) {
         if (optID == SO_TIMEOUT)
            timeout = value;
      }
      public Object getOption(int optID) {
         return optID == SO_TIMEOUT ? timeout : null;
      }
   }

   @Test(timeout = 10000)
   public void factoryImplServesLaterSockets() throws Exception {
      // From here on every new Socket gets a RecordingImpl, so port 7 is never actually contacted.
      Socket.setSocketImplFactory(new SocketImplFactory() {
         public SocketImpl createSocketImpl() {
            return new RecordingImpl();
         }
      });
      try {
         Socket s = new Socket("127.0.0.1", 7);
         assertEquals(7, s.getPort());
         assertEquals(4321, s.getLocalPort());
         s.setSoTimeout(1234);
         assertEquals(1234, s.getSoTimeout());
      } finally {
         // Clearing the factory in finally restores the default impl for later tests even if an
         // assertion failed.
         Socket.setSocketImplFactory(null);
      }
   }
}
