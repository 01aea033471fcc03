/*
 * Runs the online gallery end to end over HTTP against a separate server process. That process
 * serves three clocks copied into a temporary folder. The main looper's frames are paused, so the
 * tests wait for background downloads by stepping the looper in 50 ms frames while sleeping in
 * real time. They then check the grid, the record, the files saved under /sdcard/WatchMyClock/<id>
 * and the face pushed to the widget. Further tests cover an empty gallery, a host that closes
 * every connection, navigation between screens, and the back key.
 */
package com.pellara.clocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Runs the online gallery against the stand-in server of stubs/gallery, started here on port 80. */
public class OnlineGalleryTest extends AppTest {
	/**
	 * Each name is a folder that holds icon, bg, h, m and s PNGs.
	 */
	private static final String[] CLOCKS = { "1", "2", "3" };
	private static Process server;
	private static Path root;

	@BeforeClass
	public static void startServer() throws Exception {
		root = Files.createTempDirectory("gallery");
		for (String clock : CLOCKS) {
			Files.createDirectory(root.resolve(clock));
			for (String image : new String[] { "icon", "bg", "h", "m", "s" }) {
				Files.copy(Paths.get("stubs/gallery/clocks", clock, image + ".png"),
						root.resolve(clock).resolve(image + ".png"));
			}
		}
		// The server source file is started with the running JVM's own java launcher and is given
		// the folder to serve.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/gallery/GalleryServer.java", root.toString()).inheritIO().start();
		// Port 80 is polled every 100 ms. After more than 300 failed tries, about 30 seconds, the
		// last connection error is thrown.
		for (int tries = 0;; tries++) {
			try {
				new Socket("127.0.0.1", 80).close();
				return;
			} catch (Exception e) {
				if (tries > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		// Runs once after every test in the class, because the server and its folder are shared
		// statics.
		server.destroy();
	}

	@Before
	public void holdFrames() {
		// A picked cell's scale_out restarts itself when it ends, so frames run only in frame().
		ShadowChoreographer.setPaused(true);
	}

	private static void frame() {
		// Each frame advances the looper clock by 50 ms and runs whatever has become due,
		// including posted download results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// There are up to 400 rounds, each a frame plus a 50 ms real sleep so that download
		// threads can progress. That is about 20 seconds of sleeping before the test fails.
		for (int tries = 0; tries < 400; tries++) {
			frame();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	private ActivityController<OnlineGalleryActivity> openGallery() throws Exception {
		openGrid().findViewById(R.id.onlineGallery).performClick();
		return start(OnlineGalleryActivity.class);
	}

	private void awaitIcons(final GridView grid) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: three cells laid out and all three icons present in
				// Config.bitmaps.
				return grid.getChildCount() == CLOCKS.length && Config.bitmaps.get(0) != null
						&& Config.bitmaps.get(1) != null && Config.bitmaps.get(2) != null;
			}
		});
		// One more frame binds the last icons to the cells.
		frame();
		Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap();
		Bitmap icon3 = BitmapFactory.decodeFile(root.resolve("3/icon.png").toString());
		// Cell 0 shows clock "3"'s icon, so the first cell holds the highest-named clock.
		assertEquals(icon3.getPixel(45, 45), shown.getPixel(45, 45));
	}

	private void awaitWidgetFromClock3(ActivityController<?>... finishedScreens) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return config.isFinishing();
			}
		});
		// The configure activity must finish with RESULT_OK before the service is run.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		for (ActivityController<?> screen : finishedScreens) {
			// The given screens are destroyed and frames resumed, so nothing left paused holds the
			// flow while the service runs.
			screen.pause().stop().destroy();
		}
		ShadowChoreographer.setPaused(false);
		runService();
		String saved = "/sdcard/WatchMyClock/" + id;
		// A downloaded face is saved with index -2 and the seconds flag 1, followed by the four
		// saved file paths.
		assertArrayEquals(new String[] { id + ";AnalogClock;-2;1;clocks;clocks;" + saved + "bg.png;" + saved
				+ "h.png;" + saved + "m.png;" + saved + "s.png;" }, Saver.getInstance(app).getConfigurations());
		for (String image : new String[] { "bg", "h", "m", "s" }) {
			// Each saved file must be byte-identical to the file the server served.
			assertArrayEquals(Files.readAllBytes(root.resolve("3/" + image + ".png")),
					Files.readAllBytes(Paths.get(saved + image + ".png")));
		}
		Bitmap bg = BitmapFactory.decodeFile(saved + "bg.png");
		assertEquals(facePixel(bg), facePixel(id));
	}

	@Test
	public void pickAndSetDownloadsTheClockAndAddsTheWidget() throws Exception {
		ActivityController<OnlineGalleryActivity> gallery = openGallery();
		GridView grid = (GridView) gallery.get().findViewById(R.id.clocks);
		awaitIcons(grid);
		assertEquals(View.GONE, gallery.get().findViewById(R.id.empty).getVisibility());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The index is the clock's name, 3, and not the cell position 0.
		assertEquals(3, Config.clockIndex);
		gallery.get().findViewById(R.id.setButton).performClick();
		awaitWidgetFromClock3(gallery);
	}

	@Test
	public void setFromOptionsOverTheGalleryDownloadsToo() throws Exception {
		ActivityController<OnlineGalleryActivity> gallery = openGallery();
		GridView grid = (GridView) gallery.get().findViewById(R.id.clocks);
		awaitIcons(grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		gallery.get().findViewById(R.id.optionsButton).performClick();
		gallery.pause().stop();
		ActivityController<OptionsActivity> options = start(OptionsActivity.class);
		options.get().findViewById(R.id.setButton).performClick();
		awaitWidgetFromClock3(gallery, options);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "ldpi")
	public void pausedAndResumedGalleryOnALowDensityScreenStillShowsIcons() throws Exception {
		ActivityController<OnlineGalleryActivity> gallery = openGallery();
		// Pausing and resuming before the icons arrive must not lose them.
		gallery.pause().resume();
		GridView grid = (GridView) gallery.get().findViewById(R.id.clocks);
		awaitIcons(grid);
		// On an ldpi screen each cell must be 100 px tall.
		assertEquals(100, grid.getChildAt(0).getHeight());
	}

	@Test
	public void unreachableGalleryIsAskedAgainOnlyAfterAPause() throws Exception {
		// A port that accepts and at once closes every connection, counting each one.
		final ServerSocket dead = new ServerSocket(0);
		final AtomicInteger asked = new AtomicInteger();
		new Thread() {
			public void run() {
				try {
					while (true) {
						dead.accept().close();
						asked.incrementAndGet();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		Downloader downloader = new Downloader();
		downloader.addRequest(0, "http://localhost:" + dead.getLocalPort() + "/", null);
		Thread.sleep(1500);
		downloader.stopDownloader();
		dead.close();
		// Over 1.5 seconds the downloader must try again, but fewer than 20 times, so it must wait
		// between tries.
		assertTrue(asked.get() + " requests", asked.get() > 0 && asked.get() < 20);
	}

	@Test
	public void emptyGalleryKeepsTheEmptyText() throws Exception {
		// With the clock folders renamed, the server lists no clocks. The finally block restores
		// them for the other tests.
		for (String clock : CLOCKS) {
			Files.move(root.resolve(clock), root.resolve("off" + clock));
		}
		try {
			ActivityController<OnlineGalleryActivity> gallery = openGallery();
			// Reaches the adapter's downloader thread by reflection and waits until it ends, so
			// the empty result has been handled.
			final Thread count = (Thread) field(Downloader.class, "thread").get(
					field(OnlineListAdapter.class, "downloader").get(
							((GridView) gallery.get().findViewById(R.id.clocks)).getAdapter()));
			await(new Callable<Boolean>() {
				public Boolean call() {
					return !count.isAlive();
				}
			});
			frame();
			assertEquals(0, ((GridView) gallery.get().findViewById(R.id.clocks)).getCount());
			assertEquals(View.VISIBLE, gallery.get().findViewById(R.id.empty).getVisibility());
		} finally {
			for (String clock : CLOCKS) {
				Files.move(root.resolve("off" + clock), root.resolve(clock));
			}
		}
	}

	@Test
	public void galleryButtonsMoveBetweenTheThreeScreens() throws Exception {
		// LoadSkin, the built-in grid and the online gallery each open another of the three
		// screens. Leaving one for another finishes it.
		openGallery().get().findViewById(R.id.loadSkin).performClick();
		Activity skin = next(LoadSkinActivity.class);
		skin.findViewById(R.id.builtClocks).performClick();
		assertTrue(skin.isFinishing());
		Activity clocks = next(ClocksActivity.class);
		clocks.findViewById(R.id.loadSkin).performClick();
		next(LoadSkinActivity.class).findViewById(R.id.onlineGallery).performClick();
		next(OnlineGalleryActivity.class).findViewById(R.id.builtClocks).performClick();
		next(ClocksActivity.class);
	}

	@Test
	public void backInAnyScreenCancelsTheConfiguration() throws Exception {
		Class<?>[] screens = { ClocksActivity.class, LoadSkinActivity.class, OnlineGalleryActivity.class,
				OptionsActivity.class };
		// A 0 means the grid itself is the screen to test; otherwise the button opens it from a
		// fresh grid.
		int[] buttons = { 0, R.id.loadSkin, R.id.onlineGallery, R.id.optionsButton };
		for (int i = 0; i < screens.length; i++) {
			// Each round adds a new widget, so config refers to that round's configure activity.
			Activity screen = openGrid();
			if (buttons[i] != 0) {
				screen.findViewById(buttons[i]).performClick();
				screen = next(screens[i].asSubclass(Activity.class));
			}
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(screen.isFinishing());
			assertTrue(config.isFinishing());
			// Back on any of the four screens must cancel the launcher's configuration.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
		}
	}
}
