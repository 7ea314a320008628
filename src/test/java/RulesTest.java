/*
 * Checks single rules of the game rather than whole jobs. Pure helpers such as the fixed-point
 * maths, text splitting, digit writing and pixel blending are called directly; parts that need the
 * MIDlet's resources or its live state go through one shared Phone, started once, put into a match
 * and paused. Logic tests write the game's static fields, call its private step methods through
 * call and check the fields again; since the rally stays paused, only these calls move the ball.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, related cases grouped. */
public class RulesTest {
    /**
     * One unit of the 24-fraction-bit fixed point the game uses: 1.5 is 25165824 and 0.25 is
     * 4194304.
     */
    static final long ONE = 1L << 24;
    /** A rally held in the pause menu, so that only these tests move its ball. */
    static Phone phone;

    /**
     * One Phone for the whole class: FIRE on menu entry 1 starts a match and the right soft key
     * pauses it in state 250.
     */
    @BeforeClass
    public static void pausedRally() {
        try {
            phone = new Phone();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        phone.action(Canvas.FIRE);
        phone.awaitState(200);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(250);
    }

    @AfterClass
    public static void end() throws Exception {
        // Closing destroys the MIDlet, so its game thread stops.
        phone.close();
    }

    @Test
    public void fixedMathParsesMultipliesAndDivides() {
        // Parsed values keep their sign and fraction exactly, as 1.5 becomes 3 × ONE / 2.
        assertEquals(3 * ONE / 2, FixedMath.parse("1.5"));
        assertEquals(-ONE / 4, FixedMath.parse("-0.25"));
        assertEquals(3 * ONE, FixedMath.parse("3"));
        // Products are scaled back by one ONE: 4 × -1.5 is -6, and the sign follows the factors.
        assertEquals(-6 * ONE, FixedMath.multiply(4 * ONE, -3 * ONE / 2));
        assertEquals(3 * ONE / 4, FixedMath.multiply(ONE / 2, 3 * ONE / 2));
        assertEquals(-3 * ONE / 4, FixedMath.multiply(-ONE / 2, 3 * ONE / 2));
        // 300000000.5 squared is about 9 × 10^16, far past the roughly 5.5 × 10^11 a long holds
        // with 24 fraction bits, so multiply must throw ArithmeticException.
        long big = FixedMath.parse("300000000.5");
        try {
            FixedMath.multiply(big, big);
            fail("overflow");
        } catch (ArithmeticException expected) {
        }
        // Quotients keep the scale: 3 / 2 gives 1.5, and dividing by one half doubles.
        assertEquals(3 * ONE / 2, FixedMath.divide(3 * ONE, 2 * ONE));
        assertEquals(2 * ONE, FixedMath.divide(ONE, ONE / 2));
        assertEquals(-2 * ONE, FixedMath.divide(-ONE, ONE / 2));
        try {
            // A zero divisor throws ArithmeticException.
            FixedMath.divide(ONE, 0);
            fail("division by zero");
        } catch (ArithmeticException expected) {
        }
        // Halves round away from zero, 2.5 to 3 and -2.5 to -3, and -0.3 rounds to 0.
        assertEquals(3, FixedMath.roundToInt(FixedMath.parse("2.5")));
        assertEquals(-3, FixedMath.roundToInt(FixedMath.parse("-2.5")));
        assertEquals(0, FixedMath.roundToInt(FixedMath.parse("-0.3")));
    }

    @Test
    public void fixedTrigAtKeyAnglesAndNegativeOnes() {
        // Angles are in units where FixedTrig.pi is a half turn and results in units of 4096 per
        // 1.0; negative angles mirror, and 5pi/2 wraps to pi/2.
        int pi = FixedTrig.pi;
        assertEquals(0, FixedTrig.sin(0));
        assertEquals(4096, FixedTrig.sin(pi / 2));
        assertEquals(0, FixedTrig.sin(pi));
        assertEquals(4096, FixedTrig.cos(0));
        assertEquals(-4096, FixedTrig.cos(pi));
        assertEquals(-4096, FixedTrig.sin(-pi / 2));
        assertEquals(-FixedTrig.sin(pi / 6), FixedTrig.sin(-pi / 6));
        assertEquals(4096, FixedTrig.sin(5 * pi / 2));
        // -4915 is about -1.2, and toInt gives -1, so it does not floor, which would give -2.
        assertEquals(-1, FixedTrig.toInt(-4915));
    }

    @Test
    public void resourceStoreSplitsAndReplaces() {
        // A trailing delimiter keeps an empty last field, which String.split would drop; text
        // without a delimiter comes back whole.
        assertArrayEquals(new String[] {"a", "b", ""}, ResourceStore.split("a,b,", ","));
        assertArrayEquals(new String[] {"abc"}, ResourceStore.split("abc", ","));
        assertEquals("a-X-b", ResourceStore.replaceFirst("a-$-b", "$", "X"));
        // replaceFirst returns null when the mark is missing, not the text unchanged.
        assertNull(ResourceStore.replaceFirst("a-b", "$", "X"));
    }

    @Test
    public void resourceStoreOpensAgainWhileOpen() throws Exception {
        // ResourceStore is loaded through the MIDlet's class loader, as the game loads it, so
        // /global is looked up there. Opening it again while open gives the same record count, and
        // reading still works.
        Class<?> store = phone.game.getClassLoader().loadClass("ResourceStore");
        Method open = store.getMethod("openResource", String.class);
        int count = (Integer) open.invoke(null, "/global");
        assertTrue(count > 0);
        assertEquals(count, open.invoke(null, "/global"));
        assertTrue(((byte[]) store.getMethod("readNextRecord").invoke(null)).length > 0);
        store.getMethod("close").invoke(null);
    }

    @Test
    public void resourceStoreRowsFillFindAndFree() {
        // Three rows of twelve ints. With its last argument false insertRow fills the first free
        // row from the top, with true from the bottom, and it returns -1 once no row is free.
        int[][] table = new int[3][12];
        ResourceStore.resetAll(table);
        assertEquals(0, ResourceStore.insertRow(table, 1, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, false));
        assertEquals(2, ResourceStore.insertRow(table, 1, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, true));
        assertEquals(1, ResourceStore.insertRow(table, 1, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, true));
        assertEquals(-1, ResourceStore.insertRow(table, 1, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, false));
        assertEquals(0, ResourceStore.freeSpace(table));
        assertEquals(1, ResourceStore.findRow(table, 1, 7));
        assertEquals(-1, ResourceStore.findRow(table, 0, 9));
        // removeAll and removeAllMatches with 7 report 1 and 2, and together they leave all three
        // rows free.
        assertEquals(1, ResourceStore.removeAll(table, 7));
        assertEquals(2, ResourceStore.removeAllMatches(table, 7));
        assertEquals(3, ResourceStore.freeSpace(table));
        assertEquals(-1, ResourceStore.findRow(table, 0, 7));
    }

    @Test
    public void matchDigitFollowsPrefixesAndResets() {
        // Two codes split at ','; a digit returns -1 while the buffer is a prefix, the code's
        // index when a code completes, and Integer.MIN_VALUE when the key is ignored or fits no
        // code.
        ResourceStore.setDelimiters("25933,54565", ',');
        for (char c : "2593".toCharArray()) {
            assertEquals(-1, ResourceStore.matchDigit(c));
        }
        // A held key repeats its code: ignored until another code, here the release, comes in.
        assertEquals(Integer.MIN_VALUE, ResourceStore.matchDigit('3'));
        assertEquals(4, ResourceStore.keyBuffer.length());
        // Code 0 counts as another key, here the release, so the next '3' counts and completes
        // 25933, index 0, clearing the buffer.
        ResourceStore.matchDigit(0);
        assertEquals(0, ResourceStore.matchDigit('3'));
        assertEquals(0, ResourceStore.keyBuffer.length());
        // A digit that fits no code clears the buffer, as does the negative code -1.
        assertEquals(-1, ResourceStore.matchDigit('5'));
        assertEquals(Integer.MIN_VALUE, ResourceStore.matchDigit('7'));
        assertEquals(0, ResourceStore.keyBuffer.length());
        assertEquals(-1, ResourceStore.matchDigit('5'));
        assertEquals(Integer.MIN_VALUE, ResourceStore.matchDigit(-1));
        assertEquals(0, ResourceStore.keyBuffer.length());
        // 5456 and then 5 complete the second code, index 1.
        for (char c : "5456".toCharArray()) {
            ResourceStore.matchDigit(c);
        }
        assertEquals(1, ResourceStore.matchDigit('5'));
    }

    @Test
    public void randomIntStaysInItsBounds() {
        // A bound of 0 or less gives 0; positive bounds, a power of two or not, stay within 0 to
        // bound - 1 over 2000 draws.
        assertEquals(0, ResourceStore.randomInt(0));
        assertEquals(0, ResourceStore.randomInt(-5));
        for (int i = 0; i < 2000; i++) {
            int power = ResourceStore.randomInt(8), other = ResourceStore.randomInt(6);
            assertTrue(power >= 0 && power < 8 && other >= 0 && other < 6);
        }
    }

    @Test
    public void writeDigitsRightAligned() {
        // Digits are written right-aligned at the end of the array and the index of the first
        // written char is returned: 0 starts at 11, -45 at 9.
        char[] digits = new char[12];
        assertEquals(11, BitmapFont.writeDigits(digits, 0));
        assertEquals('0', digits[11]);
        assertEquals(9, BitmapFont.writeDigits(digits, -45));
        assertEquals("-45", new String(digits, 9, 3));
        // Integer.MIN_VALUE, whose magnitude has no positive int, still gives all eleven chars
        // from index 1.
        assertEquals(1, BitmapFont.writeDigits(digits, Integer.MIN_VALUE));
        assertEquals("-2147483648", new String(digits, 1, 11));
    }

    @Test
    public void wrapTextKeepsEveryLineWithinTheWidth() throws Exception {
        // wrapText is taken by reflection from the game's largeFont. Lines end with '%', only
        // marks and spaces are added or dropped, and each trimmed line measures at most 118.
        Object font = phone.get("largeFont");
        Method wrap = font.getClass().getMethod("wrapText", String.class, int.class);
        Method width = font.getClass().getMethod("getStringWidth", String.class);
        String text = (String) wrap.invoke(font, "A MATCH GOES TO THE WIN SCORE WITH A TWO POINT LEAD AND ABCDEFGHIJKLMNOPQRSTUVWXYZ", 118);
        assertTrue(text.endsWith("%"));
        assertEquals(text.replace("%", "").replace(" ", ""), "AMATCHGOESTOTHEWINSCOREWITHATWOPOINTLEADANDABCDEFGHIJKLMNOPQRSTUVWXYZ");
        for (String line : text.split("%")) {
            assertTrue(line, (Integer) width.invoke(font, line.trim()) <= 118);
        }
        assertTrue(text.split("%").length >= 6);
        // A text opening with a line mark gets a line holding a space in front of it.
        assertEquals(" %AB%", wrap.invoke(font, "%AB", 118));
    }

    @Test
    public void textBlockKeepsTheTextOfTheLastFullRecord() {
        // The text comes from the record loaded with 0; loading record 1 sets the title SHORT but
        // keeps that text, and loadLines lists both titles.
        TextBlock block = new TextBlock("/short", "XHD", new BitmapFont("/none.png", "", 27, '%'));
        block.load(0, 100);
        assertEquals("A WORD B XHD7%", block.text);
        block.load(1, 100);
        assertEquals("SHORT", block.getTitle());
        assertEquals("A WORD B XHD7%", block.text);
        block.loadLines();
        assertArrayEquals(new String[] {"FULL", "SHORT"}, block.lines);
    }

    @Test
    public void pngBlendAndRecolouredPaletteKeepsAValidCrc() throws Exception {
        // Alpha 255 gives the second colour exactly, while at 128 each 200 channel blended with 0
        // comes out 99, 0x63, just under half.
        assertEquals(0x636363, PngPixelUtil.blendPixel(0xC8C8C8, 0, 128));
        assertEquals(0x102030, PngPixelUtil.blendPixel(0xFFFFFF, 0x102030, 255));
        Class<?> util = phone.game.getClassLoader().loadClass("PngPixelUtil");
        byte[] png = (byte[]) util.getMethod("loadPng", String.class, int.class, int.class).invoke(null, "mback", 0xFFFFFF, 136);
        int at = 8;
        // After the 8-byte PNG signature each chunk holds a 4-byte length, a 4-byte type, its data
        // and a 4-byte CRC, so the next one starts 12 + length on; the walk stops at PLTE.
        while (!new String(png, at + 4, 4, "ISO-8859-1").equals("PLTE")) {
            at += 12 + readInt(png, at);
        }
        int length = readInt(png, at);
        // A PNG chunk's CRC-32 covers its type and data, so a recoloured palette needs a matching
        // CRC.
        CRC32 crc = new CRC32();
        crc.update(png, at + 4, 4 + length);
        assertEquals(crc.getValue(), readInt(png, at + 8 + length) & 0xFFFFFFFFL);
        // The int at at + 7 ends with the first palette entry's three bytes, which must be
        // 0x182860 blended with white at 136.
        assertEquals(PngPixelUtil.blendPixel(0x182860, 0xFFFFFF, 136), readInt(png, at + 7) & 0xFFFFFF);
    }

    @Test
    public void drawScaledWithAMarginCentresTheImageOnThePoint() {
        int[] red = new int[16];
        Arrays.fill(red, 0xFFFF0000);
        // A 4 x 4 image drawn at (16, 16) covers x and y 14 to 16; 13 stays untouched.
        PngPixelUtil.allocateBuffers(64, 8, 8);
        // A new mutable image starts white, so an untouched pixel reads 0xFFFFFFFF; rows are 32
        // ints, so (x, y) sits at y × 32 + x.
        Image image = Image.createImage(32, 32);
        PngPixelUtil.drawScaled(image.getGraphics(), red, 4, 16, 16, true, new int[64], 8, 0, 0, 4096, 4096, true);
        int[] rgb = new int[32 * 32];
        image.getRGB(rgb, 0, 32, 0, 0, 32, 32);
        assertEquals(0xFFFF0000, rgb[16 * 32 + 16]);
        assertEquals(0xFFFFFFFF, rgb[13 * 32 + 13]);
    }

    /**
     * Reads a big-endian int, the byte order PNG uses.
     */
    static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    @Test
    public void soundPlayerReturnsMinusOneWhenFull() {
        // The only slot holds a Player whose every call returns null, so loading another sound
        // finds no room and returns -1; a count of 0 gives five slots.
        SoundPlayer sounds = new SoundPlayer(1);
        sounds.players[0] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class}, (p, m, a) -> null);
        assertEquals(-1, sounds.loadSound("menu", "audio/midi"));
        assertEquals(5, new SoundPlayer(0).players.length);
    }

    /**
     * Runs a private no-argument static method of the game class, such as resetRound, on its live
     * state.
     */
    static Object call(String name) throws Exception {
        Method method = phone.game.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    static long fixed(String name) {
        return (Long) phone.get(name);
    }

    @Test
    public void matchNeedsTheWinScoreAndATwoPointLead() throws Exception {
        // With the win score 5, 5 to 4 is not enough and the state stays 250; 6 to 4 gives the
        // two-point lead and state 201. State and points are then put back for the other tests.
        int[] points = (int[]) phone.get("points");
        phone.set("winScore", (byte) 5);
        points[0] = 4;
        points[1] = 5;
        call("resetRound");
        assertEquals(250, phone.state());
        points[1] = 6;
        call("resetRound");
        assertEquals(201, phone.state());
        phone.set("state", 250);
        points[0] = 0;
        points[1] = 0;
    }

    @Test
    public void moreThanThreeTouchesLoseThePoint() throws Exception {
        // Each pass sets the ball half a radius above the player's paddle with no contact in the
        // previous step; over the passes with 2 and then 3 earlier touches exactly one point
        // results, for side 0, the ball is dropped and side 0 serves next.
        int[] points = (int[]) phone.get("points");
        int[] contacts = (int[]) phone.get("paddleContacts");
        int before = points[0];
        for (int touches = 2; touches <= 3; touches++) {
            phone.set("ballLanded", false);
            phone.set("ballDropped", false);
            phone.set("serveSide", 1);
            phone.set("activePaddle", 1);
            contacts[1] = touches;
            ((int[]) phone.get("paddlePrevContact"))[1] = 0;
            phone.set("ballX", ((long[]) phone.get("paddleX"))[1]);
            phone.set("ballY", ((long[]) phone.get("paddleY"))[1] - fixed("halfRadius"));
            call("updatePaddles");
        }
        assertEquals(before + 1, points[0]);
        assertTrue((Boolean) phone.get("ballDropped"));
        assertEquals(0, phone.i("serveSide"));
    }

    @Test
    public void theComputerJumpsForABallBackFromTheRightWall() throws Exception {
        // The ball bounces off the right wall and comes down left of the net within 9 steps;
        // an accuracy of 1024 makes the jump certain.
        phone.set("aiAccuracy", 1024);
        ((long[]) phone.get("paddleVelocity"))[0] = 0;
        ((boolean[]) phone.get("paddleHit"))[0] = false;
        // The ball starts at x 115 and y 70, moving 3 right and 1 down per step, with a lift of
        // 1/20.
        phone.set("ballX", 115 * ONE);
        phone.set("ballY", 70 * ONE);
        phone.set("ballVelX", 3 * ONE);
        phone.set("ballVelY", ONE);
        phone.set("ballLift", ONE / 20);
        // One updateBall call must already mark the computer's paddle, index 0, as jumping.
        call("updateBall");
        assertTrue(((boolean[]) phone.get("paddleHit"))[0]);
    }

    @Test
    public void theSideThatScoresServesNext() throws Exception {
        int[] points = (int[]) phone.get("points");
        // The ball centre's height when it rests on the floor: court height less floor offset and
        // ball radius.
        long floor = fixed("courtHeight") - fixed("floorOffset") - fixed("ballRadius");
        // A ball resting at x 30 scores for side 1, one at 100 for side 0; the other side serves
        // before each, so the serve moves to the scorer.
        long[] spots = {30 * ONE, 100 * ONE};
        int[] scorer = {1, 0};
        for (int i = 0; i < 2; i++) {
            int before = points[scorer[i]];
            phone.set("serveSide", 1 - scorer[i]);
            phone.set("ballLanded", true);
            phone.set("ballDropped", false);
            phone.set("ballX", spots[i]);
            phone.set("ballY", floor);
            phone.set("ballVelX", 0L);
            phone.set("ballVelY", 0L);
            phone.set("ballLift", 0L);
            // updatePaddles scores the landed ball, gives the scorer the serve and clears
            // ballLanded.
            call("updatePaddles");
            assertEquals(before + 1, points[scorer[i]]);
            assertEquals(scorer[i], phone.i("serveSide"));
            assertFalse((Boolean) phone.get("ballLanded"));
        }
    }
}
