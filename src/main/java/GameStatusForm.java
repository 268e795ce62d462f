/*
 * Shows one message at a time for a series of unlock offers and keeps their outcome in a small
 * record store. A caller picks an offer through one of the show methods, which sets mode and state
 * and shows OK and Cancel. commandAction only records which button was pressed, and the run loop
 * picks that up every 300 ms in dispatchPending. OK starts a BattleTask with a cost that depends
 * on the mode; the loop then polls that task until it finishes, applies the mode's effect when its
 * result is positive, and shows either a retry prompt or a final message. The static helpers read
 * and patch single bytes of record 1 of an eight-byte save: a short at bytes 0–1, a flag at 2, a
 * bitmask at 3 and flags at 4 to 7.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runs on its own thread through run and receives commands on the UI thread; the two threads meet
 * only through pendingAction and running.
 */
public final class GameStatusForm extends Form implements Runnable, CommandListener {
    private GameContext context;
    private Command okCommand;
    private Command cancelCommand;
    private StringItem messageItem;
    /**
     * Button waiting to be handled: 0 none, 1 OK, 2 Cancel. Each dispatch clears it, so a press is
     * handled by one pass only.
     */
    private int pendingAction;
    /**
     * Dialog phase: -1 idle, 1 waiting for OK or Cancel, 2 waiting for the battle task, 3 showing
     * the outcome with OK only.
     */
    private int state;
    /**
     * Bit index into the bitmask at byte 3 of the save; -1 means none. reset does not clear it, so
     * a value carries over from one offer to the next.
     */
    private int pendingLevel;
    private Hero hero;
    public boolean running;
    /**
     * Selected offer, 1 to 9. It picks the cost in costForMode and the effect and messages in
     * updateState; reset sets it to -1.
     */
    public int mode;
    private PlayerSettings settings;
    /**
     * Created on each OK in state 1; updateState polls its finished flag and then reads result.
     */
    BattleTask battle;
    /**
     * Set only by showMasterUp and showFullRestore, and read by the mode 4 and mode 5 branches of
     * updateState.
     */
    GameWorld world;

    public GameStatusForm(GameContext context) {
        super("");
        // With state -1, dispatchPending ignores buttons until a show method sets state 1.
        this.state = -1;
        this.pendingLevel = -1;
        this.running = true;

        initCommands();
        this.context = context;
        settings = new PlayerSettings("011");
        reset();
    }

