/*
 * A MIDlet that creates the game canvas and then waits in startApp until two static flags allow it
 * to tear itself down. Static helpers wrap text by pixel width into StrategyGameCanvas.messages
 * and convert strings and 32-bit ints to and from little-endian byte arrays. The instance methods
 * form a text reader: open sets the stream and encoding, the first readLine or readAll loads the
 * whole stream into text, and position then walks through it line by line.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class SMIDlet extends MIDlet
{
  public static StrategyGameCanvas canvas;
  public static Display display;
  public static boolean ready;
  public static boolean finished;

  static
  {
    System.gc();
  }

  public SMIDlet()
    {
      ready = true;
      finished = false;
    }
  protected void pauseApp()
    {
    }

  /**
   * Creates the canvas, then polls every 200 ms; it leaves the loop only once finished is true and
   * ready is true, and then destroys itself.
   */
  protected void startApp()
    {
      display = Display.getDisplay(this);
      canvas = new StrategyGameCanvas(this);
      
      //wait until the game is finished and ready to exit
      while((!finished)||(!ready))
      {
        try
        {
          Thread.sleep(200);
        }
        catch(Exception e)
        {}    
      } 
      destroyApp(true);
    }

  protected void destroyApp(boolean unconditional)
    {
      display.setCurrent(null);
      canvas=null;
      notifyDestroyed();
    }


  public static void wrap(String str)
  {
    wrapToWidth(str, 225);
  }

  /**
   * Each pass asks measureBreak how many characters fit; zero means the rest fits and ends the
   * loop. For "ab\ncd", measureBreak returns 3, the trailing newline is dropped to store "ab", and
   * "cd" is stored on the next pass.
   */
  public static void wrapToWidth(String str, int width)
  {
    //break into real newline segments
    StrategyGameCanvas.messages=null;
    StrategyGameCanvas.messages=new Vector();

    for(;;)
    {
      //split all if wider than screen width
      int amtMeas=measureBreak(str, StrategyGameCanvas.font, width, false);
      int amtSep=0;
      String part;
      //if no wrap needed
      if(amtMeas==0)
      {
        //add the final message
        StrategyGameCanvas.messages.addElement(str);
        break;
      }
      // A counted newline is left out of the stored line but still cut from the rest of the
      // string.
      if(str.charAt(amtMeas-1)=='\n')
      {
        amtSep=1;
        part=str.substring(0, amtMeas-amtSep);
      }
      else
      {
        part=str.substring(0, amtMeas);
      }
      //save this part, trim from current
      StrategyGameCanvas.messages.addElement(part);
      str=str.substring(amtMeas, str.length());
    }
  }//wrap

  /**
   * Returns how many characters the next line takes, counting a newline, or 0 if the whole string
   * fits. amt holds the index of the last character that fitted, so overflowing at x=5 gives amt=4
   * and a result of 5.
   */
  public static int measureBreak(String str, Font ft, int width, boolean wordBreak)
  {
    int amt=0;
    int tot = 0;
    for(int x=0; x<str.length(); x++)
    {
      //return position after seperator position
      if(str.charAt(x)=='\n')
      {
        // A newline at x means amt is x-1, so both branches return x+1, which includes the
        // newline.
        if(x==0) return amt+1;
        else return amt+2;
      }
      tot+=ft.charWidth(str.charAt(x));
      if(tot>width)
      {
        // Steps back from the last fitting character to a space, punctuation or non-ASCII
        // character and breaks just after it; with none, the break stays at the width limit.
        if(wordBreak)
        {
          for(int oldX=amt; oldX>=0; oldX--)
          {
            //break after the last character below '0' or outside ASCII
            if((str.charAt(oldX)<'0')||(str.charAt(oldX)>=128))
            {
              amt=oldX;
              break;
            }
          }
        }
        return amt+1;
      }
      amt = x;
    }
    return 0;
  }

/**
 * Reads low byte then high byte for each char, from start up to end inclusive, and stops early at
 * a 0x0000 pair; byte x+1 is read for each x.
 */
