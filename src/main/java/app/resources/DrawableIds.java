/*
 * Groups four fixed int constants that callers read as static fields.
 */
package app.resources;

public final class DrawableIds
{
	public static final int iconSmall = 0x7f020007;
	public static final int iconLarge = 0x7f020008;
	public static final int iconPlay = 0x7f020010;
	public static final int iconPause = 0x7f020011;
}
