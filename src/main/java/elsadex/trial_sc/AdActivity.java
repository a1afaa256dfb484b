package elsadex.trial_sc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Lists loaded ads sorted by revenue. Swiping a row away marks the list for a reload on the next
 * resume.
 */
public class AdActivity extends AppCompatActivity implements OnDismissCallback,ContextualUndoAdapter.DeleteItemCallback {

	private ListAdAdapter adapter;
	private ListView swipeListView;
	static Activity act;
	static Context cont;
	private static final int MAX_ADS_COUNT = 25;
	AppnextAPI api;
	ArrayList<AppnextAd> adsavail = new ArrayList<AppnextAd>();
	
	public static boolean needRefresh = false;
	public static boolean needUpdate = false;
	
	public static final String INSTALL_PACK = "install_pack";
	public static final String INSTALL_PACK_DELIM_ITEM = "@@";
	public static final String INSTALL_PACK_DELIM_SUBITEM = "##";

	 Handler mHandler = new Handler();
	 /**
	  * Shared across instances and replaced in onCreate. The adapter holds this same list, so
	  * updates must change it in place and not reassign it.
	  */
	 private static List<AdInfoItem> data = null;
	 
	 @Override
	    public void onStop() {
	        super.onStop();
	    }
	     
	    @Override
	    public void onRestart() {
	        super.onRestart();
	    }
	
	 @Override
	    public void onPause() {
	        super.onPause();
	        mHandler.removeCallbacks(mUpdateTextNum);
	    }
	 
	 @Override
	    public void onResume() {
		mHandler.post(mUpdateTextNum);
		// Posted before refresh so the loading text starts cycling even when no reload is pending.
		refresh();
		super.onResume();

	    }
	 
	 
	    private void refresh()
		{
	    	// Set by onDismiss or by getInstalledRate. The new adapter wraps the same data list,
	    	// which keeps its old rows until the ads reload.
	    	if(needRefresh){
		    	api.loadAds(new AppnextAdRequest().setCount(MAX_ADS_COUNT));
		    	adapter=new ListAdAdapter(cont, data, act,api);       
		    	swipeListView.setAdapter(adapter);    
		    	needRefresh = false;
	    	}
		}
	 
	    public void deleteItem(final int position) {
	    	data.remove(position);
	    	adapter.notifyDataSetChanged();
	    }

		private void setAnimateAdapters() {
	        AnimationAdapter animAdapter;
	       
	            animAdapter = new SwingRightInAnimationAdapter(adapter);
	            animAdapter.setAbsListView(swipeListView);
	            swipeListView.setAdapter(animAdapter);
	        
	    }

		@Override
		public void onDismiss(AbsListView listView,
				int[] reverseSortedPositions) {
			// Any dismissal asks for a reload on the next resume. needUpdate is only set here,
			// never read.
			needRefresh = true;
			needUpdate = true;
		}
		
		 String getRand(int tr){
	    	   Random rand = new Random();
	    		int test2 = rand.nextInt(11);
	    		// Subtracts 0 to 10 inclusive. For example, tr 50 yields "40%" through "50%".
	    		return (Integer.toString(tr-test2)+"%");
	       }

		
		private static final Comparator<Object> sRevComparator = new Comparator<Object>() {
			
			
			// Arguments are swapped so higher revenueRate sorts first.
			public int compare(final Object app1, final Object app2) {
				// Greater
				AdInfoItem insApp1 = (AdInfoItem) app2;
				AdInfoItem insApp2 = (AdInfoItem) app1;
				return insApp1.revenueRate > insApp2.revenueRate ? 1
						: (insApp1.revenueRate == insApp2.revenueRate ? 0 : -1);
			}
		};

		
		private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
			private final Collator collator = Collator.getInstance();

