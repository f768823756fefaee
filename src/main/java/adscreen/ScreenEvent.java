package adscreen;

import events.Event;
import events.EventListener;
import events.EventType;
import ui.ViewFactory;

/**
 * Posted on the ad manager's dispatcher by a bound screen: the view module bound to the same
 * manager shows the screen's view (SHOW) or takes it down (HIDE).
 */
public class ScreenEvent extends Event<ScreenEvent.Type, ScreenEvent.Listener>
{
	/**
	 * Listeners subscribe with this TYPE; dispatch hands each event to onScreenEvent.
	 */
	public static final EventType<Type, ScreenEvent, Listener> TYPE = new EventType<Type, ScreenEvent, Listener>("screen")
	{
		@Override
		public void dispatch(final ScreenEvent event, final Listener listener)
		{
			listener.onScreenEvent(event);
		}
	};

	/**
	 * The view module calls create on it for SHOW; HIDE does not use it.
	 */
	public final ViewFactory screen;

	public ScreenEvent(final Type type, final ViewFactory screen)
	{
		super(type);
		this.screen = screen;
	}

	@Override
	public EventType<Type, ScreenEvent, Listener> getEventType()
	{
		return TYPE;
	}

	public enum Type
	{
		SHOW,
		HIDE
	}

	public interface Listener extends EventListener
	{
		void onScreenEvent(ScreenEvent event);
	}
}
