package mivivia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.UIManager;

/**
 * A custom panel that plots the recorded samples over time, either in linear units or in dB.
 * It supports zooming and scrolling, and shows the values under the mouse cursor in a tooltip.
 * @see javax.swing.JPanel
 */
public final class SpectrumPanel extends JPanel implements MouseListener,
                                                           MouseMotionListener,
                                                           MouseWheelListener
{
  private Rectangle viewRect = new Rectangle();                                // the area currently displayed by parent JScrollPane
  private Rectangle pendingScrollRect = new Rectangle();                       // a scrolling to be done on next update
  private boolean   scrollPending;                                             // whether we have a scrolling to be done on next update
  private float  dbScale;                                                      // 20 or 10 (10 when the unit name ends with "2")
  private int    lastSampleCount=0;                                            // the sample count at last update
  private int    sampleCount=640;                                              // nominal number of samples used to size the plot
  private int    zoomLevel=16;                                                 // zoom level; 1024=64x, 512=32x, 256=16x, 128=8x, 64=4x, 32=2x, 16=1x, 8=1/2x, 4=1/4x, 2=1/8x, 1=1/16x; 0=compressed (see sampleStep)
  private int    sampleStep=1;                                                 // number of samples per pixel when the zoom level is 0
  private int    leftMargin=50;                                                // margins around plot area
  private int    rightMargin=8;
  private int    bottomMargin=28;
  private int    topMargin=12;
  private int    gridLineCount=11;                                             // number of horizontal grid divisions plus one
  private int    visibleCount;                                                 // number of points visible on screen
  private int    firstVisible;                                                 // only points between these indices will be drawn on screen
  private int    lastVisible;
  private float  yMax;                                                         // value at top of the plot
  private float  yMin;                                                         // value at bottom of the plot
  private float  rangeMin;                                                     // temperature at the bottom of the temperature axis
  private float  rangeMax;                                                     // temperature at the top of the temperature axis
  private Graphics2D paintGraphics;                                            // the current graphics context to paint on
  private String labelFormat;                                                  // format string for the Y labels on left edge of plot
  private int    viewWidth;                                                    // width of the area displayed by parent JScrollPane
  private int    viewX;                                                        // X coordinate of the 1st visible pixel within parent JScrollPane
  private float[] dotPattern = {1f};
  private float[] dashPattern = {1f, 2f, 3f};
  private JWindow tooltipWindow;
  private JLabel tooltipLabel;
  private int selectionStart;
  private int selectionEnd;
  private Point lastMousePoint;
  private Stroke thinStroke;
  private Stroke thickStroke;
  private Stroke gridStroke;
  private Stroke markerStroke;
  private boolean firstPaint=true;

/**
 * Creates a new panel for displaying trace curves.
 */
  public SpectrumPanel()
  {
    setOpaque(true);
    setBackground(Color.BLACK);
    // At zoomLevel 16 each of the 640 nominal samples gets one pixel, so the initial width is
    // 50+8+640=698.
    setPreferredSize(new Dimension(leftMargin+rightMargin+zoomLevel*sampleCount/16, 440));
    updateScale();
    addMouseListener(this);
    addMouseMotionListener(this);
    // A separate window owned by the main frame lets the tooltip extend past the panel's bounds.
    tooltipWindow=new JWindow(MiviViaJFrame.instance);
    tooltipWindow.setAlwaysOnTop(true);
    tooltipLabel=new JLabel();
    tooltipLabel.setHorizontalAlignment(JLabel.CENTER);
    tooltipLabel.setOpaque(true);
    tooltipLabel.setBackground(UIManager.getColor("ToolTip.background"));
    tooltipLabel.setBorder(UIManager.getBorder("ToolTip.border"));
    tooltipLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    tooltipWindow.add(tooltipLabel);
    thinStroke=new BasicStroke(1f);
    thickStroke=new BasicStroke(2f);
    // The dotted grid pattern is 1 pixel on, 1 off.
    gridStroke=new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dotPattern, 0f);
    markerStroke=new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dashPattern, 0f);
    setFont(new Font("Tahoma", Font.PLAIN, 11));
  }

