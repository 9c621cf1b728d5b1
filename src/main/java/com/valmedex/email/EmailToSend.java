/*
 * Holds one outgoing e-mail (server, addresses, subject, body, custom headers, attachments) and
 * sends it through JavaMail while tracking retries, expiry and discard state. It is built from
 * values or read back from a file, and writeTo and readField use the same keys. send() builds a
 * plain or multipart MIME message; on failure it either marks the e-mail expired and deletes its
 * file, or sets delayedUntil, saves and calls emailSendDelayed. Subclasses supply the storage
 * directory, file extension and delayed-send hook, and getDelay reports the remaining wait.
 */
package com.valmedex.email;

import com.valmedex.pub.SystemTimeProvider;
import com.valmedex.pub.Tools;
import com.valmedex.util.AFDialog;
import com.valmedex.util.AFLogger;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;
import com.valmedex.util.Locales;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 *Send an EMail as HTML or as in-line TEXT (plain text), optionally with attachments.
 *WARNING: this class uses Java Mail and requires mail.jar in the classpath.
 *
 *A failed send can be retried up to maxSendTryCount times: each retry is delayed
 *by a power of two minutes (at most maxRetryDelay), but never beyond expireAfter.
 */



public class EmailToSend implements GStreamable {
    
    protected static final AFLogger logger = new AFLogger( "email", "Send email: " );


    /** Simple E-MAIL address validation.
     *  This function doesn't strictly follow RFC 2822; that would be complicated.
     *  For most applications, it does a good enough job. 
     */
    public static final Pattern isEmailValid_pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    public static boolean isEmailValid( final String emailAddress ) {
        final Matcher m = isEmailValid_pattern.matcher(emailAddress);
        return m.matches();
    }
    

    protected String smtpServer;
    /**
     * Epoch milliseconds; 0 means not yet stamped, and send or writeTo sets it on first use.
     */
    protected long date;  
    protected String from, to, cc, bcc;
    protected String subject, body;
    protected boolean isHtml;
    /**
     * Each property becomes a message header in send.
     */
    protected Properties customHeaders;
    /**
     * Filled after a successful send, from a status update with a non-empty id, or from a stored
     * file.
     */
    private String messageId;

    /**
     * Counts failed sends; it is raised before the retry limit is checked.
     */
    private int sendTryCount;
    /**
     * Epoch milliseconds before which the next attempt should wait; getDelay measures from it.
     */
    private long delayedUntil;
    /**
     * Epoch milliseconds deadline; send compares it against the current time and also caps
     * delayedUntil at it.
     */
    private long expireAfter;

    /**
     * Set when loaded from a file or on the first save, and deleted once the e-mail is sent,
     * expired or discarded.
     */
    private File storageFile;
    private boolean sent;
    private long sendTime;
    private boolean expired;
    private boolean discarded;
    
    /**
     * Default X-Mailer header value, changed through setMailerName.
     */
    private String mailerName = "JavaAFLibs";

    /**
     * Keeps the file so that later deletions remove the same copy that was read.
     */
    public EmailToSend(File file) throws GStreamException {
        storageFile = file;
        ObjReader r = ObjReader.createFileInstance(file);
        r.parseSingleObjectAndClose("email", this);
    }

    /**
     * date starts at 0 and is stamped later; attachments are added afterwards with attachFile or
     * addAttachment.
     */
    public EmailToSend(String smtpServer, String from, String to, String cc, String bcc, String subject, String body, boolean isHtml, Properties customHeaders, long expireAfter) {
        this.smtpServer = smtpServer;
        this.date = 0;
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        this.isHtml = isHtml;
        this.customHeaders = customHeaders;
        this.expireAfter = expireAfter;
    }

    
        
    
    
    
    /**
     * Each entry yields one MIME part, which send adds after the body part.
     */
    protected abstract class AttachmentInfo {
        abstract public MimeBodyPart getAttachmentPart() throws MessagingException;
    };
    
    protected class FileAttachmentInfo extends AttachmentInfo {
        public FileAttachmentInfo(File fileToAttach) {
            this.fileToAttach = fileToAttach;
        }
        private final File fileToAttach;
        /**
         * An IOException is wrapped in a MessagingException so send handles it like any other
         * failure.
         */
        public MimeBodyPart getAttachmentPart() throws MessagingException {
            MimeBodyPart mbp = new MimeBodyPart();
            try {
                mbp.attachFile(fileToAttach);
                return mbp;
            } catch (IOException e) {
                throw new MessagingException("Error accessing file "+fileToAttach, e);
            }
        }
        public String toString() {
            return fileToAttach.getName() + " - " + Tools.Files.humanReadableByteCount(fileToAttach.length(), false);
        }
    };

 
    
    
    
    
    
