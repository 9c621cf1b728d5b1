/*
 * Wraps a JFreeChart whose dataset is fetched on a background thread and painted onto a graph
 * object, with waiting or error text shown until data arrives. Static maps, keyed by the current
 * domain's unique id, index each chart by its name and by the index of the window it was first
 * drawn in. Listeners drop these maps when a domain or the whole runtime exits, and a domain that
 * has exited is marked so that later lookups throw. draw() starts the fetch, creates the
 * JFreeChart once through the subclass, and records rendering info that getToolTipTextFor uses for
 * hit-testing. Two nested helpers add column totals to stacked bars and a percentage to category
 * tooltips.
 */
package com.valmedex.JSupRtLib;

import com.valmedex.JSup.notstandard.ThreadJSup;
import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.OneToNHashMap;
import com.valmedex.pub.SortedVector;
import com.valmedex.pub.Tools;
import com.valmedex.util.AFLogger;
import com.valmedex.util.Locales;
import com.valmedex.util.Utility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Subclasses supply obtainDataSet and createChart. The constructor registers the instance under
 * chartName in the current domain, so a chart can only be built while that domain is live and not
 * yet cleared.
 */
public abstract class Chart<DS extends Dataset> implements JSupInterface,JSupInterface.GraphObjRef.DynamicTooltipProvider
{
  private static final AFLogger logger=new AFLogger("chart", "Chart");

  /**
   * Domain unique id to a chartName-to-chart map, created on demand by getChartMap.
   */
  private static final HashMap<Integer,HashMap<String,Chart>> domId2ChartMap=new HashMap<Integer, HashMap<String, Chart>>();
  /**
   * Domain unique id to window index to the charts drawn in that window. Its monitor also guards
   * the other two static collections.
   */
  private static final HashMap<Integer,OneToNHashMap<Integer,Chart>> domIdToWindowToChartsMap=new HashMap<Integer, OneToNHashMap<Integer, Chart>>();
  /**
   * Ids of domains that have exited. getWindowToChartsMap throws for these ids, so maps removed at
   * domain exit are never recreated for a stale domain.
   */
  private static final SortedVector<Integer> clearedDomain=new SortedVector<Integer>();

  /**
   * When the whole runtime exits, all three collections are emptied under the same lock the
   * per-domain code uses.
   */
  static
  {
    JSupInterface.JSupUtility.addRuntimeStartStopListener(new JSupInterface.RuntimeStartStopListener.Adapter()
      {
        @Override
        public void exitedFromRuntime()
        {
          synchronized (domIdToWindowToChartsMap)
          {
            domId2ChartMap.clear();
            domIdToWindowToChartsMap.clear();
            clearedDomain.clear();
          }
        }
      });
  }

  /**
   * Returns the current domain's name map, creating it on first use. It calls getWindowToChartsMap
   * first so that a cleared domain throws here as well, and so that the domain-exit listener is in
   * place before any name map exists.
   */
  private static HashMap<String,Chart> getChartMap() throws JSupInterface.JException
  {
    final Integer id=JSupInterface.JSupUtility.getCurrentDomainUniqueId();

    synchronized (domIdToWindowToChartsMap)
    {
      // fails if the current domain has already been cleared
      getWindowToChartsMap();
      HashMap<String,Chart> map= domId2ChartMap.get(id);

      if (map!=null)
        return map;
      map=new HashMap<String, Chart>();
      domId2ChartMap.put(id,map);
      return map;
    }
  }

  /**
   * On the first call for a domain, creates its window map and adds one domain stop listener.
   * Creation and the null check share the lock, and clearedDomain blocks recreation after exit, so
   * each domain gets at most one listener.
   */
  private static OneToNHashMap<Integer,Chart> getWindowToChartsMap() throws JException
  {
    final Integer id=JSupInterface.JSupUtility.getCurrentDomainUniqueId();

    OneToNHashMap<Integer,Chart> map;
    synchronized(domIdToWindowToChartsMap)
    {
      if (clearedDomain.contains(id))
        throw new JException("Already cleared domain");
      map=domIdToWindowToChartsMap.get(id);
      if (map==null)
      {
        map=new OneToNHashMap<Integer, Chart>();
        domIdToWindowToChartsMap.put(id,map);
        JSupInterface.JSupUtility.addDomainStartStopListener(new JSupInterface.RuntimeStartStopListener.Adapter()
        {
          @Override
          public void exitedFromRuntime()
          {
            synchronized(domIdToWindowToChartsMap)
            {
              // The domain is marked cleared in the same locked block that removes its maps. A
              // concurrent lookup therefore either finds the maps or throws; it never rebuilds
              // them.
              clearedDomain.add(id);
              domIdToWindowToChartsMap.remove(id);
              domId2ChartMap.remove(id);
            }
            logger.log(Level.INFO,"Removed charts for domain unique id "+id);
          }
        });
      }
    }
    return map;
  }

