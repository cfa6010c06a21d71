/*
 * Checked exception that carries a message and the Packet it concerns.
 */
package protocol2;

public class FrameException extends Exception
{
	Packet frame;
	
	FrameException(final Packet frame, final String msg)
	{
		super(msg);
		this.frame = frame;
	}
}
