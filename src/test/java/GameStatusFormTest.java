/*
 * Drives the paid options end to end on the one emulated phone. Each test opens an option from the
 * game's list and presses its soft keys. It then checks the screen text, the messages that
 * Connection lists as sent and the 8-byte save record. @Before resets the delivery count, records,
 * gold and party, since the game and its static state outlive each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class GameStatusFormTest {
    private static final String[][] prompts = {
            {"Разблокировать игру", "Chargeback неудача"},
            {"Все контрольные пункты", "Chargeback неудача"},
            {"Предел уровня", "Rank ограничения на открытое Failed!"},
            {"Предел уровня без напоминания", "Rank ограничения на открытое Failed!"},
            {"5000 золотых", "Увеличение золото Failed!"},
            {"Сохранение", "Включить функцию архивации Failed!"},
            {"Двойной опыт", "Активация функции двойного провала"},
            {"Мастерство героя", "Обновление Ошибка!"},
            {"Полное восстановление", "Купить восстановить не удалось!"},
            {"Двойные деньги", "Не удалось открыть двойным деньги!"}};
    private Hero hero;

    @Before
    public void startGame() {
        Phone.start();
        Connection.deliver(0);
        // Sets rank 0 and eight chapter scores; this also zeroes bytes 2 to 7 of the save.
        Phone.records(0, 10, 20, 30, 40, 50, 60, 70, 80);
        Hero.gold = 0;
        hero = new Hero();
        // A fresh hero at level 1 with full hp replaces the party, so earlier tests leave no
        // gains.
        Phone.game().world.units[0] = new Hero[]{hero};
    }

    private static byte[] save() {
        return GameStatusForm.readRecord("dream2_qq");
    }

    private static void ok(String text) {
        Phone.command("OK");
        Phone.waitForText(text);
    }

    private static void leave(String label) {
        Phone.command(label);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);
    }

    @Test
    public void unpaidPromptsFailAndGrantNothing() {
        hero.hp = 10;
        for (String[] prompt : prompts) {
            Phone.open(prompt[0]);
            Phone.command("OK");
            Phone.waitForText("Крекс-пекс-фекс...");
            assertEquals(Arrays.asList(), Phone.commands());
            Phone.waitForText(prompt[1]);
            assertEquals(Arrays.asList("Отмена", "OK"), Phone.commands());
            leave("Отмена");
        }
        assertEquals(0, Hero.gold);
        assertEquals(1, hero.level);
        assertEquals(10, hero.hp);
        // Only the level-limit prompts leave a mark: the first sets bit 0 of byte 3, and both set
        // byte 4 to 1.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 1, 0, 0, 0}, save());
        assertTrue(Connection.sent.isEmpty());
    }

    @Test
    public void paidOptionsGrantTheirRewardAndPatchTheirByte() {
        Connection.deliver(1);
        Phone.open("Разблокировать игру");
        ok("Для окончательного доступа ещё раз нажмите ОК!");
        // One message with code 011 for the first step puts 200 into the big-endian rank in bytes
        // 0 and 1.
        assertEquals(Arrays.asList("sms://10000 011"), Connection.sent);
        assertArrayEquals(new byte[]{0, (byte) 200, 0, 0, 0, 0, 0, 0}, save());
        Connection.deliver(2);
        ok("Готово!");
        assertEquals(2, Connection.sent.size());
        // The second OK sends two messages and adds 400, so the rank reads 2 << 8 | 88, which is
        // 600.
        assertEquals(600, save()[0] << 8 | save()[1] & 255);
        leave("Отмена");

        Phone.records(200);
        Connection.deliver(9);
        Phone.open("Все контрольные пункты");
        ok("Готово!");
        // With rank 200 already set, this option sends one message and lifts the rank to 400.
        assertEquals(1, Connection.sent.size());
        assertEquals(400, save()[0] << 8 | save()[1] & 255);
        leave("Отмена");

        GameStatusForm.writeRecord("dream2_qq", new byte[]{1, (byte) 0x90, 0, 4, 1, 0, 0, 0});
        String[][] paid = {{"Предел уровня", "Изменение статуса доступно!"}, {"Двойной опыт", "Выполнено!"},
                {"Двойные деньги", "Выполнено!"}, {"Сохранение", "Игра локализована! Теперь"},
                {"5000 золотых", "Получено!"}, {"Мастерство героя", "Успешно!"}, {"Полное восстановление", "Готово!"}};
        // 97000 plus the 5000 option would pass 99999, the cap that the gold assert expects.
        Hero.gold = 97000;
        Hero dead = new Hero();
        dead.hp = 0;
        dead.mp = 3;
        Phone.game().world.units[0] = new Hero[]{hero, null, dead};
        hero.hp = 1;
        hero.mp = 2;
        for (String[] option : paid) {
            Connection.deliver(9);
            Phone.open(option[0]);
            ok(option[1]);
            assertEquals(option[0], 1, Connection.sent.size());
            assertEquals(Arrays.asList("OK"), Phone.commands());
            leave("OK");
        }
        // The rank stays at 400, while bytes 2 and 5 to 7 turn to 1, byte 3 becomes 0xFF and byte
        // 4 is cleared.
        assertArrayEquals(new byte[]{1, (byte) 0x90, 1, -1, 0, 1, 1, 1}, save());
        assertTrue(GameStatusForm.readFlagTwo());
        assertEquals(99999, Hero.gold);
        assertEquals(2, hero.level);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(hero.maxMp, hero.mp);
        // Restore fills only the living hero: the dead one keeps hp 0 and mp 3, and the null slot
        // causes no failure.
        assertEquals(0, dead.hp);
        assertEquals(3, dead.mp);
    }

    @Test
    public void levelLimitLeftOrFailedSetsItsRemindBit() {
        GameStatusForm.writeRecord("dream2_qq", new byte[]{0, 0, 0, 4, 0, 0, 0, 0});
        Phone.open("Предел уровня");
        leave("Отмена");
        // Leaving sets bit 0 of byte 3, so 4 becomes 5, and sets byte 4 to 1.
        assertArrayEquals(new byte[]{0, 0, 0, 5, 1, 0, 0, 0}, save());
        GameStatusForm form = new GameStatusForm(Phone.game());
        form.showLevelLimit(0);
        // With the same save, the argument alone flips isSlotFree: 0 gives false and 1 gives true.
        assertFalse(form.isSlotFree());
        form.showLevelLimit(1);
        assertTrue(form.isSlotFree());

        GameStatusForm.writeRecord("dream2_qq", new byte[8]);
        Phone.open("Предел уровня");
        ok("Rank ограничения на открытое Failed!");
        // Failing from an empty save gives the same marks as leaving: byte 3 and byte 4 become 1.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 1, 0, 0, 0}, save());
        leave("Отмена");

        GameStatusForm.writeRecord("dream2_qq", new byte[8]);
        Phone.open("Предел уровня без напоминания");
        leave("Отмена");
        assertArrayEquals(new byte[]{0, 0, 0, 0, 1, 0, 0, 0}, save());
    }

    @Test
    public void scoreUploadSendsTheTypedNumberWithTheScore() {
        Phone.open("Услуги");
        Phone.waitForText("Результат игры: 45");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForText("Не пытайтесь повторить!");
        // Fourteen digits are typed but the entry keeps twelve, and '*' adds nothing to that line.
        Phone.keys("12345678901234");
        Phone.key('*');
        String entry = Phone.screen();
        assertTrue(entry, entry.contains("\n123456789012\n"));
        Phone.key(Phone.LEFT_SOFT);
        // deliver(0) from @Before still holds here, and the screen shows the no-connection text.
        Phone.waitForText("NO CONNECT");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);

        Connection.deliver(1);
        Phone.open("Результат");
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("98765");
        Phone.key(Phone.LEFT_SOFT);
        // Even a delivered upload ends on this escaped text. sent holds the code, the typed number
        // and score 45, which is 360 / 8 from the chapter records.
        Phone.waitForText("\u79EF\u5206\u4E0A\u4F20\u5931\u8D25");
        assertEquals(Arrays.asList("sms://10000 011 98765 45"), Connection.sent);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);
    }

    @Test
    public void shortNumbersAndTheRightSoftKeySendZero() {
        Connection.deliver(2);
        Phone.open("Услуги");
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("1234");
        // Four digits are too short, and the upload goes out with 0 as the number.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForText("\u79EF\u5206\u4E0A\u4F20\u5931\u8D25");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.open("Услуги");
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("123456");
        // The right soft key leaves the entry yet still sends 0; the wait covers an upload that
        // finishes after the game is back.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameContext);
        Phone.waitFor("the upload", () -> Connection.sent.size() == 2);
        assertEquals(Arrays.asList("sms://10000 011 0 45", "sms://10000 011 0 45"), Connection.sent);
    }

    @Test
    public void recordHelpersReadTheSaveLayout() {
        // The records made on first start are zero-filled: 8 bytes of save and 10 of chapter
        // scores.
        assertArrayEquals(new byte[8], Phone.firstSave);
        assertArrayEquals(new byte[10], Phone.firstRank);
        GameStatusForm form = new GameStatusForm(Phone.game());
        byte[] max = {1, (byte) 0x90, 1, 0, 0, 1, 0, 1};
        GameStatusForm.writeRecord("dream2_qq", max);
        assertArrayEquals(max, save());
        assertTrue(form.isMaxRank());
        assertFalse(GameStatusForm.isRankInProgress());
        // Each readFlag reads the byte of its number: bytes 2, 4, 5, 6 and 7 here are 1, 0, 1, 0
        // and 1.
        assertEquals("[true, false, true, false, true]", flags());
        // Rank 0x018F is 399, one short of the maximum, which counts as in progress.
        GameStatusForm.writeRecord("dream2_qq", new byte[]{1, (byte) 0x8F, 0, 0, 1, 0, 1, 0});
        assertFalse(form.isMaxRank());
        assertTrue(GameStatusForm.isRankInProgress());
        assertEquals("[false, true, false, true, false]", flags());
        GameStatusForm.writeRecord("dream2_qq", new byte[]{0});
        assertFalse(form.isMaxRank());
        assertFalse(GameStatusForm.isRankInProgress());
        assertEquals("[false, false, false, false, false]", flags());
    }

    private static String flags() {
        return Arrays.toString(new boolean[]{GameStatusForm.readFlagTwo(), GameStatusForm.readFlagFour(),
                GameStatusForm.readFlagFive(), GameStatusForm.readFlagSix(), GameStatusForm.readFlagSeven()});
    }
}
