package com.selnotia.spreadsheet;

import com.selnotia.encryption.CryptoUtil;
import com.selnotia.encryption.KeyDerivation;
import com.selnotia.k.Encryptor;
import com.selnotia.k.PropertyIo;
import com.selnotia.k.Rc4Cipher;
import com.selnotia.k.Scrambler;
import com.selnotia.io.BufferSource;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Excel97Encryption extends RecordCipher {
    public byte[] baseKey;
    public byte[] initialKey;
    public byte[] blockKey;
    public int blockIndex;
    public int blockPosition;
    public String activePassword;
    public short version;
    public byte[] payload;
    public Encryptor cipher;
    private byte[] salt;
    private byte[] encryptedVerifier;
    private byte[] verifierHash;
    private String docIdentifier;

    public Excel97Encryption() {
        baseKey = new byte[16];
        initialKey = new byte[Scrambler.sizeFor(9)];
        blockKey = new byte[16];
    }

    @Override
    public void copy(Const other, CopyInfo info) {
        // other must be an Excel97Encryption with a non-null cipher. The key arrays are copied by
        // their length in this object, so both sides must be the same size.
        Excel97Encryption src = (Excel97Encryption) other;
        System.arraycopy(src.baseKey, 0, baseKey, 0,
                baseKey.length);
        System.arraycopy(src.initialKey, 0, initialKey, 0,
                initialKey.length);
        System.arraycopy(src.blockKey, 0, blockKey, 0,
                blockKey.length);
        blockIndex = src.blockIndex;
        blockPosition = src.blockPosition;
        keyBytes = src.keyBytes;
        activePassword = src.activePassword;
        password = src.password;
        version = src.version;

        if (src.payload != null) {
            payload = new byte[src.payload.length];
            System.arraycopy(src.payload, 0, payload, 0,
                    payload.length);
        }

        if (src.salt != null) {
            salt = new byte[src.salt.length];
            System.arraycopy(src.salt, 0, salt, 0, salt.length);
        }

        cipher = (Encryptor) ((Rc4Cipher) src.cipher).clone();
    }

    @Override
    public int writeTo(byte[] payload, int len) {
        System.arraycopy(this.payload, 0, payload, len, this.payload.length);
        return this.payload.length;
    }

    @Override
    public void readFrom(byte[] sector, int pos) {
    }

    @Override
    public void setOffset(int value) {
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        return new Excel97Encryption();
    }

    public static final int RC4_BLOCK = 1024;

    private int keyBytes = 16;
    private String password = null;

    /**
     * version is set to 3 before verifying, because nextBlock derives a key only for version 3.
     * Without it the cipher would never be keyed.
     */
    public Excel97Encryption(int NOSE, byte[] data, int offset, int size, String password) throws Exception {
        baseKey = new byte[16];;
        initialKey = new byte[Scrambler.sizeFor(9)];
        blockKey = new byte[16];
        if (size == 6) {
            offset += 2;
            size -= 2;
        }

        payload = null;

        // Headers of 54 bytes or fewer are rejected before any parsing.
        if (size <= 54) {
            throw new Exception("unsupport excel97 encryption");
        }

        version = 3;
        byte[] header = Arrays.copyOfRange(data, offset, offset + size);
        if (!verifyPassword(header, NOSE, size, password)) {
            // retry with the default password
            password = "VelvetSweatshop";

            if (!verifyPassword(header, NOSE, size, password)) {
                throw new XlsException("InvalidPassword");
            }
        }

        activePassword = password;
    }

    /**
     * A new encryption for writing with the password: a random salt and verifier, encrypted with
     * the key of the first block, make the FILEPASS payload, and the key stream moves on to the
     * end of that payload, whose first byte is at position NOSE of the stream.
     */
    public Excel97Encryption(String password, int NOSE) {
        this();
        version = 3;
        this.password = password;
        keyBytes = 5;
        salt = CryptoUtil.randomBytes(16);
        byte[] verifier = CryptoUtil.randomBytes(16);
        byte[] hash = KeyDerivation.sha1(verifier);
        cipher = new Rc4Cipher();
        blockIndex = 0;
        nextBlock();
        encrypt(verifier, 0, 16);
        encrypt(hash, 0, 20);
        String provider = "Microsoft Base Cryptographic Provider v1.0\u0000";
        ByteBuffer header = ByteBuffer.allocate(46 + provider.length() * 2 + 60).order(ByteOrder.LITTLE_ENDIAN);
        // RC4 with CryptoAPI (version 2.2), document properties not encrypted
        header.putShort((short) 1).putShort((short) 4).putShort((short) 2).putInt(0x0C);
        header.putInt(32 + provider.length() * 2);
        header.putInt(0x0C).putInt(0).putInt(0x6801).putInt(0x8004).putInt(keyBytes * 8).putInt(1).putInt(0).putInt(0);
        for (int i = 0; i < provider.length(); i++) {
            header.putChar(provider.charAt(i));
        }
        header.putInt(16).put(salt).put(verifier).putInt(20).put(hash);
        payload = header.array();
        activePassword = password;
        skip(NOSE + payload.length - 36);
    }

    /**
     * Returns false for an empty or null password so the caller can fall back. A malformed header
     * throws IOException instead.
     */
    private boolean verifyPassword(byte[] data, int offset, int size, String password) throws IOException {
        if (password == null || password.length() == 0) {
            return false;
        }

        this.password = password;
        byte[] extractedData = new byte[size];

        for (int i = 0; i < size; i++) {
            extractedData[i] = data[i];
        }

        BufferSource baos = new BufferSource(extractedData);
        byte[] buf = new byte[4];
        PropertyIo.readInt32(baos, buf);
        PropertyIo.readInteger(baos, buf);
        int versionFlag = PropertyIo.readInt32(baos, buf);
        boolean isExternDoc = (versionFlag & 8) != 0;
        boolean CryptoAPI = (versionFlag & 16) != 0;
        boolean DocProps = (versionFlag & 32) != 0;
        boolean ExtAes = (versionFlag & 64) != 0;
        int headerSize = PropertyIo.readInt32(baos, buf);
        PropertyIo.readInt32(baos, buf);
        PropertyIo.readInt32(baos, buf);
        PropertyIo.readInt32(baos, buf);
        PropertyIo.readInt32(baos, buf);
        int keySize = PropertyIo.readInt32(baos, buf);
        PropertyIo.readInt32(baos, buf);
        PropertyIo.readInt32(baos, buf);
        PropertyIo.readInt32(baos, buf);
        int encoding = 0;
        // the provider name fills the rest of the header, UTF-16 up to a null
        byte[] name = new byte[checkedLength(headerSize - 32, 0, size)];
        baos.read(name, 0, name.length);
        docIdentifier = new String(name, "UTF-16LE");
        if (docIdentifier.indexOf('\0') >= 0) {
            docIdentifier = docIdentifier.substring(0, docIdentifier.indexOf('\0'));
        }
        // The salt and verifier share one length of at least 16. decrypt reads 16 verifier bytes
        // and 20 hash bytes, hence the minimums.
        int size1 = checkedLength(PropertyIo.readInt32(baos, buf), 16, size);
        salt = new byte[size1];
        encryptedVerifier = new byte[size1];
        baos.read(salt, 0, salt.length);
        baos.read(encryptedVerifier, 0, encryptedVerifier.length);
        verifierHash = new byte[checkedLength(PropertyIo.readInt32(baos, buf), 20, size)];
        baos.read(verifierHash, 0, verifierHash.length);
        // key size is given in bits
        keyBytes = checkedLength(keySize / 8, 0, blockKey.length);

        if (!initKey(salt, encryptedVerifier, verifierHash, password)) {
            return false;
        }

        // Advances the keystream by offset + size - 36 bytes, re-keying at each 1024-byte boundary
        // on the way.
        skip(offset + size - 36);
        return true;
    }

    public boolean initKey(byte[] salt, byte[] encryptedVerifier, byte[] verfier, String password) {
        this.password = password;
        byte[] buf = new byte[4];
        byte[] passwordKey = passwordToBytes(password);
        baseKey = deriveKey(passwordKey, salt, buf);
        // initialKey keeps the first 5 bytes of baseKey, followed by 4 zero bytes.
        System.arraycopy(baseKey, 0, initialKey, 0, 5);

        for (int i = 5; i < 9; i++) {
            initialKey[i] = (byte) 0;
        }

        cipher = new Rc4Cipher();
        blockIndex = 0;
        // The verifier must be decrypted with block 0's key, so blockIndex is reset before keying.
        nextBlock();
        // decrypt verifier and its hash in place, then compare
        decrypt(encryptedVerifier, 0, 16);
        decrypt(verfier, 0, 20);
        // Only the first 16 bytes of the verifier's digest are compared with the decrypted hash.
        return verifierMatches(KeyDerivation.sha1(encryptedVerifier), verfier, 16);
    }

    private static int checkedLength(int length, int min, int max) throws IOException {
        if (length < min || length > max) {
            throw new IOException("invalid encryption header");
        }

        return length;
    }

    private byte[] passwordToBytes(String password) {
        // Each char becomes two bytes, low byte first, so "ab" gives 4 bytes.
        byte[] passwordKey = new byte[password.length() * 2];

        for (int i = 0; i < password.length(); i++) {
            passwordKey[i * 2] = (byte) password.charAt(i);
            passwordKey[i * 2 + 1] = (byte) (password.charAt(i) >> 8);
        }

        return passwordKey;
    }

    private byte[] deriveKey(byte[] passwordKey, byte[] salt, byte[] blockKey) {
        // The key is hash(hash(salt + password) + blockBytes). Changing the order of concatenation
        // changes every key.
        return KeyDerivation.sha1(CryptoUtil.concat(KeyDerivation
                .sha1(CryptoUtil.concat(salt, passwordKey)), blockKey));
    }

    private boolean verifierMatches(byte[] verifier, byte[] verifierHash, int len) {
        for (int i = 0; i < len; i++) {
            if (verifier[i] != verifierHash[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void nextBlock() {
        // Each 1024-byte block gets a fresh key from its own index. blockIndex is incremented
        // afterwards, so the next call keys the following block.
        blockPosition = 0;
        byte authVerifierBufferArray[];

        switch (version) {
            case 3: // '\003'
                // block number, little-endian
                authVerifierBufferArray = new byte[4];
                authVerifierBufferArray[0] = (byte) (blockIndex & 255);
                authVerifierBufferArray[1] = (byte) (blockIndex >> 8 & 255);
                authVerifierBufferArray[2] = (byte) (blockIndex >> 16 & 255);
                authVerifierBufferArray[3] = (byte) (blockIndex >> 24 & 255);
                System.arraycopy(deriveKey(passwordToBytes(password), salt,
                        authVerifierBufferArray), 0, blockKey, 0, keyBytes);

                // Key bytes beyond keyBytes are zeroed, but the cipher is always keyed with all
                // 16.
                for (int i = keyBytes; i < blockKey.length; i++) {
                    blockKey[i] = (byte) 0;
                }

                cipher.setKey(blockKey, 16);
                blockIndex++;
                break;

            default:
                break;
        }
    }

    @Override
    public void skipRecordHeader(int dataPosition, int readLength) {
        switch (version) {
            case 1: // '\001'
                // Version 1 seeks to an absolute position. Version 3 only steps past the 4-byte
                // record header in the keystream.
                // keying again restarts the key stream at 0, from where it is skipped to the position
                cipher.setKey(blockKey, 16);
                cipher.skip(dataPosition + readLength + 4);
                break;

            case 3: // '\003'
                skip(4);
                break;

            default:
                break;
        }
    }

    @Override
    public void skip(int len) {
        int readLen;

        // The condition is >=, so landing exactly on 1024 also re-keys. With blockPosition 1000
        // and len 100: skip 24, re-key, then skip 76, leaving blockPosition at 76.
        for (; blockPosition + len >= RC4_BLOCK; len -= readLen) {
            readLen = RC4_BLOCK - blockPosition;
            cipher.skip(readLen);
            nextBlock();
        }

        cipher.skip(len);
        blockPosition += len;
    }

    @Override
    public void encrypt(byte[] bytes, int off, int len) {
        int readLen;

        // len is an end index here: the bytes processed run from off up to len. With blockPosition
        // 1000, off 0 and len 50: process 0..24, re-key, then 24..50, leaving blockPosition at 26.
        for (; blockPosition + (len - off) >= RC4_BLOCK; off = readLen) {
            readLen = off + (RC4_BLOCK - blockPosition);
            cipher.encrypt(bytes, off, readLen);
            nextBlock();
        }

        cipher.encrypt(bytes, off, len);
        blockPosition += len - off;
    }

    @Override
    public void decrypt(byte[] bytes, int off, int len) {
        int readLen;

        for (; blockPosition + (len - off) >= RC4_BLOCK; off = readLen) {
            readLen = off + (RC4_BLOCK - blockPosition);
            cipher.decrypt(bytes, off, readLen);
            nextBlock();
        }

        cipher.decrypt(bytes, off, len);
        blockPosition += len - off;
    }

    @Override
    public void restart() {
        // Decoding restarts from block 0 and its key.
        blockIndex = 0;
        nextBlock();
    }
}
