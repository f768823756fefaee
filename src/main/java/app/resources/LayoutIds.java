/*
 * Holds one fixed int constant that callers read as a static field.
 */
package app.resources;

public final class LayoutIds
{
	public static final int layoutId = 0x7f0a0002;
}
