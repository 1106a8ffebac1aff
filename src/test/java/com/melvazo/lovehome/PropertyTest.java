/*
 * Checks the property screens against the stub server: the four service rows, notices and
 * activities that change colour once read, the repair and complaint forms with their refusals,
 * paging of the user's own complaints and repairs, and the personal centre. Read state is checked
 * by launching a list a second time after opening an item, so it has to outlive the first screen.
 * sendForm holds the form steps that repairs and complaints share.
 */
package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Notices, activities, the two forms, my lists, the personal centre. */
public class PropertyTest extends AppTestBase {

	@Test
	public void propertyScreenOpensItsFourServices() {
		PropertyActivity property = launch(PropertyActivity.class);
		// assertOpens pairs row ids with screens by position.
		int[] rows = { R.id.rl_gonggao, R.id.rl_huodong, R.id.rl_baoxiu, R.id.rl_jubao };
		assertOpens(property, rows, PersonNoticeActivity.class, ActActivity.class, RepairActivity.class, ComplaintsActivity.class);
	}

	@Test
	public void noticesListOpenAndStayRead() throws Exception {
		enter("13800000040", "1");
		PersonNoticeActivity notices = launch(PersonNoticeActivity.class);
		ListView list = notices.findViewById(R.id.lv_gonggao);
		// Community 1 has three notices, all shown in the unread colour #232323 at first.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		TextView first = row(list, 0).findViewById(R.id.tv_gonggao);
		assertEquals("本周六上午9点至11点小区停水检修，请提前储水。", first.getText().toString());
		assertEquals(Color.parseColor("#232323"), first.getCurrentTextColor());

		// Opening notice 0 shows its full text on the detail screen.
		shadowOf(list).performItemClick(0);
		Activity detail = next(notices);
		TextView text = detail.findViewById(R.id.tv_text);
		waitUntil(() -> text.getText().toString().startsWith("本周六上午9点"));

		// In a fresh list, notice 0 now uses the read colour #8f8f8f, while notice 1, never
		// opened, keeps the unread one.
		ListView again = launch(PersonNoticeActivity.class).findViewById(R.id.lv_gonggao);
		waitUntil(() -> again.getAdapter().getCount() == 3);
		assertEquals(Color.parseColor("#8f8f8f"), ((TextView) row(again, 0).findViewById(R.id.tv_gonggao)).getCurrentTextColor());
		assertEquals(Color.parseColor("#232323"), ((TextView) row(again, 1).findViewById(R.id.tv_gonggao)).getCurrentTextColor());
	}

