/*
 * Shows the folders under the storage path that Helper reports, as a vertical RecyclerView list
 * with a FastScroller beside it. The list adapter is built only when onHiddenChanged reports the
 * fragment shown and no adapter exists yet: construction runs on AsyncTask's thread pool and the
 * adapter is attached on the main thread. The host must implement FolderListener, which is handed
 * to the adapter. Tapping the menu icon posts a Data event tagged for MainActivity, and the
 * fragment listens on EventBus between onStart and onStop.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.LocalFolderAdapter;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.FolderListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.view.FastScroller;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalFoldersFragment extends Fragment implements View.OnClickListener {

    private final String TAG = LocalFoldersFragment.class.getSimpleName();

    private String path;
    private SharedPreferences pref;
    private Helper helper;
    private FolderListener listener;

    private ImageView openMenu;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;

    private LocalFolderAdapter localFolderAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());
        // Resolved on each view creation and read later by the worker thread when the adapter is
        // built.
        path = helper.getRemovableInternalStoragePath();

        // The dark or light layout is picked from Helper's theme flag, so both layouts must define
        // the same view ids.
        View rootView = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_local_folders_dark : R.layout.lay_frag_local_folders_light, container, false);

        initComponents(rootView);

        // The fragment is the click handler, and onClick tells the views apart by id.
        setOnClickListeners(openMenu);

        return rootView;
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initComponents(View rootView) {

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        openMenu = rootView.findViewById(R.id.ic_local_folders_menu);

        // RecyclerView
        recyclerView = rootView.findViewById(R.id.rv_local_folders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // An unset "fast_scroll" preference counts as true, so the scroller shows by default.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        helper.addLog(TAG, "onHiddenChanged: " + hidden);

        // Loads only once: with storage permission denied the adapter stays null, so every later
        // unhide tries again until the permission is granted.
        if (!hidden && localFolderAdapter == null) {
            getLocalFolders();
        }

        // Read again on each unhide so a preference changed while the fragment was hidden takes
        // effect.
        if (!hidden && fastScroller != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

    private void getLocalFolders() {
        // Taken on the main thread: the fragment may be detached before the worker runs.
        final Context context = getActivity();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Without permission nothing is built, and onPostExecute then sets a null adapter,
                // which leaves the list empty.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localFolderAdapter = new LocalFolderAdapter(context, new File(path), listener);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread, where RecyclerView must be touched; the adapter field
                // was written by the worker just before.
                recyclerView.setAdapter(localFolderAdapter);
                // Called on each completed load, including the case with no adapter.
                registerForContextMenu(recyclerView);
                // The adapter is only created when the storage permission is granted
                if (localFolderAdapter != null) {
                    localFolderAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Start EventBus
    @Override
    public void onStart() {
        super.onStart();

        // EventBus register
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // Stop EventBus
    @Override
    public void onStop() {

        // EventBus unregister.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            for (final String s : data.getTag()) {
                if (s.equals(TAG) && data.getAction() != null) {
                    // No actions are handled by this fragment
                }
            }
        }
    }

    // Attach
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host activity lacks FolderListener; the reference is dropped again
        // in onDetach.
        if (context instanceof FolderListener) {
            listener = (FolderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FolderListener");
        }
    }

    // Detach
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ic_local_folders_menu) {
            // The tag array names the receiving class by simple name; subscribers compare it with
            // their own TAG and then read the action string.
            EventBus.getDefault().post(new Data(new String[] { MainActivity.class.getSimpleName() },
                    "openMenu"));
        }
    }
}
