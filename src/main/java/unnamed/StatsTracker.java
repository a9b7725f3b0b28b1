package unnamed;

/**
 * Held by CardGameManager; it keeps nothing yet.
 */
public class StatsTracker {
}
