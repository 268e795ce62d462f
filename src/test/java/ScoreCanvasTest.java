/*
 * Checks the score screens through the emulated phone. It covers list navigation, the records
 * table, moving between screens with keys 4 and 6, the result rule, text wrapping, the portal
 * request, a chapter result and mapKey. Each test starts from rank 0 and chapter scores 10 to 80.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class ScoreCanvasTest {

    @Before
    public void startGame() {
        Phone.start();
        Phone.records(0, 10, 20, 30, 40, 50, 60, 70, 80);
    }

    @Test
    public void startShowsTheListAndKeysMoveTheSelection() {
        Phone.open("Таблица рекордов");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);
        assertTrue(Phone.screen().contains("> Таблица рекордов\n  Online\n"));
        Phone.key('8');
        Phone.waitForText("> Online");
        // getKeyCode(DOWN) reaches handleKey through getGameAction rather than mapKey.
        Phone.key(Phone.game().getKeyCode(Canvas.DOWN));
        Phone.waitForText("> Услуги");
        Phone.key(Phone.game().getKeyCode(Canvas.UP));
        Phone.waitForText("> Online");
        assertTrue(Phone.screen().contains("Двойные деньги"));
    }

    @Test
    public void recordsTableShowsScoresTotalAndResultAndCyclesScreens() {
        Phone.open("Таблица рекордов");
        Phone.waitForText("Глава 1-я10 очков");
        String table = Phone.screen();
        // 10 + 20 + ... + 80 = 360, and 360 / 8 = 45.
        assertTrue(table, table.contains("Глава 8-я\n80 очков\nНакоплено\n360 очков\nРезультат\n45 очков"));
        // The content fits the view, so neither a move down nor up scrolls it.
        Phone.key('8');
        Phone.key('2');
        assertEquals(table, Phone.screen());
        // Key 6 steps forward through the table, Online, the result, then the table again; key 4
        // steps back, so from the table it reaches the result.
        Phone.key('6');
        Phone.waitForText("Подключиться к www.portal.example");
        Phone.key('6');
        Phone.waitForText("Результат игры: 45 очков");
        Phone.key('6');
        Phone.waitForText("Глава 1-я");
        Phone.key('4');
        Phone.waitForText("Результат игры: 45 очков");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);
        Phone.key('8');
        Phone.waitForText("> Online");
    }

    @Test
    public void resultIsAnEighthOfTheTotalRaisedTo25ByRank400() {
        Phone.open("Услуги");
        // Each case gives the rank, every chapter's score and the expected result. Eight 8s total
        // 64 and give 8, which is raised to 25 at rank 400 but not at 399. Eighty each gives 80,
        // above 25, so it stays. -8 each gives -8, which is raised to 25.
        int[][] cases = {{0, 8, 8}, {399, 8, 8}, {400, 8, 25}, {400, 80, 80}, {400, -8, 25}};
        for (int[] c : cases) {
            Phone.records(c[0], c[1], c[1], c[1], c[1], c[1], c[1], c[1], c[1]);
            // Leaving and coming back makes the screen show the records just written.
            Phone.key('4');
            Phone.waitForText("Online");
            Phone.key('6');
            Phone.waitForText("Результат игры: " + c[2] + " очков");
        }
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void servicesTextWrapsAtTheWidthAndAtNewlines() {
        Phone.open("Услуги");
        Phone.waitForText("Результат игры: 45");
        ScoreCanvas canvas = (ScoreCanvas) Phone.current();
        String screen = Phone.screen();
        // The lines after the last "Назад" label are the wrapped text; the 6 skips that label and
        // its newline.
        String[] lines = screen.substring(screen.lastIndexOf("Назад\n") + 6).split("\n");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            int width = 0;
            for (char c : lines[i].toCharArray()) {
                // Each character counts its width plus one pixel, against a limit 40 pixels
                // narrower than the canvas.
                width += ScoreCanvas.font.charWidth(c) + 1;
            }
            assertTrue(lines[i], width <= canvas.width - 40);
            joined.append(lines[i]);
        }
        assertTrue(joined.toString().startsWith("Результат игры: 45 очков. Игра локализована"));
        assertTrue(Phone.screen().contains("\nЧтобы вернуться"));
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void onlineHandsThePortalToThePhone() {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Each message that MicroEmulator reports is collected, and the platform request shows up
        // among them.
        Message.addListener((level, title, text, error) -> requests.add(text));
        Phone.open("Online");
        Phone.waitForText("Подключиться к www.portal.example");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);
        Phone.waitFor("the request", () -> requests.toString().contains("URL: http://www.portal.example"));
    }

    @Test
    public void chapterResultShowsReceivedAllowedAccumulatedAndResult() {
        Phone.game().world.currentChapter = 2;
        ScoreCanvas.receivedScore = 7;
        Phone.open("Результат");
        // Chapter 2 makes the allowed score 30, the third chapter's record, while the received
        // score comes from receivedScore.
        Phone.waitForText("Получено 7 очков\nДопустимо 30 очков\nНакоплено 360 очков\nРезультат 45 очков".replace("\n", ""));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);
        // Both values are static or live on the one shared game, so they are put back for the next
        // test.
        Phone.game().world.currentChapter = 0;
        ScoreCanvas.receivedScore = 0;
    }

    @Test
    public void mapKeyTurnsPhoneKeysIntoHandlerCodes() {
        String keys = "2846501379";
        for (int i = 0; i < keys.length(); i++) {
            // The digit keys in the order 2, 8, 4, 6, 5, 0, 1, 3, 7, 9 map to 1, 2, 4 and so on up
            // to 512.
            assertEquals(1 << i, Phone.game().mapKey(keys.charAt(i)));
        }
        assertEquals(1024, Phone.game().mapKey(Phone.LEFT_SOFT));
        assertEquals(2048, Phone.game().mapKey(Phone.RIGHT_SOFT));
        // '*' has code 42 and no mapping, so it comes back as 42.
        assertEquals(42, Phone.game().mapKey('*'));
    }
}
