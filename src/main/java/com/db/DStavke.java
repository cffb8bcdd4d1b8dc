/*
 * Holds one receipt line stored in the DSTAVKE table. Each line keeps its own copy of the item's
 * name, unit, price, return fee and tax rates, next to the computed amounts. Rows are read through
 * the Cursor constructor and written with upisi, which builds the column values in getValues.
 * Before writing, a caller sets the item, quantity, discount, header and line number, then calls
 * izracunajIznose to fill the derived amounts, and can call validate to check the required fields.
 * getStavkeRacuna loads one header's lines in line-number order, one page at a time.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;

import java.io.Serializable;
import java.util.ArrayList;

public class DStavke  extends DBTablica implements Serializable{

	private static final long serialVersionUID = 4678792111981836625L;
	/**
	 * -1 marks the header and the line number as not yet assigned, and validate rejects either
	 * while it is still -1.
	 */
	private int DZaglav =-1;
	private int stavka =-1;
	private Artikl artikl = null;
	/**
	 * The quantity is boxed, so an unset value stays null and validate rejects it; izracunajIznose
	 * multiplies by it, so it must be set first.
	 */
	private Double izlaz=null;
	private double MPIznosPP=0;		// izlaz*mpc
	private Double iznosPovNak=null;    //izlaz*povNakn
	private double rabat=0;
	/**
	 * Discount amount in retail money, derived in izracunajIznose from the rabat percentage.
	 */
	private double IMPRabat=0;
	private double MPIznos=0;
	private double IPorez=0;		//ukupni porez
	private double IznosBP =0;		//ukupno bez poreza bez povratne naknade   
	private double IPorez1 =0;  	//ukupno PDV
	private double IPorez3 =0;  	//ukupno porez na potrosnju
	private double IznosBPRabat =0; //rabat bez poreza
	private double IPorezRabat=0; 	//porez od rabata	
	private double IPorez1Rabat=0;  // PDV od rabata 
	private double IPorez3Rabat=0;	// porez na potrosnju od rabata
	
	
	public DStavke(){}
	public DStavke(Cursor c){
		fill(c);
	}

	
	/**
	 * Rebuilds the Artikl and its PoreznaStopa from the columns copied into the row rather than
	 * loading them by id, so a stored line keeps the name, price and rates it had when written.
	 * Every computed amount is read back as stored, not recalculated.
	 */
	private void fill(Cursor c){
		CursorEx cEx = new CursorEx(c);
		
		DZaglav = cEx.getInt("DZAGLAV");
		stavka = cEx.getInt("STAVKA");
		
		artikl = new Artikl();
		artikl.setArtikl(cEx.getInt("ARTIKL"));
		artikl.setNaziv(cEx.getString("NAZIV"));
		artikl.setJM(cEx.getString("JM"));
		artikl.setMPC(cEx.getDouble("MPCIJENA"));
		artikl.setPovNak(cEx.getDouble("POVNAK"));
		
		PoreznaStopa stopa = new PoreznaStopa();
		stopa.setPorez(cEx.getInt("POREZ"));
		stopa.setTipPoreza(cEx.getString("TIPPOREZA"));
		stopa.setStopa1(cEx.getDouble("STOPA1"));
		stopa.setStopa3(cEx.getDouble("STOPA3"));
		stopa.setOpis(cEx.getString("OPIS"));
		artikl.setPoreznaStopa(stopa);
		
		izlaz = cEx.getDouble("IZLAZ");
		
		MPIznosPP = cEx.getDouble("MPIZNOSPP");
		iznosPovNak=cEx.getDouble("IZNPOVNAK");
		rabat = cEx.getDouble("RABAT");
		IMPRabat=cEx.getDouble("IMPRABAT");
		MPIznos = cEx.getDouble("MPIZNOS");
		IPorez = cEx.getDouble("IPOREZ");
		IznosBP = cEx.getDouble("IZNOSBP");
		IPorez1 = cEx.getDouble("IPOREZ1");
		IPorez3 = cEx.getDouble("IPOREZ3");
		IznosBPRabat = cEx.getDouble("IZNOSBPRABAT");
		IPorezRabat = cEx.getDouble("IPOREZRABAT");
		IPorez1Rabat = cEx.getDouble("IPOREZ1RABAT");
		IPorez3Rabat = cEx.getDouble("IPOREZ3RABAT");
	}
	
	@Override
	public void upisi(SQLiteDatabase db) throws Exception {
		// DZAGLAV and STAVKA are written as set and no generated key is read back, so both must
		// already be assigned.
		db.insertOrThrow("DSTAVKE", null, getValues(true));
	}

	@Override
	public void obrisi(SQLiteDatabase db) {
	}

	@Override
	public void izmijeni(SQLiteDatabase db) {
	}

	private ContentValues getValues(boolean novi) throws Exception{
		ContentValuesEx values = new ContentValuesEx();
		values.put("DZAGLAV", DZaglav);
		values.put("STAVKA", stavka);
		// An item is required before any column that reads from it; an item id of 0 is stored as
		// SQL NULL instead of 0.
		if(artikl==null){//baci exc ako artikl u stavci nije odredjen
			throw new Exception("Artikl mora biti zadan!");
		}else if(artikl.getArtikl()==0){
			values.putNull("ARTIKL");
		}else{
			values.put("ARTIKL", artikl.getArtikl());
		}
		values.put("NAZIV", artikl.getNaziv());
		values.put("JM", artikl.getJM());
		values.put("MPCIJENA", artikl.getMPC());
		values.put("POVNAK", artikl.getPovNak());
		values.put("POREZ", artikl.getPoreznaStopa().getPorez());
		values.put("TIPPOREZA", artikl.getPoreznaStopa().getTipPoreza().getOznaka());
		values.put("STOPA1", artikl.getPoreznaStopa().getStopa1());
		values.put("STOPA3", artikl.getPoreznaStopa().getStopa3());
		values.put("OPIS", artikl.getPoreznaStopa().getOpis());
		
		values.put("IZLAZ", izlaz);
		
		values.put("MPIZNOSPP", MPIznosPP);
		values.put("IZNPOVNAK", iznosPovNak);
		values.put("RABAT", rabat);
		values.put("IMPRABAT", IMPRabat);
		values.put("MPIZNOS", MPIznos);
		values.put("IPOREZ", IPorez);
		values.put("IZNOSBP", IznosBP);
		values.put("IPOREZ1", IPorez1);
		values.put("IPOREZ3", IPorez3);
		values.put("IZNOSBPRABAT", IznosBPRabat);
		values.put("IPOREZRABAT", IPorezRabat);
		values.put("IPOREZ1RABAT", IPorez1Rabat);
		values.put("IPOREZ3RABAT", IPorez3Rabat);
		
		return values.getValues();	
	}

	/**
	 * The checks run in this order and the first failing one throws its message, so a line missing
	 * both item name and quantity reports only the name. Only presence is checked; the discount
	 * and the computed amounts are not.
	 */
	public void validate() throws Exception{
		if(artikl==null){
			throw new Exception("Artikl mora biti zadan!");
		}if(artikl.getNaziv()==null||artikl.getNaziv().equals("")){
			throw new Exception("Naziv artikl mora biti zadan!");
		}
		if(artikl.getMPC()==null){
			throw new Exception("Cijena artikla mora biti zadana!");
		}
		if(artikl.getPoreznaStopa()==null){
			throw new Exception("Porezna stopa mora biti zadana!");
		}
		if(artikl.getJM()==null||artikl.getJM().equals("")){
			throw new Exception("Jedinična mjera mora biti zadana!");
		}
		if(artikl.getPovNak()==null){
			throw new Exception("Povratna naknada mora biti zadana!");
		}
		
		if(DZaglav == -1){
			throw new Exception("DZaglav mora biti određen!");
		}
		
		if(stavka==-1){
			throw new Exception("Stavka mora biti određena!");
		}
		
		if(iznosPovNak==null)
			throw new Exception("Iznos povratne naknade mora biti određen!");
		if(izlaz==null){
			throw new Exception("Izlaz (količina) mora biti određen!");
		}
	}

	/**
	 * Works from the quantity, the item's price, return fee and tax rates, and the rabat
	 * percentage, rounding each amount with FiskalParams.roundMoney before the next step uses it.
	 * The return fee is left out of both the discount base and the tax base. Example with quantity
	 * 2, price 12.50, fee 0.50, discount 10 and rates 25 and 0: gross 25.00, fee 1.00, discount
	 * (25.00-1.00)*10/100=2.40, amount 22.60, tax base 21.60, tax 21.60*25/125=4.32, net
	 * 22.60-1.00-4.32=17.28.
	 */
	public void izracunajIznose() throws Exception{
		if(artikl==null)
			throw new Exception("Za iznose mora biti zadan artikl!");
		/** zaokruzuj iznose cijene s porezom **/
		MPIznosPP=FiskalParams.roundMoney(izlaz * artikl.getMPC());
		iznosPovNak=FiskalParams.roundMoney(izlaz * artikl.getPovNak());
		IMPRabat=FiskalParams.roundMoney((MPIznosPP-iznosPovNak)*rabat/100);	
		MPIznos=FiskalParams.roundMoney(MPIznosPP - IMPRabat);
		
		//osnovica poreza je iznos bez povratne naknade
		
		double stopa1 = artikl.getPoreznaStopa().getStopa1();
    	double stopa3 = artikl.getPoreznaStopa().getStopa3();
    	// Tax is extracted from an amount that already includes it, hence the division by 100 plus
    	// the summed rates rather than a multiplication by them.
    	double osn = MPIznos-iznosPovNak;
    	double suma = stopa1+stopa3;
    	
		IPorez=FiskalParams.roundMoney((osn*(suma))/(100+stopa1+stopa3));
		IznosBP=FiskalParams.roundMoney(MPIznos-iznosPovNak-IPorez);
		// When both rates are 0 the sum is 0 and the tax is 0, so this branch keeps IPorez/suma
		// from dividing by zero.
		if(IPorez==0)
			IPorez1=0;
		else
			IPorez1=FiskalParams.roundMoney((IPorez/suma)*stopa1);
		// Taking the second tax as the remainder keeps the two parts summing exactly to the
		// rounded total, even when the first part rounds.
		IPorez3=FiskalParams.roundMoney(IPorez-IPorez1);
		
		/* izracun vrijednosti rabata za svaku stavku utjece na moguce promjene poreza stavke!!!*/
		IPorezRabat=FiskalParams.roundMoney(IMPRabat*(suma)/(100+stopa1+stopa3));
		IznosBPRabat=FiskalParams.roundMoney(IMPRabat-IPorezRabat);
		// Same zero-rate guard as for the line tax, and it sets both parts to 0.
		if(IPorezRabat==0){
			IPorez1Rabat=0;
			IPorez3Rabat=0;
		}
		else{
			IPorez1Rabat=FiskalParams.roundMoney((IPorezRabat/suma)*stopa1);
			IPorez3Rabat=FiskalParams.roundMoney(IPorezRabat-IPorez1Rabat);
		}
	}
	
	/***GETTERS AND SETTERS *******/
	
	public Artikl getArtikl() {
		return artikl;
	}

	public void setArtikl(Artikl artikl) {
		this.artikl = artikl;
	}

	public int getStavka() {
		return stavka;
	}

	public void setStavka(int stavka) {
		this.stavka = stavka;
	}

	public int getDZaglav() {
		return DZaglav;
	}

	public void setDZaglav(int dZaglav) {
		DZaglav = dZaglav;
	}

	public double getIzlaz() {
		// Unboxes the quantity, so it must have been set or read from a row first.
		return izlaz;
	}

	public void setIzlaz(double izlaz) {
		this.izlaz = izlaz;
	}
	

	public double getMPIznosPP() {
		return MPIznosPP;
	}

	public double getIznosPovNak() {
		return iznosPovNak;
	}

	public double getRabat() {
		return rabat;
	}

	public void setRabat(double rabat) {
		this.rabat = rabat;
	}

	public double getIznosMPRabat(){
		return this.IMPRabat;
	}
	
	public double getMPIznos(){
		return this.MPIznos;
	}
	
	public double getIznosPoreza(){
		return this.IPorez;
	}
	
	//vraca iznos bez poreza i bez povratne naknade
	public double getIznosPoreznaOsnovica(){
		return IznosBP;
	}
	
	//vraca iznos bez poreza i SA povratnom naknadom
	public double getIznosBezPoreza(){
		// Adds the return fee back onto the tax base; in the example this gives 17.28+1.00=18.28.
		return IznosBP + iznosPovNak;
	}
	
	public double getIznosPDV(){
		return IPorez1;
	}
	
	public double getIznosPP(){
		return IPorez3;
	}
	
	public double getIPorezRabat(){
		return IPorezRabat;
	}
	
	public double getIznosBPRabat(){
		return IznosBPRabat;
	}
	
	public double getIznosPDVRabat(){
		return IPorez1Rabat;
	}
	
	public double getIznosPPRabat(){
		return IPorez3Rabat;
	}
	
	//vraca cijenu(sa rabatom) stavke bez ukljucenog poreza
	public double getCijenaBezPoreza(){
		// Unit price after discount with the tax removed, rounded to three decimals; the return
		// fee stays in, so the example gives (22.60-4.32)/2=9.14.
		return FiskalParams.roundMoney((MPIznos-IPorez)/izlaz, 3);
	}


	/**
	 * Pages with LIMIT to-from OFFSET from, so from=20 and to=40 returns up to twenty lines,
	 * starting at the twenty-first by line number. Reads through the shared FiskalParams.readDB
	 * and closes the cursor after reading; no matching rows gives an empty list.
	 */
	public static ArrayList<DStavke> getStavkeRacuna(int DZaglav, int from, int to, String filter){
		ArrayList<DStavke> items = new ArrayList<DStavke>();
		SQLiteDatabase db = FiskalParams.readDB;
		
		String sql = "SELECT * FROM DSTAVKE WHERE DZAGLAV = "+DZaglav;
		
		Cursor c = db.rawQuery(sql + " ORDER BY Stavka"+ " LIMIT " +(to-from) + " OFFSET "+from, null);
		
		if (c.moveToFirst()) {
			do {
				items.add(new DStavke(c));
			} while (c.moveToNext());
		}
		
		c.close();
		return items;
	}
}
