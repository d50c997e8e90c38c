import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the MIDlet that the phone creates. It sets the canvas going, puts Exit on
 * the left soft key and shows the title and the last key pressed.
 */
public final class GameMidlet extends MIDlet implements Runnable
{
	// Item id of the Exit soft-key item and the string id of its label in "l0_0".
	private static final int		EXIT			= 1;
	private static final int		EXIT_LABEL		= 1;

	// Ids of the title and of the key line in "p".
	private static final int		TEXT_TITLE		= 1;
	private static final int		TEXT_KEY		= 2;

	private static final int		FRAME_DELAY		= 50;

	private static GameMidlet		instance;

	private boolean					started;
	private volatile boolean		running;
	private int						lastKey;

	public static void prepareIo()
	{
	}

	public static void showCanvas(Canvas canvas)
	{
		Display.getDisplay(instance).setCurrent(canvas);
	}

	protected void startApp()
	{
		if(started)
		{
			GameCanvas.resumeMusic();
			return;
		}

		started = true;
		instance = this;

		GameCanvas.setMidlet(this);
		GameCanvas.initialize();
		GameCanvas.putItem(EXIT, EXIT_LABEL, null, 0);
		GameCanvas.setSoftKeyItem(EXIT, GameCanvas.SLOT_BY_PRIORITY);
		GameCanvas.setActive(true);

		running = true;
		new Thread(this).start();
	}

	protected void pauseApp()
	{
		GameCanvas.stopMusic();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.clearMusic();
		running = false;
	}

	public void run()
	{
		while(running)
		{
			GameCanvas.repaintNow();

			try
			{
				Thread.sleep(FRAME_DELAY);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	/**
	 * Mode 0 a key pressed, 1 released, 2 repeated, 3 the item in a soft-key slot activated (code
	 * is then the item's id).
	 */
	void handleKey(int code, int mode)
	{
		if(mode == 0)
		{
			lastKey = GameCanvas.mapKeyCode(code);
		}
		else if(mode == 3 && code == EXIT)
		{
			destroyApp(true);
			notifyDestroyed();
		}
	}

	void paintGame(Graphics g)
	{
		int width = GameCanvas.getCanvasWidth();
		int height = GameCanvas.getCanvasHeight();

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);

		g.setColor(0xffffff);
		g.drawString(GameCanvas.getText(TEXT_TITLE), width / 2, GameCanvas.getRowHeight(), Graphics.TOP | Graphics.HCENTER);

		// Key codes of digits, star and pound are their characters; 0 means no key to show.
		String key = lastKey == 0 ? "" : String.valueOf((char)lastKey);
		g.drawString(GameCanvas.formatText(GameCanvas.getText(TEXT_KEY), new String [] {key}), width / 2, GameCanvas.getRowHeight() * 2, Graphics.TOP | Graphics.HCENTER);
	}
}
