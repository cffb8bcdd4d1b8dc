/*
 * Lets the user back up the app database to a file, restore it from a file, and optionally e-mail
 * the zipped backup. On Android 11 (API R) and later, the system document picker supplies content
 * URIs, and the activity copies data between the picked URI and a private temp file in the app's
 * files dir. Older versions use a plain path typed in or chosen with FileDialog. Each button opens
 * a confirmation dialog fragment, which calls doBackup or doRestore on the hosting activity. A
 * MailTask started after a backup survives rotation through the non-configuration instance and is
 * reattached in onCreate.
 */
package com.talvitro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.db.FiskalDB;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.EmailDialog;
import com.dialogs.MsgDialogFragment;
import com.filedialog.FileDialog;
import com.norsator.mail.Mail;
import com.norsator.mail.MailTask;
import com.jalrenix.FiskalParams;
import com.util.KontoUtil;
import com.util.MsgBox;
import com.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class Backup extends FragmentActivity implements EmailDialog.OnEmailListener, MailTask.OnMailTaskFinishedListener {
	private Button btnBackup = null;
	private Button btnRestore = null;
	private Button btnBackOdabir = null;
	private Button btnRestOdabir = null;
	private EditText edBackupFile = null;
	private EditText edRestoreFile = null;
	/**
	 * Request codes that onActivityResult uses to decide whether a picked file goes into the
	 * backup field or the restore field.
	 */
	private final int BACKUP_FILE_REQ = 1;
	private final int RESTORE_FILE_REQ = 2;
	/**
	 * File the database is written to. On API R+ this is the private temp file backTemp; otherwise
	 * it is the path from the field. onEmailEntered zips this file, so it must be set before the
	 * e-mail dialog appears.
	 */
	private File backupFile = null;
	/**
	 * Mail send in progress. It is handed to the next activity instance on rotation and cleared in
	 * onMailFinished.
	 */
	private MailTask mailTask = null;
	/**
	 * On API R+, the string form of the document URI chosen for the backup; doBackup copies the
	 * temp file to it.
	 */
	private String backupUri = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);
		// Reattaches a MailTask carried over from the previous instance, so its finish or error
		// callbacks reach this activity.
		attachTask();
		// backupFile and the picked document's URI come back from saved state, so a backup
		// confirmation or e-mail dialog still open after a rotation works with them.
		if (savedInstanceState != null) {
			backupFile = (File) savedInstanceState.getSerializable("backupFile");
			backupUri = savedInstanceState.getString("backupUri");
		}
		getComponents();
		// On API R+ the field will hold a picker URI, so it starts empty. Older versions prefill a
		// timestamped path under FiskalParams.backupDir.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			edBackupFile.setText("");
		} else {
			edBackupFile.setText(getBackupPath());
		}
		btnBackOdabir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(intent, BACKUP_FILE_REQ);
				} else {
					Intent dialog = new Intent(Backup.this, FileDialog.class);
					Bundle b = new Bundle();
					// Suggested name for the new file: the last path segment of the typed path, or
					// a fresh backup_<timestamp> name when the field is blank.
					b.putString("NEW_FILENAME", (edBackupFile.getText().toString().trim().length() > 0 ? new File(edBackupFile.getText().toString()) : new File(getRelativeBackupFileName())).getName());
					b.putString("START_PATH", FiskalParams.backupDir);
					b.putBoolean("NEW_FILE", true);
					dialog.putExtras(b);
					startActivityForResult(dialog, BACKUP_FILE_REQ);
				}
			}
		});
		btnBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// The field holds the picked document URI. The database is first written to
					// backTemp, and doBackup then copies that file to this URI.
					backupUri = edBackupFile.getText().toString();
					File filesDir = FiskalApp.getContext().getFilesDir();
					backupFile = new File(filesDir, "backTemp");
				} else {
					backupFile = new File(edBackupFile.getText().toString());
				}
				// Nothing is written until the user confirms in BackupDialog.
				BackupDialog.newInstance(backupFile).show(getSupportFragmentManager(), "dialog-backup");
			}
		});
		btnRestOdabir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(intent, RESTORE_FILE_REQ);
				} else {
					Intent dialog = new Intent(Backup.this, FileDialog.class);
					Bundle b = new Bundle();
					b.putString("START_PATH", FiskalParams.backupDir);
					dialog.putExtras(b);
					startActivityForResult(dialog, RESTORE_FILE_REQ);
				}
			}
		});
		btnRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// FiskalDB.restore takes a File, so the picked document is first copied into
					// the private file restorcic. A copy failure shows the error and stops before
					// any dialog.
					Uri uri = Uri.parse(edRestoreFile.getText().toString());
					try {
						File filesDir = FiskalApp.getContext().getFilesDir();
						File restoreFile = new File(filesDir, "restorcic");
						try {
							// Copy the chosen document into a local file before restoring
							try (InputStream in = FiskalApp.getContext().getContentResolver().openInputStream(uri);
									OutputStream out = new FileOutputStream(restoreFile)) {
								FileUtils.copy(in, out);
							}
						} catch (IOException e) {
							e.printStackTrace();
							MsgBox.show(Backup.this, String.format("Restore podatak nije uspio!\nGreška: %s", e.getMessage()));
							return;
						}
						// Only an admin may restore; anyone else gets a warning and no
						// confirmation dialog.
						if (!FiskalParams.getProdavac().isAdmin()) {
							MsgDialogFragment.newInstance("Upozorenje", "Restore može raditi samo administrator!").show(getSupportFragmentManager(), "dialog-admin");
							return;
						}
						RestoreDialog dlg = RestoreDialog.newInstance(restoreFile);
						dlg.show(getSupportFragmentManager(), "dialog-restore");

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Pre-R path: the typed file must exist before the confirmation is offered.
					File file = new File(edRestoreFile.getText().toString());
					if (!file.exists()) {
						MsgBox.show(Backup.this, String.format("Datoteka %s ne postoji. Trebate zadati postojeću datoteku.", file.getPath()));
						return;
					}
					if (!FiskalParams.getProdavac().isAdmin()) {
						MsgDialogFragment.newInstance("Upozorenje", "Restore može raditi samo administrator!").show(getSupportFragmentManager(), "dialog-admin");
						return;
					}
					RestoreDialog dlg = RestoreDialog.newInstance(file);
					dlg.show(getSupportFragmentManager(), "dialog-restore");
				}
			}
		});
	}

	private void attachTask() {
		// Holds whatever onRetainCustomNonConfigurationInstance returned in the previous instance.
		// Only a MailTask is picked up; anything else is ignored.
		Object o = getLastCustomNonConfigurationInstance();
		if (o == null) return;
		if (o instanceof MailTask) {
			mailTask = (MailTask) o;
			mailTask.attach(this);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the running task from this instance before handing it on; attachTask in the
		// next instance calls attach.
		if (mailTask != null) {
			mailTask.detach();
			return (mailTask);
		}
		return (null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match the ones read in onCreate.
		outState.putSerializable("backupFile", backupFile);
		outState.putString("backupUri", backupUri);
	}

	private void getComponents() {
		btnBackup = (Button) findViewById(R.id.btnBackup);
		btnBackOdabir = (Button) findViewById(R.id.btnBackOdabir);
		btnRestore = (Button) findViewById(R.id.btnRestore);
		btnRestOdabir = (Button) findViewById(R.id.btnRestOdabir);
		edBackupFile = (EditText) findViewById(R.id.edBackupFile);
		edRestoreFile = (EditText) findViewById(R.id.edRestoreFile);
	}

	private String getRelativeBackupFileName() {
		// Gives names such as backup_ followed by yyyyMMddHHmmss in local time. Two backups in the
		// same second therefore get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String backUpName = "backup" + "_" + sdf.format(new Date());
		return backUpName;
	}

	private String getBackupPath() {
		// Default full path: backupDir, the platform separator, then the timestamped name.
		return FiskalParams.backupDir + File.separator + getRelativeBackupFileName();
	}

	@Override
	public void onActivityResult(int iRequest, int iResult, Intent if_Intent) {
		// Both requests fill their field the same way: the content URI from getDataString on API
		// R+, or FileDialog's RES_FILENAME extra otherwise. A cancelled pick or missing data
		// leaves the field unchanged.
		switch (iRequest) {
			case BACKUP_FILE_REQ:
				if (iResult == RESULT_OK && if_Intent != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						String file = if_Intent.getDataString();
						if (file != null) {
							edBackupFile.setText(file);
						}
					} else {
						String file = if_Intent.getStringExtra("RES_FILENAME");
						if (file != null) {
							edBackupFile.setText(file);
						}
					}
				}
				break;
			case RESTORE_FILE_REQ:
				if (iResult == RESULT_OK && if_Intent != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						String file = if_Intent.getDataString();
						if (file != null) {
							edRestoreFile.setText(file);
						}
					} else {
						String file = if_Intent.getStringExtra("RES_FILENAME");
						if (file != null) {
							edRestoreFile.setText(file);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onEmailEntered(DialogFragment dlg, String email) {
		// The zip sits beside the backup with a .zip suffix, e.g. backTemp becomes backTemp.zip. A
		// zip failure shows a message and sends nothing.
		String outFile = backupFile.getAbsolutePath() + ".zip";
		try {
			ZipUtil.zip(new String[] { backupFile.getAbsolutePath() }, outFile);
		} catch (IOException e) {
			MsgDialogFragment.newInstance("Nije moguće poslati mail jer sažimanje nije uspjelo!").show(getSupportFragmentManager(), "dialog-zip-error");
			return;
		}
		Mail m = new Mail();
		m.setParams(FiskalParams.getMailParams());
		m.setTo(email);
		m.setSubject("Backup podataka od " + FiskalParams.formatDate(new DateTime()));
		m.setBody("Ovo je poruka u čijem se privitku nalazi sigurnosna kopija podataka s Vašeg mobilnog uređaja.");
		// An attachment error is only logged; the mail is still built and sent.
		try {
			m.addAttachment(outFile, "Backup.zip");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Passing this makes the activity the listener, so the result arrives in onMailFinished or
		// onMailError.
		mailTask = new MailTask(this);
		mailTask.execute(m);
	}

	@Override
	public void onMailFinished() {
		// Clearing the task means a later rotation has nothing to retain.
		mailTask = null;
		MsgDialogFragment.newInstance("Mail je uspješno poslan!").show(getSupportFragmentManager(), "dialog-mail-ok");
	}

	@Override
	public void onMailError(Exception e) {
		MsgDialogFragment.newInstance("Greška prilikom slanja maila. " + KontoUtil.formatException(e)).show(getSupportFragmentManager(), "dialog-mail-error");
	}

	private void doBackup(File backupFile) {
		// Stored so that onEmailEntered zips the file just written.
		this.backupFile = backupFile;
		FiskalDB db = new FiskalDB(FiskalApp.getContext());
		try {
			db.backup(backupFile);
			try {
				// The change-log entry is best-effort: any exception is swallowed and does not
				// change the backup outcome.
				new Promjene(VrstaPromjene.BACKUP, FiskalParams.getProdavac().getIme(), "Izvršen backup. File: " + backupFile.getPath()).upisi(FiskalParams.writeDB);
			} catch (Exception e) {
			}
			// Copies the temp backup to the picked document. A copy error is shown instead of the
			// e-mail dialog, which reports the backup as made.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				try {
					Uri uri = Uri.parse(backupUri);
					try (InputStream in = new FileInputStream(backupFile);
							OutputStream out = FiskalApp.getContext().getContentResolver().openOutputStream(uri)) {
						FileUtils.copy(in, out);
					}
				} catch (Exception e) {
					e.printStackTrace();
					MsgDialogFragment.newInstance("Greška prilikom backupa podataka. Opis: " + e.getMessage()).show(getSupportFragmentManager(), "dialog-backerror");
					return;
				}
			}
			// Display dialog to offer sending backup to e-mail
			EmailDialog dialog = EmailDialog.newInstance();
			dialog.setTitle("Backup uspješno izvršen. Ako želite sigurnosnu kopiju poslati na e-mail, unesite e-mail. U suprotnom idite na Odustani.");
			dialog.setDefaultEmail(FiskalParams.getMailParams().getAdresa());
			dialog.show(getSupportFragmentManager(), "dialog-mail");
		} catch (IOException e) {
			MsgDialogFragment.newInstance("Greška prilikom backupa podataka. Opis: " + e.getMessage()).show(getSupportFragmentManager(), "dialog-backerror");
		}
	}

	private void doRestore(File restoreFile) {
		FiskalDB db = new FiskalDB(FiskalApp.getContext());
		try {
			db.restore(restoreFile);
			try {
				// As with backup, a failure to log the restore is ignored.
				new Promjene(VrstaPromjene.RESTORE, FiskalParams.getProdavac().getIme(), "Izvršen restore. Ime file-a: " + restoreFile.getPath()).upisi(FiskalParams.writeDB);
			} catch (Exception e) {
			}
			// Ask the caller to shut the application down
			Intent returnIntent = new Intent();
			// The shutdown extra goes back to the starting activity, in line with the dialog's
			// warning that the app closes itself after a restore.
			returnIntent.putExtra("shutdown", true);
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (IOException e) {
			MsgDialogFragment.newInstance("Greška prilikom vraćanja podataka. Opis: " + e.getMessage()).show(getSupportFragmentManager(), "dialog-resterror");
		}
	}

	/**
	 * Confirmation before restoring. restoreFile lives in a field rather than in arguments, so it
	 * survives rotation only because the fragment is retained.
	 */
	public static class RestoreDialog extends DialogFragment {
		private File restoreFile = null;

		public RestoreDialog() {
			super();
		}

		public static RestoreDialog newInstance(File restoreFile) {
			RestoreDialog dlg = new RestoreDialog();
			dlg.restoreFile = restoreFile;
			return dlg;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Don't destroy fragment on orientation change
			setRetainInstance(true);
		}

		@Override
		public void onDestroyView() {
			// Keep the retained dialog from being dismissed on rotation
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Upozorenje");
			dialog.setMessage("Jeste li sigurni da želite vratiti kopiju baze podataka? Svi podaci koje ste unijeli nakon što ste napravili ovu kopiju Vam više neće biti dostupni! Aplikacija će se sama ugasiti nakon vraćanja kopije.");
			// Yes casts the host to Backup, so this dialog must be shown from that activity.
			dialog.setPositiveButton("Da", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int id) {
					((Backup) getActivity()).doRestore(restoreFile);
				}
			});
			// No just closes the dialog, and nothing is restored.
			dialog.setNegativeButton("Ne", null);
			AlertDialog dlg = dialog.create();
			return (dlg);
		}
	}

	/**
	 * Confirmation before writing the backup. Like RestoreDialog, it keeps its file in a field and
	 * relies on being retained across rotation.
	 */
	public static class BackupDialog extends DialogFragment {
		private File backupFile = null;

		public BackupDialog() {
			super();
		}

		public static BackupDialog newInstance(File backupFile) {
			BackupDialog dlg = new BackupDialog();
			dlg.backupFile = backupFile;
			return dlg;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Don't destroy fragment on orientation change
			setRetainInstance(true);
		}

		@Override
		public void onDestroyView() {
			// Keep the retained dialog from being dismissed on rotation
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Upozorenje");
			// On API R+ the target is a picker URI and backupFile is the temp file, so the message
			// names no path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				dialog.setMessage("Jeste li sigurni da želite napraviti sigurnosnu kopiju baze podaka u datoteku?");
			} else {
				dialog.setMessage("Jeste li sigurni da želite napraviti sigurnosnu kopiju baze podaka u datoteku " + backupFile.getPath() + "?");
			}
			// Yes hands the same File to doBackup on the hosting Backup activity.
			dialog.setPositiveButton("Da", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int id) {
					((Backup) getActivity()).doBackup(backupFile);
				}
			});
			dialog.setNegativeButton("Ne", null);
			AlertDialog dlg = dialog.create();
			return (dlg);
		}
	}
}
