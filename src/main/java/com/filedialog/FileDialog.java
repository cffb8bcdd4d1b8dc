/*
 * Browses folders in a ListView and returns a chosen path. prikazi refills files and adapter in
 * step, and a row tap either descends into a folder or hands the file to vrati. vrati returns the
 * absolute path and finishes the activity. With NEW_FILE set, a name field and an OK button above
 * the list build a new file in currentDir.
 */
package com.filedialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Picks a file, or with NEW_FILE names a new one, starting in START_PATH. The chosen absolute
 * path is returned in RES_FILENAME with RESULT_OK.
 */
public class FileDialog extends Activity
{
	/**
	 * Intent extra keys. Because they are private, callers must pass the same literal strings.
	 */
	private static final String START_PATH = "START_PATH";
	private static final String NEW_FILE = "NEW_FILE";
	private static final String NEW_FILENAME = "NEW_FILENAME";
	private static final String RES_FILENAME = "RES_FILENAME";
	private static final String PARENT = "..";
	
	private File currentDir;
	/**
	 * Parallel to adapter: row i shows the label for files.get(i), and the click handler depends
	 * on that.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private EditText edNaziv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// Novi file: naziv i potvrda iznad liste.
		if (getIntent().getBooleanExtra(NEW_FILE, false))
		{
			edNaziv = new EditText(this);
			edNaziv.setSingleLine(true);
			edNaziv.setText(getIntent().getStringExtra(NEW_FILENAME));
			layout.addView(edNaziv);
			Button btnOk = new Button(this);
			btnOk.setText(android.R.string.ok);
			btnOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A blank name is ignored. The name is resolved against the folder being
					// shown, without checking whether it exists.
					String naziv = edNaziv.getText().toString().trim();
					if (naziv.length() > 0)
						vrati(new File(currentDir, naziv));
				}
			});
			layout.addView(btnOk);
		}
		
		ListView lv = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				File f = files.get(position);
				if (f.isDirectory())
					prikazi(f);
				else
					vrati(f);
			}
		});
		// Zero height with weight 1 lets the list take the space left under the name field and
		// button.
		layout.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		
		String start = getIntent().getStringExtra(START_PATH);
		prikazi(start != null ? new File(start) : Environment.getExternalStorageDirectory());
	}
	
	/** Lists dir: the parent first, then folders, then files, each sorted by name. */
	private void prikazi(File dir)
	{
		currentDir = dir;
		setTitle(dir.getAbsolutePath());
		files.clear();
		adapter.clear();
		// A root has no parent, so it gets no .. row.
		if (dir.getParentFile() != null)
		{
			files.add(dir.getParentFile());
			adapter.add(PARENT);
		}
		File[] list = dir.listFiles();
		// listFiles is null for unreadable paths or non-folders; only the .. row remains then.
		if (list != null)
		{
			// File sorts by pathname, which within one folder means by name, case-sensitive on
			// Android.
			Arrays.sort(list);
			for (File f : list)
				if (f.isDirectory())
				{
					files.add(f);
					adapter.add(f.getName() + "/");
				}
			for (File f : list)
				if (!f.isDirectory())
				{
					files.add(f);
					adapter.add(f.getName());
				}
		}
	}
	
	private void vrati(File f)
	{
		Intent data = new Intent();
		data.putExtra(RES_FILENAME, f.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}
}
