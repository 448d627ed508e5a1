/*
 * A growable byte array with one cursor shared by reads and writes, which handles integers of 1 to
 * 4 bytes in little- or big-endian order, raw byte copies, CRC32 over ranges, and deflating a
 * just-written region in place. Writes grow the array by whole steps of growth through resize. In
 * every shown path limit is kept equal to the array length, so remaining reports spare capacity as
 * well as unread data. Read methods move position first and check limit after, so a failed read
 * leaves the cursor moved. compress needs the region it packs to sit right before the cursor.
 */
package com.selnotia.util;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * 字节缓冲区
 */
public final class ByteBuf
{
  /** 字节数据 */
  private byte[] data;
  /** 缓冲区增量 */
  private int growth;
  /** 读写的当前位置 */
  private int position;
  /** 读写操作的限制位置，超过即会越界异常，也是当前记录数据的长度 */
  private int limit;
  /** 是否为小端序读写 */
  private boolean littleEndian = true;
  
  /**
   * 字节缓冲区构造函数
   */
  public ByteBuf(int size, int growth_)
  {
    // limit starts at full capacity, so a new buffer reports size bytes remaining before anything
    // is written.
    data = new byte[size];
    growth = growth_;
    position = 0;
    limit = size;
  }
  
  /**
   * 字节缓冲区构造函数
   */
  public ByteBuf(byte[] bytes, int growth_)
  {
    data = bytes;
    growth = growth_;
    position = 0;
    limit = bytes.length;
  }
  
  /**
   * 修改为大端序读取字节
   */
  public void setBigEndian()
  {
    littleEndian = false;
  }
  
  /**
   * 获取剩余的字节量
   */
  public int remaining()
  {
    return limit - position;
  }
  
  /**
   * 跳过指定数量的字节
   */
  public void skip(int amount)
  {
    position += amount;
    if (position > limit) throw new ArrayIndexOutOfBoundsException();
  }
  
  /**
   * 从当前read位置读取int
   */
  public int readInt(int bytes)
  {
    int value = 0;
    if (!littleEndian)
    {
      for (int i = bytes; i-- > 0; )
      {
        // The first byte lands in the highest shift: reading 0x12 then 0x34 with bytes 2 gives
        // 0x1234, while the little-endian loop below gives 0x3412.
        value |= ((int)data[position++] & 0xFF) << i * 8;
      }
    }
    else
    {
      for (int i = 0; i < bytes; i++)
      {
        value |= ((int)data[position++] & 0xFF) << i * 8;
      }
    }
    // The check runs after the bytes are consumed, so the exception leaves position past limit.
    if (position > limit) throw new ArrayIndexOutOfBoundsException();
    return value;
  }
  
  /**
   * 从当前read位置读固定长度的字节序列
   */
  public void readBytes(byte[] dst, int size)
  {
    System.arraycopy(data, position, dst, 0, size);
    position += size;
    if (position > limit) throw new ArrayIndexOutOfBoundsException();
  }

  /**
   * 从当前read位置读固定长度的字节序列
   */
  public void readBytes(byte[] dst, int dstOffset, int size)
  {
    System.arraycopy(data, position, dst, dstOffset, size);
    position += size;
    if (position > limit) throw new ArrayIndexOutOfBoundsException();
  }
  
  /**
   * 复制数据到目标缓存区
   */
  public void copyTo(ByteBuf dst, int size)
  {
    // dst's old array is replaced, not appended to; dst gets exactly size bytes with cursor 0, and
    // this buffer advances by size.
    dst.data = new byte[size];
    dst.position = 0;
    dst.limit = size;
    dst.littleEndian = this.littleEndian;
    readBytes(dst.data, size);
  }
  