/**
 * Called by Swing to draw the component. Do not call explicitely.
 * @param g the graphics context
 */
  @Override
  protected final void paintComponent(Graphics g)
  {
    if (zoomLevel>0)
    {
      // Widens the panel once the data outgrows the current width. Comparing with lastSampleCount
      // avoids revalidating on every repaint at the same count. The revalidate schedules another
      // layout and paint.
      if ((SampleBuffer.count*zoomLevel>16*sampleCount)&&(SampleBuffer.count!=lastSampleCount))
      {
        // At zoomLevel 16 each sample takes one pixel, so 1000 samples need 1000 pixels plus the
        // margins.
        setPreferredSize(new Dimension(leftMargin+rightMargin+zoomLevel*SampleBuffer.count/16, getHeight()));
        revalidate();
        lastSampleCount=SampleBuffer.count;
      }
    }
    else
      if ((SampleBuffer.count>sampleCount*sampleStep)&&(SampleBuffer.count!=lastSampleCount))
      {
        // Rounds to the nearest pixel: 10000 samples at sampleStep 4 need 2500 pixels plus the
        // margins.
        setPreferredSize(new Dimension(leftMargin+rightMargin+(int)((float)SampleBuffer.count/sampleStep+0.5f), getHeight()));
        revalidate();
        lastSampleCount=SampleBuffer.count;
      }
    super.paintComponent(g);
    // The scroll requested by zoomIn or zoomOut runs here, after their revalidate, so it targets
    // the resized panel.
    if (scrollPending)
    {
      scrollRectToVisible(pendingScrollRect);
      scrollPending=false;
    }
    // Requires the panel to sit directly in a JViewport; any other parent throws
    // ClassCastException.
    viewRect.setBounds(((JViewport)getParent()).getViewRect());
    viewWidth=((JViewport)getParent()).getViewRect().width;
    viewX=((JViewport)getParent()).getViewRect().x;
    // Draws on a copy so stroke and colour changes do not leak into the caller's context; the copy
    // is disposed after drawing.
    paintGraphics=(Graphics2D)g.create();
    updateScale();
    // Must be set before the visible count below, which depends on rightMargin. The updateScale
    // call just above may also change leftMargin.
    if (MiviViaJFrame.showTemperature.isSelected())
      rightMargin=32;
    else
      rightMargin=8;
    // In compressed mode every sample is walked, including off-screen ones.
    if (zoomLevel==0)                                                 // zoom level < 1x
    {
      firstVisible=0;
      visibleCount=SampleBuffer.count;
    }
    else
    {                                                                 // zoom level >= 1x
      visibleCount=(int)(sampleCount*((float)(viewWidth-leftMargin-rightMargin)/zoomLevel)+0.5f);
      if (visibleCount<sampleCount)
        visibleCount++;
      // Rounds up, so this is the first sample whose pixel x*zoomLevel/16 lies at or right of
      // viewX. With viewX=101 and zoomLevel=32, the quotient 50.5 becomes 51.
      firstVisible=16*viewX/zoomLevel;
      if ((16*viewX)%zoomLevel!=0)
        firstVisible++;
    }
    lastVisible=firstVisible+visibleCount;
    drawContents(paintGraphics, false);
    paintGraphics.dispose();
    // Runs only on the first paint, once viewWidth is known. If the nominal samples are wider than
    // the plot, it zooms out one step.
    if (firstPaint)
    {
      firstPaint=false;
      if (sampleCount>viewWidth-leftMargin-rightMargin)
        zoomOut();
    }
    // keep the end of the curve in view when the view is already close to it
    if (getPreferredSize().width-(viewX+viewWidth)<zoomLevel+2)
      scrollRectToVisible(new Rectangle(getPreferredSize().width-viewWidth, viewRect.getBounds().y,
                                        viewRect.getBounds().width, viewRect.getBounds().height));
  }

