/*
 * Puts an advert screen in front of the SNBMidlet start-up. startApp shows the advert when it
 * reports a start screen, and startOriginApp later restores the displayable that was current
 * before it, starting the base app first if there was none.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends SNBMidlet{
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	Displayable originCanvas= Display.getDisplay(this).getCurrent();

	public void destroyApp(boolean unconditional){
		super.destroyApp(unconditional);
	}
	

	public void pauseApp() {
	
		super.pauseApp();
	}
	

	public void startApp(){

		Displayable disp= Display.getDisplay(this).getCurrent();

		if(originCanvas== advSlip)
			super.startApp();
		else{
			if(disp!=null && originCanvas==null )					
					originCanvas= disp;
			if(advSlip.isStartScreen())
				Display.getDisplay(this).setCurrent(advSlip);
			else{
				super.startApp();
			}
		}
	}	

	public void startOriginApp(){
		if(originCanvas==null){
			super.startApp();
			originCanvas= Display.getDisplay(this).getCurrent();
			// Polls until the current displayable is no longer the advert.
			while(originCanvas==advSlip)
				originCanvas= Display.getDisplay(this).getCurrent();
		}

		Display.getDisplay(this).setCurrent(originCanvas);
		if(!originCanvas.isShown())
			super.startApp();
	}

	public void destroyOriginApp(){
		destroyApp(true);
	}
}
