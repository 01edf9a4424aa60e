/*
 * Declares the callback used to draw a single week-view event onto a canvas.
 */
package com.alamkanak.weekview;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface EventRenderer {
	void renderEvent(WeekViewEvent event, Canvas canvas, RectF currentRect, RectF fullRect);
}
