/*
 * Runs the game's screens as a state machine: handleKey, update and paintState each switch on
 * state, while setNextState only records a request that processTransition applies later, resetting
 * the counters, stopping sounds and doing the setup for the new state. initGame must run first; it
 * builds the level, cutscene and cache arrays, then loadResources reads one packed resource
 * holding an offset table, a block of raw image data, standalone images, level records, scene
 * bytes and a text table. Raw images are decoded on demand, either through a 128-slot cache or
 * into currentImage. A second packed resource is indexed once and later read entry by entry
 * through the static dataStream. A fixed sequence array steps play through levels, story text and
 * cutscenes, with fade states 17 and 18 between steps.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Shared by paintState, which sets it on the Graphics at the start of every paint.
     */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Image titleImage;

    /**
     * Current screen state; -1 until the first processTransition applies a request. Values handled
     * here include 0, 1, 3, 4, 10, 11, 12, 17 to 21 and 60 to 62.
     */
    public int state;
    /**
     * Pending state from setNextState; -1 means nothing is pending. Later requests overwrite
     * earlier ones until processTransition runs, so the last one wins.
     */
    public int nextState = -1;

    /**
     * Per-state counter, zeroed on every transition; update and paintState advance it for timed
     * screens and fades.
     */
    public int frame;
    /**
     * Second counter, also zeroed on every transition: the phase flag in state 61 and the tick
     * count in state 62.
     */
    public int subFrame;

    /**
     * Highlighted entry in the main menu (0 to 3) or the options screen (0 to 2); set to 0 on
     * entering states 1 and 20.
     */
    private int selectedIndex;

    public int scrollPos;

    private GameApp midlet;

    /**
     * Help text shown page by page in state 4; its lineCount sets totalLines and pageCount.
     */
    private TextTable textTable;

    private int pageIndex;
    /**
     * Pages for totalLines at linesPerPage each, rounded up in initGame: 20 lines give two full
     * pages plus a remainder, so 3.
     */
    private int pageCount;
    private int linesPerPage = 9;
    private int totalLines;

    public Level level;

    /**
     * Static so that randomRange works without an instance; it is null until a GameScreen has been
     * constructed.
     */
    private static Random random;
    /**
     * Cache of 128 slots; cacheKeys holds the raw index stored in each slot, -1 for an empty slot
     * after clearCache, and cacheHits a use count that decides which slot is evicted.
     */
    private Image[] imageCache;
    private short[] cacheKeys;
    private byte[] cacheHits;
    /**
     * Number of images in the raw data block; offsets[imageCount] marks the end of that block, and
     * the table entries after it size the resources read separately.
     */
    private final int imageCount = 118;
    /**
     * Raw index currently decoded into currentImage by loadRawImage, or -1; it lets a repeated
     * load of the same index skip decoding.
     */
    private int loadedIndex = -1;

    /**
     * The whole raw image block, read in one piece, so offsets[i] up to offsets[i + 1] bounds
     * image i inside it.
     */
    private byte[] rawData;
    private int[] offsets;

    /**
     * Image drawn full-screen in states 0 and 1; set by loadImage or loadRawImage.
     */
    public Image currentImage;

    /**
     * Static stream over the second resource: seekEntry opens it at an entry, and the caller reads
     * from it and then closes it.
     */
    public static DataInputStream dataStream;
    /**
     * Entry offsets from loadIndex, counted from the end of the header, which is one count byte
     * plus four bytes per offset.
     */
    private int[] offsetTable;
    private int offsetCount;
    /**
     * Character count of each line of the about page. drawAboutPage moves start on by each
     * count, so their sum, 62, must stay within aboutText.
     */
    private byte[] aboutLineLengths = {7, 1, 7, 7, 10, 1, 13, 16};
    /**
     * Cut into lines by aboutLineLengths, not at the spaces.
     */
    private String aboutText = "水浒之英雄本色 版本：V1.0中国大陆地区由示例发行公司独家发行 (C) 示例开发 2004Power by EXAMPLE";

    /**
     * Leaves state at -1 so that nothing is shown until initGame requests state 60 and
     * processTransition applies it; the shared random source is seeded from the clock.
     */
    public GameScreen(GameApp midlet) {
        this.midlet = midlet;
        GameApp.resetInput();
        this.state = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    private void drawAboutPage(Graphics g) {
        g.setColor(8912896);
        g.fillRect(0, 0, 176, 204);
        g.setColor(8019205);
        g.drawRect(1, 1, 173, 200);
        g.setColor(16763904);
        int y = 10;
        int start = 0;

        for(int line = 0; line < this.aboutLineLengths.length; ++line) {
            g.drawSubstring(this.aboutText, start, this.aboutLineLengths[line], 5, y, 20);
            y += 19;
            start += this.aboutLineLengths[line];
        }

        this.drawLeftSoftKey(g, "返回", 16777215);
    }

    /**
     * Four entries of four characters each: selectedIndex * 4 picks entries 0 to 2, and entry 3,
     * at character 12, replaces entry 1 while sound is off.
     */
    private String optionsText = "继续游戏音效 开退出游戏音效 关";
    /**
     * Four entries of four characters each; drawMenu and handleMenuKey both rely on that width.
     */
    private String menuText = "开始游戏游戏说明关  于退出游戏";
    private final int menuLength = 4;


    /**
     * Gives a value from min to max inclusive, because the remainder is taken modulo the span max
     * - min + 1. For example, randomRange(3, 5) is 3 + n % 3, one of 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Returns the cached image for a raw index and builds it on a miss. A hit bumps that slot's
     * count. On a miss the first empty slot is used, or else the slot with the fewest hits, where
     * the earliest slot wins a tie; the new entry starts with one hit.
     */
    private Image loadCachedImage(int index, byte[] palettes, int paletteIndex) {
        int slot;
        for(slot = 0; slot < 128; ++slot) {
            if (this.cacheKeys[slot] == index) {
                ++this.cacheHits[slot];
                return this.imageCache[slot];
            }
        }

        // Starts above any byte count, so the first occupied slot always becomes the candidate;
        // the variable is reused further down for the palette block length.
        int fewestHits = 99999;
        int target = 0;

        for(slot = 0; slot < 128; ++slot) {
            if (this.cacheKeys[slot] == -1) {
                target = slot;
                break;
            }

            if (this.cacheHits[slot] < fewestHits) {
                fewestHits = this.cacheHits[slot];
                target = slot;
            }
        }

        // slot is reused here as the start of the image's bytes in rawData.
        slot = this.offsets[index];
        int length = this.offsets[index + 1] - this.offsets[index];
        // palettes starts with an entry count followed by one fixed-size block per palette, and
        // block paletteIndex is copied to byte 41 of the image. For 16 entries a block is 52
        // bytes, so block 2 starts at 105. The copy changes rawData itself, so later loads of that
        // index also get this palette until another copy overwrites it.
        if (palettes != null) {
            // Overwrite the image's palette data (3 bytes per entry plus checksum) with the chosen palette.
            fewestHits = palettes[0] * 3 + 4;
            System.arraycopy(palettes, paletteIndex * fewestHits + 1, this.rawData, slot + 41, fewestHits);
        }

        // Replacing the slot's image drops the old one from the cache; the slot's key and count
        // are overwritten next.
        this.imageCache[target] = Image.createImage(this.rawData, slot, length);
        this.cacheHits[target] = 1;
        this.cacheKeys[target] = (short)index;
        return this.imageCache[target];
    }

    /**
     * Empties all 128 slots so that later cache loads decode again; called on entering states 1
     * and 18.
     */
    public void clearCache() {
        for(int slot = 0; slot < 128; ++slot) {
            this.cacheKeys[slot] = -1;
            this.cacheHits[slot] = 0;
            this.imageCache[slot] = null;
        }

    }

    /**
     * Loads through the cache into currentImage and clears loadedIndex, so a later loadRawImage of
     * any index decodes again. The raw path runs only if the cache returned null.
     */
    public void loadImage(int index, byte[] palettes, int paletteIndex) {
        this.loadedIndex = -1;
        this.currentImage = null;
        this.currentImage = this.loadCachedImage(index, palettes, paletteIndex);
        if (this.currentImage == null) {
            this.loadRawImage(index);
        }
    }

    /**
     * Decodes one raw image into currentImage unless the index is out of range or already loaded.
     * If decoding fails, currentImage stays null and loadedIndex stays -1.
     */
    public void loadRawImage(int index) {
        if (index >= this.imageCount) {
        } else if (this.loadedIndex == index) {
        } else {
            this.loadedIndex = -1;
            this.currentImage = null;

            try {
                int offset = this.offsets[index];
                int length = this.offsets[index + 1] - this.offsets[index];
                this.currentImage = Image.createImage(this.rawData, offset, length);
                this.loadedIndex = index;
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Returns a new image for a raw index, or null if decoding fails, without touching
     * currentImage; it still records the index in loadedIndex.
     */
    public Image createRawImage(int index) {
        Image image = null;

        try {
            int offset = this.offsets[index];
            int length = this.offsets[index + 1] - this.offsets[index];
            image = Image.createImage(this.rawData, offset, length);
            this.loadedIndex = index;
        } catch (Exception ex) {
        }

        return image;
    }

    /**
     * Returns the byte at offset 23 of the entry's stored data without decoding the image. The
     * byte is signed, so stored values above 127 come back negative, and indexes from imageCount
     * up give 0.
     */
    public int getFrameWidth(int index) {
        if (index >= this.imageCount) {
            return 0;
        } else {
            int offset = this.offsets[index];
            return this.rawData[offset + 23];
        }
    }

    /**
     * Same as getFrameWidth but reads the byte at offset 19 of the entry.
     */
    public int getFrameHeight(int index) {
        if (index >= this.imageCount) {
            return 0;
        } else {
            int offset = this.offsets[index];
            return this.rawData[offset + 19];
        }
    }

    /**
     * The level, the level list and the cache arrays must exist before loadResources, which fills
     * them. The new state 60 takes effect at the next processTransition.
     */
    public void initGame() {
        this.level = new Level(this);
        cutscene = new Cutscene(this);
        levelList = new LevelData[5];
        pageData = new byte[4];
        imageCache = new Image[128];
        cacheKeys = new short[128];
        cacheHits = new byte[128];
        // Must follow the array creation above, because it fills level, levelList and the images
        // that later states draw.
        this.loadResources();
        this.menuMusic = new SoundEffect(1);
        this.clickSound = new SoundEffect(2);
        this.winSound = new SoundEffect(3);
        this.loseSound = new SoundEffect(4);
        this.exitSound = new SoundEffect(5);
        this.totalLines = textTable.lineCount;
        this.pageCount = this.totalLines / this.linesPerPage;
        if (this.totalLines % this.linesPerPage != 0) {
            ++this.pageCount;
        }

        this.setNextState(60);
        // Indexes the second resource once so that seekEntry can later jump to its entries.
        this.loadIndex("/msn");
        System.out.println("loading end");
        this.scrollPos = -100;
    }

    /**
     * Reads /raw in a fixed order: the count and offset table, the block with images 0 to
     * imageCount - 1, six standalone images, five level records, scene bytes, level bytes and the
     * text table. entry tracks the next table entry so that the sizes taken from offsets line up
     * with the stream. On a failure it prints that entry and reads nothing more.
     */
    private void loadResources() {
        int entry = -1;
        DataInputStream stream = null;

        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/raw"));
            // The count is one unsigned byte, so the table holds at most 255 offsets.
            int count = stream.readUnsignedByte();
            this.offsets = new int[count];

            for(int i = 0; i < count; ++i) {
                this.offsets[i] = stream.readInt();
            }

            if (this.imageCount > 0) {
                this.rawData = new byte[this.offsets[this.imageCount]];
                stream.readFully(this.rawData);
            }

            entry = imageCount;
            this.level.warningIcon = this.readImage(stream, entry++);
            this.groundImage = this.readImage(stream, entry++);
            this.level.hudIcon = this.readImage(stream, entry++);
            this.titleImage = this.readImage(stream, entry++);
            this.bottomImage = this.readImage(stream, entry++);
            this.dialogueIcon = this.readImage(stream, entry++);

            // count is reused as the loop index. Each LevelData reads its own bytes, and entry
            // still advances so that later sizes come from the right offsets.
            for(count = 0; count < this.levelList.length; ++count) {
                this.levelList[count] = new LevelData(stream);
                ++entry;
            }

            this.level.start();
            // With imageCount 118, the six images use entries 118 to 123 and the level records 124
            // to 128, so the scene bytes are entry 129 and the level bytes entry 130.
            this.level.sceneData = new byte[this.offsets[entry + 1] - this.offsets[entry]];
            stream.readFully(this.level.sceneData);
            ++entry;
            this.levelData = new byte[this.offsets[entry + 1] - this.offsets[entry]];
            stream.readFully(this.levelData);
            ++entry;
            this.textTable = new TextTable(stream);
        } catch (Exception ex) {
            System.out.println("read raw data error at idata = " + entry);
        }

        // Runs after both success and failure, so /raw is closed either way.
        closeStream(stream);
        stream = null;
    }

    /**
     * Reads the next entry's bytes, sized from the offset table, and decodes them; returns null on
     * any failure. The stream must already be at that entry, so calls follow table order.
     */
    private Image readImage(DataInputStream stream, int entry) {
        try {
            byte[] data = new byte[this.offsets[entry + 1] - this.offsets[entry]];
            stream.readFully(data);
            Image image = Image.createImage(data, 0, data.length);
            data = null;
            return image;
        } catch (Exception ex) {
            System.out.println("load raw image " + entry + " faild");
            return null;
        }
    }

    /**
     * Closes the stream if there is one and ignores close errors; callers that keep the stream in
     * a field clear the field themselves, as processTransition and openStoryText do.
     */
    public static void closeStream(DataInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ex) {
            }

            stream = null;
        }
    }

    /**
     * Reads the offset table at the head of the given resource into offsetTable and closes the
     * stream; a read error stops the reading early and is ignored.
     */
    public void loadIndex(String path) {
        try {
            dataStream = new DataInputStream("".getClass().getResourceAsStream(path));
            this.offsetCount = dataStream.readUnsignedByte();
            this.offsetTable = new int[this.offsetCount];

            for(int i = 0; i < this.offsetCount; ++i) {
                this.offsetTable[i] = dataStream.readInt();
            }
        } catch (Exception ex) {
        }

        closeStream(dataStream);
    }

    /**
     * Reopens the resource from its start and skips to an entry, leaving dataStream there for the
     * caller to read. With 10 offsets and an entry at offset 300 it skips 40 + 1 + 300 = 341
     * bytes. loadIndex must have run on the same resource, because the header size comes from
     * offsetCount.
     */
    public void seekEntry(String path, int entry) {
        closeStream(dataStream);

        try {
            dataStream = new DataInputStream("".getClass().getResourceAsStream(path));
            // Skip the header (count byte plus one int per entry) and then to the entry's offset.
            dataStream.skip((this.offsetCount << 2) + 1 + this.offsetTable[entry]);
        } catch (Exception ex) {
            closeStream(dataStream);
        }

    }

    /**
     * Draws a width-by-height part of an image, taken from srcX, srcY inside it, at x, y on screen
     * by shifting the image and clipping, then resets the clip to the full 176x204 screen.
     */
    public static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Steps value up within 0 to limit - 1; past the end it wraps to 0 or stays at limit - 1. With
     * limit 3, the value 2 becomes 0 when wrapping and stays 2 otherwise.
     */
    public static int wrapIncrement(int value, int limit, boolean wrap) {
        if (++value >= limit) {
            value = wrap ? 0 : limit - 1;
        }

        return value;
    }

    /**
     * Steps value down within 0 to limit - 1; below 0 it wraps to limit - 1 or stays at 0. With
     * limit 4, the value 0 becomes 3 when wrapping and stays 0 otherwise.
     */
    public static int wrapDecrement(int value, int limit, boolean wrap) {
        if (--value < 0) {
            value = wrap ? limit - 1 : 0;
        }

        return value;
    }

    /**
     * Options screen (state 20). Codes 2/52 and 5/54 cycle through three entries with a click.
     * Codes 20, 22 or 53 act on the entry: resume play (state 10), toggle the volume between 0 and
     * 255, or ask to quit (state 21). Code 21 resumes play.
     */
    private void handleOptionsKey(int key) {
        switch(key) {
            case 2:
            case 52:
                this.selectedIndex = wrapDecrement(this.selectedIndex, 3, true);
                this.clickSound.play();
                break;
            case 5:
            case 54:
                this.selectedIndex = wrapIncrement(this.selectedIndex, 3, true);
                this.clickSound.play();
                break;
            case 20:
            case 22:
            case 53:
                switch(this.selectedIndex) {
                    case 0:
                        this.setNextState(10);
                        return;
                    case 1:
                        // Takes effect at once; drawOptions shows the off text while the volume is
                        // 0.
                        SoundEffect.volume = SoundEffect.volume != 0 ? 0 : 255;
                        return;
                    case 2:
                        this.setNextState(21);
                        return;
                    default:
                        return;
                }
            case 21:
                this.setNextState(10);
        }

    }

    /**
     * Main menu (state 1). It moves the selection the same way as the options screen, and on
     * confirm starts a new game, opens the help pages (state 4) or the about page (state 3), or
     * exits.
     */
    private void handleMenuKey(int key) {
        switch(key) {
            case 2:
            case 52:
                // menuText holds four characters per entry, so its 16 characters give four
                // entries.
                this.selectedIndex = wrapDecrement(this.selectedIndex, this.menuText.length() / 4, true);
                this.clickSound.play();
                break;
            case 5:
            case 54:
                this.selectedIndex = wrapIncrement(this.selectedIndex, this.menuText.length() / 4, true);
                this.clickSound.play();
                break;
            case 20:
            case 22:
            case 53:
                switch(this.selectedIndex) {
                    case 0:
                        // resetGame requests state 18, whose fade leads into the first sequence
                        // step.
                        this.resetGame();
                        break;
                    case 1:
                        this.setNextState(4);
                        break;
                    case 2:
                        this.setNextState(3);
                        break;
                    case 3:
                        this.midlet.exitApp();
                }
        }

    }

    public byte[] keyMap = {-1, -1, -1, -1, -1, -1, 0, 1, -1, -1, -1, 2};

    /**
     * During play (state 10), codes 50, 52, 54 and 56 are passed to GameApp.queueKey; other keys
     * and other states are ignored.
     */
    public void onKeyAction(int key, int extra) {
        switch (this.state) {
            case 10:
                switch(key) {
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        GameApp.queueKey(key);
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    public void onKeyRelease(int key) {
        switch (this.state) {
            default:
        }
    }

    /**
     * Routes a key by the current state; any state it requests takes effect only at the next
     * processTransition. On the title (state 0), every code except 268435455 moves on to the menu.
     */
    public void handleKey(int key) {
        switch (this.state) {
            case 0:
                if (key != 268435455) {
                    this.setNextState(1);
                }

                return;
            case 1:
                this.handleMenuKey(key);
                return;
            case 3:
                switch(key) {
                    case 21:
                        this.setNextState(1);
                        return;
                    default:
                        return;
                }
            case 4:
                this.handlePageKey(key);
                return;
            case 10:
                this.level.handleKey(key);
                return;
            case 11:
                // Confirm keys end the story text only after all of it has been shown.
                if (this.textDone) {
                    switch (key) {
                        case 20:
                        case 22:
                        case 53:
                            this.setNextState(18);
                            return;
                        default:
                            break;
                    }
                }
                // fall through: the back key also leaves the text screen
            case 12:
                if (key == 21) {
                    this.setNextState(18);
                }

                return;
            case 19:
                switch (key) {
                    case 21:
                        this.setNextState(1);
                        return;
                    default:
                        return;
                }
            case 20:
                this.handleOptionsKey(key);
                return;
            case 21:
                switch (key) {
                    case 21:
                        this.setNextState(1);
                        return;
                    case 22:
                        this.setNextState(10);
                        return;
                }
            // Other keys in state 21 fall through to here and are ignored.
            default:
                return;
        }
    }

    /**
     * Advances timed states once per tick: the title blink counter cycles 0 to 7, play is handed
     * to the level, and the intro runs state 60, then 61, then 62, then the title.
     */
    public void update() {
        switch (this.state) {
            case 0:
                ++this.frame;
                this.frame &= 7;
                break;
            case 10:
                this.level.update();
                break;
            // State 60 lasts 21 ticks, with frame going from 1 to 21, before moving on.
            case 60:
                ++this.frame;
                if (this.frame > 20) {
                    this.setNextState(61);
                    return;
                }
                break;
            case 61:
                // Two phases of six ticks each: in subFrame 0 the bottom image slides in, in
                // subFrame 1 it settles; frame restarts at 0 between the phases.
                if (this.subFrame == 0) {
                    ++this.frame;
                    if (this.frame > 5) {
                        this.subFrame = 1;
                        this.frame = 0;
                    }
                } else {
                    ++this.frame;
                    if (this.frame > 5) {
                        this.setNextState(62);
                        return;
                    }
                }
                break;
            case 62:
                ++this.subFrame;
                // After 20 ticks of the still picture, the title screen follows.
                if (this.subFrame == 20) {
                    this.setNextState(0);
                    return;
                }
                break;
            default:
        }

    }

    /**
     * Applies a pending state once: it switches state, clears the request and both counters, stops
     * all sounds, then does the setup for the new state. Any state requested during that setup is
     * applied on the following call.
     */
    public void processTransition() {
        if (this.nextState >= 0) {
            this.state = this.nextState;
            this.nextState = -1;
            this.frame = 0;
            this.subFrame = 0;
            SoundEffect.stopAll();
            switch (this.state) {
                case 0:
                    // Only paintState's states 60 to 62 draw these images, so the intro images are
                    // released once the title starts.
                    this.titleImage = null;
                    this.bottomImage = null;
                    this.menuMusic.playLoop();
                    GameApp.setFrameDelay(50L);
                    // Decodes the last raw image, which states 0 and 1 draw full-screen.
                    this.loadRawImage(117);
                    break;
                case 1:
                    this.selectedIndex = 0;
                    this.clearCache();
                    GameApp.resetInput();
                    // Skips decoding if index 117 is still the loaded image.
                    this.loadRawImage(117);
                    break;
                case 4:
                    this.pageIndex = 0;
                    break;
                case 10:
                    this.menuMusic.playLoop();
                    break;
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                default:
                    break;
                case 12:
                    break;
                case 17:
                    // Moves to the next sequence entry. Its low nibble picks what the fade-in
                    // shows and which state follows, and its high nibble picks which level, story
                    // text or cutscene; 27 is 16 + 11, meaning story text 1.
                    this.advanceSequence();
                    switch(this.sequence[this.sequenceIndex] & 15) {
                        case 10:
                            this.currentImage = null;
                            this.level.loadLevel(this.sequence[this.sequenceIndex] >> 4);
                            return;
                        case 11:
                            this.currentImage = null;
                            this.openStoryText();
                            return;
                        case 12:
                            this.currentImage = null;
                            // Cutscene n starts at entry 3 + (n - 1) * 2 of /msn: entry 3 for n =
                            // 1 and entry 9 for n = 4.
                            this.seekEntry("/msn", 3 + ((this.sequence[this.sequenceIndex] >> 4) - 1) * 2);
                            this.cutscene.load(dataStream);
                            closeStream(dataStream);
                            dataStream = null;
                            return;
                        default:
                            return;
                    }
                case 18:
                    this.clearCache();
                    break;
                case 20:
                    this.selectedIndex = 0;
            }

        }
    }

    /**
     * Only records the request; nothing changes until processTransition runs.
     */
    public void setNextState(int state) {
        this.nextState = state;
    }

    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * Draws the current state. States 17 and 18 also run their fades from here: they count frame
     * once per paint and request the next state once it passes 22.
     */
    public void paintState(Graphics g) {
        g.setFont(smallFont);
        switch (this.state) {
            case 0:
                g.drawImage(this.currentImage, 0, 0, 20);
                // The prompt blinks because update cycles frame from 0 to 7 and the text is shown
                // for 0 to 3. Four black copies, each offset by one pixel, outline the white text.
                if (this.frame < 4) {
                    g.setColor(0);
                    g.drawString("按任意键开始", (176 >> 1) - 1, 140, 17);
                    g.drawString("按任意键开始", (176 >> 1) + 1, 140, 17);
                    g.drawString("按任意键开始", 176 >> 1, 140 + 1, 17);
                    g.drawString("按任意键开始", 176 >> 1, 140 - 1, 17);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", 176 >> 1, 140, 17);
                }

                g.setColor(0);
                g.drawString("示例站", (176 >> 1) + 1, 204 - 19 + 1, 33);
                g.drawString("www.games.example", (176 >> 1) + 1, 204, 33);
                g.setColor(16777215);
                g.drawString("示例站", 176 >> 1, 204 - 19, 33);
                g.drawString("www.games.example", 176 >> 1, 204 - 1, 33);
                break;
            case 1:
                g.drawImage(this.currentImage, 0, 0, 20);
                this.drawMenu(g);
                break;
            case 3:
                this.drawAboutPage(g);
                break;
            case 4:
                this.drawPageList(g);
                break;
            case 10:
                this.level.render(g);
                break;
            case 11:
                this.drawScroll(g);
                break;
            case 12:
                this.drawGame(g);
                break;
            case 17:
                switch(this.sequence[this.sequenceIndex] & 15) {
                    case 10:
                        this.level.renderBackground(g);
                        this.level.renderHud(g);
                        break;
                    case 11:
                        g.setColor(12948480);
                        g.fillRect(0, 0, 176, 23);
                        g.fillRect(0, 181, 176, 23);
                        g.setColor(15254123);
                        g.fillRect(0, 23, 176, 158);
                        break;
                    case 12:
                        this.cutscene.renderBackground(g);
                        this.level.renderHud(g);
                }

                g.setColor(0);
                // Black covers from x = frame * 8 to the right edge, so the scene is uncovered
                // from the left: at frame 10 the leftmost 80 pixels show. After 23 paints the
                // state in the entry's low nibble is requested.
                g.fillRect(this.frame << 3, 0, 176 - (this.frame << 3), 204);
                ++this.frame;
                if (this.frame > 22) {
                    this.setNextState(this.sequence[this.sequenceIndex] & 15);
                }

                g.setColor(16777215);
                // Each sequence index has a three-character slot in levelLabels, so index 1 takes
                // characters 3 to 5.
                g.drawSubstring(this.levelLabels, this.sequenceIndex * 3, 3, 88, 40, 17);
                break;
            case 18:
                g.setColor(0);
                // The black area grows 8 pixels per paint. After the last sequence entry it
                // returns to the main menu; otherwise state 17 starts the next step.
                g.fillRect(0, 0, this.frame << 3, 204);
                ++this.frame;
                if (this.frame > 22) {
                    if (this.sequenceIndex + 1 >= this.sequence.length) {
                        this.setNextState(1);
                        break;
                    }
                    this.setNextState(17);
                }
                break;
            case 19:
                // Game-over screen (state 19): a banner at y 40 and a strip behind the back label
                // at the bottom.
                this.drawBar(g, 40);
                g.setColor(16763904);
                g.drawString("游  戏  结  束", 88, 40, 17);
                g.setColor(8912896);
                g.fillRect(0, 204 - 19 - 3, 176, 22);
                this.drawLeftSoftKey(g, "结束", 16763904);
                break;
            case 20:
                this.drawOptions(g);
                break;
            case 21:
                this.drawBar(g, 100);
                g.setColor(16763904);
                g.drawString("要退出游戏吗", 88, 100, 17);
                g.setColor(8912896);
                g.fillRect(0, 204 - 19 - 3, 176, 22);
                this.drawLeftSoftKey(g, "退出", 16763904);
                this.drawRightSoftKey(g, "继续", 16763904);
                break;
            case 60:
                this.fillScreen(g, 16777215);
                g.drawImage(this.titleImage, 5, 5, 20);
                break;
            case 61:
                this.fillScreen(g, 16777215);
                g.drawImage(this.titleImage, 5, 5, 20);
                if (this.subFrame == 0) {
                    // With a bottom-left anchor, the left edge starts at -width at frame 0 and
                    // moves 35 pixels per tick, reaching 175 - width at frame 5.
                    g.drawImage(this.bottomImage, this.frame * 35 - this.bottomImage.getWidth(), 204, 36);
                } else {
                    // Moves one pixel left per tick until it reaches 175 - width - 5, where state
                    // 62 draws it still.
                    g.drawImage(this.bottomImage, 175 - this.bottomImage.getWidth() - this.frame, 204, 36);
                }
                break;
            case 62:
                this.fillScreen(g, 16777215);
                g.drawImage(this.titleImage, 5, 5, 20);
                g.drawImage(this.bottomImage, 175 - this.bottomImage.getWidth() - 5, 204, 36);
                break;
            default:
                break;
        }

    }

    /**
     * Anchor 36 puts the label's bottom-left corner 2 pixels above the bottom of the screen.
     */
    public void drawLeftSoftKey(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, 2, 204 - 2, 36);
    }

    /**
     * Anchor 40 puts the label's bottom-right corner 3 pixels in from the right edge.
     */
    public void drawRightSoftKey(Graphics g, String label, int color) {
        g.setColor(color);
        g.drawString(label, 176 - 3, 204 - 2, 40);
    }

    /**
     * Shows only the selected option, centred in a bar at y 100 with arrows on both sides; the
     * entry's text starts at selectedIndex * 4 in optionsText.
     */
    private void drawOptions(Graphics g) {
        int y = 100;
        this.drawBar(g, y);
        int start = this.selectedIndex << 2;
        switch (this.selectedIndex) {
            case 1:
                // Sound off uses the last entry of the options text.
                if (SoundEffect.volume == 0) {
                    start = 12;
                }
            // Case 1 falls through to here after choosing its text.
            default:
                g.drawSubstring(this.optionsText, start, 4, 176 >> 1, y, 17);
                y += 9;
                g.drawLine(21, y, 21, y - 6);
                g.drawLine(20, y, 17, y - 3);
                g.drawLine(17, y - 3, 20, y - 6);
                g.drawLine(154, y, 154, y - 6);
                g.drawLine(155, y, 158, y - 3);
                g.drawLine(158, y - 3, 155, y - 6);
        }
    }

    /**
     * Draws each of the four entries as a column, with columns 20 pixels apart from x 50 and each
     * character 19 pixels below the last, over the boxes from drawSlots.
     */
    private void drawMenu(Graphics g) {
        int top = 104;
        this.drawSlots(g, top);
        g.setColor(16763904);
        int x = 50;
        int firstY = top + 8;

        for(int column = 0; column < 4; ++column) {
            int y = top + 8;

            for(int row = 0; row < 4; ++row) {
                // Each entry of menuText is drawn as one column, top to bottom: column c, row
                // r takes character c*4 + r.
                g.drawSubstring(this.menuText, (column << 2) + row, 1, x, y, 20);
                y += 19;
            }

            x += 20;
        }

    }

    private void drawPageList(Graphics g) {
        g.setColor(8912896);
        g.fillRect(0, 0, 176, 204);
        g.setColor(8019205);
        g.drawRect(1, 1, 173, 200);
        g.setColor(16763904);
        if (this.pageIndex > 0) {
            g.drawLine(6, 204 >> 1, 6, (204 >> 1) - 6);
            g.drawLine(5, 204 >> 1, 2, (204 >> 1) - 3);
            g.drawLine(2, (204 >> 1) - 3, 5, (204 >> 1) - 6);
        }

        if (this.pageIndex < this.pageCount - 1) {
            g.drawLine(169, 204 >> 1, 169, (204 >> 1) - 6);
            g.drawLine(170, 204 >> 1, 173, (204 >> 1) - 3);
            g.drawLine(173, (204 >> 1) - 3, 170, (204 >> 1) - 6);
        }

        int y = 7;
        int line = this.pageIndex * this.linesPerPage;

        for(int row = 0; row < this.linesPerPage && line < this.totalLines; ++row) {
            g.drawString(this.textTable.getLine(line), 10, y, 20);
            y += 19;
            ++line;
        }

        g.drawString("- " + (this.pageIndex + 1) + "/" + this.pageCount + " -", 176 >> 1, 204 - 3, 33);
        this.drawLeftSoftKey(g, "返回", 16777215);
    }

    /**
     * Moves between pages, kept within 0 to pageCount - 1; code 21 returns to the menu.
     */
    private void handlePageKey(int key) {
        switch(key) {
            case 2:
            case 52:
                --this.pageIndex;
                if (this.pageIndex < 0) {
                    this.pageIndex = 0;
                }
                break;
            case 5:
            case 54:
                ++this.pageIndex;
                if (this.pageIndex >= this.pageCount) {
                    this.pageIndex = this.pageCount - 1;
                }
                break;
            case 21:
                this.setNextState(1);
        }

    }

    /**
     * Fills a box, then draws two lines near its top and two near its bottom, 2 and 4 pixels in
     * from each edge.
     */
    private void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(16763904);
        g.drawLine(x, y + 2, x + width - 1, y + 2);
        g.drawLine(x, y + 4, x + width - 1, y + 4);
        g.drawLine(x, y + height - 3, x + width - 1, y + height - 3);
        g.drawLine(x, y + height - 5, x + width - 1, y + height - 5);
    }

    /**
     * Draws six 18x92 boxes from x 28, 20 pixels apart, with arrows at the sides 46 pixels down.
     * Menu column c sits in box c + 1 (column 0 at x 50 lies in the box at 48), so the box at
     * selectedIndex + 1 is highlighted.
     */
    private void drawSlots(Graphics g, int y) {
        for(int slot = 0; slot < 6; ++slot) {
            this.drawBox(g, 14 + 20 * slot + 14, y, 18, 92, slot == this.selectedIndex + 1 ? 15628066 : 8912896);
        }

        g.setColor(16763904);
        y += 46;
        g.drawLine(36, y, 36, y - 6);
        g.drawLine(35, y, 32, y - 3);
        g.drawLine(32, y - 3, 35, y - 6);
        g.drawLine(139, y, 139, y - 6);
        g.drawLine(140, y, 143, y - 3);
        g.drawLine(143, y - 3, 140, y - 6);
    }

    public byte[] levelData;
    public byte[] pageData;
    public LevelData[] levelList;
    private String levelLabels = "   第一幕   第二幕   第三幕   最终幕         ";
    public Image backdropImage;
    public Image groundImage;
    private Image bottomImage;
    public Image dialogueIcon;
    /**
     * -1 before a run starts; resetGame sets it back. Each entry into state 17 advances it first,
     * so the first step uses index 0.
     */
    private byte sequenceIndex = -1;
    // Low nibble: target state; high nibble: entry number for that state.
    private byte[] sequence = {27, 28, 26, 76, 58, 44, 26, 60, 42, 43};
    private TextTable storyText;
    private int lineIndex;
    private int charIndex;
    /**
     * Story layout: up to nine columns of eight characters each; after the ninth column, drawing
     * starts again at the right.
     */
    private int maxLines = 9;
    private int charsPerLine = 8;
    private int textOffset;
    private int animTick;
    private boolean textDone;
    public Cutscene cutscene;
    public SoundEffect menuMusic;
    public SoundEffect clickSound;
    public SoundEffect winSound;
    public SoundEffect loseSound;
    public SoundEffect exitSound;
    public void advanceSequence() {
        ++this.sequenceIndex;
    }

    /**
     * Story text n is entry 10 + n of /msn, so the first text is entry 11. Resetting the counters
     * and textDone makes drawScroll start from the first character.
     */
    private void openStoryText() {
        this.seekEntry("/msn", 11 + (this.sequence[this.sequenceIndex] >> 4) - 1);
        this.storyText = null;
        this.storyText = new TextTable(dataStream);
        closeStream(dataStream);
        dataStream = null;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.textOffset = 0;
        this.textDone = false;
        this.scrollPos = -100;
    }

    /**
     * Cutscene state 12: draws the cutscene and the HUD on each paint until the cutscene reports
     * it is finished, then requests the fade-out.
     */
    public void drawGame(Graphics g) {
        if (cutscene.isFinished()) {
            setNextState(18);
        } else {
            cutscene.render(g);
            level.renderHud(g);
        }
    }

    /**
     * Typewriter text for state 11. One character is added every second paint, but every eighth
     * paint while the first character of a page is pending, and that paint also clears the paper
     * area. Each line of storyText fills one column, and columns run from right to left.
     */
    public void drawScroll(Graphics g) {
        g.setColor(12948480);
        g.fillRect(0, 0, 176, 23);
        g.fillRect(0, 181, 176, 23);
        ++this.animTick;
        if (this.lineIndex == 0 && this.charIndex == 0) {
            this.animTick &= 7;
            if (this.animTick == 0) {
                g.setColor(15254123);
                g.fillRect(0, 23, 176, 158);
            }
        } else {
            this.animTick &= 1;
        }

        if (this.textDone) {
            this.drawRightSoftKey(g, "继续", 0);
        } else {
            if (this.animTick > 0) {
                return;
            }

            // Vertical text: one character per step, columns from right to left.
            g.setColor(12303291);
            // Two shades one pixel apart give the character a shadow; the column's x is 157 minus
            // 16 per column, and the row's y is 26 plus 19 per character.
            g.drawSubstring(this.storyText.getLine(this.textOffset), this.charIndex, 1, 157 - this.lineIndex * 16, 26 + this.charIndex * 19, 20);
            g.setColor(10052358);
            g.drawSubstring(this.storyText.getLine(this.textOffset), this.charIndex, 1, 156 - this.lineIndex * 16, 26 + this.charIndex * 19, 20);
            ++this.charIndex;
            if (this.charIndex >= this.charsPerLine) {
                this.charIndex = 0;
                ++this.lineIndex;
                ++this.textOffset;
            }

            // After nine columns it starts again at the right, and the clear on the next drawn
            // paint wipes the old columns.
            if (this.lineIndex >= this.maxLines) {
                this.charIndex = 0;
                this.lineIndex = 0;
            }

            // textOffset counts lines across those wraps, so the text ends once every line of
            // storyText has been drawn.
            if (this.textOffset >= this.storyText.lineCount) {
                this.textOffset = 0;
                this.textDone = true;
            }
        }
    }

    /**
     * Starts a new run: sequence index back to -1, two lives, score 0, weaponMode and unlockedMask
     * 1; then the fade-out state 18 leads into the first step.
     */
    private void resetGame() {
        sequenceIndex = -1;
        level.lives = 2;
        this.level.score = 0;
        this.level.weaponMode = 1;
        this.level.unlockedMask = 1;
        setNextState(18);
    }

    /**
     * Fills a 25-pixel band starting at y - 3, with a line one pixel inside its top and bottom
     * edges; callers draw their label at y.
     */
    public void drawBar(Graphics g, int y) {
        g.setColor(15628066);
        g.fillRect(0, y - 3, 176, 25);
        g.setColor(16763904);
        g.drawLine(0, y - 2, 176, y - 2);
        g.drawLine(0, y - 3 + 19 + 4, 176, y - 3 + 19 + 4);
    }

}
