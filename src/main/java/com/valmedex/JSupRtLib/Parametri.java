package com.valmedex.JSupRtLib;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Tools;
import com.valmedex.util.AFLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.SwingConstants;

/**
 * La libreria <i>Parametri</i> fornisce all'applicazione le funzionalità per la visualizzazione 
 * dei valori numerici di parametri, opzionalmente modificabili.<br> 
 * Il visualizzatore è invocato con la chiamata a {@link #showParametriWindow(String)}.
 * La libreria offre inoltre la memorizzazione/ripristino di gruppi di parametri: 
 * <ul>
 * <li>Per la memorizzazione i valori dei tag elencati nel file dei parametri, corrispondenti alla 
 * sezione indicata, sono salvati in un file con il formato: (<i>nome tag</i>=<i>valore</i>).
 * <li>Il ripristino avviene impostando il valore dei tag con il nome e valore indicato nel medesimo 
 * file.
 * </ul> 
 */
public class Parametri extends JSupInterface.JSupUtility implements JSupInterface, SwingConstants {

	private static final AFLogger logger = new AFLogger("JSup.Parametri", "Parametri: ");

	private static int MAX_PARAMETRI;
	private static final String[] par_paragrafoAr;
	private static final TagRef[] par_tagAr;
	private static final String[] par_description;
	private static final String[] par_address;
	private static final String[] par_tagName;

	private static final String ParametriServiceProvider_NAME = "Parametri";
	private static final ParametriServiceProvider parametriServiceProvider;
	private static boolean parametriClientServerMode = false;

	private static int displayed_offset;
	private static boolean hasNextPage;
	private static String displayed_titolo;
	private static String displayed_sezione;
	private static int displayed_totPagine;
	private static int displayed_pagina;
	private static String displayed_gruppoParametri;
	private static SecurityGroupRef relatedSecurityGroup;

	public static File PARAMETRI_SAVE_DIR;
	public static final String PARAMETRI_CONFIG_FILE = "parametri.txt";

	static {
		logger.log(Level.INFO, "Libreria Parametri avviata");

		addLibraryPropertiesDescription("Parametri.maxParametriPerPagina",
				"Nr.di parametri visualizzabili contemporaneamente nella pagina parametri", "20");
		addLibraryPropertiesDescription("Parametri.saveDir",
				"Percorso della directory nella quale salvare/ricaricare i parametri", "<dir parametri>");
		addLibraryPropertiesDescription("Parametri.clientServer",
				"Abilita la gestione client/server del salvataggio/caricamento dei parametri", "true");

		// lettura proprietà applicazione di MAX_PARAMETRI
		final String key = "Parametri.maxParametriPerPagina";
		String s = getApplicationProperty(key);
		if (s == null) {
			MAX_PARAMETRI = 20;
		} else {
			int _MAX_PARAMETRI;
			try {
				// The parsed value is not range-checked; it sets the size of the row arrays and
				// the page size.
				_MAX_PARAMETRI = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				_MAX_PARAMETRI = 20;
				logger.log(Level.WARNING, "Proprieta' applicazione " + key + " non valid");
			}
			MAX_PARAMETRI = _MAX_PARAMETRI;
		}
		par_paragrafoAr = new String[MAX_PARAMETRI];
		par_tagAr = new TagRef[MAX_PARAMETRI];
		par_description = new String[MAX_PARAMETRI];
		par_address = new String[MAX_PARAMETRI];
		par_tagName = new String[MAX_PARAMETRI];

		// lettura proprietà applicazione di Parametri.saveDir
		final String key1 = "Parametri.saveDir";
		s = getApplicationProperty(key1);
		File dir;
		if (Tools.isEmpty(s)) {
			// Without the property, the system temp directory is used.
			dir = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
			logger.log(Level.WARNING, "La proprieta' dell'applicazione " + key1 + " non e' impostata");
		} else {
			try {
				dir = new File(convertEnvString(s, null, true)).getAbsoluteFile();
			} catch (JException e) {
				logger.log(Level.WARNING, e.getMessage());
				s = null;
				dir = null;
			}
		}
		// A directory that does not exist disables loading and saving, and caricaSalvaPossibili
		// reports false.
		if (dir != null && dir.isDirectory()) {
			PARAMETRI_SAVE_DIR = dir;
			logger.log(Level.INFO, "I parametri saranno salvati in " + dir);
		} else {
			PARAMETRI_SAVE_DIR = null;
			if (dir != null) {
				logger.log(Level.WARNING, "La directory " + dir + " (impostabile tramite la proprieta' dell'applicazione "
						+ key1 + ") non e' valida, i parametri non potranno essere ne caricati ne salvati");
			}
		}

		// lettura proprietà applicazione di Parametri.clientServer
		final String key2 = "Parametri.clientServer";
		s = getApplicationProperty(key2);
		ParametriServiceProvider _parametriServiceProvider = null;
		// The provider is only created on the server side; clients send their queries to it
		// instead.
		if (Tools.toBool(s)) {
			parametriClientServerMode = true;
			if (!isJSupClient()) {
				try {
					_parametriServiceProvider = new ParametriServiceProvider();
				} catch (JSupInterface.ClientServer.CSException e) {
					logger.log(Level.SEVERE, "Can't instantiate ParametriServiceProvider: " + e.getMessage());
				}
			}
		}
		parametriServiceProvider = _parametriServiceProvider;
	}

