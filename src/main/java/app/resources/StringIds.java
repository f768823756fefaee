/*
 * Groups three fixed int constants that callers read as static fields.
 */
package app.resources;

public final class StringIds
{
	public static final int stringA = 0x7f100134;
	public static final int stringB = 0x7f1001dc;
	public static final int stringC = 0x7f1001e3;
}
