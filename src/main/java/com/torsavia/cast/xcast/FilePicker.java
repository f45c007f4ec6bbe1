/*
 * A folder browser built on one RecyclerView that swaps between two adapters, with the field
 * currentDir deciding which one is live and how clicks, Up and back are read. The constructor
 * gathers the storage roots before any dialog exists, and show must build the dialog first,
 * because showRoots and open both retitle it and toggle its neutral button. Every move, from the
 * first screen to each click, Up or back, goes through open or showRoots, which keep currentDir,
 * the adapter, the title and the button in step.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import unnamed.BaseItemAdapter;
import unnamed.FolderAdapter;
import unnamed.FolderExplorerAdapter;
import unnamed.MediaUtils;

/**
 * File-choosing dialog. It lists the storage roots (FolderAdapter), then the folders and files of
 * the opened folder that the filter accepts (FolderExplorerAdapter). Tapping a folder opens it,
 * tapping a file hands its path to the listener and closes the dialog; "Up" and the back key go to
 * the parent folder, and from a storage root back to the roots.
 */
public class FilePicker implements BaseItemAdapter.ItemClickListener {

    public interface FileSelectListener {
        void onFileSelected(String path);
    }

    /**
     * Opens in the folder of startPath (the folder itself, or the folder holding the file), or on
     * the storage roots when there is no such folder.
     */
    public static void pickFile(Activity activity, String startPath, FileFilter filter, FileSelectListener listener) {
        // For a missing, finishing or destroyed activity the call does nothing, and the listener
        // is never called.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new FilePicker(activity, filter, listener).show(startPath);
    }

    private final Activity activity;
    private final FileFilter filter;
    private final FileSelectListener listener;
    /**
     * Storage roots in the order found, without duplicates; rootOf and up also use this list to
     * recognise a root.
     */
    private final ArrayList<File> roots = new ArrayList<>();
    private final RecyclerView list;
    private final FolderAdapter rootAdapter = new FolderAdapter();
    private final FolderExplorerAdapter folderAdapter = new FolderExplorerAdapter();
    private AlertDialog dialog;
    /** The folder shown, or null while the storage roots are shown. */
    private File currentDir;

    private FilePicker(Activity activity, FileFilter filter, FileSelectListener listener) {
        this.activity = activity;
        this.filter = filter;
        this.listener = listener;
        // The primary external storage is added first, so it heads the root list.
        addRoot(Environment.getExternalStorageDirectory());
        // Each storage volume has an app folder at <root>/Android/data/<package>/files.
        for (File dir : ContextCompat.getExternalFilesDirs(activity, null)) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                // The app folder is cut back to its volume, e.g.
                // "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0", which
                // matches the primary root and is dropped by addRoot; when "/Android/" is not
                // found (index -1) or sits at index 0, the app folder itself is used.
                int cut = path.indexOf("/Android/");
                addRoot(cut > 0 ? new File(path.substring(0, cut)) : dir);
            }
        }
        rootAdapter.setItems(roots);
        rootAdapter.setClickListener(this);
        folderAdapter.setClickListener(this);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
    }

    private void addRoot(File root) {
        // Null entries, non-folders and roots already listed are skipped; File.equals compares
        // paths, so one path seen twice is added once.
        if (root != null && root.isDirectory() && !roots.contains(root)) {
            roots.add(root);
        }
    }

    private void show(String startPath) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.select_file)
                .setView(list)
                .setNeutralButton(R.string.folder_up, null)
                .setNegativeButton(R.string.cancel, null)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                        // A key other than back, or back while the roots are shown, is not
                        // consumed, so the dialog handles it itself.
                        if (keyCode != KeyEvent.KEYCODE_BACK || currentDir == null) {
                            return false;
                        }
                        // Both the down and the up events are consumed, but only the up event
                        // moves, so one press goes up one level.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            up();
                        }
                        return true;
                    }
                })
                .show();
        // Set after show so the button goes up a folder without closing the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                up();
            }
        });
        // A path to a file starts in its parent, e.g. "/sdcard/Movies/a.mp4" opens
        // "/sdcard/Movies"; a null path, or a parent that is not a folder, falls back to the
        // roots.
        File start = startPath == null ? null : new File(startPath);
        if (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        if (start != null && start.isDirectory()) {
            open(start);
        } else {
            showRoots();
        }
    }

    private void showRoots() {
        currentDir = null;
        list.setAdapter(rootAdapter);
        dialog.setTitle(R.string.select_file);
        // The root list has nothing above it, so the Up button is hidden there.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    private void open(File dir) {
        currentDir = dir;
        // listFiles returns null when the folder cannot be read, and that becomes an empty list.
        File[] files = dir.listFiles(filter);
        ArrayList<File> items = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        // Folders first, then by name.
        Collections.sort(items, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    // A folder sorts before a file whatever the names; otherwise names compare
                    // ignoring case, so "apple" comes before "Zoo".
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        File root = rootOf(dir);
        // The listing counts as removable storage when its root is not internal storage; a folder
        // under no root counts as not.
        folderAdapter.setSdCard(root != null && !MediaUtils.isInternalStorage(root));
        folderAdapter.setItems(items);
        list.setAdapter(folderAdapter);
        dialog.setTitle(dir.getAbsolutePath());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
    }

    private File rootOf(File dir) {
        String path = dir.getAbsolutePath();
        for (File root : roots) {
            // Roots are tried in list order and the first match wins; the separator check keeps
            // root "/storage/ab" from claiming "/storage/abc".
            if (path.equals(root.getAbsolutePath()) || path.startsWith(root.getAbsolutePath() + File.separator)) {
                return root;
            }
        }
        return null;
    }

    private void up() {
        if (currentDir == null) {
            return;
        }
        File parent = currentDir.getParentFile();
        // From a root, from the top of the file system, or when the parent cannot be read, Up
        // returns to the root list instead of opening a folder.
        if (roots.contains(currentDir) || parent == null || !parent.canRead()) {
            showRoots();
        } else {
            open(parent);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // With currentDir null the index belongs to the root adapter, otherwise to the folder
        // adapter.
        if (currentDir == null) {
            open((File) rootAdapter.getItem(position));
            return;
        }
        File file = (File) folderAdapter.getItem(position);
        if (file.isDirectory()) {
            open(file);
        } else {
            // The dialog closes before the listener runs, and the listener gets an absolute path.
            dialog.dismiss();
            if (listener != null) {
                listener.onFileSelected(file.getAbsolutePath());
            }
        }
    }
}
