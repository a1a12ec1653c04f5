/*
 * Records up to twenty seconds of voice into a raw file, then lets the user pick an effect,
 * renders it with native code and plays the result. A press on the record button starts the
 * recorder and a chronometer. Recording stops on a second press, a quick-stop press, the countdown
 * reaching zero or free storage dropping under the limit, and each of these goes through
 * finishRecording. That method sets rawPath and effectPath and opens the effect list. A choice
 * starts processEffect on a worker thread, whose handler message brings playRecording back on the
 * UI thread. onCreate prepares the working folders and copies the bundled carrier sounds.
 */
package com.landeza.voicemorpher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.voicemorpher.audio.Recorder;
import com.landeza.voicemorpher.dialogs.SaveDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class main extends Activity {

	/**
	 * Path of the recorded raw file that every effect reads from; set by finishRecording and
	 * cleared when a new record is chosen from the list.
	 */
	private String rawPath;
	/**
	 * Output of the chosen effect; vocoder effects later point it at their second-stage file, so
	 * playback and saving always use this field.
	 */
	private String effectPath;
	private Chronometer chronometer;
	PowerManager.WakeLock wakeLock;
	/**
	 * Seconds remaining out of twenty, recomputed on each tick from the chronometer base.
	 */
	private long secondsLeft;
	private TextView timeText;
	private TextView onAirText;
	private ImageView micImage;
	private int status = 0;
	private Thread workerThread = null;
	private boolean recording = false;
	private boolean processing = false;
	private Recorder recorder;

	/**
	 * Free-space floor in megabytes, checked before recording starts and on every tick.
	 */
	private int minFreeMb = 10;
	
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getVersion();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.recordnote);
		
		ImageButton boutonRecord = (ImageButton) findViewById(R.id.boutonRecord);
        boutonRecord.setImageResource(R.drawable.record2);
		
		
		chronometer = (Chronometer) findViewById(R.id.monChrono);
		timeText = (TextView) findViewById(R.id.txtChrono);
		onAirText = (TextView) findViewById(R.id.txtOnAir);
		micImage = (ImageView) findViewById(R.id.mic);
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){

			public void onChronometerTick(Chronometer arg0) {         
				// Elapsed milliseconds are cut to whole seconds before subtracting; for example,
				// 7500 ms elapsed gives 20 - 7 = 13.
				secondsLeft =   (20 - (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);
				String min = String.valueOf(secondsLeft / 60);
				String sec = String.valueOf(secondsLeft % 60);
				// Time is up: stopping the chronometer ends further ticks, and the recording goes
				// on to the effect list.
				if (secondsLeft <= 0) {
					 micImage.setImageResource(R.drawable.micro2);
					 chronometer.stop();
					 finishRecording();
					 onAirText.setText("");
				}
				// Pads to two digits, so 13 seconds shows as "00:13".
				if (min.length() == 1)
					min = "0"+min;
				if (sec.length() == 1)
					sec = "0"+sec;
				String chronoString = min+":"+sec;
				timeText.setText(chronoString);
				// Blinks the label: it is shown on even remaining seconds and cleared on odd ones and
				// once the time is up.
				if (secondsLeft > 0 && (secondsLeft % 60) % 2 == 0) {
			    	onAirText.setText("On Air !");
			    } else onAirText.setText("");
				
				// Ends the recording early when storage runs low; getFreeSpace returns 0 on error,
				// so a failed check also ends it.
				if (getFreeSpace() < minFreeMb) {
					 micImage.setImageResource(R.drawable.micro2);
					 chronometer.stop();
					 finishRecording();
					 onAirText.setText("");
				}
			}});

			String state = Environment.getExternalStorageState();
		// Unknown states are treated as usable
		boolean mExternalStorageAvailable = true;
		boolean mExternalStorageWriteable = true;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// The media is mounted
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// The media can be read but not written
			mExternalStorageWriteable = false;
		} else if (Environment.MEDIA_NOFS.equals(state)) {
			// Blank or unsupported filesystem
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		} else if (Environment.MEDIA_REMOVED.equals(state)) {
			// No SDCard present
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		} else if (Environment.MEDIA_SHARED.equals(state)) {
			// If the sdcard is plugged as USB Mass Storage
			mExternalStorageAvailable = mExternalStorageWriteable = false;	
		} else if (Environment.MEDIA_UNMOUNTABLE.equals(state)) {
			// Damaged SDCard
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		} else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
			// SDCard is unmounted
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		// The folders, carrier files and marker are only set up when storage is both present and
		// writable; otherwise only a warning is shown.
		if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
			// Can't read or write
			Toast.makeText(this, "Warning: can't read/write on your SDcard. Please check your SDcard is mounted", Toast.LENGTH_LONG).show();
		} else {

			try	{
				// Create working directory on the sdcard
				String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
			     // Working folder that holds the raw recording, effect outputs and config.dat.
			     File file = new File(extStorageDirectory, "VoiceChangerPro");
			     if (!file.exists()) {
			    	 file.mkdirs();
			     }
				// The carrier files are built as AppPaths.rawDir plus a file name, so this folder
				// must exist before extraction.
				File file2 = new File(AppPaths.rawDir);
			     if (!file2.exists()) {
			    	 file2.mkdirs();
			     }
			     
			     // Extract carrier raw files
			     extractResource(AppPaths.rawDir+"pulse_carrier.wav", R.raw.pulse_carrier); 
			     extractResource(AppPaths.rawDir+"carrier.wav", R.raw.carrier); 
			     extractResource(AppPaths.rawDir+"square.wav", R.raw.square); 
			     extractResource(AppPaths.rawDir+"noiseb.wav", R.raw.noiseb); 
			     extractResource(AppPaths.rawDir+"carrier22.wav", R.raw.carrier22); 

				// config.dat marks that the setup request has been made. It is written whether or
				// not the request succeeded, so the request is only sent while the file is absent.
				// The request runs on a thread of its own, so a slow server can't hold up the screen.
				boolean exists = (new File(file.getAbsolutePath()+"/config.dat")).exists();
				if(!exists) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								URL url = new URL("http://www.voiceapps.example/setup.php?soft=VoiceChangerPro");
								URLConnection connection = url.openConnection();
								connection.setDefaultUseCaches(false);
								connection.setConnectTimeout(0);
								// Opening and closing the input stream is enough to send the
								// request; the response body is never read.
								connection.getInputStream().close();
							} catch(Exception e) { e.printStackTrace(); }
						}
					}).start();
					FileWriter fw = new FileWriter(file.getAbsolutePath()+"/config.dat");
					fw.write("\r\n");
					fw.close();
				}
			}
			catch (IOException e) {e.printStackTrace();}
		}

	}

    /**
     * Free space in megabytes is the available block count times the block size over 1048576; for
     * example, 5120 blocks of 4096 bytes give 20 MB.
     */
    private static double getFreeSpace() {
    	try {
	    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    	double sdFreeMB = ((double)stat.getAvailableBlocks() * stat.getBlockSize()) / 1048576;
	    	return sdFreeMB;
    	} catch(Exception e){
    		// Any failure reports zero, which the callers treat as too little space.
    		Log.e("RecordNote.getFreeSpace", e.getMessage());
    		return 0;
    	}
    }

	/**
	 * Returns the path of record_temp.raw inside the working folder and creates that folder first
	 * if needed; the recorder and finishRecording both use this path.
	 */
	private static String prepareRawPath() {
		String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
		File file = new File(extStorageDirectory, "VoiceChangerPro");
		if (!file.exists()) {
			file.mkdirs();
		}
		File tmpfile = new File(extStorageDirectory, "record_temp.raw");
		if (tmpfile.exists()) {
			tmpfile.delete();
		}
		return file.getAbsolutePath() + "/"
		+ "record_temp.raw";
	}

	/**
	 * Takes a View so it can serve as a click handler; it stops the countdown and goes to the
	 * effect list, as a timeout does.
	 */
	public void goQuickStop(View v) {
		chronometer.stop();
		finishRecording();
	}
	
	public void goQuickPlay(View v) {
	}

	/**
	 * Toggles recording: the first press starts it and a second press stops it and shows the
	 * effect list.
	 */
	public void startRecord(View v) {
		try {
			// Keep a single wake lock so that onDestroy can release it
			if (wakeLock == null) {
				PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
				wakeLock=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ForceScreenON");
		        wakeLock.acquire();
			}
			if (!recording) {

				// The space check runs only when starting, so a full card never creates a
				// recorder.
				if( getFreeSpace() < minFreeMb ){
					Toast.makeText(this, R.string.spaceBlowRecord, Toast.LENGTH_LONG).show();
				} else {
					// Resetting the base to now makes the tick listener count twenty seconds from
					// this press.
					chronometer.setBase(SystemClock.elapsedRealtime());
					recorder = new Recorder(prepareRawPath(), this);
					recorder.startRecording();
					// Set only after startRecording returns, so a failure there leaves the state
					// as not recording.
					recording = true;
					chronometer.start();
					ImageButton boutonRecord = (ImageButton) v;
		            boutonRecord.setImageResource(R.drawable.stop2);
		            micImage.setImageResource(R.drawable.micro2_onair);
				}
			}else {
				// The stop branch restores the record icon and idle microphone before moving on to
				// the effect list.
				ImageButton boutonRecord = (ImageButton) v;
				boutonRecord.setImageResource(R.drawable.record2);
				micImage.setImageResource(R.drawable.micro2);
				chronometer.stop();
				finishRecording();
				onAirText.setText("Recorded!");
			}
		} catch (Exception e){
			// Any failure while starting or stopping closes the activity and shows a short error
			// toast.
			finish();
			Log.e("FunnyVoice.startRecord", e.getMessage());
			Toast.makeText(this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shared end of every recording path; it also runs when no recorder exists, so the effect list
	 * can appear without a recording.
	 */
	private void finishRecording(){
		if (recorder != null) {
			recording = false;
			try {
				recorder.stopRecording();
			} catch (IOException e) {
				e.printStackTrace();
			}
			workerThread = null;
		}

		// The raw path matches the one given to the recorder in startRecord, because both come
		// from prepareRawPath.
		rawPath = prepareRawPath();
		String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
		File file = new File(extStorageDirectory, "VoiceChangerPro");
		if (!file.exists()) {
			file.mkdirs();
		}
		// A time-based name keeps each effect output apart from earlier ones in the same folder.
		effectPath = file.getAbsolutePath() + "/"
				+ System.currentTimeMillis() +"_effect.wav";
		
		showEffectDialog();
	}

	/**
	 * The list can't be cancelled, so the user must pick an effect or start over.
	 */
	final void showEffectDialog() {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.chooseEffect)).setCancelable(false).setItems(R.array.effect_list, 
			new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		// List positions don't match effect codes one to one: item 1 gives code 7, item 2
	    		// gives 9, item 3 gives 1, up to item 10, which gives 10.
	    		switch (item) {
	    			case 0:
	    				//----- New Record
	    				onAirText.setText("");
	    				timeText.setText("00:20");
	    				// Item 0 discards the take: both files are deleted and the paths are
	    				// emptied, and the timer label returns to twenty seconds.
	    				new File(prepareRawPath()).delete();
	    				
	    				try
	    				{
	    					new File(effectPath).delete();
	    					new File(rawPath).delete();
	    				}catch(Exception e)
	    				{
	    				}
	    				effectPath = "";
	    				rawPath = "";
	    				break;
	    			case 1:
	    				processEffect(7);
	    				break;
	    			case 2:
	    				processEffect(9);
	    				break;
	    			case 3:
	    				processEffect(1);
	    				break;
	    			case 4:
	    				processEffect(2);
	    				break;
	    			case 5:
	    				processEffect(3);
	    				break;
	    			case 6:
	    				processEffect(4);
	    				break;
	    			case 7:
	    				processEffect(5);
	    				break;
	    			case 8:
	    				processEffect(6);
	    				break;
	    			case 9:
	    				processEffect(8);
	    				break;
	    			case 10:
	    				processEffect(10);
	    				break;
	    		}
	    	}
	    }).create();
	    
		dlg.show();    
	}

	/**
	 * Playback starts before the dialog opens. If it fails, the error is only logged and the
	 * dialog is still shown. Each button releases the player, which is allowed in any state, so
	 * also after a failed prepare.
	 */
	final void playRecording() {
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(effectPath);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Playing...")
		.setIcon(R.drawable.smiley)
		.setMessage("")
		.setCancelable(false)
		.setPositiveButton("New Record", new DialogInterface.OnClickListener() {
		// New Record deletes both the raw and the effect file and resets the labels.
		public void onClick(DialogInterface dialog, int id) {
			player.release();
			new File(rawPath).delete();
			new File(effectPath).delete();
			onAirText.setText("");
			timeText.setText("00:20");
			dialog.dismiss();
		}
		})
		.setNegativeButton("Save", new DialogInterface.OnClickListener() {
			// Save keeps the effect file and passes its path to the save dialog, while the raw
			// input is deleted.
			public void onClick(DialogInterface dialog, int id) {
				player.release();
				new File(rawPath).delete();
				new SaveDialog(main.this, effectPath, ".wav").open();
			}
		})
		.setNeutralButton("Change Effect", new DialogInterface.OnClickListener() {
			// Change Effect deletes only the rendered output and keeps the raw file, so the list
			// can process the same recording again.
			public void onClick(DialogInterface dialog, int id) {
				player.release();
				new File(effectPath).delete();
				dialog.dismiss();
				showEffectDialog();
			}
		});
		builder.show();	
		
	}
	
	// Declare native JNI method from NDK
	// Return version
	public native static String getVersion();
	// NDK method to apply effect on WAV files
	public native static String applyEffect(String fileIn, String fileOut, float tempo, int pitch, float rate);
	// NDK vocoding effect on WAV files
	public native static String applyVocoderEffect(String fileIn, String vocoderFile, String fileOut);

	/**
	 * Shows a progress dialog, then runs the native work off the UI thread; each case ends by
	 * sending message 0 so the handler can close the dialog and start playback.
	 */
	final void processEffect(final int effectType){
		processing = true;
		progressDialog = ProgressDialog.show(main.this, "", 
				"Processing...");
		// Codes 1 to 6 call applyEffect once with fixed tempo, pitch and rate values from rawPath
		// to effectPath.
		switch (effectType){
			case 1:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, 15, 3, 15);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 2:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, 0, 7, 0);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 3:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, 5, 10, 5);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 4:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, 0, -6, 0);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 5:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, -8, -5, -20);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 6:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, -10, -3, -40);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 7:
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Codes 7 to 10 work in two stages: a pitch change into effectPath, then a
						// vocoder pass with a carrier file into a new timestamped file.
						applyEffect(rawPath, effectPath, 0, 4, 0);

						String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
						File file = new File(extStorageDirectory, "VoiceChangerPro");
						if (!file.exists()) {
							file.mkdirs();
						}
						String out = file.getAbsolutePath() + "/"
							+ System.currentTimeMillis() + ".wav";

						// Codes 7 and 10 differ only in the carrier file used here.
						applyVocoderEffect(effectPath, AppPaths.rawDir+"carrier.wav", out);
						// The intermediate file is deleted and effectPath is moved to the vocoder
						// output before the message is sent, so playback finds the final file.
						new File(effectPath).delete();
						effectPath = out;
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 8:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, 0, -3, 0);

						String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
						File file = new File(extStorageDirectory, "VoiceChangerPro");
						if (!file.exists()) {
							file.mkdirs();
						}
						String out = file.getAbsolutePath() + "/"
							+ System.currentTimeMillis() + ".wav";

						applyVocoderEffect(effectPath, AppPaths.rawDir+"pulse_carrier.wav", out);
						new File(effectPath).delete();
						effectPath = out;
						
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 9:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, 0, -2, 0);
						
						String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
						File file = new File(extStorageDirectory, "VoiceChangerPro");
						if (!file.exists()) {
							file.mkdirs();
						}
						String out = file.getAbsolutePath() + "/"
						+ System.currentTimeMillis() + ".wav";

						applyVocoderEffect(effectPath, AppPaths.rawDir+"noiseb.wav", out);
						new File(effectPath).delete();
						effectPath = out;
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			case 10:
				new Thread(new Runnable() {
					@Override
					public void run() {
						applyEffect(rawPath, effectPath, 0, 4, 0);

						String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
						File file = new File(extStorageDirectory, "VoiceChangerPro");
						if (!file.exists()) {
							file.mkdirs();
						}
						String out = file.getAbsolutePath() + "/"
								+ System.currentTimeMillis() + ".wav";

						applyVocoderEffect(effectPath, AppPaths.rawDir+"carrier22.wav", out);
						new File(effectPath).delete();
						effectPath = out;
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
		}
	}	

	/**
	 * Created in a field initializer while the activity is built on the main thread, so it runs
	 * its messages there and can safely touch dialogs.
	 */
	private Handler handler = new Handler() {  
		@Override  
		public final void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 0:
				// Message 0 is the only one handled: it means an effect has finished writing
				// effectPath.
				progressDialog.dismiss();
				playRecording();
			}
		}
	};

	@Override
	protected void onDestroy() {
	    // Releases the wake lock that startRecord acquires once on its first press.
	    super.onDestroy(); 
	    try {
	    	if(wakeLock!=null) {
	    		wakeLock.release();
	    	}
	    } catch(Exception e) {
			Log.e("FunnyVoice.OnDestroy", e.getMessage());
	    }
	}    	

	/**
	 * Copies a raw resource to the given path only if no file exists there yet, so later launches
	 * skip files that were already copied.
	 */
	private void extractResource(final String path, int resourceId) {
		File file = new File(path);
	    if (!file.exists()) {
	    	InputStream in = getResources().openRawResource(resourceId);
	    	FileOutputStream out = null;
	    	int size;
	    	byte[] buffer = new byte[1024];

	    	try {
	    		out = new FileOutputStream(path);
	    		// Copies 1 KB at a time until read returns no more bytes.
	    		while((size = in.read(buffer)) > 0) {
	    			out.write(buffer, 0, size);
			    }
			} 
	    	catch(IOException e) {
			      e.printStackTrace();
			}
	    	finally {
		        // The input stream is always closed; the output is closed only if it was opened.
		        try {
				    in.close();
				    if (out != null) {
				    	out.close();
				    }
		        } catch(IOException e) { e.printStackTrace(); }
		    }
	    }
	}    
	
	
	static {
		// Loads the native library when the class is loaded, before onCreate calls getVersion or
		// any effect method runs.
		System.loadLibrary("audioEffectsLib");
	}

}
