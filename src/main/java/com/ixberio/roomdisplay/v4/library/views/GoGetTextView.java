package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Map;

/**
 * The Class GoGetTextView.
 */
public class GoGetTextView extends TextView
{
    /**
     The context
     */
    private Context _context;

    /**
     * The main.
     */
    private GoGetActivity _main;

    /**
     * The normal font.
     */
    private static Typeface _normal;

    /**
     * The bold font.
     */
    private static Typeface _bold;

    /**
     The light font
     */
    private static Typeface _light;

    /**
     * The prefs.
     */
    private static SharedPreferences _prefs;

    /**
     * The translation.
     */
    private String _translation;

    /**
     * Instantiates a new go get text view.
     *
     * @param context the context
     */
    public GoGetTextView(Context context)
    {
        // This constructor, used from code, applies only the font. Translation and text scaling
        // run only for views inflated with attributes.
        super(context);

        // The preferences and the three fonts are static and shared by every instance. The
        // preferences come from the first context that builds one of these views. Each
        // construction with a GoGetActivity replaces the fonts that later doFont calls use.
        if (_prefs == null)
            _prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));

        _context = context;

        // Fonts are applied only when the context is a GoGetActivity. With any other context the
        // view keeps the platform font.
        if (context instanceof GoGetActivity)
        {
            _main = (GoGetActivity) context;
            Map<String, Typeface> fonts = _main.getFonts();

            _normal = fonts.get("normal");
            _bold = fonts.get("bold");
            _light = fonts.get("light");
            doFont();
        }
    }

    /**
     * Instantiates a new go get text view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public GoGetTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _context = context;

        if (_prefs == null)
            _prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));

        // The superclass constructor has already set the tag and text from XML, so doFont,
        // doTranslation and doSize below can read them.
        setAttrs(attrs);

        if (context instanceof GoGetActivity)
        {
            _main = (GoGetActivity) context;
            Map<String, Typeface> fonts = _main.getFonts();

            _normal = fonts.get("normal");
            _bold = fonts.get("bold");
            _light = fonts.get("light");
            doFont();
        }

        doTranslation();
        doSize();

    }

    /**
     * Instantiates a new go get text view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public GoGetTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        _context = context;

        if (_prefs == null)
            _prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));

        setAttrs(attrs);

        if (context instanceof GoGetActivity)
        {
            _main = (GoGetActivity) context;
            Map<String, Typeface> fonts = _main.getFonts();

            _normal = fonts.get("normal");
            _bold = fonts.get("bold");
            _light = fonts.get("light");
            doFont();
        }

        doTranslation();
        doSize();
    }

    /**
     * Gets the translation.
     *
     * @return the translation
     */
    public String getTranslation()
    {
        return _translation;
    }

    /**
     * Sets the attrs.
     *
     * @param attrs the new attrs
     */
    private void setAttrs(AttributeSet attrs)
    {
        try
        {
            TypedArray ta = _context.obtainStyledAttributes(attrs, R.styleable.GoGetTextView, 0, 0);
            try
            {
                _translation = ta.getString(R.styleable.GoGetTextView_translation);
            }
            finally
            {
                // Recycling in finally returns the TypedArray even when reading the attribute
                // fails.
                ta.recycle();
            }
        }
        catch (Exception e)
        {
            // suppress, not able to parse the built-in xml attributes
        }
    }

    /**
     * Do translation.
     */
    private void doTranslation()
    {
        try
        {
            boolean translate = true;
            Object tag = this.getTag();
            String tran = getTranslation();

            // Tag substrings act as flags: "transignore" here, "sizeignore" in doSize, and "bold"
            // and "light" in doFont.
            if ((tag instanceof String) && ((String) tag).contains("transignore"))
                translate = false; //TextView has the transignore tag, so don't translate

            boolean defaultTranslate = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v4_translation_default), true);
            // The text is replaced only when the default-translation setting is off and the view
            // has a translation key. The key names a stored string, and an empty stored value
            // keeps the existing text. The instanceof check also rules out a null key.
            if (defaultTranslate == false && translate == true && tran instanceof String)
            {
                String text = PreferenceWrapper.getString(_prefs, tran, "");
                if (!text.equals(""))
                {
                    this.setText(text);
                }
            }
        }
        catch (Exception e)
        {
            // suppress, keep the standard text already set
        }
    }

    /**
     * Do size.
     */
    private void doSize()
    {
        boolean resizetext = true;

        try
        {
            float textScale = PreferenceWrapper.getFloat(_prefs, _context.getString(R.string.config_v4_textscale), 1.0f);
            Object tag = this.getTag();
            if (tag instanceof String)
            {
                if (((String) tag).contains("sizeignore"))
                    resizetext = false;
            }

            if (resizetext)
            {
                // getTextSize is in pixels, so it is divided by density and set back as dp with
                // the scale applied; the system font scale is already in the pixels. For example,
                // 24 px at density 1.5 gives 16, and a scale of 1.25 makes it 20 dp. It runs once per construction, so the scale is not
                // compounded.
                this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getCorrectSize() * textScale);
            }
        }
        catch (Exception e)
        {
            // suppress
        }
    }

    /**
     * Gets the correct size.
     *
     * @return the correct size
     */
    private float getCorrectSize()
    {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        return (getTextSize() / metrics.density);
    }

    /**
     * Do font.
     */
    private void doFont()
    {
        try
        {
            // When the default-font setting is off, the activity's fonts are used; when it is on,
            // the platform typefaces are used. "bold" is checked before "light", so a tag holding
            // both gets bold. With platform fonts, "light" maps to the plain default typeface.
            boolean useDefaultFont = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v4_defaultfont), false);
            if (!useDefaultFont)
            {
                Object tag = this.getTag();

                if (tag instanceof String)
                {
                    if (((String) tag).contains("bold"))
                    {
                        this.setTypeface(_bold);
                        return;
                    }
                    else if (((String) tag).contains("light"))
                    {
                        this.setTypeface(_light);
                        return;
                    }
                }

                this.setTypeface(_normal);
            }
            else
            {
                Object tag = this.getTag();

                if (tag instanceof String)
                {
                    if (((String) tag).contains("bold"))
                    {
                        this.setTypeface(Typeface.DEFAULT_BOLD);
                        return;
                    }
                    else if (((String) tag).contains("light"))
                    {
                        this.setTypeface(Typeface.DEFAULT);
                        return;
                    }
                }

                this.setTypeface(Typeface.DEFAULT);
            }
        }
        catch (Exception e)
        {
            //suppress
        }
    }
}