	/**
	 * Restituisce un {@link String} associato alla riga n. <i>indexV</i> della pagina parametri corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @param indexV numero della riga richiesta (0..{@link #MAX_PARAMETRI})
	 * @return testo associato
	 */
	public static String getParagrafo(int indexV) {
		// The index is 0-based and must be below MAX_PARAMETRI. Rows with no tag on the current
		// page return null.
		return par_paragrafoAr[indexV];
	}

	/**
	 * Restituisce un {@link TagRef} associato alla riga n. <i>indexV</i> della pagina parametri corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @param indexV numero della riga richiesta (0..{@link #MAX_PARAMETRI})
	 * @return {@link TagRef} associato
	 */
	public static TagRef getParametroTagRef(int indexV) {
		return par_tagAr[indexV];
	}

	/**
	 * Restituisce la descrizione del tag associata alla riga n. <i>indexV</i> della pagina parametri corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @param indexV numero della riga richiesta (0..{@link #MAX_PARAMETRI})
	 * @return descrizione del tag
	 */
	public static String getDescrizione(int indexV) {
		return par_description[indexV];
	}

	/**
	 * Restituisce l'indirizzo del tag associato alla riga n. <i>indexV</i> della pagina parametri corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @param indexV numero della riga richiesta (0..{@link #MAX_PARAMETRI})
	 * @return indirizzo del tag
	 */
	public static String getAddress(int indexV) {
		return par_address[indexV];
	}

	/**
	 * Restituisce il nome del tag associato alla riga n. <i>indexV</i> della pagina parametri corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @param indexV numero della riga richiesta (0..{@link #MAX_PARAMETRI})
	 * @return nome del tag
	 */
	public static String getTagName(int indexV) {
		return par_tagName[indexV];
	}

	/**
	 * Visualizza la pagina parametri precedente a quella corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @throws JException in caso di errore
	 */
	public static void showParametriPaginaPrecedente() throws JException {
		if (displayed_gruppoParametri == null) {
			return;
		}
		// Paging back never goes below offset 0.
		int offset = Math.max(0, displayed_offset - MAX_PARAMETRI);
		try {
			_showParametriWindow(displayed_gruppoParametri, offset);
		} catch (IOException e) {
			// Only the cause of the IOException is kept, not the IOException itself.
			throw new JException("Errore nella lettura del file parametri: " + e.getMessage(), e.getCause());
		}
	}

	/**
	 * Visualizza la pagina parametri successiva a quella corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @throws JException in caso di errore
	 */
	public static void showParametriPaginaSuccessiva() throws JException {
		// No page changes happen before a window has been shown, or past the last page.
		if (displayed_gruppoParametri == null || !hasNextPage) {
			return;
		}
		int offset = displayed_offset + MAX_PARAMETRI;
		try {
			_showParametriWindow(displayed_gruppoParametri, offset);
		} catch (IOException e) {
			throw new JException("Errore nella lettura del file parametri: " + e.getMessage(), e.getCause());
		}
	}

	/**
	 * Indica se esiste una pagina parametri successiva
	 * <p><i>Parametri ad uso interno</i>
	 * @return true se esiste una pagina successiva
	 */
	public static boolean parametriCePaginaSuccessiva() {
		return hasNextPage;
	}

