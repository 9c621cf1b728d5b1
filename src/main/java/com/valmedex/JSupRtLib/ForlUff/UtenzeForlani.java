/*
 * Edits the weekly schedules of a numbered user (0-based) stored in the PLC. viewOrariSettimanali
 * writes the user number, triggers a read, and copies the UtOrariSett array into UtOrariSettEdit.
 * It then shows the window where that working copy is edited. saveOrariSettimanali copies
 * UtOrariSettEdit back into UtOrariSett and triggers the write for the same user. Both take the
 * shared critical section named "UtOrariSett", so a read and a write never overlap. The edit array
 * only holds a user's data after a view, so save is meant to follow view.
 */
package com.valmedex.JSupRtLib.ForlUff;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Tools;

import javax.swing.SwingConstants;

public class UtenzeForlani implements JSupInterface, SwingConstants {

    ///////////////////
    /////////////////// ORARI SETTIMANALI
    ///////////////////

    private static final TagRef NrUtenzaDaEditare    = JSupUtility.getTagEoE("NrUtenzaDaEditare");
    /**
     * Per-user arrays indexed by user number; the _RT/_RE and _WT/_WE elements are passed in pairs
     * to trigAndGetResult.
     */
    private static final TagRef UtOrariSett_RE   = JSupUtility.getTagEoE("UtOrariSett_RE");
    private static final TagRef UtOrariSett_RT   = JSupUtility.getTagEoE("UtOrariSett_RT");
    private static final TagRef UtOrariSett_WE   = JSupUtility.getTagEoE("UtOrariSett_WE");
    private static final TagRef UtOrariSett_WT   = JSupUtility.getTagEoE("UtOrariSett_WT");
    private static final TagRef UtOrariSett      = JSupUtility.getTagEoE("UtOrariSett");
    private static final TagRef UtOrariSettEdit  = JSupUtility.getTagEoE("UtOrariSettEdit");
    /**
     * Each property is keyed by the user number as a decimal string.
     */
    private static final TagRef NomiUtenze       = JSupUtility.getTagEoE("NomiUtenze"); // nomi utenze nelle proprieta' del tag, indicizzate per numero utenza
    private static final WindowRef OrariSettimanaliWin =JSupUtility.getWindowEOE("OrariSettimanali");

    /**
     * Falls back to the 1-based number: user 4 with no property gives "#5".
     */
    public static String getNomeUtenza(int nrUtenza) throws JException {
        String nome = NomiUtenze.getProperty(""+nrUtenza);
        if (nome!=null)
            return nome;
        return "#"+(nrUtenza + 1);
    }
    /**
     * Example: user 4 named "Pompa" gives "5) Pompa".
     */
    public static String getNrENomeUtenza(int nrUtenza) throws JException {
        return (nrUtenza+1)+") "+getNomeUtenza(nrUtenza);
    }

    /**
     * Queues the box on the event dispatch thread, so it can be called from any thread.
     */
    private static void errMessageBoxMT(final String msg, final String caption) {
        Tools.invokeReallyLaterInEventDispatchThread(new Runnable() { public void run() { JSupUtility.errMessageBox(msg,caption); } });
    }

    private static void infoMessageBoxMT(final String msg, final String caption) {
        Tools.invokeReallyLaterInEventDispatchThread(new Runnable() { public void run() { JSupUtility.infoMessageBox(msg,caption); } });
    }

    /** Legge gli orari settimanali relativi alla utenza indicata e visualizza la relativa finestra; ottiene il lock del
     *  Critical Section associato ai dati orari.
     * @param nrUtenza numero utenza, a partire da 0
     */
    public static void viewOrariSettimanali(int nrUtenza) throws JException {
        // Legge orari settimanali dal PLC
        CriticalSection critical;
        try {
             // The name matches the one used in saveOrariSettimanali, so both methods serialise on
             // it.
             critical = JSupUtility.lockSharedCriticalSection("UtOrariSett", 15000L, 1500L);
        } catch (JException e) {
            // A failed lock is reported asynchronously and swallowed: the method returns without
            // reading or showing anything.
            infoMessageBoxMT("Impossibile leggere i dati relativi all'utenza","Lock comunicazione");
            return;
        }
        try {
            // The user number is written before the trigger so the read targets that user.
            NrUtenzaDaEditare.write(nrUtenza, ValueQuality.Q.GOOD);
            // On failure, it shows the error and returns; the finally block still releases the
            // lock and the window stays closed.
            if (!JSupUtility.trigAndGetResult(UtOrariSett_RT.arrayElement(nrUtenza),UtOrariSett_RE.arrayElement(nrUtenza),10000)) {
                JSupUtility.errMessageBox("Impossibile leggere gli orari settimanali per l'utenza nr. #" + (nrUtenza+1)
                             ,"Impostazione orari settimanali");
                return;
            }
            // The loop runs up to arrayUBound but excludes it, copying both value and quality.
            for (int i=0, n=UtOrariSett.arrayUBound(); i<n; i++) {
                UtOrariSettEdit.arrayElement(i).write(
                        UtOrariSett.arrayElement(i).shortValue()
                       ,UtOrariSett.arrayElement(i).getValueQuality());
            }
        } finally {
            // Released on every path, including exceptions thrown by the writes.
            critical.release();
        }
        // The window opens only after the lock is released, with a title that uses the 1-based
        // number.
        OrariSettimanaliWin.show(null
                   ,0,0
                   ,"Impostazione orari settimanali utenza nr. "+(nrUtenza+1)+": "+getNomeUtenza(nrUtenza)
                   , null);
    }

    /**  Salva gli orari modificati nel PLC; ottiene il lock del Critical Section associato
     *
     * @param nrUtenza numero utenza, a partire da 0
     * @throws JException
     */
    public static void saveOrariSettimanali(int nrUtenza) throws JException {
        // Scrive orari settimanali nel PLC + conferma
        CriticalSection critical = JSupUtility.lockSharedCriticalSection("UtOrariSett", 15000L, 1500L);
        // This lock is not caught here, so a lock failure propagates to the caller as a
        // JException.
        try {
            for (int i=0, n=UtOrariSett.arrayUBound(); i<n; i++) {
                // Every value is written with GOOD quality, whatever quality the edited copy had.
                UtOrariSett.arrayElement(i).write(
                        UtOrariSettEdit.arrayElement(i).shortValue(),ValueQuality.Q.GOOD);
            }
            // Se successo, conferma
            if (JSupUtility.trigAndGetResult(UtOrariSett_WT.arrayElement(nrUtenza),UtOrariSett_WE.arrayElement(nrUtenza),10000)) {
                // Unlike the view path, these boxes are shown directly on the calling thread while
                // the lock is still held.
                JSupUtility.infoMessageBox("Dati orari settimanali utenza nr. "+(nrUtenza+1)+" scritti correttamente nel PLC"
                              ,"Dati settimanali");
            } else {
                JSupUtility.errMessageBox("Impossibile scrivere gli orari settimanali dell'utenza nr. "+(nrUtenza+1)+" nel PLC"
                             ,"Dati settimanali");
            }
        } finally {
            // Released even if a write or the trigger throws.
            critical.release();
        }
    }

}