  /**
   * A duplicate chartName replaces the earlier chart and logs a warning. The earlier chart stays
   * in the window map if it has already been drawn.
   */
  private static void registerChart(Chart chart) throws JException
  {
    HashMap<String, Chart> chartMap=getChartMap();

    synchronized(chartMap)
    {
      final Chart existing=chartMap.get(chart.chartName);
      if (existing!=null)
        logger.log(Level.WARNING,existing+" replaced by "+chart);
      chartMap.put(chart.chartName,chart);
    }
  }

  /**
   * Returns null when no chart is registered under that name, and throws JException if the current
   * domain has already exited.
   */
  public static Chart getChart(String chartName) throws JException
  {
    final HashMap<String, Chart> chartMap=getChartMap();

    synchronized(chartMap)
    {
      return chartMap.get(chartName);
    }
  }

  /**
   * A chart enters this map only through draw(), so charts that have never been painted are not
   * returned.
   */
  public static Iterable<Chart> getWindowCharts(WindowRef gWindowRef) throws JException
  {
    final OneToNHashMap<Integer, Chart> windowToChartsMap=getWindowToChartsMap();

    return windowToChartsMap.getAll(gWindowRef.getIndex());
  }

  private JFreeChart chart;
  private final String chartName;
  private final String name;
  private String title;
  private DS dataset;
  /**
   * Guarded by this; true from the moment requestDS claims the fetch until its thread publishes
   * the result.
   */
  private boolean requestingDS;
  /**
   * Set when the last fetch failed. While it is true, draw shows error text and does not start
   * another fetch; only a direct requestDS call retries.
   */
  private boolean dsError;

  private String customErrorMessage;
  private GraphObjRef theGraphObj;

  /**
   * Cleared before each paint and filled by JFreeChart.draw; the source of the entities used for
   * tooltips.
   */
  private final ChartRenderingInfo chartRenderingInfo;

  /**
   * The title starts out equal to name. A registration failure, such as a cleared domain, is
   * rethrown unchecked.
   */
  public Chart(String chartName,String name)
  {
    title=name;
    this.name=name;
    this.chartName=chartName;
    chartRenderingInfo=new ChartRenderingInfo();

    try
    {
      registerChart(this);
    }
    catch (JException e)
    {
      throw new RuntimeException(e);
    }
  }

  public String toString()
  {
    return "Chart-"+chartName+": "+name;
  }

  public String getCustomErrorMessage()
  {
    return customErrorMessage;
  }

  public void setCustomErrorMessage(String customErrorMessage)
  {
    this.customErrorMessage=customErrorMessage;
  }

  protected abstract DS obtainDataSet() throws JException;

  protected abstract JFreeChart createChart(String title, DS dataset) throws JException;

  public DS getDataset()
  {
    return dataset;
  }

  public JFreeChart getTheChart()
  {
    return chart;
  }

  public void setTitle(String title)
  {
    this.title=title;
  }

  public String getTitle()
  {
    return title;
  }

  public GraphObjRef getTheGraphObj()
  {
    return theGraphObj;
  }

