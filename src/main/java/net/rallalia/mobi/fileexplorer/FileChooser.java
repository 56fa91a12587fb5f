/*
 * Shows one folder at a time, starting at the external storage root, and lets the user go up
 * through "..", go into folders, or pick a file. showDirectory builds entries and the shown names
 * together, so a tapped row position indexes the matching File. Picking a file ends the activity
 * with RESULT_OK, with the folder and name as extras; leaving with back returns no result data.
 */
package net.rallalia.mobi.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rallalia.mobi.R;

/**
 * Lets the user walk the folders of the storage and pick one file. The result carries the folder
 * in "GetPath" and the file name in "GetFileName".
 */
public class FileChooser extends Activity {

    /**
     * Kept in step with the shown names: index i of both refers to the same row.
     */
    private final List<File> entries = new ArrayList<>();
    private File currentDir;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        listView = (ListView) findViewById(R.id.listView_files);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                // Folders, including the ".." entry, open in place without adding screens, so back
                // leaves the chooser instead of going up a level.
                if (file.isDirectory()) {
                    showDirectory(file);
                } else {
                    Intent result = new Intent();
                    result.putExtra("GetPath", currentDir.getAbsolutePath());
                    result.putExtra("GetFileName", file.getName());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        // onCreate always starts here, even when the activity is created again.
        showDirectory(Environment.getExternalStorageDirectory());
    }

    /**
     * Lists ".." (when there is a parent), then the folders, then the files, each by name.
     */
    private void showDirectory(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();

        // Only a filesystem root has no parent, so ".." can lead above the storage root.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }

        List<File> children = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null for a folder that cannot be read; it is shown empty.
        if (files != null) {
            children.addAll(Arrays.asList(files));
        }
        Collections.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folders sort before files, and names within each group compare ignoring case;
                // for example, "b/" comes before "C/", which comes before "a.txt".
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File child : children) {
            entries.add(child);
            // A trailing slash marks folders in the list.
            names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
        }

        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
