package rmg.droid.rmgcore.ui.custom;

/**
 * Style of how the corners of a square-shaped image should be treated.<br>
 * <ul>
 * <li><b>none</b> - The image corners stay unedited/squared, this option does not include a border</li>
 * <li><b>circleWithBorder</b> - The image should be rounded to a circle, this option also includes a border</li>
 * <li><b>circleWithoutBorder</b> - The image should be rounded to a circle, this option does not include a border</li>
 * <li><b>roundCorners</b> - the image will have rounded corners, this option does not include a border</li>
 * </ul>
 *
 */
public enum CornerStyle {

    /**
     * valueOf needs these exact lowercase spellings. Reordering the constants changes their
     * ordinal() values.
     */
    none,
    circleWithBorder,
    circleWithoutBorder,
    roundCorners

}
