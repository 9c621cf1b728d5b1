package com.valmedex.JSupRtLib;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Tools;
import com.valmedex.pub.UM;
import com.valmedex.util.AFLogger;

import java.awt.Color;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers for tags that belong to one plant item: name derivation, units, number formats,
 * product colours and the 0-100% scaling. Every member is static.
 */
public class UtenzeBase extends JSupInterface.JSupUtility implements JSupInterface {

    ////////////////////////
    //////////////////////// COSTANTI E PROPRIETA' PER PERSONALIZZAZIONE
    ////////////////////////

    public static                    String        LIBNAME                              ;
    /** Prefisso dei nomi delle proprieta' lette da questa libreria */
    public static                    String        PROPPREFIX                           ;
    /**
     * One logger shared by every static helper of this class.
     */
    protected static final           AFLogger      logger = new AFLogger("JSup.Utenze", "Utenze: ");

    /**
     * Liste di prefissi e suffissi possibili nei nomi tag, usate per ricavare il nome impianto
     */
    public static                    String[]      itemNameLeadings                    ;
    /**
     * When null, tagNameLeading falls back to cutting at the first underscore. When set, the first
     * entry that matches wins, so list longer suffixes before shorter ones that end them.
     */
    public static                    String[]      itemNameTrailings                    ;
    /**
     * Not read by any method of this class.
     */
    public static                    WindowRef     autoManWin                           ;


    ////////////////////////
    //////////////////////// UTILITY PER FUNZIONI GENERALIZZATE TAG
    ////////////////////////

    /**
     * Restituisce il tag non linkato (fisico) associato al tag indicato
     *
     * @return il tag fisico associato tramite collegamento, altrimenti il tag indicato
     */
    public static TagRef notLinkedTag(TagRef tag) throws JException.TagException {
        // A null tag gives null, so callers can chain it without checking first.
        if (tag==null)
            return null;
        TagRef linkedTag = tag.getLinkedTag() ; // tag fisico associato tramite linkamento
        if (linkedTag!=null)
            return linkedTag;
        else
            return tag;
    }

    /** Restituisce il nome ricavato dal nome del tag indicato eliminando suffisso, utilizzando lista trailings se
     * indicata altrimento troncando al primo "_" partendo dall'inizio (esclusi underscore in posizione zero);
     * se il nome termina con "_" seguito da almeno due caratteri di cui l'ultimo e' una cifra, lo restituisce invariato */
    public static String tagNameLeading(String tagName) {
        if (itemNameTrailings==null) { // nessuna lista di suffissi
            // Names such as "A_B1" or "K01_X12" end in "_" plus at least two characters, the last
            // a digit, and are kept whole. "K01_OUT" does not match and is cut to "K01".
            if (tagName.matches("^.+_[^_]+[0-9]$"))
                return tagName;
            // The search starts at index 1, so a leading underscore is kept. "_K01_OUT" gives
            // "_K01".
            int p = tagName.indexOf('_',1); // cerca primo underscore esistente partendo da sx escluso il primo in posizione zero
            if (p < 0)  return tagName;     // se non trovato (<0) ritorna nome originale
            else        return tagName.substring(0,p); // altrimenti ritorna nome prima dell'underscore
        } else {
            // Lista di suffissi: cerca il primo che combaci e ne rimuove il testo
            int n = itemNameTrailings.length;
            for (int i = 0; i < n; i++) {
                if (tagName.endsWith(itemNameTrailings[i])) {
                    // Only the first matching suffix is removed, and only once.
                    return tagName.substring(0,tagName.length()-itemNameTrailings[i].length());
                }
            }
            return tagName;
        }
    }
    /**
     * Strips the first matching prefix in itemNameLeadings. The name is returned unchanged when
     * the list is null or no prefix matches.
     */
    public static String tagNameTrailing(String tagName) {
        if (itemNameLeadings != null) {
            int n = itemNameLeadings.length;
            for (int i = 0; i < n; i++) {
                if (tagName.startsWith(itemNameLeadings[i])) {
                    return tagName.substring(itemNameLeadings[i].length());
                }
            }
        }
        return tagName;
    }

    /** Restituisce il nome ricavato dal nome del tag indicato eliminando suffisso, utilizzando lista trailings se
     * indicata altrimento troncando al primo "_" partendo dall'inizio (esclusi underscore in posizione zero) */
    public static String tagNameLeading(TagRef tag) throws JException.TagException {
        return tagNameLeading(tag.getName());
    }

