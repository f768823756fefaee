package ui;

/**
 * The kind of ad screen asked for: a portrait or landscape banner screen, or the voice screen.
 */
public enum Orientation
{
	PORTRAIT,
	LANDSCAPE,
	/**
	 * VOICE names a kind of screen, not a device orientation.
	 */
	VOICE
}
