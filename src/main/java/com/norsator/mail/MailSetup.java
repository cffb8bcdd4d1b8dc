/*
 * Edits the mail settings in the MailParams object from FiskalParams.getMailParams(). onCreate
 * copies its values into the fields, and upisi copies them back before either button acts. The
 * test button asks for confirmation with a yes/no dialog that carries the params; onYesClicked
 * builds a Mail from them and sends it through MailTask. Across configuration changes the task is
 * detached, handed to the next instance and reattached in onCreate. Its outcome comes back through
 * onMailFinished or onMailError as a message dialog.
 */
package com.norsator.mail;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dialogs.MsgDialogFragment;
import com.dialogs.YesNoDialogFragment;
import com.talvitro.R;
import com.jalrenix.FiskalParams;
import com.jalrenix.MailParams;

/**
 * Aktivnost za setup mail parametara
 *
 */
public class MailSetup extends FragmentActivity implements MailTask.OnMailTaskFinishedListener, 
    YesNoDialogFragment.OnYesNoListener{
    
    private EditText edAdresa;
    private EditText edHost;
    private EditText edPort;
    private EditText edUser;
    private EditText edPass;
    private CheckBox cbAuth;
    private CheckBox cbSSL;
    private CheckBox cbTLS;
    private Button btnUpisi;
    private Button btnTestMail;
    
    private MailTask mailTask = null;
    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	
	// The layout must be set before getComponents, because findViewById looks up views in it.
	setContentView(R.layout.mail_setup);
	
	getComponents();
	initComponents();
	// Reconnects a send started by an earlier instance of this screen, if there is one.
	attachTask();
	
	btnUpisi.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		upisi();
		setResult(RESULT_OK);
		finish();
	    }
	});
	
	btnTestMail.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Copies the typed values first, so the test uses what is on screen rather than the older
		// stored values.
		upisi();
		MailParams params = FiskalParams.getMailParams();
		YesNoDialogFragment diag = YesNoDialogFragment.newInstance("Upozorenje", "Želite li poslati testnu poruku na adresu " + 
			params.getAdresa() + "?");
		// Fragment arguments are kept when the dialog is recreated, so onYesClicked can read the
		// params back from the dialog itself.
		diag.getArguments().putSerializable("params", params);
		diag.show(getSupportFragmentManager(), "dialog-test");
	    }
	});
    }
    
    @Override
    public void onDestroy() {
	// Detaches so the task no longer refers to this instance.
	if (mailTask != null){
	    mailTask.detach();
	    mailTask = null;
	}
	super.onDestroy();
    }
    
    private void attachTask(){
	// Holds what onRetainCustomNonConfigurationInstance returned in the previous instance, or null
	// on a fresh start.
	Object o = getLastCustomNonConfigurationInstance();
	if (o != null && o instanceof MailTask){
	    mailTask = (MailTask)o;
	    mailTask.attach(this);
	}
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	// Null when no test send was started; otherwise the task is detached from the old instance
	// before being handed over.
	if (mailTask != null){
	    mailTask.detach();
	    return mailTask;
	}
	return null;
    }
    
    private void initComponents(){
	final MailParams params = FiskalParams.getMailParams();
	
	edAdresa.setText(params.getAdresa());
	edHost.setText(params.getServer());
	edPort.setText(params.getPort());
	edUser.setText(params.getUsername());
	edPass.setText(params.getPassword());
	cbAuth.setChecked(params.isAutentifikacija());
	cbSSL.setChecked(params.isSsl());
	cbTLS.setChecked(params.isTls());
    }
    
    private void getComponents(){
	edAdresa = (EditText)findViewById(R.id.edAdresa);
	edHost = (EditText)findViewById(R.id.etHost);
	edPort = (EditText)findViewById(R.id.etPort);
	edUser = (EditText)findViewById(R.id.etUser);
	edPass = (EditText)findViewById(R.id.etPass);
	cbAuth = (CheckBox)findViewById(R.id.cbAuth);
	cbSSL = (CheckBox)findViewById(R.id.cbSSL);
	cbTLS = (CheckBox)findViewById(R.id.cbTLS);
	btnUpisi = (Button)findViewById(R.id.btnUpisi);
	btnTestMail = (Button)findViewById(R.id.btnTestMail);
    }
    
    private void upisi(){
	MailParams params = FiskalParams.getMailParams();
	params.setAdresa(edAdresa.getText().toString());
	params.setServer(edHost.getText().toString());
	params.setPort(edPort.getText().toString());
	params.setUsername(edUser.getText().toString());
	params.setPassword(edPass.getText().toString());
	params.setSsl(cbSSL.isChecked());
	params.setTls(cbTLS.isChecked());
	params.setAutentifikacija(cbAuth.isChecked());
    }

    /* (non-Javadoc)
     * @see com.norsator.mail.MailTask.OnMailTaskFinishedListener#onMailFinished()
     */
    @Override
    public void onMailFinished() {
	// The send may end after the screen went to the background; the dialog then shows on return.
	getSupportFragmentManager().beginTransaction().add(MsgDialogFragment.newInstance("Mail uspješno poslan!"), "dialog-ok")
		.commitAllowingStateLoss();
    }

    /* (non-Javadoc)
     * @see com.norsator.mail.MailTask.OnMailTaskFinishedListener#onMailError(java.lang.Exception)
     */
    @Override
    public void onMailError(Exception e) {
	// Shows the exception class name and its message; a null message prints as "null".
	getSupportFragmentManager().beginTransaction().add(MsgDialogFragment.newInstance(String.format(
		"Greška prilikom slanja maila. [%s]: %s", e.getClass().getName(), e.getMessage())), "dialog-error")
		.commitAllowingStateLoss();
    }

    /* (non-Javadoc)
     * @see com.dialogs.YesNoDialogFragment.OnYesNoListener#onYesClicked(android.support.v4.app.DialogFragment)
     */
    @Override
    public void onYesClicked(DialogFragment diag) {
	// Reads back the params the test button put into the dialog's arguments.
	MailParams params = (MailParams)diag.getArguments().getSerializable("params");
	Mail mail = new Mail();
	mail.setSubject("Mail test");
	mail.setBody("Ovaj mail poslan je s Vašeg mobilnog uređaja");
	mail.setParams(params);
	// setParams set the sender to the configured address and the recipient is that same address,
	// so the test mail is sent from and to it.
	mail.setTo(params.getAdresa());
	// A new task is made for each confirmation; this field is what
	// onRetainCustomNonConfigurationInstance and onDestroy act on.
	mailTask = new MailTask(this);
	mailTask.execute(mail);
    }

    /* (non-Javadoc)
     * @see com.dialogs.YesNoDialogFragment.OnYesNoListener#onNoClicked(android.support.v4.app.DialogFragment)
     */
    @Override
    public void onNoClicked(DialogFragment diag) {
    }
}
