/*
 * Builds a party of one default hero, starts at chapter 0 and loads two two-frame arrow strips
 * from the resources. A missing image makes the constructor throw IOException.
 */
import java.io.IOException;

/**
 * The part of the game's world that the score screen and the paid options read: the units, row 0
 * being the player's party, the current chapter and the arrow strips of the score screen.
 */
public final class GameWorld {
    public Hero[][] units;
    public int currentChapter;
    public FrameStrip headerArrows;
    public FrameStrip scrollArrows;

    public GameWorld() throws IOException {
        units = new Hero[][]{{new Hero()}};
        currentChapter = 0;
        headerArrows = new FrameStrip("/header_arrows.png", 2);
        scrollArrows = new FrameStrip("/scroll_arrows.png", 2);
    }

    public final void upgradeHero(Hero hero, boolean flag) {
        hero.level++;
    }
}
