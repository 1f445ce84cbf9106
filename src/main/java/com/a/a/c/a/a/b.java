/*
 * Immutable pair of strings, set once by the constructor and never changed.
 */
package com.a.a.c.a.a;

/** A key and its value. */
public class b
{
  public final String a;
  public final String b;

  public b(String key, String value)
  {
    this.a = key;
    this.b = value;
  }
}
