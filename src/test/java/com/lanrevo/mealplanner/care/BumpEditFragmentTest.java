/*
 * Tests creating and editing a bump that has a photo. photo, shared with the nappies test, mounts
 * external storage and taps Add a photo. It then writes a small JPEG to the cache directory, hands
 * it back as the gallery's result, and polls until the photo view shows. The first test saves a
 * bump from home and edits its title from the history, checking that the id and the picture path
 * stay the same. The second leaves for the history after picking a photo and checks that the saved
 * bump has no picture.
 */
package com.lanrevo.mealplanner.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BumpEditFragmentTest {

	/** This device has a storage card and no camera: the gallery is asked for a picture, and hands one back. */
	static void photo(AppHost host, String name) throws Exception {
		// External storage is marked mounted before the photo is asked for.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.click("Add a photo");
		File picked = new File(AppHost.app().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(picked);
		// A 40 by 30 bitmap compressed as JPEG at quality 90 gives a real file that can be
		// decoded.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result is delivered against the intent the screen started, so it reaches the
		// screen's own request.
		Intent gallery = shadowOf(host.current).getNextStartedActivityForResult().intent;
		shadowOf(host.current).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picture is decoded on a thread of its own.
		for (int i = 0; i < 100 && ((View) host.view(R.id.photo_view)).getVisibility() != View.VISIBLE; i++) {
			// There are at most 100 passes of 50 ms, about five seconds. Each pass also calls
			// AppHost.idle(0) so work posted back from the decode thread can run.
			Thread.sleep(50);
			AppHost.idle(0);
		}
	}

	@Test
	public void bumpIsSavedFromHomeAndUpdatedFromTheArchive() throws Exception {
		AppHost host = AppHost.home(8, 0, Child.Feeding.FORMULA);
		host.click("Bumps");
		((EditText) host.view(R.id.title)).setText("Knee");
		((EditText) host.view(R.id.description)).setText("Fell on the stairs");
		photo(host, "knee.jpg");
		host.click("OK");

		List<Bump> bumps = NestleDAO.getBumps(host.child);
		assertEquals(1, bumps.size());
		Bump bump = bumps.get(0);
		assertEquals("Knee", bump.getTitle());
		assertEquals("Fell on the stairs", bump.getDescription());
		// The stored path points to a file that exists.
		assertTrue(new File(bump.getPicturePath()).isFile());

		host.click("History");
		host.click("Bumps");
		// Layout runs so the history rows exist before Open is clicked.
		host.layout();
		host.click("Open");
		assertEquals("Edit bump", host.text(R.id.action_bar_title));
		assertEquals("Knee", host.text(R.id.title));
		((EditText) host.view(R.id.title)).setText("Left knee");
		host.click("OK");

		bumps = NestleDAO.getBumps(host.child);
		assertEquals(1, bumps.size());
		// The id is unchanged, so editing updated the bump rather than adding one.
		assertEquals(bump.getId(), bumps.get(0).getId());
		assertEquals("Left knee", bumps.get(0).getTitle());
		assertEquals(bump.getPicturePath(), bumps.get(0).getPicturePath());
	}

	@Test
	public void aPhotoDroppedOnTheWayToTheHistoryIsNotSaved() throws Exception {
		AppHost host = AppHost.home(8, 0, Child.Feeding.FORMULA);
		host.click("Bumps");
		photo(host, "elbow.jpg");
		host.click("History");
		// Going back from the history returns to the bump screen, where OK saves the bump without
		// the photo.
		host.back();
		host.click("OK");

		List<Bump> bumps = NestleDAO.getBumps(host.child);
		assertEquals(1, bumps.size());
		assertNull(bumps.get(0).getPicturePath());
	}
}
