/*
 * Drives the screen that outputs either a cash register control tape or a recapitulation of
 * register closings, chosen by the REKAP intent extra, over a range picked in two closing spinners
 * for a billing device and year. Pressing print stores the range in fields and opens an
 * output-mode dialog; its tag, "dialog-kt" or "dialog-rekap", routes the choice back to the
 * matching four-argument method. For the printer mode a readiness check may defer the job until a
 * USB permission broadcast or a Bluetooth enable result arrives, and both resume from the saved
 * range and mode. Mail and printer jobs run as tasks that are detached and handed back across
 * configuration changes.
 */
package com.talvitro.unosi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.db.IzvjestajKase;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.EmailDialog;
import com.dialogs.MsgDialogFragment;
import com.dialogs.NacinIspisaDialog;
import com.norsator.bluetooth.PrinterTask;
import com.norsator.mail.Mail;
import com.norsator.mail.MailTask;
import com.norsator.printeri.SyleroUtil;
import com.norsator.printeri.Printer;
import com.talvitro.R;
import com.talvitro.spinner.ArhivaSpinner;
import com.talvitro.spinner.NUSpinner;
import com.talvitro.spinner.ZakljucakKaseSpinner;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.sylero.izvjestaji.IzvjestajPrinter;
import com.sylero.ostalo.TrakaPrinter;
import com.sylero.util.IspisUtil;
import com.sylero.util.PrintPreview;
import com.util.KontoUtil;
import com.util.MsgBox;

public class NovaKontrolnaTraka extends FragmentActivity implements NacinIspisaDialog.OnPrinterOdabirListener, EmailDialog.OnEmailListener, PrinterTask.OnPrinterTaskListener {

    /**
     * Boolean intent extra: true selects the recapitulation, missing or false selects the control
     * tape.
     */
    public static final String PAR_REKAP = "REKAP";
    /**
     * Request codes and permission actions come in pairs, one per report, so a resumed Bluetooth
     * result or USB broadcast knows which report to restart.
     */
    private static final int REQ_ENABLE_BT_KT = 1;
    private static final String ACTION_USB_PERMISSION_KT = "com.norsator.usbprinter.USB_PERMISSION_KT";
    private static final int REQ_ENABLE_BT_REKAP = 2;
    private static final String ACTION_USB_PERMISSION_REKAP = "com.norsator.usbprinter.USB_PERMISSION_REKAP";
    private Button btnOdustani = null;
    private Button btnIspis = null;
    private Spinner cmbZakOd = null;
    private Spinner cmbZakDo = null;
    private Spinner cmbGodina = null;
    private Spinner cmbNU = null;
    private ZakljucakKaseSpinner zksOd = null;
    private ZakljucakKaseSpinner zksDo = null;
    private NUSpinner nus = null;
    private ArhivaSpinner arhivaSpinner = null;
    private boolean isRekap = false;
    private PendingIntent mPermissionIntentKT = null;
    private PendingIntent mPermissionIntentRekap = null;
    /**
     * Output mode and range last chosen; the resume paths and the email callback read these
     * instead of parameters, so they are also saved in the instance state.
     */
    private NacinIspisa niPrint = null;
    private IzvjestajKase izvjPocPrint = null;
    private IzvjestajKase izvjKrajPrint = null;
    private MailTask mailTask = null;
    private PrinterTask printerTask = null;
    /**
     * Listens for both USB permission actions; printing resumes, with the readiness check skipped,
     * only when permission was granted and a device is present, otherwise nothing happens and the
     * user must press print again.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION_KT.equals(action)) {
                // Locks on the receiver object itself, not the activity.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbDevice != null) {
                        ispisKontrolneTrake(niPrint, izvjPocPrint, izvjKrajPrint, false);
                    }
                }
            } else if (ACTION_USB_PERMISSION_REKAP.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbDevice != null) {
                        ispisiRekapitulaciju(niPrint, izvjPocPrint, izvjKrajPrint, false);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_kontrolna_traka);

        // Reattaches before anything else so a mail or print job started before a configuration
        // change reports to this new instance.
        attachTask();
        isRekap = getIntent().getBooleanExtra(PAR_REKAP, false);
        setTitle(isRekap ? "Rekapitulacija zaključaka" : "Kontrolna traka");

        // Views must be looked up before the spinner helpers that wrap them are built.
        getComponents();
        initComponents();

        // After recreation the saved device label overrides the default set in initComponents, and
        // the range and mode are restored for pending resumes.
        if (savedInstanceState != null) {
            nus.setNU(savedInstanceState.getString("nu"));

            izvjPocPrint = (IzvjestajKase) savedInstanceState.getSerializable("izvjod");
            izvjKrajPrint = (IzvjestajKase) savedInstanceState.getSerializable("izvjdo");
            niPrint = (NacinIspisa) savedInstanceState.getSerializable("ni");
        }

        btnOdustani.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NovaKontrolnaTraka.this.finish();
            }
        });

        btnIspis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Odabir printera ili email
                if (zksOd == null) {
                    MsgDialogFragment newFragment = MsgDialogFragment.newInstance("Ne postoje zaključci pa ne možete ništa ispisati!");
                    newFragment.show(getSupportFragmentManager(), "dialog-bez-zakljucaka");
                    return;
                }
                IzvjestajKase ikod = zksOd.getSelectedItem();
                IzvjestajKase ikdo = zksDo.getSelectedItem();
                if (ikod == null || ikdo == null) {
                    MsgDialogFragment newFragment = MsgDialogFragment.newInstance("Ne postoje zaključci pa ne možete ništa ispisati!");
                    newFragment.show(getSupportFragmentManager(), "dialog-bez-zakljucaka");
                    return;
                }
                // The range is stored before the dialog opens because the two-argument overloads
                // ignore their arguments and later callbacks read the fields.
                try {
                    izvjPocPrint = ikod;
                    izvjKrajPrint = ikdo;
                    if (!isRekap) {
                        ispisKontrolneTrake(ikod, ikdo);
                    } else {
                        ispisiRekapitulaciju(ikod, ikdo);
                    }
                } catch (Exception ex) {
                    MsgDialogFragment newFragment = MsgDialogFragment.newInstance("Greška u ulaznim parametrima. Provjerite brojeve od i do zaključka i naplatni uređaj.");
                    newFragment.show(getSupportFragmentManager(), "dialog-greska");
                }
            }
        });

        // Both pending intents use request code 0, but their actions differ, so Android keeps them
        // as separate intents; setPackage limits delivery to this app.
        mPermissionIntentKT = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION_KT).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filterKT = new IntentFilter(ACTION_USB_PERMISSION_KT);
        // From Android O the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mUsbReceiver, filterKT, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, filterKT);
        }

        // The same receiver is registered a second time with the recapitulation filter.
        mPermissionIntentRekap = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION_REKAP).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filterRekap = new IntentFilter(ACTION_USB_PERMISSION_REKAP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mUsbReceiver, filterRekap, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, filterRekap);
        }
    }

    /**
     * Only one retained task is expected; whichever type was handed over is reattached.
     */
    private void attachTask() {
        Object o = getLastCustomNonConfigurationInstance();
        if (o instanceof MailTask) {
            mailTask = (MailTask) o;
            mailTask.attach(this);
        } else if (o instanceof PrinterTask) {
            printerTask = (PrinterTask) o;
            printerTask.attach(this);
        }
    }

