/*
 * Backs a navigation drawer list by flattening a page spec's sections into one sequence of heading
 * strings and links, indexed by position. loadMenu assigns the positions once, in the constructor,
 * and stores headings and links in two sparse arrays keyed by position. getItem and
 * getItemViewType check the heading array first, so a position is a heading row exactly when it
 * has a label there. getView builds one of two row kinds styled from the current site theme, and
 * stores each link's URL on its row as a tag.
 */
package welbemex.kurogo.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import welbemex.kurogo.R;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.page.model.Link;
import welbemex.kurogo.page.model.PageSpec;
import welbemex.kurogo.page.model.Section;
import welbemex.kurogo.url.KgoUrl;

public class NavMenuAdapter extends BaseAdapter {
    public static final String TAG = "b";

    /**
     * Keyed by list position. Together with items, every position below count has exactly one
     * entry, because count only grows alongside a put.
     */
    private SparseArray<String> sectionLabels;
    private SparseArray<Link> items;
    private int count;
    private final boolean leftDrawer;
    /**
     * Pressed-state text colors for link titles, or null when there was no theme at load time.
     */
    private ColorStateList textColors;

    public NavMenuAdapter(PageSpec pageSpec, boolean left) {
        loadMenu(pageSpec);
        leftDrawer = left;
    }

    /**
     * Sections with no links are skipped entirely. A heading row is added when the section has a
     * heading, or as an empty label for any later section; only a heading-less first section gets
     * no row. Example: sections News (2 links), untitled (1 link) and Empty (0 links) give 0
     * "News", 1 and 2 links, 3 "", 4 link, and count 5.
     */
    private void loadMenu(PageSpec pageSpec) {
        count = 0;
        sectionLabels = new SparseArray<String>();
        items = new SparseArray<Link>();
        SparseBooleanArray sectionIndexes = new SparseBooleanArray();

        if (pageSpec != null) {
            List<Section> sections = pageSpec.getSections();
            if (sections != null) {
                for (Section section : sections) {
                    String heading = section.heading;
                    List<Link> links = section.links;
                    if (links != null && links.size() > 0) {
                        if (heading != null || count > 0) {
                            if (heading == null) {
                                heading = "";
                            }
                            sectionLabels.put(count++, heading);
                        }
                        for (int i = 0; i < links.size(); i++) {
                            items.put(count++, links.get(i));
                        }
                        sectionIndexes.put(count-1, true);
                    }
                }
            }
        }
        // textColors is fixed when the menu loads, while getView reads the theme again on each
        // call for sizes and backgrounds.
        SiteTheme theme = KurogoSite.getSiteTheme();
        if (theme != null) {
            textColors = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[]{
                            theme.navmenuLinkSelectedColor,
                            theme.navmenuLinkColor
                    }
            );
        } else {
            Log.w(TAG, "menu adapter got null theme");
            textColors = null;
        }
    }


    @Override
    public int getCount() {
        return count;
    }

    /**
     * Returns a String for heading positions and a Link otherwise. Out-of-range positions get null
     * from both arrays.
     */
    @Override
    public Object getItem(int i) {
        String heading = sectionLabels.get(i);
        if (heading != null) {
            return heading;
        }
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Returns 1 for heading positions and 0 for links, both below the two types declared in
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        return sectionLabels.get(position) != null ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        SiteTheme theme = KurogoSite.getSiteTheme();
        Context context = parent.getContext();

        View retval;
        switch (type) {
            case 0:
                // A recycled view is reused only if it is a link row. Theme styling is applied
                // only on inflation, so reused rows keep the styling they were created with.
                if (convertView == null || convertView.findViewById(R.id.navmenuItemTitle) == null) {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.navmenu_item, null);

                    TextView titleView = (TextView) convertView.findViewById(R.id.navmenuItemTitle);
                    if (textColors != null) {
                        titleView.setTextColor(textColors);
                    }
                    if (theme != null) {
                        titleView.setTextSize(theme.baseFontSize);
                        convertView.setBackgroundColor(theme.navmenuListBackgroundColor);
                        TextView subtitle = (TextView) convertView.findViewById(R.id.navmenuItemSubtitle);
                        subtitle.setTextColor(theme.navmenuSecondaryTextColor);
                        // Subtitles are three quarters of the base size, rounded: a base of 15
                        // gives 11.25, which is shown as 11.
                        subtitle.setTextSize(Math.round(theme.baseFontSize * 0.75));
                    }

                }
                Link link = (Link) getItem(position);
                ImageView icon = (ImageView) convertView.findViewById(R.id.navmenuItemIcon);
                KgoUrl imageUrl = link.image;
                View textContainer = convertView.findViewById(R.id.navMenuTextContainer);
                // Both branches reset icon visibility and left padding, because a recycled row
                // still carries the previous link's settings.
                if (imageUrl != null) {
                    Picasso.get()
                            .load(imageUrl.getExternalUrl())
                            .into(icon, null);

                    icon.setVisibility(View.VISIBLE);
                    if (link.imageAlt != null) {
                        icon.setContentDescription(link.imageAlt);
                    }
                    // With an icon, the left padding is set equal to the right padding, replacing
                    // the wider text inset used for rows without an icon.
                    textContainer.setPadding(textContainer.getPaddingRight(), textContainer.getPaddingTop(), textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                } else {
                    int textPadding = (int) context.getResources().getDimension(
                            R.dimen.navListItemTextHorizontalPadding);
                    textContainer.setPadding(textPadding, textContainer.getPaddingTop(),
                            textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                    icon.setVisibility(View.GONE);
                }
                TextView titleView = (TextView) convertView.findViewById(R.id.navmenuItemTitle);
                titleView.setText(link.title);
                TextView subtitleView = (TextView) convertView.findViewById(R.id.navmenuItemSubtitle);
                String subtitle = link.subtitle;
                if (!TextUtils.isEmpty(subtitle)) {
                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
                // The URL is stored under a keyed tag in the left drawer and as the plain tag
                // otherwise, so code that reads it must use the matching form.
                if (leftDrawer) {
                    convertView.setTag(R.id.left_drawer_list, link.url);
                } else {
                    convertView.setTag(link.url);
                }
                retval = convertView;
                break;
            case 1:
                // An empty label, from an untitled or blank heading, becomes an unfocusable spacer
                // three standard paddings tall. Heading rows are always inflated fresh, and
                // convertView is never reused for them.
                if (TextUtils.isEmpty((String) getItem(position))) {
                    retval = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.navmenu_section_empty, null);
                    retval.setFocusable(false);
                    retval.setFocusableInTouchMode(false);
                    if (theme != null) {
                        retval.setMinimumHeight(theme.standardPadding * 3);
                        retval.setBackgroundColor(theme.navmenuBackgroundColor);
                    }

                } else {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.navmenu_section_heading, null);
                    int padding = (int) context.getResources().getDimension(
                            R.dimen.navListItemTextHorizontalPadding);
                    if (theme != null) {
                        ((TextView) convertView).setTextColor(theme.navmenuTextColor);
                        convertView.setBackgroundColor(theme.navmenuBackgroundColor);

                        // Headings get three standard paddings above the text, separating them
                        // from the section before.
                        convertView.setPadding(padding, theme.standardPadding * 3, padding, padding);
                    }
                    ((TextView) convertView).setText((String) getItem(position));
                    convertView.setFocusable(true);
                    convertView.setFocusableInTouchMode(true);
                    retval = convertView;
                }
                break;
            default:
                retval = null;
                Log.e(TAG, "Problem in drawer adapter - view type out of bounds");
                break;
        }

        return retval;
    }
}
