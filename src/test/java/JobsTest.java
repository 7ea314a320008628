/*
 * Runs each job of the MIDlet end to end in the emulator: every test gets a fresh Phone already at
 * the main menu, presses keys through it, waits on the game's static state field and checks other
 * static fields read by reflection. The helpers build on each other: open walks the wrapping main
 * menu, type enters keypad codes, winMatch uses one of those codes to end a match, and playPoint
 * steers the player's paddle until a point falls. Phone's waits give up after 20 seconds, so a
 * stuck flow fails rather than hangs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One short test a job, each through the MIDlet as MicroEmulator runs it. */
public class JobsTest {
    /**
     * The emulator for the running test; the read-back test swaps in its second Phone here, so
     * that stop closes the one still running.
     */
    Phone phone;

    /**
     * A new Phone per test starts the MIDlet afresh with empty memory storage and returns only
     * once the main menu has run a few frames, so tests share no game state.
     */
    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        // The game's static gameThread is null once the MIDlet has ended, as the quit tests wait
        // for, so those are not destroyed a second time.
        if (phone.game.getField("gameThread").get(null) != null) {
            phone.close();
        }
    }

    /** Steps right through the main menu to an entry and fires it. */
    void open(int entry) {
        // Entries go 1, 2, 3, 4, 5, -2, -1 and wrap, as menuStepsThroughEntriesAndWraps checks, so
        // from entry 1 open(-1) takes six RIGHT presses; each press waits for the game's frames,
        // so the index is read only after it has moved.
        while (phone.i("menuIndex") != entry) {
            phone.action(Canvas.RIGHT);
        }
        phone.action(Canvas.FIRE);
    }

    /** Types a digit code on the keypad, one short press a digit. */
    void type(String code) {
        // Each digit's char is used as its key code, which matches the standard MIDP numeric key
        // codes ('0' is 48, Canvas.KEY_NUM0); hold releases the key after one frame, so equal
        // digits in a row arrive as separate presses.
        for (char c : code.toCharArray()) {
            phone.hold(c, 1);
        }
    }

    /** Waits for a high-score sprite row that shows score, with value in the given column. */
    void awaitScoreRow(int score, int column, int value, String what) {
        // Columns are compared raw, so callers pass pixel positions shifted left 10 bits; a row
        // counts only when column 0 is not negative, column 6 is 305, column 5 is 1 and column 11
        // equals the score. The sprite table is read afresh on every poll.
        phone.await(() -> {
            for (int[] row : (int[][]) phone.get("sprites")) {
                if (row[0] >= 0 && row[6] == 305 && row[5] == 1 && row[11] == score && row[column] == value) {
                    return true;
                }
            }
            return false;
        }, what);
    }

    /** Plays the player's side until a point is scored and returns the points then. */
    int[] playPoint() {
        // A copy of the starting points, since the game's own array changes in place and would
        // otherwise always equal itself.
        int[] start = ((int[]) phone.get("points")).clone();
        // A minute rather than await's 20 seconds, as a rally can need many steering steps.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            int[] now = (int[]) phone.get("points");
            // Stops on any change of the total, for either side, or when the state leaves 200, as
            // a finished match does.
            if (now[0] + now[1] != start[0] + start[1] || phone.state() != 200) {
                return now.clone();
            }
            assertTrue("a point within a minute", System.currentTimeMillis() < end);
            // Positions are fixed point with 24 fraction bits, so dividing by 16777216 (2 to the
            // 24) gives plain units; index 1 of paddleX is the player's paddle.
            double ball = (Long) phone.get("ballX") / 16777216.0, me = ((long[]) phone.get("paddleX"))[1] / 16777216.0;
            // Steers only while the ball is past x 64: a paddle more than 4 units right of the
            // ball steps left, one left of it steps right, and one 0 to 4 units right of it jumps.
            // With the ball at 80, a paddle at 86 steps left, one at 78 steps right and one at 82
            // jumps; with the ball at 50 the loop just waits a frame.
            if (ball > 64 && me - ball > 4) {
                phone.hold(phone.code(Canvas.LEFT), 1);
            } else if (ball > 64 && me < ball) {
                phone.hold(phone.code(Canvas.RIGHT), 1);
            } else if (ball > 64) {
                phone.hold(phone.code(Canvas.UP), 4);
            } else {
                phone.frames(1);
            }
        }
    }

    /** Wins the running match with the key code, after giving the player a lead. */
    void winMatch(int lead) {
        ((int[]) phone.get("points"))[1] = lead;
        // The code that keyCodesShowTheCreditsAndWinTheMatch shows ending a match in state 201.
        // The lead, written straight into the game's own points array, sets the score the
        // tournament tests expect: a lead of 2 gives 200 and one of 3 gives 300.
        type("54565");
        phone.await(() -> phone.state() == 201, "the won match");
    }

    @Test
    public void startShowsTheMenuWithLogoArrowsAndCaption() {
        // The menu opens on entry 1.
        assertEquals(1, phone.i("menuIndex"));
        int[][] sprites = (int[][]) phone.get("sprites");
        StringBuilder caption = new StringBuilder();
        boolean logo = false, left = false, right = false;
        for (int[] row : sprites) {
            // Live rows are those with column 0 not negative; column 6 is matched against 306 for
            // the logo, 301 and 302 for the arrows and 300 for caption letters, whose char code
            // sits in column 7.
            logo |= row[0] >= 0 && row[6] == 306;
            left |= row[0] >= 0 && row[6] == 301;
            right |= row[0] >= 0 && row[6] == 302;
            if (row[0] >= 0 && row[6] == 300) {
                caption.append((char) row[7]);
            }
        }
        assertTrue(logo && left && right);
        // The caption spells strings[1], the label of entry 1.
        assertEquals(phone.string(1), caption.toString());
    }

    @Test
    public void menuStepsThroughEntriesAndWraps() {
        // RIGHT from 1 runs through 5, then -2 and -1, and wraps back to 1.
        int[] right = {2, 3, 4, 5, -2, -1, 1};
        for (int expected : right) {
            phone.action(Canvas.RIGHT);
            assertEquals(expected, phone.i("menuIndex"));
        }
        // LEFT runs the same ring backwards: 1 to -1, then -2, then 5.
        phone.action(Canvas.LEFT);
        assertEquals(-1, phone.i("menuIndex"));
        phone.action(Canvas.LEFT);
        phone.action(Canvas.LEFT);
        assertEquals(5, phone.i("menuIndex"));
    }

    @Test
    public void quickMatchPlaysToTheResultAndBack() {
        // A win score of 5 keeps the played match short.
        phone.set("winScore", (byte) 5);
        // FIRE on entry 1 starts a single match, which leaves savedLevel at -1.
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        assertEquals(-1, phone.i("savedLevel"));
        long x = ((long[]) phone.get("paddleX"))[1];
        // Three frames left and three right bring the paddle back to the very same fixed-point x,
        // so a step has the same length both ways.
        phone.hold(phone.code(Canvas.LEFT), 3);
        assertTrue(((long[]) phone.get("paddleX"))[1] < x);
        phone.hold(phone.code(Canvas.RIGHT), 3);
        assertEquals(x, ((long[]) phone.get("paddleX"))[1]);
        // Holding UP lifts the player above the floor line, courtHeight minus floorOffset.
        phone.hold(phone.code(Canvas.UP), 3);
        assertTrue(((long[]) phone.get("paddleY"))[1] < ((Long) phone.get("courtHeight")) - (Long) phone.get("floorOffset"));
        int[] points = playPoint();
        // The first point brings the total from 0 to 1.
        assertEquals(1, points[0] + points[1]);
        while (phone.state() == 200) {
            playPoint();
        }
        // The match ends in one of the two result states, 201 or 202.
        assertTrue(phone.state() == 201 || phone.state() == 202);
        // FIRE on the result goes back to the menu, again on entry 1.
        phone.action(Canvas.FIRE);
        phone.awaitState(10);
        assertEquals(1, phone.i("menuIndex"));
    }

    @Test
    public void tournamentRunsFiveLevelsToTheEndingAndNameEntry() {
        // Entry -1 starts the tournament at level 1.
        open(-1);
        phone.awaitState(200);
        assertEquals(1, phone.i("savedLevel"));
        // A lead of 2 at level 1 gives a score of 200, which the next level keeps.
        winMatch(2);
        assertEquals(200, phone.i("score"));
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        assertEquals(2, phone.i("savedLevel"));
        assertEquals(200, phone.i("score"));
        // Levels 2 to 5 are each won with no lead; after level 5 FIRE leads to state 1000 instead
        // of another match.
        for (int level = 2; level <= 5; level++) {
            assertEquals(level, phone.i("savedLevel"));
            winMatch(0);
            phone.action(Canvas.FIRE);
            if (level < 5) {
                phone.awaitState(200);
            }
        }
        phone.awaitState(1000);
        phone.frames(20);
        phone.action(Canvas.FIRE);
        // State 1001 is awaited by itself, without awaitState's check that transitionStep is 0.
        phone.await(() -> phone.state() == 1001, "the ending's close");
        // The tournament ends in state 399, where a name is entered.
        phone.awaitState(399);
    }

    @Test
    public void continueResumesTheSavedTournamentAtItsLevel() {
        open(-1);
        phone.awaitState(200);
        // Winning level 1 and going on stores level 2 as the tournament to continue.
        winMatch(0);
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        // The right soft key pauses the match in state 250 at once.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(250, phone.state());
        // From entry 1 three RIGHT presses reach pause entry 4, which leaves for the main menu.
        for (int i = 0; i < 3; i++) {
            phone.action(Canvas.RIGHT);
        }
        assertEquals(4, phone.i("menuIndex"));
        phone.action(Canvas.FIRE);
        phone.awaitState(10);
        // With a saved tournament the menu comes back on entry 0, which FIRE then resumes.
        assertEquals(0, phone.i("menuIndex"));
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        // Play resumes at level 2, where the computer's aiAccuracy is 256.
        assertEquals(2, phone.i("savedLevel"));
        assertEquals(256, phone.i("aiAccuracy"));
    }

    @Test
    public void pauseResumesTogglesAndQuits() {
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(250, phone.state());
        // FIRE on the first pause entry resumes play at once.
        phone.action(Canvas.FIRE);
        assertEquals(200, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        // Pause entry 2 turns sound off and entry 3 turns music on, so sound starts on and music
        // off.
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        assertFalse((Boolean) phone.get("soundOn"));
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        assertTrue((Boolean) phone.get("musicOn"));
        phone.action(Canvas.RIGHT);
        assertEquals(4, phone.i("menuIndex"));
        // LEFT from pause entry 4 goes to 2, not 3; RIGHT and FIRE from there reach the main menu.
        phone.action(Canvas.LEFT);
        assertEquals(2, phone.i("menuIndex"));
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        phone.awaitState(10);
    }

    @Test
    public void optionsStepTheWinScoreAndToggleSound() {
        // Entry 3 opens the options in state 300.
        open(3);
        phone.awaitState(300);
        // FIRE on the first option steps the win score by 5 from 5 to 25 and wraps back to 5.
        int[] steps = {5, 10, 15, 20, 25, 5};
        for (int expected : steps) {
            phone.action(Canvas.FIRE);
            assertEquals(expected, phone.i("winScore"));
        }
        // Option 1 turns music on, option 2 turns sound off, and DOWN from there wraps to option
        // 0.
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        assertTrue((Boolean) phone.get("musicOn"));
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        assertFalse((Boolean) phone.get("soundOn"));
        phone.action(Canvas.DOWN);
        assertEquals(0, phone.i("menuIndex"));
        // The left soft key returns to the menu on the entry that opened the options.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(10);
        assertEquals(3, phone.i("menuIndex"));
    }

    @Test
    public void nameEntryStoresTheScoreInOrderAndTheTableListsIt() throws Exception {
        // The test keeps the game's own Vector and reads it again after the name is entered, so
        // the table is expected to change in place and to stay maxScores long.
        Vector<?> names = (Vector<?>) phone.get("highScoreNames");
        int max = phone.i("maxScores");
        assertEquals(max, names.size());
        open(-1);
        phone.awaitState(200);
        // A lead of 1 gives 100 points, then level 2 is lost: with the win score 5 and the
        // computer given 4 points, the match ends in state 202.
        winMatch(1);
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        phone.set("winScore", (byte) 5);
        ((int[]) phone.get("points"))[0] = 4;
        while (phone.state() == 200) {
            playPoint();
        }
        assertEquals(202, phone.state());
        // A score of 100 is enough to reach state 399, the name entry.
        phone.action(Canvas.FIRE);
        phone.awaitState(399);
        // Holding DOWN on the first slot and UP on the second, then moving right and back, leaves
        // the cursor on slot 1 and the buffer as B, a space and five As.
        phone.hold(phone.code(Canvas.DOWN), 4);
        phone.action(Canvas.RIGHT);
        phone.hold(phone.code(Canvas.UP), 4);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.LEFT);
        assertEquals(1, phone.i("pos"));
        assertEquals("B AAAAA", phone.get("nameBuffer").toString());
        // FIRE stores the name at the top with 100 points, the old first name strings[34] moves
        // down one, and the table keeps its length.
        phone.action(Canvas.FIRE);
        phone.awaitState(10);
        assertEquals(max, names.size());
        assertEquals("B AAAAA", names.get(0));
        assertEquals(100, ((Vector<?>) phone.get("highScoreValues")).get(0));
        assertEquals(phone.string(34), names.get(1));
        // Entry 2 shows the high-score table, which settles in state 400.
        open(2);
        // The first row of the table sits two small-font lines (20 px) down.
        awaitScoreRow(100, 3, 20 << 10, "the stored score on the high-score page");
        phone.awaitState(400);
        phone.press(Phone.SOFT_LEFT);
        // The slide-out rows head for x = 256 and still show the stored scores.
        awaitScoreRow(100, 10, 256 << 10, "the stored score sliding out");
        // Leaving it returns to the menu on entry 2.
        phone.awaitState(10);
        assertEquals(2, phone.i("menuIndex"));
    }

    @Test
    public void infoPagesOpenScrollAndHandTheLinkToThePhone() {
        // Entry 5 opens the list of info pages, state 600; FIRE opens page 601, 602 or 603, the
        // left soft key returns to the list, and DOWN there picks the next page.
        open(5);
        phone.awaitState(600);
        for (int page = 601; page <= 603; page++) {
            phone.action(Canvas.FIRE);
            phone.awaitState(page);
            // Two frames let pos settle before it is read as the top.
            phone.frames(2);
            int top = phone.i("pos");
            // On page 601 DOWN scrolls, lowering pos, and UP restores it.
            phone.action(Canvas.DOWN);
            if (page == 601) {
                assertTrue(phone.i("pos") < top);
                phone.action(Canvas.UP);
                assertEquals(top, phone.i("pos"));
            }
            if (page == 603) {
                // On page 603 the right soft key hands strings[32] to platformRequest, which Phone
                // records instead of opening it.
                phone.press(Phone.SOFT_RIGHT);
                assertEquals(phone.string(32), phone.requests.get(0));
            }
            phone.press(Phone.SOFT_LEFT);
            phone.awaitState(600);
            phone.action(Canvas.DOWN);
        }
        // Back to the menu, on entry 5.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(10);
        assertEquals(5, phone.i("menuIndex"));
    }

    @Test
    public void extrasListOpensARecordWithBothMarksReplaced() throws Exception {
        // Entry -2 opens the extras list, state 800; its object is read by reflection since its
        // class belongs to the MIDlet's class loader.
        open(-2);
        phone.awaitState(800);
        Object list = phone.get("levelSelect");
        String[] lines = (String[]) list.getClass().getField("lines").get(list);
        // The list has three titles, the first FIVE LEVELS.
        assertEquals("FIVE LEVELS", lines[0]);
        assertEquals(3, lines.length);
        phone.action(Canvas.FIRE);
        phone.awaitState(801);
        assertEquals("FIVE LEVELS", list.getClass().getField("title").get(list));
        // The record's text has no $ or ` mark left and keeps FIVE and XHD1; this record has an
        // image, while the second one, WIN SCORE, has none.
        String text = (String) list.getClass().getField("text").get(list);
        assertTrue(text, text.contains("FIVE") && text.contains("XHD1"));
        assertFalse(text.contains("$") || text.contains("`"));
        assertNotNull(list.getClass().getField("image").get(list));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(800);
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        phone.awaitState(801);
        assertEquals("WIN SCORE", list.getClass().getField("title").get(list));
        assertNull(list.getClass().getField("image").get(list));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(800);
        // Two left soft keys go from record to list to menu, back on entry -2.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(10);
        assertEquals(-2, phone.i("menuIndex"));
    }

    @Test
    public void quitEndsTheMidlet() {
        // Entry 4 quits: the game thread ends and the emulator's current MIDlet changes from this
        // one.
        open(4);
        phone.await(() -> phone.get("gameThread") == null, "the game thread to end");
        phone.await(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet, "the MIDlet to be destroyed");
    }

    @Test
    public void settingsScoresAndTournamentAreReadBackAtTheNextStart() throws Exception {
        // Builds a state to persist: level 2 reached with 300 points, a win score of 10, music on
        // and a renamed top score.
        open(-1);
        phone.awaitState(200);
        winMatch(3);
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        phone.set("winScore", (byte) 10);
        phone.set("musicOn", true);
        ((Vector<Object>) phone.get("highScoreNames")).set(0, "SAVED");
        // Pausing, LEFT from entry 1 and FIRE go back to the menu, then entry 4 quits, which saves
        // the data.
        phone.press(Phone.SOFT_RIGHT);
        phone.action(Canvas.LEFT);
        phone.action(Canvas.FIRE);
        phone.awaitState(10);
        open(4);
        phone.await(() -> phone.get("gameThread") == null, "the quit");
        // The new Phone gets the first one's record store manager, as a restart keeps the phone's
        // storage; phone is replaced so that stop closes this one.
        Phone next = new Phone(phone.store());
        phone = next;
        assertEquals(10, next.i("winScore"));
        assertTrue((Boolean) next.get("musicOn"));
        assertEquals("SAVED", ((Vector<?>) next.get("highScoreNames")).get(0));
        assertEquals(next.i("maxScores"), ((Vector<?>) next.get("highScoreNames")).size());
        assertEquals(2, next.i("savedLevel"));
        assertEquals(300, next.i("score"));
        // With the tournament read back, the menu starts on entry 0.
        assertEquals(0, next.i("menuIndex"));
    }

    @Test
    public void soundsLoadAndMusicStartsTheMenuPlayer() throws Exception {
        // The six sound index fields hold 0 to 5 and each of those slots holds a loaded Player.
        Object manager = phone.get("soundManager");
        Object[] players = (Object[]) manager.getClass().getField("players").get(manager);
        String[] names = {"bounceSound", "bounceSound1", "menuSound", "levelSound", "winSound", "loseSound"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(i, phone.i(names[i]));
            assertNotNull(players[i]);
        }
        open(3);
        phone.awaitState(300);
        // Option 1 turns music on, which starts the menu sound's player.
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        assertEquals(Player.STARTED, ((Player) players[phone.i("menuSound")]).getState());
    }

    @Test
    public void keyCodesShowTheCreditsAndWinTheMatch() {
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        // 25933 during a match goes to state 251, FIRE returns to play, and 54565 wins the match.
        type("25933");
        assertEquals(251, phone.state());
        phone.action(Canvas.FIRE);
        assertEquals(200, phone.state());
        type("54565");
        phone.await(() -> phone.state() == 201, "the won match");
    }
}
