package com.tellanor.provider.pkcs12;

import java.util.Arrays;

/**
 * Wraps a byte array, which may be null, so that it compares and hashes by content.
 */
class ByteArray
{
	/**
	 * A null array is allowed. Two ByteArrays holding null are equal, and a null array hashes to
	 * 0.
	 */
	private final byte[] bytes;

	protected ByteArray(byte[] bytes)
	{
		this.bytes = bytes;
	}

	protected byte[] getByteArray()
	{
		return bytes;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString()
	{
		return Arrays.toString(bytes);
	}
}
