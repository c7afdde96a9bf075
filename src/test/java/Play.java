import static org.junit.Assert.assertTrue;

/** Drives the game through its menus with key presses, as a player does (test helper). */
final class Play {
    final GameHost host;

    Play(GameHost host) {
        this.host = host;
    }

    static Play start() throws Exception {
        return new Play(new GameHost().start());
    }

    static GameScreen game() {
        return GameScreen.instance;
    }

    static MenuList screen() {
        return game() == null ? null : game().currentScreen;
    }

    void await(String what, long ms, java.util.function.BooleanSupplier cond) {
        assertTrue("timed out waiting for " + what, GameHost.waitFor(ms, cond));
    }

    void awaitScreen(String what, java.util.function.Supplier<MenuList> target) {
        await(what, 30000, () -> target.get() != null && screen() == target.get() && GameScreen.state == 2);
        GameHost.sleep(150);
    }

    /** From a fresh start: English, sound on, main menu. */
    Play toMainMenu() {
        await("first screen", 40000, () -> GameScreen.state == 2 && screen() != null);
        GameHost.sleep(300);
        if ((screen().flags & 0x20) != 0) {
            host.tap(GameHost.FIRE); // the language list: the first entry
        }
        awaitScreen("sound question", () -> game().settingsScreen);
        host.tap(GameHost.SOFT_LEFT);
        awaitScreen("main menu", () -> game().mainMenu);
        return this;
    }

    /** Moves the selection of the current screen onto item, then presses fire. */
    Play choose(Widget item) {
        MenuList menu = screen();
        for (int i = 0; i < 20 && menu.selected != item; i++) {
            host.tap(GameHost.DOWN);
            GameHost.sleep(150);
        }
        assertTrue("item not in the menu", menu.selected == item);
        host.tap(GameHost.FIRE);
        GameHost.sleep(300);
        return this;
    }

    /** Waits for a race of the current level to be under way. */
    Play awaitRace() {
        await("race", 60000, () -> GameScreen.state == 1 && GameScreen.gameSession != null
                && GameScreen.gameSession.started);
        return this;
    }

    /** Starts the race from the vehicle screen (select), skips the demo race, waits until the race runs. */
    Play race() {
        awaitScreen("vehicle choice", () -> game().levelSelectScreen);
        host.tap(GameHost.SOFT_LEFT);
        awaitRace();
        if (LevelScreen.demoMode) {
            host.tap(GameHost.SOFT_RIGHT);
            await("the demo race ends", 30000, () -> !LevelScreen.demoMode);
            awaitRace();
        }
        return this;
    }

    /** Closes the text boxes a level's script shows, then holds up (accelerate, turbo). */
    Play drive() {
        for (int i = 0; i < 6; i++) {
            GameHost.sleep(1500);
            LevelScreen race = GameScreen.gameSession;
            if (race == null || race.textLines == null) {
                break;
            }
            host.tap(GameHost.FIRE);
        }
        host.press(GameHost.UP);
        return this;
    }

    /** Waits for the win box of a race, closes it, waits for the screen after the race. */
    void closeWinBox() {
        await("the result box", 15000, () -> GameScreen.gameSession.textLines != null
                && GameScreen.gameSession.textLines[0].equals(GameScreen.labels[10]));
        GameHost.sleep(1200);
        host.tap(GameHost.FIRE);
        await("result screen", 20000, () -> GameScreen.gameSession == null && GameScreen.state == 2);
        GameHost.sleep(300);
    }

    /** A private field of the game screen. */
    static Object field(String name) throws Exception {
        return field(GameScreen.class, name, game());
    }

    /** A private field of one object of a class, or a static one when that object is null. */
    static Object field(Class<?> owner, String name, Object of) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** The texts of a screen's items, words one space apart. */
    static String text(MenuList screen) {
        StringBuilder all = new StringBuilder();
        for (Object item : screen.items) {
            if (((Widget) item).content instanceof String) all.append(((Widget) item).content).append(' ');
        }
        return all.toString().replaceAll("\\s+", " ");
    }

    void shot(String name) {
        try {
            host.saveScreenshot(name);
        } catch (Exception ignored) {
        }
    }
}
