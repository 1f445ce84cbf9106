/*
 * Groups a signal, arrays of threads, images and key-value pairs, and device state with one long.
 */
package com.a.a.c.a.a;

/** A native crash event. */
public class d
{
  public long a;
  public e b;
  public f[] c;
  public a[] d;
  public b[] e;
  public c f;
}
