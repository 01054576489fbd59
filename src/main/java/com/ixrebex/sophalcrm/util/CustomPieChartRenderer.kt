/*
 * Extends the pie chart renderer so that, after the library draws its values, a filled dot of
 * circleRadius is painted where each slice's value line starts. It repeats the library's own angle
 * and radius math for each entry. One running index walks all data sets in order, matching the
 * chart's flattened drawAngles and absoluteAngles arrays.
 */
package com.ixrebex.sophalcrm.util

import android.graphics.Canvas

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet
import com.github.mikephil.charting.renderer.PieChartRenderer
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Utils
import kotlin.math.cos
import kotlin.math.sin

class CustomPieChartRenderer(pieChart: PieChart, val circleRadius: Float) :
    PieChartRenderer(pieChart, pieChart.animator, pieChart.viewPortHandler) {

    // Draws a dot where each slice's value line starts
    override fun drawValues(c: Canvas) {
        super.drawValues(c)
        val center = mChart.centerCircleBox

        // get whole the radius
        val radius = mChart.radius
        var rotationAngle = mChart.rotationAngle
        val drawAngles = mChart.drawAngles
        val absoluteAngles = mChart.absoluteAngles
        val phaseX = mAnimator.phaseX
        val phaseY = mAnimator.phaseY

        // Half the ring width: with radius 100 and holeRadius 50 this is 25.
        val roundedRadius =
            (radius - radius * mChart.holeRadius / 100) / 2f
        val holeRadiusPercent = mChart.holeRadius / 100f
        var labelRadiusOffset = radius / 10f * 3.6f

        if (mChart.isDrawHoleEnabled) {
            labelRadiusOffset = (radius - radius * holeRadiusPercent) / 2f
            // When rounded slices are not drawn under the hole, the start angle shifts by the arc
            // angle of roundedRadius, for example 25 * 360 / (2π * 100) ≈ 14.3 degrees.
            if (!mChart.isDrawSlicesUnderHoleEnabled && mChart.isDrawRoundedSlicesEnabled) {

                // Add padding for rounded slice
                rotationAngle += roundedRadius * 360 / (Math.PI * 2 * radius).toFloat()
            }
        }
        val labelRadius = radius - labelRadiusOffset
        val dataSets: List<IPieDataSet> = mChart.data.dataSets
        c.save()
        // cnt counts entries across every data set, so it indexes drawAngles and absoluteAngles in
        // their single flattened order.
        var cnt = 0
        for (i in dataSets.indices) {
            val dataSet: IPieDataSet = dataSets[i]
            val sliceSpace: Float = getSliceSpace(dataSet)
            val entryCount: Int = dataSet.getEntryCount()
            for (j in 0 until entryCount) {
                val initialAngle = if (cnt == 0) 0f else absoluteAngles[cnt - 1] * phaseX
                val sliceAngle: Float = drawAngles[cnt]
                val sliceSpaceMiddleAngle = sliceSpace / (Utils.FDEG2RAD * labelRadius)
                // Midpoint of the slice less half the gap. A second slice that starts at 90
                // degrees, is 90 degrees wide and has no slice space gives 135.
                val angle = initialAngle + (sliceAngle - sliceSpaceMiddleAngle / 2f) / 2f

                // Data sets whose value line color is COLOR_NONE get no dot, but cnt still
                // advances past their entries.
                if (dataSet.getValueLineColor() != ColorTemplate.COLOR_NONE) {
                    val transformedAngle = rotationAngle + angle * phaseY
                    val jx = transformedAngle.toDouble() * Utils.FDEG2RAD
                    val sliceXBase = cos(jx).toFloat()
                    val sliceYBase = sin(jx).toFloat()

                    val valueLinePart1DoublePos: Float = dataSet.getValueLinePart1OffsetPercentage() / 100f
                    // With a hole, the offset percentage is measured across the ring. Radius 100,
                    // a 50 percent hole and a 75 percent offset give 50 + 50 * 0.75 = 87.5.
                    val line1Radius: Float = if (mChart.isDrawHoleEnabled) radius * holeRadiusPercent + (radius - radius * holeRadiusPercent) * valueLinePart1DoublePos else radius * valueLinePart1DoublePos

                    val sliceXCircleBox = line1Radius * sliceXBase + center.x
                    val sliceYCircleBox = sliceYBase * line1Radius + center.y

                    if (dataSet.isUsingSliceColorAsValueLineColor()) {
                        mRenderPaint.color = dataSet.getColor(j)
                    }
                    c.drawCircle(
                        sliceXCircleBox,
                        sliceYCircleBox,
                        (this.circleRadius),
                        mRenderPaint
                    )
                }
                cnt++
            }
        }
        // Returns the pooled point obtained from centerCircleBox.
        MPPointF.recycleInstance(center)
        c.restore()
    }
}
