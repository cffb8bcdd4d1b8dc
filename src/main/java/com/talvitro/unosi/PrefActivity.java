/*
 * Shows a list of settings rows that other code adds with addPref after onCreate, where the
 * adapter is created. A tapped row runs its own click listener if it has one; otherwise a ListPref
 * opens SpinnerDialog, and a plain Pref does nothing. Pref and ListPref are inner classes, so
 * their row-refreshing setters reach the adapter of the activity that created them. A choice made
 * in SpinnerDialog goes to the row's change listener and is then stored in the ListPref.
 */
package com.talvitro.unosi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dialogs.RetainFragment;
import com.talvitro.R;

import java.util.ArrayList;

public class PrefActivity extends FragmentActivity {
	private ListView lvPref = null;
	private PrefAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pref);

		getComponents();

		lvPref.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PrefAdapter pAdapter = (PrefAdapter) lvPref.getAdapter();
				Pref p = pAdapter.getItem(position);

				// A click listener takes precedence, so a ListPref that has one never opens the
				// choice dialog.
				if (p.clickListener != null) {
					p.clickListener.onClick(p);
				} else {
					if (p instanceof ListPref) {
						SpinnerDialog.newInstance((ListPref) p).show(
								getSupportFragmentManager(), "my-dialog");
					}
				}
			}
		});

		adapter = new PrefAdapter(this, new ArrayList<Pref>());
		lvPref.setAdapter(adapter);
	}

	private void getComponents() {
		lvPref = (ListView) findViewById(R.id.lvPreferences);
	}

	/**
	 * Only valid after onCreate; before that adapter is still null.
	 */
	public void addPref(Pref prf) {
		adapter.add(prf);
	}

	public class Pref {
		private String main;
		private String opis;
		private OnPrefChangeListener changeListener = null;
		private OnPrefClickListener clickListener = null;

		public Pref(String main, String opis, OnPrefClickListener clickListener) {
			super();

			this.main = main;
			this.opis = opis;
			this.clickListener = clickListener;
		}

		public Pref() {
			super();
		}

		public OnPrefChangeListener getChangeListener() {
			return changeListener;
		}

		public void setChangeListener(OnPrefChangeListener changeListener) {
			this.changeListener = changeListener;
		}

		public OnPrefClickListener getClickListener() {
			return clickListener;
		}

		public void setClickListener(OnPrefClickListener clickListener) {
			this.clickListener = clickListener;
		}

		public String getMain() {
			return main;
		}

		public void setMain(String main) {
			this.main = main;
			// Refreshes the list so the row shows the new text at once.
			adapter.notifyDataSetChanged();
		}

		public String getOpis() {
			return opis;
		}

		public void setOpis(String opis) {
			this.opis = opis;
			adapter.notifyDataSetChanged();
		}
	}

	// KLIKNUTA NEKA POSTAVKA
	public interface OnPrefClickListener {
		public void onClick(Pref prf);
	}

	// PROMIJENJENA NEKA LIST-POSTAVKA
	public interface OnPrefChangeListener {
		public void onChange(Pref prf, Object newValue);
	}

	public class ListPref extends Pref {
		private CharSequence[] values = null;
		private CharSequence[] descriptions = null;
		private String value = null;
		/**
		 * Position of value in values, -1 when nothing is selected; it is also the checked row
		 * passed to the dialog.
		 */
		private int valueInd = -1;

		public ListPref(String main, String opis,
				OnPrefClickListener clickListener) {
			super(main, opis, clickListener);
		}

		public ListPref() {
			super();
		}

		public CharSequence[] getValues() {
			return values;
		}

		public void setValues(CharSequence[] values) {
			this.values = values;
		}

		public CharSequence[] getDescriptions() {
			return descriptions;
		}

		public void setDescriptions(CharSequence[] descriptions) {
			this.descriptions = descriptions;
		}

		public String getValue() {
			return value;
		}

		/**
		 * values must be set before a non-null value, since the lookup reads values.length. A null
		 * value, or one not in values, clears the selection to -1.
		 */
		public void setValue(String value) {
			this.value = value;

			if (value != null) {
				valueInd = -1;
				// If values holds duplicates, the first equal entry wins.
				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(value)) {
						valueInd = i;
						break;
					}
				}
			} else {
				valueInd = -1;
			}
		}

	}

	// PROZOR S IZBOROM!!!
	public static class SpinnerDialog extends RetainFragment {
		/**
		 * Held in a field set by newInstance, not in the fragment arguments.
		 */
		private ListPref lp = null;

		public static SpinnerDialog newInstance(ListPref lp) {
			SpinnerDialog sd = new SpinnerDialog();
			sd.lp = lp;
			return sd;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

			dlg.setTitle(lp.getMain());
			dlg.setNegativeButton("Odustani", null);
			// descriptions gives the row labels and values the stored codes, matched by index; a
			// valueInd of -1 shows no row checked.
			dlg.setSingleChoiceItems(lp.getDescriptions(), lp.valueInd,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Without a change listener a tap does nothing and the dialog stays
							// open. The listener runs before value and valueInd change, so inside
							// it getValue still returns the old value. Example: values
							// {"E","P","Z"}, tapping row 1 passes "P", then valueInd becomes 1 and
							// value "P".
							if (lp.getChangeListener() != null) {
								CharSequence value = lp.getValues()[which];
								lp.getChangeListener().onChange(lp, value);
								lp.valueInd = which;
								lp.value = value.toString();
								dialog.dismiss();
							}
						}
					});

			return dlg.create();
		}
	}

	private class PrefAdapter extends ArrayAdapter<Pref> {
		public PrefAdapter(Context context, ArrayList<Pref> elems) {
			super(context, R.layout.pref_item, elems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Only newly inflated rows get a ViewHolder; recycled rows reuse the one in their tag,
			// which skips the findViewById lookups.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.pref_item, null);

				ViewHolder vh = new ViewHolder();
				vh.tvOpis = (TextView) view.findViewById(R.id.tvOpis);
				vh.tvMain = (TextView) view.findViewById(R.id.tvMain);

				view.setTag(vh);
			}

			Pref p = getItem(position);
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.tvMain.setText(p.main);
			// A null description is shown as empty text, so a recycled row does not keep the
			// previous row's text.
			vh.tvOpis.setText((p.opis != null) ? p.opis : "");

			return view;
		}

		class ViewHolder {
			TextView tvMain;
			TextView tvOpis;
		}
	}
}
