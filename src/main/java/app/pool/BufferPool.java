package app.pool;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Array-backed audio buffers, handed out by {@link #obtain(int)} and reused after {@link #release}.
 */
public final class BufferPool {

    private static final BufferPool INSTANCE = new BufferPool();

    private final Queue<ByteBuffer> free = new ConcurrentLinkedQueue<>();

    public static BufferPool getInstance() {
        return INSTANCE;
    }

    /**
     * A cleared buffer of at least {@code size} bytes.
     */
    public ByteBuffer obtain(int size) {
        // Any free buffer is taken. One too small for size is dropped rather than returned, and a
        // new buffer of exactly size is allocated.
        ByteBuffer buffer = free.poll();
        if (buffer == null || buffer.capacity() < size) {
            buffer = ByteBuffer.allocate(size);
        }
        // clear resets position and limit only; the old bytes stay.
        buffer.clear();
        return buffer;
    }

    public void release(ByteBuffer buffer) {
        // Callers must not touch a buffer after releasing it, because obtain hands it out again.
        free.offer(buffer);
    }

}
