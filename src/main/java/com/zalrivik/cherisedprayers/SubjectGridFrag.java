/*
 * Shows prayer subjects in a grid, each row a map of id, name, image and bg_color parsed from a
 * JSON "subjects" array. When online, getGridImages posts to the subject endpoint through an async
 * HTTP client, stores the raw reply with mDb.insertSubjects and passes it to setGrid. When
 * offline, setGrid parses whatever mDb.getSubjects returns. The shared list field holds the parsed
 * rows in grid order, and a click position indexes into it to open ShowList for that subject.
 */
package com.zalrivik.cherisedprayers;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrivik.cherisedprayers.utils.DatabaseHandler;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;
import com.zalrivik.cherisedprayers.utils.PostDataHelperWithAsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectGridFrag extends Fragment{
	
	GridView grid;
	/**
	 * Cleared before each load because setGrid only appends; without the clear a reload would show
	 * each subject twice.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	DatabaseHandler mDb;
	private AsyncTask<Void, Void, Boolean> getImage;
	private ProgressDialog pd;
	SharedPreferences settings;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		
		View v = inflater.inflate(R.layout.grid_layout, container, false);
	    grid = (GridView) v.findViewById(R.id.gridview);
	    settings = getActivity().getSharedPreferences("GoodsTrackPref", Context.MODE_PRIVATE);
	    mDb = new DatabaseHandler(getActivity().getApplicationContext());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				NativeUtils.printLog("ttt", "SubjectGridFrag grid_click");
				// Writing null for "fromclass" removes that key, so a subject click starts with no
				// earlier origin stored.
				settings.edit().putString("fromclass", null).commit();
				// Both branches send "subject" with the id, name and bg_color; only this one
				// animates.
				if(NativeUtils.Check_OSVersion()){
					Bundle translateBundle =
						    ActivityOptions.makeCustomAnimation(getActivity(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
					
							Intent i = new Intent(getActivity(), ShowList.class);
						i.putExtra("from", "subject");
						// The position matches the list because the adapter is built from this
						// same list.
						i.putExtra("fromId", list.get(position).get("id"));	
						i.putExtra("name",list.get(position).get("name"));	
						i.putExtra("bg_color", list.get(position).get("bg_color"));
					    getActivity().startActivity(i, translateBundle);
				

				}else{
					Intent i = new Intent(getActivity(), ShowList.class);
					i.putExtra("from", "subject");
					i.putExtra("fromId", list.get(position).get("id"));	
					i.putExtra("name",list.get(position).get("name"));	
					i.putExtra("bg_color", list.get(position).get("bg_color"));
					getActivity().startActivity(i);
				}
			}
		});
		// Load from the server when online, otherwise from the local database
        if (NativeUtils.isDeveiceConnected(getActivity())) {
            getGridImages();
        } else {
            list.clear();
            // The stored text is parsed exactly like a server reply, so it needs the same
            // "subjects" layout.
            String response = mDb.getSubjects();
            setGrid(response);
        }

        return v;
    }
	
	public class GetImage extends AsyncTask<Void, Void, Boolean>{	
		String regResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 list.clear();
			pd = new ProgressDialog(getActivity());
	    	pd.setMessage("Loading..");
	    	pd.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			
			Boolean success;
			try {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values= new ArrayList<String>();
				PostDataHelper pdata = new PostDataHelper(keys, values, getActivity());
				if(isCancelled())
				{
					return null;
				}
				else
				{
					regResponse = pdata.postData("http://www.prayers-service.example/cpapp/subject");
					
					// A null body counts as failure, so onPostExecute only parses a reply that
					// arrived.
					if(regResponse!=null)
					{
						success = true;
					}
					else
					{
						success = false;
					}
				}
			}catch(Exception e)
			{
				success = false;
			}
			return success;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(pd!=null && pd.isShowing())
				pd.dismiss();
			if(result){
				try{
					JSONObject root = new JSONObject(regResponse);
					JSONArray jsonArray = root.getJSONArray("subjects");
					for(int i=0; i<jsonArray.length(); i++)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonArray.getJSONObject(i).getString("id"));
						map.put("name", jsonArray.getJSONObject(i).getString("name"));
						map.put("image", jsonArray.getJSONObject(i).getString("image"));
						map.put("bg_color", jsonArray.getJSONObject(i).getString("bg_color"));
						list.add(map);
					}
				 
				}catch(Exception e){}
				// A parse error keeps whatever rows were already added, and those are still shown.
				NativeUtils.printLog("vvv", "list"+list);
				
				if(!list.isEmpty()){
					GridViewAdapter adp = new GridViewAdapter(getActivity(), list);
					grid.setAdapter(adp);
				}
			}
		}

	}

    private void getGridImages() {
        list.clear();
        // The dialog is dismissed in onSuccess, onFailure and onFinish; the isShowing checks make
        // the repeated dismissals harmless.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Loading..");
        pd.show();
        try {
            ArrayList<String> keys = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();

            PostDataHelperWithAsyncHttpClient client = new PostDataHelperWithAsyncHttpClient();

            client.post(keys,values, getActivity().getApplicationContext(), "http://www.prayers-service.example/cpapp/subject", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (pd != null && pd.isShowing())
                        pd.dismiss();
                    if (response != null) {
                        // The raw reply is stored before it is parsed, so what is saved for
                        // offline use is exactly what the server sent.
                        mDb.insertSubjects(response);
                        setGrid(response);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    if (pd != null && pd.isShowing())
                        pd.dismiss();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (pd != null && pd.isShowing())
                        pd.dismiss();
                }
            });
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    private void setGrid(String response) {

        // If parsing stops part way, say at the third of five entries lacking bg_color, the first
        // two maps are already in list and the grid shows two cells.
        try {
            JSONObject root = new JSONObject(response);
            JSONArray jsonArray = root.getJSONArray("subjects");
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", jsonArray.getJSONObject(i).getString("id"));
                map.put("name", jsonArray.getJSONObject(i).getString("name"));
                map.put("image", jsonArray.getJSONObject(i).getString("image"));
                map.put("bg_color", jsonArray.getJSONObject(i).getString("bg_color"));
                list.add(map);
            }

        } catch (Exception e) {
        }
        NativeUtils.printLog("vvv", "list" + list);

        // An empty list leaves the grid's current adapter untouched rather than showing an empty
        // grid.
        if (!list.isEmpty()) {
            GridViewAdapter adp = new GridViewAdapter(getActivity(), list);
            grid.setAdapter(adp);
        }
    }
}
