package com.valmedex.JSupRtLib;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.JSupPublic.JSupInterface.JException.TagException;
import com.valmedex.pub.Tools;
import com.valmedex.util.Utility;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class UtenzeV2 extends UtenzeBase implements JSupInterface, SwingConstants
{	public static final int INDIRIZZO_PRIMA_UTENZA ;	//Indirizzo I/O hook della prima utenza
	public static final int maxItemWidth = 60 ;	//larghezza massima in pixel per oggetti contenenti una utenza
	public static final int AutoManWindow_width = 266 ;
	public static final int AutoManWindow_height = 304 ;
	public static final int MOD_AUTOMAN_NONE = 0 ;
	public static final int MOD_AUTOMAN_AUTOMAN = 1 ;
	public static final int MOD_AUTOMAN_FORZATURE = 2 ;
	public static int modalita_automan = MOD_AUTOMAN_AUTOMAN ;
	/**
	 * The order matters: the logger prefix and property prefix must be set before they are used,
	 * and the final fields must each be assigned exactly once on every path.
	 */
	static
	{	LIBNAME = "UtenzeV2" ;
		logger.setPrefix(LIBNAME + ": ") ;
		PROPPREFIX = LIBNAME + "." ;
		logger.log(Level.WARNING, "Libreria avviata") ;
		addLibraryPropertiesDescription(PROPPREFIX + "itemFirstAddress", "Indirizzo della prima utenza per calcolare il nr utenza in base all'indirizzo dell'I/O hook legato al tag di stato ", "1") ;
		addLibraryPropertiesDescription(PROPPREFIX + "itemNameTrailings", "A comma separated list of tag name trailings that will be removed to obtains the item names", "_st_r,_set_r,_r,_w,_ana,_rit") ;
		addLibraryPropertiesDescription("<itemStatusName>.automan.secGroup", "Indica il nome di un gruppo di sicurezza custom per un'utenza", "<securityGroupName>") ;
		addLibraryPropertiesDescription("prodotto.alpha", "Stabilisce la percentuale di opacita' per la rappresentazione del prodotto nei sili", "80") ;
		addLibraryPropertiesDescription(PROPPREFIX + "desiredManAnaSteps", "Stabilisce il nr. di step desiderati per passare dal minimo al massimo del comando", "30") ;
		WindowRef w ;
		try
		{	w = getWindow("AutoMan") ;			
		}
		catch (JException e)
		{	logger.log(Level.WARNING,"finestra AutoMan non trovata") ;
			// A missing AutoMan window is tolerated; utAutoManCtrl then logs and does nothing.
			w = null ;
		}
		autoManWin = w ;
		int _INDIRIZZO_PRIMA_UTENZA ;
		String propName = PROPPREFIX + "itemFirstAddress" ;
		try
		{	_INDIRIZZO_PRIMA_UTENZA = Integer.parseInt(JSupUtility.getApplicationProperty(propName)) ;
			logger.log(Level.INFO, " L'indirizzo della prima utenza e' " + _INDIRIZZO_PRIMA_UTENZA) ;
		}
		catch (Throwable e)
		{	_INDIRIZZO_PRIMA_UTENZA = 0 ;
			logger.log(Level.WARNING, "proprieta' '" + propName +"' dell'applicazione non valida: " + JSupUtility.getApplicationProperty(propName)) ;
		}
		INDIRIZZO_PRIMA_UTENZA = _INDIRIZZO_PRIMA_UTENZA ;
		itemNameLeadings = getLeadAndTrailings("itemNameLeadings") ;
		itemNameTrailings = getLeadAndTrailings("itemNameTrailings") ;
	}


	/**
	 * Splits a comma separated property value, trimming spaces and tabs around each comma; returns
	 * null when the property is not set.
	 */
	private static String[] getLeadAndTrailings(String prop)
	{	String s = getApplicationProperty(PROPPREFIX + prop) ;
		if (s != null)
			return s.trim().split("[ \t]*,[ \t]*") ;
		return null ;	
	}

	
	/**
	 * classe per il tracking della posizione dei comandi di albero motorizzati
	 * 
	 */
	private static class ItemLastPos
	{	short lastPos ;
		short delta ;
		boolean off ;
	}
	private static final Map<String, ItemLastPos> itemLastPosMap = new HashMap<String, ItemLastPos>(500) ;
	
	
	/**
	 * Ritorna il nr. di utenza <b>assoluto</b> (potrebbe dipendere dal PLC) di una utenza a partire dal suo tag di stato. <i>Se il tag di stato</i> non è
	 * un tag di stato di utenza o se c'è un problema di I/O hook ritorna 0
	 * @param statoUtenza
	 * @return
	 * @throws JException
	 */
	public static int utNumeroUtenza(TagRef statoUtenza) throws JException
	{	if (statoUtenza == null)
			return 0 ;
		int nrUtenza = -1 ;
		IOHookInfo[] ar = statoUtenza.getIOHookInfo() ;
		if (ar != null)
			for (int i = 0 ; i < ar.length ; i++)
			{	String item = ar[i].getItem() ;	
				// Only the item hooks whose address starts with %MW, in any case, are taken as the
				// status word.
				if (item != null && item.toUpperCase().startsWith("%MW"))
				{	if (nrUtenza >= 0)
						log("doppio IOHook per word di stato " + itemName(statoUtenza)) ;
					// The item number is the %MW address minus the configured first address; the
					// method returns it plus one, so with first address 100, "%MW105" gives 6. A
					// negative result counts as unrecognised.
					try {	nrUtenza = Integer.parseInt(item.substring(3)) - INDIRIZZO_PRIMA_UTENZA ;
							if (nrUtenza < 0)
							{	log("Indirizzo word di stato utenza non valido per utenza " + itemName(statoUtenza) + ": " + item) ;
								nrUtenza = -1 ;							
							}	
						}
					catch (NumberFormatException e)
						{	log("Indirizzo word di stato utenza non ricosciuto per utenza " + itemName(statoUtenza) + ": " + item) ;}
				}
			}
		if (nrUtenza == -1)
			log("Nessun IOHook riconosciuto per utenza " + itemName(statoUtenza)) ;
		// An unrecognised or missing hook leaves -1, so the method returns 0; with several %MW
		// hooks the last one read wins.
		return nrUtenza + 1 ;
	}

	
	/**
	 * invoca il dialog di controllo manuale relativo al tag di stato indicato 
	 * @param tagRef
	 * @param x
	 * @param y
	 * @param gObj
	 * @param win
	 * @throws JException
	 */
	public static void utAutoManCtrl(TagRef tagRef, final int x, final int y, final GraphObjRef gObj, final WindowRef win) throws JException
	{	if (autoManWin == null)
		{	logger.log(Level.WARNING, LIBNAME + " autoManWin non inizializzata") ;
			return ;									
		}

		final TagRef mainStatusTag = notLinkedTag(tagRef) ;
		
		String specialSecurityGroupName = mainStatusTag.getProperty("automan.secGroup") ;
		// A custom security group is checked on the Swing event thread, so calls from other
		// threads are re-posted there and this call returns at once.
		if (Tools.notEmpty(specialSecurityGroupName))
		{	if (!SwingUtilities.isEventDispatchThread())
			{	Tools.invokeReallyLaterInEventDispatchThread(new Runnable()
				{	public void run()
					{	try {	utAutoManCtrl(mainStatusTag, x, y, gObj, win) ;
							}
						catch (JException e)
							{	e.printStackTrace() ;}
					}					
				}) ;
				return ;
			}
			itemName(mainStatusTag) ;
			SecurityGroupRef sg = getSecurityGroup(specialSecurityGroupName) ;
			
			// A denied check ends the call silently without opening the dialog.
			try {	sg.checkGranted() ; }
			catch (JException e) { return ; }
		}
		
		if (!autoManWin.areWindowInstancesAvailable())
			return ;
		// If the item already has an open dialog, that instance is brought to front instead of
		// opening a second one.
		WindowRef[] displayedAr = autoManWin.getDisplayedInstances() ;
		for (int i = 0 ; i < displayedAr.length ; i++)
		{	int instanceNr = displayedAr[i].getWindowInstanceNr() ;
			TagRef tag = getTag("AutoManStTag_" + instanceNr) ;
			TagRef linkedTag = tag.getLinkedTag() ;
			if (linkedTag != null && linkedTag.equals(mainStatusTag))
			{	displayedAr[i].show() ;
				return ;	
			}
		}
		int xAlign = LEFT ;			
		Rectangle appWinBounds = gObj.getBoundsInAppWin() ;
		// The window is placed 30 pixels to the right of the object's centre, or 30 pixels to its
		// left aligned on its right edge when it would run past the screen width.
		int wx = Math.round((float) (appWinBounds.getCenterX() + 30)) ;
		int wy = Math.round((float) appWinBounds.getCenterY()) ;
	
		if (wx + AutoManWindow_width > getApplicationResolutionX())
		{	wx = Math.round((float) (appWinBounds.getCenterX() - 30)) ;
			xAlign = RIGHT ;
		}
		// The window is vertically centred on wy, so wy is clamped to keep both halves of its
		// height on screen.
		if (wy - AutoManWindow_height/2 < 0)
			wy = AutoManWindow_height/2 ;
		if (wy + AutoManWindow_height/2 > getApplicationResolutionY())
			wy = getApplicationResolutionY() - AutoManWindow_height/2 ;

		autoManWin.showNewInstance(new Point(wx, wy), xAlign, CENTER, "Controllo manuale utenza " + itemName(mainStatusTag), Utility.getUtilImageIcon("center.gif"), null, mainStatusTag) ; 		
	}
	
	
	/**
	 * tipo utenza
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException 
	 */
	public static int utType(TagRef mainStatusTag) throws TagException
	{	mainStatusTag = notLinkedTag(mainStatusTag) ;
		if (mainStatusTag != null)
			try {	return Integer.parseInt(mainStatusTag.getProperty("autoMan-type")) ; }
			catch (NumberFormatException e)
				{	return 20 ;}
		else		
			return 20 ;
	}
	
	/**
	 * stringa dello stato dell'utenza
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException 
	 */
	public static String utStato(TagRef mainStatusTag) throws TagException
	{	String key ;
		mainStatusTag = notLinkedTag(mainStatusTag) ;
		if (mainStatusTag != null)
		{	int stato = mainStatusTag.getTagMember("stato").intValue() ;
			// States 1, 2 and 3 take their label from the tag properties; the others use fixed
			// localised strings.
			switch (stato)
			{	case 1 : key = "autoMan-off" ; break ;
				case 2 : key = "autoMan-on" ; break ;
				case 3 : key = "autoMan-ind" ; break ;
				case 0 : return localeString("unknow##it=sconosciuto") ;
				case 6 : return localeString("fail##it=anomalia") ;
				case 7 : return localeString("middle##it=intermedio") ;
				default : return localeString("invalid<##it=non valido<") + stato + ">" ;
			}
			String s = mainStatusTag.getProperty(key) ; 
			// Without the property the raw state number is shown in angle brackets.
			return s != null ? s.trim() : "<" + stato + ">" ;
		}
		else
			return "???" ;
	}

	/**
	 * true se il tag <b>formale</b> dell'utenza indicato con il parametro <code>tag</code> ha un membro atto alla
	 * commutazione in modalita' automatico/manuale.
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static boolean utHasControlloManuale(TagRef mainStatusTag) throws TagException
	{	if (mainStatusTag.getProperty("autoMan-disabled", "0").equals("1"))
			return false ;
		String fieldName ;
		switch (modalita_automan)
		{	case MOD_AUTOMAN_AUTOMAN : fieldName = "manuale"; break ;
			case MOD_AUTOMAN_FORZATURE : fieldName = "forzatura_on" ; break ;
			default : return false ;
		}
		try {	mainStatusTag.getTagStructDefinition().getMemberDefinition(fieldName); } 
		catch (JException e)
			{	return false ; }
		return true ;
	}
	
	/**
	 * aggiunge, se applicabile, al tip di una etichetta di una utenza la stringa di presenza del controllo manuale
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	private static String getItemTipCompletition(TagRef mainStatusTag) throws TagException
	{	String utCtrlManualeTip = utCtrlManualeTip(mainStatusTag) ;
		return 	(Tools.notEmpty(utCtrlManualeTip)? "<br/><b>" + Utility.HTML.pureTextToHTML(utCtrlManualeTip) + "</b>" : "") +
				(utHasControlloManuale(mainStatusTag)? "<br>Click per aprire il controllo manuale dell'utenza" : "") ;
	}
	
	
	/**
	 * testo per il controllo manuale di una utenza
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static String utCtrlManualeTip(TagRef mainStatusTag) throws TagException
	{	switch (modalita_automan)
		{	case MOD_AUTOMAN_NONE : return "" ;
			case MOD_AUTOMAN_AUTOMAN : return (mainStatusTag.getTagMember("manuale").booleanValue()? "L'utenza è in manuale" : "") ;
			case MOD_AUTOMAN_FORZATURE : 
			{	int f = (mainStatusTag.getTagMember("forzatura_off").booleanValue()? 1 : 0) +
				 		(mainStatusTag.getTagMember("forzatura_on").booleanValue()? 2 : 0) ;
				switch (f)
				{	case 0 : return "" ;
					case 1 : return "Forzatura " + mainStatusTag.getProperty("autoMan-off") ;
					case 2 : return "Forzatura " + mainStatusTag.getProperty("autoMan-on") ;
					case 3 : return "Forzatura " + mainStatusTag.getProperty("autoMan-ind") ;
				}									
			}
		}
		return "" ;
	}
	
	/**
	 * testo per la descrizione di una valvola di chiusura totale
	 * @param mainStatusTag  
	 * @return
	 * @throws TagException
	 */
	public static String utValvolaTip(TagRef mainStatusTag) throws TagException
	{	mainStatusTag = notLinkedTag(mainStatusTag) ;
		boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		boolean comandoCh ;
		// For bistable valves the close command is its own member; otherwise it is the negation of
		// the open command.
		if (Tools.toBool(mainStatusTag.getProperty("valvolaBistabile")))
			comandoCh = mainStatusTag.getTagMember("comando_ind").booleanValue() ;
		else
			comandoCh = !comando ;
		String s = utValvolaManTip(mainStatusTag) ;
		if (comando)
			return "<html>" + Utility.HTML.pureTextToHTML(s) + " (è <b>comandata aperta</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
		else if (comandoCh)
			return "<html>" + Utility.HTML.pureTextToHTML(s) + " (è <b>comandata chiusa</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html> " + Utility.HTML.pureTextToHTML(s) + " (<b>non è comandata</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;			
	}
	
	/**
	 * testo per il centrale dei bottoni automan  
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static String utValvolaManTip(TagRef mainStatusTag) throws TagException
	{	String s ;
		mainStatusTag = notLinkedTag(mainStatusTag) ;
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 6 : s = "Errore: rilevati entrambi i finecorsa della valvola " + name ; break ;
			case 0 : return "Non è stato possibile leggere lo stato della valvola " + itemName(mainStatusTag) + " dal PLC" ; 
			case 7 : s = "La valvola " + name + " è in posizione intermedia" ; break ;
			case 2 : s = "La valvola " + name + " è aperta" ; break ;
			case 1 : s = "La valvola " + name + " è chiusa" ; break ;
		}
		return s ;
	}
	
	/**
	 * part tip di una valvola 3 vie ricavato dall'<b>immagine</b> dell'utenza
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static String utValvola3VieTip(TagRef mainStatusTag) throws TagException
	{	String s ;
		mainStatusTag = notLinkedTag(mainStatusTag) ;
		boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		s = utValvola3VieManTip(mainStatusTag) ;
		String offName = mainStatusTag.getProperty("direzione.off") ;
		if (offName == null)
			offName = "dritta" ;
		String onName = mainStatusTag.getProperty("direzione.on") ;
		if (onName == null)
			onName = "deviata" ;
		if (comando)
			return "<html>" + s + " (è <b>comandata " + onName + "</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html> " + s + " (è <b>comandata " + offName + "</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
	}
	
	/**
	 * Tip per il centrale dei bottoni AutoMan di una valvola 3 vie
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static String utValvola3VieManTip(TagRef mainStatusTag) throws TagException
	{	String s ;
		mainStatusTag = notLinkedTag(mainStatusTag) ;
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		
		String offName = mainStatusTag.getProperty("direzione.off") ;
		if (offName == null)
			offName = "dritta" ;
		String onName = mainStatusTag.getProperty("direzione.on") ;
		if (onName == null)
			onName = "deviata" ;
		
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 6 : s = "Errore: rilevati entrambi i finecorsa della valvola " + name ; break ;
			case 0 : return "Non è stato possibile leggere lo stato della valvola " + itemName(mainStatusTag) + " dal PLC" ; 
			case 7 : s = "La valvola " + name + " è in posizione intermedia" ; break ;
			case 2 : s = "La valvola " + name + " è girata " + onName; break ;
			case 1 : s = "La valvola " + name + " è girata " + offName ; break ;
		}
		return s ;
	}

	/**
	 * Tip semplice per lo stato di una valvola 3 vie
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static String utValvola3VieAnaTip(TagRef mainStatusTag) throws TagException
	{	return "???" ;
	}

	/**
	 * Tip semplice di una valvola 3 vie ricavato dall'<b>immagine</b> dell'utenza
	 * @param mainStatusTag
	 * @param ana il tag che fornisce il valore dell'apertura
	 * @return
	 * @throws TagException
	 */
	public static String utValvola3VieAnaTip(TagRef mainStatusTag, TagRef ana) throws TagException
	{	mainStatusTag.isLinkable() ;
		mainStatusTag = notLinkedTag(mainStatusTag) ;
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		
		String offName = mainStatusTag.getProperty("direzione.off") ;
		if (offName == null)
			offName = "dritta" ;
		String onName = mainStatusTag.getProperty("direzione.on") ;
		if (onName == null)
			onName = "deviata" ;
		
		switch (stato)
		{	default : return "#" + stato ; 
			case 0 : return "Non è stato possibile leggere lo stato della valvola " + itemName(mainStatusTag) + " dal PLC" ; 
			case 1 : return "La valvola " + name + " è girata " + offName + " e non  e' comandata dal PLC" ;
			case 2 : return "<html>La valvola " + name + " è comandata dal PLC al <b>" + formatAnalogTagValueWithUM(ana) + "</b> " + onName + getItemTipCompletition(mainStatusTag) ;
		}
	}

	/**
	 * part tip di una valvola analogica ricavato dall'<b>immagine</b> dell'utenza
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static String utValvolaAnaTip(TagRef mainStatusTag) throws TagException
	{	return "???" ;
	}
	
	/**
	 * part tip di una valvola analogica ricavato dall'<b>immagine</b> dell'utenza
	 * @param mainStatusTag
	 * @param ana 
	 * @return
	 * @throws TagException
	 */
	public static String utValvolaAnaTip(TagRef mainStatusTag, TagRef ana) throws TagException
	{	mainStatusTag.isLinkable() ;
		String s ;
		mainStatusTag = notLinkedTag(mainStatusTag) ;
		boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		boolean comando_ind ;
		try {	comando_ind = mainStatusTag.getTagMember("comando_ind").booleanValue() ; }
		catch (JException e)
			{	comando_ind = false; }			
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 0 : return "Non è stato possibile leggere lo stato della valvola " + name + " dal PLC" ; 
			case 1 : s = "La valvola " + name + " è chiusa" ; break ;
			case 2 : s = "La valvola " + name + " è aperta "; break ;
		}
		if (comando)
			return "<html>" + s + " (<b>è comandata</b> dal PLC al " + formatAnalogTagValueWithUM(ana) + ")" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html> " + s + " (<b>non è comandata</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
	}
	
	/**
	 * part tip di una valvola ricavato dallo <b>stato</b> dell'utenza
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException
	 */
	public static String utValvolaStTip(TagRef mainStatusTag) throws TagException
	{	String s ;
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 6 : s = "Errore: rilevati entrambi i finecorsa della valvola " + name ; break ;
			case 0 : s = "Non è stato possibile leggere lo stato della valvola " + itemName(mainStatusTag) + " dal PLC" ; break ; 
			case 7 : s = "La valvola " + name + " è in posizione intermedia" ; break ;
			case 2 : s = "La valvola " + name + " è aperta" ; break ;
			case 1 : s = "La valvola " + name + " è chiusa" ; break ;
		}
		return s + getItemTipCompletition(mainStatusTag) ;
	}
	
	/**
	 * part tip di una valvola ricavato dal <b>comando</b> all'utenza
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException
	 */
	public static String utValvolaCmdTip(TagRef mainStatusTag) throws TagException
	{	boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		boolean comandoCh ;
		if (Tools.toBool(mainStatusTag.getProperty("valvolaBistabile")))
			comandoCh = mainStatusTag.getTagMember("comando_ind").booleanValue() ;
		else
			comandoCh = !comando ;
		String name = itemName(mainStatusTag) ;
		if (comando)
			return "<html>La valvola " + name + " è <b>comandata aperta</b> dal PLC" + getItemTipCompletition(mainStatusTag) ;
		else if (comandoCh)
			return "<html>La valvola " + name + " è <b>comandata chiusa</b> dal PLC" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html>La valvola " + name + " <b>non è comandata</b> dal PLC" + getItemTipCompletition(mainStatusTag) ;			
	}
	
	/**
	 * tip utenza pompa
	 * @param mainStatusTag
	 * @return
	 * @throws TagException
	 */
	public static String utPompaTip(TagRef mainStatusTag) throws TagException
	{	String s ;
		boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 0 : return "Non è stato possibile leggere lo stato della pompa " + name + " dal PLC" ; 
			case 1 : s = "La pompa " + name + " è ferma" ; break ;
			case 2 : s = "La pompa " + name + " è in marcia" ; break ;
			case 3 : s = "La pompa " + name + " è in marcia indietro" ; break ;
		}
		if (comando)
			return "<html>" + s + " (<b>è comandata</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html> " + s + " (<b>non è comandata</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
	}

	/**
	 * part tip di una pompa ricavato dallo <b>stato</b> all'utenza
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException
	 */
	public static String utPompaStTip(TagRef mainStatusTag) throws TagException
	{	int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		switch (stato)
		{	default : return  "#" + stato  ; 
			case 0 : return  "Non è stato possibile leggere lo stato della pompa " + name + " dal PLC" ; 
			case 1 : return "La pompa " + name + " è ferma" ; 
			case 2 : return "La pompa " + name + " è in marcia" ; 
			case 3 : return "La pompa " + name + " è in marcia indietro" ;
		}
	}

	/**
	 * part tip di una pompa ricavato dal <b>comando</b> all'utenza
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException
	 */
	public static String utPompaCmdTip(TagRef mainStatusTag) throws TagException
	{	boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		String name = itemName(mainStatusTag) ;
		if (comando)
			return "<html>La pompa " + name + " <b>è comandata</b> dal PLC" ;
		else
			return "<html>La pompa " + name + " <b>non è comandata</b> dal PLC" ;			
	}

	/**
	 * part tip di un motore digitale
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException
	 */
	public static String utMotoreTip(TagRef mainStatusTag) throws TagException
	{	String s ;
		boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 0 : return "Non è stato possibile leggere lo stato del motore " + name + " dal PLC" ; 
			case 1 : s = "Il motore " + name + " è fermo" ; break ;
			case 2 : s = "Il motore " + name + " è in marcia" ; break ;
			case 3 : s = "Il motore " + name + " è in indietro" ; break ;
		}
		if (comando)
			return "<html>" + s + " (<b>è comandato</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html> " + s + " (<b>non è comandato</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
	}

	/**
	 * part tip di una termoresistenza digitale
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException
	 */
	public static String utTermoresistenzaTip(TagRef mainStatusTag) throws TagException
	{	String s ;
		boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 0 : return "Non è stato possibile leggere lo stato della termoresistenza " + name + " dal PLC" ; 
			case 1 : s = "La termoresistenza  " + name + " è OFF" ; break ;
			case 2 : s = "La termoresistenza " + name + " è ON" ; break ;
		}
		if (comando)
			return "<html>" + s + " (<b>è comandata</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html> " + s + " (<b>non è comandata</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
	}

	/**
	 * part tip di un motore analogico ricavato dall'<b>immagine</b> dell'utenza
	 * @param mainStatusTag 
	 * @return
	 * @throws TagException
	 */
	public static String utMotoreAnaTip(TagRef mainStatusTag) throws TagException
	{	return "???" ;
	}
	
	/**
	 * part tip di un motore analogico ricavato dall'<b>immagine</b> dell'utenza
	 * @param mainStatusTag 
	 * @param ana 
	 * @return
	 * @throws TagException
	 */
	public static String utMotoreAnaTip(TagRef mainStatusTag, TagRef ana) throws TagException
	{	mainStatusTag.isLinkable() ;
		String s ;
		mainStatusTag = notLinkedTag(mainStatusTag) ;
		boolean comando = mainStatusTag.getTagMember("comando").booleanValue() ;
		boolean comando_ind ;
		try {	comando_ind = mainStatusTag.getTagMember("comando_ind").booleanValue() ; }
		catch (JException e)
			{	comando_ind = false; }			
		int stato = mainStatusTag.getTagMember("stato").intValue() ;
		String name = itemName(mainStatusTag) ;
		switch (stato)
		{	default : s = "#" + stato ; break ; 
			case 0 : return "Non è stato possibile leggere lo stato del motore " + name + " dal PLC" ; 
			case 1 : s = "Il motore " + name + " è fermo" ; break ;
			case 2 : s = "Il motore " + name + " è in marcia "; break ;
			case 3 : s = "Il motore " + name + " è in indietro" ; break ;
		}
		if (comando)
			return "<html>" + s + " (<b>è comandato</b> dal PLC a " + formatAnalogTagValueWithUM(ana) + ")" + getItemTipCompletition(mainStatusTag) ;
		else
			return "<html> " + s + " (<b>non è comandato</b> dal PLC)" + getItemTipCompletition(mainStatusTag) ;
	}
	
	/**
	 *
	 * restituisce il colore per la visualizzazione nella HMI di un comando analogico a partire dalla utenza e dal tag di comando stesso
	 * @param mainStatusTag 
	 * @param ana la misura analogica
	 * @return
	 * @throws JException
	 */
	public static Paint utAnalogItemStatusColor(TagRef mainStatusTag, TagRef ana) throws JException
	{	mainStatusTag = notLinkedTag(mainStatusTag) ;
		ana = notLinkedTag(ana) ;
		// With no status tag the state is taken as 2, so the colour follows the analog value only.
		int stato = mainStatusTag != null ? mainStatusTag.getTagMember("stato").intValue() : 2 ;
		switch (stato)
		{	case 0 : return getPaintTemplate("Stato utenza ?") ;
			case 1 : return getPaintTemplate("Stato utenza off") ;
			case 2 :
			case 3 : try {	Color c1 = new Color(64, 64, 64) ;
							Color c2 = getColorFromPaint(getPaintTemplate("Stato utenza on")) ;
							double min = ana0(ana) ;
							double max = ana100(ana) ;
							// The colour is blended from dark grey to the "on" colour by the
							// value's fraction of its range, clamped to 0..1; e.g. min 0, max 200,
							// value 50 gives 0.25.
							return Tools.Paints.middleColorWithAlpha(c1, c2, Tools.minMax(0, (float)((ana.getUMValue() - min)/(max - min)), 1)) ;
						}		
						catch (JException e)
							{	return Color.pink ;}
		}
		return Color.pink ;
	}

	/**
	 *
	 * restituisce il colore per la visualizzazione nella HMI di un comando INVERSO di una valvola
	 * @param mainStatusTag 
	 * @param ana la misura analogica
	 * @return
	 * @throws JException
	 */
		public static Paint utAnalogItemStatusColorInv(TagRef mainStatusTag, TagRef ana) throws JException
		{	mainStatusTag = notLinkedTag(mainStatusTag) ;
			ana = notLinkedTag(ana) ;
			int stato = mainStatusTag != null ? mainStatusTag.getTagMember("stato").intValue() : 2 ;
			switch (stato)
			{	case 0 : return getPaintTemplate("Stato utenza ?") ;
				case 1 : return getPaintTemplate("Stato utenza on") ;
				case 2 :
				case 3 : try {	Color c1 = new Color(64, 64, 64) ;
								Color c2 = getColorFromPaint(getPaintTemplate("Stato utenza on")) ;
										double min = ana0(ana) ;
								double max = ana100(ana) ;
								// The inverted variant uses 1 minus the fraction, so the fully
								// closed value shows the full "on" colour.
								return Tools.Paints.middleColorWithAlpha(c1, c2, 1 -
										Tools.minMax(0, (float)((ana.getUMValue() - min)/(max - min)), 1)) ;
							}
							catch (JException e)
								{	return Color.pink ;}
			}
			return Color.pink ;
		}
	

	/**
	 * tip per un member analogico indicabile come comando
	 * @param ana
	 * @return
	 * @throws JException
	 */
	public static String utAnaCommandTip(TagRef ana) throws JException 
	{	return "Valore attuale del comando PLC all'utenza " + itemName(ana) ;
	}


	/**
	 * operazioni da fare sul click di un member analogico (nessuna)
	 * @param ana
	 * @throws JException
	 */
	public static void utAnaCommandClick(TagRef ana) throws JException 
	{	
	}


	/**
	 * tip di una misura analogica
	 * @param ana
	 * @return
	 * @throws JException 
	 */
	public static String utMisuraAnalogicaTip(TagRef ana) throws JException 
	{	String desc = ana.getProperty("description") ;		
		// The "description" property wins over the tag description; a null tag description becomes
		// a non-null string.
		return Tools.capitalizeFirst(desc != null ? desc : Tools.nonNullString(ana.getDescription())) ;
	}

	/**
	 * tip di un segnale digitale passato per tag
	 * @param digital
	 * @return
	 * @throws JException 
	 */
	public static String utSegnaleDigitaleTip(TagRef digital) throws JException 
	{	String desc = digital.getProperty("description") ;
		if (desc == null)
			desc = Tools.nonNullString(digital.getDescription()) ;
		String offTooltip = digital.getProperty("offTooltip") ;
		String onTooltip = digital.getProperty("onTooltip") ;
		// The on or off tooltip replaces the description according to the tag's current boolean
		// value, when the matching tooltip is set.
		return "<html><b>" + itemName(digital) + "</b> - " + Tools.capitalizeFirst(digital.booleanValue()? (onTooltip != null? onTooltip : desc) : (offTooltip != null? offTooltip : desc)) ;
	}

	/**
	 * true se l'utenza e' in marcia/aperta, in anomalia o in intermedio
	 * @param tag
	 * @return
	 * @throws JException
	 */
	public static boolean ut(TagRef tag) throws JException
	{	tag = notLinkedTag(tag) ;
		int stato ;
		// A tag without a "stato" member is read as a plain integer state.
		try {	stato = tag.getTagMember("stato").intValue() ;	}
		catch (TagException e)
			{	stato = tag.intValue() ; }
		// States 6 and 7 count as running too, so failure and intermediate positions are shown as
		// active.
		return stato == 2 || stato == 6 || stato == 7 ;

	}

	/**
	 * true se una utenza è in indietro, in intermedio o fail
	 * @param tag 
	 * @return
	 * @throws JException 
	 */
	public static boolean utInd(TagRef tag) throws JException
	{	tag = notLinkedTag(tag) ;
		int stato = tag.getTagMember("stato").intValue() ;
		return stato == 3 || stato == 6 || stato == 7 ;

	}

	/**
	 * ritorna la posizione del commando di un coclea animando la rotazione del carter
	 * @param tag 
	 * @return il valore attuale della posizione del coclea nell'intervallo [0-50]
	 * @throws JException 
	 */
	public static int utCocleaPos(TagRef tag) throws JException
	{	tag = notLinkedTag(tag) ;
		int stato = tag.getTagMember("stato").intValue() ;
		String tagName = tag.getName() ;
		// All callers share one map keyed by tag name, so each item keeps its own phase; the lock
		// keeps the get-or-create and the state update atomic.
		synchronized (itemLastPosMap)
		{	ItemLastPos lp = itemLastPosMap.get(tagName) ;
			if (lp == null)
				itemLastPosMap.put(tagName, lp = new ItemLastPos()) ;
			switch (stato)
			{	case 2 : //SU
					if (lp.off)
					{	lp.delta = (short) (50 - (lp.lastPos - (short) (getHRClock() / 50L % (50L)))) ;
						lp.off = false ;
					}
					// One step every 50 clock units, wrapped to 0..49; lastPos is stored so a
					// later stop freezes the frame shown last.
					return lp.lastPos = (short) ((getHRClock() / 50L - lp.delta) % 50L) ;
				case 3 : //GIU
					if (lp.off)
					{	lp.delta = (short) (50 - lp.lastPos - (short) (getHRClock() / 50L % (50L))) ;
						lp.off = false ;
					}
					// The result lies in 1..50, not 0..49, because the modulo is subtracted from
					// 50.
					return lp.lastPos = (short) (50L - (getHRClock() / 50L + lp.delta) % 50L) ;
				// Any state other than 2 or 3 freezes the animation on the last returned value and
				// marks it for re-synchronisation on restart.
				default : //fermo o indefinito
					lp.off = true ;
					return lp.lastPos ;
			}
		}
	}

	/**
	 * ritorna la rotazione di un albero rotativo animando la rotazione del carter
	 * @param tag 
	 * @return il valore attuale della posizione del comando nell'intervallo [0-360]
	 * @throws JException 
	 */
	public static int utRotazioneContinua(TagRef tag) throws JException
	{	tag = notLinkedTag(tag) ;
		int stato = tag.getTagMember("stato").intValue() ;
		String tagName = tag.getName() ;
		synchronized (itemLastPosMap)
		{	ItemLastPos lp = itemLastPosMap.get(tagName) ;
			if (lp == null)
				itemLastPosMap.put(tagName, lp = new ItemLastPos()) ;
			switch (stato)
			{	case 2 : //SU
					if (lp.off)
					{	lp.delta = (short) (360 - (lp.lastPos - (short) (getHRClock() / 20L % (360L)))) ;
						lp.off = false ;
					}
					return lp.lastPos = (short) ((getHRClock() / 20L - lp.delta) % 360L) ;
				case 3 : //GIU
					if (lp.off)
					{	lp.delta = (short) (360 - lp.lastPos - (short) (getHRClock() / 20L % (360L))) ;
						lp.off = false ;
					}
					// Reverse rotation yields 1..360, mirrored from the forward phase.
					return lp.lastPos = (short) (360L - (getHRClock() / 20L + lp.delta) % 360L) ;
				default : //fermo o indefinito
					lp.off = true ;
					return lp.lastPos ;
			}
		}
	}

	public static Color getColorePerBargraphSP(String spName) throws JException
	{	if (spName.equals("HH") || spName.equals("LL"))
			return Color.red ;
		else if (spName.equals("H") || spName.equals("L"))
			return Color.yellow ;
		else
			return Color.lightGray ;		
	}

	/**
	 * Group 1 is the measurement name and group 2 the alarm level; the tag name must match the
	 * whole pattern.
	 */
	private static Pattern bargraphAlarmTagNamePattern = Pattern.compile("^[Aa]_(.+)\\.(HH|H|L|LL)$") ;
	/**
	 * Genera la descrizione per un tag di allarme bargraph nella forma:<br/>
	 * <i>Altissima PO2 pozzo</i>
	 * <br/>
	 * (si aspetta che il nome del tag sia nella forma <code>A_PO2_pozzo.HH</code>)
	 * @param tag tag di uno degli allarmi
	 * @return
	 * @throws JException
	 */
	public static String getDescrizioneAllarmiBargraph(TagRef tag) throws JException
	{	String tagName = tag.getName() ;
		Matcher m = bargraphAlarmTagNamePattern.matcher(tagName) ;
		if (m.matches())
		{	String misuraAnalogicaName = m.group(1) ;
			String alarmType = m.group(2) ;
			TagRef misuraAnalogicaTag ;
			// The analog tag is looked up as name + "_r", then name + "_PV", then the bare name;
			// only if all three fail is an exception thrown.
			try
			{	misuraAnalogicaTag = getTag(misuraAnalogicaName + "_r") ;
			}
			catch (JException e)
			{	try
				{	misuraAnalogicaTag = getTag(misuraAnalogicaName + "_PV") ;
				}
				catch (JException e1)
				{	try
					{	misuraAnalogicaTag = getTag(misuraAnalogicaName) ;
					}
					catch (JException e2)
					{	throw new JException("Can't find the analog tag for " + misuraAnalogicaName) ; }
				}
			}
			// The suffix agrees the Italian adjective with the gender of the measurement, giving
			// e.g. "Altissima" or "Altissimo".
			String genreSuffix = getTagGenreFemale(misuraAnalogicaTag)? "a":"o" ;
			String prefix ;
			if (alarmType.equals("HH"))
				prefix = "Altissim" + genreSuffix ;
			else if (alarmType.equals("H"))
				prefix = "Alt" + genreSuffix ;
			else if (alarmType.equals("L"))
				prefix = "Bass" + genreSuffix ;
			else if (alarmType.equals("LL"))
				prefix = "Bassissim" + genreSuffix ;
			else
				throw new JException("Tipo allarme non previsto: " + alarmType) ;
			String where = misuraAnalogicaTag.getProperty("where") ;
			return prefix + " " + getTagTypeOfMeasure(misuraAnalogicaTag) + " " + itemName(misuraAnalogicaTag) + (where != null? " " + where : "")  ;				
		}
		else
			throw new JException("Nome tag non riconosciuto: " + tagName) ;
	}
}
