/*
 * Interface only; the log it yields is the package's immutable UTF-8 byte string.
 */
package com.a.a.c;

/** Source of the log written with a crash event: a() gives the log or null, b() is called after. */
public interface t
{
  b a();

  void b();
}
