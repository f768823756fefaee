/*
 * Models a player state change as one of six states plus an optional sender string. Every instance
 * reports the same static TYPE, and TYPE's dispatch hands the event to a listener's onPlayerEvent.
 */
package events;

/**
 * A state change of an ad player, optionally naming who sent it.
 */
public class PlayerEvent extends Event<PlayerEvent.Type, PlayerEvent.PlayerListener> {
    /**
     * One shared instance keyed "player" serves every PlayerEvent, so all player events reach the
     * same group of PlayerListeners.
     */
    public static final EventType<Type, PlayerEvent, PlayerListener> TYPE = new EventType<Type, PlayerEvent, PlayerListener>("player") {
        @Override
        public void dispatch(PlayerEvent event, PlayerListener listener) {
            listener.onPlayerEvent(event);
        }
    };

    private final String sender;

    public PlayerEvent(Type type) {
        // An event built without a sender keeps a null sender, and getSender returns that null.
        this(type, null);
    }

    public PlayerEvent(Type type, String sender) {
        super(type);
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    @Override
    public EventType<Type, PlayerEvent, PlayerListener> getEventType() {
        return TYPE;
    }

    public enum Type {
        PLAYING,
        PAUSE,
        BUFFERING,
        READY,
        PREPARE,
        COMPLETE
    }

    public interface PlayerListener extends EventListener {
        void onPlayerEvent(PlayerEvent event);
    }
}
