import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable
{
    private static int tempo = 0;
    private static int busy = 0;
    private static int detectCooldown;
    private static int[] entryOffsets;
    private static int counter;
    
    private static Player[] players;
    private static byte[][] data;
    private static int[] loopCounts;
    private static int[] priorities;
    
    private static int currentIndex = -1;      // currently playing
    private static int lastSelected = -1;      // sound to resume later
    private static boolean loaded = false;
    
    private static void initSounds() {
        if (!loaded) {
            loaded = false;
            currentIndex = -1;
            
            if (players != null) {
                for (int i = 0; i < players.length; i++) {
                    releaseSound(i);
                }
                players = null;
            }
            
            players = new Player[19];
            data= new byte[19][];
        }
        
        loadLibrary("/sound");
        
        try {
            int i;
            for (i = 0; i < 19; i++) {
                if (players[i] != null || 5 == i) {
                    continue;
                }
                
                byte[] soundData = readEntry(i + 0, null);
                data[i] = soundData;
            }
            
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }

        resetLibrary();

        // loop=-1, oneshot=1
        loopCounts = new int[19];
        priorities = new int[19];
        for (int i = 0; i < 19; i++) {
                loopCounts[i] = 1;
                priorities[i] = 2;
        }
        loopCounts[1] = -1;
        loopCounts[2] = -1;
        for (int i = 0; i < 5; i++) {
                if (i >= 0) {
                        priorities[i] = 0;
                }
        }
        priorities[6] = 1;
        priorities[13] = 1;
        priorities[7] = 1;
        priorities[8] = 1;
        priorities[9] = 1;
        priorities[12] = 1;
    }

    private static void releaseSound(int index){
        if (index < 0)
            return;
        else if (players != null && index >= 0 && index < players.length && players[index] != null) {
            try {
                players[index].deallocate();
                players[index].close();
            } catch (Exception e) {
            }
            players[index] = null;
        }
        if (data != null && index >= 0 && index < data.length && data[index] != null) {
             data[index] = null;
        }
        return;
    }
        
    private static void checkCurrent(){
        if (isPlaying(currentIndex))
            lastSelected = currentIndex;
        stopCurrent();
    }

    private static void stopPending(){
            int i;
            startSound(i = lastSelected, false);
            lastSelected = -1;
            scrollOffset2 = 0;
    }

    private static void stopSound(int index){
        if (players == null || index < 0 || index >= players.length || players[index] == null)
                return;
        try {
                players[index].stop();
            players[index].deallocate();
            players[index].close();
            players[index] = null;
            Thread.sleep(50L);
        } catch (Exception e) {
                e.printStackTrace();
            players[index].close();
                players[index] = null;
        }
        return;
    }
    
    public static void stopCurrent () {
        if (!loaded)
                return;
        stopSound(currentIndex);
        currentIndex = -1;
    }
    
    // 400 is Player.STARTED
    private static boolean isPlaying(int index){
            if (players == null || index < 0 || index >= players.length || players[index] == null)
                    return false;
            try {
                    if (players[index].getState() != 400)
                            return false;
            } catch (Exception e) {
                    return false;
            }
            return true;
    }

    
    static void playSound (int i) {
        startSound(i, false);
    }

    private static void startSound(int i, boolean flag1) {
        if (i < 0 || !soundEnabled)
            return;
        int currentIndex = GameCanvas.currentIndex;
        if (i < 5 && currentIndex == i)
            try {
                if (players[currentIndex].getState() == 400)
                    return;
            } catch (Exception e) { }
        if (currentIndex < 0)
            flag1 = true;
        else if (priorities[currentIndex] > priorities[i])
            flag1 = true;
        else
            try {
                if (players[currentIndex] == null || players[currentIndex].getState() != 400)
                    flag1 = true;
            } catch (Exception e) {
                flag1 = true;
            }
        if (currentIndex >= 0 && flag1 && currentIndex != i)
            stopSound(currentIndex);
        try {
            if (flag1) {
                if (currentIndex != i) {
                    players[i] = createPlayer(data[i]);
                    if (players[i] == null)
                        throw new Exception("Sound not created right");
                    GameCanvas.currentIndex = i;
                    try {
                        // 200 is Player.REALIZED
                        if (players[i].getState() != 200)
                            players[i].realize();
                    } catch (Exception exception1) {
                        players[i].realize();
                    }
                    players[i].prefetch();
                    try {
                        VolumeControl volumecontrol = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
                        volumecontrol.setLevel(35);
                    } catch (Exception exception2) { }
                    players[i].setLoopCount(loopCounts[i]);
                }
                players[i].start();
                Thread.sleep(50L);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    private static int[][] patternTable = {
        {1024, 2, 8, 128, 512},
        {1024, 4, 8, 128, 512},
        {1024, 8, 8, 128, 512}
    };

    private static int[] stepIndex2 = new int[3];
    private static boolean[] patternDone = new boolean[3];
    
    // Advances key sequence n by one step; returns true once the whole sequence has been entered.
    private static boolean advancePattern(int n)
    {
        if (isKeyDown(patternTable[n][stepIndex2[n]]))
        {
            stepIndex2[n] ++;
            
            if (stepIndex2[n] == patternTable[n].length)
            {
                stepIndex2[n] = 0;
                patternDone[n] = true;
                switch (n)
                {
                    case 1:
                        patternActive = true;
                        if (patternBytes == null) {
                                patternBytes = new byte[5];
                        }
                        
                        for(int i = 0; i < 5; i++) {
                                patternBytes[i] = (byte) (i + 5);
                        }
                        
                        updatePayoutTotal();
                        updateStage(currentSound = currentPayout);
                        CardRenderer.setFrame(cardSprites[3].sprite, currentSound);
                        if (bonusWon) {
                            ScreenManager.show(true, 1);
                            break;
                        }
                        ScreenManager.show(true, 2);
                        break;
                    case 2:
                        patternActive = false;
                        if (patternBytes == null) {
                                patternBytes = new byte[5];
                        }
                        
                        for(int i = 0; i < 5; i++) {
                                patternBytes[i] = -2;
                        }
                        
                        updatePayoutTotal();
                        currentSound = currentPayout;
                        break;
                }

                return true;
            }
        }
        else if (busy != 0)
        {
            stepIndex2[n] = 0;
        }
        return false;
    }

    private static boolean[] filled = new boolean[30];

    private static int scrollOffset2 = 0;
    static int currentPayout = 0;
    
    public static Widget[] cardSprites = null;
    private static int counterTarget = 0;
    static boolean bonusWon = false;
    public static Graphics savedGraphics;
    private static String statusText = "";

    private static int currentSound = 0;

    private static int currentItem = 0;
    private static int lastDelta = 0;

    private static boolean soundEnabled = false;
    private static boolean patternActive = true;
    
    private static byte[] patternBytes = null;
}
