/*
 * Turns a native crash event into a tree of nested blocks and writes it to a com.a.a.c.e stream
 * through the public a(event, logSource, applicationMetadata, out). The private a overloads map
 * the event's signal, threads with their frames, binary images, merged attributes, device fields
 * and log into block objects, then put them under one root block. Each block works out its size
 * from its own fields plus its children before it writes its field number, that size and its
 * content, so a parent's length covers all of its descendants. List blocks and the empty log block
 * write no header of their own.
 */
package com.a.a.c;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

class y
{

  /**
   * Used when the event has no signal, so the signal block is always present. This field and the
   * block class a_2 are not named a, which would hide the logger's package a (a.a.a.a.c).
   */
  private static final com.a.a.c.a.a.e a_4 = new com.a.a.c.a.a.e("", "", 0L);
  /**
   * Shared zero-length arrays are used when an input array is null, so the list blocks never hold
   * null; b also replaces a null children array in j.
   */
  private static final j b[] = new j[0];
  private static final m c[] = new m[0];
  private static final g d[] = new g[0];
  private static final b e[] = new b[0];
  private static final c f[] = new c[0];

  // Event attributes override the application metadata; the result is sorted by key.
  private static com.a.a.c.a.a.b[] a(com.a.a.c.a.a.b attrs[], Map<String, String> applicationMetadata)
  {
    // Copying the metadata first lets an event attribute with the same key replace it, and the
    // TreeMap sorts the keys. For metadata {b=1, a=2} and attrs [(a,9)] the result is [(a,9),
    // (b,1)]. A null metadata map or a null key makes the TreeMap throw NullPointerException; null
    // values are kept.
    TreeMap treemap = new TreeMap(applicationMetadata);
    if(attrs != null)
    {
      com.a.a.c.a.a.b attrs1[] = attrs;
      int j = attrs1.length;
      for(int k = 0; k < j; k++)
      {
        com.a.a.c.a.a.b ndkkeyvalue = attrs1[k];
        treemap.put(ndkkeyvalue.a, ndkkeyvalue.b);
      }

    }
    Map.Entry entries[] = (Map.Entry[])treemap.entrySet().toArray(new Map.Entry[treemap.size()]);
    com.a.a.c.a.a.b outAttrs[] = new com.a.a.c.a.a.b[entries.length];
    for(int l = 0; l < outAttrs.length; l++)
      outAttrs[l] = new com.a.a.c.a.a.b((String)entries[l].getKey(), (String)entries[l].getValue());

    return outAttrs;
  }

  /**
   * Builds the root block with three children: the crash block (signal, threads, binary images,
   * then merged attributes), the device block and a log block. The root carries the event's a as
   * its first field and the type "ndk-crash".
   */
  private static e a(com.a.a.c.a.a.d event, t logSource, Map<String, String> applicationMetadata)
      throws IOException
  {
    com.a.a.c.a.a.e ndksignal = a_4;
    if(event.b != null)
      ndksignal = event.b;
    l signalBlock = new l(ndksignal);
    k threadsBlockList = a(event.c);
    k binaryImagesBlockList = a(event.d);
    f exception = new f(signalBlock, threadsBlockList, binaryImagesBlockList);
    k keyValuesBlockList = a(a(event.e, applicationMetadata));
    a_2 crash = new a_2(exception, keyValuesBlockList);
    d device = a(event.f);
    // logSource.b() runs after a() whether or not a log came back. A null log becomes an i block,
    // which writes nothing, so the event then has no field 6.
    com.a.a.c.b log = logSource.a();
    if(log == null)
      a.a.a.a.c.h().a("CrashlyticsCore", "No log data to include with this event.");
    logSource.b();
    return new e(event.a, "ndk-crash", crash, device, log == null ? new i() : new h(log));
  }

  private static d a(com.a.a.c.a.a.c ndkdevice)
  {
    // Battery level is scaled by 1/100 (f = 85 gives 0.85). The two usage values are differences:
    // for b = 4000 and d = 1500 the fifth argument is 2500.
    return new d(ndkdevice.f / 100F, ndkdevice.g, ndkdevice.h, ndkdevice.a, ndkdevice.b - ndkdevice.d, ndkdevice.c - ndkdevice.e);
  }