/**
 * Draws the entire component onto the given graphics context.
 * @param g the drawing context
 * @param forPrintOrExport if <code>true</code>, draws on a white background with dark lines and labels
 *        (used when rendering to an image)
 */
  private void drawContents(Graphics2D g, boolean forPrintOrExport)
  {
    if (forPrintOrExport)
    {
      g.setColor(Color.WHITE);                                        // white background for the rendered image
      g.fillRect(viewX, 0, viewWidth, getHeight());
    }
    g.setColor(forPrintOrExport?Color.BLACK:Color.LIGHT_GRAY);
    g.drawRect(viewX+leftMargin, topMargin,                       // rectangle around plot area
                          viewWidth-leftMargin-rightMargin, getHeight()-bottomMargin-topMargin);
    g.setStroke(gridStroke);
    for (int i=1; i<gridLineCount-1; i++)                         // horizontal grid lines inside plot area
      g.drawLine(viewX+leftMargin, topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-((float)i)/(gridLineCount-1))+0.5), // x1, y1
                 viewX+viewWidth-1-rightMargin, topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-((float)i)/(gridLineCount-1))+0.5)); // x2, y2
    // Vertical lines fall every 64 pixels at any zoom. That is every 1024/zoomLevel samples at
    // zoomLevel/16 pixels per sample, or every 64*sampleStep samples at sampleStep samples per
    // pixel. 1024/zoomLevel stays a whole number of at least 1 only while zoomLevel is a power of
    // two up to 1024.
    for (int x=firstVisible; x<lastVisible; x++)
      if ((x!=0) && ((((zoomLevel>0) && (x%(1024/zoomLevel)==0)))||                          // spaced vertical grid lines with time stamps, skipping 1st sample
                     ((zoomLevel==0) && (x%(64*sampleStep)==0))))
      {
        char[] time;
        char[] date;
        if (SampleBuffer.getValue(x, 1)!=null)                        // samples without a time stamp get blank labels
        {
          // The time is everything from index 10 of the stamp's string form and the date is its
          // first 8 characters, so that format is assumed. The 0.25*length*fontSize offset centres
          // text assuming each character is half a font size wide.
          time=SampleBuffer.getValue(x, 1).toString().substring(10, SampleBuffer.getValue(x, 1).toString().length()).toCharArray();
          date=SampleBuffer.getValue(x, 1).toString().substring(0, 8).toCharArray();
        }
        else
        {
          time=" ".toCharArray();
          date=" ".toCharArray();
        }
        // Data positions are absolute panel coordinates and scroll with the content. The frame,
        // margin masks and labels add viewX so they stay fixed in the visible area.
        g.drawLine(leftMargin+(zoomLevel>0?x*zoomLevel/16:x/sampleStep), topMargin,                                       // x1, y1
                   leftMargin+(zoomLevel>0?x*zoomLevel/16:x/sampleStep), getHeight()-1-bottomMargin);                     // x2, y2
        g.drawChars(time, 0, time.length, leftMargin+(zoomLevel>0?x*zoomLevel/16:x/sampleStep)-(int)(0.25f*time.length*g.getFont().getSize()),
                    getHeight()-1-bottomMargin+g.getFont().getSize()+3);
        g.drawChars(date, 0, date.length, leftMargin+(zoomLevel>0?x*zoomLevel/16:x/sampleStep)-(int)(0.25f*date.length*g.getFont().getSize()),
                    getHeight()-1-bottomMargin+g.getFont().getSize()+g.getFont().getSize()+3);
      }
    // Temperature is drawn first and the average last, so later curves paint over earlier ones.
    if (MiviViaJFrame.showTemperature.isSelected())
    {
      g.setColor(Color.RED);
      g.setStroke(thinStroke);
      drawTemperatureSeries(rangeMax, rangeMin, g);                 // the temperature curve uses its own scale
      g.setStroke(markerStroke);
      if (MiviViaJFrame.showMaxLines.isSelected())
        drawMarker(SampleBuffer.getTempMax(), rangeMax, rangeMin, true, g);
      if (MiviViaJFrame.showMinLines.isSelected())
        drawMarker(SampleBuffer.getTempMin(), rangeMax, rangeMin, false, g);
    }
    if (MiviViaJFrame.showZ.isSelected())
    {
      g.setColor(Color.MAGENTA);
      g.setStroke(thinStroke);
      drawSeries(4, yMax, yMin, g);                                 // z-axis
      g.setStroke(markerStroke);
      if (MiviViaJFrame.showMaxLines.isSelected())
        drawReferenceLine(SampleBuffer.getZMax(), yMax, 4, g);
      if (MiviViaJFrame.showMinLines.isSelected())
        drawReferenceLine(SampleBuffer.getZMin(), yMax, 4, g);
    }
    if (MiviViaJFrame.showY.isSelected())
    {
      g.setColor(Color.PINK);
      g.setStroke(thinStroke);
      drawSeries(3, yMax, yMin, g);                                 // y-axis
      g.setStroke(markerStroke);
      if (MiviViaJFrame.showMaxLines.isSelected())
        drawReferenceLine(SampleBuffer.getYMax(), yMax, 3, g);
      if (MiviViaJFrame.showMinLines.isSelected())
        drawReferenceLine(SampleBuffer.getYMin(), yMax, 3, g);
    }
    if (MiviViaJFrame.showX.isSelected())
    {
      g.setColor(Color.CYAN);
      g.setStroke(thinStroke);
      drawSeries(2, yMax, yMin, g);                                 // x-axis
      g.setStroke(markerStroke);
      if (MiviViaJFrame.showMaxLines.isSelected())
        drawReferenceLine(SampleBuffer.getXMax(), yMax, 2, g);
      if (MiviViaJFrame.showMinLines.isSelected())
        drawReferenceLine(SampleBuffer.getXMin(), yMax, 2, g);
    }
    if (MiviViaJFrame.showIso.isSelected())
    {
      g.setColor(Color.GREEN);
      g.setStroke(thickStroke);
      drawSeries(5, yMax, yMin, g);                                 // ISO curve
      g.setStroke(markerStroke);
      // The index staggers labels horizontally by 10 font sizes: average 0, ISO 1, X 2, Y 3, Z 4.
      // At 11 points this is 110 pixels per step.
      if (MiviViaJFrame.showMaxLines.isSelected())
        drawReferenceLine(SampleBuffer.getIsoMax(), yMax, 1, g);
      if (MiviViaJFrame.showMinLines.isSelected())
        drawReferenceLine(SampleBuffer.getIsoMin(), yMax, 1, g);
    }
    if (MiviViaJFrame.showAvg.isSelected())
    {
      g.setColor(Color.ORANGE);
      g.setStroke(thickStroke);
      drawSeries(6, yMax, yMin, g);                                 // average curve
      g.setStroke(markerStroke);
      if (MiviViaJFrame.showMaxLines.isSelected())
        drawReferenceLine(SampleBuffer.getAvgMax(), yMax, 0, g);
      if (MiviViaJFrame.showMinLines.isSelected())
        drawReferenceLine(SampleBuffer.getAvgMin(), yMax, 0, g);
    }
    // Curves are drawn without clipping to the plot area. This masking must therefore run after
    // all curves and before the axis labels, which are painted over the masked margins. The mask
    // starts at topMargin, which leaves the unit captions above it untouched.
    g.setColor(forPrintOrExport?Color.WHITE:Color.BLACK);           // mask any visible curve bleeding outside the plot area
    g.fillRect(viewX, topMargin, leftMargin, getHeight());
    g.fillRect(viewX+viewWidth-rightMargin+1, topMargin, rightMargin, getHeight());
    g.setColor(forPrintOrExport?Color.BLACK:Color.LIGHT_GRAY);
    // The loop stops below the top line, so the top of the plot never gets a label. Labels are
    // drawn only once samples exist.
    for (int i=0; i<gridLineCount-1; i++)                         // draw the y axis labels
    {
      if (SampleBuffer.count>0)
      {
        char[] s;
        if (MiviViaJFrame.logScale.isSelected())
        {
          // dB labels step in tenths of -yMin from the bottom. With yMin=-60, line 1 reads -54 and
          // line 9 reads -6. The bottom line gets a blank label.
          if (i>0)
            s=String.format(labelFormat, (int)(-(gridLineCount-1-i)*(-yMin/10.0))).toCharArray();
          else
            s=" ".toCharArray();
        }
        else
          s=String.format(labelFormat, yMax*i/(gridLineCount-1)).replace(',', '.').toCharArray();
        g.drawChars(s, 0, s.length, viewX+3,
                    topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-((float)i)/(gridLineCount-1))+0.5)+g.getFont().getSize()/2-1);
      }
    }
    char[] unitLabel;
    if (MiviViaJFrame.logScale.isSelected())
      unitLabel="dB".toCharArray();
    else
      unitLabel=Monitor.unitLabels[SampleBuffer.unit].replace('$', '2').toCharArray();
    g.drawChars(unitLabel, 0, unitLabel.length, viewX+3, g.getFont().getSize());
    if (MiviViaJFrame.showTemperature.isSelected())
    {
      for (int i=0; i<gridLineCount-1; i++)                       // draw the y axis labels (temperature)
      {
        char[] s=String.format("%3.1f", rangeMin+(rangeMax-rangeMin)*i/(gridLineCount-1)).replace(',', '.').toCharArray();
        g.drawChars(s, 0, s.length, viewX+viewWidth-rightMargin+3,
                    topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-((float)i)/(gridLineCount-1))+0.5)+g.getFont().getSize()/2-1);
      }
      char[] temperatureUnitLabel;
      temperatureUnitLabel=(MiviViaJFrame.temperatureUnit==0)?"°C".toCharArray():"°F".toCharArray();
      g.drawChars(temperatureUnitLabel, 0, temperatureUnitLabel.length, viewX+viewWidth-rightMargin, g.getFont().getSize());
    }
  }

