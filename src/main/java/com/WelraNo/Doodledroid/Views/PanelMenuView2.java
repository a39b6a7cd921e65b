/*
 * Builds and runs a drawing app's panel menu. It has a strip of icon buttons (tool, palette,
 * favorites, zoom, undo, redo, clear), a file menu popup, a tools popup grouped by category, a
 * favorites popup and an adjust popup that is rebuilt from the selected tool's user settings.
 * Edits made in the popups go first to the MiniPreview's copy of the tool or color. Tapping the
 * preview accepts them into the DrawingToolBox and broadcasts them, while the cancel icon restores
 * the snapshots kept in colorSnapshot and drawingToolSnapshot. BroadcastMessageHub links it to the
 * rest of the app both ways: it receives undo/redo, fill-progress, favorites and brush-refresh
 * events, and it posts setting changes and menu commands. load() defers favorites and color until
 * the first non-empty onSizeChanged, which also selects the current tool once.
 */
package com.WelraNo.Doodledroid.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;

import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.New.ColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.DrawingTool;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolFill;
import com.WelraNo.Doodledroid.Drawing.New.FileBasedStampTexture;
import com.WelraNo.Doodledroid.Drawing.New.ListSetting;
import com.WelraNo.Doodledroid.Drawing.New.ListSettingItem;
import com.WelraNo.Doodledroid.Drawing.New.RangeSetting;
import com.WelraNo.Doodledroid.Drawing.New.StampTexture;
import com.WelraNo.Doodledroid.Drawing.New.StampTextureSetting;
import com.WelraNo.Doodledroid.Drawing.New.UserSetting;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.Messaging.IMessageListener;
import com.WelraNo.Doodledroid.Messaging.MenuItemMessage;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Controls.CustomSeekBar;
import com.WelraNo.Doodledroid.Views.Controls.DoubleButton;
import com.WelraNo.Doodledroid.Views.Controls.TextAndIconButton;
import com.WelraNo.Doodledroid.Views.Events.PaletteViewEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Acts as the click listener for nearly every button it creates and as the touch listener for the
 * horizontal icon strip; the MENU_ ids are used as button tags and become MenuItemMessage ids when
 * posted from onClick.
 */