  private static k a(com.a.a.c.a.a.f threads[])
  {
    // A null thread array maps to an empty list. Each thread becomes an m block whose only child
    // is the list of its frames.
    m blocks[] = threads == null ? c : new m[threads.length];
    for(int i = 0; i < blocks.length; i++)
    {
      com.a.a.c.a.a.f t = threads[i];
      blocks[i] = new m(t, a(t.c));
    }

    return new k(blocks);
  }

  private static k a(com.a.a.c.a.a.f.a ndkframe[])
  {
    g blocks[] = ndkframe == null ? d : new g[ndkframe.length];
    for(int i = 0; i < blocks.length; i++)
      blocks[i] = new g(ndkframe[i]);

    return new k(blocks);
  }

  private static k a(com.a.a.c.a.a.a binaryImages[])
  {
    b blocks[] = binaryImages == null ? e : new b[binaryImages.length];
    for(int i = 0; i < blocks.length; i++)
      blocks[i] = new b(binaryImages[i]);

    return new k(blocks);
  }

  private static k a(com.a.a.c.a.a.b attributes[])
  {
    c blocks[] = attributes == null ? f : new c[attributes.length];
    for(int i = 0; i < blocks.length; i++)
      blocks[i] = new c(attributes[i]);

    return new k(blocks);
  }

  public static void a(com.a.a.c.a.a.d event, t logSource, Map<String, String> applicationMetadata, com.a.a.c.e out)
      throws IOException
  {
    // The whole tree is built before anything is written, because each block writes its length
    // ahead of its content.
    a(event, logSource, applicationMetadata).b(out);
  }

  /**
   * Base block holding a field number and child blocks. The default a(out) writes no own fields
   * and a() counts none, which suits blocks made only of children, such as a_2 and f. A subclass
   * that writes its own fields must make a() return exactly the bytes a(out) writes, because c()
   * is written as the length before the content.
   */
  private abstract static class j
  {

      public void a(com.a.a.c.e out) throws IOException
      {
      }

      public int a()
      {
        return 0;
      }

      // Full encoded size: tag, length prefix and nested content.
      public int b()
      {
        int size = c();
        return size + com.a.a.c.e.l(size) + com.a.a.c.e.j(a);
      }

      public int c()
      {
        int nestedSize = a();
        for(int i = 0; i < b.length; i++)
          nestedSize += b[i].b();

        return nestedSize;
      }

      // Writes a length-delimited field: own fields first, then the nested messages.
      public void b(com.a.a.c.e out)
              throws IOException
      {
        // The order here must match c(): the written length is the own-field size plus every
        // child's full size, and the own fields and the children then follow in that same order.
        out.g(a, 2);
        out.k(c());
        a(out);
        for(int i = 0; i < b.length; i++)
          b[i].b(out);

      }

      private final j b[];
      private final int a;

      public j(int fieldNumber, j... children)
      {
        this.a = fieldNumber;
        // The field b hides the outer array of the same name, so y.b is needed to reach it.
        this.b = children == null ? y.b : children;
      }
  }

  /**
   * Device block, field 5 of the event. Each field's write call and size call form a pair, such as
   * c/f for field 2 and a/d for field 4, so changing one side means changing the other.
   */
  private static final class d extends j
  {

      @Override
      public void a(com.a.a.c.e out) throws IOException
      {
        out.a(1, a);
        out.c(2, b);
        out.a(3, c);
        out.a(4, d);
        out.a(5, e);
        out.a(6, f);
      }

      @Override
      public int a()
      {
        int size = 0;
        size += com.a.a.c.e.b(1, a);
        size += com.a.a.c.e.f(2, b);
        size += com.a.a.c.e.b(3, c);
        size += com.a.a.c.e.d(4, d);
        size += com.a.a.c.e.b(5, e);
        size += com.a.a.c.e.b(6, f);
        return size;
    }
    private final int d;
    private final long e;
    private final long f;
    private final float a;
    private final int b;
    private final boolean c;

