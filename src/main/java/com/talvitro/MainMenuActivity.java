/*
 * Builds and drives the app's main menu as an expandable list of groups and items, where each
 * group or item carries a MenuItemFunction that opens another screen or runs an action. onCreate
 * checks that the session is alive, wires the click listeners and calls refreshMenuAdapter. That
 * method builds the groups through getMenuItems and hands them to a fresh MainMenuAdapter, and
 * onResume repeats it after a pause so counts and enabled states are recomputed. Confirmations and
 * payment-device choices go through YesNoDialogFragment or NaplatniUredjajDialog. Their answers
 * come back to onYesClicked and onNaplatniUredjajItemSelected, which tell them apart by the
 * fragment tag given at show time.
 */
package com.talvitro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.db.Arhiva;
import com.db.Artikl;
import com.db.DZaglav;
import com.db.IzvjestajKase;
import com.db.Promjene;
import com.db.VrstaDokumenta;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.dialogs.YesNoDialogFragment;
import com.talvitro.dialogs.NaplatniUredjajDialog;
import com.talvitro.ostalo.ProvjeraZKI;
import com.talvitro.pregledi.PregledArtikala;
import com.talvitro.pregledi.PregledFiskalLogova;
import com.talvitro.pregledi.PregledPartnera;
import com.talvitro.pregledi.PregledPoreznihStopa;
import com.talvitro.pregledi.PregledProdavaca;
import com.talvitro.pregledi.PregledPromjenaLogova;
import com.talvitro.pregledi.PregledRacuna;
import com.jalrenix.FiskalParams;
import com.jalrenix.ParamsActivity;
import com.util.MsgBox;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

