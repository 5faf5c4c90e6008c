// Stands in for the multi-image-selector library (picker answering "select_result"), which is not served.
package com.milelin.stubs.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Lists the png/jpg files of the app's files dir and the Pictures dirs, newest first; a tap returns that one path. */
public class ImagePickerActivity extends Activity {
    final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only these three folders and their direct subfolders are scanned, unlike the
        // multi-image-selector library, which lists the images of the device's MediaStore.
        collect(getExternalFilesDir(null), 1);
        collect(getExternalFilesDir(Environment.DIRECTORY_PICTURES), 1);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 1);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long d = b.lastModified() - a.lastModified();
                return d > 0 ? 1 : d < 0 ? -1 : 0;
            }
        });
        List<String> names = new ArrayList<>();
        for (File f : files)
            names.add(f.getName());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> result = new ArrayList<>();
                result.add(files.get(position).getAbsolutePath());
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
                finish();
            }
        });
        setContentView(list);
        if (files.isEmpty())
            Toast.makeText(this, "没有图片", Toast.LENGTH_SHORT).show();
    }

    void collect(File dir, int depth) {
        File[] all = dir == null ? null : dir.listFiles();
        if (all == null)
            return;
        for (File f : all) {
            String n = f.getName().toLowerCase();
            if (f.isDirectory() && depth > 0)
                collect(f, depth - 1);
            else if (f.isFile() && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) && !files.contains(f))
                files.add(f);
        }
    }
}