    public d(float batteryLevel, int batteryVelocity, boolean charging, int orientation, long ramUsed, long diskUsed)
    {
      super(5);
      this.a = batteryLevel;
      this.b = batteryVelocity;
      this.c = charging;
      this.d = orientation;
      this.e = ramUsed;
      this.f = diskUsed;
    }
  }

  /**
   * Log block, field 6 of the event, holding the log as its single field.
   */
  private static final class h extends j
  {

    @Override
    public void a(com.a.a.c.e out) throws IOException
    {
      out.a(1, a);
    }

    @Override
    public int a()
    {
      return com.a.a.c.e.b(1, a);
    }
    com.a.a.c.b a;

    public h(com.a.a.c.b log)
    {
      super(6);
      this.a = log;
    }
  }

  /**
   * Root event block, field 10, with the timestamp as field 1 and the event type as field 2; its
   * children are written after those two fields.
   */
  private static final class e extends j
  {

      @Override
      public void a(com.a.a.c.e out) throws IOException
      {
        out.a(1, a);
        out.a(2, com.a.a.c.b.a(b));
      }

      @Override
      public int a()
      {
        int size = 0;
        size += com.a.a.c.e.b(1, a);
        size += com.a.a.c.e.b(2, com.a.a.c.b.a(b));
        return size;
    }
    private final String b;
    private final long a;

    public e(long timestamp, String eventType, j... children)
    {
      super(10, children);
      this.a = timestamp;
      this.b = eventType;
    }
  }

  /**
   * Crash block, field 3 of the event: the exception block comes first, then the attribute list.
   */
  private static final class a_2 extends j
  {

      public a_2(f exception, k customAttrs)
      {
        super(3, new j[] {
                exception, customAttrs
        });
      }
  }

  private static final class f extends j
  {

      public f(l signal, k threads, k binaryImages)
      {
        // Children are stored as threads, signal, binary images, so that is the write order
        // whatever the argument order. Each thread is field 1, the signal is field 3 and each
        // image is field 4.
        super(1, new j[] {
                threads, signal, binaryImages
        });
      }
  }

  private static final class m extends j
  {

      @Override
      public void a(com.a.a.c.e out) throws IOException
      {
        // Field 1 is left out when the thread's a is null or empty. a() checks the same d(), so
        // the size stays in step with what is written.
        if(d())
          out.a(1, com.a.a.c.b.a(a));
        out.a(2, b);
      }

      @Override
      public int a()
      {
        int size = 0;
        if(d())
          size += com.a.a.c.e.b(1, com.a.a.c.b.a(a));
        size += com.a.a.c.e.d(2, b);
        return size;
      }

      private boolean d()
      {
        return a != null && a.length() > 0;
      }
    private final String a;
    private final int b;

    public m(com.a.a.c.a.a.f t, k frames)
    {
      super(1, new j[] {
              frames
      });
      a = t.a;
      b = t.b;
    }
  }

  /**
   * Signal block, field 3 inside the exception block, with two strings and a long copied from the
   * signal.
   */
  private static final class l extends j
  {

      @Override
      public void a(com.a.a.c.e out) throws IOException
      {
        out.a(1, com.a.a.c.b.a(a));
        out.a(2, com.a.a.c.b.a(b));
        out.a(3, c);
      }

      @Override
      public int a()
      {
        int size = 0;
        size += com.a.a.c.e.b(1, com.a.a.c.b.a(a));
        size += com.a.a.c.e.b(2, com.a.a.c.b.a(b));
        size += com.a.a.c.e.b(3, c);
        return size;
      }
    private final String a;
    private final String b;
    private final long c;

    public l(com.a.a.c.a.a.e signal)
    {
      super(3);
      a = signal.a;
      b = signal.b;
      c = signal.c;
    }
  }

