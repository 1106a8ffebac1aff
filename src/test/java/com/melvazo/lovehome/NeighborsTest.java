/*
 * Exercises the neighbours' circle against the stub server. It covers the post list and its type
 * filter, posting text and a cropped photo, posting that fails or is refused, the photo gallery,
 * and a post's replies. Each test signs in through enter with its own phone number and community,
 * so the posts it sees come only from that community's stub data. waitUntil runs the main looper
 * until AQuery's answers land, and next starts whichever screen the current one asked for.
 * takePhoto shares the camera-and-crop steps and leaves the photo path in the photo field for the
 * failure test.
 */
package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The neighbours' circle, posting, a post's detail and its photos. */
public class NeighborsTest extends AppTestBase {

	/**
	 * Text of the TextView with that id inside a bound row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsPostsAndFiltersByType() throws Exception {
		enter("13800000050", "1");
		NeighborsCircleActivity circle = launch(NeighborsCircleActivity.class);
		ListView list = circle.findViewById(R.id.lv_neighbor);
		// Community 1's stub holds two posts; the adapter is still null until the first answer
		// arrives, hence the null check.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("今天小区的桂花开了，满院飘香！", text(row(list, 0), R.id.content));
		assertEquals("晒幸福", text(row(list, 0), R.id.tname));
		assertEquals("张阿姨", text(row(list, 0), R.id.name));

		// Picking the carpooling option in the filter dialog relabels the button, hides the
		// content of row 0, which is another type, and leaves row 1 visible.
		circle.findViewById(R.id.choice_list).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.carpooling).performClick();
		assertEquals("拼车", ((TextView) circle.findViewById(R.id.choice_list)).getText().toString());
		waitUntil(() -> row(list, 0).findViewById(R.id.ll_al).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ll_al).getVisibility());
		// a hidden row, reused for a post of the type, shows again
		View reused = list.getAdapter().getView(1, row(list, 0), list);
		// Binding position 1 into row 0's hidden view must set visibility back to VISIBLE, or
		// recycled rows would stay hidden.
		assertEquals(View.VISIBLE, reused.findViewById(R.id.ll_al).getVisibility());
	}

	@Test
	public void postsTextOfAChosenType() throws Exception {
		enter("13800000051", "4");
		// A controller is kept so the circle can be paused and resumed after posting; the test
		// expects the new post to show after that resume.
		ActivityController<NeighborsCircleActivity> controller = Robolectric.buildActivity(NeighborsCircleActivity.class).setup();
		NeighborsCircleActivity circle = controller.get();
		// The post button opens a type dialog, and picking the rental-housing option starts the
		// posting screen with that type.
		circle.findViewById(R.id.neighbors_r_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rental_housing).performClick();
		Activity posting = next(circle);
		// An empty submit is refused with a toast asking for content.
		posting.findViewById(R.id.submit).performClick();
		assertEquals("请输入发表内容", ShadowToast.getTextOfLatestToast());
		((EditText) posting.findViewById(R.id.comment)).setText("两室一厅出租，拎包入住");
		posting.findViewById(R.id.submit).performClick();
		// A sent post finishes the posting screen.
		waitUntil(posting::isFinishing);

		controller.pause().resume();
		ListView list = circle.findViewById(R.id.lv_neighbor);
		// Community 4 starts with no posts, so the single row is the new one, labelled with the
		// type chosen in the dialog.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("两室一厅出租，拎包入住", text(row(list, 0), R.id.content));
		assertEquals("房屋出租", text(row(list, 0), R.id.tname));
	}

	/**
	 * Path the camera was asked to write to, kept so a test can delete or replace the file.
	 */
	private File photo;

