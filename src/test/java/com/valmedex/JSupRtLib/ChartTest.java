/*
 * Exercises Chart through a pie subclass whose data set is held back by a latch, drawing it into a
 * 300x200 white image and probing pixel colours to tell the waiting text (black), the error text
 * (red) and the finished chart apart. Every draw goes through the shared window and graph object
 * below, and host() fixes the locale and the thread's domain before any test runs. Each Pie test
 * follows the same order: construct the chart, draw it while the data set is blocked, release the
 * latch, then poll with drawUntil until the image or the chart shows the background load's result.
 * The last test checks the percent tooltip generator and the stacked-total renderer directly on
 * JFreeChart charts.
 */
package com.valmedex.JSupRtLib;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.JSup.Domain;
import com.valmedex.JSup.Graph;
import com.valmedex.JSup.Main;
import com.valmedex.JSup.notstandard.ThreadJSup;
import com.valmedex.JSupPublic.JSupInterface.JException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ChartTest
{
	/**
	 * Shared window: getWindowCharts(win) is expected to list a Pie because obj, which every draw
	 * uses, belongs to this window.
	 */
	static final Graph.GWindow win=new Graph.GWindow("Grafici",new Rectangle(0,0,800,600));
	/**
	 * Its 300x200 size matches the image built in draw, so the chart fills the whole probed area.
	 */
	static final Graph.GObj obj=new Graph.GObj("torta",new Rectangle(10,10,300,200),win);

	@BeforeAll
	static void host()
	{
		// Fixes the default locale so NumberFormat.getInstance() and the tooltips format numbers
		// the same way on every machine, which the exact strings such as "1 (25%)" rely on.
		Locale.setDefault(Locale.US);
		// Set before any Chart is built or drawn on this thread.
		ThreadJSup.setCurrentThreadDomain(Domain.shared);
	}

	/** a pie chart whose data set arrives when the test lets it */
	static class Pie extends Chart<DefaultPieDataset>
	{
		/**
		 * With a count of 1, obtainDataSet blocks until the test calls countDown, so the first
		 * draw is guaranteed to happen while no data set exists.
		 */
		final CountDownLatch dataReady=new CountDownLatch(1);
		/**
		 * Written by the test thread and read by whichever thread runs obtainDataSet once the
		 * latch opens; when true the load throws instead of returning data.
		 */
		volatile boolean fail;

		Pie(String chartName) {super(chartName,"Vendite");}

		@Override
		protected DefaultPieDataset obtainDataSet() throws JException
		{
			// Interruption is turned into a JException, the only checked exception the method may
			// throw.
			try {dataReady.await();}
			catch (InterruptedException e) {throw new JException("interrupted");}
			if (fail) throw new JException("no data");
			// A=1 and B=3 give a total of 4, which the first test checks, and B takes three
			// quarters of the pie, where the tooltip probe is expected to land.
			DefaultPieDataset ds=new DefaultPieDataset();
			ds.setValue("A",1);
			ds.setValue("B",3);
			return ds;
		}

		@Override
		protected JFreeChart createChart(String title,DefaultPieDataset ds)
		{
			// Tooltips are enabled (fourth argument true) because getToolTipTextFor is asked for
			// one later; the legend and URLs are turned off.
			return ChartFactory.createPieChart(title,ds,false,true,false);
		}
	}

	/**
	 * The white fill means any black or red pixel found afterwards was painted by the chart.
	 */
	static BufferedImage draw(Chart<?> chart) throws Exception
	{
		BufferedImage img=new BufferedImage(300,200,BufferedImage.TYPE_INT_RGB);
		Graphics2D g=img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0,0,300,200);
		chart.draw(g,obj);
		g.dispose();
		return img;
	}

	/**
	 * Scans column by column and stops at the first matching pixel, so it returns false only after
	 * checking all 60000 pixels of a 300x200 image.
	 */
	static boolean has(BufferedImage img,Predicate<Color> p)
	{
		for (int x=0;x<img.getWidth();x++)
			for (int y=0;y<img.getHeight();y++)
				if (p.test(new Color(img.getRGB(x,y)))) return true;
		return false;
	}

	/**
	 * Loose thresholds so anti-aliased text pixels still count as black or red.
	 */
	static final Predicate<Color> black=c -> c.getRed()<40 && c.getGreen()<40 && c.getBlue()<40;
	static final Predicate<Color> red=c -> c.getRed()>200 && c.getGreen()<60 && c.getBlue()<60;

	/** draws until the image shows what the data set thread left */
	static BufferedImage drawUntil(Chart<?> chart,Predicate<BufferedImage> done) throws Exception
	{
		// At most 500 tries with a 10 ms pause, so about five seconds plus drawing time, before
		// the test gives up.
		for (int i=0;i<500;i++)
		{
			BufferedImage img=draw(chart);
			if (done.test(img)) return img;
			Thread.sleep(10);
		}
		// fail() throws, and its generic return type lets it stand as this method's return value.
		return fail("the chart never changed");
	}

	@Test
	public void drawsWaitingTextThenTheChart() throws Exception
	{
		Pie pie=new Pie("vendite");
		// The constructor alone registers the chart under its name.
		assertSame(pie,Chart.getChart("vendite"));
		BufferedImage waiting=draw(pie);
		assertTrue(has(waiting,black));
		assertFalse(has(waiting,red));
		// No JFreeChart is built before the data set arrives; only the waiting text is drawn.
		assertNull(pie.getTheChart());
		boolean listed=false;
		for (Chart<?> c:Chart.getWindowCharts(win)) listed|=c==pie;
		assertTrue(listed);
		pie.dataReady.countDown();
		// Polls on the chart object rather than on pixels because the pie's colours are not fixed
		// by the test.
		drawUntil(pie,img -> pie.getTheChart()!=null);
		// The title comes from the constructor's second argument, not from the registered chart
		// name.
		assertEquals("Vendite",pie.getTheChart().getTitle().getText());
		assertEquals(4,pie.getDataset().getValue("B").intValue()+pie.getDataset().getValue("A").intValue());
		assertSame(obj,pie.getTheGraphObj());
		// A mouse-move at (100,100) inside the drawn area is expected to fall on slice B.
		String tip=pie.getToolTipTextFor(new MouseEvent(new JPanel(),MouseEvent.MOUSE_MOVED,0,0,100,100,0,false));
		assertTrue(tip.startsWith("B: (3"),tip);
		// The new title shows up only once the chart is drawn again.
		pie.setTitle("Acquisti");
		draw(pie);
		assertEquals("Acquisti",pie.getTheChart().getTitle().getText());
		// Registering a second chart under the same name replaces the first in the lookup.
		Pie other=new Pie("vendite");
		assertSame(other,Chart.getChart("vendite"));
	}

	@Test
	public void aFailedDataSetShowsTheErrorText() throws Exception
	{
		Pie broken=new Pie("guasto");
		// Set before the latch opens so the load sees it.
		broken.fail=true;
		broken.setCustomErrorMessage("Archivio non raggiungibile");
		assertTrue(has(draw(broken),black));
		broken.dataReady.countDown();
		// Red pixels appear only after the failing load has ended.
		drawUntil(broken,img -> has(img,red));
		assertNull(broken.getDataset());
		assertNull(broken.getTheChart());
		// The custom message replaces the default error text.
		assertEquals("Archivio non raggiungibile",broken.getErrorStringText());
	}

	@Test
	public void aNarrowObjectStillShowsTheWaitingText() throws Exception
	{
		Pie pie=new Pie("stretto");
		BufferedImage img=new BufferedImage(300,200,BufferedImage.TYPE_INT_RGB);
		Graphics2D g=img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0,0,300,200);
		// Draws into an area only 20 pixels wide to show that the waiting text is still painted.
		pie.draw(g,obj,new Rectangle2D.Double(0,0,20,200));
		g.dispose();
		assertTrue(has(img,black));
		// Releases the latch so the blocked load can end instead of waiting forever.
		pie.dataReady.countDown();
	}

	@Test
	public void leavingTheRuntimeForgetsTheCharts() throws Exception
	{
		new Pie("temporaneo");
		assertNotNull(Chart.getChart("temporaneo"));
		// Leaving the runtime empties the chart lookup.
		Main.exitRuntime();
		assertNull(Chart.getChart("temporaneo"));
	}

	@Test
	public void percentTooltipsAndStackedTotals() throws Exception
	{
		DefaultCategoryDataset ds=new DefaultCategoryDataset();
		ds.addValue(1,"S1","A");
		ds.addValue(3,"S2","A");
		// For S1 in category A the percent is 1 of the category total 1+3=4, that is 25%; for S2
		// it is 3 of 4, that is 75%.
		assertEquals("(S1, A) = 1 (25%)",new Chart.CategoryToolTipWithPercentGenerator("({0}, {1}) = {2} ({3})",NumberFormat.getInstance()).generateToolTip(ds,0,0));
		assertEquals("(S2, A) = 3 (75%)",new Chart.CategoryToolTipWithPercentGenerator("({0}, {1}) = {2} ({3})",NumberFormat.getInstance()).generateToolTip(ds,1,0));
		DefaultCategoryDataset stack=new DefaultCategoryDataset();
		stack.addValue(2,"S1","A");
		stack.addValue(3,"S2","A");
		// Category B holds a negative value and a missing one, so the positive and negative totals
		// are drawn at different places.
		stack.addValue(-4,"S1","B");
		stack.addValue(null,"S2","B");
		for (PlotOrientation o:new PlotOrientation[]{PlotOrientation.VERTICAL,PlotOrientation.HORIZONTAL})
		{
			// The same data rendered with each combination of the two total flags, in both
			// orientations.
			int[] both=stacked(stack,o,true,true), noPositive=stacked(stack,o,false,true), noNegative=stacked(stack,o,true,false);
			// Each pair of images must differ, so each flag changes what is drawn.
			assertFalse(Arrays.equals(both,noPositive));
			assertFalse(Arrays.equals(both,noNegative));
			assertFalse(Arrays.equals(noPositive,noNegative));
		}
		// Rendering the same settings twice gives identical pixels, so the differences above come
		// from the flags and not from chance.
		assertArrayEquals(stacked(stack,PlotOrientation.VERTICAL,true,true),stacked(stack,PlotOrientation.VERTICAL,true,true));
	}

	static int[] stacked(DefaultCategoryDataset ds,PlotOrientation o,boolean positive,boolean negative)
	{
		// No legend, tooltips or URLs, so only the bars and the totals vary between calls.
		JFreeChart chart=ChartFactory.createStackedBarChart("Totali","Cat","Valore",ds,o,false,false,false);
		Chart.TotalStackedBarRenderer renderer=new Chart.TotalStackedBarRenderer();
		renderer.setShowPositiveTotal(positive);
		renderer.setShowNegativeTotal(negative);
		((CategoryPlot)chart.getPlot()).setRenderer(renderer);
		BufferedImage img=chart.createBufferedImage(300,200);
		// Returns the pixels row by row with a scan size of 300, which gives 60000 values.
		return img.getRGB(0,0,300,200,null,0,300);
	}
}