public class MainMenuActivity extends FragmentActivity implements YesNoDialogFragment.OnYesNoListener, NaplatniUredjajDialog.OnNaplatniUredjajListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the parameters screen and
     * the backup screen apart by these values.
     */
    private static final int REQ_PARAMS = 1;
    private static final int REQ_BACKUP = 2;
    /**
     * Replaced, together with menuItems, on every refreshMenuAdapter call; the click listeners
     * always read groups through whichever adapter is current.
     */
    private MainMenuAdapter mmAdapter = null;
    private ExpandableListView menu = null;							//wrapper za listView da bude expandable
    private ArrayList<ExpandListGroup> menuItems = null;
    /**
     * Set in onPause and checked in onResume, so the menu is rebuilt only when returning to this
     * screen, not on the first resume right after onCreate has already built it.
     */
    private boolean paused = false;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission request is issued before the session check, so it happens even when this
        // activity immediately hands over to Login.
        askForPermissions();

        setContentView(R.layout.main_menu);

        // Without a live session the menu is not built: this activity closes, Login is started
        // instead, and the early return skips all listener and adapter setup below.
        if (!FiskalParams.alive) {
            this.finish();
            startActivity(new Intent(this, Login.class));
            return;
        }
        menu = (ExpandableListView) findViewById(R.id.elvMainMenu);
        menu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A collapsed group with no action of its own expands; in every other case the
                // group's own action runs. Returning true consumes the tap, so the list's default
                // expand/collapse toggle never happens here. The expanded flag read here is kept
                // in step by the listeners that MainMenuAdapter registers on this list.
                ExpandListGroup group = (ExpandListGroup) mmAdapter.getGroup(groupPosition);
                if (!group.getExpanded()) {
                    if (group.getOnClick() == null)
                        menu.expandGroup(groupPosition);
                    else
                        group.click();
                }
                else
                    group.click();
                return true;
            }
        });

        // A child tap runs that item's own action, and returning true marks the event as handled.
        menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                ((ExpandListItem)mmAdapter.getChild(groupPosition, childPosition)).click();
                return true;
            }
        });

        refreshMenuAdapter();
    }

    /**
     * Rebuilds the whole menu: getMenuItems reevaluates conditions such as the admin flag and the
     * receipt count, a new adapter replaces the old one, and every group is expanded again. It
     * also dims the background image; the int setAlpha takes 0 to 255, so 20 leaves it nearly
     * transparent.
     */
    private void refreshMenuAdapter() {
        ((ImageView)findViewById(R.id.ivKontoBack)).setAlpha(20);
        menuItems = getMenuItems();
        mmAdapter = new MainMenuAdapter(this, menu, menuItems);
        menu.setAdapter(mmAdapter);
        expandAll();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the confirmation is tagged "exit-dialog", and
        // onYesClicked finishes the activity when that tag is answered with yes.
        YesNoDialogFragment.newInstance("Upozorenje", "Jeste li sigurni za želite izaći iz programa?").show(getSupportFragmentManager(), "exit-dialog");
    }

    /**
     * Builds the seven top-level groups in display order; the adapter indexes groups by their
     * position in the returned list. Enabled flags and labels are computed here, not at tap time,
     * which is why onResume rebuilds the list.
     */
    private ArrayList<ExpandListGroup> getMenuItems() {
        // Kasa has an action of its own, so tapping the group opens the new-receipt screen instead
        // of expanding it; its enabled flag is taken from FiskalParams.isValidAktivacija().
        ExpandListGroup kasa = new ExpandListGroup("Kasa", new MenuItemFunction() {
            @Override
            public void onclick() {
                Intent unosRacunaIntent = new Intent(MainMenuActivity.this, com.talvitro.unosi.NoviRacun.class);
                startActivity(unosRacunaIntent);
            }
        }, FiskalParams.isValidAktivacija());
        kasa.setIcon(R.drawable.blagajna_icon);

        // A group built with a null action expands on tap; see the group click listener in
        // onCreate.
        ExpandListGroup zakljucciIStanja = new ExpandListGroup("Zaključak i stanja", null);
        zakljucciIStanja.addItem(
                "Zaključak kase",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent unosZakljIntent = new Intent(MainMenuActivity.this, com.talvitro.unosi.NoviIzvjestajKase.class);
                        // Both cash-report items open the same screen and differ only in the
                        // VrstaDokumenta passed under "IZVJESTAJ".
                        unosZakljIntent.putExtra("IZVJESTAJ", VrstaDokumenta.ZAKLJUCAK_KASE);
                        startActivity(unosZakljIntent);
                    }
                },
                true,
                R.drawable.zak_icon
        );
        zakljucciIStanja.addItem(
                "Stanje kase",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent unosZakljIntent = new Intent(MainMenuActivity.this, com.talvitro.unosi.NoviIzvjestajKase.class);
                        unosZakljIntent.putExtra("IZVJESTAJ", VrstaDokumenta.STANJE_KASE);
                        startActivity(unosZakljIntent);
                    }
                },
                true,
                R.drawable.novac_icon
        );

        ExpandListGroup pregledRacuna = new ExpandListGroup("Pregled", null);
        pregledRacuna.expandable = false;
        pregledRacuna.addItem(
                "Računi",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        pokreniRacune(false);
                    }
                },
                true,
                R.drawable.racuni_icon
        );

        // Added only when receipts are fiscalized. The count comes from
        // DZaglav.getBrojRacunaBezJira() at build time, so a label such as "Računi bez JIR-a (3)"
        // changes only on the next rebuild.
        if (FiskalParams.isFiskaliziratiRacune()) {
            pregledRacuna.addItem(
                    String.format("Računi bez JIR-a (%d)", DZaglav.getBrojRacunaBezJira()),
                    new MenuItemFunction() {
                        @Override
                        public void onclick() {
                            pokreniRacune(true);
                        }
                    },
                    true,
                    R.drawable.racun_icon
            );
        }

        // Both cash-report lists go through pokreniIzvjestajTask, which may first ask the user
        // which payment device to show.
        pregledRacuna.addItem(
                "Zaključci kasa",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        pokreniIzvjestajTask(VrstaDokumenta.ZAKLJUCAK_KASE);
                    }
                }
        );

        pregledRacuna.addItem(
                "Stanja kase",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        pokreniIzvjestajTask(VrstaDokumenta.STANJE_KASE);
                    }
                }
        );

        ExpandListGroup izvjestajiGr = new ExpandListGroup("Izvješća", null);

        izvjestajiGr.addItem(
                "Rekapitulacija zaključaka kase",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        // Both report items open NovaKontrolnaTraka; the "REKAP" boolean is true
                        // for the recapitulation item and false for the control tape item.
                        Intent unosRacunaIntent = new Intent(MainMenuActivity.this, com.talvitro.unosi.NovaKontrolnaTraka.class);
                        unosRacunaIntent.putExtra("REKAP", true);
                        startActivity(unosRacunaIntent);
                    }
                },
                true, R.drawable.barchart_icon);
        izvjestajiGr.addItem(
                "Kontrolna traka",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent unosRacunaIntent = new Intent(MainMenuActivity.this, com.talvitro.unosi.NovaKontrolnaTraka.class);
                        unosRacunaIntent.putExtra("REKAP", false);
                        startActivity(unosRacunaIntent);
                    }
                },
                true, R.drawable.traka_icon);

        ExpandListGroup evidencije = new ExpandListGroup("Evidencije", null);

        evidencije.addItem(
                "Artikli",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent unosArtiklaIntent = new Intent(MainMenuActivity.this, PregledArtikala.class);
                        startActivity(unosArtiklaIntent);
                    }
                },
                true, R.drawable.artikl_icon
        );

        evidencije.addItem(
                "Kupci",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent pregledKupacaIntent = new Intent(MainMenuActivity.this, PregledPartnera.class);
                        startActivity(pregledKupacaIntent);
                    }
                },
                true, R.drawable.partner_icon
        );

        evidencije.addItem(
                "Prodavači",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent pregledProdavacaIntent = new Intent(MainMenuActivity.this, PregledProdavaca.class);
                        startActivity(pregledProdavacaIntent);
                    }
                },
                true, R.drawable.prodavac_icon
        );

        evidencije.addItem(
                "Porezne stope",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent pregledPSIntent = new Intent(MainMenuActivity.this, PregledPoreznihStopa.class);
                        startActivity(pregledPSIntent);
                    }
                },
                FiskalParams.getProdavac().isAdmin()
        );

        ExpandListGroup administracija = new ExpandListGroup("Administracija", null);
        administracija.addItem(
                "Parametri",
                new MenuItemFunction(){
                    @Override
                    public void onclick() {
                        Intent paramsActivity = new Intent(MainMenuActivity.this, ParamsActivity.class);
                        // Started for a result so that onActivityResult can close the menu when
                        // this screen returns a shutdown request.
                        startActivityForResult(paramsActivity, REQ_PARAMS);
                    }
                },
                FiskalParams.getProdavac().isAdmin(),
                R.drawable.prefs_icon
        );

        administracija.addItem(
                new ExpandListItem(
                        "Nova godina",
                        new MenuItemFunction() {
                            @Override
                            public void onclick() {
                                // Before a new year can be opened, the previous year must have no
                                // receipts left without a closing report. For the current year Y,
                                // the lookup gets January 1 of Y, the year Y - 1, and the business
                                // premises and payment device codes. Any open ranges are listed in
                                // one message; otherwise a yes/no dialog asks whether to open Y.
                                int year = Calendar.getInstance().get(Calendar.YEAR); //trenutna godina

                                DateTime datum_kojeg_provjeravamo = new DateTime(year,1,1,0,0,0,0);
                                int godina_prethodnog_datuma = year - 1;

                                try {
                                    ArrayList<IzvjestajKase.Nezakljuceno> listaNezakljucenihBrojeva = IzvjestajKase.getNezakljuceniRacuniPoDatumu(
                                            datum_kojeg_provjeravamo,
                                            godina_prethodnog_datuma,
                                            FiskalParams.getPoslovniProstor().getOznaka(),
                                            FiskalParams.getOznakaNU());

                                    if(listaNezakljucenihBrojeva.size() > 0)
                                    {
                                        String nezakljuceni_racuni = "Računi od prethodnog(ih) datuma prošle godine nisu zaključeni.\n" +
                                            "Prvo ih morate zaključiti da biste mogli otvoriti novu godinu.\n\n";

                                        // Each open range adds one instruction that names the date
                                        // and the first and last receipt numbers a closing must
                                        // cover, e.g. receipts 5 to 12.
                                        for(IzvjestajKase.Nezakljuceno NeZak : listaNezakljucenihBrojeva)
                                        {
                                            nezakljuceni_racuni +=
                                                "Izradite zaključak s datumom " + FiskalParams.formatDate(NeZak.datum) + " od broja računa " + Integer.toString(NeZak.brojOd) + " do broja računa " + Integer.toString(NeZak.brojDo) + "\n\n";

                                        }
                                        // The message offers no way to open the year; the user has
                                        // to create the listed closings and then pick Nova godina
                                        // again.
                                        MsgDialogFragment.newInstance(nezakljuceni_racuni).show(getSupportFragmentManager(), "nezakljuceni-racuni");

                                    }
                                    else
                                    {
                                        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(
                                                "Nova godina",
                                                "Otvoriti godinu " + Integer.toString(year) + "?");
                                        // The year is stored in the dialog's own arguments because
                                        // onYesClicked receives only the fragment; it reads this
                                        // confirmed value back instead of recomputing it.
                                        yesNoDialogFragment.getArguments().putInt("godina", year);
                                        yesNoDialogFragment.show(getSupportFragmentManager(), "dialog-nova-godina");
                                    }
                                }
                                catch (ParseException ex)
                                {
                                    // A ParseException from the lookup is only printed; no dialog
                                    // appears and nothing is written.
                                    ex.printStackTrace();
                                }
                            }
                        },
                        FiskalParams.getProdavac().isAdmin(),
                        R.drawable.calendar_icon
                )
        );

        administracija.addItem(
                "Backup",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent intent = new Intent(MainMenuActivity.this, Backup.class);
                        // Like Parametri, the backup screen can return a shutdown request that
                        // closes the menu.
                        startActivityForResult(intent, REQ_BACKUP);
                    }
                },
                true,
                R.drawable.backup_icon
        );

        administracija.addItem(
                "Log promjena",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent pregledLogaPromjenaIntent = new Intent(MainMenuActivity.this, PregledPromjenaLogova.class);
                        startActivity(pregledLogaPromjenaIntent);
                    }
                },
                true, R.drawable.log_icon
        );

        administracija.addItem(
                "Log fiskalizacije",
                new MenuItemFunction() {
                    @Override
                    public void onclick() {
                        Intent pregledLogaFiskalizacijeIntent = new Intent(MainMenuActivity.this, PregledFiskalLogova.class);
                        startActivity(pregledLogaFiskalizacijeIntent);
                    }
                },
                true, R.drawable.log_icon
        );

        administracija.addItem(
                "Provjera ZKI",
                new MenuItemFunction(){
                    @Override
                    public void onclick() {
                        Intent provjeraZKIIntent = new Intent(MainMenuActivity.this, ProvjeraZKI.class);
                        startActivity(provjeraZKIIntent);
                    }
                }
        );

        // O nama has an action of its own, so tapping the group opens KontoAbout; its Donacije
        // child is visible because expandAll opens every group after each rebuild.
        ExpandListGroup oNama = new ExpandListGroup("O nama", new MenuItemFunction() {
            @Override
            public void onclick() {
                Intent kontoAboutIntent = new Intent(MainMenuActivity.this, KontoAbout.class);
                startActivity(kontoAboutIntent);
            }
        });
        oNama.setIcon(R.drawable.konto);
        oNama.addItem("Donacije", new MenuItemFunction() {
            @Override
            public void onclick() {
                Intent donationIntent = new Intent(MainMenuActivity.this, Donacije.class);
                startActivity(donationIntent);
            }
        });


        ArrayList<ExpandListGroup> glavniIzbornik = new ArrayList<ExpandListGroup>();

        glavniIzbornik.add(kasa);
        glavniIzbornik.add(zakljucciIStanja);
        glavniIzbornik.add(pregledRacuna);
        glavniIzbornik.add(izvjestajiGr);
        glavniIzbornik.add(evidencije);
        glavniIzbornik.add(administracija);
        glavniIzbornik.add(oNama);

        return glavniIzbornik;
    }

    /**
     * Opens the receipt list. With more than one payment device recorded in receipts, the user
     * picks one in a dialog, and the samoZaFiskalizaciju flag is kept on that dialog until
     * onNaplatniUredjajItemSelected runs. With one device or none, the current device from
     * FiskalParams is used directly.
     */
    protected void pokreniRacune(boolean samoZaFiskalizaciju) {
        ArrayList<String> naplatniUredjaji = DZaglav.getNapUr();
        if (naplatniUredjaji.size() > 1) {
            //postoji više od 1 naplatnog uređaja, korisnik bira čije račune želi vidjeti
            NaplatniUredjajDialog naplatniUredjajDialog = NaplatniUredjajDialog.newInstance();
            naplatniUredjajDialog.setUredjaji(naplatniUredjaji);
            naplatniUredjajDialog.setUkljuciBezJira(samoZaFiskalizaciju);
            naplatniUredjajDialog.show(getSupportFragmentManager(), "dialog-nu-racun");
        } else {
            pokreniRacunTask(FiskalParams.getOznakaNU(), samoZaFiskalizaciju);
        }
    }

    //callBack metoda koja se poziva kada se završi activity startan metodom
    //startActivityForResult(); ako je vraćen zahtjev za gašenjem, zatvara se i izbornik
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both requests follow one rule: only a RESULT_OK result whose data carries a true
        // "shutdown" extra closes the menu. A cancelled result or missing data leaves the menu
        // open.
        if (requestCode == REQ_PARAMS) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getBooleanExtra("shutdown", false)) {
                    this.finish();
                }
            }
        } else if (requestCode == REQ_BACKUP) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.getBooleanExtra("shutdown", false)) {
                    this.finish();
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        // Marks that the menu has left the foreground, so onResume knows to rebuild it.
        paused = true;
    }

    public void onResume() {
        super.onResume();
        if (paused) {
            refreshMenuAdapter();
        }
        paused = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Expands every group so child items are visible right away; each expandGroup call fires the
     * adapter's expand listener, which sets that group's expanded flag.
     */
    private void expandAll() {
        int count = mmAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            menu.expandGroup(i);
        }
    }

    /**
     * Adds the permission to permissionsList when it is not granted yet. It returns false only
     * when the permission is missing and the system says no rationale should be shown; a granted
     * permission, or a missing one that warrants a rationale, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * Collects every listed permission that is not yet granted and requests them in one call with
     * request code 1. BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API level S, so they
     * are checked only there. permissionsNeeded collects readable names of the permissions for
     * which addPermission returned false.
     */
    private void askForPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsList = new ArrayList<>();
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Storage");
        if (!addPermission(permissionsList, Manifest.permission.INTERNET))
            permissionsNeeded.add("Internet");
        if (!addPermission(permissionsList, Manifest.permission.BLUETOOTH))
            permissionsNeeded.add("Bluetooth");
        if (!addPermission(permissionsList, Manifest.permission.BLUETOOTH_ADMIN))
            permissionsNeeded.add("Bluetooth admin");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!addPermission(permissionsList, Manifest.permission.BLUETOOTH_CONNECT))
                permissionsNeeded.add("Bluetooth connect");
            if (!addPermission(permissionsList, Manifest.permission.BLUETOOTH_SCAN))
                permissionsNeeded.add("Bluetooth scan");
        }

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 1);
            } else {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 1);
            }
        }
    }


    /**
     * Starts PregledRacuna. "NU" is set only for a non-null device code, "JIR" carries the flag
     * for receipts without a JIR, and any failure to start the activity is rethrown unchecked.
     */
    private void pokreniRacunTask(String oznakaNU, boolean samoZaFiskalizaciju) {
        Intent pregledRacunaIntent = new Intent(MainMenuActivity.this, PregledRacuna.class);
        if (oznakaNU != null)
            pregledRacunaIntent.putExtra("NU", oznakaNU);
        pregledRacunaIntent.putExtra("JIR", samoZaFiskalizaciju);
        try {
            startActivity(pregledRacunaIntent);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Uses the same device choice as pokreniRacune, but the document kind is stored as a
     * Serializable under "vd" in the dialog's arguments, so it is still available when the
     * selection callback runs.
     */
    private void pokreniIzvjestajTask(VrstaDokumenta dokumenta) {
        ArrayList<String> naplatniUredjaji = DZaglav.getNapUr();
        if (naplatniUredjaji.size() > 1) {
            //postoji više od 1 naplatnog uređaja, korisnik bira čije izvještaje želi vidjeti
            NaplatniUredjajDialog naplatniUredjajDialog = NaplatniUredjajDialog.newInstance();
            naplatniUredjajDialog.setUredjaji(naplatniUredjaji);
            naplatniUredjajDialog.getArguments().putSerializable("vd", dokumenta);
            naplatniUredjajDialog.show(getSupportFragmentManager(), "dialog-nu-izvjestaj");
        } else {
            pokreniIzvjestajTask(dokumenta, FiskalParams.getOznakaNU());
        }
    }

    /**
     * Starts the cash-report list with the document kind under "IZVJ" and the device code under
     * "NU"; unlike pokreniRacunTask, it puts "NU" even when the code is null.
     */
    private void pokreniIzvjestajTask(VrstaDokumenta dokumenta, String oznakaNU) {
        Intent pregledDnevnikaIntent = new Intent(MainMenuActivity.this, com.talvitro.pregledi.PregledIzvjestajaKase.class);
        pregledDnevnikaIntent.putExtra("IZVJ", dokumenta);
        pregledDnevnikaIntent.putExtra("NU", oznakaNU);
        try{
            startActivity(pregledDnevnikaIntent);
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Neither dialog needs any action when the user answers no.
     */
    @Override
    public void onNoClicked(DialogFragment dialog) {

    }

    @Override
    public void onYesClicked(DialogFragment dialog) {
        // The fragment tag tells which dialog was confirmed: exit closes the menu, and the
        // new-year dialog writes the year.
        if (dialog.getTag().equals("exit-dialog")) {
            this.finish();
        } else if (dialog.getTag().equals("dialog-nova-godina")) {
            // Reads the year stored when the dialog was created, not the current calendar year.
            int godina = dialog.getArguments().getInt("godina");
            // Opening the year writes an Arhiva row for it and a NOVA_GODINA change-log entry with
            // the seller's name, and then reports success.
            Arhiva novaGodina = new Arhiva();
            novaGodina.setGodina(godina);
            try {
                novaGodina.upisi(FiskalParams.writeDB);
                new Promjene(VrstaPromjene.NOVA_GODINA, FiskalParams.getProdavac().getIme(), "Otvaranje godine " + Integer.toString(godina)).upisi(
                        FiskalParams.writeDB);
                MsgBox.show(this, "Godina je uspješno zapisana.");

                // For the year the euro is introduced, retail prices are also recalculated from
                // kuna to euro, and the conversion is logged with the fixed rate text as a second
                // change entry. This runs after the success message, so a failure here also shows
                // the error message.
                if(FiskalParams.GodinaJeGodinaUvodjenjaEura(godina))
                {
                    new Artikl().PreracunajMPCizKNuEUR();

                    new Promjene(VrstaPromjene.NOVA_GODINA, FiskalParams.getProdavac().getIme(), "Preračunavanje MPC u EUR po tečaju konverzije: " + FiskalParams.GetStringEuroFiksniTecaj()).upisi(
                            FiskalParams.writeDB);
                }
            } catch (Exception ex){
                // Any exception from the writes or the conversion lands here, and this block does
                // not undo steps that already completed.
                MsgBox.show(this, "Greška prilikom kreiranja godine. " + (ex == null ? "" : ex.getMessage()));
            }
        }
    }

    @Override
    public void onNaplatniUredjajItemSelected(DialogFragment dialog, String oznakaNU) {
        // Routes the chosen device code by dialog tag: receipts use the flag stored on the dialog,
        // and reports use the document kind from its "vd" argument.
        if (dialog.getTag().equals("dialog-nu-racun")) {
            pokreniRacunTask(oznakaNU, ((NaplatniUredjajDialog) dialog).isUkljuciBezJira());
        } else if (dialog.getTag().equals("dialog-nu-izvjestaj")) {
            VrstaDokumenta vd = (VrstaDokumenta) dialog.getArguments().getSerializable("vd");
            pokreniIzvjestajTask(vd, oznakaNU);
        }
    }
}