	/**
	 * Restituisce il numero della pagina corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @return 1..N
	 */
	public static int parametriGetPaginaCorrente() {
		return displayed_pagina;
	}

	/**
	 * Restituisce il numero totale di pagine
	 * <p><i>Parametri ad uso interno</i>
	 * @return 1..N
	 */
	public static int parametriGetTotPagine() {
		return displayed_totPagine;
	}

	/**
	 * Restituisce il nome del gruppo di parametri visualizzati corrente
	 * <p><i>Parametri ad uso interno</i>
	 * @return nome gruppo di parametri
	 */
	public static String getGruppoParametri() {
		return displayed_gruppoParametri;
	}

	/**
	 * Restituisce il gruppo di sicurezza stimato necessario per l'uso corrente della finestra dei parametri
	 * @return {@link SecurityGroupRef} o null
	 */
	public static SecurityGroupRef getRelatedSecurityGroup() {
		return relatedSecurityGroup;
	}

	/** 
	 * Apre la finestra 'Parametri' visualizzando la prima pagina dei parametri selezionati.
	 * <p>Si noti che i parametri sono quelli elencati nel file <i>parametri.txt</i> associati a <i>gruppoParametri</i>
	 * @param gruppoParametri nome del gruppo di parametri da inserire nella finestra
	 * @throws JException in caso di errore
	 */
	public static void showParametriWindow(String gruppoParametri) throws JException {
		try {
			_showParametriWindow(gruppoParametri, 0);
		} catch (IOException e) {
			throw new JException("Errore nella lettura del file parametri: " + e.getMessage(), e.getCause());
		}
	}