  /**
   * Returns false when a fetch is already running. The flag is set under the lock before the
   * thread starts, so two callers cannot both launch a fetch.
   */
  public boolean requestDS()
  {
    synchronized(this)
    {
      if (requestingDS)
          return false;
      requestingDS=true;
    }

    ThreadJSup thread=new ThreadJSup("Chart dataset requester")
    {
      @Override
      public void run()
      {
        // Stays null on failure, so a failed fetch also discards any earlier dataset.
        DS newDataset=null;
        boolean error=false;
        try
        {
          newDataset=obtainDataSet();
        }
        catch (JException jExc)
        {
          logger.logMethod(Level.INFO, jExc.getMessage(), jExc);
          error=true;
        }
        catch (Throwable e)
        {
          logger.logMethod(Level.SEVERE, "Unhandled exception", e);
          error=true;
        }
        finally
        {
          // Under the lock, the result is published, pushed into the plot of an existing chart,
          // and the error state is recorded. If the chart has not been created yet, setPlotDataset
          // returns false and createChart receives the dataset later.
          synchronized (Chart.this)
          {
            dataset=newDataset;
            if (newDataset!=null)
              setPlotDataset(newDataset);
            dsError=error;
            requestingDS=false;
          }
          // A repaint is requested only once draw() has attached a graph object.
          final GraphObjRef gObj=theGraphObj;
          if (gObj!=null)
          {
            try
            {
              gObj.repaint(200);
            }
            catch (JException e)
            {
              logger.logMethod(Level.WARNING, "Exception requesting repaint for theGraphObj", e);
            }
          }
        }
      }
    };
    thread.start();
    return true;
  }

  /**
   * Returns false when no chart or plot exists yet. The call is made through Utility.invoke with
   * the name "setDataset", and any Throwable becomes an Error that names the plot class.
   */
  private boolean setPlotDataset(final DS dataset)
  {
    final JFreeChart _chart=chart;
    if (_chart==null)
      return false;
    final Plot plot=_chart.getPlot();
    if (plot==null)
      return false;
    try
    {
      Utility.invoke(plot,"setDataset",dataset);
    }
    catch (Throwable e)
    {
      throw new Error("Can't invoke setDataset() method for class "+plot.getClass().getName(),e);
    }
    return true;
  }

  protected synchronized boolean isDataSetAvailable()
  {
    return dataset!=null;
  }

  /**
   * Draws in the graph object's local coordinates: origin 0,0 with the object's width and height.
   */
  public void draw(Graphics2D g2d, GraphObjRef gObj) throws JException
  {
    final Rectangle2D b=gObj.getBounds2D();

    draw(g2d,gObj,new Rectangle2D.Double(0,0,b.getWidth(),b.getHeight()));
  }


  /**
   * The first call binds this chart to gObj, makes it the tooltip provider and files it under
   * gObj's window. Later calls with a different gObj keep the first binding.
   */
  public void draw(Graphics2D g2d, GraphObjRef gObj, Rectangle2D bounds)
  {
    if (theGraphObj==null)
    {
      try
      {
        this.theGraphObj=gObj;
        theGraphObj.setDynamicTooltipProvider(this);
        final WindowRef gWin=gObj.getWindow();
        final Integer winIndex=gWin.getIndex();
        OneToNHashMap<Integer, Chart> windowToChartsMap=getWindowToChartsMap();
        synchronized (windowToChartsMap)
        {
          windowToChartsMap.add(winIndex,this);
        }
      }
      catch (JException e)
      {
        logger.log(Level.WARNING,"Can't register chart within chart window map",e);
      }
    }
    // Cleared so tooltips never hit entities from an earlier paint; after waiting or error text is
    // drawn, no entities remain.
    chartRenderingInfo.clear();
    if (!isDataSetAvailable())
    {
      // With no dataset, no error and no fetch running, a fetch starts, requestingDS becomes true,
      // and waiting text is drawn. After a failed fetch, dsError is true and no fetch is running,
      // so error text is drawn.
      if (!dsError && !requestingDS)
        requestDS();
      if (requestingDS)
        drawWaiting(g2d,gObj, bounds);
      else
        drawError(g2d,gObj, bounds);
    }
    else
    {
      // Null when createChart threw, in which case error text is drawn.
      final JFreeChart chart=getChart();
      if (chart==null)
        drawError(g2d,gObj, bounds);
      else
        chart.draw(g2d,bounds,chartRenderingInfo);
    }
  }

  /**
   * Hit-tests the mouse position against the entities recorded on the last paint. The event
   * coordinates are used as given, so they must share the space of the bounds passed to draw.
   * Returns null before any chart has been drawn.
   */
  public String getToolTipTextFor(MouseEvent event)
  {
    String result=null;
    final EntityCollection entities=chartRenderingInfo.getEntityCollection();
    if (entities!=null)
    {
      final ChartEntity entity=entities.getEntity(event.getX(),event.getY());
      if (entity!=null)
        result=entity.getToolTipText();
    }
    return result;
  }

