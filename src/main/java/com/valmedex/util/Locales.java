package com.valmedex.util;

import java.text.DecimalFormatSymbols;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * Manage a current locale variable that can be obtained at any time from any point on the
 * software simply calling the getCurrentLocale() method and can be changed by calling the
 * setCurrentLocale(Locale) method. Upon locale change every ChangeListener
 * interested is notified (registration occurs through addLocaleChangeListener
 * method and disconnection through removeLocaleChangeListener method).
 */
public class Locales {
	static public interface ChangeListener extends EventListener {
		/**
		 * This method is called whenever the current locale is changed.
		 * 
		 * @param newLocale
		 *            the new locale, which can also be obtained by calling
		 *            getCurrentLocale() in this package.
		 */
		void localeChanged(Locale newLocale);
	}

  /**
   * Array of main locales corresponding to the principal languages. The following languages are currently supported:
   * {@link Locale#ENGLISH},{@link Locale#FRENCH},{@link Locale#GERMAN},{@link Locale#ITALIAN}, Spanish,
   * Portuguese,{@link Locale#SIMPLIFIED_CHINESE},{@link Locale#TRADITIONAL_CHINESE}.
   */
  public static final Locale[] mainLanguageLocales =
    {Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN, new Locale("es"), new Locale("pt"),
     Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE};
  /**
   * The names corresponding to {@link #mainLanguageLocales}.
   */
  public static final String[] mainLanguageNames = new String[mainLanguageLocales.length];
  static {
    for (int i = 0; i < mainLanguageLocales.length; i++)
      mainLanguageNames[i] =
        Utility.capitalizeFirst(mainLanguageLocales[i].getDisplayName() + " - "
                                + mainLanguageLocales[i].getLanguage());
  }
  /**
   * The array of all supported languages.
   * 
   * @see #allLocaleNames
   * @see Locale#getISOLanguages()
   */
  public static final Locale[] allLocales;
  /**
   * The array of all supported language names.
   * 
   * @see #allLocales
   * @see Locale#getISOLanguages()
   */
  public static final String[] allLocaleNames;
  /**
   * The array of all supported languages, starting with {@link #mainLanguageLocales} followed
   * by null for the separator and all languages at the end. If {@link #getCurrentLocale()} is
   * a main language, it is that language section which contains the current language, otherwise
   * the one that contains the all language section.
   * 
   * @see #allLocales
   * @see #mainLanguageLocales
   */
  public static final Locale[] mainAndAllLanguageLocales;
  /**
   * Names corresponding to the {@link #mainAndAllLanguageLocales} array.
   */
  public static final String[] mainAndAllLanguageNames;
  private static Locale currentLocale; // currently selected locale (never null if initialization was successful)
  static private Vector<String> localeNames;
  static private int currentLocalIndex; // index of the current locale inside the locale arrays .
  static private int currentLocalIndexInMainAndAll; // index inside {@link #mainAndAllLanguageLocales}.

  private static final EventListenerList listenerList = new EventListenerList();

  static private final String[] langCodes = Locale.getISOLanguages();

  static {
    allLocales = new Locale[langCodes.length];
    allLocaleNames = new String[langCodes.length];
    // One slot per main language, one null separator slot, then every ISO language; the main
    // languages therefore appear twice.
    final int n = mainLanguageLocales.length + 1 + allLocales.length;
    mainAndAllLanguageLocales = new Locale[n];
    mainAndAllLanguageNames = new String[n];
    mainAndAllLangCodes = new String[n];
  }

  static {
    // Runs after the arrays above are allocated, because updateLocaleNames fills them; moving it
    // earlier would write into null arrays.
    setCurrentLocale(Locale.getDefault());
  }

  /**
   * Sets a new current locale, if different from the current, corresponding to the passed new locale and updates all
   * the caches containing the supported languages names appropriately localized on this new locale, besides notifying
   * all the listeners interested that a language change occurred. If passed locale is null or it is equal to the
   * current locale then nothing occurs.
   * 
   * @param newLocale
   *            the new locale that will be set as current locale and notified to all the {@link ChangeListener}
   *            previously registered.
   */
  static public void setCurrentLocale(Locale newLocale) {
    synchronized (listenerList) {
      final boolean init = currentLocale == null;
      // check if we need to change the locale
      if (newLocale == null)
        return;
      // On the first call currentLocale is still null, so the equality test is skipped and the
      // caches are always built once.
      if (!init && newLocale.equals(currentLocale))
        return;
      currentLocale = newLocale;
      // The JVM default is changed too, so getDisplayName() without an argument follows the
      // selected locale from now on.
      Locale.setDefault(currentLocale); // refresh default locale

      updateLocaleNames(); // forces an update of any array of Locale names
      // No listener is notified during class initialization, since none can have registered yet.
      if (!init)
        fireLocaleChanged(); // notifies of locale change any interested ChangeListener
    }
  }