	@Test
	public void activitiesListOpenWithDatesAndStayRead() throws Exception {
		enter("13800000041", "1");
		ActActivity acts = launch(ActActivity.class);
		ListView list = acts.findViewById(R.id.lv_huodong);
		// Community 1 has two activities.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("邻里亲子运动会", ((TextView) row(list, 0).findViewById(R.id.tv_huodong)).getText().toString());

		shadowOf(list).performItemClick(0);
		Activity detail = next(acts);
		TextView during = detail.findViewById(R.id.tv_during);
		waitUntil(() -> during.getText().length() > 0);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Dates are checked as whole-day offsets from base, formatted as yyyy-MM-dd in the default
		// time zone: the period runs from base plus 3 days to base plus 4 days, joined by a double
		// dash, and the posted day is base minus 1 day.
		long base = 1765843200000L, dayMs = 86400000L;
		assertEquals(day.format(new Date(base + 3 * dayMs)) + "——" + day.format(new Date(base + 4 * dayMs)), during.getText().toString());
		assertEquals(day.format(new Date(base - dayMs)), ((TextView) detail.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("邻里亲子运动会", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());

		ListView again = launch(ActActivity.class).findViewById(R.id.lv_huodong);
		waitUntil(() -> again.getAdapter().getCount() == 2);
		// Reopened, activity 0's date has turned to the read colour #b8b8b8, while activity 1
		// keeps #9ec277.
		assertEquals(Color.parseColor("#b8b8b8"), ((TextView) row(again, 0).findViewById(R.id.tv_date)).getCurrentTextColor());
		assertEquals(Color.parseColor("#9ec277"), ((TextView) row(again, 1).findViewById(R.id.tv_date)).getCurrentTextColor());
	}

	/** Refusals, then a sent form closes and shows under the personal centre's list. */
	private void sendForm(Class<? extends Activity> form, int textId, String noText, Class<? extends Activity> mine,
			String expectedType) {
		// Submit is tried first with no type, then with a type but no text, each refused by its
		// own toast; only the third try, with text, is sent.
		Activity activity = launch(form);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择类型", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.rl_type).performClick();
		// Item 3 of the type dialog is the road option, so the chosen label must end with 道路.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertTrue(((TextView) activity.findViewById(R.id.tv_type)).getText().toString().endsWith("道路"));
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(noText, ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(textId)).setText("路灯坏了");
		activity.findViewById(R.id.btn_submit).performClick();
		// A sent form finishes its screen.
		waitUntil(activity::isFinishing);

		// The user's own list for that kind must hold just this one entry, whose type label is the
		// road type followed by the form's kind, as in expectedType.
		ListView list = launch(mine).findViewById(R.id.lv_datalist);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertEquals(expectedType, ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
		assertEquals("路灯坏了", ((TextView) row.findViewById(R.id.tv_text)).getText().toString());
	}

	@Test
	public void repairAndComplaintFormsAreSent() throws Exception {
		enter("13800000042", "1");
		// Both forms use one user, but each personal list holds only its own kind, so each list
		// sees exactly one entry.
		sendForm(RepairActivity.class, R.id.et_baoxiu, "请输入报修内容", PersonRepairActivity.class, "道路报修");
		sendForm(ComplaintsActivity.class, R.id.et_tousu, "请输入投诉内容", PersonComplaintsActivity.class, "道路投诉");
	}

	@Test
	public void myComplaintsAndRepairsLoadTheirSecondPage() throws Exception {
		String token = enter("13800000043", "1");
		// 21 entries of each kind is one more than a first page of 20, so scrolling to the end has
		// to load a second page with one entry.
		for (int i = 1; i <= 21; i++) {
			call("community/submit_complaints?type=1&content=c" + i + "&token=" + token);
			call("community/submit_repair?type=2&content=r" + i + "&token=" + token);
		}
		for (Class<? extends Activity> mine : new Class[] { PersonComplaintsActivity.class, PersonRepairActivity.class }) {
			ListView list = launch(mine).findViewById(R.id.lv_datalist);
			waitUntil(() -> list.getAdapter().getCount() == 20);
			// Reaching the end of the list through the app's own scroll listener is what triggers
			// the second page request.
			scrollToEnd(list);
			waitUntil(() -> list.getAdapter().getCount() == 21);
			assertTrue(((TextView) row(list, 20).findViewById(R.id.tv_text)).getText().toString().endsWith("1"));
		}
	}

	@Test
	public void personalCentreShowsTheUserAndOpensEachRow() throws Exception {
		enter("13800000044", "1");
		PersonActivity person = launch(PersonActivity.class);
		// The name and phone come from what the launcher stored during enter.
		assertEquals("业主0044", ((TextView) person.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("13800000044", ((TextView) person.findViewById(R.id.tv_phone)).getText().toString());
		// Row ids pair with screens by position.
		int[] rows = { R.id.rl_xiaoqu, R.id.rl_tousu, R.id.rl_baoxiu, R.id.rl_shouchang, R.id.rl_huodong };
		assertOpens(person, rows, FindActivity.class, PersonComplaintsActivity.class, PersonRepairActivity.class,
				PersonCollectsActivity.class, ActActivity.class);
	}
}