  /**
   * Binary image block, field 4 inside the exception block, holding two longs and two strings
   * copied from the image.
   */
  private static final class b extends j
  {

      @Override
      public void a(com.a.a.c.e out) throws IOException
      {
        out.a(1, a);
        out.a(2, b);
        out.a(3, com.a.a.c.b.a(c));
        out.a(4, com.a.a.c.b.a(d));
      }

      @Override
      public int a()
      {
        int size = 0;
        size += com.a.a.c.e.b(1, a);
        size += com.a.a.c.e.b(2, b);
        size += com.a.a.c.e.b(3, com.a.a.c.b.a(c));
        size += com.a.a.c.e.b(4, com.a.a.c.b.a(d));
        return size;
    }
    private final long a;
    private final long b;
    private final String c;
    private final String d;

    public b(com.a.a.c.a.a.a binaryImage)
    {
      super(4);
      a = binaryImage.a;
      b = binaryImage.b;
      c = binaryImage.c;
      d = binaryImage.d;
    }
  }

  /**
   * Frame block, field 3 inside its thread block. Field 5 is an int and uses the d size call; the
   * longs use b.
   */
  private static final class g extends j
  {

      @Override
      public void a(com.a.a.c.e out) throws IOException
      {
        out.a(1, a);
        out.a(2, com.a.a.c.b.a(b));
        out.a(3, com.a.a.c.b.a(c));
        out.a(4, d);
        out.a(5, e);
      }

      @Override
      public int a()
      {
        int size = 0;
        size += com.a.a.c.e.b(1, a);
        size += com.a.a.c.e.b(2, com.a.a.c.b.a(b));
        size += com.a.a.c.e.b(3, com.a.a.c.b.a(c));
        size += com.a.a.c.e.b(4, d);
        size += com.a.a.c.e.d(5, e);
        return size;
    }
    private final long a;
    private final String b;
    private final String c;
    private final long d;
    private final int e;

    public g(com.a.a.c.a.a.f.a ndkframe)
    {
      super(3);
      a = ndkframe.a;
      b = ndkframe.b;
      c = ndkframe.c;
      d = ndkframe.d;
      e = ndkframe.e;
    }
  }

  private static final class c extends j
  {

      @Override
      public void a(com.a.a.c.e out) throws IOException
      {
        out.a(1, com.a.a.c.b.a(a));
        // A null value is written as an empty string, and a() makes the same choice so the length
        // matches; a null key has no such guard.
        if(b == null)
          out.a(2, com.a.a.c.b.a(""));
        else
          out.a(2, com.a.a.c.b.a(b));
      }

      @Override
      public int a()
      {
        int size = 0;
        size += com.a.a.c.e.b(1, com.a.a.c.b.a(a));
        if(b == null)
          size += com.a.a.c.e.b(2, com.a.a.c.b.a(""));
        else
          size += com.a.a.c.e.b(2, com.a.a.c.b.a(b));
        return size;
    }
    private final String a;
    private final String b;

    public c(com.a.a.c.a.a.b keyValue)
    {
      super(2);
      a = keyValue.a;
      b = keyValue.b;
    }
  }

  /**
   * Used when no log is available. Both b(out) and b() are overridden, so no tag is written and
   * parents count zero bytes for this block.
   */
  private static final class i extends j
  {

      @Override
      public void b(com.a.a.c.e out) throws IOException
      {
    }

    @Override
    public int b() { return 0; }

    public i()
    {
      super(0);
    }
  }

  // Writes its elements one after another, without a tag or length prefix of its own.
  private static final class k extends j
  {

      @Override
      public void b(com.a.a.c.e out) throws IOException
      {
        for(j block : a)
          block.b(out);
      }

      /**
       * A parent's c() adds this sum directly, so each element's tag and length are counted but
       * the list adds none; its field number 0 is never written.
       */
      @Override
      public int b()
      {
        int totalSize = 0;
        for(j block : a)
          totalSize += block.b();

        return totalSize;
    }
    private final j a[];

    public k(j... blocks)
    {
      super(0);
      this.a = blocks;
    }
  }

}