  /**
   * Returns the current {@link Locale}.
   * 
   * @return the currently selected Java sdk locale.
   */
  static public Locale getCurrentLocale() {
    return currentLocale;
  }

  /**
   * Currently selected language index inside {@link #allLocales}.
   * 
   * @return the current language index inside the all language array ({@link #allLocales}).
   * @see #getIndexInAllLanguageMainAndAll(String)
   * @see #getCurrentLocalIndexInMainAndAll()
   */
  static public int getCurrentLocalIndex() {
    return currentLocalIndex;
  }

  /**
   * Currently selected language index inside {@link #mainAndAllLanguageLocales}.
   * 
   * @return the current language index inside the main language section ({@link #mainLanguageLocales}) if one of those is
   *         current, otherwise the current language index inside the all language section ({@link #allLocales}).
   * @see #getIndexInAllLanguageMainAndAll(String)
   * @see #getCurrentLocalIndex()
   */
  static public int getCurrentLocalIndexInMainAndAll() {
    return currentLocalIndexInMainAndAll;
  }

  /**
   * Cached current set of locale names calculated using {@link #calculateLocaleNames(Locale)}.
   * 
   * @return the current Java sdk Locale names corresponding to the current Java sdk Locale.
   * @see #getCurrentLocale()
   */
  static public Vector<String> getLocaleNames() {
    return localeNames;
  }

  /**
   * Updates locale names corresponding to the current Java {@link Locale}.
   */
  static private void updateLocaleNames() {
    int index = 0;
    final String currentLang = Locales.getCurrentLocale().getLanguage();
    for (int i = 0; i < langCodes.length; i++) {
      allLocales[i] = new Locale(langCodes[i]);
      allLocaleNames[i] =
        Utility.capitalizeFirst(allLocales[i].getDisplayName(Locales.getCurrentLocale()) + " - "
                                + langCodes[i]);
      // When the current language is not an ISO code, index stays 0 and the first entry of
      // allLocales is reported as current.
      if (langCodes[i].equals(currentLang))
        index = i;
    }
    currentLocalIndex = index;

    localeNames = Locales.calculateLocaleNames(Locales.getCurrentLocale());
    int i1 = 0;
    int indexInMainAndAll = 0;
    for (i1 = 0; i1 < mainLanguageLocales.length; i1++) {
      // A value of 0 means "not found yet" unless the code there (English) is the current one.
      if (indexInMainAndAll == 0 && mainLanguageLocales[i1].getLanguage().equals(currentLang))
        indexInMainAndAll = i1;
      mainAndAllLanguageLocales[i1] = mainLanguageLocales[i1];
      mainAndAllLangCodes[i1] = mainAndAllLanguageLocales[i1].getLanguage();
      mainAndAllLanguageNames[i1] = mainLanguageNames[i1];
    }
    // The separator keeps an empty code so getMainAndAllLanguageCode rejects it and
    // getIndexInAllLanguageMainAndAll never matches it.
    mainAndAllLanguageLocales[i1] = null;
    mainAndAllLangCodes[i1] = "";
    mainAndAllLanguageNames[i1++] = "-- All languages --";
    // i1 continues past the separator, so allLocales[i2] lands at mainLanguageLocales.length + 1 +
    // i2; with 8 main languages, allLocales[0] is at 9.
    for (int i2 = 0; i2 < allLocales.length; i1++, i2++) {
      if (!mainAndAllLangCodes[indexInMainAndAll].equals(currentLang) && allLocales[i2].getLanguage().equals(currentLang))
        indexInMainAndAll = i1;
      mainAndAllLanguageLocales[i1] = allLocales[i2];
      mainAndAllLangCodes[i1] = mainAndAllLanguageLocales[i1].getLanguage();
      mainAndAllLanguageNames[i1] = allLocaleNames[i2];
    }
    currentLocalIndexInMainAndAll = indexInMainAndAll;
  }
  
