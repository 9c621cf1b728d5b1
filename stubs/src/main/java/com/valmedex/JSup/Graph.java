package com.valmedex.JSup;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.ObjRef;
import com.valmedex.pub.Tools;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JTable;

/**
 * Plain stand-in for the host application's graphics. It draws nothing: a graphic object (GObj)
 * is a name, bounds relative to its parent, its variables and properties; a window (GWindow) is a
 * graphic object without parent that can be shown and opened in numbered instances. Working
 * members: getScreenBounds, errMessageBox, getHistoricalDataDirAsFile, convertToScreen,
 * convertFromScreen, GPolyline.classDrawingShape and the GObj and GWindow members that say what
 * they do; the others are only declared.
 */
public class Graph
{
	/** bounds of the default screen; an empty rectangle without a display. It never throws. */
	public static Rectangle getScreenBounds()
	{
		if (GraphicsEnvironment.isHeadless()) return new Rectangle();
		try
		{
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		}
		catch (HeadlessException|AWTError e)
		{
			return new Rectangle();
		}
	}

	/** logged: the stand-in has no operator to answer a dialog */
	public static void errMessageBox(String msg) {Main.log(Level.WARNING,msg);}

	/**
	 * @return the folder "historical" of the application directory
	 * @throws FileNotFoundException when it is not a directory
	 */
	public static File getHistoricalDataDirAsFile() throws FileNotFoundException
	{
		File appDir=Main.getApplicationDir();
		if (appDir==null) throw new FileNotFoundException("no application directory");
		File dir=new File(appDir,"historical");
		if (!dir.isDirectory()) throw new FileNotFoundException(dir+" is not a directory");
		return dir;
	}

	public static Dimension getScreenSize() {throw new UnsupportedOperationException("getScreenSize");}

	public static Point convertPoint(JSupInterface.GraphObjRef src,Point p,JSupInterface.GraphObjRef dst) throws JSupInterface.JException {throw new UnsupportedOperationException("convertPoint");}

	/** p from src's coordinates into the screen's: the application window is at the screen's origin */
	public static void convertToScreen(Point p,JSupInterface.GraphObjRef src) throws JSupInterface.JException
	{
		Point o=src.getBoundsInAppWin().getLocation();
		p.translate(o.x,o.y);
	}

	/** p from the screen's coordinates into dst's, the reverse of convertToScreen */
	public static void convertFromScreen(Point p,JSupInterface.GraphObjRef dst) throws JSupInterface.JException
	{
		Point o=dst.getBoundsInAppWin().getLocation();
		p.translate(-o.x,-o.y);
	}

	/** a polyline */
	public static class GPolyline
	{
		/** a path that moves to pts[0] and draws a line through each following point */
		public static Shape classDrawingShape(Point2D[] pts)
		{
			Path2D.Double path=new Path2D.Double();
			path.moveTo(pts[0].getX(),pts[0].getY());
			for (int i=1;i<pts.length;i++) path.lineTo(pts[i].getX(),pts[i].getY());
			return path;
		}
	}

	/**
	 * The stand-in GraphObjRef: a named object with bounds relative to its parent, its variables
	 * and its properties.
	 */
	public static class GObj implements JSupInterface.GraphObjRef
	{
		private final String name;
		private final Rectangle bounds;
		private final GObj parent;
		private final Map<String,Object> vars=new ConcurrentHashMap<>();
		private final Properties properties=new Properties();
		private volatile DynamicTooltipProvider tooltipProvider;

		/** an object named name, with bounds relative to parent (null: none) */
		public GObj(String name,Rectangle bounds,GObj parent)
		{
			this.name=name;
			this.bounds=new Rectangle(bounds);
			this.parent=parent;
		}

		@Override
		public String toString() {return name;}

		/** a copy of its bounds */
		@Override
		public Rectangle getBounds() {return new Rectangle(bounds);}

		@Override
		public Rectangle2D getBounds2D() {return new Rectangle(bounds);}

		/** its bounds moved by the origins of its ancestors, up to and with the window */
		@Override
		public Rectangle getBoundsInAppWin()
		{
			Rectangle r=getBounds();
			for (GObj o=parent;o!=null;o=o.parent) r.translate(o.bounds.x,o.bounds.y);
			return r;
		}