    public final void run() {
        try {
            // Polls every 300 ms, so a press takes effect up to that long after it is made. The
            // loop ends once stop clears running; reset sets running again but does not restart a
            // loop that has already returned.
            while (running) {
                dispatchPending();
                pause(300L);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public static void pause(long delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException error) {
            error.printStackTrace();
        }
    }

    private void stop() {
        running = false;
    }

    private void dispatchPending() {
        // Reads and clears the button so each press is handled once. In state 2 the button is
        // still cleared but never used, because updateState ignores it.
        int action = pendingAction;
        pendingAction = 0;
        switch (state) {
            case 1:
                handleAction(action);
                break;
            case 2:
                updateState();
                return;
            case 3:
                handleResult(action);
                return;
            default:
                break;
        }
    }

    /**
     * Runs on the UI thread and only records the button; the run thread does the actual work.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            pendingAction = 1;
            return;
        }

        if (command == cancelCommand) {
            pendingAction = 2;
        }
    }

    private void initCommands() {
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Отмена", Command.BACK, 1);
        messageItem = new StringItem("", "", Item.PLAIN);
        // The commands are created here but attached only by the show helpers further down.
        setCommandListener(this);
    }

    private void reset() {
        // Leaves state and pendingLevel alone; every show method sets state itself.
        running = true;
        mode = -1;
    }

    private void handleAction(int action) {
        switch (action) {
            case 1:
                // OK in state 1 starts the task with the mode's cost and moves to state 2, where
                // updateState takes over on later ticks.
                int cost = costForMode(mode);
                battle = new BattleTask(settings, cost);
                battle.start();
                state = 2;
                messageItem.setText("Крекс-пекс-фекс...");
                // Removing both commands while the task runs keeps new presses from being queued.
                showMessageOnly();
                pause(300L);
                return;
            // Cancel ends the loop and returns to the game screen; for mode 2 exitToMenu also
            // records the refusal.
            case 2:
                stop();
                exitToMenu();
                break;
            default:
                break;
        }
    }

    private void exitToMenu() {
        // For the mode 2 offer, while byte 2 of the save is still false, backing out sets byte 4
        // and, when a bit index is known, that bit in byte 3. The failure path in updateState
        // records the same thing.
        if (mode == 2 && !readFlagTwo()) {
            saveFlag(true);
            if (pendingLevel != -1) {
                saveRemind(pendingLevel);
            }
        }

        // Hands the screen back to the game, clears the dialog flag and resumes the game loop;
        // GameMIDlet.instance must already be set.
        Display.getDisplay(GameMIDlet.instance).setCurrent(context);
        GameContext.dialogOpen = false;
        context.gameLoop.resume();
    }

    private void handleResult(int action) {
        // In state 3 any button ends the dialog; while nothing is pending the loop just waits.
        if (action != 0) {
            stop();
            exitToMenu();
        }
    }

    /**
     * Maps the offer to the number passed to BattleTask. Mode 9 asks only for what is left up to
     * 400: a stored short of 150 gives 250, and once the short reaches 400 it gives 0. Unknown
     * modes also give 0.
     */
    private int costForMode(int playerMode) {
        switch (playerMode) {
            case 1:
                return 400;
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
                return 200;
            case 4:
            case 5:
                return 100;
            case 9:
                return 400 - readRank();
            default:
                return 0;
        }
    }

    private void updateState() {
        // Called on each 300 ms tick in state 2. It returns early until the task reports finished,
        // so the state stays 2 in the meantime.
        if (!battle.finished) {
            return;
        }

        int count = battle.result;
        // A positive result applies the mode's effect before any message is chosen. Zero or less
        // skips the effect and goes straight to the retry prompt.
        if (count > 0) {
            switch (mode) {
                case 1:
                case 9:
                    // Adds the result to the stored short. For example, a stored 200 plus a result
                    // of 200 gives 400, which isMaxRank then reports as reached.
                    saveLevel(count + readRank());
                    break;
                case 2:
                    // Sets byte 2, so later exits from mode 2 no longer record a refusal, and
                    // clears byte 4.
                    markLevelUp();
                    saveFlag(false);
                    break;
                case 3:
                    // Adds 5000 and clamps at 99999: 97000 becomes 99999 rather than 102000.
                    Hero.gold += 5000;
                    if (Hero.gold >= 99999) {
                        Hero.gold = 99999;
                    }
                    break;
                case 4:
                    // Refills hp and mp for each living unit in the first row. Empty slots and
                    // units at zero hp or below are left as they are. Needs world from
                    // showFullRestore.
                    for (int i = 0; i < world.units[0].length; ++i) {
                        if (world.units[0][i] != null && world.units[0][i].hp > 0) {
                            world.units[0][i].hp = world.units[0][i].maxHp;
                            world.units[0][i].mp = world.units[0][i].maxMp;
                        }
                    }
                    break;
                case 5:
                    world.upgradeHero(hero, false);
                    break;
                case 6:
                    markSlotFive();
                    break;
                case 7:
                    markSlotSix();
                    break;
                case 8:
                    markSlotSeven();
                    break;
                default:
                    break;
            }
        }

        // Chooses the message and the next state. Each failure branch returns to state 1 with OK
        // and Cancel so that OK retries; each success breaks out to state 3.
        switch (mode) {
            case 1:
            case 9:
                // Modes 1 and 9 always return to state 1, even on success, so OK can be pressed
                // again until the stored short reaches 400. The rank is read again here, after the
                // write above.
                final int rank = readRank();
                if (rank >= 400) {
                    messageItem.setText("Готово! Автор локализации wap.portal.example");
                } else if (count > 0) {
                    messageItem.setText("Для окончательного доступа ещё раз нажмите ОК!");
                } else if (rank == 200) {
                    messageItem.setText("Chargeback неудача \n " +
                            "\n Вы должны также 2 юаней для того, чтобы " +
                            "активировать все контрольно-пропускные пункты, необходимо" +
                            " отправить сообщение, 2 юаня / статей (за " +
                            "исключением расходов на связь) \n \n ли повторно отправить?");
                } else {
                    messageItem.setText("Chargeback неудача \n " +
                            "\n Вы должны также 4 юаней для того, чтобы " +
                            "активировать все контрольно-пропускные пункты, " +
                            "необходимо отправить 2 сообщения, 2 юаня / " +
                            "статей (за исключением расходов на связь) \n " +
                            "\n ли повторно отправить?");
                }
                state = 1;
                showButtons();
                return;
            case 2:
                // On success, byte 4 is cleared again and saveRemind(999) fills every bit of byte
                // 3.
                if (count > 0) {
                    saveFlag(false);
                    saveRemind(999);
                    messageItem.setText("Изменение статуса доступно!");
                    break;
                }
                // On failure the refusal is recorded: byte 4 is set and, if pendingLevel is known,
                // its bit in byte 3.
                saveFlag(true);
                if (pendingLevel != -1) {
                    saveRemind(pendingLevel);
                }

                messageItem.setText("Rank ограничения на открытое Failed! \n " +
                        "\n Вы должны платить 2 юаня в открытом классе " +
                        "ограничения, отправить сообщение, 2 юаня / статей " +
                        "(за исключением расходов на связь). Ли повторить");
                state = 1;
                showButtons();
                return;
            case 3:
                if (count > 0) {
                    messageItem.setText("Получено!");
                    break;
                }
                messageItem.setText("Увеличение золото Failed! \n " +
                        "\n Вы должны платить 2 юаня к увеличению в " +
                        "5000 золотых, отправить SMS, 2 юаня / статей " +
                        "(за исключением расходов на связь). Ли повторить?");
                state = 1;
                showButtons();
                return;
            case 4:
                if (count > 0) {
                    messageItem.setText("Готово!");
                    break;
                }
                messageItem.setText("Купить восстановить не удалось! \n " +
                        "\n Вам придется заплатить 1 юань, с тем чтобы " +
                        "осуществлять весь реставрации, отправить SMS, 1 юань / статей" +
                        " (за исключением расходов на связь). Ли повторить?");
                state = 1;
                showButtons();
                return;
            case 5:
                if (count > 0) {
                    messageItem.setText("Успешно!");
                    break;
                }
                messageItem.setText("Обновление Ошибка! \n " +
                        "\n Вам придется заплатить 1 юань " +
                        "модернизировать для того, чтобы сделать эту роль, " +
                        "отправить текстовое сообщение, 1 юань / статей" +
                        " (за исключением расходов на связь). Ли повторить?");
                state = 1;
                showButtons();
                return;
            case 6:
                if (count > 0) {
                    messageItem.setText("Выполнено!");
                    break;
                }
                messageItem.setText("Активация функции двойного провала " +
                        "опыт! \n " +
                        "\n Вы должны платить 2 юаня, чтобы открыть " +
                        "двойным опытом, отправьте SMS, 2 юаня / статей " +
                        "(за исключением расходов на связь). " +
                        "Ли повторить?");
                state = 1;
                showButtons();
                return;
            case 7:
                if (count > 0) {
                    messageItem.setText("Выполнено!");
                    break;
                }
                messageItem.setText("Не удалось открыть двойным деньги! \n " +
                        "\n Вы должны платить 2 юаня, чтобы открыть " +
                        "вдвое больше денег, отправить сообщение, 2 юаня / статей" +
                        " (за исключением расходов на связь). Ли повторить?");
                state = 1;
                showButtons();
                return;
            case 8:
                if (count > 0) {
                    messageItem.setText("Игра локализована! " +
                            "Теперь повторно выберите в меню пункт " +
                            "\"сохранить\"...");
                    break;
                }
                messageItem.setText("Включить функцию архивации Failed! \n " +
                        "\n Вы должны платить 2 юаня, чтобы " +
                        "активировать функцию архивирования, отправлять " +
                        "SMS, 2 юаня / статей " +
                        "(за исключением расходов на связь). " +
                        "Ли повторить?");
                state = 1;
                showButtons();
                return;
            default:
                break;
        }

        // Reached after a successful mode 2 to 8, or for any mode not listed above; state 3 waits
        // for a button and then exits.
        state = 3;
        showOkOnly();
    }

    /**
     * Reads the big-endian short at bytes 0–1. A missing store, or a record shorter than two
     * bytes, gives 0.
     */
    private static int readRank() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return 0;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);
        try {
            return input.readShort();
        } catch (Exception error) {
            error.printStackTrace();
            return 0;
        }
    }