/**
 * Plots the temperature curve on its own linear scale.
 * @param valueMax the temperature at the top of the plot
 * @param valueMin the temperature at the bottom of the plot
 * @param g the drawing context
 */
  private void drawTemperatureSeries(float valueMax, float valueMin, Graphics2D g)
  {
    if (visibleCount>1)
    {
      if (valueMax==0f)                                              // prevents division by 0
        valueMax=1f;
      if (valueMax<=valueMin)                                        // prevents division by a negative value
        valueMax=valueMin+1f;
      // Starts one sample before firstVisible so the segment entering from the left edge is drawn.
      // Each pass also reads sample x+1.
      for (int x=(firstVisible>0)?firstVisible-1:firstVisible; x<lastVisible; x++)
      {
        float sample1=((Float)SampleBuffer.getValue(x, 7)).floatValue();
        float sample2=((Float)SampleBuffer.getValue(x+1, 7)).floatValue();
        // Temperatures at or below -500 count as missing and break the curve.
        if ((sample1>-500f)&&(sample2>-500f))                        // skip out-of-range values
        {
          g.drawLine(leftMargin+(zoomLevel>0?x*zoomLevel/16:x/sampleStep),
                     topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(sample1-valueMin)/(valueMax-valueMin))+0.5),
                     leftMargin+(zoomLevel>0?(x+1)*zoomLevel/16:(x+1)/sampleStep),
                     topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(sample2-valueMin)/(valueMax-valueMin))+0.5));
          // Sample dots appear only above 4x zoom, i.e. more than 4 pixels per sample. This test
          // also guarantees the zoomLevel>0 that the pixel formula needs.
          if (zoomLevel>64)
            g.drawOval(leftMargin+x*zoomLevel/16-2,
                       topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(sample1-valueMin)/(valueMax-valueMin))+0.5)-2, 4, 4);
        }
      }
    }
  }

/**
 * Plots one curve on screen, on a linear or logarithmic scale.
 * @param index the 0-based index of the data series (meaning column number on the data matrix)
 * @param yMax the maximum y value to show on chart
 * @param yMin the minimum y value to show on chart
 * @param g the drawing context
 */
  private void drawSeries(int index, float yMax, float yMin, Graphics2D g)
  {
    if (visibleCount>1)
    {
      if (yMax==0f)                                                  // prevents division by 0
        yMax=1f;
      if (yMax<=yMin)                                               // prevents division by a negative value
        yMax=yMin+1f;
      // Starts one sample before firstVisible so the segment entering from the left edge is drawn.
      // Each pass also reads sample x+1.
      for (int x=(firstVisible>0)?firstVisible-1:firstVisible; x<lastVisible; x++)
      {
        float sample1=((Float)SampleBuffer.getValue(x, index)).floatValue();
        float sample2=((Float)SampleBuffer.getValue(x+1, index)).floatValue();
        if (MiviViaJFrame.logScale.isSelected())
        {
          // Negative samples are skipped.
          if ((sample1>=0f)&&(sample2>=0f))
          {
            // Levels are in dB relative to yMax, so yMax maps to 0 dB at the top and yMin at the
            // bottom. With dbScale 20, a sample at yMax/100 gives -40 dB. A zero sample gives
            // negative infinity and is clamped to yMin below.
            sample1=(float)(dbScale*Math.log10(sample1/yMax));
            sample2=(float)(dbScale*Math.log10(sample2/yMax));
            if (sample1<yMin)                                       // ensure samples within y range
              sample1=yMin;
            if (sample2<yMin)
              sample2=yMin;
            int y1=topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(sample1-yMin)/(-yMin))+0.5);
            int y2=topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(sample2-yMin)/(-yMin))+0.5);
            // A sample above yMax gives a positive dB value and a y above topMargin, so its
            // segment is dropped rather than drawn into the top margin.
            if ((y1>=topMargin)&&(y2>=topMargin))                   // skip drawing above the plot area
            {
              g.drawLine(leftMargin+(zoomLevel>0?x*zoomLevel/16:x/sampleStep), y1,
                         leftMargin+(zoomLevel>0?(x+1)*zoomLevel/16:(x+1)/sampleStep), y2);
              if (zoomLevel>64)
                g.drawOval(leftMargin+x*zoomLevel/16-2, y1-2, 4, 4);
            }
          }
        }
        else
        {
          if ((sample1>=0)&&(sample2>=0))
          {
            int y1=topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(sample1-yMin)/(yMax-yMin))+0.5);
            int y2=topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(sample2-yMin)/(yMax-yMin))+0.5);
            if ((y1>=topMargin)&&(y2>=topMargin))                   // skip drawing above the plot area
            {
              g.drawLine(leftMargin+(zoomLevel>0?x*zoomLevel/16:x/sampleStep), y1,
                         leftMargin+(zoomLevel>0?(x+1)*zoomLevel/16:(x+1)/sampleStep), y2);
              if (zoomLevel>64)
                g.drawOval(leftMargin+x*zoomLevel/16-2, y1-2, 4, 4);
            }
          }
        }
      }
    }
  }

