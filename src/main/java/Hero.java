/**
 * A unit of the game. Gold is the party's, so it is shared by all heroes.
 */
public final class Hero {
    /**
     * Static: tests reset it before each case, since it outlives every Hero.
     */
    public static int gold = 0;
    public int hp = 100;
    public int maxHp = 100;
    public int mp = 50;
    public int maxMp = 50;
    public int level = 1;
}
