/*
 * Gates play behind trial limits. The constructor reads a link, a time limit in seconds and a
 * launch limit from properties 10 to 12, and bumps a launch count kept in the one-byte record
 * "pc". state indexes three dialogs that initScreen builds lazily. Dialog 0 shows remaining
 * launches, 1 is used once a limit is exceeded, and 2 is opened by key 4. update polls the active
 * dialog and either resumes play, opens the link or closes the app, while addElapsed switches to
 * state 1 when the time limit passes.
 */
import javax.microedition.lcdui.Graphics;

public class TrialController implements Screen, Runnable {
    private Dialog dialog;
    private Dialog[] dialogs;
    private String url;
    private int state;
    private int elapsed;
    private int timeLimit;
    private boolean timerRunning;
    private int launchCount;
    private int maxLaunches;
    private boolean linkAllowed;
    private boolean hasUrl;
    private boolean finished;

    public TrialController() {
        state = 0;
        url = GameResources.getProperty(10);
        hasUrl = url != null;
        // Only the literal "nolink" turns link buttons off; a null url counts as allowed but then
        // nothing is shown anyway.
        linkAllowed = !"nolink".equals(url);
        String timeStr = GameResources.getProperty(11);
        if (timeStr != null) {
            // For example, "300" gives 300000 ms; an absent property 11 or 12 leaves that limit at
            // 0, which disables it.
            timeLimit = Integer.parseInt(timeStr) * 1000;
        }
        String launchStr = GameResources.getProperty(12);
        if (launchStr != null) {
            maxLaunches = Integer.parseInt(launchStr);
            if (maxLaunches != 0) {
                byte[] data = GameResources.loadRecord("pc");
                if (data != null) {
                    launchCount = data[0];
                } else {
                    data = new byte[1];
                }
                // A missing record starts from 0, so the first launch stores 1. With maxLaunches
                // 3, the fourth launch makes launchCount 4 and opens in state 1.
                launchCount++;
                data[0] = (byte) launchCount;
                GameResources.saveRecord("pc", data, 1);
                if (launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    /**
     * Key 2 calls setActive(false) and selects dialog 0, or dialog 1 once launches are used up.
     * Key 4 pauses the timer and selects dialog 2. Other keys, and any key without a url, return
     * false.
     */
    public boolean onKey(int keyCode) {
        if (!hasUrl) {
            return false;
        } else if (keyCode == 2) {
            GameResources.setActive(false);
            if (launchCount > maxLaunches) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        } else if (keyCode == 4) {
            timerRunning = false;
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 without a url, 4 when a dialog button resumes play, and 0 otherwise.
     */
    public int update(int deltaTime) {
        if (!hasUrl) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int action = 0;

        if (dialogs == null) {
            initScreen();
        }
        // After a state change by key or timer, the first call only swaps in and resets the
        // matching dialog; events are polled from the next call on.
        if (dialog != null && dialog == dialogs[state]) {
            int[] event = dialog.pollEvent(deltaTime);
            if (event != null) {
                // event[1] is the chosen button. 1 and 5 resume with the timer running, 24 opens
                // the url and quits, and 6 quits.
                if (event[1] == 1) {
                    timerRunning = true;
                    action = 4;
                } else if (event[1] == 24) {
                    GameMidlet.openUrl(url);
                    finished = true;
                } else if (event[1] == 5) {
                    timerRunning = true;
                    action = 4;
                } else if (event[1] == 6) {
                    finished = true;
                }
            }
        } else {
            dialog = dialogs[state];
            dialog.reset();
        }
        if (action != 0) {
            state = 0;
            GameResources.resume();
            dialog = null;
            // Clearing dialogs makes the next update rebuild them, so the launch text reflects
            // current counts.
            dialogs = null;
        }
        if (finished) {
            // Any exception from destroyApp is dropped, so update still returns normally.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception e) {}
        }
        return action;
    }

    public void paint(Graphics g) {
        if (!hasUrl || finished) {
            return;
        }
        if (dialog != null) {
            dialog.paint(g, 0, 0);
        }
    }

    public void onPointerPressed(int x, int y) {
        if (!hasUrl || finished) {
            return;
        }
        if (dialog != null) {
            dialog.setFocus(x, y);
        }
    }

    public void onPointerAction(int action, int x, int y) {
        if (!hasUrl || finished) {
            return;
        }
        if (dialog != null) {
            dialog.addButton(action, x, y);
        }
    }

    public void run() {
    }

    public void initScreen() {
        String line1 = GameResources.getText(162);
        String line2;
        if (maxLaunches > 0) {
            // Remaining launches include the current run: maxLaunches 3 with launchCount 1 shows 3
            // - 1 + 1 = 3. Texts are joined with a backslash followed by n, not a newline
            // character.
            line1 = line1 + "\\n" + GameResources.formatString(GameResources.getText(163), new String[]{maxLaunches - launchCount + 1 + ""});
            if (launchCount > maxLaunches) {
                line2 = GameResources.getText(164);
            } else {
                line2 = GameResources.getText(165);
            }
        } else {
            line2 = GameResources.getText(165);
        }
        String line3;
        String line4;
        // With links allowed, button 24 is defined from text 161 and added to dialogs 1 and 2.
        // Otherwise text 168 becomes dialog 2's text and is appended to dialog 1's.
        if (linkAllowed) {
            GameResources.defineButton(24, 161, null, 0);
            line3 = line2 + "\\n" + GameResources.getText(166);
            line4 = GameResources.getText(167);
        } else {
            line4 = GameResources.getText(168);
            line3 = line2 + "\\n" + line4;
        }
        dialogs = new Dialog[3];
        int x = 0;
        String title = GameResources.getText(169);
        dialogs[0] = GameMidlet.getInstance().createScreen();
        dialogs[0].setPosition(1, 2, x);
        dialogs[0].addOption(title, null, 1);
        dialogs[0].addItem(1, 1, line1, null, 0);
        dialogs[0].setButton(1, 0);
        dialogs[0].setSize(GameResources.getScreenWidth(), GameResources.getScreenHeight());
        dialogs[1] = GameMidlet.getInstance().createScreen();
        dialogs[1].setPosition(1, 2, x);
        dialogs[1].addOption(title, null, 1);
        dialogs[1].addItem(1, 1, line3, null, 0);
        if (linkAllowed) {
            dialogs[1].setButton(24, 0);
        }
        dialogs[1].setButton(6, 1);
        dialogs[1].setSize(GameResources.getScreenWidth(), GameResources.getScreenHeight());
        dialogs[2] = GameMidlet.getInstance().createScreen();
        dialogs[2].setPosition(1, 2, x);
        dialogs[2].addOption(title, null, 1);
        dialogs[2].addItem(1, 1, line4, null, 0);
        if (linkAllowed) {
            dialogs[2].setButton(24, 0);
        }
        // Dialog 2 offers resume (5) while launches remain, and exit (6) once they are used up.
        if (launchCount > maxLaunches) {
            dialogs[2].setButton(6, 1);
        } else {
            dialogs[2].setButton(5, 1);
        }
        dialogs[2].setSize(GameResources.getScreenWidth(), GameResources.getScreenHeight());
    }

    /**
     * Counts time only while the timer runs and a limit is set. elapsed is not reset, so after a
     * timeout any resumed play expires again on the next call.
     */
    public void addElapsed(int time) {
        if (timerRunning && timeLimit != 0) {
            elapsed += time;
            if (elapsed > timeLimit) {
                state = 1;
                timerRunning = false;
                GameMidlet.getInstance().onStateChanged(5);
            }
        }
    }

    public String getTitle() {
        if (!hasUrl) {
            return null;
        }
        return GameResources.getText(170);
    }

    /**
     * Without a url, the screen reports id 2 and no title, matching the value update returns.
     */
    public int getScreenId() {
        return hasUrl ? 4 : 2;
    }
}
