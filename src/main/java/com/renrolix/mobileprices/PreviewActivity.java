/*
 * Shows the specifications of one phone: it loads the picture named by the "image" extra, posts to
 * the "url" extra, and sorts the rows of the returned page into labelled sections. onCreate binds
 * twelve layout and text pairs and the ads, then runs check() only when a network is connected;
 * otherwise it sends the user to the home screen. check() opens a progress dialog that the
 * response handler closes. Each matching row makes its section visible and fills it with the row
 * text minus its label. onClick reruns the same load.
 */
package com.renrolix.mobileprices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.Random;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PreviewActivity extends Activity implements View.OnClickListener {
	private InterstitialAd interstitial;
	private static final String LOG_TAG = "Interstitial";
	private TextView osTxt;
	private TextView priceTxt;
	private TextView batteryTxt;
	private TextView cameraTxt;
	private TextView colorTxt;
	private TextView connectivityTxt;
	private TextView dimensionTxt;
	private TextView displayTxt;
	private TextView memoryTxt;
	private TextView processorTxt;
	private TextView weightTxt;
	private TextView whatsTxt;

	private LinearLayout batteryLayout;

	private LinearLayout cameraLayout;

	private LinearLayout colorLayout;

	private LinearLayout connectivityLayout;

	private LinearLayout dimensionLayout;

	private LinearLayout displayLayout;

	private LinearLayout memoryLayout;

	private LinearLayout osLayout;

	private LinearLayout priceLayout;

	private LinearLayout processorLayout;

	private LinearLayout weightLayout;

	private LinearLayout whatsLayout;

	SmartImageView image;

	/**
	 * Both are replaced on every check() call, so each load gets a fresh client and cookie store.
	 */
	private AsyncHttpClient client;
	private PersistentCookieStore myCookieStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		batteryLayout = (LinearLayout) findViewById(R.id.batteryLayout);
		batteryTxt = (TextView) findViewById(R.id.batteryTxt);

		cameraLayout = (LinearLayout) findViewById(R.id.cameraLayout);
		cameraTxt = (TextView) findViewById(R.id.cameraTxt);

		colorLayout = (LinearLayout) findViewById(R.id.colorLayout);
		colorTxt = (TextView) findViewById(R.id.colorTxt);

		connectivityLayout = (LinearLayout) findViewById(R.id.connectivityLayout);
		connectivityTxt = (TextView) findViewById(R.id.connectivityTxt);

		processorLayout = (LinearLayout) findViewById(R.id.processorLayout);
		processorTxt = (TextView) findViewById(R.id.processorTxt);

		dimensionLayout = (LinearLayout) findViewById(R.id.dimensionLayout);
		dimensionTxt = (TextView) findViewById(R.id.dimensionTxt);

		displayLayout = (LinearLayout) findViewById(R.id.displayLayout);
		displayTxt = (TextView) findViewById(R.id.displayTxt);

		memoryLayout = (LinearLayout) findViewById(R.id.memoryLayout);
		memoryTxt = (TextView) findViewById(R.id.memoryTxt);

		osLayout = (LinearLayout) findViewById(R.id.osLayout);
		osTxt = (TextView) findViewById(R.id.osTxt);

		priceLayout = (LinearLayout) findViewById(R.id.priceLayout);
		priceTxt = (TextView) findViewById(R.id.priceTxt);

		weightLayout = (LinearLayout) findViewById(R.id.weightLayout);
		weightTxt = (TextView) findViewById(R.id.weightTxt);

		whatsLayout = (LinearLayout) findViewById(R.id.whatsLayout);
		whatsTxt = (TextView) findViewById(R.id.whatsTxt);

		image = (SmartImageView) findViewById(R.id.image);

		AdView adView = (AdView) this.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		adView.loadAd(adRequest);
		// Interstitial ad, shown only sometimes
		Random number = new Random();
		// nextInt(3) gives 0 to 2, so an interstitial is tried on about one opening in three, more
		// often than on the list screen's one in five.
		int ran = number.nextInt(3);
		if (ran == 1) {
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

		// This only tests for an active connected network; whether the page answers is still
		// decided by onSuccess or onFailure.
		if (isNetworkAvailable()) {
			client = new AsyncHttpClient();
			myCookieStore = new PersistentCookieStore(this);
			client.setCookieStore(myCookieStore);

			check();

		} else {

			Toast.makeText(getBaseContext(),
					"Are you connected to internet?",Toast.LENGTH_LONG)
					.show();

			// No connection: go back to the home screen
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// Starting the home screen does not finish this activity; it only moves the user away
			// from it.
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	@SuppressWarnings("deprecation")
	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Mobile Prices");
		// The message is parsed as HTML, so markup in it is rendered rather than shown as text.
		// The Ok handler is empty because the button closes the dialog by itself.
		builder.setMessage(Html.fromHtml(message));
		builder.setPositiveButton("Ok",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null test must come
		// before isConnected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public String stripHtml(String html) {
		// Tags are dropped and entities decoded by rendering the HTML and keeping only its
		// characters, e.g. "<b>4 GB</b>" becomes "4 GB".
		return Html.fromHtml(html).toString();
	}

	@Override
	public void onClick(View v) {
		// Any click reruns the full load: a new client, the picture again, a new dialog and a new
		// post.
		check();
	}

	private void check() {

		client = new AsyncHttpClient();
		myCookieStore = new PersistentCookieStore(this);
		client.setCookieStore(myCookieStore);
		RequestParams params = new RequestParams();
		String url = "";
		Bundle b = getIntent().getExtras();
		try {
			// Missing extras make b null and this throws; the error is logged and the post goes
			// out with url still empty.
			url = b.getString("url");
			String img = b.getString("image");
			// The list adapter puts the thumbnail address here with "s.jpg" changed to "b.gif".
			image.setImageUrl(img);

		} catch (Exception e1) {

			Log.e("error", e1.getMessage());
		}

		// Final so that all three callbacks below close this same dialog.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("Mobiles");
		progress.setMessage("Be patient as we are getting information regarding Mobiles...");
		progress.show();

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {

				// Decodes the bytes with the platform's default charset.
				String response = new String(res);
				Document doc = Jsoup.parse(response, "UTF-8");

				// Each spec row: strip its label and show the rest in the matching section
				Elements rows = doc.select("table[width=604]").select(
						"tr[class^=RowBG]");
				// The checks run in order on one string, each removing its label before the next
				// test, so a row naming two labels fills two sections, the later one without the
				// earlier label. A later row with the same label overwrites the text of an earlier
				// one.
				for (Element row : rows) {
					String table = row.text();

					if (table.contains("Whats New?")) {
						table = table.replace("Whats New?", "");
						whatsLayout.setVisibility(View.VISIBLE);
						// Any character outside 7-bit ASCII is deleted; only the Whats New,
						// Connectivity and Camera rows get this filter.
						table = table.replaceAll("[^\\x00-\\x7F]", "");

						whatsTxt.setText(table);

					}
					if (table.contains("Dimension")) {
						table = table.replace("Dimension", "");
						dimensionLayout.setVisibility(View.VISIBLE);

						dimensionTxt.setText(table);

					}
					if (table.contains("Weight")) {
						table = table.replace("Weight", "");
						weightLayout.setVisibility(View.VISIBLE);

						weightTxt.setText(table);

					}

					if (table.contains("Battery")) {
						table = table.replace("Battery", "");
						batteryLayout.setVisibility(View.VISIBLE);

						batteryTxt.setText(table);

					}
					// Only a row that starts with the label "OS" fills this section, and only the
					// label is removed, so "EGNOS" or "ColorOS" in a row stays as it is.
					if (table.startsWith("OS")) {
						table = table.replaceFirst("OS", "");
						osLayout.setVisibility(View.VISIBLE);

						osTxt.setText(table);

					}
					if (table.contains("Memory")) {
						table = table.replace("Memory", "");
						memoryLayout.setVisibility(View.VISIBLE);

						memoryTxt.setText(table);

					}

					if (table.contains("Processor")) {
						table = table.replace("Processor", "");
						processorLayout.setVisibility(View.VISIBLE);

						processorTxt.setText(table);

					}
					if (table.contains("Connectivity")) {
						table = table.replace("Connectivity", "");
						connectivityLayout.setVisibility(View.VISIBLE);
						table = table.replaceAll("[^\\x00-\\x7F]", "");
						connectivityTxt.setText(table);

					}

					// "Display Size" and "Display Colour" are separate labels, so a row fills both
					// sections only if it contains both.
					if (table.contains("Display Size")) {
						table = table.replace("Display Size", "");
						displayLayout.setVisibility(View.VISIBLE);

						displayTxt.setText(table);

					}
					if (table.contains("Display Colour")) {
						table = table.replace("Display Colour", "");
						colorLayout.setVisibility(View.VISIBLE);

						colorTxt.setText(table);

					}
					if (table.contains("Camera")) {
						table = table.replace("Camera", "");
						cameraLayout.setVisibility(View.VISIBLE);
						table = table.replaceAll("[^\\x00-\\x7F]", "");
						cameraTxt.setText(table);

					}

					if (table.contains("Price")) {
						table = table.replace("Price", "");
						priceLayout.setVisibility(View.VISIBLE);
						// Every "in " is removed, not just the first: "Price in Rs. 25,000"
						// becomes " in Rs. 25,000" after the label goes, then " Rs. 25,000".
						table = table.replace("in ", "");
						priceTxt.setText(table);

					}

				}

				// A page with no matching rows leaves every section as the layout defined it.
				progress.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {

				// The dialog is closed first so the alert is not left under it.
				progress.dismiss();
				PreviewActivity.this
						.showMessage("Check your internet connection");
			}

			@Override
			public void onFinish() {
				// Runs after onSuccess or onFailure; dismissing a dialog that is already closed
				// has no effect.
				progress.dismiss();
			}
		});
	}

}