		/** its own live properties */
		@Override
		public Properties getGraphObjProperties() {return properties;}

		@Override
		public JSupInterface.GraphObjRef getParent() throws JSupInterface.JException
		{
			if (parent==null) throw new JSupInterface.JException(name+" has no parent");
			return parent;
		}

		/** the nearest window among itself and its ancestors */
		@Override
		public JSupInterface.WindowRef getWindow() throws JSupInterface.JException
		{
			for (GObj o=this;o!=null;o=o.parent)
				if (o instanceof GWindow) return (GWindow)o;
			throw new JSupInterface.JException(name+" is in no window");
		}

		/** nothing: the stand-in draws nothing */
		@Override
		public void repaint(long tm) {}

		@Override
		public void setDynamicTooltipProvider(DynamicTooltipProvider provider) {tooltipProvider=provider;}

		@Override
		public void setVar(String name,String value) {vars.put(name,value);}

		@Override
		public void setVar(String name,boolean value) {vars.put(name,value);}

		/** the variable as text, null when unset */
		@Override
		public String getGraphObjStringVar(String name)
		{
			Object v=vars.get(name);
			return v!=null ? v.toString() : null;
		}

		/** an image of the object's size filled with bkg: there is no renderer */
		@Override
		public BufferedImage getBufferedImage(Paint bkg)
		{
			BufferedImage image=new BufferedImage(Math.max(1,bounds.width),Math.max(1,bounds.height),BufferedImage.TYPE_INT_ARGB);
			Graphics2D g=image.createGraphics();
			g.setPaint(bkg);
			g.fillRect(0,0,image.getWidth(),image.getHeight());
			g.dispose();
			return image;
		}