  public JFreeChart getChartIfExists()
  {
    return chart;
  }

  /**
   * Builds the chart only once, from the current dataset. Later calls just reapply the title, so
   * setTitle takes effect on the next paint. A JException leaves chart null, so creation is tried
   * again on the next draw.
   */
  private synchronized JFreeChart getChart()
  {
    if (chart==null)
    {
      if (isDataSetAvailable())
      {
        try
        {
          chart=createChart(title,dataset);
        }
        catch (JException e)
        {
          return null;
        }
      }
      else
      {
        return null;
      }
    }
    else
    {
      chart.setTitle(title);
    }
    return chart;
  }

  /**
   * The newline characters become line breaks in drawText.
   */
  protected String getWaitingStringText()
  {
    return title+"\n\n"+Locales.string("Retreiving data...##it=Attesa dati...");
  }

  protected Font getWaitingTextFont()
  {
    return Font.decode("Tahoma-bold-18");
  }

  protected Color getWaitingTextColor()
  {
    return Color.black;
  }

  /**
   * A custom message replaces the whole error text, title included.
   */
  protected String getErrorStringText()
  {
    final String customErrorStringText=getCustomErrorMessage();
    if (customErrorStringText!=null)
      return customErrorStringText;
    return title+"\n\n"+Locales.string("No data available...##it=Dati non disponibili...");
  }

  protected Color getErrorTextColor()
  {
    return Color.red;
  }

  protected void drawWaiting(Graphics2D g2d, GraphObjRef gObj, Rectangle2D bounds)
  {
    drawText(getWaitingStringText(),g2d,gObj,bounds,getWaitingTextColor());
  }

  protected void drawError(Graphics2D g2d, GraphObjRef gObj, Rectangle2D bounds)
  {
    drawText(getErrorStringText(),g2d,gObj,bounds,getErrorTextColor());
  }

  /**
   * Wraps the text to the width of bounds, also breaking at each '\n'. It then centres the block
   * vertically and each line horizontally. The font comes from getWaitingTextFont for both waiting
   * and error text.
   */
  protected void drawText(String text,Graphics2D g2d, GraphObjRef gObj, Rectangle2D bounds,Paint textPaint)
  {
    g2d.setPaint(textPaint);
    final Hashtable map=new Hashtable();
    map.put(TextAttribute.FONT,getWaitingTextFont());

    // The positions from getSplitPos serve as hard limits for the line measurer.
    final int[] nlIndexes=Tools.getSplitPos(text, '\n');
    int nextNLIndex=0;
    final AttributedString attrString=new AttributedString(text,map);
    final AttributedCharacterIterator paragraph=attrString.getIterator();
    int paragraphStart=paragraph.getBeginIndex();
    int paragraphEnd=paragraph.getEndIndex();
    final float formatWidth=(float)bounds.getWidth();
    float drawPosY=0;

    final ArrayList<TextLayout> layoutV=new ArrayList<TextLayout>();
    // The measuring context has no transform and neither antialiasing nor fractional metrics, so
    // widths may differ slightly from g2d's own rendering.
    final LineBreakMeasurer lineMeasurer=new LineBreakMeasurer(paragraph,new FontRenderContext(null, false, false));

    lineMeasurer.setPosition(paragraphStart);
    while (lineMeasurer.getPosition()<paragraphEnd)
    {
      // The limit is the next split position, or the end of the text, so no line crosses a
      // newline. When the measurer stops exactly on that position, the next split position becomes
      // the limit.
      TextLayout layout=lineMeasurer.nextLayout(formatWidth,nextNLIndex<nlIndexes.length?nlIndexes[nextNLIndex]:text.length(),false);
      if (nextNLIndex<nlIndexes.length && lineMeasurer.getPosition()==nlIndexes[nextNLIndex])
        nextNLIndex++;
      // This first pass only measures the total height of the block.
      drawPosY+=layout.getAscent();
      layoutV.add(layout);
      drawPosY+=layout.getDescent()+layout.getLeading();
    }
    // Centres the block vertically. If the text is taller than bounds, the offset is negative and
    // the text overflows equally at the top and bottom.
    final float offsetY=(float)(bounds.getHeight()-drawPosY)/2;
    drawPosY=0;
    for (final TextLayout layout:layoutV)
    {
      // Each line is centred on its own advance width.
      final float drawPosX=(float)(bounds.getWidth()-layout.getAdvance())/2;
      drawPosY+=layout.getAscent();
      layout.draw(g2d,drawPosX,offsetY+drawPosY);
      drawPosY+=layout.getDescent()+layout.getLeading();
    }
  }

