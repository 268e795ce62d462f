/*
 * Makes the game screen, its world and the loop thread once, on the first startApp, and shows the
 * screen on every call. A world that cannot load its images becomes a MIDletStateChangeException,
 * so the start fails.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start that the phone calls. The game screen, its world and the game loop are made on the
 * first startApp only, so a resume after pauseApp shows the same game.
 */
public final class GameMIDlet extends MIDlet {
    /**
     * Set in the constructor; GameContext and ConnectTask read it for the Display and for
     * platformRequest.
     */
    public static GameMIDlet instance;
    private GameContext context;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (context == null) {
            context = new GameContext();
            try {
                context.world = new GameWorld();
            } catch (IOException error) {
                throw new MIDletStateChangeException(error.toString());
            }
            context.gameLoop = new AppMain(context);
            new Thread(context.gameLoop).start();
        }
        Display.getDisplay(this).setCurrent(context);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
