/*
 * Draws a month as a grid of 42 day cells, marking each day that has availability in the logged-in
 * user's data and highlighting a selected day. On resume it first uploads any unsynced
 * availability and then reloads availability from WebService; background results are handed back
 * to the UI thread, turned into a map of start values to titles, stored on the user, and the grid
 * is redrawn. Buttons and swipes change the month through slide-out and slide-in animations.
 * Tapping a day selects it, and the edit and add buttons open SelectAvailabilityActivity for that
 * date.
 */
package com.telterio.maydayhealthcare.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telterio.maydayhealthcare.MyApplication;
import com.telterio.maydayhealthcare.R;
import com.telterio.maydayhealthcare.model.User;
import com.telterio.maydayhealthcare.util.UserInterfaceUtils;
import com.telterio.maydayhealthcare.views.SwipeableLinearLayout;
import com.telterio.maydayhealthcare.webservices.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends BaseActivity implements View.OnClickListener, SwipeableLinearLayout.OnSwipeListener {
	
	/**
	 * Filled in row-major order by addRow, so a day's cell is at dayOffset plus the day of the
	 * month minus one.
	 */
	private List<View> dayViews;
	private SimpleDateFormat monthYearFormatter;
	private SimpleDateFormat monthYearDayFormatter;
	/**
	 * Zero-based, matching Calendar.JANUARY through Calendar.DECEMBER.
	 */
	private int currentMonth;
	private int currentYear;
	private TextView monthLabel;
	
	private TextView selectedDateLabel;
	private TextView selectedDateAvailability;
	private Button selectedDateEditButton;
	private ImageButton selectedDateAddButton;
	
	/**
	 * Number of blank leading cells before day 1 in a Monday-first week, recomputed by each
	 * setupMonth call.
	 */
	private int dayOffset;
	/**
	 * -1 means no cell is selected.
	 */
	private int selectedDateIndex = -1;
	private Date selectedDate;
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
	    private static final String DEBUG_TAG = "Gestures"; 
	    
	    /**
	     * Returning true from onDown lets the detector go on to report flings.
	     */
	    @Override
	    public boolean onDown(MotionEvent event) { 
	        return true;
	    }
	    
	    @Override
	    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {	               
	    	// Both branches need velocityY below 5. For example, velocityX 80 goes back a month,
	    	// velocityX 30 or any negative value goes forward, and exactly 50 does neither.
	    	if (velocityX > 50 && velocityY < 5)
	    	{
	    		previousMonth();
	    	}
	    	else if (velocityX < 50 && velocityY < 5)
	    	{
	    		nextMonth();
	    	}
	    	
	        return true;
	    }	    
	}
	/**
	 * Checked for null before every use in onTouchEvent.
	 */
	private GestureDetectorCompat mDetector; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_calendar);
        
        dayViews = new ArrayList<View>();
        monthYearFormatter = UserInterfaceUtils.getSimpleDateFormat("MMMM yyyy");
        monthYearDayFormatter = UserInterfaceUtils.getSimpleDateFormat("EEEE dd MMMM yyyy");
        
        selectedDateLabel = (TextView)findViewById(R.id.CalendarSelectedDateLabel);
        selectedDateAvailability = (TextView)findViewById(R.id.CalendarSelectedDateAvailability);
        selectedDateEditButton = (Button)findViewById(R.id.CalendarSelectedDateEditButton);
        selectedDateAddButton = (ImageButton)findViewById(R.id.CalendarSelectedDateAddButton);
        
        // Six rows of seven give the 42 cells that setupMonth's last loop relies on.
        addRow((ViewGroup)findViewById(R.id.CalendarRow1));
        addRow((ViewGroup)findViewById(R.id.CalendarRow2));
        addRow((ViewGroup)findViewById(R.id.CalendarRow3));
        addRow((ViewGroup)findViewById(R.id.CalendarRow4));
        addRow((ViewGroup)findViewById(R.id.CalendarRow5));
        addRow((ViewGroup)findViewById(R.id.CalendarRow6));

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        
        currentMonth = cal.get(Calendar.MONTH);
        currentYear = cal.get(Calendar.YEAR);
        
        monthLabel = (TextView)findViewById(R.id.CalendarMonthLabel);
        findViewById(R.id.CalendarPreviousButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				previousMonth();
				
			}
		});
        
        findViewById(R.id.CalendarNextButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				nextMonth();
				
			}
		});
        
        selectedDateEditButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				editDate();
				
			}
		});
        
        selectedDateAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				editDate();
				
			}
		});
        
        // Draws using whatever availability the user already holds, before any network load.
        setupMonth();
        
        SwipeableLinearLayout linearLayout = (SwipeableLinearLayout)findViewById(R.id.CalendarMainLayout);
        linearLayout.setOnSwipeListener(this);
    }
	
	 @Override 
    public boolean onTouchEvent(MotionEvent event){ 
        if (this.mDetector != null)
        {
            this.mDetector.onTouchEvent(event);
        }
        
        return super.onTouchEvent(event);
    }
	 
	 @Override
	 public void onResume()
	 {
		 super.onResume();
		 
		 // Redraws so that changes made in SelectAvailabilityActivity appear on return.
		 setupMonth();
		 
		 // The upload runs before the load, and loadAvailability is called only once the upload
		 // succeeds, so the fetched data already includes the local changes.
		 if (MyApplication.user != null && MyApplication.user.getUnsyncedAvailability().size() > 0)
		 {
			 setStatusLabel("Uploading availability...");
			 uploadAvailability();
		 }
		 else
		 {
			 loadAvailability();
		 }
	 }
	 
	 private void setStatusLabel(String status)
	 {
		 UserInterfaceUtils.showToastMessage(this, status);
	 }
	 
	 private void uploadAvailability()
	 {
		 Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String result = WebService.getInstance().pushAvailabilities(CalendarActivity.this, MyApplication.user.getUnsyncedAvailability());
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						completeUploadAvailability(result);
					}
				});
			}
		});
		
		t.start();
	 }
	 
	 private void completeUploadAvailability(String result)
	 {
		 try
		 {
		 	if (result != null)
		 	{
		 		// Any non-null result counts as success and marks the user's pending changes as
		 		// synced; a null result keeps them for the next resume.
		 		MyApplication.user.syncComplete();
		 		loadAvailability();
		 	}
		 	else
		 	{
		 		setStatusLabel("Upload availability failed, connection error");
		 	}
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }

	 }
	 
	 private void loadAvailability()
	 {
		 
		 Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					final JSONArray availability = WebService.getInstance().getAvailability(CalendarActivity.this);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							completeLoadAvailability(availability);
						}
					});
				}
			});
			
			t.start();
	 }
	 
	 private void completeLoadAvailability(JSONArray availability)
	 {
		 try
		 {
		 	// A null result leaves the current availability and grid unchanged and shows no
		 	// message.
		 	if (availability != null)
		 	{
		 		Map<String, String> newAvailability = new HashMap<String, String>();
		 		for (int i = 0; i < availability.length(); i ++)
		 		{
		 			JSONObject object = availability.getJSONObject(i);
		 			String title = object.optString("title");
		 			
		 			if (!User.isExcluded(title))
		 			{
		 				// Keyed by the raw start string, so a later entry with the same start
		 				// replaces an earlier one, and titles that User.isExcluded accepts are
		 				// skipped.
		 				newAvailability.put(object.optString("start"), title);
		 			}
		 		}
		 		
		 		if (MyApplication.user != null)
		 		{
		 			MyApplication.user.setAvailability(newAvailability);
		 		}
		 		
		 		setupMonth();
		 	}
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }
	 }
	 
	 private void nextMonth()
	 {
		 // Wraps December into January of the next year. The month changes at once, but the grid
		 // is redrawn only when the slide-out animation ends.
		 currentMonth ++;
		 if (currentMonth >= 12)
		 {
			 currentMonth = Calendar.JANUARY;
			 currentYear ++;
		 }
		 
		 Animation slideOut = AnimationUtils.loadAnimation(CalendarActivity.this, R.anim.right_to_left);
		 final View calendarView = findViewById(R.id.CalendarView);
		 slideOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			} 
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clears any selection, because the selected cell index belongs to the month being
				// left.
				selectedDate = null;
				selectedDateIndex = -1;
				setupSelectedDate();
				setupMonth();
				
				Animation slideIn = AnimationUtils.loadAnimation(CalendarActivity.this, R.anim.right_to_left2);
				
				calendarView.startAnimation(slideIn);
				
			}
		});
		 
		 calendarView.startAnimation(slideOut);
	 }
	 
	 private void previousMonth()
	 {
		 // Wraps January into December of the previous year, otherwise mirroring nextMonth.
		 currentMonth --;
		 if (currentMonth < 0)
		 {
			 currentMonth = Calendar.DECEMBER;
			 currentYear --;
		 }
		 
		 Animation slideOut = AnimationUtils.loadAnimation(CalendarActivity.this, R.anim.left_to_right);
		 final View calendarView = findViewById(R.id.CalendarView);
		 slideOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			} 
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				selectedDate = null;
				selectedDateIndex = -1;
				setupSelectedDate();
				setupMonth();
				
				Animation slideIn = AnimationUtils.loadAnimation(CalendarActivity.this, R.anim.left_to_right2);
				
				calendarView.startAnimation(slideIn);				
			}
		});
		 
		 calendarView.startAnimation(slideOut);
	 }
	 
	 /**
	  * With no selection, all four detail views are hidden; with one, the availability text is
	  * shown only when the user has an entry for that date.
	  */
	 private void setupSelectedDate()
	 {
		 if (selectedDate != null)
		 {
			 selectedDateLabel.setText(monthYearDayFormatter.format(selectedDate));
			 
			 // Needs MyApplication.user to be non-null whenever a date is selected.
			 String availability = MyApplication.user.getAvailabilityForDate(selectedDate);
			 
			 selectedDateAvailability.setText(availability);
			 selectedDateAvailability.setVisibility(availability != null ? View.VISIBLE : View.GONE);
			 
			 selectedDateLabel.setVisibility(View.VISIBLE);
			 selectedDateEditButton.setVisibility(View.VISIBLE);
			 selectedDateAddButton.setVisibility(View.VISIBLE);
		 }
		 else
		 {	
			 selectedDateAvailability.setVisibility(View.GONE);
			 selectedDateLabel.setVisibility(View.GONE);
			 selectedDateEditButton.setVisibility(View.GONE);
			 selectedDateAddButton.setVisibility(View.GONE);
		 }
	 }
	 
	 /**
	  * Clears and refills all 42 cells. For example, a 30-day month starting on a Wednesday gives
	  * an offset of 2: cells 0 and 1 are blank, cells 2 to 31 hold days 1 to 30, and cells 32 to
	  * 41 are blank.
	  */
	 private void setupMonth()
	 {
		 setupSelectedDate();
		 
		 // setup the month
		 Calendar cal = UserInterfaceUtils.getCalendar(1,currentMonth,currentYear);		 		 
		 // The fixed 10:00:00.000 time matches the time onClick gives selectedDate, so their
		 // toString values are equal on the same day.
		 cal.set(Calendar.HOUR_OF_DAY, 10);
		 cal.set(Calendar.MINUTE, 0);
		 cal.set(Calendar.SECOND, 0);
		 cal.set(Calendar.MILLISECOND, 0);
		 
		 // get the number of days in that month
		 int numberOfDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		 
		 // figure out the dayOffset
		 dayOffset = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		 // DAY_OF_WEEK runs from Sunday=1, so subtracting MONDAY puts Monday in column 0. Example: a
		 // month starting on Sunday gives -1, wrapped to 6; one starting on Wednesday (4) gives 2.
		 if (dayOffset < 0) dayOffset += 7;
		 
		 // display the month and year
		 monthLabel.setText(monthYearFormatter.format(cal.getTime()));		 
		 
		 int i;
		 
		 // set the blank dates to no background
		 for (i = 0; i < dayOffset; i ++)
		 {
			 View dayView = dayViews.get(i);
			 dayView.setBackgroundDrawable(null);
			 
			 // don't show date number
			 ((TextView)dayView.findViewById(R.id.CalendarItemText)).setText("");
			 
			 // don't set onClick
			 dayView.setOnClickListener(null); 
			 
			 // hide selectedDate background
			 dayView.findViewById(R.id.CalendarItemSelectedDateBackground).setVisibility(View.GONE);
		 }
		 
		 // Only placeholders, because setupDate recomputes both values for each day.
		 Date previousDate = null;
		 Date nextDate = null;
		 
		 // set dates for this month
		 for (i = dayOffset; i < dayOffset + numberOfDays; i++)
		 {
			setupDate(i, cal, previousDate, nextDate, numberOfDays);
		 }
		 
		 // clear remaining dates
		 for (i = numberOfDays + dayOffset; i < 42; i++)
		 {
			 View dayView = dayViews.get(i);
			 dayView.setBackgroundDrawable(null);
			 
			 // don't show date number
			 ((TextView)dayView.findViewById(R.id.CalendarItemText)).setText("");
			 
			 // don't set onClick
			 dayView.setOnClickListener(null);
			 
			 // hide selectedDate background
			 dayView.findViewById(R.id.CalendarItemSelectedDateBackground).setVisibility(View.GONE);
		 }
	 }
	 
	 /**
	  * Moves the shared Calendar to day i - dayOffset + 1 and then to its neighbours, so the
	  * caller's Calendar is left pointing at another day. The neighbouring days pick the
	  * background shape so runs of available days look joined. For example, if days 4 to 6 are
	  * available, day 4 gets left_rounded, day 5 rounded_none and day 6 right_rounded, while a
	  * lone day gets rounded.
	  */
	 private void setupDate(int i, Calendar cal, Date previousDate, Date nextDate, int numberOfDays)
	 {
		 View dayView = dayViews.get(i);
		 dayView.setBackgroundDrawable(null);
		 
		 cal.set(Calendar.DAY_OF_MONTH, i - dayOffset + 1);
		 Date date = cal.getTime();
		 
		 // set onclick
		 dayView.setOnClickListener(this);
		 // The tag holds the day of the month, which onClick turns back into a cell index.
		 dayView.setTag(i - dayOffset + 1);
		 
		 // get previous date
		 if (i != dayOffset)
		 {
			 // The current day's date was already captured, so moving the Calendar here only
			 // affects the neighbour lookups.
			 cal.set(Calendar.DAY_OF_MONTH, i - dayOffset);
			 previousDate = cal.getTime();
		 }
		 else
		 {
			 // The first and last days of the month have no neighbour here, so a run is capped at
			 // the month's edge.
			 previousDate = null;
		 }
		 
		 // get next date
		 if (i != dayOffset + numberOfDays - 1)
		 {
			 cal.set(Calendar.DAY_OF_MONTH, i - dayOffset + 2);
			 nextDate = cal.getTime();
		 }
		 else
		 {
			 nextDate = null;
		 }
		 
		 ((TextView)dayView.findViewById(R.id.CalendarItemText)).setText("" + (i - dayOffset + 1));
		 
		 // set available date background
		 if (MyApplication.user.getAvailabilityForDate(date) != null)
		 {	
			 ((TextView)dayView.findViewById(R.id.CalendarItemText)).setTextColor(Color.WHITE);
			 
			 boolean hasPrevious = previousDate != null && MyApplication.user.getAvailabilityForDate(previousDate) != null;
			 boolean hasNext = nextDate != null && MyApplication.user.getAvailabilityForDate(nextDate) != null;
					
			 if (hasPrevious && hasNext)
			 {
				 dayView.setBackgroundResource(R.drawable.rounded_none);
			 }
			 else if (hasPrevious)
			 {
				 dayView.setBackgroundResource(R.drawable.right_rounded);
			 }
			 else if (hasNext)
			 {
				 dayView.setBackgroundResource(R.drawable.left_rounded);
			 }
			 else
			 {
				 dayView.setBackgroundResource(R.drawable.rounded);
			 }
		 }
		 else
		 {
			 ((TextView)dayView.findViewById(R.id.CalendarItemText)).setTextColor(Color.BLACK);
		 }
		 
		 // set selected date
		 if (selectedDate != null && selectedDate.toString().equals(date.toString()))
		 {
			 ((TextView)dayView.findViewById(R.id.CalendarItemText)).setTextColor(Color.WHITE);
			 // The selection overlay is drawn on top of any availability background.
			 dayView.findViewById(R.id.CalendarItemSelectedDateBackground).setVisibility(View.VISIBLE);
		 }
		 else
		 {
			 dayView.findViewById(R.id.CalendarItemSelectedDateBackground).setVisibility(View.GONE);
		 }
	 }
	 
	 /**
	  * Takes the first seven children of each row in order, so every row needs at least seven
	  * cells.
	  */
	 private void addRow(ViewGroup row)
	 {
		 for (int i = 0; i < 7; i ++)
		 {
			 View item = row.getChildAt(i);
			 
			 dayViews.add(item);
		 }
	 }

	/**
	 * Redraws the old cell through setupDate so its availability background and text colour come
	 * back after the highlight is removed.
	 */
	private void clearSelectedDate()
	{
		if (selectedDateIndex >= 0)
		{
			View view = dayViews.get(selectedDateIndex);
			view.findViewById(R.id.CalendarItemSelectedDateBackground).setVisibility(View.GONE);
			
			// setup the month
			Calendar cal = UserInterfaceUtils.getCalendar(1,currentMonth,currentYear);	
						
			 // get the number of days in that month
			 int numberOfDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			setupDate(selectedDateIndex, cal, null, null, numberOfDays);
			
			selectedDateIndex = -1;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only day cells keep this listener, because setupMonth removes it from blank cells, so
		// the tag is always set here.
		int tag = (Integer)v.getTag();
		
		clearSelectedDate();
		
		// For example, tag 5 with dayOffset 2 selects cell 6.
		selectedDateIndex = dayOffset + tag - 1;
		View view = dayViews.get(selectedDateIndex);
		view.findViewById(R.id.CalendarItemSelectedDateBackground).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.CalendarItemText)).setTextColor(Color.WHITE);
		
		// The same 10:00 time that setupMonth uses, so setupDate's toString comparison finds this
		// day.
		Calendar cal = UserInterfaceUtils.getCalendar(tag,currentMonth,currentYear);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		selectedDate = cal.getTime();
		
		setupSelectedDate();
	}
	
	private void editDate()
	{
		if (selectedDate != null)
		{
			Intent intent = new Intent(CalendarActivity.this, SelectAvailabilityActivity.class);
			// Date is Serializable, so it can be passed as an intent extra.
			intent.putExtra("date", selectedDate);
			startActivity(intent);
		}
	}

	@Override
	public void onSwipe(View view, int direction) {
		// Direction 1 goes back a month, and any other value goes forward.
		if (direction == 1)
		{
			previousMonth();
		}
		else
		{
			nextMonth();
		}
		
	}
}
