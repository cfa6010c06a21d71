/*
 * Command packet over a ByteBuffer held by Packet. One constructor wraps an existing buffer. The
 * other writes a 4-byte int, a command byte and length payload bytes. getPayloadView returns a
 * read-only view starting at offset 15.
 */
package protocol2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CommandFrame extends Packet
{
	CommandFrame(final ByteBuffer buffer)
	{
		super(buffer);
	}
	
	public ByteBuffer getPayloadView()
	{
	    final ByteBuffer view = buffer.asReadOnlyBuffer();
	    ((Buffer) view).position(15);
	    return view;
	}
	
	public CommandFrame(final int encrypted, final int command, final byte[] buf, final int length, final int size)
	{
		super(1023, size);
		buffer.putInt(encrypted);
		buffer.put((byte) command);
		buffer.put(buf, 0, length);
	}
}
