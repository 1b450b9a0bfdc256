package example;

import com.fenlavan.tininet.TINIDatagramSocket;
import com.fenlavan.tininet.TININet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Prints the board's network configuration, then sends its argument to itself as one datagram
 * over loopback and prints what arrived.
 */
public class BoardInfo {
   public static void main(String[] args) throws Exception {
      // Empty text is treated like a missing argument, and the program only prints usage.
      if (args.length == 0 || args[0].length() == 0) {
         System.out.println("usage: BoardInfo <text to send to ourselves as a datagram>");
         return;
      }
      // Indexed directly by the commit state, so a state outside 0 to 3 would throw
      // ArrayIndexOutOfBoundsException.
      String[] states = {"", "uncommitted", "committed", "restore disabled"};
      System.out.println("host name:        " + TININet.getHostname());
      System.out.println("Ethernet address: " + TININet.getEthernetAddress());
      System.out.println("IP address:       " + TININet.getIPAddress());
      System.out.println("subnet mask:      " + TININet.getSubnetMask());
      System.out.println("gateway:          " + TININet.getGatewayIP());
      System.out.println("primary DNS:      " + TININet.getPrimaryDNS());
      System.out.println("commit state:     " + states[TININet.getNetworkCommitState()]);

      DatagramSocket socket = new TINIDatagramSocket();
      // Five seconds bounds the wait if the datagram never arrives; receive then throws instead of
      // blocking.
      socket.setSoTimeout(5000);
      byte[] text = args[0].getBytes("UTF-8");
      socket.send(new DatagramPacket(text, text.length, InetAddress.getByName("127.0.0.1"),
                                     socket.getLocalPort()));
      DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
      socket.receive(received);
      // Only getLength bytes of the 1500-byte buffer are decoded, and the sender shown is this
      // socket, since it sent to its own port.
      System.out.println("received \"" + new String(received.getData(), 0, received.getLength(), "UTF-8")
                         + "\" from " + received.getAddress().getHostAddress() + " port " + received.getPort());
      socket.close();
   }
}