    /** Restituisce il nome di un tag collegato a partire dal nome del tag indicato, aggiungendo il suffisso indicato */
    public static String getRelatedTagName(String tagName, String trailing) {
        // Uses the stripped name, so "K01_OUT" with "STATUS" gives "K01_STATUS".
        return tagNameLeading(tagName) + '_'+trailing;
    }
    /** Restituisce il tag collegato a partire dal tag indicato, presumendo la sua esistenza */
    public static TagRef getRelatedTag(TagRef tag, String trailing) throws JException {
        // getTag gets the name built by getRelatedTagName. This method does not check that the tag
        // exists.
        return getTag(getRelatedTagName(tag.getName(),trailing));
    }
    /** Restituisce il tag dello stesso impianto a partire dal tag indicato */
    public static TagRef utRelatedTag(TagRef tag, String trailing) throws JException {
        return getRelatedTag(tag, trailing);
    }

    /** Restituisce il nome (ripulito) dell'impianto da cui dipende il tag indicato. Se il tag ha la proprieta'
     * PROPPREFIX+"item" viene usata questa, altrimenti il nome viene ricavato dal nome del tag eliminando prefissi e
     * suffissi, e (se abilitazione attivata con 'spaceBetweenLettersAndNumber') razionalizzato.
     * Ad esempio, i tag "K01_OUT", "K01_STATUS" ecc. fanno capo all'impianto "K01". */
    public static String itemName(TagRef mainStatusTag) throws JException.TagException {
        // Reads the physical tag, so a linked tag and its source give the same item name.
        if (mainStatusTag==null)    return null;
        mainStatusTag = notLinkedTag(mainStatusTag);
        String prop = mainStatusTag.getProperty(PROPPREFIX + "item");
        if (Tools.notEmpty(prop)) {
            return prop;
        } else {
            // The suffix is stripped first, then the prefix, then the name is upper-cased and
            // remaining underscores become "-". For example "k01_a_OUT" with suffix list {"_OUT"}
            // gives "K01-A".
            return itemNameFixes(tagNameTrailing(tagNameLeading(mainStatusTag)).toUpperCase().replaceAll("_", "-"));
        }
    }

    // Lettere seguite da cifre, es. "K01"
    private static final Pattern spaceBetweenLettersAndNumber_pattern = Pattern.compile("^([A-Z]+)([0-9]+)$");
    /** Effettua alcune correzioni relative al nome del tag */
    private static String itemNameFixes(String item) throws JException.TagException {
        // The application property is read again on every call, so changing it takes effect
        // without a restart.
        final boolean spaceBetweenLettersAndNumber = Tools.toBool(getApplicationProperty(PROPPREFIX + "spaceBetweenLettersAndNumber"));
        if (spaceBetweenLettersAndNumber) {
            Matcher m = spaceBetweenLettersAndNumber_pattern.matcher(item);
            if (m.matches()) {
                // Only all letters followed by all digits is split: "K01" becomes "K 01", while
                // "K01-A" stays as it is.
                item = m.group(1) + " " + m.group(2);
            }
        }
        return item;
    }

    /** Restituisce il simbolo dell'UM del tag indicato */
    public static String tagUMSymbol(TagRef tag) throws JException.TagException {
        // "???" stands for no tag. An empty string means a tag with no unit.
        if (tag==null)
            return "???";
        tag = notLinkedTag(tag);
        UM um = tag.getUM();
        if (um != null)
            return um.getSymbol();
        return "";
    }
    /** Restituisce il nome dell'UM associata al tag indicato */
    public static String tagUMName(TagRef tag) throws JException.TagException {
        if (tag==null)
            return "???";
        tag = notLinkedTag(tag);
        UM um = tag.getUM();
        if (um != null)
            return um.getName();
        return ""; // nessuna UM associata al tag
    }

