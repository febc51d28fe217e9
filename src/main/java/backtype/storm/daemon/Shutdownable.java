package backtype.storm.daemon;

/**
 * Something that can be stopped.
 */
public interface Shutdownable {
    /**
     * Stops the object; the interface sets no rule on calling it twice.
     */
    void shutdown();
}
