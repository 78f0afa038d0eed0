/*
 * Scrapes a list page of phones and shows it as a clickable list, with a banner ad and sometimes
 * an interstitial. onCreate reads the page address from the "url" extra and starts a JsoupListView
 * task. The task's onPreExecute opens the shared progress dialog, doInBackground fills the shared
 * arraylist with one map per phone, and onPostExecute hands that list to a ListViewAdapter and
 * closes the dialog. The keys "mobile", "price", "url" and "image" are the ones the adapter reads.
 */
package com.renrolix.mobileprices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LookupActivity extends Activity {
	ListView listview;
	ListViewAdapter adapter;
	ProgressDialog mProgressDialog;
	ArrayList<HashMap<String, String>> arraylist;
	private InterstitialAd interstitial;
	private static final String LOG_TAG = "Interstitial";

	String imgSrcStr;
	Elements imgSrc;
	String url = "";
	JsoupListView task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_lookup);

		// Banner ad
		AdView adView = (AdView) this.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		adView.loadAd(adRequest);
		// Interstitial ad, shown only sometimes
		Random number = new Random();
		// nextInt(5) gives 0 to 4, so the interstitial is requested on about one opening in five;
		// the banner's request object is reused for it.
		int ran = number.nextInt(5);
		if (ran == 1){
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			interstitial.loadAd(adRequest);

			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.d(LOG_TAG, "onAdLoaded");
					if (interstitial.isLoaded()) {
						interstitial.show();
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					String message = "Error Code : " + errorCode;
					Log.d(LOG_TAG, message);
				}
			});
		}
		Bundle b = getIntent().getExtras();
		try {
			// With no extras b is null and this throws; the error is logged and url keeps its
			// empty default, which Jsoup rejects with the IllegalArgumentException caught in
			// doInBackground.
			url = b.getString("url");

		} catch (Exception e1) {

			Log.e("error", e1.getMessage());
		}

		task = new JsoupListView();
		task.execute();
	}

	// A screen destroyed while loading, as on rotation, stops its task and closes its dialog.
	@Override
	protected void onDestroy() {
		// execute() runs onPreExecute at once on this thread, so both the task and the dialog
		// exist before the screen can be destroyed; cancel(true) also interrupts the fetch.
		task.cancel(true);
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	// Scrape the mobile list page in the background
	private class JsoupListView extends AsyncTask<Void, Void, Void> {
		boolean failed;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Create a progressdialog
			mProgressDialog = new ProgressDialog(LookupActivity.this);
			// Set progressdialog title
			mProgressDialog.setTitle("Loading....");
			// Set progressdialog message
			mProgressDialog.setMessage("Getting Moblies");
			mProgressDialog.setIndeterminate(false);
			// Show progressdialog
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Create an array
			arraylist = new ArrayList<HashMap<String, String>>();
			// Retrieve data from URL

			try {

				String base = "http://www.whatmobile.com.pk/";
				// Waits up to 30000 ms for the page; a timeout arrives as an IOException.
				Document doc = Jsoup.connect(url).timeout(30000).get();
				int i = 0;
				Log.e("out", "out");
				Elements elements = doc.select("td[class=BiggerText]");

				for (Element element : elements) {
					i++;
					// i is counted before the test, so cells 1 to 50 are kept and the 51st ends
					// the loop.
					if (i > 50) {
						break;
					}
					Log.e("in", "in" + i);
					HashMap<String, String> map = new HashMap<String, String>();

					// Get a title from the table
					map.put("mobile", element.select("a").text());
					// Get a text from the table
					map.put("price", element.select("span").text());

					// The href and src values are joined to the fixed base address; a cell with no
					// matching anchor yields just the base, since attr returns an empty string.
					map.put("url",
							base
									+ element.select(
											"a[class=BiggerText]").attr("href"));

					map.put("image", base + element.select("img").attr("src"));

					arraylist.add(map);
				}

			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				// Rows added before the failure stay in arraylist and are still shown.
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Locate the listview in listview_lookup.xml
			listview = (ListView) findViewById(R.id.listview);
			// Pass the results into ListViewAdapter.java
			adapter = new ListViewAdapter(LookupActivity.this, arraylist);
			// Set the adapter to the ListView

			listview.setAdapter(adapter);
			// Close the progressdialog
			mProgressDialog.dismiss();
			if (failed) {
				Toast.makeText(LookupActivity.this, "Check your internet connection",
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
