/*
 * Runs the game's top-level loop as a state machine held in static fields. Key and pointer events
 * are buffered by onKeyEvent and onPointerEvent, then handed on at the start of the next update
 * call to whichever part owns curState. A requested change is written to nextState or
 * nextScreenIdx by changeState, openScreen or navigateTo, and is applied by the next update, so a
 * caller never switches state in the middle of a frame. Game logic runs only once at least 25 ms
 * have passed, while render draws according to curState. The counters array is shared by every
 * method, and scores and settings are persisted as the record "s" through saveRecords and
 * loadRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTriangle extends GameMidlet{

    /**
     * Pending state change, where 1 means none. It starts at 0, so the first update applies state
     * 0 and the intro loading begins.
     */
    private static int nextState;
    /**
     * Timestamp taken on every update call, whether or not a logic tick follows.
     */
    public static long frameTime;
    /**
     * Text screens indexed by screen id, built lazily by buildScreen. An entry set back to null is
     * rebuilt the next time that screen opens.
     */
    private static TextRenderer screens[] = new TextRenderer[23];
    /**
     * For each screen id, the screen that was showing when it was first opened. It is used as the
     * target of "back" choices and is written only while the slot is still 0.
     */
    private static int savedScreens[] = new int[23];
    /**
     * Screen waiting to be opened by switchScreen, where 0 means none.
     */
    private static int nextScreenIdx;
    private static int curScreen;
    /**
     * States handled here: 0 is intro loading, 2 and 6 show a text screen, 3 and 4 show a logo on
     * white, 5 is a running game, 7 to 10 are run by gameMenu, and 18 is the splash.
     */
    public static int curState;
    /**
     * Action remembered by chooseMode so that screens 21 and 22 can replay it after confirmation.
     */
    private static int menuChoice;
    private static Image logoImages[];
    private static String texts[];
    /**
     * Shared slots: [0] intro progress, [2] a flag telling navigateTo to end the session, [3] ms
     * spent in the logo states, [5] nonzero while a left game can be resumed, [6] draw the
     * transition overlay once, [7] ticks during which input is discarded, [8] and [9] where to go
     * after gameMenu finishes, [10] menu music state, where 1 means start it and 2 means started.
     */
    private static int counters[] = new int[11];
    /**
     * Created on the first getStyle call.
     */
    private static Hashtable iconStyles;
    /**
     * 1 routes input, logic and painting to BoardScreen, and 2 routes them to Board.
     */
    public static int gameMode;
    /**
     * Value of gameMode when pauseGame left the game; applyNextState reads it when state 5
     * returns.
     */
    private static int savedGameMode;
    /**
     * Chooses which body text screen 10 gets, and is set from the menu's screen id or its result
     * value 4.
     */
    public static boolean bonusMode;
    /**
     * Current session number. It is stored in scoreSessions next to each session score, starts at
     * 1 when no record exists, and is raised when navigateTo ends a session.
     */
    private static int sessionCount;
    /**
     * Session number belonging to each row of highScores[1]; rows are swapped together.
     */
    private static int scoreSessions[] = new int[5];
    private static int highScores[][] = new int[2][5];
    private static Image titleImage;
    private static Image backgroundTile;
    private static Screen gameMenu;
    /**
     * Menu states 7 to 10 draw only while this is false.
     */
    private static boolean started = false;
    /**
     * Time of the last logic tick. resetTimer moves it forward so that loading time is not counted
     * as elapsed play.
     */
    public static long lastTickTime;
    /**
     * Raw milliseconds since the last tick, without the 200 ms clamp used for game logic.
     */
    public static int delta;
    /**
     * Once set, navigateTo no longer records scores, and key 0 interrupts the game.
     */
    public static boolean cheat;
    /**
     * Index in cheatCode of the next expected key.
     */
    private static int cheatSeq;
    
    // key codes that have to be typed in a row on the menu to unlock the cheat
    private static byte cheatCode[] = {50, 54, 50, 52, 51, 54, 56};
    
    /**
     * Handles the one key event buffered by onKeyEvent; update calls it at most once per
     * frame.
     */
    private static void deliverKey()
    {    	
        // Used only by the cheat interruption check below.
        int k = GameResources.getGameKey(pendingKey);
        
        // The cheat sequence only counts presses (pendingKeyType 0) made while a text screen is
        // up (state 2). Any key that does not match the expected next code restarts the count at
        // the first code.
        if(pendingKeyType==0&&curState==2) {
            if(pendingKey==cheatCode[cheatSeq]) {
                cheatSeq++;
                if(cheatSeq==cheatCode.length) {
                    cheatSeq = 0;
                    cheat = true;
                    // Opens screen 20 to show the unlock text. The return keeps the final key from
                    // also reaching the current screen.
                    openScreen(20);
                    return;
                }
            } else {
                cheatSeq = 0;
            }
        }
        
        // With the cheat on, the key whose action is 48 acts as an interruption, skipping the
        // normal handling: like pauseApp it stops the sound and sends notice 0, which pauses a
        // running game.
        if(cheat&&pendingKeyType==0&&k==Canvas.KEY_NUM0) {
                        GameResources.stopSound();
                        getInstance().onStateChanged(0);
        	return;
        }
        
    	switch(curState) {
            case 2: 
                // The text screen receives the raw key code and event type.
                screens[curScreen].setFocus(pendingKey, pendingKeyType);
            break;
            
            case 3: 
            case 4: 
                if(pendingKeyType==0) {
                    // Pushing the elapsed time past both thresholds (3000 in state 3, 8600 in
                    // state 4) makes the next tick advance. Each press therefore skips one logo,
                    // because changeState resets counters[3] to 0 on entry to state 4.
                    counters[3] = 65535;
                }
                break;
            
            case 5: 
                if(gameMode==2) {
                    Board.keyPressed(pendingKey, pendingKeyType);
                } else {
                    BoardScreen.keyPressed(pendingKey, pendingKeyType);
                }
            break;
            
            case 7: 
            case 8: 
            case 9: 
            case 10: 
                // Menu states 7 to 10 send the key to gameMenu.
                gameMenu.onPointerPressed(pendingKey, pendingKeyType);
            break;
        }
	}
    /**
     * Single-slot pointer buffer that bufferPointer fills and update drains.
     */
    private static int pointerX;
    private static int pointerY;
    private static int pointerType;
    private static boolean pointerPending;
    /**
     * Single-slot key buffer that onKeyEvent fills and update drains through deliverKey.
     */
    private static int pendingKey;
    private static int pendingKeyType;
    private static boolean keyPending;
    /**
     * Set when the release of the buffered key arrives before that key's press was delivered.
     */
    private static boolean keyReleased;

    /**
     * Routes the pending pointer event (pointerX, pointerY, pointerType) to whatever owns the
     * current state.
     */
    private static void deliverPointer()
    {
        switch(curState) {
        	
            case 5: 
                // While Board shows a popup, the pointer reaches only the popup, and only when
                // popupState is 500; in every other popup state it is dropped.
                if(Board.popupState!=0) {
                    if(Board.popupState==500) {
                        Board.popup.addButton(pointerX, pointerY, pointerType);
                    }
                    return;
                }
                if(gameMode==2) {
                    Board.pointerPressed(pointerX, pointerY, pointerType);
                } else {
                    BoardScreen.pointerPressed(pointerX, pointerY, pointerType);
                }
            break;
        	
            case 2: 
                screens[curScreen].addButton(pointerX, pointerY, pointerType);
            break;
            
            case 3: 
            case 4: 
                // A press of type 0 skips the logo, just as a key does.
                if(pointerType==0) {
                    counters[3] = 65535;
                }
                break;
                
            case 7: 
            case 8: 
            case 9: 
            case 10: 
                gameMenu.onPointerAction(pointerX, pointerY, pointerType);
        	break;
        }
    }

    /**
     * Buffers one pointer event for update, and on collision delivers the stored event early.
     */
    private static void bufferPointer(int x, int y, int type)
    {
    	// counters[7] is set to 2 on every state or screen change and drops by one each tick, so
    	// pointer input is discarded for about two ticks after a change.
    	if(counters[7]>0)
	        return;
        
        // When a second event arrives before update ran, the stored one is delivered at once and
        // the second takes its place, but only when no state or screen change is pending. This
        // keeps the first event in pointerX/pointerY/pointerType from being overwritten unseen. A
        // type 1 event replaces a stored type 1 event without replaying it.
        if(pointerPending&&(pointerType!=1||type!=1)) {
            // While a change is pending, the new event is discarded, so it cannot reach a screen
            // that is about to be replaced.
            if(nextState==1&&nextScreenIdx==0) {
                deliverPointer();
                pointerX = x;
                pointerY = y;
                pointerType = type;
            }
        } else {
            pointerX = x;
            pointerY = y;
            pointerType = type;
            pointerPending = true;
        }
        if(type==1) {
            // A release clears the press state kept by TextRenderer.
            TextRenderer.resetPress();
        }
    }

	/**
	 * Keeps the first key event of the frame for deliverKey.
	 */
	public void onKeyEvent(int keyCode, int type)
	{
		// Events of type 2 are ignored, as are all events during the input block that follows a
		// change.
		if(type==2||counters[7]>0)
			return;
		// Only the first event is stored. Later events in the same frame are dropped, except for
		// the release of the stored key, which is recorded below.
		if(!keyPending) {
			pendingKey = keyCode;
			pendingKeyType = type;
			keyPending = true;
			keyReleased = false;
		}
		// remember a release of the same key that arrived before the press was handled
		keyReleased |= keyCode==pendingKey&&pendingKeyType==0&&type==1;
	}

    /**
     * Pointer events go through the same buffer as the deliverPointer path.
     */
    public final void onPointerEvent(int x, int y, int type)
    {
    	bufferPointer(x, y, type);
    }

    private static final void showMenu()
    {
    	// Builds the menu object that drives states 7 to 10 and confirms several steps through
    	// onKey.
    	gameMenu = GameResources.createMenu();
        bonusMode = gameMenu.getScreenId()==4;
    }

    /**
     * Notice 0 clears the busy flags and leaves a running game through pauseGame, 1 flags the
     * music counter, 2 restarts the intro, and 5 opens menu state 9, which then returns to
     * screen 3.
     */
    public final void onStateChanged(int notice)
    {
        // Every notice other than 0 recomputes the Board and BoardScreen layout before it is
        // handled.
        if(notice!=0) {
            BoardScreen.updateSize();
            Board.refreshMetrics();
        }
        if(notice==2) {
            changeState(0);
        } else  if(notice==0) {
            Board.busy = false;
            BoardScreen.busyFlag = false;
            TextRenderer.resetPress();
            if(curState==5) {
                pauseGame();
            }
            // Setting 0 keeps handleMenuAction from restarting the menu music until something sets
            // the flag back to 1.
            counters[10] = 0;
        } else if(notice==1) {
            // Notice 1 asks for the music to restart only on text screens other than 1, 2, 4, 5
            // and 6.
            if(curState==2&&curScreen!=5&&curScreen!=6&&curScreen!=2&&curScreen!=1&&curScreen!=4) {
                counters[10] = 1;
            }
        } else if(notice==5) {
            changeState(9);
            // When gameMenu finishes, update sees counters[8] equal to 2 and opens the screen
            // stored in counters[9], which is 3 here.
            counters[8] = 2;
            counters[9] = 3;
        }
    }

    public static final void resetTimer()
    {
    	// Both the instance timing and lastTickTime are reset, so the next tick measures from now
    	// and not from before the reset.
    	getInstance().resetTiming();
        lastTickTime = System.currentTimeMillis();
    }

    public final void update(int t)
    {
        if(curState!=5) {
            requestSkip();
        }
        // Buffered events are delivered to the state that was showing when they arrived, before
        // any pending change is applied below.
        if(pointerPending) {
            deliverPointer();
            pointerPending = false;
        }
        if(keyPending) {
            deliverKey();
            keyPending = false;
            // A release that came in the same frame as its press is fed back through onKeyEvent,
            // so it becomes next frame's buffered event.
            if(keyReleased) {
                onKeyEvent(pendingKey, 1);
            }
        }
        // Applies a change that was requested during the previous frame or by the event delivery
        // just above.
        if(nextState!=1) {
            if(nextState==2&&nextScreenIdx==3) {
                counters[10] = 1;
            }
            // Starts the input block that bufferPointer and onKeyEvent check.
            counters[7] = 2;
            applyNextState();
        }
        // openScreen sets nextState to 2, so applyNextState has already made curState 2 and the
        // new screen is built in the same frame.
        if(curState==2&&nextScreenIdx!=0) {
            counters[7] = 2;
            switchScreen();
        }
        frameTime = System.currentTimeMillis();
        int i = (int)(frameTime-lastTickTime);
        // Under 25 ms since the last tick, this call only delivers input and applies changes;
        // render still draws.
        if(i>=25) {
            delta = i;
            // Game logic receives at most 200 ms, so a 900 ms stall advances it by 200 ms only.
            // The logo timers below add the raw delta.
            int j = Math.min(delta, 200);
            lastTickTime = frameTime;
            if(curState!=5) {
                BoardScreen.scrollTime += j;
            }
            switch(curState) {
            case 0: 
                runIntro();
                break;

            case 2: 
            case 6: 
                handleMenuAction(j);
                break;

            case 3: 
                // After 3000 ms in state 3 the second logo state begins, and 8600 ms into state 4
                // the main screen 3 opens.
                counters[3] += delta;
                if(counters[3]>=3000) {
                    changeState(4);
                }
                break;

            case 4: 
                counters[3] += delta;
                if(counters[3]>=8600) {
                	openScreen(3);
                }
                break;

            case 5: 
                if(gameMode==2) {
                    Board.update(j);
                } else {
                    BoardScreen.update(j);
                }
                break;

            case 7: 
            case 8: 
            case 9: 
            case 10: 
                // A nonzero result means the menu has finished. screens[10] is cleared so its text
                // is rebuilt to match the new bonusMode.
                int k = gameMenu.update(j);
                if(k!=0) {
                	bonusMode = k==4;
                    screens[10] = null;
                    // Where to go next depends on counters[8]. When chooseMode set it to 5, result
                    // 3 opens screen 3 and any other result goes to state 5, which starts the
                    // game. When it is 2, the screen in counters[9] opens.
                    if(k==3&&counters[8]==5) {
                        openScreen(3);
                    } else if(counters[8]==2) {
                    	openScreen(counters[9]);
                    } else {
                        changeState(counters[8]);
                    }
                }
                break;

            case 18: 
                // render sets splashDone once the splash has finished showing.
                if(splashDone) {
                	openScreen(2);
                }
                break;
            }
            // Runs once per logic tick. Values at or below 0 mean input is accepted.
            counters[7]--;
        }
    }

    /**
     * Only schedules the change, which update applies at its next call. Requesting the progress
     * overlay, clearing keys and zeroing the logo timer happen at once.
     */
    public static final void changeState(int state)
    {
        counters[6] = 1;
        GameResources.resetKeys();
        counters[3] = 0;
        nextState = state;
    }

    /**
     * Every screen change passes through state 2, and switchScreen runs after the state has been
     * applied.
     */
    public static final void openScreen(int screen)
    {
        changeState(2);
        nextScreenIdx = screen;
    }

    public static final void pauseGame()
    {
        // Board.started is cleared in every case. When it was already false, the game is left for
        // pause screen 5, and gameMode is saved so state 5 knows what to resume.
        if(Board.started==false) {
            beginTransition();
            Board.clearImage();
            // A BoardScreen selection still in progress (mode 11, selectMode 2) is committed and
            // set to mode 4 before leaving.
            if(gameMode==1&&BoardScreen.gameMode==11&&BoardScreen.selectMode==2) {
                BoardScreen.commitMove();
                BoardScreen.gameMode = 4;
            }
            savedGameMode = gameMode;
            openScreen(5);
        }
        Board.started = false;
    }

    private static final void switchScreen()
    {
        // Because the back target is stored only the first time, it stays fixed even when the
        // screen is reached later from elsewhere.
        if(savedScreens[nextScreenIdx]==0) {
            savedScreens[nextScreenIdx] = curScreen;
        }
        curScreen = nextScreenIdx;
        buildScreen(curScreen);
        // Screens 4, 5 and 6 stop any playing sound.
        if(curScreen==5||curScreen==6||curScreen==4) {
            GameResources.stopSound();
        }
        // Reaching the main screen 3 frees the logo images, the texts and screen 2, which are only
        // needed before it.
        if(curScreen==3) {
        	logoImages = null;
            texts = null;
            screens[2] = null;
        }
        refreshScoreList();
        if(curScreen==5&&curState==9&&gameMenu!=null) {
            gameMenu.onKey(6);
        }
        // The state is reset on every switch, including when the cached screen object is reused.
        screens[curScreen].reset();
        // Clearing the index ends the switch, so update does not rebuild the screen on the next
        // frame.
        nextScreenIdx = 0;
        resetTimer();
    }

    private static final void applyNextState()
    {
    	switch(nextState) {
            // Case 3 clears keys and then falls through to also reset the intro counter.
            case 3: 
                GameResources.resetKeys();
            case 0: 
                counters[0] = 0;
                break;

            case 4: 
            	playSound(65541, 1);
                // Value 2 keeps handleMenuAction from starting the menu music over the logo sound.
                counters[10] = 2;
                break;

            case 5: 
                counters[10] = 1;
                // BoardScreen is resumed only when a game was left through the pause screen while
                // in mode 1. The pause flag is cleared on every entry to state 5.
                if(counters[5]!=0&&savedGameMode==1) {
                    BoardScreen.resume();
                }
                counters[5] = 0;
                break;

            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            	// Every menu state stops sound and flags the music before gameMenu prepares its
            	// screen.
            	GameResources.stopSound();
                counters[10] = 1;
                gameMenu.initScreen();
                break;
        }
        curState = nextState;
        // Marks that no change is pending, which update checks on every frame.
        nextState = 1;
        resetTimer();
    }

    /**
     * Starts mode 102 (BoardScreen) or any other action (Board). A paused Board game whose level
     * has loaded (tick 100) first asks for confirmation on screen 21 or 22. On confirmation the
     * paused flag is cleared and the stored menuChoice is replayed.
     */
    private static final void chooseMode(int action)
    {
    	menuChoice = action;
        // Confirmation is asked for only when a Board game is paused and its tick has reached 100.
        // Mode 45 together with phase 1 means no question is needed, and anything else opens
        // screen 21 or 22.
        if(counters[5]!=0&&gameMode==2&&Board.tick>=100) {
            if(Board.mode!=45) {
                openScreen(21);
                return;
            }
            if(Board.phase!=1) {
                openScreen(22);
                return;
            }
        }
        if(action==102) {
            gameMode = 1;
            // When saved BoardScreen progress exists it is kept, and its mode is set to 0 only
            // when the game is not in progress. Without saved progress a fresh stage is prepared.
            if(BoardScreen.stateLoaded) {
                if(!BoardScreen.isInGame()) {
                	BoardScreen.gameMode = 0;
                }
            } else {
                BoardScreen.inScrolling = false;
                BoardScreen.requestedStage = -1;
                BoardScreen.stageScore = 0;
                BoardScreen.gameMode = 6;
                BoardScreen.hintCounts[8] = 0;
            }
            BoardScreen.reset();
            // When the menu claims this step, the game starts later through state 9 and
            // counters[8] equal to 5, as update handles it. Otherwise state 5 follows directly.
            if(gameMenu.onKey(3)) {
                counters[8] = 5;
                changeState(9);
            } else {
                changeState(5);
            }
            // This runs after changeState because changeState only schedules the switch.
            BoardScreen.updateMarks();
        } else {
            gameMode = 2;
            Board.mode = 45;
            Board.reset();
            if(gameMenu.onKey(3)) {
                counters[8] = 5;
                changeState(9);
            } else {
                changeState(5);
            }
        }
    }

    private static final void handleMenuAction(int elapsedMs)
    {
        TextRenderer ts = screens[curScreen];
        // Returns null when nothing happened, otherwise a kind in [0] and a value in [1]. Kind 1
        // carries the id of a chosen item, and kind 0 carries the id of a pressed soft button.
        int result[] = ts.pollEvent(elapsedMs);
        // The looping menu music starts once, when the flag is 1 and no screen switch is pending,
        // on text screens other than 1, 2, 4, 5, 6 and 7. The flag then moves to 2.
        if(curState==2&&curScreen!=2&&curScreen!=1&&curScreen!=5&&curScreen!=6&&curScreen!=7&&curScreen!=4&&nextScreenIdx==0&&counters[10]==1) {
        	playSound(65543, -1);
            counters[10] = 2;
        }
        if(result!=null) {
            if(result[0]==1) {
                int k = result[1];
                // Item values from 1 to 22 are screen ids. Higher values are actions: 102 and 108
                // start a mode, 107 resumes, 109 is the menu title item, 110 restarts Board, and
                // 106 is the sound choice.
                if(k>0&&k<23) {
                    openScreen(k);
                } else if(k==109) {
                    if(gameMenu.onKey(4)) {
                        counters[8] = 2;
                        counters[9] = 3;
                        changeState(9);
                    }
                } else  if(k==110) {
                    Board.reset();
                    changeState(5);
                } else if(k==102) {
                    chooseMode(102);
                } else if(k==108) {
                    chooseMode(108);
                } else if(k==107) {
                    gameMenu.onKey(7);
                    changeState(5);
                    if(gameMode==2) {
                        Board.resume();
                    } else {
                        BoardScreen.resume();
                    }
                    
                } else if(k==106) {
                	
                    // The sound choice is id 2, as added by addSoundChoice. When the new level is
                    // nonzero, sound is stopped and sound 65544 is loaded.
                    GameResources.setSoundLevel(ts.getValue(2));
                    boolean soundOn = GameResources.getSoundLevel()!=0;

                    if (soundOn) GameResources.stopSound();
                    if(soundOn) GameResources.loadSound(65544, 1);
                }
            } else if(result[0]==0) {
                int j = result[1];
                switch(curScreen) {
                	case 2: 
                        // Button 2 turns sound on, at level 3 when it was off, and any other
                        // button turns it off. Either way the screen then moves on through state
                        // 3.
                        if(j==2) {
                            if(GameResources.getSoundLevel()==0) {
                            	GameResources.setSoundLevel(3);
                            }
                        } else {
                        	GameResources.setSoundLevel(0);
                        }
                		navigateTo(3, -1);
                		break;
                		
                	case 8: 
                        if(j==2) {
                            // Confirming sets the flag that makes navigateTo close the current
                            // session and clear its progress before returning to screen 3.
                            counters[2] = 1;
                    		navigateTo(2, 3);
                        } else {
                        	openScreen(savedScreens[curScreen]);
                        }
                		break;
                		
                	case 21: 
                        if(j==2) {
                            // Confirming drops the paused game and replays the remembered action,
                            // so chooseMode no longer asks.
                            counters[5] = 0;
                        	chooseMode(menuChoice);
                        } else {
                        	openScreen(savedScreens[curScreen]);
                        }
                		break;
                	case 22: 
                        if(j==2) {
                            counters[5] = 0;
                        	chooseMode(menuChoice);
                        } else {
                        	openScreen(savedScreens[curScreen]);
                        }
                		break;
                		
                	case 5: 
                        gameMenu.onKey(5);
                        // Leaving through the pause screen marks the game as resumable, which adds
                        // the resume item (107) to screen 3.
                        counters[5] = 1;
                		navigateTo(2, 3);
                		break;
                		
                	case 6: 
                		navigateTo(2, savedScreens[curScreen]);
                		break;
                		
                	case 4: 
                	case 17: 
                        if(j==2) {
                    		// Confirming on screen 4 or 17 sets the instance's quitting flag.
                    		getInstance().quitting = true;
                        } else {
                        	openScreen(savedScreens[curScreen]);
                        }
                		break;
                		
                	case 3: 
                		openScreen(4);
                		break;
                		
                	default: 
                        // Button 5 is the one that buildTextScreen and most screens add as "back".
                        if(j==5) {
                        	openScreen(savedScreens[curScreen]);
                        }
                		break;
                }
            }
        }
        // Runs on every menu tick, so the sound choices follow the current level.
        syncSoundOption();
    }

    public static final void beginTransition()
    {
        // Same input block and overlay request that update sets on a state change, with the screen
        // flushed in addition.
        counters[7] = 2;
        GameResources.resetKeys();
        counters[6] = 1;
        GameResources.flushScreen();
    }

    private static final void runIntro()
    {
    	// Each tick loads one slice and advances the counter by 10, and render draws this counter
    	// as progress. Steps 0, 30 and 90 load nothing. The step at 90 reaches 100 and ends the
    	// intro.
    	int i = counters[0];
        if(i==10) {
        	AnimatedSprite.loadPalettes();
            Board.initResources();
            loadRecords();
            initButtons();
            
            loadLogos();
    		
        } else if(i==20) {
            // Index 0 is the state 3 logo, index 2 the state 4 logo, and index 1 is repeated as
            // the icon on screen 2.
            logoImages = (new Image[] {
                    GameResources.getImage(65539), AnimatedSprite.loadSpriteImage(131079), GameResources.getImage(65538)
            });
            titleImage = GameResources.getImage(65537);
        } else if(i==40) {
            Board.loadLevel(GameResources.loadResource(65536), 38);
        } else if(i==50) {
        	BoardScreen.initSprites();
            BoardScreen.restoreState();
        } else if(i==60) {
        	BoardScreen.loadSprites();
            Board.setActive(false);
        } else if(i==70) {
            showMenu();
        } else if(i==80) {
            backgroundTile = AnimatedSprite.loadSpriteImage(786437);
        }
        counters[0] += 10;
        if(counters[0]==100) {
            finishIntro();
        }
    }

    private static final void finishIntro()
    {
        // If the menu takes this step, state 9 runs first and then opens screen 2. Otherwise the
        // splash state 18 comes first.
        if(gameMenu.onKey(2)) {
            changeState(9);
            counters[8] = 2;
            counters[9] = 2;
        } else {
            changeState(18);
        }
    }

    /**
     * Leaves the current screen for the given state and screen, saving scores, BoardScreen state
     * and records on the way. The target is written directly, without changeState, so the logo
     * timer is not reset here.
     */
    public static final void navigateTo(int state, int screen)
    {
        GameResources.stopSound();
        counters[10] = 1;
        beginTransition();
        if(!cheat) {
            updateRecords();
        }
        // Ending a session raises sessionCount, so a later score opens a new row in the session
        // table.
        if(counters[2]==1) {
            sessionCount++;
            BoardScreen.resetProgress();
            Board.menuPending = false;
            counters[2] = 0;
            counters[5] = 0;
        }
        GameResources.setChanged(true);
        BoardScreen.saveState();
        GameResources.setChanged(true);
        saveRecords();
        resetTimer();
        nextState = state;
        // Screen -1, as passed from screen 2, stays harmless with state 3 because switchScreen
        // runs only in state 2.
        nextScreenIdx = screen;
    }

    // updates the sound switch on the option screens 6 and 5
    private static final void syncSoundOption()
    {
        // Clamped to 0 or 1, so any level above 0 selects the "on" choice.
        int i = Math.min(GameResources.getSoundLevel(), 1);
        int j = 6;
        int n = 2;
        while(--n>=0) {
            if(screens[j]!=null) {
                screens[j].setValue(2, i);
            }
            j = 5;
        }

    }

    /**
     * Layout: menu flag, a sound level byte, the session count, five triples (session, board
     * score, session score) from index 4 down to 0, then 13 hint bytes from 12 down to 0.
     * loadRecords reads the same order, so both must change together.
     */
    private static final void saveRecords()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(Board.menuPending);
            out.write(GameResources.getSoundLevel());
            out.writeInt(sessionCount);
            int i = 5;
            while(--i>=0) {
                out.writeInt(scoreSessions[i]);
                out.writeInt(highScores[0][i]);
                out.writeInt(highScores[1][i]);
            }
            for(i = 13; --i>=0; ) {
                out.writeByte(BoardScreen.hintCounts[i]);
            }

            out.close();
        } catch(Exception exception) { }
        GameResources.saveRecord("s", bytes.toByteArray(), 0);
    }

    /**
     * Does nothing while sound is off, and id -1 stops playback. It returns true in every case.
     */
    public static final boolean playSound(int id, int loops)
    {
        if(GameResources.getSoundLevel()!=0) {
            if(id==-1) {
                GameResources.stopSound();
            } else {
            	GameResources.loadSound(id, loops);
                GameResources.startSound();
            }
        }
        return true;
    }

    // a negative length asks for the default buzz
    public static final void vibrate(int duration)
    {
        Display.getDisplay(getInstance()).vibrate(duration<0 ? 200 : duration);
    }

    /**
     * highScores[1] holds session scores tied to scoreSessions, and highScores[0] holds board high
     * scores. Both are kept in descending order, so index 4 is the lowest kept score.
     */
    private static final void updateRecords()
    {
        int j = BoardScreen.totalCount();
        int k = Board.finalScore();
        int sessionScores[] = highScores[1];
        int boardScores[] = highScores[0];
        // A session score is recorded only when it beats the lowest kept score. The row of the
        // current session is raised if that session already has one, and otherwise the lowest row
        // is replaced. Example: {90,70,50,40,30} with 60 from a session not in the table becomes
        // {90,70,60,50,40} after the sort below.
        if(j>sessionScores[4]) {
            boolean found = false;
            for(int row = 5; --row>=0;) {
            	if(scoreSessions[row]==sessionCount) {
                    found = true;
                    if(j>sessionScores[row]) {
                    	sessionScores[row] = j;
                    }
                }
            }

            if(!found) {
                scoreSessions[4] = sessionCount;
                sessionScores[4] = j;
            }
        }
        // A board score enters only by replacing the lowest entry when it is larger.
        boardScores[4] = Math.max(boardScores[4], k);
        // A bubble sort into descending order. scoreSessions are swapped together with
        // highScores[1], while highScores[0] is sorted on its own.
        for(int pass = 0; pass<4; pass++) {
                for(int i = 0; i<4-pass; i++) {
                        if(sessionScores[i+1]>sessionScores[i]) {
                            j = sessionScores[i+1];
                            sessionScores[i+1] = sessionScores[i];
                            sessionScores[i] = j;
                            int session = scoreSessions[i+1];
                            scoreSessions[i+1] = scoreSessions[i];
                            scoreSessions[i] = session;
                        }
                        if(boardScores[i+1]>boardScores[i]) {
                            k = boardScores[i+1];
                            boardScores[i+1] = boardScores[i];
                            boardScores[i] = k;
                        }
                }
        }

    }

    private static final void loadRecords()
    {
        // Defaults of sound level 3 and session 1 are set before reading, so they stand when no
        // record exists. A truncated record keeps the values that were read before the failure.
        byte data[] = GameResources.loadRecord("s");
        GameResources.setSoundLevel(3);
        sessionCount = 1;
        if(data!=null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                Board.menuPending = in.readBoolean();
                GameResources.setSoundLevel(in.read());
                sessionCount = in.readInt();
                int i = 5;
                while(--i>=0) {
                	scoreSessions[i] = in.readInt();
                    highScores[0][i] = in.readInt();
                    highScores[1][i] = in.readInt();
                }
                for(i = 13; --i>=0; ) {
                	BoardScreen.hintCounts[i] = in.readByte();
                }

                in.close();
            } catch(Exception exception) { }
        }
    }

    public static final void drawBackground(Graphics g, boolean flag)
    {
        int i = GameResources.getScreenHeight();
        int j = GameResources.getScreenWidth();
        // A gradient fill is drawn first, then the tiled background image over the whole screen.
        // The flag adds the title image in the centre.
        TextRenderer.fillGradient(g, 0, 0, j, i, 13670964, 6699277, 1);
        Board.fillWithImage(g, backgroundTile, 0, 0, j, i);
        if(flag) {
            g.drawImage(titleImage, j/2, i/2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void render(Graphics g)
    {
        int i = GameResources.getScreenWidth();
        int j = GameResources.getScreenHeight();
        switch(curState) {
	        case 3:
	            g.setColor(16777215);
	            g.fillRect(0, 0, i, j);
	            g.drawImage(logoImages[0], i/2, j/2, Graphics.HCENTER | Graphics.VCENTER);
	        break;
	
	        case 2: 
	        case 6: 
                // The text screen is anchored to the bottom and k is its height plus the soft key
                // bar. Screen 2 has a plain white background, while the others show BoardScreen
                // behind them and, on screen 3, the title centred in the space above.
                int k = screens[curScreen].getHeight()+GameResources.getSoftKeyBarHeight();
                if(curScreen==2) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, i, j);
                } else {
                    BoardScreen.render(g);
                    if(curScreen==3) {
                        g.drawImage(titleImage, i/2, (j-k)>>1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                screens[curScreen].paint(g, 0, j-k);
	        break;
	
	        case 7: 
	        case 8: 
	        case 9: 
	        case 10: 
                if(!started) {
                        drawBackground(g, false);
                        gameMenu.paint(g);
                }
	        break;
	
	        case 5: 
                if(gameMode==2) {
                   Board.paint(g);
                } else {
                	BoardScreen.paint(g);
                }
	        break;
	
	        case 4: 
	            g.setColor(16777215);
	            g.fillRect(0, 0, i, j);
	            g.drawImage(logoImages[2], i/2, j/2, Graphics.HCENTER | Graphics.VCENTER);
	        break;
	
	        case 0: 
	            g.setColor(16777215);
	            g.fillRect(0, 0, i, j);
	            TextRenderer.drawProgress(g, counters[0], true);
	        break;
	
	        case 18: 
	                // The splash is drawn until imgSplashBg becomes null. On the next frame
	                // splashDone is set, and update's state 18 then opens screen 2.
	                if (show) {
						ScreenLayout.drawSplash(g);
						if (ScreenLayout.imgSplashBg==null) 
							show = false;
				
						return;
					}
					else {
						splashDone = true;
					}
	        break;
        }
        // The overlay requested by changeState or beginTransition is drawn for a single frame,
        // except in state 0, where the progress bar is already shown.
        if(counters[6]==1) {
    		if(curState!=0) {
                g.setClip(0, 0, i, j);
                TextRenderer.drawProgress(g, 50, false);            	
            }
    		counters[6] = 0;
        }
    }

    private static final void initButtons()
    {
    	// The pause icon is loaded once and is the only button given an image. The first argument
    	// is the id that setButton refers to.
    	if(pauseIcon==null) {
            pauseIcon = AnimatedSprite.loadSpriteImage(131075);
        }
        GameResources.defineButton(3, 141, null, 1);
        GameResources.defineButton(4, 142, null, 1);
        GameResources.defineButton(8, 143, null, 4);
        GameResources.defineButton(10, 144, null, 2);
        GameResources.defineButton(21, 145, null, 0);
        GameResources.defineButton(13, 155, null, 2);
        GameResources.defineButton(1, 146, null, 0);
        GameResources.defineButton(0, 147, null, 0);
        GameResources.defineButton(2, 148, null, 0);
        GameResources.defineButton(5, 149, null, 2);
        GameResources.defineButton(6, 150, null, 3);
        GameResources.defineButton(7, 151, null, 2);
        GameResources.defineButton(9, 152, pauseIcon, 2);
        GameResources.defineButton(11, 153, null, 2);
        GameResources.defineButton(14, 156, null, 0);
        GameResources.defineButton(22, 157, null, 0);
        GameResources.defineButton(23, 158, null, 0);
        GameResources.defineButton(25, 159, null, 2);
        GameResources.defineButton(12, 154, null, 0);
    }

    private static final void buildScreen(int i)
    {
        int j = GameResources.getScreenHeight()-GameResources.getSoftKeyBarHeight();
        // Screens are cached, except 3 and 5, which are rebuilt each time because their items
        // depend on counters[5], the menu title and gameMode.
        if(screens[i]==null||i==5||i==3) {
            requestSkip();
            TextRenderer w = new TextRenderer();
            if(i==3) {
                w.setPosition(0, 10, 0);
                w.setButton(0, 0);
                w.setButton(6, 1);
                int k = 0;
                String s = gameMenu.getTitle();
                if(s!=null) {
                    w.addItem(k++, 0, s, getStyle(65546), 109);
                }
                // The resume item appears only while a left game can be resumed.
                if(counters[5]!=0) {
                    w.addItem(k, 0, GameResources.getText(5), getStyle(65548), 107);
                    k++;
                }
                w.addItem(k++, 0, GameResources.getText(4), getStyle(65550), 108);
                w.addItem(k++, 0, GameResources.getText(3), getStyle(65552), 102);
                w.addItem(k++, 0, GameResources.getText(6), getStyle(65554), 14);
                w.addItem(k++, 0, GameResources.getText(9), getStyle(65556), 6);
                w.addItem(k++, 0, GameResources.getText(12), getStyle(65558), 9);
                w.addItem(k++, 0, GameResources.getText(10), getStyle(65560), 10);
                // The title image height plus 8 pixels is taken from the list height, so the title
                // fits above it.
                j -= titleImage.getHeight()+8;
            } else if(i==2) {
                w.setPosition(1, 2, 3);
                w.setButton(2, 0);
                w.setButton(7, 1);
                w.addItem(0, 1, "\\n", new Image[] {
                        logoImages[1], logoImages[1], logoImages[1]
                }, -1);
                w.addItem(1, 1, GameResources.getText(140), (Image[])null, -1);
                w.setFont(Board.fontPlain);
            } else  if(i==4) {
                w.setPosition(1, 1, 3);
                w.addOption(GameResources.getText(13), null, 1);
                w.setButton(2, 0);
                w.setButton(7, 1);
                w.addItem(0, 1, GameResources.getText(22), (Image[])null, -1);
            } else  if(i==21) {
                w.setPosition(1, 1, 3);
                w.addOption(GameResources.getText(133), null, 1);
                w.setButton(2, 0);
                w.setButton(7, 1);
                w.addItem(0, 1, GameResources.getText(134), (Image[])null, -1);
            } else  if(i==22) {
                w.setPosition(1, 1, 3);
                w.addOption(GameResources.getText(133), null, 1);
                w.setButton(2, 0);
                w.setButton(7, 1);
                w.addItem(0, 1, GameResources.getText(135), (Image[])null, -1);
            } else  if(i==5) {
                w.setPosition(0, 4, 0);
                w.addOption(GameResources.getText(14), null, 1);
                w.setButton(0, 0);
                w.setButton(13, 1);
                w.addItem(0, 0, GameResources.getText(16), getStyle(65548), 107);
                // The restart item (110) exists only for a Board game.
                if(gameMode==2) {
                	w.addItem(1, 0, GameResources.getText(23), getStyle(131077), 110);
                }
                addSoundChoice(w);
            } else if(i==6) {
                w.setPosition(0, 5, 0);
                w.addOption(GameResources.getText(9), null, 1);
                w.setButton(0, 0);
                w.setButton(5, 1);
                w.addItem(0, 0, GameResources.getText(15), getStyle(131083), 8);
                addSoundChoice(w);
            } else if(i==8) {
                w.setPosition(1, 1, 3);
                w.addOption(GameResources.getText(15), null, 1);
                w.setButton(2, 0);
                w.setButton(7, 1);
                w.addItem(0, 1, GameResources.getText(17), (Image[])null, -1);
            } else if(i==9) {
                w.setPosition(0, 4, 0);
                w.addOption(GameResources.getText(12), null, 1);
                w.setButton(0, 0);
                w.setButton(5, 1);
                w.addItem(0, 0, GameResources.getText(24), getStyle(65558), 11);
                w.addItem(1, 0, GameResources.getText(26), getStyle(65558), 12);
                w.addItem(2, 0, GameResources.getText(28), getStyle(65558), 13);
                w.addItem(3, 0, GameResources.getText(30), getStyle(65558), 19);
            } else if(i==10) {
                if(bonusMode) {
                    w = buildTextScreen(10, 19);
                } else {
                    w = buildTextScreen(10, 18);
                }
            } else if(i==11) {
                w = buildTextScreen(24, 25);
            } else if(i==12) {
                w = buildTextScreen(26, 27);
            } else if(i==19) {
                w.setPosition(1, 1, 0);
                w.addOption(GameResources.getText(30), null, 1);
                String as[] = new String[7];
                for(int l = as.length; --l>=0; ) {
                    // Fills seven values from maxScores indices 38 to 44, each divided by 768,
                    // into text 31.
                    as[l] = Integer.toString(Board.maxScores[38+l]/768);
                }

                w.addItem(0, 1, GameResources.formatString(GameResources.getText(31), as), (Image[])null, -1);
                w.setButton(5, 1);
            } else if(i==13) {
                w = buildTextScreen(28, 29);
            } else if(i==20) {
                w = buildTextScreen(40, 40);
            } else if(i==14) {
                w.setPosition(0, 2, 0);
                w.addOption(GameResources.getText(6), null, 1);
                int i1 = 0;
                w.addItem(i1++, 0, GameResources.getText(7), (Image[])null, 15);
                w.addItem(i1++, 0, GameResources.getText(8), (Image[])null, 16);
                w.setButton(0, 0);
                w.setButton(5, 1);
            } else if(i==15) {
                w.setPosition(1, 5, 0);
                w.addOption(GameResources.getText(7), null, 1);
                w.setButton(5, 1);
            } else {
                w.setPosition(1, 5, 0);
                w.addOption(GameResources.getText(8), null, 1);
                w.setButton(5, 1);
            }
            w.setSize(GameResources.getScreenWidth(), j);
            screens[i] = w;
        }
        // Runs even for cached screens, so screens 5 and 6 show the current sound level.
        syncSoundOption();
    }

    private static final void refreshScoreList()
    {
        // Screen 15 lists board scores and 16 lists session scores. Five rows are rewritten on
        // each visit with rank and score in text 32; rank 1 is index 0, the highest score.
        if(curScreen==15||curScreen==16) {
            int score[] = highScores[1];
            if(curScreen==15) {
                score = highScores[0];
            }
            String s = GameResources.getText(32);
            int i = 5;
            while(--i>=0) {
            	screens[curScreen].addItem(i, 1, GameResources.formatString(s, new String[] {
                        Integer.toString(i+1), Integer.toString(score[i])
                }), (Image[])null, -1);
            }
            int j = GameResources.getScreenHeight()-GameResources.getSoftKeyBarHeight();
            screens[curScreen].setSize(GameResources.getScreenWidth(), j);
        }
    }

    /**
     * Plain text screen with a title, a body and a single back button, id 5.
     */
    private static final TextRenderer buildTextScreen(int titleId, int textId)
    {
        TextRenderer w = new TextRenderer();
        w.setPosition(1, 3, 0);
        w.addOption(GameResources.getText(titleId), null, 1);
        w.addItem(0, 1, GameResources.getText(textId), (Image[])null, -1);
        w.setButton(5, 1);
        return w;
    }

    // styles are cached per image id
    public static final ScreenStyle getStyle(int imageId)
    {
        if(iconStyles==null) {
            iconStyles = new Hashtable();
        }
        // All three images of the style use the same id.
        Integer integer = new Integer(imageId);
        ScreenStyle w = (ScreenStyle)iconStyles.get(integer);
        if(w==null) {
            w = new ScreenStyle(ScreenStyle.loadImages(new int[] {
                    imageId, imageId,imageId
            }), false);
            iconStyles.put(integer, w);
        }
        return w;
    }

    private static final void addSoundChoice(TextRenderer w)
    {
        String s[] = {
                GameResources.getText(137), GameResources.getText(138)
        };
        // The returned style is discarded, so this call only fills the cache for id 131085.
        getStyle(131085);
        // Choice id 2 and action 106 match getValue(2) in handleMenuAction and setValue(2, ...) in
        // syncSoundOption.
        w.addChoice(2, GameResources.getText(139), getStyle(131073), s, null, 106);
    }

    public static void loadLogos() {
    	
    	// Loads the splash images only once. A failed load is printed and leaves the fields as
    	// they were.
    	if (ScreenLayout.imgSplashBg == null) {
			try {
				ScreenLayout.imgSplashBg = Image.createImage("/logo_12.png");
				ScreenLayout.imgSplashIcon = Image.createImage("/logo_3.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * show stays true while render keeps drawing the splash, and splashDone lets update leave
     * state 18.
     */
    public static boolean show = true;
    public static boolean splashDone = false;
    private static Image pauseIcon;

}
