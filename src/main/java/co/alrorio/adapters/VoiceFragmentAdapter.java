/*
 * Binds a list of voices to cards in a RecyclerView: keywords, an optional feeling, a length arc,
 * location, language, and the listen, shout and reaction counts. It also marks which row is
 * playing. Two listeners from the fragment are wired in: one for taps on the whole card and one
 * for the play area, which carries its row position as a tag. playing holds a row index or -1, and
 * setPlaying and resetPlaying rebind only the old and new rows. The list is held by reference, so
 * addListen changes the caller's Voice objects.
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
import co.alrorio.fragments.VoicesFragment;
import co.alrorio.helpers.CommonHelper;
import co.alrorio.rest.models.voice.list.Voice;
import co.alrorio.views.TimeLengthView;

import java.util.List;

public class VoiceFragmentAdapter extends RecyclerView.Adapter<VoiceFragmentAdapter.VoiceCardItemHolder>{

    private List<Voice> mVoices;
    private Typeface normalTxt;
    private Typeface boldTxt;
    private VoicesFragment.VoicePlayClick playClick;
    private VoicesFragment.VoiceClickListener voiceClick;
    /**
     * -1 means nothing is playing; otherwise it is the row that gets the playing icon.
     */
    private int playing = -1;
    /**
     * Put before the feeling name, for example prefix "feeling: " with name "calm" shows "feeling:
     * calm".
     */
    private String feelingPrefix;

    public VoiceFragmentAdapter(List<Voice> voices, Typeface normal, Typeface bold, String prefix,
                                VoicesFragment.VoicePlayClick playClick, VoicesFragment.VoiceClickListener voiceClick){
        mVoices = voices;
        normalTxt = normal;
        boldTxt = bold;
        feelingPrefix = prefix;
        this.playClick = playClick;
        this.voiceClick = voiceClick;
    }

    public VoiceCardItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_voice, parent, false);
        // The whole-card listener; the play area inside gets its own listener in the holder
        // constructor.
        v.setOnClickListener(voiceClick);
        VoiceCardItemHolder voiceItem = new VoiceCardItemHolder(v);
        return voiceItem;
    }

    @Override
    public void onBindViewHolder(VoiceCardItemHolder holder, int position) {
        Voice voice = mVoices.get(position);
        holder.name.setText(voice.getUser().getName());
        holder.keyword1.setText(voice.getKeyword1());
        // keyword2 is optional and hidden when empty. Both branches set visibility because holders
        // are recycled between rows.
        if (voice.getKeyword2().length() > 0) {
            holder.keyword2.setVisibility(View.VISIBLE);
            holder.keyword2.setText(voice.getKeyword2());
        } else {
            holder.keyword2.setVisibility(View.GONE);
        }
        // A voice with no feeling object hides the whole feeling row.
        if (voice.getFeeling() != null) {
            holder.feelingCont.setVisibility(View.VISIBLE);
            holder.feeling.setText(feelingPrefix + voice.getFeeling().getName());
        } else {
            holder.feelingCont.setVisibility(View.GONE);
        }
        holder.duration.setText(CommonHelper.getVoiceLengthString(voice.getLength()));
        // The arc sweep and the duration text come from the same length value, both through
        // CommonHelper.
        holder.arc.setNewProgress(CommonHelper.getVoiceProgressSweep(voice.getLength()), true);
        if (voice.getLocation().length() > 0){
            holder.locationCont.setVisibility(View.VISIBLE);
            holder.location.setText(voice.getLocation());
        } else {
            holder.locationCont.setVisibility(View.GONE);
        }
        // The counts come from the voice's nested count object; expressions are shown in the
        // reactions field.
        holder.listens.setText(String.valueOf(voice.getCount().getListens()));
        holder.shouts.setText(String.valueOf(voice.getCount().getShouts()));
        holder.reactions.setText(String.valueOf(voice.getCount().getExpressions()));
        // The current position is stored as a tag on the play area at every bind, so after
        // recycling the tag matches the row. This lets a listener that only gets the clicked view
        // find the voice.
        holder.voiceTimeCont.setTag(position);
        holder.language.setText(CommonHelper.getLanguageString(voice.getLanguage()));
        if (position == playing){
            holder.icon.setImageResource(R.mipmap.icon_playing);
        } else {
            holder.icon.setImageResource(R.mipmap.icon_plays);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mVoices == null ? 0 : mVoices.size();
    }

    /**
     * Replaces the list but keeps playing, so a playing index from the old data stays until reset.
     */
    public void setNewData(List<Voice> voices){
        mVoices = voices;
        notifyDataSetChanged();
    }

    public Voice getItemPosition(int position){
        // A negative position returns null instead of throwing; positions past the end still
        // throw.
        return position >= 0 ? mVoices.get(position) : null;
    }

    public int getPlaying() {
        return playing;
    }

    /**
     * Moving from row 1 to row 4 rebinds row 1 with the idle icon, then row 4 with the playing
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
     * Adds one listen to the voice's count object, so the number updates at once; negative
     * positions are ignored.
     */
    public void addListen(int position) {
        if (position >= 0) {
            int listens = mVoices.get(position).getCount().getListens();
            mVoices.get(position).getCount().setListens(listens + 1);
            notifyItemChanged(position);
        }
    }

    public class VoiceCardItemHolder extends RecyclerView.ViewHolder{
        public TextView name;
        public TextView keyword1;
        public TextView keyword2;
        public TextView duration;
        public TextView location;
        public TextView language;
        public LinearLayout locationCont;
        public TextView shouts;
        public TextView listens;
        public TextView reactions;
        public FrameLayout voiceTimeCont;
        public LinearLayout feelingCont;
        public TextView feeling;
        public TimeLengthView arc;
        public ImageView icon;

        /**
         * Inner non-static class so it can read the adapter's typefaces. The play listener is
         * attached once per holder here, not on every bind, which is why the row is passed through
         * the tag.
         */
        public VoiceCardItemHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            name.setTypeface(normalTxt);
            feelingCont = (LinearLayout) itemView.findViewById(R.id.feelingCont);
            feeling = (TextView) itemView.findViewById(R.id.voiceFeeling);
            feeling.setTypeface(normalTxt);
            arc = (TimeLengthView) itemView.findViewById(R.id.voiceTimeArc);
            duration = (TextView) itemView.findViewById(R.id.voiceTime);
            duration.setTypeface(normalTxt);
            language = (TextView) itemView.findViewById(R.id.voiceLanguage);
            language.setTypeface(normalTxt);
            keyword1 = (TextView) itemView.findViewById(R.id.keyword1);
            keyword1.setTypeface(boldTxt);
            keyword2 = (TextView) itemView.findViewById(R.id.keyword2);
            keyword2.setTypeface(boldTxt);
            location = (TextView) itemView.findViewById(R.id.voiceLocation);
            location.setTypeface(normalTxt);
            locationCont = (LinearLayout) itemView.findViewById(R.id.locationCont);
            listens = (TextView) itemView.findViewById(R.id.listenCount);
            listens.setTypeface(normalTxt);
            shouts = (TextView) itemView.findViewById(R.id.shoutCount);
            shouts.setTypeface(normalTxt);
            reactions = (TextView) itemView.findViewById(R.id.reactCount);
            reactions.setTypeface(normalTxt);
            voiceTimeCont = (FrameLayout) itemView.findViewById(R.id.voiceTimeCont);
            voiceTimeCont.setOnClickListener(playClick);
            icon = (ImageView) itemView.findViewById(R.id.voicePlayIcon);
        }
    }
}
