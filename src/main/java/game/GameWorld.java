/*
 * Runs a top-down rally race on a MIDP canvas. It owns the tile map, fixed pools of 20 car actors
 * and 120 effect actors, the lap, cone and timer scoring, and every menu and race screen. render
 * is the per-frame entry: it advances frameCount and then runs either paintGame or paintFrame.
 * paintGame ticks the clock, reads keys, moves and collides actors, then draws the layers and HUD;
 * paintFrame draws the screen chosen by screenState, and updateScreen moves between screens. A
 * race is prepared by initLevel, which derives laps, time and star thresholds from levelData,
 * followed by startLevel, which loads the map file and lets spawnObjects turn marker tiles into
 * cones, waypoints and the player start. Most state sits in static fields, including key flags
 * that this class reads and clears but never sets true.
 */
package game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld
{
    /**
     * Colors are packed RGB ints handed to Graphics.setColor and to the GameView text helpers.
     */
    int outlineColor = 0;
    int panelColor = 6686720;
    int roadColor = 8916992;
    /**
     * These three color the rating bars in drawCarSelect; speedBarMid also marks the three-star
     * threshold in drawBriefing and drawLevelResult.
     */
    int speedBarLow = 13369344;
    int speedBarMid = 13684736;
    int speedBarHigh = 49152;
    int goldColor = 12615680;
    int orangeColor = 13684944;
    int darkTextColor = 6316272;
    int panelBorderColor = 14712880;
    int grayColor = 4473924;
    int textColor = 14540253;
    int whiteColor = 16777215;
    /**
     * World size in tiles. 120 is only the starting value: loadMap replaces both from the map file
     * header, and the camera clamp and the tile loops read them.
     */
    static int mapHeight = 120;
    static int mapWidth = 120;
    /**
     * Pixels per tile. World coordinates are pixels, so tile column c covers x from c*10 to
     * c*10+9.
     */
    static byte tileSize = 10;
    /**
     * Indexed [x][y] and holding signed bytes. Readers add 256 to negative values to get tile ids
     * 0..255, while spawnObjects matches the raw values -10..-1 as markers before overwriting
     * them.
     */
    private byte[][] mapTiles;
    /**
     * One entry per scrolling menu strip as [x, y, seed]. y starts at i*32 and drawBackground
     * moves it; seed picks the image cells.
     */
    private int[][] backgroundRows;
    /**
     * Up to 40 cone gates as [x, y, orientation, state]. Orientation 1 stacks its two cone effects
     * vertically and 0 places them side by side. State is -1 while unscored, the lap number once
     * scored on that lap, or -2 after a car knocks one of its cones.
     */
    private int[][] cones;
    /**
     * Up to 5 lap gates as [x, y, orientation, -, id]. The id 0..2 comes from the marker value,
     * and checkWaypoint requires the ids in sequence.
     */
    private int[][] waypoints;
    /**
     * Six trail points per car as [x, y, sideways]. Index 0 is the newest point; drawTrails shifts
     * the points and draws the segments between them.
     */
    public int[][][] carTrails;
    public int[][][] effectTrails;
    public Image tileImage;
    public Image[] carImages;
    public Image treeImage;
    public Image treeImage2;
    public Image treeShadowImage;
    public Image shadowImage;
    public Image particleImage;
    public Image hudImage;
    public Image backgroundImage;
    public Image titleImage;
    public Image wrxIconOff;
    public Image corIconOff;
    public Image corIconOn;
    public Image wrxIconOn;
    public GameView canvas;
    public static GameWorld instance;
    /**
     * Car pool. A slot is free while its timer is 0; spawnCreature sets the timer to 100 to claim
     * it.
     */
    Actor[] creatures = new Actor[20];
    /**
     * Effect pool for particles, cones and floating score labels. timer 0 means free and -1 means
     * the effect never expires; any other value counts down one per frame in updateEffects.
     */
    Actor[] effects = new Actor[120];
    SoundPlayer sounds;
    OptionsStore options;
    int frameCount;
    /**
     * Shared scratch index written by the constructor loops, spawnObjects, spawnCreature,
     * resetTrails and checkWaypoint, so its value cannot be relied on across calls.
     */
    static int tempIndex;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    int cameraX;
    int cameraY;
    /**
     * Both indices come from the same spawnCreature call in spawnObjects. The camera, the AI
     * target and the start position use newPlayerIndex; input, HUD and scoring use playerIndex.
     */
    static byte newPlayerIndex;
    /**
     * Draw order of the cars, a permutation of 0..19 that drawCreatures re-sorts by depth each
     * frame. It persists between frames, so the sort usually starts from an almost sorted list.
     */
    byte[] creatureOrder;
    /**
     * 1-based index of the highlighted item in the current menu; navigateMenu wraps it between 1
     * and the item count.
     */
    public int menuSelection = 1;
    /**
     * Selects the menu screen that paintFrame draws and updateScreen handles. The start value 13
     * shows the loading image, then 12 shows the instructions, then the fade leads to title screen
     * 0.
     */
    public int screenState = 13;
    int bestScoreEasy;
    int bestScoreMedium;
    int bestScoreHard;
    /**
     * Number of drawn cars whose currentType is not 0. drawCreatures recounts it, and
     * steerCreature reads it on the next update.
     */
    byte visibleDangerCount = 0;
    static byte playerIndex = 0;
    static int completedLevel;
    static int savedLevel;
    static int levelIndex;
    /**
     * Smoothed HUD speed value that drawHud eases toward 28 times the player's larger speed
     * component.
     */
    static int speedMeter;
    /**
     * HUD score that steps one point per frame toward score, so gains and penalties count up or
     * down visibly.
     */
    static int displayedScore;
    /**
     * Star thresholds for the current level, each a levelData value times maxlaps; a score at or
     * above starScore1 is needed to pass.
     */
    static int starScore1;
    static int starScore2;
    static int starScore3;
    static int totalScore;
    static int score;
    /**
     * timeLeft at level start after the surface, difficulty and lap adjustments; the briefing
     * screen shows it.
     */
    static int initialTime;
    /**
     * Counts down once per race frame in paintGame. drawHud shows it as timeLeft/60 and the
     * remainder, and finishLevel adds what remains as bonus points.
     */
    static int timeLeft;
    /**
     * Surface of the current level, taken from levelData. Surfaces 1 and 3 lengthen the time
     * limit, vary friction in checkTileCollision and select drawStreaks or drawSnow.
     */
    static int surfaceType = 0;
    /**
     * 1 when the player's heading changed in the last handleInput while no spin was active;
     * updateCreatures accumulates slide points while it is set.
     */
    int steerChanged;
    /**
     * Sum of speeds collected while the player keeps turning. Once steering stops it pays
     * slideScore/10 points if it exceeded 40.
     */
    int slideScore;
    /**
     * Counts collision checks on tiles 25..100 and pays 30 points once it passes 80. A stopped
     * player on those tiles, a knocked cone, or the rougher tile ranges reset it.
     */
    int stuckTime;
    /**
     * Race direction from levelData slot 7, either 1 or -1. It picks which start marker is used
     * and which waypoint order counts as a lap.
     */
    int playerSide;
    /**
     * Held-key flags. handleInput and navigateMenu read them, and startLevel clears them.
     */
    static boolean keyUpPressed;
    static boolean keyDownPressed;
    static boolean keyLeftPressed;
    static boolean keyRightPressed;
    static boolean keyNum2Pressed;
    static boolean keyNum4Pressed;
    static boolean keyNum6Pressed;
    static boolean keyNum8Pressed;
    static boolean keyStarPressed;
    static boolean keyPoundPressed;
    static boolean selectPressed;
    static boolean leftSoftKeyPressed;
    /**
     * One-shot key flags. handleInput treats them like a held key and then clears them, so each
     * tap lasts one frame.
     */
    static boolean keyUpTapped;
    static boolean keyDownTapped;
    static boolean keyLeftTapped;
    static boolean keyRightTapped;
    static boolean keyNum0Released;
    static boolean keyPoundReleased;
    static boolean keyNum2Tapped;
    static boolean keyNum4Tapped;
    static boolean keyNum6Tapped;
    static boolean keyNum8Tapped;
    static boolean keyStarTapped;
    static boolean keyPoundTapped;
    /**
     * Toggled between 0 and 1 by the pause and settings menus.
     */
    public static int musicEnabled = 0;
    /**
     * Ranges 1..3. It shortens the time limit in initLevel and selects which best score
     * saveBestScore updates.
     */
    public static int difficulty = 1;
    /**
     * Cycles 0..40 on menu screens in updateFrameTimer; paintFrame shows the key prompt only above
     * 20, so the prompt blinks.
     */
    public static int messageTimer = 0;
    /**
     * updateScreen ignores menu input until System.currentTimeMillis passes this value.
     */
    public static long nextInputTime = 0L;
    /**
     * Trails appear only when both trailsOn and shadowsOn are 1, because drawTrails also returns
     * when shadowsOn is 0. shadowsOn additionally gates the trees and the weather.
     */
    public static int trailsOn = 1;
    public static int shadowsOn = 1;
    /**
     * 1 selects direction-based steering in handleInput; 0 selects turn-left and turn-right
     * steering.
     */
    public static byte directSteer = 0;
    /**
     * Set to 1 when the race is started through the continue item, so the briefing screen reloads
     * progress once before starting.
     */
    int continueSaved = 0;
    /**
     * 0 when idle, 2..10 while paintFrame shows the black loading screen before loading the race
     * images, and 1 after the fade has finished.
     */
    int fadeTimer = 0;
    String cstring;
    /**
     * Advances by 2 each frame in drawIntro; the race clock starts once it passes 30.
     */
    int introTimer = 0;
    /**
     * 0 while the intro text plays; paintGame runs the clock and the updates only once it is 1.
     */
    int gameStarted = 0;
    /**
     * Compared against wwMain.raceView and wwMain.menuView to choose between paintGame and
     * paintFrame.
     */
    public int viewMode = 1;
    public int levelReady = 0;
    /**
     * Counts up from 0 past 12 and back down below 1, one step per drawTiles call.
     */
    static int pulseValue = 0;
    static int pulseDirection = 0;
    /**
     * 25 weather particles as [x, y, speed or direction, scale], shared by drawSnow and
     * drawStreaks. A y of -30 marks a free streak slot.
     */
    int[][] particles;
    /**
     * Camera position at the previous weather draw. The difference to the current camera shifts
     * the particles so they stay fixed to the world.
     */
    public int prevCameraX;
    public int prevCameraY;
    /**
     * Random 0 or 1 picks made in the constructor's image block; drawTitleCars shows the on or off
     * icon for each car from them.
     */
    public int wrxSelected = 0;
    public int corSelected = 1;
    /**
     * Car chosen on the select screen, 0..3. It indexes carImages and picks the icon on the result
     * screen.
     */
    public byte carType = 0;
    /**
     * Pixel x of each heading frame in the car strip. Heading h is
     * frameOffsets[h+1]-frameOffsets[h] wide, so 17 entries cover headings 0..15; for example
     * heading 0 is 14 pixels wide and heading 2 is 29.
     */
    int[] frameOffsets = {0, 14, 36, 65, 97, 129, 161, 190, 212, 226, 248, 277, 309, 341, 373, 402, 424};
    String[] carNames = {"poho rt", "AWD rt", "poho rt", "AWD rt"};
    /**
     * Four rating bar counts per car, indexed (car-1)*4 + row in drawCarSelect; for example the
     * first car gets 3, 2, 6 and 4 bars.
     */
    int[] ratingCounts = {3, 2, 6, 4, 4, 3, 5, 2, 2, 6, 5, 6, 1, 4, 5, 6};
    /**
     * Current lap, 1 at the start. checkWaypoint increments it, and the race ends once it exceeds
     * maxlaps.
     */
    int lap;
    int maxlaps;
    // 8 values per level: map, laps, surface, three star scores, time, direction
    int[] levelData = {
        0, 1, 0, 500, 650, 800, 1000, 1, 0, 1,
        0, 500, 650, 800, 1000, -1, 3, 1, 2, 350,
        500, 700, 800, 1, 0, 1, 1, 500, 650, 800,
        1000, 1, 2, 1, 2, 450, 650, 950, 900, 1,
        2, 1, 1, 450, 650, 950, 900, 1, 1, 1,
        0, 475, 600, 750, 1000, -1, 1, 1, 3, 475,
        600, 750, 1000, 1, 3, 1, 0, 350, 500, 700,
        800, -1, 1, 1, 3, 475, 600, 750, 1000, -1,
        0, 1, 1, 500, 650, 800, 1000, -1, 2, 1,
        2, 450, 650, 950, 900, -1, 3, 1, 1, 350,
        500, 700, 900, 1, 0, 1, 3, 500, 650, 800,
        1000, 1, 3, 1, 1, 350, 500, 700, 800, -1,
        1, 1, 1, 475, 600, 750, 1000, -1
    };
    /**
     * Gate sizes in pixels, 20 with a tileSize of 10. Cone gates span coneSize*2 by coneHeight and
     * waypoint gates coneSize*4 by coneHeight.
     */
    int coneSize = 2 * GameWorld.tileSize;
    int coneHeight = 2 * GameWorld.tileSize;
    /**
     * Id (0..2) of the last waypoint gate crossed. It starts at 0, so which gate counts as the
     * first in-order one depends on playerSide.
     */
    int lastWaypoint;
    /**
     * Index of the last cone gate scored, -1 at level start; that gate cannot score again until a
     * different gate scores.
     */
    int lastConeHit;
    /**
     * Shared by getRandNumPos and the weather code.
     */
    Random random = new Random();

    GameWorld(GameView view) {
        // The singleton is published before OptionsStore and SoundPlayer are created, and both
        // receive this instance.
        instance = this;
        canvas = view;
        options = new OptionsStore(this);
        sounds = new SoundPlayer(this);
        carImages = new Image[10];
        creatureOrder = new byte[20];
        carTrails = new int[20][6][3];
        effectTrails = new int[120][3][3];
        cones = new int[40][4];
        waypoints = new int[5][5];
        backgroundRows = new int[8][3];
        particles = new int[25][4];

        for (int i = 0; i < 25; ++i) {
            // A y of -30 marks each weather slot free for drawStreaks; drawSnow treats it as free
            // too because it is below 1.
            particles[i][1] = -30;
        }

        for (int i = 0; i < 8; ++i) {
            backgroundRows[i][0] = 0;
            // The strips start 32 pixels apart, so eight of them cover 256 rows; each gets a
            // random seed 0..126 for its image cells.
            backgroundRows[i][1] = i * 32;
            backgroundRows[i][2] = this.getRandNumPos() % 127;
        }

        for (tempIndex = 0; tempIndex < 20; ++tempIndex) {
            // Every pool actor starts with timer 0, the free marker, and creatureOrder starts as
            // the identity order.
            creatures[tempIndex] = new Actor((byte) 0);
            creatureOrder[tempIndex] = (byte) tempIndex;
        }

        for (tempIndex = 0; tempIndex < 120; ++tempIndex) {
            effects[tempIndex] = new Actor((byte) 0);
        }

        try {
            // Only the loading image and the car icons load here. An exception is swallowed, which
            // leaves the later fields null and skips the random icon picks.
            backgroundImage = Image.createImage("/legal.png");
            wrxIconOff = Image.createImage("/wrx.png");
            corIconOff = Image.createImage("/cor.png");
            corIconOn = Image.createImage("/cor.png");
            wrxIconOn = Image.createImage("/wrx.png");
            wrxSelected = getRandNumPos() % 2;
            corSelected = getRandNumPos() % 2;
        } catch (Exception e) {
        }

        // The screen size must be known before loadSettings and loadProgress run, and before any
        // camera or drawing code runs.
        screenWidth = canvas.screenWidth();
        screenHeight = canvas.screenHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        loadSettings();
        loadProgress();
    }

    /**
     * Used with % to pick small ranges; for example getRandNumPos() % 8 gives 0..7.
     */
    public final int getRandNumPos() {
        return Math.abs(random.nextInt());
    }

    /**
     * Loads the race sprite sheets; paintFrame calls it at the end of the startup fade. A failure
     * is swallowed and leaves the later images null, and the returned tileImage is null if its own
     * load failed.
     */
    public final Image loadImages() {
        try {
            tileImage = Image.createImage("/maptiles.png");
            carImages[0] = Image.createImage("/corstrip.png");
            carImages[1] = Image.createImage("/wrxstrip.png");
            carImages[2] = Image.createImage("/corstrip.png");
            carImages[3] = Image.createImage("/wrxstrip.png");
            treeImage = Image.createImage("/tree1.png");
            treeImage2 = Image.createImage("/tree2.png");
            shadowImage = Image.createImage("/shadowstrip.png");
            treeShadowImage = Image.createImage("/treeshadow.png");
            particleImage = Image.createImage("/particles.png");
            hudImage = Image.createImage("/hud.png");
        } catch (Exception e) {
        }

        return tileImage;
    }

    /**
     * Sets every trail point of every car and effect to the actor's current position, then snaps
     * the camera to the player with mode 1 instead of easing in from the previous level's view.
     */
    final void updateTrails() {
        for (byte car = 0; car < 20; ++car) {
            for (byte seg = 5; seg >= 0; --seg) {
                carTrails[car][seg][0] = creatures[car].x + 16;
                carTrails[car][seg][1] = creatures[car].y + 32;
            }
        }

        for (byte effect = 0; effect < 120; ++effect) {
            for (byte seg = 2; seg >= 0; --seg) {
                effectTrails[effect][seg][0] = effects[effect].x;
                effectTrails[effect][seg][1] = effects[effect].y;
            }
        }

        updateCamera(1);
    }

    /**
     * Clears the level score, its HUD counter and the championship total; the main menu calls it
     * when a new or continued game starts.
     */
    public final void resetScore() {
        score = 0;
        totalScore = 0;
        displayedScore = 0;
    }

    /**
     * Reads a map resource laid out as: byte 0 skipped, byte 1 width, byte 2 skipped, byte 3
     * height, then width*height tile bytes row by row with x varying fastest. Any exception,
     * including a missing resource, is swallowed.
     */
    public final void loadMap(String path) {
        System.out.println("Start of loadmap");
        try {
            byte[] buffer = new byte[4];
            DataInputStream stream;
            (stream = new DataInputStream(this.getClass().getResourceAsStream(path))).read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            mapWidth = buffer[0];
            // Bytes arrive signed, so a width of 200 reads as -56 and 256 + -56 restores 200; the
            // height is handled the same way.
            if (mapWidth < 0) {
                mapWidth = 256 + mapWidth;
            }

            stream.read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            mapHeight = buffer[0];
            if (mapHeight < 0) {
                mapHeight = 256 + mapHeight;
            }

            System.out.println("map size " + mapWidth + " " + mapHeight);
            // A fresh array per level lets spawnObjects overwrite marker tiles without affecting
            // the next load.
            mapTiles = new byte[mapWidth][mapHeight];

            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    mapTiles[x][y] = 0;
                }
            }

            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    // Tile bytes keep their sign. If the file ends early, read returns -1 without
                    // touching buffer, so the remaining cells repeat the last byte read.
                    stream.read(buffer, 0, 1);
                    mapTiles[x][y] = buffer[0];
                }
            }

            // close is skipped when an exception is thrown before it.
            stream.close();
            System.out.println("Load Map in closed");
        } catch (Exception e) {
        }

    }

    /**
     * Derives the current level's limits from its eight levelData values. Indexes 16 and above lie
     * past the last level and leave everything unchanged.
     */
    public final void initLevel() {
        if (levelIndex < 16) {
            slideScore = 0;
            stuckTime = 0;
            score = 0;
            displayedScore = 0;
            lastWaypoint = 0;
            lastConeHit = -1;
            lap = 1;
            // drawBriefing reads maxlaps and initialTime, so initLevel must run before screen 5 is
            // shown.
            maxlaps = levelData[levelIndex * 8 + 1];
            timeLeft = levelData[levelIndex * 8 + 6];
            // Time limit: the base time, plus 120 on surface 1 or 60 on surface 3, minus a per-map
            // step times (difficulty-1), then multiplied by the laps. Example: level 3 has map 0,
            // one lap, surface 1 and a base of 1000, so difficulty 3 gives (1000+120-2*70)*1 =
            // 980.
            if (levelData[levelIndex * 8 + 2] == 1) {
                timeLeft += 120;
            }

            if (levelData[levelIndex * 8 + 2] == 3) {
                timeLeft += 60;
            }

            if (levelData[levelIndex * 8 + 0] == 2) {
                timeLeft -= (difficulty - 1) * 60;
            }

            if (levelData[levelIndex * 8 + 0] == 1) {
                timeLeft -= (difficulty - 1) * 80;
            }

            if (levelData[levelIndex * 8 + 0] == 0) {
                timeLeft -= (difficulty - 1) * 70;
            }

            // The laps multiply the already adjusted per-lap time, so the difficulty costs more on
            // longer races.
            timeLeft *= maxlaps;
            initialTime = timeLeft;
            starScore1 = levelData[levelIndex * 8 + 3] * maxlaps;
            starScore2 = levelData[levelIndex * 8 + 4] * maxlaps;
            starScore3 = levelData[levelIndex * 8 + 5] * maxlaps;
            playerSide = levelData[levelIndex * 8 + 7];
            speedMeter = 0;
            surfaceType = levelData[levelIndex * 8 + 2];
        }
    }

    public final void startLevel() {
        // Past the last level nothing is loaded, but levelReady is still set.
        if (levelIndex >= 16) {
            levelReady = 1;
        } else {
            levelReady = 0;
            frameCount = 0;
            // Clearing all held and tapped flags keeps a key still down from the menu from
            // steering or accelerating on the first race frame.
            selectPressed = false;
            keyPoundPressed = false;
            keyStarPressed = false;
            keyNum8Pressed = false;
            keyNum6Pressed = false;
            keyNum4Pressed = false;
            keyNum2Pressed = false;
            keyRightPressed = false;
            keyLeftPressed = false;
            keyDownPressed = false;
            keyUpPressed = false;
            keyPoundTapped = false;
            keyStarTapped = false;
            keyNum8Tapped = false;
            keyNum6Tapped = false;
            keyNum4Tapped = false;
            keyNum2Tapped = false;
            keyRightTapped = false;
            keyLeftTapped = false;
            keyDownTapped = false;
            keyUpTapped = false;
            System.out.println("Level " + levelIndex);
            // Map files are numbered from 1, so map 0 loads /maps/level1.MAP. The load must happen
            // before spawnObjects, which scans mapTiles.
            loadMap("/maps/level" + (levelData[levelIndex * 8 + 0] + 1) + ".MAP");

            // Effects are freed before spawnObjects, which allocates the permanent cone effects
            // from the start of the pool.
            for (int i = 0; i < 120; ++i) {
                effects[i].timer = 0;
            }

            for (int i = 0; i < 20; ++i) {
                creatures[i].timer = 0;
            }

            // The gates are zeroed so a map with fewer markers keeps no gates from the previous
            // level.
            for (int i = 0; i < 40; ++i) {
                cones[i][0] = 0;
                cones[i][1] = 0;
                cones[i][2] = 0;
                cones[i][3] = 0;
            }

            for (int i = 0; i < 5; ++i) {
                waypoints[i][0] = 0;
                waypoints[i][1] = 0;
                waypoints[i][2] = 0;
                waypoints[i][3] = 0;
                waypoints[i][4] = 0;
            }

            // Order matters: spawnObjects places the player, updateTrails snaps the camera to that
            // position, and resetTrails then collapses the car trails onto the actors.
            spawnObjects();
            updateTrails();
            resetTrails();
            levelReady = 1;
        }
    }

    final void spawnObjects() {
        // Frees every car so spawnCreature reuses slot 0 for the player.
        for (int i = 0; i < 20; ++i) {
            creatures[i].timer = 0;
        }

        // With the pool just cleared, the first free slot is 0, so the index needs no check
        // against 20.
        playerIndex = newPlayerIndex = spawnCreature(carType, 0);
        // Fallback start at tile (20,20) for a map without a matching start marker.
        creatures[newPlayerIndex].x = 20 * tileSize;
        creatures[newPlayerIndex].y = 20 * tileSize;
        // Sets the initial heading by map and direction, on the 0..15 scale with 0 moving toward
        // -y. Map 0 starts at 4 or 12, map 1 at 6 or 14, map 3 at 2 or 8, and map 2 at 4 either
        // way.
        if (levelData[levelIndex * 8 + 0] == 0) {
            if (levelData[levelIndex * 8 + 7] == 1) {
                creatures[newPlayerIndex].variant = 4;
            } else {
                creatures[newPlayerIndex].variant = 12;
            }
        }

        if (levelData[levelIndex * 8 + 0] == 1) {
            if (levelData[levelIndex * 8 + 7] == 1) {
                creatures[newPlayerIndex].variant = 6;
            } else {
                creatures[newPlayerIndex].variant = 14;
            }
        }

        if (levelData[levelIndex * 8 + 0] == 2) {
            if (levelData[levelIndex * 8 + 7] == 1) {
                creatures[newPlayerIndex].variant = 4;
            } else {
                creatures[newPlayerIndex].variant = 4;
            }
        }

        if (levelData[levelIndex * 8 + 0] == 3) {
            if (levelData[levelIndex * 8 + 7] == 1) {
                creatures[newPlayerIndex].variant = 2;
            } else {
                creatures[newPlayerIndex].variant = 8;
            }
        }

        int coneCount = 0;
        int waypointCount = 0;

        // Scans every tile for marker values; each consumed marker becomes tile 51, so the map no
        // longer holds it.
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                switch (mapTiles[x][y]) {
                    case -10:
                    case -8:
                    case -6:
                        // Vertical waypoint, orientation 1, whose box in checkWaypoint is 20 wide
                        // by 80 tall. The id is (|value|-6)/2, so -6, -8 and -10 give 0, 1 and 2.
                        waypoints[waypointCount][0] = x * tileSize + 6;
                        waypoints[waypointCount][1] = y * tileSize - coneSize * 2 + 12;
                        waypoints[waypointCount][2] = 1;
                        waypoints[waypointCount][4] = (Math.abs(mapTiles[x][y]) - 6) / 2;
                        mapTiles[x][y] = 51;
                        System.out.println("waypoint spawned at " + x + " " + y);
                        ++waypointCount;
                        break;
                    case -9:
                    case -7:
                    case -5:
                        // Horizontal waypoint, orientation 0, whose box in checkWaypoint is 80
                        // wide by 20 tall. The id is (|value|-5)/2, so -5, -7 and -9 give 0, 1 and
                        // 2.
                        waypoints[waypointCount][0] = x * tileSize - coneSize * 2 + 6;
                        waypoints[waypointCount][1] = y * tileSize + 12;
                        waypoints[waypointCount][2] = 0;
                        waypoints[waypointCount][4] = (Math.abs(mapTiles[x][y]) - 5) / 2;
                        mapTiles[x][y] = 51;
                        System.out.println("waypoint spawned at " + x + " " + y);
                        ++waypointCount;
                        break;
                    // Vertical cone gate: two permanent type 3 effects (timer -1) placed 40 pixels
                    // apart in y. Each links back to its gate through count, and yOffset 1 gives
                    // them low friction once knocked.
                    case -4:
                        cones[coneCount][0] = x * tileSize + 6;
                        cones[coneCount][1] = y * tileSize - coneSize + 12;
                        cones[coneCount][2] = 1;
                        cones[coneCount][3] = -1;
                        mapTiles[x][y] = 51;
                        System.out.println("cone spawned at " + x + " " + y + " " + coneSize + " " + cones[coneCount][0] + " " + cones[coneCount][1]);
                        // The arguments give speed 0, gravity 1, speed cap 9 and an animation of
                        // kind*attackPower = 4 frames. The returned index goes straight into
                        // effects, so the pool must have room for two effects per gate.
                        tempIndex = spawnEffect(3, cones[coneCount][0], cones[coneCount][1], 0, 0, 1, -1, 0, 9, 4, 1);
                        effects[tempIndex].count = (byte) coneCount;
                        effects[tempIndex].yOffset = 1;
                        tempIndex = spawnEffect(3, cones[coneCount][0], cones[coneCount][1] + coneSize * 2, 0, 0, 1, -1, 0, 9, 4, 1);
                        effects[tempIndex].yOffset = 1;
                        effects[tempIndex].count = (byte) coneCount;
                        ++coneCount;
                        break;
                    case -3:
                        // Horizontal cone gate: the same pair of cone effects placed 40 pixels
                        // apart in x.
                        cones[coneCount][0] = x * tileSize - coneSize + 6;
                        cones[coneCount][1] = y * tileSize + 12;
                        cones[coneCount][2] = 0;
                        cones[coneCount][3] = -1;
                        mapTiles[x][y] = 51;
                        System.out.println("cone spawned at " + x + " " + y + " " + coneSize + " " + cones[coneCount][0] + " " + cones[coneCount][1]);
                        tempIndex = spawnEffect(3, cones[coneCount][0], cones[coneCount][1], 0, 0, 1, -1, 0, 9, 4, 1);
                        effects[tempIndex].yOffset = 1;
                        effects[tempIndex].count = (byte) coneCount;
                        tempIndex = spawnEffect(3, cones[coneCount][0] + coneSize * 2, cones[coneCount][1], 0, 0, 1, -1, 0, 9, 4, 1);
                        effects[tempIndex].yOffset = 1;
                        effects[tempIndex].count = (byte) coneCount;
                        ++coneCount;
                        break;
                    case -2:
                        // Start markers: -2 is used when playerSide is -1, and -1 when it is 1.
                        // The position is the tile's left edge and bottom edge, a later matching
                        // marker overrides an earlier one, and the other start marker stays in the
                        // map with its raw value.
                        if (playerSide == -1) {
                            creatures[newPlayerIndex].x = x * tileSize;
                            creatures[newPlayerIndex].y = y * tileSize + tileSize;
                            mapTiles[x][y] = 51;
                            System.out.println("player spawned at " + x + " " + y);
                        }
                        break;
                    case -1:
                        if (playerSide == 1) {
                            creatures[newPlayerIndex].x = x * tileSize;
                            creatures[newPlayerIndex].y = y * tileSize + tileSize;
                            mapTiles[x][y] = 51;
                            System.out.println("player spawned at " + x + " " + y);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        System.out.println("" + coneCount + " cones detected");
        System.out.println("" + waypointCount + " waypoints detected");
        System.out.println("restarted creatures");
    }

    final byte spawnCreature(byte type, int currentType) {
        new Rect();

        byte slot;
        // The first free slot (timer 0) wins. A result of 20 means the pool is full, and the
        // caller gets 20, which is not a valid index.
        for (slot = 0; slot < 20 && creatures[slot].timer != 0; ++slot) {
        }

        if (slot == 20) {
            return slot;
        } else {
            // Placeholder position 160,160 (10*16); spawnObjects moves the player afterwards.
            creatures[slot].x = 10;
            creatures[slot].y = 10;
            creatures[slot].x *= 16;
            creatures[slot].y *= 16;
            creatures[slot].offset = 0;
            creatures[slot].health = 0;
            creatures[slot].phase = 0;
            creatures[slot].energy = 0;
            creatures[slot].flags = 0;
            // These values define a car for applyPhysics and the collision code: gravity 1, an
            // 8-frame wheel animation (kind 4 times attackPower 2), friction 2, a speed cap of 10
            // (lives) and a 20 by 16 pixel box (radius by score).
            creatures[slot].hitCount = 1;
            creatures[slot].frame = 0;
            creatures[slot].animFrame = 0;
            creatures[slot].type = type;
            creatures[slot].currentType = (byte) currentType;
            creatures[slot].unitCount = 1;
            creatures[slot].kind = 4;
            creatures[slot].attackPower = 2;
            // A timer of 100 claims the slot and passes the timer-at-least-5 test in
            // steerCreature.
            creatures[slot].timer = 100;
            creatures[slot].yOffset = 2;
            creatures[slot].direction = 1;
            creatures[slot].lives = 10;
            // unitCount ends as 2, overriding the earlier 1; drawTrails divides the heading by
            // unitCount*2.
            creatures[slot].unitCount = 2;
            creatures[slot].radius = 20;
            creatures[slot].score = 16;
            // count, 4..11, is the chase chance out of 25 in steerCreature; the random heading is
            // 0..14.
            creatures[slot].count = (byte) (4 + getRandNumPos() % 8);
            creatures[slot].variant = (byte) (getRandNumPos() % 15);
            tempIndex = 0;
            return slot;
        }
    }

    /**
     * Converts world to screen coordinates by subtracting the camera; the drawing code culls
     * against the result.
     */
    final int toScreenX(int x) {
        return x - cameraX;
    }

    final int toScreenY(int y) {
        return y - cameraY;
    }

    final void updateCamera(int mode) {
        if (mode == 0) {
            // Mode 0 moves halfway from the current camera to the player-centred position each
            // frame; for example, camera 100 with target 140 gives 120, then 130.
            cameraX = (cameraX + creatures[newPlayerIndex].x - centerX) / 2;
            cameraY = (cameraY + creatures[newPlayerIndex].y - centerY) / 2;
        } else {
            // Any other mode snaps straight to the target, as used when a level starts.
            cameraX = creatures[newPlayerIndex].x - centerX;
            cameraY = creatures[newPlayerIndex].y - centerY;
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        // Clamps keep the view inside the map: with 120 tiles of 10 pixels and a 176 pixel wide
        // screen, the largest cameraX is 1024. If the map is narrower than the screen this bound
        // is negative and wins over the clamp to 0.
        if (cameraX > mapWidth * tileSize - screenWidth) {
            cameraX = mapWidth * tileSize - screenWidth;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > mapHeight * tileSize - screenHeight + 0 * tileSize) {
            cameraY = mapHeight * tileSize - screenHeight + 0 * tileSize;
        }

    }

    /**
     * Draws the visible part of the tile map in two passes. Layer 0 draws every id below 222
     * except 24 and 214. Layer 1 draws ids 24 and 214 over the cars, plus the tree images for 221
     * and 222.
     */
    final void drawTiles(Graphics graphics, int layer) {
        if (pulseDirection == 0) {
            ++pulseValue;
            if (pulseValue > 12) {
                pulseDirection = 1;
            }
        } else {
            --pulseValue;
            if (pulseValue < 1) {
                pulseDirection = 0;
            }
        }

        // Example: cameraX 125 on a 176 pixel screen gives firstCol 12 and endCol 12+17+1 = 30,
        // then 31 because 176 is not a multiple of 10; offsetX is 5, the scroll within one tile.
        int firstCol = cameraX / tileSize;
        int firstRow = cameraY / tileSize;
        int endCol = firstCol + screenWidth / tileSize + 1;
        int endRow = firstRow + screenHeight / tileSize + 1;
        if (screenWidth % tileSize != 0) {
            ++endCol;
        }

        if (screenHeight % tileSize != 0) {
            ++endRow;
        }

        int offsetX = cameraX - firstCol * tileSize;
        int offsetY = cameraY - firstRow * tileSize;
        if (firstCol < 0) {
            firstCol = 0;
        }

        if (firstRow < 0) {
            firstRow = 0;
        }

        // extra tiles drawn before the visible area so tall objects are not cut off
        int marginCols = 4;
        int marginRows = 4;
        // Near the top or left edge the margin shrinks, so startCol and startRow never go
        // negative.
        if (firstCol - 4 < 0) {
            marginCols = firstCol;
        }

        if (firstRow - 4 < 0) {
            marginRows = firstRow;
        }

        int startCol = firstCol - marginCols;
        int startRow = firstRow - marginRows;
        // Adds one extra column and two extra rows past the screen edge, then clamps to the map so
        // mapTiles is never indexed beyond its size.
        ++endCol;
        endRow += 2;
        if (endCol > mapWidth) {
            endCol = mapWidth;
        }

        if (endRow > mapHeight) {
            endRow = mapHeight;
        }

        for (int row = startRow; row < endRow; ++row) {
            for (int col = startCol; col < endCol; ++col) {
                int tile;
                // Stored bytes are signed; adding 256 turns -35 into tile 221.
                if ((tile = mapTiles[col][row]) < 0) {
                    tile += 256;
                }

                if (layer == 0 && tile < 222 && tile != 24 && tile != 214 || layer == 1 && (tile == 24 || tile == 214)) {
                    // The screen position subtracts startCol+marginCols, which equals firstCol, so
                    // margin tiles land left of or above the screen and the bounds test skips
                    // them.
                    int sx = (col - startCol - marginCols) * tileSize - offsetX;
                    int sy = (row - startRow - marginRows) * tileSize - offsetY;
                    // The tile sheet is 20 tiles wide. Tile 57 sits at row 2, column 17, so the
                    // sheet is drawn shifted by 170 and 20 pixels and the clip shows only that
                    // cell (anchor 20 is TOP|LEFT).
                    int tileRow = tile / 20;
                    int tileCol = tile - tileRow * 20;
                    if (sx < screenWidth && sy < screenHeight && sx > -tileSize && sy > -tileSize) {
                        graphics.setClip(sx, sy, tileSize, tileSize);
                        graphics.drawImage(tileImage, sx - tileCol * tileSize, sy - tileRow * tileSize, 20);
                    }
                }

                // Tile 221 gets a tree whose bottom rests on the tile (anchor 36 is BOTTOM|LEFT),
                // plus its shadow. The clip is opened to the full screen first because the tree is
                // larger than a tile.
                if (shadowsOn == 1 && layer == 1 && tile == 221) {
                    int sx = (col - startCol - marginCols) * tileSize - offsetX;
                    int sy = (row - startRow - marginRows) * tileSize - offsetY;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(treeImage, sx - 10, sy, 36);
                    graphics.drawImage(treeShadowImage, sx + 4, sy + 10, 20);
                }

                // Tile 222 uses the sheet cell at column 1, row 11 (the cell of tile 221) as its
                // base; its tree and shadow are drawn only when shadowsOn is 1.
                if (layer == 1 && tile == 222) {
                    int sx = (col - startCol - marginCols) * tileSize - offsetX;
                    int sy = (row - startRow - marginRows) * tileSize - offsetY;
                    graphics.setClip(sx, sy, tileSize, tileSize);
                    graphics.drawImage(tileImage, sx - 1 * tileSize, sy - 11 * tileSize, 20);
                    if (shadowsOn == 1) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(treeImage2, sx - 10, sy, 36);
                        graphics.drawImage(treeShadowImage, sx + 4, sy + 10, 20);
                    }
                }
            }
        }

        // Later drawing assumes a full-screen clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Turns key flags into throttle and heading. With directSteer set, each key swings the heading
     * one step toward a fixed direction: the up group toward 0, right toward 4, down toward 8 and
     * left toward 12. Facing straight away from that direction drives in reverse. With it off,
     * right and left turn the car and the up and down groups drive forward or backward.
     */
    protected final void handleInput(Graphics graphics) {
        // The throttle is off each frame unless a key group sets it.
        creatures[playerIndex].frame = 0;
        // The heading before input, compared below to set steerChanged.
        byte oldVariant = creatures[playerIndex].variant;
        // The left soft key leaves the race for the pause menu (screen 1) with its first item
        // selected.
        if (leftSoftKeyPressed) {
            setScreen(1);
            menuSelection = 1;
            leftSoftKeyPressed = false;
        }

        if (keyNum0Released) {
            keyNum0Released = false;
        }

        if (keyPoundReleased) {
            keyPoundReleased = false;
        }

        // Input applies only while the car is not spinning (flags 0). Otherwise the throttle stays
        // off and steerChanged keeps its last value.
        if (creatures[playerIndex].flags == 0) {
            // Up, 2, star and pound all act as the up group.
            if (keyUpPressed || keyNum2Pressed || keyUpTapped || keyNum2Tapped || keyStarPressed || keyStarTapped || keyPoundPressed || keyPoundTapped) {
                if (directSteer == 1) {
                    // Example with directSteer: heading 5 turns to 4 and then 3, and heading 13
                    // turns to 14 and 15 and then wraps to 0. At heading 8, facing straight away,
                    // the car reverses without turning.
                    if (creatures[playerIndex].variant == 8) {
                        creatures[playerIndex].frame = -1;
                    } else {
                        creatures[playerIndex].frame = 1;
                    }

                    if (creatures[playerIndex].variant > 0 && creatures[playerIndex].variant < 8) {
                        --creatures[playerIndex].variant;
                    }

                    if (creatures[playerIndex].variant > 8 && creatures[playerIndex].variant < 16) {
                        ++creatures[playerIndex].variant;
                    }
                } else {
                    creatures[playerIndex].frame = 1;
                }
            }

            // Right turns toward heading 4: 12 reverses, 5..11 count down, and 13..15 and 0..3
            // count up, so 15 becomes 16 and wraps to 0 below.
            if (keyRightPressed || keyNum6Pressed || keyRightTapped || keyNum6Tapped) {
                if (directSteer == 1) {
                    if (creatures[playerIndex].variant == 12) {
                        creatures[playerIndex].frame = -1;
                    } else {
                        creatures[playerIndex].frame = 1;
                    }

                    if (creatures[playerIndex].variant > 4 && creatures[playerIndex].variant < 12) {
                        --creatures[playerIndex].variant;
                    }

                    if (creatures[playerIndex].variant > 12 || creatures[playerIndex].variant < 4) {
                        ++creatures[playerIndex].variant;
                    }
                } else {
                    // Free steering: right adds one heading step, which turns the car clockwise on
                    // screen, and always throttles forward.
                    ++creatures[playerIndex].variant;
                    creatures[playerIndex].frame = 1;
                }
            }

            // Down turns toward heading 8: 0 reverses, 1..7 count up and 9..15 count down.
            if (keyDownPressed || keyNum8Pressed || keyDownTapped || keyNum8Tapped) {
                if (directSteer == 1) {
                    if (creatures[playerIndex].variant == 0) {
                        creatures[playerIndex].frame = -1;
                    } else {
                        creatures[playerIndex].frame = 1;
                    }

                    if (creatures[playerIndex].variant > 0 && creatures[playerIndex].variant < 8) {
                        ++creatures[playerIndex].variant;
                    }

                    if (creatures[playerIndex].variant > 8 && creatures[playerIndex].variant < 16) {
                        --creatures[playerIndex].variant;
                    }
                } else {
                    creatures[playerIndex].frame = -1;
                }
            }

            // Left turns toward heading 12: 4 reverses, 5..11 count up, and 13..15 and 0..3 count
            // down, so 0 becomes -1 and wraps to 15.
            if (keyLeftPressed || keyNum4Pressed || keyLeftTapped || keyNum4Tapped) {
                if (directSteer == 1) {
                    if (creatures[playerIndex].variant == 4) {
                        creatures[playerIndex].frame = -1;
                    } else {
                        creatures[playerIndex].frame = 1;
                    }

                    if (creatures[playerIndex].variant > 4 && creatures[playerIndex].variant < 12) {
                        ++creatures[playerIndex].variant;
                    }

                    if (creatures[playerIndex].variant < 4 || creatures[playerIndex].variant > 12) {
                        --creatures[playerIndex].variant;
                    }
                } else {
                    // Free steering: left subtracts one heading step and throttles forward.
                    --creatures[playerIndex].variant;
                    creatures[playerIndex].frame = 1;
                }
            }

            // Several groups can fire in one frame, each moving the heading one step, and the last
            // one to fire decides the throttle. The wrap keeps the heading in 0..15.
            if (creatures[playerIndex].variant < 0) {
                creatures[playerIndex].variant = 15;
            }

            if (creatures[playerIndex].variant > 15) {
                creatures[playerIndex].variant = 0;
            }

            if (creatures[playerIndex].variant != oldVariant) {
                steerChanged = 1;
            } else {
                steerChanged = 0;
            }
        }

        // Tapped flags are cleared even while spinning, so a tap during a spin has no effect.
        keyPoundTapped = false;
        keyStarTapped = false;
        keyNum8Tapped = false;
        keyNum6Tapped = false;
        keyNum4Tapped = false;
        keyNum2Tapped = false;
        keyRightTapped = false;
        keyLeftTapped = false;
        keyDownTapped = false;
        keyUpTapped = false;
    }

    /**
     * Integrates one actor for one frame. moveX and moveY (0 or 1) enable the thrust on each axis,
     * so moveCreature can test one axis at a time. Field roles, as the code uses them: health is
     * the x speed, phase the y speed, offset the height above ground, energy the vertical speed,
     * flags the spin, variant the heading 0..15, yOffset the friction step, lives the speed cap
     * and frame the throttle (-1, 0 or 1).
     */
    protected final void applyPhysics(Actor actor, byte moveX, byte moveY, int index) {
        if (actor.frame != 0) {
            // animFrame cycles 0..kind*attackPower-1 while throttled; a car has 8 frames.
            actor.animFrame++;
            if (actor.animFrame >= actor.kind * actor.attackPower) {
                actor.animFrame = 0;
            }

            // 16 headings; diagonal components only apply every other frame
            switch (actor.variant) {
                // Heading 0 thrusts toward -y, 4 toward +x, 8 toward +y and 12 toward -x. Odd
                // headings add their minor axis only on even frames, so heading 1 gains y speed
                // every frame but x speed every other frame. direction scales the thrust and frame
                // gives its sign.
                case 0:
                    if (moveY == 1) {
                        actor.phase -= actor.direction * actor.frame;
                    }
                    break;
                case 1:
                    if (moveX == 1 && frameCount % 2 == 0) {
                        actor.health += actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase -= actor.direction * actor.frame;
                    }
                    break;
                case 2:
                    if (moveX == 1) {
                        actor.health += actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase -= actor.direction * actor.frame;
                    }
                    break;
                case 3:
                    if (moveX == 1) {
                        actor.health += actor.direction * actor.frame;
                    }
                    if (moveY == 1 && frameCount % 2 == 0) {
                        actor.phase -= actor.direction * actor.frame;
                    }
                    break;
                case 4:
                    if (moveX == 1) {
                        actor.health += actor.direction * actor.frame;
                    }
                    break;
                case 5:
                    if (moveX == 1) {
                        actor.health += actor.direction * actor.frame;
                    }
                    if (moveY == 1 && frameCount % 2 == 0) {
                        actor.phase += actor.direction * actor.frame;
                    }
                    break;
                case 6:
                    if (moveX == 1) {
                        actor.health += actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase += actor.direction * actor.frame;
                    }
                    break;
                case 7:
                    if (moveX == 1 && frameCount % 2 == 0) {
                        actor.health += actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase += actor.direction * actor.frame;
                    }
                    break;
                case 8:
                    if (moveY == 1) {
                        actor.phase += actor.direction * actor.frame;
                    }
                    break;
                case 9:
                    if (moveX == 1 && frameCount % 2 == 0) {
                        actor.health -= actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase += actor.direction * actor.frame;
                    }
                    break;
                case 10:
                    if (moveX == 1) {
                        actor.health -= actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase += actor.direction * actor.frame;
                    }
                    break;
                case 11:
                    if (moveX == 1) {
                        actor.health -= actor.direction * actor.frame;
                    }
                    if (moveY == 1 && frameCount % 2 == 0) {
                        actor.phase += actor.direction * actor.frame;
                    }
                    break;
                case 12:
                    if (moveX == 1) {
                        actor.health -= actor.direction * actor.frame;
                    }
                    break;
                case 13:
                    if (moveX == 1) {
                        actor.health -= actor.direction * actor.frame;
                    }
                    if (moveY == 1 && frameCount % 2 == 0) {
                        actor.phase -= actor.direction * actor.frame;
                    }
                    break;
                case 14:
                    if (moveX == 1) {
                        actor.health -= actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase -= actor.direction * actor.frame;
                    }
                    break;
                case 15:
                    if (moveX == 1 && frameCount % 2 == 0) {
                        actor.health -= actor.direction * actor.frame;
                    }
                    if (moveY == 1) {
                        actor.phase -= actor.direction * actor.frame;
                    }
                    break;
                default:
                    break;
            }

            // lives caps each speed component: a car with cap 10 moving at x speed 10 stays at 10
            // when thrust adds 1.
            byte limit = actor.lives;
            if (actor.health > limit) {
                actor.health = limit;
            }

            if (actor.phase > limit) {
                actor.phase = limit;
            }

            if (actor.health < -limit) {
                actor.health = (byte) -limit;
            }

            if (actor.phase < -limit) {
                actor.phase = (byte) -limit;
            }
        }

        // friction every fourth frame
        if (frameCount % 4 == 0) {
            // Friction shrinks each speed and the spin by yOffset without crossing zero: an x
            // speed of 3 with yOffset 2 becomes 1, then 0 rather than -1.
            if (actor.health > 0 && (actor.health -= actor.yOffset) < 0) {
                actor.health = 0;
            }

            if (actor.health < 0 && (actor.health += actor.yOffset) > 0) {
                actor.health = 0;
            }

            if (actor.phase > 0 && (actor.phase -= actor.yOffset) < 0) {
                actor.phase = 0;
            }

            if (actor.phase < 0 && (actor.phase += actor.yOffset) > 0) {
                actor.phase = 0;
            }

            if (actor.flags > 0 && (actor.flags -= actor.yOffset) < 0) {
                actor.flags = 0;
            }

            if (actor.flags < 0 && (actor.flags += actor.yOffset) > 0) {
                actor.flags = 0;
            }
        }

        // Integration moves the position by the two speeds and the height by the vertical speed,
        // and turns the heading by spin/5 with truncation. So a spin below 5 in size turns
        // nothing, and a spin of 12 turns two steps per frame.
        actor.x += actor.health;
        actor.y += actor.phase;
        actor.offset += actor.energy;
        actor.variant += actor.flags / 5;
        // The wrap sets 15 or 0 rather than taking a modulus: heading 0 turning by -2 becomes 15,
        // and heading 15 turning by +2 becomes 0.
        if (actor.variant < 0) {
            actor.variant = 15;
        }

        if (actor.variant > 15) {
            actor.variant = 0;
        }

        // On landing the height is clamped at 0. A falling type 3 cone bounces back 2 slower, so
        // -6 becomes 4; every other actor stops vertically.
        if (actor.offset < 1) {
            if (actor.type == 3 && actor.energy < 0) {
                actor.energy = (byte) Math.max(-actor.energy - 2, 0);
            } else {
                actor.energy = 0;
            }

            actor.offset = 0;
        } else {
            // In the air the vertical speed drops by hitCount each frame, the gravity passed in at
            // creation: 1 for cars and cones.
            actor.energy -= actor.hitCount;
        }

        // A cone at rest winds its animation back to frame 0.
        if (actor.type == 3 && actor.health == 0 && actor.phase == 0 && actor.energy == 0) {
            actor.animFrame--;
            if (actor.animFrame < 0) {
                actor.animFrame = 0;
            }
        }

        // A stopped player shows the first wheel frame.
        if (actor.health == 0 && actor.phase == 0 && index == playerIndex) {
            actor.animFrame = 0;
        }

    }

    /**
     * Steers the computer cars; updateCreatures calls it after each move for every non-player car
     * in range.
     */
    final void steerCreature(byte index) {
        if (creatures[index].timer >= 5) {
            // Chases with probability count/25; for example count 8 chases on 8 of the 25
            // residues.
            if (getRandNumPos() % 25 < creatures[index].count) {
                creatures[index].variant = 0;
                int playerX = creatures[newPlayerIndex].x;
                int playerY = creatures[newPlayerIndex].y;
                int targetY;
                // The target lies 20 pixels past the player vertically, on the far side from this
                // car, and 24 pixels to the right for player headings 0..7 or to the left
                // otherwise. The offsets are the player's box height (score) and width (radius),
                // each plus 4.
                if (creatures[newPlayerIndex].y > creatures[index].y) {
                    targetY = playerY + (creatures[newPlayerIndex].score + 4);
                } else {
                    targetY = playerY - (creatures[newPlayerIndex].score + 4);
                }

                int targetX;
                if (creatures[newPlayerIndex].variant < 8) {
                    targetX = playerX + (creatures[newPlayerIndex].radius + 4);
                } else {
                    targetX = playerX - (creatures[newPlayerIndex].radius + 4);
                }

                // Picks one of eight directions on a half-size scale (0 up, 2 right, 4 down, 6
                // left, odd values for diagonals), doubled below. For example, a car right of and
                // above the target gets 5, doubled to heading 10, which moves left and down.
                if (creatures[index].x < targetX && creatures[index].y < targetY) {
                    creatures[index].variant = 3;
                }

                if (creatures[index].x > targetX && creatures[index].y < targetY) {
                    creatures[index].variant = 5;
                }

                if (creatures[index].x < targetX && creatures[index].y > targetY) {
                    creatures[index].variant = 1;
                }

                if (creatures[index].x > targetX && creatures[index].y > targetY) {
                    creatures[index].variant = 7;
                }

                // No diagonal matched because one coordinate equals the target's. The y tests run
                // last but fire only when y differs, and an exact hit leaves 0.
                if (creatures[index].variant == 0) {
                    if (creatures[index].x < targetX) {
                        creatures[index].variant = 2;
                    }

                    if (creatures[index].x > targetX) {
                        creatures[index].variant = 6;
                    }

                    if (creatures[index].y < targetY) {
                        creatures[index].variant = 4;
                    }

                    if (creatures[index].y > targetY) {
                        creatures[index].variant = 0;
                    }
                }

                // Doubling maps the eight directions onto the even headings 0..14.
                creatures[index].variant *= 2;
                if (creatures[index].variant > 15) {
                    creatures[index].variant = 15;
                }

                if (creatures[index].variant < 0) {
                    creatures[index].variant = 0;
                }

                creatures[index].frame = 1;
            }

            // One chance in 20 of a random even heading with throttle on, which makes the cars
            // wander.
            if (getRandNumPos() % 20 == 1) {
                creatures[index].variant = (byte) (getRandNumPos() % 8 * 2);
                creatures[index].frame = 1;
            }

            // A type 0 car stops on one chance in 5 while the player is idle and no car with a
            // nonzero currentType was drawn last frame; every car also stops on one chance in 40.
            if (creatures[index].type == 0 && creatures[playerIndex].frame == 0 && visibleDangerCount == 0 && getRandNumPos() % 5 == 1) {
                creatures[index].frame = 0;
            }

            if (getRandNumPos() % 40 == 1) {
                creatures[index].frame = 0;
            }

        }
    }

    /**
     * Claims a slot through allocEffect and sets its motion. speedX and speedY become the x and y
     * speeds (health, phase), gravity becomes hitCount, lives the speed cap, and kind*attackPower
     * the animation length; timer -1 keeps the effect forever. Returns 120 when the pool is full,
     * so callers compare the result with 120 before using it.
     */
    final int spawnEffect(int type, int x, int y, int speedX, int speedY, int gravity, int timer, int direction, int lives, int kind, int attackPower) {
        int index;
        if ((index = allocEffect(x, y, 0, (byte) type, (byte) direction)) < 120) {
            // Every value is narrowed to byte, so arguments must fit in -128..127.
            effects[index].type = (byte) type;
            effects[index].health = (byte) speedX;
            effects[index].phase = (byte) speedY;
            effects[index].energy = 0;
            effects[index].hitCount = (byte) gravity;
            effects[index].timer = (byte) timer;
            effects[index].direction = (byte) direction;
            effects[index].lives = (byte) lives;
            effects[index].kind = (byte) kind;
            effects[index].attackPower = (byte) attackPower;
        }

        return index;
    }

    final void moveCreature(byte index) {
        // Throughout this class Rect carries width in top, height in bottom, x in left and y in
        // right.
        Rect rect = new Rect();
        int oldX = creatures[index].x;
        int oldY = creatures[index].y;
        byte oldSpeedX = creatures[index].health;
        byte oldSpeedY = creatures[index].phase;
        int oldFrame = creatures[index].animFrame;
        // state and speed record whether x and y movement are allowed this frame; both start
        // allowed.
        creatures[index].state = 1;
        creatures[index].speed = 1;
        // Trial step on both axes; its resulting speeds are kept as newSpeedX and newSpeedY for
        // the hop height below.
        applyPhysics(creatures[index], (byte) 1, (byte) 1, index);
        byte newSpeedX = creatures[index].health;
        byte newSpeedY = creatures[index].phase;
        rect.top = creatures[index].radius;
        rect.bottom = creatures[index].score;
        rect.left = creatures[index].x;
        rect.right = creatures[index].y;
        // on collision try moving along one axis only to find which one is blocked
        if (checkTileCollision(rect, index, 0, 0) != -1) {
            // A collision: roll back and retry with the x speed zeroed and only y thrust.
            creatures[index].x = oldX;
            creatures[index].y = oldY;
            creatures[index].health = 0;
            creatures[index].phase = oldSpeedY;
            creatures[index].animFrame = oldFrame;
            applyPhysics(creatures[index], (byte) 0, (byte) 1, index);
            rect.top = creatures[index].radius;
            rect.bottom = creatures[index].score;
            rect.left = creatures[index].x;
            rect.right = creatures[index].y;
            // The y-only step also collides, so y is marked blocked and x alone is tried; if that
            // collides too, x is blocked as well.
            if (checkTileCollision(rect, index, 0, 0) != -1) {
                creatures[index].speed = 0;
                creatures[index].x = oldX;
                creatures[index].y = oldY;
                creatures[index].health = oldSpeedX;
                creatures[index].phase = 0;
                creatures[index].animFrame = oldFrame;
                applyPhysics(creatures[index], (byte) 1, (byte) 0, index);
                rect.top = creatures[index].radius;
                rect.bottom = creatures[index].score;
                rect.left = creatures[index].x;
                rect.right = creatures[index].y;
                if (checkTileCollision(rect, index, 0, 0) != -1) {
                    creatures[index].state = 0;
                }
            } else {
                // The y-only step was clear, so the first collision came from the x movement.
                creatures[index].state = 0;
            }
        }

        // The trials only probe. Position, both speeds and animFrame return to their starting
        // values, but height, vertical speed and spin keep the changes from every trial call, and
        // checkTileCollision's scoring and particles run once per trial.
        creatures[index].x = oldX;
        creatures[index].y = oldY;
        creatures[index].health = oldSpeedX;
        creatures[index].phase = oldSpeedY;
        creatures[index].animFrame = oldFrame;
        if (creatures[index].state == 0) {
            // x blocked: the x speed is halved and reversed (7 becomes -3), and the y speed feeds
            // the spin with a sign taken from the old x direction.
            creatures[index].health = (byte) (creatures[index].health / 2);
            creatures[index].health = (byte) -creatures[index].health;
            if (oldSpeedX < 0) {
                creatures[index].flags -= creatures[index].phase;
            } else {
                creatures[index].flags += creatures[index].phase;
            }

            if (creatures[index].offset == 0) {
                if (Math.abs(oldSpeedX) > Math.abs(oldSpeedY)) {
                    // On the ground the car hops. + binds before >>, so this is
                    // (2+|newSpeedX|)>>2; for example 10 gives 3.
                    creatures[index].energy = (byte) (2 + Math.abs(newSpeedX) >> 2);
                } else {
                    creatures[index].energy = (byte) (2 + Math.abs(newSpeedY) >> 2);
                }
            }

            sounds.play2(12);
        }

        if (creatures[index].speed == 0) {
            // y blocked: the y speed is halved and reversed, and the current x speed feeds the
            // spin.
            creatures[index].phase = (byte) (creatures[index].phase / 2);
            creatures[index].phase = (byte) -creatures[index].phase;
            if (oldSpeedY < 0) {
                creatures[index].flags += creatures[index].health;
            } else {
                creatures[index].flags -= creatures[index].health;
            }

            if (creatures[index].offset == 0) {
                if (Math.abs(oldSpeedX) > Math.abs(oldSpeedY)) {
                    // The hop is (1+|speed|)>>1; for example 9 gives 5.
                    creatures[index].energy = (byte) (1 + Math.abs(newSpeedX) >> 1);
                } else {
                    creatures[index].energy = (byte) (1 + Math.abs(newSpeedY) >> 1);
                }
            }

            sounds.play2(12);
        }

        // The real step, thrusting only on the axes still allowed, after the bounce has reversed
        // the blocked ones.
        applyPhysics(creatures[index], creatures[index].state, creatures[index].speed, index);
        rect.top = creatures[index].radius;
        rect.bottom = creatures[index].score;
        rect.left = creatures[index].x;
        rect.right = creatures[index].y;
        // Only the player scores cone gates and laps.
        if (index == playerIndex) {
            checkConeHit(rect, index);
        }

        if (index == playerIndex) {
            checkWaypoint(rect, index);
        }

    }

    /**
     * Runs input, then moves every live car within half a screen plus 20 pixels of the player;
     * cars outside that box stay frozen.
     */
    final void updateCreatures(Graphics graphics) {
        handleInput(graphics);

        for (byte index = 0; index < 20; ++index) {
            if (creatures[index].x > creatures[playerIndex].x - centerX - tileSize * 2 && creatures[index].x < creatures[playerIndex].x + centerX + tileSize * 2 && creatures[index].y > creatures[playerIndex].y - centerY - tileSize * 2 && creatures[index].y < creatures[playerIndex].y + centerY + tileSize * 2 && creatures[index].timer > 0) {
                // mode counts down to 0, one step per processed frame.
                if (creatures[index].mode > 0) {
                    --creatures[index].mode;
                }

                moveCreature(index);
                // The slide bookkeeping sits inside the loop, so it runs once per processed car
                // and adds the player's larger speed component each time.
                if (steerChanged != 0) {
                    if (Math.abs(creatures[playerIndex].health) > Math.abs(creatures[playerIndex].phase)) {
                        slideScore += Math.abs(creatures[playerIndex].health);
                    } else {
                        slideScore += Math.abs(creatures[playerIndex].phase);
                    }
                } else if (slideScore > 0) {
                    // Example: an accumulated 87 pays 8 points and shows a label, while 40 or less
                    // pays nothing; either way the sum restarts.
                    if (slideScore > 40) {
                        slideScore /= 10;
                        score += slideScore;
                        int effect;
                        // The label takes the player's speeds, minus 1 in y, and friction 0, so it
                        // drifts with the car and upward for 15 frames.
                        if ((effect = spawnEffect(10, creatures[playerIndex].x, creatures[playerIndex].y - 12, creatures[playerIndex].health, creatures[playerIndex].phase - 1, -1, 15, 1, 2, 0, 0)) < 120) {
                            effects[effect].label = "slide +" + slideScore;
                            System.out.println("score " + effects[effect].label);
                        }
                    }

                    slideScore = 0;
                }

                // Computer cars pick their next heading after moving.
                if (index != playerIndex) {
                    steerCreature(index);
                }
            }
        }

    }

    /**
     * Advances every live effect by one frame and lets cone effects react to cars and to the tiles
     * under them.
     */
    final void updateEffects(Graphics graphics) {
        Rect rect = new Rect();

        for (byte index = 0; index < 120; ++index) {
            if (effects[index].timer != 0) {
                // -1 marks permanent effects such as cones. Other effects free their slot when the
                // timer reaches 0.
                if (effects[index].timer != -1) {
                    --effects[index].timer;
                }

                int oldX = effects[index].x;
                int oldY = effects[index].y;
                // Effects reuse the car physics; labels keep their speed because allocEffect gives
                // them friction 0.
                applyPhysics(effects[index], (byte) 1, (byte) 1, index);
                if (effects[index].animFrame >= effects[index].kind * effects[index].attackPower) {
                    effects[index].animFrame = 0;
                }

                // A cone tests a box at its old position. A nonzero result from checkCreatureHit
                // means the tile there has id 138..185 or lies off the map, and the cone then
                // stops where it was. Kick speeds set on contact take effect on the next frame.
                if (effects[index].type == 3) {
                    rect.top = effects[index].radius;
                    rect.bottom = effects[index].score;
                    rect.left = oldX - effects[index].radius / 2;
                    rect.right = oldY - effects[index].score;
                    if (checkCreatureHit(rect, index, 0) != 0 || effects[index].timer == 0) {
                        effects[index].health = 0;
                        effects[index].phase = 0;
                        effects[index].x = oldX;
                        effects[index].y = oldY;
                    }
                }
            }
        }
    }

    /**
     * Draws the live effects: layer 0 draws the sprites and layer 1 the floating text, so labels
     * appear over the cars and the overlay tiles.
     */
    final void drawEffects(Graphics graphics, int layer) {
        for (byte index = 0; index < 120; ++index) {
            if (effects[index].timer != 0) {
                int sx = toScreenX(effects[index].x);
                int sy = toScreenY(effects[index].y);
                if (sx > -(effects[index].radius / 2 - 0) && sy > -effects[index].score - 0 && sx < screenWidth + effects[index].radius / 2 + 0 && sy < screenHeight + effects[index].score + 0) {
                    // The particle sheet has 12 pixel cells, with the column given by animFrame
                    // and the row by type.
                    int frame = effects[index].animFrame;
                    // Shifts the 12 by 12 sprite so it is centred on x and sits above y.
                    sx -= 6;
                    sy -= 12;
                    if (effects[index].type == 10) {
                        if (layer == 1) {
                            GameView.drawShadowText(effects[index].label, sx, sy - effects[index].offset, textColor, outlineColor, 17);
                        }
                    } else if (layer == 0) {
                        if (effects[index].type == 3) {
                            // Cones also draw column 4 of their row at ground level, while the
                            // cone sprite itself is raised by its height.
                            graphics.setClip(sx + 1, sy + 3, 12, 12);
                            graphics.drawImage(particleImage, sx + 1 - 48, sy - effects[index].type * 12 + 3, 20);
                        }

                        graphics.setClip(sx, sy - effects[index].offset, 12, 12);
                        graphics.drawImage(particleImage, sx - frame * 12, sy - effects[index].type * 12 - effects[index].offset, 20);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        }

    }

    /**
     * Collapses each car's six trail points onto its current position, so the next drawTrails
     * draws zero-length segments rather than lines from old positions. Used at level start and
     * when shadows are switched back on.
     */
    final void resetTrails() {
        tempIndex = 0;

        while (tempIndex < 20) {
            for (int seg = 5; seg >= 0; --seg) {
                int x = creatures[tempIndex].x;
                int y = creatures[tempIndex].y;
                carTrails[tempIndex][seg][0] = x;
                carTrails[tempIndex][seg][1] = y;
            }

            ++tempIndex;
        }
    }

    final void drawTrails(Graphics graphics) {
        if (shadowsOn == 0) {
            return;
        }

        // The colour value drops by this step before each of the six segments, so every segment
        // gets a different colour, the oldest taking the first step.
        int fadeStep = 263172;

        for (int car = 0; car < 20; ++car) {
            if (creatures[car].timer > 0) {
                int color = 4728856;

                for (int seg = 5; seg >= 0; --seg) {
                    int fromX = toScreenX(carTrails[car][seg][0]);
                    int fromY = toScreenY(carTrails[car][seg][1]);
                    int nextX;
                    int nextY;
                    // Segment 0 runs to the car's current position; each other segment runs to the
                    // next newer point.
                    if (seg == 0) {
                        nextX = creatures[car].x;
                        nextY = creatures[car].y;
                    } else {
                        nextX = carTrails[car][seg - 1][0];
                        nextY = carTrails[car][seg - 1][1];
                    }

                    int toX = toScreenX(nextX);
                    int toY = toScreenY(nextY);
                    graphics.setColor(color -= fadeStep);
                    // Only the newer end is tested against the screen plus a 20 pixel margin.
                    if (toX > -20 && toX < screenWidth + 20 && toY > -20 && toY < screenHeight + 20) {
                        // Draws two wheel tracks, 4 pixels right and 5 pixels left of x and 7
                        // pixels above y, each as three lines to make a 2 pixel wide mark.
                        graphics.drawLine(11 + toX - 7, 6 + toY - 13, 11 + fromX - 7, 6 + fromY - 13);
                        graphics.drawLine(11 + toX - 7 + 1, 6 + toY - 13, 11 + fromX - 7 + 1, 6 + fromY - 13);
                        graphics.drawLine(11 + toX - 7, 6 + toY - 13 + 1, 11 + fromX - 7, 6 + fromY - 13 + 1);
                        graphics.drawLine(11 + toX - 16, 6 + toY - 13, 11 + fromX - 16, 6 + fromY - 13);
                        graphics.drawLine(11 + toX - 16 + 1, 6 + toY - 13, 11 + fromX - 16 + 1, 6 + fromY - 13);
                        graphics.drawLine(11 + toX - 16, 6 + toY - 13 + 1, 11 + fromX - 16, 6 + fromY - 13 + 1);
                    }
                }

                // The history shifts only while the car moves faster than 1 on either axis, so a
                // slow or stopped car leaves its trail in place. Going from index 5 down to 0
                // copies each point before it is overwritten.
                for (int seg = 5; seg >= 0; --seg) {
                    if ((Math.abs(creatures[car].health) > 1 || Math.abs(creatures[car].phase) > 1) && frameCount % 1 == 0) {
                        if (seg == 0) {
                            int sideways = 0;
                            int x = creatures[car].x;
                            int y = creatures[car].y;
                            int facing;
                            // unitCount is 2 for cars, so facing is heading/4, and headings 4..7
                            // and 12..15 are marked sideways.
                            if ((facing = creatures[car].variant / (creatures[car].unitCount * 2)) == 1 || facing == 3) {
                                sideways = 1;
                            }

                            carTrails[car][seg][0] = x;
                            carTrails[car][seg][1] = y;
                            carTrails[car][seg][2] = sideways;
                        } else {
                            carTrails[car][seg][0] = carTrails[car][seg - 1][0];
                            carTrails[car][seg][1] = carTrails[car][seg - 1][1];
                            carTrails[car][seg][2] = carTrails[car][seg - 1][2];
                        }
                    }
                }
            }
        }
    }

    final void drawCreatures(Graphics graphics) {
        int swapped = 1;
        byte start = 0;
        // Recounted while drawing; steerCreature reads it on the next update.
        visibleDangerCount = 0;

        // sort draw order by screen depth
        while (swapped == 1) {
            swapped = 0;

            for (byte k = start; k < 19; ++k) {
                // Depth is y minus height, so a car lower on screen is drawn later and covers the
                // cars behind it.
                if (creatures[creatureOrder[k]].y - creatures[creatureOrder[k]].offset > creatures[creatureOrder[k + 1]].y - creatures[creatureOrder[k + 1]].offset) {
                    byte tmp = creatureOrder[k];
                    creatureOrder[k] = creatureOrder[k + 1];
                    creatureOrder[k + 1] = tmp;
                    // The next pass starts one before the first swap; entries before that stay
                    // in order.
                    if (swapped == 0 && k > 0) {
                        start = (byte) (k - 1);
                    }

                    swapped = 1;
                }
            }
        }

        // Draws in sorted order, with a 32 pixel margin beyond each car's box.
        for (byte k = 0; k < 20; ++k) {
            if (creatures[creatureOrder[k]].timer > 0) {
                int x = creatures[creatureOrder[k]].x;
                int y = creatures[creatureOrder[k]].y;
                int sx = toScreenX(x);
                int sy = toScreenY(y);
                if (sx > -(creatures[creatureOrder[k]].radius / 2 + 32) && sy > -(creatures[creatureOrder[k]].score + 32) && sx < screenWidth + creatures[creatureOrder[k]].radius / 2 + 32 && sy < screenHeight + creatures[creatureOrder[k]].score + 32) {
                    byte heading = creatures[creatureOrder[k]].variant;
                    sx -= 16;
                    sy -= 25;
                    // Headings 0 and 8 have the 14 pixel frames, narrower than the others, so they
                    // shift 10 pixels right to stay centred.
                    if (heading == 0 || heading == 8) {
                        sx += 10;
                    }

                    // The clip width is the frame width for the heading. The shadow comes from
                    // shadowImage at heading%8 and stays on the ground, while the car is raised by
                    // its height and drawn from the strip of its type.
                    graphics.setClip(sx + 3, sy + 3 - creatures[creatureOrder[k]].offset, frameOffsets[heading + 1] - frameOffsets[heading], 28);
                    graphics.drawImage(shadowImage, sx + 3 - frameOffsets[heading % 8], sy + 3, 20);
                    graphics.setClip(sx, sy - creatures[creatureOrder[k]].offset, frameOffsets[heading + 1] - frameOffsets[heading], 28);
                    graphics.drawImage(carImages[creatures[creatureOrder[k]].type], sx - frameOffsets[heading], sy - creatures[creatureOrder[k]].offset, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (creatures[creatureOrder[k]].currentType != 0) {
                        ++visibleDangerCount;
                    }
                }
            }
        }

    }

    /**
     * Applies a cone effect's contact with any car and reports whether the tile at the cone box's
     * corner blocks it. rect is the cone's box; each car's box is its radius by score box shrunk
     * by 4 pixels on every side.
     */
    final byte checkCreatureHit(Rect rect, byte index, int mode) {
        for (int car = 0; car < 20; ++car) {
            if (creatures[car].timer > 0 && effects[index].timer != 0 && rect.left <= creatures[car].x + creatures[car].radius / 2 - 4 && rect.left + rect.top >= creatures[car].x - creatures[car].radius / 2 + 4 && rect.right <= creatures[car].y - 4 && rect.right + rect.bottom >= creatures[car].y - creatures[car].score + 4) {
                // The cone takes one and a half times the car's speed (7 gives 10), plus a random
                // -3..3 on each axis, and jumps if it was on the ground.
                effects[index].health = (byte) (creatures[car].health + creatures[car].health / 2);
                effects[index].phase = (byte) (creatures[car].phase + creatures[car].phase / 2);
                if (effects[index].offset == 0) {
                    effects[index].energy = (byte) (2 + getRandNumPos() % (1 + (Math.abs(creatures[car].health) + Math.abs(creatures[car].phase)) / 2));
                }

                effects[index].health += (byte) (getRandNumPos() % 7) - 3;
                effects[index].phase += (byte) (getRandNumPos() % 7) - 3;
                // The first knock on any cone of a gate costs 40 points, floored at 0, and marks
                // the gate -2 so it can no longer score; later knocks only move the cone. The
                // label appears at the player whichever car hit the cone.
                if (effects[index].count >= 0 && effects[index].count < 40 && cones[effects[index].count][3] != -2) {
                    int effect;
                    if ((effect = spawnEffect(10, creatures[playerIndex].x, creatures[playerIndex].y - 12, creatures[playerIndex].health, creatures[playerIndex].phase - 1, -1, 15, 1, 2, 0, 0)) < 120) {
                        effects[effect].label = Strings.getString(95) + " -" + 40;
                    }

                    sounds.play2(0);
                    score -= 40;
                    if (score < 0) {
                        score = 0;
                    }

                    cones[effects[index].count][3] = -2;
                    stuckTime = 0;
                }
            }
        }

        // Checks the tile under rect.left, rect.right: the result is 1 for ids 138..185 or outside
        // the map, and 0 otherwise.
        int tileX = rect.left / tileSize;
        int tileY = rect.right / tileSize;
        if (tileX >= 0 && tileY >= 0 && tileY <= mapHeight - 1 && tileX <= mapWidth - 1) {
            int tile;
            if ((tile = mapTiles[tileX][tileY]) < 0) {
                tile += 256;
            }

            if (tile >= 138 && tile <= 185) {
                return 1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Scores the cone gates the player passes through. The player's box here starts at its x and y
     * and extends its width to the right and its height downward.
     */
    final byte checkConeHit(Rect rect, byte index) {
        for (int cone = 0; cone < 40; ++cone) {
            // Skips the gate scored last, gates already scored this lap, and knocked gates.
            if (lastConeHit != cone && cones[cone][3] != lap && cones[cone][3] != -2) {
                if (cones[cone][2] == 0) {
                    // Gate boxes are coneSize*2 wide by coneHeight tall (40 by 20) for orientation
                    // 0, and 20 by 40 for orientation 1.
                    if (cones[cone][0] + coneSize * 2 >= rect.left && cones[cone][0] <= rect.left + rect.top && cones[cone][1] + coneHeight >= rect.right && cones[cone][1] <= rect.right + rect.bottom) {
                        System.out.println("cone " + cone + " horiz");
                        // Worth 20 points. Storing the lap lets the gate score again on the next
                        // lap.
                        score += 20;
                        lastConeHit = cone;
                        cones[cone][3] = lap;
                        int effect;
                        if ((effect = spawnEffect(10, creatures[playerIndex].x, creatures[playerIndex].y - 12 - 16, creatures[playerIndex].health, creatures[playerIndex].phase - 1, -1, 15, 1, 2, 0, 0)) < 120) {
                            effects[effect].label = Strings.getString(95) + " +" + 20;
                        }

                        sounds.play2(7);
                    }
                } else if (cones[cone][0] + coneHeight >= rect.left && cones[cone][0] <= rect.left + rect.top && cones[cone][1] + coneSize * 2 >= rect.right && cones[cone][1] <= rect.right + rect.bottom) {
                    System.out.println("cone " + cone + " vert");
                    score += 20;
                    lastConeHit = cone;
                    cones[cone][3] = lap;
                    int effect;
                    if ((effect = spawnEffect(10, creatures[playerIndex].x, creatures[playerIndex].y - 12 - 16, creatures[playerIndex].health, creatures[playerIndex].phase - 1, -1, 15, 1, 2, 0, 0)) < 120) {
                        effects[effect].label = Strings.getString(95) + " +" + 20;
                    }

                    sounds.play2(7);
                }
            }
        }

        // Returns the last scored gate, or -1 if none has scored yet this level.
        return (byte) lastConeHit;
    }

    /**
     * Detects the player touching a lap gate and counts a lap when the gates are crossed in order.
     */
    final byte checkWaypoint(Rect rect, byte index) {
        tempIndex = 0;
        // Skips each gate whose box does not overlap the player's box; orientation 0 boxes are 80
        // by 20 and orientation 1 boxes 20 by 80.
        while (tempIndex < 5 && (waypoints[tempIndex][2] == 0
                ? waypoints[tempIndex][0] + coneSize * 4 < rect.left || waypoints[tempIndex][0] > rect.left + rect.top || waypoints[tempIndex][1] + coneHeight < rect.right || waypoints[tempIndex][1] > rect.right + rect.bottom
                : waypoints[tempIndex][0] + coneHeight < rect.left || waypoints[tempIndex][0] > rect.left + rect.top || waypoints[tempIndex][1] + coneSize * 4 < rect.right || waypoints[tempIndex][1] > rect.right + rect.bottom)) {
            ++tempIndex;
        }

        if (tempIndex == 5) {
            return (byte) lastWaypoint;
        }

        // Staying on the same gate does nothing, so a gate counts once per passing.
        if (lastWaypoint == waypoints[tempIndex][4]) {
            return (byte) lastWaypoint;
        }

        // The expected order is 0, 1, 2, 0 for playerSide 1 and 0, 2, 1, 0 for -1. Any other step
        // shows "wrong way" and counts no lap.
        int wrongWay = 0;
        if (playerSide == 1 && waypoints[tempIndex][4] == 1 && lastWaypoint != 0 || playerSide == 1 && waypoints[tempIndex][4] == 2 && lastWaypoint != 1
                || playerSide == 1 && waypoints[tempIndex][4] == 0 && lastWaypoint != 2 || playerSide == -1 && waypoints[tempIndex][4] == 0 && lastWaypoint != 1
                || playerSide == -1 && waypoints[tempIndex][4] == 1 && lastWaypoint != 2 || playerSide == -1 && waypoints[tempIndex][4] == 2 && lastWaypoint != 0) {
            int effect;
            if ((effect = spawnEffect(10, creatures[index].x, creatures[index].y - 12, creatures[index].health, creatures[index].phase - 1, -1, 15, 1, 2, 0, 0)) < 120) {
                effects[effect].label = "wrong way";
            }

            wrongWay = 1;
        }

        // playerSide 1 completes a lap on an in-order gate 0, and playerSide -1 on an in-order
        // gate 1. In a one-lap race the lap goes from 1 to 2, which exceeds maxlaps and ends the
        // level.
        if (playerSide == 1 && wrongWay == 0 && waypoints[tempIndex][4] == 0) {
            ++lap;
            sounds.play2(10);
            if (lap > maxlaps) {
                finishLevel();
            }
        }

        if (playerSide == -1 && wrongWay == 0 && waypoints[tempIndex][4] == 1) {
            ++lap;
            sounds.play2(10);
            if (lap > maxlaps) {
                finishLevel();
            }
        }

        // The gate becomes the last one even after a wrong-way crossing, and the order check
        // continues from it.
        lastWaypoint = waypoints[tempIndex][4];
        System.out.println("waypoint " + lastWaypoint + " horiz");
        return (byte) lastWaypoint;
    }

    /**
     * Ends the race, either after the last lap or when time runs out, and opens the result screen.
     */
    public final void finishLevel() {
        // completedLevel keeps the finished index because levelIndex advances on a pass, while the
        // result screen needs the finished level's thresholds.
        completedLevel = levelIndex;
        // The remaining time is added as points: a score of 420 with 300 left gives 720, which
        // passes a 500 threshold.
        score += timeLeft;
        // A pass adds the level to the championship total and advances to the next level; a fail
        // keeps levelIndex so the level is retried.
        if (score >= starScore1 && timeLeft > 0) {
            totalScore += score;
            ++levelIndex;
            sounds.play2(6);
        } else {
            sounds.play2(7);
        }

        System.out.println("end of level!");
        setScreen(11);
    }

    /**
     * Tile ids 128..195 and 202..222 block cars; the other parameters do not affect the result.
     */
    final boolean isWallTile(int tile, int index, int mode) {
        if (tile >= 128 && tile <= 195 || tile >= 202 && tile <= 222) {
            return true;
        }
        return false;
    }

    /**
     * Tests the box of an actor whose bottom centre stands at rect.left, rect.right against walls,
     * and applies the surface effects of the tile under that point: friction, spin, particles and
     * the off-road bonus. Returns -1 when no wall was found, and 40 when one was or the box leaves
     * the map.
     */
    final byte checkTileCollision(Rect rect, byte index, int mode, int unused) {
        int tileX = rect.left / tileSize;
        int tileY = rect.right / tileSize;
        int hitX = 0;
        int hitY = 0;
        // The probe columns are x-w/2, x and x+w/2, and the probe rows y-h, y-h/2 and y. A 20 by
        // 16 car at 105, 80 probes columns 9, 10, 11 and rows 6, 7, 8.
        int leftX = (rect.left - (rect.top / 2 - 0)) / tileSize;
        int midY = (rect.right - (rect.bottom / 2 - 0)) / tileSize;
        int rightX = (rect.left + (rect.top / 2 - 0)) / tileSize;
        int topY = (rect.right - (rect.bottom - 0)) / tileSize;
        // Every probe index must lie inside the map; anything outside returns 40, the same as a
        // wall.
        if (tileX >= 0 && tileY >= 0 && leftX >= 0 && topY >= 0 && topY <= mapHeight - 1 && rightX <= mapWidth - 1 && tileY <= mapHeight - 1 && tileX <= mapWidth - 1
                && midY <= mapHeight - 1 && leftX <= mapWidth - 1) {
            int tile;
            if ((tile = mapTiles[tileX][tileY]) < 0) {
                tile += 256;
            }

            // Friction starts at 2 and varies by frame on surface 3 (1..3) and surface 1 (1 or 2);
            // the tile checks below may override it.
            creatures[index].yOffset = 2;
            if (surfaceType == 3) {
                creatures[index].yOffset = (byte) (1 + frameCount % 3);
            }

            if (surfaceType == 1) {
                creatures[index].yOffset = (byte) (1 + frameCount % 2);
            }

            // On tiles below 25, a car moving fast (x speed over 5 or y speed over 4) with a spin
            // below 5 gains spin equal to its larger speed /5, so 8 adds 1. While moving it leaves
            // particles, and its friction becomes 1.
            if (tile < 25) {
                if (creatures[index].health != 0 || creatures[index].phase != 0) {
                    if (Math.abs(creatures[index].flags) < 5 && (Math.abs(creatures[index].health) > 5 || Math.abs(creatures[index].phase) > 4)) {
                        if (Math.abs(creatures[index].health) > Math.abs(creatures[index].phase)) {
                            creatures[index].flags += (byte) (Math.abs(creatures[index].health) / 5);
                        } else {
                            creatures[index].flags += (byte) (Math.abs(creatures[index].phase) / 5);
                        }

                        sounds.play2(2);
                    }

                    spawnEffect(1, creatures[index].x - 2 + getRandNumPos() % 4, creatures[index].y + 2 - getRandNumPos() % 4, 0, 0, 0, 5, 1, 2, 5, 1);
                }

                creatures[index].yOffset = 1;
            }

            // Tiles 25..100 advance stuckTime on every call for any car, and a stopped player
            // clears it. Past 80, 30 points go to score.
            if (tile >= 25 && tile <= 100) {
                ++stuckTime;
                if (creatures[playerIndex].health == 0 && creatures[playerIndex].phase == 0) {
                    stuckTime = 0;
                }

                if (stuckTime > 80) {
                    score += 30;
                    int effect;
                    if ((effect = spawnEffect(10, creatures[index].x, creatures[index].y - 12, creatures[index].health, creatures[index].phase - 1, -1, 15, 1, 2, 0, 0)) < 120) {
                        effects[effect].label = Strings.getString(94) + " +" + 30;
                    }

                    stuckTime = 0;
                    sounds.play2(11);
                }
            }

            // Moving cars leave type 0 particles on tiles 25..88, type 2 particles with an upward
            // drift on 89..100, and type 1 on 101..127 and 196..201.
            if (tile >= 25 && tile <= 79 && (creatures[index].health != 0 || creatures[index].phase != 0)) {
                spawnEffect(0, creatures[index].x - 2 + getRandNumPos() % 4, creatures[index].y + 2 - getRandNumPos() % 4, 0, 0, 0, 5, 1, 2, 5, 1);
            }

            if (tile >= 80 && tile <= 88 && (creatures[index].health != 0 || creatures[index].phase != 0)) {
                spawnEffect(0, creatures[index].x - 2 + getRandNumPos() % 4, creatures[index].y + 2 - getRandNumPos() % 4, 0, 0, 0, 5, 1, 2, 5, 1);
            }

            // Friction 3 or 4.
            if (tile >= 89 && tile <= 100) {
                creatures[index].yOffset = (byte) (3 + frameCount % 2);
                if (creatures[index].health != 0 || creatures[index].phase != 0) {
                    spawnEffect(2, creatures[index].x - 2 + getRandNumPos() % 4, creatures[index].y + 2 - getRandNumPos() % 4, 0, -1, -1, 5, 1, 2, 5, 1);
                }
            }

            // Friction 3..6. These tiles also clear stuckTime and slideScore, so neither bonus can
            // build up on them.
            if (tile >= 101 && tile <= 127) {
                creatures[index].yOffset = (byte) (3 + frameCount % 4);
                if (creatures[index].health != 0 || creatures[index].phase != 0) {
                    spawnEffect(1, creatures[index].x - 2 + getRandNumPos() % 4, creatures[index].y + 2 - getRandNumPos() % 4, 0, -1, -1, 5, 1, 2, 5, 1);
                }

                stuckTime = 0;
                slideScore = 0;
            }

            // Friction 5..12, the strongest; these tiles also clear both bonus counters.
            if (tile >= 196 && tile <= 201) {
                creatures[index].yOffset = (byte) (5 + frameCount % 8);
                if (creatures[index].health != 0 || creatures[index].phase != 0) {
                    spawnEffect(1, creatures[index].x - 2 + getRandNumPos() % 4, creatures[index].y + 2 - getRandNumPos() % 4, 0, -1, -1, 5, 1, 2, 5, 1);
                }

                stuckTime = 0;
                slideScore = 0;
            }

            // Eight probes in total. A wall at any probe sets hitX and hitY from that probe, and
            // later probes overwrite earlier ones.
            if (isWallTile(tile, index, mode)) {
                hitX = rect.left;
                hitY = rect.right;
            }

            int probe;
            if ((probe = mapTiles[tileX][midY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = tileX * tileSize;
                hitY = midY * tileSize;
            }

            if ((probe = mapTiles[leftX][tileY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = leftX * tileSize;
                hitY = tileY * tileSize;
            }

            if ((probe = mapTiles[rightX][tileY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = rightX * tileSize;
                hitY = tileY * tileSize;
            }

            if ((probe = mapTiles[rightX][midY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = rightX * tileSize;
                hitY = midY * tileSize;
            }

            if ((probe = mapTiles[leftX][midY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = rightX * tileSize;
                hitY = midY * tileSize;
            }

            if ((probe = mapTiles[tileX][topY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = tileX * tileSize;
                hitY = topY * tileSize;
            }

            if ((probe = mapTiles[leftX][topY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = leftX * tileSize;
                hitY = topY * tileSize;
            }

            if ((probe = mapTiles[rightX][topY]) < 0) {
                probe += 256;
            }

            if (isWallTile(probe, index, mode)) {
                hitX = rightX * tileSize;
                hitY = topY * tileSize;
            }

            // Callers only compare the result with -1.
            if (hitX == 0 && hitY == 0) {
                return -1;
            }
            return 40;
        }
        System.out.println("mapint off edge " + tileX + " " + tileY);
        return 40;
    }

    /**
     * Claims the first free slot and resets the fields every effect uses: a 20 frame life, an 8 by
     * 8 box, zero speed, throttle 1 and friction 0. spawnEffect resets the vertical speed, while
     * height, count and label keep their values from the slot's last use. Returns 120 when every
     * slot is busy.
     */
    final int allocEffect(int x, int y, int heading, byte type, byte step) {
        int index;
        for (index = 0; index < 120; ++index) {
            if (effects[index].timer == 0) {
                effects[index].timer = 20;
                effects[index].radius = 8;
                effects[index].score = 8;
                effects[index].x = x;
                effects[index].y = y;
                effects[index].animFrame = 0;
                effects[index].health = 0;
                effects[index].phase = 0;
                effects[index].type = type;
                effects[index].variant = (byte) heading;
                effects[index].unitCount = 1;
                effects[index].frame = 1;
                effects[index].yOffset = 0;
                effects[index].kind = 0;
                effects[index].attackPower = 1;
                return index;
            }
        }
        return index;
    }

    final void drawHud(Graphics graphics) {
        // The star count compares score with the level's thresholds, highest first.
        int stars = 0;
        if (score >= starScore3) {
            stars = 3;
        } else if (score >= starScore2) {
            stars = 2;
        } else if (score >= starScore1) {
            stars = 1;
        }

        int scoreX = screenWidth - 25 - 16;
        // The HUD sheet has 16 pixel cells. Cell n shows by shifting the sheet n*16 pixels left
        // under a 16 pixel clip, so the star icon shows cell 0..3 for 0..3 stars.
        graphics.setClip(scoreX, 2, 16, 19);
        graphics.drawImage(hudImage, scoreX - stars * 16, 2, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // Each number is drawn twice: a black copy one pixel down and right, then the coloured
        // copy.
        graphics.drawString("" + displayedScore + "", scoreX + 16 + 1, 7, 20);
        // displayedScore moves one point per frame toward score, in one colour while falling,
        // another while rising and white when equal; a 40 point jump takes 40 frames.
        if (displayedScore > score) {
            graphics.setColor(16728128);
            --displayedScore;
        } else if (displayedScore < score) {
            graphics.setColor(16776960);
            ++displayedScore;
        } else {
            graphics.setColor(whiteColor);
        }

        graphics.drawString("" + displayedScore + "", scoreX + 16, 6, 20);
        graphics.setClip(2, 2, 16, 19);
        graphics.drawImage(hudImage, -78, 2, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Example: 905 gives 15 minutes and 5 seconds, shown as 15:05.
        int minutes = timeLeft / 60;
        int seconds = timeLeft - minutes * 60;
        graphics.setColor(0);
        if (seconds < 10) {
            graphics.drawString("" + minutes + ":0" + seconds, 21, 7, 20);
            graphics.setColor(whiteColor);
            graphics.drawString("" + minutes + ":0" + seconds, 20, 6, 20);
        } else {
            graphics.drawString("" + minutes + ":" + seconds, 21, 7, 20);
            graphics.setColor(whiteColor);
            graphics.drawString("" + minutes + ":" + seconds, 20, 6, 20);
        }

        int y = screenHeight - 20;
        graphics.setClip(2, y, 16, 19);
        graphics.drawImage(hudImage, -62, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        y += 4;
        // The speed is the larger of the player's two speed components.
        int speed = Math.abs(creatures[playerIndex].health);
        if (Math.abs(creatures[playerIndex].phase) > speed) {
            speed = Math.abs(creatures[playerIndex].phase);
        }

        int speedColor = 65280;
        // The meter closes one fifth of the gap each frame: from 0 toward 280 it reads 56, then
        // 100. Integer division leaves it up to 4 short of the target.
        int target = speed * 28;
        if (speedMeter < target) {
            speedMeter += (target - speedMeter) / 5;
        }

        if (speedMeter > target) {
            speedMeter -= (speedMeter - target) / 5;
        }

        // The colour changes above 150, 200 and 250.
        if (speedMeter > 150) {
            speedColor = 16763904;
        }

        if (speedMeter > 200) {
            speedColor = 16737792;
        }

        if (speedMeter > 250) {
            speedColor = 16719904;
        }

        graphics.setColor(0);
        graphics.drawString("" + speedMeter, 21, y + 1, 20);
        graphics.setColor(speedColor);
        graphics.drawString("" + speedMeter, 20, y, 20);
        y += 3;
        // The gauge is drawn twice, the outlineColor copy one pixel down and right of the coloured
        // one.
        GameView.drawGauge(45, y + 1, screenWidth - 48, 4, speedMeter, 285, outlineColor);
        GameView.drawGauge(44, y, screenWidth - 48, 4, speedMeter, 285, speedColor);
    }

    /**
     * Leaves the race view for a menu screen; the 900 ms delay keeps the key that triggered the
     * switch from acting on the new screen.
     */
    public final void setScreen(int state) {
        viewMode = wwMain.menuView;
        screenState = state;
        nextInputTime = System.currentTimeMillis() + 900L;
    }

    /**
     * On menus it advances the blink counter; during a race it pauses into screen 1 when the
     * canvas is no longer shown.
     */
    public final void updateFrameTimer() {
        if (viewMode != wwMain.raceView) {
            ++messageTimer;
            if (messageTimer > 40) {
                messageTimer = 0;
            }
        } else {
            if (!GameView.canvas.isShown()) {
                viewMode = wwMain.menuView;
                screenState = 1;
            }

        }
    }

    /**
     * frameCount advances only here, once per render; the physics uses it to schedule friction and
     * diagonal thrust.
     */
    public final void render(Graphics graphics) {
        ++frameCount;
        if (viewMode == wwMain.raceView) {
            paintGame(graphics);
        } else {
            paintFrame(graphics);
        }

    }

    public final void paintGame(Graphics graphics) {
        // Nothing moves and the clock stands still until drawIntro sets gameStarted.
        if (gameStarted == 1) {
            // When the clock reaches 0, finishLevel opens the result screen, but the rest of this
            // frame still updates and draws.
            if (timeLeft > 0) {
                --timeLeft;
            } else {
                finishLevel();
            }

            updateCreatures(graphics);
            updateEffects(graphics);
        }

        // The camera follows after the update, so the view uses the new player position.
        updateCamera(0);
        // Draw order: ground tiles, trails, effect sprites, depth-sorted cars, overlay tiles and
        // trees, labels, weather, then the HUD.
        drawTiles(graphics, 0);
        if (trailsOn == 1) {
            drawTrails(graphics);
        }

        drawEffects(graphics, 0);
        drawCreatures(graphics);
        drawTiles(graphics, 1);
        drawEffects(graphics, 1);
        if (shadowsOn == 1) {
            // The weather effect depends on the surface and is gated by shadowsOn.
            if (surfaceType == 1) {
                drawStreaks(graphics);
            } else if (surfaceType == 3) {
                drawSnow(graphics);
            }
        }

        drawHud(graphics);
        if (gameStarted != 1) {
            drawIntro(graphics);
        }

    }

    /**
     * Scrolls the eight menu strips up by 8 pixels per frame. A strip that has moved fully above
     * the top (y -32 or less) returns to the bottom with a new seed.
     */
    public final void drawBackground(Graphics graphics) {
        for (int i = 0; i < 8; ++i) {
            if (backgroundRows[i][1] <= -32) {
                backgroundRows[i][0] = 0;
                backgroundRows[i][1] = screenHeight;
                backgroundRows[i][2] = this.getRandNumPos() % 127;
            } else {
                backgroundRows[i][1] -= 8;
            }
        }

        for (int i = 0; i < 8; ++i) {
            drawBackgroundRow(graphics, backgroundRows[i][0], backgroundRows[i][1], backgroundRows[i][2]);
        }

    }

    /**
     * Fills one 32 pixel high strip with 32 by 32 cells taken from the first three cells of
     * backgroundImage, chosen by (seed+col)%3. For example, seed 5 at col 32 gives 37%3 = 1, so
     * the sheet shifts 32 pixels left.
     */
    public final void drawBackgroundRow(Graphics graphics, int x, int y, int seed) {
        for (int col = 0; col <= screenWidth; col += 32) {
            graphics.setClip(col, y, 32, 32);
            graphics.drawImage(backgroundImage, col - (seed + col) % 3 * 32, y, 20);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sizes above 3 draw a five-pixel cross: diagonal for the even sizes 4 and 6, upright for 5.
     * Smaller sizes draw a single pixel.
     */
    final void drawDot(Graphics graphics, int x, int y, int color, int size) {
        if (size > 3) {
            graphics.setColor(color);
            if (size % 2 == 0) {
                graphics.fillRect(x - 1, y - 1, 1, 1);
                graphics.fillRect(x + 1, y + 1, 1, 1);
                graphics.fillRect(x - 1, y + 1, 1, 1);
                graphics.fillRect(x + 1, y - 1, 1, 1);
                graphics.fillRect(x, y, 1, 1);
                return;
            }
            graphics.fillRect(x - 1, y, 1, 1);
            graphics.fillRect(x + 1, y, 1, 1);
            graphics.fillRect(x, y + 1, 1, 1);
            graphics.fillRect(x, y - 1, 1, 1);
            graphics.fillRect(x, y, 1, 1);
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, 1, 1);
    }

    final void drawSnow(Graphics graphics) {
        for (int i = 0; i < 25; ++i) {
            // A slot whose y is below 1 respawns on one chance in 10, in the top third of the
            // screen, with a speed of 1..6.
            if (Math.abs(random.nextInt() % 10) == 2 && particles[i][1] < 1) {
                particles[i][0] = Math.abs(random.nextInt() % screenWidth);
                particles[i][1] = Math.abs(random.nextInt() % (screenHeight / 3));
                particles[i][2] = 1 + Math.abs(random.nextInt() % 6);
            }

            if (particles[i][1] > 0) {
                // Each flake falls by its speed and shifts by the camera movement so it stays put
                // in the world. Fast flakes jitter -1..1 sideways, and slow ones drift left on one
                // chance in 4.
                particles[i][1] += particles[i][2];
                particles[i][0] += prevCameraX - cameraX;
                particles[i][1] += prevCameraY - cameraY;
                if (particles[i][2] > 3) {
                    particles[i][0] += Math.abs(random.nextInt() % 3) - 1;
                } else if (Math.abs(random.nextInt() % 4) == 1) {
                    particles[i][0]--;
                }

                // Near the bottom a flake resets to y 0, which frees it for the next respawn.
                if (particles[i][1] > screenHeight - 8) {
                    particles[i][1] = 0;
                } else {
                    drawDot(graphics, particles[i][0], particles[i][1], whiteColor, particles[i][2]);
                }
            }
        }

        // Saved for the next frame's camera delta; drawStreaks shares these fields.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    /**
     * Draws one streak as two short strokes, at y-4 and y-8 for direction 0 or at y+4 and y+8 for
     * direction 2; any other direction draws nothing.
     */
    final void drawBar(Graphics graphics, int x, int y, int speed, int direction) {
        if (direction == 0) {
            GameView.drawFilledRect(x, y - 4, 1, 5, 4210943);
            GameView.drawFilledRect(x, y - 8, 1, 5, 8421631);
        }

        if (direction == 2) {
            GameView.drawFilledRect(x, y + 4, 1, 5, 4210943);
            GameView.drawFilledRect(x, y + 8, 1, 5, 8421631);
        }

    }

    final void drawStreaks(Graphics graphics) {
        for (int i = 0; i < 25; ++i) {
            // A free slot (y -30) respawns on one chance in 10. Every new streak gets direction 2
            // and scale 2, so it starts at y -25 with a random x.
            if (Math.abs(random.nextInt() % 10) == 2 && particles[i][1] == -30) {
                particles[i][2] = 2;
                particles[i][0] = Math.abs(random.nextInt() % screenWidth);
                particles[i][1] = Math.abs(random.nextInt() % screenHeight);
                particles[i][3] = 2;
                if (particles[i][2] == 0) {
                    particles[i][1] = screenHeight + 20;
                }

                if (particles[i][2] == 1) {
                    particles[i][0] = -25;
                }

                if (particles[i][2] == 2) {
                    particles[i][1] = -25;
                }

                if (particles[i][2] == 3) {
                    particles[i][0] = screenWidth + 20;
                }
            }

            // Live streaks move by 3 or 4 times their scale (8 pixels down for direction 2) plus
            // the camera delta, and vanish on one chance in 20 per frame.
            if (particles[i][1] != -30) {
                if (particles[i][2] == 0) {
                    particles[i][1] -= 3 * particles[i][3];
                }

                if (particles[i][2] == 1) {
                    particles[i][0] += 3 * particles[i][3];
                }

                if (particles[i][2] == 2) {
                    particles[i][1] += 4 * particles[i][3];
                }

                if (particles[i][2] == 3) {
                    particles[i][0] -= 3 * particles[i][3];
                }

                particles[i][0] += prevCameraX - cameraX;
                particles[i][1] += prevCameraY - cameraY;
                if (Math.abs(random.nextInt() % 20) == 1) {
                    particles[i][1] = -30;
                }
            }

            // A streak outside the screen plus a margin is freed.
            if (particles[i][1] >= -30 && particles[i][0] <= screenWidth + 20 && particles[i][1] <= screenHeight + 20 && particles[i][0] >= -30) {
                drawBar(graphics, particles[i][0], particles[i][1], particles[i][3], particles[i][2]);
            } else {
                particles[i][1] = -30;
            }
        }

        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    public final void paintFrame(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
        // Screens 12 and 13 run before the fade has loaded titleImage and the menu background, so
        // they skip both.
        if (screenState != 12 && screenState != 13) {
            drawBackground(graphics);
        }

        if (screenState != 12 && screenState != 13) {
            graphics.drawImage(titleImage, screenWidth / 2, 2, 17);
        }

        // screenState selects the screen: 0 title cars, 1 pause menu, 2 championship end, 4 main
        // menu, 5 briefing, 8 credits, 9 best scores, 11 level result, 12 instructions, 13
        // loading, 15 settings, 16 car select, 17 about.
        switch (screenState) {
            case 0:
                drawTitleCars(graphics);
                break;
            case 1:
                drawPauseMenu(graphics);
                break;
            case 2:
                drawChampionshipEnd(graphics);
                break;
            case 4:
                drawGameMenu(graphics);
                break;
            case 5:
                drawBriefing(graphics);
                break;
            case 8:
                drawCredits(graphics);
                break;
            case 9:
                drawScoreScreen(graphics);
                break;
            case 11:
                drawLevelResult(graphics);
                break;
            case 12:
                drawInstructions(graphics);
                break;
            case 13:
                drawLoading(graphics);
                break;
            case 15:
                drawSettings(graphics);
                break;
            case 16:
                drawCarSelect(graphics);
                break;
            case 17:
                drawAbout(graphics);
                break;
            default:
                break;
        }

        // The blinking bottom prompt uses string 7 on the information screens and string 8 on the
        // menus (1, 4, 15 and 16).
        if (screenState != 4 && screenState != 1 && screenState != 15 && screenState != 16) {
            if (messageTimer > 20) {
                cstring = Strings.getString(7);
                GameView.drawShadowText(cstring, centerX, screenHeight - GameView.fontHeight * 1, textColor, outlineColor, 17);
            }
        } else if (messageTimer > 20) {
            cstring = Strings.getString(8);
            GameView.drawShadowText(cstring, centerX, screenHeight - GameView.fontHeight * 1, textColor, outlineColor, 17);
        }

        // Once the instructions screen sets fadeTimer to 2, the screen stays covered while it
        // counts up. Past 10 it loads the menu and race images, plays a sound and opens screen 0,
        // and the value 1 ends the fade.
        if (fadeTimer > 1) {
            graphics.setColor(outlineColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            ++fadeTimer;
            cstring = Strings.getString(9);
            GameView.drawShadowText(cstring, centerX, centerY - GameView.fontHeight * 2, textColor, outlineColor, 17);
            if (fadeTimer > 10) {
                try {
                    backgroundImage = Image.createImage("/menudirt.png");
                    titleImage = Image.createImage("/titleheading.png");
                } catch (Exception e) {
                }

                loadImages();
                sounds.play2(6);
                screenState = 0;
                fadeTimer = 1;
            }
        }

    }

    /**
     * Returns true without moving when a confirm key (star, pound, left soft or select) is held.
     * Otherwise up or left selects the previous item and down or right the next, wrapping; for
     * example, up from item 1 of 5 gives 5.
     */
    public final boolean navigateMenu(int itemCount) {
        if (!keyStarPressed && !keyPoundPressed && !leftSoftKeyPressed && !selectPressed) {
            if (!keyUpPressed && !keyLeftPressed) {
                if (keyDownPressed || keyRightPressed) {
                    ++menuSelection;
                    if (menuSelection > itemCount) {
                        menuSelection = 1;
                    }
                }
            } else {
                --menuSelection;
                if (menuSelection < 1) {
                    menuSelection = itemCount;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public final void saveProgress() {
        options.saveProgress();
    }

    public final void saveSettings() {
        options.saveSettings();
    }

    /**
     * Keeps the higher of totalScore and the stored best for the current difficulty, then saves
     * and reloads the settings through OptionsStore.
     */
    public final void saveBestScore() {
        if (totalScore > bestScoreEasy && difficulty == 1) {
            bestScoreEasy = totalScore;
        }

        if (totalScore > bestScoreMedium && difficulty == 2) {
            bestScoreMedium = totalScore;
        }

        if (totalScore > bestScoreHard && difficulty == 3) {
            bestScoreHard = totalScore;
        }

        options.saveSettings();
        options.loadSettings();
    }

    public final void loadProgress() {
        options.loadProgress();
    }

    public final void loadSettings() {
        options.loadSettings();
    }

    /**
     * Menu state machine. It acts only outside the race view and after nextInputTime, and re-arms
     * a 300 ms delay after each pass, which also limits menu scrolling to one step per 300 ms.
     */
    public final void updateScreen() {
        if (viewMode != wwMain.raceView && nextInputTime < System.currentTimeMillis()) {
            switch (screenState) {
                case 0:
                    // The title advances to the main menu without testing a key here.
                    screenState = 4;
                    break;
                case 1:
                    if (navigateMenu(5)) {
                        switch (menuSelection) {
                            case 1:
                                // Resume saves the settings and returns to the race view.
                                saveSettings();
                                sounds.play2(9);
                                viewMode = wwMain.raceView;
                                break;
                            case 2:
                                if (musicEnabled == 0) {
                                    musicEnabled = 1;
                                    sounds.play2(9);
                                } else {
                                    musicEnabled = 0;
                                }
                                break;
                            case 3:
                                sounds.play2(9);
                                if (shadowsOn == 0) {
                                    // Trails are reset when shadows come back on, so they do not
                                    // draw lines from stale positions.
                                    resetTrails();
                                    shadowsOn = 1;
                                } else {
                                    shadowsOn = 0;
                                }
                                break;
                            case 4:
                                sounds.play2(9);
                                if (directSteer == 0) {
                                    directSteer = 1;
                                } else {
                                    directSteer = 0;
                                }
                                break;
                            case 5:
                                sounds.play2(9);
                                saveSettings();
                                screenState = 4;
                                menuSelection = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    saveBestScore();
                    screenState = 4;
                    break;
                case 4:
                    if (navigateMenu(6)) {
                        switch (menuSelection) {
                            // A new game starts at level 0. Continue starts at savedLevel and sets
                            // continueSaved so the briefing reloads progress.
                            case 1:
                                sounds.play2(9);
                                continueSaved = 0;
                                levelIndex = 0;
                                resetScore();
                                screenState = 16;
                                break;
                            case 2:
                                sounds.play2(9);
                                continueSaved = 1;
                                levelIndex = savedLevel;
                                resetScore();
                                screenState = 16;
                                break;
                            case 3:
                                sounds.play2(9);
                                screenState = 8;
                                break;
                            case 4:
                                sounds.play2(9);
                                screenState = 15;
                                break;
                            case 5:
                                sounds.play2(9);
                                screenState = 9;
                                break;
                            case 6:
                                // Exit hands control to the MIDlet's destroyApp.
                                canvas.midlet.destroyApp(false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 5:
                    // Confirming the briefing: after all 16 levels it goes to the championship
                    // end. Otherwise a continued game reloads progress, initLevel and startLevel
                    // prepare the race, and gameStarted 0 plays the intro.
                    saveBestScore();
                    if (levelIndex >= 16) {
                        saveBestScore();
                        System.out.println("UpdatedScore");
                        screenState = 2;
                        nextInputTime = System.currentTimeMillis() + 300L;
                        return;
                    }

                    sounds.play2(1);
                    if (continueSaved == 1) {
                        loadProgress();
                    }

                    continueSaved = 0;
                    gameStarted = 0;
                    initLevel();
                    startLevel();
                    viewMode = wwMain.raceView;
                    break;
                case 8:
                    screenState = 17;
                    break;
                case 9:
                    screenState = 4;
                    break;
                case 11:
                    // The result screen: savedLevel becomes the next level after a pass or stays
                    // the same after a fail. Past the last level the best score is saved and
                    // progress restarts at 0.
                    saveProgress();
                    savedLevel = levelIndex;
                    if (levelIndex >= 16) {
                        saveBestScore();
                        levelIndex = 0;
                        saveProgress();
                        System.out.println("UpdatedScore");
                        screenState = 2;
                        break;
                    }

                    // initLevel fills maxlaps and initialTime for the briefing of the next race.
                    initLevel();
                    screenState = 5;
                    break;
                case 12:
                    fadeTimer = 2;
                    sounds.play2(6);
                    break;
                case 13:
                    screenState = 12;
                    break;
                case 15:
                    if (navigateMenu(5)) {
                        switch (menuSelection) {
                            case 1:
                                // The difficulty cycles 1, 2, 3, 1, and changing it restarts saved
                                // progress at level 0.
                                ++difficulty;
                                if (difficulty > 3) {
                                    difficulty = 1;
                                }

                                levelIndex = savedLevel = 0;
                                saveProgress();
                                sounds.play2(9);
                                break;
                            case 2:
                                if (musicEnabled == 0) {
                                    musicEnabled = 1;
                                    sounds.play2(9);
                                } else {
                                    musicEnabled = 0;
                                }
                                break;
                            case 3:
                                sounds.play2(9);
                                if (shadowsOn == 0) {
                                    shadowsOn = 1;
                                    resetTrails();
                                } else {
                                    shadowsOn = 0;
                                }
                                break;
                            case 4:
                                sounds.play2(9);
                                if (directSteer == 0) {
                                    directSteer = 1;
                                } else {
                                    directSteer = 0;
                                }
                                break;
                            case 5:
                                sounds.play2(9);
                                saveSettings();
                                screenState = 4;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 16:
                    if (navigateMenu(4)) {
                        // Car select has four entries; the choice becomes carType, and the
                        // briefing follows.
                        carType = (byte) (menuSelection - 1);
                        sounds.play2(10);
                        initLevel();
                        screenState = 5;
                    }
                    break;
                case 17:
                    screenState = 4;
                    break;
                default:
                    break;
            }

            nextInputTime = System.currentTimeMillis() + 300L;
        }

    }

    /**
     * Moves the start text up 2 pixels per frame from the centre; after 16 frames introTimer
     * passes 30 and the race begins.
     */
    final void drawIntro(Graphics graphics) {
        ++introTimer;
        ++introTimer;
        cstring = Strings.getString(10);
        GameView.drawCenteredText(cstring, centerY - introTimer, whiteColor, outlineColor);
        if (introTimer > 30) {
            gameStarted = 1;
            introTimer = 0;
        }

    }

    /**
     * Shows label and value pairs: labels on the left at x 7, values right aligned at
     * screenWidth-5 (anchor 24 is TOP|RIGHT), and headings centred (anchor 17 is TOP|HCENTER).
     */
    final void drawCredits(Graphics graphics) {
        int rightX = screenWidth - 5;
        cstring = Strings.getString(11);
        GameView.drawShadowText(cstring, centerX, centerY - GameView.fontHeight * 3, whiteColor, outlineColor, 17);
        cstring = Strings.getString(12);
        GameView.drawShadowTextTop(cstring, 7, centerY - GameView.fontHeight * 2, textColor, outlineColor);
        cstring = Strings.getString(13);
        GameView.drawShadowText(cstring, rightX, centerY - GameView.fontHeight * 2, textColor, outlineColor, 24);
        cstring = Strings.getString(14);
        GameView.drawShadowTextTop(cstring, 7, centerY - GameView.fontHeight * 1, textColor, outlineColor);
        cstring = Strings.getString(15);
        GameView.drawShadowText(cstring, rightX, centerY - GameView.fontHeight * 1, textColor, outlineColor, 24);
        cstring = Strings.getString(16);
        GameView.drawShadowTextTop(cstring, 7, centerY + GameView.fontHeight * 0, textColor, outlineColor);
        cstring = Strings.getString(17);
        GameView.drawShadowText(cstring, rightX, centerY + GameView.fontHeight * 0, textColor, outlineColor, 24);
        cstring = Strings.getString(18);
        GameView.drawShadowTextTop(cstring, 7, centerY + GameView.fontHeight * 1, textColor, outlineColor);
        cstring = Strings.getString(19);
        GameView.drawShadowText(cstring, rightX, centerY + GameView.fontHeight * 1, textColor, outlineColor, 24);
        cstring = Strings.getString(20);
        GameView.drawShadowText(cstring, centerX, centerY + GameView.fontHeight * 2, whiteColor, outlineColor, 17);
        cstring = Strings.getString(12);
        GameView.drawShadowTextTop(cstring, 7, centerY + GameView.fontHeight * 3, textColor, outlineColor);
        cstring = Strings.getString(21);
        GameView.drawShadowText(cstring, rightX, centerY + GameView.fontHeight * 3, textColor, outlineColor, 24);
        cstring = Strings.getString(22);
        GameView.drawShadowTextTop(cstring, 7, centerY + GameView.fontHeight * 4, textColor, outlineColor);
        cstring = Strings.getString(21);
        GameView.drawShadowText(cstring, rightX, centerY + GameView.fontHeight * 4, textColor, outlineColor, 24);
    }

    /**
     * Four text lines, each with a HUD cell further right; the third cycles through cells 0..3,
     * changing every 4 frames.
     */
    final void drawAbout(Graphics graphics) {
        cstring = Strings.getString(23);
        GameView.drawShadowText(cstring, centerX, centerY - GameView.fontHeight * 3, whiteColor, outlineColor, 17);
        cstring = Strings.getString(24);
        GameView.drawShadowTextTop(cstring, 7, centerY - GameView.fontHeight * 1, textColor, outlineColor);
        cstring = Strings.getString(25);
        GameView.drawShadowTextTop(cstring, 7, centerY + GameView.fontHeight * 1, textColor, outlineColor);
        cstring = Strings.getString(26);
        GameView.drawShadowTextTop(cstring, 7, centerY + GameView.fontHeight * 3, textColor, outlineColor);
        cstring = Strings.getString(27);
        GameView.drawShadowTextTop(cstring, 7, centerY + GameView.fontHeight * 5, textColor, outlineColor);
        int x = centerX + screenWidth / 4;
        int y = centerY - GameView.fontHeight * 1 - 5;
        graphics.setClip(x, y, 16, 19);
        graphics.drawImage(hudImage, x - 80, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        x = centerX + screenWidth / 4;
        y = centerY + GameView.fontHeight * 1 - 5;
        graphics.setClip(x, y, 16, 19);
        graphics.drawImage(hudImage, x - 96, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        x = centerX + screenWidth / 4;
        y = centerY + GameView.fontHeight * 3 - 5;
        graphics.setClip(x, y, 16, 19);
        graphics.drawImage(hudImage, x - 16 * (frameCount / 4 % 4), y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        x = centerX + screenWidth / 4 - 1;
        y = centerY + GameView.fontHeight * 5 - 5;
        graphics.setClip(x, y, 16, 19);
        graphics.drawImage(hudImage, x - 64, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Five rows starting one font height above the centre, built from label and on/off strings.
     * The cursor is the particle sheet cell at column 1, row 3, drawn to the left of the selected
     * row.
     */
    final void drawSettings(Graphics graphics) {
        int textX = centerX - 25;
        String value;
        if (difficulty == 1) {
            value = Strings.getString(39);
        } else if (difficulty == 2) {
            value = Strings.getString(40);
        } else {
            value = Strings.getString(41);
        }

        cstring = Strings.getString(28) + " " + value;
        GameView.drawShiftedTextDefault(cstring, textX, centerY - GameView.fontHeight * 1, outlineColor, textColor, whiteColor, menuSelection == 1);
        if (musicEnabled == 1) {
            value = Strings.getString(42);
        } else {
            value = Strings.getString(43);
        }

        cstring = Strings.getString(29) + " " + value;
        GameView.drawShiftedTextDefault(cstring, textX, centerY - GameView.fontHeight * 0, outlineColor, textColor, whiteColor, menuSelection == 2);
        if (shadowsOn == 1) {
            value = Strings.getString(42);
        } else {
            value = Strings.getString(43);
        }

        cstring = Strings.getString(30) + " " + value;
        GameView.drawShiftedTextDefault(cstring, textX, centerY + GameView.fontHeight * 1, outlineColor, textColor, whiteColor, menuSelection == 3);
        if (directSteer == 1) {
            value = Strings.getString(42);
        } else {
            value = Strings.getString(43);
        }

        cstring = Strings.getString(31) + " " + value;
        GameView.drawShiftedTextDefault(cstring, textX, centerY + GameView.fontHeight * 2, outlineColor, textColor, whiteColor, menuSelection == 4);
        cstring = Strings.getString(44);
        GameView.drawShiftedTextDefault(cstring, textX, centerY + GameView.fontHeight * 3, outlineColor, textColor, whiteColor, menuSelection == 5);
        int cursorX = textX - 12;
        int cursorY = centerY - GameView.fontHeight * 1 + menuSelection * GameView.fontHeight - GameView.fontHeight / 2 - 4;
        graphics.setClip(cursorX, cursorY, 12, 12);
        graphics.drawImage(particleImage, cursorX - 12, cursorY - 36, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Six items in the order updateScreen case 4 handles them: new game, continue, credits,
     * settings, best scores, exit.
     */
    final void drawGameMenu(Graphics graphics) {
        drawMenuList(graphics, "", new String[]{Strings.getString(33), Strings.getString(34), Strings.getString(35), Strings.getString(36), Strings.getString(37), Strings.getString(38)}, 6, menuSelection);
    }

    /**
     * Two equal columns, each with a header box, a tall body box and a footer strip; every box is
     * a border rectangle with its fill inset by one pixel.
     */
    final void drawPanel(Graphics graphics) {
        int half = screenWidth / 2;
        graphics.setColor(panelBorderColor);
        graphics.fillRect(half + 1, centerY - GameView.fontHeight * 2 - 4, screenWidth - half - 6, 7 + GameView.fontHeight * 1);
        graphics.setColor(panelColor);
        graphics.fillRect(half + 2, centerY - GameView.fontHeight * 2 - 3, screenWidth - half - 8, 5 + GameView.fontHeight * 1);
        graphics.setColor(panelBorderColor);
        graphics.fillRect(3, centerY - GameView.fontHeight * 2 - 4, screenWidth - half - 6, 7 + GameView.fontHeight * 1);
        graphics.setColor(panelColor);
        graphics.fillRect(4, centerY - GameView.fontHeight * 2 - 3, screenWidth - half - 8, 5 + GameView.fontHeight * 1);
        graphics.setColor(panelBorderColor);
        graphics.fillRect(half + 1, centerY - GameView.fontHeight * 1 + 4, screenWidth - half - 6, screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0));
        graphics.setColor(roadColor);
        graphics.fillRect(half + 2, centerY - GameView.fontHeight * 1 + 5, screenWidth - half - 8, -2 + screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0));
        graphics.setColor(panelBorderColor);
        graphics.fillRect(3, centerY - GameView.fontHeight * 1 + 4, screenWidth - half - 6, screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0));
        graphics.setColor(roadColor);
        graphics.fillRect(4, centerY - GameView.fontHeight * 1 + 5, screenWidth - half - 8, -2 + screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0));
        graphics.setColor(panelBorderColor);
        graphics.fillRect(half + 1, centerY - GameView.fontHeight * 1 + 5 + screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0), screenWidth - half - 6, 6);
        graphics.setColor(panelColor);
        graphics.fillRect(half + 2, centerY - GameView.fontHeight * 1 + 6 + screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0), screenWidth - half - 8, 4);
        graphics.setColor(panelBorderColor);
        graphics.fillRect(3, centerY - GameView.fontHeight * 1 + 5 + screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0), screenWidth - half - 6, 6);
        graphics.setColor(panelColor);
        graphics.fillRect(4, centerY - GameView.fontHeight * 1 + 6 + screenHeight - GameView.fontHeight * 2 - (centerY - GameView.fontHeight * 0), screenWidth - half - 8, 4);
    }

    /**
     * Left column: level number, map name, "reversed" when the direction is -1, a map line, and
     * the surface line coloured by surface. Right column: the three star thresholds times maxlaps,
     * and initialTime. It relies on initLevel having run for this level.
     */
    final void drawBriefing(Graphics graphics) {
        int half = screenWidth / 2;
        int valueX = screenWidth / 2 + screenWidth / 4 + screenWidth / 20;
        int line = 0;
        drawPanel(graphics);
        GameView.drawCenteredText(Strings.getString(68), centerY - GameView.fontHeight * 4 + 2, whiteColor, outlineColor);
        cstring = Strings.getString(70);
        GameView.drawShadowTextTop(cstring, half + 6, centerY - GameView.fontHeight * 2, whiteColor, outlineColor);
        cstring = Strings.getString(69) + " " + (levelIndex + 1);
        GameView.drawShadowTextTop(cstring, 6, centerY - GameView.fontHeight * 2, whiteColor, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(71), half + 6, centerY - GameView.fontHeight * 0, whiteColor, outlineColor);
        cstring = "" + levelData[levelIndex * 8 + 3] * maxlaps;
        GameView.drawShadowTextTop(cstring, valueX, centerY - GameView.fontHeight * 0, goldColor, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(72), half + 6, centerY + GameView.fontHeight * 1, whiteColor, outlineColor);
        cstring = "" + levelData[levelIndex * 8 + 4] * maxlaps;
        GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 1, orangeColor, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(73), half + 6, centerY + GameView.fontHeight * 2, whiteColor, outlineColor);
        cstring = "" + levelData[levelIndex * 8 + 5] * maxlaps;
        GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 2, speedBarMid, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(74), half + 6, centerY + GameView.fontHeight * 3, whiteColor, outlineColor);
        cstring = "" + initialTime;
        GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 3, whiteColor, outlineColor);
        cstring = Strings.getString(75 + levelData[levelIndex * 8 + 0]);
        GameView.drawShadowTextTop(cstring, 6, centerY - GameView.fontHeight * 0, whiteColor, outlineColor);
        // line counts the extra rows, so the following lines move down when "reversed" is shown.
        if (levelData[levelIndex * 8 + 7] == -1) {
            ++line;
            GameView.drawShadowTextTop("reversed", 6, centerY + GameView.fontHeight * 1, whiteColor, outlineColor);
        }

        cstring = Strings.getString(83) + " " + levelData[levelIndex * 8 + 1];
        GameView.drawShadowTextTop(Strings.getString(79 + levelData[levelIndex * 8 + 0]), 6, centerY + GameView.fontHeight * ++line, whiteColor, outlineColor);
        if (levelData[levelIndex * 8 + 2] == 0) {
            GameView.drawShadowTextTop(Strings.getString(84 + levelData[levelIndex * 8 + 2]), 6, centerY + GameView.fontHeight * ++line, speedBarMid, outlineColor);
        }

        if (levelData[levelIndex * 8 + 2] == 1) {
            GameView.drawShadowTextTop(Strings.getString(84 + levelData[levelIndex * 8 + 2]), 6, centerY + GameView.fontHeight * ++line, darkTextColor, outlineColor);
        }

        if (levelData[levelIndex * 8 + 2] == 2) {
            GameView.drawShadowTextTop(Strings.getString(84 + levelData[levelIndex * 8 + 2]), 6, centerY + GameView.fontHeight * ++line, orangeColor, outlineColor);
        }

        if (levelData[levelIndex * 8 + 2] == 3) {
            GameView.drawShadowTextTop(Strings.getString(84 + levelData[levelIndex * 8 + 2]), 6, centerY + GameView.fontHeight * ++line, whiteColor, outlineColor);
        }

    }

    /**
     * Two car icons centred 43 pixels either side of the screen centre (anchor 3 is
     * VCENTER|HCENTER), each on or off according to the constructor's random picks.
     */
    final void drawTitleCars(Graphics graphics) {
        int y = centerY + 35;
        if (wrxSelected == 0) {
            graphics.drawImage(wrxIconOff, centerX - 43, y, 3);
        } else {
            graphics.drawImage(wrxIconOn, centerX - 43, y, 3);
        }

        if (corSelected == 0) {
            graphics.drawImage(corIconOff, centerX + 43, y, 3);
            return;
        }
        graphics.drawImage(corIconOn, centerX + 43, y, 3);
    }

    final void drawCarSelect(Graphics graphics) {
        int iconY = centerY + 25;
        int half = screenWidth / 2;
        int barX = screenWidth / 2 + screenWidth / 4;
        // Bars sit screenWidth/32 apart (5 pixels on a 176 pixel wide screen), each one pixel
        // narrower than its spacing.
        int barWidth = screenWidth / 32;
        drawPanel(graphics);
        GameView.drawCenteredText(Strings.getString(88), centerY - GameView.fontHeight * 4 + 2, whiteColor, outlineColor);
        GameView.drawShadowTextTop(carNames[menuSelection - 1], half + 6, centerY - GameView.fontHeight * 2, whiteColor, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(89), half + 6, centerY - GameView.fontHeight * 0, whiteColor, outlineColor);

        // Bars 0 and 1 use the low colour, bars 2 and 3 the middle one, and bars from 4 up the
        // high one.
        for (int i = 0; i < ratingCounts[(menuSelection - 1) * 4]; ++i) {
            graphics.setColor(speedBarLow);
            if (i > 1) {
                graphics.setColor(speedBarMid);
            }

            if (i > 3) {
                graphics.setColor(speedBarHigh);
            }

            graphics.fillRect(barX + i * barWidth, centerY + GameView.fontHeight * 0 + 3, barWidth - 1, GameView.fontHeight - 4);
        }

        GameView.drawShadowTextTop(Strings.getString(90), half + 6, centerY + GameView.fontHeight * 1, whiteColor, outlineColor);

        for (int i = 0; i < ratingCounts[1 + (menuSelection - 1) * 4]; ++i) {
            graphics.setColor(speedBarLow);
            if (i > 1) {
                graphics.setColor(speedBarMid);
            }

            if (i > 3) {
                graphics.setColor(speedBarHigh);
            }

            graphics.fillRect(barX + i * barWidth, centerY + GameView.fontHeight * 1 + 3, barWidth - 1, GameView.fontHeight - 4);
        }

        GameView.drawShadowTextTop(Strings.getString(91), half + 6, centerY + GameView.fontHeight * 2, whiteColor, outlineColor);

        for (int i = 0; i < ratingCounts[2 + (menuSelection - 1) * 4]; ++i) {
            graphics.setColor(speedBarLow);
            if (i > 1) {
                graphics.setColor(speedBarMid);
            }

            if (i > 3) {
                graphics.setColor(speedBarHigh);
            }

            graphics.fillRect(barX + i * barWidth, centerY + GameView.fontHeight * 2 + 3, barWidth - 1, GameView.fontHeight - 4);
        }

        GameView.drawShadowTextTop(Strings.getString(92), half + 6, centerY + GameView.fontHeight * 3, whiteColor, outlineColor);

        for (int i = 0; i < ratingCounts[3 + (menuSelection - 1) * 4]; ++i) {
            graphics.setColor(speedBarLow);
            if (i > 1) {
                graphics.setColor(speedBarMid);
            }

            if (i > 3) {
                graphics.setColor(speedBarHigh);
            }

            graphics.fillRect(barX + i * barWidth, centerY + GameView.fontHeight * 3 + 3, barWidth - 1, GameView.fontHeight - 4);
        }

        // Icon per entry: 1 corIconOff, 2 wrxIconOff, 3 corIconOn, 4 wrxIconOn; carType becomes
        // menuSelection-1.
        if (menuSelection == 1) {
            graphics.drawImage(corIconOff, 45, iconY, 3);
        }

        if (menuSelection == 2) {
            graphics.drawImage(wrxIconOff, 45, iconY, 3);
        }

        if (menuSelection == 3) {
            graphics.drawImage(corIconOn, 45, iconY, 3);
        }

        if (menuSelection == 4) {
            graphics.drawImage(wrxIconOn, 45, iconY, 3);
        }

    }

    /**
     * Best score per difficulty, each beside HUD cell 1, 2 or 3, the cells drawHud shows for that
     * many stars.
     */
    final void drawScoreScreen(Graphics graphics) {
        cstring = Strings.getString(45);
        GameView.drawCenteredText(cstring, centerY - GameView.fontHeight * 2, whiteColor, outlineColor);
        cstring = Strings.getString(46) + " " + bestScoreEasy;
        GameView.drawCenteredText(cstring, centerY + GameView.fontHeight * 0, whiteColor, outlineColor);
        cstring = Strings.getString(47) + " " + bestScoreMedium;
        GameView.drawCenteredText(cstring, centerY + GameView.fontHeight * 2, whiteColor, outlineColor);
        cstring = Strings.getString(48) + " " + bestScoreHard;
        GameView.drawCenteredText(cstring, centerY + GameView.fontHeight * 4, whiteColor, outlineColor);
        int x = centerX - screenWidth / 3;
        int y = centerY - GameView.fontHeight * 0 - 5;
        graphics.setClip(x, y, 16, 19);
        graphics.drawImage(hudImage, x - 16, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        x = centerX - screenWidth / 3;
        y = centerY + GameView.fontHeight * 2 - 5;
        graphics.setClip(x, y, 16, 19);
        graphics.drawImage(hudImage, x - 32, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        x = centerX - screenWidth / 3;
        y = centerY + GameView.fontHeight * 4 - 5;
        graphics.setClip(x, y, 16, 19);
        graphics.drawImage(hudImage, x - 48, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same layout and cursor as drawSettings, with resume in place of difficulty and quit last,
     * matching updateScreen case 1.
     */
    final void drawPauseMenu(Graphics graphics) {
        int textX = centerX - 25;
        cstring = Strings.getString(50);
        GameView.drawShiftedTextDefault(cstring, textX, centerY - GameView.fontHeight * 1, outlineColor, textColor, whiteColor, menuSelection == 1);
        String value;
        if (musicEnabled == 1) {
            value = Strings.getString(42);
        } else {
            value = Strings.getString(43);
        }

        cstring = Strings.getString(51) + " " + value;
        GameView.drawShiftedTextDefault(cstring, textX, centerY - GameView.fontHeight * 0, outlineColor, textColor, whiteColor, menuSelection == 2);
        if (shadowsOn == 1) {
            value = Strings.getString(42);
        } else {
            value = Strings.getString(43);
        }

        cstring = Strings.getString(52) + " " + value;
        GameView.drawShiftedTextDefault(cstring, textX, centerY + GameView.fontHeight * 1, outlineColor, textColor, whiteColor, menuSelection == 3);
        if (directSteer == 1) {
            value = Strings.getString(42);
        } else {
            value = Strings.getString(43);
        }

        cstring = Strings.getString(31) + " " + value;
        GameView.drawShiftedTextDefault(cstring, textX, centerY + GameView.fontHeight * 2, outlineColor, textColor, whiteColor, menuSelection == 4);
        cstring = Strings.getString(53);
        GameView.drawShiftedTextDefault(cstring, textX, centerY + GameView.fontHeight * 3, outlineColor, textColor, whiteColor, menuSelection == 5);
        int cursorX = textX - 12;
        int cursorY = centerY - GameView.fontHeight * 1 + menuSelection * GameView.fontHeight - GameView.fontHeight / 2 - 4;
        graphics.setClip(cursorX, cursorY, 12, 12);
        graphics.drawImage(particleImage, cursorX - 12, cursorY - 36, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Resets savedLevel on every draw, so continue restarts from level 0 after the championship.
     */
    final void drawChampionshipEnd(Graphics graphics) {
        savedLevel = 0;
        cstring = Strings.getString(54);
        GameView.drawCenteredText(cstring, centerY - GameView.fontHeight * 2, whiteColor, outlineColor);
        cstring = Strings.getString(55);
        GameView.drawCenteredText(cstring, centerY + GameView.fontHeight * 0, textColor, outlineColor);
        cstring = Strings.getString(56);
        GameView.drawCenteredText(cstring, centerY + GameView.fontHeight * 2, textColor, outlineColor);
    }

    final void drawLevelResult(Graphics graphics) {
        int iconY = centerY + 25;
        int half = screenWidth / 2;
        // The values sit a fifth of the screen width left of the middle.
        int valueX = screenWidth / 2 - screenWidth / 5;
        drawPanel(graphics);
        // The header uses the same pass test as finishLevel.
        if (score >= starScore1 && timeLeft > 0) {
            GameView.drawCenteredText(Strings.getString(60), centerY - GameView.fontHeight * 4 + 2, whiteColor, outlineColor);
        } else {
            GameView.drawCenteredText(Strings.getString(61), centerY - GameView.fontHeight * 4 + 2, whiteColor, outlineColor);
        }

        if (timeLeft <= 0) {
            GameView.drawShadowTextTop(Strings.getString(66), 6, centerY - GameView.fontHeight * 2, whiteColor, outlineColor);
        } else if (score >= levelData[completedLevel * 8 + 5] * maxlaps) {
            GameView.drawShadowTextTop(Strings.getString(73), 6, centerY - GameView.fontHeight * 2, speedBarMid, outlineColor);
        } else if (score >= levelData[completedLevel * 8 + 4] * maxlaps) {
            GameView.drawShadowTextTop(Strings.getString(72), 6, centerY - GameView.fontHeight * 2, orangeColor, outlineColor);
        } else if (score >= levelData[completedLevel * 8 + 3] * maxlaps) {
            GameView.drawShadowTextTop(Strings.getString(71), 6, centerY - GameView.fontHeight * 2, goldColor, outlineColor);
        } else {
            GameView.drawShadowTextTop(Strings.getString(67), 6, centerY - GameView.fontHeight * 2, whiteColor, outlineColor);
        }

        cstring = Strings.getString(69);
        GameView.drawShadowTextTop(cstring, 6, centerY - GameView.fontHeight * 0, whiteColor, outlineColor);
        cstring = "" + (completedLevel + 1);
        GameView.drawShadowTextTop(cstring, valueX, centerY - GameView.fontHeight * 0, orangeColor, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(62), 6, centerY + GameView.fontHeight * 1, whiteColor, outlineColor);
        // finishLevel added timeLeft to score, so subtracting it shows the race points alone.
        cstring = "" + (score - timeLeft);
        GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 1, orangeColor, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(63), 6, centerY + GameView.fontHeight * 2, whiteColor, outlineColor);
        cstring = "" + timeLeft;
        GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 2, orangeColor, outlineColor);
        GameView.drawShadowTextTop(Strings.getString(64), 6, centerY + GameView.fontHeight * 3, whiteColor, outlineColor);
        cstring = "" + score;
        if (score >= levelData[completedLevel * 8 + 5] * maxlaps) {
            GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 3, speedBarMid, outlineColor);
        } else if (score >= levelData[completedLevel * 8 + 4] * maxlaps) {
            GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 3, orangeColor, outlineColor);
        } else if (score >= levelData[completedLevel * 8 + 3] * maxlaps) {
            GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 3, goldColor, outlineColor);
        } else {
            GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 3, whiteColor, outlineColor);
        }

        cstring = "" + totalScore;
        GameView.drawShadowTextTop(cstring, valueX, centerY + GameView.fontHeight * 4, whiteColor, outlineColor);
        // The star icon appears only on screens taller than 120 pixels and only when time did not
        // run out.
        if (screenHeight > 120 && timeLeft > 0) {
            int stars = 0;
            if (score >= levelData[completedLevel * 8 + 5] * maxlaps) {
                stars = 3;
            } else if (score >= levelData[completedLevel * 8 + 4] * maxlaps) {
                stars = 2;
            } else if (score >= levelData[completedLevel * 8 + 3] * maxlaps) {
                stars = 1;
            }

            int y = centerY + GameView.fontHeight * 4;
            graphics.setClip(16, y, 16, 19);
            graphics.drawImage(hudImage, 16 - stars * 16, y, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        if (carType == 0) {
            graphics.drawImage(corIconOff, half + 45, iconY, 3);
        }

        if (carType == 1) {
            graphics.drawImage(wrxIconOff, half + 45, iconY, 3);
        }

        if (carType == 2) {
            graphics.drawImage(corIconOn, half + 45, iconY, 3);
        }

        if (carType == 3) {
            graphics.drawImage(wrxIconOn, half + 45, iconY, 3);
        }

    }

    /**
     * Centres backgroundImage, which still holds the legal image loaded in the constructor while
     * screen 13 shows.
     */
    final void drawLoading(Graphics graphics) {
        graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
    }

    final void drawInstructions(Graphics graphics) {
        cstring = Strings.getString(0);
        GameView.drawCenteredText(cstring, centerY - GameView.fontHeight * 6, whiteColor, outlineColor);
        cstring = Strings.getString(1);
        GameView.drawCenteredText(cstring, centerY - GameView.fontHeight * 5, whiteColor, outlineColor);
        cstring = Strings.getString(2);
        GameView.drawCenteredText(cstring, centerY - GameView.fontHeight * 3, whiteColor, outlineColor);
        cstring = Strings.getString(3);
        GameView.drawCenteredText(cstring, centerY - GameView.fontHeight * 1, whiteColor, outlineColor);
        cstring = Strings.getString(4);
        GameView.drawCenteredText(cstring, centerY - GameView.fontHeight * 0, whiteColor, outlineColor);
        cstring = Strings.getString(5);
        GameView.drawCenteredText(cstring, centerY + GameView.fontHeight * 1, whiteColor, outlineColor);
        cstring = Strings.getString(6);
        GameView.drawCenteredText(cstring, centerY + GameView.fontHeight * 3, whiteColor, outlineColor);
    }

    /**
     * Centres the list vertically: six items with a 12 pixel font and centerY 104 start at
     * 12+104-36 = 80. The title is drawn only when it stays clear of the title image, and the
     * selected item gets textColor and the cursor cell.
     */
    final void drawMenuList(Graphics graphics, String title, String[] items, int count, int selected) {
        int y = GameView.fontHeight + (centerY - (count * GameView.fontHeight >> 1));
        int x = centerX - 25;
        if (y - 2 * GameView.fontHeight > 24 + titleImage.getHeight() / 2) {
            GameView.drawCenteredText(title, y - 2 * GameView.fontHeight, textColor, grayColor);
        }

        for (int i = 0; i < count; ++i) {
            cstring = items[i];
            if (selected == i + 1) {
                GameView.drawShadowTextTop(cstring, x, y, textColor, grayColor);
                int cursorX = x - 12;
                int cursorY = y + GameView.fontHeight / 2 - 4;
                graphics.setClip(cursorX, cursorY, 12, 12);
                graphics.drawImage(particleImage, cursorX - 12, cursorY - 36, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                GameView.drawShadowTextTop(cstring, x, y, whiteColor, grayColor);
            }

            y += GameView.fontHeight;
        }

    }
}