  /**
   * A checked exception that carries a message and its cause.
   */
  public static class ChartException extends Exception
  {
    public ChartException(String msg, Throwable cause)
    {
      super(msg,cause);
    }
  }

  /**
   * After the superclass paints each bar, pass 1 rebuilds the same bar rectangle to place the item
   * label. On the last item of each sign in a column, it also writes that column's positive or
   * negative total beside the stack.
   */
  public static class TotalStackedBarRenderer extends StackedBarRenderer
  {
    private boolean showPositiveTotal = true;
    private boolean showNegativeTotal = true;
    private Font totalLabelFont = new Font("Tahoma",Font.BOLD,11);
    private double totalLabelRotation = 0.0;
    /**
     * Uses the default-locale number format; setTotalFormatter rejects null.
     */
    private NumberFormat totalFormatter = NumberFormat.getInstance();


    public NumberFormat getTotalFormatter()
    {
      return totalFormatter;
    }

    public void setShowPositiveTotal(boolean showPositiveTotal)
    {
      this.showPositiveTotal = showPositiveTotal;
    }

    public void setShowNegativeTotal(boolean showNegativeTotal)
    {
      this.showNegativeTotal = showNegativeTotal;
    }

    public void setTotalLabelFont(Font totalLabelFont)
    {
      this.totalLabelFont = totalLabelFont;
    }

    public void setTotalLabelRotation(double totalLabelRotation)
    {
      this.totalLabelRotation = totalLabelRotation;
    }

    public double getTotalLabelRotation()
    {
      return totalLabelRotation;
    }

    public void setTotalFormatter(NumberFormat numberformat)
    {
      if (numberformat == null)
      {
        throw new IllegalArgumentException("Null format not permitted.");
      }
      else
      {
        this.totalFormatter = numberformat;
        return;
      }
    }

