/*
 * Shows the files in the app directory as a list of records and lets the user act on one. onCreate
 * loads every file except "config.dat" and names containing "raw", sorts them and binds them
 * through RecordAdapter. Tapping a row opens a four-choice menu: play, share, delete one, or
 * delete all. The delete choices open a confirmation dialog whose buttons use the listeners
 * defined below. Those listeners share the selectedName and dialog fields, and after deleting they
 * call onCreate again with the saved bundle to rebuild the list.
 */
package com.landeza.voicemorpher;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Records extends ListActivity implements AbsListView.OnScrollListener {

	
	private RecordAdapter adapter;
	private ArrayList<RecordItem> items = new ArrayList<RecordItem>();

	AlertDialog dialog;
	/**
	 * Set when a menu choice is picked, and read later by deleteOneListener to build the path of
	 * the file to remove.
	 */
	String selectedName="";
	
	/**
	 * Kept so the delete listeners can pass the same bundle back into onCreate when they reload
	 * the list.
	 */
	Bundle savedState;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			 savedState = savedInstanceState;
			
				File rootDir = new File(AppPaths.appDir);
				// Returns null when the directory is missing or cannot be listed.
				items = loadRecords(rootDir);


				setContentView(R.layout.records);
			
			// With a null list no adapter is set, so the screen shows an empty list.
			if (items != null) {
				// Collections.sort needs RecordItem elements that are Comparable, and their
				// compareTo decides the display order.
				Collections.sort(items);
				adapter = new RecordAdapter(this, items);
				setListAdapter(adapter);
			}

			
		} catch (Exception e) {
			Log.e("Notes.java", e.getMessage());
			Toast.makeText(this, "Error occured. Please try again later.",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}


	/**
	 * Builds one RecordItem per directory entry, holding its name, last-modified date and
	 * formatted size. For example, a 5000-byte file gives 5000/1024 = 4, shown as "4 Ko". Returns
	 * null rather than an empty list when nothing can be listed.
	 */
	private static ArrayList<RecordItem> loadRecords(File rootDir) throws Exception {
		ArrayList<RecordItem> list = null;
		
		File[] entries = null;
		
		if (rootDir.isDirectory()) {
			entries = rootDir.listFiles();
		}

		if (null != entries) {

			list = new ArrayList<RecordItem>();

			for (int i = 0; i < entries.length; i++) {
				if ("config.dat".equals(entries[i].getName())) {
					continue;
				}

				// Any name containing "raw", anywhere in it, is left out of the list.
				if (entries[i].getName().contains("raw"))
					continue;

				
				RecordItem entry=new RecordItem();
		
					entry.setName(entries[i].getName());

				
					entry.setDate(new Date(entries[i].lastModified()));
		
					entry.setSize(SizeFormatter.formatSize(entries[i]
							.length()));

				
				list.add(entry);

			}

		}
		return list;

	}
	
	
	@Override
	protected void onDestroy(){
		
		// Empties the adapter before the activity goes away; adapter is null if loading failed or
		// found no directory.
		if(adapter!=null)
			adapter.clear();
		
		System.gc();
		super.onDestroy();
	}
	
	  /**
	   * The empty onScroll and onScrollStateChanged methods exist only to satisfy the
	   * OnScrollListener interface.
	   */
	  @Override
	  public void onScroll(AbsListView view, int firstVisibleItem,
              int visibleItemCount, int totalItemCount) {
	}


	  @Override
	  public void onScrollStateChanged(AbsListView view, int scrollState) {
	  }
	
	@Override
	public void onListItemClick(ListView parent, final View v, int position,
			long id) {
		final RecordItem item;

		try {
			// Looks up the tapped record through the adapter, so the position maps to the sorted
			// list.
			item = (RecordItem) parent.getAdapter().getItem(position);

			AlertDialog.Builder dialog = new AlertDialog.Builder(
					Records.this)
					.setTitle(2131034123)
					.setItems(2131099649,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialogInterface,
										int which) {
									// Copied into the field because the confirmation listeners run
									// later, outside this closure.
									selectedName = item.getName();

									if (which == 0) {
										Intent intent = new Intent();

										intent.setAction(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri
												.fromFile(new File(
														AppPaths.appDir + selectedName)),
												"audio/*");
										startActivity(intent);

									} else if (which == 1) {
										StringBuffer subject = new StringBuffer();
										subject.append("Hi ! ");

										// The phrase depends on the file extension. For example,
										// "a.3gp" gives the body "Hi ! Listen this voice note
										// taken with Voice Morpher". Other extensions get no
										// phrase at all.
										if (selectedName.endsWith("mp4"))
											subject.append("Look at this video note ");
										else if (selectedName.endsWith("3gp"))
											subject.append("Listen this voice note ");
										else if (selectedName.endsWith("jpg"))
											subject.append("Look at this picture note ");

										subject.append("taken with Voice Morpher");

										Intent emailIntent = new Intent(
												android.content.Intent.ACTION_SEND);
										emailIntent.setType("text/plain");

										// The subject line is fixed; only the body text varies
										// with the file type.
										emailIntent
												.putExtra(
														android.content.Intent.EXTRA_SUBJECT,
														"Look at this !");
										emailIntent
												.putExtra(
														android.content.Intent.EXTRA_TEXT,
														subject.toString());

										// Attaches the file itself so the chosen app can send it.
										emailIntent
												.putExtra(
														android.content.Intent.EXTRA_STREAM,
														Uri.fromFile(new File(
																AppPaths.appDir,
																selectedName)));

										Records.this
												.startActivity(Intent
														.createChooser(
																emailIntent,
																"Send mail..."));

									} else if (which == 2) {
										

										
										LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										final AlertDialog.Builder builder = new AlertDialog.Builder(Records.this);
										
								         View  layout =  li.inflate(R.layout.confirm_dialog, null);
								          builder.setView(layout);
								          // Stored in the field so deleteOneListener and
								          // cancelListener can dismiss it.
								          Records.this.dialog=builder.create();
								         Records.this.dialog.show();
								         
								         
								         TextView txtName= (TextView) layout.findViewById(R.id.txtName);
								         
								         // Shows the record's name in brackets so the user can see
								         // which file will go.
								         txtName.setText("("+selectedName+")");
								         
								         Button btnYes=(Button) layout.findViewById(R.id.btnYes);
								         Button btnNo=(Button) layout.findViewById(R.id.btnNo);
								         
								         btnYes.setOnClickListener(deleteOneListener);
								         btnNo.setOnClickListener(cancelListener);
								         

									} else if (which == 3) {
										

										
										LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										final AlertDialog.Builder builder = new AlertDialog.Builder(Records.this);
										
								         View  layout =  li.inflate(R.layout.confirm_dialog, null);
								          builder.setView(layout);
								          Records.this.dialog=builder.create();
								         Records.this.dialog.show();
								         
								         // Reuses the single-file confirmation layout, but swaps
								         // its prompt text and leaves txtName unset.
								         TextView textView1= (TextView)layout.findViewById(R.id.textView1);
								     	textView1.setText(2131034120);
								         
								         Button btnYes=(Button) layout.findViewById(R.id.btnYes);
								         Button btnNo=(Button) layout.findViewById(R.id.btnNo);
								         
								         btnYes.setOnClickListener(deleteAllListener);
								         btnNo.setOnClickListener(cancelListener);
										
									}

								}
							});

			AlertDialog alert = dialog.create();
			alert.show();

		} catch (Exception e) {
			Log.e("Notes.java", e.getMessage());
		}
	}

	/**
	 * Deletes the selected record, then reloads the list.
	 */
	private View.OnClickListener deleteOneListener = new View.OnClickListener() {
		public void onClick(View v) {
			
				// Deletes the file only if it still exists; then the dialog closes and the list is
				// rebuilt.
				File tmp = new File(AppPaths.appDir + selectedName);

				if (tmp.exists()) {
					tmp.delete();
				}

				dialog.dismiss();
				onCreate(savedState);
			
		}
	};


	

	/**
	 * Deletes every record except the .dat files, then reloads the list.
	 */
	private View.OnClickListener deleteAllListener = new View.OnClickListener() {
		public void onClick(View v) {
			
				File dir = new File(AppPaths.appDir);
	            // Skips every ".dat" file, config.dat included. A failed delete is printed and the
	            // loop goes on to the next file.
	            for (File child : dir.listFiles()) {
	            	if(child.getName().endsWith(".dat"))
	            		continue;
	            	
	                if (!child.delete()) {
	                    System.out.println("Failed to delete " + child);
	                }
	            }

				dialog.dismiss();
				onCreate(savedState);
			
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			dialog.dismiss();
		}
	};
	
	/**
	 * Incremented on each getView call.
	 */
	int viewCount=0;
	