    /**
     * Attachments keep their insertion order in the message.
     */
    public void attachFile( File fileToAttach ) {
        attachmentList.add( new FileAttachmentInfo( fileToAttach ) );
    } 

    public void addAttachment( AttachmentInfo attachmentInfo ) {
        attachmentList.add( attachmentInfo );
    }

    protected String getMailerName() {
        return mailerName;
    }

    /**
     * All timing reads this clock, so a subclass or the time provider can substitute another time
     * source.
     */
    protected long currentTimeMillis() {
        return SystemTimeProvider.Default.get().currentTimeMillis();
    }

    /**
     * The discarded flag is set only if the e-mail is neither sent nor expired, so a final outcome
     * is not overwritten; the storage file is deleted either way.
     */
    private void discard() {
        if (!sent && !expired)   discarded = true;
        updateStatus();
        deleteStorageFile();
    }
    
    /**
     * Flags passed in can only switch sent and expired on, never off, and an empty messageId keeps
     * the current one. Counters and times are copied before a discard request is applied, and an
     * invalid update discards at once.
     */
    public synchronized void emailSendStatusUpdate( boolean valid, boolean sent, String messageId, boolean expired, long expireAfter, boolean discarded, int sendTryCount, long delayedUntil ) {
        if (!valid) {
            logger.log( Level.WARNING, "BufferedEmail.emailSendStatusUpdate(): !valid for " + this );
            discard();
            return;
        }
        if (sent)   this.sent = true;
        if (Tools.notEmpty( messageId ))   this.messageId = messageId;
        if (expired)   this.expired = true;
        this.expireAfter = expireAfter;
        this.sendTryCount = sendTryCount;
        this.delayedUntil = delayedUntil;
        if (discarded) {
            discard();
            return;
        }
        updateStatus();
    }

    
    public String getSmtpServer() {
        return smtpServer;
    }
    public Properties getCustomHeaders() {
        return customHeaders;
    }
    public boolean isSent() {
        return sent;
    }
    public boolean isExpired() {
        return expired;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    
    public String getFrom() {
        return from;
    }
    public void setFrom(String from) {
        this.from = from;
    }
    public String getTo() {
        return to;
    }
    public void setTo(String to) {
        this.to = to;
    }
    public String getCc() {
        return cc;
    }
    public void setCc(String cc) {
        this.cc = cc;
    }
    public String getBcc() {
        return bcc;
    }
    public void setBcc(String bcc) {
        this.bcc = bcc;
    }
    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
    public boolean isHtml() {
        return isHtml;
    }
    public void setIsHtml(boolean isHtml) {
        this.isHtml = isHtml;
    }
    public long getExpireAfter() {
        return expireAfter;
    }
    public void setExpireAfter(long expireAfter) {
        this.expireAfter = expireAfter;
    }
    
    public void setMailerName(String mailerName) {
        this.mailerName = mailerName;
    }
    
    public int getSendTryCount() {
        return sendTryCount;
    }
    
    public String getMessageId() {
        return messageId;
    }

    public long getDelayedUntil() {
        return delayedUntil;
    }

    /**
     * True only while the e-mail is still pending.
     */
    public boolean isToBeListened() {
        return !sent && !expired && !discarded;
    }

    /**
     * Optional host (no colon or space) and optional ":digits" port: "mailhost.example:8025" gives
     * host "mailhost.example" and port "8025", ":25" gives only a port, and "host:abc" does not
     * match.
     */
    private static final Pattern hostAndPortPattern = Pattern.compile("^([^: ]+)?(?:\\:([0-9]+))?$");


    /**
     * hashCode tells apart e-mails with the same from, to and subject.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("email #");
        s.append(hashCode());
        if (Tools.notEmpty(from))
            s.append(" from=").append(from);
        if (Tools.notEmpty(to))
            s.append(" to=").append(to);
        if (Tools.notEmpty(subject))
            s.append(" subject=").append(subject);
        return s.toString();
    }
    
    /**
     * Shared with the dialog's list model.
     */
    final protected ArrayList<AttachmentInfo> attachmentList = new ArrayList<>();

    /**
     * @return true if send succeded, false otherwise
     */
    public boolean send() throws MessagingException {
        // A discarded e-mail is never sent.
        if (isDiscarded())  return false;

        // System properties act as defaults, so mail.smtp settings given there apply unless the
        // server string overrides them.
        Properties props = new Properties(System.getProperties());
        if (Tools.notEmpty(smtpServer)) {
            Matcher m = hostAndPortPattern.matcher(smtpServer.trim());
            // A mismatch is thrown before any message is built.
            if (!m.find()) {
                throw new MessagingException("Invalid smtpServer: " + smtpServer);
            }
            if (m.group(1) != null) {
                props.put("mail.smtp.host", m.group(1));
            }
           if (m.group(2) != null) {
               props.put("mail.smtp.port", m.group(2));
           }
        }

        Session session = Session.getInstance(props, null);

        // A null sender is replaced here, so the explicit setFrom branch below is the one taken.
        if (from == null)   from = "jsup";

        MimeMessage msg = new MimeMessage(session);

        // set the from and to address
        if (from != null) {
            msg.setFrom(new InternetAddress(from));
        } else {
            msg.setFrom();  //use the system property 'user.name'
        }
        // Non-strict parsing of the comma-separated recipient lists.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse( to, false ));
        if (cc != null) { 
            msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse( cc, false ));
        }
        if (bcc != null) { 
            msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse( bcc, false ));
        }

