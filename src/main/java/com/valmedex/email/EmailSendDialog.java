/*
 * Shows a Swing dialog where the user reviews and edits an outgoing e-mail before it is sent. The
 * constructor makes the given EmailToSend the field source, so the named fields laid out in
 * compose and ruled in mapVar are tied to that e-mail. On Send, validateInput runs the base
 * checks, then the e-mail's own address and subject checks, then asks for confirmation, and a
 * refusal ends validation with a ValidationException.
 */
package com.valmedex.email;

import com.valmedex.pub.Tools;
import com.valmedex.util.AFDialog;
import com.valmedex.util.Locales;

import java.awt.Window;

import javax.swing.JButton;

public class EmailSendDialog extends AFDialog {

	/**
	 * Read only while compose builds the From field, so it must be set before that runs; false
	 * leaves the sender read-only.
	 */
	public boolean canEditSender = false;

    public EmailSendDialog( Window owner, String title, EmailToSend emailToSend ) {
        super( owner, title );
        this.emailToSend = emailToSend;
        setFieldSource( emailToSend );
    }

    /**
     * The e-mail being edited; compose reads its attachmentList and validateInput calls its
     * validateEmailData.
     */
    protected final EmailToSend emailToSend;
    
    protected void compose() {

        newLine();
            label( Locales.string("From:##it=Mittente:") );
            textField( "from", 28).setEditable( canEditSender );
        endLine();

        newLine();
            label( Locales.string("To:##it=A:") );
            textField( "to", 48);
        endLine();

        newLine();
            label( Locales.string("CC:##it=CC:") );
            textField( "cc", 48);
        endLine();

        newLine();
            label( Locales.string("BCC:##it=CCN:") );
            textField( "bcc", 48);
        endLine();

        newLine();
            label( Locales.string("Subject:##it=Oggetto:") );
            textField( "subject", 48);
        endLine();
        
        // The list model is built from the e-mail's own attachmentList.
        attachListModel = new Tools.Lists.VectorListModel<EmailToSend.AttachmentInfo>( emailToSend.attachmentList );
        newLine();
            label( Locales.string("Attachments:##it=Allegati:") );
            list( "attachmentList", attachListModel, 390, 40 );
        endLine();

        newLine();
            textArea( "body", 20, 70 );
        endLine();

    }
    
    
    Tools.Lists.VectorListModel<EmailToSend.AttachmentInfo> attachListModel;
    
        
    /**
     * from, to and subject must be non-empty and are trimmed; cc and bcc may stay blank; body must
     * be non-empty and is not trimmed.
     */
    protected void mapVar() throws ValidationException {
        map( "from", null, "notEmpty,trim" );
        map( "to", null, "notEmpty,trim" );
        map( "cc", null, "trim" );
        map( "bcc", null, "trim" );
        map( "subject", null, "notEmpty,trim" );
        map( "body", null, "notEmpty" );
    }
    
    
    
    protected JButton okButton() {
        JButton okButton = super.okButton();
        okButton.setText(Locales.string("Send##it=Invia"));
        return okButton;
    }

    /**
     * The dialog is cancelled only if the user confirms the abort; otherwise nothing happens.
     */
    public void cancelListener() {
        if (yesnoMessageBox( Locales.string("Do you really want to abort the e-mail delivery?##it=Confermi di non voler inviare l'e-mail?"), "E-mail abort")) {
            super.cancelListener();
        }
    }
    
    /**
     * Order matters: field rules first, then address normalization on the e-mail, and only then
     * the confirmation prompt.
     */
    protected void validateInput() throws ValidationException {
        super.validateInput();
        emailToSend.validateEmailData(this);
        if (!yesnoMessageBox( Locales.string("Do you really want to send the e-mail?##it=Confermi l'invio dell'e-mail?"), Locales.string("E-mail send##it=Invio email"))) {
            throw new ValidationException(Locales.string("E-mail not sent##it=E-mail non inviata"));
        }
    }

    
    
}
