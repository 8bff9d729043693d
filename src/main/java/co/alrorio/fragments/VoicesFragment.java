/*
 * Shows one list of voices, picked by a type string, in a RecyclerView inside a DashboardActivity.
 * onCreate reads the type, onCreateView builds the list and its adapter, and setVoices hands
 * fetched data to the adapter once it exists. Taps on a row or on its play area go to the activity
 * along with the type and the row position.
 */
package co.alrorio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.alrorio.R;
import co.alrorio.SYMRApp;
import co.alrorio.activities.DashboardActivity;
import co.alrorio.adapters.VoiceFragmentAdapter;
import co.alrorio.rest.models.voice.list.Voice;

import java.util.ArrayList;
import java.util.List;

public class VoicesFragment extends Fragment {

    private static final String TAG = "SYMR_FRA_VOICE";

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private VoiceFragmentAdapter mAdapter;

    private List<Voice> voices = new ArrayList<>();
    private DashboardActivity activity;
    private String type;

    protected SYMRApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // If the bundle has no "type" key this is null, not "featured".
            type = bundle.getString("type");
        } else {
            type = "featured";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voices, container, false);

        // Both casts assume the host is a DashboardActivity inside a SYMRApp application; anything
        // else throws ClassCastException.
        app = (SYMRApp) getActivity().getApplication();
        activity = (DashboardActivity)getActivity();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.voicesList);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter is created here, so setPlaying, resetPlaying and addListen need
        // onCreateView to have run.
        mAdapter = new VoiceFragmentAdapter(voices, app.getDefaultFont(), app.getMediumFont(), getString(R.string.voice_user_feeling), new VoicePlayClick(), new VoiceClickListener());
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setVoices(List<Voice> fetched) {
        // A null list is ignored and the current data stays.
        if (fetched != null) {
            voices = fetched;
            // Before onCreateView the list is kept for the adapter made there.
            if (mAdapter != null) {
                mAdapter.setNewData(fetched);
            }
        }
    }

    public void resetPlaying() {
        mAdapter.resetPlaying();
    }

    public void setPlaying(int position) {
        mAdapter.setPlaying(position);
    }

    public void addListen(int position) {
        mAdapter.addListen(position);
    }

    public class VoiceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // RecyclerView.NO_POSITION (-1) comes back for a view no longer tied to a position and
            // is passed on unchanged.
            int itemPosition = mRecyclerView.getChildAdapterPosition(view);
            activity.showVoice(type, itemPosition);
        }
    }

    public class VoicePlayClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Expects the adapter to have tagged the tapped view with its row position; a missing
            // tag throws NullPointerException and a non-number NumberFormatException.
            final int itemPosition = Integer.parseInt(view.getTag().toString());
            activity.playVoice(type, itemPosition);
        }
    }
}