	private static void _showParametriWindow(String gruppoParametri, int offset) throws IOException, JException {
		boolean inSection = false;
		String titolo = null;
		String stato = null;
		int indexV = 0;
		int index = 0;
		// Only the paragraph, tag and description rows are cleared. Address and tag name are only
		// overwritten for rows that get a tag.
		for (int i = 0; i < MAX_PARAMETRI; i++) {
			par_paragrafoAr[i] = null;
			par_tagAr[i] = null;
			par_description[i] = null;
		}
		relatedSecurityGroup = null;

		//
		// parsing del file PARAMETRI_CONFIG_FILE
		InputStream is = getApplicationFileInputStream(PARAMETRI_CONFIG_FILE);
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		try {
			for (; true;) {
				String textLine = r.readLine();
				if (textLine == null) {
					break;
				}
				String[] fields = Tools.splitString(textLine, '\t');
				int nf = fields.length;
				for (int i = 0; i < nf; i++) {
					fields[i] = fields[i].trim();
				}
				// Any non-empty first field that is not a title (*) or security group (%) line
				// starts a new section. Section names are compared ignoring case.
				if (nf > 0 && fields[0].length() > 0 && !fields[0].startsWith("*") && !fields[0].startsWith("%")) {
					inSection = fields[0].equalsIgnoreCase(gruppoParametri);
				}
				if (!inSection) {
					continue;
				}
				// Only the first title line and the first valid security group line in the section
				// are used; later ones are ignored.
				if (nf > 0 && fields[0].startsWith("*") && titolo == null) {
					// titolo...
					titolo = fields[0].substring(1);
				}
				if (nf > 0 && fields[0].startsWith("%") && relatedSecurityGroup == null) {
					// gruppo di sicurezza...
					try {
						relatedSecurityGroup = getSecurityGroup(fields[0].substring(1));
					} catch (JException e) {
						logger.log(Level.WARNING,
								"Gruppo sicurezza non valido per parametri '" + gruppoParametri + "': " + fields[0]);
					}
				}
				// A new paragraph adds one extra slot to both counters once they have started,
				// leaving a gap row between paragraphs. Before the first tag is counted, nothing
				// is skipped, so a page never starts with an empty row.
				if (nf > 1 && fields[1].length() > 0) {
					// paragrafo...
					stato = fields[1];
					if (index > 0) {
						index++;
					}
					if (indexV > 0) {
						indexV++;
					}
				}
				// A tag name starting with '*' is treated as excluded and blanked so that it is
				// neither counted nor shown.
				if (nf > 2 && fields[2].startsWith("*")) {
					// tag escluso
					fields[2] = "";
				}
				if (nf > 2 && fields[2].length() != 0) {
					// tag...
					++index;
					if (index > offset) {
						indexV++;
						// Rows beyond the page are still counted rather than breaking out, so
						// index and indexV stay valid for the page totals and hasNextPage.
						if (indexV > MAX_PARAMETRI) {
							continue;
						}
						// The first row of a page always repeats the current paragraph heading,
						// even when the paragraph began on an earlier page.
						if (indexV == 1) {
							fields[1] = stato;
						}
						try {
							par_tagAr[indexV - 1] = getTag(fields[2]);
						} catch (JException e) {
							logger.log(Level.WARNING, "Manca il tag " + fields[2]);
							continue;
						}
						par_paragrafoAr[indexV - 1] = Tools.notEmpty(fields[1]) ? fields[1] : null;
						par_description[indexV - 1] = par_tagAr[indexV - 1].getDescription();
						if (Tools.isEmpty(par_description[indexV - 1])) {
							par_description[indexV - 1] = par_tagAr[indexV - 1].getName();
						}
						par_tagName[indexV - 1] = par_tagAr[indexV - 1].getName();
						IOHookInfo[] hAr = par_tagAr[indexV - 1].getIOHookInfo();
						StringBuilder s = new StringBuilder();
						for (int i = 0; i < hAr.length; i++) {
							if (i > 0) {
								s.append(", ");
							}
							s.append(hAr[i].getItem());
						}
						par_address[indexV - 1] = s.toString();
					}
				}
			}
		} finally {
			r.close();
		}
		//
		String sezione = getNomeSezioneParametri(gruppoParametri);
		// The security group is derived from the automa only when the section file gives none. A
		// "#A<n>" code takes it from automa n, and any other "#x" code with a suffix is rejected.
		if (relatedSecurityGroup == null && gruppoParametri.startsWith("#") && gruppoParametri.length() > 2) {
			try {
				switch (gruppoParametri.charAt(1)) {
					case 'A':
						// automa
						relatedSecurityGroup = Automi.getGruppoPerLogAutoma(Integer.parseInt(gruppoParametri.substring(2)));
						break;
					default:
						throw new JException("Sezione " + gruppoParametri + " non valida");
				}
			} catch (NumberFormatException e) {
				throw new JException("Sezione " + gruppoParametri + " non valida");
			}
		}
		//
		displayed_offset = offset;
		// indexV keeps counting after the page is full, so a value above MAX_PARAMETRI means at
		// least one further tag exists after this page.
		hasNextPage = indexV > MAX_PARAMETRI;
		displayed_titolo = titolo;
		displayed_sezione = sezione;
		// Total pages from the count of every tag in the section, including those before the
		// offset and those past the page. For example, with 45 tags and 20 per page, (44 / 20) + 1
		// = 3 pages. With no tags, index is 0 and (-1 / 20) + 1 still gives 1 page.
		displayed_totPagine = ((index - 1) / MAX_PARAMETRI) + 1;
		displayed_pagina = (offset / MAX_PARAMETRI) + 1;
		displayed_gruppoParametri = gruppoParametri;
		//
		WindowRef win = getWindow("Parametri_PLC");
		// When the window is already open, the trigger tag is forced so the open page refreshes
		// with the new rows.
		if (win.isVisible()) {
			getTag("ParametriTrig").force(true);
		}
		win.show(null, 2, 1, titolo, null);
	}

	/**
	 * Restituisce il nome della sezione dei parametri corrispondente al gruppo indicato 
	 * @param gruppoParametri code del gruppo parametri
	 * @return nome della sezione per la finestra parametri
	 * @throws JException
	 */
	public static String getNomeSezioneParametri(String gruppoParametri) throws JException {
		if (gruppoParametri == null) {
			return null;
		}
		// "#A<n>" codes get a readable name from automa n; a non-numeric n or any other letter
		// throws. Any other string is returned as it is.
		if (gruppoParametri.startsWith("#") && gruppoParametri.length() > 2) {
			try {
				String s;
				switch (gruppoParametri.charAt(1)) {
					case 'A':
						// automa
						s = "Parametri per "
								+ Tools.lowerFirst(Automi.getNomeAutoma(Integer.parseInt(gruppoParametri.substring(2))));
						break;
					default:
						throw new JException("Sezione " + gruppoParametri + " non valida");
				}
				return s;
			} catch (NumberFormatException e) {
				throw new JException("Sezione " + gruppoParametri + " non valida");
			}
		} else {
			return gruppoParametri;
		}
	}

