/*
 * Represents a seller or user row of the Prodao table: id, name, password, OIB and a rights
 * string. Rights are stored as the letters A (admin) and P (seller); getValues rebuilds them from
 * the flags and FillProdao parses them back. getProdavac handles login: numeric input looks up by
 * id, anything else by case-insensitive name, and both throw UnknownUserException for an unknown
 * user or a wrong password. oldProdao holds the state before an edit. izmijeni, validate and
 * wasAdmin use its id to find the stored row, so an edit may change the id itself. Deleting or
 * editing refuses to leave the program with no admin.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;

import java.io.Serializable;
import java.util.ArrayList;

public class Prodao extends DBTablica implements Serializable {
	private static final long serialVersionUID=-2197176209045438257L;
	
	/**
	 * -1 means no row was loaded or no id was set; the constructor that takes an id and validate
	 * both rely on it.
	 */
	private Integer prodao=-1;
	private String prodaoIme=null;
	private String lozinka=null;
	private String OIB=null;
	private String prava=null;
	private boolean jeAdmin=false, jeProdavac=true;
	
	/**
	 * Snapshot before editing; its id locates the stored row and it supplies the old values for
	 * getPromjeneString.
	 */
	private Prodao oldProdao=null;
	
	public Prodao() {
		
	}
	/**
	 * If no row matches, the fields keep their defaults and prodao stays -1, which getProdavacById
	 * treats as unknown.
	 */
	public Prodao(int prodao) {
		SQLiteDatabase db=FiskalParams.readDB;
		String sql="SELECT * FROM Prodao WHERE Prodao = "+Integer.toString(prodao);
		Cursor cur=db.rawQuery(sql, null);
		if(cur.moveToFirst())
			FillProdao(cur);
		cur.close();
	}
	
	public Prodao(Cursor cur) {
		FillProdao(cur);
	}
	
	/**
	 * The password itself is never written out, only a note when it differs from the old one.
	 */
	public String getPromjeneString() {
		String str="";
		if(oldProdao!=null) {
			str+="Stare vrijednosti:"+oldProdao.getOpisString()+"\n";
			if(razlicitaLozinka(oldProdao.lozinka, lozinka))
				str+="Promijenjan lozinka!";
		}
		str+="Nove vrijednosti:"+this.getOpisString();
		
		return str;
	}
	
	/**
	 * Two nulls count as equal, but null and "" count as different.
	 */
	private boolean razlicitaLozinka(String l1, String l2) {
		if(l1==null && l2==null)
			return false;
		if(l1==null)
			return true;
		if(l2==null)
			return true;
		return !l1.equals(l2);
	}

	public String getOpisString() {
		// Example: id 3, name X, no OIB, seller only gives
		// "Šifra:3;Ime:X;OIB:NULL;Admin:NE;Prodavač:DA;".
		String str="Šifra:"+Integer.toString(prodao)+";";
		str+="Ime:"+prodaoIme+";";
		str+="OIB:"+(OIB==null ? "NULL" : OIB)+";";
		str+="Admin:"+(jeAdmin ? "DA" : "NE")+";";
		str+="Prodavač:"+(!jeProdavac ? "NE" : "DA")+";";
		return str;
	}

	/**
	 * "12" looks up id 12. "X" or " 12" fail integer parsing and look up by name instead.
	 */
	public static Prodao getProdavac(String pprodao, String loz) throws UnknownUserException{
		int prodao=-1;
		boolean byIme=false;
		try {
			prodao=Integer.valueOf(pprodao);
		} catch(NumberFormatException e) {
			byIme=true;
		}
		
		return byIme ? getProdavacByUsername(pprodao, loz) : getProdavacById(prodao, loz);
	}
	
	private static Prodao getProdavacByUsername(String ime, String loz) throws UnknownUserException {
		SQLiteDatabase db=FiskalParams.readDB;
		Prodao pr=null;
		String sql="SELECT * FROM Prodao";
		Cursor cur=db.rawQuery(sql, null);
		// Scans every row and stops at the first case-insensitive name match. If that row's
		// password is wrong, the loop does not try other rows and the method throws.
		if(cur.moveToFirst()) {
			do {
				Prodao kandidat=new Prodao();
				kandidat.FillProdao(cur);
				if(kandidat.getIme().equalsIgnoreCase(ime)) {
					if(kandidat.isPasswordValid(loz))
						pr=kandidat;
					break;
				}
			} while(cur.moveToNext());
		}
		cur.close();
		
		if(pr==null)
			throw new UnknownUserException();
		
		return pr;
	}
	
	private static Prodao getProdavacById(int prodao, String loz) throws UnknownUserException {
		Prodao pr=new Prodao(prodao);
		// A missing user and a wrong password raise the same exception.
		if(pr.getProdao()==-1)
			throw new UnknownUserException();
		if(!pr.isPasswordValid(loz))
			throw new UnknownUserException();
		return pr;
	}
	
	/**
	 * A stored null password and a null argument both become "", so a seller with no password logs
	 * in with empty input.
	 */
	private boolean isPasswordValid(String loz) {
		String pwd=getLozinka();
		if(pwd==null)
			pwd="";
		return pwd.equals(loz==null ? "" : loz);
	}

	private void FillProdao(Cursor cur) {
		prodao=cur.getInt(cur.getColumnIndex("PRODAO"));
		prodaoIme=cur.getString(cur.getColumnIndex("PRODAOIME"));
		lozinka=cur.getString(cur.getColumnIndex("LOZINKA"));
		OIB=cur.getString(cur.getColumnIndex("PRODAOOIB"));
		prava=cur.getString(cur.getColumnIndex("PRAVA"));
		// Example: Prava "AP" makes the seller both admin and seller; "P" makes a seller only.
		jeAdmin=prava.contains("A");
		jeProdavac=prava.contains("P");
	}

	@Override
	public void upisi(SQLiteDatabase db) throws Exception {
		// The plain insert always validates as a new seller; the two-argument form can skip
		// validation with provjeri false.
		this.upisi(db, true);
	}
	public void upisi(SQLiteDatabase db, boolean provjeri) throws Exception {
		if(provjeri)
			validate(true);
		db.insertOrThrow("Prodao", null, getValues(true));
	}

	@Override
	public void izmijeni(SQLiteDatabase db) throws Exception {
		validate(false);
		ContentValues ct=getValues(false);
		int prodao;
		// Uses the old id so that an edit which changes the id still updates the original row.
		if(this.oldProdao!=null)
			prodao=this.oldProdao.getProdao();
		else
			prodao=this.prodao;
		String id=Integer.toString(prodao);
		db.update("Prodao", ct, "Prodao = " + id, null);
	}

	@Override
	public void obrisi(SQLiteDatabase db) throws Exception {
		// Seller 1 can never be deleted.
		if(this.prodao==1)
			throw new Exception("Ne možete obrisati prodavača pod brojem 1!");
		// wasAdmin reads the stored rights, not the in-memory flag. If this row is an admin and
		// the count is at most 1, deleting it would leave no admin.
		if(wasAdmin() && brojAdmina()<=1) {
			throw new Exception("Ne možete obrisati prodavača jer nećete imati administratora! "+
								"Pridijelite nekom drugom administratorska prava i nakon toga obrišite ovog prodavača.");
		}
		
		String id=Integer.toString(this.prodao);
		db.delete("PRODAO", "Prodao = " + id, null);
	}
	
	/**
	 * Returns false when the row is missing or its Prava is null.
	 */
	private boolean wasAdmin() {
		SQLiteDatabase db=FiskalParams.readDB;
		String prodao;
		{
			int pr;
			if(this.oldProdao!=null)
				pr=this.oldProdao.getProdao();
			else
				pr=this.prodao;
			prodao=Integer.toString(pr);
		}
		String sql="SELECT Prava FROM PRODAO WHERE Prodao = "+prodao;
		Cursor cur=db.rawQuery(sql, null);
		boolean wasAdmin = cur.moveToFirst() && !cur.isNull(0) ? cur.getString(0).contains("A") : false;
		cur.close();
		return wasAdmin;
	}
	
	private static int brojAdmina() {
		SQLiteDatabase db=FiskalParams.readDB;
		// LIKE '%A%' counts the same rows that contains("A") treats as admins.
		String sql="SELECT COUNT(*) FROM PRODAO WHERE Prava LIKE '%A%'";
		Cursor cur=db.rawQuery(sql, null);
		int br=0;
		if(cur.moveToFirst())
			br=cur.getInt(0);
		cur.close();
		return br;
	}
	
	private ContentValues getValues(boolean sljedeci) {
		// Also overwrites the prava field, so getPrava matches the flags after a save: admin and
		// seller give "AP", neither gives "".
		prava="";
		if(jeAdmin)
			prava+="A";
		if(jeProdavac)
			prava+="P";

		ContentValues cv=new ContentValues();
		// The id is written explicitly because the caller chooses it; validate checks that it is
		// not already taken.
		cv.put("Prodao", prodao);
		cv.put("ProdaoIme", prodaoIme);
		if(lozinka==null)
			cv.putNull("Lozinka");
		else
			cv.put("Lozinka", lozinka);
		cv.put("ProdaoOIB", OIB);
		cv.put("Prava", prava);
		return cv;
	}
	
	public static Cursor getProdavaci() {
		SQLiteDatabase db=FiskalParams.readDB;
		// Android cursor adapters need a column named _id, so the id is aliased.
		String sql="SELECT Prodao AS _id, Prodao, ProdaoIme, ProdaoOIB, Prava FROM Prodao ORDER BY Prodao";
		return db.rawQuery(sql, null);
	}
	
	public static ArrayList<Prodao> getProdavaci(final int skip, final int take, final String trazi) {
		ArrayList<Prodao> lista=new ArrayList<Prodao>();
		SQLiteDatabase db=FiskalParams.readDB;
		String uslov="";
		String[] argumenti=null;
		// A numeric search term matches the exact id; any other term matches a case-insensitive
		// substring of the name and is passed as a bound argument.
		if(trazi!=null) {
			try {
				uslov="SELECT P.Prodao AS _id, P.* FROM Prodao P WHERE P.Prodao = "+Integer.toString(Integer.valueOf(trazi))+" ";
			} catch(Exception ex) {
				// pojam pretrage ide kao parametar upita
				uslov="SELECT P.Prodao AS _id, P.* FROM Prodao P WHERE LOWER(P.ProdaoIme) LIKE LOWER(?)";
				argumenti=new String[] { "%"+trazi.toLowerCase()+"%" };
			}
		} else
			uslov="SELECT P.Prodao AS _id, P.* FROM Prodao P ";
		String sql=uslov+"ORDER BY P.Prodao LIMIT "+Integer.toString(take-skip)+" OFFSET "+Integer.toString(skip);
		Cursor c=db.rawQuery(sql, argumenti);
		if(c.moveToFirst()) {
			do {
				lista.add(new Prodao(c));
			} while(c.moveToNext());
		}
		c.close();
		return lista;
	}
	public static int getSljedeciId(SQLiteDatabase db) {
		return getSljedeciId(db, "PRODAO", "PRODAO", null);
	}
	public String getPrava() {
		return prava==null ? "" : prava;
	}
	
	public int getProdao() {
		return prodao;
	}
	public void setProdao(int prodao) {
		this.prodao = prodao;
	}
	public String getIme() {
		return prodaoIme;
	}
	public void setIme(String prodaoIme) {
		this.prodaoIme = prodaoIme;
	}
	public String getLozinka() {
		return lozinka;
	}
	public void setLozinka(String lozinka) {
		this.lozinka = lozinka;
	}
	public String getOIB() {
		return OIB;
	}
	public void setOIB(String oIB) {
		OIB = oIB;
	}
	public boolean isAdmin() {
		return jeAdmin;
	}
	public void setAdmin(boolean jeAdmin) {
		this.jeAdmin = jeAdmin;
	}
	public boolean isProdavac() {
		return jeProdavac;
	}
	public void setProdavac(boolean jeProdavac) {
		this.jeProdavac = jeProdavac;
	}
	public static boolean postojiProdavac(int pprodao) {
		SQLiteDatabase db=FiskalParams.readDB;
		String sql="SELECT COUNT(*) FROM PRODAO WHERE Prodao = "+Integer.toString(pprodao);
		Cursor cur=db.rawQuery(sql, null);
		boolean postoji=false;
		if(cur.moveToFirst())
			postoji=cur.getInt(0)>0;
		cur.close();
		return postoji;
	}
	/**
	 * Names are compared case-insensitively in Java. The row oldProdavac is excluded (-1 excludes
	 * none), so a seller keeps its own name when edited.
	 */
	public static boolean postojiProdavac(String ime, int oldProdavac) {
		SQLiteDatabase db=FiskalParams.readDB;
		ime=ime.toLowerCase();
		String uvjet=
				oldProdavac!=-1 ?
				"WHERE Prodao <> "+Integer.toString(oldProdavac) :
				"";
		String sql="SELECT ProdaoIme FROM PRODAO "+uvjet;
		Cursor cur=db.rawQuery(sql, null);
		boolean exists=false;
		if(cur.moveToFirst()) {
			do {
				String pr=cur.getString(0).toLowerCase();
				if(pr.equals(ime)) {
					exists=true;
					break;
				}
			} while(cur.moveToNext());
		}
		cur.close();
		
		return exists;
	}

	public void validate(boolean noviProdavac) throws Exception {
		if(prodao==-1)
			throw new Exception("Morate zadati šifru prodavača!");
		else
			if(noviProdavac || (oldProdao!=null && oldProdao.getProdao()!=prodao))
				if(postojiProdavac(prodao))
					throw new Exception("Navedena šifra koristi se za drugog prodavača!");
		// Removing admin from the stored last admin is refused, the same rule that obrisi applies
		// to deletion.
		if(!noviProdavac && !jeAdmin && wasAdmin() && brojAdmina()<=1) {
			throw new Exception(
					"Ne možete ovom prodavaču maknuti oznaku da je administrator jer onda više neće biti administratora u programu. "+
					"Administratorsko pravo dodijelite nekom drugom, pa tek onda izmijenite ovog prodavača");
		}
		// Passes the old id, or -1 for a new seller, so the name check skips the row being edited.
		int prodao;
		if(oldProdao!=null)
			prodao=oldProdao.getProdao();
		else
			prodao=-1;
		if(prodaoIme!=null && postojiProdavac(prodaoIme, prodao))
			throw new Exception("Prodavač s navedenim imenom već postoji!");
		if(prodaoIme==null || prodaoIme.trim().equals(""))
			throw new Exception("Morate zadati ime prodavača!");
		if(OIB==null || OIB.trim().equals(""))
			throw new Exception("Morate zadati OIB prodavača!");
		// The OIB must be exactly 11 characters; a 10-character value passes the blank check and
		// throws here.
		if(OIB.length()!=11)
			throw new Exception("OIB nije odgovarajuće dužine!");
		
	}
	public Prodao getOldProdao() {
		return oldProdao;
	}

	public void setOldProdao(Prodao oldProdao) {
		this.oldProdao = oldProdao;
	}
}
