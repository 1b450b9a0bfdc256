/*
 * Static helpers that read and write big-endian 16- and 32-bit values in byte arrays and compare
 * byte ranges. The int forms split into two short calls, with the high half at the lower offset,
 * so both layouts agree.
 */
package com.fenlavan.system;

/**
 * Big-endian reads and writes of shorts and ints in byte arrays, and range comparison.
 */
public class ArrayUtils
{
  private ArrayUtils()
  {
  }

  public static short getShort(byte[] data, int offset)
  {
    // Masking stops sign extension: bytes 0xFF, 0x00 give 0xFF00, which the cast turns into -256.
    return (short)(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
  }

  public static void setShort(byte[] data, int offset, short value)
  {
    data[offset] = (byte)(value >> 8);
    data[offset + 1] = (byte)value;
  }

  public static int getInt(byte[] data, int offset)
  {
    // Each half is masked to 16 bits, because a negative low short would otherwise set every bit
    // of the high half.
    return ((getShort(data, offset) & 0xFFFF) << 16) | (getShort(data, offset + 2) & 0xFFFF);
  }

  public static void setInt(byte[] data, int offset, int value)
  {
    setShort(data, offset, (short)(value >> 16));
    setShort(data, offset + 2, (short)value);
  }

  /**
   * True when the length bytes of a from aOffset equal those of b from bOffset.
   */
  public static boolean arrayComp(byte[] a, int aOffset, byte[] b, int bOffset, int length)
  {
    for (int i = 0; i < length; i++)
    {
      if (a[aOffset + i] != b[bOffset + i])
      {
        return false;
      }
    }
    return true;
  }
}
