/*
 * Reads a whole resource into a byte array and turns it into an Image. The constructor fills data,
 * length and offset, and readByte, readShort and skip step through data from offset. toImage
 * restores the bytes, puts the 16 bytes of pngHeader in front and builds the image from the
 * result.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngStream{

	//PNG文件头及IHDR块头
	private static final byte[] pngHeader = {
			(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, 
            (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0D,
            (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52
	};
	public byte[] data;
	//数据长度
	public int length;
	public int offset;
	//构造函数
    public  PngStream()
    {
        this.offset=0;
        this.length=0;
    }
	/**
	 * A missing leading slash is added so the resource path is absolute; on any failure a message
	 * is printed and data stays null.
	 */
	public  PngStream(String fileName)
	{
		String s=null;
		try
		{
			if(!fileName.startsWith("/"))
			{
				s="/"+fileName;
			}
			else
			{
				s=fileName;
			}
			InputStream stream = BattleCanvas.openResource(this.getClass(), s);
			ByteArrayOutputStream out=new ByteArrayOutputStream(256);			
			byte[] bytes=new byte[256];
			while ((length = stream.read(bytes)) != -1) 
			{
				out.write(bytes, 0, length);									
			}
			data=out.toByteArray();
			stream.close();
			out.close();
		    // Until here length held the size of each chunk read; only now is it the total size.
		    this.length=data.length;
			this.offset=0;	
		
		}
		catch(Exception e)
		{
		         System.out.println("读取文件："+s+"出错");
		}

	}
	public final void reset()
	{
		data=null;
		length=0;
		offset=0;
	}
    public final  byte readByte()
    {
    	 return data[offset++];
    }
    public final short readShort()
    {
    	// Big-endian, so bytes 0x01 and 0x02 give 258.
    	return (short)(((data[offset++]&0xff)<<8)+(data[offset++]&0xff));
    }
    public final void skip(int byteNumber)
    {
    	offset+=byteNumber;
    	// Reaching or passing the end wraps offset back to 0.
    	if(offset>=length)offset=0;
    }
    
    //解密得到PNG数据	
    // 还原PNG 图片数据
	private  byte[] unscrambleToPng()
	{
		int index = 7;
		int dataLength = 0;   // 原数据长度
 
		length = data.length;	  //源数据长度
		// offset must be 0 here, since the copy below reads data again from the start through
		// readByte.
		offset = 0;
 
		//将加密数据块解密
		for (; index < length; index += 8)
			{			
			// Every eighth byte, from index 7, gets 5 added before the copy.
			data[index] += 5;//每8个字节中的第8个字节加5还原
			}
 
	    dataLength = data.length ;
		// The new array is 16 bytes longer than data, so the length that toImage passes on covers
		// the header plus the content.
		length = 16 + dataLength ;
 
		byte[] buffer = new byte[length];
		 //复制数据到新的存储区
		for ( index = 16; index < length; index++)
			{
			buffer[index] =readByte();
			}
 
		//在新的存储区最前面写入标准PNG文件头
		for( index = 0; index < 16; index++)
		{
			buffer[index] = pngHeader[index];
		}
 
		//将存储区的数据复制到数据区，解密过程结束
		data=null;
		data = buffer;
		
		return data;
	}
 
	//读取PNG数据为 image图片
	public final Image toImage()
	{
		this.unscrambleToPng();
		return Image.createImage(data,0,length);
	}

}
