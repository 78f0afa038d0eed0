package com.renrolix.mobileprices;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter over scraped rows. Each row is a map with the keys "mobile", "price", "url" and "image".
 */
public class ListViewAdapter extends BaseAdapter {

	// Declare Variables
	Context context;
	LayoutInflater inflater;
	ArrayList<HashMap<String,String>> data; 
	HashMap<String, String> row = new HashMap<String, String>();
	private SmartImageView image;

	public ListViewAdapter(Context context,
			ArrayList<HashMap<String,String>> arraylist) {
		this.context = context;
		data = arraylist;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declare Variables
		TextView mobile;
		TextView price;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row view is inflated on every call and convertView is never reused. Passing false
		// lets parent supply layout params without attaching the view.
		View itemView = inflater.inflate(R.layout.listview_item, parent, false);

		// Get the position
		row = data.get(position);

		// Locate the TextViews in listview_item.xml
		mobile = (TextView) itemView.findViewById(R.id.mobile);
		price = (TextView) itemView.findViewById(R.id.price);

		image  =  (SmartImageView) itemView.findViewById(R.id.image);
		// Capture position and set results to the TextViews
		mobile.setText(row.get("mobile"));
		price.setText(row.get("price"));
	    image.setImageUrl(row.get("image"));
	
		// Capture ListView item click
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-read the row for this position at click time. The shared row field holds
				// whichever row was bound last, not this one.
				row = data.get(position);
				Intent intent = new Intent(context, PreviewActivity.class);
				intent.putExtra("url", row.get("url")); 
				// Swap the small image for the large one, e.g. "phone_s.jpg" becomes
				// "phone_b.gif". A URL without "s.jpg" is passed on unchanged.
				String bigImage = row.get("image").replace("s.jpg", "b.gif");
				intent.putExtra("image",bigImage);
		        // Open the detail screen
				context.startActivity(intent);

			}
		});
		
		
		return itemView;
	}
}