public static String readUtf16(byte[] utf16, int start, int end)
  {
    StringBuffer str=new StringBuffer();
    for(int x=start; x<=end; x+=2)
    {
      if((utf16[x]==0)&&(utf16[x+1]==0))
      {
        break;
      }
      int number=0xff&utf16[x];
      number+=(0xff&utf16[x+1])<<8;
      str.append((char)number);
    }
    return new String(str);
  }

  /**
   * Writes two bytes per char, low byte first, with no terminator or byte order mark.
   */
  public static byte[] encodeUtf16(String str)
  {
    byte[] bytes=new byte[2*str.length()];
    int serial=0;
    for(int x=0; x<str.length(); x++)
    {
      int chr=str.charAt(x);
      bytes[serial++]=(byte)(chr&255);
      bytes[serial++]=(byte)(chr>>8);
    }
    return bytes;
  }

  /**
   * Little-endian: 0x01020304 is stored as 04 03 02 01.
   */
  public static void writeInt(byte[]target, int start, int number)
  {
    target[start]=(byte)(number&0xff);
    target[start+1]=(byte)(((number>>8)&0xff));
    target[start+2]=(byte)(((number>>16)&0xff));
    target[start+3]=(byte)(number>>24);
  }

  public static int readInt(byte[] target, int start)
  {
    // Bytes are signed in Java, so 256 is added to negative ones to get 0 to 255 before shifting.
    int b1 = target[start];
    if(b1 < 0) b1 += 256;
    int b2 = target[start+1];
    if(b2 < 0) b2 += 256;
    int number = b1 + (b2<<8);
    int b3 = target[start+2];
    if(b3 < 0) b3 += 256;
    number += (b3<<16);
    int b4 = target[start+3];
    if(b4 < 0) b4 += 256;
    number += (b4<<24);
    return number;
  }


  /**
   * Clearing text makes the next read load the new stream.
   */
  public void open(InputStream in, String encoding)
    throws UnsupportedEncodingException 
    {
      input = in;

      if ("UTF8".equals(encoding))
      {
        encodingMode = 10;
      }
      else if ("Unicode".equals(encoding)) 
      {
        encodingMode = 20;
      } 
      else 
      {
        throw new UnsupportedEncodingException(encoding);
      }

      text = null;
      position = 0;
    }

  public String readLine()
    throws IOException 
    {
      if (text == null) 
      {
        loadText();
      }

      if (position >= text.length()) 
      {
        return null;
      }

      // A line without a final newline is returned whole and moves position to the end, so the
      // next call returns null.
      int next = text.indexOf('\n', position);
      if (next == -1) 
      {
        //no further endlines
        int old = position;
        position = text.length();
        return text.substring(old);
      }

      String temp = text.substring(position, next);
      position = next + 1;

      if (temp.endsWith("\r")) 
      {
        return temp.substring(0, temp.length() - 1);
      }
      return temp;
    }

  public String readAll()
    throws IOException 
    {
      if (text == null)
      {
        loadText();
      }
      // Always rewinds, so earlier readLine calls do not shorten the result.
      position = 0;
      if (position >= text.length())
      {
        return null;
      }

      StringBuffer all = new StringBuffer();
      String next;
      while ((next = readLine()) != null)
      {
        // Empty lines are dropped; each kept line gets a newline.
        if(!next.equals(""))
        {
          all.append(next);
          all.append('\n');
        }
      }
      return all.toString();
    }

  public void loadText() 
    throws IOException 
    {
      try 
      {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        //two leading bytes, which both decoders skip
        all.write(0);
        all.write(0);
        int next;
        for (next = input.read(buffer); next > 0; next = input.read(buffer)) 
        {
          all.write(buffer, 0, next);
        }
        all.close();
        byte[] raw = all.toByteArray();

        StringBuffer b;
        char first;
        switch (encodingMode) 
        {
          case 10:
            text = new String(raw, 2, raw.length - 2, "UTF-8");
            break;
          case 20:
            b = new StringBuffer();
            // The first char is read big-endian from raw[2] and raw[3]; 0xFFFE means the bytes are
            // swapped, and any other value is kept as text.
            first = (char)((raw[2] << 8) & 65280 | raw[3] & 255);
            int high=0, low=1;
            switch (first) 
            {
              case '\ufeff':
                //big-endian byte order mark
                break;
              case '\ufffe':
                //little-endian byte order mark
                high=1;
                low=0;
                break;
              default:
                b.append(first);
            }

            for (int i = 4; i < raw.length; i += 2) 
            {
              b.append((char)(raw[i+high] << 8 & 65280 | raw[i+low] & 255));
            }
            text = b.toString();
            System.out.println("str is "+text);
            break;
        }

        // UTF-8 input with a byte order mark decodes to a leading 0xFEFF, which is removed here.
        if (text.length() > 0 && 0xfeff == text.charAt(0)) 
        {
          text = text.substring(1);
        }
      } 
      catch (Exception e)
      { 
        System.out.println("e is "+e.toString());
        // Any failure, including a decoding error, is passed on as an IOException with the
        // original message.
        throw new IOException(e.toString());
      }
    }


  private int encodingMode;
  private InputStream input;
  public String text;
  /**
   * Index in text of the next unread character.
   */
  private int position;

}//midlet
