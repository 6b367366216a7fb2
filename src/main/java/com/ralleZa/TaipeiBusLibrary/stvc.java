/*
 * Lists the stations of one bus line and direction from the st table, and adds a tapped station to
 * a favourite group in the settings database. The line, direction, direction id and city come from
 * the launching intent's extras, and pvcbundle holds the group whose uid becomes favid. reloadData
 * runs the query into a Cursor that the vcAdapter reads directly. Both exits, a tap and
 * btncancel_click, close the cursor and database and start listvc with pvcbundle's extras.
 * onRestart reopens the database when the user comes back.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class stvc extends ListActivity implements AdapterView.OnItemClickListener{
    private Bundle pvcbundle;
    private DataBaseHelper mizsql;
    private ListView tblview;
    private Cursor  cursor;
    
    private vcAdapter adapter;
    private Bundle bundle;
    
    
    /**
     * The cursor is closed before the database that produced it. Each one is checked for null, so
     * closing works before the first query.
     */
    private void closedb(){
        if (cursor!=null)
        	cursor.close();
        if (mizsql!=null)
	     	mizsql.close();
    }
    //--------------------------------
    @Override
    protected void onDestroy (){
    	super.onDestroy ();
        closedb();
    }
    // A tap or cancel closed the database before leaving; back on this screen it is reopened.
    // closedb first, so a restart without a tap leaves no cursor of the old handle open.
    @Override
    protected void onRestart (){
    	super.onRestart ();
        closedb();
        mizsql.openDataBase();
        reloadData();
    }
	//----
	TextWatcher mTextWatcher = new TextWatcher() {
		
		   public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) { 
		   }

		   // Every text change requeries the table and installs a new list adapter.
		   public void onTextChanged(CharSequence s, int start, int before,
		            int count) {
			  //--
			  reloadData();
		   }
		   public void afterTextChanged(Editable s) { 
		   }
     };
	
	//--------------------------------	
		private static String sqlstr(String s){
			// String.valueOf turns a missing extra into the text null, so it is quoted as 'null'
			// rather than written as SQL NULL. A value a'b becomes 'a''b'.
			return DatabaseUtils.sqlEscapeString(String.valueOf(s));
		}
	//--------------------------------	
		public void reloadData(){
			//--
			
			String sql="select *," +
					                 sqlstr(bundle.getString("linename"))+" as linename," +
					                 sqlstr(bundle.getString("dir"))+" as dir," +
					                 sqlstr(bundle.getString("dirid"))+" as dirid" +
					                 " from st where lineid="+sqlstr(bundle.getString("lineid"))+" and linefrom="+sqlstr(bundle.getString("linefrom"))+" and lineto="+sqlstr(bundle.getString("lineto")) +
					                 " and city="+sqlstr(bundle.getString("city")) +
					                 " order by uid";
			cursor =mizsql.query(sql);
		    
		    // A new adapter is built around the new cursor on every reload. The adapter keeps the
		    // cursor and reads it each time getView runs.
		    adapter = new vcAdapter(cursor);
		    setListAdapter(adapter);
		    adapter.notifyDataSetChanged();
	                                                      
		}	
	    //------------------------
		public void btncancel_click(View v){
  	   
	    	    // listvc is started for a result, so this activity stays alive; the database is
	    	    // closed here, and onRestart reopens it on return.
	    	    closedb();
	            Intent newIntent = new Intent(getApplicationContext(), listvc.class);
	            //--to listvc
	            //-------
	            newIntent.putExtras(pvcbundle);
	            startActivityForResult(newIntent,0);
        }
		
		//--------
		public void onItemClick(AdapterView<?> parent, View view, int position, long id ){
			     // Moves the cursor to the tapped row so that every column below is read from that
			     // row.
			     cursor.moveToPosition(position);
	    		 SettingHelper settingdb=new SettingHelper(this);
		  		 settingdb.openDataBase();
				 JSONObject row=new JSONObject();
				 try{
					 for (int i=0; i< cursor.getColumnCount();i++){
					    // Every value is read as a string. JSONObject.put drops a column whose
					    // value is null, so the matching row.getString throws JSONException and no
					    // favourite is inserted.
					    row.put(cursor.getColumnName(i), cursor.getString(i));
			         }
					//insert into fav 
					settingdb.execute("insert into favd (favid,city,dir,dirid,lineid,linename,linefrom,lineto,st) values(" + 
					                  sqlstr(pvcbundle.getString("uid")) +"," + 
							          sqlstr(row.getString("city")) + "," +
							          sqlstr(row.getString("dir")) + "," +
							          sqlstr(row.getString("dirid")) + "," +
							          sqlstr(row.getString("lineid")) + "," +
							          sqlstr(row.getString("linename")) + "," +
							          sqlstr(row.getString("linefrom")) + "," +
							          sqlstr(row.getString("lineto")) + "," +
							          sqlstr(row.getString("st")) + ")");
				 }catch(JSONException e){
					 e.printStackTrace();
				 }

				    //--insert fav end
				 settingdb.close();//--close it
			     closedb();
			     Intent newIntent = new Intent(getApplicationContext(), listvc.class);
			     newIntent.putExtras(pvcbundle);
			     startActivityForResult(newIntent,0);
		}
		
    //-------------------
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stvc);
        mizsql = new DataBaseHelper(this);
     
        try{
           // A failure to open the station database is rethrown, which ends onCreate.
           mizsql.openDataBase();
        }catch (SQLException sqle){
          throw sqle;
        }
        //--get from
        bundle = this.getIntent().getExtras();
        pvcbundle = this.getIntent().getBundleExtra("pvcbundle");
        //---set header
        TextView lblheader = (TextView) findViewById(R.id.lblheader);
        // The header reads linename linefrom→lineto, for example 307 A→B.
        lblheader.setText(String.format("%s %s→%s",bundle.getString("linename"),bundle.getString("linefrom"),bundle.getString("lineto")));
        //-----
        
        tblview=getListView();
        reloadData();
        tblview.setOnItemClickListener(this);
        
    }
 //-----------------------------       
 public class vcAdapter extends BaseAdapter {
     	
          private Cursor cursor;

     	public vcAdapter(Cursor c){
     		cursor=c;
     		
             
     	}
     	

     	public int getCount() {
     		return cursor.getCount();
     	}                                            //--資料數
     	
         public Object getItem(int position){
        	 // Returns the shared cursor moved to position, not a copy, so a later move changes
        	 // what an earlier caller sees.
        	 cursor.moveToPosition(position);
        	 return cursor;
        }

         public long getItemId(int position) {
               return position;
         }

         public View getView(int position, View convertView, ViewGroup parent) {

             View v = convertView;
             if (v == null) {
                 LayoutInflater vi =
                     (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 v = vi.inflate(R.layout.stcell    , null);
             }

             try{
            	 // getView moves the one shared cursor to each row before reading that row's st
            	 // column.
            	 cursor.moveToPosition(position);
                 if (cursor != null) {
	            	    TextView txtstname = (TextView) v.findViewById(R.id.txtstname);
	            	    if (txtstname != null) {
	                             txtstname.setText(cursor.getString(cursor.getColumnIndex("st")));
	            	    }
                 }
             }catch (Exception e){
                     Log.i("vcAdapter",e.getLocalizedMessage());
             }
             return v;

     }

     }
}