/**
 * Draws a horizontal line at a reference Y value and labels it with the appropriate value.
 * @param refValue the reference value to be drawn, in the plot's linear unit
 * @param yMax the max Y value
 * @param index selects the horizontal position of the label
 * @param g the context where the line and label will be drawn
 */
  private void drawReferenceLine(float refValue, float yMax, int index, Graphics2D g)
  {
    if (visibleCount>1)
      if (MiviViaJFrame.logScale.isSelected())                      // logarithmic scale
      {
        // The log branch reads the fields this.yMax and this.yMin, not the yMax parameter.
        float refMax=this.yMax;
        if (refMax==0f)                                              // prevents division by 0
          refMax=1f;
        if (refMax<=yMin)                                            // prevents division by a negative value
          refMax=yMin+1f;
        float val;
        if (refValue>0f)
          val=(float)(dbScale*Math.log10(refValue/refMax));
        else
          if (refValue==0f)
            val=this.yMin;
          else
            val=this.yMin-1f;
        // Only levels strictly above yMin and at or below 0 dB get a line. Zero and negative
        // reference values map to yMin or below and are never drawn.
        if ((val>yMin)&&(val<=0f))
        {
          int y=topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(val-yMin)/(-yMin))+0.5);
          if (y>=topMargin)
          {
            g.drawLine(viewX+leftMargin, y, viewX+viewWidth-rightMargin, y);
            char[] s=String.format("%.1f", val).toCharArray();
            g.drawChars(s, 0, s.length, index*10*paintGraphics.getFont().getSize()+viewX+leftMargin+5, y);
          }
        }
      }
      else                                                            // linear scale
      {
        if (refValue>=0f)
        {
          // The linear mapping assumes yMin is 0, as updateScale sets for the linear scale.
          int y=topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-refValue/yMax)+0.5);
          if (y>=topMargin)
          {
            g.drawLine(viewX+leftMargin, y, viewX+viewWidth-rightMargin, y);
            char[] s=UnitConverter.formatValueFixed(refValue, SampleBuffer.unit).toCharArray();
            g.drawChars(s, 0, s.length, index*10*paintGraphics.getFont().getSize()+viewX+leftMargin+5, y);
          }
        }
      }
  }

/**
 * Draws a horizontal line at a reference Y value and labels it with the appropriate value.
 * @param value the value at which to draw the reference or marker line
 * @param valueMax the maximum value visible on chart
 * @param valueMin the minimum value visible on chart
 * @param labelAbove <code>true</code> places the label just above the line, <code>false</code> just below it
 * @param g the context where the line and label will be drawn
 */
  private void drawMarker(float value, float valueMax, float valueMin, boolean labelAbove, Graphics2D g)
  {
    if (visibleCount>1)
    {
      if (valueMax==0f)                                              // prevents division by 0
        valueMax=1f;
      if (valueMax<=valueMin)                                        // prevents division by a negative value
        valueMax=valueMin+1f;
      // Negative values are not drawn.
      if (value>=0)
      {
        g.drawLine(viewX+leftMargin, topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(value-valueMin)/(valueMax-valueMin))+0.5),
                   viewX+viewWidth-rightMargin, topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(value-valueMin)/(valueMax-valueMin))+0.5));
        // The label sits 50 font sizes right of the plot's left edge, which is 550 pixels at 11
        // points. When labelAbove is true its baseline is 3 pixels above the line; when
        // false, one font height below.
        g.drawChars(Float.toString(value).toCharArray(), 0, Float.toString(value).toCharArray().length,
                    50*paintGraphics.getFont().getSize()+viewX+leftMargin+5,
                    topMargin+(int)((getHeight()-bottomMargin-topMargin)*(1.0-(value-valueMin)/(valueMax-valueMin))+0.5)+
                           (labelAbove?-3:paintGraphics.getFont().getSize()+1));
      }
    }
  }

/**
 * Increments the zoom level.
 */
  public final void zoomIn()
  {
    if (zoomLevel==0)                                               // zoom level < 1x
    {
      zoomLevel=1;
      setPreferredSize(new Dimension(leftMargin+rightMargin+sampleCount/16, getPreferredSize().height));
      scrollPending=true;
      pendingScrollRect.setBounds(leftMargin+rightMargin+zoomLevel*sampleCount/2, viewRect.y+viewRect.height, viewRect.width, viewRect.height);
      revalidate();
      repaint();
    }
    else                                                            // zoom level >= 1x
      if (zoomLevel<1024)
      {
        // Doubling from 1 reaches at most 1024 (64x), the largest level the grid spacing allows.
        zoomLevel<<=1;
        // Keeps the sample at the view centre centred after doubling. The old centre viewX+w/2
        // moves to 2*viewX+w, so the new left edge is 2*viewX+w/2. With viewX=100 and w=600, the
        // centre 400 becomes 800 and the new left edge is 500.
        pendingScrollRect.setBounds((int)(viewRect.x*2.0+viewRect.width/2.0), viewRect.y+viewRect.height, viewRect.width, viewRect.height);
        setPreferredSize(new Dimension(leftMargin+rightMargin+zoomLevel*sampleCount/16, getPreferredSize().height));
        scrollPending=true;
        revalidate();
        repaint();
      }
  }

