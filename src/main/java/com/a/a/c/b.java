/*
 * Wraps the UTF-8 bytes of a string, with the array left package-visible so the stream writer can
 * hand it straight to the encoder.
 */
package com.a.a.c;

import java.nio.charset.StandardCharsets;

/** An immutable byte string. */
public final class b
{
  final byte[] a;

  private b(byte[] bytes)
  {
    this.a = bytes;
  }

  public static b a(String text)
  {
    return new b(text.getBytes(StandardCharsets.UTF_8));
  }
}
