/*
 * Inflates a title layout with text, an image and an inner layout, then moves the children
 * declared in XML into that inner layout.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.v4.library.R;

public class TitleHeaderView extends LinearLayout {

    private TextView titleTextView;
    private ImageView titleImageView;
    private LinearLayout innerLayout;

    public TitleHeaderView( Context context ) {
        this( context, null );
    }

    public TitleHeaderView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public TitleHeaderView( Context context, AttributeSet attrs, int defStyleAttr ) {
        // attrs is not passed to the superclass; init applies it to innerLayout instead.
        super( context, null, defStyleAttr );
        init( attrs );
    }

    private void init( AttributeSet attrs ) {
        inflate( getContext(), R.layout.v4_title_header, this );

        this.titleTextView = (TextView)this.findViewById( R.id.v4_title_header_text );
        this.titleImageView = (ImageView)this.findViewById( R.id.v4_title_header_image );
        this.innerLayout = (LinearLayout)this.findViewById( R.id.v4_title_header_inner );
        this.setOrientation( LinearLayout.VERTICAL );

        // Without attributes (created from code) innerLayout keeps the layout params of its XML.
        if( attrs != null ) {
            // Layout attributes on the XML tag, such as width and height, become innerLayout's
            // layout params.
            this.innerLayout.setLayoutParams( this.generateLayoutParams( attrs ) );
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every child except the one with id v4_page_layout moves into innerLayout in order. For
        // example, children [page, A, B] end as [page], with A then B inside innerLayout.
        for( int i = 0; i < this.getChildCount(); i++ ) {
            View v = this.getChildAt( i );
            if( v.getId() != R.id.v4_page_layout ) {
                this.removeViewAt( i );
                this.innerLayout.addView( v );
                // the next child has shifted into this index
                i--;
            }
        }
        this.innerLayout.invalidate();
    }
}