  /**
   * Return the index of the language inside the main and all language array corresponding to the passed language code.
   * 
   * @return the index inside {@link #mainAndAllLanguageLocales} otherwise -1.
   * @see #getMainAndAllLanguageCode(int)
   * @see #mainAndAllLangCodes
   * @see #mainLanguageLocales
   */
  static public int getIndexInAllLanguageMainAndAll(String langCode) {
    if (Utility.isEmpty(langCode))
      return -1;
    // The main section is scanned first, so a code present there returns its lower index rather
    // than its entry in the all-languages section.
    for (int i = 0; i < mainAndAllLangCodes.length; i++)
      if (mainAndAllLangCodes[i].equals(langCode))
        return i;
    return -1;
  }
  
  /**
   * Return the language code corresponding to the passed index inside the main and all language array.
   * 
   * @param mainAndAllLanguageIndex the index inside {@link #mainAndAllLanguageLocales} the language code is wanted for.
   * @return the language code correspoding to the index, otherwise an {@link ArrayIndexOutOfBoundsException} .
   * @see #getIndexInAllLanguageMainAndAll(String)
   * @see #mainAndAllLangCodes
   * @see #mainLanguageLocales
   */
  static public String getMainAndAllLanguageCode(int mainAndAllLanguageIndex) throws ArrayIndexOutOfBoundsException {
    // Selecting the separator throws; an index outside the array also throws
    // ArrayIndexOutOfBoundsException from the array access itself.
    if (Utility.isEmpty(mainAndAllLangCodes[mainAndAllLanguageIndex]))
      throw new ArrayIndexOutOfBoundsException("invalid selection");
    return mainAndAllLangCodes[mainAndAllLanguageIndex];
  }
  
  static private final String[] mainAndAllLangCodes;

  /**
   * Returns a sorted vector of locale names corresponding to the passed {@link Locale} parameter. The
   * locale names returned have ascending precedence.
   * 
   * @param locale
   *            the locale the set of corresponding names is wanted for.
   * @return the vector with all name corresponding to the Locale is passed.
   */
  static public Vector<String> calculateLocaleNames(Locale locale) {
    Vector<String> result = new Vector<String>();

    final String language = locale.getLanguage();
    final int languagelength = language.length();
    final String country = locale.getCountry();
    final int countrylength = country.length();
    final String variant = locale.getVariant();
    final int variantlength = variant.length();

    if (languagelength + countrylength + variantlength == 0)
      // The locale is "", very unlikely but ...
      return result; //empty vector.

    final StringBuilder temp = new StringBuilder();

    temp.append(language);
    // Each add goes to position 0, so the most specific name ends up first; for "fr_CA_X" the
    // result is [fr_CA_X, fr_CA, fr].
    if (languagelength > 0)
      result.add(0, temp.toString()); // add language only (and only when exists)

    if (countrylength + variantlength == 0)
      return result;
    // With an empty country but a variant present, this yields "lang__variant" with a double
    // underscore, matching Locale's own string form.
    temp.append('_').append(country);
    if (countrylength > 0)
      result.add(0, temp.toString()); // add language_country (and only when exists)

    if (variantlength == 0)
      return result;
    temp.append('_').append(variant);
    result.add(0, temp.toString()); //add language_country_variant

    return result;
  }

  /**
   * Add any appropriate locale change listeners to the list of listeners.
   * 
   * @param l
   *            the class (interested in LocaleChange events) that will be notified whenever the locale in use by the
   *            application changes.
   */
  static public void addLocaleChangeListener(ChangeListener l) {
    synchronized (listenerList) {
      listenerList.add(ChangeListener.class, l);
    }
  }

  /**
   * Removes the locale change listener previously added by any class.
   * 
   * @param l
   *            the class that will no longer be notified whenever the locale in use by the application changes.
   */
  static public void removeLocaleChangeListener(ChangeListener l) {
    synchronized (listenerList) {
      listenerList.remove(ChangeListener.class, l);
    }
  }

  /**
   * Notify all listeners that current locale has changed.
   * 
   * @see #currentLocale
   */
  static private void fireLocaleChanged() {
    synchronized (listenerList) {
      final Locale newLocale = getCurrentLocale();
      // Listeners run while the lock is held, so a listener that adds or removes listeners
      // re-enters the same monitor on the same thread and does not block.
      final ChangeListener[] listeners = (ChangeListener[]) listenerList.getListeners(ChangeListener.class);
      for (int i = 0; i < listeners.length; i++)
        listeners[i].localeChanged(newLocale);
    }
  }

