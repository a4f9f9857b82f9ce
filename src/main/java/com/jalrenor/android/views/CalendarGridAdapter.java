/*
 * Builds a month view for a grid as a flat list of GridCell entries. The list starts with seven
 * weekday header cells, then day cells padded before with the end of the previous month and after
 * with the start of the next, so its size is a multiple of seven. The constructor records today's
 * date and runs printMonth once. getView then renders headers as TextViews and days as Buttons,
 * styling each day as selected, today or by its own background. The selected cell lives in
 * currentDate, shared by the synchronized setters and getters and compared by date.
 */
package com.jalrenor.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalrenor.inloop.R;
import com.jalrenor.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarGridAdapter extends BaseAdapter {
	private static final String tag = "GridCellAdapter";
	public static final int TODAY = -2;
	public static final int NOT_SELECTED = -1;
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_DAY = 1;
	/**
	 * Day numbers start at 1, so this shifts zero-based loop counters to calendar day numbers.
	 */
	private static final int DAY_OFFSET = 1;
	
	private final String[] weekdays = new String[] {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
	private final String[] months = {"January", "February", "March", "April", "May", "June",
			"July", "August", "September", "October", "November", "December"};
	/**
	 * February is stored as 28 days; printMonth adds the leap day itself.
	 */
	private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	private final List<GridCell> list;
	private final Context _context;
	private View.OnClickListener listener;

	private Drawable backgroundOn;
	private Drawable backgroundToday;

	private int daysInMonth;
	private GridCell currentDate;
	private Date today;

	public Date getToday() {
		return today;
	}

	public CalendarGridAdapter(Context context, int month, int year) {
		this._context = context;
		this.list = new ArrayList<GridCell>();
		Log.d(tag, "==> Passed in Date FOR Month: " + month + " Year: " + year);
		Calendar calendar = DateUtils.today();
		today = calendar.getTime();
		Log.d(tag, "New Calendar:= " + calendar.getTime().toString());

		backgroundOn = _context.getResources().getDrawable(R.drawable.button_circle_on);
		backgroundToday = _context.getResources().getDrawable(R.drawable.button_circle_today);

		// Print Month
		printMonth(month, year);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	private String getMonthAsString(int i) {
		return months[i];
	}

	private String getWeekDayAsString(int i) {
		return weekdays[i];
	}

	private int getNumberOfDaysOfMonth(int i) {
		return daysOfMonth[i];
	}

	public Drawable getBackgroundOn() {
		return backgroundOn;
	}
	
	public Drawable getBackgroundToday() {
		return backgroundToday;
	}

	@Override
	public int getItemViewType(int position) {
		// The first seven positions are the weekday headers, and every later position is a day.
		return position < 7 ? TYPE_HEADER : TYPE_DAY;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	@Override
	public String getItem(int position) {
		return list.get(position).Text;
	}

	@Override
	public int getCount() {
		return list.size();
	}
	
	public int getWeekCount() {
		// Subtracts the header row, so a 42-cell month gives (42 - 7) / 7 = 5 weeks.
		return (list.size() - 7) / 7;
	}

	/**
	 * Takes a one-based month (1 = January) and turns it into the zero-based Calendar month used
	 * for the lookup tables and for GregorianCalendar.
	 */
	private void printMonth(int mm, int yy) {
		Log.d(tag, "==> printMonth: mm: " + mm + " " + "yy: " + yy);
		int trailingSpaces = 0;
		int daysInPrevMonth = 0;
		int prevMonth = 0;
		int prevYear = 0;
		int nextMonth = 0;
		int nextYear = 0;

		int currentMonth = mm - 1;
		String currentMonthName = getMonthAsString(currentMonth);
		daysInMonth = getNumberOfDaysOfMonth(currentMonth);
		Log.d(tag, "Current Month:  " + currentMonthName + " having "	+ daysInMonth + " days.");

		GregorianCalendar cal = new GregorianCalendar(yy, currentMonth, 1);
		Log.d(tag, "Gregorian Calendar:= " + cal.getTime().toString());

		// Only January and December cross a year boundary when the neighbouring months are worked
		// out; every other month keeps both neighbours in the same year.
		if (currentMonth == Calendar.DECEMBER) {
			prevMonth = currentMonth - 1;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			nextMonth = Calendar.JANUARY;
			prevYear = yy;
			nextYear = yy + 1;
			Log.d(tag, "*->PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
		} else if (currentMonth == Calendar.JANUARY) {
			prevMonth = Calendar.DECEMBER;
			prevYear = yy - 1;
			nextYear = yy;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			nextMonth = Calendar.FEBRUARY;
			Log.d(tag, "**--> PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
		} else {
			prevMonth = currentMonth - 1;
			nextMonth = currentMonth + 1;
			nextYear = yy;
			prevYear = yy;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			Log.d(tag, "***---> PrevYear: " + prevYear + " PrevMonth:" + prevMonth + " NextMonth: " + nextMonth + " NextYear: " + nextYear);
		}

		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives how many cells come before the 1st
		// in a Sunday-first week. May 2024 starts on a Wednesday, which gives 3.
		int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
		trailingSpaces = currentWeekDay;
		Log.d(tag, "Week Day:" + currentWeekDay + " is " + getWeekDayAsString(currentWeekDay));
		Log.d(tag, "No. Trailing space to Add: " + trailingSpaces);
		Log.d(tag, "No. of Days in Previous Month: " + daysInPrevMonth);

		// February has one more day in leap years
		if (cal.isLeapYear(cal.get(Calendar.YEAR)) && mm == 2) {
			++daysInMonth;
		} else if (cal.isLeapYear(cal.get(Calendar.YEAR)) && mm == 3) {
			// For March the leap day belongs to the previous month, whose last days fill the first
			// row.
			++daysInPrevMonth;
		}

		for (int i = 0; i < weekdays.length; i++) {
			Log.d(tag, "HEADER:= " + weekdays[i]);
			GridCell cell = new GridCell(list.size(), weekdays[i]);
			list.add(cell);
		}

		// Fill the first row with the last days of the previous month
		for (int i = 0; i < trailingSpaces; i++) {
			Log.d(tag, "PREV MONTH:= " + prevMonth + " => " + getMonthAsString(prevMonth) + " " + String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i));
			// Counts back from the end of the previous month. For May 2024, 30 - 3 + 1 gives April
			// 28, 29 and 30.
			GridCell cell = new GridCell(list.size(), new GregorianCalendar(prevYear, prevMonth, daysInPrevMonth - trailingSpaces + DAY_OFFSET + i), false);
			list.add(cell);
		}
		
		for (int k = DAY_OFFSET; k <= daysInMonth; k++) {
			Log.d(currentMonthName, k + " " + getMonthAsString(currentMonth) + " " + yy);
			// Only cells of the shown month are built with currentMonth true, which gives them
			// white text and weekday or weekend backgrounds.
			GridCell cell = new GridCell(list.size(), new GregorianCalendar(yy, currentMonth, k), true);
			list.add(cell);
		}

		// Fill the last row with the first days of the next month
		for (int i = 0; i < (list.size() % 7); i++) {
			Log.d(tag, "NEXT MONTH:= " + getMonthAsString(nextMonth));
			// The loop bound is re-read after each add, so cells are added until the size reaches
			// a multiple of seven. For May 2024 the list holds 7 + 3 + 31 = 41 cells; 41 % 7 is 6,
			// so one cell for June 1 is added, and the loop stops at 42.
			GridCell cell = new GridCell(list.size(), new GregorianCalendar(nextYear, nextMonth, i + DAY_OFFSET), false);
			list.add(cell);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		
		GridCell cell = list.get(position);
		TextView headercell = null;
		Button gridcell = null;
		
		// getItemViewType lets the grid hand back only rows of the same type, so a recycled row's
		// tag is cast to the widget matching the cell type.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (cell.CellType == TYPE_HEADER) {
				row = inflater.inflate(R.layout.calendar_header_gridcell, parent, false);
				
				headercell = (TextView) row.findViewById(R.id.calendar_weekday);
				row.setTag(headercell);
			} else {
				row = inflater.inflate(R.layout.calendar_day_gridcell, parent, false);
				
				gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
				row.setTag(gridcell);
			}
		} else {
			if (cell.CellType == TYPE_HEADER) {
				headercell = (TextView) row.getTag();
			} else {
				gridcell = (Button) row.getTag();
			}
		}

		if (cell.CellType == TYPE_HEADER) {
			headercell.setText(cell.Text);
		} else {
			gridcell.setOnClickListener(listener);
			gridcell.setText(cell.Text);
			// The day Button carries its GridCell as its tag, so the click listener can read which
			// date was tapped.
			gridcell.setTag(cell);
			gridcell.setTextColor(cell.TextColor);
	
			// Selection wins over today's highlight. Equality compares the cells' dates, and a
			// null currentDate never matches.
			if (cell.equals(currentDate)) {
				Log.d(tag, "Setting GridCell: " + cell + ", Selected");
				gridcell.setBackgroundDrawable(backgroundOn);
			} else if (cell.Date.equals(today)) {
				Log.d(tag, "Setting GridCell: " + cell + ", Today");
				gridcell.setBackgroundDrawable(backgroundToday);
			} else {
				Log.d(tag, "Setting GridCell: " + cell);
				gridcell.setBackgroundDrawable(cell.Background);
			}
		}
		
		return row;
	}
	
	public synchronized void setCurrentCell(int currentCell) {
		// The first row holds the weekday headers
		if (currentCell < 7 || currentCell >= list.size()) {
			return;
		}
		
		currentDate = list.get(currentCell);
	}
	
	public synchronized void setCurrentDate(Date date) {
		// Selects the first cell whose Date equals the given one. If none matches, the previous
		// selection stays.
		for (GridCell cell : list) {
			if (cell.Date == null || !cell.Date.equals(date)) {
				continue;
			}
			
			currentDate = cell;
			break;
		}
	}
	
	public synchronized void setCurrentCell(GridCell currentCell) {
		currentDate = currentCell;
	}
	
	public synchronized GridCell getCurrentCell() {
		return currentDate;
	}
	
	public synchronized Date getCurrentDate() {
		return currentDate == null ? null : currentDate.Date;
	}
	
	/**
	 * An inner class rather than a static one, so its constructors can read colours and drawables
	 * through the adapter's context.
	 */
	public class GridCell {
		public int CellType;
		public String Text;
		public Drawable Background;
		public int TextColor;
		public Date Date;
		public int Index;
		
		public GridCell(int currentCell, String text) {
			Text = text;
			TextColor = _context.getResources().getColor(R.color.inloop_light);
			CellType = TYPE_HEADER;
			Index = currentCell;
		}
		
		/**
		 * Days outside the shown month get grey text and a grey background. Saturdays and Sundays
		 * of the month get the weekend background.
		 */
		public GridCell(int currentCell, Calendar dateCell, boolean currentMonth) {
			Text = String.valueOf(dateCell.get(Calendar.DATE));
			
			if (currentMonth) {
				TextColor = Color.WHITE;
				int day = dateCell.get(Calendar.DAY_OF_WEEK);
				
				if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
					Background = _context.getResources().getDrawable(R.drawable.calendar_weekend);
				} else {
					Background = _context.getResources().getDrawable(R.drawable.calendar_day);
				}
			} else {
				TextColor = _context.getResources().getColor(R.color.inloop_gray);
				Background = _context.getResources().getDrawable(R.drawable.calendar_day_gray);
			}
			
			CellType = TYPE_DAY;
			Date = dateCell.getTime();
			Index = currentCell;
		}
		
		/**
		 * Two cells are equal when their Date values are equal, so a cell held from an earlier
		 * build still matches its date here.
		 */
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			
			GridCell otherDate = (GridCell) other;
			return Date.equals(otherDate.Date);
		}
		
		public String getDescription() {
			return CellType == TYPE_DAY ? (DateUtils.getShortWeekdayString(Date) + "") : Text;
		}
		
		public String toString() {
			return CellType == TYPE_HEADER ? Text : (DateUtils.getDateString(Date) + "");
		}
	}

}
