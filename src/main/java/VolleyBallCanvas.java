import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game loop, menus and drawing all work on static fields, so a second instance of this canvas
 * would share every value with the first; run is the thread body that startGame launches.
 */
public final class VolleyBallCanvas extends Canvas implements Runnable {
    /**
     * Application object passed to the constructor; the code uses it to quit through destroyApp,
     * to hand strings[32] to platformRequest and to read the prefix property.
     */
    public static main midlet;
    /**
     * Filled by loadImages and loadImage. Slot 0 holds the image whose pixels are copied into
     * spritePixels, 1 the menu background, 2 the play background and 3 to 19 play graphics. The
     * last six slots are addressed as images.length - 1 down to images.length - 6 (side arrows,
     * scroll markers and the two buttons), so changing the array size moves those six.
     */
    public static Image[] images = new Image[27];
    /**
     * Raw key code of the last press, 0 after release; update compares it with -7, -6 and number
     * keys, and calls keyReleased(0) after handling a press so that the press acts only once.
     */
    public static int lastKey;
    /**
     * Canvas game action of the held key, with key -7 reported as FIRE; it stays set while the key
     * is down, which is why play input, name-letter cycling and text scrolling repeat while a key
     * is held.
     */
    public static int gameAction;
    /**
     * Selects the branch taken by both update and paint; a state without a paint case draws
     * nothing except the transition bands.
     */
    public static int state;
    /**
     * Highlighted item, with a range that depends on the screen: -2 to 5 on the main menu (0 only
     * while a saved level run exists), 0 to 4 in the pause bar, 0 to 2 in options and in the
     * three-line submenu, and a line index in the level list.
     */
    public static int menuIndex = 1;
    /**
     * Target of the running transition or staging sequence; update copies it into state when the
     * bands fully cover the screen or when changeState accepts it.
     */
    public static int nextState;
    /**
     * Points collected over a level run; endRound adds 100 per point of winning margin, record 3
     * keeps the total with savedLevel, and name entry opens when it beats the last table entry.
     */
    public static int score = 0;
    /**
     * Current level of a level run, 1 to 5, or -1 for a single match; saveRecords writes only
     * values above 0 to record 3, so a single match can never be continued.
     */
    public static int savedLevel = -1;
    /**
     * These three flags are stored in record 1 in the order music, sound, vibration, followed by
     * winScore and recordByte.
     */
    public static boolean soundOn = true;
    public static boolean musicOn = false;
    public static boolean vibrateOn = true;
    // Sprite rows: [0] > 0 image sprite, 0 custom drawn, < 0 free; [1] image, [2] x, [3] y (both << 10),
    // [4] anchor, [5] transform, [6] behaviour, [7]..[11] behaviour data.
    public static int[][] sprites = new int[50][12];
    /**
     * Glyph font for menus, captions, scores and the scoreboard; its lineSpacing drives most
     * vertical layout, including maxScores and bannerLength.
     */
    public static BitmapFont smallFont;
    /**
     * Glyph font for long text pages, the pause bar and the closing message; run sets its line gap
     * to half a character height.
     */
    public static BitmapFont largeFont;
    /**
     * run keeps looping only while this equals its own thread. stopGame ends the loop by setting
     * it to null, and startGame can then start a fresh thread.
     */
    public static Thread gameThread;
    /**
     * Shared scratch values that paint and update both overwrite; tempY also carries row indices
     * returned by insertRow, so none of them keeps a meaning between calls.
     */
    public static int tempY;
    public static int tempA;
    public static int tempB;
    /**
     * Name-entry scratch: paint sets both to the text origin, and the LEFT branch of update reuses
     * nameY to hold the character under the cursor.
     */
    public static int nameY;
    public static int nameX;
    /**
     * Reused per screen: load counter for the progress bar in state 198, cursor position in name
     * entry, top y of scrolling text and lists, and the state to resume while the pause bar is
     * open.
     */
    public static int pos;
    /**
     * Reused per screen: alphabet index of the letter under the name cursor, or the bottom y
     * returned by the last paragraph draw, which stops downward scrolling once it is no lower than
     * 160.
     */
    public static int letter;
    /**
     * Reused per screen: the screen that started a staging sequence, the staging step that just
     * finished (13, 14 or 16), or the image count that loadImages sets as the progress bar's
     * denominator.
     */
    public static int returnState;
    /**
     * Half height in pixels of the black band around y = 80; it climbs to 80, where the band
     * covers the whole 160-pixel screen, and then falls back to 0.
     */
    public static int transitionProgress;
    /**
     * Change added to transitionProgress each frame: positive while closing, negative while
     * opening, 0 when no transition runs. Any non-zero value makes update skip all normal input.
     */
    public static int transitionStep;
    /**
     * Parallel lists kept in descending score order. Name entry inserts into both at the same
     * index and trims both to maxScores, and saveRecords writes them as name and score pairs.
     */
    public static Vector highScoreNames;
    public static Vector highScoreValues;
    /**
     * Seven editable letters for the high-score name; the last entered name stays in it for the
     * next entry.
     */
    public static StringBuffer nameBuffer;
    /**
     * Opened in loadRecords and closed at the end of saveRecords, so records are written once,
     * from stopGame.
     */
    public static RecordStore recordStore;
    /**
     * Counter increased at the start of every update; paint uses it for blinking arrows and the
     * serve ring, and name entry uses its low two bits to slow letter cycling.
     */
    public static int frame;
    public static SoundPlayer soundManager;
    /**
     * Drift sign for the behaviour-201 background sprites, chosen at random per match: 1 moves
     * them right, -1 moves them left.
     */
    public static int direction = 1;
    /**
     * Number of live behaviour-203 sprites. beginPlay sets it to 0, maybeSpawnBooster adds one at
     * a time, and moveSprites subtracts one when such a sprite passes its end x.
     */
    public static int boosterCount = -1;
    /**
     * Points needed to win a match, stepped through 5, 10, 15, 20 and 25 in the options screen;
     * resetRound also requires a two-point lead.
     */
    public static byte winScore = 25;
    public static byte recordByte = 0;
    public static TextBlock levelSelect;
    /**
     * Size of the high-score table; loadRecords sets it to 80 / smallFont.lineSpacing, for example
     * 8 entries with a 10-pixel line spacing.
     */
    public static int maxScores = 3;
    /**
     * Frames left for the scoreboard banner. bannerLength is its full run, 2 * beat + 2 *
     * lineSpacing, which gives 50 frames with a 10-pixel line spacing.
     */
    public static int bannerTimer;
    public static int bannerLength;
    /**
     * ARGB pixels of images[0] and the scratch buffer used to draw them rotated and scaled;
     * spriteWidth is the pixel row length, and bufferSize is the side of the square scratch area.
     */
    public static int[] spritePixels;
    public static int[] scaledPixels;
    public static int spriteWidth;
    public static int bufferSize;
    /**
     * Offscreen image as wide as the screen and one small-font line high. drawScoreboard paints
     * the score into it only when points change, and drawBanner slides it in from the top.
     */
    public static Graphics bannerGraphics;
    public static Image bannerImage;
    /**
     * Frames per second; also the unit for the hit flash, the serve delay and banner extensions.
     */
    public static int beat = 15;
    /**
     * beat is already 15 because it is declared above: 1000 / 15 gives 66 ms per frame.
     */
    public static int frameMillis = 1000 / beat;
    /**
     * 160 / 15 = 10, so a closing transition passes 80 on its ninth frame, and an opening one
     * reaches 0 after eight frames.
     */
    public static final int transitionSpeed = 160 / beat;
    /**
     * Text table read from /LANG0.JUTF. Fixed indices name captions and messages, and each of the
     * last six entries, counted from the end, serves as the font character set, the name alphabet
     * or one of the long text pages.
     */
    public static String[] strings;
    /**
     * Credits shown in state 251, with '%' ending each line as in the other texts.
     */
    public static String creditsText = "C2006%EXAMPLE PUBLISHER%DEVELOPED BY%EXAMPLE STUDIO%WWW.STUDIO.EXAMPLE%PRESS FIRE%";
    /**
     * Per-paddle animation counter, decremented once per movePaddles call. It is 18 after a ball
     * contact, at least 8 while airborne and 7 at the start of a walk step, and drawPaddles maps
     * it to one of five frames.
     */
    public static int[] paddleCooldown;
    /**
     * Index of the paddle that touched the ball last; updatePaddles clears the other paddle's
     * touch count, so the touch limit applies to consecutive touches by one side.
     */
    public static int activePaddle;
    /**
     * Touches in a row by each paddle, counted once per contact episode with the help of
     * paddlePrevContact; a fourth touch loses the point.
     */
    public static int[] paddleContacts;
    public static int[] paddlePrevContact;
    /**
     * Score of the current match: index 0 for the computer paddle on the left, 1 for the player on
     * the right.
     */
    public static int[] points;
    /**
     * Side that serves next, 0 or 1; whichever side wins a point takes the serve.
     */
    public static int serveSide;
    /**
     * Physics steps left of the hit highlight. Setting it to beat starts the highlighted ball
     * image and makes the next updatePaddles call play a bounce sound.
     */
    public static int hitFlash;
    /**
     * Chance out of 1024 that the computer jumps when a prediction step finds the ball in its
     * striking zone; beginPlay sets it from the level.
     */
    public static int aiAccuracy;
    /**
     * updateBall calls to wait before the computer serves; updateBall runs twice per frame, so
     * resetRound's minimum of 2 * beat calls is about 15 frames.
     */
    public static int serveDelay;
    /**
     * Input for each paddle for the current frame; index 1 is filled from the keys in state 200
     * and index 0 by the prediction in updateBall, and movePaddles reads both.
     */
    public static boolean[] paddleLeftPressed;
    public static boolean[] paddleRightPressed;
    public static boolean[] paddleHit;
    /**
     * ballLanded marks a floor touch during live play, which scores once the bounce settles.
     * ballDropped marks a point already given for too many touches; after it, contact checks stop
     * until the ball settles and resetRound runs.
     */
    public static boolean ballLanded;
    public static boolean ballDropped;
    public static FixedMath physics = new FixedMath();
    /**
     * Physics constants in FixedMath fixed point, all set once by initConstants; lengths are in
     * pixels and speeds in pixels per physics step.
     */
    public static long ballRadius;
    /**
     * 52 pixels: netY is 160 minus this, and a third of it lifts the floor above the bottom of the
     * screen.
     */
    public static long groundMargin;
    public static long ballMargin;
    public static long paddleWidth;
    public static long aiRange;
    /**
     * Added to ballLift on each step the ball moves, so the ball's downward acceleration itself
     * grows during a flight.
     */
    public static long gravity;
    /**
     * Added to a paddle's fall speed on each step of a jump, so jumps speed up downward in the
     * same way.
     */
    public static long paddleGravity;
    public static long hitKickA;
    public static long hitKickB;
    public static long hitLift;
    public static long jumpSpeed;
    public static long paddleStep;
    public static long floorBounce;
    /**
     * Gravity additions per prediction step in updateBall, which also scales velocities by 4 for
     * each step.
     */
    public static int stepCount;
    public static long aiJitter;
    public static long dampDiv;
    public static long serveKick;
    public static long minSpeed;
    public static long halfFactor;
    public static long unitStep;
    /**
     * A floor bounce slower than this ends the rally.
     */
    public static long floorSettle;
    public static long maxFall;
    public static long gravityAccel;
    public static long negOne;
    public static long courtWidth;
    public static long courtHeight;
    /**
     * A quarter of the court width, 32 pixels; the computer's home spot and the serve areas are
     * measured from it.
     */
    public static long leftEdge;
    public static long midX;
    public static long aiOffset;
    public static long quarterGap;
    public static long aiStep;
    /**
     * 12.8 pixels; together with leftEdge + quarterGap + aiOffset, which is 48 pixels, it bounds
     * the range where the computer lines up under a falling ball.
     */
    public static long minPlay;
    /**
     * Twice ballRadius, 10 pixels.
     */
    public static long halfRadius;
    /**
     * Half ballRadius, 2.5 pixels.
     */
    public static long doubleRadius;
    /**
     * 1 pixel, half the net width, so the net spans x = 63 to 65.
     */
    public static long doubleMargin;
    /**
     * 52 / 3 pixels; the floor for ball and paddles is courtHeight minus this, about 142.7.
     */
    public static long floorOffset;
    public static long paddleInset;
    public static long bounceSpeed;
    /**
     * Top of the net, 108 pixels. Below it the ball bounces off the net's sides, and above it off
     * the net's tip.
     */
    public static long netY;
    /**
     * Paddle positions: x is the centre and y the feet, because paint anchors paddle images
     * bottom-centre at this point.
     */
    public static long[] paddleX;
    public static long[] paddleY;
    /**
     * Per-paddle fall acceleration and upward jump speed; a speed of 0 means the paddle stands on
     * the floor.
     */
    public static long[] paddleFallSpeed;
    public static long[] paddleVelocity;
    /**
     * Ball centre and velocity, in pixels and pixels per physics step.
     */
    public static long ballVelX;
    public static long ballVelY;
    public static long ballX;
    public static long ballY;
    /**
     * Downward acceleration that keeps growing by gravity while the ball moves. Every contact
     * resets it to 0, and a value of 0 also tells updateBall that the ball is waiting to be
     * served.
     */
    public static long ballLift;
    /**
     * aiVelocity is the offset the computer keeps from its target x; aiTarget remembers a crossing
     * x found while already jumping, and is 0 when unset.
     */
    public static long aiVelocity;
    public static long aiTarget;
    /**
     * Win and lose remarks split from strings[16] and strings[17] at commas; showRoundText picks
     * one of them at random.
     */
    public static String[] winTexts;
    public static String[] loseTexts;
    /**
     * Handles returned by SoundPlayer.loadSound and passed back to playSound.
     */
    public static int menuSound;
    public static int levelSound;
    public static int bounceSound;
    public static int bounceSound1;
    public static int winSound;
    public static int loseSound;
    public static int soundVolume = 100;

    /**
     * Switches to full screen and registers the canvas with ResourceStore before anything is
     * loaded; the game thread starts only in startGame.
     */
    public VolleyBallCanvas(main app) {
        this.setFullScreenMode(true);
        ResourceStore.setCanvas(this);
        midlet = app;
    }

    /**
     * Called when the canvas is hidden. In state 200 or 199 it fakes key -7, which the next play
     * update turns into the pause bar, so play is stopped there when the canvas shows again.
     */
    public static void resetKey() {
        if (state == 200 || state == 199) {
            lastKey = -7;
        }
    }

    /**
     * Stops sounds, ends the run loop after its current frame, and writes all records; saveRecords
     * closes the record store, so saving happens once per start.
     */
    public final void stopGame() {
        if (soundManager != null) {
            soundManager.stopAll();
        }
        gameThread = null;
        saveRecords();
    }

    public final void hideNotify() {
        resetKey();
    }

