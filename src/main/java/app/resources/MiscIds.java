/*
 * Holds one fixed int constant that callers read as a static field.
 */
package app.resources;

public final class MiscIds
{
	public static final int miscId = 0x7f0800c2;
}
