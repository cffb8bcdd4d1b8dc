/*
 * Drives a Bluetooth printer at a stored MAC address. The device is resolved lazily from the
 * default adapter, an RFCOMM socket is opened through a chain of fallbacks, and the bytes in
 * printData are sent either raw (SSP) or wrapped in OBEX Connect, Put and Disconnect packets.
 * print() is the entry point and picks the path from the communication type in the BT parameters.
 * The socket and its two streams are instance state set by connect() and the print paths, so
 * write() and the OBEX helpers work only after a print path has opened them.
 */
package com.norsator.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bluetooth.util.BluetoothUtil;
import com.norsator.bluetooth.BluetoothNeaktivanException;
import com.norsator.obex.OBEXConnectReq;
import com.norsator.obex.OBEXDisconnectReq;
import com.norsator.obex.OBEXPutReq;
import com.norsator.obex.OBEXResponseCode;
import com.norsator.printeri.Printer;
import com.talvitro.FiskalApp;
import com.talvitro.R;
import com.sylero.params.BtPrinterParams;
import com.sylero.params.JezikIspisa;
import com.sylero.params.PrinterParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BTPrinter extends Printer{
	private static final String REQ_ENABLE_BT = null;
	
	/**
	 * This address is read from the params at construction, and initPrinter resolves the device
	 * from it.
	 */
	private String mac_addr = "";

	private BluetoothAdapter adapter = null;
	/**
	 * The remote device stays null until initPrinter succeeds; print, isReady and getFriendlyName
	 * trigger that on demand.
	 */
	private BluetoothDevice printer = null;
	private BluetoothSocket socket = null;
	private InputStream is = null;
	private OutputStream os = null;

	// OBEX all in one
	private static final int DATA_SIZE = 1024;
	private class OBEXContinueException extends Exception{
		private static final long serialVersionUID = 1L;

		public OBEXContinueException() {
			super("Primatelj šalje kraj, a mi nismo gotovi s podacima!");
		}	
	}
	
	public BTPrinter(BtPrinterParams params){
		mac_addr = params.getAdresa();
		
		adapter = BluetoothAdapter.getDefaultAdapter();
		
		this.params = params;
	}	
	
	/**
	 * Closes any socket still open when the object is garbage collected, and ignores close errors.
	 */
	public void finalize(){
		if(socket != null){
			try{
				socket.close();
			}
			catch(Exception ex){}				
		}
	}
	
	/**
	 * Dohvaća device printera i vraća informaciju da li je taj device spreman za korištenje
	 */
	public boolean isReady(){
		// Any failure while resolving is swallowed, such as getRemoteDevice rejecting a malformed
		// address with IllegalArgumentException, so the result only says whether a device object
		// exists.
		try{
			initPrinter();
		}
		catch(Exception ex){}
		
		return printer != null;		
	}
	
	public String getName(){
		if(printer != null)
			return printer.getName();
		
		return null;
	}
	
	public String getAddress(){
		return mac_addr;
	}
	
	public BtPrinterParams getBtParams(){return (BtPrinterParams)params;}
	
	public void connect() throws Exception{				
		// Utvrdi da li postoji Bluetooth adapter.
		if (adapter == null)
			throw new Exception("Bluetooth adapter ne postoji!");
		
		// enable() only requests the switch-on, and the code does not wait for the adapter state
		// before opening the socket.
		if (!adapter.isEnabled()) 
			adapter.enable();
       
        boolean isConnected = false;
        
        try 
        {
        	// The first attempt is a secure RFCOMM socket looked up by the UUID of the configured
        	// communication type; any failure falls through silently to the next attempt.
        	socket = printer.createRfcommSocketToServiceRecord(getBtParams().getKomunikacija().getUUID());	            
            socket.connect();
            isConnected = true;
        }
        catch (Exception e2){}
        
        if (isConnected == false) 
        {
        	try 
        	{
            	// The second attempt uses the same UUID with an insecure socket.
            	socket = printer.createInsecureRfcommSocketToServiceRecord(getBtParams().getKomunikacija().getUUID());	            
                socket.connect();           
                isConnected = true;
        	}
        	catch (Exception e2){}
        }
                
        if(isConnected == false)
		{
			try		//mozda zeznuti Androidi.. trpaj konekciju preko channela 
			{				
				//Koristi se klasa BluetoothUtil.
				socket = BluetoothUtil.createRfcommSocket(printer, 1);	// channel_nr = 1
				isConnected = true;
			}
			catch(Exception e3){}
	    }
	    
	    // The last resort is an insecure socket on channel 1, and unlike the earlier attempts its
	    // exception is not caught and reaches the caller. The two channel-1 attempts only create
	    // the socket here, because this method calls no connect() on them.
	    if(isConnected == false)
	    	socket = BluetoothUtil.createInsecureRfcommSocket(printer, 1);
	}
	
	/**
	 * The socket is nulled after closing, so a second call does nothing.
	 */
	public void disconnect() throws IOException{
        if(socket != null){
        	socket.close();
        	socket = null;
        }
	}
	
	@Override
	public byte[] getPrintData(){return printData;}
	
	@Override
	public void setPrintData(byte[] data){printData = data;}
	
	public BluetoothSocket getSocket(){return socket;}
	
	/**
	 * The checks run in order: adapter enabled, data present, then device resolved. Communication
	 * types other than OBEX and SSP reach the default branch, which prints nothing and raises no
	 * error.
	 */
	public void print() throws Exception
	{
		if (!adapter.isEnabled())
			throw new BluetoothNeaktivanException();
		if(printData == null)
			throw new Exception("Nisu zadani podaci za sylero!");
		
		if(printer == null)
			initPrinter();
				
		switch(getBtParams().getKomunikacija())
		{
			case OBEX:
				obexPrint();
				break;
			case SSP:
				sspPrint();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Ispis OBEX protokolom  
	 */
	private void obexPrint() throws Exception{
		// Each stage wraps its failure in a new Exception that carries the original message.
		// Stream and send failures close the socket first, but a connect failure does not.
		try{
			connect();
		}
		catch(Exception ex){
			throw new Exception("Ne mogu se spojiti na printer! Opis: "+ex.getMessage()+"\n");
		}
		
		try{
			is = socket.getInputStream();
			os = socket.getOutputStream();
		}
		catch(Exception exc){
			try {
				disconnect();
			} catch (Exception e) { e.printStackTrace(); }	
			
			throw new Exception("Greška prilikom kreiranja I/O podataka. "+exc.getMessage());
		}
		
		try {
			// send_data frames the whole buffer as one OBEX object over the streams just assigned
			// to is and os.
			send_data(printData);
		} 
		catch (Exception e) {
			disconnect();
			throw new Exception("Greška prilikom slanja na printer! Opis: "+e.getMessage());
		}

		try {
			disconnect();
		} catch (IOException e) {
			throw new Exception("Ne mogu zatvoriti konekciju na printer! Opis: "+e.getMessage()+"\n");
		}		
	}
	
	/**
	 * Ispis Serial Port Profile-om
	 */
	private void sspPrint() throws Exception{		
		// Follows the same connect, streams and close sequence as obexPrint, but printData goes to
		// the socket unframed.
		try{
			connect();
		}
		catch(Exception ex){
			throw new Exception("Ne mogu se spojiti na printer! Opis: "+ex.getMessage()+"\n");
		}
		
		try{
			is = socket.getInputStream();
			os = socket.getOutputStream();
		}
		catch(Exception exc){
			try {
				disconnect();
			} catch (Exception e) { e.printStackTrace(); }	
			
			throw new Exception("Greška prilikom kreiranja I/O podataka. "+exc.getMessage());
		}
		
		try {						
			if(params.getJezik() == JezikIspisa.CPCL)
				os.write(printData);
			else
				os.write(printData);

			//sleep sekundu i pol između writea i zatvaranja konekcije
			try { Thread.sleep(1500); } catch (InterruptedException e1) {e1.printStackTrace();}	
		} catch (Exception e) {
			disconnect();
			throw new Exception("Greška prilikom slanja na printer! Opis: "+e.getMessage());
		}
		
		try{
			disconnect();
		}
		catch(Exception e){
			throw new Exception("Ne mogu zatvoriti konekciju na printer! Opis: "+e.getMessage()+"\n");
		}
	}
	
	/**
	 * printer is left unchanged when there is no adapter. getRemoteDevice returns a device object
	 * for any well-formed address, whether paired or not.
	 */
	private void initPrinter(){
		if (adapter != null)
        	printer = adapter.getRemoteDevice(mac_addr);	
	}
	
	/**
	 * Sends an OBEX Connect request and reads one reply of up to 256 bytes. Only the first byte,
	 * the response code, is checked, and a read of 0 or -1 counts as failure.
	 */
	private boolean do_connect() throws IOException{
		OBEXConnectReq req = new OBEXConnectReq();
		write(req.getBytes());
		
		byte[] data = new byte[256];
		int ret = is.read(data);
		if (ret > 0 && data[0] == OBEXResponseCode.SUCCESS)
			return true;
		 
		return false;
	}
	
	/**
	 * The reply is read only to drain it, its code is ignored, and the result is always true.
	 */
	private boolean do_disconnect() throws IOException{
		OBEXDisconnectReq req = new OBEXDisconnectReq();
		
		write(req.getBytes());
		
		byte[] data = new byte[256];
		is.read(data);
		
		return true;
	}
	
	/**
	 * Builds one Put packet that carries the total object length and this chunk as its body. It
	 * returns true only for a final chunk answered with Success; a non-final chunk answered with
	 * Continue returns false without an error.
	 */
	private boolean do_send_data(byte[] data, boolean is_final, int totalLen) throws OBEXContinueException, IOException{
		OBEXPutReq req = new OBEXPutReq(is_final);
		req.setTotalLength(totalLen);
		req.setBody(data);
		// The final PUT carries the object's last bytes as End-of-Body.
		req.end_of_body = is_final;
		write(req.getBytes());
		
		byte[] resp = new byte[256];
		int nread = is.read(resp);
		// Continue or Success; any other answer is the printer refusing the data.
		if (nread <= 0 || (resp[0] != OBEXResponseCode.CONTINUE && resp[0] != OBEXResponseCode.SUCCESS))
			throw new IOException("OBEX greška - printer nije primio podatke\n");
		return nread > 0 && resp[0] == OBEXResponseCode.SUCCESS && is_final;
	}
	
	/**
	 * Splits data into DATA_SIZE chunks. For 2500 bytes the loop sends 1024, then 1024, then 452
	 * bytes marked final. For exactly 2048 bytes it sends two full chunks and then an empty final
	 * chunk, because i reaches totalLen and the loop body still runs. The OBEX session is closed
	 * after the last chunk, and also before rethrowing when any chunk fails.
	 */
	public void send_data(byte[] data) throws Exception{	
		if(do_connect() == false)
			throw new Exception("OBEX greška - ne mogu se spojiti na printer\n");
		
		int totalLen = data.length;
		byte[] sendBuffer = null;
		int dataRemaining = 0;
		
		for(int i = 0; i <= totalLen; i += DATA_SIZE){
			dataRemaining = data.length - i; 
			if(dataRemaining >= DATA_SIZE)		// da nije na kraju smece invalid byte-ova
				sendBuffer = new byte[DATA_SIZE];
			else{
				// Here this equals dataRemaining, because i is always a multiple of DATA_SIZE.
				sendBuffer = new byte[data.length%DATA_SIZE];
			}
			
			System.arraycopy(data, i, sendBuffer, 0, sendBuffer.length);
			
			// A chunk is final only when it is shorter than DATA_SIZE, which is why an exact
			// multiple needs the extra empty chunk.
			boolean is_final = sendBuffer.length < DATA_SIZE;
							
			try{
				do_send_data(sendBuffer, is_final, totalLen);
			}
			catch(Exception e){
				do_disconnect();
				throw e;
			}				
		}	
		
		do_disconnect();	// Zatvoren OBEX
	}
	
	/**
	 * Requires os to have been opened from the current socket by obexPrint or sspPrint first.
	 */
	public void write(byte[] data) throws IOException{
        os.write(data);
	}
	
	public PrinterParams getParams(){return params;}
	public void setParams(PrinterParams params){this.params = params;}
	
	/**
	 * Reads the raw font resource, prefixes it with a CISDF header that names the file and gives
	 * its byte length, and writes the result straight to a new connection. printData must be set
	 * even though it is not sent.
	 */
	public void CPCLNasnimiFont() throws Exception{
		int r;
		byte[] data = new byte[1024];
		byte[] fontData = new byte[0];
				
		InputStream inpStr = FiskalApp.getContext().getResources().openRawResource(R.raw.dejavusa);
		// fontData grows by copying into a new array on each read. With a 1500-byte resource,
		// reads of 1024 and 476 bytes give arrays of 1024 and then 1500 bytes.
		while((r = inpStr.read(data, 0, data.length)) >= 0){
			byte[] temp = new byte[fontData.length + r];
			System.arraycopy(fontData, 0, temp, 0, fontData.length);
			System.arraycopy(data, 0, temp, temp.length - r, r);
			
			fontData = temp;
		}
		inpStr.close();
		
		// The length line is the decimal byte count of fontData, for example 1500 in the case
		// above.
		String head = "! CISDF\r\nDEJAVUSA.CPF\r\n"+Integer.toString(fontData.length)+"\r\n0000\r\n";
		byte[] fontBuff = new byte[head.getBytes().length + fontData.length];
		System.arraycopy(head.getBytes(), 0, fontBuff, 0, head.getBytes().length);
		System.arraycopy(fontData, 0, fontBuff, head.getBytes().length, fontData.length);
		
		if (!adapter.isEnabled())
			throw new BluetoothNeaktivanException();
		if(printData == null)
			throw new Exception("Nisu zadani podaci za sylero!");
		
		if(printer == null)
			initPrinter();
		
		connect();
		
		OutputStream outStr = socket.getOutputStream(); 
		outStr.write(fontBuff);
		
		// Waits 15 seconds before closing. If the wait is interrupted, the socket is closed here,
		// and the disconnect below then does nothing because socket is already null.
		try { Thread.sleep(15000); } catch (InterruptedException e){ disconnect(); e.printStackTrace();}
		
		disconnect();
	}

	@Override
	public String getFriendlyName(){
		if(printer == null)
			initPrinter();
		// With a device name the result is "[BT]", the name, " - " and the address; with a null
		// name it is just "[BT]" followed directly by the address.
		return (printer.getName() != null ? "["+"BT"+"]"+printer.getName()+" - ":"[BT]")+mac_addr;
	}
}
