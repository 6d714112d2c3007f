/*
 * Adapts a parsed story index page into list rows of title, author and date. The constructor binds
 * itself to the given ListView, asks StoryTableData for five parallel lists from the same HTML
 * and, unless type is 3, removes every story whose sport code differs from type. getView then
 * reuses or builds a CellRendererView and fills it from the lists at the row index, and
 * returnStoryID maps a tapped row back to its story id.
 */
package com.melvono.app;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class StoryDataList extends BaseAdapter {
	
	
	private SherlockActivity	_context;
	private int					_selectedIndex;
	ArrayList<String> subjectData;
	ArrayList<String> idData;
	ArrayList<String> authorData;
	ArrayList<String> dateData;
	ArrayList<String> sportData;
	float dens;
	

	
	public StoryDataList(SherlockActivity context,ListView listview, String passedHTML, int type) {
		// Empty lists keep getCount valid if the list view queries the adapter during setAdapter,
		// before the parsed lists replace these.
		subjectData = new ArrayList<String>();
		idData = new ArrayList<String>();
		authorData = new ArrayList<String>();
		dateData = new ArrayList<String>();
		sportData = new ArrayList<String>();
		_context = context;
		
		
		int i=0;
		dens=_context.getResources().getDisplayMetrics().density;
		
		
		listview.setAdapter(this);
		
		listview.setCacheColorHint(Color.WHITE);
		StoryTableData parseData = new StoryTableData();
		subjectData = parseData.returnStories(passedHTML);
		idData = parseData.returnIDs(passedHTML);
		authorData = parseData.returnAuthors(passedHTML);
		dateData = parseData.returnDate(passedHTML);
		sportData = parseData.returnSport(passedHTML);
		
		// type 3 shows every sport; otherwise drop stories of other sports
		if(type!=3) {
			// Walking backwards keeps the indices not yet visited unchanged as entries are
			// removed; the lists must be of equal length and sport codes must parse as integers,
			// or parseInt throws. sportData itself is not pruned, so only the other four lists
			// stay aligned afterwards.
			for(i = sportData.size()-1;i>=0;i--) {
				if(Integer.parseInt(sportData.get(i))!=type) {
					subjectData.remove(i);
					idData.remove(i);
					authorData.remove(i);
					dateData.remove(i);
				}
			}
		}
		
	}

	public int getCount() {
		return subjectData.size();
	}

	public Object getItem(int i) {
		return subjectData.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int index,View cellRenderer,ViewGroup parent) {
		// A recycled row already has its views built, so only its texts are replaced.
		if (cellRenderer == null) {
			cellRenderer = new CellRendererView();
		}
		((CellRendererView)cellRenderer).display(index,_selectedIndex == index);
		return cellRenderer;
	}
	

	public void setSelected(int index) {
		// notifyDataSetChanged makes the list redraw its rows with the new selection index, which
		// starts at 0.
		_selectedIndex = index;
		this.notifyDataSetChanged();
		Log.i(this.getClass().getSimpleName(),"updating _selectionIndex with index and firing model-change-event: index="+index);
	}
	
	
	public String returnStoryID(int position) {
		// position is a row index after filtering, so it reads the filtered idData.
		return idData.get(position);
	}
	
	private class CellRendererView extends TableLayout {

		private TextView _lblName;
		private TextView _lblDescription;
		private TextView _lblDate;

		public CellRendererView() {
			super(_context);
			
			_createUI();
		}

		private void _createUI() {
			
			
			
			setColumnShrinkable(1, true);
			setColumnStretchable(1, true);
			
			TableRow outerRow = new TableRow(_context);			
			outerRow.setBackgroundColor(Color.parseColor("#eaeaea"));
			outerRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			
			_lblName = new TextView(_context);
			_lblName.setTextColor(Color.BLACK);
			_lblName.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			_lblName.setPadding(4, 5, 5, 0); // w,n,e,s
			
			outerRow.addView(_lblName);


			_lblDescription = new TextView(_context);
			_lblDescription.setTextColor(Color.argb(255, 130, 130, 130));
			_lblDescription.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			_lblDescription.setPadding(15, 0, 10, 6);

			_lblDate = new TextView(_context);
			_lblDate.setTextColor(Color.argb(255,130, 130, 130));
			_lblDate.setGravity(Gravity.RIGHT);
			_lblDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			_lblDate.setPadding(10, 0, 10, 0);
			
			addView(outerRow);

			LinearLayout llDetails = new LinearLayout(_context);
			llDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			_lblDescription.setGravity(Gravity.LEFT);
			_lblDate.setGravity(Gravity.RIGHT);
			llDetails.setBackgroundColor(Color.parseColor("#eaeaea"));


			llDetails.addView(_lblDescription);
			llDetails.addView(_lblDate);

			addView(llDetails);
			
					
			// Add the slat, 1dp high
			float size = 1.0f * dens;
			LinearLayout inset = new LinearLayout(_context);
			inset.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) size));
			inset.setBackgroundColor(Color.parseColor("#b7b7b7"));
			addView(inset);
		}

		public void display(int index,boolean selected) {
			
			// Title, author and date come from one index, which is right only while the three
			// lists stay parallel.
			String key =  subjectData.get(index);
			
			
			_lblName.setText(key);
			_lblDescription.setText(authorData.get(index));
			_lblDate.setText(dateData.get(index));
		}

	}


}