    /**
     * Starts the game thread unless one is already running.
     */
    public final void startGame() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Reads a big-endian int count followed by that many readUTF strings from /LANG<index>.JUTF.
     * Any failure is swallowed and leaves strings null or partly filled, and the finally block
     * closes the stream while ignoring errors from that as well.
     */
    private void loadStrings(int index) {
        strings = null;
        DataInputStream input = null;
        try {
            String path = "/LANG" + index + ".JUTF";
            input = new DataInputStream(this.getClass().getResourceAsStream(path));
            strings = new String[input.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = input.readUTF();
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the settings, the table and any level run. It must run after the fonts, strings and
     * both vectors exist, because maxScores depends on smallFont and the default names come from
     * strings[34].
     */
    private static void loadRecords() {
        try {
            maxScores = 80 / smallFont.lineSpacing;
            // Records 1, 2 and 3 hold settings, the high-score table and a level in progress; a
            // new store gets three empty records, which RMS numbers from 1.
            recordStore = RecordStore.openRecordStore("VolleyBall", true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord((byte[])null, 0, 0);
                recordStore.addRecord((byte[])null, 0, 0);
                recordStore.addRecord((byte[])null, 0, 0);
                // Fresh table: maxScores default names taken from strings[34], all scoring 0.
                for (int i = 0; i < maxScores; i++) {
                    highScoreNames.addElement(new String(strings[34]));
                    highScoreValues.addElement(new Integer(0));
                }
            } else {
                byte[] data = recordStore.getRecord(1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                // The field order must match saveRecords exactly.
                musicOn = input.readBoolean();
                soundOn = input.readBoolean();
                vibrateOn = input.readBoolean();
                winScore = input.readByte();
                recordByte = input.readByte();
                input.close();
                state = 1;
                data = recordStore.getRecord(2);
                // getRecord returns null for an empty record, which is how an empty table or the
                // absence of a saved level is stored.
                if (data != null) {
                    DataInputStream namesInput = new DataInputStream(new ByteArrayInputStream(data));

                    try {
                        // Pairs are read until the data runs out; the end-of-data exception is the
                        // normal exit from this loop.
                        while(true) {
                            highScoreNames.addElement(namesInput.readUTF());
                            highScoreValues.addElement(new Integer(namesInput.readInt()));
                        }
                    } catch (Exception e) {
                        namesInput.close();
                    }
                }

                data = recordStore.getRecord(3);
                if (data != null) {
                    DataInputStream saveInput = new DataInputStream(new ByteArrayInputStream(data));
                    // A saved level run restores the level and score and highlights menu item 0,
                    // the continue item, which can be chosen only while savedLevel is not
                    // negative.
                    savedLevel = saveInput.readInt();
                    score = saveInput.readInt();
                    menuIndex = 0;
                }
            }
        } catch (Exception e) {
            savedLevel = -1;
            score = 0;
            recordByte = 0;
        }

    }

    /**
     * Writes settings, the table and the level in progress to records 1 to 3 in the formats
     * loadRecords reads, then closes the store. Errors are swallowed, and a failure skips the
     * remaining writes and the close.
     */
    private static void saveRecords() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeBoolean(musicOn);
            data.writeBoolean(soundOn);
            data.writeBoolean(vibrateOn);
            data.writeByte(winScore);
            data.writeByte(recordByte);
            data.close();
            byte[] bytes = output.toByteArray();
            recordStore.setRecord(1, bytes, 0, bytes.length);
            // An empty table is stored as an empty record, which loadRecords reads back as null.
            if (highScoreNames.size() != 0) {
                output = new ByteArrayOutputStream();
                data = new DataOutputStream(output);

                for(int i = 0; i < highScoreNames.size(); ++i) {
                    data.writeUTF((String)highScoreNames.elementAt(i));
                    data.writeInt((Integer)highScoreValues.elementAt(i));
                }

                data.close();
                bytes = output.toByteArray();
                recordStore.setRecord(2, bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(2, (byte[])null, 0, 0);
            }

            // Only a level run in progress is kept; savedLevel -1 empties record 3, so the
            // continue item is unavailable on the next start.
            if (savedLevel > 0) {
                output = new ByteArrayOutputStream();
                data = new DataOutputStream(output);
                data.writeInt(savedLevel);
                data.writeInt(score);
                data.close();
                bytes = output.toByteArray();
                recordStore.setRecord(3, bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(3, (byte[])null, 0, 0);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Key -7 always counts as FIRE; codes that getGameAction rejects become no action.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            gameAction = FIRE;
        } else {
            try {
                gameAction = this.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                gameAction = 0;
            }
        }

        lastKey = keyCode;
    }

    /**
     * Ignores which key was released and clears both inputs; update calls it with 0 to consume a
     * press it has already handled.
     */
    public final void keyReleased(int keyCode) {
        gameAction = 0;
        lastKey = 0;
    }

    /**
     * Loading order matters. The fonts take their character set from strings, translateStrings
     * needs largeFont, and loadImages needs smallFont for the banner size. loadRecords needs the
     * font and both vectors, and setupLevel needs the images.
     */
    public final void run() {
        Thread thread = Thread.currentThread();

        try {
            // Short pause before loading; an interruption is ignored.
            Thread.sleep(200L);
        } catch (Exception e) {
        }

        ResourceStore.setDelimiters("25933,54565", ',');
        this.loadStrings(0);
        // Both fonts take their character set from the third-last string.
        smallFont = new BitmapFont("/fonts2.png", strings[strings.length - 3], 27, '%');
        largeFont = new BitmapFont("/fonts1.png", strings[strings.length - 3], 27, 1, 1, -1, '%');
        largeFont.setLineGap(largeFont.charHeight / 2);
        // Wraps long texts to 118 pixels with largeFont, so largeFont must exist first.
        translateStrings(strings, 118);
        highScoreNames = new Vector();
        highScoreValues = new Vector();
        bannerLength = beat * 2 + smallFont.lineSpacing * 2;
        nameBuffer = new StringBuffer("AAAAAAA");
        loadSounds();
        loadImages();
        initArrays();
        // Default highlight is the single-match item; loadRecords changes it to 0 when a level run
        // was saved, and setupLevel then builds the caption for whichever item it is.
        menuIndex = 1;
        loadRecords();
        setupLevel(menuIndex);
        state = 10;
        if (musicOn) {
            soundManager.playSound(menuSound, -1, soundVolume);
        }

        // One iteration per frame: an exception inside update only skips the rest of that frame,
        // refresh follows, and sleepFrame pads the frame to frameMillis.
        while(gameThread == thread) {
            long t = System.currentTimeMillis();
            try {
                this.update();
            } catch (Exception e) {
            }

            ResourceStore.refresh();
            sleepFrame(thread, t);
        }

    }

    /**
     * Advances one frame. While a transition runs it moves the bands and, at full cover, does the
     * loading for the new screen; otherwise it handles input and animation for the current state.
     */
    private void update() {
        ++frame;
        if (transitionStep != 0) {
            if (transitionStep > 0) {
                transitionProgress += transitionStep;
                // At 80 the bands hide the whole screen, so images are swapped and sprites rebuilt
                // here while nothing is visible.
                if (transitionProgress > 80) {
                    transitionProgress = 80;
                    // The work depends on the target and, for the main menu, also on the screen
                    // being left.
                    switch(nextState) {
                        case 10:
                            switch(state) {
                                // Returning from a finished match or the closing message frees the
                                // play background, reloads the menu background and rebuilds the
                                // menu on the single-match item.
                                case 210:
                                case 1001:
                                    images[2] = null;
                                    loadImage(images, 1, "mback");
                                    ResourceStore.resetAll(sprites);
                                    menuIndex = 1;
                                    setupLevel(menuIndex);
                                    break;
                                // Quitting from the pause bar also restarts menu music, which
                                // starting play had stopped, and highlights item 0.
                                case 250:
                                    soundManager.stopAll();
                                    if (musicOn) {
                                        soundManager.playSound(menuSound, -1, soundVolume);
                                    }

                                    images[2] = null;
                                    loadImage(images, 1, "mback");
                                    ResourceStore.resetAll(sprites);
                                    menuIndex = 0;
                                    setupLevel(menuIndex);
                                    break;
                                // After name entry the menu opens on item -1, which starts a new
                                // level run.
                                case 399:
                                    images[1] = null;
                                    loadImage(images, 1, "mback");
                                    ResourceStore.resetAll(sprites);
                                    menuIndex = -1;
                                    setupLevel(menuIndex);
                                    break;
                                // Keeps the other sprites and removes only the behaviour-311
                                // arrows.
                                case 702:
                                    ResourceStore.removeAllMatches(sprites, 311);
                                    images[2] = null;
                                    loadImage(images, 1, "mback");
                                    setupLevel(menuIndex);
                                    break;
                                // Leaving the level list clears its loaded text and highlights
                                // item -2, the level-list entry.
                                case 800:
                                    images[1] = null;
                                    levelSelect.clear();
                                    loadImage(images, 1, "mback");
                                    menuIndex = -2;
                                    setupLevel(menuIndex);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Entering play: beginPlay loads the court and builds the match, and
                        // nextState becomes 200 so that the copy below lands in play rather than
                        // in 199.
                        case 199:
                            if (state == 703) {
                                images[2] = null;
                            } else {
                                soundManager.stopAll();
                            }

                            beginPlay();
                            nextState = 200;
                            break;
                        // Name entry uses a background built from the PNG bytes returned by
                        // PngPixelUtil.loadPng; the cursor and letter index start at the first
                        // position.
                        case 399: {
                            images[2] = null;
                            ResourceStore.resetAll(sprites);
                            byte[] buffer = PngPixelUtil.loadPng("mback", 16777215, 136);
                            loadImageBytes(images, 1, buffer, 0, buffer.length);
                            pos = 0;
                            letter = 0;
                            break;
                        }
                        case 666:
                            midlet.destroyApp(false);
                            break;
                        // Loads image "gal0" into slot 2 and adds two behaviour-311 arrows, one
                        // arrow-width either side of x = 64; the back button's rest line moves to
                        // the bottom edge.
                        case 700: {
                            ResourceStore.removeAll(sprites, 309);
                            returnState = 0;
                            images[1] = null;
                            loadImage(images, 2, "gal" + returnState);
                            int back = ResourceStore.findRow(sprites, 0, 309);
                            if (back >= 0) {
                                sprites[back][7] = 160 - images[sprites[back][1]].getHeight() / 2 << 10;
                            }

                            letter = 0;
                            int width = images[images.length - 1].getWidth();
                            int height = images[images.length - 1].getHeight();
                            ResourceStore.insertRow(sprites, 1, images.length - 1, 64 - width - 1 << 10, 245760, 3, 0, 311, 160 - height / 2 - 1 << 10, 64 - width - 1 << 10, 0, 1638, 245760, false);
                            ResourceStore.insertRow(sprites, 1, images.length - 2, 64 + width + 1 << 10, 245760, 3, 0, 311, 160 - height / 2 - 1 << 10, 64 + width + 1 << 10, 0, 1638, 245760, false);
                            break;
                        }
                        // The list starts two small-font lines from the top, and menuIndex starts
                        // on its first line.
                        case 800: {
                            byte[] buffer = PngPixelUtil.loadPng("mback", 16777215, 136);
                            loadImageBytes(images, 1, buffer, 0, buffer.length);
                            pos = smallFont.lineSpacing << 1;
                            letter = 160;
                            menuIndex = 0;
                            levelSelect.loadLines();
                            break;
                        }
                        // Loads the selected level's text wrapped to 123 pixels and resets its
                        // scroll to two lines below the title.
                        case 801:
                            pos = smallFont.lineSpacing << 1;
                            letter = 160;
                            levelSelect.load(menuIndex, 123);
                            break;
                        default:
                            break;
                    }

                    // Copies the target and reverses the step, so the bands open on the new
                    // screen.
                    state = nextState;
                    transitionStep = -transitionStep;
                }
            } else {
                transitionProgress += transitionStep;
                if (transitionProgress <= 0) {
                    state = nextState;
                    transitionStep = 0;
                }
            }

            // Input during a transition is discarded, so a press cannot act on a half-built
            // screen.
            keyReleased(0);
            return;
        }

        switch(state) {
            // Main menu, with state 1 handled the same way. FIRE acts on menuIndex: -2 level list,
            // -1 new level run from level 1, 0 continue the saved run, 1 single match, 2 high
            // scores, 3 options, 4 quit, 5 the three-item submenu. Each choice sets state 11 to
            // start moving the menu out.
            case 1:
            case 10:
                if (gameAction == FIRE) {
                    switch(menuIndex) {
                        case -2:
                            nextState = 800;
                            state = 11;
                            break;
                        case -1:
                            savedLevel = 1;
                            nextState = 199;
                            state = 11;
                            score = 0;
                            break;
                        case 0:
                            nextState = 199;
                            state = 11;
                            break;
                        case 1:
                            savedLevel = -1;
                            nextState = 199;
                            state = 11;
                            score = 0;
                            break;
                        case 2:
                            nextState = 400;
                            returnState = state;
                            state = 11;
                            break;
                        case 3:
                            nextState = 300;
                            state = 11;
                            menuIndex = 0;
                            break;
                        case 4:
                            nextState = 666;
                            state = 11;
                            break;
                        case 5:
                            nextState = 600;
                            returnState = 10;
                            state = 11;
                            menuIndex = 0;
                            break;
                        default:
                            break;
                    }

                    keyReleased(0);
                } else if (gameAction == RIGHT) {
                    if (menuIndex == 6) {
                        menuIndex = -2;
                    } else {
                        ++menuIndex;
                        if (menuIndex == 6) {
                            menuIndex = -2;
                        }
                    }

                    if (menuIndex == 0 && savedLevel < 0) {
                        ++menuIndex;
                    }

                    keyReleased(0);
                    // dir 5 gives the right arrow an outward kick; the LEFT branch below uses 2
                    // for the left arrow.
                    setMessage(menuIndex, 5, true);
                } else if (gameAction == LEFT) {
                    if (menuIndex == 1 && savedLevel < 0) {
                        --menuIndex;
                    }

                    if (menuIndex == -2) {
                        menuIndex = 6;
                        menuIndex = 5;
                    } else {
                        --menuIndex;
                    }

                    keyReleased(0);
                    setMessage(menuIndex, 2, true);
                }

                moveSprites();
                return;
            // First staging step for leaving the menu. Caption letters get a floor at 640 pixels
            // so they fall out, the arrows head for -32 and 160 pixels, and both buttons rest at
            // 180 pixels, below the screen. The wandering logo switches to behaviour 307, which
            // settles it at unit scale against the bottom-left corner.
            case 11: {
                int row = 0;
                while((row = ResourceStore.findRow(sprites, row, 300)) > -1) {
                    sprites[row++][11] = 655360;
                }

                int leftArrow = ResourceStore.findRow(sprites, 0, 301);
                if (leftArrow >= 0) {
                    sprites[leftArrow][10] = -32768;
                }

                int rightArrow = ResourceStore.findRow(sprites, 0, 302);
                if (rightArrow >= 0) {
                    sprites[rightArrow][10] = 163840;
                }

                int exit = ResourceStore.findRow(sprites, 0, 308);
                if (exit >= 0) {
                    sprites[exit][7] = 184320;
                }

                int back = ResourceStore.findRow(sprites, 0, 309);
                if (back >= 0) {
                    sprites[back][7] = 184320;
                }

                int logo = ResourceStore.findRow(sprites, 0, 306);
                if (logo > -1) {
                    sprites[logo][8] = images[0].getWidth() / 2 + 1 << 10;
                    sprites[logo][9] = 160 - images[0].getHeight() / 2 + 1 << 10;
                    sprites[logo][6] = 307;
                }

                ++state;
                moveSprites();
                return;
            }
            // Waits until every caption letter has fallen out and the logo sits at its target with
            // no rotation and scale 1 << shift; only then does changeState choose the next state.
            case 12: {
                boolean transitionDone = true;
                if (ResourceStore.findRow(sprites, 0, 300) >= 0) {
                    transitionDone = false;
                }

                if (transitionDone) {
                    int logo = ResourceStore.findRow(sprites, 0, 307);
                    if (logo < 0 || sprites[logo][5] != 0 || sprites[logo][7] != 0 || sprites[logo][8] != sprites[logo][2] || sprites[logo][9] != sprites[logo][3] || sprites[logo][11] != 1 << FixedTrig.getShift()) {
                        transitionDone = false;
                    }
                }

                moveSprites();
                if (transitionDone) {
                    state = changeState(nextState, state, returnState);
                    return;
                }
                break;
            }
            // Builds a text page chosen by nextState. Line sprites of behaviour 303 are made only
            // for lines between the two-line header and y = 160, the page caption letters drop in,
            // the exit button hides and the back button rises, and then state 15 waits for the
            // slide to end.
            case 13: {
                int textIndex = -1;
                switch(nextState) {
                    case 500:
                        textIndex = strings.length - 2;
                        break;
                    case 601:
                        textIndex = strings.length - 5;
                        break;
                    case 602:
                        textIndex = strings.length - 6;
                        break;
                    case 603:
                        textIndex = strings.length - 1;
                        break;
                    default:
                        break;
                }

                // Lines already visible slide in alternately from the left and the right.
                String text = strings[textIndex];
                int length = text.length();
                int lineHeight = largeFont.lineSpacing;
                int top = smallFont.lineSpacing << 1;
                boolean fromLeft = true;
                int lineStart = 0;
                int lineY = pos;
                for (int i = 0; i < length; i++) {
                    if (text.charAt(i) == '%') {
                        // Lines scrolled above the header are skipped; with pos 20, a 20-pixel
                        // header and 12-pixel lines, the first line spans 20 to 32 and is kept.
                        if (lineY + lineHeight > top) {
                            int startX;
                            if (fromLeft) {
                                startX = -131072;
                            } else {
                                startX = 262144;
                            }
                            ResourceStore.insertRow(sprites, 0, 0, startX, lineY << 10, 17, 0, 303, lineStart, i - lineStart, largeFont.getSubstringWidth(text, lineStart, i - lineStart) << 10, 65536, textIndex, false);
                            fromLeft = !fromLeft;
                        }
                        lineY += lineHeight;
                        lineStart = i + 1;
                        // Lines that start below the bottom of the 160-pixel screen are not built.
                        if (lineY > 160) {
                            break;
                        }
                    }
                }

                String caption = null;
                switch(nextState) {
                    case 500:
                        caption = strings[4];
                        break;
                    case 601:
                        caption = strings[6];
                        break;
                    case 602:
                        caption = strings[7];
                        break;
                    case 603:
                        caption = strings[8];
                        break;
                    default:
                        break;
                }

                // Caption letters drop in from above and bounce on floorY.
                int captionLength = caption.length();
                // Letters sit on a fixed grid one 'A' advance wide, with x at each cell's centre:
                // 5 letters of 6 pixels give a width of 30, a first centre at 64 - 15 + 3 = 52,
                // then 58, 64, 70 and 76.
                int captionWidth = smallFont.getCharAdvance('A') * caption.length();
                int charStep = smallFont.getCharAdvance('A') << 10;
                int halfHeight = smallFont.charHeight << 9;
                int floorY = smallFont.lineSpacing << 10;
                int dropY = 0;
                int c = 0;
                int x = (64 - captionWidth / 2 << 10) + (charStep >> 1);
                while (c < captionLength) {
                    ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, caption.charAt(c), halfHeight << 1, 3276, 1638, floorY, false);
                    c++;
                    x += charStep;
                    // Each letter starts one character height above the previous one, so they land
                    // one after another from left to right.
                    dropY -= halfHeight << 1;
                }

                int exit = ResourceStore.findRow(sprites, 0, 308);
                if (exit >= 0) {
                    sprites[exit][7] = 184320;
                }

                int back = ResourceStore.findRow(sprites, 0, 309);
                if (back >= 0) {
                    sprites[back][7] = 160 - images[sprites[back][1]].getHeight() - 1 << 10;
                }

                // Records that step 13 finished, so changeState from state 15 shows the page
                // itself next.
                returnState = 13;
                state = 15;
                return;
            }
            // Reverse of state 13 for the page named in returnState. Visible lines slide from x =
            // 64 out to alternating sides, caption letters get a floor at 320 pixels so they fall
            // away, the back button hides and the exit button returns.
            case 14: {
                int textIndex = -1;
                switch(returnState) {
                    case 500:
                        textIndex = strings.length - 2;
                        break;
                    case 601:
                        textIndex = strings.length - 5;
                        break;
                    case 602:
                        textIndex = strings.length - 6;
                        break;
                    case 603:
                        textIndex = strings.length - 1;
                        break;
                    default:
                        break;
                }

                String text = strings[textIndex];
                int length = text.length();
                int lineHeight = largeFont.lineSpacing;
                int top = smallFont.lineSpacing << 1;
                boolean toLeft = true;
                int lineStart = 0;
                int lineY = pos;
                for (int i = 0; i < length; i++) {
                    if (text.charAt(i) == '%') {
                        if (lineY + lineHeight > top) {
                            int endX;
                            if (toLeft) {
                                endX = -131072;
                            } else {
                                endX = 262144;
                            }
                            ResourceStore.insertRow(sprites, 0, 0, 65536, lineY << 10, 17, 0, 303, lineStart, i - lineStart, largeFont.getSubstringWidth(text, lineStart, i - lineStart), endX, textIndex, false);
                            toLeft = !toLeft;
                        }
                        lineY += lineHeight;
                        lineStart = i + 1;
                        if (lineY > 160) {
                            break;
                        }
                    }
                }

                int row = 0;
                while((row = ResourceStore.findRow(sprites, row, 300)) >= 0) {
                    sprites[row++][11] = 327680;
                }

                int back = ResourceStore.findRow(sprites, 0, 309);
                if (back >= 0) {
                    sprites[back][7] = 184320;
                }

                int exit = ResourceStore.findRow(sprites, 0, 308);
                if (exit >= 0) {
                    sprites[exit][7] = 160 - images[sprites[exit][1]].getHeight() - 1 << 10;
                }

                returnState = 14;
                state = 15;
                return;
            }
            // Waits until every text sprite of behaviours 303, 304 and 305 has reached its target
            // x in field 10. It then removes them all and lets changeState choose from nextState
            // and the step in returnState.
            case 15: {
                keyReleased(0);
                moveSprites();
                boolean settled = true;
                for (int i = 0; (i = ResourceStore.findRow(sprites, i, 303)) > -1; i++) {
                    if (sprites[i][2] != sprites[i][10]) {
                        settled = false;
                        break;
                    }
                }
                if (settled) {
                    for (int i = 0; (i = ResourceStore.findRow(sprites, i, 304)) > -1; i++) {
                        if (sprites[i][2] != sprites[i][10]) {
                            settled = false;
                            break;
                        }
                    }
                }
                if (settled) {
                    for (int i = 0; (i = ResourceStore.findRow(sprites, i, 305)) > -1; i++) {
                        if (sprites[i][2] != sprites[i][10]) {
                            settled = false;
                            break;
                        }
                    }
                }
                if (settled) {
                    ResourceStore.removeAllMatches(sprites, 303);
                    ResourceStore.removeAllMatches(sprites, 304);
                    ResourceStore.removeAllMatches(sprites, 305);
                    state = changeState(nextState, state, returnState);
                    return;
                }
                break;
            }
            // Builds the three-item submenu: strings 6 to 8 slide to x = 64 from +192 and -192
            // pixels in turn, the caption strings[5] is the same text as main-menu item 5, and
            // both buttons come up.
            case 16: {
                int baseX = 65536;
                int offset = 196608;
                tempY = 80 - 3 * smallFont.lineSpacing / 2 << 10;

                for (int i = 6; i < 9; i++) {
                    String line = strings[i];
                    ResourceStore.insertRow(sprites, 0, 0, baseX + offset, tempY, 17, 0, 304, 0, line.length(), smallFont.getStringWidth(line) << 10, baseX + 0, i, false);
                    tempY += smallFont.lineSpacing << 10;
                    offset = -offset;
                }

                String caption = strings[5];
                int captionLength = caption.length();
                int captionWidth = smallFont.getCharAdvance('A') * caption.length();
                int charStep = smallFont.getCharAdvance('A') << 10;
                int halfHeight = smallFont.charHeight << 9;
                int floorY = smallFont.lineSpacing << 10;
                int dropY = 0;
                int c = 0;
                int x = (64 - captionWidth / 2 << 10) + (charStep >> 1);
                while (c < captionLength) {
                    ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, caption.charAt(c), halfHeight << 1, 3276, 1638, floorY, false);
                    c++;
                    x += charStep;
                    dropY -= halfHeight << 1;
                }

                int exit = ResourceStore.findRow(sprites, 0, 308);
                if (exit >= 0) {
                    sprites[exit][7] = 160 - images[sprites[exit][1]].getHeight() - 1 << 10;
                }

                int back = ResourceStore.findRow(sprites, 0, 309);
                if (back >= 0) {
                    sprites[back][7] = 160 - images[sprites[back][1]].getHeight() - 1 << 10;
                }

                returnState = state;
                state = 15;
                return;
            }
            case 17: {
                int baseX = 65536;
                int offset = 196608;
                tempY = 80 - 3 * smallFont.lineSpacing / 2 << 10;

                for (int i = 6; i < 9; i++) {
                    String line = strings[i];
                    ResourceStore.insertRow(sprites, 0, 0, baseX + 0, tempY, 17, 0, 304, 0, line.length(), smallFont.getStringWidth(line), baseX + offset, i, false);
                    tempY += smallFont.lineSpacing << 10;
                    offset = -offset;
                }

                int row = 0;
                if (nextState == 10) {
                    while((row = ResourceStore.findRow(sprites, row, 300)) >= 0) {
                        sprites[row++][11] = 160 - smallFont.lineSpacing << 10;
                    }
                } else {
                    while((row = ResourceStore.findRow(sprites, row, 300)) >= 0) {
                        sprites[row++][11] = 327680;
                    }
                }

                int exit = ResourceStore.findRow(sprites, 0, 308);
                if (exit >= 0) {
                    sprites[exit][7] = 184320;
                }

                int back = ResourceStore.findRow(sprites, 0, 309);
                if (back >= 0) {
                    sprites[back][7] = 184320;
                }

                state = 15;
                return;
            }
            // Builds the high-score table. Names slide in from -64 pixels and scores from 256
            // pixels, each row starting one letter further out so the rows arrive staggered. Field
            // 5 = 1 on the score rows makes drawSprites print a number, and the caption strings[2]
            // matches main-menu item 2 so state 19 can reuse its letters.
            case 18: {
                int gap = smallFont.getCharAdvance('A') + smallFont.getCharAdvance(' ') << 10;
                int lineHeight = smallFont.lineSpacing << 10;
                int lineY = lineHeight << 1;
                int nameStart = -65536;
                int scoreStart = 262144;
                int charStep = smallFont.getCharAdvance('A') << 10;

                for (int i = 0; i < highScoreNames.size(); i++) {
                    ResourceStore.insertRow(sprites, 0, 0, nameStart - charStep * i, lineY, 20, 0, 305, 0, ((String)highScoreNames.elementAt(i)).length(), smallFont.getStringWidth((String)highScoreNames.elementAt(i)), charStep + gap, i, false);
                    ResourceStore.insertRow(sprites, 0, 0, scoreStart + charStep * i, lineY, 24, 1, 305, 0, 0, 0, 131072 - charStep, ((Integer)highScoreValues.elementAt(i)).intValue(), false);
                    lineY += lineHeight;
                }

                String caption = strings[2];
                int captionLength = caption.length();
                int captionWidth = smallFont.getCharAdvance('A') * caption.length();
                int halfHeight = smallFont.charHeight << 9;
                int floorY = smallFont.lineSpacing << 10;
                int dropY = 0;
                int c = 0;
                int x = (64 - captionWidth / 2 << 10) + (charStep >> 1);
                while (c < captionLength) {
                    ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, caption.charAt(c), halfHeight << 1, 3276, 1638, floorY, false);
                    c++;
                    x += charStep;
                    dropY -= halfHeight << 1;
                }

                int back = ResourceStore.findRow(sprites, 0, 309);
                if (back >= 0) {
                    sprites[back][7] = 160 - images[sprites[back][1]].getHeight() - 1 << 10;
                }

                state = 15;
                return;
            }
            // Reverse of state 18: the rows slide back out, the caption letters drop to the menu
            // caption line for reuse, and the back button hides.
            case 19: {
                int lineHeight = smallFont.lineSpacing << 10;
                int lineY = lineHeight << 1;
                int nameEnd = -65536;
                int scoreEnd = 262144;
                int charStep = smallFont.getCharAdvance('A') << 10;

                for (int i = 0; i < highScoreNames.size(); i++) {
                    ResourceStore.insertRow(sprites, 0, 0, charStep, lineY, 20, 0, 305, 0, ((String)highScoreNames.elementAt(i)).length(), smallFont.getStringWidth((String)highScoreNames.elementAt(i)), nameEnd, i, false);
                    ResourceStore.insertRow(sprites, 0, 0, 131072 - charStep, lineY, 24, 1, 305, 0, 0, 0, scoreEnd, ((Integer)highScoreValues.elementAt(i)).intValue(), false);
                    lineY += lineHeight;
                }

                int row = 0;
                while((row = ResourceStore.findRow(sprites, row, 300)) >= 0) {
                    sprites[row++][11] = 160 - smallFont.lineSpacing << 10;
                }

                int back = ResourceStore.findRow(sprites, 0, 309);
                if (back >= 0) {
                    sprites[back][7] = 184320;
                }

                state = 15;
                return;
            }
            // Options screen in (state 20) or out (state 21). Each row is a right-anchored label
            // followed one pixel later by its left-anchored value, placed so that label and value
            // together are centred. A 40-pixel label with a 12-pixel value gives a label end of 64
            // - 26 + 40 - 1 = 77 and a value start of 78.
            case 20:
            case 21: {
                int lineY = 80 - 4 * smallFont.lineSpacing / 2 << 10;
                tempY = smallFont.getStringWidth(strings[18]);
                tempA = smallFont.getCharAdvance('A');
                // A two-digit win score takes twice the single-letter width.
                if (winScore >= 10) {
                    tempA <<= 1;
                }

                tempY += tempA;
                int labelStart;
                int labelEnd;
                // Coming in, labels travel from x = -1 to their end point and values from 161
                // pixels; going out, labels leave to -64 and values to 192.
                if (state == 20) {
                    labelStart = -1024;
                    labelEnd = 64 - tempY / 2 + (tempY - tempA) - 1 << 10;
                } else {
                    labelEnd = -65536;
                    labelStart = 64 - tempY / 2 + (tempY - tempA) - 1 << 10;
                }

                ResourceStore.insertRow(sprites, 0, 0, labelStart, lineY, 24, 0, 304, 0, strings[18].length(), smallFont.getStringWidth(strings[18]), labelEnd, 18, false);
                int valueStart;
                int valueEnd;
                if (state == 20) {
                    valueStart = 164864;
                    valueEnd = labelEnd + 1024;
                } else {
                    valueEnd = 196608;
                    valueStart = labelStart + 1024;
                }

                // Field 5 = 1 makes drawSprites print winScore as a number rather than as a
                // string.
                ResourceStore.insertRow(sprites, 0, 0, valueStart, lineY, 20, 1, 305, 0, 0, 0, valueEnd, winScore, false);
                lineY += smallFont.lineSpacing << 10;
                int musicText;
                if (musicOn) {
                    musicText = 12;
                } else {
                    musicText = 13;
                }

                tempY = smallFont.getStringWidth(strings[9]) + smallFont.getStringWidth(strings[musicText]);
                if (state == 20) {
                    labelStart = -1024;
                    labelEnd = 64 - tempY / 2 + (tempY - smallFont.getStringWidth(strings[musicText])) - 1 << 10;
                } else {
                    labelEnd = -65536;
                    labelStart = 64 - tempY / 2 + (tempY - smallFont.getStringWidth(strings[musicText])) - 1 << 10;
                }

                ResourceStore.insertRow(sprites, 0, 0, labelStart, lineY, 24, 0, 304, 0, strings[9].length(), smallFont.getStringWidth(strings[9]), labelEnd, 9, false);
                if (state == 20) {
                    valueStart = 164864;
                    valueEnd = labelEnd + 1024;
                } else {
                    valueEnd = 196608;
                    valueStart = labelStart + 1024;
                }

                ResourceStore.insertRow(sprites, 0, 0, valueStart, lineY, 20, 0, 304, 0, strings[musicText].length(), smallFont.getStringWidth(strings[musicText]), valueEnd, musicText, false);
                lineY += smallFont.lineSpacing << 10;
                int soundText;
                if (soundOn) {
                    soundText = 12;
                } else {
                    soundText = 13;
                }

                tempY = smallFont.getStringWidth(strings[10]) + smallFont.getStringWidth(strings[soundText]);
                if (state == 20) {
                    labelStart = -1024;
                    labelEnd = 64 - tempY / 2 + (tempY - smallFont.getStringWidth(strings[soundText])) - 1 << 10;
                } else {
                    labelEnd = -65536;
                    labelStart = 64 - tempY / 2 + (tempY - smallFont.getStringWidth(strings[soundText])) - 1 << 10;
                }

                ResourceStore.insertRow(sprites, 0, 0, labelStart, lineY, 24, 0, 304, 0, strings[10].length(), smallFont.getStringWidth(strings[10]), labelEnd, 10, false);
                if (state == 20) {
                    valueStart = 164864;
                    valueEnd = labelEnd + 1024;
                } else {
                    valueEnd = 196608;
                    valueStart = labelStart + 1024;
                }

                ResourceStore.insertRow(sprites, 0, 0, valueStart, lineY, 20, 0, 304, 0, strings[soundText].length(), smallFont.getStringWidth(strings[soundText]), valueEnd, soundText, false);
                // Only the incoming screen builds caption letters, from strings[3], the text of
                // main-menu item 3; going out, they drop back to the menu caption line for reuse.
                if (state == 20) {
                    String caption = strings[3];
                    int captionLength = caption.length();
                    int captionWidth = smallFont.getStringWidth(caption);
                    int charStep = smallFont.getCharAdvance('A') << 10;
                    int halfHeight = smallFont.charHeight << 9;
                    int floorY = smallFont.lineSpacing << 10;
                    int dropY = 0;
                    int c = 0;
                    int x = (64 - captionWidth / 2 << 10) + (charStep >> 1);
                    while (c < captionLength) {
                        ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, caption.charAt(c), halfHeight << 1, 3276, 1638, floorY, false);
                        c++;
                        x += charStep;
                        dropY -= halfHeight << 1;
                    }
                } else {
                    int row = 0;
                    while((row = ResourceStore.findRow(sprites, row, 300)) >= 0) {
                        sprites[row++][11] = 160 - smallFont.lineSpacing << 10;
                    }
                }

                if (state == 20) {
                    int exit = ResourceStore.findRow(sprites, 0, 308);
                    if (exit >= 0) {
                        sprites[exit][7] = 160 - images[sprites[exit][1]].getHeight() - 1 << 10;
                    }

                    int back = ResourceStore.findRow(sprites, 0, 309);
                    if (back >= 0) {
                        sprites[back][7] = 160 - images[sprites[back][1]].getHeight() - 1 << 10;
                    }
                } else {
                    int exit = ResourceStore.findRow(sprites, 0, 308);
                    if (exit >= 0) {
                        sprites[exit][7] = 184320;
                    }

                    int back = ResourceStore.findRow(sprites, 0, 309);
                    if (back >= 0) {
                        sprites[back][7] = 184320;
                    }
                }

                state = 15;
                return;
            }
            // Play. When ResourceStore.matchDigit reports 0 for the last key the credits screen
            // opens, and when it reports 1 the match ends at once as a player win.
            case 200:
                switch(ResourceStore.matchDigit(lastKey)) {
                    case 0:
                        state = 251;
                        break;
                    case 1:
                        endRound(1);
                        break;
                    default:
                        break;
                }

                // Key -7 opens the pause bar, and pos keeps the state to resume.
                if (lastKey == -7) {
                    pos = state;
                    state = 250;
                    menuIndex = 0;
                    keyReleased(0);
                    return;
                }

                // Player input is rebuilt from the held key every frame: UP jumps, LEFT and RIGHT
                // walk, and number keys 1 and 3 jump while walking left or right.
                paddleHit[1] = false;
                paddleRightPressed[1] = false;
                paddleLeftPressed[1] = false;
                switch(gameAction) {
                    case UP:
                        paddleHit[1] = true;
                        break;
                    case LEFT:
                        paddleLeftPressed[1] = true;
                        break;
                    case RIGHT:
                        paddleRightPressed[1] = true;
                        break;
                    default:
                        if (lastKey == KEY_NUM1) {
                            paddleHit[1] = true;
                            paddleLeftPressed[1] = true;
                        } else if (lastKey == KEY_NUM3) {
                            paddleHit[1] = true;
                            paddleRightPressed[1] = true;
                        }
                        break;
                }

                // Each frame runs eight physics steps, each a movePaddles call followed by
                // updatePaddles, which moves the ball, plus two computer decisions, one after
                // every four steps.
                for (int i = 0; i < 2; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        movePaddles();
                        updatePaddles();
                    }

                    updateBall();
                }

                moveSprites();
                maybeSpawnBooster();
                if (bannerTimer > 0) {
                    --bannerTimer;
                    return;
                }
                break;
            // After a match the paddles keep settling while the result letters wait for FIRE.
            case 201:
            case 202:
                for (int i = 0; i < 2; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        movePaddles();
                    }
                }

                moveSprites();
                if (gameAction == FIRE) {
                    // Where FIRE leads: a single match returns to the menu, and a won level moves
                    // to the next up to level 5. Winning level 5 leads to the closing message in
                    // state 1000. A lost level run opens name entry when the score beats the last
                    // entry or the table is empty; otherwise it returns to the menu and drops the
                    // saved run.
                    if (savedLevel < 0) {
                        nextState = 10;
                    } else if (state == 201) {
                        if (savedLevel + 1 <= 5) {
                            ++savedLevel;
                            nextState = 199;
                        } else {
                            nextState = 1000;
                        }
                    } else if (highScoreValues.size() == 0 || score > (Integer)highScoreValues.lastElement()) {
                        nextState = 399;
                    } else {
                        savedLevel = -1;
                        nextState = 10;
                    }

                    // Result letters get a floor at 640 pixels so they fall out; state 210 waits
                    // for that.
                    int row = 0;
                    while((row = ResourceStore.findRow(sprites, row, 300)) >= 0) {
                        sprites[row++][11] = 655360;
                    }

                    state = 210;
                }

                if (bannerTimer > 0) {
                    --bannerTimer;
                    return;
                }
                break;
            // Once no falling letters remain, this either starts the band transition or, for the
            // closing message, slides in the lines of strings[35] from alternating sides, starting
            // one line above mid-screen.
            case 210:
                if (ResourceStore.findRow(sprites, 0, 300) < 0) {
                    if (nextState != 1000) {
                        transitionStep = transitionSpeed;
                    } else {
                        String text = strings[35];
                        int length = text.length();
                        int lineHeight = largeFont.lineSpacing;
                        int lineY = 80 - smallFont.lineSpacing;
                        boolean fromLeft = true;
                        int lineStart = 0;

                        for (int i = 0; i < length; ++i) {
                            if (text.charAt(i) == '%') {
                                int startX;
                                if (fromLeft) {
                                    startX = -131072;
                                } else {
                                    startX = 262144;
                                }

                                ResourceStore.insertRow(sprites, 0, 0, startX, lineY << 10, 17, 0, 303, lineStart, i - lineStart, largeFont.getSubstringWidth(text, lineStart, i - lineStart) << 10, 65536, 35, false);
                                fromLeft = !fromLeft;
                                lineY += lineHeight;
                                lineStart = i + 1;
                            }
                        }

                        state = 1000;
                    }
                }

                moveSprites();
                if (bannerTimer > 0) {
                    --bannerTimer;
                    return;
                }
                break;
            // Pause bar. FIRE on 0 resumes the saved state, on 1 toggles sound and stops anything
            // playing, and on 2 toggles the music flag. On 3 it toggles vibration, and on 4 it
            // returns to the menu through a transition.
            case 250:
                if (gameAction == FIRE) {
                    switch(menuIndex) {
                        case 0:
                            state = pos;
                            break;
                        case 1:
                            soundOn = !soundOn;
                            if (!soundOn) {
                                soundManager.stopAll();
                            }
                            break;
                        case 2:
                            musicOn = !musicOn;
                            break;
                        case 3:
                            vibrateOn = !vibrateOn;
                            break;
                        case 4:
                            nextState = 10;
                            transitionStep = transitionSpeed;
                            break;
                        default:
                            break;
                    }

                    keyReleased(0);
                    return;
                }

                // LEFT and RIGHT wrap between 0 and 4 and step over 3, so only items 0, 1, 2 and 4
                // can be reached.
                if (gameAction == LEFT) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 4;
                    }

                    if (menuIndex == 3) {
                        --menuIndex;
                    }

                    keyReleased(0);
                    return;
                }