    public void drawItem(Graphics2D g2,
                         CategoryItemRendererState categoryItemRendererState,
                         Rectangle2D rect2d, CategoryPlot categoryPlot,
                         CategoryAxis categoryAxis, ValueAxis valueAxis,
                         CategoryDataset dataset, int row, int column, int pass)
    {
      // A null value gets no bar, no label and no total.
      Number dataValue = dataset.getValue(row, column);
      if (dataValue == null) return;

      super.drawItem(g2, categoryItemRendererState, rect2d, categoryPlot,
                     categoryAxis, valueAxis, dataset, row, column, pass);
      // Labels and totals are drawn only on pass 1.
      if (pass != 1) return;

      double value = dataValue.doubleValue();
      PlotOrientation orientation = categoryPlot.getOrientation();
      // The bar's leading edge along the category axis: the category middle minus half the bar
      // width. For example, a middle of 100 and a width of 20 give 90.
      double barW0 = categoryAxis.getCategoryMiddle(column,
          getColumnCount(),
          rect2d, categoryPlot.getDomainAxisEdge()) - categoryItemRendererState.getBarWidth() / 2.0D;
      // Sums the earlier rows of this column separately by sign, so positives stack up from zero
      // and negatives stack down. With column values 3, -2, 5, row 2 gets positiveBase 3 and
      // negativeBase -2, so its bar spans 3 to 8. A zero adds nothing to negativeBase.
      double positiveBase = 0.0D;
      double negativeBase = 0.0D;

      Number v;
      double d;
      for (int index = 0; index < row; ++index)
      {
        v = dataset.getValue(index, column);
        if (v != null)
        {
          d = v.doubleValue();
          if (d > 0.0D)
            positiveBase += d;
          else
            negativeBase += d;
        }
      }

      double translatedBase;
      double translatedValue;
      RectangleEdge rectangleEdge = categoryPlot.getRangeAxisEdge();
      // A value of exactly zero takes the negative branch. Its base and end coincide, so the bar
      // gets the minimum bar length.
      if (value > 0.0)
      {
        translatedBase = valueAxis.valueToJava2D(positiveBase, rect2d,
            rectangleEdge);
        translatedValue = valueAxis.valueToJava2D(positiveBase + value, rect2d, rectangleEdge);
      }
      else
      {
        translatedBase = valueAxis.valueToJava2D(negativeBase, rect2d,
            rectangleEdge);
        translatedValue = valueAxis.valueToJava2D(negativeBase + value, rect2d, rectangleEdge);
      }
      // The minimum of the two screen coordinates is used because the axis may map larger values
      // to smaller coordinates. The length is never below getMinimumBarLength().
      double barL0 = Math.min(translatedBase, translatedValue);
      double barLength = Math.max(Math.abs(translatedValue - translatedBase),
          getMinimumBarLength());

      Rectangle2D bar;
      if (orientation == PlotOrientation.HORIZONTAL)
      {
        bar = new Rectangle2D.Double(barL0, barW0, barLength,
                                     categoryItemRendererState.getBarWidth());
      }
      else
      {
        bar = new Rectangle2D.Double(barW0, barL0,
                                     categoryItemRendererState.getBarWidth(),
                                     barLength);
      }

      // The item label uses the rebuilt bar, and a negative value is flagged to the label drawing.
      CategoryItemLabelGenerator generator =
          getItemLabelGenerator(row, column);
      if (generator != null && isItemLabelVisible(row, column))
      {
        drawItemLabel(g2, dataset, row, column, categoryPlot, generator,
                      bar, (value < 0.0));
      }

      // Only one row per column and sign draws the total: the row after which no later non-null
      // value in that column has the same sign.
      if (value > 0.0)
      {
        if (showPositiveTotal && isLastPositiveItem(dataset, row, column))
        {
          g2.setPaint(Color.black);
          g2.setFont(totalLabelFont);
          double total = sumOfPositiveValues(dataset, column);
          float x = (float) bar.getCenterX();
          // Starts 2 pixels above the bar top, anchored bottom-centre.
          float y = (float) bar.getMinY() - 2.0F;
          TextAnchor anchor = TextAnchor.BOTTOM_CENTER;
          if (totalLabelRotation != 0.0)
          {
            Shape bounds =
                TextUtilities.calculateRotatedStringBounds(totalFormatter.
                format(total), g2, x, y, anchor, totalLabelRotation,
                TextAnchor.CENTER);
            // When the label is rotated, it is lifted by half its rotated height minus 4 so it
            // clears the bar.
            y = (float) ( (double) y -
                         ( (bounds.getBounds2D().getHeight() / 2.0D) - 4.0D));
          }
          // In horizontal orientation, the label goes 2 pixels past the bar end, centred on the
          // bar and anchored left. This overrides the y set for rotation.
          if (orientation == PlotOrientation.HORIZONTAL)
          {
            x = (float) bar.getMaxX() + 2.0F;
            y = (float) bar.getCenterY();
            anchor = TextAnchor.CENTER_LEFT;
          }
          TextUtilities.drawRotatedString(totalFormatter.format(total), g2, x, y, anchor, totalLabelRotation, TextAnchor.CENTER);
        }
      }
      else
      {
        if (showNegativeTotal && isLastNegativeItem(dataset, row, column))
        {
          g2.setPaint(Color.black);
          g2.setFont(totalLabelFont);
          double total = sumOfNegativeValues(dataset, column);
          float x = (float) bar.getCenterX();
          float y = (float) bar.getMaxY() + 2.0F;
          TextAnchor anchor = TextAnchor.TOP_CENTER;
          if (totalLabelRotation != 0.0)
          {
            Shape bounds =
                TextUtilities.calculateRotatedStringBounds(totalFormatter.
                format(total), g2, x, y, anchor, totalLabelRotation,
                TextAnchor.CENTER);
            // The negative label moves down by half its rotated height minus 2.
            y = (float) ( (double) y +
                         ( (bounds.getBounds2D().getHeight() / 2.0D) - 2.0D));
          }
          if (orientation == PlotOrientation.HORIZONTAL)
          {
            x = (float) bar.getMinX() - 2.0F;
            y = (float) bar.getCenterY();
            anchor = TextAnchor.CENTER_RIGHT;
          }
          TextUtilities.drawRotatedString(totalFormatter.format(total), g2, x, y, anchor, totalLabelRotation, TextAnchor.CENTER);
        }
      }
    }