    /** Formatta il valore del tag associato nell'unita' di misura, con in output l'unita' di misura.
     *  Ad esempio: 123,4 m<sup>3</sup>/h */
    public static String formatAnalogTagValueWithUM(TagRef tag) throws JException.TagException {
        if (tag==null)
            return "???";
        tag = notLinkedTag(tag);
        double v = tag.getUMValue();
        UM um = tag.getUM();
        // The unit is appended through its toString(), not getSymbol().
        String s = formatNumber(v, getTagOutputFormatPattern(tag));
        if (um != null)
            return s+" "+um;
        else
            return s;
    }
    /** Formatta il valore del tag associato nell'unita' di misura, senza (pero') in output l'unita' di misura.
     *  Ad esempio: 123,4 */
    public static String formatAnalogTagValueWithoutUM(TagRef tag) throws JException.TagException {
        if (tag==null)
            return "???";
        tag = notLinkedTag(tag);
        double v = tag.getUMValue();
        String formatPattern = UtenzeBase.getTagOutputFormatPattern(tag);
        return formatNumber(v, formatPattern);
    }
    /** Restituisce il pattern di formattazione per l'output numerico del valore del tag indicato */
    public static String getTagOutputFormatPattern(TagRef tag) throws JException.TagException {
        if (tag==null)
            return "#,##0.0";
        tag = notLinkedTag(tag);
        String formatPattern = tag.getProperty("output.format");
        // The tag property "output.format" overrides the pattern chosen by type. An empty value is
        // used as it is.
        if (formatPattern == null) {
            switch (tag.getType()) {
                case 0:                     formatPattern = "0"; break;
                case 1:                     formatPattern = "#,##0"; break;
                case 2:                     formatPattern = "#,##0"; break;
                case 3:                     formatPattern = "#,##0"; break;
                case 4:                     formatPattern = "#,##0"; break;
                default:                    formatPattern = "#,##0.0";
            }
        }
        return formatPattern;
    }

    /** Ritorna il colore con trasparenza applicata */
    public static Color setColorAlpha(Color c, int alphaPercent) {
        // The existing alpha is scaled and clamped to 0-255: alpha 200 at 80% gives 160. Values
        // above 100% can raise it up to 255.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                         Tools.minMax(0, Math.round(c.getAlpha() * (alphaPercent/100f)), 255));
    }

    /** Come prodottoGetColor(tagAna) ma con trasparenza applicata.
     * @param alphaPercent % dell'alpha originale da mantenere */
    public static Color prodottoGetColor(TagRef anaTag, int alphaPercent) throws JException {
        return setColorAlpha(prodottoGetColor(anaTag), alphaPercent);
    }

    /** Restituisce il colore del prodotto definito nella proprieta' "prodotto.colore" del tag. */
    public static Color prodottoGetColor(TagRef anaTag) throws JException {
        String colorDef = anaTag.getProperty("prodotto.colore");
        if (colorDef==null)
            return Color.blue; // colore di default
        try {
            return Tools.Paints.stringToColor(colorDef);
        } catch (IllegalArgumentException e) {
            log("definizione colore prodotto non valida per tag "+anaTag+": "+colorDef);
            // A readable colour that stands out for bad definitions, while the error is logged.
            return Color.pink; // ROSA = potersi accorgere
        }
    }

    /**
     * -1 means not loaded yet. Once set, the value is cached for the life of the process.
     */
    private static int alphaProdotto = -1;

    /** Restituisce la percentuale di trasparenza applicata al prodotto mostrato nei grafici dell'applicazione a partire
     * dalle definizioni dell'applicazione/progetto. */
    public static int prodottoGetAlphaPercent() {
        if (alphaProdotto < 0)
            try {
                alphaProdotto = Integer.parseInt(getApplicationProperty("prodotto.alpha"));
                // Out-of-range values go to the same catch as parse errors, so both fall back to
                // 80.
                if (alphaProdotto<0 || alphaProdotto>100)  throw new Error(); // qualsiasi eccezione
            } catch (Throwable e) {
                alphaProdotto = 80;
                logger.log(Level.WARNING,"Manca proprieta' prodotto.alpha (0-100) in proprieta' applicazione");
            }
        return alphaProdotto;
    }

    /** Restituisce il valore per 0% */
    public static float ana0(TagRef anaTag) throws JException {
        anaTag = UtenzeBase.notLinkedTag(anaTag);
        String prop = anaTag.getProperty("ana.0");
        if (prop != null) {
            try {
                // A parse error only logs a warning, then the lookup goes on with the trend min,
                // then the tag min, then 0.
                return Float.parseFloat(prop);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Proprieta' ana.0 del tag "+anaTag+" non valida");
            }
        }
        // Assumes every tag has a tag class; a class without a trend min goes on to the tag's own
        // min.
        TagClassInterface tagClass = anaTag.getTagClass();
        Number min = tagClass.getTrendMin();
        if (min != null) {
            return min.floatValue();
        }
        if (anaTag.hasMin()) {
            return anaTag.getMin().floatValue();
        } else {
            return 0;
        }
    }