  /**
   * 写入int
   */
  public void writeInt(int value, int bytes)
  {
    if (position + bytes > data.length)
    {
      int adjustSize = data.length;
      // Capacity grows in whole growth steps: length 16, growth 8, position 14 and bytes 4 need
      // 18, so 24 is chosen.
      do adjustSize += growth;
      while (position + bytes > adjustSize);
      resize(adjustSize);
    }
    if (!littleEndian)
    {
      for (int i = bytes; i-- > 0; )
      {
        data[position++] = (byte) (value >> i * 8 & 0xFF);
      }
    }
    else
    {
      for (int i = 0; i < bytes; i++)
      {
        data[position++] = (byte) (value >> i * 8 & 0xFF);
      }
    }
  }
  
  /**
   * 写入字节数组
   */
  public void writeBytes(byte[] array)
  {
    writeBytesRange(array, 0, array.length);
  }
  
  /**
   * 写入字节数组
   */
  public void writeBytes(byte[] array, int bytes)
  {
    writeBytesRange(array, 0, bytes);
  }
  
  /**
   * 写入字节数组
   */
  public void writeBytesRange(byte[] array, int offset, int bytes)
  {
    if (position + bytes > data.length)
    {
      int adjustSize = data.length;
      do adjustSize += growth;
      while (position + bytes > adjustSize);
      resize(adjustSize);
    }
    System.arraycopy(array, offset, data, position, bytes);
    position += bytes;
  }
  
  /**
   * 写入另一个ByteBuf
   */
  public void writeBuffer(ByteBuf buf, int offset, int bytes)
  {
    // Copies from buf's raw array at an absolute offset, ignoring buf's cursor and limit.
    writeBytesRange(buf.data, offset, bytes);
  }
  
  /**
   * 获取当前read位置
   */
  public int getPosition()
  {
    return position;
  }
  
  /**
   * 设定当前read位置
   */
  public void setPosition(int position_)
  {
    // position may equal limit, which leaves zero bytes remaining.
    if (position_ > limit) throw new ArrayIndexOutOfBoundsException();
    position = position_;
  }
  
  /**
   * 重设缓冲区大小
   */
  public void resize(int size)
  {
    byte[] newData = new byte[size];
    // Copies the smaller of the old and new lengths, so shrinking drops tail bytes and clamps the
    // cursor.
    System.arraycopy(data, 0, newData, 0, data.length >= size ? size : data.length);
    data = newData;
    if (position > size) position = size;
    limit = size;
  }
  
  /**
   * 获取缓冲区中数据的引用
   */
  public byte[] getData()
  {
    return data;
  }
  
  /**
   * 计算指定范围的CRC32校验和
   */
  public long checksum(int size)
  {
    // A negative size makes the range end at the cursor: position 100 and size -20 checksum bytes
    // 80 to 99.
    return size >= 0 ? computeCrc(position, size) : computeCrc(position + size, -size);
  }

  /**
   * 计算指定范围的CRC32校验和
   */
  public long computeCrc(int offset, int size)
  {
    CRC32 crc = new CRC32();
    crc.update(data, offset, size);
    return crc.getValue();
  }
  
  /**
   * 压缩当前位置之前size个字节的数据，并从该数据的起始位置写回压缩结果
   */
  public void compress(int size) throws Exception
  {
    Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
    // Rewinds to the region start so the compressed bytes overwrite the raw ones; the cursor ends
    // after the compressed data, and raw bytes past it stay in the array.
    position -= size;
    compresser.setInput(data, position, size);
    compresser.finish();
    // The output starts 64 bytes larger than the input and grows by 64 each time deflate fills it
    // before finishing.
    int initialSize = size + 64;
    byte[] output = new byte[initialSize];
    int offs = 0;
    while (true)
    {
      offs += compresser.deflate(output, offs, output.length - offs);
      if (compresser.finished()) break;
      byte[] newOutput = new byte[output.length + 64];
      System.arraycopy(output, 0, newOutput, 0, offs);
      output = newOutput;
    }
    writeBytesRange(output, 0, offs);
  }
}
