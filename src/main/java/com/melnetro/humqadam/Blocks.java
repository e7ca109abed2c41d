/*
 * Shows the construction blocks of one school and lets the user pick one to continue to Stages.
 * The school, people and inspection details arrive as Intent extras in onCreate, and the block
 * list arrives as a JSON array string. onStart shows a loading dialog and runs BlockLoadTask
 * whenever the list is empty. The task parses the string into Block objects, appends them to the
 * shared blocks Vector that backs BlockAdapter, and refreshes the list. The dialog is then
 * dismissed, either there or in onResume. Each row expands to show details, and its select button
 * forwards the school, block and inspection extras to Stages before this activity finishes.
 */
package com.melnetro.humqadam;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.LoadingDialog;

public class Blocks extends BaseActivity{
	public LayoutInflater inflater;
	/**
	 * These values are read from the launching Intent in onCreate and passed on unchanged to
	 * Stages; missing int extras default to 0.
	 */
	public int schoolId;
	public String schoolName;
	public int province;
	public int district;
	public String emisCode;
	/**
	 * Defaults to 1 when the extra is absent; it is only forwarded and never limits how many
	 * blocks are listed.
	 */
	public int blockCount;
	/**
	 * Raw JSON array text; each element must carry the string keys Block, Name, Storey, Design,
	 * Work, Area and Details, or parsing fails.
	 */
	public String blocksInfo;
	
	/**
	 * Carried through untouched so Stages receives the same people lists this activity was given.
	 */
	public String members;
	public String cdcMembers;
	public String allUsers;
	
	public String inspectionType;
	public String workStartDate;
	public String workEndDate;
	public String workProgress;
		
	/**
	 * One parsed block entry; the type fields keep their one-letter codes, which getView maps to
	 * labels only for display.
	 */
	public class Block {
		public int blockId;
		public String name;
		public String storeyType;
		public String designType;
		public String workType;
		public String area;
		public String details;
		
		public Block(int _blockId, String _name, String _storeyType, String _designType, String _workType, String _area, String _details){
			name = _name;
			storeyType = _storeyType;
			designType = _designType;
			workType = _workType;
			area = _area;
			details = _details;
			blockId = _blockId;			
		}
		/**
		 * Returns the name, so any default ArrayAdapter text rendering shows the block name.
		 */
		@Override
		public String toString(){
			return name;
		}		
	}
	
