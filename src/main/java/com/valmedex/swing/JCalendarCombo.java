/*
 * Provides a date picker that shows the selected date as the text of a button. Pressing the button
 * opens an undecorated, non-modal dialog that holds a month table, navigation arrows, a typed-date
 * text field, and today/OK buttons. Two dates are kept: the calendar current, which every
 * navigation step, table click or parsed keystroke moves, and oldDate, the confirmed value set by
 * confirmCurrent, setDate or clearDate. Changes pass through setDate0 or the navigation methods
 * into updateButtonValue and updateTable, which refresh the text field, the button text and the
 * grid. setAlwaysFireItemChanges decides whether ItemEvents reach listeners on every change or
 * only on confirmation.
 */
package com.valmedex.swing;

import com.valmedex.pub.Tools;
import com.valmedex.util.AFDialog;
import com.valmedex.util.Locales;
import com.valmedex.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class JCalendarCombo extends JButton {

	/**
	 * Tooltips and the today button label are looked up here by key; a missing key makes getString
	 * throw MissingResourceException.
	 */
	protected static final ResourceBundle resources = ResourceBundle.getBundle("com/valmedex/swing/resources/JCalendarCombo");

	protected static String resourceString(String key) {
		return resources.getString(key);
	}

	/**
	 * @param key
	 * @param params the parameters to substitute into the resource string
	 * @return The resource string with the parameter replacements applied.
	 */
	protected static String resourceString(String key, Object params) {
		// Placeholder substitution is delegated to Utility.fString, applied to the raw bundle
		// string.
		return Utility.fString(resources.getString(key), params);
	}

	/**
	 * @param key
	 * @return Any object contained in the ResourceBundle's properties, so that I can keep them apart from the application code
	 */
	protected static Object resourceOnDemand(String key) {
		return Utility.resourceOnDemand(resources, key);
	}

	@SuppressWarnings("boxing")
	private static final Icon icon = new ImageIcon(new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB));
	/**
	 * When set, getDate truncates to the start of the day in timeZone; the calendar itself keeps
	 * its time of day.
	 */
	private boolean alwaysBeginOfDay;
	/**
	 * When true, each change of current fires an ItemEvent and getDate reads current; when false,
	 * events fire only on confirmation and getDate reads oldDate.
	 */
	private boolean alwaysFireItemChanges;
	/**
	 * Raised only for the duration of setDate or confirmCurrent, so that updateButtonValue fires
	 * an event even when alwaysFireItemChanges is false.
	 */
	private transient boolean haveToFireItemChange;
	/**
	 * Set by showPopup and cleared by hidePopup; the synchronized popup methods test it to decide
	 * between opening and closing.
	 */
	private boolean popupVisible;
	/**
	 * Gate for every null path: when false, setDate(null) is ignored, the Delete keys do nothing,
	 * and clearDate throws Error.
	 */
	private boolean dateCanBeNull;
	/**
	 * True while no date is selected; the button and text field then show empty text and events
	 * carry a null item, although current still holds some instant.
	 */
	private boolean nullDate;

	/**
	 * Recreated by each showPopup, then disposed and set to null by hidePopup.
	 */
	private JDialog dialog;

	// The color of the Arrow button 
	private Color shadow;

	// The color of the Arrow button 
	private Color darkShadow;

	// The color of the Arrow button 
	private Color highlight;

	/**
	 * Item listeners are kept in this separate list, so they receive the events raised by
	 * fireItemEvent.
	 */
	private final EventListenerList itemListenerList = new EventListenerList();

	private static final Toolkit toolkit = Toolkit.getDefaultToolkit();

	@Override
	public void addItemListener(ItemListener l) {
		itemListenerList.add(ItemListener.class, l);
	}

	@Override
	public void removeItemListener(ItemListener l) {
		itemListenerList.remove(ItemListener.class, l);
	}

	/**
	 * The zone is pushed into the browsing calendar and both formats, so the button text, the
	 * parsing of typed text and the beginOfDay truncation in getDate use the same zone.
	 */
	public void setTimeZone(TimeZone tz) {
		timeZone = tz;
		current.setTimeZone(tz);
		outputDateFormat.setTimeZone(tz);
		textFieldDateFormat.setTimeZone(tz);
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public boolean getDateCanBeNull() {
		return dateCanBeNull;
	}

	/**
	 * Must be true before clearDate, setDate(null) or the Delete keys have any effect.
	 */
	public void setDateCanBeNull(boolean b) {
		this.dateCanBeNull = b;
	}

	/**
	 * @param dfFormat the format used to display the date on the button.
	 */
	public void setDateFormat(DateFormat dfFormat) {
		// The argument must be a SimpleDateFormat, or the cast throws ClassCastException; the
		// button text is rewritten at once without firing an ItemEvent.
		this.outputDateFormat = (SimpleDateFormat) dfFormat;
		updateButtonValue0();
	}

	/**
	 * Sets the flag that indicates whether this JCalendarCombo wants to have its results truncated to the
	 * beginning of the day.
	 * @param wantsBeginOfDay when true, the date returned by {@link #getDate()} will be automatically be truncated.
	 */
	public void setAlwaysBeginOfDay(boolean wantsBeginOfDay) {
		this.alwaysBeginOfDay = wantsBeginOfDay;
	}

	public boolean isAlwaysBeginOfDay() {
		return alwaysBeginOfDay;
	}

	/**
	 * Calling this before the window containing this component is shown is preferable.
	 * @param width
	 */
	public void setWidth(int width) {
		// Only the width is replaced; the current preferred height is kept.
		Dimension d = getPreferredSize();
		d.width = width;
		setPreferredSize(d);
	}

	/**
	 * Change how this object behaves in regard to calling {@link #fireItemEvent(int, Object)}<br> By default, it isn't called unless {@link #confirmCurrent()} is explicitly called.<br>
	 * However if this flag is set on true, the event is fired on every change of the selected date.
	 * 
	 * @param b
	 */
	public void setAlwaysFireItemChanges(boolean b) {
		// This also changes what getDate returns: with true it reads the browsing calendar, so a
		// date the user has moved to but never confirmed is reported.
		alwaysFireItemChanges = b;
	}

	/**
	 * Raised while updateTable rewrites cells and the selection, so CalendarSelectionListener
	 * ignores the selection events this causes instead of feeding them back into current.
	 */
	private boolean updatingCalendarModel;
	/**
	 * Created with 6 columns, but buildCalendarDisplay sets seven weekday identifiers, which
	 * widens it to a 6 x 7 grid; six rows fit a 31-day month that starts in the last column (6 +
	 * 31 = 37 cells).
	 */
	private final CalendarModel display = new CalendarModel(6, 6);

	private final AFTable table = new AFTable(display);

	/**
	 * Holds keyboard focus while the popup is open; typed text is parsed into current on every
	 * edit.
	 */
	private final JTextField textField = new JTextField(7);

	/**
	 * Static, so every instance shares it. It is set while updateTextField writes text, so the
	 * document listener does not parse the program's own output back as user input.
	 */
	private static boolean updatingTextField = false;
	/**
	 * Static and shared. It is set while textFieldChanged applies a parsed date, so
	 * updateTextField is skipped and the text being typed is not overwritten.
	 */
	private static boolean updatingTypedDate = false;

	private SimpleDateFormat outputDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL);

	private final DateFormat italianTextFieldDateFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Italian locales get the fixed dd/MM/yyyy format, whose field positions the caret listener
	 * depends on; other locales get the locale's SHORT format, which the caret logic leaves alone
	 * because it tests identity with italianTextFieldDateFormat.
	 */
	private final SimpleDateFormat textFieldDateFormat = (SimpleDateFormat) (Locales.getCurrentLocale().getLanguage().equals("it") ? italianTextFieldDateFormat : DateFormat.getDateInstance(DateFormat.SHORT));

	private static final DateFormatSymbols dfs = new DateFormatSymbols();

	/**
	 * Month names of the default locale, indexed by Calendar.MONTH (0 = January), used for the
	 * header label.
	 */
	private static final String months[] = dfs.getMonths();

	/** CalendarModel is a table model that is used to provide calendar */ 
	@SuppressWarnings("serial")
	private class CalendarModel extends DefaultTableModel {

		public CalendarModel(int x, int y) {
			super(x, y);
		}

		@Override
		public Class getColumnClass(int column) {
			// Every column reports Integer, although updateTable also stores empty strings in
			// blank cells.
			return Integer.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Days are picked only by selection; cells are never edited.
			return false;
		}
	}

	/** Handle currently selected date. */
	private Date oldDate;

	/**
	 * The date being browsed in the popup; navigation, table clicks and typed text all move it,
	 * and confirmCurrent copies it into oldDate.
	 */
	private final Calendar current = new GregorianCalendar();
	private static final PopupFactory factory = PopupFactory.getSharedInstance();
	/**
	 * Filled by buildCalendarDisplay with one-letter weekday headers, Monday first; because it is
	 * static, every instance rewrites the same array.
	 */
	private static final String[] dayNames = new String[7];

	/**
	 * Attached to the popup's text field, which holds the focus, so it handles all keyboard
	 * control of the open popup.
	 */
	private final CommonKeyListener commonKeyListener = new CommonKeyListener();

	private class CommonKeyListener extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			// Escape also arrives as a typed character; the event is consumed only when a popup
			// was actually closed, so with no popup open it keeps propagating.
			if ((e.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0) {
				if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
					if (hidePopup()) e.consume();
				}
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			final int code = e.getKeyCode();
			// Keys without Shift, Ctrl or Alt: paging changes the month, arrows change the day or
			// week, Home jumps to today, Enter confirms and Escape cancels.
			if ((e.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0) {
				if (code == KeyEvent.VK_PAGE_UP) {
					prevMonth();
					e.consume();
				}
				if (code == KeyEvent.VK_PAGE_DOWN) {
					nextMonth();
					e.consume();
				}

				if (code == KeyEvent.VK_LEFT) {
					prevDay();
					e.consume();
				}
				if (code == KeyEvent.VK_RIGHT) {
					nextDay();
					e.consume();
				}

				if (code == KeyEvent.VK_UP) {
					prevWeek();
					e.consume();
				}
				if (code == KeyEvent.VK_DOWN) {
					nextWeek();
					e.consume();
				}

				if (code == KeyEvent.VK_HOME) {
					setDate0(new Date());
					e.consume();
				}

				if (code == KeyEvent.VK_ESCAPE) {
					//TODO check what happens when alwaysFireItemChanges
					if (alwaysFireItemChanges) setDate0(oldDate);
					hidePopup();
					e.consume();
				}

				if (code == KeyEvent.VK_ENTER) {
					// Enter copies current into oldDate before closing; closing alone would leave
					// the browsed date unconfirmed.
					confirmCurrent();
					hidePopup();
					e.consume();
				}

				if (code == KeyEvent.VK_DELETE && dateCanBeNull) {
					hidePopup();
					clearDate();
					e.consume();
				}

				// F1 is consumed only when calendarComboHelp reports that it showed help.
				if (code == KeyEvent.VK_F1 && calendarComboHelp()) e.consume();

				// Tab is checked after the arrow tests, so it does not change the day here;
				// rewritten as Right, it reaches the text field's own key handling as a caret
				// move, which the caret listener turns into a field selection.
				if (code == KeyEvent.VK_TAB) e.setKeyCode(KeyEvent.VK_RIGHT);
			}

			// Ctrl alone: paging moves by a year, and Ctrl+Delete clears like plain Delete.
			if ((e.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == KeyEvent.CTRL_DOWN_MASK) {
				if (code == KeyEvent.VK_PAGE_UP) {
					prevYear();
					e.consume();
				}
				if (code == KeyEvent.VK_PAGE_DOWN) {
					nextYear();
					e.consume();
				}
				if (code == KeyEvent.VK_DELETE && dateCanBeNull) {
					hidePopup();
					clearDate();
					e.consume();
				}
			}
			// Shift alone: Up closes and Down opens the popup. Shift+Tab becomes a plain Left
			// caret move, and Shift+Left and Shift+Right are swallowed so they neither extend the
			// selection nor change the day.
			if ((e.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == KeyEvent.SHIFT_DOWN_MASK) {
				if (code == KeyEvent.VK_UP) {
					hidePopup();
					e.consume();
				}
				if (code == KeyEvent.VK_DOWN) {
					showPopup();
					e.consume();
				}

				if (code == KeyEvent.VK_TAB) {
					e.setKeyCode(KeyEvent.VK_LEFT);
					e.setModifiers(0);
				}

				if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) e.consume();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}
	}

	/**
	 * A read-only, unfocusable field used as the month and year header label.
	 */
	private final JTextField calLabel = new JTextField(11);

	private final BasicArrowButton prevBtn = new BasicArrowButton(BasicArrowButton.WEST);

	private final BasicArrowButton nextBtn = new BasicArrowButton(BasicArrowButton.EAST);

	private final BasicArrowButton prevYBtn = new BasicArrowButton(BasicArrowButton.WEST);

	private final BasicArrowButton nextYBtn = new BasicArrowButton(BasicArrowButton.EAST);

	/**
	 * The label is replaced from the resource bundle in init.
	 */
	private final JButton todayBtn = new JButton("Oggi");

	private final JButton okBtn = new JButton("Ok");

	private final JPanel calPanel = new JPanel();

	/**
	 * Set when the focus comes back to the button from the popup, so that the following button action does not toggle the popup again.
	 */
	private boolean pressedFromTree = false;

	/**
	 * The zone used by getDate's beginOfDay truncation; setTimeZone also pushes it into the
	 * calendar and both formats.
	 */
	private TimeZone timeZone = TimeZone.getDefault();

	/**
	 * Builds a JCalendarCombo initialized to the present day.
	 * 
	 */
	public JCalendarCombo() {
		this(new Date());
	}

	/* Builds a JCalendarCombo initialized to the time of the given calendar */
	public JCalendarCombo(Calendar cal) {
		// cal must not be null; only its instant is used, not its zone or other settings.
		this(cal.getTime());
	}

	public JCalendarCombo(Date date) {
		// Adjusts the text field format before updateButtonValue formats with it for the first
		// time.
		Tools.Dates.fixShortSimpleDateFormatYYYY(textFieldDateFormat);
		oldDate = date;
		// A null date gives an empty selection, but current still needs a valid instant, so it is
		// set to now; updateButtonValue(true) then keeps nullDate and shows blank text.
		nullDate = date == null;
		current.setTime(date != null ? date : new Date());
		// The ItemEvent fired here reaches no listener, since none can have been added yet.
		updateButtonValue(nullDate);
		buildCalendarDisplay();
		init();
	}

	private static final Font textFieldFont = new Font("Arial", Font.BOLD, 14);

	/**
	 * Matches text in the Italian dd/MM/yyyy format, with leading zeros.
	 */
	private static final Pattern italianFormatPattern = Pattern.compile("^[0-3][0-9]/[0-1][0-9]/[0-9]{4}$");

	private transient boolean textFieldChangedFlag = false;

	/**
	 * Wires the button, the popup text field, the table and the buttons; it is called once, from
	 * the constructor, after the calendar display is built.
	 */
	private void init() {
		// The triangle colors come from combo box look-and-feel keys; the enabled triangle is
		// always drawn in black.
		shadow = UIManager.getColor("ComboBox.buttonShadow");
		darkShadow = Color.black;
		highlight = UIManager.getColor("ComboBox.buttonHighlight");

		setHorizontalTextPosition(LEFT);
		setHorizontalAlignment(LEFT);
		setMargin(new Insets(0, 2, 0, 0));

		// Default width of 177 pixels; setWidth can replace it.
		Dimension d = getPreferredSize();
		d.width = 177;
		setPreferredSize(d);

		// Keys on the closed button: Down opens the popup, and Delete clears the date when nulls
		// are allowed.
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DOWN) showPopup();
				if (e.getKeyCode() == KeyEvent.VK_DELETE && dateCanBeNull) clearDate();
			}
		});

		addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// While focus has just come back from the popup, the toggle is skipped; otherwise
				// a click that closed the popup through focus loss would reopen it at once.
				if (!pressedFromTree) showHidePopup();
			}
		});

		// The table never takes focus, so keystrokes keep going to the text field and
		// CommonKeyListener while the user clicks days.
		table.setFocusable(false);

		textField.setHorizontalAlignment(JTextField.CENTER);
		textField.setBorder(null);
		textField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus to anything other than the table, such as another window or the
				// button itself, closes the popup.
				if (e.getOppositeComponent() != table) {
					hidePopup();
				}
			}
		});
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				// Each document change, removals included, re-parses the text unless
				// updateTextField is the one writing it.
				if (!updatingTextField) textFieldChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (!updatingTextField) textFieldChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				if (!updatingTextField) textFieldChanged();
			}

		});
		// Remembers mouse clicks, so that the caret listener can tell them apart from keyboard moves
		textField.addMouseListener(new MouseAdapter() {

			private void setMouseEvent() {
				if (textFieldClicked) return;
				textFieldClicked = true;
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				setMouseEvent();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				setMouseEvent();
			}
		});
		textField.addCaretListener(new CaretListener() {

			// The previous caret dot and mark; a new dot at or before lastDot counts as a backward
			// move, and lastDot != lastMark shows that a field was selected before.
			private int lastDot = -1;

			private int lastMark = -1;

			@Override
			public void caretUpdate(CaretEvent e) {
				// The click mark is cleared one event-queue turn later, so every caret event
				// caused by that click still sees it.
				if (textFieldClicked) {
					Tools.invokeReallyLaterInEventDispatchThread(new Runnable() {

						@Override
						public void run() {
							if (textFieldClicked) {
								textFieldClicked = false;
							}
						}
					});
				}
				// Caret moves made by this listener's own scheduled selection, or by
				// updateTextField, are not reinterpreted; recording them keeps the
				// backward/forward test based on the real caret.
				if (textFieldMovingCaret || updatingTextField) {
					// need to save this anyway

					lastDot = e.getDot();
					lastMark = e.getMark();
					return;
				}

				// process only italian format events
				int[] newSelection = null;
				String s = textField.getText();
				// The field logic needs the fixed layout dd/MM/yyyy: day at 0-2, slashes at 2 and
				// 5, month at 3-5, year at 6-10. Any other format, or partly typed text, is left
				// alone.
				boolean formatOk = (textFieldDateFormat == italianTextFieldDateFormat) && italianFormatPattern.matcher(s).matches();
				// caret moved by typing
				if (textFieldChangedFlag && formatOk && e.getDot() == e.getMark()) {
					int p = e.getDot();

					// at the end of a field, select the next one
					if (p == s.length() || s.charAt(p) == '/') {
						switch (p) {
						case 2:
						case 5:
						case 10:
							switch (p) {
							case 2:
								newSelection = new int[] { 3, 5 };
								break;
							case 5:
								newSelection = new int[] { 8, 10 };
								break;
							case 10:
								newSelection = new int[] { 0, 2 };
							}
							break;
						default:

							break;
						}
					}
				}

				// caret moved by the keyboard without typing and not by the mouse
				if (!textFieldChangedFlag && !textFieldClicked && formatOk && e.getDot() == e.getMark()) {
					int p = e.getDot();

					switch (p) {
					default:
						break;
					case 0:
					case 1:
						if (p <= lastDot) newSelection = // backward
								new int[] { 10, 8 };
						break;
					case 2:
						if (p <= lastDot) newSelection = // backward
								new int[] { 0, 2 };
						else newSelection = // forward
								new int[] { 5, 3 };
						break;
					case 3:
						newSelection = // forward
								new int[] { 5, 3 };
						break;
					case 4:
					case 5:
						if (p <= lastDot) // backward
						newSelection = new int[] { 5, 3 };
						else
						// forward (default)
						{
							if (lastDot != lastMark && lastDot >= 6) newSelection = new int[] { 0, 2 };
							else newSelection = new int[] { 10, 8 };
						}
						break;

					case 6:
					case 7:
					case 8:
					case 9:
						if (p <= lastDot) newSelection = new int[] { 5, 3 };
						else newSelection =
								lastDot != lastMark && lastDot >= 6 ?
								new int[] { 0, 2 } :
								new int[] { 10, 8 };
						break;

					case 10:
						newSelection = new int[] { 0, 2 };
						break;
					}
				}

				// caret moved by the mouse: select the clicked field
				if (!textFieldChangedFlag && textFieldClicked && formatOk && e.getDot() == e.getMark()) {
					int p = e.getDot();
					switch (p) {
					case 0:
					case 1:
					case 2:
						newSelection = new int[] { 0, 2 };
						break;
					case 6:
					case 7:
						newSelection = new int[] { 10, 6 };
						break;
					case 8:
					case 9:
					case 10:
						newSelection = new int[] { 10, 8 };
						break;
					case 3:
					case 4:
					case 5:
						newSelection = new int[] { 5, 3 };
						break;
					default:
						break;
					}
				}

				// caret must select on day, month and year at least until the
				// positions
				if (newSelection != null) {
					// Each pair is {dot, mark}: the caret is placed at dot and then moved to mark,
					// so {5, 3} selects the month and leaves the caret at 3. The change is
					// deferred, because moving the caret inside caretUpdate would fire nested
					// caret events, which textFieldMovingCaret makes this listener skip.
					final int dot = newSelection[0];
					final int mark = newSelection[1];
					Tools.invokeReallyLaterInEventDispatchThread(new Runnable() {

						@Override
						public void run() {
							textFieldMovingCaret = true;
							try {
								// Out-of-range positions, for example after the text has changed
								// length in the meantime, make these calls throw; the failure is
								// dropped.
								textField.setCaretPosition(dot);
								textField.moveCaretPosition(mark);
							} catch (Throwable e) {
								// ignored
							} finally {
								textFieldMovingCaret = false;
							}
						}
					});
				}

				// Stored after every processed event, so the next event compares against it.
				lastDot = e.getDot();
				lastMark = e.getMark();
			}
		});
		// Disables focus traversal on the field, so Tab and Shift+Tab reach CommonKeyListener as
		// key events instead of moving focus.
		textField.setFocusTraversalKeysEnabled(false);

		textField.addKeyListener(commonKeyListener);
		textField.setFont(textFieldFont);

		final Dimension btmRowBtnSize = new Dimension(40, 10);
		final Insets btmRowBtnInsets = new Insets(2, 2, 2, 2);

		todayBtn.setPreferredSize(btmRowBtnSize);
		todayBtn.setMargin(btmRowBtnInsets);
		// Unfocusable, so a click keeps focus in the text field, whose focusLost would otherwise
		// close the popup.
		todayBtn.setFocusable(false);
		todayBtn.setText(resourceString("todayBtn"));
		todayBtn.setToolTipText(resourceString("todayBtnTip"));
		todayBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Moves the browsing date to now without confirming it; OK or Enter is still
				// needed unless alwaysFireItemChanges is set.
				setDate0(new Date());
			}
		});
		okBtn.setPreferredSize(btmRowBtnSize);
		okBtn.setMargin(btmRowBtnInsets);
		okBtn.setFocusable(false);
		okBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Confirms before hiding, so oldDate holds the browsed date once the popup is
				// gone.
				confirmCurrent();
				hidePopup();
			}
		});

		@SuppressWarnings("hiding")
		ButtonModel bm = getModel();
		bm.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent ce) {
				// Clears the flag whenever the model is armed without being pressed, so the
				// suppression set on focus return does not outlive the next button interaction.
				if (bm.isArmed() && !bm.isPressed()) {
					pressedFromTree = false;
				}
			}
		});

		addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				// Focus that returns from the popup's table or text field means the popup is
				// closing; the flag keeps the next button action from reopening it.
				if (e.getOppositeComponent() == table || e.getOppositeComponent() == textField) {
					pressedFromTree = true;
				}
			}
		});

		final ButtonActionListener btnListener = new ButtonActionListener();
		final CalendarSelectionListener listener = new CalendarSelectionListener();

		// Both selection models are watched, since moving to another cell in the same row changes
		// only the column selection.
		table.getSelectionModel().addListSelectionListener(listener);
		table.getColumnModel().getSelectionModel().addListSelectionListener(listener);

		prevBtn.addActionListener(btnListener);
		nextBtn.addActionListener(btnListener);
		prevYBtn.addActionListener(btnListener);
		nextYBtn.addActionListener(btnListener);
	}

	/**
	 * Immediately fires an item event to the registered listeners.
	 * @param state
	 * @param item
	 */
	private void fireItemEvent(int state, Object item) {
		// One event is created on the first listener and shared by all of them; with no listeners,
		// nothing is allocated.
		Object[] listeners = itemListenerList.getListeners(ItemListener.class);
		ItemEvent e = null;
		for (int i = 0; i < listeners.length; i++) {
			if (e == null) e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, state);
			((ItemListener) listeners[i]).itemStateChanged(e);
		}
	}

	/**
	 * Paints the button, then paints the triangle using the dark shadow color, or the shadow and highlight colors if
	 * the JCalendarCombo is disabled
	 */
	@Override
	public void paint(Graphics g) {
		// The button is painted first and the arrow afterwards, on top of the date text.
		super.paint(g);

		Dimension d = getSize();
		Insets insets = getInsets();
		int w = d.width;
		int h = d.height;
		Color origColor = g.getColor();

		getModel().isPressed();
		boolean isEnabled = isEnabled();
		// A button smaller than 5 pixels in either dimension gets no arrow.
		if (h < 5 || w < 5) {
			g.setColor(origColor);
			return;
		}

		// The size is a third of the smaller dimension minus 4, clamped to 2..6. A 177 x 22 button
		// gives min(18/3, 173/3) = 6, drawn at x = 177 - 12 - insets.right and y = (22 - 6) / 2 =
		// 8.
		int size = Math.min((h - 4) / 3, (w - 4) / 3);
		size = Math.min(size, 6);
		size = Math.max(size, 2);

		paintTriangle(g, w - (size * 2) - insets.right, (h - size) / 2, size, isEnabled);
		g.setColor(origColor);
	}

	/**
	 * Paints a downward pointing triangle.
	 * @param g
	 * @param x
	 * @param y
	 * @param size
	 * @param isEnabled
	 */
	private void paintTriangle(Graphics g, int x, int y, int size, boolean isEnabled) {
		Color oldColor = g.getColor();
		int mid, j;
		int i;

		j = 0;
		size = Math.max(size, 2);
		// Row j runs from mid - i to mid + i, with i counting down from size - 1. For size 6, mid
		// is 2, so the rows shrink from 11 pixels (x -3..7) to a single pixel at x 2: a downward
		// triangle six rows tall.
		mid = (size / 2) - 1;

		// Drawing happens relative to a local origin; the translation is undone at the end so
		// later painting is unaffected.
		g.translate(x, y);
		g.setColor(isEnabled ? darkShadow : shadow);
		// When disabled, a highlight copy offset by one pixel is drawn first and the shadow
		// triangle over it, which gives an etched look.
		if (!isEnabled) {
			g.translate(1, 1);
			g.setColor(highlight);
			for (i = size - 1; i >= 0; i--) {
				g.drawLine(mid - i, j, mid + i, j);
				j++;
			}
			g.translate(-1, -1);
			g.setColor(shadow);
		}

		j = 0;
		for (i = size - 1; i >= 0; i--) {
			g.drawLine(mid - i, j, mid + i, j);
			j++;
		}
		g.translate(-x, -y);
		g.setColor(oldColor);

	}

	/** The popup is a non-modal undecorated dialog */
	public boolean isPopupVisible() {
		return popupVisible;
	}

	private synchronized void showHidePopup() {
		if (popupVisible) {
			hidePopup();
		} else {
			showPopup();
		}
	}

	/**
	 * Returns false, doing nothing, when the popup is already open.
	 */
	public synchronized boolean showPopup() {
		if (popupVisible) {
			return false;
		}
		createDialog();
		popupVisible = true;
		// update status of current date
		setDate0(oldDate);
		updateTable(current);
		textField.requestFocus();

		// Deferred until the dialog and focus have settled. With no date selected the popup starts
		// from today; otherwise the text is rewritten so that the day field is selected.
		Tools.invokeReallyLaterInEventDispatchThread(new Runnable() {

			@Override
			public void run() {
				if (nullDate) setDate0(new Date());
				else updateTextField();
			}
		});
		return true;
	}

	public synchronized boolean hidePopup() {
		if (popupVisible && dialog != null) {
			// The dialog is disposed and dropped instead of kept, so each opening builds a new one
			// around calPanel.
			dialog.hide();
			dialog.dispose();
			dialog = null;
			popupVisible = false;
			return true;
		}
		// False when nothing was open, which lets Escape keep propagating.
		return false;
	}

	private int popupHeight = 180;

	// Called on F1; returns true when help was shown
	@SuppressWarnings("static-method")
	public boolean calendarComboHelp() {
		// Hook for F1: returning true consumes the key. This implementation returns false; it is
		// public and can be overridden.
		return false;
	}

	private void createDialog() {
		Dimension buttonSize = getSize();
		Window owner = SwingUtilities.getWindowAncestor(this);
		// The owner must be a Dialog, a Frame or null; any other window type makes the cast throw
		// ClassCastException.
		dialog = (owner instanceof Dialog) ? new JDialog((Dialog) owner) : new JDialog((Frame) owner);
		dialog.setUndecorated(true);
		dialog.getContentPane().add(calPanel);
		dialog.pack();
		// Placed just below the button; getLocationOnScreen requires the button to be showing.
		Point p = getLocationOnScreen();
		p.translate(0, buttonSize.height);
		Dimension d = dialog.getSize();

		// The packed width is widened by 15 pixels before the screen check, so the check uses the
		// final size.
		d.width += 15;

		dialog.setSize(d);
		Rectangle sd = dialog.getGraphicsConfiguration().getBounds();
		// Kept on the dialog's screen. Overflow on the right shifts it left to end at the screen
		// edge; overflow at the bottom puts it above the button instead, e.g. a 200-pixel popup
		// under a 22-pixel button at y 900 on a 1080-pixel screen goes to y 700.
		if (p.x + d.width > sd.x + sd.width) p.x = sd.x + sd.width - d.width;
		if (p.y + d.height > sd.y + sd.height) p.y = getLocationOnScreen().y - d.height;
		dialog.setLocation(p);
		dialog.setModal(false);
		dialog.show();
	}

	/** The button model can only be set once, by the constructor. */
	@Override
	public void setModel(ButtonModel newModel) {
		// The JButton constructor installs the model while getModel() is still null; any later
		// replacement throws Error, so the ChangeListener added in init stays on the live model.
		if (getModel() != null) throw new Error("invalid call for a JCalendarCombo");
		super.setModel(newModel);
	}

	/** All the parts that makeup a calendar (in that order): navigation buttons on the top; a very modified table, then some control buttons and a textbox showing current selection on the bottom */
	private void buildCalendarDisplay() {
		table.setCellSelectionEnabled(true);
		// Only one cell can be selected at a time; the selected cell is the chosen day.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		String[] names = dfs.getShortWeekdays();

		// getShortWeekdays has eight entries with Sunday at index 1, so (i % 7) + 1 maps i = 1..6
		// to Monday..Saturday and i = 7 to index 1, Sunday; only the first letter is kept.
		for (int i = 1; i < names.length; i++) {
			dayNames[i - 1] = "" + names[(i % 7) + 1].charAt(0);
		}
		display.setColumnIdentifiers(dayNames);
		table.setModel(display);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		int count = table.getColumnCount();
		table.getTableHeader().setReorderingAllowed(false);
		// Columns are fixed at 25 pixels and cannot be moved or resized, because updateTable
		// relies on column 0 being Monday.
		for (int i = 0; i < count; i++) {
			TableColumn col = table.getColumnModel().getColumn(i);
			col.setPreferredWidth(25);
			col.setResizable(false);
		}
		JTableHeader header = table.getTableHeader();
		header.setFont(header.getFont().deriveFont(Font.BOLD));

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// The header is added by hand because the table is not inside a scroll pane, which would
		// otherwise show it.
		panel.add(header);
		panel.add(table);
		JPanel bottomRow = new JPanel();
		bottomRow.setLayout(new BoxLayout(bottomRow, BoxLayout.X_AXIS));
		bottomRow.add(todayBtn);
		bottomRow.add(textField);
		bottomRow.add(okBtn);
		panel.add(bottomRow);

		calPanel.setBorder(new LineBorder(Color.BLACK));
		calPanel.setLayout(new BorderLayout());
		calPanel.add(buildCalendarNavigationPanel(), BorderLayout.NORTH);
		calPanel.add(panel);
	}

	private JPanel buildCalendarNavigationPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		calLabel.setEditable(false);
		int fontSize=calLabel.getFont().getSize();
		// The label font is two points smaller than the field's default.
		calLabel.setFont(calLabel.getFont().deriveFont(Font.PLAIN, fontSize-2));
		calLabel.setFocusable(false);
		panel.add(calLabel);

		makeUpNavBtn(prevYBtn, "prevYBtn");
		panel.add(prevYBtn);
		makeUpNavBtn(prevBtn, "prevBtn");
		panel.add(prevBtn);
		makeUpNavBtn(nextBtn, "nextBtn");
		panel.add(nextBtn);
		makeUpNavBtn(nextYBtn, "nextYBtn");
		panel.add(nextYBtn);
		return panel;
	}

	/**
	 * The action command is both the resource key for the tooltip and the selector in
	 * ButtonActionListener, so the two must stay identical.
	 */
	private void makeUpNavBtn(BasicArrowButton btn, String actionCommand) {
		btn.setActionCommand(actionCommand);
		btn.setFocusable(false);
		btn.setToolTipText(resourceString(actionCommand));
	}

	/**
	 * One listener serves all four arrows, dispatching on the action command.
	 */
	private class ButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (cmd.equals("prevBtn")) {
				prevMonth();
			} else if (cmd.equals("nextBtn")) {
				nextMonth();
			} else if (cmd.equals("prevYBtn")) {
				prevYear();
			} else if (cmd.equals("nextYBtn")) {
				nextYear();
			}
		}
	}

	/**
	 * Confirms the date currently shown in the popup as the selected date. Unless {@link #setAlwaysFireItemChanges(boolean)} was called with <code>true</code>,
	 * this also updates the button text and fires an ItemEvent.
	 * @see #hidePopup()
	 */
	private void confirmCurrent() {
		oldDate = current.getTime();
		if (!alwaysFireItemChanges) {
			try {
				// The flag makes updateButtonValue take its firing branch; the finally block
				// lowers it even if a listener throws.
				haveToFireItemChange = true;
				//we're calling this both to set the text and to fire the event.
				updateButtonValue();
			} finally {
				haveToFireItemChange = false;
			}
		}
	}

	/**
	 * Sets the currently selected date of this component to the value specified in date, always generating an ItemEvent. This can lead to problems, as the caller and listeners can then enter in an
	 * infinite loop (unless they are implemented carefully).
	 * @param newDate
	 */
	public void setDate(Date newDate) {
		// A null date clears the date, as clearDate does, only if null is allowed; otherwise the call is ignored.
		if (newDate == null) {
			if (dateCanBeNull) clearDate();
			return;
		}
		try {
			// oldDate is set before the calendar, so listeners called during setDate0 already see
			// the new value through getDate.
			oldDate = newDate;
			haveToFireItemChange = true;
			setDate0(newDate);
		} finally {
			haveToFireItemChange = false;
		}
	}

	/**
	 * Moves the browsing calendar without touching oldDate. Whether the button text changes and an
	 * event fires depends on alwaysFireItemChanges or an enclosing setDate or confirmCurrent. A
	 * null date clears the state only when nulls are allowed, and then without refreshing the
	 * button or firing.
	 */
	public void setDate0(Date newDate) {
		if (newDate == null) {
			if (dateCanBeNull) clearDate0();
			return;
		}
		current.setTime(newDate);
		nullDate = false;
		updateButtonValue();
		updateTable(current);
	}

	/**
	 * Returns the Date the user has selected, which in turns depends on {@link #setAlwaysFireItemChanges(boolean)} having been called with the proper value.
	 * @return
	 */
	public Date getDate() {
		// Truncation is applied on each read and never stored.
		Date date = getDate0();
		if(alwaysBeginOfDay){
			return date!=null?Tools.Dates.beginOfDay(date, timeZone):null;
		}else{
			return date;
		}
	}

	private Date getDate0() {
		// With alwaysFireItemChanges, the answer is the browsed calendar, or null when cleared;
		// otherwise it is the last confirmed date, which is null after clearDate.
		return alwaysFireItemChanges ? (nullDate ? null : current.getTime()) : oldDate;
	}

	/**
	 * Clears the date and fires an ItemEvent.
	 */
	public void clearDate() {
		// clearDate0 throws Error when nulls are not allowed. Afterwards the button text is
		// blanked, an event with a null item is fired, and updateTable clears the table selection
		// because nullDate is set.
		clearDate0();
		updateButtonValue(true);
		updateTable(current);
	}

	private void clearDate0() {
		if (!dateCanBeNull) throw new Error("selection cannot be null");
		nullDate = true;
		oldDate = null;
	}

	private void updateButtonValue() {
		// Outside a firing context, only the popup text field follows current; the button text
		// keeps showing the last fired date.
		if (alwaysFireItemChanges || haveToFireItemChange) {
			updateButtonValue(false);
		} else if (!updatingTypedDate) updateTextField();
	}

	private synchronized void updateButtonValue(boolean fromClearDate) {
		// fromClearDate preserves nullDate; any other update counts as a selection. The event item
		// is null when cleared, otherwise the current instant.
		if (!fromClearDate) nullDate = false;
		Date date = updateButtonValue0();
		fireItemEvent(ItemEvent.SELECTED, nullDate ? null : date);
	}

	private synchronized Date updateButtonValue0() {
		Date date = current.getTime();
		// Blank when no date is selected; otherwise a space followed by the formatted date.
		String string = nullDate ? "" : (" " + outputDateFormat.format(current.getTime()));
		superSetText(string);
		// Skipped while a typed date is being applied, so the user's text is not reformatted under
		// the caret.
		if (!updatingTypedDate) updateTextField();
		return date;
	}

	private synchronized void updateTextField() {
		updatingTextField = true;
		try {
			Date date = current.getTime();
			String string = nullDate ? "" : textFieldDateFormat.format(current.getTime());
			textField.setText(string);
			// After writing, the day part is selected so that typing replaces it: 0-2 for
			// dd/MM/yyyy, otherwise the position of "dd" in the pattern, e.g. MM/dd/yy selects
			// 3-5.
			if (textFieldDateFormat == italianTextFieldDateFormat) {
				textField.select(0, 2);
			} else {
				String patt = textFieldDateFormat.toPattern();
				int p = patt.indexOf("dd");
				textField.select(p, p + 2);
			}
		} finally {
			updatingTextField = false;
		}
	}

	private transient boolean textFieldClicked = false;

	private transient boolean textFieldMovingCaret = false;

	/**
	 * Runs on every document change. Partial text that does not parse is ignored and the last
	 * valid date stays; text that parses moves current through setDate0, while updatingTypedDate
	 * stops the field from being rewritten.
	 */
	private synchronized void textFieldChanged() {
		textFieldChangedFlag = true;
		Tools.invokeReallyLaterInEventDispatchThread(new Runnable() {

			@Override
			public void run() {
				textFieldChangedFlag = false;
			}
		});
		String s = textField.getText().trim();
		try {
			Date date = textFieldDateFormat.parse(s);
			updatingTypedDate = true;
			setDate0(date);
		} catch (ParseException e1) {
			return;
		} finally {
			updatingTypedDate = false;
		}
	}

	/**
	 * The only route to the inherited setText, since the public setText is disabled.
	 */
	protected void superSetText(String t) {
		super.setText(t);
	}

	@Override
	public void setText(String t) {
		// The button text is derived from the date; callers must use setDate.
		throw new UnsupportedOperationException();
	}

	private void updateTable(Calendar cal) {
		Calendar dayOne = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		int currentDay = cal.get(Calendar.DATE);
		int actualDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// startIndex turns DAY_OF_WEEK (Sunday = 1) into a Monday-first column: a month starting
		// on Wednesday gives (4 - 1 + 6) % 7 = 2, one starting on Sunday gives (0 + 6) % 7 = 6.
		int startIndex = dayOne.get(Calendar.DAY_OF_WEEK) - 1;
		startIndex = (startIndex + 6) % 7;
		int selRow = -1;
		int selCol = -1;
		int day = 1;
		updatingCalendarModel = true;
		try {
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 7; col++) {
					// Cells before the first day in row 0, and after the last day, are blank
					// strings; the cell holding current's day is remembered for selection.
					if ((col < startIndex && row == 0) || day > actualDays) {
						display.setValueAt("", row, col);
					} else {
						display.setValueAt(new Integer(day), row, col);
						if (day == currentDay) {
							selRow = row;
							selCol = col;
						}
						day++;
					}
				}
			}
			// The header label shows the capitalized month name and the year.
			calLabel.setText(Utility.capitalizeFirst(months[cal.get(Calendar.MONTH)]) + " " + cal.get(Calendar.YEAR));
			// No cell is selected when the date is cleared, so the grid does not suggest a
			// selection.
			if (selRow < 0 || nullDate) {
				table.clearSelection();
			} else {
				table.changeSelection(selRow, selCol, false, false);
			}
		} finally {
			updatingCalendarModel = false;
		}
	}

	private class CalendarSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Ignores the events raised by updateTable's own changeSelection and clearSelection.
			if (updatingCalendarModel) return;
			// Only settled selections count; adjusting events are skipped.
			if (!e.getValueIsAdjusting()) {
				int row = table.getSelectedRow();
				int col = table.getSelectedColumn();
				Object value = null;
				try {
					// With no selection, row or col is -1 and getValueAt throws; value then stays
					// null.
					value = display.getValueAt(row, col);
				} catch (IndexOutOfBoundsException e1) {
					//ignore
				}
				// A day cell moves current within the shown month, keeping month and year; a blank
				// cell or no selection restores the selection to the current day.
				if (value instanceof Integer) {
					int day = ((Integer) value).intValue();
					current.set(Calendar.DATE, day);
					updateButtonValue();
				} else {
					updateTable(current);
				}
			}
		}
	}

	private void nextDay() {
		// Calendar.add carries into the month and year, so the 31st plus one day becomes the 1st
		// of the next month; then the text (and, depending on the firing mode, the button) and the
		// grid are refreshed.
		current.add(Calendar.DATE, 1);
		updateButtonValue();
		updateTable(current);
	}

	private void nextMonth() {
		// Adding a month clamps the day, so January 31 becomes the last day of February.
		current.add(Calendar.MONTH, 1);
		updateButtonValue();
		updateTable(current);
	}

	private void nextWeek() {
		// One week is seven days, carrying across month and year ends.
		current.add(Calendar.WEEK_OF_YEAR, 1);
		updateButtonValue();
		updateTable(current);
	}

	private void nextYear() {
		// February 29 plus one year becomes February 28.
		current.add(Calendar.YEAR, 1);
		updateButtonValue();
		updateTable(current);
	}

	private void prevDay() {
		current.add(Calendar.DATE, -1);
		updateButtonValue();
		updateTable(current);
	}

	private void prevMonth() {
		// Clamps like nextMonth: March 31 minus one month becomes the last day of February.
		current.add(Calendar.MONTH, -1);
		updateButtonValue();
		updateTable(current);
	}

	private void prevWeek() {
		current.add(Calendar.WEEK_OF_YEAR, -1);
		updateButtonValue();
		updateTable(current);
	}

	private void prevYear() {
		// Clamps like nextYear: February 29 minus one year becomes February 28.
		current.add(Calendar.YEAR, -1);
		updateButtonValue();
		updateTable(current);
	}

	/**
	 * Utility main to test this GUI component in a dialog.
	 * @param args
	 * @throws Throwable
	 */
	public static void main(String[] args) throws Throwable {
		// A null owner gives the dialog no parent window; the process exits once buildAndShow
		// returns.
		AFDialog d = new AFDialogImpl((Window) null);
		d.buildAndShow();
		System.exit(0);
	}

	/**
	 * A table cell editor that reuses one JCalendarCombo for every edited cell and reports its
	 * date as the cell value.
	 */
	public static class DateCellEditor extends AbstractCellEditor implements TableCellEditor {

		private final JCalendarCombo calCombo = new JCalendarCombo();

		private final boolean datesCanBeNull;

		public DateCellEditor(boolean datesCanBeNull) {
			this.datesCanBeNull = datesCanBeNull;
			calCombo.setDateCanBeNull(datesCanBeNull);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
			Date date = Tools.Dates.getDate(value);
			// When the converted value is null and nulls are not allowed, today is used instead;
			// with nulls allowed, the null reaches setDate, which clears the combo.
			if (!datesCanBeNull && date == null) {
				date = new Date();
			}
			// setDate fires an ItemEvent and sets the confirmed date, so getCellEditorValue
			// returns it even before the user confirms anything.
			calCombo.setDate(date);
			return calCombo;
		}

		@Override
		public Object getCellEditorValue() {
			// Reads getDate, which gives the confirmed date unless alwaysFireItemChanges was set
			// on the combo.
			return calCombo.getDate();
		}

	}

	/**
	 * A test dialog that binds one combo to the public field testDate.
	 */
	public static class AFDialogImpl extends AFDialog {

		public Date testDate;

		public Date testDate2;

		public AFDialogImpl(Window owner) {
			super(owner);
			setFieldSource(this);
		}

		@Override
		protected void compose() {
			newLine();
			label("test");
			@SuppressWarnings("hiding")
			JCalendarCombo cc = addCalendardCombo("testDate");
			endLine();
			// The zone is set after the combo is added, so it affects only later formatting,
			// parsing and truncation.
			cc.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		}

		@Override
		protected void mapVar() throws ValidationException {
			map("testDate");
		}

		@Override
		protected void validateInput() throws ValidationException {
			super.validateInput();
			// Prints the mapped value to standard error after the inherited validation.
			System.err.println("testDate=" + testDate);
		}
	}

}
