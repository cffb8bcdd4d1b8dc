/*
 * A test screen whose buttons exercise fiscal services and show the replies. onCreate loads the
 * fiscal parameters without a user. Each request button runs an AsyncTask whose doInBackground
 * sends the request. Its onPostExecute then writes the reply to tvResult or tvPPOdgovor, and a
 * null reply leaves the views unchanged. A separate button lists the names of files in a fixed
 * directory.
 */
package com.talvitro;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.db.UnknownUserException;
import com.jalrenix.FiskalParams;
import com.xml.fiskal.FiskalUtil;
import com.xml.fiskal.Zaglavlje;
import com.xml.fiskal.echo.EchoResponse;
import com.xml.fiskal.poslovniprostor.AdresniPodatak;
import com.xml.fiskal.poslovniprostor.PoslovniProstor;
import com.xml.fiskal.poslovniprostor.PoslovniProstorOdgovor;
import com.xml.fiskal.poslovniprostor.PoslovniProstorZahtjev;
import com.xml.fiskal.racun.RacunOdgovor;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collection;

import nu.xom.Element;
import nu.xom.ParsingException;

import org.apache.http.client.ClientProtocolException;
import org.joda.time.DateTime;

public class MainActivity extends Activity {

	private TextView tvResult = null;
	private TextView tvFiles = null;
	private Button btnReq = null;
	private Button btnReqFINA = null;
	private EditText txtCelsius = null;
	private TextView tvPPOdgovor = null;

	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_CELSIUS_TO_FAHRENHEIT = "CelsiusToFahrenheit";
	private final String ACTION_CELSIUS_TO_FAHRENHEIT = NAMESPACE + "CelsiusToFahrenheit";

	private final String URL = "http://www.w3schools.com/webservices/tempconvert.asmx?WSDL";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tvResult = (TextView) findViewById(R.id.tvResult);
		tvFiles = (TextView) findViewById(R.id.tvFiles);
		tvPPOdgovor = (TextView) findViewById(R.id.tvPPOdgovor);
		btnReq = (Button) findViewById(R.id.btnReq);
		btnReqFINA = (Button) findViewById(R.id.btnReqFINA);
		txtCelsius = (EditText) findViewById(R.id.txtCelsius);

		try {
			// Initializing with no username and password: an UnknownUserException is only printed,
			// and the screen still opens.
			FiskalParams.init(null, null);
		} catch (UnknownUserException e) {
			e.printStackTrace();
		}

