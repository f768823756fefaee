package ads;

/**
 * The banner of the ad manager's ready ad.
 */
public interface AdBanner
{
	/**
	 * Puts the banner up; dismiss takes it down again.
	 */
	void show();

	void dismiss();
}