/**
 * Fills one row layout per RecordItem with an icon, the name, the size and the date. It keeps its
 * own reference to the list it was given so it can index by position.
 */
private final class RecordAdapter extends ArrayAdapter<RecordItem> {

	
		
		private ArrayList<RecordItem> items;

		public RecordAdapter(Context context,
				ArrayList<RecordItem> items) {
			super(context, R.layout.row,
					items);
			try {

				this.items = items;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			viewCount++;
			try {
				// Reuses a recycled row when the list provides one, and inflates a new one only
				// otherwise.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row, null);
				}
			
			
				RecordItem item = items.get(position);

				if (item != null) {

					ImageView imageView = (ImageView) v
							.findViewById(R.id.icon);

					imageView.setImageResource(R.drawable.record48);

					TextView tt = (TextView) v
							.findViewById(R.id.toptext);
					TextView cc = (TextView) v
							.findViewById(R.id.centerText);
					TextView mt = (TextView) v
							.findViewById(R.id.bottomtext);

					// Each text field is filled only if the row layout contains it.
					if (tt != null) {
						tt.setText(item.getName());
					}
					if (mt != null) {

						// Formats the date as year/month/day followed by 24-hour hours and
						// minutes.
						mt.setText("Date: "
								+ (new SimpleDateFormat(
										"yyyy/MM/dd HH:mm")).format(item
										.getDate()));
					}

					if (cc != null) {
						cc.setText("Size: " + item.getSize());
					}

				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}

	}
}
