/*
 * Runs one session from start to end and prints what a user would see instead of asserting it: the
 * listed rows, the screen that a tapped row starts, any failure dialog, the image link and each
 * visible spec section. It reuses AppTest.waitFor so that background loads finish between steps.
 */
package com.renrolix.mobileprices;

import static com.renrolix.mobileprices.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import site.PriceSite;

/**
 * The start: runs the app under Robolectric as a user would, against the price site stand-in on
 * port 80 (stubs/hosts points the site's host name here). Run it with
 * mvn -q test -Dtest=RunApp, with -Dpage (mobiles.html) and -Drow (0) to choose.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		// A URL with no explicit port uses port 80, so a host name mapped to this machine reaches
		// this server; creating it throws if the port is already taken.
		PriceSite site = new PriceSite(new File("stubs/site/pages"), 80);
		try {
			Intent start = new Intent().putExtra("url",
					"http://www.whatmobile.com.pk/" + System.getProperty("page", "mobiles.html"));
			LookupActivity lookup = Robolectric.buildActivity(LookupActivity.class, start)
					.setup().get();
			waitFor(() -> lookup.adapter != null);
			ListView listview = (ListView) lookup.findViewById(R.id.listview);
			for (int i = 0; i < lookup.adapter.getCount(); i++) {
				System.out.println("row " + i + ": " + lookup.arraylist.get(i).get("mobile") + " | "
						+ lookup.arraylist.get(i).get("price") + " | " + lookup.arraylist.get(i).get("image"));
			}
			int row = Integer.getInteger("row", 0);
			lookup.adapter.getView(row, null, listview).performClick();
			Intent next = shadowOf(lookup).getNextStartedActivity();
			System.out.println("tapped row " + row + ": " + next.getComponent().getShortClassName());
			// The screen to open is read from the started intent, so the tapped row's intent and
			// extras launch it.
			Activity preview = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// Waits until the latest dialog is no longer a progress dialog that is still showing:
			// either loading ended or an alert replaced it.
			waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
					|| !ShadowDialog.getLatestDialog().isShowing());
			// A dialog still showing at this point is the failure alert.
			if (ShadowDialog.getLatestDialog().isShowing()) {
				System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
			System.out.println("image: " + next.getStringExtra("image"));
			// The sections are the siblings of the battery section; each visible LinearLayout
			// prints as its id without Layout, so batteryLayout gives battery, followed by the
			// text of its first child.
			ViewGroup sections = (ViewGroup) preview.findViewById(R.id.batteryLayout).getParent();
			for (int i = 0; i < sections.getChildCount(); i++) {
				View section = sections.getChildAt(i);
				if (section instanceof LinearLayout && section.getVisibility() == View.VISIBLE) {
					String id = preview.getResources().getResourceEntryName(section.getId());
					System.out.println(id.replace("Layout", "") + ":"
							+ ((TextView) ((ViewGroup) section).getChildAt(0)).getText());
				}
			}
		} finally {
			site.stop();
		}
	}
}