    /**
     * Each show method resets, sets the message, mode and state 1, and then shows OK and Cancel.
     * None of them makes the form current or starts the run thread.
     */
    public final void showUnlockPrompt() {
        reset();
        messageItem.setText("Игра локализована! Чтобы продолжить, нажмите ОК!");
        mode = 1;
        state = 1;
        showButtons();
    }

    public final void showLocalizedAll() {
        reset();
        messageItem.setText("Кроме того, необходимо разорвать все" +
                " контрольно-пропускные пункты, чтобы активировать " +
                "игру более свободной Портал" +
                " wap.portal.example");
        // Mode 9 costs 400 minus the stored short instead of a flat 400.
        mode = 9;
        state = 1;
        showButtons();
    }

    public final void showLevelLimit(int playerId) {
        reset();
        messageItem.setText("Герой достиг 10 уровня! Чтобы изменить его " +
                "статус на более благородный, нажмите ОК!");
        mode = 2;
        state = 1;
        // Keeps the bit index that is written to byte 3 if the player refuses or the offer fails.
        pendingLevel = playerId;
        showButtons();
    }

    /**
     * Same offer as showLevelLimit, but pendingLevel keeps its old value: -1 unless an earlier
     * call set it.
     */
    public final void showLevelLimitNoRemind() {
        reset();
        messageItem.setText("Герой достиг 10 уровня! Чтобы изменить его " +
                "статус на более благородный, нажмите ОК!");
        mode = 2;
        state = 1;
        showButtons();
    }