    /**
     * The mail task wins if both fields are set; detaching keeps the old instance from receiving
     * callbacks during the change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mailTask != null) {
            mailTask.detach();
            return mailTask;
        }
        if (printerTask != null) {
            printerTask.detach();
            return printerTask;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregister removes the receiver for both filters registered in onCreate.
        unregisterReceiver(mUsbReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("izvjod", izvjPocPrint);
        outState.putSerializable("izvjdo", izvjKrajPrint);
        outState.putSerializable("ni", niPrint);
        // nus is created in initComponents, which onCreate always runs before state can be saved.
        outState.putString("nu", nus.getNU());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused Bluetooth request resumes nothing; only RESULT_OK restarts the matching report
        // without a second readiness check.
        if (requestCode == REQ_ENABLE_BT_KT) {
            if (resultCode == Activity.RESULT_OK) {
                ispisKontrolneTrake(niPrint, izvjPocPrint, izvjKrajPrint, false);
                return;
            }
        }
        if (requestCode == REQ_ENABLE_BT_REKAP) {
            if (resultCode == Activity.RESULT_OK) {
                ispisiRekapitulaciju(niPrint, izvjPocPrint, izvjKrajPrint, false);
                return;
            }
        }
    }

    /**
     * Both spinners reload the closing lists on every selection, so changing the device or the
     * year rebuilds the range choices.
     */
    private void initComponents() {
        nus = new NUSpinner(this, cmbNU);
        cmbNU.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ucitajZakljucke();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Starts on the device label from the fiscal parameters.
        String oznakaNaplatnogUredjaja = FiskalParams.getOznakaNU();
        nus.setNU(oznakaNaplatnogUredjaja);

        arhivaSpinner = new ArhivaSpinner(this, cmbGodina);
        cmbGodina.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ucitajZakljucke();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void getComponents() {
        btnOdustani = (Button) findViewById(R.id.btnOdustani);
        btnIspis = (Button) findViewById(R.id.btnIspis);
        cmbZakOd = (Spinner) findViewById(R.id.cmbZakOd);
        cmbZakDo = (Spinner) findViewById(R.id.cmbZakDo);
        cmbNU = (Spinner) findViewById(R.id.cmbNU);
        cmbGodina = (Spinner) findViewById(R.id.cmbGodina);
    }

    /**
     * Falls back to the configured device label when the spinner has none, then rebuilds both
     * range spinners for that device and the selected year, replacing the previous ones.
     */
    private void ucitajZakljucke() {
        String nu = nus.getNU() != null ? nus.getNU() : FiskalParams.getOznakaNU();
        int godina = arhivaSpinner.getGodina();
        zksOd = new ZakljucakKaseSpinner(this, cmbZakOd, nu, godina);
        zksDo = new ZakljucakKaseSpinner(this, cmbZakDo, nu, godina);
    }

    /**
     * The dialog path passes provjera true; the resume paths pass false. If the printer check
     * fails, the method returns before logging, so a deferred attempt is logged only once it
     * resumes.
     */
    private void ispisKontrolneTrake(NacinIspisa ni, IzvjestajKase p, IzvjestajKase d, boolean provjera) {
        if (provjera && ni == NacinIspisa.PRINTER) {
            if (!SyleroUtil.ProvjeriSpremnostPrintera(FiskalParams.getPrinterOstalo(), this, mPermissionIntentKT, REQ_ENABLE_BT_KT)) {
                return;
            }
        }

        // Records the output in the change log with the seller's name, for example "Kontrolna
        // traka od zaključka 12 do 15 za NU " plus the billing device of the start closing.
        Promjene promjene = new Promjene(VrstaPromjene.KONTROLNA_TRAKA, FiskalParams.getProdavac().getIme(), "Kontrolna traka od zaključka " + p.getBrojDokumenta() + " do " + d.getBrojDokumenta() + " za NU " + p.getNaplatni());
        // A failed log write is ignored so the output still goes ahead.
        try {
            promjene.upisi(FiskalParams.writeDB);
        } catch (Exception ignored) {
        }

        switch (ni) {
            // Only asks for an address, under the same "dialog-kt" tag, so onEmailEntered builds
            // the control tape mail from the stored range.
            case E_MAIL:
                EmailDialog emailDialogKT = EmailDialog.newInstance();
                emailDialogKT.setDefaultEmail(FiskalParams.getEmailKopijaRacuna());
                emailDialogKT.show(getSupportFragmentManager(), "dialog-kt");
                break;
            case PRINTER:
                try {
                    Printer printer = IspisUtil.getKontrolnaTrakaPrinter(p, d);
                    // Clearing the mail task makes a configuration change retain this printer task
                    // instead of an older mail task.
                    mailTask = null;
                    printerTask = new PrinterTask(this);
                    printerTask.execute(printer);
                } catch (Exception ex) {
                    MsgDialogFragment newFragment = MsgDialogFragment.newInstance("Greška prilikom inicijalizacije printer. " + KontoUtil.formatException(ex));
                    newFragment.show(getSupportFragmentManager(), "dialog-printer-error");
                }
                break;
            case ZASLON_UREDJAJA:
                try {
                    // The preview text goes to PrintPreview under the "PREVIEW" extra; if building
                    // it throws, nothing is shown and no message appears.
                    TrakaPrinter ktPreview = IspisUtil.getTrakaLogicalPrinter(NacinIspisa.ZASLON_UREDJAJA, p, d);
                    Intent intent = new Intent(this, PrintPreview.class);
                    intent.putExtra("PREVIEW", ktPreview.getTxt());
                    startActivity(intent);
                } catch (Exception ex) {
                    break;
                }

                break;
        }
    }

    /**
     * Parameters are unused; the stored fields carry the range and the "dialog-kt" tag later
     * routes the chosen mode.
     */
    private void ispisKontrolneTrake(IzvjestajKase p, IzvjestajKase d) {
        NacinIspisaDialog nii = NacinIspisaDialog.newInstance(true);
        nii.show(getSupportFragmentManager(), "dialog-kt");
    }

    /**
     * Same flow as the control tape: optional readiness check with the recapitulation permission
     * intent and request code, a change-log entry, then output by the chosen mode.
     */
    private void ispisiRekapitulaciju(NacinIspisa ni, IzvjestajKase p, IzvjestajKase d, boolean provjera) {
        if (provjera && ni == NacinIspisa.PRINTER) {
            if (!SyleroUtil.ProvjeriSpremnostPrintera(FiskalParams.getPrinterOstalo(), this, mPermissionIntentRekap, REQ_ENABLE_BT_REKAP)) {
                return;
            }
        }

        Promjene promjene = new Promjene(VrstaPromjene.REKAP_ZAKLJUCAKA, FiskalParams.getProdavac().getIme(), "Rekapitulacija zaključaka kase od " + p.getBrojDokumenta() + " do " + d.getBrojDokumenta() + " za NU " + p.getNaplatni());
        try {
            promjene.upisi(FiskalParams.writeDB);
        } catch (Exception ignored) {
        }

        switch (ni) {
            case E_MAIL:
                // The "dialog-rekap" tag makes onEmailEntered build the recapitulation mail.
                EmailDialog emailDialogRekap = EmailDialog.newInstance();
                emailDialogRekap.setDefaultEmail(FiskalParams.getEmailKopijaRacuna());
                emailDialogRekap.show(getSupportFragmentManager(), "dialog-rekap");
                break;
            case PRINTER:
                try {
                    Printer rekap = IspisUtil.getRekapitulacijaZakljucakaPrinter(p, d);
                    // As with the control tape, only the printer task is kept for retention.
                    mailTask = null;
                    printerTask = new PrinterTask(this);
                    printerTask.execute(rekap);
                } catch (Exception ex) {
                    MsgDialogFragment newFragment = MsgDialogFragment.newInstance("Greška prilikom inicijalizacije printer. " + KontoUtil.formatException(ex));
                    newFragment.show(getSupportFragmentManager(), "dialog-printer-error");
                }
                break;
            case ZASLON_UREDJAJA:
                // Unlike the control tape branch, this method does not catch an exception thrown
                // while building the preview.
                IzvjestajPrinter rekapPreview = IspisUtil.getRekapLogicalPrinter(NacinIspisa.ZASLON_UREDJAJA, p, d);
                Intent intent = new Intent(this, PrintPreview.class);
                intent.putExtra("PREVIEW", rekapPreview.getTxt());
                startActivity(intent);
                break;
        }
    }

    /**
     * Parameters are unused; only the "dialog-rekap" tag matters for routing.
     */
    private void ispisiRekapitulaciju(IzvjestajKase p, IzvjestajKase d) {
        NacinIspisaDialog nii = NacinIspisaDialog.newInstance(true);
        nii.show(getSupportFragmentManager(), "dialog-rekap");
    }

    @Override
    public void onPrinterSelected(DialogFragment dialog, NacinIspisa ni) {

        // Choosing the printer with no report printer configured shows a message and leaves the
        // mode unchanged so another mode can be picked.
        if (ni == NacinIspisa.PRINTER && FiskalParams.getPrinterOstaloParams() == null) {
            MsgDialogFragment newFragment = MsgDialogFragment.newInstance("Niste zadali printer za izvještaje. Potrebno je ići na Administracija->Parametri ili možete odabrati drugi način ispisa.");
            newFragment.show(getSupportFragmentManager(), "printer-dialog");

            return;
        }

        // Stored before the check so a deferred USB or Bluetooth resume uses this mode.
        niPrint = ni;

        // The tag the mode dialog was shown under decides the report; any other tag is ignored.
        if (dialog.getTag().equalsIgnoreCase("dialog-kt")) {
            ispisKontrolneTrake(ni, izvjPocPrint, izvjKrajPrint, true);
        } else if (dialog.getTag().equalsIgnoreCase("dialog-rekap")) {
            ispisiRekapitulaciju(ni, izvjPocPrint, izvjKrajPrint, true);
        }
    }

    @Override
    public void onEmailEntered(DialogFragment dialog, String email) {
        // The email dialog carries the tag of the report that opened it; the mail is built from
        // the stored range and the entered address.
        if (dialog.getTag().equalsIgnoreCase("dialog-kt")) {
            Mail mail = IspisUtil.getKontrolnaTrakaMail(izvjPocPrint, izvjKrajPrint, email);
            mailTask = new MailTask(this);
            mailTask.execute(mail);
        } else if (dialog.getTag().equalsIgnoreCase("dialog-rekap")) {
            Mail mail = IspisUtil.getRekapitulacijaZakljucakaMail(izvjPocPrint, izvjKrajPrint, email);
            mailTask = new MailTask(this);
            mailTask.execute(mail);
        }
    }

    @Override
    public void onPrinterTaskSuccess() {
        MsgBox.show(this, "Dokument je uspješno isprintan!");
    }

    @Override
    public void onPrinterTaskError(PrinterTask task, Exception e) {
        MsgDialogFragment newFragment = MsgDialogFragment.newInstance("Greška prilikom printanja. " + KontoUtil.formatException(e));
        newFragment.show(getSupportFragmentManager(), "dialog-printer-error");
    }
}
