package protocol2;

import java.nio.ByteBuffer;

/**
 * A frame in a ByteBuffer. A new packet starts with a 10-byte header, left zero, and the body is
 * written after it.
 */
public class Packet
{
	static final int HEADER_SIZE = 10;

	protected final ByteBuffer buffer;

	Packet(final ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Room for a body of size bytes, at most max.
	 */
	Packet(final int max, final int size)
	{
		buffer = ByteBuffer.allocate(HEADER_SIZE + Math.min(size, max));
		buffer.position(HEADER_SIZE);
	}
}