    /**
     * Returns false for a null own value. Otherwise it returns true when every later non-null
     * value in the column is at most zero. For a column of 3, -2, 5, 0, row 2 is last (later value
     * 0), but row 0 is not, because 5 follows.
     */
    private boolean isLastPositiveItem(CategoryDataset dataset,
                                       int row, int column)
    {
      boolean flag = true;
      Number mm = dataset.getValue(row, column);
      if (mm == null) return false;
      for (int i = row + 1, n = dataset.getRowCount(); i < n; ++i)
      {
        mm = dataset.getValue(i, column);
        if (mm != null)
        {
          double k = mm.doubleValue();
          flag = flag && (k <= 0.0D);
        }
      }
      return flag;
    }

    /**
     * The mirror test: true when every later non-null value is at least zero.
     */
    private boolean isLastNegativeItem(CategoryDataset dataset,
                                       int row, int column)
    {
      boolean flag = true;
      Number mm = dataset.getValue(row, column);
      if (mm == null) return false;
      for (int i = row + 1, n = dataset.getRowCount(); i < n; ++i)
      {
        mm = dataset.getValue(i, column);
        if (mm != null)
        {
          double k = mm.doubleValue();
          flag = flag && (k >= 0.0D);
        }
      }
      return flag;
    }

    /**
     * Adds only strictly positive values. For the column 3, -2, 5, this gives 8, matching the top
     * of the last positive bar, where the label is drawn.
     */
    private double sumOfPositiveValues(CategoryDataset dataset, int column)
    {
      double sum = 0.0;
      for (int i = 0, n = dataset.getRowCount(); i < n; ++i)
      {
        Number r = dataset.getValue(i, column);
        if (r != null)
        {
          double k = r.doubleValue();
          if (k > 0.0)
          {
            sum = sum + k;
          }
        }
      }
      return sum;
    }

    /**
     * Adds only strictly negative values. For the column 3, -2, 5, this gives -2.
     */
    private double sumOfNegativeValues(CategoryDataset dataset, int column)
    {
      double sum = 0.0;
      for (int i = 0, n = dataset.getRowCount(); i < n; ++i)
      {
        Number r = dataset.getValue(i, column);
        if (r != null)
        {
          double k = r.doubleValue();
          if (k < 0.0)
          {
            sum = sum + k;
          }
        }
      }
      return sum;
    }
  }

  /**
   * Produces tooltip text through the superclass label formatting. In the default pattern, {0} and
   * {1} are the row and column keys, {2} is the formatted value and {3} is a percentage.
   */
  public static class CategoryToolTipWithPercentGenerator
      extends AbstractCategoryItemLabelGenerator
      implements CategoryToolTipGenerator, Serializable
  {
    private static final long serialVersionUID = -6768806592218710764L;

    public static final String DEFAULT_TOOL_TIP_FORMAT_STRING
        = "({0}, {1}) = {2} ({3})";

    /**
     * For example, 0.256 formats as "25.6%".
     */
    public static final NumberFormat DEFAULT_percentFormatter
        = new DecimalFormat("##0.#%");

    /**
     * Does not pass DEFAULT_percentFormatter; the percent format is left to the superclass.
     */
    public CategoryToolTipWithPercentGenerator()
    {
      super(DEFAULT_TOOL_TIP_FORMAT_STRING,
            NumberFormat.getInstance());
    }

    public CategoryToolTipWithPercentGenerator(String labelFormat,
                                               NumberFormat formatter)
    {
      super(labelFormat, formatter, DEFAULT_percentFormatter);
    }

    public CategoryToolTipWithPercentGenerator(String labelFormat,
                                               NumberFormat formatter,
                                               NumberFormat percentFormat)
    {
      super(labelFormat, formatter, percentFormat);
    }

    /**
     * This variant formats values as dates and also leaves the percent format to the superclass.
     */
    public CategoryToolTipWithPercentGenerator(String labelFormat,
                                               DateFormat formatter)
    {
      super(labelFormat, formatter);
    }

    public String generateToolTip(CategoryDataset dataset,
                                  int row, int column)
    {
      return generateLabelString(dataset, row, column);
    }

    /**
     * No fields are added, so after the type check, equality is decided by the superclass's
     * fields.
     */
    public boolean equals(Object obj)
    {
      if (obj == this)
      {
        return true;
      }
      if (!(obj instanceof CategoryToolTipWithPercentGenerator))
      {
        return false;
      }
      return super.equals(obj);
    }
  }


}
