package com.norsator.mail;

import com.jalrenix.MailParams;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Klasa za slanje maila
 * 
 *
 */
public class Mail extends Authenticator {
	private String _host = "";
	private String _port = "25";

	private String _sport = "25";
	private boolean _useSSL = false;
	private boolean _useTLS = false;
	private String _user = "";
	private String _pass = "";
	private String _from = "";
	private String[] _to;
	private String _subject = "";
	private String _body = "";
	private boolean _debuggable = false;
	private boolean _auth = false;
	/**
	 * Attachments added before send() come first, and send() appends the text body last. Each
	 * send() call adds another text part to this same multipart.
	 */
	private MimeMultipart _multipart = new MimeMultipart();
	private String[] _cc;
	private String[] _bcc;

	/**
	 * Session.getInstance(props, this) in send() makes this object the authenticator, so these
	 * credentials are used when mail.smtp.auth is set.
	 */
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(_user, _pass);
	}

	private Properties setProperties() {
		Properties props = new Properties();

		// Both timeouts are in milliseconds, so 20000 means 20 seconds for connecting and for
		// socket reads.
		props.put("mail.smtp.timeout", "20000");
		props.put("mail.smtp.connectiontimeout", "20000");
		
		props.put("mail.smtp.host", _host);

		if (_debuggable) {
			props.put("mail.debug", "true");
		}

		if (_auth) {
			props.put("mail.smtp.auth", "true");
		}

		props.put("mail.smtp.port", _port);

		if (_useSSL) {
			// After setPort, _sport always equals _port, so the SSL socket opens on the same port
			// as the SMTP port.
			props.put("mail.smtp.socketFactory.port", _sport);
			props.put("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			// With fallback off, a failed SSL handshake fails the send instead of retrying over a
			// plain socket.
			props.put("mail.smtp.socketFactory.fallback", "false");
			props.put("mail.smtp.ssl.protocols", "TLSv1.2");
		}
		if (_useTLS) {
			props.put("mail.smtp.starttls.enable", "true");
		}
		return props;
	}

	/**
	 * Konstruktor
	 */
	public Mail() {
		// Registers the JavaMail content handlers explicitly so text and multipart content can be
		// written. This changes the process-wide default command map for every later user.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap
				.getDefaultCommandMap();

		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

		CommandMap.setDefaultCommandMap(mc);
	}

	/**
	 * Vraća body
	 * 
	 * @return
	 */
	public String getBody() {
		return _body;
	}

	/**
	 * Postavlja body
	 * 
	 * @param _body
	 */
	public void setBody(String _body) {
		this._body = _body;
	}

	/**
	 * Vraća "From" email
	 * 
	 * @return
	 */
	public String getFrom() {
		return _from;
	}

	/**
	 * Postavlja adresu sa koje se šalje email
	 * 
	 * @param _from
	 */
	public void setFrom(String _from) {
		this._from = _from;
	}

	/**
	 * Vraća "To" email
	 * 
	 * @return
	 */
	public String[] getTo() {
		return _to;
	}

	/**
	 * Postavlja adresu kojoj se šalje poruka
	 * 
	 * @param _to
	 */
	public void setTo(String[] _to) {
		this._to = _to;
	}

	/**
	 * Postavlja adresu kojoj se šalje poruka
	 * 
	 * @param to
	 */
	public void setTo(String to) {
		this._to = new String[] { to };
	}

	/**
	 * Vraća subject email-a
	 * 
	 * @return
	 */
	public String getSubject() {
		return _subject;
	}

	/**
	 * Postavlja subject poruke
	 * 
	 * @param _subject
	 */
	public void setSubject(String _subject) {
		this._subject = _subject;
	}

	/**
	 * Dohvaća adresu servera
	 * 
	 * @return
	 */
	public String getHost() {
		return _host;
	}

	/**
	 * Postavlja adresu servera
	 * 
	 * @param host
	 */
	public void setHost(String host) {
		_host = host;
	}

	/**
	 * Dohvaća port servera
	 * 
	 * @return
	 */
	public String getPort() {
		return _port;
	}

	/**
	 * Postavlja port servera
	 * 
	 * @param port
	 */
	public void setPort(String port) {
		// One port value drives both the plain SMTP port and the SSL socket factory port.
		_port = port;
		_sport = port;
	}

	/**
	 * Vraća vrijednost boolean flag-a autentifikacjie
	 * 
	 * @return
	 */
	public boolean getAuth() {
		return _auth;
	}

	/**
	 * Postavlja vrijednost boolean flag-a autentifikacije
	 * 
	 * @param auth
	 */
	public void setAuth(boolean auth) {
		_auth = auth;
	}

	/**
	 * Vraća username pri auth
	 * 
	 * @return
	 */
	public String getUser() {
		return _user;
	}

	/**
	 * Postavlja username za auth
	 * 
	 * @param user
	 */
	public void setUser(String user) {
		_user = user;
	}

	/**
	 * Vraća password pri autorizaciji
	 * 
	 * @return
	 */
	public String getPassword() {
		return _pass;
	}

	/**
	 * Postavlja password pri autorizaciji
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		_pass = password;
	}

	/**
	 * Provjerava da li se koristi SSL za spajanje na server
	 * 
	 * @return
	 */
	public boolean getUseSSL() {
		return _useSSL;
	}

	/**
	 * Postavlja da li se koristi SSL za konekciju na server
	 * 
	 * @param useSSL
	 */
	public void setUseSSL(boolean useSSL) {
		_useSSL = useSSL;
	}

	/**
	 * Postavlja parametre objekta via MailParams objekt
	 * 
	 * @param params
	 */
	public void setParams(MailParams params) {
		// The recipient is not part of MailParams, so the caller must still call setTo.
		setFrom(params.getAdresa());
		setHost(params.getServer());
		setPort(params.getPort());
		setUser(params.getUsername());
		setPassword(params.getPassword());
		setUseSSL(params.isSsl());
		setUseTLS(params.isTls());
		setAuth(params.isAutentifikacija());
	}

	/**
	 * @return the _cc
	 */
	public String[] get_cc() {
		return _cc;
	}

	/**
	 * @param cc the _cc to set
	 */
	public void set_cc(String[] cc) {
		this._cc = cc;
	}

	/**
	 * @return the _bcc
	 */
	public String[] get_bcc() {
		return _bcc;
	}

	/**
	 * @param _bcc the _bcc to set
	 */
	public void set_bcc(String[] _bcc) {
		this._bcc = _bcc;
	}

	/**
	 * Dohvaća informaciju da li je uključen TLS
	 * 
	 * @return
	 */
	public boolean isTLS() {
		return _useTLS;
	}

	/**
	 * Postavljanje TLS security
	 * 
	 * @param useTLS
	 */
	public void setUseTLS(boolean useTLS) {
		this._useTLS = useTLS;
	}

	/**
	 * Šalje mail na zadanu adresu
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean send() throws Exception {
		Properties props = setProperties();
		if (_to == null || _to.equals("")) {
			throw new Exception("Adresa primatelja mora biti zadana!");
		}

		if (_from == null || _from.equals("")) {
			throw new Exception("Adresa pošiljatelja mora biti zadana!");
		}

		// An empty subject is accepted; only null is rejected.
		if (_subject == null) {
			throw new Exception("Subject mora biti zadan!");
		}

		// Credentials are checked only when auth is on; otherwise empty user and password are
		// allowed.
		if (_auth) {
			if (_user == null || _user.equals(""))
				throw new Exception("Username mora biti zadan!");
			if (_pass == null || _pass.equals(""))
				throw new Exception("Password mora biti zadan!");
		}

		// A null body is sent as an empty text part.
		if (_body == null) {
			_body = "";
		}

		// Uses a fresh Session rather than the shared default, so each send applies its own
		// properties and authenticator.
		Session session = Session.getInstance(props, this);
	
		MimeMessage msg = new MimeMessage(session);

		msg.setFrom(new InternetAddress(_from));

		// A malformed address throws from InternetAddress and aborts the send before anything is
		// transmitted.
		InternetAddress[] addressTo = new InternetAddress[_to.length];
		for (int i = 0; i < _to.length; i++) {
			addressTo[i] = new InternetAddress(_to[i]);
		}
		msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);
		
		// Null CC or BCC arrays mean the header is omitted.
		if (_cc != null ){
			InternetAddress[] ccAddress = new InternetAddress[_cc.length];
			for (int i = 0; i < _cc.length; i++){
				ccAddress[i] = new InternetAddress(_cc[i]);
			}
			msg.setRecipients(MimeMessage.RecipientType.CC, ccAddress);
		}
		
		if (_bcc != null){
			InternetAddress[] bccAddress = new InternetAddress[_bcc.length];
			for (int i = 0; i < _bcc.length; i++){
				bccAddress[i] = new InternetAddress(_bcc[i]);
			}
			msg.setRecipients(MimeMessage.RecipientType.BCC, bccAddress);
		}
		
		msg.setSubject(_subject);
		msg.setSentDate(new Date());

		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(_body);
		_multipart.addBodyPart(messageBodyPart);

		msg.setContent(_multipart);
	
		// Blocks until the server accepts or rejects the message, so call it off the UI thread.
		// Failures surface as exceptions; the method never returns false.
		Transport.send(msg);

		return true;
	}
	
	/**
	 * Dodaje attachment na email message
	 * 
	 * @param filename
	 * @param attachmentName
	 * @throws MessagingException
	 */
	public void addAttachment(String filename, String attachmentName) throws MessagingException {

        BodyPart messageBodyPart = new MimeBodyPart();
        
        // The file is not read here, so a missing file only fails when the message is sent.
        FileDataSource source = new FileDataSource(filename);

        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(attachmentName);
        
        _multipart.addBodyPart(messageBodyPart);
	}
	
	/**
	 * Every address is followed by ";". For example, {"a@x","b@y"} gives "a@x;b@y;", and a null
	 * array gives "".
	 */
	public String getRecipients(){
		String sRet = "";
		for (int i = 0; _to != null && i < _to.length; i++){
			sRet += _to[i] + ";";
		}
		return sRet;
	}

}
