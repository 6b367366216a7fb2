/*
 * Shows a file or folder chooser inside an AlertDialog. The constructor builds the dialog around a
 * ListView and lists the external storage root. Each item click either moves into a folder through
 * refresh or, in File mode, reports the file to the listener and closes the dialog. refresh is the
 * only place that rewrites currentPath, the title and the list, so getChosenFile resolves clicked
 * names against the folder last shown. In Directory mode only folders are listed, and the positive
 * button reports currentPath to the folder listener.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class filepicker {

    /**
     * File lets a click on a file finish the choice; Directory lists only folders and adds two
     * buttons, one of which returns the folder being shown.
     */
    public enum ChooseType {
        File, Directory
    }

    private FileSelectedListener fileListener;

    private FolderSelectedListener folderListener;

    private final Activity activity;
    private ListView list;
    /**
     * Folder last passed to refresh, even one that does not exist; the positive button and
     * getChosenFile both read it.
     */
    private File currentPath;

    // filter on file extension
    private String extension = null;
    /**
     * Lower-cased substring matched against file names, used only while extension is null.
     */
    private String searchkeyword = "";

    public void setExtension(String extension) {
        // Lower-cased so the lower-cased endsWith test in refresh matches, e.g. "PDF" becomes
        // "pdf"; nothing is refreshed here, so it applies from the next listing.
        this.extension = (extension == null) ? null : extension.toLowerCase();
    }

    public void setSearchKeyword(String keyword) {
        // keyword must not be null, since its length is read straight away.
        searchkeyword = (keyword.length() == 0) ? "" : keyword.toLowerCase();
        refresh(currentPath); // the constructor already listed the start folder unfiltered
    }

    // file selection event handling
    public interface FileSelectedListener {
        void fileSelected(File file);
    }
    public filepicker setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    // folder selection event handling
    public interface FolderSelectedListener {
        void folderSelected(File folder);
    }
    public filepicker setFolderListener(FolderSelectedListener folderListener) {
        this.folderListener = folderListener;
        return this;
    }

    ChooseType choosetype;
    Button btnok,btncancel;
    AlertDialog dialog;
    /**
     * Listeners may be set after construction, because the click handlers read the listener fields
     * only when a click happens.
     */
    public filepicker(Activity activity, ChooseType type) {
        this.choosetype=type;
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Only Directory mode gets buttons; in File mode a file click is what ends the choice.
        if(type.equals(ChooseType.Directory))
        {
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    if (folderListener != null) {
                        // If the user never navigated, this is the external storage root listed by
                        // the constructor.
                        folderListener.folderSelected(currentPath);
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            dialog.dismiss();
                        }
                    });

        }


        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v=inflater.inflate(R.layout.folderpicker, null);

        Rect displayRectangle = new Rect();
        Window win = activity.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The minimum size is 90% of the visible frame, e.g. a visible 1080x1920 gives at least
        // 972x1728 pixels.
        v.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
        v.setMinimumHeight((int)(displayRectangle.height() * 0.9f));
        builder.setView(v);
        // The dialog must exist before the first refresh, because refresh sets its title.
        dialog=builder.create();
        list=(ListView)v.findViewById(R.id.tblview);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fileChosen = (String) list.getItemAtPosition(position);
                File chosenFile = getChosenFile(fileChosen);
                // A click on the parent row resolves to the parent folder, so it also lands here
                // and moves up a level.
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    // Directory mode never lists files, so a click on a non-folder there does
                    // nothing.
                    if(choosetype.equals(ChooseType.File))
                    {
                        if (fileListener != null) {
                            fileListener.fileSelected(chosenFile);
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        refresh(Environment.getExternalStorageDirectory());
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Sort, filter and display the files for the given path.
     */
    private void refresh(File path) {
        this.currentPath = path;
        // For a missing path the old list and title stay on screen, while currentPath already
        // points at the missing folder.
        if (path.exists()) {
            File[] dirs = path.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Only readable folders are listed, in both modes.
                    return file.isDirectory() && file.canRead();
                }
            });
            // listFiles gives null for a folder whose listing is denied, e.g. without storage permission.
            if (dirs == null) dirs = new File[0];
            File[] files = new File[0];
            if(choosetype.equals(ChooseType.File)) {

                // filter
                files = path.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {

                        if (!file.isDirectory() && file.canRead()) {
                            boolean matches = false;
                            // The extension wins over the keyword: with both set, only the
                            // extension is checked, e.g. extension "txt" and keyword "bus" accept
                            // "notes.txt" and reject "bus.csv".
                            if (extension == null) {
                                if (searchkeyword.length() > 0) {
                                    matches = file.getName().toLowerCase().contains(searchkeyword);

                                } else {
                                    matches = true;
                                }
                            } else {
                                matches = file.getName().toLowerCase().endsWith(extension);
                            }
                            return matches;
                        } else {
                            return false;
                        }
                    }
                });
                if (files == null) files = new File[0];
            }

// convert to an array
            int i = 0;
            String[] fileList;
            // The array size depends on the parent row: a filesystem root has none, and neither
            // does the external storage root. Everywhere else slot 0 holds PARENT_DIR and i starts
            // at 1.
            if (path.getParentFile() == null) {
                fileList = new String[dirs.length + files.length];
            } else if(!Environment.getExternalStorageDirectory().toString().equalsIgnoreCase(currentPath.toString())) {
                fileList = new String[dirs.length + files.length + 1];
                fileList[i++] = PARENT_DIR;
            }
            else
            {
                fileList = new String[dirs.length + files.length ];
            }

            // Folders come first and files after, each group sorted by path name.
            Arrays.sort(dirs);
            Arrays.sort(files);
            for (File dir : dirs) {
                fileList[i++] = dir.getName();
            }
            for (File file : files) {
                fileList[i++] = file.getName();
            }

// refresh the user interface
            dialog.setTitle(currentPath.getPath());
            // Each refresh installs a new adapter, and single-line rows keep long names from
            // wrapping.
            list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, fileList) {
                @Override
                public View getView(int pos, View view, ViewGroup parent) {
                    view = super.getView(pos, view, parent);
                    ((TextView) view).setSingleLine(true);
                    return view;
                }
            });
        }
    }
    /**
     * Maps a list label back to a File: the parent label goes up one level, and any other name is
     * resolved inside currentPath.
     */
    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR)) {
            return currentPath.getParentFile();
        } else {
            return new File(currentPath, fileChosen);
        }
    }

    /**
     * Label of the row that goes up a level; getChosenFile recognises it by exact text equality.
     */
    private final static String PARENT_DIR = ".. 回上層目錄";
}
