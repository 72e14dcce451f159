package mias.visad.data.insat3d;

import java.nio.ByteBuffer;

public class Util {

	/**
	 * Returns the floats as bytes, four for each float, most significant first.
	 * 
	 * @param values the floats
	 * @return the bytes
	 */
	public static byte[] toByteArray(float[] values) {
		// A new ByteBuffer is big-endian, which gives the most-significant-first order. With more
		// than Integer.MAX_VALUE / 4 floats the size overflows.
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
		// The float view writes through to the same backing array, so the array below holds the
		// values.
		buffer.asFloatBuffer().put(values);
		return buffer.array();
	}
}
