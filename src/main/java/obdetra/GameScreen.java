/*
 * Runs the front-end menus as a small state machine held in state: 0 title image, 1 backdrop with
 * prompt, 2 main menu showing one item at a time, 3 paged instructions, 4 controls, 5 scrolling
 * credits, 6 best score and 11 quit confirmation. handleKey turns each key into selectNext,
 * selectPrevious or activateItem and then asks menuScreen to repaint, while paint draws whatever
 * the current state needs. State flows both ways between the two paths: paint sets lastPage and
 * advances scrollOffset, the key handlers read them, and activateItem fills lines for the credits
 * before paint uses it.
 */
package obdetra;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen {

   
    public int frameTimer = 0;
    public boolean paused = false;
    
    private final ObdetraMIDlet midlet;
    /**
     * Credit lines, built by activateItem when credits open and dropped when they close; paint in
     * state 5 reads its length, so it must be non-null whenever state is 5.
     */
    private byte[][] lines = null;
    public boolean active=true;
    /**
     * Screen selector read by paint and every key handler; a value none of them lists draws
     * nothing and ignores keys.
     */
    public byte state;
    private int screenIndex = 0;
    /**
     * Backdrop drawn by drawBackground; show and drawTitle both leave ss.png in it, and it is null
     * if loading failed.
     */
    private Image splashImage;
    /**
     * Index into menuLabels and menuEnabled of the single item shown on the menu; navigation never
     * stops on a disabled slot.
     */
    public int menuItem = 1;
    public boolean hasSave=false,  hasOptions=false;
    public boolean newGame=true;
    public int pendingAction=0;
    public boolean[] levelLocked =  {
        false, false,false,false,false
    };
    private byte[][] menuLabels = new byte[9][];
    public boolean[] menuEnabled = new boolean[9];
    /**
     * lastPage records whether the instructions page painted last was the final one.
     */
    private boolean pressed = false,  lastPage = false,  dirty = false,  busy = false;
    public boolean soundOn=false,musicOn=false,finished=false;
    public int lives=0,score=0,level=0,phase=0;
    private boolean fading=false,firstRun=true;
    public boolean showHelp=true;
    /**
     * Credit scroll position in pixels, set to 28 when credits open and raised by one on each
     * credits paint.
     */
    public int scrollOffset=0;
    
    
    // standard menu
    GameScreen(ObdetraMIDlet midlet) {

        // Nine fixed slots: slot 0 is never enabled, so wrap-around in either direction skips it,
        // and slots 4 and 5 are reachable only if the MIDlet's static musicOn and soundOn are true
        // when this runs.
        this.midlet = midlet;
        // assemble the menu items
        menuLabels[0] = ObdetraMIDlet.textResource.getChunk((short) 0);//disabled
        menuEnabled[0] = false;
        menuLabels[1] = ObdetraMIDlet.textResource.getChunk((short) 1);//new game
        menuEnabled[1] = true;
        menuLabels[2] = ObdetraMIDlet.textResource.getChunk((short) 2);//instructions
        menuEnabled[2] = true;
        menuLabels[3] = ObdetraMIDlet.textResource.getChunk((short) 3);//controls
        menuEnabled[3] = true;
        menuLabels[4] = ObdetraMIDlet.textResource.getChunk((short) 4);//music on
        menuEnabled[4] = ObdetraMIDlet.musicOn;
        menuLabels[5] = ObdetraMIDlet.textResource.getChunk((short) 5);//sfx on
        menuEnabled[5] = ObdetraMIDlet.soundOn;
        menuLabels[6] = ObdetraMIDlet.textResource.getChunk((short) 6);//credits
        menuEnabled[6] = true;
        // Slots 7 and 8 take chunks 8 and 7, so slot order and chunk order differ here.
        menuLabels[7] = ObdetraMIDlet.textResource.getChunk((short) 8);//best score
        menuEnabled[7] = true;
        menuLabels[8] = ObdetraMIDlet.textResource.getChunk((short) 7);//quit
        menuEnabled[8] = true;
        menuItem = 1;


    }

 

    /**
     * Prepares the front end and repaints: false starts at the title screen, true goes straight to
     * the menu on item 1. The menu path loads ss.png itself because drawBackground needs it, and
     * drawTitle, which otherwise supplies it, is skipped.
     */
    public final void show(boolean startVisible)
    {
        phase=1;
        // The best score is copied here, so the best-score screen shows the value current when
        // show ran.
        score = SettingsStore.bestScore;
        if (!startVisible) {
            state = 0;
        } else {
            state = 2;
            menuItem = 1;
            try {
                splashImage = Image.createImage("/obdetra/png/ss.png");
            } catch (java.io.IOException ex) {
                splashImage = null;
            }
        }
        ObdetraMIDlet.menuScreen.repaint();
    }

    private final void selectNext() {

        switch (state) {
            case 2:
                // Steps forward with wrap-around, skipping disabled slots: from 8 it goes to 9,
                // wraps to 0, finds it disabled and stops at 1. Slot 1 is always enabled, so the
                // loop ends.
                do {
                    menuItem++;
                    if (menuItem == menuEnabled.length) {
                        menuItem = 0;
                    }
                } while (menuEnabled[menuItem] == false);
                break;
            case 3:
                // lastPage is set by paint from drawPagedText, so a right press on the last
                // instructions page returns to the menu instead of paging past the end.
                if (lastPage) {
                    state = 2;
                } else {
                    midlet.renderer.pageIndex++;
                }
                break;
            case 11:
                // quit confirmed
                midlet.quit();
                break;
        }
    }

    private final void selectPrevious() {

        switch (state) {
            case 2:
                // Mirror of the forward search: from 1 it steps to 0, which is disabled, then
                // wraps to 8.
                do {
                    menuItem--;
                    if (menuItem < 0) {
                        menuItem = menuEnabled.length - 1;
                    }
                } while (menuEnabled[menuItem] == false);
                break;
            case 3:
                // Cleared so a right press before the next paint pages forward instead of leaving.
                lastPage = false;
                if (midlet.renderer.pageIndex > 0) {
                    midlet.renderer.pageIndex--;
                } else {
                    midlet.renderer.pageIndex = 0;
                    state = 2;
                    SoundManager.playEffect((byte)0);
                }
                break;
            case 4:
                state = 2;
                SoundManager.playEffect((byte)0);
                break;
            case 5:
                //credits
                SoundManager.playEffect((byte)0);
                // activateItem rebuilds the credit lines each time credits open, so they can be
                // released here.
                lines = null;
                state = 2;
                break;
            case 6:
                SoundManager.playEffect((byte)0);
                state = 2;
                break;
            case 11:
                // quit cancelled, back to the menu
                state = 2;
                SoundManager.playEffect((byte)0);
                break;
        }
    }

 
    public final void handleKey(int keyCode) {
         // States 0 and 1 react only to key 5: the first press moves from the title to the prompt
         // screen, the second opens the menu on item 1.
         switch (state) {
            case 0: // show splash initially
                if (Canvas.KEY_NUM5 == keyCode) {
                    state = 1;
                }
                break;

            case 1:
                if (Canvas.KEY_NUM5 == keyCode) {
                    state = 2;
                    menuItem = 1;
                    ObdetraMIDlet.menuScreen.ticker.enabled=false;
                    ObdetraMIDlet.menuScreen.ticker.interval = 50;
                    SoundManager.playEffect((byte)0);
                }
                break;

            default: // every other screen

                // Key code -7, key 6 or the RIGHT game action go forward; -6 is kept out of the
                // RIGHT test so it can only go back. The tests run in this order, so a key
                // matching both forward and back goes forward.
                if (keyCode == -7 ||
                        keyCode == Canvas.KEY_NUM6 ||
                        (keyCode != -6 && ObdetraMIDlet.menuScreen.toGameAction(keyCode) == Canvas.RIGHT)) {
                    selectNext();
                } else if (keyCode == -6 ||
                        ObdetraMIDlet.menuScreen.toGameAction(keyCode) == Canvas.LEFT ||
                        keyCode == Canvas.KEY_NUM4) {
                    selectPrevious();
                }
                
                else if (Canvas.KEY_NUM5 == keyCode || ObdetraMIDlet.menuScreen.toGameAction(keyCode) == Canvas.FIRE) {
                    activateItem();
                }
                break;
        }
        // Repaints after every key, even ignored ones, so any state change shows at once.
        ObdetraMIDlet.menuScreen.repaint();

    }

   
    public final void paint(Graphics g) {
        // 88 is half of the 176-pixel width that Sprite restores its clip to.
        final int midX = 88;
        int yc = 52;
        int dy = 10;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        byte[] text;
        switch (state) {
            case 0: // splash screen
                drawTitle(g);
                break;
            case 1:
                drawBackground(g);
                if (ObdetraMIDlet.menuScreen.frameToggle) {
                    midlet.drawPrompt(g, true);
                }
                break;
            case 2:
                drawBackground(g);
                text = new byte[0];
                byte[] label;
            
                // Only the selected item is drawn. Items 4 and 5 choose between chunks 4 and 9 or
                // 5 and 10 from the stored music and sound flags, so their label follows each
                // toggle; other items use the label set in the constructor.
                if(menuItem==4)
                {                
                    label=(SettingsStore.musicEnabled)? ObdetraMIDlet.textResource.getChunk((short)4):
                        ObdetraMIDlet.textResource.getChunk((short)9)            ;
                }
               
                else if(menuItem==5)
                {
                    label=(SettingsStore.soundEnabled)? ObdetraMIDlet.textResource.getChunk((short)5):
                        ObdetraMIDlet.textResource.getChunk((short)10)            ;
                }
                else
                    label=menuLabels[menuItem];
                GameView.drawText(g,midlet.concat(label, text,true),midX,164,ObdetraMIDlet.modeIdle, true,false);
              
              
                    
                break;
            case 3:
                // instructions

                midlet.drawStripes(g,1);
                // drawPagedText returns whether the page it drew is the last; selectNext reads the
                // stored result to choose between paging and leaving.
                lastPage = midlet.renderer.drawPagedText(
                        g, ObdetraMIDlet.textResource.chunks[30],-1, 35, 6, 28, 20, ObdetraMIDlet.modeIdle,false);
                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 14), 10, 198, ObdetraMIDlet.modeRun, false, false);
                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 15), 166, 198, ObdetraMIDlet.modeWin, false, false);
                break;
            case 4:
                // One single-byte array is reused for four draws; its byte is set before the draw
                // that uses it.
                byte[] empty=new byte[1];
                //instruction page 2

                midlet.drawStripes(g,2);
                yc = 55;
                dy = 12;
                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 28), midX, yc, ObdetraMIDlet.modeIdle, false, false);
                yc += dy;
                empty[0]=2;
                GameView.drawText(g, empty, midX, yc, ObdetraMIDlet.modeIdle, true, false);

                yc+=24;
                empty[0]=8;
                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 29), midX, yc, ObdetraMIDlet.modeIdle, false, false);
                yc += dy;
                GameView.drawText(g, empty, midX, yc, ObdetraMIDlet.modeIdle, true, false);

                yc+=24;
                empty[0]=6;
                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 26), midX, yc, ObdetraMIDlet.modeIdle, false, false);
                yc += dy;
                GameView.drawText(g, empty, midX, yc, ObdetraMIDlet.modeIdle, true, false);

                yc+=24;
                empty[0]=5;
                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 27), midX, yc, ObdetraMIDlet.modeIdle, false, false);
                yc += dy;
                GameView.drawText(g, empty, midX, yc, ObdetraMIDlet.modeIdle, true, false);

                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 14), 10, 198, ObdetraMIDlet.modeRun, false, false);

                break;

            case 5: //credits
                int count=lines.length;
                int ds=15;
                midlet.drawStripes(g,1);
                for(int t=0;t<count;t++)
                {
                    if(176+(ds*t)-scrollOffset-8>0&&208+(ds*t)-scrollOffset<96+96)
                        GameView.drawText(g, lines[t],midX, 208+(ds*t)-scrollOffset, ObdetraMIDlet.modeIdle, false, false);
                }

                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 14), 10, 198, ObdetraMIDlet.modeRun, false, false);
                // Advanced once per paint, so scroll speed follows the repaint rate.
                scrollOffset++;
                break;
            case 6:
                midlet.drawStripes(g,3);
                int pos=52;
                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 35), midX, pos, ObdetraMIDlet.modeIdle, true, false);
                // stats
                pos += 52;
                // score holds the best score copied in show.
                GameView.drawText(g, GameView.toDigits(score, true),
                        midX, pos, ObdetraMIDlet.modeIdle, true, false);

                GameView.drawText(g, ObdetraMIDlet.textResource.getChunk((short) 14), 10, 198, ObdetraMIDlet.modeRun, false, false);
                break;
            case 11:
                midlet.drawStripes(g,3);
                GameView.drawText(g,ObdetraMIDlet.textResource.getChunk((short) 22), midX, 104, ObdetraMIDlet.modeIdle, true, false);
                GameView.drawText(g,ObdetraMIDlet.textResource.getChunk((short) 24), 10, 198, ObdetraMIDlet.modeRun, false, false);
                GameView.drawText(g,ObdetraMIDlet.textResource.getChunk((short) 23), 166, 198, ObdetraMIDlet.modeWin, false, false);
                break;
        }
}

    private final void activateItem() {
        // Only the main menu acts on selection; the other screens respond to left and right alone.
        if (state != 2) {
            return;
        }

        switch (menuItem) {
            case 0: // disabled options
                break;

            case 1: // new game
                // Resets level and phase and clears newGame before handing over; a
                // RuntimeException from starting the animation is ignored so endGame still runs.
                level=0;
                phase=0;
                newGame=false;               
                try{
                    midlet.renderer.startAnim(-30, 58);
                }catch(RuntimeException ex){}
                state = 2;
                midlet.endGame();
                break;
            case 2: // instructions
                // Instructions always open on page 0 with lastPage cleared, so the first right
                // press pages forward.
                state = 3;

                midlet.renderer.pageIndex = 0;
                lastPage=false;
                break;
            case 3: // controls
                state = 4;
                break;
            case 4:

                // musicRecord backs musicEnabled; writeFlag updates the static field, so the check
                // below sees the new value and plays a cue when turned on or stops all sound when
                // turned off.
                SettingsStore.writeFlag(SettingsStore.musicRecord, !SettingsStore.musicEnabled);
                if(SettingsStore.musicEnabled)
                    SoundManager.playEffect((byte)0);
                else
                    SoundManager.playEffect((byte)-1);
                
                break;
            case 5:
                // No cue is played here; writeFlag updates soundEnabled, which the menu label
                // reads on the next paint.
                SettingsStore.writeFlag(SettingsStore.soundRecord, !SettingsStore.soundEnabled);
              
                break;
            case 6:
                // Cue 1 plays only when music is enabled.
                if(SettingsStore.musicEnabled)
                    SoundManager.playEffect((byte)1);
                // Eighteen entries in display order from the top: text chunks plus one shared
                // single-byte separator line.
                lines=new byte[18][];
                byte[] names_separator={(byte)100};
              
                lines[0]=ObdetraMIDlet.textResource.getChunk((short)42);
                lines[1]=names_separator;
                lines[2]=ObdetraMIDlet.textResource.getChunk((short)32);
                lines[3]=ObdetraMIDlet.textResource.getChunk((short)44);
                lines[4]=ObdetraMIDlet.textResource.getChunk((short)31);
                lines[5]=ObdetraMIDlet.textResource.getChunk((short)46);
                lines[6]=names_separator;
                lines[7]=ObdetraMIDlet.textResource.getChunk((short)39);
                lines[8]=ObdetraMIDlet.textResource.getChunk((short)40);
                lines[9]=names_separator;
                lines[10]=ObdetraMIDlet.textResource.getChunk((short)33);
                lines[11]=ObdetraMIDlet.textResource.getChunk((short)47);
                lines[12]=ObdetraMIDlet.textResource.getChunk((short)48);
                lines[13]=ObdetraMIDlet.textResource.getChunk((short)34);
                lines[14]=ObdetraMIDlet.textResource.getChunk((short)32);
                lines[15]=ObdetraMIDlet.textResource.getChunk((short)43);
                lines[16]=names_separator;
                lines[17]=ObdetraMIDlet.textResource.getChunk((short)45);
              
                state = 5;
                scrollOffset=28;
                break;
            case 7:
                state = 6;

                break;
            case 8:
                // quit confirmation
                state = 11;
                break;

        }

    }

   
    /**
     * Loads and draws ps.png on every title paint, then reloads ss.png so splashImage holds the
     * backdrop drawBackground needs once the title is left. 88,104 is the center of a 176x208
     * area.
     */
    private final void drawTitle(Graphics g) {
        try {
            splashImage = Image.createImage("/obdetra/png/ps.png");
        } catch (java.io.IOException ex) {
            splashImage = null;
        }

        g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

        try {
            splashImage = Image.createImage("/obdetra/png/ss.png");
        } catch (java.io.IOException ex) {
            splashImage = null;
        }


    }

    /**
     * Draws whatever splashImage holds, centered; it relies on show or drawTitle having loaded it
     * first.
     */
    private final void drawBackground(Graphics g) {

        g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

    }


}
