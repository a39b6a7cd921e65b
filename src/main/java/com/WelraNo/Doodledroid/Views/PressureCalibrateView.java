/*
 * Two-step pressure calibration panel: the user drags twice on the inflated image button, and the
 * lowest and highest pressures of the final drag go to the listener. onTouch sums path length and
 * event count per press; the first time both pass their thresholds it shows step two, vibrates and
 * ignores moves until release, and the second time it resets to step one, vibrates, waits a second
 * and reports.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Events.PressureCalibrateViewEventListener;

public class PressureCalibrateView extends LinearLayout implements View.OnTouchListener {
	private Context context;
	private ImageButton mainButton;
	private TextView descriptionText;
	
	private Vector2d startVec;
	private Vector2d currVec;
	private int totalLength;
	private int totalEvents;
	private boolean doneMoving;
	private boolean phase1;
	
	private PressureCalibrateViewEventListener listener;
	
	private float minPressure;
	private float maxPressure;
	
	public PressureCalibrateView(Context context) {
		super(context);
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.pressure_calibrate, this, true);
		
		mainButton = (ImageButton)findViewById(R.id.pcImageButton);
		mainButton.setOnTouchListener(this);
		mainButton.setImageResource(R.drawable.calibrate_pressure);
		
		descriptionText = (TextView)findViewById(R.id.pcText);
		
		initializeVariables(context);
	}
	
	/**
	 * Resets step state and text but not minPressure or maxPressure, which only ACTION_DOWN
	 * resets.
	 */
	private void initializeVariables(Context context) {
		this.context = context;
		
		this.phase1 = true;
		
		this.startVec = new Vector2d(0, 0);
		this.currVec = new Vector2d(0, 0);
		this.totalLength = 0;
		this.totalEvents = 0;
		
		this.doneMoving = false;
		
		descriptionText.setText(R.string.CallibrateStepOne);
	}
	
	public void setEventListener(PressureCalibrateViewEventListener eventListener) {
		this.listener = eventListener;
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float pressure = event.getPressure();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.startVec.SetX(x);
			this.startVec.SetY(y);
			
			this.minPressure = pressure;
			this.maxPressure = pressure;
			
			this.totalLength = 0;
			// The press counts as the first event, so more than 10 events means at least 10 moves.
			this.totalEvents = 1;
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (!doneMoving) {
				this.currVec.SetX(x);
				this.currVec.SetY(y);
				
				// Each segment is truncated to whole pixels before summing: a 0.8 px step adds 0.
				this.totalLength += (int)Vector2d.GetLength(startVec, currVec);
				this.totalEvents++;
				
				this.startVec.SetX(x);
				this.startVec.SetY(y);
				
				this.minPressure = Math.min(pressure, minPressure);
				this.maxPressure = Math.max(pressure, maxPressure);
				
				if (totalLength > 30 && totalEvents > 10) {
					if (phase1) {
						phase1 = false;
						
						descriptionText.setText(R.string.CallibrateStepTwo);
						
						// Blocks counting until ACTION_UP, so step two needs a fresh press.
						doneMoving = true;
						
						this.vibrateNotify();
					}
					else
					{
						// END
						initializeVariables(context);
						
						this.vibrateNotify();
						
						// Holds the thread delivering touch events for one second before
						// reporting.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// setEventListener must have been called before step two completes.
						this.listener.pressureCalibrateViewAccept(this.minPressure, this.maxPressure);
					}
					
					
				}
			}
			
			break;
		case MotionEvent.ACTION_UP:
			// RELEASED
			doneMoving = false;
			break;
		}
		
		// Returning true consumes every event, so the button's own touch handling never runs.
		return true;
	}
	
	private void vibrateNotify() {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);
	}
	
}
