/*
 * Lets an inspector record one or more measurement rows against BOQ items for a school, stage and
 * block, then saves them together as a single JSON record under external storage. Rows are
 * inflated into llMeasurements, and updateHeadings stores each row's index in its content
 * description, which negativeMeasurements later reads to insert a negative row directly below its
 * parent. A negative row is marked only by its hidden BOQ item row, and its hidden spinner still
 * carries the parent's selection so save can read the item. save validates every row in order,
 * folds inches into feet and hands the joined lists to SaveMeasurementsTask, which writes the file
 * and then closes the screen on success.
 */
package com.melnetro.humqadam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.BoqItem;
import unnamed.LoadingDialog;

public class InspectionMeasurements extends BaseActivity{
	
	/**
	 * Shared by every row's spinner, so a position means the same BOQ item in every row; position
	 * 0 is the "Select BOQ Item" placeholder with an empty id.
	 */
	public ArrayAdapter<BoqItem> boqAdapter;
	/**
	 * Units are looked up with BoqItem.findById using the BOQ item's id, and the found entry's
	 * name is the unit string passed to setupRowForUnit.
	 */
	public ArrayList<BoqItem> boqUnits;
	
	public int schoolId = 0;
	public int stageId = 0;
	public String schoolName = "-";
	public String stageName = "-";
	public String emisCode = "-";
	public String inspectionCode = "";
	
	/**
	 * Number of blocks at this stage; when it is 1 the block label is hidden.
	 */
	public int blocks;
	public String blockName;
	public int blockId;
	
	/**
	 * Created in save just before the task starts and dismissed in onPostExecute.
	 */
	public LoadingDialog progressDialog;
	
	public File storageDir;
	
	/**
	 * Back presses are swallowed, so the screen closes only through finish after a successful save
	 * or when no user is set.
	 */
	@Override
	public void onBackPressed()
	{
		return;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspection_measurements);
        
        // finish only schedules the close, so the rest of onCreate still runs and the views are
        // still set up.
        if(App.userId.equalsIgnoreCase(""))
        {
        	finish();
        }
        
        // A recreated activity reads the values it wrote in onSaveInstanceState; a fresh start
        // reads the same keys from the launching intent.
        if(savedInstanceState != null)
		{
        	schoolId = savedInstanceState.getInt("SchoolId", 0);
        	stageId = savedInstanceState.getInt("StageId", 0);
			inspectionCode = savedInstanceState.getString("InspectionCode");
			schoolName = savedInstanceState.getString("School");
			emisCode = savedInstanceState.getString("Code");
			stageName = savedInstanceState.getString("Stage");
			blocks = savedInstanceState.getInt("Blocks", 1);
			blockId = savedInstanceState.getInt("BlockId", 0);
			blockName = savedInstanceState.getString("Block");
		}
		else
		{
			Intent i = getIntent();
			
			schoolId = i.getIntExtra("SchoolId", 0);
			stageId = i.getIntExtra("StageId", 0);
			inspectionCode = i.getStringExtra("InspectionCode");
			schoolName = i.getStringExtra("School");
			emisCode = i.getStringExtra("Code");
			stageName = i.getStringExtra("Stage");
			blocks = i.getIntExtra("Blocks", 1);
			blockId = i.getIntExtra("BlockId", 1);
			blockName = i.getStringExtra("Block");
		}

		SharedPreferences pref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		String boq_items = pref.getString("BoqItems", "");
		String boq_units = pref.getString("BoqUnits", "");
        
        TextView tv = (TextView)findViewById(R.id.tvSchool);
        tv.setText(schoolName);
        
        tv = (TextView)findViewById(R.id.tvCode);
        tv.setText("EMIS CODE: " + emisCode);
        
        tv = (TextView)findViewById(R.id.tvStage);
        // A stage name such as " - Foundation" is shown as "Foundation"; replace removes every " -
        // ", not just the leading one.
        tv.setText(stageName.startsWith(" - ") ? stageName.replace(" - ", "") : stageName);
        
        tv = (TextView)findViewById(R.id.tvBlock);
        tv.setText(blockName);
        
