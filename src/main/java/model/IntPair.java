/*
 * Mutable holder for two ints in public fields.
 */
package model;

public class IntPair
{
	public int first;
	public int second;
	
	public IntPair(final int first, final int second)
	{
		this.first = first;
		this.second = second;
	}
}