	/** Opens the posting screen and takes a photo through the camera and the crop, as Android would. */
	private PostingActivity takePhoto() throws Exception {
		// Type 1 is passed directly as an extra, which skips the type dialog.
		Intent intent = new Intent(app, PostingActivity.class).putExtra("type", "1");
		ActivityController<PostingActivity> controller = Robolectric.buildActivity(PostingActivity.class, intent).setup();
		controller.get().findViewById(R.id.icon).performClick();
		// The camera Intent carries its output Uri in EXTRA_OUTPUT, and the test writes a 50 by 48
		// JPEG there as the camera would.
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		photo = new File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap picture = Bitmap.createBitmap(50, 48, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Android recreates the screen while the camera is in front
		PostingActivity posting = controller.recreate().get();
		// The result goes to the recreated instance, so the screen has to keep the photo path
		// across recreation.
		shadowOf(posting).receiveResult(camera, Activity.RESULT_OK, null);
		// After the camera result the screen asks for a crop; the crop result returns the bitmap
		// under the data extra, and the preview must then hold a drawable.
		Intent crop = shadowOf(posting).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(posting).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		assertTrue(((ImageView) posting.findViewById(R.id.imgs)).getDrawable() != null);
		((EditText) posting.findViewById(R.id.comment)).setText("晒晒新家的阳台");
		return posting;
	}

	@Test
	public void aPhotoPostThatFailsOrIsRefusedStaysOnTheScreen() throws Exception {
		enter("13800000054", "6");
		PostingActivity posting = takePhoto();
		// Swapping the photo file for a directory of the same name makes it unreadable at send
		// time; the screen must show the network-failure toast and stay open.
		photo.delete();
		photo.mkdir(); // the photo can't be read when it is sent
		posting.findViewById(R.id.submit).performClick();
		waitUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(posting.isFinishing());

		// Removes that directory so takePhoto can write a real file again for the second attempt.
		photo.delete();
		posting = takePhoto();
		// A token the stub does not know makes the server refuse, and the screen must show the
		// sign-in toast and stay open.
		app.getSharedPreferences("token", Context.MODE_PRIVATE).edit().putString("token", "signed-out").commit();
		posting.findViewById(R.id.submit).performClick();
		waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(posting.isFinishing());
	}

	@Test
	public void postsAPhotoTakenAndCropped() throws Exception {
		// Community 5 starts empty, so the single post listed below is the one just sent.
		enter("13800000052", "5");
		PostingActivity posting = takePhoto();
		posting.findViewById(R.id.submit).performClick();
		waitUntil(posting::isFinishing);

		NeighborsCircleActivity circle = launch(NeighborsCircleActivity.class);
		ListView list = circle.findViewById(R.id.lv_neighbor);
		// The new post shows its text, and its image view is visible because the post carries a
		// photo.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertEquals("晒晒新家的阳台", text(row, R.id.content));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgs).getVisibility());

		// the photo: opened from the post, the gallery shows the image the server keeps
		row.findViewById(R.id.imgs).performClick();
		// Tapping the image opens the gallery with one URL, which the stub serves as non-empty
		// bytes; the bound row's ImageView gets a drawable once the loader finishes.
		Activity photos = next(circle);
		Gallery gallery = photos.findViewById(R.id.gallery);
		assertEquals(1, gallery.getAdapter().getCount());
		String src = (String) gallery.getAdapter().getItem(0);
		try (InputStream in = new URL(src).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		ImageView shown = gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.img);
		waitUntil(() -> shown.getDrawable() != null);
	}

	@Test
	public void postDetailListsRepliesAndTakesOne() throws Exception {
		enter("13800000053", "1");
		NeighborsCircleActivity circle = launch(NeighborsCircleActivity.class);
		ListView posts = circle.findViewById(R.id.lv_neighbor);
		// Row 1's reply count is read before replying, so the expected values below are derived
		// from it.
		waitUntil(() -> posts.getAdapter() != null && posts.getAdapter().getCount() >= 2);
		int before = Integer.parseInt(text(row(posts, 1), R.id.reply));
		shadowOf(posts).performItemClick(1);
		PostInfoActivity info = (PostInfoActivity) next(circle);
		ListView replies = info.findViewById(R.id.message_list);

		// The reply dialog refuses an empty reply with a toast and sends nothing the count would
		// show.
		info.findViewById(R.id.reply_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.submit).performClick();
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.comment)).setText("我也去城西，算我一个");
		dialog.findViewById(R.id.submit).performClick();
		TextView count = info.findViewById(R.id.reply);
		// The count label and the replies list both grow by one, and the new reply is last, at
		// index before; for example 2 replies before gives a label of 3 and the new row at index
		// 2.
		waitUntil(() -> String.valueOf(before + 1).equals(count.getText().toString()));
		waitUntil(() -> replies.getAdapter().getCount() == before + 1);
		View reply = row(replies, before);
		assertEquals("我也去城西，算我一个", text(reply, R.id.content));
		// The name line joins the replier's name with the name of the post author being replied
		// to.
		assertEquals("业主0053回复张阿姨:", text(reply, R.id.name));

		// opening post 2 marks no notice read
		ListView notices = launch(PersonNoticeActivity.class).findViewById(R.id.lv_gonggao);
		// Community 1 has three notices; row 1 keeps the unread colour #232323.
		waitUntil(() -> notices.getAdapter().getCount() == 3);
		assertEquals(Color.parseColor("#232323"), ((TextView) row(notices, 1).findViewById(R.id.tv_gonggao)).getCurrentTextColor());
	}
}
