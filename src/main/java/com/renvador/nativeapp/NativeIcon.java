/*
 * Draws one of a fixed set of outline icons, chosen by a name string, in a single colour inside
 * the largest square that fits the view, centred. Each draw builds a fresh Path on a 24-unit grid
 * and strokes it with a rounded pen. Any name that matches no case gets a page shape with a folded
 * corner and two text lines. The view is hidden from accessibility services, so any spoken label
 * has to come from the views around it.
 */
package com.renvador.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NativeIcon extends View {
    private final String name;
    private final int color;
    /**
     * Reused across draws: onDraw resets its colour and stroke settings every time, so nothing set
     * elsewhere carries over.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    NativeIcon(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
        // The icon itself is never announced by screen readers.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 100x60 view gives size 60, a translation of (20,0) and a scale of 2.5, so
        // grid point (24,24) lands at pixel (80,60).
        float size = Math.min(getWidth(), getHeight());
        // Icons are drawn on a 24x24 grid centred in the view.
        canvas.save(); canvas.translate((getWidth()-size)/2f,(getHeight()-size)/2f); canvas.scale(size/24f,size/24f);
        // The stroke width is in grid units, so it scales too: at scale 2.5 the 1.7 width is drawn
        // 4.25 px wide.
        p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (name) {
            case "back": path.moveTo(15,4); path.lineTo(7,12); path.lineTo(15,20); break;
            case "home": path.moveTo(3,10); path.lineTo(12,3); path.lineTo(21,10); path.moveTo(5,9); path.lineTo(5,21); path.lineTo(19,21); path.lineTo(19,9); path.moveTo(10,21); path.lineTo(10,14); path.lineTo(14,14); path.lineTo(14,21); break;
            // The lens is drawn straight away with the same transform and paint, so the path only
            // adds the handle.
            case "search": canvas.drawCircle(10.5f,10.5f,6.5f,p); path.moveTo(16,16); path.lineTo(21,21); break;
            case "book": path.moveTo(12,5); path.quadTo(8,2,3,4); path.lineTo(3,20); path.quadTo(8,18,12,21); path.quadTo(16,18,21,20); path.lineTo(21,4); path.quadTo(16,2,12,5); path.lineTo(12,21); break;
            case "bookmark": path.moveTo(6,3); path.lineTo(18,3); path.lineTo(18,21); path.lineTo(12,16); path.lineTo(6,21); path.close(); break;
            case "folder": path.moveTo(3,6); path.lineTo(10,6); path.lineTo(12,9); path.lineTo(21,9); path.lineTo(21,20); path.lineTo(3,20); path.close(); break;
            case "download": path.moveTo(12,3); path.lineTo(12,16); path.moveTo(7,11); path.lineTo(12,16); path.lineTo(17,11); path.moveTo(4,17); path.lineTo(4,21); path.lineTo(20,21); path.lineTo(20,17); break;
            case "classes": path.moveTo(2,9); path.lineTo(12,4); path.lineTo(22,9); path.lineTo(12,14); path.close(); path.moveTo(6,11); path.lineTo(6,17); path.quadTo(12,21,18,17); path.lineTo(18,11); path.moveTo(22,9); path.lineTo(22,16); break;
            case "arrow": path.moveTo(6,18); path.lineTo(18,6); path.moveTo(8,6); path.lineTo(18,6); path.lineTo(18,16); break;
            // Draws three bars at y = 5, 12 and 19.
            case "menu": for(int y=5;y<=19;y+=7){path.moveTo(3,y);path.lineTo(21,y);} break;
            default: path.moveTo(5,3); path.lineTo(15,3); path.lineTo(20,8); path.lineTo(20,21); path.lineTo(5,21); path.close(); path.moveTo(15,3); path.lineTo(15,8); path.lineTo(20,8); path.moveTo(8,12); path.lineTo(17,12); path.moveTo(8,16); path.lineTo(17,16);
        }
        // restore undoes the translate and scale, so later drawing on this canvas is not shifted
        // or scaled.
        canvas.drawPath(path,p); canvas.restore();
    }
}