        if(blocks == 1)
        {
        	tv = (TextView)findViewById(R.id.tvBlock);
            tv.setVisibility(View.GONE);
        }
        
        boqAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        boqAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        
        // The placeholder is added first so it sits at position 0, which save rejects as "no item
        // chosen".
        boqAdapter.add(new BoqItem("", "Select BOQ Item"));
        
        boqAdapter.addAll(BoqItem.parseList(boq_items));
        
        boqUnits = new ArrayList<BoqItem>();
        
        boqUnits.addAll(BoqItem.parseList(boq_units));

        LinearLayout ll = (LinearLayout)findViewById(R.id.llMeasurements);
		
		// Guarantees the screen opens with exactly one empty row; addMeasurements hides that row's
		// remove button.
		if(ll.getChildCount() == 0)
			addMeasurements(null);
    }
	
	/**
	 * Writes the keys that onCreate reads back, so the two lists of keys must stay in step.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("SchoolId", schoolId);
		outState.putInt("StageId", stageId);
		outState.putString("InspectionCode", inspectionCode);
		outState.putString("School", schoolName);
		outState.putString("Code", emisCode);
		outState.putString("Stage", stageName);
		outState.putInt("Blocks", blocks);
		outState.putInt("BlockId", blockId);
		outState.putString("Block", blockName);
	}
	
	
	@Override
	public void onResume() 
	{  
	      super.onResume();
	      
	      if(App.userId.equalsIgnoreCase(""))
	      {
	    	  finish();
	      }
	      
	      // Creates the humqadam folder on external storage each time the screen comes to the
	      // front; mkdirs does nothing if it already exists.
	      String extr = Environment.getExternalStorageDirectory().toString();

	        storageDir = new File(extr + File.separator + "humqadam" + File.separator);
		
			storageDir.mkdirs();
	             
	}
	
	/**
	 * Writes the measurements off the main thread and reports back with a small JSON status string
	 * that onPostExecute parses.
	 */
	public class SaveMeasurementsTask extends AsyncTask<String, Void, String> 
	{
		@Override
		public String doInBackground(String... params) 
		{
			String extr = Environment.getExternalStorageDirectory().toString();
			// Each inspection code gets its own folder; FileWriter without append replaces any
			// earlier measurements.txt in it.
			File mFolder = new File(extr + File.separator + "humqadam" + File.separator + inspectionCode + File.separator);
			mFolder.mkdirs();
			
	        BufferedWriter out = null;
	        
	        File submitDataFile = new File(mFolder, "measurements.txt");
	        
	        try
	        {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String currDate = sdf.format(new Date());
				
		        JSONObject json = new JSONObject();
		        
		        json.put("School", String.valueOf(schoolId));
		        json.put("Stage", String.valueOf(stageId));
		        json.put("Block", String.valueOf(blockId));
		        json.put("InspectionCode", inspectionCode);
		        
		        json.put("BoqItem", params[0]);
		        json.put("Title", params[1]);
		        json.put("Length", params[2]);
		        json.put("Width", params[3]);
		        json.put("Height", params[4]);
		        json.put("Multiplier", params[5]);
		        json.put("Negative", params[6]);
		        
		        // GPS coordinates are used when a GPS latitude is present, otherwise the network
		        // ones; the provider label follows the same test on latitude only.
		        json.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
	        	json.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
	        	json.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");
		        
		        json.put("DateTime", currDate);
		        
				out = new BufferedWriter(new FileWriter(submitDataFile));
		        
	        	out.write(json.toString());
		        
				out.close();
	        }
	        catch (Exception e) 
	        {
	        	Log.e("Humqadam", e.toString());
	        	try { if(out != null) out.close(); } catch (Exception ex) { }
	        	
	        	// org.json accepts single-quoted strings, so this reply parses in onPostExecute
	        	// like the success reply.
	        	return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
	        }
	        
			return "{'Status':'OK','Message':'Measurements saved successfully!'}";
		}
		
		@Override
		public void onPostExecute(String result) 
		{
			((Button)findViewById(R.id.btnSave)).setEnabled(true);
			
			try
			{
				// Wrapped in try so a dialog that is already gone or never shown does not stop the
				// result handling.
				progressDialog.hide();
				progressDialog.dismiss();
			}
			catch(Exception ex){}
			
			try
			{
				JSONObject resp = new JSONObject(result);
				
				if(resp.getString("Status").equalsIgnoreCase("OK"))
				{
			    	  Toast.makeText(getBaseContext(), "Your Inspection Measurements have been Saved Successfully.", Toast.LENGTH_SHORT).show();
			    	  
			    	  // Sync runs only with a connection; either way the screen closes after a
			    	  // successful save.
			    	  if(AppUtil.isConnected(getBaseContext()))
			    		  AppUtil.syncData(getBaseContext(), InspectionMeasurements.this);
	
			    	  InspectionMeasurements.this.finish();
				}
				else
				{
					Toast.makeText(getBaseContext(), resp.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e) 
			{
				Log.e("Humqadam", e.toString());
				
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
				
				return;
			}
		}
	}
	
	/**
	 * Called from a row's negative button, five levels below the row view; it inserts an empty row
	 * right under that row and marks it negative by hiding its BOQ item row.
	 */
	public void negativeMeasurements(View v)
	{
		LinearLayout llMeasurements = (LinearLayout)findViewById(R.id.llMeasurements);
		
		LinearLayout llMeasurementsRowParent = (LinearLayout)v.getParent().getParent().getParent().getParent().getParent();
		
		LinearLayout rowView = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.inspection_measurement_row, null);
		
		// Locking the parent's spinner stops its BOQ item from changing while a negative row
		// depends on it; updateHeadings keeps this lock in place.
		Spinner spnrBoqItem = (Spinner)llMeasurementsRowParent.findViewById(R.id.spnrBoqItem);
		
		spnrBoqItem.setEnabled(false);
		
		int position = spnrBoqItem.getSelectedItemPosition();
		
		BoqItem bi = boqAdapter.getItem(position);
		
		// The negative row is inserted directly below the row it belongs to
		llMeasurements.addView(rowView, Integer.valueOf(llMeasurementsRowParent.getContentDescription().toString()) + 1);
		
		TableRow tr = (TableRow)rowView.findViewById(R.id.trBoqItem);
		
		tr.setVisibility(View.GONE);
		
		// The hidden BOQ row's table gets a small top padding so the fields do not sit flush
		// against the heading.
		TableLayout tl = (TableLayout)tr.getParent();
		tl.setPadding(0, 5, 0, 0);
		
		// Renumbers all rows so content descriptions match the new order before any further
		// insert.
		updateHeadings();
		
		spnrBoqItem = (Spinner)rowView.findViewById(R.id.spnrBoqItem);
		
		// The hidden spinner gets the same adapter and position as the parent so save reads the
		// parent's BOQ id for this row; no listener is attached, so the unit layout is applied
		// directly below.
		spnrBoqItem.setAdapter(boqAdapter);
		spnrBoqItem.setSelection(position);
		
		String unit = BoqItem.findById(bi.getId(), boqUnits).getName();
		
		setupRowForUnit(rowView, unit);
	}
	
	/**
	 * The remove button sits four levels below its row; the row collapses first and is taken out
	 * only after the 350 ms delay so the animation can finish.
	 */
	public void removeMeasurements(View v)
	{
		final LinearLayout row = ((LinearLayout)v.getParent().getParent().getParent().getParent());
		
		AppUtil.collapse(row);

		new Handler().postDelayed(new Runnable() {
	        public void run() {
	        	row.removeAllViews();

	        	((LinearLayout)row.getParent()).removeView(row);
	        	
	        	// Renumbering after removal also re-enables a parent spinner whose only negative
	        	// row was removed.
	        	updateHeadings();
	        }
	    }, 350);  
	}
	
	/**
	 * Appends a new row at the bottom; v may be null, as onCreate calls it directly.
	 */
	public void addMeasurements(View v)
	{
		LinearLayout llMeasurements = (LinearLayout)findViewById(R.id.llMeasurements);
		
		final LinearLayout row = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.inspection_measurement_row, null);
		
		llMeasurements.addView(row);
		
		// Scrolling and renumbering wait 500 ms, so the new row's heading and stored index are set
		// only after that delay.
		new Handler().postDelayed(new Runnable(){
            public void run(){
                ((ScrollView)findViewById(R.id.svMeasurements)).fullScroll(View.FOCUS_DOWN);
                
                updateHeadings();
            }
    	}, 500L);
		
		// Only the very first row loses its remove button, so the list can never be emptied.
		if(llMeasurements.getChildCount() == 1)
			((ImageButton)row.findViewById(R.id.btnRemove)).setVisibility(View.GONE);
		
		Spinner spnrBoqItem = (Spinner)row.findViewById(R.id.spnrBoqItem);
		
		spnrBoqItem.setAdapter(boqAdapter);
		
		spnrBoqItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// A real item sets up the fields for its unit and allows negative rows; the
				// placeholder restores the full length, width and height layout, clears every
				// value and hides the negative button.
				if(pos > 0)
				{
					BoqItem item = (BoqItem)parent.getItemAtPosition(pos);
					
					String unit = BoqItem.findById(item.getId(), boqUnits).getName();
					
					setupRowForUnit(row, unit);
				
					((ImageButton)row.findViewById(R.id.btnNegative)).setVisibility(View.VISIBLE);
				}
				else
				{
					((LinearLayout)row.findViewById(R.id.llLengthInches)).setVisibility(View.VISIBLE);
					((TableRow)row.findViewById(R.id.trWidth)).setVisibility(View.VISIBLE);
					((TableRow)row.findViewById(R.id.trHeight)).setVisibility(View.VISIBLE);
					
					((EditText)row.findViewById(R.id.etLengthFeet)).setInputType(InputType.TYPE_CLASS_NUMBER);
					((EditText)row.findViewById(R.id.etLengthFeet)).setHint("Feet");
					
					((TextView)row.findViewById(R.id.tvLength)).setText("Length");

					((EditText)row.findViewById(R.id.etLengthFeet)).setText("");
					((EditText)row.findViewById(R.id.etLengthInches)).setText("");
					((EditText)row.findViewById(R.id.etWidthFeet)).setText("");
					((EditText)row.findViewById(R.id.etWidthInches)).setText("");
					((EditText)row.findViewById(R.id.etHeightFeet)).setText("");
					((EditText)row.findViewById(R.id.etHeightInches)).setText("");
					
					((ImageButton)row.findViewById(R.id.btnNegative)).setVisibility(View.GONE);
				}
			}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				return;
			}
		});
	}
	
	/**
	 * Walks all rows in order, storing each index as the row's content description and setting its
	 * heading; with three rows the second reads "Measurements # 2", with one row just
	 * "Measurements".
	 */
	public void updateHeadings()
	{
		LinearLayout llMeasurements = (LinearLayout)findViewById(R.id.llMeasurements);
		
		for(int i = 0; i <llMeasurements.getChildCount(); i++)
		{
			LinearLayout row = (LinearLayout)llMeasurements.getChildAt(i);
			
			TextView tvHeading = (TextView)row.findViewById(R.id.tvHeading);
			Spinner spnrBoqItem = (Spinner)row.findViewById(R.id.spnrBoqItem);
			
			row.setContentDescription(String.valueOf(i));
			
			tvHeading.setText("Measurements" + (llMeasurements.getChildCount() > 1 ? " # " : "") + (llMeasurements.getChildCount() > 1 ? i + 1 : ""));
			
			// Each spinner is enabled first and then locked again when the next row is a negative
			// row, so the lock always follows the current order.
			spnrBoqItem.setEnabled(true);
			
			// A row followed by a negative row keeps its BOQ item fixed
			int j = i + 1;
			
			if(j < llMeasurements.getChildCount())
			{
				LinearLayout nextRow = (LinearLayout)llMeasurements.getChildAt(j);
				
				if(((TableRow)nextRow.findViewById(R.id.trBoqItem)).getVisibility() == View.GONE)
				{
					spnrBoqItem.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Shows only the dimensions the unit needs: cft shows length, width and height, sft length and
	 * width, rft length only; hidden fields are cleared so save sees them as empty.
	 */
	public void setupRowForUnit(LinearLayout row, String unit)
	{
		if(unit.equalsIgnoreCase("cft"))
		{
			((LinearLayout)row.findViewById(R.id.llLengthInches)).setVisibility(View.VISIBLE);
			((TableRow)row.findViewById(R.id.trWidth)).setVisibility(View.VISIBLE);
			((TableRow)row.findViewById(R.id.trHeight)).setVisibility(View.VISIBLE);
			
			((EditText)row.findViewById(R.id.etLengthFeet)).setInputType(InputType.TYPE_CLASS_NUMBER);
			((EditText)row.findViewById(R.id.etLengthFeet)).setHint("Feet");
			
			((TextView)row.findViewById(R.id.tvLength)).setText("Length");
		}
		else if(unit.equalsIgnoreCase("sft"))
		{
			((LinearLayout)row.findViewById(R.id.llLengthInches)).setVisibility(View.VISIBLE);
			((TableRow)row.findViewById(R.id.trWidth)).setVisibility(View.VISIBLE);
			((TableRow)row.findViewById(R.id.trHeight)).setVisibility(View.GONE);
			
			((EditText)row.findViewById(R.id.etLengthFeet)).setInputType(InputType.TYPE_CLASS_NUMBER);
			((EditText)row.findViewById(R.id.etLengthFeet)).setHint("Feet");
			
			((TextView)row.findViewById(R.id.tvLength)).setText("Length");
			
			((EditText)row.findViewById(R.id.etHeightFeet)).setText("");
			((EditText)row.findViewById(R.id.etHeightInches)).setText("");
		}
		else if(unit.equalsIgnoreCase("rft"))
		{
			((LinearLayout)row.findViewById(R.id.llLengthInches)).setVisibility(View.VISIBLE);
			((TableRow)row.findViewById(R.id.trWidth)).setVisibility(View.GONE);
			((TableRow)row.findViewById(R.id.trHeight)).setVisibility(View.GONE);
			
			((EditText)row.findViewById(R.id.etLengthFeet)).setInputType(InputType.TYPE_CLASS_NUMBER);
			((EditText)row.findViewById(R.id.etLengthFeet)).setHint("Feet");
			
			((TextView)row.findViewById(R.id.tvLength)).setText("Length");
			
			((EditText)row.findViewById(R.id.etWidthFeet)).setText("");
			((EditText)row.findViewById(R.id.etWidthInches)).setText("");
			((EditText)row.findViewById(R.id.etHeightFeet)).setText("");
			((EditText)row.findViewById(R.id.etHeightInches)).setText("");
		}
		else
		{
			((LinearLayout)row.findViewById(R.id.llLengthInches)).setVisibility(View.INVISIBLE);
			((TableRow)row.findViewById(R.id.trWidth)).setVisibility(View.GONE);
			((TableRow)row.findViewById(R.id.trHeight)).setVisibility(View.GONE);
			
			((EditText)row.findViewById(R.id.etLengthFeet)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			((EditText)row.findViewById(R.id.etLengthFeet)).setHint("");
			
			((TextView)row.findViewById(R.id.tvLength)).setText(unit.toUpperCase());
			
			((EditText)row.findViewById(R.id.etLengthInches)).setText("");
			((EditText)row.findViewById(R.id.etWidthFeet)).setText("");
			((EditText)row.findViewById(R.id.etWidthInches)).setText("");
			((EditText)row.findViewById(R.id.etHeightFeet)).setText("");
			((EditText)row.findViewById(R.id.etHeightInches)).setText("");
		}
	}

	/**
	 * Checks every row top to bottom and stops at the first invalid one with a numbered message;
	 * only when all rows pass does it start the save task.
	 */
	public void save(View v)
	{
		List<String> boqItems = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		List<String> lengths = new ArrayList<String>();
		List<String> widths = new ArrayList<String>();
		List<String> heights = new ArrayList<String>();
		List<String> multipliers = new ArrayList<String>();
		List<String> negatives = new ArrayList<String>();
		
		LinearLayout llMeasurements = (LinearLayout)findViewById(R.id.llMeasurements);
		
		for(int i = 0; i < llMeasurements.getChildCount(); i++)
		{
			LinearLayout row = (LinearLayout)llMeasurements.getChildAt(i);
			
			final LinearLayout llMainRow = (LinearLayout)row.findViewById(R.id.llMainRow);
			TableRow tr = (TableRow)row.findViewById(R.id.trBoqItem);
			Spinner spnrBoqItem = (Spinner)row.findViewById(R.id.spnrBoqItem);
			
			EditText etTitle = (EditText)row.findViewById(R.id.etTitle);
			EditText etLengthFeet = (EditText)row.findViewById(R.id.etLengthFeet);
			EditText etLengthInches = (EditText)row.findViewById(R.id.etLengthInches);
			EditText etWidthFeet = (EditText)row.findViewById(R.id.etWidthFeet);
			EditText etWidthInches = (EditText)row.findViewById(R.id.etWidthInches);
			EditText etHeightFeet = (EditText)row.findViewById(R.id.etHeightFeet);
			EditText etHeightInches = (EditText)row.findViewById(R.id.etHeightInches);
			
			EditText etMultiplier = (EditText)row.findViewById(R.id.etMultiplier);
			
			BoqItem b_i = null;
			
			// A position of -1 means nothing is selected, and then the BOQ id and unit are left
			// empty.
			if(spnrBoqItem.getSelectedItemPosition() >= 0)
				b_i = boqAdapter.getItem(spnrBoqItem.getSelectedItemPosition());
			
			BoqItem u_i = null;
			
			if(b_i != null)
				u_i = BoqItem.findById(b_i.getId(), boqUnits);
			
			String unit = u_i != null ? u_i.getName() : "";
			
			String measurement_title = etTitle.getText().toString().trim();
			
			String boq_item = b_i != null ? b_i.getId() : "";
			String length_feet = etLengthFeet.getText().toString().trim();
			String length_inches = etLengthInches.getText().toString().trim();

			String width_feet = etWidthFeet.getText().toString().trim();
			String width_inches = etWidthInches.getText().toString().trim();

			String height_feet = etHeightFeet.getText().toString().trim();
			String height_inches = etHeightInches.getText().toString().trim();

			String multiplier = etMultiplier.getText().toString().trim();
			
			// A row with its BOQ item row hidden is a negative row created by negativeMeasurements
			// and is sent as "Y".
			String negative = tr.getVisibility() == View.GONE ? "Y" : "N";
			
			// A blank multiplier counts as 1, and blank dimensions count as 0.
			float length = 0, multi = 1;
			
			if(!length_feet.equalsIgnoreCase(""))
				length = Float.valueOf(length_feet);

			// Inches are parsed as whole numbers while feet may be decimal.
			float l_inches = !length_inches.equalsIgnoreCase("") ? Integer.valueOf(length_inches) : 0;

			float width = !width_feet.equalsIgnoreCase("") ? Float.valueOf(width_feet) : 0;

			float w_inches = !width_inches.equalsIgnoreCase("") ? Integer.valueOf(width_inches) : 0;

			float height = !height_feet.equalsIgnoreCase("") ? Float.valueOf(height_feet) : 0;

			float h_inches = !height_inches.equalsIgnoreCase("") ? Integer.valueOf(height_inches) : 0;

			if(!multiplier.equalsIgnoreCase(""))
				multi = Float.valueOf(multiplier);
			
			// Position 0 is the placeholder, so a row still showing "Select BOQ Item" blocks the
			// save.
			if(spnrBoqItem.getSelectedItemPosition() == 0)
			{
				// The scroll is posted so it runs after the current event finishes, bringing the
				// failing row into view.
				new Handler().post(new Runnable() {
			         public void run() {
			        	 ((ScrollView)findViewById(R.id.svMeasurements)).smoothScrollTo(0, llMainRow.getTop());
			         }  
			    });
				
				spnrBoqItem.requestFocus();
				
				Toast.makeText(getBaseContext(), "Please select the BOQ Item" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			if(measurement_title.equalsIgnoreCase("") || measurement_title.length() == 0)
			{
				new Handler().post(new Runnable() {
			         public void run() {
			        	 ((ScrollView)findViewById(R.id.svMeasurements)).smoothScrollTo(0, llMainRow.getTop());
			         }  
			    });
				
				etTitle.requestFocus();
				
				Toast.makeText(getBaseContext(), "Please enter the Measurement Title" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// For units outside cft, sft and rft the inches field is cleared by setupRowForUnit,
			// so only the single value field counts here.
			if((length_feet.equalsIgnoreCase("") || length_feet.length() == 0) && (length_inches.equalsIgnoreCase("") || length_inches.length() == 0))
			{
				etLengthFeet.requestFocus();

				Toast.makeText(getBaseContext(), (unit.equalsIgnoreCase("cft") || unit.equalsIgnoreCase("sft") || unit.equalsIgnoreCase("rft") ? "Please enter the Length" : "Please enter the Measurement") + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// Inches must be 0 to 11; 12 or more should have been entered as another foot.
			if(!length_inches.equalsIgnoreCase("") && l_inches > 11)
			{
				etLengthInches.requestFocus();
				
				Toast.makeText(getBaseContext(), "Please enter valid Inches Value" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// Width is required only for cft and sft, height only for cft, matching the fields
			// setupRowForUnit shows.
			if((unit.equalsIgnoreCase("cft") || unit.equalsIgnoreCase("sft")) && (width_feet.equalsIgnoreCase("") || width_feet.length() == 0) && (width_inches.equalsIgnoreCase("") || width_inches.length() == 0))
			{
				etWidthFeet.requestFocus();

				Toast.makeText(getBaseContext(), "Please enter the Width" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			if(!width_inches.equalsIgnoreCase("") && w_inches > 11)
			{
				etWidthInches.requestFocus();
				
				Toast.makeText(getBaseContext(), "Please enter valid Inches Value" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			if(unit.equalsIgnoreCase("cft") && (height_feet.equalsIgnoreCase("") || height_feet.length() == 0) && (height_inches.equalsIgnoreCase("") || height_inches.length() == 0))
			{
				etHeightFeet.requestFocus();

				Toast.makeText(getBaseContext(), "Please enter the Height" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			if(!height_inches.equalsIgnoreCase("") && h_inches > 11)
			{
				etHeightInches.requestFocus();
				
				Toast.makeText(getBaseContext(), "Please enter valid Inches Value" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// A multiplier that is given must be above zero; blank keeps the default of 1.
			if(!multiplier.equalsIgnoreCase("") && multi <= 0)
			{
				etMultiplier.requestFocus();

				Toast.makeText(getBaseContext(), "Please enter valid Multiplier Value" + (llMeasurements.getChildCount() > 1 ? " # " + (i + 1) : ""), Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// Inches are folded into the feet values
			if(l_inches > 0)
				length = length + (l_inches / 12);
			
			if(w_inches > 0)
				width = width + (w_inches / 12);
			
			if(h_inches > 0)
				height = height + (h_inches / 12);
			
			// All seven lists grow together, one entry per row, so the same index refers to the
			// same row in each.
			boqItems.add(boq_item);
			titles.add(measurement_title);
			lengths.add(String.valueOf(length));
			widths.add(String.valueOf(width));
			heights.add(String.valueOf(height));
			multipliers.add(String.valueOf(multi));
			negatives.add(negative);
		}
	
		((Button)findViewById(R.id.btnSave)).setEnabled(false);
		
		// The save button stays disabled and the dialog shown until onPostExecute runs, which
		// blocks a second save while the first is writing.
		progressDialog = LoadingDialog.show(InspectionMeasurements.this);
		
		// The argument order must match the params indexes read in doInBackground.
		new SaveMeasurementsTask().execute(boqItems.toString(), titles.toString(), lengths.toString(), widths.toString(), heights.toString(), multipliers.toString(), negatives.toString());
	}
}
