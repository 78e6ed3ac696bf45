/*
 * RecyclerView adapter that lists sound keys for a mixer, one MixerViewHolder per row. Each holder
 * reads and writes its sound's volume through the shared service field. scheduleRefresh posts a
 * delayed full rebind on the adapter's handler.
 */
package ui.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.reader.R;
import co.ixtara.reader.service.AmbientSoundService;

public final class MixerAdapter extends RecyclerView.Adapter<MixerViewHolder> {

    public final FragmentActivity activity;
    /**
     * Starts empty, so the list has no rows until keys are assigned.
     */
    public String[] items = new String[]{};

    /**
     * While null, every row is drawn greyed and its controls only reset themselves.
     */
    public AmbientSoundService service;
    /**
     * A Handler built without a looper uses the creating thread's looper, so the adapter must be
     * constructed on a looper thread.
     */
    public final Handler handler = new Handler();

    public MixerAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public void scheduleRefresh() {
        // Runs about 200 ms later; each call posts its own task, so repeated calls rebind
        // repeatedly.
        handler.postDelayed(new AdapterRefreshTask(this), 200);
    }

    @Override
    public void onBindViewHolder(MixerViewHolder holder, int position) {
        holder.bind(items[position]);
    }

    @NonNull
    @Override
    public MixerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MixerViewHolder(this,
                LayoutInflater.from(parent.getContext()).inflate(R.layout.sounder_mixer_item, parent, false));
    }
}
