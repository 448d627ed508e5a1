/*
 * Encrypts and decrypts byte ranges in place with a bit rotation and an XOR against a repeating
 * key. The key position is state shared by both methods: each processed byte uses key[position %
 * keyLength] and advances position by one. advance and setPosition move the position without
 * touching data, so decrypting restores the input only when it starts at the position encryption
 * started at.
 */
package com.selnotia.spreadsheet;

import com.selnotia.crypto.ByteCipher;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

public class ScrambleCipher extends MutableBase implements ByteCipher, Cloneable {
   private byte[] key;
   private int keyLength;
   private int position;

   @Override
   public void copy(Const source, CopyInfo copyInfo) {
      ScrambleCipher other = (ScrambleCipher)source;
      // copy makes its own key array, so the copy and the source do not share key bytes.
      this.key = new byte[other.key.length];
      System.arraycopy(other.key, 0, this.key, 0, this.key.length);
      this.keyLength = other.keyLength;
      this.position = other.position;
   }

   private ScrambleCipher() {
   }

   public ScrambleCipher(byte[] key, int keyLength) {
      this.init(key, keyLength);
   }

   public void init(byte[] key, int keyLength) {
      // Stores the caller's array without copying and rewinds to position 0. Only the first
      // keyLength bytes are used, and a keyLength of 0 makes encrypt and decrypt throw
      // ArithmeticException from the modulo once there is data.
      this.key = key;
      this.keyLength = keyLength;
      this.position = 0;
   }

   public void advance(int count) {
      this.position += count;
   }

   // Rotates each byte left by five bits, then XORs it with the key stream.
   public void encrypt(byte[] data, int start, int end) {
      for(int index = start; index < end; ++index) {
         int value = data[index] & 255;
         // For example, 0x81 rotates to 0x30 before the XOR; the cast drops the bits shifted past
         // eight.
         data[index] = (byte)((value << 5 | value >>> 3) ^ this.key[this.position++ % this.keyLength]);
      }

   }

   // Reverses encrypt: XORs with the key stream, then rotates right by five bits.
   public void decrypt(byte[] data, int start, int end) {
      for(int index = start; index < end; ++index) {
         int value = (data[index] ^ this.key[this.position++ % this.keyLength]) & 255;
         // Rotating right by five equals rotating left by three, for example 0x30 back to 0x81;
         // the mask before shifting keeps a negative byte from carrying sign bits.
         data[index] = (byte)(value << 3 | value >>> 5);
      }

   }

   public void setPosition(int position) {
      this.position = position;
   }

   @Override
   public Mutable newInstance(CopyInfo copyInfo) {
      // The key stays null until copy or init supplies one.
      return new ScrambleCipher();
   }
}