                if (gameAction == RIGHT) {
                    ++menuIndex;
                    if (menuIndex > 4) {
                        menuIndex = 0;
                    }

                    if (menuIndex == 3) {
                        ++menuIndex;
                    }

                    keyReleased(0);
                    return;
                }
                break;
            // Credits screen; FIRE returns to play.
            case 251:
                if (gameAction == FIRE) {
                    state = 200;
                    keyReleased(0);
                    return;
                }
                break;
            case 300:
                // Key -6 leaves through staging state 21, which slides the rows out; changeState
                // later highlights menu item 3 again.
                if (lastKey == -6) {
                    nextState = 10;
                    menuIndex = 3;
                    returnState = state;
                    state = 21;
                    keyReleased(0);
                } else if (gameAction == FIRE) {
                    switch(menuIndex) {
                        case 0:
                            // The win score cycles 5, 10, 15, 20, 25 and back to 5.
                            winScore += 5;
                            if (winScore > 25) {
                                winScore = 5;
                            }
                            break;
                        case 1:
                            musicOn = !musicOn;
                            if (musicOn) {
                                soundManager.playSound(menuSound, -1, soundVolume);
                            } else {
                                soundManager.stopAll();
                            }
                            break;
                        case 2:
                            soundOn = !soundOn;
                            break;
                        default:
                            break;
                    }

                    keyReleased(0);
                } else if (gameAction == UP) {
                    // UP and DOWN cycle 0 to 2; reaching 3 is stepped past in the direction of
                    // travel, so UP from 0 goes to 3 and then 2.
                    if (menuIndex == 0) {
                        menuIndex = 3;
                    } else {
                        --menuIndex;
                    }

                    if (menuIndex == 3) {
                        --menuIndex;
                    }

                    keyReleased(0);
                } else if (gameAction == DOWN) {
                    if (menuIndex == 3) {
                        menuIndex = 0;
                    } else {
                        ++menuIndex;
                    }

                    if (menuIndex == 3) {
                        menuIndex = 0;
                    }

                    keyReleased(0);
                }

