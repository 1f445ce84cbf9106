/*
 * Mutable thread record whose frame array holds the nested frame type, which shadows the package's
 * top-level class of the same name inside this class.
 */
package com.a.a.c.a.a;

/** A thread: name, importance and frames. */
public class f
{
  public String a;
  public int b;
  public a[] c;

  /** A frame: address, symbol, file, offset and importance. */
  public static class a
  {
    public long a;
    public String b;
    public String c;
    public long d;
    public int e;
  }
}
