/**
 * The game's main loop on its own thread. While it is not paused, each tick lets the game screen
 * handle its pending key and repaints it.
 */
public final class AppMain implements Runnable {
    /**
     * Set by each constructor, so it holds the most recently made loop.
     */
    public static AppMain game;
    private GameContext context;
    /**
     * volatile, so a pause or resume from another thread is seen at the loop's next check.
     */
    private volatile boolean paused;

    public AppMain(GameContext context) {
        this.context = context;
        game = this;
    }

    public final void run() {
        while (true) {
            if (!paused) {
                context.handleKey();
                context.repaint();
            }
            GameStatusForm.pause(85L);
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    // The score screen hands back the world it was opened on.
    public final void resume(GameWorld world) {
        // The world is swapped before resume, so the first tick after it already works on the
        // returned world.
        context.world = world;
        resume();
    }
}