		byte[] encoded = FiskalUtil.zip("Hello world! Or zip?");
		String decoded = FiskalUtil.unzip(encoded);
	}

	private void getCertInfo() {
		certStore();
	}

	private void certStore() {
		try {
			// A Collection store built with default parameters holds no certificates. A null
			// selector passed to getCertificates matches every certificate in the store.
			CertStore cs = CertStore.getInstance("Collection", new CollectionCertStoreParameters());

			Collection<? extends Certificate> col = cs.getCertificates(null);
			for(int i = 0; i < col.size(); i++) {

			}
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertStoreException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	public void btnReqClick(View v) {
		// Empty or non-numeric input is answered with a message in place of a result.
		try {
			// Double.parseDouble ignores leading and trailing whitespace. The parsed value arrives
			// as params[0] in GetFahrenheits.
			new GetFahrenheits().execute(Double.parseDouble(txtCelsius.getText().toString()));
		} catch (NumberFormatException e) {
			tvResult.setText("Upišite broj stupnjeva!");
		}
	}

	public void btnReqFINAClick(View v) {
		new DoEcho().execute();
	}

	public void btnFilesClick(View v) {
		// File.listFiles returns null when the path is not a readable directory, which selects the
		// "no files" message. Names are appended without clearing, so repeated clicks list the
		// files again.
		File dir = new File("/mnt/sdcard/Bluetooth");

		File[] files = dir.listFiles();

		if(files != null) {
			for(int i = 0; i < files.length; i++)
				tvFiles.append(files[i].getName() + "\r\n");
		}
		else
			tvFiles.setText("Nema fileova!");

		getCertInfo();
	}

	/**
	 * Builds a business premises request, fills in the premises and header, and signs it with the
	 * loaded key and certificate before sending. It returns the reply object, or null after
	 * printing any of the three caught exceptions. SendPPZahtjev shows nothing for null.
	 */
	private Object saljiPPZahtjev() {
		AdresniPodatak ap = new AdresniPodatak("tns");
		ap.setAdresa("Ulica Primjera", "0014", "B", "10000", "Zagreb", "12345");
		PoslovniProstor pp = new PoslovniProstor("tns");
		pp.setOIB("11111111119");
		pp.setOznakaPP("Posl1");
		pp.setAdresniPodatak(ap);
		pp.setRadnoVrijeme("Pon-sub: 08:00-14:00, Ned: 09:00-20:00");
		pp.setDatumPocetka(new DateTime());

		Zaglavlje zg = new Zaglavlje("tns");
		zg.generiraj();

		PoslovniProstorZahtjev ppz = new PoslovniProstorZahtjev("tns");
		ppz.setZaglavlje(zg);
		ppz.setPoslovniProstor(pp);
		ppz.setId("PPZahtjev");
		ppz.createSignature(FiskalParams.getPrivateKey(), FiskalParams.getCert());
		try {
			return FiskalUtil.SaljiZahtjev(ppz, "PoslovniProstorZahtjev");
		}
		catch(ClientProtocolException ex) {
			ex.printStackTrace();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		catch(ParsingException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void btnPPZahtjevClick(View v) {
		new SendPPZahtjev().execute();
	}

	public void btnXMLSerialClick(View v) {
		PoslovniProstorZahtjev ppz = new PoslovniProstorZahtjev("tns");
		AdresniPodatak ap = new AdresniPodatak("tns");
		ap.setAdresa("Ulica Primjera", "0014", "B", "10000", "Zagreb", "12345");
		PoslovniProstor pp = new PoslovniProstor("tns");
		pp.setOIB("22222222228");
		pp.setOznakaPP("Posl1");
		pp.setAdresniPodatak(ap);
		pp.setRadnoVrijeme("Pon-sub: 08:00-14:00, Ned: 09:00-20:00");
		pp.setDatumPocetka(new DateTime());

		Zaglavlje zaglavlje = new Zaglavlje("tns");
		zaglavlje.generiraj();

		ppz.setZaglavlje(zaglavlje);
		ppz.setPoslovniProstor(pp);
		ppz.setId("PPZahtjev");
	}

	public void btnKeyStoreClick(View v) {
		// Casting null to String makes the varargs call pass a one-element array holding null,
		// rather than a null array. doInBackground ignores the argument.
		new SendRacunZahtjev().execute((String)null);
	}

	private Double CelsiusToFahrenheit(Double celsius) {
		return null;
	}

	/**
	 * Sends an echo request off the UI thread. The declared Double parameters are never read.
	 */
	private class DoEcho extends AsyncTask<Double, Integer, EchoResponse> {

		@Override
		protected EchoResponse doInBackground(Double... params) {
			return Test.SendEchoRequest();
		}

		@Override
		protected void onPostExecute(EchoResponse result) {
			if(result != null)
				tvResult.setText("Rezultat je: " + result.tekst);
		}
	}

	private class GetFahrenheits extends AsyncTask<Double, Integer, Double> {

		@Override
		protected Double doInBackground(Double... params) {
			return CelsiusToFahrenheit(params[0]);
		}

		@Override
		protected void onPostExecute(Double result) {
			if(result != null)
				tvResult.setText("Rezultat je: " + Double.toString(result.doubleValue()));
		}
	}

	private class SendRacunZahtjev extends AsyncTask<String, Integer, RacunOdgovor>{

		@Override
		protected RacunOdgovor doInBackground(String... arg0) {
			// Signs and sends a receipt with the certificate and key loaded by FiskalParams.init.
			return Test.saljiRacun(FiskalParams.getCert(), FiskalParams.getPrivateKey());
		}

		@Override
		protected void onPostExecute(RacunOdgovor result) {
			if(result != null) {
				tvPPOdgovor.append("Datum: " + result.datum + "\r\n");
				tvPPOdgovor.append("Id poruke:" + result.uuid + "\r\n");
				tvPPOdgovor.append("JIR: " + result.jir + "\r\n");

				// Errors are appended only when the reply reports any. Date, message id and JIR
				// are always written for a non-null reply.
				if(result.imaGresaka())
					tvPPOdgovor.append("Greške:\r\n" + result.getGreske());
			}
		}
	}

	private class SendPPZahtjev extends AsyncTask<String, Integer, Object> {

		@Override
		protected Object doInBackground(String... params) {
			return saljiPPZahtjev();
		}

		@Override
		protected void onPostExecute(Object result) {
			if(result != null) {
				// An XML element is parsed as a premises reply. Any other non-null result is shown
				// through its toString.
				if(result instanceof Element) {
					Element el = (Element) result;

					PoslovniProstorOdgovor ppo = new PoslovniProstorOdgovor(el);

					tvPPOdgovor.append("Datum: " + ppo.datum + "\r\n");
					tvPPOdgovor.append("Id poruke:" + ppo.uuid + "\r\n");

					if(ppo.imaGresaka())
						tvPPOdgovor.append("Greške:\r\n" + ppo.getGreske());
				}
				else {
					tvPPOdgovor.append("Odgovor je:" + result.toString());
				}
			}
		}

	}
}
