/*
 * Provides a number field with minus and plus buttons and a unit label, clamped to a range. Text
 * committed with Done or Next, button clicks and the hold-to-repeat runnable all pass through
 * setNumber. setNumber clamps the value and writes the field, and the text watcher then updates
 * currentNumber and lastNumber and calls the listeners. In time mode the fraction is read as
 * minutes, so steps carry past .59 to the next whole number, and once a format is set the field
 * shows HH:MM. Pressing a button sets the shared forward or backward flag and posts the repeat
 * runnable on the handler; releasing removes it.
 */
package com.eldefen.control;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Timer;

public class DecimalPicker extends RelativeLayout {

    /**
     * Amount added or subtracted per click or repeat; 0.5 until setStep changes it.
     */
    double step = 0.5;
    /**
     * Direction of the hold-to-repeat runnable: the touch listeners set them on press and release,
     * and the runnable steps down when backward is true, else up when forward is true.
     */
    boolean forward, backward;
    /**
     * Counts repeats since the last press; the runnable shortens its delay as it grows.
     */
    volatile int smoothChangeCounter;
    private Context context;
    private TextView editText, unitText;
    private OnClickListener mListener;
    /**
     * lastNumber and currentNumber are the old and new values handed to the value listener;
     * initialNumber and finalNumber are the lower and upper clamp from setRange, both 0 until it
     * is called.
     */
    private double lastNumber, finalNumber, currentNumber, initialNumber;
    /**
     * Only whether this is null is read: non-null makes setNumber show the value as HH:MM, and the
     * pattern text itself is never used.
     */
    private String format;
    private OnValueChangeListener onValueChangeListener;
    /**
     * Gates the plus and minus clicks; setClickable stores it here.
     */
    private boolean clickable;
    /**
     * Set by setUnit("TIME") and never cleared; turns on the minute carry and borrow around .59.
     */
    private boolean isTime = false;

    Timer t_add = new Timer();
    Timer t_sub = new Timer();
    private AttributeSet attrs;
    private int styleAttr;

    public DecimalPicker(Context context) {
        super(context);
        this.context = context;
        this.clickable = true;
        initView();
    }