    public final void showGoldPrompt() {
        reset();
        messageItem.setText("Получите премию в 5000 золотых монет!");
        mode = 3;
        state = 1;
        showButtons();
    }

    public final void showSavePrompt() {
        reset();
        messageItem.setText("Чтобы сохранить игру, нажмите ОК!");
        mode = 8;
        state = 1;
        showButtons();
    }

    public final void showDoubleExpPrompt() {
        reset();
        messageItem.setText("Ускоренное накопление опыта юнитами в 2 раза!");
        mode = 6;
        state = 1;
        showButtons();
    }

    public final void showMasterUp(Hero hero, GameWorld gw) {
        reset();
        // Stored for mode 5, which passes hero and uses world to call upgradeHero.
        this.hero = hero;
        world = gw;

        messageItem.setText("Повышение уровня мастерства героя!");
        mode = 5;
        state = 1;
        showButtons();
    }

    public final void showFullRestore(Hero hero, GameWorld gw) {
        reset();
        this.hero = hero;
        // The mode 4 branch reads only world; hero is stored here but that branch does not use it.
        world = gw;

        messageItem.setText("Полное восстановление здоровья юнитов!");
        mode = 4;
        state = 1;
        showButtons();
    }

    public final void showDoubleMoney() {
        reset();
        messageItem.setText("Двойное денежное вознаграждение за поединок!");
        mode = 7;
        state = 1;
        showButtons();
    }

    /**
     * True when the save exists and its stored short is at least 400; any read error gives false.
     */
    public final boolean isMaxRank() {
        ByteArrayInputStream byteStream = null;
        DataInputStream input = null;

        try {
            // Checked first so that a missing store returns false straight away.
            if (!saveExists()) {
                return false;
            }

            final byte[] recordBytes = loadSaveRecord();
            if (recordBytes == null) {
                return false;
            }

            byteStream = new ByteArrayInputStream(recordBytes);
            input = new DataInputStream(byteStream);

            short rank = input.readShort();
            if (rank < 400) {
                return false;
            } else {
                return true;
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            closeStream(byteStream);
            closeStream(input);
            // Passing null makes closeStore return at once; loadSaveRecord has already closed its
            // own store.
            closeStore(null);
        }
        return false;
    }

    /**
     * True only for a stored short strictly between 0 and 400, so a freshly zeroed save and a
     * completed one both give false.
     */
    public static boolean isRankInProgress() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return false;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);

        // If the read fails, rank stays 0 and the method returns false.
        short rank = 0;
        try {
            rank = input.readShort();
        } catch (Exception error) {
            error.printStackTrace();
        }

