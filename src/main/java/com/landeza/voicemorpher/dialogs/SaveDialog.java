/*
 * Opens a dialog with a name field. Save moves the file at filePath to AppPaths.appDir followed by
 * the typed name and the extension, then closes the dialog; Cancel only closes it.
 */
package com.landeza.voicemorpher.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.landeza.voicemorpher.AppPaths;
import com.landeza.voicemorpher.R;

import java.io.File;

/**
 * Asks for a name and moves the file to AppPaths.appDir under that name and the extension.
 */
public final class SaveDialog {

	private final Context context;
	private final String filePath;
	private final String extension;

	public SaveDialog(Context context, String filePath, String extension) {
		this.context = context;
		this.filePath = filePath;
		this.extension = extension;
	}

	public void open() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle("Save");
		final EditText name = (EditText) dialog.findViewById(R.id.tbName);

		dialog.findViewById(R.id.bSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming makes a name of only spaces count as empty, so it is refused below.
				String typed = name.getText().toString().trim();
				// An empty name is refused and the dialog stays open.
				if (typed.length() == 0) {
					Toast.makeText(context, "Please type a name", Toast.LENGTH_SHORT).show();
					return;
				}
				// The target is built by plain string joining, so "my voice" with ".wav" becomes
				// appDir followed by "my voice.wav"; spaces inside the name are kept because only
				// the ends are trimmed.
				new File(filePath).renameTo(new File(AppPaths.appDir + typed + extension));
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.bCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