/**
 * Decrements the zoom level.
 */
  public final void zoomOut()
  {
    if (zoomLevel>1)                                                // zoom level >= 1x
    {
      zoomLevel>>=1;
      // This is the inverse of the zoom-in scroll. The centre viewX+w/2 halves to viewX/2+w/4,
      // giving a left edge of viewX/2-w/4. With viewX=500 and w=600, the centre 800 becomes 400
      // and the left edge is 100. Near the start of the plot the result can be negative.
      pendingScrollRect.setBounds((int)((viewRect.x/2.0-viewRect.width/4.0)), viewRect.y-viewRect.height, viewRect.width, viewRect.height);
      setPreferredSize(new Dimension(leftMargin+rightMargin+zoomLevel*sampleCount/16, getPreferredSize().height));
      scrollPending=true;
      revalidate();
      repaint();
    }
    else
      if ((SampleBuffer.count/16)>viewWidth-leftMargin-rightMargin) // zoom level < 1x
      {
        zoomLevel=0;
        // Adding one makes count/sampleStep smaller than the plot width. For example, 20000
        // samples on 640 pixels give sampleStep 32 and a width of 625 pixels.
        sampleStep=SampleBuffer.count/(viewWidth-leftMargin-rightMargin)+1;
        // Sized from the nominal sampleCount; paintComponent later widens the panel from the
        // actual count.
        setPreferredSize(new Dimension(leftMargin+rightMargin+sampleCount/sampleStep+1, getPreferredSize().height));
        scrollPending=true;
        revalidate();
        repaint();
      }
  }