        if (rank <= 0 || rank >= 400) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the flag at offset 2, which markLevelUp sets; readBoolean treats any nonzero byte as
     * true.
     */
    public static boolean readFlagTwo() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return false;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skip(2L); //пропустить 2 байта
            return input.readBoolean();
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        } finally {
            closeStream(byteStream);
            closeStream(input);
        }
    }

    /**
     * Reads the flag at offset 4, which saveFlag writes. A record too short to reach it gives
     * false.
     */
    public static boolean readFlagFour() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return false;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skip(4L);
            return input.readBoolean();
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        } finally {
            closeStream(byteStream);
            closeStream(input);
        }
    }

    /**
     * True when bit pendingLevel of byte 3 is clear, and also when there is no save. Example: byte
     * 3 = 5 and pendingLevel 1 tests 5 & 2, which is 0, so the result is true.
     */
    public final boolean isSlotFree() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return true;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skip(3L);
            final short bitmask = (short) input.readByte();
            if ((bitmask & 1 << pendingLevel) == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception error) {
            error.printStackTrace();
            return true;
        } finally {
            closeStream(byteStream);
            closeStream(input);
        }
    }

    /**
     * Reads the flag at offset 7, which markSlotSeven sets after a successful mode 8.
     */
    public static boolean readFlagSeven() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return false;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skip(7L);
            return input.readBoolean();
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        } finally {
            closeStream(byteStream);
            closeStream(input);
        }
    }

    /**
     * Reads the flag at offset 5, which markSlotFive sets after a successful mode 6.
     */
    public static boolean readFlagFive() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return false;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skip(5L);
            return input.readBoolean();
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        } finally {
            closeStream(byteStream);
            closeStream(input);
        }
    }

    /**
     * Reads the flag at offset 6, which markSlotSix sets after a successful mode 7.
     */
    public static boolean readFlagSix() {
        final byte[] recordBytes = loadSaveRecord();
        if (recordBytes == null) {
            return false;
        }

        final ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBytes);
        final DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skip(6L);
            return input.readBoolean();
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        } finally {
            closeStream(byteStream);
            closeStream(input);
        }
    }

    private void showButtons() {
        // deleteAll followed by append leaves the form showing only the current message.
        deleteAll();
        append(messageItem);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    private void showMessageOnly() {
        // The message stays on screen with no commands, so no press can be queued while the task
        // runs.
        deleteAll();
        append(messageItem);
        removeCommand(okCommand);
        removeCommand(cancelCommand);
    }

    private void showOkOnly() {
        // Only OK is left attached, and in state 3 handleResult treats it as the way out.
        deleteAll();
        append(messageItem);
        addCommand(okCommand);
        removeCommand(cancelCommand);
    }

    /**
     * Opens the save store without creating it, so a missing store throws and gives null. The
     * store is closed before the bytes are returned.
     */
    private static byte[] loadSaveRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("dream2_qq", false);
            // Record ID 1 is the first record that writeRecord adds to an empty store.
            final byte[] data = store.getRecord(1);
            return data;
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            closeStore(store);
        }
        return null;
    }

    /**
     * Same as loadSaveRecord for any store name: null if the store or record 1 is missing.
     */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            final byte[] data = store.getRecord(1);
            return data;
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            closeStore(store);
        }
        return null;
    }

    private static void closeStream(InputStream stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * Closing problems are printed and swallowed, so callers never see them.
     */
    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }

        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException error) {
            error.printStackTrace();
        } catch (RecordStoreException error) {
            error.printStackTrace();
        }
    }

    /**
     * Checks for the store by opening it without creating it and closing it again.
     */
    private static boolean saveExists() {
        try {
            closeStore(RecordStore.openRecordStore("dream2_qq", false));
            return true;
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    // Returns a copy of the save record with the payload bytes written at the given offset.
    private static byte[] patchRecord(int offset, byte[] payload) {
        byte[] existing = loadSaveRecord();
        // A null result makes writeRecord do nothing, so a bad offset or payload leaves the save
        // unchanged.
        if (offset < 0 || payload == null) {
            return null;
        }

        if (existing == null) {
            // With no save, the patch is applied to an eight-byte zero buffer, the same size the
            // static block creates.
            existing = new byte[8];
        }

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream writer = new DataOutputStream(output);
        try {
            int payloadIndex = 0;
            // The output keeps the existing length, and payload bytes that would fall past its end
            // are dropped. Example: 8 existing bytes, offset 3 and payload {1} copy bytes 0–2 and
            // 4–7 and set byte 3 to 1.
            for (int index = 0; index < existing.length; index++) {
                if (index < offset || index >= offset + payload.length) {
                    writer.writeByte(existing[index]);
                } else if (index >= offset && index < offset + payload.length) {
                    writer.writeByte(payload[payloadIndex]);
                    payloadIndex++;
                }
            }
            return output.toByteArray();
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data) {
        if (data == null) {
            return;
        }

        RecordStore store = null;
        try {
            // Creates the store if needed. An empty store gets its first record added; otherwise
            // record 1 is overwritten in full.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    /**
     * Writes rank as a two-byte big-endian short over bytes 0–1 and leaves the other bytes as they
     * were saved.
     */
    private void saveLevel(int rank) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream writer = new DataOutputStream(output);
        try {
            writer.writeShort(rank);
            writeRecord("dream2_qq", patchRecord(0, output.toByteArray()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private void markLevelUp() {
        System.out.println("updateLevel!");
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final DataOutputStream writer = new DataOutputStream(output);
            writer.writeBoolean(true);
            writeRecord("dream2_qq", patchRecord(2, output.toByteArray()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Updates the bitmask at byte 3. 999 sets every bit, because writeByte keeps only the low
     * eight bits of 0xFFFFFF, which gives 0xFF. -1 writes nothing. Any other id ORs bit id into
     * the stored byte: a stored 1 and id 2 give 5. Only ids 0 to 7 land inside the byte.
     */
    private void saveRemind(int playerId) {
        System.out.println(new StringBuffer().append("updateLevelRemind playerId == ").append(playerId).toString());

        final byte[] existing = loadSaveRecord();
        // Unlike patchRecord, this does nothing when no save exists.
        if (existing == null) {
            return;
        }

        final ByteArrayInputStream input = new ByteArrayInputStream(existing);
        final DataInputStream reader = new DataInputStream(input);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream writer = new DataOutputStream(output);

        try {
            if (playerId == 999) {
                writer.writeByte(0xFFFFFF);
            } else if (playerId == -1) {
                return;
            } else {
                reader.skip(3L);
                writer.writeByte(1 << playerId | reader.readByte());
            }

            byte[] asset = output.toByteArray();
            byte[] updated = patchRecord(3, asset);
            System.out.println(new StringBuffer().append("remind data = ").append(asset[0]).toString());
            writeRecord("dream2_qq", updated);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Writes the flag at byte 4 that readFlagFour reads and exitToMenu and updateState set or
     * clear.
     */
    private void saveFlag(boolean payload) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream writer = new DataOutputStream(output);
        try {
            writer.writeBoolean(payload);
            writeRecord("dream2_qq", patchRecord(4, output.toByteArray()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Sets byte 7 after a successful mode 8; readFlagSeven reads it.
     */
    private void markSlotSeven() {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final DataOutputStream writer = new DataOutputStream(output);
            writer.writeBoolean(true);
            writeRecord("dream2_qq", patchRecord(7, output.toByteArray()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Sets byte 5 after a successful mode 6; readFlagFive reads it.
     */
    private void markSlotFive() {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final DataOutputStream writer = new DataOutputStream(output);
            writer.writeBoolean(true);
            writeRecord("dream2_qq", patchRecord(5, output.toByteArray()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Sets byte 6 after a successful mode 7; readFlagSix reads it.
     */
    private void markSlotSix() {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final DataOutputStream writer = new DataOutputStream(output);
            writer.writeBoolean(true);
            writeRecord("dream2_qq", patchRecord(6, output.toByteArray()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Creates zero-filled records on first launch.
    static {
        // Runs once when the class loads, so the readers above find a save from the first call on.
        // An existing save is left untouched.
        final byte[] data = loadSaveRecord();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream writer = new DataOutputStream(output);

        if (data == null) {
            try {
                for (int index = 0; index < 8; index++) {
                    writer.writeByte(0);
                }
                writeRecord("dream2_qq", output.toByteArray());
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        // Clears the buffer so that the second store gets its own ten zero bytes, not the save's
        // eight plus ten.
        output.reset();
        // Nothing else in this class reads or writes this ten-byte store by name.
        final byte[] rankRecord = readRecord("QQ_RANK");
        if (rankRecord == null) {
            try {
                for (int index = 0; index < 10; index++) {
                    writer.writeByte(0);
                }
                writeRecord("QQ_RANK", output.toByteArray());
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }
}
