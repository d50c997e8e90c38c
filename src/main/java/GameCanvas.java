/*
 * Serves as the game's single full-screen canvas and its static service layer: key events go
 * through to the midlet, painting draws the game and then soft-key labels on top, and packed
 * resources, RMS records and MMAPI sound are loaded and played here. All state is static, so
 * setMidlet must create the shared instance before initialize or any method that reads sizes,
 * loads a resource or maps a key. Resource ids carry a file number in the high 16 bits and an
 * entry index in the low 16 bits, and only the last loaded file is cached. Soft-key items are
 * first stored with putItem, then placed into a slot with setSoftKeyItem.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements PlayerListener
{
	private static GameMidlet		midlet;

	/**
	 * Set by setActive(false); while true, hideNotify does not call pauseApp.
	 */
	private static boolean			paused;

	/**
	 * Set by setActive(true) so that the showNotify caused by showing the canvas does not call
	 * startApp again.
	 */
	private static boolean			ignoreShow;

	/**
	 * Slot state for each soft key: a key of -1 means the slot is empty, and the label is drawn
	 * only when the icon is null.
	 */
	private static int				leftKey;
	private static String			leftLabel;
	private static Image			leftIcon;
	private static int				leftPriority;
	private static int				rightKey;
	private static String			rightLabel;
	private static Image			rightIcon;
	private static int				rightPriority;

	/**
	 * Keys are an item id OR'ed with one of the ITEM_ tags in the top byte, so ids must stay below
	 * 0x1000000; for example, the label of item 5 is stored under 0x1000005.
	 */
	private static Hashtable		items;
	private static Font				font;

	/**
	 * paint draws only while this is true, which means only inside repaintNow; repaints the system
	 * asks for draw nothing.
	 */
	private static boolean			repainting;
	private static GameCanvas		instance;
	private static boolean			customPaint;

	public static final int			SLOT_BY_PRIORITY	= 0;
	public static final int			SLOT_LEFT		= 1;
	public static final int			SLOT_RIGHT		= 3;

	public static final int			ITEM_HINT		= 0;
	public static final int			ITEM_LABEL		= 0x1000000;
	public static final int			ITEM_ICON		= 0x2000000;
	public static final int			ITEM_PRIORITY	= 0x3000000;
	
	public static final int			LOAD_NONE		= -1;
	public static final int			LOAD_RES		= 0;
	public static final int			LOAD_RMS		= 1;

	/**
	 * Indexed by getPlayerType, which returns 0, so every player is created as MIDI.
	 */
	private static final String []	mimeTypes		= new String [] {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};

	private static Player			effectPlayer;
	private static Player			musicPlayer;
	/**
	 * Kept so that resumeMusic can rebuild a closed music player from the same resource.
	 */
	private static int				musicId;
	private static int				effectId;
	private static int				musicOn;
	private static int				musicLoops;

	private static int				loadMode;

	/**
	 * One-entry cache: resourceData holds the bytes of the file with this name.
	 */
	private static String			currentResource;
	private static byte []			resourceData;

	private static int				langId;

	private static String []		labels;

	/**
	 * Filled by initialize from resource "p"; entry n - 1 holds the text with id n.
	 */
	private static String []		texts;

	private static boolean			writeDisabled;

	public static Image loadImage(int id)
	{
		Image img = null;

		if(id != LOAD_NONE)
		{
			byte[] data = readResource(id);

			img = Image.createImage(data, 0, data.length);
		}

		return img;
	}

	public static int getCanvasHeight()
	{
		return instance.getHeight();
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
	}

	private static void closePlayer(Player player)
	{
		if(player != null)
		{
			try
			{
				player.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Digits, star and pound pass through unchanged; direction keys and fire become keypad digits
	 * 2, 8, 4, 6 and 5. For example, a code whose game action is UP returns KEY_NUM2. Any other
	 * code returns 0.
	 */
	public static int mapKeyCode(int code)
	{
		if(
			(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) ||
			(code == Canvas.KEY_STAR) ||
			(code == Canvas.KEY_POUND)
		)
		{
			return code;
		}

		int direction = 0;

		try
		{
			// getGameAction throws on codes the device does not know; direction then stays 0 and
			// the method returns 0.
			direction = instance.getGameAction(code);
		}
		catch(Exception e)
		{
		}

		if(direction != 0)
		{
			if(direction == Canvas.FIRE)
			{
				code = Canvas.KEY_NUM5;
			}
			else if(direction == Canvas.UP)
			{
				code = Canvas.KEY_NUM2;
			}
			else if(direction == Canvas.DOWN)
			{
				code = Canvas.KEY_NUM8;
			}
			else if(direction == Canvas.LEFT)
			{
				code = Canvas.KEY_NUM4;
			}
			else if(direction == Canvas.RIGHT)
			{
				code = Canvas.KEY_NUM6;
			}
			else
			{
				code = 0;
			}

			return code;
		}

		return 0;
	}

	/**
	 * Codes -6 and -7 are the soft keys that keyPressed handles, so repeats of them are dropped;
	 * other keys are passed on with action 2.
	 */
	public final void keyRepeated(int code)
	{
		if(code == -6) return;
		if(code == -7) return;

		midlet.handleKey(code, 2);
	}

	protected static final int CLIP_MARGIN = 2;

	public static void vibrate(boolean on)
	{
		// Only the off case acts: vibrate(0) stops any vibration that is running.
		if(!on) Display.getDisplay(midlet).vibrate(0);
	}

	/**
	 * Returns record 1 of the named store, or null when the store does not exist or reading fails,
	 * because openRecordStore is called without create.
	 */
	public static byte[] readRecord(String name)
	{
		GameMidlet.prepareIo();

		byte[] data = null;

		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try
			{
				data = rs.getRecord(1);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}

		return data;
	}

	/**
	 * A soft key whose slot holds an item sends that item id with action 3; a soft key with an
	 * empty slot does nothing. Every other key is sent with action 0.
	 */
	public final void keyPressed(int code)
	{
		if(code == -6)
		{
			if(leftKey != -1)
			{
				midlet.handleKey(leftKey, 3);
				return;
			}
		}
		else if(code == -7)
		{
			if(rightKey != -1)
			{
				midlet.handleKey(rightKey, 3);
				return;
			}
		}
		else
		{
			midlet.handleKey(code, 0);
		}
	}

	public static String getText(int id)
	{
		return texts[id - 1];
	}

	/**
	 * Reads a UTF string from entry lo of the language file "l" + langId + "_" + hi; for example,
	 * id 0x00010003 reads entry 3 of file number 1. Any failure returns null.
	 */
	public static String readString(int id)
	{
		String s = null;

		if(id != LOAD_NONE)
		{
			try
			{
				int hi = id >>> 16;
				int lo = id & 0xffff;
				loadResource("l" + langId + "_" + hi);
				byte[] data = extractEntry(lo);

				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				s = in.readUTF();
				in.close();
			}
			catch (Exception e)
			{
			}
		}

		return s;
	}

	/**
	 * serviceRepaints blocks until paint has run, so the flag is true for the whole paint and
	 * false again afterwards.
	 */
	public static void repaintNow()
	{
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}

	public final void showNotify()
	{
		try
		{
			if(ignoreShow)
			{
				ignoreShow = false;
			}
			else
			{
				midlet.startApp();
			}
		}
		catch(Throwable e)
		{
		}
	}

	/**
	 * Priorities are left as they are; an empty slot is marked only by its key being -1.
	 */
	public static void resetSlots()
	{
		leftKey = -1;
		leftIcon = null;
		leftLabel = null;
		rightKey = -1;
		rightIcon = null;
		rightLabel = null;
	}

	/**
	 * Replaces only the first match: ("a%Ub%U", "%U", "x") gives "axb%U".
	 */
	private static String replaceFirst(String text, String subj, String repl)
	{
		StringBuffer sb = new StringBuffer();

		int pos = text.indexOf(subj);

		if(pos >= 0)
		{
			sb.append(text.substring(0, pos));
			sb.append(repl);
			sb.append(text.substring(pos + subj.length()));
		}
		else
		{
			sb.append(text);
		}

		return sb.toString();
	}

	/**
	 * Small bold font height plus a margin on each side plus 2; a 12-pixel font gives 18.
	 */
	public static int getRowHeight()
	{
		return font.getHeight() + CLIP_MARGIN * 2 + 2;
	}

	/**
	 * Prefetches, sets the loop count and volume 50, then starts. Any exception stops the
	 * sequence, so the player returned may be null or not started.
	 */
	private static Player startPlayer(int id, int loops)
	{
		Player player = null;

		try
		{
			player = createPlayer(id);

			if(player.getState() != Player.PREFETCHED)
			{
				player.prefetch();
			}

			player.setLoopCount(loops);

			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			if(vc != null) vc.setLevel(50);

			player.start();
		}
		catch(Exception e)
		{
		}

		return player;
	}

	public static int getMusicOn()
	{
		return musicOn;
	}

	/**
	 * Priorities 0 and 1 prefer the left slot and others prefer the right. Example: the left slot
	 * holds priority 3 and the new item has priority 1; since 1 < 3 the old left item is dropped,
	 * resetSlots clears both slots, the old item is re-placed right and the new one takes left. A
	 * lower-priority item that loses this check overwrites the other slot.
	 */
	public static void setSoftKeyItem(int id, int slot)
	{
		String text = (String)items.get(new Integer(ITEM_LABEL | id));
		Image icon = (Image)items.get(new Integer(ITEM_ICON | id));

		// The item must have been stored with putItem first; a missing priority entry makes the
		// unboxing throw.
		int priority = ((Integer)items.get(new Integer(ITEM_PRIORITY | id))).intValue();

		int drop = -1;
		boolean left = true;

		if(slot == SLOT_BY_PRIORITY)
		{
			if(priority != 0 && priority != 1)
			{
				if(rightKey == -1)
				{
					left = false;
				}
				else if(priority > rightPriority)
				{
					drop = rightKey;
					left = false;
				}
			}
			else if(leftKey != -1)
			{
				if(priority < leftPriority)
				{
					drop = leftKey;
				}
				else
				{
					left = false;
				}
			}

			// the displaced item moves to the other slot
			if(drop != -1)
			{
				// Clears both slots, so afterwards only the displaced item and the new item are
				// shown.
				resetSlots();

				if(left)
				{
					setSoftKeyItem(drop, SLOT_RIGHT);
				}
				else
				{
					setSoftKeyItem(drop, SLOT_LEFT);
				}
			}
		}
		else if(slot != SLOT_LEFT)
		{
			left = false;
		}

		if(left)
		{
			leftKey = id;
			leftIcon = icon;
			leftLabel = text;
			leftPriority = priority;
		}
		else
		{
			rightKey = id;
			rightIcon = icon;
			rightLabel = text;
			rightPriority = priority;
		}
	}

	/**
	 * 0 closes the player and forgets the track. Any other value closes the current player, which
	 * makes resumeMusic rebuild it from musicId.
	 */
	public static void setMusicOn(int flags)
	{
		musicOn = flags;

		if(musicOn == 0)
		{
			clearMusic();
		}
		else
		{
			closePlayer(musicPlayer);
			resumeMusic();
		}
	}

	public static void resumeMusic()
	{
		// Nothing resumes after clearMusic, because it sets musicPlayer to null.
		if(musicOn != 0 && musicPlayer != null)
		{
			try
			{
				if(musicPlayer.getState() == Player.CLOSED)
				{
					musicPlayer = startPlayer(musicId, musicLoops);
				}
				else
				{
					musicPlayer.start();
				}
			}
			catch(Exception e)
			{
			}
		}
	}

	public static int getCanvasWidth()
	{
		return instance.getWidth();
	}

	private static void drawSoftKeys(Graphics g)
	{
		int canvasWidth = getCanvasWidth();
		int canvasHeight = getCanvasHeight();

		// Resets the clip to the full canvas, since paintGame may leave a smaller one.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		
		int baseline = canvasHeight - CLIP_MARGIN;

		g.setFont(font);
		int anchor;
		int x, y;

		if(leftKey != -1)
		{
			if(leftIcon != null)
			{
				g.drawImage(leftIcon, CLIP_MARGIN, baseline - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// Four black copies offset by one pixel form an outline, and the white copy drawn
				// last sits in the middle.
				x = 0;
				y = baseline - 1;
				anchor = Graphics.BOTTOM | Graphics.LEFT;

				// black outline, then white text
				g.setColor(0x000000);
				g.drawString(leftLabel, x + CLIP_MARGIN, y, anchor);
				g.drawString(leftLabel, x + CLIP_MARGIN + 1, y - 1, anchor);
				g.drawString(leftLabel, x + CLIP_MARGIN + 2, y, anchor);
				g.drawString(leftLabel, x + CLIP_MARGIN + 1, y + 1, anchor);
				g.setColor(0xffffff);
				g.drawString(leftLabel, x + CLIP_MARGIN + 1, y, anchor);
			}
		}

		if(rightKey != -1)
		{
			if(rightIcon != null)
			{
				g.drawImage(rightIcon, canvasWidth - CLIP_MARGIN - rightIcon.getWidth(), baseline - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				x = canvasWidth - CLIP_MARGIN;
				y = baseline - 1;
				anchor = Graphics.BOTTOM | Graphics.RIGHT;

				g.setColor(0x000000);
				g.drawString(rightLabel, x - 1, y, anchor);
				g.drawString(rightLabel, x, y - 1, anchor);
				g.drawString(rightLabel, x + 1, y, anchor);
				g.drawString(rightLabel, x, y + 1, anchor);
				g.setColor(0xffffff);
				g.drawString(rightLabel, x, y, anchor);
			}
		}
	}

	public static DataInputStream openStream(int id)
	{
		DataInputStream din = null;

		if(id != LOAD_NONE)
		{
			din = new DataInputStream(new ByteArrayInputStream(readResource(id)));
		}

		return din;
	}

	public final void keyReleased(int code)
	{
		if(code == -6) return;
		if(code == -7) return;

		midlet.handleKey(code, 1);
	}

	public static void setEffectId(int id)
	{
		effectId = id;

		if(effectId == 0)
		{
			stopEffect();
		}
	}

	public static void setActive(boolean active)
	{
		if(active)
		{
			paused = false;
			ignoreShow = true;
			GameMidlet.showCanvas(instance);
		}
		else
		{
			paused = true;
		}
	}

	public static void stopMusic()
	{
		if(musicPlayer != null)
		{
			try
			{
				musicPlayer.stop();
			}
			catch(Exception e)
			{
			}
		}
	}

	public static void stopEffect()
	{
		closePlayer(effectPlayer);

		effectPlayer = null;
	}

	/**
	 * Deletes the store and recreates it with a single record, so readRecord's record 1 is this
	 * data; null data only deletes the store.
	 */
	public static void writeRecord(String name, byte[] data)
	{
		GameMidlet.prepareIo();

		if(writeDisabled)
		{
			return;
		}

		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(Exception e)
		{
		}

		if(data != null)
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore(name, true);
				try
				{
					rs.addRecord(data, 0, data.length);
				}
				finally
				{
					rs.closeRecordStore();
				}
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * In LOAD_RES mode the stream starts with a big-endian length that counts these 4 bytes. The
	 * buffer is then reallocated to that length and filled from offset 4, so bytes 0 to 3 stay
	 * zero and absolute offsets in the file stay valid. On failure the cache is cleared so the
	 * next call tries again.
	 */
	private static void loadResource(String path)
	{
		if(path.equals(currentResource))
		{
			return;
		}

		GameMidlet.prepareIo();
		currentResource = path;

		try
		{
			switch(loadMode)
			{
				case LOAD_RES:
					InputStream in = instance.getClass().getResourceAsStream(path);
					resourceData = new byte[4];
					in.read(resourceData, 0, 4);
					int len = readInt(0);
					resourceData = new byte[len];
					int off = 4;

					while(off < len)
					{
						off += in.read(resourceData, off, len - off);
					}

					in.close();
					break;
				case LOAD_RMS:
					resourceData = readRecord(path);
					break;
			}
		}
		catch(Exception e)
		{
			currentResource = null;
			resourceData = null;
		}
	}

	/**
	 * Big-endian 32-bit read from the cached resource.
	 */
	private static int readInt(int off)
	{
		return (resourceData[off + 0] & 0xff) << 24 |
			   (resourceData[off + 1] & 0xff) << 16 |
			   (resourceData[off + 2] & 0xff) << 8 |
			   (resourceData[off + 3] & 0xff) << 0;
	}

	public static void clearMusic()
	{
		closePlayer(musicPlayer);
		musicId = LOAD_NONE;
		musicPlayer = null;
	}

	/**
	 * Creates the shared canvas once; later calls only swap the midlet.
	 */
	public static void setMidlet(GameMidlet midlet)
	{
		if(instance == null)
		{
			instance = new GameCanvas();
		}

		GameCanvas.midlet = midlet;
	}

	public final void hideNotify()
	{
		try
		{
			if(!paused)
			{
				midlet.pauseApp();
			}
		}
		catch(Throwable e)
		{
		}
	}

	/**
	 * The soft keys are drawn after the game so that they sit on top, unless customPaint is set.
	 */
	public final void paint(Graphics g)
	{
		if(repainting)
		{
			if(customPaint)
			{
				midlet.paintGame(g);
			}
			else
			{
				midlet.paintGame(g);
				drawSoftKeys(g);
			}
		}
	}

	/**
	 * Ignored while music is off; otherwise any effect is stopped and the previous track closed
	 * before the new one starts.
	 */
	public static void playMusic(int id, int loops)
	{
		if(musicOn != 0)
		{
			if(id != LOAD_NONE)
			{
				stopEffect();
				clearMusic();

				musicLoops = loops;

				musicPlayer = startPlayer(id, musicLoops);

				musicId = id;
			}
		}
	}

	/**
	 * File "p" holds pairs of a one-byte id (1 to 15) and a UTF string, read until EOF. The label,
	 * items table, empty slots and font are set up after it, whether or not the read worked.
	 */
	public static void initialize()
	{
		GameMidlet.prepareIo();

		texts = new String [15];

		InputStream in;
		DataInputStream din;

		try
		{
			in = instance.getClass().getResourceAsStream("p");
			din = new DataInputStream(in);

			try
			{
				while(true)
				{
					int b = din.readByte();
					String utf = din.readUTF();
					texts[b - 1] = utf;
				}
			}
			catch(EOFException eof)
			{
				din.close();
			}
		}
		catch(Exception e)
		{
		}

		labels = new String[1];
		labels[0] = readString(1);

		items = new Hashtable();

		leftKey = -1;
		rightKey = -1;

		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * A single parameter replaces "%U"; more parameters replace "%0U", "%1U" and so on, first
	 * match each. "%0U of %1U" with {"3","5"} gives "3 of 5". An exception leaves the rest of the
	 * format unchanged.
	 */
	public static String formatText(String format, String[] params)
	{
		try
		{
			if(params.length == 1)
			{
				format = replaceFirst(format, "%U", params[0]);
			}
			else
			{
				for(int i = 0; i < params.length; ++i)
				{
					format = replaceFirst(format, "%" + i + "U", params[i]);
				}
			}
		}
		catch(Exception e)
		{
		}

		return format;
	}

	/**
	 * The hint doubles as the string id of the label, and the icon entry is stored only when one
	 * is given.
	 */
	public static void putItem(int id, int hint, Image icon, int priority)
	{
		items.put(new Integer(ITEM_HINT | id), new Integer(hint));
		items.put(new Integer(ITEM_LABEL | id), readString(hint));

		if(icon != null) items.put(new Integer(ITEM_ICON | id), icon);

		items.put(new Integer(ITEM_PRIORITY | id), new Integer(priority));
	}

	private static Player createPlayer(int id)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(readResource(id)), mimeTypes[getPlayerType()]);
			player.addPlayerListener(instance);
			return player;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static int getEffectId()
	{
		return effectId;
	}

	/**
	 * File "r" + hi, entry lo; id 0x00020005 reads entry 5 of "r2".
	 */
	private static byte[] readResource(int id)
	{
		byte[] dataBuf = null;

		if(id != LOAD_NONE)
		{
			int hi = id >>> 16;
			int lo = id & 0xffff;
			loadResource("r" + hi);
			dataBuf = extractEntry(lo);
		}

		return dataBuf;
	}

	/**
	 * Layout: entry count at byte 4, then an offset table from byte 8. An entry runs to the next
	 * offset, and the last one runs to the end of the file. With count 3, offsets 20, 50 and 90,
	 * and length 120, entry 1 is 40 bytes at 50 and entry 2 is 30 bytes at 90.
	 */
	private static byte[] extractEntry(int index)
	{
		int fullSize = resourceData.length;

		int count = readInt(4);
		int off = readInt(8 + index * 4);
		int size;

		if(index == count - 1)
		{
			size = fullSize - off;
		}
		else
		{
			int nextOff = readInt(8 + index * 4 + 4);
			size = nextOff - off;
		}

		byte[] dataBuf = new byte[size];
		System.arraycopy(resourceData, off, dataBuf, 0, size);

		return dataBuf;
	}

	public static ResourceHelper createHelper()
	{
		return new ResourceHelper();
	}
	
	private static int getPlayerType()
	{
		return 0;
	}
}
