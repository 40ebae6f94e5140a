/*
 * Plays frame animations for an enemy-type actor from a shared AnimationSet. animationIndex picks
 * a sequence, animationFrame picks the frame within it, and paint draws that pair at the actor's
 * position. Direction changes pick sequences 0 to 3. The frame-stepping methods move
 * animationFrame by wrapping, by stopping at the end, or by counting down loopCount, and
 * setAttackEnabled reads the current frame's data to size the attack box. Every method that asks
 * for a frame count needs animations set first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * AnimatedActor status actor with animation.
 */
public final class AnimatedActor extends Enemy {
    public AnimationSet animations;
    //精灵当前动画编号
    public  byte animationIndex;
    //精灵某个动画上的当前帧索引
    public short animationFrame;
    //loopCount <= 1 只播放一次，loopCount>1播放loopCount次。
    public int loopCount;
    public AnimatedActor() {
        super(0, 0);//调用父类构造函数
        reset();
    }
 
    public final void paint(Graphics g)
    {
        if(animations != null)
        {
        	animations.drawFrame(g, animationIndex, animationFrame, this.x, this.y);
        }
  
    }
    public final void setAttackEnabled(boolean value)
    {
    	if(value)
    	{
	        if(animations != null)
	        {
	        	// The first four entries of the frame data are the attack box x, y, width and
	        	// height, relative to the actor; the hit size is set to the same width and height.
	        	short[] buffer = animations.getFrameData(animationIndex, animationFrame,0,0, 0);
	        	short aX =0,
	        	aY=0,
	        	aWidth=0,
	        	aHeight=0;
	        	if(buffer != null)
	        	{
	        	    aX=buffer[0];
	        	    aY=buffer[1];
	        	    aWidth=buffer[2];
	        	    aHeight=buffer[3];
	        		setAttackBox(aX, aY, aWidth, aHeight);
	        	}
	        	else  
	        	{
	        		// Without frame data a 14 by 14 box is used, from 7 left of x to 7 right and
	        		// from 14 above y down to y.
	        		aWidth=14;
	        		aHeight=14;
	        		//buffer找不到数据,重置为长宽为14的攻击区域
	        		setAttackBox(-7, -14, 14, 14);
	        	}
	        	hitWidth=aWidth;
	        	hitHeight=aHeight;
	        }
        }
        else attackBox=null;
    }
    //返回指定动画的帧数
    public final int getFrameCount(int index)
    {
        return animations.frameCounts[index];
    }
    //返回当前动画集中所含动画数
    private  byte getAnimationCount()
    {
       return (byte)animations.sequences.length; 
    }
    /**
     * Directions 0 to 3 map to the sequence with the same index; any other value leaves both
     * animationIndex and direction unchanged, and the current frame is kept in every case.
     */
    public final void initFrames(int direction)
    {
		if(direction==1)
		{
			this.animationIndex=1;//动画集第1号帧序列
			this.direction=1;
		}
		else  if(direction==2)
		{
			this.animationIndex=2;//动画集第2号帧序列
			this.direction=2;
		}
		else  if(direction==3)
		{
			this.animationIndex=3;//动画集第3号帧序列
			this.direction=3;
		}
		else  if(direction==0)
		{
			this.animationIndex=0;//动画集第0号帧序列
			this.direction=0;
		}
    }
    //与initFrames功能相同
	public final void setDirection(int direction)
	{
		initFrames(direction);
	}

    public final void setAnimation(int n)
    {
        // Only indexes up to the last sequence are taken, so with 4 sequences a value of 4 or more
        // is ignored; the frame index is left as it was.
        if(n <= getAnimationCount()-1)
        {
        	animationIndex=(byte)n;
        }
    }
    //前进一帧，到最后一帧后回到第0帧
    public final void nextFrame()
    {
        // With 4 frames the frame runs 0, 1, 2, 3, 0.
        if(animationFrame < getFrameCount(animationIndex)-1)
        {
        	animationFrame++;
        }
        else animationFrame=0;
    }
    public final void setFrame(int n)
    {
        // An index past the last frame is rejected with a console message and the frame stays as
        // it was.
        if(n <= getFrameCount(animationIndex)-1)
        {
        	animationFrame=(short)n;
        }
        else 
        {
        	System.out.println("动画"+animations.animId+"帧越界");
        }
    }
    //前进一帧，停在最后一帧
    public final void nextFrameClamped()
    {
        if(animationFrame < getFrameCount(animationIndex)-1)
        {
        	animationFrame++;
        }
    }
    /**
     * At the last frame loopCount decides. With loopCount 3 the sequence restarts with 2, then
     * with 1, and the next end stops it, so it plays three times. On stopping, animating is
     * cleared and the scene's event state is set to 2.
     */
    public final void advanceAnimation()
    {
        if(animationFrame < getFrameCount(animationIndex) -1)
        {
        	nextFrameClamped();
        }
        else
        {
			if(loopCount <= 1) {
				animating = false;
				Game.instance.scene.setEventState(2);
			}
			else{
                loopCount--;
                animationFrame=0;
			}
		}
    }
}
