/*
 * Fills recycled voice cards in a RecyclerView from a list of Voice records and marks at most one
 * row as playing. onCreateViewHolder inflates a card and sends taps on the whole card to the item
 * listener, while each holder sends taps on its time area to the play listener. onBindViewHolder
 * copies one Voice into the holder and picks the play icon by comparing the row with the playing
 * index. setPlaying, resetPlaying and addListen change that index or the list's data and rebind
 * only the rows affected.
 */
package co.alrorio.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.alrorio.R;
import co.alrorio.activities.FilterActivity;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.voice.list.Voice;
import co.alrorio.views.TimeLengthView;

import java.util.List;

public class VoicesAdapter extends RecyclerView.Adapter<VoicesAdapter.VoiceCardItemHolder> {

    /**
     * Held by reference, not copied, so addListen changes the caller's Voice objects too; null is
     * treated as empty by getItemCount.
     */
    private List<Voice> mVoices;
    private Typeface normalTxt;
    private Typeface mediumTxt;
    private FilterActivity.VoiceClickListener voiceClick;
    private FilterActivity.VoicePlayClick voicePlayClick;
    private String feelingPrefix;

    /**
     * Adapter position of the row showing the playing icon, or -1 when no row is playing.
     */
    private int playing = -1;

    public VoicesAdapter(List<Voice> voices, Typeface normal, Typeface medium, FilterActivity.VoiceClickListener listener, FilterActivity.VoicePlayClick playClick, String prefix) {
        mVoices = voices;
        normalTxt = normal;
        mediumTxt = medium;
        voiceClick = listener;
        voicePlayClick = playClick;
        feelingPrefix = prefix;
    }

    /**
     * Non-static so its constructor can read the adapter's typefaces and play listener; it runs
     * once per inflated card, not once per bind.
     */
    public class VoiceCardItemHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public LinearLayout feelingCont;
        public TextView feeling;

        public TimeLengthView arc;
        public TextView duration;

        public TextView language;
        public TextView keyword1;
        public TextView keyword2;

        public TextView location;
        public LinearLayout locationCont;

        public TextView listens;
        public TextView shouts;
        public TextView reactions;

        public FrameLayout voiceTimeCont;
        public ImageView icon;

