/*
 * Draws a two-state lever from one image holding both frames side by side, with frameIndex
 * (STATE_CLOSED or STATE_OPEN) picking the half to show. The hit box and the drawn frame are both
 * half the image wide, centred on x with their bottom at y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Lever extends Sprite{
	//绘制图片	
	private Image spriteImage;
	//绘制图片宽度
	private  byte imageWidth=64;
	
	//绘制图片高度
	private  byte imageHeight=32;
	public short sortKey;
    //状态帧编号
    public static byte STATE_CLOSED = 0;
    public static byte STATE_OPEN = 1;
    public byte frameIndex;
	public Lever(Image image)
	{
		this.spriteImage=image;
		// Sizes are stored as bytes, so the image must be at most 127 pixels each way.
		this.imageWidth=(byte)spriteImage.getWidth();
		this.imageHeight=(byte)spriteImage.getHeight();

		//碰撞区域宽度为单帧宽度
    	this.hitWidth=(short)(imageWidth/2);
    	this.hitHeight=(short)imageHeight;
    	
	}
	    //象素碰撞区
		public final Rect getHitBox() {		
			// Half-frame-wide box centred on x with its bottom at y; width 64 gives a box
			// from x-16, 32 wide.
			return new Rect(this.x-this.imageWidth/4,this.y-this.imageHeight,this.imageWidth/2,this.imageHeight);
		}
	
		public final void paint(Graphics g)
		{
			// One branch cuts the frame into a new image on every paint; the other draws the
			// region directly. With width 64, frame 1 starts at x 32.
			if(GameMIDlet.instance.cutImg)
			{
				Image img=Image.createImage(spriteImage, frameIndex*imageWidth/2,0,imageWidth/2,imageHeight,0);
				 //可见时绘制当前帧
				if(visible) g.drawImage(img, this.x,this.y,Graphics.HCENTER|Graphics.BOTTOM);
			}
			else 
			{
			     //可见时绘制当前帧
				if(this.visible&&this.spriteImage!=null)
					 g.drawRegion(spriteImage, frameIndex*imageWidth/2,0, imageWidth/2,imageHeight,0,this.x,this.y,Graphics.HCENTER|Graphics.BOTTOM);
			}
		}
            
}
