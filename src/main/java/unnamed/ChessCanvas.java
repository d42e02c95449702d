/*
 * Runs a two-sided Chinese chess game on a 128-pixel-square screen as a state machine. handleKey
 * reacts to the current state, update advances clocks, animation and the AI, and paint draws the
 * matching screen. A state change is only requested through requestState and takes effect when
 * changeState runs, which also resets the shared menu cursor. Board holds the position, piece
 * tables and move history; this class checks player moves against the piece rules, applies them,
 * animates the AI's chosen move, and replays or undoes recorded steps. Against the computer the
 * search is spread over several update calls, and SaveStore keeps one saved game under fixed keys.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessCanvas {

    public final byte boardRows = 11;
    public final byte boardCols = 12;
    /**
     * -1 means no screen yet; the constructor leaves it there, and nothing is handled or drawn
     * until a state is requested and applied.
     */
    public int state = -1;
    /**
     * Holds the next state until changeState applies it; -1 means nothing is pending, and a second
     * request before that call replaces the first one.
     */
    public int pendingState = -1;
    public int blinkPhase;
    public int subPhase;
    /**
     * One cursor shared by every menu, picker and list; changeState resets it to 0 on each state
     * change, so every screen opens on its first item.
     */
    private int cursor;
    private GameHost host;
    /**
     * Static so randomInt needs no instance; it only exists once the constructor has run.
     */
    private static Random random;
    public SpriteSheet sprites;
    public SaveStore saves;
    public SoundToggle titleMusic;
    public SoundToggle moveSound;
    private Image background;
    private Image boardImage;
    private Image redHead;
    private Image bottomBar;
    private Image blackHead;
    private Image pointerImage;
    private Image moveMarker;
    private Sprite pieceSprites;
    private Sprite headSprites;
    private Sprite panelSprites;
    private final byte cellWidth = 8;
    private final byte cellHeight = 8;
    /**
     * Set by finishAiTurn when the AI's pick is below 16; state 18 then shows the resignation
     * message instead of the plain win message.
     */
    private boolean opponentResigned = false;
    /**
     * True between startSearch and finishAiTurn; runSearch uses it to tell the first call, which
     * generates moves, from the later ones.
     */
    private boolean searching = false;
    /**
     * Cleared for the length of each runSearch call. update starts a search step only while it is
     * true, and the state 16 time-limit checks are skipped while it is false.
     */
    private boolean aiReady = true;
    /**
     * While false, state 16 paints the thinking notice instead of the board; finishAiTurn sets it
     * back.
     */
    private boolean searchIdle = true;
    /**
     * True until the shallow pass over all moves has run and the list is sorted; finishAiTurn sets
     * it again for the next AI turn.
     */
    private boolean firstSearch = true;
    /**
     * Position in the move list for the current search pass; it is reset to 0 between passes.
     */
    private int searchIndex = 0;
    /**
     * Parallel arrays filled by Board.generateMoves: entry i is one candidate, its piece in
     * movePieces, its destination in moveCols and moveRows, and its shallow score in moveScores.
     * 125 is the capacity.
     */
    private byte[] movePieces = new byte[125];
    private int[] moveCols = new int[125];
    private int[] moveRows = new int[125];
    private int[] moveScores = new int[125];
    /**
     * A one-element array so generateMoves can hand the number of filled moves back to the caller.
     */
    private int[] moveCount = new int[]{0};
    /**
     * -10000 stands for nothing scored yet; searchFullDepth always keeps the first move while
     * bestScore still holds it.
     */
    private int bestScore;
    private int lastScore;
    private boolean hasUndo = false;
    /**
     * Sub-screen of state 4: 0 is help, 1 the start of a game, 2 after the AI moved, 3 after a
     * refused player move, 4 after a player move. Phases 1, 2 and 4 move on by themselves; 0, 3
     * and 5 wait for keys.
     */
    private int phase = 0;
    /**
     * Index into tipStarts and tipLengths for the line drawn in the bottom bar.
     */
    private int tipIndex = 0;
    private boolean helpFromStartMenu = true;
    private int redAvatar = 0;
    private int blackAvatar = 0;
    private int menuChoice = 0;
    /**
     * Both the minimum time in state 4 before keys count and the delay after which phases 1, 2 and
     * 4 go on to state 16.
     */
    private final long timeoutMs = 500L;
    /**
     * Set by changeState on entering state 4; the key delay and the automatic advance both measure
     * from it.
     */
    private long stateStartTime = 0L;
    private long nowTime = 0L;
    /**
     * animX and animY are the current pixel offset of the moving piece; startX to endY hold the
     * offsets of its source and target squares. None of them include the 20-pixel shift that
     * drawPieceAt adds.
     */
    private int animX = 0;
    private int animY = 0;
    private int startX = 0;
    private int startY = 0;
    private int endX = 0;
    private int endY = 0;
    /**
     * 32 means no piece is in flight; otherwise the index of the AI piece being animated.
     */
    private int animPiece = 32;
    /**
     * Menu labels packed as four-character slots; drawSettings reads slot n at offset 4n, and slot
     * 7 at offset 28 replaces slot 2 while the sound level is 0.
     */
    private String settingsText = "\u7ee7\u7eed\u6e38\u620f\u5b58\u50a8\u8fdb\u5ea6\u97f3\u6548 \u5f00\u6e38\u620f\u5e2e\u52a9\u6094\u4ea6\u541b\u5b50\u8d25\u4ea6\u6b23\u7136\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173";
    /**
     * Five four-character start-menu labels, read at offset 4 * item by drawStartMenu.
     */
    private String startMenuText = "\u91cd\u65b0\u5f00\u59cb\u7ee7\u7eed\u6e38\u620f\u5e2e\u52a9\u4fe1\u606f\u5173\u4e8e  \u9000\u51fa\u6e38\u620f";
    /**
     * Prompt texts in six-character slots; drawPrompt reads slot menuChoice at offset 6 *
     * menuChoice.
     */
    private String promptText = "\u786e\u5b9a\u9000\u51fa\u4e48\uff1f\u786e\u5b9a\u6094\u68cb\u4e48\uff1f\u786e\u5b9a\u8ba4\u8f93\u4e48\uff1f\u786e\u5b9a\u5b58\u50a8\u4e48\uff1f\u518d\u73a9\u4e00\u904d\u4e48\uff1f";
    /**
     * tipStarts[i] and tipLengths[i] give the character range of tip i inside tipText; tip 5, for
     * example, is the eight characters from offset 22.
     */
    private byte[] tipStarts = new byte[]{0, 4, 8, 12, 16, 22, 30, 38, 46, 54, 60, 66};
    private byte[] tipLengths = new byte[]{4, 4, 4, 4, 6, 8, 8, 8, 8, 6, 6, 6};
    private String tipText = "\u68cb\u5c40\u5f00\u59cb\u73a9\u5bb6\u8d70\u68cb\u5bf9\u624b\u8d70\u68cb\u5bf9\u624b\u601d\u8003\u4e0d\u80fd\u8d70\u5230\u6b64\u5904\u63092\u5411\u4e0a\u79fb\u52a8\u5149\u6807\u63098\u5411\u4e0b\u79fb\u52a8\u5149\u6807\u63094\u5411\u5de6\u79fb\u52a8\u5149\u6807\u63096\u5411\u53f3\u79fb\u52a8\u5149\u6807\u63095\u9009\u62e9\u68cb\u5b50\u63093\u53d6\u6d88\u9009\u5b9a\u5de6\u952e\u8c03\u51fa\u83dc\u5355";
    private final int maxRed = 13;
    private final int maxBlack = 13;
    private final int rowsLimit = 12;
    private final int colsLimit = 12;
    private final int kindNone = 0;
    private final int kindGeneral = 1;
    private final int kindGuard = 2;
    private final int kindElephant = 3;
    private final int kindHorse = 4;
    private final int kindChariot = 5;
    private final int kindCannon = 6;
    private final int kindSoldier = 7;
    private final int kindBlackGeneral = 8;
    private final int kindBlackGuard = 9;
    private final int kindBlackElephant = 10;
    private final int kindBlackHorse = 11;
    private final int kindBlackChariot = 12;
    private final int kindBlackCannon = 13;
    private final int emptyCount = 0;
    private final int emptyIndex = 0;
    private int frameCount = 0;
    /**
     * Owned here. grid holds piece indices by column and row with 32 for an empty square, and
     * pieceCols and pieceRows hold each piece's square, where column 0 means the piece has been
     * taken.
     */
    public Board board;
    public Stopwatch redTimer;
    public Stopwatch blackTimer;
    private int moveIndex = 0;
    private int pieceSpacing = 8;
    public long timeRed = 0L;
    public long timeBlack = 0L;
    public long timeTotal = 0L;
    /**
     * Win counters; in scored mode drawBoard shows these instead of the clocks.
     */
    public int redScore = 0;
    public int blackScore = 0;
    public int drawCount = 0;
    public int lastAction = 0;
    /**
     * Cursor square in 1-based board coordinates, columns 1 to 9 and rows 1 to 10; column 0 hides
     * it.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Square of the piece the player has picked up; 0 when nothing is picked.
     */
    private int selectCol;
    private int selectRow;
    /**
     * Index of the picked piece, or 32 for none. drawBoard draws it after every other piece and
     * makes it blink while pieceSelected is set.
     */
    private int selectedPiece = 32;
    /**
     * Squares of the AI's last move, framed by drawBoard; fromCol 0 hides both frames.
     */
    private int fromCol = 0;
    private int fromRow = 0;
    private int toCol = 0;
    private int toRow = 0;
    /**
     * The player's last move as passed to board.recordMove, together with the piece it took.
     */
    private int moveFromCol = 0;
    private int moveFromRow = 0;
    private int moveToCol = 0;
    private int moveToRow = 0;
    private int capturedPiece = 32;
    /**
     * The piece that stood on the AI's target square when the move was chosen; it is recorded
     * along with the move.
     */
    private int targetPiece = 32;
    private boolean pieceSelected;
    /**
     * Static turn flag, true while side 1 is to move. applyMove and undoOne flip it together with
     * board.side so that the two always agree.
     */
    public static boolean blackTurn = false;
    /**
     * Swaps the piece images and which side moves first; against the AI it alternates from one
     * game to the next.
     */
    public boolean flipBoard = false;
    /**
     * Sprite frame per piece index while flipBoard is off. Index 32 maps to -1, so the no-piece
     * value draws nothing.
     */
    public final int[] redFrames = new int[]{3, 2, 2, 6, 6, 5, 5, 4, 4, 1, 1, 0, 0, 0, 0, 0, 10, 9, 9, 13, 13, 12, 12, 11, 11, 8, 8, 7, 7, 7, 7, 7, -1};
    /**
     * The same frames with the two 16-piece halves swapped, used while flipBoard is on.
     */
    public final int[] blackFrames = new int[]{10, 9, 9, 13, 13, 12, 12, 11, 11, 8, 8, 7, 7, 7, 7, 7, 3, 2, 2, 6, 6, 5, 5, 4, 4, 1, 1, 0, 0, 0, 0, 0, -1};
    /**
     * False while paint runs and true once it has finished; update starts an AI step only after a
     * whole frame has been painted.
     */
    private boolean drawing = false;
    /**
     * The board seen from the other side, built by buildMirror when a side 1 move is checked in a
     * two-player game.
     */
    public int[] mirrorCols;
    public int[] mirrorRows;
    public int[][] mirrorBoard;
    /**
     * Number of recorded steps applied so far during replay.
     */
    private int replayStep = 0;
    /**
     * Set just before startGame when a replay is wanted, so startGame keeps the move history;
     * changeState clears it on entering state 21.
     */
    private boolean reviewing = false;
    private boolean vsHuman = false;
    private boolean scoredMode = false;
    /**
     * True before the first game and after loading a save. Undo and the replay option stay off
     * while it is set, since no steps are recorded; startGame clears it.
     */
    private boolean continuedGame = true;

    /**
     * Leaves state at -1, so nothing is drawn until a state is requested, and seeds the shared
     * generator from the clock.
     */
    public ChessCanvas(GameHost host) {
        this.host = host;
        GameHost.cleanUp();
        this.state = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns a value from low to high inclusive; randomInt(0, 3) yields one of 0, 1, 2 and 3.
     */
    public static int randomInt(int low, int high) {
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    /**
     * Builds everything the screens need from a single sprite sheet. It must run before any state
     * is entered, since paint and handleKey read the images, board and clocks made here.
     */
    public void loadResources() {
        this.saves = new SaveStore();
        this.host.title = "\u58f0\u8272\u68cb\u724c\u4e4b\u4e2d\u56fd\u8c61\u68cb(\u9ad8\u7ea7\u7248)" + this.host.title;
        this.host.textMargins[0] = 5;
        this.host.textMargins[1] = 9;
        this.sprites = new SpriteSheet('r', 1, 0);
        // slice takes no argument, so the order of these calls decides which image each field
        // receives; reordering them swaps the images.
        this.background = this.sprites.slice();
        this.headSprites = new Sprite(this.sprites.slice(), 20, 25);
        this.panelSprites = new Sprite(this.sprites.slice(), 16, 16);
        this.redHead = this.sprites.slice();
        this.pieceSprites = new Sprite(this.sprites.slice(), 13, 13);
        this.bottomBar = this.sprites.slice();
        this.moveMarker = this.sprites.slice();
        this.blackHead = this.sprites.slice();
        this.pointerImage = this.sprites.slice();
        this.titleMusic = new SoundToggle(this.sprites);
        this.moveSound = new SoundToggle(this.sprites);
        this.host.helpText = new DataBlock(this.sprites.readData());
        this.host.helpLineCount = this.host.helpText.length;
        // Eight help lines per page, rounded up: 20 lines give 20 / 8 = 2 pages, plus 1 for the
        // remainder, so 3.
        this.host.helpPageCount = this.host.helpText.length / 8;
        if (this.host.helpLineCount % 8 != 0) {
            ++this.host.helpPageCount;
        }

        this.sprites.close();
        // The cursor starts on column 8, row 8, the same square startGame uses.
        this.board = new Board();
        this.redTimer = new Stopwatch();
        this.blackTimer = new Stopwatch();
        this.cursorCol = 8;
        this.cursorRow = 8;
        this.pieceSelected = false;
        System.out.println("_loading0 end");
    }

    public void onResume() {
    }

    /**
     * Draws the w by h region of im starting at srcX, srcY onto destX, destY. The clip cuts away
     * everything else, and the image is shifted so that the source corner lands on the
     * destination. Afterwards the clip is reset to the full 128 by 128 screen; anchor 20 is TOP |
     * LEFT.
     */
    public static void drawImageClipped(Graphics g, Image im, int destX, int destY, int srcX, int srcY, int w, int h) {
        g.setClip(destX, destY, w, h);
        g.drawImage(im, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Steps an index forward within 0 to count - 1. With warp it wraps, so nextIndex(6, 7, true)
     * is 0; without warp it clamps, so nextIndex(6, 7, false) stays 6.
     */
    public static int nextIndex(int i, int count, boolean warp) {
        ++i;
        if (i >= count) {
            i = warp ? 0 : count - 1;
        }

        return i;
    }

    /**
     * The backward counterpart: prevIndex(0, 5, true) is 4, and prevIndex(0, 5, false) stays 0.
     */
    public static int prevIndex(int i, int count, boolean warp) {
        --i;
        if (i < 0) {
            i = warp ? count - 1 : 0;
        }

        return i;
    }

    /**
     * Keys of the in-game menu, state 20, whose seven items match the lines drawn by drawSettings.
     * Items that need confirmation set menuChoice and open the prompt state 11, which reads it
     * back.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.requestState(16);
                break;
            case -6:
            case 53:
                // Activates the item under the cursor.
                switch (this.cursor) {
                    case 0:
                        this.requestState(16);
                        break;
                    case 1:
                        this.menuChoice = 3;
                        this.requestState(11);
                        break;
                    case 2:
                        SoundToggle.stopAll();
                        // Stops playback, then toggles the sound level between 0 and 64;
                        // drawSettings swaps the label while the level is 0.
                        SoundToggle.level = SoundToggle.level == 0 ? 64 : 0;
                        break;
                    case 3:
                        this.phase = 0;
                        this.moveIndex = 0;
                        // helpFromStartMenu false makes -7 on the help page return to this menu instead
                        // of the start menu.
                        this.helpFromStartMenu = false;
                        this.requestState(4);
                        break;
                    case 4:
                        // While continuedGame is set there is no history to undo, so this item does
                        // nothing.
                        if (this.continuedGame) {
                            break;
                        }

                        this.menuChoice = 1;
                        this.requestState(11);
                        break;
                    case 5:
                        this.menuChoice = 2;
                        this.requestState(11);
                        break;
                    case 6:
                        this.menuChoice = 0;
                        this.requestState(11);
                }
            // Each activated item falls through to here and stops.
            case -5:
            case -4:
            case -3:
            default:
                break;
            // Down and up move over the seven items with wrapping.
            case -2:
            case 56:
                this.cursor = nextIndex(this.cursor, 7, true);
                break;
            case -1:
            case 50:
                this.cursor = prevIndex(this.cursor, 7, true);
        }

    }

    /**
     * Keys of the start menu, whose five items are drawn by drawStartMenu.
     */
    private void handleStartKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case 53:
                switch (this.cursor) {
                    case 0:
                        // A new game goes through the mode screen, state 28.
                        this.requestState(28);
                        break;
                    case 1:
                        // Continue works only when the save flag byte reads 1; otherwise the key
                        // does nothing.
                        if (this.saves.readByte(268500992) == 1) {
                            this.loadGame();
                            this.requestState(16);
                            SoundToggle.stopAll();
                        }
                        break;
                    case 2:
                        this.phase = 0;
                        this.moveIndex = 0;
                        // helpFromStartMenu true makes -7 on the help page return to the start menu.
                        this.helpFromStartMenu = true;
                        this.requestState(4);
                        break;
                    case 3:
                        this.requestState(3);
                        break;
                    case 4:
                        this.host.exitGame();
                }
            case -5:
            case -4:
            case -3:
            default:
                break;
            case -2:
            case 56:
                this.cursor = nextIndex(this.cursor, 5, true);
                break;
            case -1:
            case 50:
                this.cursor = prevIndex(this.cursor, 5, true);
        }

    }

    public void onPointerMove(int x, int y) {
    }

    public void onKeyRepeated(int keyCode) {
    }

    /**
     * Routes a key to the handler for the current state; a state not listed ignores it. Most
     * handlers only request the next state, so the screen changes once changeState has run.
     */
    public void handleKey(int keyCode) {
        switch (this.state) {
            case 0:
                // Any code except 268435455 leaves the title; handleGameKey makes the same
                // exception.
                if (keyCode != 268435455) {
                    this.requestState(1);
                }
                break;
            case 1:
                this.handleStartKey(keyCode);
                break;
            case 2:
            case 26:
            case 27:
                this.handleAvatarKey(keyCode);
                break;
            case 3:
                switch (keyCode) {
                    case -7:
                        this.requestState(1);
                    default:
                        break;
                }
                break;
            case 4:
                this.handleGameKey(keyCode);
                break;
            // Confirmation prompt: -7 backs out, to the board after the undo prompt and to the
            // menu otherwise. -6 carries out the action that menuChoice names.
            case 11:
                switch (keyCode) {
                    case -7:
                        if (this.menuChoice == 1) {
                            this.requestState(16);
                        } else {
                            this.requestState(20);
                        }
                        break;
                    case -6:
                        switch (this.menuChoice) {
                            case 0:
                                this.requestState(1);
                                this.titleMusic.play();
                                break;
                            case 1:
                                // undoMove takes back two steps, the last move of each side.
                                this.undoMove();
                                this.requestState(16);
                                break;
                            case 2:
                                // Resigning counts a point for the other side; board.side is
                                // the side that resigns. Against the AI the colours swap for the
                                // next game.
                                if (this.board.side == 1) {
                                    ++this.redScore;
                                } else {
                                    ++this.blackScore;
                                }

                                if (!this.vsHuman) {
                                    this.flipBoard = !this.flipBoard;
                                }

                                this.startGame();
                                break;
                            case 3:
                                // The save is committed right after writing.
                                this.saveGame();
                                this.saves.commit();
                                this.requestState(16);
                                break;
                            case 4:
                                this.startGame();
                            default:
                        }
                    default:
                }
                break;
            case 16:
                // Against the computer the player's keys count only while side 0 is to move.
                if (this.vsHuman) {
                    this.handleMoveKey(keyCode);
                } else if (!blackTurn) {
                    this.handleMoveKey(keyCode);
                }
                break;
            // End screens for a red win and for the two time-outs.
            case 18:
            case 24:
            case 25:
                // Replay: reviewing must be set before startGame so the history survives. The
                // request for 21 comes after startGame's request for 4, and the later request
                // wins.
                if (keyCode == -6 && !this.continuedGame) {
                    this.reviewing = true;
                    this.startGame();
                    this.requestState(21);
                }

                // Play again; against the AI the sides alternate.
                if (keyCode == -7) {
                    if (!this.vsHuman) {
                        this.flipBoard = !this.flipBoard;
                    }

                    this.startGame();
                }
            default:
                break;
            case 28:
                this.handleModeKey(keyCode);
                break;
            // After the player lost, -7 flips the board in every mode, not only against the AI.
            case 19:
                if (keyCode == -6 && !this.continuedGame) {
                    this.reviewing = true;
                    this.startGame();
                    this.requestState(21);
                }

                if (keyCode == -7) {
                    this.flipBoard = !this.flipBoard;
                    this.startGame();
                }
                break;
            // End of a replay: -6 replays again from the start and -7 starts a new game.
            case 23:
                if (keyCode == -6) {
                    this.reviewing = true;
                    this.startGame();
                    this.requestState(21);
                }

                if (keyCode == -7) {
                    if (!this.vsHuman) {
                        this.flipBoard = !this.flipBoard;
                    }

                    this.startGame();
                }
                break;
            // Notice that the replay is already at its first step; -6 returns to the replay.
            case 22:
                if (keyCode == -6) {
                    this.requestState(21);
                }
                break;
            case 20:
                this.handleMenuKey(keyCode);
                break;
            case 21:
                this.handleReplayKey(keyCode);
        }

    }

    /**
     * Called once per frame; frameCount drives tip rotation and blinking. In state 12 it moves the
     * animated piece, and in state 16 it checks the time limits and runs the AI.
     */
    public void update() {
        ++this.frameCount;
        switch (this.state) {
            case 0:
                ++this.blinkPhase;
                // blinkPhase cycles 0 to 7, and paint shows the prompt for values 0 to 3, so half
                // of each cycle.
                this.blinkPhase &= 7;
                break;
            case 4:
                if (this.phase == 1 || this.phase == 2 || this.phase == 4) {
                    this.nowTime = System.currentTimeMillis();
                    // Phases 1, 2 and 4 leave state 4 by themselves 500 ms after it was entered.
                    if (this.nowTime - this.stateStartTime > this.timeoutMs) {
                        if (this.phase == 1) {
                            this.redTimer.start();
                        }

                        this.requestState(16);
                    }
                }
                break;
            case 12:
                this.animateStep();
                break;
            case 16:
                // A ten-minute limit per side outside scored mode. Which end state a clock leads
                // to depends on flipBoard, and if both clocks pass 600 seconds on the same frame
                // the later request, 24, wins.
                if (!this.scoredMode && this.aiReady) {
                    if (this.blackTimer.seconds() >= 600 && !this.flipBoard) {
                        this.requestState(25);
                    }

                    if (this.redTimer.seconds() >= 600 && !this.flipBoard) {
                        this.requestState(24);
                    }

                    if (this.blackTimer.seconds() >= 600 && this.flipBoard) {
                        this.requestState(24);
                    }

                    if (this.redTimer.seconds() >= 600 && this.flipBoard) {
                        this.requestState(25);
                    }
                }

                // The AI searches only after a full paint, on its own turn, when no earlier step
                // is running, and never in a two-player game.
                if (this.drawing && blackTurn && this.aiReady && !this.vsHuman) {
                    this.runSearch();
                } else {
                    // Otherwise tips 5 to 11 rotate every 8 frames over a 54-frame cycle: frame 0
                    // shows tip 5, frame 8 tip 6, and tip 11 from frame 48 lasts 6 frames until
                    // the cycle starts over.
                    if (this.frameCount % 54 == 0) {
                        this.tipIndex = 5;
                    }

                    if (this.frameCount % 54 == 8) {
                        this.tipIndex = 6;
                    }

                    if (this.frameCount % 54 == 16) {
                        this.tipIndex = 7;
                    }

                    if (this.frameCount % 54 == 24) {
                        this.tipIndex = 8;
                    }

                    if (this.frameCount % 54 == 32) {
                        this.tipIndex = 9;
                    }

                    if (this.frameCount % 54 == 40) {
                        this.tipIndex = 10;
                    }

                    if (this.frameCount % 54 == 48) {
                        this.tipIndex = 11;
                    }
                }
        }

    }

    /**
     * Applies a pending state, if any. Every change releases host resources and resets blinkPhase,
     * subPhase and cursor before doing the entry work of the new state.
     */
    public void changeState() {
        if (this.pendingState >= 0) {
            this.host.releaseResources();
            this.state = this.pendingState;
            this.pendingState = -1;
            this.blinkPhase = this.subPhase = this.cursor = 0;
            switch (this.state) {
                case 0:
                    this.titleMusic.play();
                    GameHost.pause(50L);
                    break;
                case 1:
                    // The start menu drops the title background and loads the board image.
                    this.background = null;
                    this.boardImage = this.sprites.image(0);
                    GameHost.cleanUp();
                    break;
                case 4:
                    this.host.helpPage = 0;
                    // Starts the 500 ms window used by handleGameKey and update.
                    this.stateStartTime = System.currentTimeMillis();
                    break;
                case 17:
                default:
                    break;
                case 18:
                case 19:
                    // Both clocks stop once a game has ended.
                    this.redTimer.stop();
                    this.blackTimer.stop();
                    break;
                case 21:
                    // Replay starts at step 0 from the position that startGame has already reset.
                    this.reviewing = false;
                    this.replayStep = 0;
            }

        }
    }

    public void requestState(int nextState) {
        this.pendingState = nextState;
    }

    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws the screen for the current state. drawing stays false while this runs, so update
     * cannot start an AI step in the middle of a frame.
     */
    public void paint(Graphics g) {
        this.drawing = false;
        g.setFont(GameHost.font);
        switch (this.state) {
            case 0:
                this.fillScreen(g, 16777215);
                g.drawImage(this.background, 0, 0, 20);
                // Outlined text: it is drawn in black at four one-pixel offsets, then in white in
                // the middle. Anchor 17 is TOP | HCENTER.
                if (this.blinkPhase < 4) {
                    g.setColor(0);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", (128 >> 1) - 1, 80, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", (128 >> 1) + 1, 80, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 128 >> 1, 81, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 128 >> 1, 79, 17);
                    g.setColor(16777215);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 128 >> 1, 80, 17);
                }

                g.setColor(0);
                // Shadow first, then white on top, anchored by 33, which is BOTTOM | HCENTER.
                g.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", (128 >> 1) + 1, 128 - 13 + 1, 33);
                g.drawString("www.studio.example", (128 >> 1) + 1, 128, 33);
                g.setColor(16777215);
                g.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", 128 >> 1, 128 - 13, 33);
                g.drawString("www.studio.example", 128 >> 1, 128 - 1, 33);
                break;
            case 1:
                this.drawStartMenu(g);
                break;
            case 2:
            case 26:
            case 27:
                this.drawAvatarPicker(g);
                break;
            case 3:
                this.host.drawAbout(g);
                break;
            case 4:
                switch (this.phase) {
                    case 0:
                        this.host.drawHelpPage(g);
                        break;
                    case 1:
                        this.drawBoard(g);
                        break;
                    case 2:
                        this.drawBoard(g);
                        break;
                    case 3:
                        this.drawBoard(g);
                        break;
                    case 4:
                        this.drawBoard(g);
                }
                break;
            case 11:
                this.drawPrompt(g);
                break;
            case 12:
                this.drawAnimatedBoard(g);
                break;
            case 16:
                // While the AI searches (searchIdle false) only the notice is drawn.
                if (!this.searchIdle) {
                    this.drawThinkingNotice(g);
                } else {
                    this.drawBoard(g);
                }
                break;
            case 17:
            default:
                break;
            case 18:
                this.drawBoard(g);
                this.drawPanel(g, 0, 80, 128, 48);
                g.setColor(16711680);
                // Against the AI only the player reaches state 18, so the message depends only on
                // whether the AI resigned. In a two-player game board.side names the winner, since
                // applyMove leaves it unchanged when a general is taken.
                if (!this.vsHuman) {
                    if (!this.opponentResigned) {
                        g.drawString("\u4f60\u592a\u5f3a\u4e86!", 64, 88, 17);
                    } else {
                        g.drawString("\u5bf9\u624b\u8ba4\u8f93!", 64, 88, 17);
                    }
                } else if (this.board.side == 0) {
                    g.drawString("\u7ea2\u65b9\u83b7\u80dc", 64, 88, 17);
                } else {
                    g.drawString("\u9ed1\u65b9\u83b7\u80dc", 64, 88, 17);
                }

                // The replay key is offered only when a recorded history exists.
                if (!this.continuedGame) {
                    this.drawLeftKeyLabel(g, "\u590d\u76d8", 0);
                }

                this.drawRightKeyLabel(g, "\u518d\u4e0b\u4e00\u76d8", 0);
                break;
            case 19:
                this.drawBoard(g);
                this.drawPanel(g, 0, 80, 128, 48);
                g.setColor(0);
                g.drawString("\u4f60\u6302\u4e86....", 64, 88, 17);
                if (!this.continuedGame) {
                    this.drawLeftKeyLabel(g, "\u590d\u76d8", 0);
                }

                this.drawRightKeyLabel(g, "\u518d\u4e0b\u4e00\u76d8", 0);
                break;
            case 20:
                this.drawBoard(g);
                this.drawSettings(g);
                break;
            case 21:
                this.drawBoard(g);
                // Replay screen; handleReplayKey maps -6 to a step back and -7 to a step forward.
                this.drawPanel(g, 0, 114, 128, 32);
                g.setColor(0);
                g.drawString("\u63095\u7ed3\u675f", 64, 114, 17);
                this.drawLeftKeyLabel(g, "\u4e0a\u6b65", 0);
                this.drawRightKeyLabel(g, "\u4e0b\u6b65", 0);
                break;
            case 22:
                this.drawBoard(g);
                this.drawPanel(g, 0, 96, 128, 32);
                g.setColor(0);
                g.drawString("\u65e0\u6cd5\u5411\u4e0a", 64, 98, 17);
                this.drawLeftKeyLabel(g, "\u786e\u5b9a", 0);
                break;
            case 23:
                this.drawBoard(g);
                this.drawPanel(g, 0, 96, 128, 32);
                g.setColor(0);
                g.drawString("\u590d\u76d8\u7ed3\u675f", 64, 98, 17);
                this.drawLeftKeyLabel(g, "\u91cd\u6765", 0);
                this.drawRightKeyLabel(g, "\u7ed3\u675f", 0);
                break;
            case 24:
                this.drawPanel(g, 0, 80, 128, 48);
                g.setColor(0);
                g.drawString("\u7ea2\u65b9\u8d85\u65f6", 64, 88, 17);
                if (!this.continuedGame) {
                    this.drawLeftKeyLabel(g, "\u590d\u76d8", 0);
                }

                this.drawRightKeyLabel(g, "\u518d\u4e0b\u4e00\u76d8", 0);
                break;
            case 25:
                this.drawPanel(g, 0, 80, 128, 48);
                g.setColor(0);
                g.drawString("\u9ed1\u65b9\u8d85\u65f6", 64, 88, 17);
                if (!this.continuedGame) {
                    this.drawLeftKeyLabel(g, "\u590d\u76d8", 0);
                }

                this.drawRightKeyLabel(g, "\u518d\u4e0b\u4e00\u76d8", 0);
                break;
            case 28:
                this.drawModeSelect(g);
        }

        this.drawing = true;
    }

    /**
     * Key labels are drawn by the host; offset is passed on unchanged.
     */
    public void drawLeftKeyLabel(Graphics g, String text, int offset) {
        this.host.drawLeftKeyLabel(g, text, offset);
    }

    public void drawRightKeyLabel(Graphics g, String text, int offset) {
        this.host.drawRightKeyLabel(g, text, offset);
    }

    private void drawSettings(Graphics g) {
        int top = 20;
        this.drawPanel(g, 0, 0, 128, 128);
        if (!this.flipBoard) {
            this.drawPieceAt(g, 2, top + this.cursor * 13, this.redFrames[1]);
        } else {
            this.drawPieceAt(g, 2, top + this.cursor * 13, this.blackFrames[1]);
        }

        for (int line = 0; line < 7; ++line) {
            g.setColor(0);
            if (this.continuedGame && line == 4) {
                g.setColor(12434106);
            }

            int offset = line << 2;
            if (line == 2 && SoundToggle.level == 0) {
                offset = 28;
            }

            g.drawSubstring(this.settingsText, offset, 4, 40, top + 13 * line, 20);
        }

        this.drawLeftKeyLabel(g, "\u786e\u5b9a", 0);
        this.drawRightKeyLabel(g, "\u8fd4\u56de", 0);
    }

    private void drawStartMenu(Graphics g) {
        this.fillScreen(g, 15786160);
        g.setColor(5255168);
        g.drawRect(0, 0, 127, 127);
        int y = 18;
        this.drawPanel(g, 18, y - 4, 92, 80);
        this.drawPieceAt(g, 2, y + this.cursor * 13, this.redFrames[0]);

        for (int item = 0; item < 5; ++item) {
            int offset = item << 2;
            g.setColor(0);
            if (this.saves.readByte(268500992) == 0 && item == 1) {
                g.setColor(12434106);
            }

            g.drawSubstring(this.startMenuText, offset, 4, 128 >> 1, y, 17);
            y += 13;
        }

    }

    /**
     * A filled rectangle with 16 by 16 corner frames 0 to 3 and a double border between them, one
     * line on the edge and one 2 pixels inside. With w or h below 32 the corners overlap.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(16772795);
        g.fillRect(x, y, w, h);
        this.panelSprites.draw(g, x, y, 0, 0);
        this.panelSprites.draw(g, x + w - 16, y, 1, 0);
        this.panelSprites.draw(g, x, y + h - 16, 2, 0);
        this.panelSprites.draw(g, x + w - 16, y + h - 16, 3, 0);
        g.setColor(7820578);
        g.drawLine(x + 16, y, x + w - 16, y);
        g.drawLine(x + 16, y + h - 1, x + w - 16, y + h - 1);
        g.drawLine(x, y + 16, x, y + h - 16);
        g.drawLine(x + w - 1, y + 16, x + w - 1, y + h - 16);
        g.setColor(16768443);
        g.drawLine(x + 16, y + 2, x + w - 16, y + 2);
        g.drawLine(x + 16, y + h - 3, x + w - 16, y + h - 3);
        g.drawLine(x + 2, y + 16, x + 2, y + h - 16);
        g.drawLine(x + w - 3, y + 16, x + w - 3, y + h - 16);
    }

    /**
     * Keys in state 4. Nothing counts until 500 ms after the state began. In phase 0, help, -7
     * returns to whichever screen opened it and left and right turn pages; phases 3 and 5 go on at
     * any key.
     */
    private void handleGameKey(int keyCode) {
        this.nowTime = System.currentTimeMillis();
        if (this.nowTime - this.stateStartTime >= this.timeoutMs) {
            switch (this.phase) {
                case 0:
                    switch (keyCode) {
                        // After the request this falls through to the break.
                        case -7:
                            if (this.helpFromStartMenu) {
                                this.requestState(1);
                            } else {
                                this.requestState(20);
                            }
                        case -6:
                        case -5:
                        default:
                            break;
                        case -4:
                        case 54:
                            // Pages through the help text, clamped to 0..helpPageCount - 1
                            // without wrapping.
                            this.host.helpPage = nextIndex(this.host.helpPage, this.host.helpPageCount, false);
                            break;
                        case -3:
                        case 52:
                            this.host.helpPage = prevIndex(this.host.helpPage, this.host.helpPageCount, false);
                    }
                    break;
                case 3:
                    if (keyCode != 268435455) {
                        this.requestState(16);
                    }
                    break;
                case 5:
                    if (keyCode != 268435455) {
                        this.requestState(20);
                    }
            }

        }
    }

    /**
     * Replay keys: -7 steps forward, -6 back, 53 ends by starting a new game. A step that cannot
     * be made shows state 23 at the end or 22 at the start.
     */
    public void handleReplayKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (!this.stepForward()) {
                    this.requestState(23);
                }
                break;
            case -6:
                if (!this.stepBackward()) {
                    this.requestState(22);
                }
                break;
            case 53:
                if (!this.vsHuman) {
                    this.flipBoard = !this.flipBoard;
                }

                this.startGame();
        }

    }

    /**
     * frame indexes a sheet of 13 by 13 cells, seven per row, so frame 10 is column 3, row 1.
     * Negative frames draw nothing, and the 20-pixel shift clears the portrait strip left of the
     * board.
     */
    public void drawPieceAt(Graphics g, int x, int y, int frame) {
        if (frame >= 0) {
            int col = frame % 7;
            int row = (frame - col) / 7;
            this.pieceSprites.draw(g, x + 20, y, col, row);
        }
    }

    /**
     * Draws the board, portraits, clocks or scores, every piece still on the board, the move
     * frames, the cursor and the tip bar. Squares are 12 pixels and 1-based, so column 8, row 8
     * lands at x 84 + 20 = 104, y 84.
     */
    public void drawBoard(Graphics g) {
        g.drawImage(this.boardImage, 0, 0, 20);
        this.headSprites.draw(g, 0, 0, this.blackAvatar, 0);
        if (this.vsHuman) {
            this.headSprites.draw(g, 0, 93, this.redAvatar, 0);
        } else {
            g.drawImage(this.bottomBar, 0, 93, 20);
        }

        if (!this.flipBoard) {
            // The upper image hides every sixth frame while blackTurn is set, the lower one while
            // it is not.
            if (this.frameCount % 6 != 0 || !blackTurn) {
                g.drawImage(this.redHead, 2, 26, 20);
            }

            if (this.frameCount % 6 != 0 || blackTurn) {
                g.drawImage(this.blackHead, 2, 76, 20);
            }
        } else {
            if (this.frameCount % 6 != 0 || !blackTurn) {
                g.drawImage(this.blackHead, 2, 26, 20);
            }

            if (this.frameCount % 6 != 0 || blackTurn) {
                g.drawImage(this.redHead, 2, 76, 20);
            }
        }

        if (this.scoredMode) {
            g.drawString(this.blackScore + "", 7, 43, 20);
            g.drawString(this.redScore + "", 7, 65, 20);
        } else {
            this.drawTimers(g);
        }

        int piece;
        if (!this.flipBoard) {
            for (piece = 0; piece < 32; ++piece) {
                // Column 0 marks a taken piece, so it is skipped. The picked piece is left for the
                // pass below so that it lands on top.
                if (this.board.pieceCols[piece] != 0 && piece != this.selectedPiece) {
                    this.drawPieceAt(g, (this.board.pieceCols[piece] - 1) * 12, (this.board.pieceRows[piece] - 1) * 12, this.redFrames[piece]);
                }
            }

            if (this.selectedPiece != 32) {
                // A picked piece blinks by skipping every sixth frame.
                if (this.pieceSelected) {
                    if (this.frameCount % 6 != 0 && this.board.pieceCols[this.selectedPiece] != 0) {
                        this.drawPieceAt(g, (this.board.pieceCols[this.selectedPiece] - 1) * 12, (this.board.pieceRows[this.selectedPiece] - 1) * 12, this.redFrames[this.selectedPiece]);
                    }
                } else if (this.board.pieceCols[this.selectedPiece] != 0) {
                    this.drawPieceAt(g, (this.board.pieceCols[this.selectedPiece] - 1) * 12, (this.board.pieceRows[this.selectedPiece] - 1) * 12, this.redFrames[this.selectedPiece]);
                }
            }
        } else {
            for (piece = 0; piece < 32; ++piece) {
                if (this.board.pieceCols[piece] != 0 && piece != this.selectedPiece) {
                    this.drawPieceAt(g, (this.board.pieceCols[piece] - 1) * 12, (this.board.pieceRows[piece] - 1) * 12, this.blackFrames[piece]);
                }
            }

            if (this.selectedPiece != 32) {
                if (this.pieceSelected) {
                    if (this.frameCount % 6 != 0 && this.board.pieceCols[this.selectedPiece] != 0) {
                        this.drawPieceAt(g, (this.board.pieceCols[this.selectedPiece] - 1) * 12, (this.board.pieceRows[this.selectedPiece] - 1) * 12, this.blackFrames[this.selectedPiece]);
                    }
                } else if (this.board.pieceCols[this.selectedPiece] != 0) {
                    this.drawPieceAt(g, (this.board.pieceCols[this.selectedPiece] - 1) * 12, (this.board.pieceRows[this.selectedPiece] - 1) * 12, this.blackFrames[this.selectedPiece]);
                }
            }
        }

        // Frames the AI's last move, one colour on its source square and another on its target.
        if (this.fromCol != 0) {
            g.setColor(16772744);
            g.drawRect((this.fromCol - 1) * 12 + 20, (this.fromRow - 1) * 12, 12, 12);
            g.setColor(5635874);
            g.drawRect((this.toCol - 1) * 12 + 20, (this.toRow - 1) * 12, 12, 12);
        }

        if (this.pieceSelected) {
            g.setColor(38, 6, 69);
        } else {
            g.setColor(3351295);
        }

        // With a piece picked the cursor is a frame. Otherwise the marker image shows it, but only
        // while keys can move it: on red's turn or in a two-player game.
        if (this.cursorCol != 0) {
            if (this.pieceSelected) {
                g.drawRect((this.cursorCol - 1) * 12 + 20, (this.cursorRow - 1) * 12, 12, 12);
            }

            if ((!blackTurn || this.vsHuman) && !this.pieceSelected) {
                g.drawImage(this.moveMarker, (this.cursorCol - 1) * 12 + 20 + 2, (this.cursorRow - 1) * 12 + 2, 20);
            }
        }

        if (this.selectCol != 0) {
            g.drawRect((this.selectCol - 1) * 12 + 20, (this.selectRow - 1) * 12, 12, 12);
        }

        // Tip bar across the bottom 10 pixel rows.
        g.setColor(131);
        g.fillRect(0, 118, 128, 10);
        g.setColor(16777215);
        g.drawSubstring(this.tipText, this.tipStarts[this.tipIndex], this.tipLengths[this.tipIndex], 64, 118, 17);
    }

    /**
     * Prompt for menuChoice drawn over the board. Choice 3 shows two fixed lines instead of a slot
     * from promptText.
     */
    public void drawPrompt(Graphics g) {
        this.drawBoard(g);
        this.drawPanel(g, 0, 76, 128, 52);
        g.setColor(0);
        if (this.menuChoice == 3) {
            g.drawString("\u53d6\u6863\u540e\u65e0\u6cd5\u590d\u76d8\u6094\u68cb", 64, 89, 17);
            g.drawString("\u786e\u5b9a\u5b58\u50a8\u4e48\uff1f", 64, 102, 17);
        } else {
            g.drawSubstring(this.promptText, this.menuChoice * 6, 6, 64, 89, 17);
        }

        this.drawLeftKeyLabel(g, "\u786e\u5b9a", 0);
        this.drawRightKeyLabel(g, "\u8fd4\u56de", 0);
    }

    /**
     * Same as drawBoard, except the piece animPiece is drawn at animX, animY while it moves.
     */
    public void drawAnimatedBoard(Graphics g) {
        g.drawImage(this.boardImage, 0, 0, 20);
        this.headSprites.draw(g, 0, 0, this.blackAvatar, 0);
        if (this.vsHuman) {
            this.headSprites.draw(g, 0, 93, this.redAvatar, 0);
        } else {
            g.drawImage(this.bottomBar, 0, 93, 20);
        }

        if (!this.flipBoard) {
            if (this.frameCount % 6 != 0 || !blackTurn) {
                g.drawImage(this.redHead, 2, 26, 20);
            }

            if (this.frameCount % 6 != 0 || blackTurn) {
                g.drawImage(this.blackHead, 2, 76, 20);
            }
        } else {
            if (this.frameCount % 6 != 0 || !blackTurn) {
                g.drawImage(this.blackHead, 2, 26, 20);
            }

            if (this.frameCount % 6 != 0 || blackTurn) {
                g.drawImage(this.redHead, 2, 76, 20);
            }
        }

        if (this.scoredMode) {
            g.drawString(this.blackScore + "", 7, 43, 20);
            g.drawString(this.redScore + "", 7, 65, 20);
        } else {
            this.drawTimers(g);
        }

        int piece;
        if (!this.flipBoard) {
            for (piece = 0; piece < 32; ++piece) {
                if (this.board.pieceCols[piece] != 0 && piece != this.animPiece) {
                    this.drawPieceAt(g, (this.board.pieceCols[piece] - 1) * 12, (this.board.pieceRows[piece] - 1) * 12, this.redFrames[piece]);
                }
            }

            // The moving piece is drawn last at its pixel position. Its table entry still points
            // at the source square, since applyMove only runs in finishAnimation.
            if (this.board.pieceCols[this.animPiece] != 0 && this.animPiece != 32) {
                this.drawPieceAt(g, this.animX, this.animY, this.redFrames[this.animPiece]);
            }
        } else {
            for (piece = 0; piece < 32; ++piece) {
                if (this.board.pieceCols[piece] != 0 && piece != this.animPiece) {
                    this.drawPieceAt(g, (this.board.pieceCols[piece] - 1) * 12, (this.board.pieceRows[piece] - 1) * 12, this.blackFrames[piece]);
                }
            }

            if (this.board.pieceCols[this.animPiece] != 0 && this.animPiece != 32) {
                this.drawPieceAt(g, this.animX, this.animY, this.blackFrames[this.animPiece]);
            }
        }

        if (this.fromCol != 0) {
            g.setColor(16772744);
            g.drawRect((this.fromCol - 1) * 12 + 20, (this.fromRow - 1) * 12, 12, 12);
            g.setColor(5635874);
            g.drawRect((this.toCol - 1) * 12 + 20, (this.toRow - 1) * 12, 12, 12);
        }

        if (this.pieceSelected) {
            g.setColor(38, 6, 69);
        } else {
            g.setColor(3351295);
        }

        if (this.cursorCol != 0) {
            if (this.pieceSelected) {
                g.drawRect((this.cursorCol - 1) * 12 + 20, (this.cursorRow - 1) * 12, 12, 12);
            }

            if ((!blackTurn || this.vsHuman) && !this.pieceSelected) {
                g.drawImage(this.moveMarker, (this.cursorCol - 1) * 12 + 20 + 2, (this.cursorRow - 1) * 12 + 2, 20);
            }
        }

        if (this.selectCol != 0) {
            g.drawRect((this.selectCol - 1) * 12 + 20, (this.selectRow - 1) * 12, 12, 12);
        }

        g.setColor(131);
        g.fillRect(0, 118, 128, 10);
        g.setColor(16777215);
        g.drawSubstring(this.tipText, this.tipStarts[this.tipIndex], this.tipLengths[this.tipIndex], 64, 118, 17);
    }

    /**
     * Drawn in state 16 while the AI searches. Only the pointer image, shown every other frame,
     * the portraits, the clocks and tip 3 appear; the board itself is not drawn.
     */
    public void drawThinkingNotice(Graphics g) {
        if (this.frameCount % 2 == 0) {
            g.drawImage(this.pointerImage, 7, 54, 20);
        }

        if (!this.flipBoard) {
            if (this.frameCount % 6 != 0 || !blackTurn) {
                g.drawImage(this.redHead, 2, 26, 20);
            }

            if (this.frameCount % 6 != 0 || blackTurn) {
                g.drawImage(this.blackHead, 2, 76, 20);
            }
        } else {
            if (this.frameCount % 6 != 0 || !blackTurn) {
                g.drawImage(this.blackHead, 2, 26, 20);
            }

            if (this.frameCount % 6 != 0 || blackTurn) {
                g.drawImage(this.redHead, 2, 76, 20);
            }
        }

        g.setColor(16777215);
        if (this.scoredMode) {
            g.drawString(this.blackScore + "", 7, 43, 20);
            g.drawString(this.redScore + "", 7, 65, 20);
        } else {
            this.drawTimers(g);
        }

        // Forces tip 3. update skips its rotation while searching, so this tip stays until the
        // search ends.
        this.tipIndex = 3;
        g.setColor(131);
        g.fillRect(0, 118, 128, 11);
        g.setColor(16777215);
        g.drawSubstring(this.tipText, this.tipStarts[this.tipIndex], this.tipLengths[this.tipIndex], 64, 118, 17);
    }

    /**
     * Clocks as minutes:seconds without zero padding. 545 seconds gives 9 minutes 5 seconds, shown
     * as "9:5" in the warning colour because minutes reached 9, one minute before update's
     * 600-second limit.
     */
    public void drawTimers(Graphics g) {
        int redTotal = this.redTimer.seconds();
        int blackTotal = this.blackTimer.seconds();
        int redSeconds = redTotal % 60;
        int blackSeconds = blackTotal % 60;
        int redMinutes = (redTotal - redSeconds) / 60;
        int blackMinutes = (blackTotal - blackSeconds) / 60;
        if (blackMinutes < 9) {
            g.setColor(16777215);
        } else {
            g.setColor(16711680);
        }

        g.drawString(blackMinutes + ":" + blackSeconds, 10, 43, 17);
        if (redMinutes < 9) {
            g.setColor(16777215);
        } else {
            g.setColor(16711680);
        }

        g.drawString(redMinutes + ":" + redSeconds, 10, 65, 17);
    }

    /**
     * Four portraits on a 2 by 2 grid: head i sits at x 20 + 64 * (i % 2), y 17 + 48 * (i / 2), so
     * head 3 is at 84, 65. Two frames of slightly different size mark the cursor.
     */
    public void drawAvatarPicker(Graphics g) {
        this.fillScreen(g, 15786160);
        g.setColor(5255168);
        g.drawRect(0, 0, 127, 127);
        g.setColor(0);
        if (this.state == 26) {
            g.drawString("\u9009\u62e9\u7ea2\u65b9\u5934\u50cf", 64, 2, 17);
        } else if (this.state == 27) {
            g.drawString("\u9009\u62e9\u9ed1\u65b9\u5934\u50cf", 64, 2, 17);
        } else if (this.state == 2) {
            g.drawString("\u9009\u62e9\u5bf9\u624b", 64, 2, 17);
        }

        for (int head = 0; head < 4; ++head) {
            this.headSprites.draw(g, 20 + head % 2 * 64, (head >> 1) * 48 + 17, head, 0);
        }

        g.setColor(255);
        g.drawRect(20 + this.cursor % 2 * 64, (this.cursor >> 1) * 48 + 17, 22, 26);
        g.setColor(65280);
        g.drawRect(19 + this.cursor % 2 * 64, (this.cursor >> 1) * 48 + 16, 23, 27);
        this.drawLeftKeyLabel(g, "\u9009\u62e9", 0);
        this.drawRightKeyLabel(g, "\u8fd4\u56de", 0);
    }

    /**
     * Mode screen with two rows of two options each. A frame marks the chosen option of each row,
     * vsHuman on the top row and scoredMode on the bottom one.
     */
    public void drawModeSelect(Graphics g) {
        this.fillScreen(g, 15786160);
        g.setColor(5255168);
        g.drawRect(0, 0, 127, 127);
        g.setColor(0);
        g.drawString("\u9009\u62e9\u6a21\u5f0f", 64, 2, 17);
        int leftX = 32;
        int rightX = 96;
        int topY = 32;
        int bottomY = 80;
        int boxWidth = 52;
        int boxHeight = 17;
        g.drawString("\u4eba\u673a\u6a21\u5f0f", leftX, topY, 17);
        g.drawString("\u4eba\u4eba\u6a21\u5f0f", rightX, topY, 17);
        g.drawString("\u5feb\u68cb\u6a21\u5f0f", leftX, bottomY, 17);
        g.drawString("\u80dc\u8d1f\u6a21\u5f0f", rightX, bottomY, 17);
        int frameColor = 255;
        int shadowColor = 65280;
        // Cursor 0 is the top row (vsHuman) and 1 the bottom row (scoredMode); the head image marks
        // the current row.
        if (this.cursor == 0) {
            g.drawImage(this.blackHead, 2, topY - 20, 20);
        } else {
            g.drawImage(this.blackHead, 2, bottomY - 20, 20);
        }

        if (this.vsHuman) {
            this.drawFrameBox(g, rightX - (boxWidth >> 1) - 1, topY - 2, boxWidth, boxHeight, frameColor, shadowColor);
        } else {
            this.drawFrameBox(g, leftX - (boxWidth >> 1) - 1, topY - 2, boxWidth, boxHeight, frameColor, shadowColor);
        }

        if (this.scoredMode) {
            this.drawFrameBox(g, rightX - (boxWidth >> 1) - 1, bottomY - 2, boxWidth, boxHeight, frameColor, shadowColor);
        } else {
            this.drawFrameBox(g, leftX - (boxWidth >> 1) - 1, bottomY - 2, boxWidth, boxHeight, frameColor, shadowColor);
        }

        this.drawLeftKeyLabel(g, "\u786e\u5b9a", 0);
        this.drawRightKeyLabel(g, "\u8fd4\u56de", 0);
    }

    public void drawFrameBox(Graphics g, int x, int y, int w, int h, int color, int shadowColor) {
        g.setColor(color);
        g.drawRect(x + 1, y + 1, w - 1, h - 1);
    }

    /**
     * Resets the position, selection, highlights and clocks for a new game and requests state 4,
     * phase 1. The history is cleared unless reviewing is set, so a replay can reuse it. With
     * flipBoard set, side 1 moves first.
     */
    public void startGame() {
        this.menuChoice = 0;
        this.stateStartTime = 0L;
        this.nowTime = 0L;
        this.searching = false;
        this.board.resetPosition();
        this.fromCol = 0;
        this.fromRow = 0;
        this.toCol = 0;
        this.toRow = 0;
        this.moveFromCol = 0;
        this.moveFromRow = 0;
        this.moveToCol = 0;
        this.moveToRow = 0;
        this.capturedPiece = 32;
        this.targetPiece = 32;
        this.opponentResigned = false;
        this.cursorCol = 8;
        this.cursorRow = 8;
        this.pieceSelected = false;
        this.selectCol = 0;
        this.selectRow = 0;
        this.selectedPiece = 32;
        this.continuedGame = false;
        if (!this.reviewing) {
            this.board.clearHistory();
        }

        // blackTurn and board.side must agree from here on; each later toggle flips both.
        blackTurn = this.flipBoard;
        if (this.flipBoard) {
            this.board.side = 1;
        } else {
            this.board.side = 0;
        }

        this.redTimer.reset();
        this.redTimer.stop();
        this.blackTimer.reset();
        this.blackTimer.stop();
        // Phase 1 goes on to play 500 ms later and starts red's clock then.
        this.phase = 1;
        this.tipIndex = 0;
        this.requestState(4);
    }

    /**
     * Portrait keys for states 2, 26 and 27.
     */
    public void handleAvatarKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (this.state == 27) {
                    this.requestState(26);
                } else {
                    this.requestState(28);
                }
                break;
            case -6:
                // A two-player game picks red in 26, then black in 27; against the AI, state 2
                // picks the opponent directly. Both paths end by clearing the scores and starting
                // a game.
                if (this.state == 26) {
                    this.redAvatar = this.cursor;
                    this.requestState(27);
                } else {
                    this.blackAvatar = this.cursor;
                    this.flipBoard = false;
                    this.blackScore = 0;
                    this.redScore = 0;
                    // Board.margin is read by searchFullDepth. A larger margin lets the AI pass up
                    // better moves more often, most with head 0 and least with head 3.
                    switch (this.blackAvatar) {
                        case 0:
                            Board.margin = 200;
                            break;
                        case 1:
                            Board.margin = 150;
                            break;
                        case 2:
                            Board.margin = 100;
                            break;
                        case 3:
                            Board.margin = 50;
                    }

                    SoundToggle.stopAll();
                    this.startGame();
                }
                break;
            case -4:
            case 54:
                this.cursor = nextIndex(this.cursor, 4, true);
                break;
            case -3:
            case 52:
                this.cursor = prevIndex(this.cursor, 4, true);
                break;
            case -2:
            case 56:
                // Down and up jump a row on the 2 by 2 grid: 1 goes to 3 and 3 back to 1, and up
                // from 0 gives (0 - 2 + 4) % 4 = 2.
                this.cursor = (this.cursor + 2) % 4;
                break;
            case -1:
            case 50:
                this.cursor = (this.cursor - 2 + 4) % 4;
        }

    }

    /**
     * Mode keys: up and down switch row, left and right toggle that row's option, and -6 opens the
     * portrait picker that fits the mode.
     */
    public void handleModeKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.requestState(1);
                break;
            case -6:
                if (this.vsHuman) {
                    this.requestState(26);
                } else {
                    this.requestState(2);
                }
            case -5:
            default:
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                if (this.cursor == 0) {
                    this.vsHuman = !this.vsHuman;
                }

                if (this.cursor == 1) {
                    this.scoredMode = !this.scoredMode;
                }
                break;
            case -2:
            case 56:
                // With two rows, stepping back with wrap swaps 0 and 1, so both directions act the
                // same.
                this.cursor = prevIndex(this.cursor, 2, true);
                break;
            case -1:
            case 50:
                this.cursor = prevIndex(this.cursor, 2, true);
        }

    }

    /**
     * Keys during play. The cursor stays within columns 1 to 9 and rows 1 to 10, and -6 opens the
     * menu. 53 first picks a piece of the side to move, then, on another square, tries to move it
     * there.
     */
    public void handleMoveKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case 51:
                // Drops the pick and returns the cursor to the picked square.
                if (this.pieceSelected) {
                    this.cursorCol = this.selectCol;
                    this.cursorRow = this.selectRow;
                    this.selectCol = 0;
                    this.selectRow = 0;
                    this.selectedPiece = 32;
                    this.pieceSelected = false;
                }
                break;
            case -6:
                this.requestState(20);
            case -5:
            default:
                break;
            case -4:
            case 54:
                if (this.cursorCol < 9) {
                    ++this.cursorCol;
                }
                break;
            case -3:
            case 52:
                if (this.cursorCol > 1) {
                    --this.cursorCol;
                }
                break;
            case -2:
            case 56:
                if (this.cursorRow < 10) {
                    ++this.cursorRow;
                }
                break;
            case -1:
            case 50:
                if (this.cursorRow > 1) {
                    --this.cursorRow;
                }
                break;
            case 53:
                // With nothing picked, only a piece of the side to move can be picked.
                if (this.board.pieceSides[this.board.grid[this.cursorCol][this.cursorRow]] != this.board.side && !this.pieceSelected) {
                    break;
                }

                if (!this.pieceSelected) {
                    this.selectedPiece = this.board.grid[this.cursorCol][this.cursorRow];
                    this.selectCol = this.cursorCol;
                    this.selectRow = this.cursorRow;
                    this.pieceSelected = true;
                    break;
                }

                // Pressing on the picked square or on another piece of one's own does nothing; -7
                // or 51 must drop the pick first.
                if (this.selectCol == this.cursorCol && this.selectRow == this.cursorRow || this.board.pieceSides[this.board.grid[this.cursorCol][this.cursorRow]] == this.board.side) {
                    break;
                }

                if (this.isLegalMove(this.selectedPiece, this.selectCol, this.selectRow, this.cursorCol, this.cursorRow)) {
                    this.moveFromCol = this.selectCol;
                    this.moveFromRow = this.selectRow;
                    this.moveToCol = this.cursorCol;
                    this.moveToRow = this.cursorRow;
                    // The step is recorded before applyMove so it carries the piece that stood on
                    // the target.
                    this.capturedPiece = this.board.grid[this.moveToCol][this.moveToRow];
                    this.board.recordMove(this.selectedPiece, this.moveFromCol, this.moveFromRow, this.capturedPiece, this.moveToCol, this.moveToRow);
                    // true means the opponent's general was taken. The game ends in state 18 and
                    // the mover scores; against the AI only redScore grows here.
                    if (this.applyMove(this.selectedPiece, this.selectCol, this.selectRow, this.cursorCol, this.cursorRow)) {
                        this.requestState(18);
                        if (this.vsHuman) {
                            if (this.board.side == 1) {
                                ++this.blackScore;
                            } else {
                                ++this.redScore;
                            }
                        } else {
                            ++this.redScore;
                        }
                    } else {
                        this.moveSound.playOnce();
                        // isInCheck runs after applyMove has switched sides, so it tests the new
                        // position.
                        if (this.isInCheck()) {
                            GameHost.alert(50, 120);
                        }

                        this.phase = 4;
                        this.tipIndex = 2;
                        this.requestState(4);
                    }

                    // After applyMove, board.side is the side now to move, and its clock starts;
                    // after a general capture it is unchanged. Against the AI only red's clock
                    // stops here, and startSearch starts black's.
                    if (this.vsHuman) {
                        if (this.board.side == 1) {
                            this.redTimer.stop();
                            this.blackTimer.start();
                        } else {
                            this.redTimer.start();
                            this.blackTimer.stop();
                        }
                    } else {
                        this.redTimer.stop();
                    }
                } else {
                    // A refused move keeps the pick and shows tip 4 in phase 3 until a key is
                    // pressed.
                    this.phase = 3;
                    this.tipIndex = 4;
                    this.requestState(4);
                }
        }

    }

    /**
     * Checks a player move between 1-based squares. Side 1 in a two-player game goes through
     * isLegalMirrorMove. Otherwise the target must suit the piece kind in isAllowedSquare, must
     * not hold a piece of the mover's side, and the shape of the move must fit the kind.
     */
    public boolean isLegalMove(int piece, int srcCol, int srcRow, int dstCol, int dstRow) {
        boolean found = true;
        if (this.board.side == 1 && this.vsHuman) {
            return this.isLegalMirrorMove(piece, srcCol, srcRow, dstCol, dstRow);
        } else {
            int midCol = 0;
            int midRow = 0;
            if (!this.isAllowedSquare(this.board.pieceKinds[piece], dstCol, dstRow)) {
                // a general may still take the other general when nothing stands between them on the file
                if (this.board.pieceKinds[piece] == 0 || this.board.pieceKinds[piece] == 7) {
                    // Example: a kind-0 piece may take a kind-7 piece when the first occupied
                    // square up its own column, scanning from srcRow - 1 toward row 1, holds a
                    // kind-7 piece. The scan covers the source column only.
                    if (this.board.pieceKinds[piece] == 0 && this.board.pieceKinds[this.board.grid[dstCol][dstRow]] == 7) {
                        found = false;

                        for (int row = srcRow - 1; row > 0; --row) {
                            if (this.board.grid[srcCol][row] != 32) {
                                if (this.board.pieceKinds[this.board.grid[srcCol][row]] == 7) {
                                    found = true;
                                }
                                break;
                            }
                        }

                        if (found) {
                            return true;
                        }

                        return false;
                    }

                    // Also reached for kind 7: a kind-7 piece may take a kind-0 piece when the
                    // first occupied square below it on its column holds kind 0.
                    if (this.board.pieceKinds[this.board.grid[dstCol][dstRow]] == 0) {
                        found = false;

                        for (int row = srcRow + 1; row < 11; ++row) {
                            if (this.board.grid[srcCol][row] != 32) {
                                if (this.board.pieceKinds[this.board.grid[srcCol][row]] == 0) {
                                    found = true;
                                }
                                break;
                            }
                        }

                        if (found) {
                            return true;
                        }

                        return false;
                    }

                    return false;
                }

                return false;
            } else {
                // Side 0 pieces cannot land on side 0 pieces, and side 1 pieces cannot land on
                // side 1 pieces.
                if (this.board.pieceSides[piece] == 0) {
                    if (this.board.grid[dstCol][dstRow] != 32 && this.board.pieceSides[this.board.grid[dstCol][dstRow]] == 0) {
                        return false;
                    }
                } else if (this.board.pieceSides[piece] == 1 && this.board.grid[dstCol][dstRow] != 32 && this.board.pieceSides[this.board.grid[dstCol][dstRow]] == 1) {
                    return false;
                }

                switch (this.board.pieceKinds[piece]) {
                    // Kinds 0 and 7: one orthogonal step.
                    case 0:
                    case 7:
                        if (Math.abs(srcRow - dstRow) + Math.abs(dstCol - srcCol) > 1) {
                            return false;
                        }
                        break;
                    // Kinds 1 and 8: one step in any direction; isAllowedSquare already limits
                    // them to five points, so only diagonal steps fit.
                    case 1:
                    case 8:
                        if (Math.abs(srcRow - dstRow) > 1 || Math.abs(dstCol - srcCol) > 1) {
                            return false;
                        }
                        break;
                    // Kinds 2 and 9: exactly two squares diagonally with the midpoint empty; 3, 10
                    // to 5, 8 needs 4, 9 to be free.
                    case 2:
                    case 9:
                        if (Math.abs(srcCol - dstCol) != 2 || Math.abs(srcRow - dstRow) != 2) {
                            return false;
                        }

                        if (this.board.grid[(srcCol + dstCol) / 2][(srcRow + dstRow) / 2] != 32) {
                            return false;
                        }
                        break;
                    // Kinds 3 and 10: an L of one and two squares, blocked by the square next to
                    // the source in the two-square direction; 2, 10 to 3, 8 is blocked by 2, 9.
                    case 3:
                    case 10:
                        if ((Math.abs(dstCol - srcCol) != 1 || Math.abs(dstRow - srcRow) != 2) && (Math.abs(dstCol - srcCol) != 2 || Math.abs(dstRow - srcRow) != 1)) {
                            return false;
                        }

                        if (dstCol - srcCol == 2) {
                            midCol = srcCol + 1;
                            midRow = srcRow;
                        } else if (srcCol - dstCol == 2) {
                            midCol = srcCol - 1;
                            midRow = srcRow;
                        } else if (dstRow - srcRow == 2) {
                            midCol = srcCol;
                            midRow = srcRow + 1;
                        } else if (srcRow - dstRow == 2) {
                            midCol = srcCol;
                            midRow = srcRow - 1;
                        }

                        if (this.board.grid[midCol][midRow] != 32) {
                            return false;
                        }
                        break;
                    // Kinds 4 and 11: a straight line with every square strictly between source
                    // and target empty.
                    case 4:
                    case 11:
                        if (srcRow != dstRow && srcCol != dstCol) {
                            return false;
                        }

                        if (srcRow == dstRow) {
                            int i;
                            if (srcCol < dstCol) {
                                for (i = srcCol + 1; i < dstCol; ++i) {
                                    if (this.board.grid[i][srcRow] != 32) {
                                        return false;
                                    }
                                }
                            } else {
                                for (i = dstCol + 1; i < srcCol; ++i) {
                                    if (this.board.grid[i][srcRow] != 32) {
                                        return false;
                                    }
                                }
                            }
                        } else if (srcRow < dstRow) {
                            for (int i = srcRow + 1; i < dstRow; ++i) {
                                if (this.board.grid[srcCol][i] != 32) {
                                    return false;
                                }
                            }
                        } else {
                            for (int i = dstRow + 1; i < srcRow; ++i) {
                                if (this.board.grid[srcCol][i] != 32) {
                                    return false;
                                }
                            }
                        }
                        break;
                    // Kinds 5 and 12: a move to an empty square needs a clear line, as for kinds 4
                    // and 11.
                    case 5:
                    case 12:
                        if (srcRow != dstRow && srcCol != dstCol) {
                            return false;
                        }

                        int count;
                        if (this.board.grid[dstCol][dstRow] != 32) {
                            // a capture needs exactly one piece in between
                            count = 0;
                            if (srcRow == dstRow) {
                                if (srcCol < dstCol) {
                                    for (int i = srcCol + 1; i < dstCol; ++i) {
                                        if (this.board.grid[i][srcRow] != 32) {
                                            ++count;
                                        }
                                    }

                                    if (count != 1) {
                                        return false;
                                    }
                                } else {
                                    for (int i = dstCol + 1; i < srcCol; ++i) {
                                        if (this.board.grid[i][srcRow] != 32) {
                                            ++count;
                                        }
                                    }

                                    if (count != 1) {
                                        return false;
                                    }
                                }
                            } else if (srcRow < dstRow) {
                                for (int i = srcRow + 1; i < dstRow; ++i) {
                                    if (this.board.grid[srcCol][i] != 32) {
                                        ++count;
                                    }
                                }

                                if (count != 1) {
                                    return false;
                                }
                            } else {
                                for (int i = dstRow + 1; i < srcRow; ++i) {
                                    if (this.board.grid[srcCol][i] != 32) {
                                        ++count;
                                    }
                                }

                                if (count != 1) {
                                    return false;
                                }
                            }
                        } else if (srcRow == dstRow) {
                            if (srcCol < dstCol) {
                                // count serves as the loop index from here on.
                                for (count = srcCol + 1; count < dstCol; ++count) {
                                    if (this.board.grid[count][srcRow] != 32) {
                                        return false;
                                    }
                                }
                            } else {
                                for (count = dstCol + 1; count < srcCol; ++count) {
                                    if (this.board.grid[count][srcRow] != 32) {
                                        return false;
                                    }
                                }
                            }
                        } else if (srcRow < dstRow) {
                            for (count = srcRow + 1; count < dstRow; ++count) {
                                if (this.board.grid[srcCol][count] != 32) {
                                    return false;
                                }
                            }
                        } else {
                            for (count = dstRow + 1; count < srcRow; ++count) {
                                if (this.board.grid[srcCol][count] != 32) {
                                    return false;
                                }
                            }
                        }
                        break;
                    // Kind 6 moves toward row 1, one step up or sideways. isAllowedSquare requires
                    // odd columns in rows 6 and 7, so a sideways step fits only from row 5 up.
                    case 6:
                        if (dstRow > srcRow) {
                            return false;
                        }

                        if (srcRow - dstRow + Math.abs(dstCol - srcCol) > 1) {
                            return false;
                        }
                        break;
                    // Kind 13 mirrors kind 6, moving toward row 10.
                    case 13:
                        if (dstRow < srcRow) {
                            return false;
                        }

                        if (dstRow - srcRow + Math.abs(dstCol - srcCol) > 1) {
                            return false;
                        }
                }

                return true;
            }
        }
    }

    /**
     * Fills mirrorCols, mirrorRows and mirrorBoard with the position turned half round: square c,
     * r becomes 10 - c, 11 - r, and piece i swaps places with i + 16 or i - 16, so side 1's pieces
     * take the lower indices. New arrays are made on every call.
     */
    public void buildMirror() {
        this.mirrorCols = null;
        this.mirrorRows = null;
        this.mirrorBoard = null;
        this.mirrorCols = new int[32];
        this.mirrorRows = new int[32];
        this.mirrorBoard = new int[11][12];

        for (int piece = 0; piece < 16; ++piece) {
            if (this.board.pieceCols[piece + 16] == 0) {
                this.mirrorCols[piece] = 0;
            } else {
                // A piece on column 2, row 3, for example, appears on column 8, row 8; a taken
                // piece keeps column 0.
                this.mirrorCols[piece] = 10 - this.board.pieceCols[piece + 16];
                this.mirrorRows[piece] = 11 - this.board.pieceRows[piece + 16];
            }

            if (this.board.pieceCols[piece] == 0) {
                this.mirrorCols[piece + 16] = 0;
            } else {
                this.mirrorCols[piece + 16] = 10 - this.board.pieceCols[piece];
                this.mirrorRows[piece + 16] = 11 - this.board.pieceRows[piece];
            }
        }

        // The whole 11 by 12 array is reversed, border entries included, so index 0 maps to 10 for
        // columns and to 11 for rows.
        for (int col = 0; col < 11; ++col) {
            for (int row = 0; row < 12; ++row) {
                if (this.board.grid[10 - col][11 - row] == 32) {
                    this.mirrorBoard[col][row] = 32;
                } else if (this.board.grid[10 - col][11 - row] >= 16) {
                    this.mirrorBoard[col][row] = this.board.grid[10 - col][11 - row] - 16;
                } else if (this.board.grid[10 - col][11 - row] < 16) {
                    this.mirrorBoard[col][row] = this.board.grid[10 - col][11 - row] + 16;
                }
            }
        }

    }

    // Checks a black move by turning the board round and testing it as a red move.
    public boolean isLegalMirrorMove(int piece, int srcCol, int srcRow, int dstCol, int dstRow) {
        // The arguments are converted the same way as in buildMirror. Kinds and sides are then
        // read for the lower-index piece, so the rules and allowed squares of the lower board
        // apply, and the rest repeats isLegalMove on mirrorBoard.
        this.buildMirror();
        piece -= 16;
        srcCol = 10 - srcCol;
        srcRow = 11 - srcRow;
        dstCol = 10 - dstCol;
        dstRow = 11 - dstRow;
        boolean found = true;
        int midCol = 0;
        int midRow = 0;
        if (!this.isAllowedSquare(this.board.pieceKinds[piece], dstCol, dstRow)) {
            if (this.board.pieceKinds[piece] == 0 || this.board.pieceKinds[piece] == 7) {
                if (this.board.pieceKinds[piece] == 0 && this.board.pieceKinds[this.mirrorBoard[dstCol][dstRow]] == 7) {
                    found = false;

                    for (int row = srcRow - 1; row > 0; --row) {
                        if (this.mirrorBoard[srcCol][row] != 32) {
                            if (this.board.pieceKinds[this.mirrorBoard[srcCol][row]] == 7) {
                                found = true;
                            }
                            break;
                        }
                    }

                    if (found) {
                        return true;
                    }

                    return false;
                }

                if (this.board.pieceKinds[this.mirrorBoard[dstCol][dstRow]] == 0) {
                    found = false;

                    for (int row = srcRow + 1; row < 11; ++row) {
                        if (this.mirrorBoard[srcCol][row] != 32) {
                            if (this.board.pieceKinds[this.mirrorBoard[srcCol][row]] == 0) {
                                found = true;
                            }
                            break;
                        }
                    }

                    if (found) {
                        return true;
                    }

                    return false;
                }

                return false;
            } else {
                return false;
            }
        } else {
            if (this.board.pieceSides[piece] == 0) {
                if (this.mirrorBoard[dstCol][dstRow] != 32 && this.board.pieceSides[this.mirrorBoard[dstCol][dstRow]] == 0) {
                    return false;
                }
            } else if (this.board.pieceSides[piece] == 1 && this.mirrorBoard[dstCol][dstRow] != 32 && this.board.pieceSides[this.mirrorBoard[dstCol][dstRow]] == 1) {
                return false;
            }

            switch (this.board.pieceKinds[piece]) {
                case 0:
                case 7:
                    if (Math.abs(srcRow - dstRow) + Math.abs(dstCol - srcCol) > 1) {
                        return false;
                    }
                    break;
                case 1:
                case 8:
                    if (Math.abs(srcRow - dstRow) > 1 || Math.abs(dstCol - srcCol) > 1) {
                        return false;
                    }
                    break;
                case 2:
                case 9:
                    if (Math.abs(srcCol - dstCol) != 2 || Math.abs(srcRow - dstRow) != 2) {
                        return false;
                    }

                    if (this.mirrorBoard[(srcCol + dstCol) / 2][(srcRow + dstRow) / 2] != 32) {
                        return false;
                    }
                    break;
                case 3:
                case 10:
                    if ((Math.abs(dstCol - srcCol) != 1 || Math.abs(dstRow - srcRow) != 2) && (Math.abs(dstCol - srcCol) != 2 || Math.abs(dstRow - srcRow) != 1)) {
                        return false;
                    }

                    if (dstCol - srcCol == 2) {
                        midCol = srcCol + 1;
                        midRow = srcRow;
                    } else if (srcCol - dstCol == 2) {
                        midCol = srcCol - 1;
                        midRow = srcRow;
                    } else if (dstRow - srcRow == 2) {
                        midCol = srcCol;
                        midRow = srcRow + 1;
                    } else if (srcRow - dstRow == 2) {
                        midCol = srcCol;
                        midRow = srcRow - 1;
                    }

                    if (this.mirrorBoard[midCol][midRow] != 32) {
                        return false;
                    }
                    break;
                case 4:
                case 11:
                    if (srcRow != dstRow && srcCol != dstCol) {
                        return false;
                    }

                    if (srcRow == dstRow) {
                        int i;
                        if (srcCol < dstCol) {
                            for (i = srcCol + 1; i < dstCol; ++i) {
                                if (this.mirrorBoard[i][srcRow] != 32) {
                                    return false;
                                }
                            }
                        } else {
                            for (i = dstCol + 1; i < srcCol; ++i) {
                                if (this.mirrorBoard[i][srcRow] != 32) {
                                    return false;
                                }
                            }
                        }
                    } else if (srcRow < dstRow) {
                        for (int i = srcRow + 1; i < dstRow; ++i) {
                            if (this.mirrorBoard[srcCol][i] != 32) {
                                return false;
                            }
                        }
                    } else {
                        for (int i = dstRow + 1; i < srcRow; ++i) {
                            if (this.mirrorBoard[srcCol][i] != 32) {
                                return false;
                            }
                        }
                    }
                    break;
                case 5:
                case 12:
                    if (srcRow != dstRow && srcCol != dstCol) {
                        return false;
                    }

                    int count;
                    if (this.mirrorBoard[dstCol][dstRow] != 32) {
                        count = 0;
                        if (srcRow == dstRow) {
                            if (srcCol < dstCol) {
                                for (int i = srcCol + 1; i < dstCol; ++i) {
                                    if (this.mirrorBoard[i][srcRow] != 32) {
                                        ++count;
                                    }
                                }

                                if (count != 1) {
                                    return false;
                                }
                            } else {
                                for (int i = dstCol + 1; i < srcCol; ++i) {
                                    if (this.mirrorBoard[i][srcRow] != 32) {
                                        ++count;
                                    }
                                }

                                if (count != 1) {
                                    return false;
                                }
                            }
                        } else if (srcRow < dstRow) {
                            for (int i = srcRow + 1; i < dstRow; ++i) {
                                if (this.mirrorBoard[srcCol][i] != 32) {
                                    ++count;
                                }
                            }

                            if (count != 1) {
                                return false;
                            }
                        } else {
                            for (int i = dstRow + 1; i < srcRow; ++i) {
                                if (this.mirrorBoard[srcCol][i] != 32) {
                                    ++count;
                                }
                            }

                            if (count != 1) {
                                return false;
                            }
                        }
                    } else if (srcRow == dstRow) {
                        if (srcCol < dstCol) {
                            for (count = srcCol + 1; count < dstCol; ++count) {
                                if (this.mirrorBoard[count][srcRow] != 32) {
                                    return false;
                                }
                            }
                        } else {
                            for (count = dstCol + 1; count < srcCol; ++count) {
                                if (this.mirrorBoard[count][srcRow] != 32) {
                                    return false;
                                }
                            }
                        }
                    } else if (srcRow < dstRow) {
                        for (count = srcRow + 1; count < dstRow; ++count) {
                            if (this.mirrorBoard[srcCol][count] != 32) {
                                return false;
                            }
                        }
                    } else {
                        for (count = dstRow + 1; count < srcRow; ++count) {
                            if (this.mirrorBoard[srcCol][count] != 32) {
                                return false;
                            }
                        }
                    }
                    break;
                case 6:
                    if (dstRow > srcRow) {
                        return false;
                    }

                    if (srcRow - dstRow + Math.abs(dstCol - srcCol) > 1) {
                        return false;
                    }
                    break;
                case 13:
                    if (dstRow < srcRow) {
                        return false;
                    }

                    if (dstRow - srcRow + Math.abs(dstCol - srcCol) > 1) {
                        return false;
                    }
            }

            return true;
        }
    }

    /**
     * Switches board.side for the call and back again afterwards, and returns true when
     * generateMoves reports false for the side that just moved, as both callers run it after
     * applyMove. startSearch treats the same false result by taking a move without a search. It
     * fills the AI's move buffers, so a call during a search would replace the candidates.
     */
    public boolean isInCheck() {
        this.board.side = (this.board.side + 1) % 2;
        boolean result = false;
        if (!this.board.generateMoves(this.movePieces, this.moveCols, this.moveRows, this.moveCount)) {
            result = true;
            this.board.side = (this.board.side + 1) % 2;
            return result;
        } else {
            this.board.side = (this.board.side + 1) % 2;
            return result;
        }
    }

    /**
     * Whether a piece kind may stand on a square. Everything outside columns 1 to 9 and rows 1 to
     * 10 is refused, and kinds 3, 4, 5, 10, 11 and 12 have no further limit.
     */
    public boolean isAllowedSquare(int kind, int col, int row) {
        if (col >= 1 && col <= 9 && row >= 1 && row <= 10) {
            switch (kind) {
                case 0:
                    // Kind 0: columns 4 to 6, rows 8 to 10.
                    if (col > 6 || col < 4 || row < 8) {
                        return false;
                    }
                    break;
                case 1:
                    // Kind 1: only the four corners and the centre of that block.
                    if (col != 4 || row != 10) {
                        if (col != 4 || row != 8) {
                            if (col != 5 || row != 9) {
                                if (col != 6 || row != 10) {
                                    if (col != 6 || row != 8) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    // Kind 2: seven fixed points on rows 6, 8 and 10.
                    if (col != 1 || row != 8) {
                        if (col != 3 || row != 10) {
                            if (col != 3 || row != 6) {
                                if (col != 5 || row != 8) {
                                    if (col != 7 || row != 10) {
                                        if (col != 7 || row != 6) {
                                            if (col != 9 || row != 8) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 10:
                case 11:
                case 12:
                default:
                    break;
                case 6:
                    // Kind 6: rows 1 to 7, and in rows 6 and 7 only odd columns.
                    if (row > 7) {
                        return false;
                    }

                    if (row > 5 && col % 2 == 0) {
                        return false;
                    }
                    break;
                case 7:
                    // Kind 7: columns 4 to 6, rows 1 to 3. Kinds 8, 9 and 13 below mirror kinds 1,
                    // 2 and 6 near row 1.
                    if (col > 6 || col < 4 || row > 3) {
                        return false;
                    }
                    break;
                case 8:
                    if (col != 4 || row != 1) {
                        if (col != 4 || row != 3) {
                            if (col != 5 || row != 2) {
                                if (col != 6 || row != 1) {
                                    if (col != 6 || row != 3) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 9:
                    if (col != 1 || row != 3) {
                        if (col != 3 || row != 1) {
                            if (col != 3 || row != 5) {
                                if (col != 5 || row != 3) {
                                    if (col != 7 || row != 1) {
                                        if (col != 7 || row != 5) {
                                            if (col != 9 || row != 3) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (row < 4) {
                        return false;
                    }

                    if (row < 6 && col % 2 == 0) {
                        return false;
                    }
            }

            return true;
        } else {
            return false;
        }
    }

    // The first pass scores and sorts all moves; later passes search the best five, five per frame.
    public void runSearch() {
        // aiReady drops for the length of this call and is set again at the end; finishAiTurn may
        // already have set it.
        this.aiReady = false;
        // The calls go through three stages: the first, with searching false, generates moves; the
        // next scores every move at once and sorts them; the later ones run the full-depth search.
        if (this.searching) {
            if (this.firstSearch) {
                while (this.searchIndex < this.moveCount[0]) {
                    this.searchFirstPass();
                    ++this.searchIndex;
                }

                this.board.sortMoves(this.moveScores, this.movePieces, this.moveCols, this.moveRows, 0, this.moveCount[0] - 1);
                // bestScore starts over so the full pass compares only full-depth scores.
                this.bestScore = -10000;
                this.searchIndex = 0;
                this.firstSearch = false;
            } else {
                for (int i = 0; i < 5; ++i) {
                    // Only the first five sorted moves get the full search. With 3 moves, one call
                    // searches 0 to 2 and finishes in the fourth round; with 20 moves, one call
                    // searches 0 to 4 and the next finishes at once.
                    if (this.searchIndex >= this.moveCount[0] || this.searchIndex >= 5) {
                        this.finishAiTurn();
                        break;
                    }

                    this.searchFullDepth();
                    ++this.searchIndex;
                }
            }
        } else {
            this.startSearch();
        }

        this.aiReady = true;
    }

    /**
     * First AI call: starts black's clock and fills the move list. If generateMoves returns true,
     * a search begins, or the turn ends at once when nothing was filled; if it returns false, the
     * last filled move is taken without a search.
     */
    public void startSearch() {
        this.blackTimer.start();
        // While this is false, state 16 paints drawThinkingNotice instead of the board.
        this.searchIdle = false;
        this.searchIndex = 0;
        this.bestScore = -10000;
        if (this.board.generateMoves(this.movePieces, this.moveCols, this.moveRows, this.moveCount)) {
            this.searching = true;
            if (this.moveCount[0] == 0) {
                this.finishAiTurn();
            }
        } else if (this.moveCount[0] > 0) {
            this.board.pickPiece = this.movePieces[this.moveCount[0] - 1];
            this.board.pickCol = this.moveCols[this.moveCount[0] - 1];
            this.board.pickRow = this.moveRows[this.moveCount[0] - 1];
            this.finishAiTurn();
        } else {
            // With no move at all, pickPiece 32 sends finishAiTurn to state 18 without marking a
            // resignation.
            this.board.pickPiece = 32;
            this.board.pickCol = 0;
            this.finishAiTurn();
        }

    }

    public void searchFirstPass() {
        // Two plies shallower than searchFullDepth. Its score feeds only the sort.
        this.lastScore = this.board.evaluate(this.movePieces[this.searchIndex], this.moveCols[this.searchIndex], this.moveRows[this.searchIndex], -10000, Board.searchDepth - 2);
        this.moveScores[this.searchIndex] = this.lastScore;
        if (this.lastScore > this.bestScore) {
            this.bestScore = this.lastScore;
        }

    }

    /**
     * Keeps the move if it beats bestScore, but an improvement smaller than Board.margin is thrown
     * away half the time, since randomInt(0, 3) < 2 hits 0 or 1. With margin 200, best 50 and a
     * new score of 180, the gap of 130 is under 200, so the move has a 1 in 2 chance of being
     * skipped.
     */
    public void searchFullDepth() {
        this.lastScore = this.board.evaluate(this.movePieces[this.searchIndex], this.moveCols[this.searchIndex], this.moveRows[this.searchIndex], -10000, Board.searchDepth);
        if (this.lastScore > this.bestScore) {
            if (this.lastScore - this.bestScore < Board.margin && this.bestScore != -10000 && randomInt(0, 3) < 2) {
                return;
            }

            this.bestScore = this.lastScore;
            this.board.pickPiece = this.movePieces[this.searchIndex];
            this.board.pickCol = this.moveCols[this.searchIndex];
            this.board.pickRow = this.moveRows[this.searchIndex];
        }

    }

    /**
     * Ends the AI turn: clears the search flags for the next turn and swaps the running clock to
     * red. A pick from 16 to 31 with moves available is animated in state 12; otherwise the game
     * ends in state 18 with a point for red.
     */
    public void finishAiTurn() {
        this.searchIdle = true;
        this.aiReady = true;
        this.searching = false;
        this.firstSearch = true;
        this.searchIndex = 0;
        if (this.moveCount[0] != 0 && this.board.pickPiece > 15) {
            this.selectAiMove();
            this.requestState(12);
        } else {
            if (this.board.pickPiece < 16) {
                this.opponentResigned = true;
            }

            this.requestState(18);
            ++this.redScore;
        }

        this.blackTimer.stop();
        this.redTimer.start();
    }

    /**
     * Moves a piece from src to dst in grid and in the piece tables. Taking an opponent piece sets
     * its column to 0. Taking the opponent's general returns true at once, leaving turn, side and
     * selection as they were so the end screens can read the winner. Any other move clears the
     * pick, flips blackTurn and board.side, and returns false.
     */
    public boolean applyMove(int piece, int srcCol, int srcRow, int dstCol, int dstRow) {
        if (this.board.pieceSides[this.board.grid[dstCol][dstRow]] == (this.board.side + 1) % 2) {
            if (this.board.grid[dstCol][dstRow] == this.board.generals[(this.board.side + 1) % 2]) {
                this.board.pieceCols[this.board.grid[dstCol][dstRow]] = 0;
                this.board.pieceCols[piece] = dstCol;
                this.board.pieceRows[piece] = dstRow;
                this.board.grid[dstCol][dstRow] = piece;
                this.board.grid[srcCol][srcRow] = 32;
                return true;
            }

            this.board.pieceCols[this.board.grid[dstCol][dstRow]] = 0;
        }

        this.board.pieceCols[piece] = dstCol;
        this.board.pieceRows[piece] = dstRow;
        this.board.grid[dstCol][dstRow] = piece;
        this.board.grid[srcCol][srcRow] = 32;
        this.selectedPiece = 32;
        this.selectCol = 0;
        this.selectRow = 0;
        blackTurn = !blackTurn;
        this.pieceSelected = false;
        this.board.side = (this.board.side + 1) % 2;
        return false;
    }

    /**
     * Copies the AI's pick into the highlight squares and animPiece, records the step before it is
     * applied, and sets the pixel endpoints at 12 pixels per square from the 1-based indices.
     */
    public void selectAiMove() {
        this.fromCol = this.board.pieceCols[this.board.pickPiece];
        this.fromRow = this.board.pieceRows[this.board.pickPiece];
        this.toCol = this.board.pickCol;
        this.toRow = this.board.pickRow;
        this.animPiece = this.board.pickPiece;
        this.targetPiece = this.board.grid[this.toCol][this.toRow];
        this.board.recordMove(this.animPiece, this.fromCol, this.fromRow, this.targetPiece, this.toCol, this.toRow);
        this.startX = (this.fromCol - 1) * 12;
        this.startY = (this.fromRow - 1) * 12;
        this.endX = (this.toCol - 1) * 12;
        this.endY = (this.toRow - 1) * 12;
        this.animX = this.startX;
        this.animY = this.startY;
    }

    /**
     * Moves the animated piece 8 pixels per frame; finishAnimation runs on the frame it reaches or
     * passes the target. Column 5, row 1 to row 4 goes from 0 to 36 pixels in steps 8, 16, 24, 32,
     * 40, so five frames.
     */
    public void animateStep() {
        if (this.startX != this.endX || this.startY != this.endY) {
            if (this.startX == this.endX && this.startY != this.endY) {
                this.animY = this.startY < this.endY ? this.animY + 8 : this.animY - 8;
                if (this.startY < this.endY && this.animY >= this.endY) {
                    this.finishAnimation();
                }

                if (this.startY > this.endY && this.animY <= this.endY) {
                    this.finishAnimation();
                }
            } else if (this.startY == this.endY && this.startX != this.endX) {
                this.animX = this.startX < this.endX ? this.animX + 8 : this.animX - 8;
                if (this.startX < this.endX && this.animX >= this.endX) {
                    this.finishAnimation();
                }

                if (this.startX > this.endX && this.animX <= this.endX) {
                    this.finishAnimation();
                }
            } else if (this.startY != this.endY && this.startX != this.endX) {
                // When both coordinates change, x steps and y follows the straight line: from 12,
                // 0 to 24, 24 the first frame gives x 20 and y 16, and the next reaches x 28,
                // which ends the move.
                this.animX = this.startX < this.endX ? this.animX + 8 : this.animX - 8;
                this.animY = this.computeLineY();
                if (this.startX < this.endX && this.animX >= this.endX) {
                    this.finishAnimation();
                }

                if (this.startX > this.endX && this.animX <= this.endX) {
                    this.finishAnimation();
                }
            }
        }
    }

    /**
     * Integer interpolation along the line. It is only called when endX differs from startX, so it
     * never divides by zero.
     */
    public int computeLineY() {
        return (this.animX - this.startX) * (this.endY - this.startY) / (this.endX - this.startX) + this.startY;
    }

    public void finishAnimation() {
        // 32 means no piece is in flight, so drawAnimatedBoard draws every piece on its square
        // again.
        this.animPiece = 32;
        this.startX = 0;
        this.startY = 0;
        this.endX = 0;
        this.endY = 0;
        this.animX = 0;
        this.animY = 0;
        // true means the AI took the player's general, so black scores and state 19 shows the
        // loss. Otherwise phase 2 announces the move and play resumes after 500 ms.
        if (this.applyMove(this.board.pickPiece, this.fromCol, this.fromRow, this.toCol, this.toRow)) {
            ++this.blackScore;
            this.requestState(19);
        } else {
            if (this.isInCheck()) {
                GameHost.alert(50, 120);
            }

            this.moveSound.playOnce();
            this.tipIndex = 1;
            this.phase = 2;
            this.requestState(4);
        }

    }

    /**
     * Takes back two steps, the last move of each side. It returns false only when there was
     * nothing to undo; if just one step existed, that step is undone and true is still returned.
     */
    public boolean undoMove() {
        if (!this.undoOne()) {
            return false;
        } else {
            this.undoOne();
            return true;
        }
    }

    /**
     * Reverts the step that takeLastStep loads into board.fromCol, toCol, movingPiece and
     * capturedPiece. A taken piece returns to its square and the turn flags flip back; false when
     * takeLastStep finds no step.
     */
    private boolean undoOne() {
        if (!this.board.takeLastStep()) {
            return false;
        } else {
            this.board.grid[this.board.toCol][this.board.toRow] = this.board.capturedPiece;
            this.board.grid[this.board.fromCol][this.board.fromRow] = this.board.movingPiece;
            this.board.pieceCols[this.board.movingPiece] = this.board.fromCol;
            this.board.pieceRows[this.board.movingPiece] = this.board.fromRow;
            if (this.board.capturedPiece != 32) {
                this.board.pieceCols[this.board.capturedPiece] = this.board.toCol;
                this.board.pieceRows[this.board.capturedPiece] = this.board.toRow;
            }

            blackTurn = !blackTurn;
            this.pieceSelected = false;
            this.board.side = (this.board.side + 1) % 2;
            return true;
        }
    }

    /**
     * Applies recorded step replayStep to the start position that startGame has set up: a piece
     * standing on the target is marked as taken, then the mover is placed there.
     */
    private boolean stepForward() {
        // replayStep counts the steps applied so far, from 0 to stepCount.
        if (this.replayStep >= this.board.stepCount) {
            return false;
        } else {
            this.board.restoreStep(this.replayStep);
            if (this.board.grid[this.board.toCol][this.board.toRow] < 32) {
                this.board.pieceCols[this.board.grid[this.board.toCol][this.board.toRow]] = 0;
            }

            this.board.pieceCols[this.board.movingPiece] = this.board.toCol;
            this.board.pieceRows[this.board.movingPiece] = this.board.toRow;
            this.board.grid[this.board.toCol][this.board.toRow] = this.board.movingPiece;
            this.board.grid[this.board.fromCol][this.board.fromRow] = 32;
            ++this.replayStep;
            return true;
        }
    }

    /**
     * The inverse of stepForward, undoing the step just before replayStep; at 0 it returns false
     * and the caller shows state 22.
     */
    private boolean stepBackward() {
        if (this.replayStep == 0) {
            return false;
        } else {
            --this.replayStep;
            this.board.restoreStep(this.replayStep);
            this.board.grid[this.board.toCol][this.board.toRow] = this.board.capturedPiece;
            this.board.grid[this.board.fromCol][this.board.fromRow] = this.board.movingPiece;
            this.board.pieceCols[this.board.movingPiece] = this.board.fromCol;
            this.board.pieceRows[this.board.movingPiece] = this.board.fromRow;
            if (this.board.capturedPiece != 32) {
                this.board.pieceCols[this.board.capturedPiece] = this.board.toCol;
                this.board.pieceRows[this.board.capturedPiece] = this.board.toRow;
            }

            return true;
        }
    }

    /**
     * Writes the position, the piece tables, the selection and highlight squares, the flags and
     * both clock readings under fixed keys; loadGame reads the same keys. Values are cast to byte,
     * so only their low 8 bits are kept, and the caller commits afterwards.
     */
    private void saveGame() {
        // Marks a save as present; handleStartKey and drawStartMenu test this byte.
        this.saves.writeByte((byte)1, 268500992);

        for (int col = 0; col < 11; ++col) {
            for (int row = 0; row < 12; ++row) {
                // Grid entries are stored flat at row * 11 + col: column 3, row 2 is entry 25, and
                // the 11 by 12 grid takes 132 entries.
                this.saves.writeIndexed(this.board.grid[col][row], 277086209, row * 11 + col);
            }
        }

        // The store reports how many entries the key holds, and exactly that many piece columns
        // are written.
        int count = this.saves.readCount(270532741);

        for (int i = 0; i < count; ++i) {
            this.saves.writeIndexed(this.board.pieceCols[i], 270532741, i);
        }

        count = this.saves.readCount(270532773);

        for (int i = 0; i < count; ++i) {
            this.saves.writeIndexed(this.board.pieceRows[i], 270532773, i);
        }

        this.saves.writeByte((byte)this.redAvatar, 268501189);
        this.saves.writeByte((byte)this.blackAvatar, 268501190);
        this.saves.writeByte((byte)this.redScore, 268501191);
        this.saves.writeByte((byte)this.blackScore, 268501192);
        this.saves.writeByte((byte)this.fromCol, 268501193);
        this.saves.writeByte((byte)this.fromRow, 268501194);
        this.saves.writeByte((byte)this.toCol, 268501195);
        this.saves.writeByte((byte)this.toRow, 268501196);
        this.saves.writeByte((byte)this.moveFromCol, 268501197);
        this.saves.writeByte((byte)this.moveFromRow, 268501198);
        this.saves.writeByte((byte)this.moveToCol, 268501199);
        this.saves.writeByte((byte)this.moveToRow, 268501200);
        this.saves.writeByte((byte)this.capturedPiece, 268501201);
        this.saves.writeByte((byte)this.targetPiece, 268501202);
        this.saves.writeByte((byte)this.cursorCol, 268501203);
        this.saves.writeByte((byte)this.cursorRow, 268501204);
        this.saves.writeByte((byte)this.selectCol, 268501205);
        this.saves.writeByte((byte)this.selectRow, 268501206);
        this.saves.writeByte((byte)this.selectedPiece, 268501207);
        if (this.pieceSelected) {
            this.saves.writeByte((byte)1, 268501208);
        } else {
            this.saves.writeByte((byte)0, 268501208);
        }

        if (blackTurn) {
            this.saves.writeByte((byte)1, 268501209);
        } else {
            this.saves.writeByte((byte)0, 268501209);
        }

        this.saves.writeByte((byte)SoundToggle.level, 268501210);
        if (this.vsHuman) {
            this.saves.writeByte((byte)1, 268501211);
        } else {
            this.saves.writeByte((byte)0, 268501211);
        }

        if (this.scoredMode) {
            this.saves.writeByte((byte)1, 268501212);
        } else {
            this.saves.writeByte((byte)0, 268501212);
        }

        // Clock readings in whole seconds.
        this.saves.writeIndexed(this.redTimer.seconds(), 1073807581, 0);
        this.saves.writeIndexed(this.blackTimer.seconds(), 1073807585, 0);
    }

    /**
     * Rebuilds a saved game from the keys saveGame wrote. The history is cleared, board.side
     * follows the saved blackTurn so the two agree, and both clocks restart from the saved seconds
     * in the stopped state.
     */
    private void loadGame() {
        // continuedGame hides the replay buttons and blocks undo, since the loaded game has no
        // recorded steps.
        this.continuedGame = true;

        for (int col = 0; col < 11; ++col) {
            for (int row = 0; row < 12; ++row) {
                this.board.grid[col][row] = this.saves.readIndexed(277086209, row * 11 + col);
            }
        }

        int count = this.saves.readCount(270532741);

        for (int i = 0; i < count; ++i) {
            this.board.pieceCols[i] = this.saves.readIndexed(270532741, i);
        }

        count = this.saves.readCount(270532773);

        for (int i = 0; i < count; ++i) {
            this.board.pieceRows[i] = this.saves.readIndexed(270532773, i);
        }

        this.redAvatar = this.saves.readByte(268501189);
        this.blackAvatar = this.saves.readByte(268501190);
        this.redScore = this.saves.readByte(268501191);
        this.blackScore = this.saves.readByte(268501192);
        this.fromCol = this.saves.readByte(268501193);
        this.fromRow = this.saves.readByte(268501194);
        this.toCol = this.saves.readByte(268501195);
        this.toRow = this.saves.readByte(268501196);
        this.moveFromCol = this.saves.readByte(268501197);
        this.moveFromRow = this.saves.readByte(268501198);
        this.moveToCol = this.saves.readByte(268501199);
        this.moveToRow = this.saves.readByte(268501200);
        this.capturedPiece = this.saves.readByte(268501201);
        this.targetPiece = this.saves.readByte(268501202);
        this.cursorCol = this.saves.readByte(268501203);
        this.cursorRow = this.saves.readByte(268501204);
        this.selectCol = this.saves.readByte(268501205);
        this.selectRow = this.saves.readByte(268501206);
        this.selectedPiece = this.saves.readByte(268501207);
        if (this.saves.readByte(268501208) == 0) {
            this.pieceSelected = false;
        } else {
            this.pieceSelected = true;
        }

        if (this.saves.readByte(268501209) == 0) {
            blackTurn = false;
        } else {
            blackTurn = true;
        }

        SoundToggle.level = this.saves.readByte(268501210);
        if (this.saves.readByte(268501211) == 0) {
            this.vsHuman = false;
        } else {
            this.vsHuman = true;
        }

        if (this.saves.readByte(268501212) == 0) {
            this.scoredMode = false;
        } else {
            this.scoredMode = true;
        }

        this.board.clearHistory();
        if (blackTurn) {
            this.board.side = 1;
        } else {
            this.board.side = 0;
        }

        this.redTimer.reset();
        this.redTimer.stop();
        this.blackTimer.reset();
        this.blackTimer.stop();
        this.redTimer.setSeconds(this.saves.readIndexed(1073807581, 0));
        this.blackTimer.setSeconds(this.saves.readIndexed(1073807585, 0));
    }


}