        msg.setSubject(subject);
        msg.setSentDate(new Date());

        // Without attachments the body is the whole message; otherwise the body is the first part
        // and the attachments follow in list order.
        if (attachmentList.isEmpty()) {
            if (!isHtml) {
                msg.setText(body);
            } else {
                msg.setContent(body, "text/html");
            }
        } else {
            MimeMultipart mp = new MimeMultipart();

            MimeBodyPart mbp1 = new MimeBodyPart();
            if (!isHtml) {
                mbp1.setText(body);
            } else {
                mbp1.setContent(body, "text/html");
            }
            mp.addBodyPart(mbp1);
            
            for( AttachmentInfo attachInfo: attachmentList ) {
            	mp.addBodyPart( attachInfo.getAttachmentPart() );
            }

            msg.setContent(mp);
        }

        StringBuilder log = new StringBuilder( "@_@_@" ); 
        log.append("Sending mail FROM: ").append(from).append(", TO: ").append(to);
        if (cc != null)
            log.append(", CC: ").append(cc);
        if (bcc != null)
            log.append(", BCC: ").append(bcc);
        log.append(", Subject: '").append(subject).append("'");
        msg.setHeader("X-Mailer", getMailerName());
        // The date is stamped once and reused on every retry, so the Date header keeps the first
        // attempt time and replaces the one set above.
        if (date <= 0)  date = currentTimeMillis();
        msg.setSentDate(new java.util.Date(date));
        // Tells the receiver how many earlier attempts failed.
        if (sendTryCount >= 1)  msg.setHeader("X-SendTryFailed", ""+sendTryCount);
        if (customHeaders != null) {
            for( String headerName: customHeaders.stringPropertyNames() ) {
                String headerValue = customHeaders.getProperty(headerName);
                msg.setHeader(headerName, headerValue); 
                log.append(", ").append(headerName).append(": ").append(headerValue);
            }
        }
        log.append(", Content-type: ").append(msg.getContentType());
        // The body is logged only when CONFIG level is not filtered.
        if (!logger.isFiltered(Level.CONFIG)) {
            log.append(", Body:\n").append(body).append("'\n.");
        }
        logger.log( Level.INFO, log.toString());

