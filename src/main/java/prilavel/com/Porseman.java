/*
 * Starts the MIDlet and shows its first screen. startApp takes the Display, creates ImageUtil,
 * sets Config.appName, loads a fixed run of ints from a packaged resource into static Config
 * fields, and opens a PageView with splash images, random group starts and background colours. The
 * other public component fields are not assigned in startApp. finalexit saves settings through
 * SettingsStore before ending the MIDlet.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Porseman extends MIDlet
{
    /**
     * Sets the length of the groupStarts array that startApp passes to PageView.
     */
    private int pageGroups = 3;
    private int [] backgroundColors = new int[] {0x5ABBFF,0x59BBFF};
        
    private Display display;
    public ImageUtil imageUtil;
    public MainMenu mainMenu;
    public FontRenderer titleFont;
    public PageLayout textFont;
    public NumberFont numFont;
    public GestureDetector pointerManager; 
    public KeypadWidget virtualKeypad;
    public Scrollbar scrollbar;
    public LoadingScreen loading;
    public DataReader dataReader;
    public ReaderCanvas reader;
    public ScrollCanvas itemList;
    public InfoTableLoader infoTableLoader;
    
    public void startApp() 
    {
        display = Display.getDisplay(this);
        imageUtil = new ImageUtil(this);
        // A missing MIDlet-Name property falls back to a fixed name, so appName is never null.
        String data = getAppProperty("MIDlet-Name");
        if (data == null) {
			data = "Porseman2";
		}
        data = data.replace('/', '_');
         // Config.appName is the MIDlet name, with '/' replaced by '_' so the name holds no path
         // separator; a resume sets the same name again.
         Config.appName = data;
       
        try {
			// The ints must be read in exactly this order. Any read failure is caught and printed,
			// and startup goes on with the Config fields not yet reached left unchanged.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/mth.mm/mth.sc"));
			Config.e_2 = dis.readInt(); 
			Config.f_2  = dis.readInt();
			Config.g  = dis.readInt();
			Config.h  = dis.readInt();
			Config.i  = dis.readInt();
			Config.j  = dis.readInt();
			Config.k  = dis.readInt();
			Config.l  = dis.readInt();
			Config.m  = dis.readInt();
			Config.n  = dis.readInt();
			// this value is read but not used
			dis.readInt();
			Config.o = dis.readInt();
			Config.p = dis.readInt();
			Config.q = dis.readInt();
			Config.r = dis.readInt();
			Config.s = dis.readInt();
			Config.t = dis.readInt();
			Config.u = dis.readInt();
			Config.v = dis.readInt();
			Config.w = dis.readInt();
			Config.x = dis.readInt();
			Config.y = dis.readInt();
			Config.z = dis.readInt();
			Config.A= dis.readInt();
			Config.B= dis.readInt();
			Config.C= dis.readInt();
			Config.D= dis.readInt();
			Config.E= dis.readInt();
			Config.F= dis.readInt();
			Config.G= dis.readInt();
			dis.close();
		} catch (Exception e) {
				 e.printStackTrace();
		}	
		
        String [] splashImages = {"/mth.sp/mth.sp2", "/mth.sp/mth.sp1"};
        int [] groupStarts = new int[pageGroups];
        Random random = new Random();
        // Guards the groupStarts[0] write, which would fail on an empty array when pageGroups is zero.
        if(pageGroups != 0){
        for (int i = 0; i < pageGroups; i++) {
                // nextInt() % 10 runs from -9 to 9, so the abs gives 0 to 9 and the start is 1 to
                // 10. For example, -27 % 10 = -7, then 7, then 8.
                groupStarts[i] = Math.abs(random.nextInt() % 10) + 1;
            }
        // The first page group always starts at PageView.firstGroupStart; only the other groups get a random
        // start from 1 to 10.
        groupStarts[0] = PageView.firstGroupStart;
        }
        PageView page = new PageView(this, splashImages, 10, 60, groupStarts);
        page.setBackgroundColors(backgroundColors);
        display.setCurrent(page);
        
    }
    
    public Display getDisplay() 
    {
		return display;
    }
    public void pauseApp() 
    {
    }
    public void setCurrent(Canvas c)
    {
        display.setCurrent(c);
    }
    
    public void destroyApp(boolean unconditional) 
    {
		notifyDestroyed();
		// After destroyApp, getDisplay returns null.
		display = null;
    }
    
    public void finalexit(){
    	SettingsStore st = new SettingsStore(this);
    	// Settings are saved and the store closed before destroyApp runs notifyDestroyed.
    	st.save();
		st.close();
		destroyApp(true);
    }
    

  public Displayable getCurrentDisplay(){
     return display.getCurrent();
  }  	
 
}
