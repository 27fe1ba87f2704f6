/*
 * Builds a one-shot borderless text input over the game view from native-supplied font, size,
 * color, keyboard kind, length limit and alignment. Editing can end by IME Done or Next, Enter,
 * Back, or a forced removal. In each case finishEditing hands the text to the game thread through
 * the native listener address, hides the keyboard and detaches the field. The static
 * msCurrentTextField lets removeForced close the latest field without a callback.
 */
package com.evriren;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

class MyTextField extends AppCompatEditText
{
    /**
     * Set by every constructor call and cleared by finishEditing; a newer field replaces the
     * reference without closing the older one.
     */
    static MyTextField msCurrentTextField = null;
    /**
     * Native address passed back to AMTRoot.onTextEntered; zero means no callback is posted.
     */
    long mNativeListener = 0;
    
    public MyTextField(Context context, Typeface font, int fontSize, int maxLength, String txt, int txtColor, long nativeListener, int inputType, boolean isCentered, boolean closeOnReturn, boolean capCharacters)
    {
        super(context);

        msCurrentTextField = this;

        setText(txt);
        
        mNativeListener = nativeListener;

        DisplayMetrics metrics = new DisplayMetrics();
        AMTActivity.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // setTextSize takes scaled pixels, which Android multiplies by display density. Each
        // coefficient is the inverse of its bucket's density (0.75, 1, 1.5, 2, 3, 4), so fontSize
        // comes out as roughly that many device pixels. For example, 48 at xhigh becomes 24 sp,
        // drawn at about 48 px. Unlisted densities keep 1.0.
        float coef = 1.0f;
        switch(metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                coef = 1.3333334f;
            break;
            case DisplayMetrics.DENSITY_MEDIUM:
                coef = 1.0f;
            break;
            case DisplayMetrics.DENSITY_HIGH:
                coef = 0.6666667f;
            break;
            case DisplayMetrics.DENSITY_XHIGH:
                coef = 0.5f;
            break;
            case DisplayMetrics.DENSITY_XXHIGH:
                coef = 0.33333334f;
            break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                coef = 0.25f;
            break;
        }

        setTextColor(txtColor);
        setTextSize(coef * fontSize);

        // Codes 0 to 4 pick the keyboard; any other value keeps the edit text's default input
        // type.
        if(inputType == 0)			// text keyboard
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        else if(inputType == 1)		// number keyboard
        {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        else if(inputType == 2)		// e-mail keyboard
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        else if(inputType == 3)		// password keyboard
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else if(inputType == 4)		// URI keyboard
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        if(isCentered)
            setGravity(Gravity.CENTER_HORIZONTAL);

        // Applied after the keyboard choice so the caps flag is OR-ed onto whichever type was set.
        if(capCharacters)
            setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // Zero or negative leaves length unlimited; setFilters replaces any filters already
        // installed.
        if(maxLength > 0)
        {
            InputFilter fArray[] = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            setFilters(fArray);
        }

        if(font != null)
            setTypeface(font);

        setFocusable(true);
        setBackgroundColor(0);
        setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done, Next or an Enter key event all finish with enterPressed true and consume
                // the event.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
				   (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    finishEditing(true);
                    return true;
                }

                return false;
            }
        });
    }
    
    public void finishEditing(boolean enterPressed)
    {
        // The text is read before the view is torn down below, so the posted runnable carries the
        // final value.
        final String text = getText().toString();
        if(mNativeListener != 0)
        {
            AMTActivity.get().runInGameThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AMTRoot.onTextEntered(text, mNativeListener, enterPressed);
                }
            });
        }

        // Keyboard hiding uses whichever view holds window focus; failures are only logged so
        // removal still happens.
        try
        {
            AMTActivity activity = AMTActivity.get();
            if(activity != null)
            {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                {
                    if(activity.getWindow() != null)
                    {
                        View v = activity.getWindow().getCurrentFocus();
                        if(v != null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        } catch(Exception e)
        {
            AMTActivity.log("MyTextField", "Exception was occured while hide keyboard: " + e.getLocalizedMessage());
        }

        // A field with no parent throws on the cast below; the exception is only logged and the
        // static reference is still cleared.
        try
        {
            setFocusable(false);
            setOnEditorActionListener(null);
            setVisibility(View.INVISIBLE);
            ((ViewGroup)getParent()).removeView(this);
        } catch(Exception e)
        {
            AMTActivity.log("MyTextField", "Exception was occured while finish editing: " + e.getLocalizedMessage());
        }

        msCurrentTextField = null;
    }
    
    @Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only the key release finishes editing, with enterPressed false; returning false
            // leaves the event unconsumed.
            if(event.getAction() == KeyEvent.ACTION_UP)
            {
                finishEditing(false);
                return false;
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }
    
    /**
     * Zeroes the listener first so no text reaches native code; returns whether a field was open.
     */
    public static boolean removeForced()
    {
        if(msCurrentTextField != null)
        {
            msCurrentTextField.mNativeListener = 0;
            msCurrentTextField.finishEditing(false);
            return true;
        }
        
        return false;
    }
}
