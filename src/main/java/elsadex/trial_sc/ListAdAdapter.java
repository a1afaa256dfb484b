package elsadex.trial_sc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;

import java.util.List;

/**
 * Adapter over a caller-owned list, not a copy. Changes to that list need notifyDataSetChanged.
 */
public class ListAdAdapter extends BaseAdapter {

	private List<AdInfoItem> data;
	Activity act;
	private Context context;
	AppnextAPI api;

	public ListAdAdapter(final Context context,
			final List<AdInfoItem> dataItems, Activity act1,AppnextAPI ap1) {
		this.context = context;
		this.act = act1;
		this.data = dataItems;
		this.api = ap1;
	
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView blockUnblock;
		TextView desc;
		LinearLayout parentCBLayout;
		LinearLayout parentDescLayout;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public AdInfoItem getItem(final int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		AdInfoItem item = getItem(position);
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adlistrow, parent, false);
			holder = new ViewHolder();

			holder.icon = (ImageView) view
					.findViewById(R.id.id_task_image_icon);
			holder.blockUnblock = (TextView) view
					.findViewById(R.id.id_task_checkbox);
			holder.parentCBLayout = (LinearLayout) view
					.findViewById(R.id.front);
			holder.parentDescLayout = (LinearLayout) view
					.findViewById(R.id.parentDescInfo);
			holder.title = (TextView) view.findViewById(R.id.id_task_title);
			holder.desc = (TextView) view.findViewById(R.id.id_task_size);
			view.setTag(holder);
			holder.icon.setImageResource(R.drawable.def_app_icon);
		} else
		{
			holder = (ViewHolder) view.getTag();
			 // Reset on every bind so a recycled row never shows the previous row's icon.
			 holder.icon.setImageResource(R.drawable.def_app_icon);
		}
		
		if (item.iconBitMap == null )
		{
			try{
				String url = item.iconUrl;
				// Start a download only if this icon is not already requested for this view
				if(url != null && !url.equals(holder.icon.getTag())) {
					holder.icon.setTag(url);
				    new DownloadImageFeed(holder.icon,data,position).execute(url);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else
			holder.icon.setImageBitmap(item.iconBitMap);
		
		holder.title.setText(item.appName);
		
		holder.blockUnblock.setBackgroundResource(R.drawable.button_color_green);
		// Rows are ordered by revenue, so the first three positions get the other label.
		if(position < 3)
			holder.blockUnblock.setText(R.string.cd_tfree);
		else
			holder.blockUnblock.setText(R.string.cd_free);
		
		holder.desc.setText(item.description);
		
	    holder.blockUnblock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The revenue type must be non-null. "cpi" rows record a pending install through
				// addTryingInstall, and all others go to addTrialBal. The click is reported either
				// way.
				if(item.revType.equals("cpi")){
					 item.addTryingInstall(context);
					}
					else{
						item.addTrialBal(context);
					}
				
					api.adClicked(item.ad);
					AdActivity.needUpdate = true;
			}
		});
	    
	    holder.parentDescLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				item.showDesc(context);
			}
		});
	    
		return view;
	}

}