	/**
	 * Indica se sono possibili i caricamenti/salvataggi dei parametri
	 * @return true se possibili
	 */
	public static boolean caricaSalvaPossibili() {
		return PARAMETRI_SAVE_DIR != null;
	}

	/**
	 * Salva i parametri su un file in {@link #PARAMETRI_SAVE_DIR}
	 * @param gruppoParametri nome del gruppo di parametri da salvare,
	 * se null è considerato l'insieme di tutti i parametri
	 * @throws IOException
	 * @throws JException 
	 */
	public static void salvaParametri(String gruppoParametri) throws IOException, JException {
		// On a client in client/server mode, the work is delegated to the server with a 15 second
		// timeout, and the local save directory is not used.
		if (parametriClientServerMode && isJSupClient()) {
			try {
				JSupInterface.ClientServer.makeCustomQuery(ParametriServiceProvider_NAME, "salvaParametri:" + Tools.nonNullString(gruppoParametri), 15000);
			} catch (JSupInterface.ClientServer.CSException e) {
				throw new IOException("Errore riportato dal server: " + e.getMessage());
			}
			return;
		}

		if (!caricaSalvaPossibili()) {
			throw new JException("Il salvataggio dei parametri non e' possibile, la directory impostata "
					+ "per il salvataggio non e' valida");
		}

		// build gruppi da salvare...
		Vector elencoGruppiDaSalvare;
		if (gruppoParametri != null) {
			elencoGruppiDaSalvare = new Vector();
			elencoGruppiDaSalvare.add(gruppoParametri);
		} else {
			elencoGruppiDaSalvare = getElencoGruppiParametri();
		}

		// procede al salvataggio...
		Iterator iter = elencoGruppiDaSalvare.iterator();
		while (iter.hasNext()) {
			String gp = (String) iter.next();
			File f = getFileParametri(gp);
			// An existing file for the group is overwritten.
			FileOutputStream fos = new FileOutputStream(f);
			Writer w = new OutputStreamWriter(fos);
			try {
				writeParametersTo(gp, w);
			} finally {
				w.close();
			}
		}
	}

	/**
	 * Carica i parametri da un file in {@link #PARAMETRI_SAVE_DIR}
	 * @param gruppoParametri nome del gruppo di parametri da caricare,
	 * se null è considerato l'insieme di tutti i parametri
	 * @return messaggio di eventuale errore, in caso contrario return null
	 * @throws JException 
	 */
	public static String caricaParametri(String gruppoParametri) throws JException {
		if (parametriClientServerMode && isJSupClient()) {
			try {
				String result = JSupInterface.ClientServer.byteArrayToString(JSupInterface.ClientServer.makeCustomQuery(
						ParametriServiceProvider_NAME, "caricaParametri:" + Tools.nonNullString(gruppoParametri), 15000));
				// The server sends an empty string for "no errors", which maps back to null here.
				return result.isEmpty() ? null : result;
			} catch (JSupInterface.ClientServer.CSException e) {
				throw new JException("Errore riportato dal server: " + e.getMessage());
			}
		}

		StringBuilder errors = new StringBuilder();

		if (!caricaSalvaPossibili()) {
			throw new JException("Il caricamento dei parametri non e' possibile, la directory impostata "
					+ "per il salvataggio non e' valida");
		}

		// build gruppi da caricare...
		Vector elencoGruppiDaCaricare;
		if (gruppoParametri != null) {
			elencoGruppiDaCaricare = new Vector();
			elencoGruppiDaCaricare.add(gruppoParametri);
		} else {
			try {
				elencoGruppiDaCaricare = getElencoGruppiParametri();
			} catch (IOException e) {
				throw new JException("Errore nel caricamento della lista parametri: " + e.getMessage(), e);
			}
		}

		// procede al caricamento
		Iterator iter = elencoGruppiDaCaricare.iterator();
		while (iter.hasNext()) {
			String gp = (String) iter.next();
			File f = getFileParametri(gp);
			// A missing file is reported but does not stop the other groups.
			if (!f.isFile()) {
				logger.log(Level.WARNING, "Manca il file " + f);
				errors.append("Il file " + f.getName() + " relativo a " + getNomeSezioneParametri(gp) + " non e' stato trovato\n");
				continue;
			}
			try {
				FileInputStream fis = new FileInputStream(f);
				Reader r = new InputStreamReader(fis);
				try {
					readParemetersFrom(r);
				} finally {
					r.close();
				}
			} catch (IOException e) {
				logger.log(Level.WARNING, "Errore nel caricamento del file " + f, e);
				errors.append("Errore nel caricamento del file " + f.getName() + " relativo a "
						+ getNomeSezioneParametri(gp) + ": " + e.getMessage() + "\n");
			}
		}

		// Errors are joined one per line; the trailing newline is dropped. Null means every file
		// loaded.
		return errors.length() > 0 ? errors.substring(0, errors.length() - 1) : null;
	}