    public DecimalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.clickable = true;
        this.attrs = attrs;
        initView();
    }

    public DecimalPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.clickable = true;
        this.attrs = attrs;
        this.styleAttr = defStyleAttr;
        initView();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void initView() {
        // Inflates the child views into this layout, which the findViewById calls below depend on.
        inflate(context, R.layout.fragment_decimal_picker, this);
        getResources();

        Button subtractBtn = findViewById(R.id.subtract_btn);
        Button addBtn = findViewById(R.id.add_btn);
        unitText = findViewById(R.id.number_unit);
        editText = findViewById(R.id.number_counter);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Next commits the typed text through setNumber, which clamps it, then
                // notifies listeners; returning false lets the keyboard still run its default
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    setNumber(v.getText().toString(), true);
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including each setText from setNumber, so this is
                // where currentNumber follows the field.
                String text = s.toString().trim();
                // The -1 stays when parsing fails, and any negative result is also skipped below,
                // so negative values reach currentNumber only through setNumber's own assignment.
                double number = -1;
                try {
                    // An empty field counts as 0; text with ':' or ',' goes through getDouble, so
                    // "08:30" gives 8.3.
                    number = getDouble((text.isEmpty()) ? "0" : text);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (number >= 0) {
                    lastNumber = currentNumber;
                    currentNumber = number;
                    callListener(DecimalPicker.this);
                }
            }
        });

        // initialNumber is still 0 here, since setRange can only be called after construction, so
        // the field starts as "0.0".
        editText.setText(String.valueOf(initialNumber));
        currentNumber = initialNumber;
        lastNumber = currentNumber;
        backward = false;
        forward = false;
        subtractBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // When disabled, a click only shows a Snackbar and the value stays.
                if (clickable) {
                    double val = getDoubleOrZero();
                    val -= step;
                    if (isTime) {
                        // wrap minutes from .99 down to .59
                        double dec = val - (int) val;
                        // Worked example with step 0.1: 9.0 - 0.1 gives about 8.9, its fraction is
                        // above .59, so 0.4 more comes off and the value becomes 8.5, shown as
                        // 08:50. Below zero the cast truncates toward zero, the fraction is
                        // negative and no wrap happens.
                        if (dec > 0.59) val -= 0.4;
                    }
                    // The String overload hands the value to the clamping setNumber(double);
                    // listeners are notified by the text watcher, not here.
                    setNumber(String.valueOf(val));
                } else {
                    Snackbar.make(getRootView(), getResources().getString(R.string.function_disabled), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        });
        subtractBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        backward = true;
                        forward = false;
                        smoothChangeCounter = 0;
                        // Holding past 500 ms starts the repeat; a release before then cancels the
                        // post, and the click listener alone steps once.
                        handler.postDelayed(runnable, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        backward = false;
                        forward = false;
                        // The runnable re-posts itself, so removing it here is what ends the
                        // repeat.
                        handler.removeCallbacks(runnable);
                        break;
                }

                // Returning false leaves the event to the button, so its click listener still
                // fires on release and adds one more step after any repeats.
                return false;
            }
        });
        addBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        backward = false;
                        forward = true;
                        smoothChangeCounter = 0;
                        // Same 500 ms delay as the minus button, with forward as the direction.
                        handler.postDelayed(runnable, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        backward = false;
                        forward = true;
                        handler.removeCallbacks(runnable);
                        break;
                }
                return false;
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (clickable) {
                    double val = getDoubleOrZero();
                    val += step;
                    if (isTime) {
                        // carry minutes past .59 into the next hour
                        double dec = val - (int) val;
                        // Worked example with step 0.1: 8.5 + 0.1 gives a fraction near .6,
                        // between .59 and .99, so 0.4 more makes about 9.0, shown as 09:00.
                        if ((dec > 0.59) && (dec < 0.99)) val += 0.4;
                    }
                    setNumber(String.valueOf(val));
                } else {
                    Snackbar.make(getRootView(), getResources().getString(R.string.function_disabled), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        });
    }
    /**
     * The click listener runs on every call; the value listener runs only when lastNumber and
     * currentNumber differ, receiving them as old and new value.
     */
    private void callListener(View view) {
        if (mListener != null) {
            mListener.onClick(view);
        }
        if (onValueChangeListener != null) {
            if (lastNumber != currentNumber) {
                onValueChangeListener.onValueChange(this, lastNumber, currentNumber);
            }
        }
    }

    /**
     * Created with the constructing thread's Looper, so the repeat runs on that thread, normally
     * the UI thread, and can update the views.
     */
    private Handler handler = new Handler();

    // repeats the step while a button is held, speeding up over time
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (backward) {
                double val = getDoubleOrZero();
                val -= step;
                if (isTime) {
                    double dec = val - (int) val;
                    if (dec > 0.59) val -= 0.4;
                }
                setNumber(String.valueOf(val));
                smoothChangeCounter++;
            } else if (forward) {
                double val = getDoubleOrZero();
                val += step;
                if (isTime) {
                    double dec = val - (int) val;
                    if ((dec > 0.59) && (dec < 0.99)) val += 0.4;
                }
                setNumber(String.valueOf(val));
                smoothChangeCounter++;
            }
            // The counter rises before this check: runs 1 to 4 wait 250 ms before the next, runs 5
            // to 9 wait 175 ms, and from run 10 on the delay is 100 ms.
            if (smoothChangeCounter < 5) {
                handler.postDelayed(this, 250);
            } else if (smoothChangeCounter < 10) {
                handler.postDelayed(this, 175);
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Text form from String.valueOf, such as "21.5" or "-3.0", which TimerSettingInput.getTempByte
     * splits at the dot.
     */
    public String getNumber() {
        return String.valueOf(currentNumber);
    }

    public double getNumberDouble() {
        return currentNumber;
    }

    public void setNumber(double number) {
        // Values above finalNumber are clamped with a toast, except exactly 255, which passes
        // unchanged: with range -5..28, 30 becomes 28 but 255 stays 255. Values below
        // initialNumber are raised to it.
        if (number > finalNumber) {
            if (number != 255) {
                Toast.makeText(context, context.getString(R.string.max_reach), Toast.LENGTH_LONG).show();
                number = finalNumber;
            }
        } else if (number < initialNumber) {
            Toast.makeText(context, context.getString(R.string.min_reach), Toast.LENGTH_LONG).show();
            number = initialNumber;
        }
        if (format != null) {

            // The whole part becomes the hours and the fraction times 100 the minutes: 8.3 gives 8
            // and about 30, and the "00" pattern rounds and pads this to "08:30".
            int HH = (int) number;
            double fractionalPart = (number - HH) * 100;

            NumberFormat nf = new DecimalFormat("00");
            String time = nf.format(HH) + ":" + nf.format(fractionalPart);
            editText.setText(time);
        } else {
            editText.setText(String.valueOf(number));
        }
        // The setText above already ran the text watcher, which updated both values and called the
        // listeners; these lines then copy currentNumber into lastNumber and re-read the field,
        // which also stores negative values the watcher skipped. Reading "08:30" back yields 8.3.
        lastNumber = currentNumber;
        currentNumber = getDouble(editText.getText().toString());
    }

    public void setNumber(String number) {

        // Unparsable text is only logged by the catch below, and the value stays as it was.
        try {
            if (number.contains(":")) {
                // getDouble maps ',' to '.', so "08:30" ends up as 8.3, and the max time "05H:00M"
                // (as DeviceSaveFragment stores it and a GMT reply gives it) as 5.0.
                number = number.replace(':', ',').replace("H", "").replace("M", "");
            }
            setNumber(getDouble(number));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field's value for the plus and minus steps: an empty field reads as 0, as the text
     * watcher reads it.
     */
    private double getDoubleOrZero() {
        return editText.getText().length() == 0 ? 0 : getDouble(editText.getText().toString());
    }

    private double getDouble(String text) throws NumberFormatException {
        // Maps ':' or ',' to the decimal point so that HH:MM text and comma decimals parse;
        // Double.parseDouble throws NumberFormatException on anything else.
        if (text.contains(":")) {
            return Double.parseDouble(text.replace(":", "."));
        } else if (text.contains(",")) {
            return Double.parseDouble(text.replace(",", "."));
        } else {
            return Double.parseDouble(text);
        }
    }

    private String removeTrailingZeroes(String number) {
        String parts[];
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) nf;
            DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
            char decimalSeparator = sym.getDecimalSeparator();
            parts = number.split((decimalSeparator == '.' ? "\\" : "") + String.valueOf(decimalSeparator));
            if ((parts.length == 2) && (parts[1].replace("0", "").isEmpty())) {
                number = parts[0];
            }
        }
        return number;
    }

    public void setNumber(String number, boolean callListener) {
        // The String overload clamps and writes the value; callListener then notifies once more,
        // so the click listener runs on top of the text watcher's own call.
        setNumber(number);
        if (callListener) callListener(this);
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    /**
     * min becomes the lower clamp initialNumber; neither bound changes the shown value until the
     * next setNumber.
     */
    public void setRange(Double min, Double max) {
        initialNumber = min;
        finalNumber = max;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setStep(double step) {
        this.step = step;
    }

    public void setUnit(String unit) {
        // "TIME" turns on the minute carry and shows the HH:MM label; any other string is shown as
        // the unit and leaves isTime as it was.
        if (unit.equals("TIME")) {
            isTime = true;
            unitText.setText("HH:MM");
        } else {
            unitText.setText(unit);
        }
    }

    /**
     * Stores the flag read by the plus and minus click handlers.
     */
    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Receives the previous and new value, and is called only when they differ.
     */
    public interface OnValueChangeListener {
        void onValueChange(DecimalPicker picker, double oldVal, double newVal);
    }

    /**
     * Called with this picker after each watched or committed change, whether or not the value
     * differs.
     */
    public interface OnClickListener {
        void onClick(View picker);
    }
}
