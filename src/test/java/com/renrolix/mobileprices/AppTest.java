/*
 * Robolectric tests that open the lookup and preview screens against a local HTTP server serving
 * files from stubs/site/pages, then check the listed rows, row taps, spec sections, error dialogs
 * and refresh. One server is shared by every test: it starts before the first test and stops after
 * the last. A test that needs its own HTML writes it to a temporary folder and starts a second
 * server there, which the @After method stops. The helpers build an activity with a url extra,
 * then pump the main looper through waitFor until background loading ends, so the assertions see
 * the finished screen.
 */
package com.renrolix.mobileprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.PriceSite;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Expected prefix of row and image links: pages come from the local server, yet the asserts
	 * expect links resolved against this prefix.
	 */
	private static final String BASE = "http://www.whatmobile.com.pk/";
	/**
	 * Started once for the class and read by page() for its port.
	 */
	private static PriceSite site;
	/**
	 * Set only by serve(); JUnit makes a new instance for each test, so this starts null in every
	 * test.
	 */
	private PriceSite own;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startSite() throws Exception {
		// Port 0 lets the server take a free port, read back through port(), so runs never clash
		// over a fixed port.
		site = new PriceSite(new File("stubs/site/pages"), 0);
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	@After
	public void stopOwnSite() {
		if (own != null) {
			own.stop();
		}
	}

	private static String page(String name) {
		return "http://127.0.0.1:" + site.port() + "/" + name;
	}

	/** Serves html as a page of its own, on a second site over a temporary folder. */
	private String serve(String html) throws Exception {
		// The file is written before the server starts, so the first request already finds it
		// under the path that is returned.
		Files.writeString(folder.getRoot().toPath().resolve("page.html"), html);
		own = new PriceSite(folder.getRoot(), 0);
		return "http://127.0.0.1:" + own.port() + "/page.html";
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 20 ms sleep give the ten seconds; idling the main looper after each
		// sleep runs the callbacks that background threads posted, here on the test thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a condition met on the last idle passes and a real
		// timeout fails with this message.
		assertTrue("timed out", done.getAsBoolean());
	}

	private static LookupActivity lookup(String url) throws Exception {
		LookupActivity activity = Robolectric.buildActivity(LookupActivity.class,
				new Intent().putExtra("url", url)).setup().get();
		// A non-null adapter marks that loading ended, even with no rows, as the missing-page and
		// empty-url cases below show.
		waitFor(() -> activity.adapter != null);
		assertFalse(activity.mProgressDialog.isShowing());
		return activity;
	}

	/**
	 * Opens the specs of url and waits until its progress dialog, the first one shown, is gone. A
	 * quick answer may be handled within setup, and a failure's message is then the latest dialog.
	 */
	private static PreviewActivity preview(String url, String image) throws Exception {
		PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
				new Intent().putExtra("url", url).putExtra("image", image)).setup().get();
		// Kept before waiting, because a later failure alert would replace it as the latest
		// dialog.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		waitFor(() -> !progress.isShowing());
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsThePhonesOfAPage() throws Exception {
		LookupActivity activity = lookup(page("mobiles.html"));
		View row = activity.adapter.getView(0, null, activity.listview);
		// mobiles.html holds three phones; row 0 is checked both as a bound view and as its raw
		// map entries under the keys url and image.
		assertEquals(3, activity.listview.getAdapter().getCount());
		assertEquals("Nokia G42 5G", ((TextView) row.findViewById(R.id.mobile)).getText().toString());
		assertEquals("Rs. 39,999", ((TextView) row.findViewById(R.id.price)).getText().toString());
		assertEquals(BASE + "Nokia_G42.html", activity.arraylist.get(0).get("url"));
		assertEquals(BASE + "images/Nokia_G42_s.jpg", activity.arraylist.get(0).get("image"));
	}

	@Test
	public void listsAtMostFiftyRowsAndNoneOfAPageThatCantBeRead() throws Exception {
		// Sixty cells of the shape the lookup reads, each with a link and a span, so there are
		// more than the cap of 50.
		StringBuilder html = new StringBuilder("<table><tr>");
		for (int i = 1; i <= 60; i++) {
			html.append("<td class=\"BiggerText\"><a class=\"BiggerText\" href=\"p").append(i)
					.append("\">Phone ").append(i).append("</a><span>").append(i).append("</span></td>");
		}
		ArrayList<HashMap<String, String>> rows = lookup(serve(html + "</tr></table>")).arraylist;
		// Rows after the 50th are dropped, so the last one kept is Phone 50.
		assertEquals(50, rows.size());
		assertEquals("Phone 50", rows.get(49).get("mobile"));
		// These cells carry no image, and the expected image is then the bare prefix.
		assertEquals(BASE, rows.get(49).get("image"));

		// A 404 and an empty url must each still end loading with an empty adapter, not a null
		// one.
		assertEquals(0, lookup(page("missing.html")).adapter.getCount());
		assertEquals(0, lookup("").adapter.getCount());
	}

	@Test
	public void rotatingWhileLoadingLeavesTheOldScreenAlone() throws Exception {
		ActivityController<LookupActivity> screen;
		LookupActivity old;
		// This socket accepts connections but never answers, so the first load is still pending
		// when the screen is recreated; closing it at the end of the block makes the pending
		// requests end.
		try (ServerSocket silent = new ServerSocket(0)) {
			screen = Robolectric.buildActivity(LookupActivity.class, new Intent()
					.putExtra("url", "http://127.0.0.1:" + silent.getLocalPort() + "/")).setup();
			old = screen.get();
			screen.recreate();
			// The old screen's progress dialog must be dismissed as the screen goes away.
			assertFalse(old.mProgressDialog.isShowing());
		}
		waitFor(() -> screen.get().adapter != null);
		// Only the new screen gets an adapter: results of the abandoned load must not reach the
		// old one.
		assertNull(old.adapter);
	}

	@Test
	public void tappingARowOpensItsSpecsWithTheBigImage() throws Exception {
		LookupActivity activity = lookup(page("mobiles.html"));
		// Row 1 is tapped, so the extras must come from the tapped row and not from the first row.
		activity.adapter.getView(1, null, activity.listview).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BASE + "Galaxy_A15.html", next.getStringExtra("url"));
		// The list row holds the small image; the intent must carry the big one.
		assertEquals(BASE + "images/Galaxy_A15_b.gif", next.getStringExtra("image"));
	}

	@Test
	public void showsTheSectionsThatThePhoneHas() throws Exception {
		PreviewActivity activity = preview(page("Galaxy_A15.html"), page("images/Galaxy_A15_b.gif"));
		assertTrue(shown(activity, R.id.batteryLayout));
		assertEquals(" Li-Po 5000 mAh", text(activity, R.id.batteryTxt));
		assertEquals(" Android 14", text(activity, R.id.osTxt));
		// A section that the page lacks must stay hidden.
		assertFalse(shown(activity, R.id.weightLayout));
		ImageView image = (ImageView) activity.findViewById(R.id.image);
		// The image loads on its own thread, so it is awaited apart from the specs.
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void specRowsFollowTheLabelRules() throws Exception {
		// Only rows with class RowBG1 or RowBG2 count, so the last row, with no class, leaves the
		// battery section hidden.
		PreviewActivity activity = preview(serve("<table width=\"604\">"
				+ "<tr class=\"RowBG1\"><td>Display Size</td><td>6.5 Display Colour IPS</td></tr>"
				+ "<tr class=\"RowBG2\"><td>Camera</td><td>50 MP \u2022 f/1.8</td></tr>"
				+ "<tr class=\"RowBG1\"><td>Dimension</td><td>165 \u00d7 76 mm</td></tr>"
				+ "<tr class=\"RowBG2\"><td>Whats New?</td><td>New OS</td></tr>"
				+ "<tr class=\"RowBG1\"><td>Price</td><td>in Rs. 25,000</td></tr>"
				+ "<tr class=\"RowBG2\"><td>Connectivity</td><td>GPS, EGNOS</td></tr>"
				+ "<tr class=\"RowBG1\"><td>OS</td><td>Android 14, ColorOS 14</td></tr>"
				+ "<tr><td>Battery</td><td>not a spec row</td></tr></table>"), null);
		assertEquals(" 6.5 Display Colour IPS", text(activity, R.id.displayTxt));
		// The colour is derived from the Display Size value with the words Display Colour removed
		// and both spaces kept: 6.5 Display Colour IPS gives 6.5  IPS.
		assertEquals(" 6.5  IPS", text(activity, R.id.colorTxt));
		// The bullet is removed but its spaces stay; the multiplication sign below is kept.
		assertEquals(" 50 MP  f/1.8", text(activity, R.id.cameraTxt));
		assertEquals(" 165 \u00d7 76 mm", text(activity, R.id.dimensionTxt));
		assertEquals(" New OS", text(activity, R.id.whatsTxt));
		assertEquals(" Android 14, ColorOS 14", text(activity, R.id.osTxt));
		assertEquals(" GPS, EGNOS", text(activity, R.id.connectivityTxt));
		// The leading in is removed from the price; every value is expected with one leading
		// space.
		assertEquals(" Rs. 25,000", text(activity, R.id.priceTxt));
		assertFalse(shown(activity, R.id.batteryLayout));
	}

	@Test
	public void aFailedRequestAsksToCheckTheConnection() throws Exception {
		preview(page("missing.html"), null);
		// The 404 fails the request, and the alert asking to check the connection is then the
		// latest dialog.
		assertEquals("Check your internet connection",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void withoutAConnectionGoesHome() throws Exception {
		// With no active network, the preview must show a toast and open the home screen instead
		// of loading, so no url extra is given.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		assertEquals("Are you connected to internet?", ShadowToast.getTextOfLatestToast());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void refreshLoadsTheSpecsAgain() throws Exception {
		PreviewActivity activity = preview(page("Galaxy_A15.html"), null);
		TextView battery = (TextView) activity.findViewById(R.id.batteryTxt);
		// Clearing the text makes the reload visible, because the wait ends only once the text is
		// set again.
		battery.setText("");
		ArrayList<View> buttons = new ArrayList<View>();
		// The Refresh button is found by its label.
		activity.getWindow().getDecorView().findViewsWithText(buttons, "Refresh",
				View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		waitFor(() -> battery.getText().length() > 0);
		assertEquals(" Li-Po 5000 mAh", battery.getText().toString());
	}

	@Test
	public void stripHtmlLeavesPlainText() {
		// Built without setup, so no load starts; stripHtml must drop the tags and decode &amp;.
		PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).get();
		assertEquals("Price & specs", activity.stripHtml("<b>Price</b> &amp; specs"));
	}
}