                moveSprites();
                return;
            // Name entry, with key -7 acting as FIRE. UP and DOWN are not released, so a held key
            // changes the letter every fourth frame. LEFT and RIGHT move the cursor once per press
            // and look up the alphabet index of the letter now under it.
            case 399: {
                if (lastKey == -7) {
                    gameAction = FIRE;
                }

                // Allowed letters come from the fourth-last string; a character missing from it
                // leaves the index unchanged.
                String alphabet = strings[strings.length - 4];
                switch(gameAction) {
                    case UP:
                        if ((frame & 3) != 1) {
                            break;
                        }

                        --letter;
                        if (letter < 0) {
                            letter = alphabet.length() - 1;
                        }

                        nameBuffer.setCharAt(pos, alphabet.charAt(letter));
                        break;
                    case LEFT:
                        --pos;
                        if (pos < 0) {
                            pos = nameBuffer.length() - 1;
                        }

                        nameY = nameBuffer.charAt(pos);

                        for (int i = 0; i < alphabet.length(); ++i) {
                            if (alphabet.charAt(i) == nameY) {
                                letter = i;
                                break;
                            }
                        }

                        keyReleased(0);
                        break;
                    case RIGHT:
                        ++pos;
                        if (pos >= nameBuffer.length()) {
                            pos = 0;
                        }

                        tempB = nameBuffer.charAt(pos);

                        for (int i = 0; i < alphabet.length(); ++i) {
                            if (alphabet.charAt(i) == tempB) {
                                letter = i;
                                break;
                            }
                        }

                        keyReleased(0);
                        break;
                    case DOWN:
                        if ((frame & 3) != 1) {
                            break;
                        }

                        ++letter;
                        if (letter >= alphabet.length()) {
                            letter = 0;
                        }

                        nameBuffer.setCharAt(pos, alphabet.charAt(letter));
                        break;
                    case FIRE:
                        if (highScoreValues.size() == 0) {
                            highScoreNames.addElement(nameBuffer.toString());
                            highScoreValues.addElement(new Integer(score));
                        } else {
                            tempB = 0;
                            int i = 0;
                            // The new entry goes after every entry with an equal or higher score.
                            // With [500, 300, 200] and a new 300, it lands at index 2, and
                            // trimming the fourth entry leaves [500, 300, 300].
                            while (i < highScoreValues.size() && ((Integer)highScoreValues.elementAt(i)).intValue() >= score) {
                                i++;
                                tempB++;
                            }

                            highScoreNames.insertElementAt(nameBuffer.toString(), tempB);
                            highScoreValues.insertElementAt(new Integer(score), tempB);
                            if (highScoreNames.size() >= maxScores + 1) {
                                highScoreNames.removeElementAt(maxScores);
                                highScoreValues.removeElementAt(maxScores);
                            }
                        }

                        // Ends the run: score and saved level are cleared so record 3 is emptied,
                        // and the menu opens on item -1.
                        score = 0;
                        nextState = 10;
                        transitionStep = transitionSpeed;
                        savedLevel = -1;
                        menuIndex = -1;
                        keyReleased(0);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 400:
                // Key -6 runs staging state 19 within this same frame, so its sprites exist before
                // the next paint.
                if (lastKey == -6) {
                    nextState = 10;
                    keyReleased(0);
                    returnState = state;
                    state = 19;
                    this.update();
                    ResourceStore.refresh();
                }

                moveSprites();
                return;
            case 500:
            case 601:
            case 602:
            case 603:
                // Back from a text page: page 500 returns to the main menu, and pages 601 to 603
                // return to the submenu, with staging state 14 run at once.
                if (lastKey == -6) {
                    if (state == 500) {
                        nextState = 10;
                    } else {
                        nextState = 600;
                    }

                    returnState = state;
                    state = 14;
                    keyReleased(0);
                    this.update();
                    ResourceStore.refresh();
                } else if (state == 603 && lastKey == -7) {
                    try {
                        if (midlet.platformRequest(strings[32])) {
                            nextState = 666;
                            transitionStep = transitionSpeed;
                        }
                    } catch (Exception e) {
                    }

                    keyReleased(0);
                } else {
                    switch(gameAction) {
                        // A held UP moves the text down one large line per frame until its top
                        // reaches the header; a held DOWN moves it up while the bottom from the
                        // last paint is below 160.
                        case UP:
                            if (pos < smallFont.lineSpacing << 1) {
                                pos += largeFont.lineSpacing;
                            }
                            break;
                        case DOWN:
                            if (letter > 160) {
                                pos -= largeFont.lineSpacing;
                            }
                            break;
                        case FIRE:
                            break;
                        default:
                            keyReleased(0);
                            break;
                    }
                }

                moveSprites();
                return;
            // Submenu. FIRE resets the page scroll and opens page 601, 602 or 603 for items 0 to 2
            // once staging state 17 has cleared the submenu; -6 returns to the main menu.
            case 600:
                if (lastKey == -6) {
                    nextState = 10;
                    returnState = state;
                    state = 17;
                    keyReleased(0);
                } else if (gameAction == FIRE) {
                    nextState = 600 + menuIndex + 1;
                    returnState = 600;
                    pos = smallFont.lineSpacing << 1;
                    letter = 160;
                    state = 17;
                    keyReleased(0);
                } else if (gameAction == UP) {
                    if (menuIndex == 0) {
                        menuIndex = 2;
                    } else {
                        --menuIndex;
                    }

                    keyReleased(0);
                } else if (gameAction == DOWN) {
                    if (menuIndex == 2) {
                        menuIndex = 0;
                    } else {
                        ++menuIndex;
                    }

                    keyReleased(0);
                }

                moveSprites();
                return;
            // Level list: UP and DOWN stay within the list without wrapping, and FIRE or -7 opens
            // the selected level's text through a transition.
            case 800:
                if (lastKey == -6) {
                    nextState = 10;
                    transitionStep = transitionSpeed;
                    keyReleased(0);
                } else {
                    switch(gameAction) {
                        case UP:
                            --menuIndex;
                            if (menuIndex < 0) {
                                ++menuIndex;
                            }

                            keyReleased(0);
                            break;
                        case DOWN:
                            ++menuIndex;
                            if (menuIndex >= levelSelect.lines.length) {
                                --menuIndex;
                            }

                            keyReleased(0);
                            break;
                        case FIRE:
                            nextState = 801;
                            transitionStep = transitionSpeed;
                            break;
                        default:
                            if (lastKey == -7) {
                                nextState = 801;
                                transitionStep = transitionSpeed;
                                keyReleased(0);
                            }
                            break;
                    }
                }

                // Scrolls half a line per frame until the selected line, at pos + 2 * lineSpacing
                // * menuIndex, lies between one line below the top and two lines above the bottom.
                if (pos + menuIndex * smallFont.lineSpacing * 2 > 160 - (smallFont.lineSpacing << 1)) {
                    pos -= smallFont.lineSpacing >> 1;
                    return;
                }

                if (pos + menuIndex * smallFont.lineSpacing * 2 < smallFont.lineSpacing) {
                    pos += smallFont.lineSpacing >> 1;
                    return;
                }
                break;
            // Level text: UP and DOWN scroll like the text pages, and -6 or FIRE returns to the
            // list.
            case 801:
                if (lastKey == -6) {
                    nextState = 800;
                    transitionStep = transitionSpeed;
                    keyReleased(0);
                    return;
                }

                switch(gameAction) {
                    case UP:
                        if (pos < smallFont.lineSpacing << 1) {
                            pos += largeFont.lineSpacing;
                        }
                        return;
                    case DOWN:
                        if (letter > 160) {
                            pos -= largeFont.lineSpacing;
                        }
                        return;
                    case FIRE:
                        nextState = 800;
                        transitionStep = transitionSpeed;
                        keyReleased(0);
                        return;
                    default:
                        return;
                }
            // Closing message: input is ignored until every line has arrived, then FIRE sends the
            // lines to 256 and -128 pixels in turn, and state 1001 waits for them.
            case 1000: {
                boolean settled = true;
                for (int i = 0; (i = ResourceStore.findRow(sprites, i, 303)) >= 0; i++) {
                    if (sprites[i][10] != sprites[i][2]) {
                        settled = false;
                        break;
                    }
                }

                if (settled) {
                    if (gameAction == FIRE) {
                        int offset = 192;
                        for (int i = 0; (i = ResourceStore.findRow(sprites, i, 303)) >= 0; i++) {
                            sprites[i][10] = 64 + offset << 10;
                            offset = -offset;
                        }

                        ++state;
                        keyReleased(0);
                    }
                } else {
                    keyReleased(0);
                }

                moveSprites();
                return;
            }
            // Once the lines have left, the run ends like a lost level: name entry when the score
            // beats the last entry or the table is empty, otherwise back to the menu with the run
            // cleared.
            case 1001: {
                boolean settled = true;
                for (int i = 0; (i = ResourceStore.findRow(sprites, i, 303)) >= 0; i++) {
                    if (sprites[i][10] != sprites[i][2]) {
                        settled = false;
                        break;
                    }
                }

                if (settled) {
                    if (highScoreValues.size() != 0 && score <= (Integer)highScoreValues.lastElement()) {
                        nextState = 10;
                        menuIndex = -1;
                        savedLevel = -1;
                        score = 0;
                    } else {
                        nextState = 399;
                    }

                    transitionStep = transitionSpeed;
                }

                moveSprites();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the scoreboard sliding down from the top and, when the ball is above the screen or
     * behind the banner, a marker at the ball's x.
     */
    private static void drawBanner(Graphics g) {
        int yoff = 0;
        if (bannerTimer > 0) {
            int th = smallFont.lineSpacing;
            // The banner slides in over its first lineSpacing frames, holds, then slides out over
            // its last ones; with bannerLength 50 and spacing 10, timer 45 gives 5 pixels, 30
            // gives 10 and 4 gives 4.
            if (bannerTimer < bannerLength >> 1) {
                yoff = Math.min(bannerTimer, th);
            } else {
                int diff = bannerLength - bannerTimer;
                yoff = Math.min(diff, th);
            }

            g.drawImage(bannerImage, 0, yoff - bannerImage.getHeight(), 20);
        }

        // Marker for a ball that has left the top of the screen.
        if (ballY + ballRadius < 0L || bannerTimer > 0 && ballY + ballRadius < FixedMath.fromInt(yoff)) {
            int x = (int)FixedMath.roundToInt(ballX);
            // The higher the ball, the lower the marker: its y is the height of the ball's lowest
            // point above the top edge divided by 10 pixels, so 40 pixels above places it 4 pixels
            // below the banner edge.
            int y = Math.abs((int)FixedMath.roundToInt(FixedMath.divide(ballY + ballRadius, halfRadius))) + yoff;
            drawSprite(g, images.length - 4, x, y, 17, 0);
        }
    }

    /**
     * Draws each paddle with its floor shadow; each paddle has five frames, starting at image 3
     * for the computer and image 8 for the player, chosen from paddleCooldown.
     */
    private static void drawPaddles(Graphics g) {
        int c = 0;

        for(int i = 0; i < 2; ++i) {
            // Frame map: 18 down to 9 after a contact shows frame 4, 8 while airborne shows frame
            // 3, and 7 down to 0 during a walk step cycles frames 1, 2, 1 and 0.
            switch(paddleCooldown[i]) {
                case 0:
                case 1:
                    c = 0;
                    break;
                case 2:
                case 3:
                    c = 1;
                    break;
                case 4:
                case 5:
                    c = 2;
                    break;
                case 6:
                case 7:
                    c = 1;
                    break;
                case 8:
                    c = 3;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    c = 4;
                    break;
                default:
                    c = 0;
            }

            int idx = c + 3 + 5 * i;
            // The shadow sits on the floor, shifted right by a quarter of the height above it and
            // raised by an eleventh of that height; at 44 pixels up it moves 11 pixels right and 4
            // pixels up.
            drawSprite(g, 14, (int)FixedMath.roundToInt(paddleX[i] + FixedMath.divide(courtHeight - floorOffset - paddleY[i], dampDiv)), (int)FixedMath.roundToInt(courtHeight - floorOffset - FixedMath.divide(courtHeight - floorOffset - paddleY[i], FixedMath.fromInt(11L))), 33, 0);
            drawSprite(g, idx, (int)FixedMath.roundToInt(paddleX[i]), (int)FixedMath.roundToInt(paddleY[i]), 33, 0);
        }

    }

    /**
     * Draws the ball's shadow the same way as the paddles' shadows, then the ball, using image 19
     * while hitFlash runs.
     */
    private static void drawBall(Graphics g) {
        drawSprite(g, 14, (int)FixedMath.roundToInt(ballX + FixedMath.divide(courtHeight - floorOffset - ballY, dampDiv)), (int)FixedMath.roundToInt(courtHeight - floorOffset - FixedMath.divide(courtHeight - floorOffset - ballY, FixedMath.fromInt(11L))), 33, 0);
        int idx = 13;
        if (hitFlash > 0) {
            idx = 19;
        }

        // A ball with no velocity is waiting for a serve; a ring whose radius grows from 0 to the
        // image width and then restarts marks it.
        if (ballVelX == 0L && ballVelY == 0L) {
            g.setColor(16711680);
            int width = images[idx].getWidth();
            images[idx].getHeight();
            int radius = frame % width;
            g.drawArc((int)FixedMath.roundToInt(ballX) - radius, (int)FixedMath.roundToInt(ballY) - radius, radius << 1, radius << 1, 0, 360);
        }

        drawSprite(g, idx, (int)FixedMath.roundToInt(ballX), (int)FixedMath.roundToInt(ballY), 3, 0);
    }

    /**
     * Draws the frame for the current state inside the 128 by 160 clip, then the transition bands
     * on top.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        String s = null;
        switch(state) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                drawSprite(g, 1, 0, 0, 20, 0);
                images[0].getWidth();
                images[0].getHeight();
                drawSprites(g);
                break;
            // Loading screen: the bar grows by (128 - image 0 width) / returnState pixels per
            // loaded image, scaled by 1024; a 32-pixel image with returnState 24 gives a step of 4
            // pixels.
            case 198:
                if (images[1] != null) {
                    drawSprite(g, 1, 0, 0, 20, 0);
                    if (images[0] != null) {
                        int step = (128 - images[0].getWidth() << 10) / returnState;
                        g.setColor(16776960);
                        g.fillRect(0, 147, step * pos >> 10, Math.max(5, 2));
                        drawSprite(g, 0, 126, 158, 40, 0);
                    }
                    break;
                }

                // Until the menu background exists, the screen is only filled.
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                break;
            case 200:
            case 201:
            case 202:
            case 210:
            case 1000:
            case 1001:
                drawSprite(g, 2, 0, 0, 20, 0);
                drawSprites(g);
                drawBall(g);
                drawPaddles(g);
                drawBanner(g);
                break;
            // Pause bar over the bottom two large-font lines, showing the selected item with
            // blinking side arrows; the play picture is not redrawn in this state.
            case 250:
                g.setColor(255);
                tempY = largeFont.charHeight;
                g.fillRect(0, 160 - tempY - tempY, 128, tempY + tempY);
                switch(menuIndex) {
                    case 0:
                    case 250:
                        s = strings[15];
                        break;
                    case 1:
                        s = strings[10];
                        if (soundOn) {
                            s = s + strings[12];
                        } else {
                            s = s + strings[13];
                        }
                        break;
                    case 2:
                        s = strings[9];
                        if (musicOn) {
                            s = s + strings[12];
                        } else {
                            s = s + strings[13];
                        }
                        break;
                    case 3:
                        s = strings[11];
                        if (vibrateOn) {
                            s = s + strings[12];
                        } else {
                            s = s + strings[13];
                        }
                        break;
                    case 4:
                        s = strings[19];
                        break;
                    default:
                        break;
                }

                largeFont.drawString(g, s, 64, 160 - tempY / 2, 65);
                if (frame % beat < beat >> 1) {
                    drawSprite(g, images.length - 1, 5, 160 - tempY, 6, 0);
                    drawSprite(g, images.length - 2, 123, 160 - tempY, 10, 0);
                }
                break;
            case 251:
                smallFont.drawParagraph(g, creditsText, 64, smallFont.lineSpacing, 1);
                break;
            // Options: the text is drawn only once the transition is over, the first row aligns
            // label and score number as in state 20, and arrows blink beside the selected row.
            case 300: {
                drawSprite(g, 1, 0, 0, 20, 0);
                drawSprites(g);
                if (transitionStep != 0) {
                    break;
                }

                tempA = 64;
                tempY = 80 - 4 * smallFont.lineSpacing / 2;
                tempB = smallFont.getStringWidth(strings[18]);
                tempA -= (tempB >> 1) + smallFont.getCharAdvance('A') / 2;
                if (winScore >= 10) {
                    tempA -= smallFont.getCharAdvance('A') / 2;
                }

                smallFont.drawString(g, strings[18], tempA, tempY, 20);
                smallFont.drawNumber(g, winScore, tempA + tempB, tempY, 20);
                tempY += smallFont.lineSpacing;
                tempA = 64;
                String s2 = strings[9];
                if (musicOn) {
                    s2 = s2 + strings[12];
                } else {
                    s2 = s2 + strings[13];
                }

                smallFont.drawString(g, s2, tempA, tempY, 17);
                tempY += smallFont.lineSpacing;
                String s3 = strings[10];
                if (soundOn) {
                    s3 = s3 + strings[12];
                } else {
                    s3 = s3 + strings[13];
                }

                smallFont.drawString(g, s3, tempA, tempY, 17);
                if (frame % 10 < 5) {
                    tempY = 80 - 4 * smallFont.lineSpacing / 2 + smallFont.lineSpacing * menuIndex + smallFont.charHeight / 2;
                    tempA = 128 - images[images.length - 1].getWidth() - 1;
                    tempB = images[images.length - 2].getWidth() + 1;
                    drawSprite(g, images.length - 1, tempA, tempY, 6, 0);
                    drawSprite(g, images.length - 2, tempB, tempY, 10, 0);
                }
                break;
            }
            // Name entry: letters sit in fixed cells as wide as 'W', so the name does not shift as
            // letters change, and markers appear above and below the cursor letter.
            case 399: {
                drawSprite(g, 1, 0, 0, 20, 0);
                smallFont.drawString(g, strings[29], 64, smallFont.lineSpacing, 17);
                nameY = 80;
                nameX = 64 - smallFont.getStringWidth("WWWWWWW") / 2;
                int nameLen = nameBuffer.length();
                int charWidth = smallFont.getCharAdvance('W');

                for(int i = 0; i < nameLen; ++i) {
                    smallFont.drawChar(g, nameBuffer.charAt(i), nameX + charWidth * i, nameY, 20);
                }

                drawSprite(g, images.length - 3, nameX + smallFont.getCharAdvance('W') * pos + smallFont.getCharAdvance(nameBuffer.charAt(pos)) / 2, nameY - smallFont.lineSpacing / 2, 3, 0);
                drawSprite(g, images.length - 4, nameX + smallFont.getCharAdvance('W') * pos + smallFont.getCharAdvance(nameBuffer.charAt(pos)) / 2, nameY + smallFont.lineSpacing + smallFont.lineSpacing / 2, 3, 0);
                drawSprite(g, images.length - 5, 127, 159, 40, 0);
                break;
            }
            case 400: {
                drawSprite(g, 1, 0, 0, 20, 0);
                drawSprites(g);
                int lineHeight = smallFont.lineSpacing;
                int margin = smallFont.getCharAdvance('A');

                for(int i = 0; i < highScoreNames.size(); ++i) {
                    smallFont.drawString(g, i + 1 + " " + (String)highScoreNames.elementAt(i), margin, lineHeight + lineHeight + i * lineHeight, 20);
                    smallFont.drawString(g, ((Integer)highScoreValues.elementAt(i)).toString(), 128 - margin, lineHeight + lineHeight + i * lineHeight, 24);
                }
                break;
            }
            // Text pages: the paragraph is clipped below the two-line header, and drawParagraph's
            // result, the text's bottom y, goes into letter for the scroll limit and the marker
            // for more text below.
            case 500:
            case 601:
            case 602:
            case 603:
                drawSprite(g, 1, 0, 0, 20, 0);
                drawSprites(g);
                if (transitionStep != 0) {
                    break;
                }

                switch(state) {
                    case 500:
                        s = strings[strings.length - 2];
                        break;
                    case 601:
                        s = strings[strings.length - 5];
                        break;
                    case 602:
                        s = strings[strings.length - 6];
                        break;
                    case 603:
                        s = strings[strings.length - 1];
                        break;
                    default:
                        break;
                }

                g.setClip(0, smallFont.lineSpacing << 1, 128, 160 - (smallFont.lineSpacing << 1));
                letter = largeFont.drawParagraph(g, s, 64, pos, 17);
                g.setClip(0, 0, 128, 160);
                // Page 603 also blinks the strings[31] text in the bottom-right corner and moves
                // the scroll markers to its left.
                if (state == 603) {
                    if (frame % 4 < 2) {
                        largeFont.drawString(g, strings[31], 126, 158, 72);
                    }

                    int linkWidth = largeFont.getStringWidth(strings[31]);
                    if (pos < smallFont.lineSpacing << 1) {
                        drawSprite(g, images.length - 3, 128 - linkWidth, 158 - images[images.length - 3].getHeight(), 40, 0);
                    }

                    if (letter > 160) {
                        drawSprite(g, images.length - 4, 128 - linkWidth, 158, 40, 0);
                    }
                    break;
                }

                if (pos < smallFont.lineSpacing << 1) {
                    drawSprite(g, images.length - 3, 126, 158 - images[images.length - 3].getHeight(), 40, 0);
                }

                if (letter > 160) {
                    drawSprite(g, images.length - 4, 126, 158, 40, 0);
                }
                break;
            case 600: {
                drawSprite(g, 1, 0, 0, 20, 0);
                drawSprites(g);
                tempY = 80 - 3 * smallFont.lineSpacing / 2;
                String s1 = strings[6];
                smallFont.drawString(g, s1, 64, tempY, 17);
                tempY += smallFont.lineSpacing;
                s1 = strings[7];
                smallFont.drawString(g, s1, 64, tempY, 17);
                tempY += smallFont.lineSpacing;
                s1 = strings[8];
                smallFont.drawString(g, s1, 64, tempY, 17);
                if (frame % 10 < 5) {
                    tempY = 80 - 3 * smallFont.lineSpacing / 2 + smallFont.lineSpacing * menuIndex + smallFont.charHeight / 2;
                    tempA = 128 - images[images.length - 1].getWidth() - 1;
                    tempB = images[images.length - 2].getWidth() + 1;
                    drawSprite(g, images.length - 1, tempA, tempY, 6, 0);
                    drawSprite(g, images.length - 2, tempB, tempY, 10, 0);
                }
                break;
            }
            // Level list with blinking arrows around the selected line and both buttons in the
            // bottom corners.
            case 800:
                drawSprite(g, 1, 0, 0, 20, 0);
                levelSelect.paintLines(g, smallFont, 64, pos, 1, smallFont.lineSpacing * 2, levelSelect.lines.length);
                if (frame % beat < beat >> 1) {
                    tempY = pos + smallFont.charHeight / 2 + menuIndex * smallFont.lineSpacing * 2;
                    tempA = 5;
                    tempB = 123;
                    drawSprite(g, images.length - 2, tempA, tempY, 6, 0);
                    drawSprite(g, images.length - 1, tempB, tempY, 10, 0);
                }

                drawSprite(g, images.length - 6, 1, 159, 36, 0);
                drawSprite(g, images.length - 5, 127, 159, 40, 0);
                break;
            // Level text under its title; the marker for more text below compares the text bottom
            // with the clip's bottom edge.
            case 801:
                drawSprite(g, 1, 0, 0, 20, 0);
                smallFont.drawString(g, levelSelect.getTitle(), 64, 1, 17);
                if (transitionStep != 0) {
                    break;
                }

                g.setClip(0, smallFont.lineSpacing + 1, 128, 159);
                letter = levelSelect.paintText(g, 64, pos, 1);
                g.setClip(0, 0, 128, 160);
                if (pos < smallFont.lineSpacing << 1) {
                    drawSprite(g, images.length - 3, 2, 158 - images[images.length - 3].getHeight(), 36, 0);
                }

                if (letter > g.getClipY() + g.getClipHeight()) {
                    drawSprite(g, images.length - 4, 2, 158, 36, 0);
                }
                break;
            default:
                break;
        }

        // A black band of height 2 * transitionProgress centred on y = 80, edged by two 2-pixel
        // lines and two 1-pixel lines; at progress 80 it covers the screen.
        if (transitionStep != 0 && state != 198) {
            g.setColor(0);
            g.fillRect(0, 80 - transitionProgress, 128, transitionProgress * 2);
            g.fillRect(0, 80 - transitionProgress - 4, 128, 2);
            g.fillRect(0, 80 + transitionProgress + 2, 128, 2);
            g.drawLine(0, 80 - transitionProgress - 6, 128, 80 - transitionProgress - 6);
            g.drawLine(0, 80 + transitionProgress + 6, 128, 80 + transitionProgress + 6);
        }

    }

    /**
     * Advances every row that is not free according to its behaviour code; fields 7 to 11 mean
     * different things for each behaviour, as described in each case.
     */
    private static void moveSprites() {
        for(int i = 0; i < sprites.length; ++i) {
            int[] row = sprites[i];
            if (row[0] > -1) {
                switch(row[6]) {
                    // Background drift by field 8. Past the edge it is heading for, the sprite
                    // re-enters just beyond the opposite edge with a new random speed of a quarter
                    // to about one and a quarter pixels per frame and a new y near the top.
                    case 201:
                        row[2] += row[8];
                        row[11] = 0;
                        if (row[8] > 0) {
                            if (row[2] > 131072) {
                                row[11] = 1;
                            }
                        } else if (row[2] < 0) {
                            row[11] = 1;
                        }

                        if (row[11] != 0) {
                            if (direction == 1) {
                                row[2] = -(images[row[1]].getWidth() << 10) - ResourceStore.randomInt(8192);
                                row[4] = 6;
                            } else {
                                row[2] = 131072 + (images[row[1]].getWidth() << 10) + ResourceStore.randomInt(8192);
                                row[4] = 10;
                            }

                            row[8] = (256 + ResourceStore.randomInt(1024)) * direction;
                            row[3] = 40 - ResourceStore.randomInt(40) << 10;
                        }
                        break;
                    // Towed letter: field 8 is x speed, 9 y speed and 4 the y acceleration, while
                    // 10 is the ground line and 7 the hop speed set on touching it. The row is
                    // freed once x passes 0.
                    case 202:
                        row[2] += row[8];
                        row[3] += row[9];
                        row[9] += row[4];
                        if (row[3] > row[10]) {
                            row[3] = row[10];
                            row[9] = row[7];
                        }

                        if (row[2] < 0) {
                            ResourceStore.resetRow(row);
                        }
                        break;
                    // Moves by field 8 and swaps images 17 and 18 on odd frames. Field 11 is a
                    // fold position that travels through the image in field 9 and wraps to 0 near
                    // its end. Field 4 is a vertical wobble moved by field 5, whose speed is
                    // randomised, clamped to 512 and reversed whenever the wobble exceeds field 10
                    // << 6. Past the end x in field 7 the row is freed and boosterCount drops.
                    case 203:
                        row[2] += row[8];
                        if ((frame & 1) == 1) {
                            if (row[1] == 17) {
                                row[1] = 18;
                            } else {
                                row[1] = 17;
                            }
                        }

                        row[11] -= row[8];
                        if (row[11] + (row[8] << 2) > images[row[9]].getWidth() << 10) {
                            row[11] = 0;
                        }

                        row[4] += row[5];
                        if (Math.abs(row[4]) > row[10] << 6) {
                            row[5] += -Math.abs(row[5] >> 1) + ResourceStore.randomInt(Math.abs(row[5]));
                            if (row[5] < 0) {
                                row[5] = Math.max(row[5], -512);
                            } else {
                                row[5] = Math.min(row[5], 512);
                            }

                            row[5] = -row[5];
                        }

                        if (row[2] < row[7]) {
                            ResourceStore.resetRow(row);
                            --boosterCount;
                        }
                        break;
                    // Towing sprite for the letters: moves by field 8 and swaps images like 203,
                    // and is freed when the letter row in field 7 stops being a towed letter,
                    // leaves the left edge, or when the sprite itself passes -50 pixels.
                    case 204:
                        row[2] += row[8];
                        if ((frame & 1) == 1) {
                            if (row[1] == 17) {
                                row[1] = 18;
                            } else {
                                row[1] = 17;
                            }
                        }

                        if (sprites[row[7]][6] != 202 || sprites[row[7]][2] < 0 || row[2] < -51200) {
                            ResourceStore.resetRow(row);
                        }
                        break;
                    // Falling caption letter: field 9 is speed, 10 gravity and 11 the floor. On
                    // the floor it rebounds at a quarter speed with a one-in-eight extra upward
                    // kick, and it is freed once y exceeds 160 pixels plus field 8, so raising
                    // field 11 below the screen makes it fall out.
                    case 300:
                        row[3] += row[9];
                        if (row[3] >= row[11]) {
                            row[3] = row[11];
                            row[9] = -row[9] >> 2;
                            if (ResourceStore.randomInt(1024) < 128) {
                                row[9] -= ResourceStore.randomInt(8192);
                            }
                        }

                        row[9] += row[10];
                        if (row[3] - row[8] > 163840) {
                            ResourceStore.resetRow(row);
                        }
                        break;
                    // Menu arrows: a non-zero kick in field 8 moves them and halves each frame
                    // until under 1 pixel; otherwise they ease toward field 10 by a quarter of the
                    // gap, at least 1 pixel, and snap when within 1 pixel.
                    case 301:
                    case 302:
                        if (row[8] == 0) {
                            if (row[10] > row[2]) {
                                row[2] += Math.max(row[10] - row[2] >> 2, 1024);
                            } else if (row[10] + 1024 < row[2]) {
                                row[2] -= Math.max(row[2] - row[10] >> 2, 1024);
                            } else {
                                row[2] = row[10];
                            }
                        } else {
                            row[2] += row[8];
                            row[8] >>= 1;
                            if (Math.abs(row[8]) < 1024) {
                                row[8] = 0;
                            }
                        }
                        break;
                    // Sliding text eases toward field 10 by a third of the gap, at least 2 pixels,
                    // and snaps when within 2 pixels; state 15 waits for x to equal field 10
                    // exactly, which the snap guarantees.
                    case 303:
                    case 304:
                    case 305:
                    case 310:
                        if (row[10] - 2048 > row[2]) {
                            row[2] += Math.max((row[10] - row[2]) / 3, 2048);
                        } else if (row[10] + 2048 < row[2]) {
                            row[2] -= Math.max((row[2] - row[10]) / 3, 2048);
                        } else {
                            row[2] = row[10];
                        }
                        break;
                    // Wandering logo. It eases toward the target in fields 8 and 9, and on
                    // reaching it the target is set to the position. Its scale in field 11 grows
                    // by field 10 up to bufferSize over 1.25 sprite widths, and is held at 1 when
                    // shrinking. The growth rate drifts at random, and angles 5 and 7 turn by spin
                    // speeds 4 and 1, which drift at random within ±10 while the angles stay
                    // within ±720.
                    case 306: {
                        int shift = FixedTrig.getShift();
                        int unit = 1 << shift;
                        int maxSpin = 10 << shift;
                        int spinStep = 2 << shift;
                        int maxBounce = FixedTrig.divide(bufferSize << shift, spriteWidth + spriteWidth / 4 << shift);
                        int spinChange = FixedTrig.divide(spinStep, 4 << shift);
                        int driftChange = FixedTrig.divide(unit, 100 << shift);
                        if (row[8] - 2048 > row[2]) {
                            row[2] += Math.max((row[8] - row[2]) / 3, 2048);
                        } else if (row[8] + 2048 < row[2]) {
                            row[2] -= Math.max((row[2] - row[8]) / 3, 2048);
                        } else {
                            row[8] = row[2];
                        }

                        if (row[9] - 2048 > row[3]) {
                            row[3] += Math.max((row[9] - row[3]) / 3, 2048);
                        } else if (row[9] + 2048 < row[3]) {
                            row[3] -= Math.max((row[3] - row[9]) / 3, 2048);
                        } else {
                            row[9] = row[3];
                        }

                        row[11] += row[10];
                        if (row[11] > maxBounce) {
                            row[11] = maxBounce;
                            row[10] = 0;
                        } else if (row[11] < unit && row[10] < 0) {
                            row[11] = unit;
                            row[10] = 0;
                        }

                        tempY = ResourceStore.randomInt(driftChange);
                        if (ResourceStore.randomInt(1024) < 512) {
                            tempY = -tempY;
                        }

                        row[10] += tempY;
                        row[5] += row[4];
                        row[7] += row[1];
                        tempY = ResourceStore.randomInt(spinChange);
                        if (ResourceStore.randomInt(1024) < 512) {
                            tempY = -tempY;
                        }

                        row[4] += tempY;
                        if (row[4] > maxSpin) {
                            row[4] = maxSpin;
                        } else if (row[4] < -maxSpin) {
                            row[4] = -maxSpin;
                        }

                        tempY = ResourceStore.randomInt(spinChange);
                        if (ResourceStore.randomInt(1024) < 512) {
                            tempY = -tempY;
                        }

                        row[1] += tempY;
                        if (row[1] > maxSpin) {
                            row[1] = maxSpin;
                        } else if (row[1] < -maxSpin) {
                            row[1] = -maxSpin;
                        }

                        row[5] %= 720 << shift;
                        row[7] %= 720 << shift;
                        break;
                    }
                    // Settling logo: eases to its target and decays both angles toward 0 and the
                    // scale toward 1 << shift, snapping when close; state 12 waits for exactly
                    // these values.
                    case 307: {
                        int shift2 = FixedTrig.getShift();
                        int unit2 = 1 << shift2;
                        int maxSpin2 = 5 << shift2;
                        int maxDrift = FixedTrig.divide(unit2, 10 << shift2);
                        if (row[8] - 2048 > row[2]) {
                            row[2] += Math.max((row[8] - row[2]) / 3, 2048);
                        } else if (row[8] + 2048 < row[2]) {
                            row[2] -= Math.max((row[2] - row[8]) / 3, 2048);
                        } else {
                            row[8] = row[2];
                        }

                        if (row[9] - 2048 > row[3]) {
                            row[3] += Math.max((row[9] - row[3]) / 3, 2048);
                        } else if (row[9] + 2048 < row[3]) {
                            row[3] -= Math.max((row[3] - row[9]) / 3, 2048);
                        } else {
                            row[9] = row[3];
                        }

                        if (row[5] > maxSpin2) {
                            row[5] -= Math.max(maxSpin2, FixedTrig.divide(row[5], 3 << shift2));
                        } else if (row[5] < -maxSpin2) {
                            row[5] += Math.max(maxSpin2, FixedTrig.divide(-row[5], 3 << shift2));
                        } else {
                            row[5] = 0;
                        }

                        if (row[7] > maxSpin2) {
                            row[7] -= Math.max(3 << shift2, FixedTrig.divide(row[7], 3 << shift2));
                        } else if (row[7] < -maxSpin2) {
                            row[7] += Math.max(maxSpin2, FixedTrig.divide(-row[7], 3 << shift2));
                        } else {
                            row[7] = 0;
                        }

                        if (row[11] > unit2 + maxDrift) {
                            row[11] -= Math.max(maxDrift, FixedTrig.divide(row[11], 5 << shift2));
                        } else if (row[11] < unit2 - maxDrift) {
                            row[11] += Math.max(maxDrift, FixedTrig.divide(row[11], 5 << shift2));
                        } else {
                            row[11] = unit2;
                        }
                        break;
                    }
                    // Buttons: field 8 is the rest x and field 7 the rest y. Once both are reached
                    // the button bounces on field 11 with speed 9 and gravity 10. Otherwise it
                    // eases x and field 11 toward the rest values and rides on field 11, so
                    // changing field 7 slides the button to a new line, such as 180 pixels to hide
                    // it.
                    case 308:
                    case 309:
                    case 311:
                        if (row[2] == row[8] && row[11] == row[7]) {
                            row[3] += row[9];
                            if (row[3] >= row[11]) {
                                row[3] = row[11];
                                row[9] = -row[9] >> 2;
                                if (ResourceStore.randomInt(1024) < 128) {
                                    row[9] -= ResourceStore.randomInt(8192);
                                }
                            }

                            row[9] += row[10];
                        } else {
                            if (row[8] - 512 > row[2]) {
                                row[2] += Math.max(row[8] - row[2] >> 2, 512);
                            } else if (row[8] + 512 < row[2]) {
                                row[2] -= Math.max(row[2] - row[8] >> 2, 512);
                            } else {
                                row[2] = row[8];
                            }

                            if (row[7] - 512 > row[11]) {
                                row[11] += Math.max(row[7] - row[11] >> 2, 512);
                            } else if (row[7] + 512 < row[11]) {
                                row[11] -= Math.max(row[11] - row[7] >> 2, 512);
                            } else {
                                row[11] = row[7];
                            }

                            row[3] = row[11];
                        }
                        break;
                    // Level title letters: each floor hit rebounds at half speed and lowers the
                    // floor by 53 pixels, so they bounce a few times and then drop out, and are
                    // freed 160 pixels past field 8.
                    case 312:
                        row[3] += row[9];
                        if (row[3] >= row[11]) {
                            row[3] = row[11];
                            row[9] = -row[9] >> 1;
                            row[11] += 54272;
                        }

                        row[9] += row[10];
                        if (row[3] - row[8] > 163840) {
                            ResourceStore.resetRow(row);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Fills the physics constants, with every distance measured in pixels of the 128 by 160 court.
     */
    private static void initConstants() {
        ballRadius = FixedMath.fromInt(5L);
        groundMargin = FixedMath.fromInt(52L);
        ballMargin = FixedMath.fromInt(2L);
        paddleWidth = FixedMath.fromInt(12L);
        aiRange = FixedMath.fromInt(14L);
        gravity = FixedMath.parse("0.0005");
        paddleGravity = FixedMath.parse("0.002");
        hitKickA = FixedMath.parse("0.13");
        hitKickB = FixedMath.parse("0.12");
        hitLift = FixedMath.parse("1.8");
        jumpSpeed = FixedMath.parse("1.4");
        // 128 / 250, about 0.51 pixels per step.
        paddleStep = FixedMath.divide(FixedMath.fromInt(128L), FixedMath.fromInt(250L));
        floorBounce = FixedMath.parse("-0.25");
        stepCount = 6;
        floorSettle = FixedMath.parse("0.05");
        dampDiv = FixedMath.fromInt(4L);
        serveKick = FixedMath.parse("0.04");
        minSpeed = FixedMath.parse("0.0001");
        halfFactor = FixedMath.parse("0.5");
        unitStep = FixedMath.fromInt(1L);
        maxFall = FixedMath.parse("0.01");
        // Four times gravity, added per sub-step of the prediction in updateBall.
        gravityAccel = FixedMath.multiply(gravity, FixedMath.fromInt(4L));
        negOne = FixedMath.fromInt(-1L);
        courtWidth = FixedMath.fromInt(128L);
        courtHeight = FixedMath.fromInt(160L);
        leftEdge = FixedMath.divide(courtWidth, dampDiv);
        midX = FixedMath.fromInt(64L);
        aiOffset = FixedMath.divide(courtWidth, FixedMath.fromInt(12L));
        quarterGap = FixedMath.divide(courtWidth, FixedMath.fromInt(24L));
        aiStep = FixedMath.divide(courtWidth, FixedMath.fromInt(16L));
        minPlay = FixedMath.divide(courtWidth, FixedMath.fromInt(10L));
        halfRadius = FixedMath.multiply(ballRadius, FixedMath.fromInt(2L));
        doubleRadius = FixedMath.divide(ballRadius, FixedMath.fromInt(2L));
        doubleMargin = FixedMath.divide(ballMargin, FixedMath.fromInt(2L));
        floorOffset = FixedMath.divide(groundMargin, FixedMath.fromInt(3L));
        paddleInset = FixedMath.divide(paddleWidth, FixedMath.fromInt(2L));
        bounceSpeed = FixedMath.divide(ballRadius, dampDiv);
        // Net top at 160 - 52 = 108 pixels.
        netY = courtHeight - groundMargin;
    }

    /**
     * Creates the per-paddle arrays; it must run before beginPlay or any drawing of play.
     */
    private void initArrays() {
        initConstants();
        paddleCooldown = new int[2];
        activePaddle = 1;
        paddleContacts = new int[2];
        paddlePrevContact = new int[2];
        points = new int[2];
        serveSide = 1;
        paddleLeftPressed = new boolean[2];
        paddleRightPressed = new boolean[2];
        paddleHit = new boolean[2];
        ballLanded = false;
        ballDropped = false;
        paddleX = new long[2];
        paddleY = new long[2];
        paddleFallSpeed = new long[2];
        paddleVelocity = new long[2];
        aiTarget = 0L;
    }

    // Steers the computer paddle (index 0) by predicting where the ball comes down.
    private static void updateBall() {
        boolean shouldJump = false;
        int steps = 0;
        long sy = ballY;
        long sx = ballX;
        // The prediction works on a copy of the ball and takes steps four physics steps long,
        // adding six gravity increments per step to a private copy of ballLift.
        long vx = FixedMath.multiply(ballVelX, dampDiv);
        long vy = FixedMath.multiply(ballVelY, dampDiv);
        long lift = ballLift;

        // Runs while the predicted ball is above the net top and the real ball is in flight; with
        // ballLift 0 no step runs and sx stays equal to ballX.
        while ((sy < netY) & (ballLift != 0L)) {
            ++steps;
            sx += vx;
            sy += vy;
            if ((vx != 0L) | (vy != 0L)) {
                for (int i = 0; i < stepCount; ++i) {
                    lift += gravityAccel;
                    vy += lift;
                }
            }

            if (sx <= ballRadius) {
                sx = ballRadius;
                vx = FixedMath.multiply(vx, negOne);
            }

            if (sx >= courtWidth - ballRadius) {
                sx = courtWidth - ballRadius;
                vx = FixedMath.multiply(vx, negOne);
            }

            // Jump trigger: within 9 steps the ball is predicted to move left through a band from
            // leftEdge + quarterGap to just left of the net, 10 pixels above to 5 below the net
            // top, while the real ball falls or is on the left. When already jumping that x
            // becomes aiTarget; otherwise a jump starts with probability aiAccuracy / 1024.
            if (((ballVelY > 0L) | (ballX < midX)) && ((sx > leftEdge + quarterGap) & (sx < midX - ballRadius)) && ((sy < netY + ballRadius) & (sy > netY - halfRadius)) && ((vx < 0L) & (steps < 9))) {
                if (paddleHit[0]) {
                    aiTarget = sx;
                } else if (ResourceStore.randomInt(1024) < aiAccuracy) {
                    shouldJump = true;
                }
            }

            // The net sides reflect the predicted ball the same way updatePaddles reflects the
            // real one.
            if (sy > netY) {
                if ((sx - ballRadius <= midX + doubleMargin) & (sx - ballRadius >= midX - doubleMargin)) {
                    sx = midX + doubleMargin + ballRadius;
                    vx = FixedMath.multiply(vx, negOne);
                }

                if ((sx + ballRadius >= midX - doubleMargin) & (sx + ballRadius <= midX + doubleMargin)) {
                    sx = midX - doubleMargin - ballRadius;
                    vx = FixedMath.multiply(vx, negOne);
                }
            }
        }

        // Where to stand: the remembered aiTarget while jumping under a ball to its right,
        // otherwise the predicted crossing point. No prediction, or a landing on the player's
        // side, sends the computer home to leftEdge + aiOffset, about 42.7 pixels.
        if (aiTarget > leftEdge + quarterGap && ((paddleVelocity[0] != 0L) & (ballX > paddleX[0]))) {
            sx = aiTarget;
        }

        if (sx == ballX) {
            sx = leftEdge + aiOffset;
        }

        if (sx > midX + doubleMargin) {
            sx = leftEdge + aiOffset;
        }

        // aiVelocity is an offset subtracted from the target: -1.25 pixels near the net, 2.25 left
        // of 32 pixels, and while lining up under a ball between 12.8 and 48 pixels it is 8 pixels
        // minus (player x - 64) / 44 plus jitter. While jumping it is the ball radius, and in any
        // other case it keeps its last value.
        if (sx > midX - doubleMargin - paddleWidth) {
            aiVelocity = -bounceSpeed;
        }

        if (sx < leftEdge) {
            aiVelocity = bounceSpeed + unitStep;
        }

        if (paddleVelocity[0] == 0L && ballLift != 0L && ((sx >= minPlay) & (sx <= leftEdge + quarterGap + aiOffset))) {
            aiVelocity = aiStep - FixedMath.divide(paddleX[1] - midX, FixedMath.fromInt(44L)) + aiJitter;
        }

        if (paddleVelocity[0] != 0L) {
            aiVelocity = ballRadius;
        }

        // While the ball waits for a serve, a serving computer stands at the ball and jumps once
        // serveDelay has counted down, unless a point is still being settled.
        if (ballLift == 0L) {
            if (serveSide == 0) {
                sx = ballX;
            }

            if (serveDelay > 0) {
                --serveDelay;
            }

            if (serveDelay == 0 && (!ballLanded & !ballDropped) && serveSide == 0) {
                shouldJump = true;
            }
        }

        // Keeps holding jump through a jump already under way; otherwise the remembered target is
        // cleared.
        if (shouldJump | (paddleVelocity[0] != 0L)) {
            paddleHit[0] = true;
        } else {
            paddleHit[0] = false;
            aiTarget = 0L;
        }

        // Walks toward target minus offset; the two tests exclude each other, and an exact match
        // stands still.
        if (sx - aiVelocity - 0L > paddleX[0]) {
            paddleRightPressed[0] = true;
        } else {
            paddleRightPressed[0] = false;
        }

        if (sx - aiVelocity < paddleX[0]) {
            paddleLeftPressed[0] = true;
        } else {
            paddleLeftPressed[0] = false;
        }

    }

    // Moves the ball and resolves hits against the paddles, the net, the walls and the floor.
    private static void updatePaddles() {
        boolean flag = false;
        // The bounce sound plays only on the first step of a flash started by a contact or the
        // net, when hitFlash equals beat; floor touches start it at beat - 1 and stay silent.
        if (hitFlash > 0) {
            if (soundOn && hitFlash == beat) {
                if (ResourceStore.randomInt(1024) < 512) {
                    soundManager.playSound(bounceSound, 1, soundVolume);
                } else {
                    soundManager.playSound(bounceSound1, 1, soundVolume);
                }
            }

            --hitFlash;
        }

        // Contact checks run only during live play.
        if (!ballLanded & !ballDropped) {
            for(int i = 0; i < 2; ++i) {
                long dx = ballX - paddleX[i];
                long dy = ballY - (paddleY[i] - halfRadius);
                int c;
                // Upper contact: within 4 pixels of a point 10 pixels above the paddle's feet. The
                // ball takes 0.13 of the x offset as x speed and 1.8 times the y offset over 4 as
                // y speed, so 2 pixels right and 3 above gives 0.26 and -1.35 pixels per step.
                if (FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy) < FixedMath.multiply(aiRange - halfRadius, aiRange - halfRadius)) {
                    ballVelX = FixedMath.multiply(hitKickA, dx);
                    ballVelY = FixedMath.divide(FixedMath.multiply(hitLift, dy), aiRange - halfRadius);
                    // A flash still in its first half is not restarted, so contacts on consecutive
                    // steps do not repeat the sound.
                    if (hitFlash < beat >> 1) {
                        hitFlash = beat;
                    }

                    ballLift = 0L;
                    activePaddle = i;
                    c = 1;
                    flag = true;
                    paddleCooldown[i] = 18;
                } else {
                    c = 0;
                }

                // Lower contact: within 10 pixels of a point 5 pixels above the feet, giving 0.12
                // of the x offset and 1.8 times the y offset over 10; if both zones hit, this
                // one's velocity wins.
                dx = ballX - paddleX[i];
                dy = ballY - (paddleY[i] - ballRadius);
                if (FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy) < FixedMath.multiply(halfRadius, halfRadius)) {
                    ballVelX = FixedMath.multiply(hitKickB, dx);
                    ballVelY = FixedMath.divide(FixedMath.multiply(hitLift, dy), halfRadius);
                    if (hitFlash < beat >> 1) {
                        hitFlash = beat;
                    }

                    ballLift = 0L;
                    activePaddle = i;
                    paddleCooldown[i] = 18;
                    if (!flag) {
                        c = 1;
                    }
                } else if (!flag) {
                    c = 0;
                }

                // A touch counts only when the previous step had none, so staying in contact over
                // several steps is one touch.
                if (c == 1 && paddlePrevContact[i] == 0) {
                    ++paddleContacts[i];
                }

                // More than three touches in a row loses the point.
                if (paddleContacts[i] > 3) {
                    // On the step the limit is passed the ball drops to half speed. ballDropped
                    // then stops contact checks until it settles, the other side scores, and if
                    // this side held the serve it passes to the other side.
                    if (paddlePrevContact[i] == 0) {
                        ballVelX = FixedMath.multiply(ballVelX, halfFactor);
                        ballVelY = FixedMath.multiply(ballVelY, halfFactor);
                    }

                    ballDropped = true;
                    paddleContacts[i] = 0;
                    if (serveSide == i) {
                        if (i == 0) {
                            serveSide = 1;
                        } else {
                            serveSide = 0;
                        }
                    }

                    if (i == 0) {
                        ++points[1];
                        drawScoreboard();
                        showRoundText(true);
                        if (soundOn) {
                            soundManager.playSound(winSound, 1, soundVolume);
                        }
                    } else {
                        ++points[0];
                        drawScoreboard();
                        showRoundText(false);
                        if (soundOn) {
                            soundManager.playSound(loseSound, 1, soundVolume);
                        }
                    }
                }

                // Only the paddle that touched last keeps its count, so a touch by the other
                // paddle starts the count again.
                paddlePrevContact[i] = c;
                if (activePaddle != i) {
                    paddleContacts[i] = 0;
                }
            }
        }

        // Below the net top the ball bounces off either face of the 2-pixel net, testing overlap
        // with half the ball radius, and is placed just outside the face it hit.
        if (ballY > netY) {
            if ((ballX - doubleRadius <= midX + doubleMargin) & (ballX - doubleRadius >= midX - doubleMargin)) {
                ballX = midX + doubleMargin + ballRadius;
                ballVelX = FixedMath.multiply(ballVelX, negOne);
                if (hitFlash < beat >> 1) {
                    hitFlash = beat;
                }
            }

            if ((ballX + doubleRadius >= midX - doubleMargin) & (ballX + doubleRadius <= midX + doubleMargin)) {
                ballX = midX - ballMargin - ballRadius;
                ballVelX = FixedMath.multiply(ballVelX, negOne);
                if (hitFlash < beat >> 1) {
                    hitFlash = beat;
                }
            }
        } else {
            // Above the net top the ball deflects off the net's tip: a circle of about 8.5 pixels
            // (squared limit 2 * 6 * 6 = 72) around a point one radius below netY, with a gentler
            // push than a paddle.
            long x1 = ballX - midX;
            long y1 = ballY - netY - ballRadius;
            long dx2 = FixedMath.multiply(x1, x1);
            long dy2 = FixedMath.multiply(y1, y1);
            long limit = FixedMath.multiply(ballRadius + FixedMath.fromInt(1L), ballRadius + FixedMath.fromInt(1L));
            if (dx2 + dy2 < limit + limit) {
                ballVelX = FixedMath.multiply(serveKick, x1);
                ballVelY = FixedMath.divide(FixedMath.multiply(jumpSpeed, y1), paddleInset);
                ballVelY = FixedMath.divide(ballVelY, FixedMath.fromInt(4L));
                ballLift = 0L;
                if (hitFlash < beat >> 1) {
                    hitFlash = beat;
                }
            }
        }

        // Gravity builds up only once the ball moves, and a zero x speed becomes a tiny leftward
        // one, so a struck ball never reads as waiting for a serve.
        ballX += ballVelX;
        ballY += ballVelY;
        if ((ballVelX != 0L) | (ballVelY != 0L)) {
            ballLift += gravity;
            if (ballVelX == 0L) {
                ballVelX = -minSpeed;
            }
        }

        ballVelY += ballLift;
        if (ballX <= ballRadius) {
            ballX = ballRadius;
            ballVelX = FixedMath.multiply(ballVelX, negOne);
        }

        if (ballX >= courtWidth - ballRadius) {
            ballX = courtWidth - ballRadius;
            ballVelX = FixedMath.multiply(ballVelX, negOne);
        }

        // Floor hit: the ball is clamped to the floor and its y speed reversed and cut to an
        // eighth (-0.25 times 0.5), so 2 pixels per step downward becomes 0.25 upward; the first
        // floor touch of live play sets ballLanded.
        if (ballY >= courtHeight - floorOffset - ballRadius) {
            ballY = courtHeight - floorOffset - ballRadius;
            ballVelY = FixedMath.multiply(ballVelY, floorBounce);
            ballVelY = FixedMath.multiply(ballVelY, halfFactor);
            if (!ballDropped & !ballLanded) {
                ballLanded = true;
            }

            ballLift = 0L;
            if (hitFlash < beat >> 1) {
                hitFlash = beat - 1;
            }
        }

        // When a landed ball is within 1 pixel of the floor and its bounce is below 0.05, the
        // rally ends: a ball on the left half gives the player the point and the serve, a ball on
        // the right half gives them to the computer.
        if (ballY >= courtHeight - floorOffset - ballRadius - unitStep) {
            if (ballLanded & Math.abs(ballVelY) < floorSettle) {
                if (ballX < midX) {
                    if (serveSide == 0) {
                        serveSide = 1;
                    }

                    ++points[1];
                    drawScoreboard();
                    showRoundText(true);
                    if (soundOn) {
                        soundManager.playSound(winSound, 1, soundVolume);
                    }
                } else {
                    if (serveSide == 1) {
                        serveSide = 0;
                    }

                    ++points[0];
                    drawScoreboard();
                    showRoundText(false);
                    if (soundOn) {
                        soundManager.playSound(loseSound, 1, soundVolume);
                    }
                }

                resetRound();
            }

            // After a point lost on touches the ball only settles before the next rally starts.
            if (ballDropped & Math.abs(ballVelY) < floorSettle) {
                resetRound();
            }
        }

    }

    /**
     * Starts the next rally. A side with at least winScore points and a two-point lead ends the
     * match (5-3 ends a 5-point match, 5-4 plays on). The ball is then placed one radius below the
     * net top over the serving side's quarter, and touches and serve timing are reset.
     */
    private static final void resetRound() {
        ballLanded = false;
        ballDropped = false;
        ballY = netY + ballRadius;
        if ((points[0] >= winScore) & (points[0] - 2 >= points[1])) {
            endRound(0);
        }

        if ((points[1] >= winScore) & (points[1] - 2 >= points[0])) {
            endRound(1);
        }

        if (serveSide == 0) {
            // Side 0 serves from 22 pixels and side 1 from 86 pixels, each plus a random offset of
            // less than 20 pixels in fixed-point units.
            ballX = leftEdge - ballRadius * 2L + ResourceStore.randomInt((int)(ballRadius << 2));
        } else {
            ballX = courtWidth - leftEdge - ballRadius * 2L + ResourceStore.randomInt((int)(ballRadius << 2));
        }

        ballLift = 0L;
        ballVelX = 0L;
        ballVelY = 0L;
        hitFlash = 0;
        paddleContacts[0] = 0;
        paddlePrevContact[0] = 0;
        paddleContacts[1] = 0;
        paddlePrevContact[1] = 0;
        activePaddle = 0;
        // Computer serve waits 2 * beat plus a random part of beat updateBall calls, and aiJitter
        // shifts its lining-up spot by up to 1.25 pixels either way.
        serveDelay = beat * 2 + ResourceStore.randomInt(beat);
        aiJitter = -FixedMath.divide(ballRadius, dampDiv) + ResourceStore.randomInt((int)FixedMath.divide(ballRadius, FixedMath.fromInt(2L)));
    }

    /**
     * Shows the match result with falling letters and moves to state 201 when the player (side 1)
     * won, or to 202 when the computer won.
     */
    private static final void endRound(int side) {
        if (side == 1) {
            // A win adds 100 per point of margin, so 25 to 20 adds 500; the new total then drops
            // in as digits three lines below the centre.
            score += Math.max((points[1] - points[0]) * 100, 0);
            // The digits from idx to the end of the buffer form the number, so its length is the
            // buffer length minus idx.
            char[] digits = smallFont.getDigitBuffer();
            int idx = BitmapFont.writeDigits(digits, score);
            int numLen = digits.length - idx;
            int totalWidth = smallFont.getCharAdvance('A') * numLen;
            int charAdv = smallFont.getCharAdvance('A') << 10;
            int halfHeight = smallFont.charHeight << 9;
            int floorY = 80 + smallFont.lineSpacing * 3 << 10;
            int dropY = -smallFont.lineSpacing << 10;
            int x = (64 - totalWidth / 2 << 10) + (charAdv >> 1);
            while (idx < digits.length) {
                ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, digits[idx], halfHeight << 1, 3276, 1638, floorY, false);
                ++idx;
                x += charAdv;
                dropY -= halfHeight << 1;
            }

            // strings[24] lands one line below the centre and strings[21] one line above, the
            // latter starting six lines higher so it arrives last.
            String nextMsg = strings[24];
            int len = nextMsg.length();
            totalWidth = smallFont.getCharAdvance('A') * len;
            floorY = 80 + smallFont.lineSpacing << 10;
            dropY = -smallFont.lineSpacing * 2 << 10;
            int i = 0;
            x = (64 - totalWidth / 2 << 10) + (charAdv >> 1);
            while (i < len) {
                ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, nextMsg.charAt(i), halfHeight << 1, 3276, 1638, floorY, false);
                ++i;
                x += charAdv;
                dropY -= halfHeight << 1;
            }

            nextMsg = strings[21];
            len = nextMsg.length();
            totalWidth = smallFont.getCharAdvance('A') * len;
            floorY = 80 - smallFont.lineSpacing << 10;
            dropY = -smallFont.lineSpacing * 3 << 11;
            i = 0;
            x = (64 - totalWidth / 2 << 10) + (charAdv >> 1);
            while (i < len) {
                ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, nextMsg.charAt(i), halfHeight << 1, 3276, 1638, floorY, false);
                ++i;
                x += charAdv;
                dropY -= halfHeight << 1;
            }

            if (soundOn) {
                soundManager.playSound(levelSound, 1, soundVolume);
            }

            state = 201;
            return;
        }

        // Loss: strings[23] lands one line below the centre and strings[22] one line above, and
        // state 202 follows.
        String nextMsg = strings[23];
        int len = nextMsg.length();
        int totalWidth = smallFont.getCharAdvance('A') * len;
        int charAdv = smallFont.getCharAdvance('A') << 10;
        int halfHeight = smallFont.charHeight << 9;
        int floorY = 80 + smallFont.lineSpacing << 10;
        int dropY = 0;
        int i = 0;
        int x = (64 - totalWidth / 2 << 10) + (charAdv >> 1);
        while (i < len) {
            ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, nextMsg.charAt(i), halfHeight << 1, 3276, 1638, floorY, false);
            ++i;
            x += charAdv;
            dropY -= halfHeight << 1;
        }

        nextMsg = strings[22];
        len = nextMsg.length();
        totalWidth = smallFont.getCharAdvance('A') * len;
        floorY = 80 - smallFont.lineSpacing << 10;
        dropY = -smallFont.lineSpacing;
        i = 0;
        x = (64 - totalWidth / 2 << 10) + (charAdv >> 1);
        while (i < len) {
            ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, nextMsg.charAt(i), halfHeight << 1, 3276, 1638, floorY, false);
            ++i;
            x += charAdv;
            dropY -= halfHeight << 1;
        }

        state = 202;
    }

    /**
     * Moves each paddle 128 / 250 pixels per held direction and runs its jump. The player stays
     * between 70 and 128 pixels and the computer between -4 and 58 pixels, so neither crosses the
     * net.
     */
    private static void movePaddles() {
        if (paddleRightPressed[1] & paddleX[1] < courtWidth) {
            paddleX[1] += paddleStep;
            // A walk step on the ground starts the 7-count walking animation; the computer
            // restarts it only when its pixel position changes.
            if (((paddleCooldown[1] <= 0) & (paddleVelocity[1] == 0L)) && paddleCooldown[1] < 8) {
                paddleCooldown[1] = 7;
            }
        }

        if (paddleLeftPressed[1] & paddleX[1] > midX + doubleMargin + ballRadius) {
            paddleX[1] -= paddleStep;
            if (((paddleCooldown[1] <= 0) & (paddleVelocity[1] == 0L)) && paddleCooldown[1] < 8) {
                paddleCooldown[1] = 7;
            }
        }

        if (paddleRightPressed[0] & paddleX[0] < midX - doubleMargin - ballRadius) {
            paddleX[0] += paddleStep;
            if (FixedMath.roundToInt(paddleX[0]) != FixedMath.roundToInt(paddleX[0] - paddleStep) && ((paddleCooldown[0] <= 0) & (paddleVelocity[0] == 0L)) && paddleCooldown[0] < 8) {
                paddleCooldown[0] = 7;
            }
        }

        if (paddleLeftPressed[0] & paddleX[0] > -dampDiv) {
            paddleX[0] -= paddleStep;
            if (FixedMath.roundToInt(paddleX[0]) != FixedMath.roundToInt(paddleX[0] + paddleStep) && ((paddleCooldown[0] <= 0) & (paddleVelocity[0] == 0L)) && paddleCooldown[0] < 8) {
                paddleCooldown[0] = 7;
            }
        }

        for(int i = 0; i < 2; ++i) {
            if (paddleCooldown[i] > 0) {
                --paddleCooldown[i];
            }

            // A held jump on the ground launches at 1.4 pixels per step, and each flight step adds
            // a growing fall acceleration; releasing jump while still rising cuts the speed to
            // -0.01, so short presses give low jumps.
            if (paddleHit[i] & paddleVelocity[i] == 0L) {
                paddleVelocity[i] = jumpSpeed;
                if (paddleCooldown[i] < 8) {
                    paddleCooldown[i] = 8;
                }
            }

            if ((paddleVelocity[i] != 0L) | (paddleY[i] < courtHeight - floorOffset)) {
                paddleY[i] -= paddleVelocity[i];
                paddleFallSpeed[i] += paddleGravity;
                paddleVelocity[i] -= paddleFallSpeed[i];
                if (paddleCooldown[i] < 8) {
                    paddleCooldown[i] = 8;
                }
            }

            if ((paddleVelocity[i] > 0L) & !paddleHit[i]) {
                paddleVelocity[i] = -maxFall;
                if (paddleCooldown[i] < 8) {
                    paddleCooldown[i] = 8;
                }
            }

            // Once falling, the jump input is cleared until the next frame's input or prediction
            // sets it again.
            if (paddleVelocity[i] < 0L) {
                paddleHit[i] = false;
                if (paddleCooldown[i] < 8) {
                    paddleCooldown[i] = 8;
                }
            }

            // Landing clamps the feet to the floor and clears both speeds.
            if ((paddleVelocity[i] != 0L) & (paddleY[i] >= courtHeight - floorOffset)) {
                paddleVelocity[i] = 0L;
                paddleFallSpeed[i] = 0L;
                paddleY[i] = courtHeight - floorOffset;
                if (paddleCooldown[i] < 8) {
                    paddleCooldown[i] = 8;
                }
            }
        }

    }

    /**
     * Repaints the offscreen scoreboard: the computer's score on the left, the player's
     * right-aligned, and the serve arrow four letters in from the serving side.
     */
    private static void drawScoreboard() {
        int w = bannerImage.getWidth();
        int h = bannerImage.getHeight();
        int charWidth = smallFont.getCharAdvance('A');
        bannerGraphics.setColor(255);
        bannerGraphics.fillRect(0, 0, w, h);
        bannerGraphics.setColor(16777215);
        bannerGraphics.drawRect(0, 0, w - 1, h - 1);
        int y = bannerImage.getHeight() - smallFont.charHeight >> 1;
        smallFont.drawNumber(bannerGraphics, points[0], charWidth, y, 20);
        smallFont.drawNumber(bannerGraphics, points[1], 128 - charWidth, y, 24);
        int image;
        int x;
        if (serveSide == 0) {
            image = images.length - 1;
            x = smallFont.getCharAdvance('A') * 4 + (images[image].getWidth() >> 1);
        } else {
            image = images.length - 2;
            x = 128 - smallFont.getCharAdvance('A') * 4 - (images[image].getWidth() >> 1);
        }

        drawSprite(bannerGraphics, image, x, y + (smallFont.charHeight >> 1), 3, 0);
    }

    /**
     * Starts a match: play background, computer skill, cleared scores with the player serving, and
     * paddles half a paddle width from the walls. It also sets up four drifting background
     * sprites, the level title, the first serve and the exit button.
     */
    private static final void beginPlay() {
        images[1] = null;
        if (images[2] == null) {
            loadImage(images, 2, "bg0");
        }

        // A single match gets a random skill in steps of 256; a level run uses (level - 1) * 256,
        // so level 1 gives 0 and level 5 gives 1024.
        if (savedLevel < 0) {
            aiAccuracy = (ResourceStore.randomInt(4) + 1) * 256;
        } else {
            aiAccuracy = (savedLevel - 1) * 256;
        }

        points[0] = 0;
        points[1] = 0;
        serveSide = 1;
        drawScoreboard();
        paddleX[0] = paddleInset;
        paddleX[1] = courtWidth - paddleInset;
        ResourceStore.resetAll(sprites);
        if (ResourceStore.randomInt(1024) < 512) {
            direction = 1;
        } else {
            direction = -1;
        }

        for (int i = 0; i < 4; ++i) {
            int speed = (256 + ResourceStore.randomInt(1024)) * direction;
            System.out.println(images[10]);
            int anchor;
            if (direction == 1) {
                anchor = 6;
            } else {
                anchor = 10;
            }

            int image = 15;
            if (ResourceStore.randomInt(1024) < 512) {
                ++image;
            }

            ResourceStore.insertRow(sprites, 1, image, ResourceStore.randomInt(128) << 10, 40 - ResourceStore.randomInt(40) << 10, anchor, 0, 201, 0, speed, 0, 0, 11, false);
        }

        boosterCount = 0;
        int level = 0;
        if (savedLevel > 0) {
            level = savedLevel;
        }

        // The title comes from strings[33] split at commas: entry 0 for a single match, otherwise
        // the entry numbered by the level.
        String message = ResourceStore.split(strings[33], ",")[level];
        int txtLen = message.length();
        int txtWidth = smallFont.getCharAdvance('A') * txtLen;
        int charStep = smallFont.getCharAdvance('A') << 10;
        int halfHeight = smallFont.charHeight << 9;
        int floorY = 40960;
        int dropY = 0;
        int c = 0;
        int x = (64 - txtWidth / 2 << 10) + (charStep >> 1);
        while (c < txtLen) {
            ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 312, message.charAt(c), halfHeight << 1, 3276, 1638, floorY, false);
            ++c;
            x += charStep;
            dropY -= halfHeight << 1;
        }

        // resetRound relies on the scores and serve side set above, so it places the ball for side
        // 1.
        resetRound();
        int width = images[images.length - 5].getWidth();
        int height = images[images.length - 5].getHeight();
        ResourceStore.insertRow(sprites, 1, images.length - 5, 128 - width / 2 - 1 << 10, 245760, 3, 0, 308, 160 - height / 2 - 1 << 10, 128 - width / 2 - 1 << 10, 0, 1638, 245760, false);
    }