public class PanelMenuView2 extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    public static final int MENU_BACKGROUND = 34;
    public static final int MENU_CLEAR = 35;
    public static final int MENU_DELETE = 42;
    public static final int MENU_HELP = 43;
    public static final int MENU_IMPORT = 44;
    public static final int MENU_NEW = 40;
    public static final int MENU_OPEN = 39;
    public static final int MENU_PALETTE = 33;
    public static final int MENU_PREFS = 47;
    public static final int MENU_REDO = 37;
    public static final int MENU_SAVE = 46;
    public static final int MENU_SAVE_COPY = 45;
    public static final int MENU_SHARE = 41;
    public static final int MENU_TOOL = 32;
    public static final int MENU_TOOL_SETTINGS = 31;
    public static final int MENU_UNDO = 36;
    public static final int MENU_ZOOM = 38;
    public static final int MENU_HIDE_MENU = 49;
    public static final int MENU_PALETTE_DISABLED = 52;
    public static final int MENU_TOGGLE_EASY_MODE = 50;
    public static final int MENU_CALIBRATE_PRESSURE = 48;
    public static final int MENU_FEEDBACK = 54;
    public static final int MENU_FAVORITES = 53;
    public static final int MENU_DONATE = 51;
    public static final int MENU_NEW_WHITE = 55;
    public static final int MENU_NEW_BLACK = 56;
    public static final int MENU_NEW_CUSTOM = 57;
    /**
     * Holds every DrawingTool; setSelectedTool, setSelectedColor, previewAccept and
     * cancelSelections all write back into it.
     */
    private DrawingToolBox toolBox;
    /**
     * When true, onBlur and setAutoHide collapse the icon strip behind the expand button.
     */
    private boolean autoHide = false;
    /**
     * Two palette buttons share the strip; BuildSubmenuSettings shows the enabled one only when
     * the selected tool has a ColorSetting, and the disabled one otherwise.
     */
    private ImageButton fgColorButton;
    private ImageButton fgColorButtonDisabled;
    private ImageButton undoButton;
    private ImageButton redoButton;
    /**
     * Stays 0 until the first onSizeChanged with a non-empty size stores the width; after that,
     * later resizes no longer reselect the tool.
     */
    private int width;
    private Context context;
    /**
     * Pending five-second delay that scrolls the icon strip back to its start; at most one exists
     * at a time, and a new touch down cancels it.
     */
    private AsyncTask<Void, Void, Void> scrollBackTask;
    private boolean twoFingerZoomEnabled = true;
    /**
     * Last color passed to setSelectedColor; cancelSelections treats 0 as no recorded color and
     * skips the color restore.
     */
    private int colorSnapshot = 0;
    /**
     * Maps a tool category to its column in the tools popup; toggleToolSubMenu reads the columns'
     * child counts to size the popup.
     */
    private HashMap<Integer, ViewGroup> toolCatLayouts = new HashMap<>();
    /**
     * Raised while ApplySettingSelection moves a seek bar from code, so the seek listener does not
     * push that value into the preview.
     */
    boolean ignoreSeek = false;
    /**
     * Settings message of the last selected or accepted tool; cancelSelections reapplies it to
     * drop preview edits that were never accepted.
     */
    ActionMessage drawingToolSnapshot = null;
    private MiniPreview pmMiniPreview;
    private CardView pmPalettePopup;
    private PaletteViewGroup palette;
    private LinearLayout pmHScrolledLinear;
    private HorizontalScrollView pmHScroll;
    private RelativeLayout pmAdjustPopup;
    /**
     * One-shot task set by load() and run, then cleared, by the next onSizeChanged with a non-zero
     * size.
     */
    private Callable runAfterSize;
    private CardView pmToolsPopup;
    private LinearLayout pmToolsLayout;
    private ImageButton toolsButton;
    private ImageButton favoritesButton;
    private CardView pmHLinear;
    private FavoritesView pmFavorites;
    private CardView pmFavoritesPopup;
    private ImageButton pmFavoriteIcon;
    private CardView pmMenuPopup;
    private ImageButton pmStaticMenuIcon;
    private ImageButton pmExpandMenu;
    private RelativeLayout pmPreviewLinear;
    private LinearLayout pmHLinearIcons;
    private ImageButton pmCancelIcon;
    private LinearLayout pmMain;

    public PanelMenuView2(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.context = c;
        // Registers for app, motion and canvas-state events; the hub calls handleMessage on the UI
        // thread because isUIThread returns true, which the view changes below need.
        BroadcastMessageHub.getInstance().addListener(new IMessageListener() {
            @Override
            public boolean isUIThread() {
                return true;
            }

            @Override
            public void handleMessage(ActionMessage message) {
                switch (message.id) {
                    case ActionMessage.ActionMessageType.Notify_Tool_Working_state:
                        // fill tool working state
                        if (toolBox.GetSelectedTool() instanceof DrawingToolFill) {
                            // Reacts only while the fill tool is selected: true swaps the tools
                            // button to the animated fill drawable, and false restores the tool's
                            // static icon.
                            boolean useWorkingIcon = message.body.getBoolean("WORKING_STATE");
                            if (useWorkingIcon) {
                                AnimationDrawable frameAnimation = (AnimationDrawable) c.getResources().getDrawable(R.drawable.fill_anim);
                                toolsButton.setImageDrawable(frameAnimation);
                                frameAnimation.start();
                            } else {
                                toolsButton.setImageResource(toolBox.GetSelectedTool().GetToolIconResId());
                            }
                        }
                        break;
                    case ActionMessage.ActionMessageType.Edge_Swipe_Right:
                        DoodleManager.Log("DD", "swipe right", DoodleManager.LOG_MEDIUM);
                        break;
                    case ActionMessage.ActionMessageType.Edge_Swipe_Left:
                        DoodleManager.Log("DD", "swipe left", DoodleManager.LOG_MEDIUM);
                        break;
                    case ActionMessage.ActionMessageType.Notify_Favorite_State:
                        // The favorites button is hidden when there are no favorites, and an open
                        // favorites popup is closed as well.
                        boolean hasFavorites = message.body.getBoolean("HAS_FAVORITES");
                        favoritesButton.setVisibility(hasFavorites ? VISIBLE : GONE);
                        if (!hasFavorites) {
                            if (pmFavoritesPopup.getVisibility() == VISIBLE) {
                                hidePopups();
                            }
                        }
                        break;
                    case ActionMessage.ActionMessageType.Notify_Refresh_Brush_Settings:
                        // Reloads the selected tool's settings and rebuilds the adjust popup from
                        // scratch, so texture lists pick up brushes that were added or removed.
                        toolBox.GetSelectedTool().RefreshSettings();
                        setSelectedTool(toolBox.GetSelectedTool(), true);
                        // When a brush file was just saved, its texture button is found by texture
                        // Id inside the StampTextureSetting column, which is tagged with that
                        // class, and clicked. This selects it in the preview exactly as a user tap
                        // would.
                        if (message.body.containsKey("NewFileName")) {
                            String newFileName = message.body.getString("NewFileName", "");
                            StampTexture texture = StampTextureSetting.FindByFileName(newFileName);
                            if (null != texture) {
                                ViewGroup imageTextureSettings = (ViewGroup) pmAdjustPopup.findViewWithTag(StampTextureSetting.class);
                                View v = imageTextureSettings.findViewWithTag(texture.Id);
                                if (null != v) {
                                    v.callOnClick();
                                }
                            }
                        }
                        break;
                    case ActionMessage.ActionMessageType.Notify_Undo_State:
                        // undo/redo state: -1 busy, 1 available, otherwise unavailable
                        int state = message.body.getInt("UNDO_STATE");
                        // A value of -1 means busy: the animated drawable is shown and the enabled
                        // state is left as it was. A value of 1 enables the button, and any other
                        // value disables it and shows the greyed icon.
                        if (state == -1) {
                            AnimationDrawable undoAnim = (AnimationDrawable) c.getResources().getDrawable(R.drawable.undo_anim);
                            undoButton.setImageDrawable(undoAnim);
                            undoAnim.start();
                        } else {
                            undoButton.setImageResource(state == 1 ? R.drawable.ic_menu_revert : R.drawable.ic_menu_revert_disabled);
                            undoButton.setEnabled(state == 1);
                        }
                        // Redo follows the same three-way rule, read from its own key.
                        state = message.body.getInt("REDO_STATE");
                        if (state == -1) {
                            AnimationDrawable redoAnim = (AnimationDrawable) c.getResources().getDrawable(R.drawable.redo_anim);
                            redoButton.setImageDrawable(redoAnim);
                            redoAnim.start();
                        } else {
                            redoButton.setImageResource(state == 1 ? R.drawable.ic_menu_redo : R.drawable.ic_menu_redo_disabled);
                            redoButton.setEnabled(state == 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }, ActionMessage.Verbs.VERB_APP_EVENT | ActionMessage.Verbs.VERB_MOTION_EVENT | ActionMessage.Verbs.VERB_CANVAS_STATE_CHANGED);

        // The toolBox must exist before BuildMenu runs, because BuildSubmenuTools builds the tools
        // popup from toolBox.Tools.
        toolBox = new DrawingToolBox(c);
        BuildMenu();

        // pmMiniPreview and pmFavorites exist only after BuildMenu has inflated the layout.
        pmMiniPreview = (MiniPreview) findViewById(R.id.pmMiniPreview);
        pmMiniPreview.setOnClickListener(this);
        pmMiniPreview.setBackgroundResource(R.drawable.mini_preview);
        // Each time the preview changes, the favorite star shows whether the previewed settings
        // are already saved as a favorite.
        pmMiniPreview.listener = new MiniPreview.MiniPreviewListener() {
            @Override
            public void PreviewUpdated(ActionMessage message) {
                if (pmFavorites.ContainsFavorite(message)) {
                    pmFavoriteIcon.setImageResource(R.drawable.ic_menu_favorite_on);
                } else {
                    pmFavoriteIcon.setImageResource(R.drawable.ic_menu_favorite_off);
                }
            }
        };
        pmFavorites.init(pmMiniPreview, new FavoritesView.FavoritesViewListener() {
            @Override
            public void FavoriteSelected(ActionMessage message) {
                // A color favorite is applied and broadcast only if the selected tool has a
                // ColorSetting. A tool favorite carries a toolId, which FindBySettingId maps to a
                // tool. That tool's settings are overwritten from the message and the tool is
                // selected, which rebuilds the adjust popup and broadcasts its settings.
                if (ActionMessage.ActionMessageType.IsColorMessage(message)) {
                    if (toolBox.GetSelectedTool().GetSettings().FindUserSettingByType(ColorSetting.class) != null) {
                        setSelectedColor(message.body.getInt("color"), true);
                    }
                } else {
                    int toolId = message.body.getInt("toolId");
                    DrawingTool tool = toolBox.FindBySettingId(toolId);
                    tool.GetSettings().fromActionMessage(message);
                    tool = toolBox.GetTool(tool.GetId());
                    setSelectedTool(tool);
                }
                hidePopups();
            }
        });
        // Picking a palette color only updates the preview, in the palette's current mode; nothing
        // is applied until the preview is accepted.
        palette = findViewById(R.id.pmPalette);
        palette.setEventListener(new PaletteViewEventListener() {
            @Override
            public void paletteViewSelect(int color) {
                pmMiniPreview.handleMessage(ActionMessage.FromColor(color, palette.getMode()), false);
            }
        });

        // Touches on the strip start or cancel the delayed scroll-back in onTouch.
        pmHScroll.setOnTouchListener(this);
        pmHScrolledLinear.postInvalidate();
        // Requests another layout on a later pass of the UI loop, after the buttons added by
        // BuildMenu are attached.
        post(new Runnable() {
            @Override
            public void run() {
                pmHScrolledLinear.requestLayout();
            }
        });
    }

    /**
     * Uses WRAP_CONTENT as the width of the inner column.
     */
    private ViewGroup CreateScrollingCategoryLayout(ViewGroup parentLayout, final Object tag) {
        return CreateScrollingCategoryLayout(parentLayout, tag, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates a vertical column inside a new ScrollView and returns the column, not the
     * ScrollView. CardView parents get plain ViewGroup params and other parents get RelativeLayout
     * params.
     */
    private ViewGroup CreateScrollingCategoryLayout(ViewGroup parentLayout, final Object tag, int layoutWidth) {
        ViewGroup.LayoutParams lp = parentLayout instanceof CardView ? new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                : new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ScrollView scrollView = new ScrollView(context);
        // The generated id goes on the ScrollView because that is the direct child of the parent,
        // and it is the view that the RIGHT_OF rules in BuildSubmenuSettings chain.
        scrollView.setId(View.generateViewId());
        parentLayout.addView(scrollView, lp);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The tag goes on the inner column, so findViewWithTag returns the view that holds the
        // buttons.
        if (null != tag) {
            layout.setTag(tag);
        }
        scrollView.addView(layout, new LinearLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT));

        return layout;
    }

    /**
     * Non-scrolling counterpart: the tagged column is added directly with a generated id, so it
     * can itself be the target of RIGHT_OF rules.
     */
    private ViewGroup CreateCategoryLayout(ViewGroup parentLayout, Object tag) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout catLayout = new LinearLayout(context);
        catLayout.setOrientation(LinearLayout.VERTICAL);
        catLayout.setTag(tag);
        catLayout.setId(View.generateViewId());
        parentLayout.addView(catLayout, lp);

        return catLayout;
    }

    /**
     * Inflates the layout into this view, looks up the fixed views and fills the icon strip in
     * display order. It then builds the file menu and the tools popup; the constructor calls it
     * once.
     */
    private void BuildMenu() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.panelmenu_layout_2, this, true);
        pmMain = findViewById(R.id.pmMain);
        // A click on the background area blurs the menu: it closes popups, accepts any open
        // preview and may collapse the strip.
        pmMain.setOnClickListener(new OnClickListener() {
            final int id = pmMain.getId();

            public void onClick(View v) {
                if (v.getId() != id) {
                    return;
                }
                onBlur();
            }
        });

        pmStaticMenuIcon = (ImageButton) findViewById(R.id.pmStaticMenuIcon);
        pmStaticMenuIcon.setImageResource(R.drawable.ic_baseline_more_vert_24);
        pmStaticMenuIcon.setBackgroundResource(R.drawable.dd_button);
        pmStaticMenuIcon.setOnClickListener(this);
        // A long press on the menu icon collapses the strip; a click on pmExpandMenu brings it
        // back.
        pmStaticMenuIcon.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                toggleVisibility(false);
                return true;
            }
        });
        pmExpandMenu = (ImageButton) findViewById(R.id.pmExpandMenu);
        pmExpandMenu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleVisibility(true);
            }
        });
        pmCancelIcon = (ImageButton) findViewById(R.id.pmCancelIcon);
        pmCancelIcon.setImageResource(R.drawable.ic_menu_x);
        pmCancelIcon.setBackgroundResource(R.drawable.mini_preview);
        pmCancelIcon.setOnClickListener(this);
        pmFavoriteIcon = (ImageButton) findViewById(R.id.pmFavoriteIcon);
        pmFavoriteIcon.setOnClickListener(this);
        pmHScroll = (HorizontalScrollView) findViewById(R.id.pmHScroll);
        pmHScrolledLinear = (LinearLayout) findViewById(R.id.pmHScrolledLinear);
        pmHLinear = (CardView) findViewById(R.id.pmHLinear);
        pmPalettePopup = (CardView) loadPopup(R.id.pmPalettePopup);
        pmMenuPopup = (CardView) loadPopup(R.id.pmMenuPopup);
        pmPreviewLinear = (RelativeLayout) findViewById(R.id.pmPreviewLinear);
        pmHLinearIcons = (LinearLayout) findViewById(R.id.pmHLinearIcons);
        // The strip's order follows these addMenuItem calls. Every child of pmHScrolledLinear must
        // be an ImageButton, since selectPanelMenuButton casts each one.
        toolsButton = addMenuItem(MENU_TOOL, R.drawable.ic_menu_brush_brush);
        toolsButton.setBackgroundResource(R.drawable.dd_button);
        fgColorButton = addMenuItem(MENU_PALETTE, R.drawable.ic_menu_palette);
        // The disabled palette button sits right after the enabled one; BuildSubmenuSettings keeps
        // exactly one of the two visible.
        fgColorButtonDisabled = addMenuItem(MENU_PALETTE_DISABLED, R.drawable.ic_menu_palette_disabled);
        fgColorButtonDisabled.setEnabled(false);
        // The favorites popup is loaded before pmFavorites is read from it, and before the
        // constructor calls pmFavorites.init.
        pmFavoritesPopup = (CardView) loadPopup(R.id.pmFavoritesPopup);
        pmFavorites = pmFavoritesPopup.findViewById(R.id.pmFavorites);
        favoritesButton = addMenuItem(MENU_FAVORITES, R.drawable.favorites_menu_icon);
        favoritesButton.setBackgroundResource(R.drawable.dd_button);
        // A long press asks for confirmation, then removes every favorite.
        favoritesButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DoodleManager.MakeConfirmDialog(
                                context,
                                R.drawable.ic_menu_close_clear_cancel,
                                "Delete all favorites?",
                                "Delete",
                                new Callable() {
                                    @Override
                                    public Object call() throws Exception {
                                        pmFavorites.RemoveAll();
                                        return null;
                                    }
                                }
                        )
                        .show();
                return true;
            }
        });

        addMenuItem(MENU_ZOOM, R.drawable.ic_menu_zoom);
        // Undo and redo start disabled until Notify_Undo_State messages update them.
        undoButton = addMenuItem(MENU_UNDO, R.drawable.ic_menu_revert_disabled);
        undoButton.setEnabled(false);
        redoButton = addMenuItem(MENU_REDO, R.drawable.ic_menu_redo_disabled);
        redoButton.setEnabled(false);
        addMenuItem(MENU_CLEAR, R.drawable.ic_menu_close_clear_cancel);
        BuildSubmenuMenu();
        BuildSubmenuTools();
    }

    /**
     * Fills the file menu popup with six rows of 40dp in a scrolling column 170dp wide. onClick
     * sizes that popup as 6 × 40dp, so a row added here needs that count changed too.
     */
    private void BuildSubmenuMenu() {
        ViewGroup sv = pmMenuPopup.findViewById(R.id.pm_menu_inner);
        ViewGroup menuInner = CreateScrollingCategoryLayout(sv, null, DoodleManager.dipToPx(170));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DoodleManager.dipToPx(40));
        menuInner.addView(CreateNewMenuItem(MENU_NEW, R.string.New, R.drawable.ic_baseline_add_box_24), lp);
        menuInner.addView(CreateImageTextButton(MENU_OPEN, R.string.Open, R.drawable.ic_baseline_view_module_24), lp);
        menuInner.addView(CreateImageTextButton(MENU_SAVE_COPY, R.string.SaveACopy, R.drawable.ic_baseline_file_copy_24), lp);
        menuInner.addView(CreateImageTextButton(MENU_SHARE, R.string.Share, R.drawable.ic_baseline_share_24), lp);
        menuInner.addView(CreateImageTextButton(MENU_IMPORT, R.string.Import, R.drawable.ic_baseline_camera_alt_24), lp);
        menuInner.addView(CreateImageTextButton(MENU_PREFS, R.string.Preferences, R.drawable.ic_baseline_settings_24), lp);
    }

    /**
     * Builds the New row. The main text button carries MENU_NEW, and three image buttons carry
     * MENU_NEW_WHITE, MENU_NEW_BLACK and MENU_NEW_CUSTOM. All four go to onClick, which posts the
     * tag as a MenuItemMessage.
     */
    private DoubleButton CreateNewMenuItem(int menuId, int textId, int icon) {
        DoubleButton db = new DoubleButton(context);

        TextAndIconButton tvb = db.getButton1();
        tvb.setTag(menuId);
        tvb.setText(textId);
        tvb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvb.setIconDrawableResId(icon);
        tvb.setOnClickListener(this);

        ImageButton button = db.getButton2();
        button.setImageResource(R.drawable.bg_white);
        button.setTag(MENU_NEW_WHITE);
        button.setOnClickListener(this);

        button = db.getButton3();
        button.setImageResource(R.drawable.bg_black);
        button.setTag(MENU_NEW_BLACK);
        button.setOnClickListener(this);

        button = db.getButton4();
        button.setImageResource(R.drawable.bg_custom);
        button.setTag(MENU_NEW_CUSTOM);
        button.setOnClickListener(this);

        return db;
    }

    /**
     * Builds a text button with a left icon, tagged with a MENU_ id for onClick.
     */
    private Button CreateImageTextButton(int menuId, int textId, int icon) {
        Button btn = new Button(context);
        btn.setTag(menuId);
        btn.setAllCaps(false);
        btn.setText(textId);
        btn.setBackgroundResource(R.drawable.dd_button);
        btn.setTextColor(Color.BLACK);
        btn.setPadding(DoodleManager.dipToPx(5), DoodleManager.dipToPx(5), DoodleManager.dipToPx(5), DoodleManager.dipToPx(5));
        Drawable d = getContext().getResources().getDrawable(icon);
        // setTint needs API 21, so older devices keep the icon's own color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.setTint(Color.BLACK);
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // setCompoundDrawables draws with the drawable's own bounds, so a 20dp square must be set
        // before the drawable is attached.
        d.setBounds(0, 0, DoodleManager.dipToPx(20), DoodleManager.dipToPx(20));
        btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        btn.setCompoundDrawables(d, null, null, null);
        btn.setCompoundDrawablePadding(DoodleManager.dipToPx(5));
        btn.setOnClickListener(this);

        return btn;
    }

    /**
     * Looks up a popup and makes it consume every touch, so taps inside it never reach views
     * behind it, such as pmMain, whose click blurs the menu.
     */
    private ViewGroup loadPopup(int id) {
        ViewGroup popup = findViewById(id);
        popup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true; //don't pass events through
            }
        });
        return popup;
    }

    /**
     * Fills the tools popup with one column per tool category. Tools are sorted by id first so the
     * layout does not depend on the order of toolBox.Tools. Buttons therefore run by ascending id
     * within a column, and columns appear in the order of each category's lowest id. Example: ids
     * 1 and 3 in category A and id 2 in category B give column A [1, 3], then column B [2].
     */
    private void BuildSubmenuTools() {
        pmToolsPopup = (CardView) loadPopup(R.id.pmToolsPopup);
        pmToolsLayout = (LinearLayout) loadPopup(R.id.pmToolsLayout);
        ArrayList<DrawingTool> tools = new ArrayList<>(toolBox.Tools.values());
        Collections.sort(tools, new Comparator<DrawingTool>() {
            public int compare(DrawingTool o1, DrawingTool o2) {
                return Integer.compare(o1.GetId(), o2.GetId());
            }
        });
        Iterator<DrawingTool> iter = tools.iterator();
        while (iter.hasNext()) {
            DrawingTool t = iter.next();
            ViewGroup catLayout = toolCatLayouts.get(t.GetCategory());
            if (null == catLayout) {
                catLayout = CreateCategoryLayout(pmToolsLayout, t.GetCategory());
                toolCatLayouts.put(t.GetCategory(), catLayout);
            }
            // Each button's tag is the DrawingTool itself; onClick selects a tool by that tag, and
            // setSelectedTool finds the button by it to highlight it.
            catLayout.addView(createImageButton(t, t.GetToolIconResId()));
        }
    }

    /**
     * Sets the icon from a Drawable object, such as a list item's generated icon.
     */
    private ImageButton createImageButton(Object tag, Drawable icon) {
        ImageButton ib = createImageButton(tag);
        ib.setImageDrawable(icon);
        return ib;
    }

    private ImageButton createImageButton(Object tag, int iconId) {
        ImageButton ib = createImageButton(tag);
        ib.setImageResource(iconId);
        return ib;
    }

    /**
     * Shared factory for a square button of 48dp with 2dp padding. The tag identifies the button
     * to onClick, and ListSetting buttons later replace this click listener with their own.
     */
    private ImageButton createImageButton(Object tag) {

        ImageButton ib = new ImageButton(context);
        ib.setTag(tag);
        int size = DoodleManager.dipToPx(48);
        ib.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        ib.setHapticFeedbackEnabled(true);
        ib.setBackgroundResource(R.drawable.dd_button);
        int padding = DoodleManager.dipToPx(2);
        ib.setMinimumHeight(size);
        ib.setMinimumWidth(size);
        ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ib.setPadding(padding, padding, padding, padding);
        ib.setOnClickListener(this);

        return ib;
    }

    private void BuildSubmenuSettings(DrawingToolSettings settings) {
        BuildSubmenuSettings(settings, false);
    }

    /**
     * Rebuilds the adjust popup for one tool's settings. Every existing container is hidden first.
     * Each non-color setting then gets or reuses the container tagged with its class, is marked
     * with its current value and is shown, chained left to right with RIGHT_OF. With
     * useFullRebuild, existing containers are emptied and refilled; without it, they are reused as
     * they are.
     */
    private void BuildSubmenuSettings(DrawingToolSettings settings, boolean useFullRebuild) {
        boolean disableFG = true;
        ArrayList<UserSetting> userSettings = settings.GetUserSettings();
        if (null == pmAdjustPopup) {
            pmAdjustPopup = (RelativeLayout) loadPopup(R.id.pmAdjustPopup);
        }
        ViewGroup uiSetting;
        // Starts from a blank popup, so containers that belonged to the previous tool stay hidden.
        for (int i = 0; i < pmAdjustPopup.getChildCount(); ++i) {
            pmAdjustPopup.getChildAt(i).setVisibility(GONE);
        }
        // Id of the container placed before; 0 means none yet, so the first one gets no RIGHT_OF
        // rule.
        int lastLayoutId = 0;
        for (int i = 0; i < userSettings.size(); ++i) {
            UserSetting setting = userSettings.get(i);
            // Color is edited through the palette popup, not here; a ColorSetting only decides
            // which palette button is shown at the end.
            if (setting instanceof ColorSetting) {
                disableFG = false;
                continue;
            }
            Class klass = setting.getClass();
            ViewGroup container = (ViewGroup) pmAdjustPopup.findViewWithTag(klass);
            if (null == container || useFullRebuild) {
                // A full rebuild keeps an existing container and clears its children. Otherwise a
                // new container is created: a scrolling one for lists, and a plain one for ranges
                // and every other type.
                if (useFullRebuild && null != container) {
                    container.removeAllViews();
                } else {
                    if (setting instanceof ListSetting) {
                        container = CreateScrollingCategoryLayout(pmAdjustPopup, klass);
                    } else {
                        container = CreateCategoryLayout(pmAdjustPopup, klass);
                    }
                }
                if (setting instanceof ListSetting) {
                    ListSetting ls = (ListSetting) setting;
                    List<ListSettingItem> options = ls.GetSettings();
                    // A list with fewer than two options offers no choice, so it is skipped before
                    // ApplySettingSelection and before being made visible; an existing container
                    // stays hidden from the loop above.
                    if (options.size() < 2) {
                        continue;
                    }
                    container.setVisibility(VISIBLE);
                    for (ListSettingItem item : options) {
                        // Each option's button is tagged with its item Id, which
                        // ApplySettingSelection matches to highlight the current choice.
                        ImageButton ib = createImageButton(item.Id, item.GetIcon(context));
                        container.addView(ib);
                        // settingIndex relies on the preview tool listing its user settings in the
                        // same order as this tool. The click edits the preview's copy at that
                        // index, re-applies it, refreshes the preview and moves the highlight,
                        // while the real tool stays unchanged until previewAccept.
                        int settingIndex = i;
                        ib.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {

                                DrawingToolSettings previewSettings = pmMiniPreview.GetCurrentPreviewTool().GetSettings();
                                UserSetting previewSetting = previewSettings.GetUserSettings().get(settingIndex);
                                ((ListSetting) previewSetting).SetSelection(item.Id);
                                previewSettings.ApplyUserSettings();
                                pmMiniPreview.handleMessage(previewSettings.toActionMessage(), false);
                                ApplySettingSelection(previewSetting);
                            }
                        });
                        // File-based textures get a long-press dialog. Delete and edit are hidden
                        // when the texture has no source file name. Clone is always offered and
                        // sends either the file path or the texture Id as ResourceId, with SaveNew
                        // set.
                        if (item instanceof FileBasedStampTexture) {
                            FileBasedStampTexture fileTexture = (FileBasedStampTexture) item;
                            String fileName = fileTexture.getSourceFileName();
                            ib.setOnLongClickListener(new OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    final Dialog d = new Dialog(context);
                                    d.setTitle("Custom Brush");
                                    d.setContentView(R.layout.brush_dialog);
                                    Button b = d.findViewById(R.id.delete_brush_button);
                                    if (null == fileName) {
                                        b.setVisibility(GONE);
                                    } else {
                                        b.setOnClickListener(new OnClickListener() {
                                            public void onClick(View v) {
                                                ((StampTextureSetting) setting).RemoveUserTexture(item.Id);
                                                // After the texture is removed, the whole adjust
                                                // popup is rebuilt so its button disappears.
                                                setSelectedTool(toolBox.GetSelectedTool(), true);
                                                d.dismiss();
                                            }
                                        });
                                    }
                                    b = d.findViewById(R.id.edit_brush_button);
                                    if (null == fileName) {
                                        b.setVisibility(GONE);
                                    } else {
                                        b.setOnClickListener(new OnClickListener() {
                                            public void onClick(View v) {
                                                // Posts an Edit_Brush request carrying this file's
                                                // path as an app event.
                                                ActionMessage message = new ActionMessage(ActionMessage.ActionMessageType.Edit_Brush);
                                                message.body.putString("FilePath", fileTexture.getSourceFileName());
                                                BroadcastMessageHub.getInstance().post(message, ActionMessage.Verbs.VERB_APP_EVENT);
                                                d.dismiss();
                                            }
                                        });
                                    }
                                    b = d.findViewById(R.id.clone_brush_button);
                                    b.setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            ActionMessage message = new ActionMessage(ActionMessage.ActionMessageType.Edit_Brush);
                                            if (null != fileName) {
                                                message.body.putString("FilePath", fileTexture.getSourceFileName());
                                            } else {
                                                message.body.putInt("ResourceId", fileTexture.Id);
                                            }
                                            message.body.putBoolean("SaveNew", true);
                                            BroadcastMessageHub.getInstance().post(message, ActionMessage.Verbs.VERB_APP_EVENT);
                                            d.dismiss();
                                        }
                                    });
                                    d.show();
                                    return true;
                                }
                            });
                        }
                    }
                    // Lists that allow it end with an add button tagged -1; its own listener calls
                    // doAdd instead of going through onClick.
                    if (ls.showAdd()) {
                        ImageButton ib = createImageButton(-1, R.drawable.ic_baseline_add_24_blk);
                        container.addView(ib);
                        ib.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                ((ListSetting) setting).doAdd(context);
                            }
                        });
                    }
                } else if (setting instanceof RangeSetting) {
                    final RangeSetting rSetting = (RangeSetting) setting;
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Because a root is given, inflate attaches the range_setting layout to the
                    // container and returns the container, so v is the container and the lookups
                    // below search inside it.
                    View v = li.inflate(R.layout.range_setting, container);
                    final CustomSeekBar seek = (CustomSeekBar) v.findViewById(R.id.rsSeek);
                    seek.setVertical(true);
                    seek.setCaption(rSetting.DisplayName);
                    // Each drawable comes from the setting's Drawable object when set, or else
                    // from its resource id. The top icon marks the Max end of the vertical bar and
                    // the bottom icon marks the Min end.
                    if (null != rSetting.BGDrawable) {
                        seek.setBackgroundDrawable(rSetting.BGDrawable);
                    } else {
                        seek.setBackgroundResource(rSetting.BGDrawableId);
                    }
                    seek.setPadding(0, DoodleManager.dipToPx(12), 0, DoodleManager.dipToPx(12));
                    seek.setUseMask(rSetting.UseMask);
                    if (null != rSetting.MaxDrawable) {
                        ((ImageButton) v.findViewById(R.id.rsTopIcon)).setImageDrawable(rSetting.MaxDrawable);
                    } else {
                        ((ImageButton) v.findViewById(R.id.rsTopIcon)).setImageResource(rSetting.MaxDrawableId);
                    }
                    if (null != rSetting.MinDrawable) {
                        ((ImageButton) v.findViewById(R.id.rsBottomIcon)).setImageDrawable(rSetting.MinDrawable);
                    } else {
                        ((ImageButton) v.findViewById(R.id.rsBottomIcon)).setImageResource(rSetting.MinDrawableId);
                    }
                    seek.setMax(rSetting.Max);
                    seek.setMin(rSetting.Min);
                    int settingIndex = i;
                    seek.setOnSeekBarChangeListener(new CustomSeekBar.OnCustomSeekChangeListener() {
                        @Override
                        public void OnCustomSeekChange(int progress, boolean fromUser) {
                            // Changes are ignored while ApplySettingSelection sets the bar from
                            // code. Changes that do not come from the user are also ignored,
                            // unless the setting asks for realtime preview. Accepted changes edit
                            // the preview tool's copy at settingIndex, and QuickPreview is true
                            // only for changes that do not come from the user.
                            if (ignoreSeek || !(fromUser || (rSetting.RealtimePreview))) {
                                return;
                            }

                            DrawingToolSettings previewSettings = pmMiniPreview.GetCurrentPreviewTool().GetSettings();
                            ((RangeSetting) previewSettings.GetUserSettings().get(settingIndex)).Selection = progress;
                            previewSettings.ApplyUserSettings();
                            previewSettings.QuickPreview = !fromUser;
                            pmMiniPreview.handleMessage(previewSettings.toActionMessage(), false);
                        }
                    });
                }
            }
            // Marks the setting's current value in its container without letting listeners react.
            ApplySettingSelection(setting);
            // For a scrolling container, the ScrollView, not the inner column, is the direct child
            // of pmAdjustPopup, so it is the view made visible and positioned.
            uiSetting = container;
            if (uiSetting.getParent() != pmAdjustPopup) {
                uiSetting = (ViewGroup) uiSetting.getParent();
            }
            uiSetting.setVisibility(VISIBLE);
            // Each container fills the height and sits to the right of the one before. Example:
            // for settings of Color, a list and a range, Color is skipped. The list's ScrollView
            // goes at the left with no rule, and the range container gets RIGHT_OF the
            // ScrollView's id.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (0 < lastLayoutId) {
                params.addRule(RelativeLayout.RIGHT_OF, lastLayoutId);
            }
            uiSetting.setLayoutParams(params);
            lastLayoutId = uiSetting.getId();
        }
        fgColorButton.setVisibility(disableFG ? GONE : VISIBLE);
        fgColorButtonDisabled.setVisibility(disableFG ? VISIBLE : GONE);
    }

    /**
     * Shows a setting's current value in its container and requires a container in pmAdjustPopup
     * tagged with the setting's class. For lists, every button is reset to the normal background,
     * and the one tagged with the selected item's Id gets the pressed background. For ranges, the
     * seek bar is moved with ignoreSeek raised, so its listener skips the change.
     */
    private void ApplySettingSelection(UserSetting setting) {
        ViewGroup container = (ViewGroup) pmAdjustPopup.findViewWithTag(setting.getClass());
        if (setting instanceof ListSetting) {
            for (int j = 0; j < container.getChildCount(); ++j) {
                container.getChildAt(j).setBackgroundResource(R.drawable.dd_button);
            }
            View v = container.findViewWithTag(((ListSetting) setting).GetSelection().Id);
            if (null != v) {
                v.setBackgroundResource(R.drawable.button_pressed_2);
            }
        } else if (setting instanceof RangeSetting) {
            CustomSeekBar seek = (CustomSeekBar) container.findViewById(R.id.rsSeek);
            if (null != seek) {
                ignoreSeek = true;
                seek.setProgress(((RangeSetting) setting).Selection);
                ignoreSeek = false;
            }
        }
    }

    /**
     * Writes the auto-hide flag and passes the same editor to the tool box and the favorites;
     * nothing here commits the editor.
     */
    public void save(SharedPreferences.Editor ed) {
        ed.putBoolean("PANEL_AUTO_HIDE", this.autoHide);
        toolBox.Save(ed);
        pmFavorites.save(ed);
    }

    /**
     * Applies auto-hide and two-finger zoom at once and loads the tools, using the current field
     * values as defaults. Favorites and the draw color wait in runAfterSize until the next
     * non-empty onSizeChanged, which first makes sure the mini preview has a size.
     */
    public void load(final SharedPreferences prefs) {
        setAutoHide(prefs.getBoolean("PANEL_AUTO_HIDE", this.autoHide));
        setTwoFingerZoomEnabled(prefs.getBoolean("TWOFINGERZOOM_ENABLED", this.twoFingerZoomEnabled));
        toolBox.Load(prefs);
        runAfterSize = new Callable() {
            @Override
            public Object call() throws Exception {
                pmFavorites.load(prefs);
                setSelectedColor(toolBox.GetDrawColor(), true);
                return null;
            }
        };
    }

    /**
     * Selects a tool. It rebuilds the adjust popup fully from the tool's settings, puts its icon
     * on the tools button and loads its settings into the preview. It then stores those settings
     * as drawingToolSnapshot, broadcasts them as a setting change and highlights only that tool's
     * button in the tools popup.
     */
    private void setSelectedTool(DrawingTool tool) {
        setSelectedTool(tool, false);
    }

    private void setSelectedTool(DrawingTool tool, boolean suppressBroadcast) {
        toolBox.GetTool(tool.GetId());
        BuildSubmenuSettings(tool.GetSettings(), true);
        toolsButton.setImageResource(tool.GetToolIconResId());
        ActionMessage m = tool.GetSettings().toActionMessage();
        pmMiniPreview.handleMessage(m, true);
        drawingToolSnapshot = m;
        BroadcastMessageHub.getInstance().post(m, ActionMessage.Verbs.VERB_SETTING_CHANGED);
        // Every tool button is looked up by its DrawingTool tag, so each tool in toolBox.Tools
        // needs a button made by BuildSubmenuTools.
        for (DrawingTool t : toolBox.Tools.values()) {
            ((ImageButton) pmToolsLayout.findViewWithTag(t)).setBackgroundResource(t == tool ? R.drawable.button_pressed_2 : R.drawable.dd_button);
        }
    }

    /**
     * Sets the foreground color. It draws a palette icon of 48dp tinted with the color, puts the
     * color into the preview and the palette, and stores it as colorSnapshot and in the toolBox.
     * With spread, it also broadcasts the color, resets the preview to tool mode and adds the
     * color to DrawingData's foreground colors.
     */
    public void setSelectedColor(int color, boolean spread) {
        int size = DoodleManager.dipToPx(48);
        Bitmap b = MemoryManager.instance.CreateBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Drawable mask = context.getResources().getDrawable(R.drawable.ic_menu_palette_mask);
        mask.setBounds(0, 0, size - 1, size - 1);
        mask.draw(c);
        // MULTIPLY keeps the mask transparent where it is transparent and scales its color
        // elsewhere: a white mask pixel drawn with red becomes red, and a black one stays black.
        c.drawColor(color, PorterDuff.Mode.MULTIPLY);
        fgColorButton.setImageBitmap(b);
        // FromColor uses 1 for this foreground color; previewAccept posts background colors with
        // 0.
        pmMiniPreview.handleMessage(ActionMessage.FromColor(color, 1), true);
        palette.setColor(color, PaletteViewGroup.PaletteViewMode.PALETTE_MODE_FOREGROUND);
        colorSnapshot = color;
        toolBox.SetDrawColor(color);
        if (spread) {
            BroadcastMessageHub.getInstance().post(ActionMessage.FromColor(color, 1), ActionMessage.Verbs.VERB_SETTING_CHANGED);
            pmMiniPreview.PreviewMode = MiniPreview.PreviewModes.MODE_TOOL;
            DrawingData.getInstance().addFGColor(color);
        }
    }

    /**
     * Hiding the strip also closes popups; the expand button is shown exactly when the strip is
     * hidden.
     */
    private void toggleVisibility(boolean makeVisible) {
        if (!makeVisible) {
            hidePopups();
        }
        pmExpandMenu.setVisibility(makeVisible ? GONE : VISIBLE);
        pmHLinear.setVisibility(makeVisible ? VISIBLE : GONE);
    }

    /**
     * Runs on taps on the background and after most menu commands. It closes popups, accepts any
     * pending preview change without toggling submenus, collapses the strip if auto-hide is on and
     * clears the strip highlight.
     */
    public void onBlur() {
        hidePopups();
        if (pmPreviewLinear.getVisibility() == VISIBLE) {
            // A pending preview is accepted, not discarded, here; only the cancel icon discards
            // it.
            previewAccept(false);
            hidePreview();
        }
        if (autoHide) {
            toggleVisibility(false);
        }
        selectPanelMenuButton(null);
    }

    public int getIconContainerHeight() {
        return this.pmHLinear.getHeight();
    }

    /**
     * Turning auto-hide on collapses the strip at once; turning it off does not expand it.
     */
    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        if (autoHide) {
            toggleVisibility(false);
        }
    }

    public void setTwoFingerZoomEnabled(boolean enabled) {
        this.twoFingerZoomEnabled = enabled;
        // The zoom button is shown only while two-finger zoom is off; its Integer tag matches
        // MENU_ZOOM through equals.
        findViewWithTag(MENU_ZOOM).setVisibility(enabled ? GONE : VISIBLE);
    }

    public PaletteViewGroup getPalette() {
        return this.palette;
    }

    /**
     * createImageButton has already set the tag; the button is appended at the end of the strip.
     */
    private ImageButton addMenuItem(Object tag, int icon) {
        ImageButton ib = createImageButton(tag, icon);
        ib.setTag(tag);
        pmHScrolledLinear.addView(ib);

        return ib;
    }

    /**
     * Sizes the tools popup from its tallest category column, capped at six rows of 48dp, plus
     * vertical padding. Example: columns of 3, 8 and 2 buttons give 6 rows, or 288dp. Opening the
     * popup loads the selected tool into the preview in tool mode; closing it hides the preview.
     */
    private boolean toggleToolSubMenu(View v) {
        int maxRows = 6;
        int rows = 0;
        for (ViewGroup layout : toolCatLayouts.values()) {
            rows = Math.min(maxRows, Math.max(rows, layout.getChildCount()));
        }
        int toolsHeight = DoodleManager.dipToPx(48) * rows;
        toolsHeight += pmToolsPopup.getPaddingTop() + pmToolsPopup.getPaddingBottom();
        boolean visible = togglePopup(pmToolsPopup, toolsButton, toolsHeight);
        if (visible) {
            pmMiniPreview.handleMessage(toolBox.GetSelectedTool().GetSettings().toActionMessage(), true);
            showPreview(MiniPreview.PreviewModes.MODE_TOOL);
        } else {
            hidePreview();
        }

        return visible;
    }

    private boolean toggleAdjustSubMenu() {
        return true;
    }

    /**
     * Toggles one of the four strip popups and hides the other three, so at most one of them is
     * open. The popup is positioned before it is shown, and the return value is its new
     * visibility.
     */
    private boolean togglePopup(ViewGroup popup, View ref, int prefHeight) {
        boolean visible = popup.getVisibility() != VISIBLE;
        if (visible) {
            positionPopup(popup, ref, prefHeight);
        }
        ViewGroup[] group = {
                pmToolsPopup,
                pmPalettePopup,
                pmFavoritesPopup,
                pmMenuPopup
        };
        for (ViewGroup v : group) {
            // Popups are matched by id, so each of the four needs a distinct id.
            v.setVisibility(v.getId() == popup.getId() ? visible ? VISIBLE : GONE : GONE);
        }
        return visible;
    }

    private boolean toggleFavoritesSubMenu(View v) {
        // The preferred height is the favorites list's own height plus the card's padding;
        // positionPopup later caps it by the space above the strip.
        int prefHeight = pmFavorites.getPreferredHeight() + pmFavoritesPopup.getPaddingTop() + pmFavoritesPopup.getPaddingBottom();
        return togglePopup(pmFavoritesPopup, v, prefHeight);
    }

    /**
     * Caps the height at the space above the strip. When a reference view is given, it aligns the
     * popup's left edge with that view by adding the view's left to its parent's and grandparent's
     * lefts. Example: a button at 96 in a row at 16 inside a bar at 8 gives 120. Popups other than
     * CardView are shifted left by their own padding, and every popup needs LinearLayout params.
     */
    private void positionPopup(ViewGroup popup, View ref, int prefHeight) {
        LayoutParams params = (LayoutParams) popup.getLayoutParams();
        params.height = Math.min(getAvailablePopupHeight(), prefHeight);
        if (null != ref) {
            int left = 0;
            ViewGroup parent = ((ViewGroup) ref.getParent());
            left = parent.getLeft();
            left += ((ViewGroup) parent.getParent()).getLeft();
            left += ref.getLeft();
            params.leftMargin = popup instanceof CardView ? left : left - popup.getPaddingLeft();
        }
        popup.setLayoutParams(params);
    }

    /**
     * Replaces the icon row with a preview row of the same width and sets the preview mode; the
     * favorite star is hidden in background-color mode.
     */
    private void showPreview(int mode) {
        pmMiniPreview.PreviewMode = mode;
        ViewGroup.LayoutParams params = pmPreviewLinear.getLayoutParams();
        params.width = pmHLinearIcons.getWidth();
        pmPreviewLinear.setLayoutParams(params);
        pmFavoriteIcon.setVisibility(mode == MiniPreview.PreviewModes.MODE_COLOR_BG ? GONE : VISIBLE);
        pmPreviewLinear.setVisibility(VISIBLE);
        pmHLinearIcons.setVisibility(GONE);
    }

    private void hidePreview() {
        pmPreviewLinear.setVisibility(GONE);
        pmHLinearIcons.setVisibility(VISIBLE);
    }

    /**
     * The space above the icon strip: this view's top in its parent plus the strip's top inside
     * this view.
     */
    private int getAvailablePopupHeight() {
        return getTop() + pmHLinear.getTop();
    }

    /**
     * Closes the first open one of the palette and tools popups, hides the preview and returns
     * true. It returns false when neither is open and leaves the favorites and file menu popups as
     * they are.
     */
    public boolean closeAllSubMenus() {
        View[] popups = {pmPalettePopup, pmToolsPopup};
        for (View view : popups) {
            if (view.getVisibility() == VISIBLE) {
                view.setVisibility(GONE);
                hidePreview();
                return true;
            }
        }
        return false;
    }

    /**
     * Hiding the palette first makes the toggle always open it, in background mode; the strip is
     * then expanded in case auto-hide collapsed it.
     */
    public void showBackgroundPalette() {
        pmPalettePopup.setVisibility(GONE);
        togglePaletteSubMenu(MiniPreview.PreviewModes.MODE_COLOR_BG);
        toggleVisibility(true);
    }

    /**
     * Opening sizes the palette popup to the strip's width, with a height of 450dp capped by the
     * space above the strip. It prepares the palette for foreground or background and shows the
     * preview in the given mode. Closing hides the preview. The mode is used only when opening, so
     * previewAccept passes 0 when it only needs the popup closed.
     */
    private Boolean togglePaletteSubMenu(int mode) {
        boolean visible = pmPalettePopup.getVisibility() != VISIBLE;
        if (visible) {
            DoodleManager.isPortrait();
            int width = DoodleManager.dipToPx(450);
            int height = Math.min(width, getAvailablePopupHeight());
            width = pmHLinear.getWidth();
            int sidePadding = (pmHLinear.getWidth() - width) / 2;
            LinearLayout.LayoutParams params = (LayoutParams) pmPalettePopup.getLayoutParams();
            params.width = width;
            params.height = height;
            params.leftMargin = sidePadding;
            pmPalettePopup.setLayoutParams(params);
            palette.beforeShow(mode == MiniPreview.PreviewModes.MODE_COLOR_BG);
        }
        pmPalettePopup.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            showPreview(mode);
        } else {
            hidePreview();
        }
        return visible;
    }

    /**
     * Copies the preview tool's settings back into the matching real tool and keeps them as
     * drawingToolSnapshot, the settings a later cancel goes back to. Then it acts on PreviewMode:
     * 0 broadcasts tool settings, 1 applies the foreground color, and 2 broadcasts the background
     * color. When toggleSubMenu is true, the submenu for that mode is also toggled.
     */
    private void previewAccept(boolean toggleSubMenu) {

        // Runs first, so the preview row is gone whatever the mode.
        hidePreview();

        // The preview message's toolId picks the real tool, whose settings are overwritten from
        // that message; the message also becomes the new target for cancel.
        ActionMessage m = pmMiniPreview.GetCurrentPreviewTool().GetSettings().toActionMessage();
        int toolId = m.body.getInt("toolId");
        DrawingTool t = toolBox.FindBySettingId(toolId);
        t.GetSettings().fromActionMessage(m);
        drawingToolSnapshot = m;
        // Only the branch for the current PreviewMode runs; the mode is reset to tool mode at the
        // end.
        if (pmMiniPreview.PreviewMode == MiniPreview.PreviewModes.MODE_TOOL) {
            if (toggleSubMenu) {
                toggleToolSubMenu(toolsButton);
            }
            BroadcastMessageHub.getInstance().post(pmMiniPreview.GetCurrentPreviewTool().GetSettings().toActionMessage(), ActionMessage.Verbs.VERB_SETTING_CHANGED);
        }
        if (pmMiniPreview.PreviewMode == MiniPreview.PreviewModes.MODE_COLOR_FG) {
            if (toggleSubMenu) {
                togglePaletteSubMenu(0);
            }
            // The foreground color goes through setSelectedColor with spread, which broadcasts it
            // and stores it as colorSnapshot.
            UserSetting colorSetting = pmMiniPreview.GetCurrentPreviewTool().GetSettings().FindUserSettingByType(ColorSetting.class);
            if (colorSetting != null) {
                setSelectedColor(((ColorSetting) colorSetting).Color, true);
            }
        }
        if (pmMiniPreview.PreviewMode == MiniPreview.PreviewModes.MODE_COLOR_BG) {
            if (toggleSubMenu) {
                togglePaletteSubMenu(0);
            }
            // The background color is only broadcast; this view keeps no copy of it.
            BroadcastMessageHub.getInstance().post(ActionMessage.FromColor(pmMiniPreview.GetCurrentBackgroundColor(), 0), ActionMessage.Verbs.VERB_SETTING_CHANGED);
        }
        pmMiniPreview.PreviewMode = MiniPreview.PreviewModes.MODE_TOOL;
    }

    /**
     * Highlights one button among the static menu icon, taken as index -1, and the strip's
     * children, and resets all the others; null clears every highlight.
     */
    private void selectPanelMenuButton(ImageButton selection) {
        for (int i = -1; i < pmHScrolledLinear.getChildCount(); i++) {
            View container = (i == -1 ? pmStaticMenuIcon : (ImageButton) pmHScrolledLinear.getChildAt(i));
            container.setBackgroundResource(null == selection || selection != container ? R.drawable.dd_button : R.drawable.panel_menu_selected_item);
        }
    }

    /**
     * Hides the four strip popups and clears the highlight; the adjust popup and the preview row
     * are left as they are.
     */
    private void hidePopups() {
        if (pmToolsPopup != null) {
            pmToolsPopup.setVisibility(GONE);
        }

        if (pmPalettePopup != null) {
            pmPalettePopup.setVisibility(GONE);
        }

        if (pmFavoritesPopup != null) {
            pmFavoritesPopup.setVisibility(GONE);
        }

        if (pmMenuPopup != null) {
            pmMenuPopup.setVisibility(GONE);
        }

        selectPanelMenuButton(null);
    }

    /**
     * Adds or removes the preview's current settings as a favorite and updates the star to match.
     */
    private void toggleFavorite() {
        ActionMessage settings = pmMiniPreview.GetCurrentSettings();
        if (pmFavorites.ContainsFavorite(settings)) {
            pmFavorites.Remove(settings);
            pmFavoriteIcon.setImageResource(R.drawable.ic_menu_favorite_off);
        } else {
            pmFavorites.Add(settings);
            pmFavoriteIcon.setImageResource(R.drawable.ic_menu_favorite_on);
        }
    }

    /**
     * Identity checks for the fixed controls come first, and then the tag decides: a DrawingTool
     * tag selects that tool, and an int tag is posted as a MenuItemMessage.
     */
    public void onClick(View v) {
        BroadcastMessageHub publisher = BroadcastMessageHub.getInstance();
        if (v == pmMiniPreview) {
            previewAccept(true);
            selectPanelMenuButton(null);
        } else if (v == pmCancelIcon) {
            cancelSelections();
            hidePreview();
            onBlur();
        } else if (v == pmFavoriteIcon) {
            toggleFavorite();
        } else if (v == toolsButton) {
            selectPanelMenuButton(toggleToolSubMenu(v) ? (ImageButton) v : null);
        } else if (v == favoritesButton) {
            selectPanelMenuButton(toggleFavoritesSubMenu(v) ? (ImageButton) v : null);
        } else if (v == fgColorButton) {
            // Closing popups first makes the palette toggle always open. The preview starts from
            // the palette's foreground color, with black passed as the fallback.
            hidePopups();
            publisher.post(new MenuItemMessage((int) v.getTag()).toActionMessage());
            int color = palette.getColorByMode(PaletteViewGroup.PaletteViewMode.PALETTE_MODE_FOREGROUND, Color.BLACK);
            pmMiniPreview.handleMessage(ActionMessage.FromColor(color, 1), false);
            togglePaletteSubMenu(MiniPreview.PreviewModes.MODE_COLOR_FG);
            selectPanelMenuButton((ImageButton) v);
        } else {
            Object tag = v.getTag();
            if (tag instanceof DrawingTool) {
                setSelectedTool((DrawingTool) tag);
            } else if (v == pmStaticMenuIcon) {
                // Six rows of 40dp, matching BuildSubmenuMenu, plus twice the bottom padding.
                int prefHeight = DoodleManager.dipToPx(40);
                prefHeight = 6 * prefHeight + pmMenuPopup.getPaddingBottom() * 2;
                selectPanelMenuButton(togglePopup(pmMenuPopup, v, prefHeight) ? (ImageButton) v : null);
            } else {
                int tagId = (int) tag;
                publisher.post(new MenuItemMessage(tagId).toActionMessage());
                // Undo and redo leave the menu state unchanged; every other command blurs it.
                if (tagId != MENU_UNDO && tagId != MENU_REDO) {
                    onBlur();
                }
            }

        }
    }

    /**
     * Discards unaccepted changes. It restores the preview and re-applies colorSnapshot without
     * broadcasting. It then reapplies drawingToolSnapshot to the selected tool and reselects that
     * tool, which rebuilds the popup and broadcasts.
     */
    private void cancelSelections() {
        pmMiniPreview.restore();
        if (0 != colorSnapshot) {
            setSelectedColor(colorSnapshot, false);
            if (null != drawingToolSnapshot) {
                // The color entry is dropped, so the tool snapshot applied below carries no color
                // of its own beside the color just restored.
                drawingToolSnapshot.body.remove("Color");
            }
        }
        if (null != drawingToolSnapshot) {
            toolBox.GetSelectedTool().GetSettings().fromActionMessage(drawingToolSnapshot);
            setSelectedTool(toolBox.GetSelectedTool());
        }
    }

    /**
     * Reacts only to non-empty sizes. It gives the mini preview its size once and runs the
     * deferred load task once. On the first such call it also records the width and selects the
     * current tool, which builds the adjust popup and broadcasts its settings.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (h + w == 0) {
            return;
        }

        // The preview is sized only while its width is still 0, to the parent's width less 100dp
        // by 48dp. Example: in a 1080-pixel parent where 100dp is 300 pixels and 48dp is 144, that
        // gives 780 by 144 pixels.
        if (pmMiniPreview.getSize().x == 0) {
            int parentWidth = ((ViewGroup) getParent()).getWidth();
            pmMiniPreview.setSize(parentWidth - DoodleManager.dipToPx(100), DoodleManager.dipToPx(48));
        }

        if (null != runAfterSize) {
            try {
                runAfterSize.call();
            } catch (Exception e) {
                DoodleManager.Log("DD", "Error running post size task.", DoodleManager.LOG_MEDIUM);
            }
            runAfterSize = null;
        }

        if (0 < width) {
            return;
        }

        width = w;
        setSelectedTool(toolBox.GetSelectedTool());
    }

    /**
     * After a finger lifts, waits 100 × 50 ms, five seconds in all, then smoothly scrolls the
     * strip back to its start. A new touch down cancels the wait, so the scroll-back happens only
     * after five seconds without a new touch. Returns false so the scroll view still handles the
     * gesture.
     */
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                // Only one scroll-back may be pending; a second lift leaves the first timer
                // running.
                if (null != scrollBackTask) {
                    break;
                }
                //post a delay to go back to start
                scrollBackTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        for (int i = 0; i < 100; ++i) {
                            try {
                                // cancel(true) also interrupts the sleep, which throws and ends
                                // the loop.
                                if (isCancelled()) {
                                    break;
                                }
                                Thread.sleep(50);
                            } catch (Exception e) {
                                break;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // A cancelled task does not scroll; either way the field is cleared so the
                        // next lift can start a new timer.
                        if (!isCancelled()) {
                            pmHScroll.smoothScrollTo(0, 0);
                        }
                        scrollBackTask = null;
                    }
                };
                scrollBackTask.execute();
                break;
            case MotionEvent.ACTION_DOWN:
                if (null == scrollBackTask) {
                    break;
                }
                // Cancels the pending timer, so a drag that starts within the five seconds is not
                // scrolled away.
                scrollBackTask.cancel(true);
                scrollBackTask = null;
                break;
        }
        return false;
    }

    public void release() {
        pmMiniPreview.release();
    }


}
