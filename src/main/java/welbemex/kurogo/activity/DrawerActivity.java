/*
 * Base activity for screens with a left navigation drawer and a toolbar profile button that opens
 * a popup user menu. Both are built from page specs that KurogoSite delivers through the menu and
 * theme listener callbacks. onCreate inflates the layout, which the LayoutResource extra can
 * replace, hides the toolbar and locks the drawer closed; setupNavigationMenu later unlocks it.
 * navigationMenuUpdate and userMenuUpdate rebuild the drawer list and popup on the UI thread, and
 * Picasso targets load the toolbar and profile icons and then rebuild the options menu. The user
 * menu spec is kept as a tag on the anchor view for onPrepareOptionsMenu, and subclasses supply
 * menuClick and runSearch to act on chosen links.
 */
package welbemex.kurogo.activity;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ListPopupWindow;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.network.MenuRequest;
import welbemex.kurogo.network.NavigationRequest;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.navigation.NavMenuAdapter;
import welbemex.kurogo.page.model.Footer;
import welbemex.kurogo.page.model.PageSpec;
import welbemex.kurogo.page.model.SearchForm;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.KurogoWebViewClient;
import welbemex.kurogo.views.SnackbarLoader;

public abstract class DrawerActivity extends BaseActivity implements
        KurogoSite.MenuListener, SiteTheme.ThemeListener {
    /**
     * Log tag used by this class and by subclasses such as SimpleDrawerActivity.
     */
    public static final String TAG = "b";
    /**
     * Popup width in dp; setupUserMenu multiplies it by screen density, so at density 2.0 the
     * popup is 560 px wide.
     */
    public static final float MENU_WIDTH = 280.0f;

    protected Toolbar toolbar;
    protected SearchView searchView;

    private SnackbarLoader snackbar;
    protected MenuItem profileMenuItem;

    protected ListPopupWindow userMenuPopup;
    protected DrawerLayout drawerLayout;
    protected View leftDrawer;
    protected ListView leftDrawerList;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Boxed so it has three states: null until onSiteThemeUpdated applies a non-null theme, true
     * for a navbarIconStyle containing dark, false otherwise. While it is null,
     * setupNavigationMenu loads the toolbar navigation icon from the page spec image.
     */
    protected Boolean darkTheme;
    /**
     * Intrinsic height of the default user icon, used as both resize dimensions for the profile
     * image so the loaded icon matches the placeholder's size.
     */
    protected int userMenuIconSize;
    /**
     * Drawer list footer: a TextView for site text or a WebView for footer HTML. It is kept so
     * later menu updates only toggle its visibility instead of adding a second footer.
     */
    protected View footerView;
    /**
     * Set by subclasses when a menu is requested before its data exists; the next menu update
     * callback clears it and refreshes a ModuleActivity's toolbar.
     */
    protected boolean menuUpdatePending = false;
    /**
     * Null when the activity was started without extras, which is why the layout check below tests
     * for null first.
     */
    protected Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the drawable's size is read, so this works before any content view exists.
        userMenuIconSize = getResources().getDrawable(R.drawable.menu_user).getIntrinsicHeight();

        extras = getIntent().getExtras();

        // A caller-supplied layout must still contain drawer_layout, left_drawer, left_drawer_list
        // and left_drawer_empty, because the lines below use them directly.
        if (extras != null && extras.containsKey("LayoutResource")) {
            setContentView(extras.getInt("LayoutResource"));
        } else {
            setContentView(R.layout.activity_module);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        leftDrawerList = (ListView)findViewById(R.id.left_drawer_list);
        // The empty view shows while the list has no adapter or no rows, which lasts until
        // setupNavigationMenu sets the adapter.
        leftDrawerList.setEmptyView(findViewById(R.id.left_drawer_empty));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar becomes the support action bar but stays hidden; subclasses such as
            // SimpleDrawerActivity.showMenu reveal it.
            toolbar.setVisibility(View.INVISIBLE);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        // The toolbar must be set up first, because the toggle uses it as its navigation button.
        setupDrawerToggle();
        // Locked closed so the drawer cannot be swiped open before menu data exists;
        // setupNavigationMenu unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Syncing after state restore makes the drawer indicator match whether the drawer is
            // open.
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_module_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Item 0 of menu_module_activity is treated as the profile button; the reference is kept
        // for setupUserMenu's content description.
        profileMenuItem = menu.getItem(0);

        // The anchor's tag holds the user menu spec stored by setupUserMenu; null means the user
        // menu has not been set up yet.
        PageSpec pageSpec = (PageSpec) findViewById(R.id.anchor).getTag();
        if (pageSpec != null) {
            profileMenuItem.setEnabled(true);

            if (!TextUtils.isEmpty(pageSpec.getTitle())) {
                profileMenuItem.setTitle(pageSpec.getTitle());
            }

            // the loaded user icon is kept as a tag on the drawer layout
            if (drawerLayout.getTag(R.id.drawer_layout) != null) {
                // Icon precedence is the loaded profile bitmap, then the dark or light default; a
                // null darkTheme falls through to the light icon.
                profileMenuItem.setIcon(
                        (Drawable) drawerLayout.getTag(R.id.drawer_layout));
            } else if (darkTheme != null && darkTheme) {
                profileMenuItem.setIcon(R.drawable.menu_user_dark);
            } else {
                profileMenuItem.setIcon(R.drawable.menu_user);
            }

            if (profileMenuItem != null && profileMenuItem.getIcon() != null) {
                // Forces the drawable to redraw so a newly set bitmap appears.
                profileMenuItem.getIcon().invalidateSelf();
            }
        } else {
            // Without a user menu spec and without navigation data the button is disabled; if
            // navigation data exists, the enabled state is left unchanged.
            if (KurogoSite.getNavigationMenu() == null) {
                profileMenuItem.setEnabled(false);
            }
        }

        if (leftDrawerList != null) {
            leftDrawerList.invalidate();
        }
        leftDrawer.invalidate();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        super.onOptionsItemSelected(item);

        // Every item except the profile button, including the drawer indicator, goes to the
        // toggle, which opens or closes the drawer and reports whether it handled the item.
        if (item.getItemId() != R.id.menu_profile) {
            return drawerToggle.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.menu_profile) {
            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            }

            // Menus load lazily: a tap without data starts a background fetch and returns false,
            // and the popup opens only on a later tap after the update callbacks have run.
            if (KurogoSite.getNavigationMenu() == null) {
                new NavigationMenuLoadTask().execute();
                return false;
            }

            if (KurogoSite.getUserMenu() == null) {
                new UserMenuLoadTask().execute();
                return false;
            }

            // The popup exists only after setupUserMenu's runnable has run, so a tap before then
            // does nothing.
            if (userMenuPopup != null) {
                userMenuPopup.show();

                // The popup's list view exists only once it is showing, so show runs before the
                // adapter is set and again afterwards to pick up the new content.
                ListView menuList = userMenuPopup.getListView();
                if (menuList != null && KurogoSite.getUserMenu() != null) {
                    menuList.setAdapter(new NavMenuAdapter(KurogoSite.getUserMenu(), false));
                    int padding = getResources().getInteger(R.integer.menuPadding);
                    // The vertical padding comes from the menuPadding integer, used as pixels; the
                    // horizontal padding is fixed at 4 px.
                    menuList.setPadding(4, padding, 4, padding);
                }

                userMenuPopup.show();
                return true;
            }
        }

        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Pending image loads are cancelled so neither target updates this activity's views after
        // it finishes, and the listener is removed so KurogoSite stops calling back.
        Picasso.get().cancelRequest(userIconCallback);
        Picasso.get().cancelRequest(navIconCallback);
        KurogoSite.removeMenuListener(this);
    }

    @Override
    public void navigationMenuUpdate(final PageSpec pageSpec) {
        // A null spec is ignored, leaving the previously built drawer in place.
        if (pageSpec != null) {
            // Whichever menu callback arrives first consumes the pending flag; the toolbar refresh
            // applies only to ModuleActivity subclasses.
            if (menuUpdatePending && this instanceof ModuleActivity) {
                final ModuleActivity activity = (ModuleActivity) this;
                menuUpdatePending = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.updateToolbar();
                    }
                });
            }
            setupNavigationMenu(pageSpec);
            // Re-runs onPrepareOptionsMenu so the profile button reflects the new state.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void userMenuUpdate(final PageSpec pageSpec) {
        if (pageSpec != null) {
            if (menuUpdatePending && this instanceof ModuleActivity) {
                final ModuleActivity activity = (ModuleActivity) this;
                menuUpdatePending = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.updateToolbar();
                    }
                });
            }
            // Same pattern as navigationMenuUpdate, but it rebuilds the user menu popup.
            setupUserMenu(pageSpec);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Can be called again: the earlier toggle is unregistered first, so the drawer keeps a single
     * toggle listener.
     */
    final void setupDrawerToggle() {
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Opening without navigation data starts a fetch; with data, an open user menu
                // popup is dismissed so it does not stay over the drawer.
                if (KurogoSite.getNavigationMenu() == null) {
                    new NavigationMenuLoadTask().execute();
                } else {
                    if (isUserMenuShowing()) {
                        userMenuPopup.dismiss();
                    } else {
                        supportInvalidateOptionsMenu();
                    }
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * setTheme also changes getTheme(), which setupNavigationMenu reads to get the action bar
     * size.
     */
    final void applyTheme(SiteTheme theme) {
        if (theme == null) {
            darkTheme = null;
            setTheme(R.style.AppTheme);
        } else {
            // Any navbarIconStyle containing dark in any letter case, such as Dark or darkIcons,
            // selects the dark theme; empty or other values select the light one.
            if (!TextUtils.isEmpty(theme.navbarIconStyle) &&
                    theme.navbarIconStyle.toLowerCase().contains("dark")) {
                setTheme(R.style.DarkAppTheme);
                darkTheme = true;
            } else {
                darkTheme = false;
                setTheme(R.style.AppTheme);
            }
        }
    }

    final boolean isUserMenuShowing() {
        return userMenuPopup != null && userMenuPopup.isShowing();
    }

    public abstract void menuClick(View v);

    /**
     * Stores the profile bitmap as a tag on drawerLayout under the drawer_layout key and rebuilds
     * the options menu, where onPrepareOptionsMenu turns it into the icon. It is held in a field
     * so it stays referenced while Picasso loads and so finish can cancel it.
     */
    final Target userIconCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            drawerLayout.setTag(
                    R.id.drawer_layout, new BitmapDrawable(getResources(), bitmap));
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // On failure it only logs, and the default icon stays.
            Log.e(TAG, "picasso profile usermenu callback fail");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Replaces the toolbar's navigation icon with the page spec image.
     */
    final Target navIconCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            toolbar.setNavigationIcon(new BitmapDrawable(getResources(), bitmap));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.e(TAG, "picasso profile navtarget callback fail");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Builds the drawer from the navigation spec: an optional search header, an optional footer
     * and the item adapter, then unlocks the drawer. It returns early without a site theme because
     * every color comes from it; onSiteThemeUpdated replays the stored navigation menu once a
     * theme arrives.
     */
    public void setupNavigationMenu(final PageSpec pageSpec) {
        final SiteTheme theme = KurogoSite.getSiteTheme();
        if (theme == null) {
            Log.w(TAG, "no theme, need to wait for the theme");
            return;
        }

        final Footer footer = pageSpec.getFooter();
        final SearchForm searchForm = pageSpec.getSiteSearchForm();

        // The hint is colored inside the runnable; it is null without a search form, and it is
        // only used in the searchForm branch.
        final SpannableStringBuilder query = searchForm != null ? new SpannableStringBuilder(searchForm.inputPlaceholder) : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(pageSpec.getTitleOpen()) && toolbar != null) {
                    // Used as the accessibility description of the drawer button.
                    toolbar.setNavigationContentDescription(pageSpec.getTitleOpen());
                }

                if (searchForm != null) {
                    // A search view is inflated and added as a header only when none exists or the
                    // list has no header; later updates restyle the existing one.
                    if (searchView == null || leftDrawerList.getHeaderViewsCount() <= 0) {
                        searchView = (SearchView) LayoutInflater.from(DrawerActivity.this).inflate(
                                R.layout.navmenu_search_view, null);
                        leftDrawerList.addHeaderView(searchView);
                    }

                    EditText searchPlate = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
                    searchPlate.setBackgroundColor(theme.navmenuListBackgroundColor);
                    searchPlate.setTextColor(theme.navmenuLinkColor);

                    ImageView searchCloseButton = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
                    searchCloseButton.getDrawable().setColorFilter(new PorterDuffColorFilter(
                            theme.navmenuLinkColor, PorterDuff.Mode.MULTIPLY));

                    searchPlate.setHintTextColor(theme.navmenuLinkColor);
                    searchPlate.setTextSize(theme.baseFontSize);
                    searchView.setBackground(new ColorDrawable(theme.navmenuListBackgroundColor));
                    // Colors the whole placeholder, from 0 to its length, in the footer text
                    // color.
                    query.setSpan(
                            new ForegroundColorSpan(theme.navmenuFooterTextColor), 0, searchForm.inputPlaceholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    searchView.setQueryHint(query);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            if (query != null && query.length() > 0) {
                                drawerLayout.closeDrawer(leftDrawer);
                                // The query is appended to the form's action URL as its input
                                // parameter; for example, action /search, input name q and query a
                                // b give /search?q=a%20b, encoded by Uri.Builder.
                                runSearch(KgoUrl.create(Uri.parse(searchForm.actionURL).buildUpon().appendQueryParameter(searchForm.inputName, query).toString()));
                            }
                            // Returning true marks the submit as handled, so SearchView does not
                            // launch its own search.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String s) {
                            return false;
                        }
                    });
                    searchView.setVisibility(View.VISIBLE);
                } else if (leftDrawerList.getHeaderViewsCount() > 0) {
                    // Hidden rather than removed, so the header can be reused when a later spec
                    // has a search form.
                    searchView.setVisibility(View.GONE);
                }

                // A footer appears when either siteText or html is non-empty; siteText takes
                // priority and gives a TextView, otherwise the html goes into a WebView.
                if (footer != null && (!TextUtils.isEmpty(footer.html)
                        || !TextUtils.isEmpty(footer.siteText))) {
                    // Once a footer has been added it is only shown again; its content is not
                    // rebuilt from the new spec.
                    if (footerView != null && leftDrawerList.getFooterViewsCount() > 0) {
                        footerView.setVisibility(View.VISIBLE);
                    } else {
                        boolean needSetSiteText = false;
                        if (!TextUtils.isEmpty(footer.siteText)) {
                            footerView = LayoutInflater.from(DrawerActivity.this).inflate(
                                    R.layout.navmenu_new_footer, null);

                            // With a siteTextURL the footer acts as a link: it is colored as one,
                            // tagged with its KgoUrl and routed through menuClick, which reads the
                            // tag through getMenuTag.
                            if (!TextUtils.isEmpty(footer.siteTextURL)) {
                                ((TextView) footerView).setTextColor(theme.navmenuLinkColor);
                                footerView.setClickable(true);
                                footerView.setTag(KgoUrl.create(footer.siteTextURL));
                                footerView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        menuClick(v);
                                        drawerLayout.closeDrawer(leftDrawer);
                                    }
                                });
                            } else {
                                ((TextView) footerView).setTextColor(theme.navmenuFooterTextColor);
                                footerView.setClickable(false);
                            }
                            needSetSiteText = true;
                        } else {
                            footerView = LayoutInflater.from(DrawerActivity.this).inflate(
                                    R.layout.navmenu_footer, null);
                            footerView.setClickable(false);

                            WebView webView = (WebView) footerView;
                            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                            ((WebView) footerView).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                            ((WebView) footerView).getSettings().setUserAgentString(AppSettings.getUserAgent());
                            ((WebView) footerView).getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                            ((WebView) footerView).setWebViewClient(new KurogoWebViewClient());
                            ((WebView) footerView).loadDataWithBaseURL(
                                    AppSettings.getBaseUrl(),
                                    footer.html, "text/html", "utf-8", null);
                            footerView.setBackgroundColor(theme.navmenuListBackgroundColor);

                            // footer.height is in dp, and intValue truncates; for example, height
                            // 60 at density 2.0 gives a 120 px row.
                            float density = getResources().getDisplayMetrics().density;
                            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    Float.valueOf(footer.height * density).intValue());

                            footerView.setLayoutParams(layoutParams);
                        }

                        if (needSetSiteText) {
                            // On API 24 and above the flags request compact mode with line breaks
                            // for div, list and list item separators; older versions use the
                            // one-argument parse.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                ((TextView) footerView).setText(Html.fromHtml(footer.siteText,
                                        Html.FROM_HTML_MODE_COMPACT
                                                | Html.FROM_HTML_MODE_LEGACY
                                                | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                                                | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST
                                                | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                                ));
                            } else {
                                ((TextView) footerView).setText(Html.fromHtml(footer.siteText));
                            }
                        }
                        // The footer is added once; later calls only toggle its visibility.
                        leftDrawerList.addFooterView(footerView);
                    }
                } else if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }

                if (darkTheme == null) {
                    // 44 dp square, for example 88 px at density 2.0.
                    int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0f,
                            getResources().getDisplayMetrics());
                    Picasso.get().load(pageSpec.getImage().getExternalUrl()).resize(iconSize, iconSize).into(navIconCallback);
                }
                leftDrawerList.setAdapter(new NavMenuAdapter(pageSpec, true));
                drawerToggle.setDrawerIndicatorEnabled(true);
                supportInvalidateOptionsMenu();
                // Ends the locked-closed state set in onCreate, so the drawer can now be swiped
                // open.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                if (searchView != null) {
                    // Reads the theme's actionBarSize so the search header is at least as tall as
                    // the toolbar; the TypedArray is recycled once read.
                    int[] attribute = new int[]{android.R.attr.actionBarSize};
                    TypedArray array = getTheme().obtainStyledAttributes(attribute);
                    int actionBarSize = (int) array.getDimension(0, 0);
                    array.recycle();
                    searchView.setMinimumHeight(actionBarSize);
                }
            }
        });
    }

    /**
     * Prepares the profile popup for the user menu spec: it starts the icon load, creates the
     * popup once, sets its background and accessibility text, and stores the spec on the anchor. A
     * null spec discards the popup, so onOptionsItemSelected stops showing it.
     */
    public void setupUserMenu(final PageSpec pageSpec) {
        if (pageSpec != null) {
            final Drawable background = getResources().getDrawable(R.drawable.bg_usermenu);
            if (KurogoSite.getSiteTheme() != null) {
                // MULTIPLY tints the background drawable toward the theme's list background color.
                background.setColorFilter(new PorterDuffColorFilter(KurogoSite.getSiteTheme().navmenuListBackgroundColor, PorterDuff.Mode.MULTIPLY));
            }
            final float density = getResources().getDisplayMetrics().density;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RequestCreator request = Picasso.get().load(pageSpec.getImage().getExternalUrl()).
                            resize(userMenuIconSize, userMenuIconSize);

                    // default user icon shown while the image loads
                    request.placeholder(R.drawable.menu_user);
                    // userIconCallback stores the result and rebuilds the options menu.
                    request.into(userIconCallback);

                    // Created once and reused; later calls only update the background and
                    // description.
                    if (userMenuPopup == null) {
                        userMenuPopup = new ListPopupWindow(DrawerActivity.this);
                        userMenuPopup.setModal(true);
                        userMenuPopup.setAnchorView(findViewById(R.id.anchor));
                        userMenuPopup.setWidth(Float.valueOf(MENU_WIDTH * density).intValue());
                    }
                    if (profileMenuItem != null && !TextUtils.isEmpty(pageSpec.getTitleOpen())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // MenuItem content descriptions exist from API 26; earlier versions
                            // can only set one on an action view.
                            profileMenuItem.setContentDescription(pageSpec.getTitleOpen());
                        } else {
                            if (profileMenuItem.getActionView() != null) {
                                profileMenuItem.getActionView().setContentDescription(pageSpec.getTitleOpen());
                            }
                        }
                    }
                    userMenuPopup.setBackgroundDrawable(background);
                    // Stored last, after the popup exists, so onPrepareOptionsMenu enables the
                    // profile button only once the popup can open.
                    findViewById(R.id.anchor).setTag(pageSpec);
                }
            });

        } else {
            if (userMenuPopup != null) {
                userMenuPopup = null;
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public abstract void runSearch(KgoUrl url);

    /**
     * A view without a plain tag is treated as a drawer row whose URL sits under the
     * left_drawer_list key, so the drawer closes. A view with a plain tag, such as the footer
     * link, dismisses the user menu popup instead.
     */
    public KgoUrl getMenuTag(View v) {
        if (v.getTag() == null) {
            drawerLayout.closeDrawer(leftDrawer);
            return (KgoUrl) v.getTag(R.id.left_drawer_list);
        } else {
            userMenuPopup.dismiss();
            return (KgoUrl) v.getTag();
        }
    }

    /**
     * Static, so it holds no reference to the activity; it fetches on a background thread and
     * returns nothing to the activity directly.
     */
    protected final static class NavigationMenuLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // With the menu API it fetches the navigation menu by name; otherwise it falls back to
            // the general navigation request.
            if (AppSettings.isMenuApiEnabled()) {
                MenuRequest request = new MenuRequest("navigation");
                request.fetch();
            } else {
                NavigationRequest request = new NavigationRequest();
                request.fetch();    // load fresh navigation data
            }
            return null;
        }
    }

    protected final static class UserMenuLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (AppSettings.isMenuApiEnabled()) {
                MenuRequest request = new MenuRequest("user");
                request.fetch();    // load fresh user menu data
            } else {
                // Without the menu API, the user menu is fetched through the same navigation
                // request as the drawer.
                NavigationRequest request = new NavigationRequest();
                request.fetch();    // load fresh navigation data
            }
            return null;
        }
    }

    @Override
    public void onSiteThemeUpdated() {
        SiteTheme theme = KurogoSite.getSiteTheme();
        applyTheme(theme);

        if (toolbar != null && theme != null) {
            toolbar.setBackgroundColor(theme.navbarBackgroundColor);
            toolbar.setTitleTextColor(theme.navbarTextColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The recents entry shows the title, or an empty string when there is none, in the
                // navbar color; TaskDescription exists from API 21.
                setTaskDescription(
                        new ActivityManager.TaskDescription(
                                getTitle() == null ? "" : getTitle().toString(), null,
                                theme.navbarBackgroundColor));
            }

            drawerLayout.setBackgroundColor(theme.navmenuListBackgroundColor);
            leftDrawer.setBackgroundColor(theme.navmenuListBackgroundColor);
            leftDrawerList.setBackgroundColor(theme.navmenuListBackgroundColor);

            if (KurogoSite.getNavigationMenu() != null) {
                navigationMenuUpdate(KurogoSite.getNavigationMenu());
            }

            if (KurogoSite.getUserMenu() != null) {
                userMenuUpdate(KurogoSite.getUserMenu());
            }

            if (userMenuPopup != null) {
                // Re-tints an existing popup's background with the new list color.
                Drawable background = getResources().getDrawable(R.drawable.bg_usermenu);
                background.setColorFilter(new PorterDuffColorFilter(
                        theme.navmenuListBackgroundColor, PorterDuff.Mode.MULTIPLY));
                userMenuPopup.setBackgroundDrawable(background);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbar.invalidate();
                    supportInvalidateOptionsMenu();
                }
            });
        } else {
            // Reached when the toolbar or the theme is missing; applyTheme has already run by this
            // point.
            Log.w(TAG, "No action bar, no change");
        }
    }

    public SnackbarLoader getSnackbar() {
        return snackbar;
    }

    /**
     * True only while a loader snackbar exists and is on screen.
     */
    public boolean isLoadingNow() {
        return getSnackbar() != null && getSnackbar().isShown();
    }

    public void showBottomLoader() {
        // An indefinite loader stays until hideBottomLoader dismisses it.
        showBottomLoader(SnackbarLoader.LENGTH_INDEFINITE);
    }

    public void hideBottomLoader() {
        if (isFinishing()) {
            return;
        }

        // The toolbar refresh runs whenever the current content fragment is visible, even when no
        // loader is showing.
        if (this instanceof ModuleActivity) {
            ModuleActivity activity = (ModuleActivity) this;
            WebViewFragment fragment = activity.getCurrentContentFragment();
            if (fragment != null && fragment.isVisible()) {
                activity.updateToolbar();
            }
        }

        if (snackbar == null) {
            return;
        }

        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    public void showBottomLoader(int duration) {
        if (isFinishing()) {
            return;
        }

        // Ignored while finishing or while a loader is already on screen, so repeated calls do not
        // stack loaders; otherwise a new loader with no padding replaces the reference.
        if (snackbar != null && snackbar.isShown()) {
            return;
        }

        snackbar = SnackbarLoader.make((FrameLayout) findViewById(R.id.content_frame), duration);
        snackbar.getView().setPadding(0, 0, 0, 0);
        snackbar.show();
    }
}
