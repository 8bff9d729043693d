/*
 * Binds a list of shouts to card views in a RecyclerView and tracks which row, if any, is playing.
 * The list given to the constructor or to setNewData is held by reference, so addItem and
 * addListen also change the caller's list. playing holds a row index, or -1 for none. setPlaying
 * and resetPlaying rebind only the rows affected, so their play icons switch. Every card shares
 * one click listener passed in from the activity.
 */
package co.alrorio.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.alrorio.R;
import co.alrorio.activities.VoiceActivity;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.voice.details.Shout;
import co.alrorio.views.TimeLengthView;

import java.util.List;

public class ShoutsAdapter extends RecyclerView.Adapter<ShoutsAdapter.ShoutCardHolderItem>{

    private Typeface boldTxt;
    private Typeface normalTxt;
    private VoiceActivity.ShoutClickListener shoutClick;
    private List<Shout> mShouts;
    /**
     * Row index of the shout now playing, or -1; onBindViewHolder compares it with the position to
     * pick the playing or idle icon.
     */
    private int playing = -1;

    public ShoutsAdapter(List<Shout> shouts, VoiceActivity.ShoutClickListener clickListener,
                         Typeface normal, Typeface bold){
        mShouts = shouts;
        shoutClick = clickListener;
        normalTxt = normal;
        boldTxt = bold;
    }

    public ShoutCardHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_shout, parent, false);
        // The same listener instance goes on every card, so it has to work out the row from the
        // clicked view.
        v.setOnClickListener(shoutClick);
        ShoutCardHolderItem shoutItem = new ShoutCardHolderItem(v);
        return shoutItem;
    }

    public void onBindViewHolder(ShoutCardHolderItem holder, int position) {
        Shout shout = mShouts.get(position);
        holder.name.setText(shout.getUser().getName());
        holder.keyword.setText(shout.getKeyword());
        holder.duration.setText(CommonHelper.getShoutLengthString(shout.getLength()));
        holder.arc.setNewProgress(CommonHelper.getShoutProgressSweep(shout.getLength()), true);
        // An empty location hides its whole container. Both branches set visibility because a
        // recycled holder may have been shown for another row.
        if (shout.getLocation().length() > 0){
            holder.locationCont.setVisibility(View.VISIBLE);
            holder.location.setText(shout.getLocation());
        } else {
            holder.locationCont.setVisibility(View.GONE);
        }
        holder.harks.setText(String.valueOf(shout.getHarks()));
        if (position == playing){
            holder.icon.setImageResource(R.mipmap.icon_playing);
        } else {
            holder.icon.setImageResource(R.mipmap.icon_plays);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mShouts == null ? 0 : mShouts.size();
    }

    public class ShoutCardHolderItem extends RecyclerView.ViewHolder{
        public TextView name;
        public TextView duration;
        public TextView location;
        public LinearLayout locationCont;
        public TextView keyword;
        public TextView harks;
        public TimeLengthView arc;
        public ImageView icon;

        /**
         * An inner non-static class, so it can use the adapter's typefaces, which the constructor
         * sets before any holder exists.
         */
        public ShoutCardHolderItem(View itemView) {
            super(itemView);
            arc = (TimeLengthView) itemView.findViewById(R.id.shoutTimeArc);
            duration = (TextView) itemView.findViewById(R.id.shoutTime);
            duration.setTypeface(normalTxt);
            name = (TextView) itemView.findViewById(R.id.username);
            name.setTypeface(boldTxt);
            keyword = (TextView) itemView.findViewById(R.id.keyword);
            keyword.setTypeface(boldTxt);
            location = (TextView) itemView.findViewById(R.id.shoutLocation);
            location.setTypeface(normalTxt);
            locationCont = (LinearLayout) itemView.findViewById(R.id.locationCont);
            harks = (TextView) itemView.findViewById(R.id.listenCount);
            harks.setTypeface(normalTxt);
            icon = (ImageView) itemView.findViewById(R.id.shoutPlayIcon);
        }
    }

    public Shout getItemPosition(int position){
        // A negative position, such as a -1 "no position", returns null; positions past the end
        // still throw.
        return position >= 0 ? mShouts.get(position) : null;
    }

    public int getPlaying() {
        return playing;
    }

    public void addItem(Shout shout){
        mShouts.add(shout);
        notifyDataSetChanged();
    }

    /**
     * Replaces the list but keeps playing, so an old index stays marked until it is reset.
     */
    public void setNewData(List<Shout> shouts){
        mShouts = shouts;
        notifyDataSetChanged();
    }

    /**
     * Moving from row 2 to row 5 rebinds row 2 with the idle icon, then row 5 with the playing
     * icon. A negative position only clears the current row.
     */
    public void setPlaying(int position){
        if (playing != -1){
            resetPlaying();
        }
        if (position >= 0){
            playing = position;
            notifyItemChanged(playing);
        }
    }

    public void resetPlaying(){
        if (playing != -1){
            notifyItemChanged(playing);
            playing = -1;
        }
    }

    /**
     * Adds one listen locally, so the count updates without a reload; negative positions are
     * ignored.
     */
    public void addListen(int position) {
        if (position >= 0) {
            int harks = mShouts.get(position).getHarks();
            mShouts.get(position).setHarks(harks + 1);
            notifyItemChanged(position);
        }
    }
}
