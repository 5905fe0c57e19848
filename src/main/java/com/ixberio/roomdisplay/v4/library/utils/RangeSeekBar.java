/*
 * Values are held internally as doubles and turned back into T only when the listener is told. A
 * touch goes through three steps. On down, nearestThumb picks a thumb into _pressedThumb. Moves
 * shift that thumb through toValue, which maps pixels to values linearly. Up applies the final
 * position and reports it. _pressedThumb links those steps and also picks the fill colour onDraw
 * gives each thumb. toScreen and toValue share the same padded span, with one thumb radius of
 * inset at each end, so drawing and touch agree.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A bar with two thumbs that select a range between a fixed minimum and maximum. Both thumbs are
 * drawn, not taken from drawables. Dragging moves the nearer thumb; the listener hears of the
 * change on release, or on every move with setNotifyWhileDragging(true).
 *
 * @param <T> Integer, Long, Short, Byte, Float or Double
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Gets the selection converted by toNumber into the bar's own number type.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int TRACK_COLOR = 0xFFBDBDBD;
    private static final int RANGE_COLOR = 0xFF33B5E5;
    private static final int THUMB_COLOR = 0xFFFFFFFF;

    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    /**
     * Kept only for its runtime class, which toNumber checks to choose the conversion.
     */
    private final T _absoluteMinValue;
    private final double _absoluteMin;
    private final double _absoluteMax;
    /**
     * When absolute min <= max, every path keeps absoluteMin <= selectedMin <= selectedMax <=
     * absoluteMax.
     */
    private double _selectedMin;
    private double _selectedMax;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _density;
    private final float _thumbRadius;
    private final float _lineHeight;

    /**
     * NO_THUMB between gestures, so a MOVE or UP with no prior DOWN changes nothing.
     */
    private int _pressedThumb = NO_THUMB;
    private boolean _notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> _listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        _absoluteMinValue = absoluteMinValue;
        _absoluteMin = absoluteMinValue.doubleValue();
        _absoluteMax = absoluteMaxValue.doubleValue();
        _selectedMin = _absoluteMin;
        _selectedMax = _absoluteMax;
        _density = context.getResources().getDisplayMetrics().density;
        _thumbRadius = 12 * _density;
        _lineHeight = 4 * _density;
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean flag) {
        _notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        _listener = listener;
    }

    /**
     * Moves the left thumb without notifying the listener. A value past the right thumb takes the
     * right thumb along, so the order of two set calls does not matter.
     */
    public void setSelectedMinValue(T value) {
        _selectedMin = clamp(value.doubleValue());
        _selectedMax = Math.max(_selectedMax, _selectedMin);
        invalidate();
    }

    /**
     * Moves the right thumb without notifying the listener, taking the left thumb along if needed.
     */
    public void setSelectedMaxValue(T value) {
        _selectedMax = clamp(value.doubleValue());
        _selectedMin = Math.min(_selectedMin, _selectedMax);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200 dp only when the parent sets no limit; under AT_MOST or EXACTLY the full offered
        // width is taken.
        int width = (int) (200 * _density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // One thumb diameter plus padding, e.g. 48 px plus padding at density 2; AT_MOST may cut
        // this below the thumb size.
        int height = (int) (2 * _thumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical centre of the padded content area, shared by the line and both thumbs.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = toScreen(_selectedMin);
        float maxX = toScreen(_selectedMax);

        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(TRACK_COLOR);
        // Full track first, then the selected part over it, then the thumbs last so they cover the
        // line ends.
        canvas.drawRect(toScreen(_absoluteMin), centerY - _lineHeight / 2, toScreen(_absoluteMax), centerY + _lineHeight / 2, _paint);
        _paint.setColor(RANGE_COLOR);
        canvas.drawRect(minX, centerY - _lineHeight / 2, maxX, centerY + _lineHeight / 2, _paint);

        drawThumb(canvas, minX, centerY, _pressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, centerY, _pressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        // The ring is inset by half its stroke so its outer edge stays on the thumb radius.
        float stroke = 2 * _density;
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(pressed ? RANGE_COLOR : THUMB_COLOR);
        canvas.drawCircle(x, y, _thumbRadius, _paint);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(stroke);
        _paint.setColor(RANGE_COLOR);
        canvas.drawCircle(x, y, _thumbRadius - stroke / 2, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // nearestThumb never returns NO_THUMB, so every down grabs a thumb and trackTouch
                // makes it jump to the touch point at once.
                _pressedThumb = nearestThumb(event.getX());
                setPressed(true);
                // Keeps a scrolling parent from taking over the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (_pressedThumb != NO_THUMB) {
                    trackTouch(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (_pressedThumb != NO_THUMB) {
                    // The up position is applied once more so the listener gets where the finger
                    // lifted.
                    moveThumb(event.getX());
                    _pressedThumb = NO_THUMB;
                    setPressed(false);
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases the thumb without notifying; the selection stays where the last
                // move left it.
                _pressedThumb = NO_THUMB;
                setPressed(false);
                invalidate();
                break;
        }
        // Every event is consumed while enabled, so the whole gesture keeps coming to this view.
        return true;
    }

    /**
     * The thumb nearer to x. When both sit on the same spot, the one that can still move toward
     * the touch is taken.
     */
    private int nearestThumb(float x) {
        float minDistance = Math.abs(x - toScreen(_selectedMin));
        float maxDistance = Math.abs(x - toScreen(_selectedMax));
        if (minDistance < maxDistance) {
            return MIN_THUMB;
        } else if (maxDistance < minDistance) {
            return MAX_THUMB;
        }
        // On a tie a touch left of the thumbs takes MIN. Elsewhere MAX is taken, unless max
        // already sits at the absolute maximum. Example: both at absoluteMax with the touch right
        // on them gives MIN, which can still be dragged left.
        return x < toScreen(_selectedMin) || _selectedMax >= _absoluteMax ? MIN_THUMB : MAX_THUMB;
    }

    private void trackTouch(float x) {
        moveThumb(x);
        if (_notifyWhileDragging) {
            notifyListener();
        }
    }

    /**
     * Moves the pressed thumb to x; it stops at the other thumb.
     */
    private void moveThumb(float x) {
        double value = toValue(x);
        if (_pressedThumb == MIN_THUMB) {
            // Each thumb stops at the other, so they can meet but never cross.
            _selectedMin = Math.min(value, _selectedMax);
        } else {
            _selectedMax = Math.max(value, _selectedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (_listener != null) {
            _listener.onRangeSeekBarValuesChanged(this, toNumber(_selectedMin), toNumber(_selectedMax));
        }
    }

    private double clamp(double value) {
        return Math.min(_absoluteMax, Math.max(_absoluteMin, value));
    }

    private float toScreen(double value) {
        // Example: width 400, no padding, radius 24 gives left 24 and span 352, so the middle of
        // the range lands at 24 + 176 = 200.
        float left = getPaddingLeft() + _thumbRadius;
        float width = getWidth() - getPaddingRight() - _thumbRadius - left;
        // An empty or inverted range maps everything to the left end rather than dividing by zero.
        if (_absoluteMax <= _absoluteMin) {
            return left;
        }
        return (float) (left + (value - _absoluteMin) / (_absoluteMax - _absoluteMin) * width);
    }

    private double toValue(float x) {
        float left = getPaddingLeft() + _thumbRadius;
        float width = getWidth() - getPaddingRight() - _thumbRadius - left;
        // Before layout the span can be zero or negative; the minimum is returned then.
        if (width <= 0) {
            return _absoluteMin;
        }
        // Reverses toScreen; with the sizes above, x = 200 gives the middle of the range, and
        // drags past either end are clamped to the bounds.
        return clamp(_absoluteMin + (x - left) / width * (_absoluteMax - _absoluteMin));
    }

    /**
     * A value in the type the bar was made with; whole number types are rounded.
     */
    @SuppressWarnings("unchecked")
    private T toNumber(double value) {
        Number number;
        if (_absoluteMinValue instanceof Integer) {
            // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
            number = (int) Math.round(value);
        } else if (_absoluteMinValue instanceof Long) {
            number = Math.round(value);
        } else if (_absoluteMinValue instanceof Short) {
            number = (short) Math.round(value);
        } else if (_absoluteMinValue instanceof Byte) {
            number = (byte) Math.round(value);
        } else if (_absoluteMinValue instanceof Float) {
            number = (float) value;
        } else {
            // Double, and any other Number subclass, gets the double as is.
            number = value;
        }
        return (T) number;
    }
}
