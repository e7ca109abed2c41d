// Stand-in for the aditya file browser's FileChooser: lists matching files under external storage and returns the chosen ones.
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import unnamed.FileChooserOptions;

public class FileChooser extends Activity {
    private final ArrayList<File> files = new ArrayList<File>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean multiple = getIntent().getIntExtra("SELECTION_MODE", 0) == FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal();
        Set<String> allowed = new HashSet<String>();
        String extensions = getIntent().getStringExtra("ALLOWED_FILE_EXTENSIONS");
        if (extensions != null) {
            for (String extension : extensions.split(";")) {
                if (extension.trim().length() > 0) {
                    allowed.add(extension.trim().toLowerCase(Locale.US));
                }
            }
        }
        File root = Environment.getExternalStorageDirectory();
        collect(root, allowed);
        ArrayList<String> labels = new ArrayList<String>();
        for (File file : files) {
            labels.add(file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, labels));
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView empty = new TextView(this);
        empty.setText("No files found");
        empty.setPadding(24, 24, 24, 24);
        layout.addView(empty);
        listView.setEmptyView(empty);
        if (multiple) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            Button ok = new Button(this);
            ok.setText("OK");
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnChecked();
                }
            });
            layout.addView(ok);
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(files.get(position))));
                    finish();
                }
            });
        }
        setContentView(layout);
    }

    private void collect(File dir, Set<String> allowed) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, allowed);
            } else {
                String name = child.getName();
                int dot = name.lastIndexOf('.');
                if (allowed.isEmpty() || (dot >= 0 && allowed.contains(name.substring(dot + 1).toLowerCase(Locale.US)))) {
                    files.add(child);
                }
            }
        }
    }

    private void returnChecked() {
        ArrayList<Uri> selected = new ArrayList<Uri>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < files.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(Uri.fromFile(files.get(i)));
            }
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("SELECTED_ITEMS", selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
