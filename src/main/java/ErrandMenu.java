/*
 * Drives a menu of errands with up to three list levels and a yes/no prompt at level 4. Each
 * level's names and table come from a text resource, and each table row says whether the entry
 * opens a deeper list file or an errand file. An errand file fills the static prompt text, map,
 * enemy, boss and prize fields. render loads images on its first visible call and then draws the
 * list or prompt for menuLevel, while moveUp, moveDown, confirm and cancel change cursorIndex,
 * scrollOffset and menuLevel. changeScene and applyPrizes are static and act on the errand loaded
 * last, through GameState.currentErrand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ErrandMenu {
   //灯箭头图片
   private Image lightImage;
   //选中列表项时的底板效果图片
   private Image selectImage;
   //未选中列表项的底板图片
   private Image menuImage;
   //云气光标
   private Image cursorImage;
   //任务完成图标
   private Image doneImage;
   private Image scrollBarImage;
   /**
    * Names for list levels 1 to 3; each is paired row for row with the errandTable of the same
    * number.
    */
   private static String[] errandNames1;
   private static String[] errandNames2;
   private static String[] errandNames3;
   /**
    * Prompt text, map entries, enemy list, boss fields and prize rows are filled from the errand
    * file by loadErrand and shared statically with changeScene and applyPrizes.
    */
   private static String noteText;
   public static String[] mapNames;
   public static byte[] enemyList;
   public static byte bossId;
   public static byte bossPos;
   public static String[][] prizeList;
   /**
    * Errand id taken from column 1 of the chosen row; changeScene copies it to
    * GameState.currentErrand.
    */
   public byte errandId;
   
   /**
    * Number of list rows shown at once, 24 pixels apart.
    */
   public byte rowCount = 8;
   /**
    * Index of the first shown item; the drawn items run from scrollOffset to
    * scrollOffset+rowCount-1.
    */
   public byte scrollOffset;
   /**
    * In each table row, column 0 is 1 for an entry that opens a deeper list or 2 for an errand.
    * Column 1 is the file number and errand id, and column 2 is 1 when the errand must be accepted
    * first.
    */
   private byte[][] errandTable1;
   private byte[][] errandTable2;
   private byte[][] errandTable3;
   /**
    * Absolute index in the current list, not the row on screen.
    */
   public byte cursorIndex;
   /**
    * Values 1 to 3 select a list level; 4 selects the errand prompt.
    */
   public byte menuLevel;
   /**
    * Level to return to from the prompt or a level-3 list; -1 or 0 means none is recorded.
    */
   public  byte previousLevel;
   //用于提示层的光标选项，确定、否定两项
   public byte promptChoice;
   public boolean visible;
   private boolean loaded=false;
   public int textColor = 0xffffff;
   //光标动画偏移
   public  byte cursorOffset;
   public static byte visitedSceneCount=56;

    /**
     * Sets screen mode 2 on creation; the images and lists wait until the first visible render.
     */
    public ErrandMenu()
    {
          ScreenManager.setScreen(2);
    }
   
   public static void changeScene()
   {
	   // Only a first map entry equal to this marker moves the player, with mapNames[1] as the
	   // area and mapNames[2] as the entry point. The garbage collection and 200 ms pause below
	   // run in every case.
	   if(mapNames[0].equals("换场景2"))
	   {
			// Depends on the scene's errandMenu still being set and on mapNames having been loaded
			// from an errand file.
			GameState.currentErrand=Game.instance.scene.errandMenu.errandId;
			Player.entryPoint =Byte.parseByte(mapNames[2]);
			Game.instance.scene.setArea(Byte.parseByte(mapNames[1]));
			// The field resumes only when Checker.check() passes; the area and entry point are set
			// before this either way.
			if(Checker.check())
			{
				Game.instance.scene.setEventState(0);
				Game.instance.scene.resumeField();             
			}
	   }
	   System.gc();
	   try {
		 Thread.sleep(200);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
   }
   
   
   public final void render(Graphics g)
   {       
	   if(!visible)return;
       // The first visible call only loads resources and draws nothing; drawing starts on the next
       // call.
       if(!loaded)
       {
            loadImages();
            return;
       }
       // Every fourth tick flips the cursor offset between 0 and 3, so the cursor shifts 3 pixels
       // back and forth.
       if(Game.instance.tick%4==0)toggleBlink();
       // Anchor 17 is TOP|HCENTER, so the light images sit centred at y 9 and y 179.
       g.drawImage(lightImage,GameState.screenWidth>>1,9,17);
       g.drawImage(lightImage,GameState.screenWidth>>1,179,17);
       
	   switch(menuLevel)
	   {
	       case 1://下级列表
	            // A level whose names are not loaded draws nothing.
	            if(errandNames1==null) break;
		        drawList(errandNames1,errandTable1,g);
		        //滚动条
		        drawScrollBar(g,rowCount, errandNames1.length,scrollOffset);
		        break;
	       case 2://下级列表
	            if(errandNames2==null) break;
		        drawList(errandNames2,errandTable2,g);
		        //滚动条
		        drawScrollBar(g,rowCount, errandNames2.length,scrollOffset);
		        break;
	       case 3://下级列表
	            if(errandNames3==null) break;
		        drawList(errandNames3,errandTable3,g);
		        //滚动条
		        drawScrollBar(g,rowCount, errandNames3.length,scrollOffset);
		        break;
	       case 4://任务提示效果
		        drawPrompt(noteText,g);
		        break;
	   }
   }
   //滚动条
   private void drawScrollBar(Graphics g,short rowCount,int size,int scrollOffset)
   {
        // The bar starts where the list does. With rowCount 8, barTop is (240-192)/2+30 = 54, and
        // the track gives 192-18 = 174 pixels to the thumb, starting 7 below barTop.
        int barTop,thumbLength,thumbOffset;                
                  //滚动条起始Y坐标
                  barTop=(short)((240-rowCount*24)/2+30);
                  
                  //滚动条底图绘制
                  g.drawImage(scrollBarImage,GameState.screenWidth-8,barTop,Graphics.TOP|Graphics.LEFT);

                  //按裁剪区域绘制底图的一部分
                  g.setClip(GameState.screenWidth-8,(rowCount*24-scrollBarImage.getWidth())/2,
                  scrollBarImage.getWidth(),scrollBarImage.getHeight()-12);
                  g.drawImage(scrollBarImage,GameState.screenWidth-8,
                			  (rowCount*24-scrollBarImage.getWidth())/2-6,Graphics.TOP|Graphics.LEFT);

                  //滚动条末端
                  g.setClip(GameState.screenWidth-8,barTop+rowCount*24-scrollBarImage.getHeight()+7,
                  scrollBarImage.getWidth(),scrollBarImage.getHeight());
                  g.drawImage(scrollBarImage,GameState.screenWidth-8,
                			  barTop+rowCount*24-4,Graphics.BOTTOM|Graphics.LEFT);
                  // The clip is reset to the whole screen here, or later drawing would stay
                  // limited to the bar's end region.
                  g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

                  //计算滚动块的长度和位置，如果列表项不足一屏，则设成最大长度(整条都占)
          if(size<=rowCount)
          {
               thumbLength=(rowCount*24-18);
               thumbOffset=7;
          }
          else
          {
               // Length and offset use whole percentages. With 16 items, rowCount 8 and
               // scrollOffset 4, the length is 50*174/100 = 87 and the offset is 25*174/100+7 =
               // 50, so the thumb spans 50 to 137.
               thumbLength=(rowCount*100/size)*(rowCount*24-18)/100;
               thumbOffset=((scrollOffset)*100/size)*(rowCount*24-18)/100+7;
               thumbLength=thumbOffset-7+thumbLength>rowCount*24-18?rowCount*24-18+7-thumbOffset:thumbLength;//如果滚动块超界，截短其长度
          }
                  //滚动块
                  g.setColor(68,254,251);
                  g.fillRect(GameState.screenWidth-6,barTop+thumbOffset,3,thumbLength);

   }
   private void drawPrompt(String text,Graphics g)
   {
            // Text is wrapped to the screen width less 15. With two wrapped lines and a 16-pixel
            // font, rowCount is 3 and the box is 5*2+48 = 58 high, centred vertically.
            String[] strings=CollisionUtil.wrapText(text, GameState.screenWidth-15); 
       	    //一个选项应额外空出一行高度
            int rowCount=strings.length+1;
            //提示层上下边距
            short rowOffset=5;
            short promptHeight=(short)(rowOffset*2+CollisionUtil.font.getHeight()*rowCount);
            short line=(short)((GameState.screenHeight-promptHeight)>>1);
              
	        //提示层背景
	        g.setColor(0x005bb2);
	        g.fillRoundRect(0,line,GameState.screenWidth,promptHeight,6,6);
	        //外Border修饰
	        g.setColor(0xcccfef);
	        g.drawRoundRect(0,line,GameState.screenWidth,promptHeight,6,6);
	        // A second outline, one pixel down and right, thickens the border.
	        g.drawRoundRect(1,line+1,GameState.screenWidth,promptHeight,6,6);
	        //绘制效果文本
	        g.setColor(textColor);
            for(byte i = 0; i < strings.length; i++)
            {
                g.drawString(strings[i],(GameState.screenWidth>>1),line+rowOffset+CollisionUtil.font.getHeight()*i, Graphics.TOP|Graphics.HCENTER);
            }
	        //绘制选项文字 是、否
	        line=(short)(line+rowOffset+CollisionUtil.font.getHeight()*strings.length);
            // Yes sits at a quarter of the width and No at three quarters; promptChoice 0 is yes
            // and 1 is no.
            g.drawString("是",0+(GameState.screenWidth>>2),line,Graphics.TOP|Graphics.HCENTER);
            g.drawString("否",(GameState.screenWidth)-(GameState.screenWidth>>2),line,Graphics.TOP|Graphics.HCENTER);
	        
	        // The cursor is right-anchored 10 pixels left of the chosen option's centre, plus the
	        // blink offset.
	        switch(promptChoice)
	        {
	                   
	                    case 0://确定
	                         //根据选项和光标动画偏移量定位光标绘制坐标
	                         g.drawImage(cursorImage,0+(GameState.screenWidth>>2)-10+cursorOffset,line+4,Graphics.TOP|Graphics.RIGHT);
	                         break;
	                    case 1://取消
	                         //根据选项和光标动画偏移量定位光标绘制坐标
	                         g.drawImage(cursorImage,(GameState.screenWidth)-(GameState.screenWidth>>2)-10+cursorOffset,line+4,Graphics.TOP|Graphics.RIGHT);
	                         break;
	        }      
   }
   
   private void drawList(String[] list,byte[][] table,Graphics g)
   {                          
            //一行只写一项，堆叠绘制
        int i=0;
           if(list!=null)
           {
                      
               // Rows start at the same y as the scroll bar and are 24 pixels apart. Backgrounds
               // are drawn for all rowCount rows, even past the end of the list.
               short line=(short)((240-rowCount*24)/2+30);
              
		       for(i=0; i<rowCount; i++)
		       {
                        if(scrollOffset+i == cursorIndex)
                        {
                             //选中的列表项需要绘制云底板效果
                             g.drawImage(selectImage,(GameState.screenWidth>>1),line+i*24-2,Graphics.TOP|Graphics.HCENTER);                     
                        }
                        else
                        {
                             g.drawImage(menuImage,(GameState.screenWidth>>1),line+i*24-2,Graphics.TOP|Graphics.HCENTER);
                        }

		                 //越界判断
		                 if(scrollOffset+i < list.length)
		                 {  
			                      //需要接取但尚未接取的任务显示为灰色
			                      if(table[(scrollOffset+i)][2]==1&&!isAccepted(table[(scrollOffset+i)][1]))g.setColor(0xa0a0a0);
			                      else g.setColor(textColor);
				                  g.drawString(list[scrollOffset+i],GameState.screenWidth>>1,line+i*24, Graphics.TOP|Graphics.HCENTER);
				              
				                  //绘制云气光标
				                  if((scrollOffset+i)==cursorIndex)
				                  {
				                       // The cursor's right edge sits at the left end of the
				                       // centred text, moved by the blink offset.
				                       g.drawImage(cursorImage,(GameState.screenWidth>>1)-CollisionUtil.font.stringWidth(list[scrollOffset+i])/2+cursorOffset,line+i*24+4,Graphics.TOP|Graphics.RIGHT);
				                  } 
				            //绘制任务完成图标
				              if(GameState.errandRewarded!=null&&table!=null&&table[(scrollOffset+i)][0]==2&&GameState.errandRewarded[table[(scrollOffset+i)][1]-1]==1)
				              {
				                  g.drawImage(doneImage,GameState.screenWidth-11,line+i*24+(menuImage.getHeight()-doneImage.getHeight())/2,Graphics.TOP|Graphics.RIGHT);
				              }  
		                }		                                           
			   }
                                        
          }                 
   }
   //判断当前任务是否已接取
   private static boolean isAccepted(byte n)
   {
       // Linear scan; with no accepted list, every errand counts as not accepted.
       if(GameState.acceptedIds==null )
       {
           return false;
       }
       for(int i=0;i<GameState.acceptedIds.length;i++)
       {
           if(n==GameState.acceptedIds[i])
           {
               return true;
           }
       }    
       return false;
   }
   /**
    * 装载图片和列表数据
    */
   private void loadImages()
   {
        // Loading always restarts at level 1 with the cursor on the first item, since loadErrand
        // fills the slot for the current menuLevel.
        if(cursorIndex!=0) cursorIndex=0;
        if(menuLevel!=1) menuLevel=1;
        loadErrand("/txt/errandMenu.txt",(byte)1);//默认加载第一级菜单
        // Each image loads only if it is not already held.
        if(lightImage==null)lightImage=CollisionUtil.loadImage("/sys/light.ps");
        if(menuImage==null)menuImage=CollisionUtil.loadImage("/sys/item_menu.ps");
        if(selectImage==null)selectImage=CollisionUtil.loadImage("/sys/item_select.ps");
        if(cursorImage==null)cursorImage=CollisionUtil.loadImage("/sys/cloudCursor.ps");
        if(doneImage==null)doneImage=CollisionUtil.loadImage("/sys/wancheng.ps");
        if(scrollBarImage==null)scrollBarImage=CollisionUtil.loadImage("/sys/roll_bar.ps");        
        ScreenManager.setScreen(2);
        loaded=true;
   }
   /**
    * 释放相关资源
    */
   public final void release()
   {
	   visible=false;
	   lightImage=null;
	   menuImage=null;
	   selectImage=null;
	   cursorImage=null;
	   doneImage=null;
	   scrollBarImage=null;
	   errandNames1=null;
	   errandNames2=null;
	   errandNames3=null;
	   errandTable1=null;
	   errandTable2=null;
	   errandTable3=null;
	   System.gc();
   }
   /**
    * 加载指定任务菜单资源
    * @param fileName
    * @param menuType
    */
   private void loadErrand(String fileName,byte menuType)
   {
        // For menuType 1, the names and table go into the slot for the current menuLevel, so
        // callers set menuLevel before calling. For menuType 2, the static errand fields are
        // filled and the prompt is reset to yes.
        if(fileName==null) return;
         if(menuType==1)//加载任务菜单列表
         {
             String str=CollisionUtil.readText(fileName);
             switch(menuLevel)
             {
                 case 1:
                      errandNames1=CollisionUtil.parseStrings(str,"errandName:","end","=");
                      errandTable1=CollisionUtil.parseByteArray2D(str,"errandFile:","end","=");
                      break;
                 case 2:
                      errandNames2=CollisionUtil.parseStrings(str,"errandName:","end","=");
                      errandTable2=CollisionUtil.parseByteArray2D(str,"errandFile:","end","=");
                      break;
                 case 3:
                      errandNames3=CollisionUtil.parseStrings(str,"errandName:","end","=");
                      errandTable3=CollisionUtil.parseByteArray2D(str,"errandFile:","end","=");
                      break;
             }
         }
         else if(menuType==2)//加载任务提示-战斗数据
         {        
             String str=CollisionUtil.readText(fileName);
             noteText=CollisionUtil.getString(str,"errandNote");
             mapNames=CollisionUtil.getStringList(str,"map");
             enemyList=CollisionUtil.parseByteArray(str,"enemy");
             bossId=CollisionUtil.getByte(str,"boss");
             bossPos=CollisionUtil.getByte(str,"bosspos");
             // Prize rows are pairs of kind and value, read by applyPrizes.
             prizeList=CollisionUtil.parseStringTable(str,"prize:","prizeEnd","=");
             promptChoice=0;
         }
   }
   public final void moveUp()
   {
	   //下级菜单列表和任务效果提示层，切换方式不同，采用分支
       switch(menuLevel)
       {
               case 1://下级列表
			        // The cursor moves up one; when it passes above the first shown row, the view
			        // scrolls up by one to keep it visible.
			        if(cursorIndex>0)cursorIndex--;
			        //处理滚屏遮住光标
				    if(scrollOffset>cursorIndex)
				    {
				        if(scrollOffset>0)scrollOffset--;
				    }
			        break;
                case 2://下级列表
			        if(cursorIndex>0)cursorIndex--;
			        //处理滚屏遮住光标
				    if(scrollOffset>cursorIndex)
				    {
				        if(scrollOffset>0)scrollOffset--;
				    }
			        break;
		        case 3://下级列表
			        if(cursorIndex>0)cursorIndex--;
			        //处理滚屏遮住光标
				    if(scrollOffset>cursorIndex)
				    {
				        if(scrollOffset>0)scrollOffset--;
				    }
			    break;
		        case 4://任务提示效果层-两个选项，切换功能
                     //确定、否定待选项循环切换
		                if(promptChoice==0)promptChoice=1;
		                else promptChoice=0;
	                   break;
       }
   }
   public final void moveDown()
   {
	   //下级菜单列表和任务效果提示层，切换方式不同，采用分支
       switch(menuLevel)
       {
	        case 1://下级列表
		       // Down stops at the last item, and the view scrolls when the cursor reaches the row
		       // just below the window. With 10 items and rowCount 8, moving to 8 gives (8-0)%8 =
		       // 0 and scrollOffset 1. Moving to 9 gives (9-1)%8 = 0 and scrollOffset 2, the most
		       // allowed (10-8).
		       if(cursorIndex<errandNames1.length-1) cursorIndex++;
		       //当光标滚动到底显示区域，自动向下滚动项
		       if((cursorIndex-scrollOffset)%rowCount==0)
		       {
			       if(scrollOffset<(errandNames1.length-rowCount))
			       {
			           scrollOffset++;
			       }
		       }
		       break;
            case 2://下级列表
		       if(cursorIndex<errandNames2.length-1) cursorIndex++;
		       //当光标滚动到底显示区域，自动向下滚动项
		       if((cursorIndex-scrollOffset)%rowCount==0)
		       {
			       if(scrollOffset<(errandNames2.length-rowCount))
			       {
			           scrollOffset++;
			       }
		       }
		       break;
            case 3://下级列表
		       if(cursorIndex<errandNames3.length-1) cursorIndex++;
		       //当光标滚动到底显示区域，自动向下滚动项
		       if((cursorIndex-scrollOffset)%rowCount==0)
		       {
			       if(scrollOffset<(errandNames3.length-rowCount))
			       {
			           scrollOffset++;
			       }
		       }
		       break;
	       case 4://任务提示效果层-两个选项，切换功能
                   //确定、否定待选项循环切换
		            if(promptChoice==0)promptChoice=1;
		            else promptChoice=0;
	               break;
       }
   }
   /**
    * 确认并进入下一层目录
    */
   public final void confirm()
   {
	    switch(menuLevel)
	    {
	        case 1://下层菜单
                 // Type 1 goes one level deeper and loads errandMenu plus column 1 plus .txt into
                 // that level's slot. menuLevel is raised first because loadErrand stores by the
                 // current level.
                 if(errandTable1[cursorIndex][0]==1)
                 {
		                 menuLevel++;
		                 previousLevel=1;
		                 //加载第二级菜单 
		                 loadErrand("/txt/errandMenu"+errandTable1[cursorIndex][1]+".txt",(byte)1);                                 
                 }//任务提示层
                 else if(errandTable1[cursorIndex][0]==2)
                 {
                	 // Either value of column 2 opens the prompt the same way: it loads errand
                	 // plus column 1 plus .txt and keeps the id in errandId.
                	 if(errandTable1[cursorIndex][2] == 1)
                	 {
                	      menuLevel=4;
		                  previousLevel=1;
		                  loadErrand("/txt/errand"+errandTable1[cursorIndex][1]+".txt",(byte)2);
		                  errandId=errandTable1[cursorIndex][1];
                	 }
                	 else
                	 {
 		                   menuLevel=4;
		                   previousLevel=1;		                   
		                   loadErrand("/txt/errand"+errandTable1[cursorIndex][1]+".txt",(byte)2);
		                   errandId=errandTable1[cursorIndex][1];		 
                	 }
                                                            
                 }
                 // Screen mode 3 is set after every level-1 confirm, whether or not the row type
                 // matched.
                 ScreenManager.setScreen(3);
             break;
	        case 2://下层菜单
                 if(errandTable2[cursorIndex][0]==1)
                 {
		                 menuLevel++;
		                 previousLevel=2;
		                 //加载第三级菜单 
		                 loadErrand("/txt/errandMenu"+errandTable2[cursorIndex][1]+".txt",(byte)1);                                 
                 }//任务提示层
                 else if(errandTable2[cursorIndex][0]==2)
                 {
                	 if(errandTable2[cursorIndex][2] == 1)
                	 {
                	     menuLevel=4;
		                 previousLevel=2;			                 
		                 loadErrand("/txt/errand"+errandTable2[cursorIndex][1]+".txt",(byte)2);
		                 errandId=errandTable2[cursorIndex][1];
                	 }
                	 else
                	 {
                		  menuLevel=4;
		                  previousLevel=2;	
		                  loadErrand("/txt/errand"+errandTable2[cursorIndex][1]+".txt",(byte)2);
		                  errandId=errandTable2[cursorIndex][1];
                	 }
                                                              
                 }
                 ScreenManager.setScreen(3);
             break;
		    case 3://任务提示层
                 // Level-3 rows only open errands; a type 1 row here changes nothing but the
                 // screen mode.
                 if(errandTable3[cursorIndex][0]==2)
                 {
                	 if(errandTable3[cursorIndex][2] == 1)
                	 {
                	     menuLevel=4;
		                 previousLevel=3;			                 
		                 loadErrand("/txt/errand"+errandTable3[cursorIndex][1]+".txt",(byte)2);
		                 errandId=errandTable3[cursorIndex][1];
                	 }
                	 else
                	 {
                		  menuLevel=4;
		                  previousLevel=3;	
		                  loadErrand("/txt/errand"+errandTable3[cursorIndex][1]+".txt",(byte)2);
		                  errandId=errandTable3[cursorIndex][1];
                	 }
                                                              
                 }
                 ScreenManager.setScreen(3);
             break;   
            case 4://任务提示层确认
                 // At the prompt both choices only set screen mode 3; the cursor and scroll reset
                 // below still apply.
                 if(promptChoice==0)
                 {
                	 ScreenManager.setScreen(3);
                 }
		         else
		         {
		             ScreenManager.setScreen(3);
		         }
   
		         break;
	    }
        // Cursor and scroll restart at the top of whatever is shown next.
        cursorIndex=0;
        scrollOffset=0;
   }
   /**
    * 返回上一层目录
    */
   public final void cancel()
   {
        switch(menuLevel)
        {
            case 1://上层菜单
                 // Leaving the top level ends the menu only when Checker.check() passes. Then the
                 // field resumes, this menu's resources are released and the scene drops its
                 // reference, so nothing should use this object afterwards.
                 if(Checker.check())
                 {
                     ScreenManager.setScreen(1);
                     Game.instance.scene.setEventState(0); 
                     Game.instance.scene.resumeField();
                     Game.instance.scene.errandMenu.release();
                     Game.instance.scene.errandMenu=null;
                 }
                 break;
            case 2://上层菜单
                 // Level 1's names and table are still held, so going back needs no reload.
                 menuLevel--;
		         previousLevel=-1;
		         ScreenManager.setScreen(2);
                 break;
            case 3://上层菜单
		         // Returns to the level recorded on entry; with no record it goes to level 2.
		         if(previousLevel>0)
		         {
		            //返回记录的上一层
		            menuLevel=previousLevel;
		            previousLevel=-1;
		         }
		         else menuLevel=2;
		         
		         ScreenManager.setScreen(3);
		         break;
            case 4://上层菜单
		         // With no recorded level, the prompt stays at level 4.
		         if(previousLevel>0)
		         {
		             //返回记录的上一层
		             menuLevel=previousLevel;
		             previousLevel=-1;
		         }
   
		         ScreenManager.setScreen(3);
		         break;
        }     
        cursorIndex=0;
        scrollOffset=0;
        System.gc();
   }
   //光标闪烁偏移切换
   private void toggleBlink()
   {
        if(cursorOffset==0)
        {
             cursorOffset=3;
             return;
        }
        //如果偏移量不为零，则清零
        cursorOffset=0;
   }
   /**
    * Applies each prize row of the last loaded errand, then marks GameState.currentErrand as
    * rewarded and clears it. currentErrand is 1-based and must be set before calling, as
    * changeScene does.
    */
   public static void applyPrizes()
   {
	   if(prizeList==null)return;
	   for(int i=0;i<prizeList.length;i++)
	   {
	       // Item, equipment, crystal and money prizes apply on every call; only slot and
	       // level-cap prizes check whether the errand was already rewarded.
	       if(prizeList[i][0].equals("获取道具"))
	       {
	    	   	GameState.addItem(Integer.parseInt(prizeList[i][1]),1);				     	
	       }
	       else if(prizeList[i][0].equals("获取装备"))
	       {
	    	   	GameState.addEquipId(Integer.parseInt(prizeList[i][1]));				     	
	       }
	       else if(prizeList[i][0].equals("获取魔石"))
	       {
	    	   	// Crystal ids in the file are one above the id passed on.
	    	   	GameState.addCrystal(Integer.parseInt(prizeList[i][1])-1);				     	
	       }
	       else if(prizeList[i][0].equals("改变金钱"))
	       {
	           int num=Integer.parseInt(prizeList[i][1]);
	           GameState.money+=num;
	           // A negative amount takes money away, but never below 0.
	           if(GameState.money<0)GameState.money=0;
	       }
	       else if(prizeList[i][0].equals("装备栏增加"))
	       {
	    	   if(GameState.errandRewarded[GameState.currentErrand-1]==0)
	    	   {
	    		   byte num=Byte.parseByte(prizeList[i][1]);	    			 
	    		   byte[] origin=GameState.bagSlots;	    			   
	    		   // The bag grows to at most 3 slots. With bagSize 2 and num 1, the new array has
	    		   // length 3, with the two old slots copied and the last set to -1.
	    		   if(GameState.bagSize+num<=3)
	    		   {
		    		   GameState.bagSize+=num;	
		    		   GameState.bagSlots=new byte[GameState.bagSize];	    			   
		    		   System.arraycopy(origin,0,GameState.bagSlots,0,origin.length);
		    		   GameState.bagSlots[GameState.bagSlots.length-1]=-1;
	    		   }
	    		   else
	    		   {
	    			  System.out.println("装备栏数已到最大");
	    		   }
	    	   }
	    	   else System.out.println("该任务已奖励过");
	       }
	       else if(prizeList[i][0].equals("魔石栏增加"))
	       {
	    	   if(GameState.errandRewarded[GameState.currentErrand-1]==0)
	    	   {
	    		   byte num=Byte.parseByte(prizeList[i][1]);	    			 
	    		   short[] origin=GameState.bagSlotIds;	    			   
	    		   // Crystal slots grow the same way, capped at 5.
	    		   if(GameState.bagSlotCount+num<=5)
	    		   {
	    			   GameState.bagSlotCount+=num;
	    			   GameState.bagSlotIds=new short[GameState.bagSlotCount];
	    			   System.arraycopy(origin,0,GameState.bagSlotIds,0,origin.length);
	    			   GameState.bagSlotIds[GameState.bagSlotIds.length-1]=-1;
	  
	    		   }
	    		   else
	    		   {
	    			  System.out.println("魔石栏数已到最大");
	    		   }
	    	   }
	    	   else System.out.println("该任务已奖励过");
	       }
	       else if(prizeList[i][0].equals("等级突破"))
	       {
	    	   if(GameState.errandRewarded[GameState.currentErrand-1]==0)
	    	   {
		    	   short num=(short)Integer.parseInt(prizeList[i][1]);
		    	   // The cap only rises; a lower value is ignored.
		    	   if(GameState.levelCap<num)GameState.levelCap=num;
	    	   }
	       }

	   }
	   GameState.errandRewarded[GameState.currentErrand-1]=1;
	   GameState.currentErrand=0;
   }

           
}
