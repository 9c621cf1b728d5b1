/*
 * Reads live values and text for numbered automi (numbers 1..nrAutomi). It combines two sources.
 * Each automa's "stato", "messaggio" and "descrStato" members come from the elements of the tag
 * array AutomiAr. Names, commands, messages and colors come from properties loaded from
 * automi.txt. The static blocks run top to bottom: tag lookup, then property loading, then colors,
 * which read those properties. A missing property is signalled internally with AutomaException,
 * and the public methods turn it into defaults. A state code packs a category in the hundreds and
 * a blink flag in the units (remainder 50 or more), which drives colors, blinking and
 * statoMultiAutoma.
 */
package com.valmedex.JSupRtLib;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Tools;
import com.valmedex.util.AFLogger;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class Automi extends JSupInterface.JSupUtility implements JSupInterface
{
	private static final AFLogger logger =
		new AFLogger("JSup.Automi", "Automi: ");

	public static final String AUTOMI_CONFIG_FILE = "automi.txt";

	/**
	 * Null when the tag lookup failed; every per-automa accessor checks this through
	 * invalidNrAutoma before indexing.
	 */
	public static final TagRef AutomiAr;

	/**
	 * Taken from arrayUBound and used as a count: automa n maps to array element n-1. It is 0 when
	 * the tag is missing or is not an array.
	 */
	public static final int nrAutomi;

	public static final Color coloreUno;
	public static final Color coloreOff;
	public static final Color coloreOn;
	public static final Color coloreAnomalia;
	public static final Color coloreManuale;
	public static final Color coloreInvisibile;

	static {
		logger.log(Level.INFO, "Libreria Automi avviata");
		// Locals are used because a static final field must be definitely assigned exactly once,
		// and the catch branches make a direct assignment impossible.
		TagRef _AutomiAr;
		try {
			_AutomiAr = getTag("AutomiAr");
		}
		catch (JException e) {
			_AutomiAr = null;
			logger.log(Level.WARNING, "Tag array AutomiAr non trovato");
		}
		AutomiAr = _AutomiAr;

		int _nrAutomi;
		try {
			_nrAutomi = AutomiAr!=null ? AutomiAr.arrayUBound() : 0;
		}
		catch (JException e) {
			_nrAutomi = 0;
			logger.log(Level.WARNING, "AutomiAr sembra non essere un array");
		}
		nrAutomi = _nrAutomi;
	}

	/**
	 * Declared between the tag block and the color block so it is filled before getColorProperty
	 * reads it; static initializers run in textual order.
	 */
	public final static Properties automiProperties = new Properties();
	static {
		try {
			// If loading fails, the properties stay empty, so every later lookup falls back to its
			// default instead of failing.
			InputStream is = getApplicationFileInputStream(AUTOMI_CONFIG_FILE);
			automiProperties.load(is);
			is.close();
		}
		catch (IOException e) {
			logger.log(Level.WARNING, "Impossibile caricare dati automi", e);
		}
		catch (IllegalArgumentException e) {
			logger.log(Level.WARNING, "Formato "+AUTOMI_CONFIG_FILE+" non valido", e);
		}
		catch (JException e) {
			logger.log(
				Level.WARNING,
				"Impossibile caricare dati automi: " + e.getMessage());
		}
	}

	/**
	 * Reads "automi.colore.<key>" and converts it through the paint template. Any exception,
	 * including a missing key, yields dflt; for example, no "automi.colore.on" gives Color.green.
	 */
	private static Color getColorProperty (String key, Color dflt)
	{
		try {
			return getColorFromPaint(getPaintTemplate(getAutomaProperty("automi.colore."+key)));
		}
		catch (Exception e) {
			return dflt;
		}
	}
	static {
		coloreUno = getColorProperty("1", Color.gray);
		coloreOff = getColorProperty("off", Color.red);
		coloreOn = getColorProperty("on", Color.green);
		coloreAnomalia = getColorProperty("anomalia", Color.yellow);
		coloreManuale = getColorProperty("manuale", Color.orange);
		// Alpha 0, so the color is fully transparent.
		coloreInvisibile = new Color(0,0,0,0);
	}

	/**
	 * Only 1..nrAutomi is valid; with nrAutomi 8, both 0 and 9 are rejected.
	 */
	private static boolean invalidNrAutoma (int nrAutoma)
	{
		return AutomiAr==null || nrAutoma <=0 || nrAutoma>nrAutomi;
	}

	// it's a sort of private tool
	private static String tagNameLeading (String tagName)
	{
		// Returns the part before the first underscore: "M12_stato" gives "M12", and a name
		// without an underscore comes back whole.
		int p = tagName.indexOf('_');
		return p<0 ? tagName : tagName.substring(0, p);
	}

	private static String tagNameLeading (TagRef tag)
		throws JException.TagException
	{
		return tagNameLeading(tag.getName());
	}

	private static String getRelatedTagName (String tagName, String trailing)
	{
		// For example, ("M12_stato", "cmd") gives "M12_cmd".
		return tagNameLeading(tagName) + "_" + trailing;
	}

	private static TagRef getRelatedTag (TagRef tag, String trailing)
		throws JException
	{
		return JSupUtility.getTag(getRelatedTagName(tag.getName(), trailing));
	}

	private static void logMissingKey (String key)
	{
		logger.log(Level.WARNING, "Manca proprieta' " + key + " in " + AUTOMI_CONFIG_FILE);
	}

	/**
	 * Carries no message; it only signals a missing property or an invalid automa number to
	 * callers that substitute defaults.
	 */
	private static class AutomaException extends Exception {}

	private static String automaKey (int nrAutoma)
	{
		return ("automa" + nrAutoma) ;
	}

	private static String statoKey (int nrAutoma, int stato)
	{
		// For example, (3, 205) gives "automa3.stato205".
		return automaKey(nrAutoma) + ".stato" + stato ;
	}

	private static String statoKey (int nrAutoma)
		throws AutomaException, JException
	{
		if (invalidNrAutoma(nrAutoma))
			throw new AutomaException();

		// The key depends on the current value of the "stato" member, so it is built anew on each
		// call.
		int stato = AutomiAr.arrayElement(nrAutoma-1).getTagMember("stato").intValue();

		return statoKey(nrAutoma, stato);
	}

	private static String statoSubKey (int nrAutoma, String subKey)
		throws AutomaException, JException
	{
		return statoKey(nrAutoma) +"."+subKey ;
	}

	private static String statoSubKey (int nrAutoma, int stato, String subKey)
		throws AutomaException, JException
	{
		return statoKey(nrAutoma, stato) +"."+subKey ;
	}

	/**
	 * Suffixes of optional keys: when one of these is missing, the exception is still thrown but
	 * no warning is logged.
	 */
	private static String[] notToBeLogged = ".comandi,.speciale,.caption,.tooltip,.securityGroup,.conferma,.logPriority".split(",");
	private static String getAutomaProperty (String key)
		throws AutomaException, JException
	{
		String value = automiProperties.getProperty(key);
		// Clone fallback: if "automa5.stato101.nome" is missing and "automa5.clone" is "automa2",
		// then "automa2.stato101.nome" is read. The prefix is everything before the first dot, and
		// a leading dot (p==0) disables the fallback. The cloned key is read directly, so only one
		// level of cloning is followed.
		if (value==null) {
			// controllo se c'e' clonazione:
			int p = key.indexOf('.');
			if (p>0) {
				String toClone = automiProperties.getProperty(key.substring(0,p)+".clone");
				if (Tools.notEmpty(toClone)) {
					value = automiProperties.getProperty(toClone+key.substring(p));
					if (value!=null)
						return value;
				}
			}
			for (int i=0; i<notToBeLogged.length; i++)
				if (key.endsWith(notToBeLogged[i]))
					throw new AutomaException();
			logMissingKey(key);
			throw new AutomaException();
		}
		return value;
	}

	private static String getAutomaProperty (int nrAutoma, String subKey)
		throws AutomaException, JException
	{
		return getAutomaProperty(automaKey(nrAutoma)+"."+subKey);
	}

	private static String getStatoAutomaProperty (int nrAutoma, String subKey)
		throws AutomaException, JException
	{
		return getAutomaProperty(statoSubKey(nrAutoma,subKey));
	}

	private static String getStatoAutomaProperty (
		int nrAutoma, int stato, String subKey)
		throws AutomaException, JException
	{
		return getAutomaProperty(statoSubKey(nrAutoma,stato,subKey));
	}

	/**
	 * Returns the commands listed in the current state's "comandi" property, separated by ';'. An
	 * entry "name[expr]" is included only when expr evaluates to true. For example,
	 * "start;stop[x>0]" gives [start], plus stop when x>0. The result is empty for an invalid
	 * automa, for state 0 or when the property is missing.
	 */
	public static Vector getComandiAttivi (int nrAutoma)
		throws AutomaException, JException
	{
		Vector activeV = new Vector();

		if (invalidNrAutoma(nrAutoma))
			return activeV;

		int stato = AutomiAr.arrayElement(nrAutoma-1).getTagMember("stato").intValue();

		if (stato==0)
			return activeV;

		String cmdList;
		try {
			cmdList = getStatoAutomaProperty(nrAutoma, stato, "comandi");
		}
		catch (AutomaException e) {
			return activeV;
		}

		String[] cmdAr = Tools.splitString(cmdList, ';');

		for(int i=0; i<cmdAr.length; i++) {
			String s = cmdAr[i];
			int p = s.indexOf('[');
			if (p<0) {
				activeV.add(s);
			}
			else {
				// A malformed entry ends the scan, so only the commands collected before it are
				// returned.
				if (!s.endsWith("]")) {
					logger.log(
						Level.WARNING,
						"Manca parentesi quadra chiusa nella proprieta' "+
						statoSubKey(nrAutoma,"comandi")+
						" del file "+AUTOMI_CONFIG_FILE);
					return activeV;
				}
				String expr = s.substring(p+1, s.length()-1);
				try {
					// The expression must yield a Boolean; any other result throws
					// ClassCastException, which the Throwable handler catches.
					Boolean b = (Boolean)evaluateExpression(expr);
					if (b.booleanValue()) {
						activeV.add(s.substring(0,p));
					}
				}
				catch (Throwable e) {
					// statoSubKey is called only to name the property in the message, and it can
					// throw AutomaException itself, hence the nested try.
					try {
						logger.log(
							Level.WARNING,
							"Errore nella valuzione dell'espressione [" +
							expr + "] della proprieta' "+
							statoSubKey(nrAutoma,"comandi")+
							" del file "+AUTOMI_CONFIG_FILE, e);
						return activeV;
					}
					catch (AutomaException e2) {
						e2.printStackTrace();
						return activeV;
					}
				}
			}
		}

		return activeV;
	}

	public static Vector getComandiSpecialiAttivi (int nrAutoma)
		throws AutomaException, JException
	{
		// Each active command is looked up again through getCmdProperty to test its "speciale"
		// flag.
		Vector cmdV = getComandiAttivi(nrAutoma);
		Vector v = new Vector();
		for(Iterator iter=cmdV.iterator(); iter.hasNext(); ) {
			String cmd = (String)iter.next();
			if (isComandoSpeciale(nrAutoma, cmd))
				v.add(cmd);
		}
		return v;
	}

	/**
	 * The name is lowercased and trimmed. For a valid automa in a nonzero state,
	 * "automaN.cmd.<name>.<subKey>" is tried first, with clone fallback; that key does not depend
	 * on the state number. Otherwise, or when it is missing, "automi.cmd.<name>.<subKey>" is used.
	 * For example, (4, " Start ", "caption") tries "automa4.cmd.start.caption" and then
	 * "automi.cmd.start.caption". Returns the trimmed value, or null.
	 */
	private static String getCmdProperty (int nrAutoma, String nomeComando, String subKey)
		throws JException
	{
		nomeComando = nomeComando.toLowerCase().trim();

		String autProp=null;

		if (!invalidNrAutoma(nrAutoma)) {
			int stato = AutomiAr.arrayElement(nrAutoma-1).getTagMember("stato").intValue();
			if (stato!=0) {
				try {
					autProp = getAutomaProperty(nrAutoma, "cmd." + nomeComando+"."+subKey);
				}
				catch (AutomaException e) {
					// in questo modo non ritorna subito, ma
					// passa alla tabella generale dei comandi
					// applicativi (quella in automi.txt) a
					// livello di applicazione:
				}
				if (autProp!=null)
					return autProp.trim();
			}
		}

		// a questo punto esamino comandi globali (a livello di appl.)
		String key = "automi.cmd." + nomeComando+"."+subKey;
		String prop = automiProperties.getProperty(key);
		if (prop!=null)
			return prop.trim();

		return null;
	}

	public static String getTitoloComando (int nrAutoma, String nomeComando) throws JException
	{
		String prop = getCmdProperty(nrAutoma, nomeComando, "caption");
		// The fallback capitalizes the caller's string as given, because the lowercasing happens
		// only inside getCmdProperty.
		return prop!=null ? prop : Tools.capitalizeFirst(nomeComando);
	}

	public static String getTooltipComando (int nrAutoma, String nomeComando) throws JException
	{
		String prop = getCmdProperty(nrAutoma, nomeComando, "tooltip");
		return prop!=null ? prop : null;
	}

	public static SecurityGroupRef getSecurityGroupPerComando (int nrAutoma, String nomeComando)
		throws JException
	{
		String prop = getCmdProperty(nrAutoma, nomeComando, "securityGroup");
		// Commands without their own securityGroup fall back to the group named "ComandoAutomi".
		return getSecurityGroup(prop!=null ? prop : "ComandoAutomi");
	}

	public static int getComandoLogPriority (int nrAutoma, String nomeComando)
		throws AutomaException, JException
	{
		String prop = getCmdProperty(nrAutoma, nomeComando, "logPriority");
		try {
			// 50 is the default both when the value is absent and when it is not a number.
			return prop!=null ? Integer.parseInt(prop) : 50;
		}
		catch (NumberFormatException e) {
			logger.log(
				Level.WARNING,
				"Proprieta' logPriority per automa " + nrAutoma +
				" comando " + nomeComando + " non valida: " + prop);
			return 50;
		}
	}

	public static boolean isComandoSpeciale (int nrAutoma, String nomeComando)
		throws AutomaException, JException
	{
		String prop = getCmdProperty(nrAutoma, nomeComando, "speciale");
		return prop!=null && Tools.isOneOrYes(prop);
	}

	public static boolean isComandoDaConfermare (int nrAutoma, String nomeComando)
		throws AutomaException, JException
	{
		String prop = getCmdProperty(nrAutoma, nomeComando, "conferma");
		return prop!=null && Tools.isOneOrYes(prop);
	}

	public static boolean isComandoAutomaAttivo (int nrAutoma, String nomeComando)
		throws JException
	{
		// "reset" is accepted even for an invalid automa or state 0, before any lookup.
		if (nomeComando.equals("reset"))
			return true;

		if (invalidNrAutoma(nrAutoma))
			return false;

		int stato = AutomiAr.arrayElement(nrAutoma-1).getTagMember("stato").intValue();

		if (stato==0)
			return false;

		String cmdList;
		try {
			cmdList = getStatoAutomaProperty(nrAutoma, stato, "comandi");
		}
		catch (AutomaException e) {
			return false;
		}

		String[] cmdAr = Tools.splitString(cmdList, ';');

		for(int i=0; i<cmdAr.length; i++) {
			String s = cmdAr[i];
			
			// Plain entries match without regard to case. Bracketed entries below need a
			// case-sensitive prefix, and the first such match returns its expression result
			// without looking at later entries.
			if (s.equalsIgnoreCase(nomeComando))
				return true;

			if (s.startsWith(nomeComando + '['  ) && s.endsWith("]")) {
				// For "stop" and the entry "stop[x>0]", the cut starts after "stop[" and drops the
				// final "]", leaving "x>0".
				String expr = s.substring(nomeComando.length()+1, s.length()-1);
				try {
					Boolean b = (Boolean)evaluateExpression(expr);
					return b.booleanValue();
				}
				catch (Throwable e) {
					try {
						logger.log(
							Level.WARNING,
							"Errore nella valuzione dell'espressione [" +
							expr + "] della proprieta' "+
							statoSubKey(nrAutoma,"comandi")+" del file "+AUTOMI_CONFIG_FILE);
						e.printStackTrace();
					}
					catch (AutomaException e2) {
						e2.printStackTrace();
					}
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Only the global "automi.cmd.<name>" entry is checked, and it must parse to a positive
	 * integer; the name is not lowercased here.
	 */
	private static boolean checkNomeComando (String nomeComando)
	{
		// in questo controrllo non considero i comandi specifici
		String key = "automi.cmd." + nomeComando ;
		String s = automiProperties.getProperty(key);

		if (s==null) {
			logger.log(
				Level.WARNING,
				"Comando non valido (manca proprieta' "+key+" nel file "+
				AUTOMI_CONFIG_FILE);
			return false;
		}

		try {
			int v = Integer.parseInt(s);
			if (v>0)
				return true;
			logger.log(
				Level.WARNING,
				"Il numero di stato indicato nella proprieta' "+key+
				" non e' valido: "+s);
			return false;
		}
		catch (NumberFormatException e) {
			logger.log(
				Level.WARNING,
				"Il numero di stato indicato nella proprieta' "+key+
				" non e' valido: "+s);
			return false;
		}
	}

	/**
	 * Scans every property ending in ".comandi", for any automa and any state. It checks each
	 * command name globally and evaluates each bracket expression only to catch errors, discarding
	 * the result. Using &= lets every problem be logged instead of stopping at the first.
	 */
	public static boolean verificaTutteLeCondizioniSuiComandi()
		throws JException
	{
		boolean ok = true;
		for (
			Iterator iter = automiProperties.entrySet().iterator();
			iter.hasNext();
		) {
			Map.Entry entry = (Map.Entry)iter.next();

			if (!entry.getKey().toString().endsWith(".comandi"))
				continue;

			String[] cmdAr = Tools.splitString(entry.getValue().toString(), ';');

			for(int i=0; i<cmdAr.length; i++) {
				String s = cmdAr[i].trim();
				int p = s.indexOf('[');

				// An entry with '[' but no closing ']' is checked as a whole name, brackets
				// included, so it fails checkNomeComando.
				if (p<0 || !s.endsWith("]")) { // nome comando semplice
					ok &= checkNomeComando(s);
					continue;
				}

				String nomeComando = s.substring(0, p);
				ok &= checkNomeComando(nomeComando);

				String expr = s.substring(p+1, s.length()-1);
				try {
					evaluateExpression(expr);
				}
				catch (Throwable e) {
					logger.log(
						Level.WARNING,
						"Errore nella valuzione dell'espressione [" +
						expr + "] del comando " + nomeComando + " della proprieta' "+
						entry.getKey()+" del file "+AUTOMI_CONFIG_FILE+": " +
						e.getMessage());
					ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * Returns the number stored in "automi.cmd.<name>", or 0 when it is absent or not a number.
	 */
	public static int getNrComandoAutoma (String nomeComando)
		throws JException
	{
		String key ="automi.cmd."+nomeComando.toLowerCase().trim();

		String s = automiProperties.getProperty(key);
		if (s==null) {
			log("Manca proprieta' applicazione " + key);
			return 0;
		}

		try {
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e) {
			logMissingKey(key);
			return 0;
		}
	}

	/**
	 * Reads only the global key; "1", "y" and "yes" count as true, the letters in any case.
	 */
	public static boolean comandoNecessitaConferma (String nomeComando)
		throws JException
	{
		String key =
			"automi.cmd."+nomeComando.toLowerCase().trim()+".conferma";

		String s = automiProperties.getProperty(key);
		if (s==null)
			return false;

		return s.equals("1") ||
			s.equalsIgnoreCase("y") ||
			s.equalsIgnoreCase("yes");
	}

	public static String getNomeAutoma (int nrAutoma)
		throws JException
	{
		try {
			return getAutomaProperty(nrAutoma, "nome");
		}
		catch (AutomaException e) {
			// For example, automa 7 without a "nome" property is shown as "#7".
			return "#" + nrAutoma;
		}
	}

	/**
	 * Returns "" for state 0, "???" for a negative state or an invalid automa, and "<#stato>" when
	 * the name is missing. A name may use '/' to split it into lines.
	 */
	private static String getNomeStato0 (int nrAutoma, int stato)
		throws JException
	{
		if (stato==0)
			return "";
		if (stato<0)
			return "???";

		if (invalidNrAutoma(nrAutoma))
			return "???";

		if (stato==0)
			return "//";

		String key = "automa" + nrAutoma + ".stato" + stato + ".nome";
		try {
			String nome = getAutomaProperty(key);
			return nome;
		}
		catch (AutomaException e) {
			return "<#"+stato+">";
		}
	}

	private static int getNrMessaggioAutoma (int nrAutoma) throws JException
	{
		// -1 marks an invalid automa; statoMultiAutoma treats it as category 0.
		if (invalidNrAutoma(nrAutoma))
			return -1;

		return AutomiAr.arrayElement(nrAutoma-1).getTagMember("messaggio").intValue();
	}

	private static int getNrStatoAutoma (int nrAutoma) throws JException
	{
		if (invalidNrAutoma(nrAutoma))
			return -1;

		return AutomiAr.arrayElement(nrAutoma-1).getTagMember("stato").intValue();
	}

	private static String getNomeStato0 (int nrAutoma) throws JException
	{
		return getNomeStato0(nrAutoma, getNrStatoAutoma(nrAutoma));
	}

	public static String getNomeStato (int nrAutoma, int stato)
		throws JException
	{
		// Line separators become spaces: "Pump/running" gives "Pump running".
		return getNomeStato0(nrAutoma, stato).replaceAll("/", " ");
	}

	public static String getNomeStato (int nrAutoma)
		throws JException
	{
		return getNomeStato0(nrAutoma).replaceAll("/", " ");
	}

	/**
	 * Writes each '/'-separated piece of the state name into its own element of "descrStato".
	 * Pieces beyond uBound are dropped. The remaining elements are set to "" so text from an
	 * earlier state does not linger. For example, with uBound 3, "A/B" writes "A", "B" and "".
	 */
	public static void appoggiaNomeStatoSuTag (int nrAutoma)
		throws JException
	{
		if (invalidNrAutoma(nrAutoma))
			return;

		TagRef descrTagAr = AutomiAr.arrayElement(nrAutoma-1).getTagMember("descrStato");
		int uBound = descrTagAr.arrayUBound();

		String descr = getNomeStato0(nrAutoma);
		String[] descrAr = descr!=null ? Tools.splitString(descr, '/') : new String[0];
		int i;
		for (i=0; i<descrAr.length && i<uBound ; i++) {
			descrTagAr.arrayElement(i).write(descrAr[i]);
		}
		while (i<uBound) {
			descrTagAr.arrayElement(i++).write("");
		}
	}

	/**
	 * Null when the automa is invalid, "gruppoXLog" is missing, or the named group does not exist;
	 * only the last case is logged.
	 */
	public static SecurityGroupRef getGruppoPerLogAutoma (int nrAutoma) throws JException
	{
		if (invalidNrAutoma(nrAutoma))
			return null;

		try {
			String securityGroupName = getAutomaProperty(nrAutoma, "gruppoXLog");
			
			try {
				return getSecurityGroup(securityGroupName);
			}
			catch (JException e) {
				logger.log(
					Level.WARNING,
					"il gruppoXLog dell'automa " + nrAutoma + " non esiste: " + securityGroupName);
				return null;
			}
		}
		catch (AutomaException e) {
		}

		return null;
	}

	/**
	 * Same as getGruppoPerLogAutoma, but it reads "gruppoALog" and resolves an alarm group.
	 */
	public static AlarmGroupRef getGruppoAllarmiPerLogAutoma (int nrAutoma) throws JException
	{
		if (invalidNrAutoma(nrAutoma))
			return null;

		try {
			String alarmGroupName = getAutomaProperty(nrAutoma, "gruppoALog");
			
			try {
				return getAlarmGroup(alarmGroupName);
			}
			catch (JException e) {
				logger.log(
					Level.WARNING,
					"il gruppoALog dell'automa " + nrAutoma + " non esiste: " + alarmGroupName);
				return null;
			}
		}
		catch (AutomaException e) {
		}

		return null;
	}

	/**
	 * Combines two state codes. Category 2 beats 3, 3 beats 1, and 1 beats 0; a mix of 1 and 3
	 * alternates each second using the clock. The result is category*100, plus 10 for category 0
	 * when either input is at least 10, plus 51 when blinking or 1 otherwise. For example, (101,
	 * 250) blinks because 250%100=50, gives category 2, and returns 251. (0, 11) returns 11.
	 */
	public static int statoMultiAutoma (int st1, int st2, boolean blinkAnyway)
	{
		if (st1==0 && st2==0)
			return 0;

		boolean blink = st1%100>=50 || st2%100>=50 || blinkAnyway;

		int s1 = st1/100;
		int s2 = st2/100;

		int s = 0;

		if (s1==1 || s2==1) s=1;
		if (s1==3 || s2==3) s=3;
		if (s1==2 || s2==2) s=2;
		if ((s1==1 && s2==3) || (s1==3 && s2==1))
			s = System.currentTimeMillis()%2000 > 1000 ? 3 : 1;

		// The result is fed back as st1 by the loop below. That works because 251 keeps category 2
		// and its blink, and 11 keeps the 10.
		return s*100 + (s==0 && (st1>=10 || st2>=10) ? 10 : 0) + (blink?51:1);
	}

	/**
	 * Folds every listed automa into one code, starting from 0. An only-alarm entry counts as 0
	 * unless its category is 2, and a nonzero message forces blinking. onlyAlarmAr must be at
	 * least as long as automiNrAr.
	 */
	public static int statoMultiAutoma (int[] automiNrAr, boolean[] onlyAlarmAr)
		throws JException
	{
		int stato = 0;

		if (automiNrAr!=null) {
			for (int i=0; i<automiNrAr.length; i++) {
				int stato1 = getNrStatoAutoma(automiNrAr[i]);
				if (onlyAlarmAr[i] && stato1/100 != 2)
					stato1=0;
				stato = statoMultiAutoma (stato, stato1, getNrMessaggioAutoma(automiNrAr[i])>0);
			}
		}

		return stato;
	}

	/**
	 * Parses a list such as "3,!5,7", where the '!' makes automa 5 count only in alarm. An empty
	 * string gives 0. Entries must be bare integers, because parseInt rejects spaces and other
	 * text.
	 */
	public static int statoMultiAutoma (String nrAutomiStringList) throws JException
	{
		String s = nrAutomiStringList;

		String[] sAr = Tools.splitString(s, ',');
		if (sAr.length==0 || (sAr.length==1 && sAr[0].length()==0))
			return 0;

		int[] iAr = new int[sAr.length];
		boolean[] bAr = new boolean[sAr.length];
		for (int i=0; i<sAr.length; i++) {
			if (sAr[i].startsWith("!")) {
				bAr[i] = true;
				iAr[i] = Integer.parseInt(sAr[i].substring(1));
			}
			else
				iAr[i] = Integer.parseInt(sAr[i]);
		}

		return statoMultiAutoma(iAr, bAr);
	}

	public static boolean getBlinkXStatoAutoma (int stato)
		throws JException
	{
		// Blinks in category 2 or when the units part is 50 or more; for example, 151 blinks and
		// 101 does not.
		return stato/100==2 || stato%100 >= 50;
	}

	public static boolean getBlinkXAutoma (int nrAutoma)
		throws JException
	{
		return getNrMessaggioAutoma(nrAutoma)>0 || getBlinkXStatoAutoma(getNrStatoAutoma(nrAutoma));
	}

	/**
	 * A negative state gives pink, and 0..10 gives coloreUno or transparent. Above that the
	 * hundreds choose the color: 11 is off, 251 is anomalia, and 450 falls to pink.
	 */
	public static Color getColoreXStatoAutoma (int stato, boolean invisibleForUno)
		throws JException
	{
		if (stato<0)
			return Color.pink;

		if (stato<=10)
			return invisibleForUno ? coloreInvisibile : coloreUno;

		switch (stato/100) {
			case 0: return coloreOff;
			case 1: return coloreOn;
			case 2: return coloreAnomalia;
			case 3: return coloreManuale;
			default: return Color.pink;
		}
	}

	public static Color getColoreXAutoma (int nrAutoma, boolean invisibleForUno)
		throws JException
	{
		return getColoreXStatoAutoma(getNrStatoAutoma(nrAutoma), invisibleForUno);
	}

	public static String getMessaggioAutoma (int nrAutoma, int nrMessaggio)
		throws JException
	{
		if (nrMessaggio==0)
			return "";

		try {
			String s = Tools.nonNullString(getAutomaProperty(nrAutoma, "msg."+nrMessaggio));

			// A leading '!' or '?' is only a marker, read by getColoreMessaggioAutoma and
			// isMessaggioAutomaDomanda, so it is stripped from the text.
			if (s.startsWith("!") || s.startsWith("?"))
				s=s.substring(1);

			return s;
		}
		catch (AutomaException e) {
			return "";
		}
	}

	public static String getLineaMessaggioAutoma (
		int nrAutoma, int nrMessaggio, int nrLinea, int nLinee)
		throws JException
	{
		final int width=50;

		if (nrMessaggio==0)
			return "";

		String s;
		try {
			s = Tools.nonNullString(getAutomaProperty(nrAutoma, "msg."+nrMessaggio));
		}
		catch (AutomaException e) {
			return "";
		}

		if (s.startsWith("!") || s.startsWith("?"))
			s=s.substring(1);

		Vector<String> v = Tools.splitStringAtWidth(s, width);
		int n = v.size();
		int delta = Math.max((nLinee-n)/2, 0);
		int i = nrLinea-delta;

		if (i>=0 && i<n)
			return v.get(i);

		return "";
	}

	private final static Color normalMsgColor = Color.blue.darker();

	public static Color getColoreMessaggioAutoma (int nrAutoma, int nrMessaggio)
		throws JException
	{
		if (nrMessaggio==0)
			return normalMsgColor;

		String s;
		try {
			s = Tools.nonNullString(getAutomaProperty(nrAutoma, "msg."+nrMessaggio));
		}
		catch (AutomaException e) {
			return normalMsgColor;
		}

		if (s.startsWith("!"))
			return Color.red;

		return normalMsgColor;
	}

	public static boolean isMessaggioAutomaDomanda (int nrAutoma, int nrMessaggio)
		throws JException
	{
		if (nrMessaggio==0)
			return false;

		String s;
		try {
			s = Tools.nonNullString(getAutomaProperty(nrAutoma, "msg."+nrMessaggio));
		}
		catch (AutomaException e) {
			return false;
		}

		if (s.startsWith("?"))
			return true;

		return false;
	}

	/**
	 * Walks the security group tree from "from". A group is added to secGroups when any alarm
	 * group named in its "alarmGroups" property, or an ancestor or descendant of that group, is in
	 * alarmGroups. Unknown names are logged and skipped.
	 */
	public static void addSecGroups (
		SecurityGroupRef from, Set alarmGroups, Set secGroups)
		throws JException
	{
		String alarmGroupNames = from.getProperty("alarmGroups");

		if (Tools.notEmpty(alarmGroupNames)) {

			String[] names = Tools.splitString(alarmGroupNames, ',');

			for (int i=0; i<names.length; i++) {
				try {
					AlarmGroupRef ag = getAlarmGroup(names[i]);
					includeFrom(ag, from, alarmGroups, secGroups);
				}
				catch (JException e) {
					log("nome gruppo allarmi '"+names[i]+"' errato in proprietà gruppo sicurezza "+from.getName());
				}
			}
		}

		for (Enumeration en=from.children(); en.hasMoreElements(); ) {
			addSecGroups((SecurityGroupRef)en.nextElement(), alarmGroups, secGroups);
		}
	}

	private static void includeFrom (
		AlarmGroupRef ag, SecurityGroupRef sg,
		Set alarmGroups, Set secGroups)
	throws JException
	{
		// A hit on ag or one of its ancestors is enough, so the children are visited only when
		// there is no match.
		if (haveToInclude(alarmGroups, ag)) {
			secGroups.add(sg);
			return;
		}

		for (Enumeration en=ag.children(); en.hasMoreElements(); ) {
			includeFrom((AlarmGroupRef)en.nextElement(), sg, alarmGroups, secGroups);
		}
	}

	private static boolean haveToInclude (Set alarmGroups, AlarmGroupRef ag)
		throws JException
	{
		// Follows the parent chain up to the root, where getParent returns null.
		for (; ag!=null; ag=ag.getParent()) {
			if (alarmGroups.contains(ag))
				return true;
		}
		return false;
	}

	/**
	 * Builds a filter for security events of the automa's "gruppoXLog" group. It adds an alarm
	 * filter for the groups named in that group's "alarmGroups" property, but only when all of
	 * those names resolve. Returns null for an invalid automa or when there is no group.
	 */
	public static HistEventFilter getHistEventFilterForAutoma (int nrAutoma)
		throws JException
	{
		if (invalidNrAutoma(nrAutoma))
			return null;

		Vector filterV = new Vector();

		// null when "gruppoXLog" is absent or unknown: then there is no filter either
		SecurityGroupRef gruppo = getGruppoPerLogAutoma(nrAutoma);
		if (gruppo == null)
			return null;

		filterV.add(
			HistEventFilter.SecurityEvents.makeSecurityFilter(new HistEventFilter.Rule[] {
				HistEventFilter.SecurityEvents.ruleOnGroup(new SecurityGroupRef[]{gruppo}, true, true)
			}));

		String alarmGroupString = gruppo.getProperty("alarmGroups");

		if (alarmGroupString!=null) {
			String[] names = Tools.splitString(alarmGroupString, ',');
			AlarmGroupRef[] agAr = new AlarmGroupRef[names.length];
			int i;
			for (i=0; i<names.length; i++) {
				try {
					agAr[i] = getAlarmGroup(names[i].trim());
				}
				catch (JException e) {
					log("nome gruppo allarmi '"+names[i]+"' errato in proprietà gruppo sicurezza "+gruppo.getName());
					// Breaking leaves i below names.length, which is what skips the alarm filter;
					// the partly filled agAr is never used.
					break;
				}
			}

			// il filtro allarmi si aggiunge solo se tutti i gruppi sono stati trovati
			if (i>=names.length) {
				filterV.add(
					HistEventFilter.Alarms.makeAlarmFilter(new HistEventFilter.Rule[] {
						HistEventFilter.Alarms.ruleOnGroup(agAr, true, true)
					}));
			}
		}

		// The collected filters, one or two, are merged by makeFilter.
		HistEventFilter[] hefAr = new HistEventFilter[filterV.size()];
		filterV.toArray(hefAr);
		
		return HistEventFilter.makeFilter(hefAr);
	}
}
