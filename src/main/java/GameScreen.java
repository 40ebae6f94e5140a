/*
 * Runs a full-screen canvas that presents frames by copying an offscreen image, snaps the device
 * size to a few supported layouts and publishes it to GameState. Subclasses draw into
 * getBufferGraphics, then call setClip to push the buffer to the display. Key events become bits
 * in pressedKeys and releasedKeys, which consumePressedKeys folds together when polled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas {
	
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean clipPending;
    
    
    /**
     * One bit per KeyMapper index; a bit stays set until a poll after its release.
     */
    public int pressedKeys;    
    public int releasedKeys;
    public Image offscreen;
    public int screenWidth;
    public int screenHeight;

    
    public GameScreen() {
        setFullScreenMode(true);
        if (GameState.useTouchScreen) {
            if (hasPointerEvents()) {
            	GameMIDlet.instance.pointerEnabled=true;
            } else {
                GameMIDlet.instance.pointerEnabled=false;
            }
        }
        screenWidth=super.getWidth();
        screenHeight=super.getHeight();
        
        // Snap the reported size to one of the supported layouts
        if (screenWidth <= 128) {
            screenWidth = 128;
            // A height of 140 becomes 149, 155 becomes 160, and 160 or more is kept.
            if (screenHeight < 149) {
            	screenHeight = 149;
            } else if (screenHeight < 160) {
                screenHeight = 160;
            }
         } else if (screenWidth > 128 && screenWidth <= 176) {
            screenWidth = 176;
            if (screenHeight < 208) {
                screenHeight = 208;
            }
            } else if (screenWidth > 176 && screenWidth == 240) {
                if (screenHeight < 320) {
                    if (GameMIDlet.instance.model.equals("KG90n")) {
                    	screenHeight = 307;
                    } else {
                    	screenHeight = 320;
                         }
                    }
            }
        GameState.screenWidth = (short) screenWidth;
        GameState.screenHeight = (short) screenHeight;
        
        offscreen = Image.createImage(screenWidth, screenHeight);
    }

    
    /**
     * Returns the snapped size, which can differ from the real canvas size.
     */
    public int getWidth() {
        return screenWidth;
    }
    
    
    public int getHeight() {
        return screenHeight;
    }

	public void sizeChanged(int w, int h) {
	}
    
	
	public final Graphics getBufferGraphics() {
		    return offscreen.getGraphics();
    }
	
	
    // Returns the current key bits and drops those released since the last call
    public final int consumePressedKeys() {
        int ret = pressedKeys;
        // Reports a press even when it was released before the poll: pressed 0b101 with released
        // 0b001 returns 0b101 and leaves 0b100.
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        return ret;
    }
    
    
	public void paint(Graphics graphics) {
        // The clip applies only to the first paint after setClip.
        if (clipPending) {
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
            clipPending = false;
        }
        graphics.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    
    public final void setClip(int x, int y, int width, int height) {
        clipPending = true;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        repaint();
        // Blocks until paint has run, so the clip is used before this returns.
        serviceRepaints();
    }
    
    
    public void keyPressed(int key) {
        int bit;
        bit = KeyMapper.getKeyBit(key);
        // Zero means the key has no mapping, so it is ignored.
        if (bit != 0) {
            final int flag = 1 << bit;
            pressedKeys |= flag;
            // A press cancels a pending release, so a re-press before the poll keeps the key held.
            releasedKeys &= ~flag;
          
        }
        return;
    }
    
    
    public void setFullScreenMode(boolean mode) {
    	 super.setFullScreenMode(mode);    	 
    }
  
    
    public void keyReleased (int keycode) {
        int bit;
        bit = KeyMapper.getKeyBit(keycode);
        if (bit != 0) {
            final int flag = 1 << bit;
            releasedKeys |= flag;
        }
        return;
    }
	
}
