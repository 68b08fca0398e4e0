/*
 * Builds a SpannableString by chaining style spans onto one text. The constructor fixes a default
 * range and the SPAN_INCLUSIVE_INCLUSIVE flag. Every styling method has a form that uses that
 * range, and all except setClickSpan also take their own start and end. Each returns this so calls
 * chain before getStyledString hands back the same mutable string.
 */
package com.dd.catablackcardriver.utility;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import androidx.annotation.ColorInt;

public class SpannableHelper {
    SpannableString mStyledString;
    int mStart;
    int mEnd;
    int mFlag;

    /**
     * start and end are not checked here; setSpan throws IndexOutOfBoundsException on the first
     * styling call if they fall outside the text or end precedes start.
     */
    public SpannableHelper(String text, int start, int end) {
        this.mStyledString = new SpannableString(text);
        this.mStart = start;
        this.mEnd = end;
        // INCLUSIVE_INCLUSIVE lets a span grow over text inserted at either edge, which matters
        // once the string is copied into an editable buffer.
        this.mFlag = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
    }

    /**
     * Affects only spans added after this call; spans already set keep their earlier flag.
     */
    public void setmFlag(int flag){
        this.mFlag = flag;
    }

    /**
     * Uses the constructor range, e.g. new SpannableHelper("Total 10", 6, 8).makeBold() bolds
     * "10".
     */
    public SpannableHelper makeBold(){
        StyleSpan span=new StyleSpan(Typeface.BOLD);
        mStyledString.setSpan(span, mStart, mEnd,mFlag);
        return this;
    }

    /**
     * start is inclusive and end exclusive, as with every setSpan range in this class.
     */
    public SpannableHelper makeBold(int start, int end){
        StyleSpan span=new StyleSpan(Typeface.BOLD);
        mStyledString.setSpan(span, start, end,mFlag);
        return this;
    }

    public SpannableHelper underline(){
        UnderlineSpan span = new UnderlineSpan();
        mStyledString.setSpan(span, mStart, mEnd, mFlag);
        return this;
    }

    public SpannableHelper underline(int start,int end){
        UnderlineSpan span = new UnderlineSpan();
        mStyledString.setSpan(span, start, end, mFlag);
        return this;
    }

    public SpannableHelper changeTextColor(@ColorInt int color ){
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        mStyledString.setSpan(span, mStart, mEnd, mFlag);
        return this;
    }

    public SpannableHelper changeTextColor(@ColorInt int color ,int start,int end ){
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        mStyledString.setSpan(span, start, end, mFlag);
        return this;
    }

    public SpannableHelper changeHighLightColor(@ColorInt int color){
        BackgroundColorSpan span = new BackgroundColorSpan(color);
        mStyledString.setSpan(span, mStart, mEnd, mFlag);
        return this;
    }

    public SpannableHelper changeHighLightColor(@ColorInt int color,int start,int end){
        BackgroundColorSpan span = new BackgroundColorSpan(color);
        mStyledString.setSpan(span, start, end, mFlag);
        return this;
    }
    /**
     * Superscript raises the baseline without shrinking the glyphs, so it is often paired with
     * relativeSize.
     */
    public SpannableHelper superscript(){
        SuperscriptSpan span= new SuperscriptSpan();
        mStyledString.setSpan(span,mStart,mEnd,mFlag);
        return this;
    }

    public SpannableHelper superscript(int start, int end){
        SuperscriptSpan span= new SuperscriptSpan();
        mStyledString.setSpan(span,start,end,mFlag);
        return this;
    }

    public SpannableHelper subscript(){
        SubscriptSpan span= new SubscriptSpan();
        mStyledString.setSpan(span,mStart,mEnd,mFlag);
        return this;
    }

    public SpannableHelper subscript(int start, int end){
        SubscriptSpan span= new SubscriptSpan();
        mStyledString.setSpan(span,start,end,mFlag);
        return this;
    }

    /**
     * size multiplies the current text size, e.g. 1.5f draws the range half again as large.
     */
    public SpannableHelper relativeSize(float size){
        RelativeSizeSpan span = new RelativeSizeSpan(size);
        mStyledString.setSpan(span,mStart,mEnd,mFlag);
        return this;
    }

    public SpannableHelper relativeSize(float size, int start, int end){
        RelativeSizeSpan span = new RelativeSizeSpan(size);
        mStyledString.setSpan(span,start,end,mFlag);
        return this;
    }

    /**
     * Tapping opens the url through an ACTION_VIEW intent, but only if the TextView uses a
     * LinkMovementMethod.
     */
    public SpannableHelper setSpanClickUrl(String url){
        URLSpan span = new URLSpan(url);
        mStyledString.setSpan(span,mStart,mEnd,mFlag);
        return this;
    }

    public SpannableHelper setSpanClickUrl(String url, int start, int end){
        URLSpan span = new URLSpan(url);
        mStyledString.setSpan(span,start,end,mFlag);
        return this;
    }

    /**
     * A custom ClickableSpan can only cover the constructor range.
     */
    public SpannableHelper setClickSpan(ClickableSpan span){
        mStyledString.setSpan(span,mStart,mEnd,mFlag);
        return this;
    }
    
    /**
     * Returns the instance being styled, so later calls on this helper still change what was
     * returned.
     */
    public SpannableString getStyledString(){
        return mStyledString;
    }
}
