/*
 * Shows a full-screen score screen with seven modes: a per-chapter score table, a connect prompt,
 * result text, digit entry, upload result, score summary and an uploading notice. launch() sets
 * the starting mode, shows the canvas, starts its run() loop on a new thread and blocks the
 * calling thread until exit() clears the static waiting flag, then restores the previous screen.
 * On each 85 ms tick, run() passes the last key from keyPressed to the handler for the current
 * mode, which may rebuild the wrapped text lines, move scrollOffset or switch modes through
 * setMode, and then repaints. Mode, title, scores and scroll position are static, so they are set
 * before the canvas exists and are shared across launches.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ScoreCanvas extends FullCanvas implements Runnable {

	public static final Font font;
    /**
     * Current screen, 1 to 7; paint and processKey both switch on it, and setMode is the path that
     * also resets scroll and title.
     */
    public static int mode;
    /**
     * Loop flag for run(); launch sets it and exit clears it, so the loop ends after the tick in
     * progress.
     */
    public static boolean running;
    /**
     * Set from outside this class and shown only in the mode 6 summary.
     */
    public static int receivedScore;
    private static Display display;
    /**
     * Cap on the digits in input, checked before each digit is appended in handleTextInput.
     */
    private static int maxInputLength;
    private static int totalScore;
    private static int resultScore;
    /**
     * Ten slots, but loadRankScores fills only indexes 0 to 7 and the table shows eight rows;
     * computeTotals still sums all ten.
     */
    private static int[] chapterScores;
    private static String title;
    public int width;
    public int height;
    public int centerX;
    /**
     * Written by keyPressed on the event thread and consumed once by processKey on the loop
     * thread; a later press within one tick replaces an earlier one.
     */
    private int pendingKey;
    public GameContext context;
    private PlayerSettings settings;
    private BattleTask battleTask;
    GameWorld world;
    /**
     * Digits typed in mode 4; at 13 characters further digits are ignored, and deleting from empty
     * does nothing.
     */
    private String input;
    private boolean showScrollbar;
    private boolean showHeader;
    /**
     * Layout in pixels: contentTop is where the clipped text area starts, just below the band
     * drawn at rows 21 to 24, and bottomMargin keeps text above the button labels.
     */
    private int headerY;
    private int titleY;
    private int textX;
    private int rightMargin;
    private int lineHeight;
    private int contentTop;
    private int bottomMargin;
    private int viewHeight;
    /**
     * Vertical shift of the text, always zero or negative: zero shows the first line, and each
     * scroll step moves it by lineHeight.
     */
    private static int scrollOffset;
    /**
     * Wrapped lines shown by the text modes; the handlers rebuild them on every tick, so they
     * follow width and the current scores.
     */
    String[] lines;
    /**
     * Volatile, so the busy-waiting caller in awaitDone sees the change made by the canvas thread
     * in signalDone.
     */
    private static volatile boolean waiting;

    static {
        font = GameContext.font;
        maxInputLength = 13;
        chapterScores = new int[10];
        title = "";
    }

    /**
     * viewHeight is the clipped text area between contentTop and bottomMargin; a 208-pixel-tall
     * canvas gives 208 - 30 - 15 = 163.
     */
    private ScoreCanvas(GameContext context, GameWorld world) {
        input = "";
        headerY = 12;
        titleY = 4;
        textX = 20;
        rightMargin = 20;
        lineHeight = GameContext.lineHeight;
        contentTop = 30;
        bottomMargin = 15;
        this.context = context;
        this.world = world;
        width = this.context.getWidth();
        height = this.context.getHeight();
        centerX = width >> 1;
        new GameStatusForm(this.context);
        viewHeight = height - contentTop - bottomMargin;
    }

    /**
     * Sets running before the canvas thread starts, so run() does not see false and return at
     * once.
     */
    private static void startWithMode(int mode) {
        running = true;
        setMode(mode);
    }

    /**
     * Layers are drawn back to front: background and title, corner labels, header arrows, scroll
     * arrows, then the mode's text, which clips itself to the content area.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        drawBackground(g);
        drawButtons(g);
        if (showHeader) {
            drawHeader(g);
        }
        if (showScrollbar) {
            drawScrollbar(g);
        }
        switch (mode) {
            case 1:
                drawRecordTable(g);
                return;
            case 2:
                drawStatusLines(g);
                return;
            case 3:
                drawInfoLines(g);
                return;
            case 4:
                drawInputBox(g);
                return;
            case 5:
                drawCenteredLines(g);
                return;
            case 6:
                drawMiddleLines(g);
                return;
            case 7:
                drawUploadingLines(g);
                break;
        }
    }

    /**
     * The raw code is mapped through context.mapKey only when a key is pending, and 0 means "no
     * key" to every handler. The slot is cleared before dispatch, so a press is acted on once even
     * if the handler switches mode.
     */
    private void processKey() {
        int key = pendingKey;
        if (key != 0) {
            key = context.mapKey(key);
        }
        pendingKey = 0;
        switch (mode) {
            case 1:
                handleRecordKey(key);
                return;
            case 2:
                handleConnectKey(key);
                return;
            case 3:
                handleResultKey(key);
                return;
            case 4:
                handleRetryKey(key);
                return;
            case 5:
                handleUploadResult(key);
                return;
            case 6:
                handleScoreSummary(key);
                return;
            case 7:
                handleUploading();
                break;
        }
    }

    @Override
    public final void run() {
        // One tick handles input, then repaints and waits for the paint to finish, so each
        // handler's new lines and scroll are drawn before the sleep.
        while (running) {
            processKey();
            repaint();
            serviceRepaints();
            sleep(85);
        }
    }

    /**
     * getGameAction can throw IllegalArgumentException for an unknown code, which is swallowed
     * here. When no direction or fire action matches, the raw code is kept, so digit and soft keys
     * still reach the handlers.
     */
    protected final void keyPressed(int keyCode) {
        int original = keyCode;
        try {
            pendingKey = gameActionToKey(keyCode);
        } catch (Exception ex) {
        }
        if (pendingKey == 0) {
            pendingKey = original;
        }
    }

    /**
     * Turns directions and fire into their keypad digits, so mapKey sees the same code for a
     * joystick and a number key; for example, FIRE becomes KEY_NUM5.
     */
    private int gameActionToKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                return KEY_NUM2;
            case LEFT:
                return KEY_NUM4;
            case RIGHT:
                return KEY_NUM6;
            case DOWN:
                return KEY_NUM8;
            case FIRE:
                return KEY_NUM5;
        }
        return 0;
    }

    /**
     * Every switch resets the scroll to the top. Modes 1, 3 and 6 reload the scores through
     * computeTotals, while mode 5 keeps the title it had before.
     */
    private static void setMode(int newMode) {
        mode = newMode;
        scrollOffset = 0;
        switch (mode) {
            case 1:
                title = "\u0422\u0430\u0431\u043B\u0438\u0446\u0430 \u0440\u0435\u043A\u043E\u0440\u0434\u043E\u0432";
                computeTotals();
                return;
            case 2:
                title = "Online";
                return;
            case 3:
                title = "\u0423\u0441\u043B\u0443\u0433\u0438";
                computeTotals();
                return;
            case 4:
                title = "\u041D\u0435\u0442 \u0441\u0432\u044F\u0437\u0438!";
                return;
            case 6:
                computeTotals();
                title = "\u0420\u0435\u0437\u0443\u043B\u044C\u0442\u0430\u0442";
                return;
            case 7:
                title = "\u041D\u0435\u0442 \u0441\u0432\u044F\u0437\u0438!";
                return;
        }
    }

    /**
     * Unblocks launch through signalDone; running is already false by then, so the loop stops
     * after the current tick before launch restores the previous screen.
     */
    private void exit() {
        running = false;
        GameContext.scoreScreenOpen = false;
        signalDone();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left and right corner labels, anchored to the bottom corners; mode 1 has only the right one
     * and mode 7 has none.
     */
    private void drawButtons(Graphics g) {
        switch (mode) {
            case 1:
                drawOutlinedText(g, 16777215, "\u041D\u0430\u0437\u0430\u0434", width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 2:
                drawOutlinedText(g, 16777215, "Online", 0, height, Graphics.BOTTOM | Graphics.LEFT);
                drawOutlinedText(g, 16777215, "\u041D\u0430\u0437\u0430\u0434", width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 3:
                drawOutlinedText(g, 16777215, "\u041F\u043E\u0434\u043A\u043B\u044E\u0447\u0435\u043D\u0438\u0435", 0, height, Graphics.BOTTOM | Graphics.LEFT);
                drawOutlinedText(g, 16777215, "\u041D\u0430\u0437\u0430\u0434", width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 4:
                drawOutlinedText(g, 16777215, "No connect", 0, height, Graphics.BOTTOM | Graphics.LEFT);
                drawOutlinedText(g, 16777215, "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C", width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 5:
                drawOutlinedText(g, 16777215, "Online", 0, height, Graphics.BOTTOM | Graphics.LEFT);
                drawOutlinedText(g, 16777215, "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C", width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 6:
                drawOutlinedText(g, 16777215, "No connect", 0, height, Graphics.BOTTOM | Graphics.LEFT);
                drawOutlinedText(g, 16777215, "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C", width, height, Graphics.BOTTOM | Graphics.RIGHT);
                return;
        }
    }

    /**
     * Four black copies shifted by one pixel, then the colored text on top, give a one-pixel
     * outline.
     */
    private static void drawOutlinedText(Graphics g, int color, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Wraps text greedily by pixel width and counts the lines so splitLines can size its array.
     * Each character costs its font width plus one pixel of spacing. With 6-pixel characters and
     * width 100, fourteen characters reach 98 and the fifteenth makes 105, so a newline is
     * inserted before it and the new line starts at 7. The inserted counter shifts the buffer
     * index past earlier insertions, and the appended newline plus the final increment keep the
     * last line.
     */
    private static String[] splitText(String text, Font font, int width) {
        if (text == null || font == null) {
            return new String[]{"BUG split: " + text};
        }
        StringBuffer buffer = new StringBuffer(text);
        char[] chars = text.toCharArray();
        int len = chars.length;
        int lineWidth = 0;
        int lineCount = 0;
        int inserted = 0;
        for (int i = 0; i < len; i++) {
            if (chars[i] == '\n') {
                lineCount++;
                lineWidth = 0;
            } else {
                lineWidth += font.charWidth(chars[i]) + 1;
                if (lineWidth > width) {
					buffer.insert(i + inserted, '\n');
                    lineCount++;
                    inserted++;
                    lineWidth = font.charWidth(chars[i]) + 1;
                }
            }
        }
        lineCount++;
        buffer.append('\n');
        return splitLines(buffer.toString(), '\n', lineCount);
    }

    /**
     * Cuts text into count pieces at each separator. When count is zero or less, it is first set
     * to one more than the number of separators. Any piece left once the separators run out gets
     * the whole remaining text.
     */
    private static String[] splitLines(String text, char separator, int count) {
        int idx;
        if (count <= 0) {
            count = 1;
            int i = -1;
            while ((i = text.indexOf(separator, i + 1)) >= 0) {
                count++;
            }
            if (count < 0) {
                return new String[]{text};
            }
        }
        String[] lines = new String[count];
        for (int line = 0; line < count; line++) {
            if ((idx = text.indexOf(separator)) == -1) {
                lines[line] = text;
            } else {
                lines[line] = text.substring(0, idx);
                text = text.substring(idx + 1);
            }
        }
        return lines;
    }

    /**
     * Runs on the calling thread and returns only after exit(). The previous Displayable is saved
     * so it can be shown again, and the game is then resumed with the same world.
     */
    public static void launch(MIDlet midlet, GameContext context, GameWorld world, int mode) {
        startWithMode(mode);
        display = Display.getDisplay(midlet);
        Displayable previous = display.getCurrent();
        ScoreCanvas canvas = new ScoreCanvas(context, world);
        display.setCurrent(canvas);
        Thread thread = new Thread(canvas);
        thread.start();
        awaitDone();
        display.setCurrent(previous);
        AppMain.game.resume(world);
    }

    // Blocks the caller until signalDone() is called
    private static void awaitDone() {
        waiting = true;
        while (waiting) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void signalDone() {
        waiting = false;
    }

    /**
     * Two frames of headerArrows, at the left and right edges of the title band.
     */
    private void drawHeader(Graphics g) {
        world.headerArrows.drawFrame(g, 0, 0, headerY, Graphics.VCENTER | Graphics.LEFT);
        world.headerArrows.drawFrame(g, 1, width, headerY, Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * Top arrow just under contentTop and bottom arrow one line above the bottom margin, both at
     * the right edge.
     */
    private void drawScrollbar(Graphics g) {
        world.scrollArrows.drawFrame(g, 0, width, contentTop + 5, Graphics.TOP | Graphics.RIGHT);
        world.scrollArrows.drawFrame(g, 1, width, height - (lineHeight + bottomMargin), Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * Resets the clip left by the previous frame's content drawing, so the full screen is cleared.
     * It then draws one-pixel edge lines at the top and bottom and a band around rows 21 to 24
     * under the title.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(4602749);
        g.fillRect(0, 0, width, height);
        g.setColor(240, 199, 101);
        g.fillRect(0, 0, width, 1);
        g.fillRect(0, height - 1, width, 1);
        g.fillRect(0, 22, width, 2);
        g.setColor(169, 127, 26);
        g.fillRect(0, 1, width, 1);
        g.fillRect(0, height - 2, width, 1);
        g.fillRect(0, 21, width, 1);
        g.fillRect(0, 24, width, 1);
        g.setColor(255, 255, 255);
        g.drawString(title, centerX, titleY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Rows 0 to 7 hold the chapters, rows 8 and 9 are left blank, the total is on row 10 and the
     * result on row 11. That makes 12 rows, which is the height handleRecordKey uses for
     * scrolling.
     */
    private void drawRecordTable(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, contentTop, width, viewHeight);
        int offset = 0;
        for (int chapter = 0; chapter < 8; chapter++) {
            g.drawString(chapterTitle(chapter), textX, contentTop + offset + scrollOffset, Graphics.TOP | Graphics.LEFT);
            g.drawString(chapterScores[chapter] + " \u043E\u0447\u043A\u043E\u0432",
            		width - rightMargin, contentTop + offset + scrollOffset, Graphics.TOP | Graphics.RIGHT);
            offset += lineHeight;
        }
        // offset is 8 * lineHeight after the loop, so adding two lines skips two blank rows.
        int totalRow = offset + lineHeight * 2;
        g.drawString("\u041D\u0430\u043A\u043E\u043F\u043B\u0435\u043D\u043E", textX, contentTop + totalRow + scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString(totalScore + " \u043E\u0447\u043A\u043E\u0432",
        		width - rightMargin, contentTop + totalRow + scrollOffset, Graphics.TOP | Graphics.RIGHT);
        int resultRow = totalRow + lineHeight;
        g.drawString("\u0420\u0435\u0437\u0443\u043B\u044C\u0442\u0430\u0442", textX, contentTop + resultRow + scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawString(resultScore + " \u043E\u0447\u043A\u043E\u0432",
        		width - rightMargin, contentTop + resultRow + scrollOffset, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawInfoLines(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, contentTop, width, viewHeight);
        int offset = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], textX, contentTop + offset + scrollOffset, Graphics.TOP | Graphics.LEFT);
                offset += lineHeight;
            }
        }
    }

    private void drawStatusLines(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, contentTop, width, viewHeight);
        int offset = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], textX, contentTop + offset + scrollOffset, Graphics.TOP | Graphics.LEFT);
                offset += lineHeight;
            }
        }
    }

    /**
     * The white box at the top of the content area shows the typed digits in black. The message
     * lines start 25 pixels lower, just under the 20-pixel box.
     */
    private void drawInputBox(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, contentTop, width, viewHeight);
        int offset = 0;
        g.fillRect(20, contentTop + 5, width - 40, 20);
        g.setColor(0);
        g.drawString(input, 20, contentTop + 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], textX, contentTop + offset + scrollOffset + 25, Graphics.TOP | Graphics.LEFT);
                offset += lineHeight;
            }
        }
    }

    private void drawCenteredLines(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, contentTop, width, viewHeight);
        int offset = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], width >> 1, contentTop + offset + scrollOffset + 50, Graphics.TOP | Graphics.HCENTER);
                offset += lineHeight;
            }
        }
    }

    /**
     * Starts two lines above the middle of the view, so four lines come out centred. With
     * viewHeight 100 and lineHeight 15, top = 50 - 30 + 30 = 50, and the block spans 50 to 110
     * around the view's middle at 80.
     */
    private void drawMiddleLines(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, contentTop, width, viewHeight);
        int top = (viewHeight >> 1) - lineHeight * 2 + contentTop;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], width >> 1, top + scrollOffset, Graphics.TOP | Graphics.HCENTER);
                top += lineHeight;
            }
        }
    }

    private void drawUploadingLines(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, contentTop, width, viewHeight);
        int offset = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], width >> 1, contentTop + offset + scrollOffset + 50, Graphics.TOP | Graphics.HCENTER);
                offset += lineHeight;
            }
        }
    }

    /**
     * The chapter argument is zero-based, so the label shows chapter + 1.
     */
    private static String chapterTitle(int chapter) {
        return "\u0413\u043B\u0430\u0432\u0430 " + (chapter + 1) + "-\u044F";
    }

    /**
     * Code 2048 leaves through exit, and codes 1 and 2 scroll the fixed 12-row table. Codes 4 and
     * 8 then move to the neighbouring mode.
     */
    private void handleRecordKey(int key) {
        showHeader = true;
        int contentHeight = lineHeight * 12;
        int maxScroll = contentHeight - viewHeight;
        switch (key) {
            case 1024:
            case KEY_NUM5:
                break;
            case 2048:
                exit();
                break;
        }
        updateScroll(key, contentHeight, maxScroll);
        navigateMode(key);
    }

    /**
     * The text is wrapped to the space between textX and rightMargin and rebuilt each tick, so it
     * shows the current resultScore. Code 2048 exits, while 1024 or KEY_NUM5 moves on to the
     * digit-entry mode 4.
     */
    private void handleResultKey(int key) {
        showHeader = true;
        lines = splitText("\u0420\u0435\u0437\u0443\u043B\u044C\u0442\u0430\u0442 \u0438\u0433\u0440\u044B: "
                + resultScore
                + " \u043E\u0447\u043A\u043E\u0432. \u0418\u0433\u0440\u0430 \u043B\u043E\u043A\u0430\u043B\u0438\u0437\u043E\u0432\u0430\u043D\u0430, \u043F\u043E\u044D\u0442\u043E\u043C\u0443 \u0432\u044B \u043D\u0435 \u043C\u043E\u0436\u0435\u0442\u0435 \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0441\u0432\u043E\u0439 \u0440\u0435\u0437\u0443\u043B\u044C\u0442\u0430\u0442 \u0432 \u043E\u0431\u0449\u0443\u044E \u0442\u0430\u0431\u043B\u0438\u0446\u0443 \u0440\u0435\u043A\u043E\u0440\u0434\u043E\u0432! \n\u0427\u0442\u043E\u0431\u044B \u0432\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F, \u043D\u0430\u0436\u043C\u0438\u0442\u0435 \u043F\u0440\u0430\u0432\u0443\u044E soft-\u043A\u043B\u0430\u0432\u0438\u0448\u0443!",
                font, width - textX - rightMargin);
        int contentHeight = lineHeight * lines.length;
        int maxScroll = contentHeight - viewHeight;
        switch (key) {
            case 2048:
                running = false;
                exit();
                break;
            case 1024:
            case KEY_NUM5:
                setMode(4);
                break;
        }
        updateScroll(key, contentHeight, maxScroll);
        navigateMode(key);
    }

    /**
     * Code 1024 or KEY_NUM5 starts a ConnectTask on its own thread, waits one second and then
     * closes the screen, leaving the task running. Code 2048 closes without connecting.
     */
    private void handleConnectKey(int key) {
        showHeader = true;
        lines = splitText("\u041F\u043E\u0434\u043A\u043B\u044E\u0447\u0438\u0442\u044C\u0441\u044F \u043A \nwww.portal.example", font, width - textX - rightMargin);
        int contentHeight = lineHeight * lines.length;
        int maxScroll = contentHeight - viewHeight;
        switch (key) {
            case 2048:
                running = false;
                exit();
                break;
            case 1024:
            case KEY_NUM5:
                ConnectTask task = new ConnectTask(0, context);
                new Thread(task).start();
                sleep(1000);
                exit();
                break;
        }
        updateScroll(key, contentHeight, maxScroll);
        navigateMode(key);
    }

    /**
     * Code 1024 replaces input with "0" when it has fewer than five digits, uploads it with
     * resultScore and switches to the uploading mode 7. Code 2048 uploads with "0" and closes the
     * screen. The key then still goes to handleTextInput, which appends nothing for 1024 or 2048.
     */
    private void handleRetryKey(int key) {
        lines = splitText("\u041D\u0435 \u043F\u044B\u0442\u0430\u0439\u0442\u0435\u0441\u044C \u043F\u043E\u0432\u0442\u043E\u0440\u0438\u0442\u044C! \u0418\u0433\u0440\u0430 \u043B\u043E\u043A\u0430\u043B\u0438\u0437\u043E\u0432\u0430\u043D\u0430.\n\u0427\u0442\u043E\u0431\u044B \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C \u0438\u0433\u0440\u0443, \u043D\u0430\u0436\u043C\u0438\u0442\u0435 \u043F\u0440\u0430\u0432\u0443\u044E soft-\u043A\u043B\u0430\u0432\u0438\u0448\u0443!",
        		font, width - 50);
        showHeader = false;
        switch (key) {
            case 1024:
                if (input.length() < 5) {
                    input = "0";
                }
                settings = new PlayerSettings("011", input, String.valueOf(resultScore));
                startUpload();
                setMode(7);
                break;
            case 2048:
                System.out.println("\u041D\u0430\u0437\u0430\u0434");
                settings = new PlayerSettings("011", "0", String.valueOf(resultScore));
                startUpload();
                running = false;
                exit();
                break;
        }
        handleTextInput(key);
    }

    /**
     * Only the first call on this canvas creates the task, with the settings current at that
     * moment; every call starts it and then pauses the loop for 300 ms.
     */
    private void startUpload() {
        if (battleTask == null) {
            battleTask = new BattleTask(settings, 0);
        }
        battleTask.start();
        sleep(300);
    }

    /**
     * The message depends on battleTask.noConnection, so this mode needs the task set up by
     * startUpload earlier in mode 4.
     */
    private void handleUploadResult(int key) {
        showHeader = false;
        if (battleTask.noConnection) {
            lines = splitText("NO CONNECT", font, width - 40);
        } else {
            lines = splitText("\u79EF\u5206\u4E0A\u4F20\u5931\u8D25,\u8BF7\u8FD4\u56DE\u91CD\u65B0\u4E0A\u4F20.", font, width - 40);
        }
        switch (key) {
            case 1024:
                ConnectTask task = new ConnectTask(0, context);
                new Thread(task).start();
                sleep(1000);
                exit();
                break;
            case 2048:
                running = false;
                exit();
                break;
        }
        showScrollbar = false;
    }

    /**
     * Builds four lines: the received score, the current chapter's entry in chapterScores, the
     * total and the result. world.currentChapter is used as an index into the 10-slot array. Code
     * 1024 goes to mode 4 and code 2048 closes the screen.
     */
    private void handleScoreSummary(int key) {
        showHeader = false;
        String scoreText = "\u041F\u043E\u043B\u0443\u0447\u0435\u043D\u043E " + receivedScore + " \u043E\u0447\u043A\u043E\u0432";
        String allowed = "\u0414\u043E\u043F\u0443\u0441\u0442\u0438\u043C\u043E " + chapterScores[world.currentChapter] + " \u043E\u0447\u043A\u043E\u0432";
        String accumulated = "\u041D\u0430\u043A\u043E\u043F\u043B\u0435\u043D\u043E " + totalScore + " \u043E\u0447\u043A\u043E\u0432";
        String result = "\u0420\u0435\u0437\u0443\u043B\u044C\u0442\u0430\u0442 " + resultScore + " \u043E\u0447\u043A\u043E\u0432";
        lines = splitText(scoreText + "\n" + allowed + "\n" + accumulated + "\n" + result, font, width - 40);
        switch (key) {
            case 1024:
                setMode(4);
                return;
            case 2048:
                exit();
                return;
        }
    }

    /**
     * Polls the task once per tick and moves to the result mode 5 when it reports finished. The
     * two leading newlines push the text down by two lines.
     */
    private void handleUploading() {
        showHeader = false;
        lines = splitText("\n\n\u4E0A\u4F20\u4E2D...", font, width - 40);
        if (battleTask.finished) {
            setMode(5);
        }
    }

    private void handleTextInput(int key) {
        // At most 13 characters. The raw keypad codes and the mapped codes 1..512 each add one
        // digit. KEY_STAR or 262144 deletes the last digit.
        if (input.length() < maxInputLength) {
            switch (key) {
                case 1:
                case KEY_NUM2:
                    input += "2";
                    break;
                case 2:
                case KEY_NUM8:
                    input += "8";
                    break;
                case 4:
                case KEY_NUM4:
                    input += "4";
                    break;
                case 8:
                case KEY_NUM6:
                    input += "6";
                    break;
                case 16:
                case KEY_NUM5:
                    input += "5";
                    break;
                case 32:
                case KEY_NUM0:
                    input += "0";
                    break;
                case KEY_NUM1:
                case 64:
                    input += "1";
                    break;
                case KEY_NUM3:
                case 128:
                    input += "3";
                    break;
                case KEY_NUM7:
                case 256:
                    input += "7";
                    break;
                case KEY_NUM9:
                case 512:
                    input += "9";
                    break;
            }
        }
        if ((key == KEY_STAR || key == 262144) && input.length() > 0) {
            input = input.substring(0, input.length() - 1);
        }
    }

    /**
     * Stored bytes are signed, so a stored value above 127 reads back negative. The record must
     * hold at least eight bytes.
     */
    private static void loadRankScores() {
        byte[] data = GameStatusForm.readRecord("QQ_RANK");
        for (int i = 0; i < 8; i++) {
            chapterScores[i] = data[i];
        }
    }

    /**
     * Cycles only among modes 1 to 3. Code 4 steps back and wraps from 1 to 3, and code 8 steps
     * forward and wraps from 3 to 1; for example, code 8 in mode 3 gives mode 1.
     */
    private void navigateMode(int key) {
        int current = mode;
        if (key == 4) {
            if (--current < 1) {
                setMode(3);
                return;
            }
            setMode(current);
        } else if (key == 8) {
            if (++current > 3) {
                setMode(1);
                return;
            }
            setMode(current);
        }
    }

    /**
     * Shows the scroll arrows only when the content is taller than the view. Code 1 scrolls up and
     * stops at 0, and code 2 scrolls down; a step is undone when the offset would pass maxScroll
     * plus one line. With lineHeight 15, viewHeight 100 and 12 rows, maxScroll is 180 - 100 = 80,
     * so the lowest offset kept is -90, because -105 exceeds 95.
     */
    private void updateScroll(int key, int contentHeight, int maxScroll) {
        if (contentHeight > viewHeight) {
            showScrollbar = true;
        } else {
            showScrollbar = false;
        }
        if (key == 1) {
            scrollOffset += lineHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
                return;
            }
        } else if (key == 2) {
            scrollOffset -= lineHeight;
            if (Math.abs(scrollOffset) > maxScroll + lineHeight) {
                scrollOffset += lineHeight;
            }
        }
    }

    /**
     * The result is an eighth of the total, rounded down for non-negative sums; a total of 160
     * gives 20. When the first short in the second record is at least 400, the result is raised to
     * a floor of 25. A record shorter than two bytes only prints the IOException and leaves the
     * computed value.
     */
    private static void computeTotals() {
        loadRankScores();
        totalScore = 0;
        for (int i = 0; i < chapterScores.length; i++) {
            totalScore += chapterScores[i];
        }
        resultScore = totalScore >> 3;
        byte[] data = GameStatusForm.readRecord("dream2_qq");
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            short value;
            if ((value = dataStream.readShort()) >= 400 && resultScore < 25) {
                resultScore = 25;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
