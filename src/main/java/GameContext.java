/*
 * A full-screen menu shared by two threads: the event thread only writes pendingKey, and the game
 * loop's tick reads it in handleKey, then moves the selection or calls open. The first four
 * entries open score screens in place on the loop thread. The others pause the loop, fill a
 * GameStatusForm for their option, show it and run it on a new thread. paint keeps the scroll
 * offset top in step with selected.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: a list of the score screens and the paid options. keyPressed only stores the
 * key; the game loop handles it, because ScoreCanvas.launch blocks until its screen is left and
 * must not run on the event thread.
 */
public final class GameContext extends FullCanvas {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight();
    public static boolean dialogOpen = false;
    public static boolean scoreScreenOpen = false;
    /**
     * Order matters here: an index below 4 is a score screen through scoreModes, and indexes 4 to
     * 13 must match the cases of open's switch.
     */
    private static final String[] entries = {
            "Таблица рекордов", "Online", "Услуги", "Результат",
            "Разблокировать игру", "Все контрольные пункты", "Предел уровня",
            "Предел уровня без напоминания", "5000 золотых", "Сохранение", "Двойной опыт",
            "Мастерство героя", "Полное восстановление", "Двойные деньги"};
    // The ScoreCanvas modes of the first four entries.
    private static final int[] scoreModes = {1, 2, 3, 6};
    public AppMain gameLoop;
    public GameWorld world;
    /**
     * Holds only the latest press, so a second key before the next tick replaces the first.
     */
    private volatile int pendingKey;
    private int selected;
    private int top;

    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    /**
     * The codes that the key handlers of ScoreCanvas test: keys 2, 8, 4, 6, 5, 0, 1, 3, 7 and 9 give
     * 1 to 512, the left and right soft keys 1024 and 2048. Other codes are returned as they are.
     */
    public final int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            case -6:
                return 1024;
            case -7:
                return 2048;
        }
        return keyCode;
    }

    // Called by the game loop on each tick.
    final void handleKey() {
        int keyCode = pendingKey;
        // Cleared before handling, so a key pressed while open blocks in launch waits here for the
        // next tick.
        pendingKey = 0;
        if (keyCode == 0) {
            return;
        }
        int key = mapKey(keyCode);
        // Checked beside mapKey, so both the digit keys and the device's own arrow and fire keys
        // work.
        int action = getGameAction(keyCode);
        if (key == 1 || action == UP) {
            // Clamped, not wrapped: Up on entry 0 stays at 0, and Down on entry 13 stays at 13.
            selected = Math.max(selected - 1, 0);
        } else if (key == 2 || action == DOWN) {
            selected = Math.min(selected + 1, entries.length - 1);
        } else if (key == 16 || key == 1024 || action == FIRE) {
            open(selected);
        }
    }

    private void open(int entry) {
        // The loop is not paused here: launch runs on the loop's own thread, so no tick runs until
        // it returns. Entry 3, for instance, gives mode 6.
        if (entry < scoreModes.length) {
            scoreScreenOpen = true;
            ScoreCanvas.launch(GameMIDlet.instance, this, world, scoreModes[entry]);
            return;
        }
        dialogOpen = true;
        // The loop keeps waiting but skips handleKey and repaint until resume is called.
        gameLoop.pause();
        GameStatusForm form = new GameStatusForm(this);
        Hero hero = world.units[0][0];
        switch (entry) {
            case 4:
                form.showUnlockPrompt();
                break;
            case 5:
                form.showLocalizedAll();
                break;
            case 6:
                form.showLevelLimit(0);
                break;
            case 7:
                form.showLevelLimitNoRemind();
                break;
            case 8:
                form.showGoldPrompt();
                break;
            case 9:
                form.showSavePrompt();
                break;
            case 10:
                form.showDoubleExpPrompt();
                break;
            case 11:
                form.showMasterUp(hero, world);
                break;
            case 12:
                form.showFullRestore(hero, world);
                break;
            // Only entry 13 gets here, since selected never passes 13.
            default:
                form.showDoubleMoney();
                break;
        }
        Display.getDisplay(GameMIDlet.instance).setCurrent(form);
        new Thread(form).start();
    }

    // The selected entry is marked with "> " and kept in view.
    protected final void paint(Graphics g) {
        // There is always at least one row. With a height of 100 and lineHeight 14, rows is 7, and
        // selecting entry 9 from top 0 sets top to 3, showing entries 3 to 9.
        int rows = Math.max(getHeight() / lineHeight, 1);
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.setFont(font);
        for (int i = top; i < entries.length && i < top + rows; i++) {
            g.drawString((i == selected ? "> " : "  ") + entries[i], 2, (i - top) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
