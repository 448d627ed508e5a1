/*
 * Reads and writes a binary record in this order: a 4-byte size, eight 4-byte fields, then a CSP
 * name string. Both directions use the same field order. The size counts only the bytes after
 * itself. write fills it in at the end, and read uses it to land just past the record.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;

import java.io.IOException;

/**
 * specifies information used to identify the encryption algorithm used by the
 * application
 */
public class EncryptionHeader {
	private int headerFlags;

	private int algorithmId;

	private String cspName;

	private int flags;
	private int keySize;
	private int providerType;
	
	private int algorithmIdHash;
	
	private int reserved1;
	private int reserved2;

	public EncryptionHeader() {
	}
	
	public void read(RandomAccessReader dr) throws IOException {
		byte[] b4 = new byte[4];
		// The start position is kept so the record's end can be found from the size.
		long un = dr.getPosition();

		// size of the header after this field
		int nSize = ByteIo.readInt(dr, b4);

		this.flags = ByteIo.readInt(dr, b4);

		this.algorithmIdHash = ByteIo.readInt(dr, b4);

		this.headerFlags = ByteIo.readInt(dr, b4);

		this.algorithmId = ByteIo.readInt(dr, b4);

		this.keySize = ByteIo.readInt(dr, b4);

		this.providerType = ByteIo.readInt(dr, b4);

		this.reserved1 = ByteIo.readInt(dr, b4);

		 this.reserved2 = ByteIo.readInt(dr, b4);

		this.cspName = ByteIo.readHeaderString(dr);

		// Jumps to start + 4 + size, skipping any bytes past the name. For example, a record
		// starting at 100 with size 40 ends at 144.
		dr.seek(un + nSize + 4);
	}

	public void write(RandomAccessWriter dw) throws IOException {
		long un = dw.getPosition();
		// placeholder for the header size, filled in at the end
		ByteIo.writeInt(dw, 0);
		ByteIo.writeInt(dw, flags);
		ByteIo.writeInt(dw, algorithmIdHash);

		ByteIo.writeInt(dw, headerFlags);
		ByteIo.writeInt(dw, algorithmId);
		ByteIo.writeInt(dw, keySize);
		ByteIo.writeInt(dw, providerType);
		ByteIo.writeInt(dw, reserved1);
		ByteIo.writeInt(dw, reserved2);

		ByteIo.writeHeaderString(dw, cspName);

		long pos = dw.getPosition();
		// This is the bytes written after the size field: 32 for the eight ints plus the name's
		// bytes. A 10-byte name gives 42.
		int nSize = (int) (pos - un) - 4;
		dw.seek(un);
		ByteIo.writeInt(dw, nSize);

		// Returns to the end so the next write follows this record.
		dw.seek(pos);
	}

	public void setHeaderFlags(int headerFlags) {
		this.headerFlags = headerFlags;
	}

	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}

	public void setCspName(String cspName) {
		if (cspName != null && cspName.length() == 0) {
			
		}
		this.cspName = cspName;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public void setProviderType(int providerType) {
		this.providerType = providerType;
	}

	public void setReserved1(int reserved1) {
		this.reserved1 = reserved1;
	}

	public void setReserved2(int reserved2) {
		this.reserved2 = reserved2;
	}
}
