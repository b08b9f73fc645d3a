/*
 * A ViewPager adapter that builds one page per Style. For each page it inflates style_item, shows
 * the artwork text as the title, makes the picture a square sized from the screen width, attaches
 * the shared click listener, and has LegacyLoader load the image URL into it. Each page view is
 * added to the container when created and removed in destroyItem.
 */
package me.bralefen.prisma.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.bralefen.prisma.R;
import me.bralefen.prisma.core.Style;
import me.bralefen.prisma.legacy.LegacyLoader;

public class StylesAdapter extends PagerAdapter {
    Context context;
    LayoutInflater layoutInflater;
    private LegacyLoader legacyLoader;
    Style[] styles;
    View.OnClickListener onStyleClickListener;

    public StylesAdapter(Context context, Style[] styles, View.OnClickListener onStyleClickListener) {
        this.context = context;
        this.styles = styles;
        this.onStyleClickListener = onStyleClickListener;
        this.legacyLoader = new LegacyLoader(context);
        this.layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.styles.length;
    }

    public boolean isViewFromObject(View view, Object object) {
        // This identity check works because instantiateItem returns the page view itself as the
        // key object.
        return view == object;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = this.layoutInflater.inflate(R.layout.style_item, container, false);
        Style style = this.styles[position];
        TextView textView = itemView.findViewById(R.id.style_title);
        // The title view may be absent from the layout, but the picture view is used without a
        // check.
        if (textView != null) {
            textView.setText(style.getArtwork());
        }
        ImageView imageView = itemView.findViewById(R.id.style_pic);
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        // For example, a screen 1080 px wide gives 1080 / 1.7 = 635.29, which is cast down to a
        // 635 px square.
        int width = displayMetrics.widthPixels;
        // Square picture sized relative to the screen width
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (width / 1.7d), (int) (width / 1.7d));
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(this.onStyleClickListener);
        // The load callback is empty, so nothing runs once the picture arrives.
        this.legacyLoader.DisplayImage(style.getImage_url(), imageView, new LegacyLoader.onPictureLoaded() {
            public void loaded() {
            }
        });
        // The view was inflated with attachToRoot false, so it must be added here.
        container.addView(itemView);
        return itemView;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
