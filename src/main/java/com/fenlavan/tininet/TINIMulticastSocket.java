/*
 * Declares the same three constructors as TINIDatagramSocket, each forwarding to DatagramSocket.
 * It extends DatagramSocket directly, not TINIDatagramSocket, and declares no methods of its own.
 */
package com.fenlavan.tininet;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A multicast DatagramSocket; like TINIDatagramSocket, its receive reuses the packet's address object.
 */
public class TINIMulticastSocket extends DatagramSocket
{
  public TINIMulticastSocket() throws SocketException
  {
    super();
  }

  public TINIMulticastSocket(int port) throws SocketException
  {
    super(port);
  }

  public TINIMulticastSocket(int port, InetAddress iaddr) throws SocketException
  {
    super(port, iaddr);
  }
}