        public VoiceCardItemHolder(View itemView) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.name);
            name.setTypeface(normalTxt);

            feelingCont = (LinearLayout)itemView.findViewById(R.id.feelingCont);
            feeling = (TextView)itemView.findViewById(R.id.voiceFeeling);
            feeling.setTypeface(normalTxt);

            arc = (TimeLengthView) itemView.findViewById(R.id.voiceTimeArc);
            duration = (TextView)itemView.findViewById(R.id.voiceTime);
            duration.setTypeface(normalTxt);

            language = (TextView)itemView.findViewById(R.id.voiceLanguage);
            language.setTypeface(normalTxt);

            keyword1 = (TextView)itemView.findViewById(R.id.keyword1);
            keyword1.setTypeface(mediumTxt);
            keyword2 = (TextView)itemView.findViewById(R.id.keyword2);
            keyword2.setTypeface(mediumTxt);

            location = (TextView)itemView.findViewById(R.id.voiceLocation);
            location.setTypeface(normalTxt);
            locationCont = (LinearLayout)itemView.findViewById(R.id.locationCont);

            listens = (TextView)itemView.findViewById(R.id.listenCount);
            listens.setTypeface(normalTxt);
            shouts = (TextView)itemView.findViewById(R.id.shoutCount);
            shouts.setTypeface(normalTxt);
            reactions = (TextView)itemView.findViewById(R.id.reactCount);
            reactions.setTypeface(normalTxt);

            voiceTimeCont = (FrameLayout)itemView.findViewById(R.id.voiceTimeCont);
            // Every holder gets the same listener, so onBindViewHolder tags this view with its
            // position to tell rows apart.
            voiceTimeCont.setOnClickListener(voicePlayClick);

            icon = (ImageView)itemView.findViewById(R.id.voicePlayIcon);
        }
    }

    @Override
    public VoicesAdapter.VoiceCardItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_voice, parent, false);

        v.setOnClickListener(voiceClick);
        VoiceCardItemHolder voiceItem = new VoiceCardItemHolder(v);
        return voiceItem;
    }

    @Override
    public void onBindViewHolder(VoicesAdapter.VoiceCardItemHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        Voice voice = mVoices.get(position);

        holder.name.setText(voice.getUser().getName());

        holder.keyword1.setText(voice.getKeyword1());
        
        // Keyword2 must be non-null, and an empty one hides the view; both branches set visibility
        // because a recycled holder may keep another row's state.
        if (voice.getKeyword2().length() > 0) {
            holder.keyword2.setVisibility(View.VISIBLE);
            holder.keyword2.setText(voice.getKeyword2());
        } else {
            holder.keyword2.setVisibility(View.GONE);
        }

        // A null feeling hides the whole feeling row; otherwise the prefix is joined straight to
        // the name, so any space must be part of the prefix.
        if (voice.getFeeling() != null) {
            holder.feelingCont.setVisibility(View.VISIBLE);
            holder.feeling.setText(feelingPrefix + voice.getFeeling().getName());
        } else {
            holder.feelingCont.setVisibility(View.GONE);
        }

        holder.duration.setText(CommonHelper.getVoiceLengthString(voice.getLength()));
        holder.arc.setNewProgress(CommonHelper.getVoiceProgressSweep(voice.getLength()), true);

        if (voice.getLocation().length() > 0) {
            holder.locationCont.setVisibility(View.VISIBLE);
            holder.location.setText(voice.getLocation());
        } else {
            holder.locationCont.setVisibility(View.GONE);
        }

        holder.listens.setText(String.valueOf(voice.getCount().getListens()));
        holder.shouts.setText(String.valueOf(voice.getCount().getShouts()));
        holder.reactions.setText(String.valueOf(voice.getCount().getExpressions()));

        // Rewritten on every bind because holders move between positions; it holds the position at
        // bind time.
        holder.voiceTimeCont.setTag(position);

        holder.language.setText(CommonHelper.getLanguageString(voice.getLanguage()));

        // Example: with playing at 3, only row 3 shows icon_playing and every other row, recycled
        // or not, gets icon_plays.
        if (position == playing) {
            holder.icon.setImageResource(R.mipmap.icon_playing);
        } else {
            holder.icon.setImageResource(R.mipmap.icon_plays);
        }

    }

    @Override
    public int getItemCount() {
        return (mVoices == null ? 0 : mVoices.size());
    }

    /**
     * Replaces the list reference and redraws every row; the playing index is left unchanged.
     */
    public void setNewData(List<Voice> voices) {
        mVoices = voices;
        notifyDataSetChanged();
    }

    /**
     * A negative position, such as the -1 RecyclerView reports for a view with no position, gives
     * null; a position past the end throws.
     */
    public Voice getItemPosition(int position) {
        if (position >= 0) {
            return mVoices.get(position);
        }
        return null;
    }

    public int getPlaying() {
        return playing;
    }

    /**
     * Example: with playing at 2, setPlaying(5) redraws row 2 as idle, then sets 5 and redraws it;
     * setPlaying(-1) only clears.
     */
    public void setPlaying(int position) {
        if (playing != -1) {
            resetPlaying();
        }
        if (position >= 0) {
            playing = position;
            notifyItemChanged(playing);
        }
    }

    public void resetPlaying() {
        // The rebind runs on a later layout pass, when playing is already -1, so the old row shows
        // the idle icon.
        if (playing != -1) {
            notifyItemChanged(playing);
            playing = -1;
        }
    }

    /**
     * Increments the count on the shared Voice in place and redraws that row; negative positions
     * are ignored.
     */
    public void addListen(int position) {
        if (position >= 0) {
            int listens = mVoices.get(position).getCount().getListens();
            mVoices.get(position).getCount().setListens(listens+1);
            notifyItemChanged(position);
        }
    }

}
