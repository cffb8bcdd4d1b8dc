/*
 * Screen for configuring one printer the caller passes as a Bluetooth or USB device in
 * PAR_PRINTER, prefilled from a serialized PrinterParams extra when it matches that device.
 * Spinner and checkbox state is read into fresh BtPrinterParams or UsbPrinterParams, both for a
 * test print and for the result Odaberi returns. Bluetooth test prints run in a PrinterTask that
 * survives configuration changes; USB prints run directly once a permission broadcast grants
 * access. QR settings skip the result and go to FiskalParams as soon as they change.
 */
package com.sylero.params;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.dialogs.MsgDialogFragment;
import com.norsator.bluetooth.PrinterTask;
import com.norsator.bluetoothprinter.BTPrinter;
import com.norsator.usbprinter.UsbPrinter;
import com.talvitro.FiskalApp;
import com.talvitro.R;
import com.jalrenix.FiskalParams;
import com.sylero.params.spinneri.JezikIspisaSpinner;
import com.sylero.params.spinneri.NacinKomSpinner;
import com.sylero.params.spinneri.ProfilPrinteraSpinner;
import com.sylero.params.spinneri.SirinaIspisaSpinner;
import com.util.KontoUtil;
import com.util.MsgBox;

public class PostavkePrintera extends FragmentActivity
        implements PrinterTask.OnPrinterTaskListener, MsgDialogFragment.OnMsgDialogFinished {
    /**
     * Shared by the PendingIntent and the IntentFilter in onCreate; the receiver only sees the
     * permission answer if both use this same action.
     */
    private static final String ACTION_USB_PERMISSION = "com.norsator.usbprintanje.USB_PERMISSION";
    /**
     * Result extra keys: RET_PRINTER carries the device, RET_PRINTER_PARAMS the params built when
     * Odaberi is pressed.
     */
    public static final String RET_PRINTER_PARAMS = "PARAMS";
    public static final String RET_PRINTER = "PRINTER";
    
    /**
     * Extra key for the BluetoothDevice or UsbDevice to configure; without it the screen only
     * shows an error dialog.
     */
    public static final String PAR_PRINTER = "PRN";
    public static final String PAR_TIP = "TIP";
    
    private TextView tvOpis = null;
    private Spinner cmbProfil = null;
    private Spinner cmbNacinKom = null;
    private Spinner cmbSirinaIspisa = null;
    private Spinner cmbJezik = null;
    private Button btnTestniIspis = null;
    private Button btnNatrag = null;
    private Button btnOdaberi = null;
    private Button btnPomoc = null;
    private CheckBox cbHrvatskiZnakovi = null;
    private Spinner cmbQRModel = null;
    private Spinner cmbQRVelicina = null;
    private Spinner cmbQRECL = null;
    private NacinKomSpinner nks = null;
    private JezikIspisaSpinner jis = null;
    private SirinaIspisaSpinner sis = null;
    private ProfilPrinteraSpinner pps = null;
    
    /**
     * Exactly one of these is set once onCreate gets a device, and that choice decides the
     * Bluetooth or USB path everywhere below.
     */
    private BluetoothDevice btPrinter = null;
    private UsbDevice usbPrinter = null;
    /**
     * Built only for USB printers; mPermissionIntent and mManager stay null for Bluetooth.
     */
    private PendingIntent mPermissionIntent = null;
    private UsbManager mManager = null;
    /**
     * Non-null only while a Bluetooth test print runs; both task callbacks clear it, so a
     * configuration change retains only a running task.
     */
    private PrinterTask printerTask = null;    
    // Set while the spinners fire their initial selection event, which is ignored
    private boolean initializing = true;
    /**
     * Same first-event suppression as initializing, kept separately for each QR spinner.
     */
    private boolean initializingQRModel = true;
    private boolean initializingQRVelicina = true;
    private boolean initializingQRECL = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postavke_printera);        

        Intent intent = getIntent();
        Parcelable p = intent.getParcelableExtra(PAR_PRINTER);
        // Returning here skips all setup, including receiver registration, so onDestroy has
        // nothing to unregister; onMsgDialogFinished closes the screen when this dialog reports
        // back under its tag.
        if (p == null) {
            MsgDialogFragment mf = MsgDialogFragment.newInstance("Nije zadan printer! Ne možete ući u postavke!");
            mf.show(getSupportFragmentManager(), "dialog-nema-printera");
            return;
        }
        if (p instanceof BluetoothDevice) {
            this.btPrinter = (BluetoothDevice) p;
        } else {
            // Any parcelable that is not a BluetoothDevice is treated as a USB device.
            this.usbPrinter = (UsbDevice) p;

            mManager = (UsbManager) getSystemService(Context.USB_SERVICE);

            // The answer to the USB permission request comes back as a broadcast with this action.
            // The receiver is registered only for USB printers. The system fills in the device and
            // the grant, so the intent must be mutable, and a mutable one must name this package.
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The flags overload exists from API 26; RECEIVER_NOT_EXPORTED keeps broadcasts from
            // other apps out of this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mUsbReceiver, filter);
            }
        }

        // Views must be looked up before initComponents wires them, and both must run before saved
        // values are applied below, since initComponents sets defaults such as a checked
        // Croatian-characters box.
        getComponents();
        initComponents();

        // May be null or the params of another printer type; each branch checks the subtype before
        // using it.
        PrinterParams s = (PrinterParams) getIntent().getSerializableExtra("printerParams");
        if (this.btPrinter != null) {
            cmbNacinKom.setEnabled(true);
            // Preselects position 1; matching saved params below override it.
            cmbNacinKom.setSelection(1);
            if (s != null && s instanceof BtPrinterParams) {
                BtPrinterParams bpp = (BtPrinterParams) s;
                // Saved values are applied only when they were saved for this same Bluetooth
                // address; otherwise the spinner defaults stay.
                if (this.btPrinter.getAddress().equals(bpp.getAdresa())) {
                    nks.setNacinKomunikacije(bpp.getKomunikacija());                
                    jis.setJezikIspisa(bpp.getJezik());
                    sis.setSirinaIspisa(bpp.getSirina());
                    // Any code page other than BEZ_HRVATSKIH_ZNAKOVA counts as Croatian characters
                    // on; the exact page is derived again from the language in getCodePage.
                    cbHrvatskiZnakovi.setChecked(bpp.getCodePage() != CodePage.BEZ_HRVATSKIH_ZNAKOVA ? true : false);
                }
            }
        }
        if (this.usbPrinter != null) {
            // USB has no communication mode to choose, so the spinner is shown but locked.
            cmbNacinKom.setEnabled(false);
            if (s != null && s instanceof UsbPrinterParams) {
                UsbPrinterParams upp = (UsbPrinterParams) s;
                // A USB printer is recognised by vendor and product id together, not by device
                // name.
                if (upp.getVendorId() == this.usbPrinter.getVendorId() && 
                        upp.getProductId() == this.usbPrinter.getProductId()) {
                    jis.setJezikIspisa(upp.getJezik());
                    sis.setSirinaIspisa(upp.getSirina());
                    cbHrvatskiZnakovi.setChecked(upp.getCodePage() != CodePage.BEZ_HRVATSKIH_ZNAKOVA ? true : false);
                }
            }
        }
        
        // Runs last so a task retained from the previous instance reports to this fully built one.
        attachTask();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: the receiver was registered only for a USB printer.
        if (this.usbPrinter != null) {
            unregisterReceiver(mUsbReceiver);
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Detaching stops the running task from calling back into this dying instance; the next
        // instance picks it up in attachTask.
        if (this.printerTask != null) {
            this.printerTask.detach();
            return this.printerTask;
        }
        return null;
    }

    private void attachTask() {
        // Null on a normal start; a PrinterTask only after a configuration change during a
        // Bluetooth test print.
        Object retainedObject = getLastCustomNonConfigurationInstance();
        if (retainedObject instanceof PrinterTask) {
            printerTask = (PrinterTask) retainedObject;
            printerTask.attach(this);
        }
    }
    
    private void getComponents() {
        tvOpis = (TextView) findViewById(R.id.tvOpisPrintera);
        cmbProfil = (Spinner) findViewById(R.id.cmbProfil);
        cmbNacinKom = (Spinner) findViewById(R.id.cmbNacinKom);
        cmbSirinaIspisa = (Spinner) findViewById(R.id.cmbSirinaIspisa);
        cmbQRModel = (Spinner) findViewById(R.id.cmbQRModel);
        cmbQRVelicina = (Spinner) findViewById(R.id.cmbQRVelicina);
        cmbQRECL = (Spinner) findViewById(R.id.cmbQRECL);
        cmbJezik = (Spinner) findViewById(R.id.cmbJezik);
        btnTestniIspis = (Button) findViewById(R.id.btnTestniIspis);
        btnNatrag = (Button) findViewById(R.id.btnNatrag);
        btnOdaberi = (Button) findViewById(R.id.btnOdaberi);
        btnPomoc = (Button) findViewById(R.id.btnPomoc);        
        cbHrvatskiZnakovi = (CheckBox) findViewById(R.id.cbHrvatskiZnakovi);
        cmbQRModel = (Spinner) findViewById(R.id.cmbQRModel);
        cmbQRVelicina = (Spinner) findViewById(R.id.cmbQRVelicina);
        cmbQRECL = (Spinner) findViewById(R.id.cmbQRECL);        
    }
    
    /**
     * Bluetooth shows name and address joined by a dash; USB shows the system device name; empty
     * if neither device is set.
     */
    private String getPrinterName() {
        if (btPrinter != null) {
            return String.format("%s - %s", btPrinter.getName(), btPrinter.getAddress());
        } else if (usbPrinter != null) {
            return String.format("%s", usbPrinter.getDeviceName());
        }
        return "";
    }
    
    private void printTestPage() {
        if (this.btPrinter != null) {
            // Params come from the current controls, so a test print uses choices not yet returned
            // with Odaberi.
            printBt(getBtPrinterParams());
        } else if (usbPrinter != null) {
            printUsb(getUsbPrinterParams());
        }
    }

    /**
     * Asynchronous: the outcome arrives through onPrinterTaskSuccess or onPrinterTaskError, not
     * here.
     */
    private void printBt(BtPrinterParams params) {
        BTPrinter bp = new BTPrinter(params);
        bp.setTestPage();
        printerTask = new PrinterTask(this);
        printerTask.execute(bp);
    }

    private void printUsb(UsbPrinterParams params) {
        UsbPrinter up = new UsbPrinter(FiskalApp.getContext(), params);
        // Without permission the print is dropped and access requested; mUsbReceiver calls this
        // method again when the grant broadcast arrives.
        if (!up.hasPermission()) {
            mManager.requestPermission(usbPrinter, mPermissionIntent);
            return;
        }
        // Runs on the calling thread, which is the main thread both from the button and from the
        // receiver; any exception becomes an error dialog.
        try {
            up.setTestPage();
            up.print();
        } catch (Exception e) {
            MsgDialogFragment mf = MsgDialogFragment.newInstance("Greška prilikom printanja na USB printer. " + e.getMessage());
            mf.show(getSupportFragmentManager(), "usb-error-dialog");
        }
    }
    
    private void initComponents() {
        tvOpis.setText(getPrinterName());
                
        nks = new NacinKomSpinner(this, cmbNacinKom);        
        jis = new JezikIspisaSpinner(this, cmbJezik);
        sis = new SirinaIspisaSpinner(this, cmbSirinaIspisa);
        pps = new ProfilPrinteraSpinner(this, cmbProfil);
        
        // Choosing a profile copies its language and width into those spinners; mode and the
        // checkbox are left alone. The first event, fired for the initial selection, is swallowed
        // so it cannot override restored params.
        cmbProfil.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                if (initializing) {
                    initializing = false;
                    return;
                }
                ProfilPrintera pp = pps.getProfil();
                // A null profile leaves the current choices as they are.
                if (pp != null) {
                    jis.setJezikIspisa(pp.getIp().getJezik());
                    sis.setSirinaIspisa(pp.getIp().getSirina());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        btnTestniIspis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printTestPage();
            }
        });
        
        // Leaving this way returns no params, but QR changes already written to FiskalParams stay.
        btnNatrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        btnOdaberi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Params are rebuilt from the current controls at this moment, not taken from the
                // last test print.
                Intent ret = new Intent();
                if (btPrinter != null) {
                    ret.putExtra(RET_PRINTER, btPrinter);
                    ret.putExtra(RET_PRINTER_PARAMS, getBtPrinterParams());
                } else if (usbPrinter != null) {
                    ret.putExtra(RET_PRINTER, usbPrinter);
                    ret.putExtra(RET_PRINTER_PARAMS, getUsbPrinterParams());
                }
                setResult(RESULT_OK, ret);
                finish();
            }
        });
        
        btnPomoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "";
                // Bluetooth help also covers the communication mode, which USB cannot change.
                if (btPrinter != null) {
                    msg = "Ako printer ne ispisuje, probajte sljedeće:\n" +
                            "1. U slučaju da posjedujete HP, Epson ili Zebra printer označite odgovarajući PROFIL\n" +
                            "2. U slučaju da posjedujete neki drugi printer, probajte sa sljedećim postavkama:\n";
                    msg += "\tNAČIN KOMUNIKACIJE: Serial port\n";
                    msg += "\tŠIRINA ISPISA: ovisi o printeru - najčešće je 32 ili 40 znakova\n";
                    msg += "\tJEZIK: EPSON\n";
                    msg += "3. Probajte promijeniti NAČIN KOMUNIKACIJE\n";
                    msg += "4. Ako se ispisuju hijeroglifi, isključite Koristi kvačice\n";
                } else {
                    msg = "Ako printer ne ispisuje, probajte sljedeće:\n" +
                            "1. U slučaju da posjedujete HP, Epson ili Zebra printer označite odgovarajući PROFIL\n" +
                            "2. U slučaju da posjedujete neki drugi printer, probajte sa sljedećim postavkama:\n";
                    msg += "\tŠIRINA ISPISA: ovisi o printeru - najčešće je 32 ili 40 znakova\n";
                    msg += "\tJEZIK: EPSON\n";
                    msg += "3. Ako se ispisuju hijeroglifi, isključite Koristi kvačice\n";
                }
                MsgDialogFragment mf = MsgDialogFragment.newInstance(msg);
                mf.show(getSupportFragmentManager(), "pomoc-dialog");
            }
        });
        
        // Default before onCreate applies any matching saved code page.
        cbHrvatskiZnakovi.setChecked(true);

        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(this,
                R.array.spin_qrkod_model,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbQRModel.setAdapter(adapter);

        // The stored model is a 1-based number as text, so "1" selects position 0.
        String qr_model = FiskalParams.getQRkod_model();
        cmbQRModel.setSelection(Integer.parseInt(qr_model)-1);
        
        cmbQRModel.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initializingQRModel) {
                    initializingQRModel = false;
                    return;
                }
                // ArrayAdapter item ids equal positions, so position 1 is saved back as "2",
                // keeping the 1-based form read above.
                FiskalParams.setQRkod_model(String.valueOf(id+1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        adapter = ArrayAdapter.createFromResource(this,
                R.array.spin_qrkod_velicina,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbQRVelicina.setAdapter(adapter);

        String qr_velicina = FiskalParams.getQRkod_velicina();
        // Size uses the same 1-based text form as the model, e.g. "3" selects position 2.
        cmbQRVelicina.setSelection(Integer.parseInt(qr_velicina)-1);

        cmbQRVelicina.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initializingQRVelicina) {
                    initializingQRVelicina = false;
                    return;
                }
                // Written immediately, before and regardless of Odaberi or Natrag.
                FiskalParams.setQRkod_velicina(String.valueOf(id+1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        adapter = ArrayAdapter.createFromResource(this,
                R.array.spin_qrkod_ecl,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbQRECL.setAdapter(adapter);

        String qr_ecl = FiskalParams.getQRkod_ecl();
        // Unlike model and size, this value is stored 0-based: "0" selects position 0.
        cmbQRECL.setSelection(Integer.parseInt(qr_ecl));

        cmbQRECL.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initializingQRECL) {
                    initializingQRECL = false;
                    return;
                }
                // Saved without the +1, matching the 0-based read above.
                FiskalParams.setQRkod_ecl(String.valueOf(id));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    protected BtPrinterParams getBtPrinterParams() {
        if (this.btPrinter != null) {
            // Fresh params on every call with a null ParamTip; returns null when the device is
            // USB.
            BtPrinterParams pp = new BtPrinterParams(FiskalParams.writeDB, null);
            pp.setJezik(jis.getJezikIspisa());
            pp.setKomunikacija(nks.getNacinKomunikacije());
            pp.setSirina(sis.getSirinaIspisa());
            // Derived from checkbox and language rather than kept as separate state.
            pp.setCodePage(getCodePage());
            pp.setAdresa(btPrinter.getAddress());
            return pp;
        }
        return null;
    }

    private CodePage getCodePage() {
        // Unchecked always means ASCII output; checked takes the language default, e.g. CPCL gives
        // WIN1250 and PCL or EPSON give DOS852.
        if (!cbHrvatskiZnakovi.isChecked()) {
            return CodePage.BEZ_HRVATSKIH_ZNAKOVA;
        }
        return jis.getJezikIspisa().getDefaultCodePage();
    }
    
    protected UsbPrinterParams getUsbPrinterParams() {
        if (this.usbPrinter != null) {
            // Same as the Bluetooth builder but identified by vendor and product id, with no
            // communication mode.
            UsbPrinterParams pp = new UsbPrinterParams(FiskalParams.writeDB, null);
            pp.setJezik(jis.getJezikIspisa());
            pp.setSirina(sis.getSirinaIspisa());
            pp.setCodePage(getCodePage());
            pp.setVendorId(usbPrinter.getVendorId());
            pp.setProductId(usbPrinter.getProductId());
            return pp;
        }
        return null;
    }
    
    @Override
    public void onPrinterTaskSuccess() {
        // Clearing the task means a later configuration change has nothing to retain.
        this.printerTask = null;
        MsgBox.show(this, "Testna stranica uspješno poslana na printer");
    }

    @Override
    public void onPrinterTaskError(PrinterTask task, Exception err) {
        MsgDialogFragment mf = MsgDialogFragment.newInstance("Greška prilikom ispisa. " + KontoUtil.formatException(err));
        // The print may end after the screen went to the background; the dialog then shows on return.
        getSupportFragmentManager().beginTransaction().add(mf, "dialog-print-error").commitAllowingStateLoss();
        // Cleared so a finished task is not handed to the next instance.
        this.printerTask = null;
    }
    
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a granted answer carrying a device retries the print; a refusal ends silently,
            // and the retry reads the controls as they are now.
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        printUsb(getUsbPrinterParams());
                    }
                }
            }
        }
    };

    @Override
    public void onMsgDialogFinished(DialogFragment dialog) {
        // Only the missing-printer dialog closes the screen; help and error dialogs just go away.
        if (dialog.getTag().equalsIgnoreCase("dialog-nema-printera")) {
            finish();
        }
    }
}