		@Override public JSupInterface.GraphObjRef getChild(String name) {throw new UnsupportedOperationException("getChild");}
		@Override public List<JSupInterface.GraphObjRef> children() {throw new UnsupportedOperationException("children");}
		@Override public String getObjName() {throw new UnsupportedOperationException("getObjName");}
		@Override public Rectangle getBoundsInWin() {throw new UnsupportedOperationException("getBoundsInWin");}
		@Override public Rectangle2D getFrame() {throw new UnsupportedOperationException("getFrame");}
		@Override public boolean isShowing() {throw new UnsupportedOperationException("isShowing");}
		@Override public boolean isFocusOwner() {throw new UnsupportedOperationException("isFocusOwner");}
		@Override public void requestFocus() {throw new UnsupportedOperationException("requestFocus");}
		@Override public void doClick() {throw new UnsupportedOperationException("doClick");}
		@Override public void doClick(int pressTime) {throw new UnsupportedOperationException("doClick");}
		@Override public boolean ackSelectedAlarms(String comment) {throw new UnsupportedOperationException("ackSelectedAlarms");}
		@Override public boolean ackSelectedAlarms() {throw new UnsupportedOperationException("ackSelectedAlarms");}
		@Override public JTable getTable() {throw new UnsupportedOperationException("getTable");}
		@Override public JSupInterface.AlarmRef[] getTableDisplayedAlarms() {throw new UnsupportedOperationException("getTableDisplayedAlarms");}
		@Override public JSupInterface.AlarmRef[] getTableSelectedAlarms() {throw new UnsupportedOperationException("getTableSelectedAlarms");}
		@Override public int getTableSelectedRow() {throw new UnsupportedOperationException("getTableSelectedRow");}
		@Override public int[] getTableSelectedRows() {throw new UnsupportedOperationException("getTableSelectedRows");}
		@Override public int getTableSelectedColumn() {throw new UnsupportedOperationException("getTableSelectedColumn");}
		@Override public int[] getTableSelectedColumns() {throw new UnsupportedOperationException("getTableSelectedColumns");}
		@Override public String getObjPath() {throw new UnsupportedOperationException("getObjPath");}
		@Override public JSupInterface.Trend getTrend() {throw new UnsupportedOperationException("getTrend");}
		@Override public void copyToClipboard() {throw new UnsupportedOperationException("copyToClipboard");}
		@Override public void copyToClipboardAsHTML() {throw new UnsupportedOperationException("copyToClipboardAsHTML");}
		@Override public void writeTableAsCSV(Writer w) {throw new UnsupportedOperationException("writeTableAsCSV");}
		@Override public void writeTableAsCSV(Writer w,boolean flag,Tools.Table.TransferableProcessor processor) {throw new UnsupportedOperationException("writeTableAsCSV");}
		@Override public String inputInPlace(String text,Font font,Color foreground,Color background) {throw new UnsupportedOperationException("inputInPlace");}
		@Override public String inputInPlace(String text,Font font,Color foreground,Color background,boolean flag) {throw new UnsupportedOperationException("inputInPlace");}
		@Override public Font getFont() {throw new UnsupportedOperationException("getFont");}
		@Override public FontMetrics getFontMetrics() {throw new UnsupportedOperationException("getFontMetrics");}
		@Override public void setFont(Font font) {throw new UnsupportedOperationException("setFont");}
		@Override public Paint getLinePaint() {throw new UnsupportedOperationException("getLinePaint");}
		@Override public void setLinePaint(Paint paint) {throw new UnsupportedOperationException("setLinePaint");}
		@Override public Stroke getLineStroke() {throw new UnsupportedOperationException("getLineStroke");}
		@Override public void setLineStroke(Stroke stroke) {throw new UnsupportedOperationException("setLineStroke");}
		@Override public Paint getFillPaint() {throw new UnsupportedOperationException("getFillPaint");}
		@Override public void setFillPaint(Paint paint) {throw new UnsupportedOperationException("setFillPaint");}
		@Override public String getText() {throw new UnsupportedOperationException("getText");}
		@Override public DynamicTooltipProvider getDynamicTooltipProvider() {throw new UnsupportedOperationException("getDynamicTooltipProvider");}
		@Override public Number spinnerInPlace(Number value,Number min,Number max,Number step,String format,Font font,Color foreground,Color background) {throw new UnsupportedOperationException("spinnerInPlace");}
		@Override public Image getImage() {throw new UnsupportedOperationException("getImage");}
		@Override public void saveImageTo(OutputStream out,boolean flag,int value) {throw new UnsupportedOperationException("saveImageTo");}
		@Override public void saveImageTo(OutputStream out,boolean flag,int value,Paint background) {throw new UnsupportedOperationException("saveImageTo");}
		@Override public BufferedImage getBufferedImage() {throw new UnsupportedOperationException("getBufferedImage");}
		@Override public int getMaxMissingSmoothTimeMs(boolean flag) {throw new UnsupportedOperationException("getMaxMissingSmoothTimeMs");}
		@Override public double getMaxMissingSmoothPercent(boolean flag) {throw new UnsupportedOperationException("getMaxMissingSmoothPercent");}
		@Override public void setVar(String name,int value) {throw new UnsupportedOperationException("setVar");}
		@Override public void setVar(String name,long value) {throw new UnsupportedOperationException("setVar");}
		@Override public void setVar(String name,float value) {throw new UnsupportedOperationException("setVar");}
		@Override public void setVar(String name,double value) {throw new UnsupportedOperationException("setVar");}
		@Override public boolean getGraphObjBoolVar(String name) {throw new UnsupportedOperationException("getGraphObjBoolVar");}
		@Override public int getGraphObjIntVar(String name) {throw new UnsupportedOperationException("getGraphObjIntVar");}
		@Override public long getGraphObjLongVar(String name) {throw new UnsupportedOperationException("getGraphObjLongVar");}
		@Override public float getGraphObjFloatVar(String name) {throw new UnsupportedOperationException("getGraphObjFloatVar");}
		@Override public double getGraphObjDoubleVar(String name) {throw new UnsupportedOperationException("getGraphObjDoubleVar");}
	}

	/**
	 * The stand-in WindowRef: a graphic object without parent, with an index from its creation
	 * order (from 1). It becomes visible when shown; showNewInstance opens a numbered instance
	 * (from 1) holding a parameter, while the window itself is instance 0.
	 */
	public static class GWindow extends GObj implements JSupInterface.WindowRef
	{
		private static final AtomicInteger lastIndex=new AtomicInteger();

