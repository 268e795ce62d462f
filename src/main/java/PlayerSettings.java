/**
 * What BattleTask puts into its messages: the product code and, for a score upload, the typed
 * number and the score.
 */
public final class PlayerSettings {
    public String code;
    public String userId;
    public String score;

    /**
     * Leaves userId and score null, as for a payment; BattleTask reads these two only when its
     * cost is 0.
     */
    public PlayerSettings(String code) {
        this.code = code;
    }

    public PlayerSettings(String code, String userId, String score) {
        this.code = code;
        this.userId = userId;
        this.score = score;
    }
}
