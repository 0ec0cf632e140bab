/*
 * Loads images from .img resources into static tables and draws them to a 128 by 128 screen
 * through DirectGraphics.drawPixels in 4444 format. loadImage reads a size and palette header,
 * then one byte per pixel; images flagged 16 become 16-bit colours at once and drop their palette,
 * others keep palette indices. drawSprite clips the requested area against the bitmap and the
 * screen, then either expands indices through the palette into the shared pixels buffer,
 * optionally mirrored and palette-shifted, or draws 16-bit data straight from the stored array.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteLoader {

    /**
     * Holds a byte[] of palette indices or a short[] of colours per image index, as bitmapInfo's
     * flag says; null until loaded.
     */
    public static Object[] bitmaps=new Object[38];
    public static short[][] palettes=new short[38][];
    /**
     * Three ints per image: width, height, flag.
     */
    public static int[] bitmapInfo=new int[38*3];
    /**
     * Scratch buffer for the palette path of drawSprite; the drawn area, or height times
     * 2*width+srcX when mirrored, must fit in 5500 entries.
     */
    public static short[] pixels=new short[5500];
    
    /**
     * Per image index: 16 decodes to colours at load time, any other value keeps indices, and
     * loadById skips entries of 2.
     */
    byte[] bitmapFlags={4,4,4,4,4,16,8,16,16,8,16,4,4,8,4,8,4,4,4,4,4,8,4,
    4,4,4,4,4,4,4,4,4,8,4,4,8,8,16};
    
    /**
     * Base names for loadImage; an empty name only clears the slot.
     */
    String[] resourceNames = {
        "/en1_0","/en1_1","/en1_2","/en1_3","/en1_4",
        "/villes","/newfont","","","/interface","","","","",
        "/number","","/turbobarre","/circuit1","/circuit2","/circuit3","/circuit4",
        "","","/missile","/explo6","/explo5","/explo4","/explo3"
        ,"/explo2","/explo1","/gun","","/ingame","/typo_kill","/flame","",""
        ,""};
    
    private RaceCanvas game;
    
    /**
     * Non-zero shifts colours above a threshold to a later palette block.
     */
    static byte paletteVariant=0;
    static boolean drawMirror=false;
    /**
     * Passed as the manipulation argument of each drawPixels call.
     */
    static int manipulation=0;
    
    SpriteLoader(RaceCanvas g) {
        game=g;
    }
    
    void loadById(int index) {
        
        if (index>bitmapFlags.length-1) return;
        
        if (bitmapFlags[index]==2) return;
        
        loadImage(index,resourceNames[index], bitmapFlags[index]);
        // Collects garbage and yields for 1 ms after each image.
        System.gc();
        try {
            Thread.sleep(1);
        }
        catch (Exception ex) {
            System.out.println("exception");
        }
    }
    
    void loadImage (int bmpIdx,String file, int flag) {
        System.gc();
        // Old data is dropped before the new image is read, so after a failed load the slot stays
        // null and drawSprite skips it.
        if (bitmaps[bmpIdx]!=null)
            bitmaps[bmpIdx]=null;
        
        if (file=="") return;
        
        file+=".img";
        
        InputStream is=null;
        try{
            short[] shortData=null;
            byte[] byteData=null;
            
            is=getClass().getResourceAsStream(file);
            // width, height and palette size, 16 bits little endian each
            int tmp,w,h,p;
            tmp=is.read();
            
            w=tmp+(is.read()<<8);
            
            tmp=is.read();
            
            h=tmp+(is.read()<<8);
            
            tmp=is.read();
            p=tmp+(is.read()<<8);
            
            palettes[bmpIdx]=new short[p];
            
            // Each entry is 16 bits little endian; colours whose low 12 bits are F0F get alpha 0,
            // which makes them transparent in the 4444 ARGB format used when drawing.
            for (int k=0;k<p;k++) {
                int e=is.read();
                int s=(is.read())<<8;
                palettes[bmpIdx][k]=(short)(e+s);
                if ((palettes[bmpIdx][k]&0xFFF)==0xF0F)
                    palettes[bmpIdx][k]&=0xFFF;
            }
            
            int data;
            
            // One byte per pixel, row by row, into an array of w*h entries.
            if (flag != 16)
                byteData=new byte[w*h];
            else
                shortData=new short[w*h];
            
            
            for (int k=0;k<h;k++) {
                for (int j=0;j<w;j++) {
                    
                    data=is.read();
                    int baseIndex=0;

                    // For image 8 and carType 1, indices above 21 read 12 entries further, so that
                    // palette must hold the extra block; this only affects flag-16 decoding.
                    if (game.carType==1
                    && data>21 && bmpIdx==8) {
                        baseIndex=12;
                    }
                    
                    if (flag==16) {
                        shortData[k*w+j]=palettes[bmpIdx][data+baseIndex];
                    }
                    else {
                        byteData[k*w+j]=(byte)(data);
                    }
                }
            }
            
            // The palette is no longer needed once colours are decoded.
            if (flag==16)
                palettes[bmpIdx]=null;
            
            if (flag==16)
                bitmaps[bmpIdx]=shortData;
            else
                bitmaps[bmpIdx]=byteData;
            
            // Set only after a full read, so a failed load keeps the previous size and flag.
            bitmapInfo[bmpIdx*3]=w;
            bitmapInfo[bmpIdx*3+1]=h;
            bitmapInfo[bmpIdx*3+2]=flag;
            
            return;
            }
            catch (Exception ex) {
                System.out.println("Exception"+file);
                
            }
            finally {
                try {
                    is.close();
                }
                catch (Exception ex) {
                }
            }
    }

    // draws the part of a bitmap placed at (x, y) that lies inside the
    // area starting at (left, top) with the given size
    static void drawSprite(Graphics g, int bmpIdx, int x, int y,
             int left, int top, int re_width, int re_height) {
        if (bitmaps[bmpIdx]==null) return;
        if (bmpIdx<0 || bmpIdx>=bitmaps.length) {
            System.out.println("drawImage: wrong index bitmap");
        }
        
        int b_width=bitmapInfo[bmpIdx*3]; // width of bitmap
        int b_height=bitmapInfo[bmpIdx*3+1];
        
        int b_type=bitmapInfo[bmpIdx*3+2];
        
        // start of the drawn part inside the bitmap
        int srcX=left-x;
        int srcY=top-y;
        
        // Resets any earlier clip to the whole 128 by 128 screen.
        g.setClip(0,0,128,128);
        
        // An area starting left of the sprite shortens the width and draws at the sprite's x; one
        // starting inside draws at left. Sprite at x 10, area left 4 and width 20: srcX -6, width
        // 14, drawn from x 10.
        if (srcX<0) {
            re_width+=srcX;
            srcX=0;
        }
        else {
            x+=srcX;
        }

        if (srcY<0) {
            re_height+=srcY;
            srcY=0;
        }
        else {
            y+=srcY;
        }

        // Trimmed to the bitmap, then to the screen width; an empty result draws nothing.
        if (srcX+re_width>b_width) re_width=b_width-srcX;
        if (srcY+re_height>b_height) re_height=b_height-srcY;
        
        if (srcX+re_width>128) re_width=128-srcX;
        if (srcY+re_height>128 && srcY+re_height>b_height) re_height=128-srcY;
            
        if (re_width<=0 || re_height<=0) {
            return;
        }
        
        // A bitmap wholly off screen draws nothing, whatever the area.
        if (x+b_width<=0 || x>=128) return;
        if (y+b_height<=0 || y>=128) return;
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
        if (b_type != 16) {
            byte[] byteData;
            int pixel=0;
            int offs=0;
            short color;
            
            byteData=(byte[])bitmaps[bmpIdx];

            for (int k=0;k<re_height;k++) {
                // Source index of the first drawn pixel of row k.
                int index=srcX+(k+srcY)*b_width;
                
                // Above optLine (12, or 21 for bitmap 8) colours read paletteVariant*optOff entries
                // further on. For example, type 2 maps index 15 to 25, so the palette must hold
                // those extra entries.
                int optLine=12;
                int optOff=5;
                
                if (bmpIdx==8) {
                    optLine=21;
                    optOff=12;
                }
                
                for (int j=0;j<re_width;j++) {
                    byte f=byteData[index];
                    if (drawMirror==false) {
                        // colors above optLine are shifted according to paletteVariant
                        if (paletteVariant!=0 && f>optLine) {
                            // f is a signed byte, so indices 128 and up compare as negative and
                            // are never shifted; f&0xFF gives the index 0..255.
                            pixels[pixel]=palettes[bmpIdx][(f&0xFF)+paletteVariant*optOff];
                        }
                        else
                            pixels[pixel]=palettes[bmpIdx][(f&0xFF)];
                        pixel++;
                    }
                    else {
                        if (paletteVariant!=0 && f>optLine) {
                            color=palettes[bmpIdx][(f&0xFF)+paletteVariant*optOff];
                        }
                        else
                            color=palettes[bmpIdx][(f&0xFF)];
                        
                        // Mirrored rows are 2*re_width+srcX long: the drawn pixel goes to column j
                        // and its copy to 2*re_width-1-j, with offs adding srcX per earlier row.
                        pixels[k*2*re_width+j+offs]=color;
                        pixels[k*2*re_width+re_width*2-1-j+offs]=color;
                    }
                    index++;
                    
                }

                // The columns left of srcX are mirrored as well and fill the last srcX entries of
                // the row; this loop always uses threshold 12 and shift 5.
                if (drawMirror==true && srcX!=0) {
                    int idx=(k+srcY)*b_width;
                    for (int j=0;j<srcX;j++) {
                        byte f=byteData[idx];
                        if (paletteVariant!=0 && f>12)
                            color=palettes[bmpIdx][(f&0xFF)+paletteVariant*5];
                        else
                            color=palettes[bmpIdx][(f&0xFF)];

                        pixels[k*2*re_width+re_width*2+srcX-1-j+offs]=color;
                        idx++;
                    }
                }
                        
                offs+=srcX;
            }

            if (drawMirror==false) {
                dg.drawPixels(pixels,true,0,re_width,x,y,re_width,re_height,manipulation,4444);
                return;
            }
            // Mirrored output is drawn with the full row length as both stride and width.
            dg.drawPixels(pixels,true,0,re_width*2+srcX,x,y,(re_width*2+srcX),re_height,manipulation,4444);
            return;
        }
        
        short[] pixelData;
        
        pixelData=(short[])bitmaps[bmpIdx];

        // 16-bit images are drawn straight from the stored array with stride b_width, so
        // paletteVariant and drawMirror have no effect on them.
        dg.drawPixels(pixelData,true,srcX+srcY*b_width,b_width,x,y,re_width,re_height,manipulation,4444);
    }
}