/**
 * Displays a tooltip that contains the data values under the cursor.
 * @param p the <code>Point</code> at which the mouse cursor is currently located
 */
  private void showTooltip(Point p)
  {
    int indexUnderMouse;
    // Inverts the mapping x*zoomLevel/16 (or x/sampleStep), rounding to the nearest sample. At
    // zoomLevel 32, a pointer at x=150 with leftMargin 50 picks sample 50. Positions outside the
    // visible plot area give -1, which hides the tooltip.
    indexUnderMouse=((p.x>=viewX+leftMargin) && (p.x<=viewX+viewWidth-rightMargin)?
                                         (zoomLevel>0?(int)((float)(16*(p.x-leftMargin))/zoomLevel+0.5f):(int)((float)(p.x-leftMargin)*sampleStep+0.5f)):-1);
    // The bounds check must come before any getValue call below.
    if ((indexUnderMouse>=0) && (indexUnderMouse<SampleBuffer.count))
    {
      if (MiviViaJFrame.logScale.isSelected())
        tooltipLabel.setText(
            "<HTML>"+
            "<i>Time:</i>\u00A0"+SampleBuffer.getValue(indexUnderMouse, 1).toString().substring(10, SampleBuffer.getValue(indexUnderMouse, 1).toString().length())+'\u00A0'+
            "<BR><i>Date:</i>\u00A0"+SampleBuffer.getValue(indexUnderMouse, 1).toString().substring(0, 8)+'\u00A0'+
            (MiviViaJFrame.showIso.isSelected()?"<BR>\u00A0<i>ISO:</i>\u00A0"+String.format("%.1f", (float)(dbScale*Math.log10(((Float)SampleBuffer.getValue(indexUnderMouse, 5)).floatValue()/SampleBuffer.getIsoMax()))).replace(',', '.')+'\u00A0'+"dB\u00A0":"")+
            (MiviViaJFrame.showAvg.isSelected()?"<BR>\u00A0<i>AVG:</i>\u00A0"+(((Float)SampleBuffer.getValue(indexUnderMouse, 6)).floatValue()>=0?
                                           String.format("%.1f", (float)(dbScale*Math.log10(((Float)SampleBuffer.getValue(indexUnderMouse, 6)).floatValue()/SampleBuffer.getIsoMax()))).replace(',', '.')+'\u00A0'+"dB\u00A0":"n/a\u00A0"):"")+
            (MiviViaJFrame.showX.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0"+String.format("%.1f", (float)(dbScale*Math.log10(((Float)SampleBuffer.getValue(indexUnderMouse, 2)).floatValue()/SampleBuffer.getIsoMax()))).replace(',', '.')+'\u00A0'+"dB\u00A0":"")+
            (MiviViaJFrame.showY.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0"+String.format("%.1f", (float)(dbScale*Math.log10(((Float)SampleBuffer.getValue(indexUnderMouse, 3)).floatValue()/SampleBuffer.getIsoMax()))).replace(',', '.')+'\u00A0'+"dB\u00A0":"")+
            (MiviViaJFrame.showZ.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0"+String.format("%.1f", (float)(dbScale*Math.log10(((Float)SampleBuffer.getValue(indexUnderMouse, 4)).floatValue()/SampleBuffer.getIsoMax()))).replace(',', '.')+'\u00A0'+"dB\u00A0":"")+
            (MiviViaJFrame.showTemperature.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0"+String.format("%.1f", SampleBuffer.getValue(indexUnderMouse, 7))+'\u00A0'+(MiviViaJFrame.temperatureUnit==0?"°C":"°F")+'\u00A0':"")+
            "</HTML>");
      else
        tooltipLabel.setText(
            "<HTML>"+
            "<i>Time:</i>\u00A0"+SampleBuffer.getValue(indexUnderMouse, 1).toString().substring(10, SampleBuffer.getValue(indexUnderMouse, 1).toString().length())+'\u00A0'+
            "<BR><i>Date:</i>\u00A0"+SampleBuffer.getValue(indexUnderMouse, 1).toString().substring(0, 8)+'\u00A0'+
            (MiviViaJFrame.showIso.isSelected()?"<BR>\u00A0<i>ISO:</i>\u00A0"+UnitConverter.formatValueFixed(((Float)SampleBuffer.getValue(indexUnderMouse, 5)).floatValue(), SampleBuffer.unit)+'\u00A0'+Monitor.unitLabels[SampleBuffer.unit].replace('$', '2')+'\u00A0':"")+
            (MiviViaJFrame.showAvg.isSelected()?"<BR>\u00A0<i>AVG:</i>\u00A0"+(((Float)SampleBuffer.getValue(indexUnderMouse, 6)).floatValue()>=0?
                                           UnitConverter.formatValueFixed(((Float)SampleBuffer.getValue(indexUnderMouse, 6)).floatValue(), SampleBuffer.unit)+'\u00A0'+Monitor.unitLabels[SampleBuffer.unit].replace('$', '2')+'\u00A0':"n/a\u00A0"):"")+
            (MiviViaJFrame.showX.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0"+UnitConverter.formatValueFixed(((Float)SampleBuffer.getValue(indexUnderMouse, 2)).floatValue(), SampleBuffer.unit)+'\u00A0'+Monitor.unitLabels[SampleBuffer.unit].replace('$', '2')+'\u00A0':"")+
            (MiviViaJFrame.showY.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0"+UnitConverter.formatValueFixed(((Float)SampleBuffer.getValue(indexUnderMouse, 3)).floatValue(), SampleBuffer.unit)+'\u00A0'+Monitor.unitLabels[SampleBuffer.unit].replace('$', '2')+'\u00A0':"")+
            (MiviViaJFrame.showZ.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0"+UnitConverter.formatValueFixed(((Float)SampleBuffer.getValue(indexUnderMouse, 4)).floatValue(), SampleBuffer.unit)+'\u00A0'+Monitor.unitLabels[SampleBuffer.unit].replace('$', '2')+'\u00A0':"")+
            (MiviViaJFrame.showTemperature.isSelected()?"<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0"+String.format("%.1f", SampleBuffer.getValue(indexUnderMouse, 7))+'\u00A0'+(MiviViaJFrame.temperatureUnit==0?"°C":"°F")+'\u00A0':"")+
            "</HTML>");
      // Converts to screen coordinates and places the window 16 pixels right of and below the
      // pointer.
      p.x+=getLocationOnScreen().x+16;
      p.y+=getLocationOnScreen().y+16;
      tooltipWindow.pack();
      tooltipWindow.setLocation(p);
      tooltipWindow.setVisible(true);
      repaint();
    }
    else
      hideTooltip();
  }

/**
 * Hides the tooltip from screen.
 */
  private void hideTooltip()
  {
    // dispose hides the window; showTooltip shows it again with setVisible.
    tooltipWindow.dispose();
    repaint();
  }

/**
 * <p><code>MouseListener</code> implementation</p>
 * <p>Called when the mouse is clicked on the component.</p>
 */
  @Override
  public final void mouseClicked(MouseEvent e)
  {
  }

/**
 * <p><code>MouseListener</code> implementation</p>
 * <p>Called when one of the mouse buttons is pressed.</p>
 */
  @Override
  public final void mousePressed(MouseEvent e)
  {
    lastMousePoint=e.getPoint();
    // Tests against the whole panel width, not just the visible area.
    if ((lastMousePoint.x<leftMargin) || (lastMousePoint.x>getWidth()-1-rightMargin) ||
        (lastMousePoint.y<topMargin) || (lastMousePoint.y>getHeight()-1-bottomMargin))
    {
      // A value of -1 marks no selection.
      if ((selectionStart!=-1) || (selectionEnd!=-1))              // reset selection if mouse is not inside the plot area
      {
        selectionStart=-1;
        selectionEnd=-1;
        repaint();
      }
    }
    else
      if ((selectionStart!=lastMousePoint.x) || (selectionEnd!=lastMousePoint.x))
      {
        selectionStart=lastMousePoint.x;
        selectionEnd=lastMousePoint.x;
        repaint();
      }
  }

/**
 * <p><code>MouseListener</code> implementation</p>
 * <p>Called when then mouse button is released.</p>
 */
  @Override
  public final void mouseReleased(MouseEvent e)
  {
  }

/**
 * <p><code>MouseListener</code> implementation</p>
 * <p>Called when the mouse enters the component.</p>
 */
  @Override
  public final void mouseEntered(MouseEvent e)
  {
    showTooltip(e.getPoint());
  }

/**
 * <p><code>MouseListener</code> implementation</p>
 * <p>Called when the mouse leaves the component.</p>
 */
  @Override
  public final void mouseExited(MouseEvent e)
  {
    hideTooltip();
  }

/**
 * <p><code>MouseMotionListener</code> implementation</p>
 * <p>Called when the mouse moved inside the component while a button is pressed.</p>
 */
  @Override
  public final void mouseDragged(MouseEvent e)
  {
    showTooltip(e.getPoint());
    // This is also true for -1, so a drag that began outside the plot area makes no selection. A
    // drag that leaves the plot area keeps its last end.
    if (selectionStart<leftMargin)             // we must have clicked outside the plot area
    {
      selectionStart=-1;
      selectionEnd=-1;
    }
    else
    {
      lastMousePoint=e.getPoint();
      if ((lastMousePoint.x<leftMargin) || (lastMousePoint.x>getWidth()-1-rightMargin) ||
          (lastMousePoint.y<topMargin) || (lastMousePoint.y>getHeight()-1-bottomMargin))
        return;
      selectionEnd=lastMousePoint.x;
      repaint();
    }
  }

/**
 * <p><code>MouseMotionListener</code> implementation</p>
 * <p>Called when the mouse moved inside the component without any button pressed.</p>
 */
  @Override
  public final void mouseMoved(MouseEvent e)
  {
    showTooltip(e.getPoint());
  }

/**
 * <p><code>MouseWheelListener</code> implementation</p>
 * <p>Called when the wheel is moved.</p>
 */
  @Override
  public final void mouseWheelMoved(MouseWheelEvent e)
  {
  }

/**
 * Updates the scale of the vertical axes.
 */
  public final void updateScale()
  {
    // update the range according to the minimum and maximum temperatures we have
    float temperatureMin, temperatureMax, temperatureAvg;
    temperatureMax=SampleBuffer.getTempMax();
    temperatureMin=SampleBuffer.getTempMin();
    temperatureAvg=(temperatureMax+temperatureMin)/2;
    float temperatureRange;
    temperatureRange=temperatureMax-temperatureMin;
    // Sets the temperature axis span from the data range. Below a 1-degree range it spreads ±2
    // around the average, below 10 degrees ±7, otherwise half the range plus 5. The spread is
    // doubled when temperatureUnit is 1 (labelled °F), and the result is truncated to whole
    // degrees. For example, an average of 21.3 with a 0.5 span gives 19 to 23.
    if(temperatureRange<1)
    {
      rangeMax=(int)(temperatureAvg+2f*(MiviViaJFrame.temperatureUnit+1)+0.5f);
      rangeMin=(int)(temperatureAvg-2f*(MiviViaJFrame.temperatureUnit+1)+0.5f);
    }
    else if(temperatureRange<10)
    {
      rangeMax=(int)(temperatureAvg+7f*(MiviViaJFrame.temperatureUnit+1)+0.5f);
      rangeMin=(int)(temperatureAvg-7f*(MiviViaJFrame.temperatureUnit+1)+0.5f);
    }
    else
    {
      rangeMax=(int)(temperatureAvg+(temperatureRange/2+5f)*(MiviViaJFrame.temperatureUnit+1)+0.5f);
      rangeMin=(int)(temperatureAvg-(temperatureRange/2+5f)*(MiviViaJFrame.temperatureUnit+1)+0.5f);
    }
    if (!MiviViaJFrame.logScale.isSelected())      // linear scale
    {
      yMin=0f;
      yMax=SampleBuffer.getIsoMax();
      // Replaces zero so the log10 below stays finite.
      if (yMax==0f)
        yMax=.005f;
      if (yMax<1f)                               // 0<x<1
      {
        // For 0<yMax<1, exp is one below the power of the leading digit: 0.37 has log10 -0.43, so
        // exp=-1. This gives format "%.2f" and a left margin of (1+4)*6=30 pixels, wide enough for
        // the longer labels.
        int exp=(int)(Math.log10(yMax)-1);
        // Rounds up to the next multiple of 10^exp, always strictly above the data. For example,
        // 0.37 becomes 0.4 and an exact 0.4 becomes 0.5. With an ISO max of 0, the .005 substitute
        // gives exp=-3 and a max of 0.001.
        yMax=(((int)(SampleBuffer.getIsoMax()/(float)Math.pow(10, exp)+1f))*(float)Math.pow(10, exp));
        leftMargin=(-exp+4)*6;
        labelFormat="%."+(-exp+1)+"f";
      }
      else
      {                                          // x>=1
        // For yMax>=1, a value of 372 gives exp=2, a rounded max of 400, format "%.0f" and a
        // 24-pixel left margin. A value of 3.7 gives exp=0, a max of 4.0 and format "%.1f".
        int exp=(int)Math.log10(yMax);
        yMax=(((int)(SampleBuffer.getIsoMax()/(float)Math.pow(10, exp)+1f))*(float)Math.pow(10, exp));
        if (exp==0)
        {
          leftMargin=24;
          labelFormat="%.1f";
        }
        else
        {
          leftMargin=(exp+2)*6;
          labelFormat="%.0f";
        }
      }
    }
    else                                         // logarithmic scale
    {
      if (UnitConverter.unitLabel(SampleBuffer.sensorType).endsWith("2"))
        dbScale=10f;
      else
        dbScale=20f;
      yMax=SampleBuffer.getIsoMax();
      yMin=SampleBuffer.getIsoMin();
      // A non-positive extreme would make the logarithm undefined, so a fixed -100 dB floor is
      // used until both extremes are positive.
      if ((yMax<=0) || (yMin<=0))              // initial default scale
        yMin=-100f;
      else                                     // ensure scale includes the minimum value
      {
        // The min/max ratio in dB; with dbScale 20, a ratio of 0.001 gives -60.
        yMin=(float)(dbScale*Math.log10(SampleBuffer.getIsoMin()/SampleBuffer.getIsoMax()));
        // Rounds the dB span down to a multiple of 10 with at least one step of headroom. For
        // example, -37 becomes -40 and an exact -60 becomes -70.
        yMin=(((int)(-yMin)/10+1)*-10f);       // round down to the next multiple of 10 dB
        if (yMin<-100f)                        // never go below -100 dB
          yMin=-100f;
      }
      leftMargin=21;
      labelFormat="%d";
    }
  }

/**
 * Returns a <code>BufferedImage</code> containing a copy of the visible part of this panel.
 * @param forPrintOrExport if <code>true</code> draws on a white background with dark lines and labels
 * @return the <code>BufferedImage</code> that was created
 */
  final BufferedImage renderImage(boolean forPrintOrExport)
  {
    // The image covers the whole panel, but drawContents paints only the strip at viewX from the
    // last paint, which is then cut out. The unpainted TYPE_INT_RGB background is black, matching
    // the screen when forPrintOrExport is false.
    BufferedImage bi=new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g=bi.createGraphics();
    drawContents(g, forPrintOrExport);
    g.dispose();
    return bi.getSubimage(viewX, 0, viewWidth, bi.getHeight());
  }
}
