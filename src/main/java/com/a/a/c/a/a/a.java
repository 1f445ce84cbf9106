/*
 * Plain mutable holder with two long and two string fields, all public.
 */
package com.a.a.c.a.a;

/** A binary image loaded in the crashed process. */
public class a
{
  public long a;
  public long b;
  public String c;
  public String d;
}
