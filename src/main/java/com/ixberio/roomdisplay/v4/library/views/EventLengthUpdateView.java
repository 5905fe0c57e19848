/*
 * Builds a pair of time spinners and a range seek bar for changing an event's start and end, and
 * keeps all three in step. The constructor records the original range and the end to show first.
 * setupView must run before the getters return views, and it cuts the range into slots that every
 * control indexes into. Moving the seek bar snaps its thumbs to the nearest slots and repositions
 * both spinners, while picking a spinner item moves a thumb and pushes the other spinner when
 * start would reach end. setValue, increaseValue and decreaseValue move only the end spinner,
 * whose listener then updates the seek bar and getNewEnd.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.RangeSeekBar;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.v4.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventLengthUpdateView
{
    private Spinner _startSpinnerView;
    private Spinner _endSpinnerView;
    private RangeSeekBar<Integer> _seekBar;
    private Context _context;
    private GoGetActivity _main;
    /**
     * Copies of the original range, so later changes to the caller's Date objects do not move the
     * slot grid.
     */
    private Date _orgStart;
    private Date _orgEnd;
    /**
     * Length of the original range from CalendarUtils.getMeetingLength; it is the seek bar's
     * maximum and the offset of the last slot.
     */
    private int _length;
    /**
     * -1 means unset, and setupView then uses the default spinner layout, so
     * setSpinnerTextResource only has an effect when called before setupView.
     */
    private int _spinnerTextResource = -1;
    private Date _newStart;
    private boolean _disableStart;
    private boolean _disableEnd;
    /**
     * The end shown when the view opens; when _firstEndMin is set, no end earlier than it can be
     * chosen, in the end list or on the seek bar.
     */
    private Date _firstEnd;
    private boolean _firstEndMin;
    private Date _newEnd;

    /**
     * firstEnd is dereferenced here and in setupView, so it must not be null.
     */
    public EventLengthUpdateView(GoGetActivity main,
                                 Date start,
                                 Date end,
                                 Date firstEnd,
                                 boolean disableStart,
                                 boolean disableEnd,
                                 boolean firstEndMin)
    {
        _main = main;
        _context = main;
        _orgStart = new Date(start.getTime());
        _orgEnd = new Date(end.getTime());
        _length = CalendarUtils.getMeetingLength(start, end);

        // default selection
        _newStart = new Date(start.getTime());
        _disableStart = disableStart;
        _disableEnd = disableEnd;
        _firstEnd = firstEnd;
        _firstEndMin = firstEndMin;

        _newEnd = new Date(end.getTime());
        // Either way _newEnd ends up as a copy of firstEnd's time, matching the end spinner's
        // opening selection in setupView.
        if (_newEnd.equals(firstEnd) == false)
        {
            _newEnd = new Date(_firstEnd.getTime());
        }
    }
    public void setSpinnerTextResource(int resource)
    {
        _spinnerTextResource = resource;
    }

    public RangeSeekBar<Integer> getSeekBar()
    {
        return _seekBar;
    }

    public Spinner getStartSpinner()
    {
        return _startSpinnerView;
    }

    public Spinner getEndSpinner()
    {
        return _endSpinnerView;
    }

    public Date getNewStart()
    {
        return _newStart;
    }

    public Date getNewEnd()
    {
        return _newEnd;
    }

    @SuppressLint("NewApi")
    public void setupView()
    {
        if(_spinnerTextResource == -1)
        {
            _spinnerTextResource = R.layout.v4_timeslot_spinner;
        }
        // get the start/end of the current events
        Date startTime = new Date(_orgStart.getTime());
        final Date endTime = new Date(_orgEnd.getTime());

        // now we generate and add a in between event
        final Map<Date, Integer> slots = new LinkedHashMap<>(); // saves all possible time slots for a seekbar
        final Map<Integer, Integer> slotOffsets = new LinkedHashMap<>(); // slot index to its length for a seekbar
        // slots maps each slot time to its offset from the original start, in the seek bar's
        // units. slotOffsets holds the same offsets by position, and slotsArrayList holds the
        // times in order. Index i refers to the same slot in all three.
        final ArrayList<Date> slotsArrayList = new ArrayList<>();

        // we add each 15 minutes to a new time slot
        int length = 0;
        int slotIndex = 0;
        // first time slot

        while (!startTime.after(endTime))
        {
            // firstEnd may fall between grid times, so it is inserted as its own slot just before
            // the first grid time past it, keeping slot order chronological. It is skipped when it
            // is the end, which is added after the loop, or when it already sits on the grid,
            // which containsKey catches one pass later.
            if (_firstEnd.before(startTime) && _firstEnd.equals(endTime) == false && !slots.containsKey(_firstEnd))
            {
                Date slot = new Date(_firstEnd.getTime());
                int lengthNew = CalendarUtils.getMeetingLength(_orgStart, slot);
                slots.put(slot, lengthNew);
                slotOffsets.put(slotIndex++, lengthNew);
                slotsArrayList.add(slot);
            }
            Date slot = new Date(startTime.getTime());
            slots.put(slot, length);
            slotOffsets.put(slotIndex++, length);
            slotsArrayList.add(slot);

            // we repeat loop till endTime
            startTime = CalendarUtils.findCloses15(new Date(startTime.getTime() + (15 * 60 * 1000L)));

            // Offsets are summed gap by gap between grid times, so an inserted firstEnd slot does
            // not shift the grid offsets. Example, if lengths count minutes and the grid falls on
            // quarter hours: 10:00 to 11:00 with firstEnd 10:20 gives slots 10:00, 10:15, 10:20,
            // 10:30, 10:45, 11:00 with offsets 0, 15, 20, 30, 45, 60.
            int lengthNew = CalendarUtils.getMeetingLength(slot, startTime);

            length = (length + lengthNew);
        }

        // The loop stops once the grid passes the end. This makes the last slot always the
        // original end, with the meeting's length as its offset, the seek bar's maximum.
        if (!slots.containsKey(endTime))
        {
            Date slot = new Date(endTime.getTime());
            slots.put(slot, _length);
            slotOffsets.put(slotIndex++, _length);
            slotsArrayList.add(slot);
        }



        final ArrayList<String> slotItemsStart = new ArrayList<>(); // start time spinner items list
        for (Date d : slotsArrayList)
        {
            // Items are formatted times, and the seek bar listener later finds positions by
            // matching this text, so two slots with the same text resolve to the first.
            slotItemsStart.add(ClockUtil.getPrettyTime(_context, d));
        }
        // we really don't want the last value in the start list
        slotItemsStart.remove(slotItemsStart.size() - 1);

        String[] slotStartArray = slotItemsStart.toArray(new String[slotItemsStart.size()]);

        final ArrayList<String> slotItemsEnd = new ArrayList<>(); // end time spinner items list
        for (Date d : slotsArrayList)
        {
            if (_firstEndMin && d.before(_firstEnd))
            {
                continue;
            }
            slotItemsEnd.add(ClockUtil.getPrettyTime(_context, d));
        }
        // we really don't want the first value in the end list, unless firstEndMin skipped it
        if (slotItemsEnd.size() == slotsArrayList.size())
        {
            slotItemsEnd.remove(0);
        }

        // The end list has dropped the first slot, and with firstEndMin the slots before firstEnd,
        // so end position p is slot index p + endOffset (p + 1 when none were skipped).
        final int endOffset = slotsArrayList.size() - slotItemsEnd.size();
        String[] slotEndArray = slotItemsEnd.toArray(new String[slotItemsEnd.size()]);

        _startSpinnerView = new Spinner(_context);
        if (_disableStart)
        {
            _startSpinnerView.setEnabled(false);
        }
        _endSpinnerView = new Spinner(_context);
        // Before Jelly Bean only setBackgroundDrawable exists, so the SDK check picks the call,
        // and the method's NewApi suppression covers setBackground.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            _startSpinnerView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.spinner_fix));
            _endSpinnerView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.spinner_fix));
        }
        else
        {
            _startSpinnerView.setBackground(_context.getResources().getDrawable(R.drawable.spinner_fix));
            _endSpinnerView.setBackground(_context.getResources().getDrawable(R.drawable.spinner_fix));
        }
        if (_disableEnd)
        {
            _endSpinnerView.setEnabled(false);
        }

        // seekbar
        _seekBar = new RangeSeekBar<Integer>(0, _length, _context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        _seekBar.setLayoutParams(layoutParams);
        _seekBar.setNotifyWhileDragging(true);
        _seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
        {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
            {
                if (_main instanceof Activity)
                {
                    SystemUtils.hideKeyboard(_main);
                }
                // Thumb values are snapped to slot times, then the rules below apply in order,
                // each able to override earlier ones: a locked start is pinned to the first slot,
                // a locked end to the last, the end is raised to firstEnd under _firstEndMin, and
                // a zero-length range is widened to end at the last slot.
                Date begin = findClosesed(slots, minValue);
                if (_disableStart)
                {
                    begin = findClosesed(slots, 0);
                    _seekBar.setSelectedMinValue(0);
                }


                Date end = findClosesed(slots, maxValue);
                if (_disableEnd)
                {
                    end = findClosesed(slots, _length);
                    _seekBar.setSelectedMaxValue(_length);
                }
                if (_firstEndMin && end.before(_firstEnd))
                {
                    end = findClosesed(slots, slots.get(_firstEnd));
                    _seekBar.setSelectedMaxValue(slots.get(_firstEnd));
                }
                // _length + 15 is past every offset, so findClosesed returns the last slot, and
                // the thumb goes to _length, that slot's offset.
                if (begin.equals(end))
                {
                    end = findClosesed(slots, _length + 15);
                    _seekBar.setSelectedMaxValue(_length);
                }
                _newStart = begin;
                _newEnd = end;
                // Spinner positions are recovered by matching text because the start list drops
                // the last slot and the end list drops leading slots, so slot indexes and
                // positions differ.
                int eventStart = slotItemsStart.indexOf(ClockUtil.getPrettyTime(_context, _newStart));
                int eventEnd = slotItemsEnd.indexOf(ClockUtil.getPrettyTime(_context, _newEnd));

                // fallback
                if (eventStart == (-1))
                {
                    // select last element instead
                    eventStart = slotItemsStart.size() - 1;
                    // A start that is not found is, for example, the last slot, which the start
                    // list omits; the start then moves to the last start item, one slot earlier.
                    _seekBar.setSelectedMinValue(slots.get(slotsArrayList.get(eventStart)));
                }

                // An end that is not found is a slot missing from the end list, such as the first
                // slot; the end falls back to its first item, and the thumb to slot 1's offset,
                // which is that item's slot when only one slot was dropped.
                if (eventEnd == (-1))
                {
                    // select second element instead
                    eventEnd = 0;
                    _seekBar.setSelectedMaxValue(slots.get(slotsArrayList.get(1)));
                }

                // limiter
                if (eventStart == (eventEnd + 1))
                {
                    // When only the first slot was dropped, end position e is slot e + 1, so start
                    // position e + 1 means start and end are the same slot; the end then steps one
                    // position later, to the slot right after the start.
                    eventEnd += 1;
                    _newEnd = slotsArrayList.get(eventEnd + 1);
                    _seekBar.setSelectedMaxValue(slots.get(slotsArrayList.get(eventEnd + 1)));
                }

                // These are plain setSelection calls, so the spinner listeners can run afterwards
                // and set the dates and thumbs from the chosen positions.
                _startSpinnerView.setSelection(eventStart);
                _endSpinnerView.setSelection(eventEnd);

            }
        });

        // ends seekbar

        ArrayAdapter<String> spinnerStartArrayAdapter = new ArrayAdapter<String>(_context, _spinnerTextResource, slotStartArray);
        spinnerStartArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _startSpinnerView.setAdapter(spinnerStartArrayAdapter);
        _startSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Start position p is slot index p, since the start list only drops the last slot.
                _newStart = slotsArrayList.get(position);
                // Raw positions are compared. With the end list shifted by one, a start position
                // above the end position means the start reached the end slot, so the end is
                // pushed to end position p, the slot right after the new start. The bound check
                // keeps p inside the end list.
                if (_startSpinnerView.getSelectedItemPosition() > _endSpinnerView.getSelectedItemPosition())
                {
                    if (position < _endSpinnerView.getCount())
                    {
                        setSpinnerSelectionWithoutCallingListener(_endSpinnerView, position);
                        _seekBar.setSelectedMaxValue(slotOffsets.get(position + 1));
                        _newEnd = slotsArrayList.get(position + 1);
                    }
                }
                _seekBar.setSelectedMinValue(slotOffsets.get(_startSpinnerView.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });
        // The first start item is selected without the listener running, so setup does not move
        // the thumbs or dates.
        setSpinnerSelectionWithoutCallingListener(_startSpinnerView , 0);

        ArrayAdapter<String> spinnerEndArrayAdapter = new ArrayAdapter<String>(_context, _spinnerTextResource, slotEndArray);
        spinnerEndArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _endSpinnerView.setAdapter(spinnerEndArrayAdapter);
        _endSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // End position p is slot index p + endOffset. If the start is at or after that
                // slot, the start moves to the slot right before it.
                _newEnd = slotsArrayList.get(position + endOffset);
                if (_startSpinnerView.getSelectedItemPosition() >= (_endSpinnerView.getSelectedItemPosition() + endOffset))
                {
                    setSpinnerSelectionWithoutCallingListener(_startSpinnerView , position + endOffset - 1);
                    _seekBar.setSelectedMinValue(slotOffsets.get(position + endOffset - 1));
                    _newStart = slotsArrayList.get(position + endOffset - 1);
                }
                _seekBar.setSelectedMaxValue(slotOffsets.get(_endSpinnerView.getSelectedItemPosition() + endOffset));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }

        });

        // The opening end is firstEnd: the upper thumb takes its slot offset and the end spinner
        // its text position. The map lookup finds the slot because Date keys compare by time.
        _seekBar.setSelectedMaxValue(slots.get(_firstEnd));
        int firstEndSlot = slotItemsEnd.indexOf(ClockUtil.getPrettyTime(_context, _firstEnd));
        setSpinnerSelectionWithoutCallingListener(_endSpinnerView , firstEndSlot);
    }

    /**
     * Walks the slots in time order and returns the latest one whose offset, minus half the gap to
     * the slot before it, is at most value, so a value snaps to the nearer slot and ties go to the
     * later one. With offsets 0, 15, 20, a value of 7 gives 0, 8 gives 15, 17 gives 15 and 18
     * gives 20. A value past the last offset gives the last slot; a value below the first offset,
     * or an empty map, gives null.
     */
    private Date findClosesed(Map<Date, Integer> slots, int value)
    {
        Date result = null;
        Map.Entry<Date, Integer> prev = null;
        for (Map.Entry<Date, Integer> key : slots.entrySet())
        {
            int start = 0;
            if (prev != null)
            {
                start = prev.getValue();
            }
            int end = key.getValue();
            int length = end - start;
            // length / 2 is already integer division, so an odd gap of 5 gives 2.
            int rLength = (int) Math.floor(length / 2);
            if (value >= end - rLength)
            {
                prev = key;
            }
            else
            {
                if (prev != null)
                {
                    result = prev.getKey();
                }
                break;
            }

        }

        if (result == null && prev != null)
        {
            result = prev.getKey();
        }

        return result;
    }

    /**
     * Detaches the listener, applies the selection in a posted message and reattaches the listener
     * in a later posted message, so the selection changes while no listener is set. Because both
     * steps are posted, the spinner still reports its old position when this method returns, and
     * callers set the seek bar and dates themselves.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection)
    {
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable()
        {
            @Override
            public void run()
            {
                spinner.setSelection(selection);
                spinner.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        spinner.setOnItemSelectedListener(listener);
                    }
                });
            }
        });
    }

    /**
     * Selects the first end item at least value minutes after the selected start, or the last item
     * if none is. Both times are parsed back from their displayed text with the device time
     * format, so only times of day are compared. Example: start 10:00, end items 10:15 and 10:30,
     * value 30 gives differences of 15 and 30, so item 1 is chosen. Failures are logged and leave
     * the selection as it was.
     */
    public void setValue(int value)
    {
        try
        {
            String start = (String) _startSpinnerView.getSelectedItem();
            Date time1 = DateFormat.getTimeFormat(_context).parse(start);
            boolean did_select_value = false;
            for (int i = 0; i < _endSpinnerView.getCount(); i++)
            {
                String end = (String) _endSpinnerView.getItemAtPosition(i);
                Date time2 = DateFormat.getTimeFormat(_context).parse(end);
                long diff = (time2.getTime() - time1.getTime());
                long minute = diff / (1000 * 60);
                if (minute >= value)
                {
                    _endSpinnerView.setSelection(i);
                    _endSpinnerView.invalidate();
                    did_select_value = true;
                    break;
                }
            }
            if (did_select_value == false)
            {
                _endSpinnerView.setSelection(_endSpinnerView.getCount() - 1);
            }
        }
        catch (Exception e)
        {
            Log.e("EventLenghtUpdateView", "setValue", e);
        }
    }

    /**
     * Moves the end one item later if there is one, and the end listener then updates the seek bar
     * and _newEnd.
     */
    public void increaseValue()
    {
        try
        {
            int current_position = _endSpinnerView.getSelectedItemPosition();
            if (current_position + 1 < _endSpinnerView.getCount())
            {
                _endSpinnerView.setSelection(current_position + 1);
            }
        }
        catch (Exception e)
        {
            Log.e("EventLenghtUpdateView", "increaseValue", e);
        }
    }

    public void decreaseValue()
    {
        try
        {
            int current_position = _endSpinnerView.getSelectedItemPosition();
            // Positions are compared raw; with the end list shifted by one, end position p - 1 is
            // slot p, so the end stays at least one slot after the start.
            if (current_position - 1 >= _startSpinnerView.getSelectedItemPosition())
            {
                _endSpinnerView.setSelection(current_position - 1);
            }
        }
        catch (Exception e)
        {
            Log.e("EventLenghtUpdateView", "decreaseValue", e);
        }
    }
}