  /**
   * Extracts and returns from a localized version of a string, the part corresponding to the currently selected locale.
   * 
   * @param localePackedString
   *            a string of the form "##lang1=content1##lang2=content2##" where langx can be "en", "fr", "it", ...
   * @return contentx depending if locNum==currentLocale or if contentx is in english (if en is not the current locale).
   */
  static public String string(String localePackedString) {
    return string(localePackedString, currentLocale);
  }
  
  /**
   * @param localePackedString
   *            a string of the form "##lang1=content1##lang2=content2##" where langx can be "en", "fr", "it", ...
   * @param locale
   *            the locale matching the langx code inside packed string to be returned.
   * @return contentx depending if locNum==currentLocale or if contentx is in english (if en is not the current locale).
   */
  static public String string(String localePackedString, Locale locale) {
    final String langCode = locale.getLanguage();
    final int len = localePackedString.length();
    int engStart = -1, engEnd = -1, firstSep = -1;
    final String splitStr = "##";
    int splitLen = splitStr.length();

    // pos starts at -2 so the first search begins at 0; pos always points at the "##" before the
    // current segment, or at len when none remains.
    for (int pos = -splitLen; pos < len - splitLen;) {
      int nextSplit = localePackedString.indexOf(splitStr, pos + splitLen);
      if (nextSplit < 0)
        nextSplit = len;
      // The first segment, text before any "##", is only recorded as the default and is never
      // parsed as lang=content.
      if (firstSep < 0) {
        pos = firstSep = nextSplit;
        continue;
      }
      int eqPos = localePackedString.indexOf('=', pos + splitLen);
      // An '=' beyond the next separator belongs to a later segment, so this segment is skipped as
      // malformed.
      if (eqPos < 0 || eqPos > nextSplit) { // not found or not in correct position
        pos = nextSplit;
        continue;
      }
      String lang = localePackedString.substring(pos + splitLen, eqPos); // skip split code
      // An exact language match returns at once, while the English part is only remembered so that
      // a later exact match still wins.
      if (lang.equals(langCode))
        return localePackedString.substring(eqPos + 1, nextSplit);
      if (lang.equals("en")) {
        engStart = eqPos + 1;
        engEnd = nextSplit;
      }
      pos = nextSplit;
    }
    if (engStart >= 0) // any language not found falls back to the English part
      return localePackedString.substring(engStart, engEnd);

    // firstSep is 0 when the string starts with "##", in which case the whole packed string is
    // returned unchanged.
    if (firstSep > 0) // language not found and no en to default to: return the part before the first separator
      return localePackedString.substring(0, firstSep);
    
    return localePackedString;
  }

  /**
   * This method extracts from the passed parameter, an array of strings, the element representing the current locale,
   * otherwise it returns the English version (first element of array).
   * 
   * @param localeStrings
   *            an array of strings. The first element contains the english version whereas the other ones have the
   *            following form: "localenumber=string_in_that_locale". String localnumber can be one of the locale or
   *            locale absolute forms ("en", "en_US" available by calling Locales.getLocaleNames()).
   * @return a string corresponding to the element of the passed array that better match the current locale, otherwise
   *         the English version.
   */
  static public String string(String[] localeStrings) {
    final int n = localeStrings.length;
    // Entries are scanned in array order, and for each entry all locale names are tried, so the
    // first matching entry wins, whatever its specificity.
    for (int i = 1; i < n; i++) { // don't test first one since is the English one
      int p = localeStrings[i].indexOf('=');
      // An '=' at position 0 means an empty language code, so that entry is ignored.
      if (p > 0) {
        String lang = localeStrings[i].substring(0, p);
        // loop through alternative languages
        for (Iterator iter = Locales.getLocaleNames().iterator(); iter.hasNext();) {
          if (lang.equals((String) iter.next()))
            return localeStrings[i].substring(p + 1);
        }
      }
    }
    return localeStrings[0]; // Default to English version
  }

  static public char getListSeparator() {
    return getListSeparator(getCurrentLocale());
  }

  static public char getListSeparator(Locale loc) {
    // A list separator must differ from the decimal separator, so ',' is used only where the
    // decimal mark is '.'.
    char c = new DecimalFormatSymbols(loc).getDecimalSeparator();
    if (c == '.')
      return ',';
    return ';';
  }
}
