/*
 * The LineChart constructor builds a complete line chart by hand. It sets the base chart's
 * defaults, then creates and links the shared ViewPortHandler, legend, axes, transformers, axis
 * renderers, highlighter, touch listener and line renderer. The left transformer serves both the
 * left Y axis and the X axis renderer. The touch listener edits the view port's touch matrix
 * directly. Fling limits and display metrics are stored in static ChartUtils fields before the
 * convertDpToPixel calls that follow. onDetachedFromWindow releases the line renderer's offscreen
 * bitmap and canvas.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ViewConfiguration;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.BarLineChartBase;
import unnamed.BarLineChartTouchListener;
import unnamed.ChartAnimator;
import unnamed.ChartHighlighter;
import unnamed.ChartUtils;
import unnamed.DataRenderer;
import unnamed.DefaultValueFormatter;
import unnamed.Description;
import unnamed.DoublePoint;
import unnamed.FloatPoint;
import unnamed.Legend;
import unnamed.LegendEntry;
import unnamed.LegendRenderer;
import unnamed.LineChartRenderer;
import unnamed.LineData;
import unnamed.ObjectPool;
import unnamed.Transformer;
import unnamed.ViewPortHandler;
import unnamed.XAxis;
import unnamed.XAxisRenderer;
import unnamed.XBounds;
import unnamed.YAxis;
import unnamed.YAxisRenderer;

public class LineChart extends BarLineChartBase {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        logEnabled = false;
        data = null;
        highlightPerTapEnabled = true;
        dragDecelerationEnabled = true;
        dragDecelerationFrictionCoef = 0.9f;
        defaultValueFormatter = new DefaultValueFormatter(0);
        touchEnabled = true;
        noDataText = "No chart data available.";
        // One handler is passed to the legend renderer, both transformers, every axis renderer,
        // the line renderer and, through its touch matrix, the touch listener, so they all work
        // against the same content bounds.
        ViewPortHandler viewPortHandler = new ViewPortHandler();
        this.viewPortHandler = viewPortHandler;
        extraTopOffset = 0.0f;
        extraRightOffset = 0.0f;
        extraBottomOffset = 0.0f;
        extraLeftOffset = 0.0f;
        offsetsCalculated = false;
        maxHighlightDistance = 0f;
        jobs = new ArrayList<>();
        unbind = false;

        // Lets the view's own draw pass run so the chart can paint itself.
        setWillNotDraw(false);
        animator = new ChartAnimator();

        Context viewContext = getContext();
        // With no context, the unscaled static ViewConfiguration limits are used and
        // displayMetrics keeps whatever it held. With a context, the density-scaled limits and the
        // screen metrics are stored in static ChartUtils fields that every chart shares.
        if (viewContext == null) {
            ChartUtils.minimumFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
            ChartUtils.maximumFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        } else {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(viewContext);
            ChartUtils.minimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
            ChartUtils.maximumFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
            ChartUtils.displayMetrics = viewContext.getResources().getDisplayMetrics();
        }

        maxHighlightDistance = ChartUtils.convertDpToPixel(500f);
        Description description = new Description();
        description.text = "Description Label";
        description.textAlign = Paint.Align.RIGHT;
        description.textSize = ChartUtils.convertDpToPixel(8f);
        this.description = description;
        Legend legend = new Legend();

        legend.entries = new LegendEntry[]{};
        legend.horizontalAlignment = 1;
        legend.verticalAlignment = 3;
        legend.orientation = 1;
        legend.direction = 1;
        legend.form = 4;
        // Form size and spacing are plain numbers here, while text size and the x and y offsets
        // are converted from dp to pixels.
        legend.formSize = 8f;
        legend.formLineWidth = 3f;
        legend.xEntrySpace = 6f;
        legend.formToTextSpace = 5f;
        legend.stackSpace = 3f;
        legend.maxSizePercent = 0.95f;
        legend.neededWidth = 0f;
        legend.neededHeight = 0f;
        legend.calculatedLabelSizes = new ArrayList<>(16);
        legend.calculatedLabelBreakPoints = new ArrayList<>(16);
        legend.calculatedLineSizes = new ArrayList<>(16);
        legend.textSize = ChartUtils.convertDpToPixel(10f);
        legend.xOffset = ChartUtils.convertDpToPixel(5f);
        legend.yOffset = ChartUtils.convertDpToPixel(3f);
        this.legend = legend;
        // The renderer gets the same Legend object that is stored in this.legend, so changes made
        // through the chart's legend are seen by the renderer.
        LegendRenderer legendRenderer = new LegendRenderer(viewPortHandler);
        legendRenderer.computedEntries = new ArrayList<>(16);
        legendRenderer.legendFontMetrics = new Paint.FontMetrics();
        legendRenderer.linePath = new Path();
        legendRenderer.legend = legend;
        Paint legendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        legendRenderer.legendLabelPaint = legendLabelPaint;
        legendLabelPaint.setTextSize(ChartUtils.convertDpToPixel(9f));
        legendLabelPaint.setTextAlign(Paint.Align.LEFT);
        legendRenderer.legendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        legendRenderer.legendFormPaint.setStyle(Paint.Style.FILL);
        this.legendRenderer = legendRenderer;

        XAxis xAxis = new XAxis();
        xAxis.labelWidth = 1;
        xAxis.labelHeight = 1;
        xAxis.yOffset = ChartUtils.convertDpToPixel(4f);
        this.xAxis = xAxis;

        descPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(ChartUtils.convertDpToPixel(12f));

        // Each Y axis gets its own transformer over the shared view port, and each axis renderer
        // is tied to its matching axis and transformer.
        axisLeft = new YAxis(1);
        axisRight = new YAxis(2);
        leftAxisTransformer = new Transformer(viewPortHandler);
        rightAxisTransformer = new Transformer(viewPortHandler);
        axisRendererLeft = new YAxisRenderer(viewPortHandler, axisLeft, leftAxisTransformer);
        axisRendererRight = new YAxisRenderer(viewPortHandler, axisRight, rightAxisTransformer);
        // The X axis renderer reuses the left transformer, so X positions are mapped through the
        // same matrix as the left Y axis.
        XAxisRenderer xAxisRenderer = new XAxisRenderer(viewPortHandler, leftAxisTransformer, xAxis);
        xAxisRenderer.renderGridLinesPath = new Path();
        xAxisRenderer.renderGridLinesBuffer = new float[2];
        xAxisRenderer.gridClippingRect = new RectF();
        xAxisRenderer.renderLimitLinesBuffer = new float[2];
        xAxisRenderer.xAxis = xAxis;
        // axisLabelPaint is read from the renderer, so the XAxisRenderer constructor must already
        // have created it; only its colour, alignment and size are set here.
        Paint axisLabelPaint = xAxisRenderer.axisLabelPaint;
        axisLabelPaint.setColor(Color.BLACK);
        axisLabelPaint.setTextAlign(Paint.Align.CENTER);
        axisLabelPaint.setTextSize(ChartUtils.convertDpToPixel(10f));
        this.xAxisRenderer = xAxisRenderer;

        // The highlighter keeps a back-reference to this chart and a reusable result list.
        ChartHighlighter chartHighlighter = new ChartHighlighter();
        chartHighlighter.highlightBuffer = new ArrayList<>();
        chartHighlighter.chart = this;
        setHighlighter(chartHighlighter);

        BarLineChartTouchListener touchListener = new BarLineChartTouchListener();
        touchListener.touchMode = 0;
        touchListener.chart = this;
        // The listener is also the gesture callback, so events recognised by the GestureDetector
        // are delivered back to it.
        touchListener.gestureDetector = new GestureDetector(getContext(), touchListener);
        touchListener.matrix = new Matrix();
        touchListener.savedMatrix = new Matrix();
        touchListener.touchStartPoint = FloatPoint.getInstance(0f, 0f);
        touchListener.touchPointCenter = FloatPoint.getInstance(0f, 0f);
        touchListener.savedXDist = 1f;
        touchListener.savedYDist = 1f;
        touchListener.savedDist = 1f;
        touchListener.decelerationLastTime = 0L;
        touchListener.decelerationCurrentPoint = FloatPoint.getInstance(0f, 0f);
        touchListener.decelerationVelocity = FloatPoint.getInstance(0f, 0f);
        // The touch listener works directly on the view port's touch matrix
        touchListener.matrix = viewPortHandler.matrixTouch;
        // Drag and pinch thresholds are stored in pixels, converted from 3 dp and 3.5 dp.
        touchListener.dragTriggerDist = ChartUtils.convertDpToPixel(3f);
        touchListener.minScalePointerDistance = ChartUtils.convertDpToPixel(3.5f);
        chartTouchListener = touchListener;
        gridBackgroundPaint = new Paint();
        gridBackgroundPaint.setStyle(Paint.Style.FILL);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(ChartUtils.convertDpToPixel(1f));

        // The renderer gets the same ChartAnimator instance the chart created above, not a copy.
        LineChartRenderer lineRenderer = new LineChartRenderer(viewPortHandler);
        lineRenderer.animator = animator;
        lineRenderer.renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineRenderer.renderPaint.setStyle(Paint.Style.FILL);
        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineRenderer.valuePaint = valuePaint;
        valuePaint.setColor(Color.rgb(63, 63, 63));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(ChartUtils.convertDpToPixel(9f));
        Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineRenderer.highlightPaint = highlightPaint;
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(2f);
        highlightPaint.setColor(Color.rgb(255, 187, 115));
        lineRenderer.xBounds = new XBounds(lineRenderer);
        lineRenderer.cubicPath = new Path();
        // ARGB_8888 stores four bytes per pixel, including alpha.
        lineRenderer.bitmapConfig = Bitmap.Config.ARGB_8888;
        lineRenderer.cubicFillPath = new Path();
        lineRenderer.lineBuffer = new float[4];
        lineRenderer.imageCaches = new HashMap<>();
        lineRenderer.circleBuffer = new float[2];
        lineRenderer.chart = this;
        Paint circlePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineRenderer.circlePaintInner = circlePaintInner;
        circlePaintInner.setStyle(Paint.Style.FILL);
        circlePaintInner.setColor(Color.WHITE);
        renderer = lineRenderer;
        maxVisibleCount = 100;
        autoScaleMinMaxEnabled = false;
        pinchZoomEnabled = false;
        doubleTapToZoomEnabled = true;
        highlightPerDragEnabled = true;
        dragEnabled = true;
        scaleXEnabled = true;
        scaleYEnabled = true;
        drawGridBackground = false;
        drawBorders = false;
        clipValuesToContent = false;
        // minOffset is set as a plain 15, not converted from dp like the sizes above.
        minOffset = 15f;
        keepPositionOnRotation = false;
        offsetsBuffer = new RectF();
        zoomMatrixBuffer = new Matrix();
        fitScreenMatrixBuffer = new Matrix();
        customViewPortEnabled = false;
        // Both visible-range points are taken from the shared DoublePoint pool and zeroed
        // explicitly instead of relying on their state in the pool.
        ObjectPool pointPool = DoublePoint.pool;
        DoublePoint lowestPoint = (DoublePoint) pointPool.get();
        lowestPoint.x = 0.0;
        lowestPoint.y = 0.0;
        lowestVisibleXPos = lowestPoint;
        DoublePoint highestPoint = (DoublePoint) pointPool.get();
        highestPoint.x = 0.0;
        highestPoint.y = 0.0;
        highestVisibleXPos = highestPoint;
        onTouchPointBuffer = new float[2];
    }

    /**
     * Casts the base chart's data field. It returns null until data is set, because the
     * constructor leaves data null, and any value that is not LineData throws ClassCastException.
     */
    public LineData getLineData() {
        return (LineData) data;
    }

    @Override
    public final void onDetachedFromWindow() {
        DataRenderer dataRenderer = renderer;
        if (dataRenderer != null) {
            if (dataRenderer instanceof LineChartRenderer) {
                LineChartRenderer lineRenderer = (LineChartRenderer) dataRenderer;
                Canvas canvas = lineRenderer.bitmapCanvas;
                if (canvas != null) {
                    // Detaching first means the canvas no longer points at a bitmap that is
                    // recycled a few lines later.
                    canvas.setBitmap(null);
                    lineRenderer.bitmapCanvas = null;
                }
                Reference<Bitmap> reference = lineRenderer.drawBitmap;
                if (reference != null) {
                    // The bitmap is weakly held, so the collector may already have cleared it.
                    Bitmap bitmap = reference.get();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    lineRenderer.drawBitmap.clear();
                    lineRenderer.drawBitmap = null;
                }
            }
        }
        // The superclass call comes last, after the renderer's bitmap resources are released.
        super.onDetachedFromWindow();
    }
}
