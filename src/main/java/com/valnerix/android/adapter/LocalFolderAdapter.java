/*
 * Lists one folder at a time, starting at the root given to the constructor: listFolder reads the
 * folder's visible entries, keeps sub-folders and files whose names end in a known audio
 * extension, sorts each group by name and rebuilds fileList. current and fileList are the state
 * every other method reads, and a folder tap swaps both then redraws everything. An audio tap
 * looks the file up in MediaStore by its path and passes the result to the FolderListener.
 */
package com.valnerix.android.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.android.R;
import com.valnerix.android.dataloader.LocalAudioLoader;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.listener.FolderListener;
import com.valnerix.android.model.LocalAudio;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the storage from a root folder: the rows are a ".." entry (below the root only), then
 * the sub-folders, then the audio files, each group by name. A folder tap lists that folder in
 * place; an audio tap hands the file's MediaStore entry to the listener. It is built on a worker
 * thread, so the constructor only lists the root and touches no views.
 */
public class LocalFolderAdapter extends RecyclerView.Adapter<LocalFolderAdapter.ViewHolder> implements BubbleTextGetterListener {

    /**
     * Compared against the lower-cased file name, so ".MP3" or ".Flac" match too; any other file
     * is left out of the list.
     */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac"};

    private final Context context;
    private final Helper helper;
    private final FolderListener listener;
    /**
     * Fixed for the adapter's life; navigation never offers a ".." entry while current equals it.
     */
    private final File root;
    /**
     * The folder now shown; changed only by listFolder.
     */
    private File current;
    /**
     * Replaced as a whole on each listFolder, never edited in place.
     */
    private List<File> fileList;

    public LocalFolderAdapter(Context context, File root, FolderListener listener) {
        this.context = context;
        this.root = root;
        this.listener = listener;
        this.helper = Helper.getInstance(context);
        // Runs the first listing right away, reading the file system on the constructing thread.
        listFolder(root);
    }

    /**
     * Rebuilds current and fileList together; callers that already show the list must notify the
     * adapter afterwards.
     */
    private void listFolder(File folder) {
        current = folder;
        List<File> folders = new ArrayList<>();
        List<File> audios = new ArrayList<>();
        // listFiles gives null for a folder that can't be read, which shows as an empty folder.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Hidden entries, on Android those whose names start with a dot, are skipped for
                // folders and files alike.
                if (file.isHidden()) {
                    continue;
                }
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (isAudio(file)) {
                    audios.add(file);
                }
            }
        }
        // Case is ignored, so "b" comes after "A" rather than after every upper-case name; folders
        // and audio files are sorted apart so folders always come first.
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Collections.sort(folders, byName);
        Collections.sort(audios, byName);

        fileList = new ArrayList<>();
        // The parent is put at index 0, so a tap on that row goes up one level through the same
        // folder path as any other folder.
        if (isBelowRoot()) {
            fileList.add(folder.getParentFile());
        }
        fileList.addAll(folders);
        fileList.addAll(audios);
    }

    private boolean isBelowRoot() {
        // False at the root and at the top of the file system, where getParentFile is null, so no
        // ".." row appears there.
        return !current.equals(root) && current.getParentFile() != null;
    }

    private boolean isAudio(File file) {
        // Lower-casing uses the default locale.
        String name = file.getName().toLowerCase();
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The MediaStore entry of the file, so it plays like any other local song. A file MediaStore
     * does not know gives an empty LocalAudio, whose null title the listener ignores.
     */
    private LocalAudio getLocalAudio(File file) {
        // Queries MediaStore for the row whose DATA column equals the file's absolute path, on the
        // thread that handles the tap.
        List<LocalAudio> found = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context,
                MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}));
        // Only the first match is used.
        return found.size() > 0 ? found.get(0) : new LocalAudio();
    }

    @NonNull
    @Override
    public LocalFolderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.item_local_row_dark : R.layout.item_local_row_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.currentFile = fileList.get(position);
        boolean isFolder = holder.currentFile.isDirectory();
        // The ".." row shows the scr_folder_up string instead of the parent folder's own name.
        holder.fileName.setText(position == 0 && isBelowRoot() ? context.getString(R.string.scr_folder_up) : holder.currentFile.getName());
        if (isFolder) {
            holder.fileCover.setImageResource(helper.isThemeDark() ? R.drawable.ic_def_playlist_dark : R.drawable.ic_def_playlist_light);
        } else {
            holder.fileCover.setImageResource(helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_light);
        }
        // Folder rows carry no subtitle, info or action, so these views are hidden on every bind.
        holder.fileSubtitle.setVisibility(View.GONE);
        holder.fileInfo.setVisibility(View.GONE);
        holder.fileAction.setVisibility(View.GONE);

        // Reads holder.currentFile at tap time, so a recycled holder acts on the file it shows
        // now.
        holder.file.setOnClickListener(v -> {
            if (holder.currentFile.isDirectory()) {
                listFolder(holder.currentFile);
                // The whole list was replaced, so every row is redrawn.
                notifyDataSetChanged();
            } else if (listener != null) {
                // The listener gets an empty LocalAudio when MediaStore has no row for the file.
                listener.onLocalFolderItemClickListener(getLocalAudio(holder.currentFile));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero while no listing has been made.
        return fileList != null ? fileList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (fileList != null && fileList.size() != 0) {
            // The ".." row has no letter of its own, so its bubble is empty.
            if (pos == 0 && isBelowRoot()) {
                return "";
            }
            // The first character of the name, with all digits grouped under "#".
            char c = fileList.get(pos).getName().charAt(0);
            if (Character.isDigit(c)) {
                return "#";
            }
            return Character.toString(c);
        }
        return "";
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private File currentFile;
        private final LinearLayout file;
        private final ImageView fileCover;
        private final TextView fileName;
        private final TextView fileSubtitle;
        private final TextView fileInfo;
        private final ImageView fileAction;

        ViewHolder(View itemView) {
            super(itemView);
            file = itemView.findViewById(R.id.item_row);
            fileCover = itemView.findViewById(R.id.item_cover);
            fileName = itemView.findViewById(R.id.item_title);
            fileSubtitle = itemView.findViewById(R.id.item_subtitle);
            fileInfo = itemView.findViewById(R.id.item_info);
            fileAction = itemView.findViewById(R.id.item_action);
        }
    }
}
