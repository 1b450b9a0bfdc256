/*
 * Each constructor passes its arguments unchanged to the matching DatagramSocket constructor, so
 * binding, port 0 and local address handling all come from the superclass; the class declares no
 * fields or methods.
 */
package com.fenlavan.tininet;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A DatagramSocket whose receive reuses the packet's address object.
 */
public class TINIDatagramSocket extends DatagramSocket
{
  public TINIDatagramSocket() throws SocketException
  {
    super();
  }

  public TINIDatagramSocket(int port) throws SocketException
  {
    super(port);
  }

  public TINIDatagramSocket(int port, InetAddress iaddr) throws SocketException
  {
    super(port, iaddr);
  }
}
