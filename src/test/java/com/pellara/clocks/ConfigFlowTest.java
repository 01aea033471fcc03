/*
 * Drives the configuration screens as a user would, starting from the launcher's configure intent.
 * It then runs the service and checks both Saver's records and the view pushed to the widget.
 * Records read as id, clock class, face index, seconds flag, then the tap package and class, which
 * are "clocks" when no app is chosen. pick clicks a grid cell and drains the main looper, so the
 * work the click posts is finished before any assertion.
 */
package com.pellara.clocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ToggleButton;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfigFlowTest extends AppTest {
	private static void pick(ClocksActivity clocks, int position) {
		GridView grid = (GridView) clocks.findViewById(R.id.clocks);
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void launcherOpensTheFaceGrid() {
		ClocksActivity clocks = openGrid();
		GridView grid = (GridView) clocks.findViewById(R.id.clocks);
		// There are 22 cells, one for each built-in face, and Set stays disabled until a face is
		// picked.
		assertEquals(22, grid.getAdapter().getCount());
		assertFalse(clocks.findViewById(R.id.setButton).isEnabled());
	}

	@Test
	public void builtInFaceIsSavedAndPushed() {
		ClocksActivity clocks = openGrid();
		pick(clocks, 3);
		assertEquals(3, Config.clockIndex);
		assertTrue(clocks.findViewById(R.id.setButton).performClick());
		// The launcher keeps a newly added widget only if its configure activity returns RESULT_OK
		// with the widget id.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());

		runService();
		assertArrayEquals(new String[] { id + ";AnalogClock;3;1;clocks;clocks;" },
				Saver.getInstance(app).getConfigurations());
		Bitmap bg4 = BitmapFactory.decodeResource(app.getResources(), R.drawable.bg_4);
		// Index 3 draws bg_4, so the widget's edge pixel must match bg_4's.
		assertEquals(facePixel(bg4), facePixel(id));
	}

	@Test
	public void setInARestartedProcessNeitherCrashesNorSaves() throws Exception {
		openGrid();
		// Clearing every static imitates a killed process. The rebuilt grid has no launcher intent
		// behind it, so Set must finish the screen without saving a record.
		reset();
		ClocksActivity restored = Robolectric.buildActivity(ClocksActivity.class).setup().get();
		pick(restored, 3);
		assertTrue(restored.findViewById(R.id.setButton).performClick());
		assertTrue(restored.isFinishing());
		assertEquals(0, Saver.getInstance(app).getCount());
	}

	@Test
	public void position16IsTheDigitalClock() {
		pick(openGrid(), 16);
		// Here the widget is set through ConfigActivity directly rather than through the Set
		// button.
		ConfigActivity.setWidget();
		runService();
		assertArrayEquals(new String[] { id + ";DigitalClock;16;1;clocks;clocks;" },
				Saver.getInstance(app).getConfigurations());
		// The digital face pushes digit ImageViews instead of a painted face.
		assertTrue(pushed(id).findViewById(R.id.hour1) instanceof ImageView);
	}

	@Test
	public void optionsSaveSecondsAndTapAction() {
		// A fake launcher app is registered so the tap-action chooser offers it at row 0.
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "org.example.notes";
		notes.activityInfo.name = "org.example.notes.Main";
		notes.nonLocalizedLabel = "Notes";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
		ClocksActivity clocks = openGrid();
		pick(clocks, 5);
		clocks.findViewById(R.id.optionsButton).performClick();
		OptionsActivity options = next(OptionsActivity.class);
		((ToggleButton) options.findViewById(R.id.checkSecond)).setChecked(false);
		options.findViewById(R.id.customAction).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(chooser).clickOnItem(0);
		options.findViewById(R.id.setButton).performClick();
		assertTrue(clocks.isFinishing());

		runService();
		assertArrayEquals(new String[] { id + ";AnalogClock;5;0;org.example.notes;org.example.notes.Main;" },
				Saver.getInstance(app).getConfigurations());
		// A tap on the pushed face must start the saved component.
		pushed(id).findViewById(R.id.clock).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals("org.example.notes.Main", tap.getComponent().getClassName());
		assertEquals("org.example.notes", tap.getComponent().getPackageName());
	}

	@Test
	public void winterPackPromptShowsOnceAndOpensTheStore() {
		// Opening the grid the first time shows the prompt, whose positive button opens a store
		// ACTION_VIEW intent.
		openGrid();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://market.android.com/details?id=com.pellara.clocky.snowflakes", store.getDataString());
		openGrid();
		// The second opening shows no new dialog, so the latest dialog is still the first one.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}
}