    /**
     * Only one booster at a time. When none is alive, a one-in-four chance per frame launches one
     * from 140 pixels at a random height above the net, moving left 1 to 5 pixels per frame; the
     * count rises only when insertRow found a free row.
     */
    private static final void maybeSpawnBooster() {
        if (boosterCount < 1 && ResourceStore.randomInt(1024) < 256) {
            int startX = 143360;
            int width = images[17].getWidth();
            int height = images[0].getHeight();
            int y = ResourceStore.randomInt((int)FixedMath.roundToInt(netY) - height) << 10;
            int endX = -(startX + 2 * width + width / 2 + images[0].getWidth());
            int speed = -ResourceStore.randomInt(4096) - 1024;
            tempY = ResourceStore.insertRow(sprites, 0, 17, startX, y, 0, ResourceStore.randomInt(512), 203, endX, speed, 0, width, 0, false);
            if (tempY >= 0) {
                ++boosterCount;
            }
        }

    }

    /**
     * Maps the requested target, the staging step now finishing and the screen or step before it
     * to the state to enter, also storing them in nextState and returnState. Targets that use the
     * band transition (199, 666, 700, 800) start it and return 0. That 0 is held only while update
     * skips input for the transition, until the midpoint sets state from nextState; unlisted
     * combinations also give 0.
     */
    private static int changeState(int next, int current, int previous) {
        int result = 0;
        nextState = next;
        returnState = previous;
        switch(next) {
            // Back to the main menu: highlight the item that opened the closed screen, then
            // rebuild the menu sprites.
            case 10:
                switch(current) {
                    case 15:
                        switch(previous) {
                            case 300:
                                menuIndex = 3;
                                break;
                            case 400:
                                menuIndex = 2;
                                break;
                            case 600:
                                menuIndex = 5;
                                break;
                            default:
                                break;
                        }

                        setupLevel(menuIndex);
                        result = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 199:
                transitionStep = transitionSpeed;
                break;
            // Options: after the menu has left (step 12) it is built by state 20; after its slide
            // (step 15) it becomes interactive.
            case 300:
                switch(current) {
                    case 12:
                        result = 20;
                        break;
                    case 15:
                        result = 300;
                        break;
                    default:
                        break;
                }
                break;
            case 400:
                switch(current) {
                    case 12:
                        result = 18;
                        break;
                    case 15:
                        result = 400;
                        break;
                    default:
                        break;
                }
                break;
            // Text pages: coming from the submenu, the page is built by state 13 over a fresh
            // background; after step 13 the page itself is shown.
            case 500:
            case 601:
            case 602:
            case 603:
                switch(current) {
                    case 15:
                        if (previous == 600) {
                            result = 13;
                            images[1] = null;
                            byte[] buffer = PngPixelUtil.loadPng("mback", 16777215, 136);
                            loadImageBytes(images, 1, buffer, 0, buffer.length);
                        } else if (previous == 13) {
                            result = nextState;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Submenu: state 16 builds it after the main menu or a page has left, and after step
            // 16 it becomes interactive; when a page has just closed (14), the menu background is
            // reloaded.
            case 600:
                switch(current) {
                    case 12:
                        result = 16;
                        break;
                    case 15:
                        if (previous >= 500 && previous < 700) {
                            result = 16;
                        } else if (previous == 16) {
                            result = 600;
                        } else if (previous == 14) {
                            result = 16;
                            loadImage(images, 1, "mback");
                        } else {
                            result = 16;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 666:
                transitionStep = transitionSpeed;
                break;
            case 700:
                transitionStep = transitionSpeed;
                break;
            case 800:
                transitionStep = transitionSpeed;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Loads the six MIDI clips into a six-slot SoundPlayer; the returned handles are what
     * playSound takes.
     */
    private static void loadSounds() {
        soundManager = new SoundPlayer(6);
        bounceSound = soundManager.loadSound("bbounce", "audio/midi");
        bounceSound1 = soundManager.loadSound("bbounce1", "audio/midi");
        menuSound = soundManager.loadSound("menu", "audio/midi");
        levelSound = soundManager.loadSound("level", "audio/midi");
        winSound = soundManager.loadSound("win", "audio/midi");
        loseSound = soundManager.loadSound("lose", "audio/midi");
    }

    /**
     * Reads packed images from /global in a fixed order that must match the pack: slot 0, slots 3
     * to 19, then the last six slots. State 198 with returnState 24 shows the progress bar, which
     * pos advances with each loaded image.
     */
    private static void loadImages() {
        ResourceStore.resetAll(sprites);
        state = 198;
        ResourceStore.openResource("/global");
        loadImage(images, 1, "mback");
        pos = 0;
        returnState = 24;
        ResourceStore.refresh();
        byte[] buffer = ResourceStore.readNextRecord();
        loadImageBytes(images, 0, buffer, 0, buffer.length);
        ResourceStore.refresh();

        for (int i = 3; i < 20; ++i) {
            buffer = ResourceStore.readNextRecord();
            loadImageBytes(images, i, buffer, 0, buffer.length);
            ResourceStore.refresh();
        }

        for (int i = images.length - 6; i < images.length; ++i) {
            buffer = ResourceStore.readNextRecord();
            loadImageBytes(images, i, buffer, 0, buffer.length);
            ResourceStore.refresh();
        }

        ResourceStore.close();
        // The scoreboard image is one small-font line high, so smallFont must exist before this
        // runs.
        bannerImage = Image.createImage(128, smallFont.lineSpacing);
        bannerGraphics = bannerImage.getGraphics();
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        spriteWidth = width;
        // Side of the square rotation buffer: the largest multiple of the image size, at least one
        // image smaller than the screen, that fits both directions; a 32 by 32 image gives min(96,
        // 128) = 96.
        bufferSize = Math.min((128 / width - 1) * width, (160 / height - 1) * height);
        spritePixels = new int[width * height];
        scaledPixels = new int[bufferSize * bufferSize];
        PngPixelUtil.readPixels(images[0], spritePixels, 0, 0, 0, width, height);
        PngPixelUtil.allocateBuffers(4096, 0, 0);
    }

    /**
     * Replaces an image slot from a PNG resource; on failure the slot stays null, and each success
     * advances pos for the loading bar.
     */
    private static void loadImage(Image[] images, int idx, String name) {
        try {
            images[idx] = null;
            images[idx] = Image.createImage("/" + name + ".png");
            ++pos;
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Same as loadImage, but decodes the image from a byte range.
     */
    private static void loadImageBytes(Image[] images, int idx, byte[] data, int off, int len) {
        try {
            images[idx] = null;
            images[idx] = Image.createImage(data, off, len);
            ++pos;
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Rows with field 0 above 0 are drawn as images at their position shifted right by 10 bits;
     * rows with field 0 equal to 0 are drawn according to their behaviour; negative rows are free.
     */
    private static void drawSprites(Graphics g) {
        int charWidth = smallFont.getCharAdvance('A');
        int charHeight = smallFont.charHeight;
        int halfWidth = charWidth >> 1;

        for(int i = 0; i < sprites.length; ++i) {
            int[] row = sprites[i];
            if (row[0] > 0) {
                int x = row[2] >> 10;
                int y = row[3] >> 10;

                try {
                    // A failing row is reported and skipped, so the rest still draws.
                    drawSprite(g, row[1], x, y, row[4], row[5]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (row[0] == 0) {
                switch(row[6]) {
                    // Towed letter tile: a white cell with top and bottom edges; field 5 adds the
                    // right edge, set only on the last letter, so the tile row is closed.
                    case 202: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;
                        g.setColor(16777215);
                        g.fillRect(x - halfWidth, y - charHeight, charWidth, charHeight);
                        smallFont.drawChar(g, (char)row[11], x, y, 65);
                        g.setColor(0);
                        g.drawLine(x - halfWidth, y - charHeight - 1, x + halfWidth, y - charHeight - 1);
                        g.drawLine(x - halfWidth, y, x + halfWidth, y);
                        if (row[5] > 0) {
                            g.drawLine(x + halfWidth, y - charHeight - 1, x + halfWidth, y);
                        }
                        break;
                    }
                    // Draws the image in field 9 as three clipped vertical strips; the middle
                    // strip, a quarter image wide and raised 1 pixel, sits at field 11, which
                    // moves along to form a ripple. Two lines tie the image's left edge to the
                    // towing image.
                    case 203: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;
                        int offset = row[10] << 1;
                        int height = images[row[9]].getHeight();
                        int width = images[row[9]].getWidth();
                        int y1 = y + (row[4] >> 10) + (height >> 2);
                        g.setClip(x + offset, y1, row[11] >> 10, height);
                        drawSprite(g, row[9], x + offset, y1, 20, 0);
                        g.setClip(x + offset + (row[11] >> 10), y1 - 1, width >> 2, height);
                        drawSprite(g, row[9], x + offset, y1 - 1, 20, 0);
                        g.setClip(x + offset + (row[11] >> 10) + (width >> 2), y1, width - (row[11] >> 10) + (width >> 2), height);
                        drawSprite(g, row[9], x + offset, y1, 20, 0);
                        g.setClip(0, 0, 128, 160);
                        g.setColor(0);
                        g.drawLine(x, y, x + offset, y1);
                        g.drawLine(x, y, x + offset, y1 + height);
                        g.drawLine(x + offset, y1 - (height >> 2), x + offset, y1 + height + (height >> 2));
                        drawSprite(g, row[1], x, y, 3, 0);
                        break;
                    }
                    // Tow line from the plane to a pole on the left edge of its linked letter,
                    // drawn only while that row is still a towed letter.
                    case 204:
                        if (sprites[row[7]][6] == 202) {
                            int x = row[2] >> 10;
                            int y = row[3] >> 10;
                            g.setColor(0);
                            int poleX = (sprites[row[7]][2] >> 10) - (smallFont.getCharAdvance('A') >> 1);
                            int poleY = (sprites[row[7]][3] >> 10) - smallFont.charHeight;
                            g.drawLine(poleX, poleY - (charHeight >> 1), poleX, poleY + charHeight + (charHeight >> 1));
                            g.drawLine(x, y, poleX, poleY + (smallFont.charHeight >> 1));
                            drawSprite(g, row[1], x, y, row[4], row[5]);
                        }
                        break;
                    // Single-character sprites; a non-zero field 5 selects the filled glyph style.
                    case 300:
                    case 312: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;
                        if (row[5] == 0) {
                            smallFont.drawChar(g, (char)row[7], x, y, 65);
                        } else {
                            smallFont.drawCharFilled(g, (char)row[7], x, y, 65, 2, 0);
                        }
                        break;
                    }
                    case 303: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;
                        // Strips the vertical anchor part (TOP 16, BOTTOM 32, BASELINE 64) so that
                        // align holds the horizontal one (HCENTER 1, LEFT 4, RIGHT 8). The text is
                        // skipped when its width in field 9 puts it fully off screen: HCENTER at x
                        // = 200 with width 60 starts at 170 and is skipped.
                        int align = row[4];
                        if (align < 32) {
                            align -= 16;
                        } else if (align > 64) {
                            align -= 64;
                        } else {
                            align -= 32;
                        }

                        boolean visible = true;
                        switch(align) {
                            case 1:
                                if (x < 64) {
                                    if (x + (row[9] >> 1) < 0) {
                                        visible = false;
                                    }
                                } else if (x - (row[9] >> 1) > 128) {
                                    visible = false;
                                }
                                break;
                            case 4:
                                if (x > 128 || x + row[9] < 0) {
                                    visible = false;
                                }
                                break;
                            case 8:
                                if (x - row[9] > 128 || x < 0) {
                                    visible = false;
                                }
                                break;
                            default:
                                break;
                        }

                        // Draws the substring of strings[field 11] that starts at field 7 with
                        // length field 8.
                        if (visible) {
                            largeFont.drawStringClipped(g, strings[row[11]], row[7], row[8], x, y, row[4]);
                        }
                        break;
                    }
                    case 304: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;
                        int align = row[4];
                        if (align < 32) {
                            align -= 16;
                        } else if (align > 64) {
                            align -= 64;
                        } else {
                            align -= 32;
                        }

                        boolean visible = true;
                        switch(align) {
                            case 1:
                                if (x < 64) {
                                    if (x + (row[9] >> 1) < 0) {
                                        visible = false;
                                    }
                                } else if (x - (row[9] >> 1) > 128) {
                                    visible = false;
                                }
                                break;
                            case 4:
                                if (x > 128 || x + row[9] < 0) {
                                    visible = false;
                                }
                                break;
                            case 8:
                                if (x - row[9] > 128 || x < 0) {
                                    visible = false;
                                }
                                break;
                            default:
                                break;
                        }

                        if (visible) {
                            smallFont.drawStringClipped(g, strings[row[11]], row[7], row[8], x, y, row[4]);
                        }
                        break;
                    }
                    // High-score row: the table name when field 5 is 0, otherwise the number in
                    // field 11.
                    case 305: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;
                        if (row[5] == 0) {
                            smallFont.drawStringClipped(g, (String)highScoreNames.elementAt(row[11]), row[7], row[8], x, y, row[4]);
                        } else {
                            smallFont.drawNumber(g, row[11], x, y, row[4]);
                        }
                        break;
                    }
                    // Rotated and scaled copy of the images[0] pixels, using the angles in fields
                    // 5 and 7 and the scale in field 11.
                    case 306: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;

                        try {
                            PngPixelUtil.drawScaled(g, spritePixels, spriteWidth, x, y, true, scaledPixels, bufferSize, row[5], row[7], row[11], row[11], false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 307: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;

                        try {
                            // At rest, with no rotation and unit scale, the pixels are drawn
                            // directly, centred on the sprite position.
                            if (row[5] == 0 && row[7] == 0 && row[11] == 1 << FixedTrig.getShift()) {
                                PngPixelUtil.drawPixels(g, spritePixels, x - (spriteWidth >> 1), y - (spritePixels.length / spriteWidth >> 1), spriteWidth, spriteWidth, spritePixels.length / spriteWidth, true);
                            } else {
                                PngPixelUtil.drawScaled(g, spritePixels, spriteWidth, x, y, true, scaledPixels, bufferSize, row[5], row[7], row[11], row[11], false);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 310: {
                        int x = row[2] >> 10;
                        int y = row[3] >> 10;
                        if (row[5] == 0) {
                            largeFont.drawStringClipped(g, (String)highScoreNames.elementAt(row[11]), row[7], row[8], x, y, row[4]);
                        } else {
                            largeFont.drawNumber(g, row[11], x, y, row[4]);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }

    /**
     * angle is passed as the drawRegion transform for the whole image; 0 uses plain drawImage.
     */
    private static void drawSprite(Graphics g, int image, int x, int y, int anchor, int angle) {
        Image img = images[image];
        if (angle == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), angle, x, y, anchor);
        }

    }

    /**
     * Prepares the loaded strings: wraps the long text pages and strings[36] to max pixels with
     * largeFont, and splits the win and lose lists out of strings 16 and 17, dropping the
     * originals. It then builds the level list from strings[37] and the prefix property, which
     * defaults to XHD.
     */
    private static void translateStrings(String[] texts, int max) {
        texts[texts.length - 1] = largeFont.wrapText(texts[texts.length - 1], max);
        texts[texts.length - 5] = largeFont.wrapText(texts[texts.length - 5], max);
        texts[texts.length - 6] = largeFont.wrapText(texts[texts.length - 6], max);
        texts[36] = largeFont.wrapText(texts[36], max);
        winTexts = ResourceStore.split(texts[16], ",");
        texts[16] = null;
        loseTexts = ResourceStore.split(texts[17], ",");
        texts[17] = null;
        String prefix = midlet.getAppProperty("prefix");
        if (prefix == null) {
            prefix = "XHD";
        }

        levelSelect = new TextBlock(texts[37], prefix, largeFont);
    }

    /**
     * Sleeps for the rest of the 66 ms frame, but at least 7 ms; a 20 ms update sleeps 46 ms and
     * an 80 ms update sleeps 7 ms.
     */
    private static void sleepFrame(Thread thread, long t) {
        int delay = Math.max((int)(frameMillis - (System.currentTimeMillis() - t)), 7);

        try {
            Thread.sleep(delay);
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Shows the main-menu caption for item no. With reset, old caption letters fall out through a
     * floor at 320 pixels and new ones drop onto the line at 160 - lineSpacing. Rows 301 and 302
     * must already exist because their indices are used unchecked; setupLevel inserts them just
     * before calling.
     */
    private static void setMessage(int no, int dir, boolean reset) {
        int row = 0;
        if (reset) {
            while((row = ResourceStore.findRow(sprites, row, 300)) >= 0) {
                sprites[row++][11] = 327680;
            }
        }

        String str = null;
        switch(no) {
            case -2:
                str = strings[39];
                break;
            case -1:
                str = strings[25];
                break;
            case 0:
                str = strings[0];
                break;
            case 1:
                str = strings[1];
                break;
            case 2:
                str = strings[2];
                break;
            case 3:
                str = strings[3];
                break;
            case 4:
                str = strings[4];
                break;
            case 5:
                str = strings[5];
                break;
            default:
                break;
        }

        if (str != null) {
            int len = str.length();
            int textWidth = smallFont.getCharAdvance('A') * len;
            int charStep = smallFont.getCharAdvance('A') << 10;
            int halfHeight = smallFont.charHeight << 9;
            int floorY = 160 - smallFont.lineSpacing << 10;
            int dropY = 0;
            if (reset) {
                int c = 0;
                int x = (64 - textWidth / 2 << 10) + (charStep >> 1);
                while (c < len) {
                    ResourceStore.insertRow(sprites, 0, 0, x, dropY, 0, 0, 300, str.charAt(c), halfHeight << 1, 3276, 1638, floorY, false);
                    ++c;
                    x += charStep;
                    dropY -= halfHeight << 1;
                }
            }

            // Arrows frame the caption; a push direction gives them a short kick.
            int span = textWidth + (charStep >> 10);
            // With 6 letters 6 pixels wide the span is 42, so the arrows aim at 43 and 85; a kick
            // starts at 12 pixels per frame and halves every frame.
            int left = ResourceStore.findRow(sprites, 0, 301);
            sprites[left][10] = 64 - span / 2 << 10;
            if (dir == 2) {
                sprites[left][8] = -12288;
            }

            int right = ResourceStore.findRow(sprites, 0, 302);
            sprites[right][10] = 64 + span / 2 << 10;
            if (dir == 5) {
                sprites[right][8] = 12288;
            }
        }

    }

    /**
     * Builds or refreshes the main-menu sprites for item lvl: logo, two arrows, caption and two
     * buttons.
     */
    private static void setupLevel(int lvl) {
        // A settled logo starts wandering again from the centre with new random spins; if no logo
        // exists, a new one starts at the centre at one fifth scale.
        int logo = ResourceStore.findRow(sprites, 0, 307);
        if (logo >= 0) {
            sprites[logo][8] = 65536;
            sprites[logo][9] = 81920;
            sprites[logo][6] = 306;
            sprites[logo][1] = FixedTrig.fromInt(-8 + ResourceStore.randomInt(16));
            sprites[logo][4] = FixedTrig.fromInt(-8 + ResourceStore.randomInt(16));
        } else if (ResourceStore.findRow(sprites, 0, 306) == -1) {
            int shift = FixedTrig.getShift();
            ResourceStore.insertRow(sprites, 0, 1 << shift, 65536, 81920, 2 << shift, 0, 306, 0, 65536, 81920, FixedTrig.divide(1 << shift, 5 << shift), FixedTrig.divide(1 << shift, 5 << shift), false);
        }

        // Old arrows are freed, and new ones enter from off screen: the right one from 256 pixels,
        // the left one from -128.
        int row = 0;
        while((row = ResourceStore.findRow(sprites, row, 301)) >= 0) {
            ResourceStore.resetRow(sprites[row++]);
        }

        row = 0;
        while((row = ResourceStore.findRow(sprites, row, 302)) >= 0) {
            ResourceStore.resetRow(sprites[row++]);
        }

        int arrowY = 160 - smallFont.lineSpacing * 2 + smallFont.charHeight / 2 << 10;
        ResourceStore.insertRow(sprites, 1, images.length - 2, 262144, arrowY, 6, 0, 302, 0, 0, 0, 0, 0, false);
        ResourceStore.insertRow(sprites, 1, images.length - 1, -131072, arrowY, 10, 0, 301, 0, 0, 0, 0, 0, false);
        // Caption letters still on screen, such as those dropped back by states 17, 19 or 21, are
        // kept and only the arrows are re-aimed.
        if (ResourceStore.findRow(sprites, 0, 300) < 0) {
            setMessage(lvl, 0, true);
        } else {
            setMessage(lvl, 0, false);
        }

        // The exit button is created at the bottom-right or sent back to its bottom line; the back
        // button is created or moved below the screen, with a rest line at 240 or 180 pixels.
        int exit = ResourceStore.findRow(sprites, 0, 308);
        if (exit < 0) {
            int width = images[images.length - 5].getWidth();
            int height = images[images.length - 5].getHeight();
            ResourceStore.insertRow(sprites, 1, images.length - 5, 128 - width / 2 - 1 << 10, 245760, 3, 0, 308, 160 - height / 2 - 1 << 10, 128 - width / 2 - 1 << 10, 0, 1638, 245760, false);
        } else {
            sprites[exit][7] = 160 - images[sprites[exit][1]].getHeight() - 1 << 10;
        }

        int back = ResourceStore.findRow(sprites, 0, 309);
        if (back < 0) {
            int width = images[images.length - 6].getWidth();
            images[images.length - 6].getHeight();
            ResourceStore.insertRow(sprites, 1, images.length - 6, width / 2 + 1 << 10, 245760, 3, 0, 309, 245760, width / 2 + 1 << 10, 0, 1638, 245760, false);
            return;
        }

        sprites[back][7] = 184320;
    }

    /**
     * Shows the scoreboard banner and sends a random win or lose remark across the sky as towed
     * letters.
     */
    private static void showRoundText(boolean win) {
        // A banner with at least half a line spacing of frames left is extended by beat frames if
        // still in its first half, and left alone otherwise; an idle or nearly finished banner
        // restarts at full length.
        if (bannerTimer != 0 && bannerTimer >= smallFont.lineSpacing >> 1) {
            if (bannerTimer > bannerLength / 2 + smallFont.lineSpacing) {
                bannerTimer += beat;
            }
        } else {
            bannerTimer = bannerLength;
        }

        String[] texts;
        if (win) {
            texts = winTexts;
        } else {
            texts = loseTexts;
        }

        String str = texts[ResourceStore.randomInt(texts.length)];
        int length = str.length();
        // The remark needs one row per letter plus one for the towing sprite; without that many
        // free rows, only the banner shows.
        if (ResourceStore.freeSpace(sprites) < length + 1) {
            return;
        }

        // Letters are towed across the sky behind a plane sprite.
        int width = images[17].getWidth();
        // Ground line of the hop, at least one image width plus one line below the top; with netY
        // 108, a 16-pixel image and 10-pixel lines it falls between 26 and 85 pixels.
        int groundY = ResourceStore.randomInt((int)FixedMath.roundToInt(netY) - width * 3) + width + smallFont.lineSpacing << 10;
        int startX = 128 + smallFont.getCharAdvance('A') / 2 + smallFont.getCharAdvance('A') * length + (width << 1) << 10;
        int y = groundY;
        int fallSpeed = -1024;
        int x = startX;
        int step = -(smallFont.getCharAdvance('A') << 10);
        tempY = -1;

        // Letters are inserted from last to first, each one letter further left and further along
        // a small hop, so the first inserted, marked by field 5 = 1, is the rightmost. tempY ends
        // as the row of the first letter, which the towing sprite links to.
        for (int i = length - 1; i >= 0; i--) {
            if (tempY < 0) {
                tempY = ResourceStore.insertRow(sprites, 0, 0, x, y, 256, 1, 202, -1024, -3072, fallSpeed, groundY, str.charAt(i), false);
            } else {
                tempY = ResourceStore.insertRow(sprites, 0, 0, x, y, 256, 0, 202, -1024, -3072, fallSpeed, groundY, str.charAt(i), false);
            }

            x += step;
            System.out.println(x);
            y += fallSpeed;
            fallSpeed += 256;
            if (y > groundY) {
                y = groundY;
                fallSpeed = -1024;
            }
        }

        // The towing sprite starts one image width left of and above the front letter, and moves
        // at the letters' speed of 3 pixels per frame.
        ResourceStore.insertRow(sprites, 0, 17, x - (width << 10), y - (width << 10), 3, 0, 204, tempY, -3072, 0, 0, 0, false);
    }
}
