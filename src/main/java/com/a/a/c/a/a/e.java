/*
 * Immutable signal record: all three fields are final and set only by the constructor, so
 * instances can be shared freely.
 */
package com.a.a.c.a.a;

/** A signal: name, code and fault address. */
public class e
{
  public final String a;
  public final String b;
  public final long c;

  public e(String name, String code, long address)
  {
    this.a = name;
    this.b = code;
    this.c = address;
  }
}
