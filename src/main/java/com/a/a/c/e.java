/*
 * Forwards each write to a CodedOutputStream built over the caller's stream, and pairs it with
 * static size calculators so a message's byte length can be computed before it is written. To
 * embed a message, write its tag with g and the length-delimited wire type, then its length with
 * k, then its fields. That length must be the sum of the matching size methods, with j for tags
 * and l for the length varint, or the output is corrupt. Buffered bytes reach the stream only when
 * a() flushes.
 */
package com.a.a.c;

import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of protobuf wire-format fields; the encoding is done by CodedOutputStream. Each
 * writer has a size method of the same encoding: float, bool, uint32 a(int)/d, sint32 c/f,
 * uint64, bytes.
 */
public final class e
{
  private final CodedOutputStream a;

  private e(CodedOutputStream out)
  {
    this.a = out;
  }

  public static e a(OutputStream out)
  {
    return new e(CodedOutputStream.newInstance(out));
  }

  /**
   * Must follow the last write, because CodedOutputStream buffers internally and trailing bytes
   * stay unwritten without it.
   */
  public void a() throws IOException
  {
    a.flush();
  }

  /**
   * The tag is the field number shifted left three bits OR the wire type, so field 2 with wire
   * type 2 gives the single byte 0x12.
   */
  public void g(int field, int wireType) throws IOException
  {
    a.writeTag(field, wireType);
  }

  /**
   * Bare varint with no tag, as used for a length prefix, so 300 takes two bytes.
   */
  public void k(int value) throws IOException
  {
    a.writeUInt32NoTag(value);
  }

  public void a(int field, float value) throws IOException
  {
    a.writeFloat(field, value);
  }

  public void a(int field, boolean value) throws IOException
  {
    a.writeBool(field, value);
  }

  /**
   * Unsigned varint: a negative int is taken as unsigned and takes five bytes, while c's ZigZag
   * form keeps -1 at one byte.
   */
  public void a(int field, int value) throws IOException
  {
    a.writeUInt32(field, value);
  }

  public void a(int field, long value) throws IOException
  {
    a.writeUInt64(field, value);
  }

  /**
   * Length-delimited form: the tag, then the byte count, then the raw UTF-8 bytes.
   */
  public void a(int field, b value) throws IOException
  {
    a.writeByteArray(field, value.a);
  }

  /**
   * ZigZag maps -1 to 1 and 1 to 2, keeping small negatives short.
   */
  public void c(int field, int value) throws IOException
  {
    a.writeSInt32(field, value);
  }

  /**
   * Tag plus four fixed bytes, so 5 for fields 1 to 15.
   */
  public static int b(int field, float value)
  {
    return CodedOutputStream.computeFloatSize(field, value);
  }

  public static int b(int field, boolean value)
  {
    return CodedOutputStream.computeBoolSize(field, value);
  }

  public static int b(int field, long value)
  {
    return CodedOutputStream.computeUInt64Size(field, value);
  }

  /**
   * Tag, length varint and bytes: a 3-byte value at field 1 totals 5.
   */
  public static int b(int field, b value)
  {
    return CodedOutputStream.computeByteArraySize(field, value.a);
  }

  public static int d(int field, int value)
  {
    return CodedOutputStream.computeUInt32Size(field, value);
  }

  public static int f(int field, int value)
  {
    return CodedOutputStream.computeSInt32Size(field, value);
  }

  /**
   * One byte for fields 1 to 15, two bytes from 16 up to 2047.
   */
  public static int j(int field)
  {
    return CodedOutputStream.computeTagSize(field);
  }

  public static int l(int value)
  {
    return CodedOutputStream.computeUInt32SizeNoTag(value);
  }
}
