/*
 * Checks the bytes y.a writes for a filled event and a nearly empty one by reading them back as
 * compact text and comparing strings. write runs y.a into an in-memory stream and passes the bytes
 * to read, which walks protobuf tags and recurses into the paths in BLOCKS. The anonymous t gives
 * y.a the optional log, and its b() sets closed, which both tests require.
 */
package com.a.a.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a.a.c.a.a.a;
import com.a.a.c.a.a.b;
import com.a.a.c.a.a.c;
import com.a.a.c.a.a.d;
import com.a.a.c.a.a.e;
import com.a.a.c.a.a.f;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class YTest
{
  /**
   * Dotted field paths whose length-delimited values are parsed as nested messages; any other
   * length-delimited value is printed as UTF-8 text.
   */
  private static final Set<String> BLOCKS = Set.of("10", "10.3", "10.3.1", "10.3.1.1", "10.3.1.1.3", "10.3.1.3",
      "10.3.1.4", "10.3.2", "10.5", "10.6");
  /**
   * Set by the anonymous t's b(). JUnit makes a new instance per test, so it starts false in each
   * test.
   */
  private boolean closed;

  // Reads fields back as "n:value" and blocks as "n{...}"; a length prefix that is off throws or leaves bytes over.
  private static String read(String path, ByteString bytes) throws IOException
  {
    CodedInputStream in = bytes.newCodedInput();
    StringBuilder s = new StringBuilder();
    while(!in.isAtEnd())
    {
      int tag = in.readTag();
      // The field number is the tag shifted right by three, and p is its dotted path; for example,
      // field 3 inside 10 gives "10.3".
      String p = path + (tag >>> 3);
      s.append(s.length() > 0 ? " " : "").append(tag >>> 3);
      if((tag & 7) == 0)
      {
        long v = in.readRawVarint64();
        // Only path 10.5.2 is zigzag-decoded, which is how the -3 set on the device reads back as
        // 2:-3.
        s.append(':').append(p.equals("10.5.2") ? CodedInputStream.decodeZigZag64(v) : v);
      }
      else if((tag & 7) == 5)
        s.append(':').append(in.readFloat());
      else
      {
        // Any wire type other than 0 and 5 is read as length-delimited bytes.
        ByteString v = in.readBytes();
        // Nested reads get the path plus a dot, so deeper fields join as 10.3.1 and so on.
        s.append(BLOCKS.contains(p) ? "{" + read(p + ".", v) + "}" : ":" + v.toStringUtf8());
      }
    }
    return s.toString();
  }

  private String write(d event, String log, Map<String, String> metadata) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    com.a.a.c.e out = com.a.a.c.e.a(bytes);
    y.a(event, new t()
    {
      public com.a.a.c.b a()
      {
        return log == null ? null : com.a.a.c.b.a(log);
      }

      public void b()
      {
        closed = true;
      }
    }, metadata, out);
    out.a();
    return read("", ByteString.copyFrom(bytes.toByteArray()));
  }

  private static f thread(String name, int importance, f.a... frames)
  {
    f t = new f();
    t.a = name;
    t.b = importance;
    // No frames gives a null array, so these tests exercise null rather than an empty array.
    t.c = frames.length == 0 ? null : frames;
    return t;
  }

  private static f.a frame(long pc, String symbol, String file, long offset, int importance)
  {
    f.a fr = new f.a();
    fr.a = pc;
    fr.b = symbol;
    fr.c = file;
    fr.d = offset;
    fr.e = importance;
    return fr;
  }

  @Test
  public void writesWholeEvent() throws IOException
  {
    d event = new d();
    event.a = 1700000000L;
    event.b = new e("SIGSEGV", "SEGV_MAPERR", 0xdeadL);
    event.c = new f[] {thread("main", 4, frame(4096, "crash", "libapp.so", 16, 2), frame(8192, "main", "libapp.so", 32, 0)),
        thread("worker", 0, frame(12288, "wait", "libc.so", 8, 1))};
    a image = new a();
    image.a = 28672;
    image.b = 65536;
    image.c = "/data/libapp.so";
    image.d = "ab12";
    event.d = new a[] {image};
    event.e = new b[] {new b("b", "3"), new b("c", "x")};
    c device = new c();
    device.a = 2;
    device.b = 4000;
    device.c = 9000;
    device.d = 1500;
    device.e = 1000;
    device.f = 85;
    device.g = -3;
    device.h = true;
    event.f = device;
    // Key b appears once, with value 3, so the event's entry must win over the map's b=2; the log
    // appears as field 6.
    assertEquals("10{1:1700000000 2:ndk-crash 3{1{1{1:main 2:4 3{1:4096 2:crash 3:libapp.so 4:16 5:2}"
        + " 3{1:8192 2:main 3:libapp.so 4:32 5:0}} 1{1:worker 2:0 3{1:12288 2:wait 3:libc.so 4:8 5:1}}"
        + " 3{1:SIGSEGV 2:SEGV_MAPERR 3:57005} 4{1:28672 2:65536 3:/data/libapp.so 4:ab12}} 2{1:a 2:1} 2{1:b 2:3} 2{1:c 2:x}}"
        + " 5{1:0.85 2:-3 3:1 4:2 5:2500 6:8000} 6{1:boot ok}}",
        write(event, "boot ok", Map.of("a", "1", "b", "2")));
    assertTrue(closed);
  }

  @Test
  public void writesEmptySignalNoLogNullValueAndNamelessThreads() throws IOException
  {
    d event = new d();
    event.a = 5;
    event.c = new f[] {thread(null, 1), thread("", 0)};
    event.e = new b[] {new b("k", null)};
    event.f = new c();
    // Null and empty thread names both omit field 1. The unset signal still writes empty strings
    // and 0, and with no log, field 6 is absent.
    assertEquals("10{1:5 2:ndk-crash 3{1{1{2:1} 1{2:0} 3{1: 2: 3:0}} 2{1:k 2:}} 5{1:0.0 2:0 3:0 4:0 5:0 6:0}}",
        write(event, null, Map.of()));
    assertTrue(closed);
  }
}