	/**
	 * The file name is the group name plus ".txt" inside PARAMETRI_SAVE_DIR. Any name whose
	 * canonical path resolves outside that directory, for example one containing "..", is refused.
	 */
	private static File getFileParametri(String gruppoParametri) throws JException {
		File f = new File(PARAMETRI_SAVE_DIR, gruppoParametri + ".txt");
		try {
			String basePath = PARAMETRI_SAVE_DIR.getCanonicalPath();
			// A trailing separator is added so that a sibling such as "dir2" does not match the
			// prefix "dir".
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if (!f.getCanonicalPath().startsWith(basePath)) {
				throw new JException("Gruppo parametri " + gruppoParametri + " non valido");
			}
		} catch (IOException e) {
			throw new JException("Gruppo parametri " + gruppoParametri + " non valido: " + e.getMessage(), e);
		}
		return f;
	}

	private static void writeParametersTo(String gruppoParametri, Writer w) throws IOException, JException {
		if (gruppoParametri != null) {
			w.write("* Salvataggio parametri per " + getNomeSezioneParametri(gruppoParametri) + "\n");
		}
		InputStream is = getApplicationFileInputStream(PARAMETRI_CONFIG_FILE);
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		try {
			// With no group, every tag in the file is written whatever its section.
			boolean inSection = gruppoParametri == null;
			for (; true;) {
				String textLine = r.readLine();
				if (textLine == null) {
					break;
				}
				String[] fields = Tools.splitString(textLine, '\t');
				int nf = fields.length;
				for (int i = 0; i < nf; i++) {
					fields[i] = fields[i].trim();
				}
				if (gruppoParametri != null) {
					if (nf > 0 && fields[0].length() > 0 && !fields[0].startsWith("*") && !fields[0].startsWith("%")) {
						inSection = fields[0].equalsIgnoreCase(gruppoParametri);
					}
					if (!inSection) {
						continue;
					}
				}
				if (nf > 2 && fields[2].startsWith("*")) {
					// tag escluso
					fields[2] = "";
				}
				if (nf > 2 && fields[2].length() != 0) {
					TagRef tag;
					try {
						tag = getTag(fields[2]);
					} catch (JException e) {
						logger.log(Level.WARNING, "Manca il tag " + fields[2]);
						continue;
					}
					writeTag(w, tag);
				}
			}
		} finally {
			r.close();
			// The writer is flushed here but is closed by the caller.
			w.flush();
		}
	}

	/**
	 * Arrays and structures are expanded recursively down to scalar members, giving one name=value
	 * line for each scalar.
	 */
	private static void writeTag(Writer w, TagRef tag) throws IOException, JException {
		if (tag.isArray()) {
			for (TagRef tagElement : tag.arrayElements()) {
				writeTag(w, tagElement);
			}
		} else if (tag.getType() == 10) {
			// struttura: scrive ogni membro
			TagStructDefinition tsd = tag.getTagStructDefinition();
			int n = tsd.memberCount();
			for (int i = 0; i < n; i++) {
				TagRef member = tag.getTagMember(tsd.getMemberDefinition(i).getName());
				writeTag(w, member);
			}
		} else {
			w.write(tag.getName() + "=" + tag.doubleValue() + "\n");
		}
	}