    /** Restituisce il valore per 100% */
    public static float ana100(TagRef anaTag) throws JException {
        anaTag = UtenzeBase.notLinkedTag(anaTag);
        String prop = anaTag.getProperty("ana.100");
        if (prop != null) {
            try {
                return Float.parseFloat(prop);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Proprieta' ana.100 del tag "+anaTag+" non valida");
            }
        }
        TagClassInterface tagClass = anaTag.getTagClass();
        Number max = tagClass.getTrendMax();
        if (max != null) {
            return max.floatValue();
        }
        if (anaTag.hasMax()) {
            return anaTag.getMax().floatValue();
        } else {
            // The last default, so with no property and no limits the range is 0-100.
            return 100;
        }
    }

    /** Restituisce lo step per comando OUT analogico manuale: proprieta' "ana.step" del tag se presente, altrimenti
     * uno step "umano" che divide il range ana.0-ana.100 nel numero di passi desiderato */
    public static float autoManAnaStepSize(TagRef anaTag) throws JException {
        anaTag = notLinkedTag(anaTag);
        String prop = anaTag.getProperty("ana.step");
        if (prop != null) {
            try {
                return Float.parseFloat(prop);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Proprieta' ana.step del tag "+anaTag+" non valida");
            }
        }
        int desiredSteps;
        try {
            // The default is 30 steps when the property is missing. A value that does not parse
            // also gives 30.
            desiredSteps = Integer.parseInt(getApplicationProperty(PROPPREFIX + "desiredManAnaSteps", "30"));
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Proprieta' "+PROPPREFIX+"desiredManAnaSteps non valida");
            desiredSteps = 30;
        }
        // Tools picks a rounded step for the ana.0-ana.100 range. A zero or reversed range is
        // passed through unchanged.
        return (float)Tools.getHumanStepToDivideRangeIn(ana0(anaTag),ana100(anaTag), desiredSteps);
    }

    /**
     * Restituisce la percentuale relativa (0-100) del valore del tag indicato, utilizzando per 0 e per 100 le
     * proprieta' "ana.0" e "ana.100" del tag, se previste, oppure, in subordine, i valori min e max di trend della
     * classe del tag, oppure min e max del tag, oppure 0-100 quali valori di default.
     */
    public static float anaPercent(TagRef anaTag) throws JException {
        anaTag = notLinkedTag(anaTag);
        float zero = ana0(anaTag);
        float cento = ana100(anaTag);
        // Both ends being equal would divide by zero, so the range falls back to 0-100.
        if (zero == cento) {
            logger.log(Level.WARNING, "Le proprieta' ana.0 e ana.100 coincidono per il tag "+anaTag);
            zero = 0;
            cento = 100;
        }
        // The result is clamped to 0-100. With a range of 20-120 and value 70, the result is 50.
        return Tools.minMax(0.0F, (anaTag.floatValue()-zero)/(cento-zero) * 100, 100.0F);
    }

    /** Restituisce true se la proprieta' "genre" del tag e' 'F' o 'FEMALE' (femminile), false altrimenti
     */
    public static boolean getTagGenreFemale(TagRef tag) throws JException {
        String genre = tag.getProperty("genre");
        if (genre==null)
            return false;
        if (genre.equalsIgnoreCase("F") || genre.equalsIgnoreCase("FEMALE")) {
            return true;
        }
        return false;
    }

    /** Restituisce il tipo di misura relativo al tag indicato utilizzando la classe di tag quale default. */
    public static String getTagTypeOfMeasure(TagRef tag) throws JException {
        String type = tag.getProperty("typeOfMeasure");
        if (type!=null)
            return type;
        // Without "typeOfMeasure", the tag class name in lower case is used.
        return tag.getTagClass().getName().toLowerCase();
    }

    /** Ottiene il SecurityGroup relativo al tag indicato */
    public static SecurityGroupRef utSecurityGroup(TagRef mainStatusTag) throws JException {
        if (mainStatusTag==null)    return null;
        mainStatusTag = notLinkedTag(mainStatusTag);
        AlarmGroupRef ag = mainStatusTag.getAlarmGroup();
        if (ag==null)  return null;
        String sgName = ag.getProperty("securityGroup");
        // Null or empty means no security group, the same as having no alarm group.
        if (Tools.isEmpty(sgName))  return null;
        try {
            return getSecurityGroup(sgName);
        } catch (JException e) {
            log("La proprieta' 'securityGroup' del gruppo allarmi "+ag+" non e' valida");
            return null;
        }
    }
}
