/*
 * Asks the MIDlet to open one fixed address through platformRequest; if the phone cannot handle
 * it, the ConnectionNotFoundException is only printed.
 */
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Hands the address of the portal that the Online screen names to the phone.
 */
public final class ConnectTask implements Runnable {

    public ConnectTask(int link, GameContext context) {
    }

    public final void run() {
        try {
            GameMIDlet.instance.platformRequest("http://www.portal.example");
        } catch (ConnectionNotFoundException error) {
            error.printStackTrace();
        }
    }
}
