/*
 * Shows a dialog for picking or naming a settings file under external storage and passes the
 * chosen File to a caller-supplied listener. show() builds the view and a FileAdapter, which lists
 * the current folder and doubles as the list's click handler. Navigation, the filename field and
 * the OK button share static state, so _folder persists between dialogs and a later show() starts
 * where the last one left off. The OK handler and text watcher are attached in the dialog's show
 * listener, because the positive button exists only once the dialog is shown.
 */
package rs.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import rs.corelibrary.R;

public class FileBrowseDialog
{
	private static final String ROOT = "/";
	/**
	 * Current folder, shared by the adapter and the OK handler; update() rewrites it on every
	 * navigation.
	 */
	private static File _folder = Environment.getExternalStorageDirectory();
	/**
	 * Filename field of the most recently shown dialog; each show() replaces it.
	 */
	private static TextView file;
	private static FileAdapter ADAPTER;

	@SuppressLint ("InflateParams")
	public static void show(Context context, final OnFileSelectedListener listener, final boolean createNew)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater i = LayoutInflater.from(context);
		View view = i.inflate(R.layout.file_browser, null);
		file = view.findViewById(R.id.ed_filename);
		// When picking an existing file the field is read-only and starts empty, so OK stays
		// disabled until a list entry fills it in through setText.
		file.setEnabled(createNew);
		if (createNew)
			file.setText("settings.json");
		builder.setView(view);
		// A null listener here is replaced in onShow, so OK dismisses only through that handler.
		builder.setPositiveButton(android.R.string.ok, null);
		ListView list = view.findViewById(R.id.lv_folders);
		ADAPTER = new FileAdapter(context);
		list.setAdapter(ADAPTER);
		list.setOnItemClickListener(ADAPTER);
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				final View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				ok.setEnabled(!FileBrowseDialog.file.getText().toString().isEmpty());
				ok.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						// The name is resolved against the folder shown at the moment OK is
						// pressed.
						listener.onFileSelected(new File(FileBrowseDialog._folder,
								FileBrowseDialog.file.getText().toString()), createNew);
					}
				});
				FileBrowseDialog.file.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void afterTextChanged(Editable editable)
					{
						// An empty name disables OK, as it does when the dialog is shown.
						ok.setEnabled(!editable.toString().isEmpty());
					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
					{
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
					{
					}
				});
			}
		});
		dialog.show();
	}

	public interface OnFileSelectedListener
	{
		public void onFileSelected(File file, boolean create);
	}

	private static class FileAdapter extends ArrayAdapter<File> implements AdapterView.OnItemClickListener
	{
		public FileAdapter(Context context)
		{
			super(context, android.R.layout.simple_list_item_1);
			update(_folder);
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			File item = getItem(i);
			// The ".." entry is recognised by name only; going up uses the current folder's parent
			// rather than the entry itself.
			if (item.getName().equals(".."))
				update(_folder.getParentFile());
			else if (item.isDirectory())
				update(item);
			else
				file.setText(item.getName());
		}

		/**
		 * Rebuilds the list for folder f: "..", then writable directories, then files ending in
		 * ".json", each group in listFiles order. If listFiles returns null, for example for an
		 * unreadable folder, only ".." remains.
		 */
		public void update(File f)
		{
			_folder = f;
			clear();
			// no parent entry at the file system root
			if (!ROOT.equals(f.getPath()))
				add(new File(".."));
			if (f.listFiles() != null)
			{
				for (File file : f.listFiles())
					if (file.isDirectory() && file.canWrite())
						add(file);
				for (File file : f.listFiles())
					if (!file.isDirectory() && file.getName().endsWith(".json"))
						add(file);
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			// ArrayAdapter would show toString(), which is the full path; the name is shown
			// instead.
			view = super.getView(i, view, viewGroup);
			TextView t = (TextView) view;
			t.setText(getItem(i).getName());
			return view;
		}
	}
}