		private final String name;
		private final int index;
		private final int instanceNr;
		private final Object windowParameter;
		private final List<GWindow> instances=new ArrayList<>();
		private volatile boolean visible;
		/** what the last show was given: the reference point (null: the application window), the alignments against it, title and icon */
		private volatile Point reference;
		private volatile int hAlignment,vAlignment;
		private volatile String title;
		private volatile Icon icon;

		/** a window named name, with bounds in the application window */
		public GWindow(String name,Rectangle bounds)
		{
			this(name,bounds,lastIndex.incrementAndGet(),0,null);
		}

		private GWindow(String name,Rectangle bounds,int index,int instanceNr,Object windowParameter)
		{
			super(name,bounds,null);
			this.name=name;
			this.index=index;
			this.instanceNr=instanceNr;
			this.windowParameter=windowParameter;
		}

		@Override
		public String getName() {return name;}

		@Override
		public int getIndex() {return index;}

		@Override
		public boolean isVisible() {return visible;}

		@Override
		public void show() {visible=true;}

		/** shows it aligned (SwingConstants h, v) against ref */
		@Override
		public void show(Point ref,int h,int v,String title,Icon icon)
		{
			this.reference=ref;
			this.hAlignment=h;
			this.vAlignment=v;
			this.title=title;
			this.icon=icon;
			visible=true;
		}

		/** opens a new instance of this window holding windowParameter, set into instanceRef if not null */
		@Override
		public void showNewInstance(Point ref,int h,int v,String title,Icon icon,ObjRef<JSupInterface.WindowRef> instanceRef,Object windowParameter)
		{
			GWindow instance;
			synchronized (instances)
			{
				instance=new GWindow(name,getBounds(),index,instances.size()+1,windowParameter);
				instances.add(instance);
			}
			instance.show(ref,h,v,title,icon);
			if (instanceRef!=null) instanceRef.set(instance);
		}

		/** true: the stand-in sets no limit */
		@Override
		public boolean areWindowInstancesAvailable() {return true;}

		@Override
		public JSupInterface.WindowRef[] getDisplayedInstances()
		{
			synchronized (instances) {return instances.toArray(new JSupInterface.WindowRef[0]);}
		}

		@Override
		public int getWindowInstanceNr() {return instanceNr;}

		/** the reference point of the last show (null: the application window) */
		public Point getReference() {return reference;}

		/** the horizontal and vertical SwingConstants alignments of the last show against its reference */
		public int getHAlignment() {return hAlignment;}

		public int getVAlignment() {return vAlignment;}

		/** the icon of the last show */
		public Icon getIcon() {return icon;}

		@Override public void hide() {throw new UnsupportedOperationException("hide");}
		@Override public void show(Point referenceLocation,int width,int height) {throw new UnsupportedOperationException("show");}
		@Override public void show(Point referenceLocation,int width,int height,String title,Icon imageIcon,Object windowParameter) {throw new UnsupportedOperationException("show");}
		@Override public void setLocation(int x,int y) {throw new UnsupportedOperationException("setLocation");}
		@Override public void setSize(int w,int h) {throw new UnsupportedOperationException("setSize");}
		@Override public void setIcon(Icon imageIcon) {throw new UnsupportedOperationException("setIcon");}
		@Override public JSupInterface.WindowRef waitUntilLoad(int timeoutMs) {throw new UnsupportedOperationException("waitUntilLoad");}
		@Override public Properties getWindowProperties() {throw new UnsupportedOperationException("getWindowProperties");}
		@Override public void inputInPlace(String text) {throw new UnsupportedOperationException("inputInPlace");}
		@Override public Object getWindowParameter() {return windowParameter;}
		@Override public int getInactivitySeconds() {throw new UnsupportedOperationException("getInactivitySeconds");}
		@Override public void notifyAnActionWasPerformed() {throw new UnsupportedOperationException("notifyAnActionWasPerformed");}
		@Override public String getTitle() {return title;}
		@Override public boolean isLibrary() {throw new UnsupportedOperationException("isLibrary");}
	}
}
