/*
 * Sends text messages to one short number, opening a new connection for each message. It reports
 * through volatile fields that another thread can poll: finished turns true after the last
 * attempt, result adds up what was paid, and noConnection records that some send failed.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Pays for an option by SMS, or sends a score upload. A cost above 0 is in fen: one message of 2
 * yuan for each 200 of it, or one message of the whole cost under 200. result is what the
 * delivered messages paid; the first message that is not sent ends the payment. Cost 0 sends the
 * settings' code, number and score in one message.
 */
public final class BattleTask extends Thread {
    // No real short number of the billing service is known: this is a placeholder.
    private static final String NUMBER = "10000";
    public volatile boolean finished;
    public volatile boolean noConnection;
    public volatile int result;
    private PlayerSettings settings;
    private int cost;

    public BattleTask(PlayerSettings settings, int cost) {
        this.settings = settings;
        this.cost = cost;
    }

    public final void run() {
        if (cost > 0) {
            int price = Math.min(cost, 200);
            // The send sits in the loop condition, so result grows only after a delivered message,
            // and the loop stops at the first failure. Cost 600 gives price 200 and count 3. Cost
            // 150 gives price 150 and count 1, since cost / 200 is 0.
            for (int count = Math.max(cost / 200, 1); count > 0 && send(settings.code); count--) {
                result += price;
            }
        } else if (cost == 0) {
            send(settings.code + " " + settings.userId + " " + settings.score);
        }
        // A negative cost sends nothing, and finished still becomes true with result 0.
        finished = true;
    }

    private boolean send(String text) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + NUMBER);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Exception error) {
            error.printStackTrace();
            noConnection = true;
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
}
