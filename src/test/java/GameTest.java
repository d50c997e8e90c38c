/*
 * Starts the MIDlet once in a headless MicroEmulator and checks its start screen, key mapping,
 * soft-key slots, music pausing and resuming, texts, resource archives, records and exit. It
 * drives the game through the canvas's static calls and key callbacks, and reads private fields by
 * reflection to see the results. The static midlet and canvas, set once in startMidlet, are shared
 * by every test, so state carries over from one test to the next. test3 puts Exit back in a slot
 * and test4 switches music off for the tests that follow. test9 ends the MIDlet, so the name order
 * must keep it last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts GameMidlet once in MicroEmulator, headless, and drives it as the phone does. The tests run
 * in name order because the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	/**
	 * Same item id as GameMidlet's Exit item; TUNE is used both as a music id and as an archive
	 * entry index.
	 */
	private static final int	EXIT		= 1;
	private static final int	TUNE		= 2;

	private static GameMidlet	midlet;
	private static GameCanvas	canvas;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// The cast on 173 and the static GameCanvas calls need the MIDlet's classes to be the same
		// ones the test has loaded.
		Headless.main(new String [] {"--appclassloader", "system", "GameMidlet"});

		// Polls at most 100 times, 100 ms apart (about ten seconds), until startApp has made the
		// canvas current. If it never does, canvas stays null and test1 fails on its first assert.
		for(int i = 0; i < 100 && canvas == null; ++i)
		{
			Thread.sleep(100);
			midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
			if(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas)
			{
				canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
			}
		}
	}

	/**
	 * target is null for static fields, as canvasField passes.
	 */
	private static Object read(Class type, Object target, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static Object canvasField(String name) throws Exception
	{
		return read(GameCanvas.class, null, name);
	}

	private static int lastKey() throws Exception
	{
		return ((Integer)read(GameMidlet.class, midlet, "lastKey")).intValue();
	}

	/**
	 * Throws NullPointerException when no player exists, so call it only after a track has been
	 * played with music on.
	 */
	private static int musicState() throws Exception
	{
		return ((Player)canvasField("musicPlayer")).getState();
	}

	@Test
	public void test1Start() throws Exception
	{
		assertNotNull("the game canvas is current", canvas);
		assertEquals("Game", GameCanvas.getText(1));
		assertEquals("Exit", ((String [])canvasField("labels"))[0]);
		assertEquals("Exit", canvasField("leftLabel"));

		// paintGame fills the screen with black; the phone's own background is white
		MutableImage screen = null;
		int [] pixels = null;
		// Polls up to 50 times until the centre pixel is black. The mask drops the alpha byte of
		// the ARGB pixel.
		for(int i = 0; i < 50 && (pixels == null || (pixels[pixels.length / 2] & 0xffffff) != 0); ++i)
		{
			Thread.sleep(100);
			screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
			pixels = screen == null ? null : screen.getData();
		}
		assertEquals(0, pixels[pixels.length / 2] & 0xffffff);
	}

	@Test
	public void test2Keys() throws Exception
	{
		// A press arrives at handleKey as mode 0, the only mode that stores the key.
		canvas.keyPressed(Canvas.KEY_NUM7);
		assertEquals(Canvas.KEY_NUM7, lastKey());
		// release and repeat arrive with their own modes, which do not set the last key
		canvas.keyReleased(Canvas.KEY_NUM3);
		canvas.keyRepeated(Canvas.KEY_NUM3);
		assertEquals(Canvas.KEY_NUM7, lastKey());

		assertEquals(Canvas.KEY_NUM0, GameCanvas.mapKeyCode(Canvas.KEY_NUM0));
		assertEquals(Canvas.KEY_STAR, GameCanvas.mapKeyCode(Canvas.KEY_STAR));
		assertEquals(Canvas.KEY_POUND, GameCanvas.mapKeyCode(Canvas.KEY_POUND));
		// The direction and fire keys map to the keypad digits 2, 4, 5, 6 and 8. The left soft key
		// -6 maps to 0, which paintGame shows as no key.
		assertEquals(Canvas.KEY_NUM2, GameCanvas.mapKeyCode(canvas.getKeyCode(Canvas.UP)));
		assertEquals(Canvas.KEY_NUM4, GameCanvas.mapKeyCode(canvas.getKeyCode(Canvas.LEFT)));
		assertEquals(Canvas.KEY_NUM5, GameCanvas.mapKeyCode(canvas.getKeyCode(Canvas.FIRE)));
		assertEquals(Canvas.KEY_NUM6, GameCanvas.mapKeyCode(canvas.getKeyCode(Canvas.RIGHT)));
		assertEquals(Canvas.KEY_NUM8, GameCanvas.mapKeyCode(canvas.getKeyCode(Canvas.DOWN)));
		assertEquals(0, GameCanvas.mapKeyCode(-6));
	}

	@Test
	public void test3SoftKeys() throws Exception
	{
		// Four items share label 1 and have priorities 0, 5, 7 and 1.
		GameCanvas.putItem(10, 1, null, 0);
		GameCanvas.putItem(11, 1, null, 5);
		GameCanvas.putItem(12, 1, null, 7);
		GameCanvas.putItem(13, 1, null, 1);

		// priorities above 1 prefer the right slot, 0 and 1 the left one
		GameCanvas.resetSlots();
		GameCanvas.setSoftKeyItem(11, GameCanvas.SLOT_BY_PRIORITY);
		GameCanvas.setSoftKeyItem(13, GameCanvas.SLOT_BY_PRIORITY);
		assertEquals(13, canvasField("leftKey"));
		assertEquals(11, canvasField("rightKey"));

		// an item that outranks the right one takes its slot; the displaced one moves left
		GameCanvas.setSoftKeyItem(12, GameCanvas.SLOT_BY_PRIORITY);
		assertEquals(11, canvasField("leftKey"));
		assertEquals(12, canvasField("rightKey"));

		// a lower priority number takes the left slot; the displaced one moves right
		GameCanvas.resetSlots();
		GameCanvas.setSoftKeyItem(13, GameCanvas.SLOT_BY_PRIORITY);
		GameCanvas.setSoftKeyItem(10, GameCanvas.SLOT_BY_PRIORITY);
		assertEquals(10, canvasField("leftKey"));
		assertEquals(13, canvasField("rightKey"));

		// soft-key presses on empty slots, releases and repeats reach no handler
		canvas.keyPressed(Canvas.KEY_NUM7);
		GameCanvas.resetSlots();
		assertEquals(-1, canvasField("leftKey"));
		assertEquals(-1, canvasField("rightKey"));
		canvas.keyPressed(-6);
		canvas.keyPressed(-7);
		// Exit is back in a slot before the release and repeat of -6. The still-current MIDlet on
		// 282 shows that only a press activates an item.
		GameCanvas.setSoftKeyItem(EXIT, GameCanvas.SLOT_BY_PRIORITY);
		canvas.keyReleased(-6);
		canvas.keyRepeated(-6);
		assertEquals(Canvas.KEY_NUM7, lastKey());
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void test4PauseAndResume() throws Exception
	{
		Display display = Display.getDisplay(midlet);
		// Music must be on, or playMusic creates no player (see test5).
		GameCanvas.setMusicOn(1);
		GameCanvas.playMusic(TUNE, -1);
		assertEquals(Player.STARTED, musicState());

		// another screen hides the canvas, which pauses the game
		display.setCurrent(new Form("other"));
		for(int i = 0; i < 50 && musicState() == Player.STARTED; ++i)
		{
			Thread.sleep(100);
		}
		assertEquals(Player.PREFETCHED, musicState());

		// setActive(true) shows the canvas without resuming; a later showNotify resumes
		GameCanvas.setActive(true);
		// Waits while ignoreShow is set. The player still being PREFETCHED afterwards shows that
		// the show from setActive did not resume it.
		for(int i = 0; i < 50 && ((Boolean)canvasField("ignoreShow")).booleanValue(); ++i)
		{
			Thread.sleep(100);
		}
		assertEquals(Player.PREFETCHED, musicState());
		canvas.showNotify();
		assertEquals(Player.STARTED, musicState());

		GameCanvas.setActive(false);
		canvas.hideNotify();
		assertEquals(Player.STARTED, musicState());
		// Leaves music off for test5's first call.
		GameCanvas.setMusicOn(0);
	}

	@Test
	public void test5Music() throws Exception
	{
		GameCanvas.setMusicOn(0);
		GameCanvas.playMusic(TUNE, 1);
		assertNull(canvasField("musicPlayer"));

		GameCanvas.setMusicOn(1);
		GameCanvas.playMusic(TUNE, 1);
		assertEquals(Player.STARTED, musicState());
		GameCanvas.stopMusic();
		assertEquals(Player.PREFETCHED, musicState());
		GameCanvas.resumeMusic();
		assertEquals(Player.STARTED, musicState());

		// switching music on again restarts the closed track
		Player first = (Player)canvasField("musicPlayer");
		GameCanvas.setMusicOn(1);
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, musicState());

		GameCanvas.setEffectId(0);
		assertEquals(Player.STARTED, musicState());

		GameCanvas.clearMusic();
		assertNull(canvasField("musicPlayer"));
	}

	@Test
	public void test6Texts()
	{
		assertEquals("Key: %U", GameCanvas.getText(2));
		assertEquals("Exit", GameCanvas.readString(1));
		assertNull(GameCanvas.readString(GameCanvas.LOAD_NONE));
		// Each %U takes the next argument in turn; once the arguments run out, the rest stay
		// literal.
		assertEquals("a 7 %U", GameCanvas.formatText("a %U %U", new String [] {"7"}));
		// %nU takes argument n, and each index is used once. Here the first %1U gives x, %0U gives
		// y, and the second %1U stays as text.
		assertEquals("x y %1U", GameCanvas.formatText("%1U %0U %1U", new String [] {"y", "x"}));
	}

	@Test
	public void test7ResourceArchives() throws Exception
	{
		// Entry 0 is a 2×3 image, and entry 1 is five bytes starting with 1.
		Image image = GameCanvas.loadImage(0);
		assertEquals(2, image.getWidth());
		assertEquals(3, image.getHeight());

		DataInputStream data = GameCanvas.openStream(1);
		assertEquals(5, data.available());
		assertEquals(1, data.readByte());

		// the last entry runs to the end of the archive
		DataInputStream tune = GameCanvas.openStream(TUNE);
		assertEquals(45, tune.available());
		assertEquals(0x4d546864, tune.readInt());

		assertNull(GameCanvas.loadImage(GameCanvas.LOAD_NONE));
		assertNull(GameCanvas.openStream(GameCanvas.LOAD_NONE));
	}

	@Test
	public void test8Records()
	{
		// The second write replaces the first, and writing null removes the record, so reading it
		// gives null.
		GameCanvas.writeRecord("save", new byte [] {1, 2, 3});
		GameCanvas.writeRecord("save", new byte [] {4, 5});
		assertArrayEquals(new byte [] {4, 5}, GameCanvas.readRecord("save"));

		GameCanvas.writeRecord("save", null);
		assertNull(GameCanvas.readRecord("save"));
	}

	@Test
	public void test9Exit() throws Exception
	{
		GameCanvas.setMusicOn(1);
		GameCanvas.playMusic(TUNE, -1);
		GameCanvas.resetSlots();
		GameCanvas.setSoftKeyItem(EXIT, GameCanvas.SLOT_BY_PRIORITY);

		// Exit sits in the left slot, so this press runs destroyApp, which clears the music, and
		// then notifyDestroyed, after which the emulator no longer reports this MIDlet as current.
		canvas.keyPressed(-6);

		assertNull(canvasField("musicPlayer"));
		assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
