/*
 * Shows the ambient sound mixer in a dialog, or a download panel when the mixer is not yet
 * available, using the AmbientSoundService taken from ReaderManager. onActivityCreated looks up
 * the views, wires every control and fills the MixerAdapter with the service's sounds. The radios,
 * the switch, the three buttons and the seek bar's listener all drive playback through
 * adapter.service and then call scheduleRefresh. While the dialog is started it receives loading,
 * progress and sound-state events on the main thread. These update the download button and
 * progress bar, and swap the download panel for the mixer once sounds arrive.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.adapters.MixerAdapter;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AmbientSoundService;

import com.skydoves.expandablelayout.ExpandableLayout;
import com.skydoves.expandablelayout.SpinnerGravity;

import font.FontManager;

import events.LoadingEvent;
import events.ProgressEvent;
import events.SoundStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MixerDialog extends DialogFragment {

    /**
     * Public so SoundSeekBarListener can read the adapter, radios, switch and seek bar; all of
     * these are first assigned in onActivityCreated.
     */
    public MixerAdapter adapter;
    public AmbientSoundService soundService;

    public SwitchCompat soundsSwitch;
    public RadioButton relaxRadio;
    public RadioButton focusRadio;
    public SeekBar volumeSeekBar;
    public ExpandableLayout expandableLayout;
    public ProgressBar progressBar;
    public Button downloadButton;
    public View downloadLayout;
    public View mixerLayout;

    @Override
    public final void onStart() {
        super.onStart();
        // Registering only between onStart and onStop means the @Subscribe handlers below run only
        // while the dialog is started; events posted while it is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        // setRetainInstance(true) keeps this fragment instance and its fields across configuration
        // changes such as rotation instead of recreating it.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_mixer_dialog, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        soundService = ReaderManager.getInstance().getAmbientSoundService();

        // Without the service there is nothing to drive, and without the view there is nothing to
        // wire, so the dialog shows an error toast and closes before any view field below is set.
        if (soundService == null || view == null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        soundsSwitch = view.findViewById(R.id.sounds_switch);
        relaxRadio = view.findViewById(R.id.relax_radio_button);
        focusRadio = view.findViewById(R.id.focus_radio_button);
        // The relax radio is checked before the listeners are attached a few lines below, so this
        // initial state does not start playback.
        relaxRadio.setChecked(true);
        volumeSeekBar = view.findViewById(R.id.seekbar);

        soundsSwitch.setOnCheckedChangeListener(this::onSoundsCheckedChanged);
        relaxRadio.setOnCheckedChangeListener(this::onRelaxCheckedChanged);
        focusRadio.setOnCheckedChangeListener(this::onFocusCheckedChanged);

        expandableLayout = view.findViewById(R.id.expandable_layout);

        /* Set spinner color to fixed white */
        expandableLayout.setSpinnerColor(ContextCompat
                .getColor(getContext(), R.color.fixed_white));

        /* Set spinner gravity */
        expandableLayout.setSpinnerGravity(SpinnerGravity.START);

        // Tapping the header toggles the expandable section by hand, choosing collapse or expand
        // from its current state.
        expandableLayout.parentLayout.setOnClickListener(v -> {
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse();
            } else {
                expandableLayout.expand();
            }
        });

        downloadLayout = view.findViewById(R.id.download_layout);
        mixerLayout = view.findViewById(R.id.mixer_layout);
        progressBar = view.findViewById(R.id.progress);
        downloadButton = view.findViewById(R.id.download_button);

        FragmentActivity activity = getActivity();
        // Creates the shared FontManager lazily, so FontManager.instance is non-null from here on.
        if (FontManager.instance == null) {
            FontManager.instance = new FontManager(activity);
        }

        // One button both starts and cancels a download, chosen by the service's current
        // isDownloading state. Its label names what the next tap will do: Cancel while
        // downloading, Download otherwise. Cancelling also resets the bar to 0.
        downloadButton.setOnClickListener(v -> {
            if (soundService.isDownloading()) {
                AmbientSoundService.cancelDownload();
                downloadButton.setText(R.string.download);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                soundService.startDownload();
                downloadButton.setText(R.string.cancel);
            }
        });

        RecyclerView mixers = view.findViewById(R.id.list);

        adapter = new MixerAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        mixers.setLayoutManager(layoutManager);
        mixers.setHasFixedSize(true);
        mixers.setAdapter(adapter);
        // The playback handlers reach the service as adapter.service, so it is stored on the
        // adapter along with the items from getSounds.
        if (soundService != null) {
            adapter.service = soundService;
            adapter.items = soundService.getSounds();
            adapter.notifyDataSetChanged();
        }

        // The volume bar has six positions, 0 to 5. SoundSeekBarListener acts only when a drag
        // ends, and releasing at position 5 turns the sounds off.
        volumeSeekBar.setMax(5);
        volumeSeekBar.setOnSeekBarChangeListener(new SoundSeekBarListener(this));

        Button focusButton = view.findViewById(R.id.focus);
        Button relaxButton = view.findViewById(R.id.relax);
        Button stopButton = view.findViewById(R.id.stop);

        focusButton.setOnClickListener(this::onFocusClick);
        relaxButton.setOnClickListener(this::onRelaxClick);
        stopButton.setOnClickListener(this::onStopClick);

        // Close button
        View close = view.findViewById(R.id.close);
        close.setOnClickListener(v -> MixerDialog.this.dismiss());

        // Exactly one of the two panels is visible: the mixer if the service reports it as shown,
        // otherwise the download panel.
        if (soundService.isMixerShown()) {
            mixerLayout.setVisibility(View.VISIBLE);
            downloadLayout.setVisibility(View.GONE);
        } else {
            mixerLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
        }

        // Reopening during a download keeps the label in line with the click handler, which
        // cancels whenever isDownloading is true.
        if (soundService.isDownloading()) {
            downloadButton.setText(R.string.cancel);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadingEvent event) {
        // Skips the event when the fragment is not attached to an activity, before any view is
        // touched.
        if (!isAdded()) {
            return;
        }

        progressBar.setIndeterminate(event.loading);

        // While loading, the bar spins and the button is disabled. When loading ends, the button
        // is enabled again and the bar is reset to 0 and hidden.
        if (event.loading) {
            downloadButton.setEnabled(false);
            downloadButton.setText(R.string.please_wait2);
        } else {
            downloadButton.setEnabled(true);
            downloadButton.setText(R.string.download);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProgressEvent event) {
        if (!isAdded()) {
            return;
        }

        // Each progress event makes the bar visible and determinate, undoing the hidden state left
        // when loading ends. event.progress is used as-is against the bar's max.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(event.progress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SoundStateEvent event) {
        if (!isAdded()) {
            return;
        }
        // Once sounds are ready, the adapter is refilled from the service and the mixer replaces
        // the download panel. This is the same switch onActivityCreated makes when isMixerShown is
        // true.
        if (soundService != null) {
            adapter.service = soundService;
            adapter.items = soundService.getSounds();
            adapter.notifyDataSetChanged();
        }
        downloadLayout.setVisibility(View.GONE);
        mixerLayout.setVisibility(View.VISIBLE);
    }

    public final void onStopClick(View v) {
        // Stops playback through the service shared with the adapter, then asks the adapter to
        // refresh its rows.
        adapter.service.stop();
        adapter.scheduleRefresh();
    }

    public final void onRelaxClick(View v) {
        // Plays the relax mix and refreshes the rows; nothing happens if the adapter holds no
        // service.
        if (adapter.service != null) {
            adapter.service.playRelax();
            adapter.scheduleRefresh();
        }
    }

    public final void onFocusClick(View v){
        if (adapter.service != null) {
            adapter.service.playFocus();
            adapter.scheduleRefresh();
        }
    }

    /**
     * Only the radio that becomes checked acts. The one the group unchecks is ignored, so one tap
     * starts one mode: the sounds are switched on first, then the radio's own mix plays.
     */
    public final void onFocusCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked fires the switch's listener only when its state changes. So if the switch was
        // off, onSoundsCheckedChanged runs first and plays whichever radio is checked at that
        // moment, and focus plays after it.
        if (isChecked){
            soundsSwitch.setChecked(true);
            if (adapter.service != null) {
                adapter.service.playFocus();
                adapter.scheduleRefresh();
            }
        }
    }

    public final void onRelaxCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked){
            soundsSwitch.setChecked(true);
            if (adapter.service != null) {
                adapter.service.playRelax();
                adapter.scheduleRefresh();
            }
        }
    }

    public final void onSoundsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch off stops playback. Turning it on restarts the mode of the checked
        // radio, with relax taking precedence; with neither radio checked, nothing plays.
        if (!isChecked) {
            adapter.service.stop();
            adapter.scheduleRefresh();
        } else {
            if (relaxRadio.isChecked()) {
                if (adapter.service != null) {
                    adapter.service.playRelax();
                    adapter.scheduleRefresh();
                }
            } else if (focusRadio.isChecked() && adapter.service != null) {
                adapter.service.playFocus();
                adapter.scheduleRefresh();
            }
        }
    }
}
