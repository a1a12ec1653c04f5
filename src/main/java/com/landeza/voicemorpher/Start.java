/*
 * Start menu screen: four text entries share one TranslateAnimation, which slides them from an
 * offset toward the bottom right into place. The goMain, goRecords, goExit and goAbout methods
 * each take a View, the shape a layout onClick handler needs. Each opens another activity, except
 * goExit, which closes this one. onCreate also sets up an AppRate object.
 */
package com.landeza.voicemorpher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.lormerel.AppRate;

/**
 * Start screen whose menu entries slide in from the bottom right corner.
 */
public class Start extends Activity {

	private TextView quickStartView;
	private TextView recordsView;
	private TextView exitView;
	private TextView aboutView;
	
	private int screenWidth;
	private int screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.start);
		
		quickStartView = (TextView) findViewById(R.id.tvQuickStart);
		recordsView = (TextView) findViewById(R.id.tvTournaments);
		exitView = (TextView) findViewById(R.id.tvSettings);
		aboutView = (TextView) findViewById(R.id.tvAbout);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		// Get the screen dimensions
		screenWidth = display.getWidth();
		// Both sizes come from the default display, in pixels.
		screenHeight = display.getHeight();
		
		// Get the width, height and fill out the translate values. The view is not laid out yet, so
		// it is measured here.
		quickStartView.measure(0, 0);
		// measure(0, 0) gives the view's unconstrained natural size. For example, a 480-pixel-wide
		// screen and a 200-pixel-wide view start the slide 280 pixels to the right of the final
		// position.
		float fromX = screenWidth - quickStartView.getMeasuredWidth();
		float fromY = screenHeight - quickStartView.getMeasuredHeight();
		
		// One Animation instance is shared by all four views. It moves them to offset 0 over 1100
		// ms, and fillAfter keeps them at the end position.
		Animation animation = new TranslateAnimation(fromX, 0, fromY, 0);
		animation.setDuration(1100);
		animation.setFillAfter(true);
		
		try{
			quickStartView.startAnimation(animation);
			recordsView.startAnimation(animation);
			exitView.startAnimation(animation);
			aboutView.startAnimation(animation);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		// Builds an AppRate for this activity and runs its setup calls in the order shown, ending
		// with init().
		new AppRate(this)
				.setupPromptRules().setupCrashCheck().setupDialog().init();
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		
	}
	
	@Override
	public void onPause() {
		super.onPause();


	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();

	}

	public void goMain(View view) {
	
		Intent i = new Intent(this, main.class);
		startActivity(i);
	}

	public void goRecords(View view) {
		
		Intent i = new Intent(this, Records.class);
		startActivity(i);
	}

	public void goExit(View view) {
		// Closes only this activity; the other activities it started keep their own lifecycle.
		finish();
		
	}
	public void goAbout(View view) {
		
		Intent i = new Intent(this, aboutcls.class);
		startActivity(i);

		
	}

}
