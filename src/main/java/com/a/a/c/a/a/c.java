/*
 * Mutable record of int, long and boolean readings in public fields, with nothing here filling or
 * checking them.
 */
package com.a.a.c.a.a;

/** Device state: orientation, total and available ram and disk, battery level and velocity, charging. */
public class c
{
  public int a;
  public long b;
  public long c;
  public long d;
  public long e;
  public int f;
  public int g;
  public boolean h;
}
