package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Finding and picking a community. */
public class FindTest extends AppTestBase {

	@Test
	public void listsSearchesPagesAndPicks() throws Exception {
		signIn("13800000020", null);
		FindActivity find = launch(FindActivity.class);
		ListView list = find.findViewById(R.id.lv_find);
		waitUntil(() -> list.getAdapter().getCount() == 20);

		// scrolled to the end of a list of 20: the next page comes
		scrollToEnd(list);
		waitUntil(() -> list.getAdapter().getCount() == 22);

		// a new search pages from its own first page
		((EditText) find.findViewById(R.id.et_sousuo)).setText("x");
		find.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 20);
		scrollToEnd(list);
		waitUntil(() -> list.getAdapter().getCount() == 22);

		// a new search shows only its own results
		((EditText) find.findViewById(R.id.et_sousuo)).setText("翠苑");
		find.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);

		shadowOf(list).performItemClick(1);
		waitUntil(() -> shadowOf(find).peekNextStartedActivity() != null);
		assertEquals("3", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("cid", null));
		MainActivity main = (MainActivity) next(find);
		TextView name = main.findViewById(R.id.tv_name);
		waitUntil(() -> "翠苑西区".equals(name.getText().toString()));
	}
}
