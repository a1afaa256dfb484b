/*
 * Feeds a sticky-header list view with SigInfo readings split into two sections, user-saved first
 * and auto-saved after. The constructor records where each section starts in mHeaderIndices, and
 * getHeaderId, getHeaderView and the SectionIndexer methods all read those start positions, so the
 * list must keep every user-saved entry ahead of every auto-saved one. getView binds one reading
 * into a recycled row through a ViewHolder cached in the view tag, and getHeaderView does the same
 * for section titles and counts. clear() empties the shared list and the section data, then asks
 * the list to redraw.
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@SuppressLint("NewApi")
public class SigHistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * Section titles from the list_headers array: [0] titles the user-saved header and [1] the
     * auto-saved one. clear() swaps in an empty array.
     */
    private String[] mHeaderStrings;
    /**
     * Each instance has its own. The constructor keeps the caller's list itself, and clear()
     * empties that same list.
     */
    private List<SigInfo> mSigInfo = new ArrayList<SigInfo>();
    /**
     * Holds the start position of each section: [0] for user-saved, and [1] for auto-saved when
     * any exist. The constructor builds it and clear() empties it.
     */
    private List<Integer> mHeaderIndices = new ArrayList<Integer>();

    private LayoutInflater mInflater;
    /**
     * Used by getView to look up the data type label string.
     */
    Context cont = null;
    Handler handler = null;
    Activity act = null;

    public SigHistoryAdapter(Context context, List<SigInfo> sigInfo, Handler hand, Activity acti) {
        cont = context;
        mInflater = LayoutInflater.from(context);
        mHeaderStrings = context.getResources().getStringArray(R.array.list_headers);
        mSigInfo = sigInfo;

        // The first section always starts at 0, even when no entry is user-saved, so if entry 0 is
        // auto-saved the starts become [0, 0].
        mHeaderIndices.add(0, 0);

        // The second section starts at the first auto-saved entry
        for (int i = 0; i < mSigInfo.size(); i++) {
            if (mSigInfo.get(i).isUserSaved == false) {
                // Appends at index 1, the end of the one-element list, so mHeaderIndices holds at
                // most two starts. With 3 user-saved then 4 auto-saved entries it becomes [0, 3],
                // and with no auto-saved entry it stays [0].
                mHeaderIndices.add(1,i);
                break;
            }
        }

        handler=hand;
        act = acti;
    }

    @Override
    public int getCount() {
        return mSigInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mSigInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered or cleared.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Nothing is bound when the list is empty or position is past its end, and convertView is
        // then returned as passed in.
        if (!mSigInfo.isEmpty()) {

            SigInfo sI = null;
            try {

                if (mSigInfo.size() > position) {
                    sI = mSigInfo.get(position);
                }
            } catch (Exception e2) {

            }

            if (sI != null) {

                // check if the view already exists if so, no need to inflate
                // and findViewById again!
                if (convertView == null) {

                    // Inflate the custom row layout from your XML.
                    holder = new ViewHolder();

                    convertView = mInflater.inflate(R.layout.list_item, parent, false);

                    holder.location = (TextView)convertView.findViewById(R.id.itm_Loc);
                    holder.longitude = (TextView)convertView.findViewById(R.id.itm_Lon);
                    holder.latitude= (TextView)convertView.findViewById(R.id.itm_Lat);
                    holder.time = (TextView)convertView.findViewById(R.id.itm_time);
                    holder.operator= (TextView)convertView.findViewById(R.id.itm_oper);
                    holder.technology = (TextView)convertView.findViewById(R.id.itm_tech);
                    holder.sigBars = (ImageView)convertView.findViewById(R.id.itm_sigBar);
                    holder.sigStrength = (TextView)convertView.findViewById(R.id.itm_sigStrngth);
                    holder.datatype = (TextView)convertView.findViewById(R.id.itm_dataType);
                    holder.wifispeedrssi = (TextView)convertView.findViewById(R.id.itm_wifirssispeed);
                    holder.wifissid = (TextView)convertView.findViewById(R.id.itm_wifissid);
                    holder.parentLin = (LinearLayout)convertView.findViewById(R.id.itm_Linear);

                    // cache the view objects in the tag, so they can be
                    // re-accessed later
                    convertView.setTag(holder);
                } else {

                    // A recycled row already carries the ViewHolder set in the branch above, so
                    // the view lookups are skipped.
                    holder = (ViewHolder) convertView.getTag();
                }

                // Locations of two characters or fewer, or the "---" placeholder, show the noloc
                // string instead, so "AB" falls back while "abc" is shown.
                if (sI.location.length() > 2 && !sI.location.equals("---")) {
                    holder.location.setText(sI.location);
                } else {
                    holder.location.setText(R.string.noloc);
                }

                holder.longitude.setText("lon: " + sI.longitude);
                holder.latitude.setText("lat: " + sI.latitude);
                holder.time.setText(sI.time);

                holder.operator.setText(sI.operator);

                holder.technology.setText(sI.technology);
                // SigInfo split power from its unit, so "-85 dBm" is joined back as "-85 dBm".
                // With no unit a trailing space remains.
                holder.sigStrength.setText(sI.power + " " + sI.powerUnit);

                // "---" marks a missing value here and for wifiSSID below.
                if(!sI.dataType.equals("---")) {
                    holder.datatype.setText(cont.getResources().getString(R.string.datatype) + ": " + sI.dataType);
                } else {
                    holder.datatype.setText(R.string.nodata);
                }

                if(!sI.wifiSSID.equals("---")) {
                    // The RSSI goes on a second line in parentheses under the speed.
                    holder.wifispeedrssi.setText(sI.wifiSpeed + "\n" + "(" + sI.wifiRSSI + " dB)");
                    holder.wifissid.setText(sI.wifiSSID);
                } else {
                    // Clears text that a recycled row may still show from an entry that had Wi-Fi.
                    holder.wifispeedrssi.setText("");
                    holder.wifissid.setText(R.string.nowifi);
                }

                // bars must be "---" or an integer, or parseInt throws. Values 0 to 4 pick
                // signal1, 3, 5, 7 and 9. Any other value, like "---", shows no image.
                holder.sigBars.setImageDrawable(null);
                if (!sI.bars.equals("---")) {

                    switch (Integer.parseInt(sI.bars)) {
                        case 0:
                            holder.sigBars.setImageResource(R.drawable.signal1);
                            break;

                        case 1:
                            holder.sigBars.setImageResource(R.drawable.signal3);
                            break;

                        case 2:
                            holder.sigBars.setImageResource(R.drawable.signal5);
                            break;

                        case 3:
                            holder.sigBars.setImageResource(R.drawable.signal7);
                            break;

                        case 4:
                            holder.sigBars.setImageResource(R.drawable.signal9);
                            break;
                    }

                }

                holder.location.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                holder.parentLin.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });

            }

        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Takes an item position, and the header drawn depends on that item's isUserSaved flag.
        // The same empty and out-of-range rule as getView applies.
        if (!mSigInfo.isEmpty()) {

            SigInfo sI = null;
            try {

                if (mSigInfo.size() > position) {
                    sI = mSigInfo.get(position);
                }
            } catch (Exception e2) {

            }

            if (sI != null) {

                if (convertView == null) {
                    holder = new HeaderViewHolder();
                    convertView = mInflater.inflate(R.layout.list_header, parent, false);
                    holder.headerTitle = (TextView) convertView.findViewById(R.id.header_title);
                    holder.numChild = (TextView) convertView.findViewById(R.id.header_text_num_children);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }

                // The auto-saved count is every entry from the second start to the end: with
                // starts [0, 3] and 7 entries it shows 4. Index 1 exists because the constructor
                // found an auto-saved entry, as long as the list has not changed since.
                if (sI.isUserSaved == false) {
                    try {
                        // If the resource array has fewer than two titles, the caught index error
                        // falls back to the literal title.
                        holder.headerTitle.setText(mHeaderStrings[1]);
                    } catch (Exception e2) {
                        holder.headerTitle.setText("Auto Saved");
                    }

                    holder.numChild.setText(Integer.toString(mSigInfo.size() - mHeaderIndices.get(1)));
                } else {
                    try {
                        holder.headerTitle.setText(mHeaderStrings[0]);
                    } catch (Exception e2) {
                        holder.headerTitle.setText("User Saved");
                    }

                    try {
                        // mHeaderIndices holds the 0 start until clear(), so this test passes.
                        // With no auto-saved section, get(1) throws and the catch shows the full
                        // size as the user-saved count.
                        if (mHeaderIndices.size() > 0) {
                            holder.numChild.setText(Integer.toString(mHeaderIndices.get(1)));
                        } else {
                            holder.numChild.setText(Integer.toString(mSigInfo.size()));
                        }
                    } catch (Exception e2) {
                        holder.numChild.setText(Integer.toString(mSigInfo.size()));
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        try {
            // Consecutive positions with the same id share one header: 1 for auto-saved and 0 for
            // user-saved. An out-of-range position is caught and gets 0.
            if (mSigInfo.get(position).isUserSaved == false)
            return 1;
        } catch (Exception e){}
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps section into the stored starts: with starts [0, 3], section 5 gives 3 and section
        // -2 gives 0.
        int idx = section;
        if (section >= mHeaderIndices.size()) {
            idx = mHeaderIndices.size() - 1;
        } else if (section < 0) {
            idx = 0;
        }
        return mHeaderIndices.get(idx);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section before the first start that exceeds position. With starts [0, 3],
        // position 2 gives 0, and 3 or more gives 1. With starts [0, 0], every position from 0 up
        // gives 1.
        for (int i = 0; i < mHeaderIndices.size(); i++) {
            if (position < mHeaderIndices.get(i)) {
                return i - 1;
            }
        }
        return mHeaderIndices.size() - 1;
    }

    @Override
    public Object[] getSections() {
        // The sections are the resource titles, in the same order as the starts in mHeaderIndices.
        return mHeaderStrings;
    }

    public void clear() {
        // Also empties the caller's list, since mSigInfo is that list. getCount then returns 0,
        // and notifyDataSetChanged makes the view re-query it.
        mHeaderStrings = new String[] {};
        mHeaderIndices.clear();
        mSigInfo.clear();
        notifyDataSetChanged();
    }

    /**
     * Caches the header row's title and count views in the view tag.
     */
    class HeaderViewHolder {
        TextView headerTitle;
        TextView numChild;
    }

    /**
     * Caches one row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView location;
        TextView longitude;
        TextView latitude;
        TextView time;
        TextView operator;
        TextView technology;
        ImageView sigBars;
        TextView sigStrength;
        TextView datatype;
        TextView wifispeedrssi;
        TextView wifissid;
        LinearLayout parentLin;
    }
}