	private static void readParemetersFrom(Reader reader) throws IOException, JException {
		BufferedReader r = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
		int lineNum = 0;
		for (; true;) {
			String textLine = r.readLine();
			// The counter is 1-based to match the line numbers in warnings.
			++lineNum;
			if (textLine == null) {
				break;
			}
			// Lines starting with '*' (such as the header written on save) and empty lines are
			// skipped.
			if (textLine.startsWith("*") || Tools.isEmpty(textLine)) {
				continue;
			}
			// Only the first '=' splits the name from the value; malformed lines, unknown tags,
			// bad numbers and rejected writes are logged and skipped, so one bad line does not
			// stop the load.
			int p = textLine.indexOf('=');
			if (p < 0) {
				logger.log(Level.WARNING, "Manca '=' alla riga " + lineNum + ": " + textLine);
				continue;
			}
			String tagName = textLine.substring(0, p).trim();
			TagRef tag;
			try {
				// Dots in saved names are turned into '$' before the lookup.
				tag = getTag(tagName.replaceAll("\\.", "\\$"));
			} catch (JException e) {
				logger.log(Level.WARNING, "Errore alla riga " + lineNum + ", il tag " + tagName + " non esiste: " + e.getMessage());
				continue;
			}
			String vs = textLine.substring(p + 1).trim();
			double v;
			try {
				v = Double.parseDouble(vs);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, "Errore alla riga " + lineNum + ", il valore " + vs + " non e' valido: " + e.getMessage());
				continue;
			}
			try {
				// Every loaded value is written with GOOD quality.
				tag.write(v, ValueQuality.Q.GOOD);
			} catch (JException e) {
				logger.log(Level.WARNING, "Errore alla riga " + lineNum + ", il valore " + vs + " non "
						+ "e' stato accettato dal tag " + tagName + ": " + e.getMessage());
			}
		}
	}

	private static Vector getElencoGruppiParametri() throws IOException, JException {
		Vector v = new Vector();
		InputStream is = getApplicationFileInputStream(PARAMETRI_CONFIG_FILE);
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		try {
			for (; true;) {
				String textLine = r.readLine();
				if (textLine == null) {
					break;
				}
				String[] fields = Tools.splitString(textLine, '\t');
				int nf = fields.length;
				for (int i = 0; i < nf; i++) {
					fields[i] = fields[i].trim();
				}
				// Every section header is listed, repeated names included, and all of them are saved
				// or loaded in file order.
				if (nf > 0 && fields[0].length() > 0 && !fields[0].startsWith("*") && !fields[0].startsWith("%")) {
					v.add(fields[0]);
				}
			}
		} finally {
			r.close();
		}
		return v;
	}

	private static class ParametriServiceProvider extends JSupInterface.ClientServer.CustomServiceProvider {

		public ParametriServiceProvider() throws JSupInterface.ClientServer.CSException {
			super(ParametriServiceProvider_NAME, false, false);
		}

		@Override
		protected byte[] query(String query) throws JSupInterface.ClientServer.CSException {
			// Queries are "command:group"; the text after the colon is passed on as the group
			// name, an empty text meaning all groups.
			if (query.startsWith("salvaParametri:")) {
				try {
					String gruppo = query.substring("salvaParametri:".length());
					salvaParametri(gruppo.isEmpty() ? null : gruppo);
					return stringToByteAr("ok");
				} catch (IOException e) {
					logger.log(Level.SEVERE, null, e);
					throw new JSupInterface.ClientServer.CSException("IOException: " + e.getMessage());
				} catch (JException e) {
					logger.log(Level.SEVERE, null, e);
					throw new JSupInterface.ClientServer.CSException("JException: " + e.getMessage());
				}
			} else if (query.startsWith("caricaParametri:")) {
				try {
					// A null result is sent as an empty string so that the client can turn it back
					// into null.
					String gruppo = query.substring("caricaParametri:".length());
					return stringToByteAr(Tools.nonNullString(caricaParametri(gruppo.isEmpty() ? null : gruppo)));
				} catch (JException e) {
					logger.log(Level.SEVERE, null, e);
					throw new JSupInterface.ClientServer.CSException(e.getMessage());
				}
			} else {
				throw new JSupInterface.ClientServer.CSException("invalid query: " + query);
			}
		}
	}

}