	/**
	 * The same instance is handed to the adapter, so appending here and calling
	 * notifyDataSetChanged updates the ListView; its size also decides in onStart whether a load
	 * is needed.
	 */
	public Vector<Block> blocks;
	public BlockAdapter adapter;
	/**
	 * Assigned only in onStart when a load begins; onResume reads it only once blocks is
	 * non-empty, which requires such a load to have run.
	 */
	public LoadingDialog progressDialog;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.blocks);
		// finish only schedules closing, so the setup below still runs on this pass.
		if(App.userId.equalsIgnoreCase("")){
			finish();
		}
		
		//Get the school and block details passed in
		Intent intent = getIntent();
		schoolId = intent.getIntExtra("SchoolId", 0);
		schoolName = intent.getStringExtra("School");
		province = intent.getIntExtra("Province", 0);
		district = intent.getIntExtra("District", 0);
		emisCode = intent.getStringExtra("Code");
		blockCount = intent.getIntExtra("Blocks", 1);
		blocksInfo = intent.getStringExtra("BlocksInfo");
		
		members = intent.getStringExtra("Members");
		cdcMembers = intent.getStringExtra("CdcMembers");
		allUsers = intent.getStringExtra("AllUsers");
		
		inspectionType = intent.getStringExtra("InspectionType");
		workStartDate = intent.getStringExtra("WorkStartDate");
		workEndDate = intent.getStringExtra("WorkEndDate");
		workProgress = intent.getStringExtra("WorkProgress");
		
		TextView tvSchool = (TextView)findViewById(R.id.tvSchool);
		tvSchool.setText(schoolName);
		// The same variable is reused to fill the code label under the school name.
		tvSchool = (TextView)findViewById(R.id.tvCode);
		tvSchool.setText("EMIS CODE: " + emisCode);
								
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		blocks = new Vector<Block>();
	    blocks.clear();
	    // The layout and text view ids satisfy ArrayAdapter's constructor, but getView inflates
	    // and fills rows itself.
	    adapter = new BlockAdapter(this, R.layout.blocks_list_item, R.id.tvBlock, blocks);
		
		ListView listView = (ListView)findViewById(R.id.lvBlocks);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		// A tap anywhere on a row toggles its details panel and swaps the arrow, the same toggle
		// the icon's own listener performs; any exception, such as a row lacking these views, is
		// swallowed so the tap does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
			public void onItemClick(AdapterView<?> parent, 
			                        View item, int position, long id) {
		    	try{
		    		ImageView icon = (ImageView)item.findViewById(R.id.ivIcon);
		    		LinearLayout details = (LinearLayout)item.findViewById(R.id.llDetails);
		    		if(details.getVisibility() == View.GONE){
		    			details.setVisibility(View.VISIBLE);
		    			icon.setImageResource(R.mipmap.arrow2);		    			
		    		}else{
		    			details.setVisibility(View.GONE);
		    			icon.setImageResource(R.mipmap.arrow);
		    		}
		    	} catch(Exception e){
		    		
		    	}
		    }
		});
		
	}
	
	/**
	 * No real background work happens: doInBackground just hands blocksInfo to onPostExecute,
	 * where parsing and list updates run on the UI thread.
	 */
	public class BlockLoadTask extends AsyncTask<Void, Void, String>{
		@Override
		public String doInBackground(Void... params) {
			return blocksInfo;
		}
		@Override
		public void onPostExecute(String result) {
			try {
				JSONArray blockInfo = new JSONArray(result);							
				// An empty array leaves nothing to choose, so the user is told and the activity
				// closes.
				if(blockInfo.length() == 0) {
					Toast.makeText(getBaseContext(), "No School Block Found", Toast.LENGTH_LONG).show();
					finish();
				} else {													
					for(int i=0; i < blockInfo.length(); i++){
						// The Block id is stored as a string and converted, so "12" becomes 12;
						// any missing key throws JSONException, handled below.
						Block block = new Block(
								Integer.valueOf(blockInfo.getJSONObject(i).getString("Block")),
								blockInfo.getJSONObject(i).getString("Name"),
								blockInfo.getJSONObject(i).getString("Storey"),
								blockInfo.getJSONObject(i).getString("Design"),
								blockInfo.getJSONObject(i).getString("Work"),		
								blockInfo.getJSONObject(i).getString("Area"),
								blockInfo.getJSONObject(i).getString("Details")
								);
						// Blocks are appended in array order, which is the order rows appear.
						blocks.add(block);
					}
					adapter.notifyDataSetChanged();
				}	

			} catch(JSONException e) {
				// Entries added before the failure stay in blocks, but the activity closes anyway.
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
				finish();
			}//ENDS JSON EXCEPTION HANDLING
						
			// Runs after both success and failure, so the loading dialog never outlives the parse;
			// errors from an already closed dialog are ignored.
			try{
				progressDialog.hide();
				progressDialog.dismiss();
			} catch(Exception ex) { }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(App.userId.equalsIgnoreCase("")){
			finish();
		}
		// Sync is attempted on every resume, but only while a connection is reported.
		if(AppUtil.isConnected(getBaseContext())){
			AppUtil.syncData(getBaseContext(), this);
		}
		
		// Covers a return to the screen with blocks already loaded while the dialog is still up.
		if(blocks.size() > 0 && progressDialog.isShowing()){
			try{
				progressDialog.hide();
				progressDialog.dismiss();
			} catch(Exception ex) { }
		}
		
	}
	
    @Override
	public void onStart() {		
		super.onStart();
		// Loading only when the list is empty keeps a restart from appending the same blocks a
		// second time.
		if(blocks.size() == 0){
			progressDialog = LoadingDialog.show(this);
			new BlockLoadTask().execute();
		}
	}
        
    public class BlockAdapter extends ArrayAdapter<Block> {

    	public Context context;

        public BlockAdapter(Context context,int layoutResourceId, int textViewResourceId, List<Block> blocks) {
            super(context,layoutResourceId, textViewResourceId, blocks);
            this.context=context;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Block block = getItem(position);

            ViewHolder holder;
            // Reassigns the activity-level inflater on each call, from the adapter's own context.
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.blocks_list_item, null);
                // The holder is stored in the view's tag, so recycled rows reuse their cached
                // child lookups.
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows alternate shading: positions 0, 2, 4 use the even drawable and 1, 3, 5 the odd
            // one.
            int bgRes = (position % 2 == 0) ? R.drawable.list_even_row : R.drawable.list_odd_row;
            convertView.setBackgroundResource(bgRes);
            
            // The row carries the block id as text, e.g. blockId 7 gives "7".
            convertView.setContentDescription(String.valueOf(block.blockId));
            holder.getBlockName().setText(block.name);
            
            ImageView icon = holder.getIcon();
            // A recycled row may have been expanded for another block, so the arrow and the panel
            // below are reset to collapsed each time.
            icon.setImageResource(R.mipmap.arrow);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imageView) {
                    ImageView icon = (ImageView) imageView;
                    // Walks up three parents from the icon to the row container, whose second
                    // child must be the details layout; this depends on the nesting in
                    // blocks_list_item.
                    View v = (View)imageView.getParent().getParent().getParent();
                    LinearLayout details = (LinearLayout)((ViewGroup)v).getChildAt(1);
                    if(details.getVisibility() == View.GONE){
		    			details.setVisibility(View.VISIBLE);
		    			icon.setImageResource(R.mipmap.arrow2);		    			
		    		}else{
		    			details.setVisibility(View.GONE);
		    			icon.setImageResource(R.mipmap.arrow);
		    		}                   
                }
            });
            
            LinearLayout details = holder.getDetailsLayout();
            details.setVisibility(View.GONE);
            
            // Case-insensitive: "s" gives Single, "D" gives Double, and any other code, including
            // an empty one, gives Triple.
            String storeyType = "";
            if(block.storeyType.equalsIgnoreCase("S"))
            	storeyType = "Single";
            else if(block.storeyType.equalsIgnoreCase("D"))
            	storeyType = "Double";
            else
            	storeyType = "Triple";	
            holder.getStoreyType().setText(Html.fromHtml("<b>Storey Type:</b> " + storeyType));
            
            String designType = "";
            // Only "B" maps to Bespoke; every other value shows Regular.
            if(block.designType.equalsIgnoreCase("B"))
            	designType = "Bespoke";
            else
            	designType = "Regular";
            holder.getDesignType().setText(Html.fromHtml("<b>Design Type:</b> " + designType));
            
            String workType = "";
            // "R" gives Rehabilitation, "F" gives Retrofitting, and anything else gives New
            // Construction.
            if(block.workType.equalsIgnoreCase("R"))
            	workType = "Rehabilitation";
            else if(block.workType.equalsIgnoreCase("F"))
            	workType = "Retrofitting";
            else
            	workType = "New Construction";   
            
            holder.getWorkType().setText(Html.fromHtml("<b>Work Type:</b> " + workType));
            
            // The area is shown as given plus a unit, so "1200" reads "Covered Area: 1200 sft"
            // with a bold label.
            holder.getArea().setText(Html.fromHtml("<b>Covered Area:</b> " + block.area + " sft"));
            // Details are rendered as HTML, so tags inside the JSON text are applied rather than
            // shown.
            holder.getDetails().setText(Html.fromHtml(block.details));
            
            
            //SET THE DATA TO BUTTON           
            ImageButton button = holder.getSelectButton();            
            // Tagging the button with its block means the click reads whichever block the recycled
            // row currently shows, not one captured earlier.
            button.setTag(block);
       		button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {                	
                    Block block = (Block) button.getTag();
                    // CLEAR_TOP together with finish below keeps this list out of the back stack
                    // once a block is chosen.
                    Intent _intent = new Intent(getApplicationContext(), Stages.class);
                    _intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    _intent.putExtra("SchoolId", schoolId);
                    _intent.putExtra("School", schoolName);
            		_intent.putExtra("Code", emisCode);
            		_intent.putExtra("Province", province);
            		_intent.putExtra("District", district);
            		_intent.putExtra("Blocks", blockCount);
            		
                    // The raw one-letter codes are forwarded, not the display labels built above.
                    _intent.putExtra("BlockId", block.blockId);
                    _intent.putExtra("Block", block.name);
                    _intent.putExtra("Storey", block.storeyType);
                    _intent.putExtra("Design", block.designType);
                    _intent.putExtra("Work", block.workType);
                    
                    _intent.putExtra("Members", members);
                    _intent.putExtra("CdcMembers", cdcMembers);
                    _intent.putExtra("AllUsers", allUsers);
                    
                    _intent.putExtra("InspectionType", inspectionType);
                    _intent.putExtra("WorkStartDate", workStartDate);
                    _intent.putExtra("WorkEndDate", workEndDate);
                    _intent.putExtra("WorkProgress", workProgress);
                    
                    startActivity(_intent);
                    finish();
                }//ENDS onClick
            });
            return convertView;
        }//ENDS getView

       
        
        /**
         * Each getter finds its child view on first use and caches it, so later binds of the same
         * recycled row skip findViewById.
         */
        public class ViewHolder {
            public View itemView;
            public TextView blockNameView = null;
            public ImageView icon = null;
            public LinearLayout detailsLayout = null;
            public TextView storeyTypeView = null;
            public TextView designTypeView = null;
            public TextView workTypeView = null;
            public TextView areaView = null;
            public TextView detailsView = null;
            public ImageButton selectButton = null;
        
            public ViewHolder(View item) {
                this.itemView = item;
            }
            
            public TextView getBlockName() {
                if (blockNameView== null) {
                	blockNameView = (TextView) itemView.findViewById(R.id.tvBlock);
                }
                return blockNameView;
            }
            
            public ImageView getIcon() {
                if (icon == null) {
                    icon = (ImageView) itemView.findViewById(R.id.ivIcon);
                }
                return icon;
            }
            
            public LinearLayout getDetailsLayout() {
                if (detailsLayout == null) {
                    detailsLayout = (LinearLayout) itemView.findViewById(R.id.llDetails);
                }
                return detailsLayout;
            }
            public TextView getStoreyType() {
                if (storeyTypeView== null) {
                	storeyTypeView = (TextView) itemView.findViewById(R.id.tvStoreyType);
                }
                return storeyTypeView;
            }
            
            public TextView getDesignType() {
                if (designTypeView== null) {
                	designTypeView = (TextView) itemView.findViewById(R.id.tvDesignType);
                }
                return designTypeView;
            }
            
            public TextView getWorkType() {
                if (workTypeView== null) {
                	workTypeView = (TextView) itemView.findViewById(R.id.tvWorkType);
                }
                return workTypeView;
            }
            
            public TextView getArea() {
                if (areaView== null) {
                	areaView = (TextView) itemView.findViewById(R.id.tvArea);
                }
                return areaView;
            }
            
            public TextView getDetails() {
                if (detailsView== null) {
                	detailsView = (TextView) itemView.findViewById(R.id.tvDetails);
                }
                return detailsView;
            }
            
            public ImageButton getSelectButton() {
                if (selectButton == null) {
                    selectButton = (ImageButton) itemView.findViewById(R.id.ibSelect);                     
                }
                return selectButton;
            }
        }//ENDS ViewHolder
    }//ENDS BlockAdapter
}
