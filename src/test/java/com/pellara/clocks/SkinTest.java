/*
 * Tests the custom skin path. PNGs written to a temporary folder are picked through BrowseActivity
 * from LoadSkinActivity's path buttons, then the saved record and the pushed face are checked.
 * Separate tests cover FileListAdapter's order and filtering, the PNG name check, how the
 * ClockViewAlt preview fits an image, and the preview's timer.
 */
package com.pellara.clocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SkinTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File png(File dir, String name, int colour) throws Exception {
		// A solid 164 px square, the face size that facePixel samples.
		Bitmap bitmap = Bitmap.createBitmap(164, 164, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Opens the browser from a path button, walks to the file and picks it, as a user would. */
	private void browseAndPick(LoadSkinActivity skin, int button, File file, String startFolder) {
		skin.findViewById(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(skin).getNextStartedActivityForResult();
		// The path extra is the folder the browser starts in.
		assertEquals(startFolder, request.intent.getStringExtra("path"));
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, request.intent).setup().get();
		ListView list = (ListView) browse.findViewById(R.id.list);
		// The rest of the path is followed one name per click. The empty piece before a leading
		// slash is skipped.
		String relative = file.getAbsolutePath().substring(startFolder.length());
		for (String name : relative.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			FileListAdapter files = (FileListAdapter) list.getAdapter();
			int row = 0;
			// The name must be listed, because the search has no end check.
			while (!files.getFile(row).getName().equals(name)) {
				row++;
			}
			list.performItemClick(null, row, row);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
		// The picked path is handed back to the skin screen as the system would deliver a result.
		shadowOf(skin).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(browse).getResultIntent());
	}

	@Test
	public void skinFromFilesAddsAWidgetDrawnFromThem() throws Exception {
		File dir = tmp.newFolder("skins");
		File back = png(dir, "back.png", Color.GREEN);
		File hour = png(dir, "hour.png", Color.TRANSPARENT);
		File minute = png(dir, "minute.png", Color.TRANSPARENT);
		openGrid().findViewById(R.id.loadSkin).performClick();
		LoadSkinActivity skin = next(LoadSkinActivity.class);

		browseAndPick(skin, R.id.path_back, back, "/");
		assertEquals(back.getPath(), ((Button) skin.findViewById(R.id.path_back)).getText().toString());
		ClockViewAlt preview = (ClockViewAlt) skin.findViewById(R.id.clockView);
		assertEquals(Color.GREEN, preview.background.getPixel(80, 80));
		// Browsing now starts in the folder of the last picked file, not at "/".
		browseAndPick(skin, R.id.path_hour, hour, dir.getPath());
		// With a background and hour hand but no minute hand, Set stays disabled. The second hand
		// is never needed.
		assertFalse(skin.findViewById(R.id.setButton).isEnabled());
		browseAndPick(skin, R.id.path_minute, minute, dir.getPath());
		View set = skin.findViewById(R.id.setButton);
		int[] at = new int[2];
		set.getLocationInWindow(at);
		// Set must match the height of the built-in button and fit inside the window.
		assertTrue(set.getHeight() == skin.findViewById(R.id.builtClocks).getHeight()
				&& at[1] + set.getHeight() <= skin.getWindow().getDecorView().getHeight());
		assertTrue(set.performClick());

		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		runService();
		// A file skin is saved with index -2, seconds off, and the three paths, followed by "null"
		// for the unpicked second hand.
		assertArrayEquals(new String[] { id + ";AnalogClock;-2;0;clocks;clocks;" + back + ";" + hour + ";"
				+ minute + ";null;" }, Saver.getInstance(app).getConfigurations());
		// The hands are transparent, so the pushed face shows the green background.
		assertEquals(Color.GREEN, facePixel(id));
	}

	@Test
	public void browserListsFoldersFirstWithoutCaseOrHiddenFiles() throws Exception {
		File dir = tmp.newFolder("list");
		new File(dir, "b").mkdir();
		new File(dir, "A").mkdir();
		png(dir, "c.png", Color.RED);
		new File(dir, "B.txt").createNewFile();
		new File(dir, ".hidden").createNewFile();
		FileListAdapter files = new FileListAdapter(app, dir.getPath());
		assertEquals(dir.getPath(), files.getCurrentPath());
		// Row 0 is the parent folder.
		assertEquals(dir.getParent(), files.getFile(0).getPath());
		String[] names = new String[files.getCount() - 1];
		for (int i = 1; i < files.getCount(); i++) {
			names[i - 1] = files.getFile(i).getName();
		}
		// Folders come first, then files, each group ordered without regard to case. Non-PNG files
		// are listed and hidden names are left out.
		assertArrayEquals(new String[] { "A", "b", "B.txt", "c.png" }, names);
		View row = files.getView(4, null, null);
		// Row 4 is c.png, whose 164 px image shows as an 82 px wide icon.
		assertEquals(82, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());

		files.changePath("/");
		assertTrue(files.getFile(0).isDirectory());
		// At the root, row 0 is still a folder but not "/" itself.
		assertFalse(files.getFile(0).getPath().equals("/"));
	}

	@Test
	public void onlyAFinalPngExtensionIsAnImage() {
		assertTrue(FileListAdapter.checkFileImageCompability("a.PNG"));
		assertFalse(FileListAdapter.checkFileImageCompability("a.png.bak"));
		assertFalse(FileListAdapter.checkFileImageCompability("png"));
	}

	@Test
	public void previewCentresAndFitsASmallerImage() {
		ClockViewAlt view = new ClockViewAlt(app);
		view.pause();
		view.background = Bitmap.createBitmap(164, 164, Bitmap.Config.ARGB_8888);
		view.background.eraseColor(Color.BLUE);
		view.layout(0, 0, 300, 300);
		Bitmap shown = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Pixels near every edge of a 300 px square are blue, so the 164 px image is scaled up to
		// fill it.
		assertEquals(Color.BLUE, shown.getPixel(2, 150));
		assertEquals(Color.BLUE, shown.getPixel(297, 150));
		assertEquals(Color.BLUE, shown.getPixel(150, 2));

		ClockViewAlt wide = new ClockViewAlt(app);
		wide.pause();
		wide.background = view.background;
		wide.layout(0, 0, 300, 200);
		shown = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		wide.draw(new Canvas(shown));
		// In 300 × 200 the image becomes 200 × 200 and is centred: x runs from 50 to 250, so x 248
		// is blue and x 20 is transparent.
		assertEquals(Color.BLUE, shown.getPixel(248, 100));
		assertEquals(0, shown.getPixel(20, 100));
	}

	@Test
	public void previewResumedFirstStopsItsConstructorsTimer() throws Exception {
		ClockViewAlt view = new ClockViewAlt(app);
		Timer first = (Timer) field(ClockViewAlt.class, "timer").get(view);
		// Resume followed by pause must also cancel the timer the constructor started.
		view.resume();
		view.pause();
		try {
			// A cancelled java.util.Timer throws IllegalStateException on schedule, which proves
			// the first timer was stopped.
			first.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the first Timer still runs");
		} catch (IllegalStateException e) {
		}
	}
}
