import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    public TrialMidlet midlet;
    public boolean active = true;
    private static final int[] bitMasks = {
        1, 2, 4, 8, 
        16, 32, 64, 128, 
        256, 512, 1024, 2048, 
        4096, 8192, 16384, 32768, 
        65536, 131072, 262144, 524288, 
        1048576, 2097152, 4194304, 8388608, 
        16777216
    };
    protected Thread gameThread;
    private int frameDelay;
    public static boolean stopRequested = false;
    public static boolean resumePending = false;
    public byte[] splashBytes;
    Thread loaderThread;
    public Image splashImage;
    public Image progressBuffer;
    public Image arrowBackground;
    public int loadProgress;
    boolean loaded;
    int state = 7;
    int nextState = 7;
    boolean started;
    protected int backgroundColor;
    protected int progressX;
    protected int progressY;
    protected int progressWidth;
    protected int progressHeight;
    protected int borderColor;
    int arrowX;
    int arrowY;
    boolean blinkOn;
    private int[] keyCodes = {
        KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, 
        KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, 
        KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND, 
        0, -12, 0, 0, 
        -3, -4, -1, -2, 
        -5, -5, KEY_STAR, KEY_NUM0, 
        KEY_POUND
    };
    // Additional bits that the digit and star/pound keys set (directions, fire)
    private int[] extraKeyMasks = {
        8388608, 327680, 262144, 393216, 
        65536, 1048576, 131072, 589824, 
        524288, 655360, 4194304, 16777216
    };
    Command backCommand;
    Command menuCommand;
    protected int musicIndex = -1;
    protected int sfxIndex = -1;
    protected int vibrationIndex = -1;
    protected int extraOptionIndex = -1;
    String[] extraOptions;
    boolean[] optionStates;
    private Vector pendingItems = new Vector();
    long accumulatedTime;
    long lastTickTime;
    boolean isCurrent;
    Displayable currentDisplayable;
    protected long heldKeys;
    protected long pressedKeys;
    int pendingState;
    static final String[] audioExtensions = {
        "mid", "wav", "amr", "mmf", "spf", "mp3"
    };
    static final String[] audioMimeTypes = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
    };
    Player[] players;
    InputStream[] playerStreams;
    int[] playerTypes;
    short[] playerSounds;
    short[] playerUseCounts;
    boolean[] playerReleaseAtEnd;
    int playerCapacity;
    int playerCount;
    public int maxActivePlayers;
    public int activePlayers;
    public int maxBufferedBytes;
    public int bufferedBytes;
    boolean stopOnPreempt;
    boolean soundPlaying;
    String playLabel;
    String newGameLabel;
    String continueLabel;
    String infoLabel;
    String aboutLabel;
    String highScoresLabel;
    String togglesLabel;
    String exitLabel;
    public Command okCommand;
    public Command newGameCommand;
    public Command resumeCommand;
    public Command extraMenuCommand;
    Form aboutForm;
    Form infoForm;
    Form newGameForm;
    List togglesList;
    public List mainMenu;
    Image[] menuIcons;
    Thread transitionThread;
    int transitionTarget;
    final int screenWidth = getWidth();
    final int screenHeight = getHeight();
    final boolean isStandardScreen = (screenWidth==176 && screenHeight==208);
    int fieldHeightScaled;
    int tileWidth;
    int tileHeight;
    int boardX;
    int boardY;
    int boardWidth;
    int boardHeight;
    int panelX;
    int panelY;
    int scoreX;
    int scoreY;
    int levelX;
    int levelY;
    int livesX;
    int livesY;
    int score;
    int level;
    int lives;
    int powerUpKind;
    int powerUpX;
    int powerUpY;
    int powerUpMode;
    int powerUpTimer;
    int heldBallSide;
    int bricksLeft;
    int paddleX;
    int paddleHalfWidth;
    int paddleHeight;
    int maxVelocity = 128;
    int paddleVelocity;
    // Per ball: x, y, dx, dy in 1/256 of a tile; the field is 8 x 11 tiles
    int[] ballStates = new int[12];
    int ballCount;
    int ballRadiusX;
    int ballRadiusY;
    int ballSpeed;
    int baseSpeed = 20;
    int speedStep = baseSpeed / 8;
    int paddleDirection = 0;
    long currentKeys = 0;
    long previousKeys = 0;
    long pressedEdge = 0;
    boolean redraw = true;
    boolean launchRequested = false;
    boolean isLandscape;
    boolean codeEntry = false;
    boolean codeMatched = false;
    int codeBuffer;
    int codeKey;
    byte[] brickGrid = new byte[88];
    Image[] brickImages = new Image[28];
    Image digitsImage;
    Image ballImage;
    Image paddleImage;
    Image[] paddleImages = new Image[3];
    Image panelImage;
    Image boardBuffer;
    Image[] powerUpImages = new Image[5];
    Image levelBackground;
    Image[] levelBackgrounds;
    Graphics boardGraphics;
    
    public void setMidlet(TrialMidlet midlet) {
        this.midlet = midlet;
    }
    
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }
    
    public void paint(final Graphics graphics) {
        try {
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            this.paintGame(graphics);
        }
        catch (Exception e) {
            this.midlet.showAlert("paintFrame: " + e);
        }
    }
    
    public int getHeight() {
        return 208;
    }
    
    public void onToggle(final int index, final boolean on) {
    }
    
    public void setupLayout(final TrialMidlet midlet) throws IOException {
        this.setMidlet(midlet);
        this.splashBytes = TrialMidlet.readResourceEntry(5);
        this.progressX = this.getWidth() / 3;
        this.progressY = 26;
        this.progressWidth = this.getWidth() / 3;
        this.progressHeight = 6;
        this.backgroundColor = 0xffffff;
        this.borderColor = 0;
        this.arrowX = this.getWidth() - 10;
        this.arrowY = this.getHeight() - 7;
        this.keyCodes[14] = -7;
        this.keyCodes[15] = -6;
        this.allocateOptions();
    }
    
    int allocateOptions() {
        int i = 0;
        this.sfxIndex = i++;
        if (this.extraOptions != null) {
            i += this.extraOptions.length;
        }
        this.optionStates = new boolean[i];
        return i;
    }
    
    public boolean[] getOptionStates() {
        return this.optionStates;
    }
    
    void loadOptions() {
        String s = this.midlet.getSetting("cfg");
        if (s == null) {
            s = "1111";
        }
        for (int i = 0; i < Math.min(s.length(), this.optionStates.length); ++i) {
            this.optionStates[i] = (s.charAt(i) == '1');
        }
        this.applyOptions(this.optionStates);
    }
    
    void saveOptions() {
        String s = "";
        for (int i = 0; i < this.optionStates.length; ++i) {
            s += this.optionStates[i] ? '1' : '0';
        }
        this.midlet.putSetting("cfg", s, true);
    }
    
    public void applyOptions(final boolean[] states) {
        for (int i = states.length - 1; i >= 0; --i) {
            this.setToggle(i, states[i]);
        }
    }
    
    public void setOption(final int index, final boolean on) {
        this.optionStates[index] = on;
        if (index == this.musicIndex) {
            this.midlet.musicOn = on;
            if (on && this.sfxIndex != -1 && this.midlet.soundOn) {
                this.setToggle(this.sfxIndex, false);
            }
            if (!on) {
                this.stopPlayers(1);
            }
        }
        else if (index == this.sfxIndex) {
            this.midlet.soundOn = on;
            if (on && this.musicIndex != -1 && this.midlet.musicOn) {
                this.setToggle(this.musicIndex, false);
            }
            if (!on) {
                this.stopPlayers(0);
            }
        }
        else if (index == this.vibrationIndex) {
            this.midlet.vibrationOn = on;
        }
        else if (index == this.extraOptionIndex) {
            this.midlet.extraOptionOn = on;
            this.onToggle(0, on);
        }
    }
    
    public boolean isOptionOn(final int index) {
        return this.optionStates[index];
    }
    
    public Image loadImage(final int id) throws IOException {
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        }
        catch (Exception e) {
            final byte[] bytes = TrialMidlet.readResourceEntry(id);
            if (bytes != null) {
                return Image.createImage(bytes, 0, bytes.length);
            }
            throw new IOException();
        }
    }
    
    public void setFrameRate(final int fps) {
        this.frameDelay = 1000 / fps;
    }
    
    public void threadBody() {
        final Thread thread = Thread.currentThread();
        if (thread == this.loaderThread) {
            if (!this.loaded) {
                this.loadSplash();
                try {
                    this.loadImages();
                    this.loaded = true;
                }
                catch (Exception ex) {}
                if (this.menuCommand != null) {
                    this.addCommand(this.menuCommand);
                }
            }
            while (Thread.currentThread() == this.loaderThread) {
                try {
                    Thread.sleep(250L);
                }
                catch (Exception ex) {}
                this.blinkOn = !this.blinkOn;
                this.repaintNow();
            }
        }
        else if (thread == this.gameThread) {
            synchronized (this) {
                this.arrowBackground = null;
                this.progressBuffer = null;
                System.gc();
            }
            this.gameLoop();
        }
    }
    
    public void setLoadProgress(final int progress) {
        this.loadProgress = progress;
        this.repaintNow();
    }
    
    public void paintOverlay(final Graphics g) {
    }
    
    private final void drawSplash(final Graphics graphics) {
        if (this.splashImage != null) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public synchronized void paintLoading(final Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.state == 7) {
            if (this.splashImage != null) {
                this.drawSplash(graphics);
                this.splashImage = null;
            }
            if (this.loaded) {
                if (this.progressBuffer != null) {
                    graphics.drawImage(this.progressBuffer, this.progressX, this.progressY, Graphics.TOP | Graphics.LEFT);
                }
                this.drawArrow(graphics);
            }
            else if (this.loadProgress > 0) {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(this.progressX, this.progressY, (this.loadProgress - 1) * this.progressWidth / 100, this.progressHeight);
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.progressX, this.progressY, this.progressWidth - 1, this.progressHeight - 1);
            }
        }
        else {
            this.paintOverlay(graphics);
        }
    }
    
    public void drawArrow(final Graphics g) {
        if (this.blinkOn && this.backCommand == null) {
            for (int x = 0; x < 5; ++x) {
                g.setColor(this.borderColor);
                g.drawLine(this.arrowX + x + 1, this.arrowY + x + 1, this.arrowX + 9 - x, this.arrowY + x + 1);
                g.setColor(this.backgroundColor);
                g.drawLine(this.arrowX + x, this.arrowY + x, this.arrowX + 8 - x, this.arrowY + x);
            }
        }
        else if (this.arrowBackground != null) {
            g.drawImage(this.arrowBackground, this.arrowX, this.arrowY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public void loadSplash() {
        try {
            this.splashImage = this.loadImage(0);
            this.repaintNow();
            Thread.sleep(2000L);
        }
        catch (Exception ex) {}
        try {
            this.splashImage = this.loadImage(2);
            this.progressBuffer = Image.createImage(this.progressWidth, this.progressHeight);
            this.progressBuffer.getGraphics().drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.progressX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.progressY, Graphics.TOP | Graphics.LEFT);
            this.arrowBackground = Image.createImage(10, 10);
            this.arrowBackground.getGraphics().drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.arrowX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.arrowY, Graphics.TOP | Graphics.LEFT);
            this.repaintNow();
        }
        catch (Exception ex) {}
    }
    
    public int getScoreRank() {
        return this.midlet.tryAddEntry(this.getScore());
    }
    
    public void gameLoop() {
        this.lastTickTime = System.currentTimeMillis();
        if (this.pendingState == 2) {
            this.pendingState = -1;
            if (!GameCanvas.resumePending) {
                this.changeState(8);
                return;
            }
            GameCanvas.resumePending = false;
        }
        while (Thread.currentThread() == this.gameThread) {
            final long now = System.currentTimeMillis();
            final long elapsed = (int)(now - this.lastTickTime);
            this.lastTickTime = now;
            this.accumulatedTime += elapsed;
            this.blinkOn = ((this.accumulatedTime / 250L & 1L) == 0L);
            if (GameCanvas.stopRequested) {
                this.changeState(this.getScoreRank());
                this.nextState = 1;
                return;
            }
            try {
                this.updateGame(elapsed);
            }
            catch (Exception ex) {
                return;
            }
            this.pressedKeys = 0L;
            this.repaintNow();
            try {
                if (this.frameDelay > 0) {
                    Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now)));
                    continue;
                }
                Thread.yield();
            }
            catch (Exception ex) {
            }
        }
    }
    
    public int getState() {
        return this.state;
    }
    
    public void setDisplay(final Displayable displayable) {
        final Display display = Display.getDisplay(this.midlet);
        this.currentDisplayable = displayable;
        this.isCurrent = (displayable == this);
        if (display != null) {
            display.setCurrent(displayable);
        }
    }
    
    public void changeState(final int newState) {
        this.nextState = this.state;
        this.stopThreads();
        this.pressedKeys = 0;
        this.heldKeys = 0;
        GameCanvas.stopRequested = false;
        switch (newState) {
            case 1: {
                if (this.menuCommand != null) {
                    this.removeCommand(this.menuCommand);
                    this.addCommand(this.backCommand);
                }
            }
            case 8: {
                this.splashImage = null;
                this.showMainMenu();
                this.showMenu();
                break;
            }
            case 2: {
                if (!this.started) {
                    if (!this.hasSavedGame()) {
                        this.newGame();
                    }
                    else {
                        this.restoreGame();
                    }
                }
                this.nextState = 8;
                this.showStartScreen();
                this.started = true;
                this.gameThread = new Thread(this);
                this.gameThread.start();
                break;
            }
            case 3: {
                this.showHighScores();
                break;
            }
            case 4: {
                this.showInfoForm();
                break;
            }
            case 5: {
                this.showAboutForm();
                break;
            }
            case 6: {
                this.showToggles();
                break;
            }
            case 7:
            case 9: {
                this.setDisplay(this);
                this.loaderThread = new Thread(this);
                this.loaderThread.start();
                break;
            }
        }
        this.state = newState;
    }
    
    public void processKeys(final long keys) {
        this.handleKeyEvent(keys);
    }
    
    public void onKeysReleased(final long keys) {
    }
    
    public void handleKeyEvent(final long keys) {
        if (this.state == 7) {
            if (this.loaded) {
                this.changeState(1);
            }
        }
        else if (this.state == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)) {
            this.changeState(8);
        }
    }
    
    public long getHeldKeys() {
        return this.heldKeys;
    }
    
    int mapKey(final int keyCode) {
        int bits = 0;
        for (int i = 0; i < this.keyCodes.length; ++i) {
            if (keyCode == this.keyCodes[i]) {
                bits |= GameCanvas.bitMasks[i];
            }
        }
        for (int j = 0; j < this.extraKeyMasks.length; ++j) {
            if (keyCode == this.keyCodes[j]) {
                bits |= this.extraKeyMasks[j];
            }
        }
        return bits;
    }
    
    public void keyPressed(final int keyCode) {
        final int bits = this.mapKey(keyCode);
        this.pressedKeys |= bits;
        this.heldKeys |= bits;
        if (bits != 0) {
            this.handleCheatKeys(bits);
        }
    }
    
    public void keyReleased(final int keyCode) {
        final int bits = this.mapKey(keyCode);
        this.heldKeys &= ~bits;
        if (bits != 0) {
            this.onKeysReleased(bits);
        }
    }
    
    public void keyRepeated(final int keyCode) {
    }
    
    public void resumeState() {
        this.changeState(this.nextState);
    }
    
    public void stopThreads() {
        this.gameThread = null;
        this.loaderThread = null;
    }
    
    public void showNotify() {
        if (this.pendingState != 7 && this.pendingState != 9) {
            if (this.pendingState == 2 && this.gameThread == null) {
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }
        }
        else {
            this.loaderThread = new Thread(this);
            this.loaderThread.start();
            this.pendingState = -1;
        }
    }
    
    public void hideNotify() {
        if (this.isCurrent) {
            this.stopThreads();
            this.pendingState = this.state;
            this.isCurrent = false;
        }
    }
    
    public void prepare() {
        this.loadOptions();
    }
    
    public void begin() {
        this.changeState(7);
    }
    
    public void suspend() {
        this.stopThreads();
        this.pendingState = this.state;
        this.stopSounds();
    }
    
    public void release() {
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.players[i] != null) {
                this.players[i].close();
            }
        }
        this.saveOptions();
    }
    
    public void requestStop() {
        this.started = false;
        GameCanvas.stopRequested = true;
    }
    
    public void handleCommand(final Command command, final Displayable displayable) {
        if (command == this.backCommand || command == this.menuCommand) {
            this.handleKeyEvent( 0x4000L);
        }
    }
    
    public void initialize(final TrialMidlet midlet) throws IOException {
        this.setupLayout(midlet);
        this.midlet = midlet;
        this.growPlayerArrays(5);
        this.maxActivePlayers = 6;
        this.stopOnPreempt = false;
        this.maxBufferedBytes = 32000;
    }
    
    public void playSound(final int channel, final int soundId) {
        this.playSoundLoop(channel, soundId, 1, false);
    }
    
    public void playSoundLoop(final int channel, final int soundId, final int loopCount, final boolean releaseAtEnd) {
        this.playSoundVolume(channel, soundId, loopCount, releaseAtEnd, 100);
    }
    
    public void playSoundVolume(final int channel, final int soundId, final int loopCount, final boolean releaseAtEnd, final int volume) {
        if ((channel != 0 || this.midlet.soundOn) && (channel < 1 || this.midlet.musicOn) && (this.midlet.soundOn || this.midlet.musicOn)) {
            try {
                this.stopSounds();
                final int slot = this.openPlayer(soundId);
                this.playerReleaseAtEnd[slot] = releaseAtEnd;
                this.players[slot].setLoopCount(loopCount);
                try {
                    ((VolumeControl)this.players[slot].getControl("VolumeControl")).setLevel(volume);
                }
                catch (Exception ignored) {}
                try {
                    this.players[slot].setMediaTime(0L);
                }
                catch (MediaException ignored) {}
                this.players[slot].start();
                ++this.playerUseCounts[slot];
                this.soundPlaying = true;
            }
            catch (Exception ignored) {}
        }
    }
    
    public void stopPlayers(final int channel) {
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                }
                catch (MediaException ignored) {}
            }
        }
        this.soundPlaying = false;
    }
    
    public void stopSounds() {
        this.stopPlayers(0);
    }
    
    public void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
            int i;
            for (i = 0; i < this.playerCount && this.players[i] != player; ++i) {
            }
            if (i < this.playerCount && this.playerReleaseAtEnd[i]) {
                this.playerReleaseAtEnd[i] = false;
                this.releaseSound(this.playerSounds[i]);
            }
            this.soundPlaying = false;
        }
    }
    
    public int openPlayer(final int soundId) throws MediaException, IOException {
        int playerSlot = this.findPlayerSlot(soundId);
        if (playerSlot == -1) {
            playerSlot = this.allocatePlayerSlot();
            this.playerSounds[playerSlot] = (short)soundId;
            this.playerUseCounts[playerSlot] = 0;
        }
        if (this.playerStreams[playerSlot] == null) {
            byte[] data = TrialMidlet.readResourceEntry(soundId);
            int type;
            if (data == null) {
                int ext = 0;
                while (ext < GameCanvas.audioExtensions.length) {
                    data = TrialMidlet.readResourceBytes("/_" + Integer.toHexString(soundId).toUpperCase() + "." + GameCanvas.audioExtensions[ext]);
                    if (data != null) {
                        break;
                    }
                    ++ext;
                }
                if (data == null) {
                    throw new IOException();
                }
                type = ext;
            }
            else {
                type = this.midlet.getSelectedFlag() - 3;
            }
            this.bufferedBytes += data.length;
            this.playerStreams[playerSlot] = new ByteArrayInputStream(data);
            this.playerTypes[playerSlot] = type;
        }
        this.playerStreams[playerSlot].reset();
        if (this.players[playerSlot] == null) {
            this.players[playerSlot] = Manager.createPlayer(this.playerStreams[playerSlot], GameCanvas.audioMimeTypes[this.playerTypes[playerSlot]]);
            this.players[playerSlot].addPlayerListener(this);
        }
        this.prefetchPlayer(playerSlot);
        return playerSlot;
    }
    
    public void releaseSound(final int soundId) {
        final int playerSlot = this.findPlayerSlot(soundId);
        if (playerSlot != -1) {
            try {
                this.releasePlayer(playerSlot, false);
                this.playerStreams[playerSlot] = null;
                this.playerSounds[playerSlot] = 0;
                if (playerSlot == this.playerCount - 1) {
                    --this.playerCount;
                }
            }
            catch (Exception ex) {}
        }
    }
    
    private void growPlayerArrays(final int capacity) {
        final Player[] oldPlayers = this.players;
        final boolean[] oldReleaseAtEnd = this.playerReleaseAtEnd;
        final short[] oldSounds = this.playerSounds;
        final short[] oldUseCounts = this.playerUseCounts;
        final InputStream[] oldStreams = this.playerStreams;
        final int[] oldTypes = this.playerTypes;
        this.players = new Player[capacity];
        this.playerSounds = new short[capacity];
        this.playerReleaseAtEnd = new boolean[capacity];
        this.playerUseCounts = new short[capacity];
        this.playerStreams = new InputStream[capacity];
        this.playerTypes = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldReleaseAtEnd, 0, this.playerReleaseAtEnd, 0, this.playerCount);
            System.arraycopy(oldSounds, 0, this.playerSounds, 0, this.playerCount);
            System.arraycopy(oldUseCounts, 0, this.playerUseCounts, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.playerStreams, 0, this.playerCount);
            System.arraycopy(oldTypes, 0, this.playerTypes, 0, this.playerCount);
        }
        this.playerCapacity = capacity;
    }
    
    private int findPlayerSlot(final int soundId) {
        int slot = 0;
        while (slot < this.playerCount && this.playerSounds[slot] != soundId) {
            ++slot;
        }
        if (slot < this.playerCount) {
            return slot;
        }
        return -1;
    }
    
    private int allocatePlayerSlot() {
        int slot = 0;
        while (slot < this.playerCount && this.playerSounds[slot] > 0) {
            ++slot;
        }
        if (slot == this.playerCount) {
            if (this.playerCount == this.playerCapacity) {
                this.growPlayerArrays(this.playerCapacity + 5);
            }
            ++this.playerCount;
        }
        return slot;
    }
    
    // Evicts least-used prefetched players until there is room, then prefetches this one
    private void prefetchPlayer(final int slot) {
        final int state = this.players[slot].getState();
        if (state != Player.PREFETCHED && state != Player.STARTED) {
            while (this.activePlayers >= this.maxActivePlayers || this.bufferedBytes > this.maxBufferedBytes) {
                int victim = -1;
                int fewestUses = Integer.MAX_VALUE;
                for (int i = 0; i < this.playerCount; ++i) {
                    if (slot != i && this.players[i] != null) {
                        final int otherState = this.players[i].getState();
                        if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || this.bufferedBytes > this.maxBufferedBytes) && this.playerUseCounts[i] < fewestUses) {
                            victim = i;
                            fewestUses = this.playerUseCounts[i];
                        }
                    }
                }
                if (victim == -1) {
                    return;
                }
                this.releasePlayer(victim, this.stopOnPreempt);
            }
            try {
                this.players[slot].prefetch();
                ++this.activePlayers;
            }
            catch (Exception ignored) {}
        }
    }
    
    private void releasePlayer(final int slot, boolean deallocateOnly) {
        final int state = this.players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            --this.activePlayers;
        }
        if (this.bufferedBytes > this.maxBufferedBytes) {
            deallocateOnly = false;
        }
        if (deallocateOnly) {
            try {
                this.players[slot].stop();
                this.players[slot].deallocate();
            }
            catch (Exception ex) {}
        }
        else {
            this.players[slot].close();
            this.players[slot] = null;
        }
        if (this.bufferedBytes > this.maxBufferedBytes) {
            try {
                this.playerStreams[slot].reset();
                this.bufferedBytes -= this.playerStreams[slot].available();
                this.playerStreams[slot] = null;
            }
            catch (Exception ex) {}
        }
    }
    
    public void initUi(final TrialMidlet midlet) throws IOException {
        this.initialize(midlet);
        this.createCommands();
        this.continueLabel = midlet.strings[1];
        this.infoLabel = midlet.strings[3];
        this.togglesLabel = midlet.strings[20];
        this.highScoresLabel = midlet.strings[2];
        this.exitLabel = midlet.strings[10];
        this.newGameLabel = midlet.strings[34];
        this.createNewGameForm();
        this.menuIcons = new Image[7];
        for (int i = 0; i < this.menuIcons.length; ++i) {
            this.menuIcons[i] = this.loadMenuIcon(6 + i);
        }
        this.showInfo(midlet.strings[39]);
        this.aboutLabel = midlet.strings[11];
        (this.aboutForm = new Form(midlet.strings[11])).append(midlet.strings[36] + midlet.getAppProperty("MIDlet-Version") + "\n(2004/08/23 14:38h)");
        this.aboutForm.setCommandListener(this);
        this.aboutForm.addCommand(this.okCommand);
    }
    
    public void createNewGameForm() {
        (this.newGameForm = new Form(this.midlet.strings[34])).append(this.midlet.strings[35]);
        this.newGameForm.addCommand(this.newGameCommand);
        this.newGameForm.addCommand(this.resumeCommand);
        this.newGameForm.setCommandListener(this);
    }
    
    public void createCommands() {
        this.newGameCommand = new Command(this.midlet.strings[32], Command.OK, 0);
        this.resumeCommand = new Command(this.midlet.strings[13], Command.BACK, 0);
        this.okCommand = new Command(this.midlet.strings[13], Command.BACK, 0);
    }
    
    public void showMainMenu() {
        final boolean savedGame = this.hasSavedGame();
        (this.mainMenu = new List(this.midlet.strings[40], List.IMPLICIT)).append(this.playLabel = this.midlet.strings[this.started ? 1 : (savedGame ? 14 : 28)], this.menuIcons[0]);
        if (savedGame || this.started) {
            this.mainMenu.append(this.newGameLabel, this.menuIcons[0]);
        }
        // Extra items come in triples: label, icon, visibility flags
        final Vector extraMenuItems = this.getExtraMenuItems();
        if (extraMenuItems != null) {
            for (int i = 0; i < extraMenuItems.size() / 3; ++i) {
                final int flags = ((Integer)extraMenuItems.elementAt(i * 3 + 2)).intValue();
                if ((!this.started && (flags & 0x1) == 0x1) || (this.started && (flags & 0x2) == 0x2)) {
                    this.mainMenu.append((String)extraMenuItems.elementAt(i * 3), (Image)extraMenuItems.elementAt(i * 3 + 1));
                }
            }
        }
        this.mainMenu.append(this.infoLabel, this.menuIcons[1]);
        this.mainMenu.append(this.togglesLabel, this.menuIcons[2]);
        this.mainMenu.append(this.highScoresLabel, this.menuIcons[3]);
        this.mainMenu.append(this.aboutLabel, this.menuIcons[1]);
        this.mainMenu.append(this.exitLabel, this.menuIcons[4]);
        this.mainMenu.setCommandListener(this);
        if (this.extraMenuCommand != null) {
            this.mainMenu.addCommand(this.extraMenuCommand);
        }
    }
    
    public Vector getExtraMenuItems() {
        return null;
    }
    
    Image loadMenuIcon(final int id) {
        try {
            return this.loadImage(id);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public void showHighScores() {
        final Form form = new Form(this.midlet.strings[2]);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.midlet.entryCount; ++i) {
            sb.append(i + 1);
            sb.append(". ");
            sb.append(this.midlet.entryNames[i]);
            sb.append(" ");
            sb.append(this.midlet.entryValues[i]);
            sb.append("\n");
        }
        form.append(sb.toString());
        form.addCommand(this.okCommand);
        form.setCommandListener(this);
        this.setDisplay(form);
    }
    
    public void showInfo(final String text) {
        (this.infoForm = new Form(this.midlet.strings[3])).append(text);
        this.infoForm.setCommandListener(this);
        this.infoForm.addCommand(this.okCommand);
    }
    
    public void showMenu() {
        this.setDisplay(this.mainMenu);
    }
    
    public void showStartScreen() {
        this.setDisplay(this);
    }
    
    public void showInfoForm() {
        this.setDisplay(this.infoForm);
    }
    
    public void showAboutForm() {
        this.setDisplay(this.aboutForm);
    }
    
    public void showToggles() {
        this.togglesList = new List(this.midlet.strings[20], List.IMPLICIT);
        if (this.musicIndex != -1) {
            this.togglesList.append(this.midlet.strings[4], null);
        }
        if (this.sfxIndex != -1) {
            this.togglesList.append(this.midlet.strings[5], null);
        }
        if (this.vibrationIndex != -1) {
            this.togglesList.append(this.midlet.strings[6], null);
        }
        if (this.extraOptionIndex != -1) {
            this.togglesList.append(this.midlet.strings[7], null);
        }
        if (this.extraOptions != null) {
            for (int i = 0; i < this.extraOptions.length; ++i) {
                this.togglesList.append(this.extraOptions[i], null);
            }
        }
        this.togglesList.setCommandListener(this);
        this.togglesList.addCommand(this.okCommand);
        this.applyOptions(this.optionStates);
        this.setDisplay(this.togglesList);
    }
    
    public void setToggle(final int index, final boolean on) {
        this.setOption(index, on);
        if (this.togglesList != null) {
            this.togglesList.set(index, this.togglesList.getString(index), on ? this.menuIcons[6] : this.menuIcons[5]);
        }
    }
    
    public void onMenuItem(final String item) {
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        this.handleCommand(command, displayable);
        if (command == this.okCommand || command == this.resumeCommand) {
            this.startTransition(this.nextState);
        }
        else if (command == this.newGameCommand) {
            if (displayable == this.newGameForm) {
                this.newGame();
                this.startTransition(2);
            }
            else {
                this.changeState(1);
            }
        }
        if (displayable == this.togglesList && command == List.SELECT_COMMAND) {
            final int selectedIndex = this.togglesList.getSelectedIndex();
            this.setToggle(selectedIndex, !this.isOptionOn(selectedIndex));
        }
        else if (displayable == this.mainMenu) {
            final String item = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
            if (item == this.playLabel) {
                this.startTransition(2);
            }
            else if (item == this.newGameLabel) {
                this.nextState = 1;
                this.setDisplay(this.newGameForm);
            }
            else if (item == this.infoLabel) {
                this.startTransition(4);
            }
            else if (item == this.highScoresLabel) {
                this.startTransition(3);
            }
            else if (item == this.aboutLabel) {
                this.startTransition(5);
            }
            else if (item == this.togglesLabel) {
                this.startTransition(6);
            }
            else if (item == this.exitLabel) {
                this.midlet.destroyApp(true);
            }
            else {
                this.onMenuItem(item);
            }
        }
    }
    
    void startTransition(final int transitionTarget) {
        this.transitionTarget = transitionTarget;
        (this.transitionThread = new Thread(this)).start();
    }
    
    public void run() {
        if (Thread.currentThread() == this.transitionThread) {
            this.changeState(this.transitionTarget);
            return;
        }
        this.threadBody();
    }
    
    public void initMenus(final TrialMidlet midlet) throws IOException {
        this.initUi(midlet);
    }
    
    public void loadGame(final TrialMidlet midlet) throws IOException {
        this.initMenus(midlet);
    }
    
    public boolean hasSavedGame() {
        return this.midlet.getSetting("lvl") != null;
    }
    
    public void restoreGame() {
        this.stopSounds();
        final String savedLevel = this.midlet.getSetting("lvl");
        if (savedLevel == null) {
            this.level = 0;
        }
        else {
            this.level = Integer.valueOf(savedLevel).intValue() - 1;
        }
        final String savedLives = this.midlet.getSetting("liv");
        if (savedLives == null) {
            this.lives = 3;
        }
        else {
            this.lives = Integer.valueOf(savedLives).intValue();
        }
        final String savedScore = this.midlet.getSetting("sco");
        if (savedScore == null) {
            this.score = 0;
        }
        else {
            this.score = Integer.valueOf(savedScore).intValue();
        }
        this.nextLevel();
    }
    
    public void newGame() {
        this.stopSounds();
        this.score = 0;
        this.level = 0;
        this.lives = 3;
        this.nextLevel();
    }
    
    public void loadImages() throws IOException {
        this.setLoadProgress(0);
        this.setLoadProgress(5);
        int i = 0;
        try {
            while (i < 3) {
                this.paddleImages[i] = this.loadImage(74 + i);
                ++i;
            }
            this.setLoadProgress(20);
            this.digitsImage = this.loadImage(77);
            this.panelImage = this.loadImage(78);
            this.ballImage = this.loadImage(79);
            this.setLoadProgress(40);
            for (int j = 0; j < 16; ++j) {
                this.brickImages[j] = this.loadImage(16 + j);
            }
            this.setLoadProgress(60);
            for (int k = 16; k < 28; ++k) {
                this.brickImages[k] = this.brickImages[8 + k % 8];
            }
            this.setLoadProgress(75);
            for (int l = 0; l < 5; ++l) {
                this.powerUpImages[l] = this.loadImage(33 + l);
            }
        }
        catch (IOException ex) {}
        this.tileWidth = this.brickImages[0].getWidth();
        this.tileHeight = this.brickImages[0].getHeight();
        this.boardX = 0;
        this.boardY = 0;
        this.boardWidth = 8 * this.tileWidth;
        this.isLandscape = (this.panelImage.getWidth() > this.panelImage.getHeight());
        this.boardHeight = this.screenHeight;
        if (this.isLandscape) {
            this.boardHeight -= this.panelImage.getHeight();
        }
        this.fieldHeightScaled = (this.boardHeight - 11 * this.tileHeight << 8) / this.tileHeight;
        if (this.isLandscape) {
            this.panelX = this.boardX;
            this.panelY = this.boardHeight;
        }
        else {
            this.panelX = this.boardWidth;
            this.panelY = this.boardY;
        }
        this.ballRadiusX = 128 * (this.ballImage.getWidth() - 1) / this.tileWidth;
        this.ballRadiusY = this.ballRadiusX * this.tileWidth / this.tileHeight;
        this.setPaddleImage(1);
        this.setLoadProgress(85);
        this.scoreX = this.panelX + 3;
        this.scoreY = this.panelY + 100;
        this.levelX = this.panelX + 8;
        this.levelY = this.panelY + 55;
        this.livesX = this.panelX + 8;
        this.livesY = this.panelY + 179;
        if (this.isStandardScreen) {
            this.levelBackgrounds = new Image[10];
            for (int n = 0; n < 10; ++n) {
                this.setLoadProgress((n + 1) * 99 / 11);
                this.levelBackgrounds[n] = this.loadImage(48 + n);
            }
        }
        if (this.isLandscape) {
            this.boardBuffer = Image.createImage(this.boardWidth, this.boardHeight + this.panelImage.getHeight());
        }
        else {
            this.boardBuffer = Image.createImage(this.boardWidth + this.panelImage.getWidth(), this.boardHeight);
        }
        this.boardGraphics = this.boardBuffer.getGraphics();
        this.setLoadProgress(100);
        this.setFrameRate(12);
        this.playSound(0, 224);
        System.gc();
    }
    
    // Launches the ball held on the paddle, if any, and holds a new one on the given side
    void setHeldBallSide(final int side) {
        if (this.heldBallSide != 0 && this.ballCount < 3) {
            this.ballStates[this.ballCount * 4 + 0] = this.paddleX + this.paddleHalfWidth * this.heldBallSide;
            this.ballStates[this.ballCount * 4 + 1] = 2816 + this.fieldHeightScaled - this.paddleHeight;
            this.ballStates[this.ballCount * 4 + 2] = 32 * this.heldBallSide;
            this.ballStates[this.ballCount * 4 + 3] = -32 * this.tileWidth / this.tileHeight;
            ++this.ballCount;
        }
        this.heldBallSide = side;
    }
    
    public synchronized void updateGame(final long elapsed) {
        try {
            this.previousKeys = this.currentKeys;
            this.currentKeys = this.getHeldKeys();
            this.pressedEdge = (this.currentKeys & ~this.previousKeys);
            this.paddleDirection = 0;
            if ((this.pressedEdge & 0x140000L) != 0L && this.bricksLeft > 0) {
                this.launchRequested = true;
            }
            if ((this.currentKeys & 0x20000L) != 0L) {
                this.paddleDirection = 1;
            }
            if ((this.currentKeys & 0x10000L) != 0L) {
                this.paddleDirection = -1;
            }
            if (this.bricksLeft <= 0) {
                this.ballCount = 0;
                if ((this.currentKeys & 0x100000L) != 0L) {
                    this.nextLevel();
                }
            }
            this.paddleVelocity *= 3;
            this.paddleVelocity /= 4;
            this.paddleVelocity += this.paddleDirection * this.maxVelocity / 3;
            if (this.paddleVelocity > this.maxVelocity) {
                this.paddleVelocity = this.maxVelocity;
            }
            else if (this.paddleVelocity < -this.maxVelocity) {
                this.paddleVelocity = -this.maxVelocity;
            }
            this.paddleX += this.paddleVelocity;
            if (this.paddleX > 2048 - this.paddleHalfWidth) {
                this.paddleX = 2048 - this.paddleHalfWidth;
                this.paddleVelocity = 0;
            }
            if (this.paddleX < 0 + this.paddleHalfWidth) {
                this.paddleX = 0 + this.paddleHalfWidth;
                this.paddleVelocity = 0;
            }
            if (this.launchRequested) {
                this.launchRequested = false;
                this.setHeldBallSide(0);
            }
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < this.ballCount * 4; j += 4) {
                    this.ballStates[j + 0] += this.ballStates[j + 2];
                    this.ballStates[j + 1] += this.ballStates[j + 3];
                    if (this.ballStates[j + 0] - this.ballRadiusX < 0) {
                        this.ballStates[j + 0] = this.ballRadiusX;
                        this.ballStates[j + 2] = -this.ballStates[j + 2];
                        try {
                            this.playSound(0, 80);
                        }
                        catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if (this.ballStates[j + 0] + this.ballRadiusX > 2048) {
                        this.ballStates[j + 0] = 2048 - this.ballRadiusX;
                        this.ballStates[j + 2] = -this.ballStates[j + 2];
                        try {
                            this.playSound(0, 80);
                        }
                        catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (this.ballStates[j + 1] - this.ballRadiusY < 0) {
                        this.ballStates[j + 1] = this.ballRadiusY;
                        this.ballStates[j + 3] = -this.ballStates[j + 3];
                        try {
                            this.playSound(0, 80);
                        }
                        catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if (this.ballStates[j + 1] + this.ballRadiusY > 2816 + this.fieldHeightScaled) {
                        // Ball fell out; a stopped ball is removed below
                        this.ballStates[j + 3] = (this.ballStates[j + 2] = 0);
                    }
                    final int x = this.ballStates[j + 0];
                    final int y = this.ballStates[j + 1];
                    final int ballCol = x >> 8;
                    final int ballRow = y >> 8;
                    final int firstCol = Math.max(ballCol - 1, 0);
                    final int firstRow = Math.max(ballRow - 1, 0);
                    final int lastCol = Math.min(ballCol + 1, 7);
                    final int lastRow = Math.min(ballRow + 1, 10);
                    boolean hit = false;
                    for (int row = firstRow; row <= lastRow; ++row) {
                        for (int col = firstCol; col <= lastCol; ++col) {
                            final int cell = col + row * 8;
                            final byte brick = this.brickGrid[cell];
                            if (brick != 0 && x + this.ballRadiusX > col << 8 && x - this.ballRadiusX < col + 1 << 8 && y + this.ballRadiusY > row << 8 && y - this.ballRadiusY < row + 1 << 8) {
                                try {
                                    this.playSound(0, 81);
                                }
                                catch (RuntimeException ex) {
                                    ex.printStackTrace();
                                }
                                this.redraw = true;
                                if (brick <= 16) {
                                    this.score += 10;
                                    this.brickGrid[cell] = 0;
                                    --this.bricksLeft;
                                    if (this.powerUpKind == 0 && TrialMidlet.nextRandom(100) <= 20) {
                                        this.powerUpKind = TrialMidlet.nextRandom(5) + 1;
                                        if (this.powerUpKind != 1 || TrialMidlet.nextRandom(this.level + 1) == 0) {
                                            this.powerUpX = (col << 8) + 128 - (this.powerUpImages[this.powerUpKind - 1].getWidth() << 7) / this.tileWidth;
                                            this.powerUpY = (row << 8) + 128 - (this.powerUpImages[this.powerUpKind - 1].getHeight() << 7) / this.tileHeight;
                                        }
                                        else {
                                            this.powerUpKind = 0;
                                        }
                                    }
                                }
                                else if (brick <= 28) {
                                    // Strong bricks lose one level of strength
                                    this.score += 5;
                                    this.brickGrid[cell] -= 8;
                                }
                                this.drawBrick(col, row, this.brickGrid[cell]);
                                int dx = x - (col << 8) - 128;
                                int dy = y - (row << 8) - 128;
                                if (this.ballStates[j + 2] > 0) {
                                    dx *= -1;
                                }
                                if (this.ballStates[j + 3] > 0) {
                                    dy *= -1;
                                }
                                if (dx > dy) {
                                    this.ballStates[j + 2] = -this.ballStates[j + 2];
                                }
                                else {
                                    this.ballStates[j + 3] = -this.ballStates[j + 3];
                                }
                                hit = true;
                                break;
                            }
                        }
                        if (hit) {
                            break;
                        }
                    }
                    if (this.ballStates[j + 3] > 0 && this.ballStates[j + 1] + this.ballRadiusY > 2816 + this.fieldHeightScaled - this.paddleHeight && this.ballStates[j + 0] + this.ballRadiusX > this.paddleX - this.paddleHalfWidth && this.ballStates[j + 0] - this.ballRadiusX < this.paddleX + this.paddleHalfWidth) {
                        this.ballStates[j + 1] = 2816 + this.fieldHeightScaled - this.paddleHeight - this.ballRadiusY;
                        this.ballStates[j + 3] = -this.ballStates[j + 3];
                        this.ballStates[j + 2] += this.paddleVelocity / 4;
                        // Hits near the paddle edge deflect the ball sideways
                        final int edgeDistance = this.paddleHalfWidth + this.ballRadiusX - Math.abs(this.ballStates[j + 0] - this.paddleX);
                        final int edgeZone = this.paddleHeight / 2 + this.ballRadiusX;
                        if (edgeDistance <= edgeZone) {
                            if (this.ballStates[j + 0] > this.paddleX) {
                                this.ballStates[j + 2] += (edgeZone - edgeDistance) * this.ballSpeed / edgeZone;
                            }
                            else {
                                this.ballStates[j + 2] -= (edgeZone - edgeDistance) * this.ballSpeed / edgeZone;
                            }
                        }
                        if (this.powerUpMode == 3) {
                            // Sticky paddle: the ball is caught and held
                            this.ballStates[j + 3] = (this.ballStates[j + 2] = 0);
                            this.setHeldBallSide((this.ballStates[j + 0] > this.paddleX) ? 1 : -1);
                        }
                        else {
                            try {
                                this.playSound(0, 80);
                            }
                            catch (RuntimeException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (this.powerUpTimer != 0) {
                --this.powerUpTimer;
                if (this.powerUpTimer == 0) {
                    this.powerUpMode = 0;
                    this.setPaddleImage(1);
                }
            }
            if (this.powerUpKind != 0 && this.powerUpY > 2816 + this.fieldHeightScaled) {
                this.powerUpKind = 0;
            }
            if (this.powerUpKind != 0) {
                this.powerUpY += this.ballSpeed * 2;
                if (this.powerUpY + (this.powerUpImages[this.powerUpKind - 1].getHeight() << 8) / this.tileHeight > 2816 + this.fieldHeightScaled - this.paddleHeight && this.powerUpX + (this.powerUpImages[this.powerUpKind - 1].getWidth() << 8) / this.tileWidth > this.paddleX - this.paddleHalfWidth && this.powerUpX < this.paddleX + this.paddleHalfWidth) {
                    this.redraw = true;
                    if (this.powerUpKind == 1) {
                        if (this.lives < 9) {
                            ++this.lives;
                        }
                    }
                    else if (this.powerUpKind == 2) {
                        if (this.ballCount + ((this.heldBallSide == 0) ? 0 : 1) < 3) {
                            this.setHeldBallSide(1);
                        }
                    }
                    else if (this.powerUpKind == 3) {
                        this.powerUpMode = 3;
                        this.powerUpTimer = 300;
                        this.setPaddleImage(1);
                    }
                    else if (this.powerUpKind == 4) {
                        if (this.powerUpMode == 5) {
                            this.powerUpMode = 0;
                            this.setPaddleImage(1);
                        }
                        else {
                            this.powerUpMode = 4;
                            this.setPaddleImage(0);
                        }
                        this.powerUpTimer = 300;
                    }
                    else if (this.powerUpKind == 5) {
                        if (this.powerUpMode == 4) {
                            this.powerUpMode = 0;
                            this.setPaddleImage(1);
                        }
                        else {
                            this.powerUpMode = 5;
                            this.setPaddleImage(2);
                        }
                        this.powerUpTimer = 300;
                    }
                    this.powerUpKind = 0;
                }
            }
            // Drop stopped balls and normalize the speed of the rest
            int to = 0;
            for (int from = 0; from < this.ballCount * 4; from += 4) {
                if (this.ballStates[from + 2] != 0 || this.ballStates[from + 3] != 0) {
                    this.ballStates[to + 0] = this.ballStates[from + 0];
                    this.ballStates[to + 1] = this.ballStates[from + 1];
                    if (Math.abs(this.ballStates[from + 3]) * 3 < this.ballSpeed * 2) {
                        if (this.ballStates[from + 3] > 0) {
                            this.ballStates[from + 3] = this.ballSpeed * 2 / 3;
                        }
                        else {
                            this.ballStates[from + 3] = -this.ballSpeed * 2 / 3;
                        }
                    }
                    final int length = Math.abs(this.ballStates[from + 2]) + Math.abs(this.ballStates[from + 3]) * this.tileHeight / this.tileWidth;
                    this.ballStates[to + 2] = this.ballStates[from + 2] * this.ballSpeed / length;
                    this.ballStates[to + 3] = this.ballStates[from + 3] * this.ballSpeed / length;
                    to += 4;
                }
            }
            this.ballCount = to / 4;
            if (this.ballCount != 0 || this.heldBallSide != 0 || this.bricksLeft <= 0) {
                return;
            }
            if (this.lives != 0) {
                --this.lives;
                this.setHeldBallSide(1);
                this.redraw = true;
                return;
            }
            this.midlet.putSetting("lvl", null, true);
            this.midlet.putSetting("liv", null, true);
            this.midlet.putSetting("sco", null, true);
            this.requestStop();
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }
    
    public void paintGame(final Graphics g) {
        if (this.getState() != 2) {
            this.paintLoading(g);
            return;
        }
        if (this.redraw) {
            this.redraw = false;
            this.boardGraphics.drawImage(this.panelImage, this.panelX, this.panelY, 0);
            this.drawNumber(this.boardGraphics, this.levelX, this.levelY, this.level, 2);
            this.drawNumber(this.boardGraphics, this.scoreX, this.scoreY, this.score, 4);
            this.drawNumber(this.boardGraphics, this.livesX, this.livesY, this.lives, 2);
        }
        g.drawImage(this.boardBuffer, this.boardX, this.boardY, 0);
        if (this.powerUpKind != 0) {
            final int x = this.boardX + this.powerUpX * this.tileWidth >> 8;
            final int y = this.boardY + this.powerUpY * this.tileHeight >> 8;
            g.setClip(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
            g.drawImage(this.powerUpImages[this.powerUpKind - 1], x, y, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        for (int i = 0; i < this.ballCount * 4; i += 4) {
            final int ballX = this.boardX + ((this.ballStates[i + 0] - this.ballRadiusX) * this.tileWidth >> 8);
            final int ballY = this.boardY + ((this.ballStates[i + 1] - this.ballRadiusY) * this.tileHeight >> 8);
            g.drawImage(this.ballImage, ballX, ballY, 0);
        }
        final int paddleLeft = this.boardX + ((this.paddleX - this.paddleHalfWidth) * this.tileWidth >> 8);
        final int paddleTop = this.boardY + this.boardHeight - (this.paddleHeight * this.tileHeight >> 8);
        g.drawImage(this.paddleImage, paddleLeft, paddleTop, 0);
        if (this.heldBallSide != 0) {
            final int heldBallX = this.boardX + ((this.paddleX + this.paddleHalfWidth * this.heldBallSide) * this.tileWidth >> 8) - this.ballImage.getWidth() / 2 - this.ballImage.getWidth() / 2 * this.heldBallSide;
            final int heldBallY = this.boardY + this.boardHeight - (this.paddleHeight * this.tileHeight >> 8) - this.ballImage.getHeight();
            g.drawImage(this.ballImage, heldBallX, heldBallY, 0);
        }
    }
    
    // Hidden key sequence; once matched, the next key can skip or clear the level
    public synchronized void handleCheatKeys(final long keys) {
        this.processKeys(keys);
        if (this.codeEntry) {
            if (this.codeMatched) {
                if ((keys & 0x100L) != 0L) {
                    this.nextLevel();
                }
                if ((keys & 0x200L) != 0L) {
                    this.bricksLeft = 0;
                }
                this.codeEntry = false;
                this.codeMatched = false;
            }
            if ((keys & 0x8L) != 0L) {
                this.codeKey = 0;
            }
            else if ((keys & 0x10L) != 0L) {
                this.codeKey = 1;
            }
            else if ((keys & 0x40L) != 0L) {
                this.codeKey = 2;
            }
            this.codeBuffer = (this.codeBuffer << 4 | this.codeKey);
            if ((this.codeBuffer & 0xfffffff) == 0x1022121) {
                this.codeMatched = true;
            }
        }
        if ((keys & 0x400L) != 0L) {
            this.codeEntry = true;
        }
    }
    
    public int getScore() {
        return this.score;
    }
    
    void setPaddleImage(final int index) {
        this.paddleImage = this.paddleImages[index];
        this.paddleHalfWidth = 128 * this.paddleImage.getWidth() / this.tileWidth;
        this.paddleHeight = (256 * this.paddleImage.getHeight() + 128) / this.tileHeight;
    }
    
    void nextLevel() {
        ++this.level;
        this.midlet.putSetting("lvl", "" + this.level, true);
        this.midlet.putSetting("liv", "" + this.lives, true);
        this.midlet.putSetting("sco", "" + this.score, true);
        if (this.isStandardScreen) {
            this.levelBackground = this.levelBackgrounds[(this.level - 1) % 10];
        }
        else {
            try {
                this.levelBackground = this.loadImage(48 + (this.level - 1) % 10);
            }
            catch (IOException ex) {}
        }
        if (this.levelBackground == null) {
            try {
                this.levelBackground = Image.createImage("/_" + (48 + (this.level - 1) % 10) + ".png");
            }
            catch (Exception ex) {}
        }
        this.ballSpeed = this.baseSpeed + this.speedStep * (this.level - 1);
        this.ballCount = 0;
        this.heldBallSide = 1;
        this.powerUpMode = 0;
        this.powerUpTimer = 0;
        this.powerUpKind = 0;
        this.setPaddleImage(1);
        this.paddleX = 1024;
        // Random top-left quarter, mirrored horizontally, then vertically
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 4; ++j) {
                int brick = TrialMidlet.nextRandom(2) * 4 + 1 + TrialMidlet.nextRandom(4);
                if (TrialMidlet.nextRandom(this.level * 200) > TrialMidlet.nextRandom(1000)) {
                    brick += 12;
                }
                if (i == 0 && TrialMidlet.nextRandom(3) == 0) {
                    brick = 0;
                }
                if (j == 0 && TrialMidlet.nextRandom(3) == 0) {
                    brick = 0;
                }
                if (i == 1 && TrialMidlet.nextRandom(8) == 0) {
                    brick = 0;
                }
                if (j == 1 && TrialMidlet.nextRandom(8) == 0) {
                    brick = 0;
                }
                this.brickGrid[j + i * 8] = (byte)brick;
            }
        }
        for (int k = 0; k < 6; ++k) {
            for (int l = 0; l < 4; ++l) {
                this.brickGrid[7 - l + k * 8] = this.brickGrid[l + k * 8];
            }
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.brickGrid[j + (10 - i) * 8] = this.brickGrid[j + i * 8];
            }
        }
        this.bricksLeft = 0;
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 8; ++j) {
                if (this.brickGrid[j + i * 8] != 0) {
                    ++this.bricksLeft;
                }
            }
        }
        this.redraw = true;
        this.redrawBoard();
    }
    
    void drawNumber(final Graphics g, final int x, final int y, int value, final int digits) {
        final int height = this.digitsImage.getHeight() / 10;
        final int width = this.digitsImage.getWidth();
        g.setClip(x, y, width * 5, height);
        for (int i = digits - 1; i >= 0; --i) {
            g.drawImage(this.digitsImage, x + i * width, y - height * ((value + 9) % 10), 0);
            value /= 10;
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    void drawBrick(final int col, final int row, final int brick) {
        this.boardGraphics.setColor(0, 0, 0);
        this.boardGraphics.fillRect(col * this.tileWidth, row * this.tileHeight, this.brickImages[0].getWidth(), this.brickImages[0].getHeight());
        if (this.screenWidth == 101) {
            this.boardGraphics.setClip(col * this.tileWidth, row * this.tileHeight, this.brickImages[0].getWidth() + 1, this.brickImages[0].getHeight() + 1);
        }
        else {
            this.boardGraphics.setClip(col * this.tileWidth, row * this.tileHeight, this.brickImages[0].getWidth(), this.brickImages[0].getHeight());
        }
        int backgroundX = (this.boardBuffer.getWidth() - this.levelBackground.getWidth()) / 2;
        if (!this.isLandscape) {
            backgroundX -= this.panelImage.getWidth() / 2;
        }
        this.boardGraphics.drawImage(this.levelBackground, backgroundX, 0, 0);
        if (brick != 0) {
            this.boardGraphics.drawImage(this.brickImages[brick - 1], col * this.tileWidth, row * this.tileHeight, 0);
        }
        this.boardGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    void redrawBoard() {
        this.boardGraphics.setColor(0, 0, 0);
        this.boardGraphics.fillRect(0, 0, this.boardBuffer.getWidth(), this.boardBuffer.getHeight());
        this.boardGraphics.setColor(0);
        this.boardGraphics.drawImage(this.levelBackground, (this.boardBuffer.getWidth() - this.levelBackground.getWidth() - (this.isLandscape ? 0 : this.panelImage.getWidth())) / 2, 0, 0);
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.drawBrick(j, i, this.brickGrid[i * 8 + j]);
            }
        }
    }
    
    public GameCanvas(final TrialMidlet midlet) throws IOException {
        this.loadGame(midlet);
    }

}