			public int compare(final Object app1, final Object app2) {
				AdInfoItem insApp1 = (AdInfoItem) app1;
				AdInfoItem insApp2 = (AdInfoItem) app2;

				return collator.compare(insApp1.appName, insApp2.appName);
			}
		};
		
		 private void setSwipeDismissAdapter() {

			SwipeDismissAdapter ada = new SwipeDismissAdapter(adapter, this);

			ada.setAbsListView(swipeListView);
			ada.setIsParentHorizontalScrollContainer(true);
			//ada.setFrontViewResId(R.id.front);
			//ada.setBackLTViewResId(R.id.backTextLeft);
			//ada.setBackRTViewResId(R.id.backTextRight);

			//ada.setMoveDirection(0);
			swipeListView.setEmptyView(findViewById(R.id.game_empty));

			// Replaces whatever adapter the list had, including the animation wrapper.
			swipeListView.setAdapter(ada);

		}

		
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.mainlayout);
	        data = new ArrayList<AdInfoItem>();
	        
	        swipeListView = (ListView) findViewById(R.id.game_list);
	        act = this;
	        cont = this;
	        if (android.os.Build.VERSION.SDK_INT < 14)
				getSupportActionBar()
						.setBackgroundDrawable(
								getResources().getDrawable(
										R.drawable.actionbar_background_color_green));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.trial_head);
			TextView up = (TextView) findViewById(R.id.pro_butt);
			up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainTabActivity.pro(cont);
				}
			});
	        
			tvLoading = (TextView) act.findViewById(R.id.game_empty);
			api = new AppnextAPI(this, "YOUR_APPNEXT_PLACEMENT_ID");
			AppnextAPI.AppnextAdListener listener = new AppnextAPI.AppnextAdListener() {
				
				@Override
				public void onError(String error) {
					// Only this error triggers a retry, each time asking for one fewer ad: 25,
					// then 24, and so on down to 1. After the request for 1 fails, it shows the
					// toast and closes. Other errors are ignored.
					if(error.equals("Failed parsing response")){
						if(adLoad>1){
							adLoad--;
							api.loadAds(new AppnextAdRequest().setCount(adLoad));
						}
						else{
							Toast.makeText(cont,"No apps to show! Try next time.",Toast.LENGTH_LONG).show();
							finish();
						}
						
						
					}
				}
				
				@Override
				public void onAdsLoaded(ArrayList<AppnextAd> ads) {
					ArrayList<AppnextAd> ads1 = ads;
					adsavail.clear();
					adsavail.addAll(ads1);
					new ListAppTask().execute();
				}
				
			};
			api.setAdListener(listener);
	        // show a loading animation!
	        api.setWillShowLoadingAnimation(true);
	        api.loadAds(new AppnextAdRequest().setCount(adLoad));
	        
	        adapter=new ListAdAdapter(cont, data, act,api);
	
			swipeListView.setAdapter(adapter);    

			 SharedPreferences prefs = cont.getSharedPreferences("sigcare_pref",
			 0);
			 boolean isPro = prefs.getBoolean("proenabled", false);
			 if(isPro){
				    LinearLayout l =  (LinearLayout) findViewById(R.id.pro_lin);
				    l.setVisibility(android.view.View.GONE);
			 }

	        
	    
	    }
	    
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    }
	    
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
	       finish();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
		}
		
		int adLoad = MAX_ADS_COUNT; 
		TextView tvLoading;
		
		private Runnable mUpdateTextNum = new Runnable() {
		      public void run() {
		    	  // Cycles seven strings, one per second. When the view is hidden it drops pending
		    	  // posts but still reposts below, so only onPause stops the loop.
		    	  if(tvLoading.isShown()){
		    		  loadDot++;
		              
		    		switch(loadDot%7){
		    		case 0: tvLoading.setText(R.string.game_empty_null0); break;
		    		case 1: tvLoading.setText(R.string.game_empty_null1); break;
		    		case 2: tvLoading.setText(R.string.game_empty_null2); break;
		    		case 3: tvLoading.setText(R.string.game_empty_null3); break;
		    		case 4: tvLoading.setText(R.string.game_empty_null4); break;
		    		case 5: tvLoading.setText(R.string.game_empty_null5); break;
		    		case 6: tvLoading.setText(R.string.game_empty_null6); break;
		    		
		    		}
		    	  }
		    	  else 
		    		  mHandler.removeCallbacks(mUpdateTextNum);
		    	  try {
		    	   mHandler.postDelayed(mUpdateTextNum, 1000L);
		    	  }catch (Exception e) 
		    	  {}
		      }
		     };
		     
		     int loadDot = 0;
		     
		     
		     
		     
		     public static long getInstalledRate(Context c,String pkgName){
		    	 long pr = -1;
		    	 SharedPreferences prefs = c.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		    	 String check = prefs.getString(INSTALL_PACK,"");
		    	 if(check.length()>2){
		    		 String checkFinal = "";
		    		 String[] parts = check.split(INSTALL_PACK_DELIM_ITEM);
		    		 for(String s:parts){
			    		 String[] parts2 = s.split(INSTALL_PACK_DELIM_SUBITEM);
			    		 if(parts2[0].equals(pkgName)){
			    			 try{
			    				 pr= Integer.parseInt(parts2[1]);
			    				 long tBalance=prefs.getLong("trialbalance", 168);
			    			 	 tBalance += pr;
			    			 	 prefs.edit().putLong("trialbalance", tBalance).commit();
			    			 	 needRefresh = true;
		    			 }
			    			 catch(Exception e){
			    				 pr = -1;
			    			 }
			    		 }
			    		 else{
			    			 checkFinal += s;
			    			 checkFinal +=  INSTALL_PACK_DELIM_ITEM;
			    		 }
			    	 }
		    		 // Strips the trailing "@@". If nothing is left, null is stored, which removes
		    		 // the key.
		    		 if(checkFinal.length()>=2)
		    			 checkFinal = checkFinal.substring(0,checkFinal.length()-2);
		    		 else
		    			 checkFinal = null;
			    	 prefs.edit().putString(INSTALL_PACK, checkFinal).commit();
		    	 }
		    	 
		    	 return pr;
		     }


			public class ListAppTask extends AsyncTask<Void, Void, List<AdInfoItem>> {

				@Override
				protected List<AdInfoItem> doInBackground(final Void... params) {
					// This local list shadows the static data field. onPostExecute fills the
					// static one.
					final List<AdInfoItem> data = new ArrayList<AdInfoItem>();
					AdInfoItem ti;
					double revRate;
					
					for (int i = 0; i < adsavail.size(); i++) {
						try {
							AppnextAd appnextAd = adsavail.get(i);
							String revType = appnextAd.getRevenueType();
							String revenueRate = appnextAd.getRevenueRate();
							try{
								// For example, "0.35" becomes 35. Text that does not parse counts
								// as 0. An ad that throws elsewhere is skipped.
								double tr = Double.parseDouble(revenueRate) * 100.0;
								 revRate = tr;
							}catch(Exception e){
								revRate = 0d;
							}
							String desc = appnextAd.getAdDescription();
							String title = appnextAd.getAdTitle();
							String imgURL = appnextAd.getImageURL();
							String pkg = appnextAd.getAdPackage();
							ti=new AdInfoItem(cont,title,pkg,desc,imgURL,(int)Math.round(revRate),revType,adsavail.get(i));
							data.add(ti);
							
						} catch (Exception e) {
						}
					}

					// Collections.sort is stable, so after the second sort, rows with equal
					// revenue stay in name order.
					Collections.sort(data, sAppNameComparator);
					Collections.sort(data, sRevComparator);

					return data;
				}

				@Override
				protected void onPostExecute(final List<AdInfoItem> result) {
					// Filled in place because the adapter shares this list.
					data.clear();
					if(result.size()>0)
						tvLoading.setVisibility(View.GONE);
					data.addAll(result);
					adapter.notifyDataSetChanged();
					// Wraps the current adapter again after every load so new rows animate in.
					setAnimateAdapters();
					needUpdate = true;
					
				}
			}
			
}