        try {
            Transport.send(msg);
            // The id is read after Transport.send, which is where it becomes available on the
            // message.
            messageId = msg.getMessageID();
            logger.log( Level.INFO, "@_@_@Send mail ok.");
            deleteStorageFile();

            sent = true;
            sendTime = currentTimeMillis();
            updateStatus();
            return true;
        } catch (MessagingException e) {
            Tools.printThrowableFrom(e, getClass().getName(), null);
            // Expired only if the deadline passed more than ten seconds ago; with expireAfter 0,
            // as in main, this is always true.
            boolean expireNow = expireAfter < currentTimeMillis()-10*1000 ;
            // With maxSendTryCount 0 the first failure makes the count 1, which exceeds 0, so the
            // e-mail is given up at once.
            if (++sendTryCount > maxSendTryCount || expireNow) {
                logger.log(Level.WARNING,
                        "@_@_@" + this + " cannot be sent after " + sendTryCount + " send tries" +
                        (expireNow ? ", it's expired " : "") +
                        " and it will be discarded");
                deleteStorageFile();
                expired = true;
                updateStatus();
                // The exception is rethrown only when the first attempt is also the last; later
                // give-ups return false.
                if (sendTryCount == 1)
                    throw(e);
                return false;
            }
            // Retry delay in minutes: after try 3 it is 2^3 = 8; after try 4 it would be 16 and is
            // capped at 15.
            long delayMin = sendRetryDelay();
            delayedUntil = currentTimeMillis() + 60 * 1000 * delayMin;
            // The wait never runs past the deadline; the log then shows the shortened wait.
            if (delayedUntil > expireAfter) {
                delayedUntil = expireAfter;
                logger.log(Level.WARNING,
                        "@_@_@Send mail failed: " + e.getMessage() + " (try " + sendTryCount + "/" + maxSendTryCount +
                        ": delayed for " + Tools.round((delayedUntil - currentTimeMillis()) / 60000.0, 1.0) +
                        "', just before its expiration)");
            } else {
                logger.log( Level.WARNING, "@_@_@Send mail failed: " + e.getMessage() + " (try " + sendTryCount + "/" + maxSendTryCount + ": delayed for " + delayMin + "')");
            }
            // State is saved before the hook runs, so the stored copy already holds the new count
            // and delay.
            save();
            emailSendDelayed();
            return false;
        }
    }
    /**
     * Both limits are protected fields that subclasses can change.
     */
    protected int maxSendTryCount = 0;
    protected int maxRetryDelay = 15;
    protected long sendRetryDelay() {
        return Math.min((long)Math.pow(2, sendTryCount), maxRetryDelay);
    }
    /**
     * Subclasses that keep e-mails for retry must override this, since the base method throws an
     * Error.
     */
    protected void emailSendDelayed() {
        throw new Error("Not implemented");        
    }
    /**
     * Without a storage directory nothing is saved. The file name is the current time plus the
     * extension and is chosen only once, so later saves overwrite the same file.
     */
    private synchronized boolean save() {
        if (getStorageDir() == null)  return false;
        if (storageFile == null)  storageFile = new File(getStorageDir(), currentTimeMillis() + getEmailFileExt());
        try {
            ObjWriter w = ObjWriter.createFileInstance(storageFile);
            w.writeSingleObjectAndClose("email", this);
            return true;
        } catch (GStreamException e) {
            logger.log(Level.WARNING, "!!! can't save " + this + " on file " + storageFile, e);
            return false;
        }
    }
    /**
     * Base returns null, so save does nothing unless a subclass gives a directory.
     */
    protected File getStorageDir() {
        return null;
    }
    /**
     * Needed by save once getStorageDir returns a directory.
     */
    protected String getEmailFileExt() {
        throw new Error("Not implemented");        
    }

    private void deleteStorageFile() {
        if (storageFile == null)  return;
        // Removes the file together with its compressed and backup copies; a failure is only
        // logged.
        if (!GStreamable.GStreamableUtility.unlinkFileAndCompressedAndBackup(storageFile.getAbsolutePath())) {
            logger.log( Level.WARNING, "!!!" + this + ": Can't delete email file");
        }
    }

    
    private void updateStatus() {
    }

    
    /**
     * Time left until delayedUntil, clamped to zero and converted with truncation: 90,000 ms asked
     * in MINUTES gives 1.
     */
    public long getDelay(TimeUnit unit) {
        long delay = delayedUntil-currentTimeMillis();
        if (delay < 0)  return 0;
        return unit.convert(delay, TimeUnit.MILLISECONDS);
    }

    
    
    /**
     * The reader calls back readField for each stored key.
     */
    public void readFrom(ObjReader r) throws GStreamException {
        r.defaultReadFrom(this);
    }

    /**
     * Returns true for every key it handles and false for unknown ones, using the keys writeTo
     * writes.
     */
    public boolean readField(ObjReader r, String key) throws GStreamException {
        if (key.equals("smtpServer")) {
            smtpServer = r.getStringV();
            return true;
        } else  if (key.equals("date")) {
            date = r.getLongV();
            return true;
        } else  if (key.equals("from")) {
            from = r.getStringV();
            return true;
        } else if (key.equals("to")) {
            to = r.getStringV();
            return true;
        } else if (key.equals("cc")) {
            cc = r.getStringV();
            return true;
        } else  if (key.equals("bcc")) {
            bcc = r.getStringV();
            return true;
        } else  if (key.equals("subject")) {
            subject = r.getStringV();
            return true;
        } else  if (key.equals("body")) {
            body = r.getStringV();
            return true;
        } else  if (key.equals("isHtml")) {
            isHtml = r.getBooleanV();
            return true;
        } else  if (key.equals("customHeaders")) {
            isHtml = r.getBooleanV();
            return true;
        } else  if (key.equals("sendTryCount")) {
            sendTryCount = r.getIntV();
            return true;
        } else  if (key.equals("delayedUntil")) {
            delayedUntil = r.getLongV();
            return true;
        } else  if (key.equals("expireAfter")) {
            expireAfter = r.getLongV();
            return true;
        } else  if (key.equals("messageId")) {
            messageId = r.getStringV();
            return true;
        } else  if (key.equals("attachFile")) {
            attachFile(new File(r.getStringV()));
            return true;
        }
        return false;
    }

    /**
     * Object-valued entries arrive here; customHeaders is restored as a Properties.
     */
    public boolean readField(String key, Object obj) throws GStreamException {
        if (key.equals("customHeaders")) {
            customHeaders = (Properties)obj;
            return true;
        }
        return false;
    }


    
    
    
    /**
     * Stamps date when still unset, so a saved e-mail keeps the same Date header on later sends.
     */
    public void writeTo(ObjWriter w) throws GStreamException {
        w.write("smtpServer", smtpServer);
        long date;
        if (this.date > 0)
            date = this.date;
        else
            this.date = date = currentTimeMillis();
        w.write("date", date);
        w.write("from", from);
        w.write("to", to);
        w.write("cc", cc);
        w.write("bcc", bcc);
        w.write("subject", subject);
        w.write("body", body);
        w.write("isHtml", isHtml);
        w.write("customHeaders", customHeaders);
        w.write("sendTryCount", sendTryCount);
        w.write("delayedUntil", delayedUntil);
        w.write("expireAfter", expireAfter);
        w.write("messageId", messageId);
        // Only file attachments can be saved: each is written as its path.
        for (AttachmentInfo a: attachmentList)
            if (a instanceof FileAttachmentInfo)  w.write("attachFile", ((FileAttachmentInfo)a).fileToAttach.getPath());
    }


    /**
     * Container is not used.
     */
    public void setContainer(Object container) {
    }




    
    /**
     * Public entry to the discard logic.
     */
    public void discarded() {
        discard();
    }

    /**
     * Splits on commas along with any surrounding whitespace.
     */
    private static final Pattern emailListSplitPattern = Pattern.compile( "\\s*,\\s*" );
    private String validateEmailAddressList( AFDialog d, String list, String fieldName ) throws AFDialog.ValidationException {
        ArrayList<String> addrV = new ArrayList<String>();
        if (Tools.isEmpty(list))  return null;
        String addrAr[] = emailListSplitPattern.split( list );
        for( String addr: addrAr ) {
            if (Tools.isEmpty(addr))   continue;
            if (!isEmailValid(addr)) {
                throw d.new ValidationException(Locales.string("Invalid email address: ##it=Indirizzo email non valido: ")+addr, fieldName);
            }
            addrV.add( addr );
        }
        return Tools.packArrayAsString( addrV, "," );
    }
    
    
    
    /**
     * Overwrites from, to, cc and bcc with the normalized lists, where an empty list becomes null,
     * then requires a subject.
     */
    public void validateEmailData( AFDialog d ) throws AFDialog.ValidationException {
        from = validateEmailAddressList( d, from, "from" );
        to = validateEmailAddressList( d, to, "to" );
        cc = validateEmailAddressList( d, cc, "cc" );
        bcc = validateEmailAddressList( d, bcc, "bcc" );
        if (Tools.isEmpty(subject)) {
            throw d.new ValidationException(Locales.string("Subject missing##it=Manca l'oggetto"), "subject");
        }
    }
    
    
    /**
     * Sends one test e-mail with a PDF attachment; expireAfter 0 means any failure gives up at
     * once.
     */
    public static void main( String[] args ) throws Throwable {
        EmailToSend email = new EmailToSend(   
            "mailhost.example:8025",
            "sender@mailer.example", 
            "recipient@mailer.example", 
            null,
            null, 
            "test da JavaAFLibs", 
            "invio da EmailToSend riuscito", 
            false,
        null, 0);
        email.attachFile( new File( "C:/t/prova.pdf" ) );
        email.send();
    }

    
    
}
