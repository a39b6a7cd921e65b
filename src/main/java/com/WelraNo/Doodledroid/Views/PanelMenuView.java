/*
 * A drawing app's toolbar panel. It builds a scrollable row of icon buttons and three popups: a
 * tool list, a size/transparency/texture adjuster and a colour palette. It keeps each button's
 * selection highlight in step with the current tool and colour. Picking a tool tells the
 * PanelMenuEventListener straight away. Size, transparency, texture and palette picks only change
 * a local copy of the tool and the mini preview, and reach the listener when the preview is
 * tapped. Cancel restores the tool and colour snapshots taken by setSelectedTool and
 * setSelectedColor. Broadcast messages arriving in handleMessage drive the undo/redo buttons, the
 * colours and the current tool.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.BristleBrushSettings;
import com.WelraNo.Doodledroid.Drawing.BrushSettings;
import com.WelraNo.Doodledroid.Drawing.BrushSize;
import com.WelraNo.Doodledroid.Drawing.BrushTexture;
import com.WelraNo.Doodledroid.Drawing.BrushTransparency;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings.IAlpha;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings.ISize;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings.ITexture;
import com.WelraNo.Doodledroid.Drawing.EraserSettings;
import com.WelraNo.Doodledroid.Drawing.SmudgeSettings;
import com.WelraNo.Doodledroid.Drawing.StampBrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushSizes;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTextures;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTransparencies;
import com.WelraNo.Doodledroid.Drawing.StandardDrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.StandardStampTextures;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.Messaging.IMessageListener;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Events.PaletteViewEventListener;
import com.WelraNo.Doodledroid.Views.Events.PanelMenuEventListener;

import java.util.ArrayList;

public class PanelMenuView extends LinearLayout implements View.OnClickListener, View.OnTouchListener, IMessageListener, PaletteViewEventListener {
	/**
	 * Each MENU_ value is used three ways: as the view id of a row button (through
	 * createImageButton), as that button's Integer tag passed to panelMenuItemClicked, and as a
	 * context menu item id.
	 */
	public final static int MENU_TOOL_SETTINGS = 0x1F;
	public final static int MENU_TOOL = 0x20;
	public final static int MENU_PALETTE = 0x21;
	public final static int MENU_BACKGROUND = 0x22;
	public final static int MENU_CLEAR = 0x23;
	public final static int MENU_UNDO = 0x24;
	public final static int MENU_REDO = 0x25;
	public final static int MENU_ZOOM = 0x26;
	public final static int MENU_OPEN = 0x27;
	public final static int MENU_NEW = 0x28;
	public final static int MENU_DELETE = 0x2a;
	public final static int MENU_HELP = 0x2b;
	public final static int MENU_IMPORT = 0x2c;
	public final static int MENU_SAVE_COPY = 0x2d;
	public final static int MENU_SAVE = 0x2e;
	public final static int MENU_PREFS = 0x2f;
	public final static int MENU_CALIBRATE_PRESSURE = 0x30;
	public final static int MENU_HIDE_MENU = 0x31;
	public final static int MENU_TOGGLE_EASY_MODE = 0x32;
	public final static int MENU_DONATE = 0x33;
	public final static int MENU_PALETTE_DISABLED = 0x34;
	public final static int MENU_SHARE = 0x29;
	
	/**
	 * When true, the panel sets itself GONE on onBlur, after each tap handled by the final branch
	 * of onClick, and as soon as setAutoHide(true) is called.
	 */
	private boolean autoHide =false;
	/**
	 * Mirrors the preference loaded in load; while true, the zoom button in the row is hidden.
	 */
	private boolean twoFingerZoomEnabled = true;
	/**
	 * Colour chosen in the palette but not yet committed; the mini preview tap sends it to the
	 * listener together with the palette's mode.
	 */
	private int selectedColor=0;
	
	private ImageButton toolsButton, sizeButton, fgColorButton, fgColorButtonDisabled, redoButton, undoButton;
	private LinearLayout pmToolsLayout, pmSizeLayout, pmXparLayout, pmTexLayout, pmTexLayoutStamp;
	private ScrollView pmToolsScroll,pmTXParScroll, pmTexScroll,pmSizeScroll, pmTexScrollStamp;
	private LinearLayout pmToolsPopup, pmAdjustPopup, pmHLinear, pmHLinearIcons, pmPalettePopup, pmHScrolledLinear;
	private RelativeLayout pmPreviewLinear;
	private HorizontalScrollView pmHScroll;
	private ImageButton pmCancelIcon,pmStaticMenuIcon;
	private ImageButton pmStarIcon;
	private Context context;
	/**
	 * Message form of the tool last passed to setSelectedTool; cancelSelections rebuilds the tool
	 * from it.
	 */
	ActionMessage drawingToolSnapshot=null;
	/**
	 * Last colour applied by setSelectedColor. Zero counts as "no snapshot", so cancelSelections
	 * never restores the value 0.
	 */
	int colorSnapshot=0;
	private BrushTransparency selectedXpar;
	private BrushSize selectedSize;
	private BrushTexture selectedBrushTexture;
	/**
	 * Rebuilt from the chosen tool's message through CreateInstance. The size, transparency and
	 * texture setters cast this object to ISize, IAlpha or ITexture and change it in place.
	 */
	private DrawingToolSettings selectedTool;
	/**
	 * Holds the calligraphy, pencil and crayon tool buttons, but not the brush, eraser or smudge
	 * buttons.
	 */
	private ArrayList<ImageButton> simpleModeButtons;
	private BrushSettings brushSettings;
	private EraserSettings eraserSettings;
	private SmudgeSettings smudgeSettings;
	private PaletteViewGroup palette;
	private MiniPreview pmMiniPreview;
	/**
	 * Colour filter applied to texture drawables so that each texture icon is drawn in negative.
	 */
	private ColorMatrixColorFilter invertFilter;
	private PanelMenuEventListener listener;
	
	/**
	 * Registers for broadcasts, inflates the layout into this view, looks up the child views,
	 * wires the click and touch listeners, and then fills the menu.
	 */
	public PanelMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Subscribes this view to app-wide ActionMessages, which arrive in handleMessage below.
		BroadcastMessageHub.getInstance().addListener(this);
		
		this.brushSettings = new BrushSettings();
		this.eraserSettings = new EraserSettings();
		this.smudgeSettings = new SmudgeSettings();
		
		this.context = context;
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls below can find them.
        li.inflate(R.layout.panelmenu_layout, this, true);
        pmHLinear = (LinearLayout)findViewById(R.id.pmHLinear);
        pmHLinearIcons = (LinearLayout)findViewById(R.id.pmHLinearIcons);
        pmHScrolledLinear = (LinearLayout)findViewById(R.id.pmHScrolledLinear);
        pmHScroll = (HorizontalScrollView)findViewById(R.id.pmHScroll);
        // Lets onTouch schedule the delayed scroll back to the start of the icon row.
        pmHScroll.setOnTouchListener(this);
        
        pmToolsPopup = (LinearLayout)findViewById(R.id.pmToolsPopup);
        pmToolsLayout = (LinearLayout)findViewById(R.id.pmToolsLayout);
		pmToolsScroll = (ScrollView) findViewById(R.id.pmToolsScroll);
		pmTXParScroll = (ScrollView) findViewById(R.id.pmTXParScroll);
		pmSizeScroll = (ScrollView) findViewById(R.id.pmSizeScroll);
		
        pmAdjustPopup = (LinearLayout)findViewById(R.id.pmAdjustPopup);
        pmSizeLayout = (LinearLayout)findViewById(R.id.pmSizeLayout);
        
        pmPalettePopup = (LinearLayout)findViewById(R.id.pmPalettePopup);
        palette = (PaletteViewGroup)findViewById(R.id.pmPalette);
        pmXparLayout = (LinearLayout)findViewById(R.id.pmXParLayout);
        pmTexLayout = (LinearLayout)findViewById(R.id.pmTexLayout);
        pmTexLayoutStamp = (LinearLayout)findViewById(R.id.pmTexLayoutStamp);
        
        
		pmStaticMenuIcon = (ImageButton)findViewById(R.id.pmStaticMenuIcon);
		pmStaticMenuIcon.setImageResource(R.drawable.ic_menu_more);
		pmStaticMenuIcon.setOnClickListener(this);
        
        pmTexScroll = (ScrollView) findViewById(R.id.pmTexScroll);
        pmTexScrollStamp = (ScrollView) findViewById(R.id.pmTexScrollStamp);
        
        pmPreviewLinear = (RelativeLayout)findViewById(R.id.pmPreviewLinear);
        pmMiniPreview = (MiniPreview)findViewById(R.id.pmMiniPreview);
        pmMiniPreview.setOnClickListener(this);
        pmMiniPreview.setBackgroundResource(R.drawable.mini_preview);
        
        pmCancelIcon = (ImageButton)findViewById(R.id.pmCancelIcon);
        pmCancelIcon.setOnClickListener(this);
        pmCancelIcon.setBackgroundResource(R.drawable.dd_button);
        
        // Palette picks come back through paletteViewSelect, which previews the colour without
        // committing it.
        palette.setEventListener(this);
		
        // Create a "Negative" matrix
        ColorMatrix cm = new ColorMatrix();
        // Turns the red, green and blue channels into 255 minus themselves and keeps alpha. Texture
        // icons use this filter to draw their texture inverted.
        cm.set(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 });
        this.invertFilter = new ColorMatrixColorFilter(cm);
		
		// Must run after the lookups above, because it adds buttons into pmHScrolledLinear and the
		// popup layouts.
		this.createMenu();
	}
	
	/**
	 * Must be set before the mini preview or the colour button is tapped; those onClick branches
	 * call the listener directly.
	 */
	public void setPanelMenuEventListener(PanelMenuEventListener listener){
		this.listener = listener;
	}
	
	/**
	 * Moves the highlight from the old tool button to the new one and copies the new button's icon
	 * onto toolsButton. It shows only the adjustment rows the tool supports: size for ISize,
	 * texture for ITexture, alpha for IAlpha. Stamp tools get the stamp texture row in place of
	 * the brush texture row. It then pre-selects the tool's current values, pushes the tool to the
	 * preview and records the snapshot that cancel returns to.
	 */
	private void setSelectedTool(DrawingToolSettings tool){
		if (this.selectedTool != null) {
			deselectItem(selectedTool.id);
		}
		// Assigned before the size, texture and transparency setters below run, since each of them
		// casts and changes selectedTool.
		this.selectedTool = DrawingToolSettings.CreateInstance(tool.toActionMessage());
		ImageButton selButton = this.selectItem(this.selectedTool.id);
		this.toolsButton.setImageDrawable(selButton.getDrawable());

		// hide size and palette buttons where necessary
		boolean isSizable = tool instanceof ISize;
		boolean hasTexture = tool instanceof ITexture;
		boolean hasAlpha = tool instanceof IAlpha;
		
		this.pmSizeLayout.setVisibility(isSizable ? View.VISIBLE : View.GONE);
		if(tool instanceof StampBrushSettings) {
			this.pmTexLayoutStamp.setVisibility(View.VISIBLE);
			this.pmTexLayout.setVisibility(View.GONE);
		} else {
			this.pmTexLayoutStamp.setVisibility(View.GONE);
			this.pmTexLayout.setVisibility(hasTexture ? View.VISIBLE : View.GONE);
		}
		this.pmXparLayout.setVisibility(hasAlpha ? View.VISIBLE : View.GONE);

		if (isSizable) {
			// pre-select settings
			setSelectedSize(StandardBrushSizes.byWidth(((ISize) tool).getSize()));
			//enable/disable buttons based on whether they will be effective with the current tool+size
			for (BrushSize b : StandardBrushSizes.allSizes) {
				// Compares BrushSize ids directly with the tool's SmallestSize, hiding every size
				// button whose id is lower.
				findViewById(b.id).setVisibility(b.id >= tool.SmallestSize ? View.VISIBLE : View.GONE);
			}
		}

		if (hasTexture) {
			setSelectedTexture(((ITexture) tool).getTexture());
		}
		if (hasAlpha) {
			setSelectedTransparency(StandardBrushTransparencies.byXpar(((IAlpha) tool).getAlpha()));
		}
		// Only BristleBrushSettings tools get the active palette button; for all other tools the
		// disabled palette icon takes its slot in the row.
		boolean disablePalette = !(tool instanceof BristleBrushSettings);
		this.fgColorButton.setVisibility(disablePalette ? View.GONE : View.VISIBLE);
		this.fgColorButtonDisabled.setVisibility(disablePalette ? View.VISIBLE : View.GONE);

		// The snapshot is built from the tool as passed in, not from selectedTool, so it records
		// the incoming settings rather than later panel edits.
		pmMiniPreview.handleMessage(tool.toActionMessage(), false);
		drawingToolSnapshot = tool.toActionMessage();
	}
	

	/**
	 * Precondition: selectedTool implements ISize, otherwise the cast below throws. Highlights the
	 * size button, copies its bitmap onto sizeButton and writes the width into the tool. Only the
	 * preview is told; the listener hears of it when the preview is tapped.
	 */
	public void setSelectedSize(BrushSize size){
		if (this.selectedSize != null) {
			this.deselectItem(selectedSize.id);
		}
		this.selectedSize = size;
		ImageButton selButton = this.selectItem(this.selectedSize.id);
		sizeButton.setImageDrawable(selButton.getDrawable());
		sizeButton.setBackgroundResource(R.drawable.dd_button);
		((ISize)selectedTool).setSize(size.widthDips);
		pmMiniPreview.handleMessage(selectedTool.toActionMessage(), false);
	}

	/**
	 * Same pattern as setSelectedSize for transparency: selectedTool must implement IAlpha. No row
	 * icon changes here.
	 */
	public void setSelectedTransparency(BrushTransparency xpar){
		if (this.selectedXpar != null) {
			this.deselectItem(selectedXpar.id);
		}
		this.selectedXpar = xpar;
		this.selectItem(this.selectedXpar.id);
		((IAlpha)selectedTool).setAlpha(xpar.alpha);
		pmMiniPreview.handleMessage(selectedTool.toActionMessage(), false);
	}

	/**
	 * If no button carries the texture's id, only the selectedBrushTexture field changes; the tool
	 * and preview are left as they were.
	 */
	public void setSelectedTexture(BrushTexture tex){
		if (this.selectedBrushTexture != null) {
			this.deselectItem(selectedBrushTexture.getId());
		}
		this.selectedBrushTexture = tex;
		ImageButton selButton = this.selectItem(this.selectedBrushTexture.getId());
		if (selButton != null) {
			//scroll to ensure that the texture is in view
			if(pmTexScroll.findViewById(selButton.getId()) != null) {
				pmTexScroll.scrollTo(0, selButton.getTop());
			} else {
				pmTexScrollStamp.scrollTo(0, selButton.getTop());
			}
			((ITexture)selectedTool).setTexture(tex);
			pmMiniPreview.handleMessage(selectedTool.toActionMessage(), false);
		}
	}

	/**
	 * Redraws the palette button as the palette mask tinted with the colour. It then updates the
	 * preview and the palette's foreground colour and records the colour snapshot.
	 */
	public void setSelectedColor(int color){
		  Drawable dIcon = this.context.getResources().getDrawable(R.drawable.ic_menu_palette);
		  // The palette icon is only used to size a square bitmap: its intrinsic width passes
		  // through dipToPx, and the mask is drawn into that square.
		  int w = DoodleManager.dipToPx(dIcon.getIntrinsicWidth());
		  dIcon.setBounds(0,0,w-1,w-1);
		  
		  Bitmap b = MemoryManager.instance.CreateBitmap(w, w, Bitmap.Config.ARGB_8888);
		  Canvas c = new Canvas(b);
		  
		  Drawable dMask = this.context.getResources().getDrawable(R.drawable.ic_menu_palette_mask);
		  dMask.setBounds(0,0,w-1,w-1);
		  dMask.draw(c);
		  // MULTIPLY scales each mask pixel by the colour. A white pixel tinted with 0xFF00FF00
		  // becomes pure green, black stays black, and transparent pixels stay transparent.
		  c.drawColor(color, PorterDuff.Mode.MULTIPLY);
		  this.fgColorButton.setImageDrawable(new BitmapDrawable(b));
		  
		  //update the preview and the palette with the new color
		  pmMiniPreview.handleMessage(ActionMessage.FromColor(color, 1), true);
		  palette.setColor(color, PaletteViewGroup.PaletteViewMode.PALETTE_MODE_FOREGROUND);
		  this.colorSnapshot = color;
	}
	
	/**
	 * Closes all three popups and the preview without restoring the snapshots, unlike
	 * closeAllSubMenus, then hides the whole panel when autoHide is set.
	 */
	public void onBlur() {
		this.pmToolsPopup.setVisibility(View.GONE);
		this.pmAdjustPopup.setVisibility(View.GONE);
		this.pmPalettePopup.setVisibility(View.GONE);
		this.hidePreview();
		if(this.autoHide)
			this.setVisibility(View.GONE);
	}
	public int getIconContainerHeight() {
		return pmHLinear.getHeight();
	}
	
	//context menu
	public void createContextMenu(ContextMenu menu, View v) { 
    	menu.add(0, MENU_NEW, 6, R.string.New).setIcon(android.R.drawable.ic_menu_add);
    	menu.add(0, MENU_OPEN, 7, R.string.Open).setIcon(android.R.drawable.ic_menu_gallery);
    	menu.add(0, MENU_IMPORT, 8, R.string.Import).setIcon(android.R.drawable.ic_menu_camera);
    	menu.add(0, MENU_SAVE_COPY, 10, R.string.SaveACopy).setIcon(android.R.drawable.ic_menu_save);
    	menu.add(0, MENU_SHARE, 11, R.string.Share).setIcon(android.R.drawable.ic_menu_share);
    	menu.add(0, MENU_PREFS, 13, R.string.Preferences);
    	menu.add(0, MENU_HELP, 14, R.string.Help).setIcon(android.R.drawable.ic_menu_help);
    }
 
	
	 public void setAutoHide(boolean autoHide){
		 this.autoHide = autoHide;
		 if(autoHide)
			 this.setVisibility(View.GONE);
	 }
	 
	 /**
	  * findViewById with MENU_ZOOM finds the zoom button because addMenuItem used the constant as
	  * its view id. The button is shown only while two-finger zoom is off.
	  */
	 public void setTwoFingerZoomEnabled(boolean enabled){
		 this.twoFingerZoomEnabled = enabled;
		 View v = findViewById(MENU_ZOOM);
		 v.setVisibility(enabled? View.GONE : View.VISIBLE);
	 }
    
	 public PaletteViewGroup getPalette() {
		 return this.palette;
	 }
	 
	 /**
	  * Restores the normal dd_button background; an id with no matching view is ignored.
	  */
	 private void deselectItem(int id) {
		 View selectedView = findViewById(id);
		 if(selectedView != null)
			 ((ImageButton)selectedView).setBackgroundResource(R.drawable.dd_button);
	 }
	 
	 /**
	  * Marks the button with the button_pressed_2 background. Returns null when no view has the
	  * id, so callers that use the result need a matching button.
	  */
	 private ImageButton selectItem(int id){
		 ImageButton button = null;
		 View selectedView = findViewById(id);
		 if(selectedView != null) {
			 button = (ImageButton)selectedView;
			 button.setBackgroundResource(R.drawable.button_pressed_2);
		 }
		 return button;
	 }
	 
	/**
	 * The order of the addMenuItem calls is the left-to-right order of the icon row. Undo and redo
	 * start disabled until a Notify_Undo_State message enables them.
	 */
	private void createMenu() {

		// runtime menu items. visibility may change from time to time
		this.toolsButton = this.addMenuItem(PanelMenuView.MENU_TOOL, R.drawable.ic_menu_brush_brush);
		this.toolsButton.setBackgroundResource(R.drawable.dd_button);
		this.sizeButton = this.addMenuItem(PanelMenuView.MENU_TOOL_SETTINGS, R.drawable.ic_menu_brush_brush);
		this.sizeButton.setBackgroundResource(R.drawable.dd_button);
		this.fgColorButton = this.addMenuItem(PanelMenuView.MENU_PALETTE, R.drawable.ic_menu_palette);
		this.fgColorButtonDisabled = this.addMenuItem(PanelMenuView.MENU_PALETTE_DISABLED, R.drawable.ic_menu_palette_disabled);
		this.fgColorButtonDisabled.setEnabled(false);
		this.addMenuItem(PanelMenuView.MENU_ZOOM, R.drawable.ic_menu_zoom);
		this.undoButton = this.addMenuItem(PanelMenuView.MENU_UNDO, R.drawable.ic_menu_revert_disabled);
		this.undoButton.setEnabled(false);
		this.redoButton=this.addMenuItem(PanelMenuView.MENU_REDO, R.drawable.ic_menu_redo_disabled);
		this.redoButton.setEnabled(false);
		this.addMenuItem(PanelMenuView.MENU_CLEAR, R.drawable.ic_menu_close_clear_cancel);
		
		// submenu items which align with root-level menu actions
		this.simpleModeButtons = new ArrayList<ImageButton>();
		this.addToolSelectionItem(StandardDrawingToolSettings.getBrush(), R.drawable.ic_menu_brush_brush);
		this.simpleModeButtons.add(this.addToolSelectionItem(StandardDrawingToolSettings.getCalligraphy(), R.drawable.ic_menu_brush_calligraphy));
		this.simpleModeButtons.add(this.addToolSelectionItem(StandardDrawingToolSettings.getPencil(), R.drawable.ic_menu_brush_pencil));
		this.simpleModeButtons.add(this.addToolSelectionItem(StandardDrawingToolSettings.getCrayon(), R.drawable.ic_menu_brush_crayon));
		this.addToolSelectionItem(StandardDrawingToolSettings.getEraser(), R.drawable.ic_menu_brush_eraser);
		this.addToolSelectionItem(StandardDrawingToolSettings.getSmudge(), R.drawable.ic_menu_brush_smudge);
		// One size button per standard size; setSelectedTool later hides the sizes below a tool's
		// SmallestSize.
		BrushSize[] sizes = StandardBrushSizes.allSizes;
		for (BrushSize b : sizes)
			this.addSizeSelectionItem(b);
		this.addXparSelectionItem(StandardBrushTransparencies.T1, R.drawable.ic_menu_size_xlarge);
		this.addXparSelectionItem(StandardBrushTransparencies.T2, R.drawable.ic_menu_xpar_75);
		this.addXparSelectionItem(StandardBrushTransparencies.T3, R.drawable.ic_menu_xpar_50);
		this.addXparSelectionItem(StandardBrushTransparencies.T4, R.drawable.ic_menu_xpar_25);
		this.addXparSelectionItem(StandardBrushTransparencies.T5, R.drawable.ic_menu_xpar_25);
		this.addXparSelectionItem(StandardBrushTransparencies.T6, R.drawable.ic_menu_xpar_25);
		//brush textures
		BrushTexture[] textures = StandardBrushTextures.getAll();
		// Brush textures go into pmTexLayout and stamp textures into pmTexLayoutStamp;
		// setSelectedTool shows one of the two layouts depending on the tool.
		for (BrushTexture b : textures) {
			this.addTexSelectionItem(b, this.pmTexLayout);
		}
		//stamp textures
		textures = StandardStampTextures.getAll();
		for (BrushTexture b : textures) {
			this.addTexSelectionItem(b, this.pmTexLayoutStamp);
		}
	}
	
	/**
	 * The Integer tag is what separates row buttons from submenu buttons in onClick: the latter
	 * are tagged with settings objects.
	 */
	private ImageButton addMenuItem(int id, int resource) {
		ImageButton ib = this.createImageButton(id, resource);
		ib.setTag(id);
		this.pmHScrolledLinear.addView(ib);
		return ib;
	}

	/**
	 * The button's id is the tool's id, so selectItem and deselectItem can find it from
	 * selectedTool.id.
	 */
	private ImageButton addToolSelectionItem(DrawingToolSettings tool, int resource) {
		ImageButton ib = this.createImageButton(tool.id, resource);
		ib.setTag(tool);
		pmToolsLayout.addView(ib);
		return ib;
	}

	/**
	 * Draws a black disc whose radius is the size's width in pixels on a 48dp square. The centre
	 * drops to y = r when r exceeds half the square, so large discs sit against the top edge and
	 * overflow downward.
	 */
	private ImageButton addSizeSelectionItem(BrushSize size) {
		// build icon from dynamically-generated bitmap
		int w = DoodleManager.dipToPx(48);
		int r = DoodleManager.dipToPx(size.widthDips);
		int centerX = w / 2;
		// Worked example at density 1: w = 48 and a 30dp size give r = 30, so centerY = max(24,
		// 30) = 30 and the disc runs from y = 0 to y = 60, cut off at the bottom edge of 48.
		int centerY = Math.max(w / 2, r);
		int margin = DoodleManager.dipToPx(5);

		Bitmap b = MemoryManager.instance.CreateBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		// limit max size so it doesn't get cropped
		if (size.id == StandardBrushSizes.XXLarge.id) {
			// XXLarge is shrunk to r = w / 2 - margin, e.g. 24 - 5 = 19 px at density 1, which
			// fits inside the square.
			r = w / 2 - margin;
		}
		
		// limit max size so it doesn't get cropped
		if (size.id == StandardBrushSizes.XXXLarge.id) {
			// XXXLarge shifts the canvas down by margin and clips to a rectangle inset by margin
			// on every side, so the oversized disc shows as a framed segment.
			c.translate(0, margin);
			c.clipRect(margin, 0, w-margin, w-(2*margin));
		}

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		
		c.drawCircle(centerX, centerY, r, paint);

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		int textSize = DoodleManager.dipToPx(10);
		paint.setTextSize(textSize);

		new BitmapDrawable(b);

		// The button's id is the size's id, matching what setSelectedSize highlights.
		ImageButton ib = this.createImageButton(size.id);
		ib.setImageBitmap(b);
		ib.setTag(size);
		pmSizeLayout.addView(ib);
		return ib;
	}

	/**
	 * Draws a checkerboard disc overlaid with black at the transparency's alpha, then a 5dp black
	 * ring. For example, alpha 128 gives a half-darkened checkerboard.
	 */
	private ImageButton addXparSelectionItem(BrushTransparency xpar, int resource) {
		// build icon from dynamically-generated bitmap
		int w = DoodleManager.dipToPx(48);
		int center = w / 2;
		int r = center - (DoodleManager.dipToPx(5));

		Bitmap b = MemoryManager.instance.CreateBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		//save clipping state
		c.save();
		
		//restrict clip area to the bucket
		Path p = new Path();
		// The clip is one pixel wider than r; the border stroke centred on r covers that edge.
		p.addCircle(w/2, w/2, r + 1, Path.Direction.CCW);
		c.clipPath(p, Region.Op.INTERSECT);
		
		//draw a checkerboard to emulate alpha transparency
		Drawable d = this.context.getResources().getDrawable(R.drawable.transparent_checkers);
		d.setBounds(0,0,w,w);
		d.draw(c);
		
		//draw alpha color
		c.drawColor(Color.argb(xpar.alpha, 0, 0, 0));
		
		//restore clip mode
		c.restore();
		
		// draw border
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(DoodleManager.dipToPx(5));
		paint.setAntiAlias(true);
		c.drawCircle(center, center, r, paint);

		ImageButton ib = this.createImageButton(xpar.id);
		ib.setImageBitmap(b);
		ib.setTag(xpar);
		pmXparLayout.addView(ib);
		return ib;
	}

	/**
	 * Draws the texture in negative inside a white disc, 10dp down from the top, then adds a 5dp
	 * black ring. The button is added to whichever texture layout is given.
	 */
	private ImageButton addTexSelectionItem(BrushTexture tex, LinearLayout layout) {
		// build icon from dynamically-generated bitmap
		int w = DoodleManager.dipToPx(48);

		Bitmap b = MemoryManager.instance.CreateBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		int center = w / 2;
		int r = center - (DoodleManager.dipToPx(5));

		// restrict clip area to the bucket
		c.save();
		Path p = new Path();
		p.addCircle(center, center, r, Path.Direction.CCW);
		c.clipPath(p);
		// SRC overwrites every pixel inside the clip with opaque white, giving the inverted
		// texture a solid base.
		c.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
		
		Drawable d = this.context.getResources().getDrawable(tex.getResourceId());			
		d.setColorFilter(this.invertFilter);
		d.setBounds(0,DoodleManager.dipToPx(10),DoodleManager.dipToPx(d.getIntrinsicWidth()),DoodleManager.dipToPx(d.getIntrinsicHeight())+w);
		d.draw(c);
		c.restore();

		// draw border
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(DoodleManager.dipToPx(5));
		paint.setAntiAlias(true);
		c.drawCircle(center, center, r, paint);

		ImageButton ib = this.createImageButton(tex.getId());
		ib.setImageBitmap(b);
		ib.setTag(tex);
		layout.addView(ib);

		return ib;
	}

	private ImageButton createImageButton(int id, int resource) {
		ImageButton ib = this.createImageButton(id);
		ib.setImageResource(resource);
		return ib;
	}

	/**
	 * All panel buttons share this styling: wrap-content size, haptic feedback, 2dp padding, the
	 * dd_button background used as the "not selected" state, and this view as the click listener.
	 */
	private ImageButton createImageButton(int id) {
		ImageButton ib = new ImageButton(context);
		ib.setId(id);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ib.setLayoutParams(lp);
		ib.setHapticFeedbackEnabled(true);
		ib.setBackgroundResource(R.drawable.dd_button);
		int padding = DoodleManager.dipToPx(2);
		ib.setPadding(padding, padding, padding, padding);
		ib.setOnClickListener(this);
		return ib;
	}

	/**
	 * The height is capped at six 52dp rows plus padding or the available height, whichever is
	 * smaller. For example, at density 1.5: 78 * 6 + 10 padding = 478 px, cut to 400 if only 400
	 * is available. The left margin adds the button's parent and grandparent offsets, minus the
	 * popup padding.
	 */
	private void toggleToolSubMenu(View v) {
		int newVis = pmToolsPopup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		pmToolsPopup.setVisibility(newVis);
		if (newVis == View.VISIBLE) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pmToolsPopup.getLayoutParams();
			int availableHeight = this.getAvailablePopupHeight();
			int actualHeight = DoodleManager.dipToPx(52) * 6 + this.pmToolsPopup.getPaddingTop() + this.pmToolsPopup.getPaddingBottom();
			lp.height = Math.min(availableHeight,actualHeight);
			int left = 0;
			ViewGroup parent = (ViewGroup)v.getParent();
			left += parent.getLeft();
			ViewGroup grandParent = (ViewGroup)parent.getParent();
			left += grandParent.getLeft();
			left -= this.pmToolsPopup.getPaddingLeft();
			lp.leftMargin = left;
			this.pmToolsPopup.setLayoutParams(lp);
		}
		this.pmToolsPopup.setVisibility(newVis);
	}

	/**
	 * Same sizing as the tools popup, except the grandparent's left offset is added twice. Opening
	 * it also swaps the icon row for the mini preview; closing it swaps them back.
	 */
	private void toggleSizeSubMenu(View v) {
		int newVis = pmAdjustPopup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		pmAdjustPopup.setVisibility(newVis);
		if (newVis == View.VISIBLE) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pmAdjustPopup.getLayoutParams();
			int availableHeight = this.getAvailablePopupHeight();
			int actualHeight = DoodleManager.dipToPx(52) * 6 + this.pmAdjustPopup.getPaddingTop() + this.pmAdjustPopup.getPaddingBottom();
			lp.height = Math.min(availableHeight,actualHeight);
			int left = 0;
			ViewGroup parent = (ViewGroup)v.getParent();
			left += parent.getLeft();
			ViewGroup grandParent = (ViewGroup)parent.getParent();
			left += grandParent.getLeft()*2;
			left -= this.pmAdjustPopup.getPaddingLeft();
			lp.leftMargin = left;
			this.pmAdjustPopup.setLayoutParams(lp);
		}
		pmAdjustPopup.setVisibility(newVis);
		if (newVis == View.VISIBLE)
			this.showPreview();
		else
			this.hidePreview();

	}
	
	/**
	 * Returns true when the palette popup ends up visible.
	 */
	public Boolean togglePaletteSubMenu(){
		return this.togglePaletteSubMenu(this.fgColorButton);
	}

	/**
	 * Reads the icon row's width before hiding it, so the preview takes over exactly the same
	 * horizontal space.
	 */
	private void showPreview() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pmPreviewLinear.getLayoutParams();
		lp.width = this.pmHLinearIcons.getWidth();
		pmPreviewLinear.setLayoutParams(lp);
		pmPreviewLinear.setVisibility(View.VISIBLE);
		pmHLinearIcons.setVisibility(View.GONE);
	}

	private void hidePreview() {
		pmPreviewLinear.setVisibility(View.GONE);
		pmHLinearIcons.setVisibility(View.VISIBLE);
	}

	// returns the height available between the top of the icon row to the bottom
	// of the screen
	private int getAvailablePopupHeight() {
		return this.getTop() + pmHLinear.getTop();
	}

	/**
	 * closes any open submenu
	 * 
	 * @return true if there were any submenus to close
	 */
	public boolean closeAllSubMenus() {
		// check for any open popups and close them

		// if any more popups are added to the UI, add them here
		View[] allSubMenus = new View[] { pmAdjustPopup,pmPalettePopup, pmToolsPopup };
		for (View v : allSubMenus) {
			if (v.getVisibility() == View.VISIBLE) {
				v.setVisibility(View.GONE);
				this.cancelSelections();
				this.hidePreview();
				return true;
			}
		}
		return false;
	}

	/**
	 * Forces the popup to GONE first so that the toggle below always opens it. The preview is
	 * switched to the standard brush.
	 */
	public void showBackgroundPalette(){
		//set minipreview to brush -- only used for popup
		this.pmMiniPreview.handleMessage(StandardDrawingToolSettings.getBrush().toActionMessage(), true);
		this.pmPalettePopup.setVisibility(View.GONE);
		this.togglePaletteSubMenu(null);
		
	}
		/**
		 * Scales the suggested dialog size down to the available area while keeping its aspect
		 * ratio, then centres the popup horizontally. In landscape the maximum width is used for
		 * both sides, giving a square.
		 */
		private Boolean togglePaletteSubMenu(View v) {
		int newVis = pmPalettePopup.getVisibility() == View.VISIBLE ? View.GONE: View.VISIBLE;
		if (newVis == View.VISIBLE) {
			ViewGroup parent = (ViewGroup) this.getParent();
			
			boolean isPortrait = DoodleManager.getIsPortrait();
			int availableHeightPx = this.getAvailablePopupHeight();
			int availableWidthPx = this.pmHLinear.getWidth();
			int suggestedWidth = DoodleManager.GetDialogMaxWidth();
			int suggestedHeight = isPortrait ? DoodleManager.GetDialogMaxHeight() : DoodleManager.GetDialogMaxWidth();
			// scale
			float suggestedRatio = (float) suggestedHeight / (float) suggestedWidth;
			float availableRatio = (float) availableHeightPx / (float) availableWidthPx;
			int w = suggestedWidth;
			int h = suggestedHeight;
			// make sure the dialog fits
			if (h > availableHeightPx || w > availableWidthPx) {
				if (availableRatio < suggestedRatio) { // height is the limiting factor
					h = availableHeightPx;
					w = (int) ((float) (h) / suggestedRatio);
				} else {
					w = availableWidthPx;
					h = (int) ((float) (w) * suggestedRatio);
				}
			}
			int left = (availableWidthPx - w) / 2;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pmPalettePopup.getLayoutParams();
			lp.width = w;
			lp.height = h;
			lp.leftMargin = left;
			pmPalettePopup.setLayoutParams(lp);
		}
		pmPalettePopup.setVisibility(newVis);
		if (newVis == View.VISIBLE)
			this.showPreview();
		else
			this.hidePreview();

		return newVis == View.VISIBLE;
	}
		
	

	/**
	 * Checks the mini preview, cancel, star and the three popup-opening buttons first, then
	 * dispatches on the tag's type. Integer tags reach the listener as menu codes.
	 */
	@Override
	public void onClick(View v) {


		//check for mini preview first
		if(v == pmMiniPreview) {
			hidePreview();
			//if color/adjust panel was open, close it and notify listeners to accept the temporary tool change
			if(pmAdjustPopup.getVisibility()==View.VISIBLE){
				this.toggleSizeSubMenu(v);
				// Commits whatever tool the preview currently holds, including the size,
				// transparency and texture edits made in the adjust popup.
				listener.panelSettingChanged(this.pmMiniPreview.GetCurrentPreviewTool().GetSettings().toActionMessage());
			}
			//if color/adjust panel was open, close it and notify listeners to accept the temporary tool change
			if(pmPalettePopup.getVisibility()==View.VISIBLE){
				this.togglePaletteSubMenu(v);
				// Commits the pending palette colour, tagged with the palette's current mode
				// (foreground or background).
				listener.panelSettingChanged(ActionMessage.FromColor(this.selectedColor, palette.getMode()));
			}
		}
		//check for cancel button
		else if(v == this.pmCancelIcon){
			hidePreview();
			// Restores the snapshots before the popups are toggled shut, so the preview and
			// buttons show the old settings.
			this.cancelSelections();
			if(pmAdjustPopup.getVisibility()==View.VISIBLE)
				this.toggleSizeSubMenu(v);
			if(pmPalettePopup.getVisibility()==View.VISIBLE)
				this.togglePaletteSubMenu(v);
		}
		//if star icon just ignore click
		else if(v == pmStarIcon){
			
		}
		else 
		if (v == this.toolsButton) { // just close all other subrows
			pmAdjustPopup.setVisibility(View.GONE);
			pmPalettePopup.setVisibility(View.GONE);
			this.toggleToolSubMenu(v);
		} else if (v == sizeButton) {
			pmToolsPopup.setVisibility(View.GONE);
			pmPalettePopup.setVisibility(View.GONE);
			this.toggleSizeSubMenu(v);
		} else if(v == this.fgColorButton) {
			pmToolsPopup.setVisibility(View.GONE);
			pmAdjustPopup.setVisibility(View.GONE);			
			// The listener hears MENU_PALETTE first; the preview is then seeded with the palette's
			// foreground colour, falling back to black.
			listener.panelMenuItemClicked((Integer)v.getTag());
			this.selectedColor = palette.getColorByMode(PaletteViewGroup.PaletteViewMode.PALETTE_MODE_FOREGROUND, Color.BLACK);
			this.pmMiniPreview.handleMessage(ActionMessage.FromColor(this.selectedColor, 1), false);
			this.togglePaletteSubMenu(v);
		} else if (this.listener != null) {
			Object tag = v.getTag();
			// return with changes to the UI
			if (tag instanceof DrawingToolSettings) {
				// Tool picks are applied and committed at once, then every popup closes.
				this.setSelectedTool((DrawingToolSettings) tag);
				listener.panelSettingChanged(((DrawingToolSettings)tag).toActionMessage());
				onBlur();
			} else if (tag instanceof BrushSize) {//just announce change and wait for the other values to be set
				// Size, transparency and texture taps change only the local tool and the preview;
				// the listener gets them when the preview is tapped.
				this.setSelectedSize((BrushSize)tag);					
			} else if (tag instanceof BrushTransparency) {//just announce change and wait for the other values to be set
				this.setSelectedTransparency((BrushTransparency)tag);					
			} else if (tag instanceof BrushTexture) {//just announce change and wait for the other values to be set
				this.setSelectedTexture((BrushTexture)tag);
			} else {//pass any remaining taps up the chain
				// The static menu icon is not created by addMenuItem, so it opens the context menu
				// instead of forwarding a tag.
				if(v == pmStaticMenuIcon)
					this.showContextMenu();
				else
					listener.panelMenuItemClicked((Integer)tag);
				onBlur();
			}
			if(this.autoHide)
				setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Feeds the preview's restore() result through handleMessage, then reapplies the tool and
	 * colour snapshots. Both setters record fresh snapshots as they run.
	 */
	private void cancelSelections(){
			handleMessage(pmMiniPreview.restore());
			if(drawingToolSnapshot != null)				
				setSelectedTool(DrawingToolSettings.CreateInstance(drawingToolSnapshot));
			if(colorSnapshot !=0)
				setSelectedColor(colorSnapshot);
	}

    /**
     * Only the auto-hide flag is written; TWOFINGERZOOM_ENABLED is read in load but not written
     * here.
     */
    public void save(SharedPreferences.Editor editor) {
    	editor.putBoolean("PANEL_AUTO_HIDE", autoHide);    	
    }


	/**
	 * The current field values act as defaults when a key is absent.
	 */
	public void load(SharedPreferences prefs) {
    	this.setAutoHide(prefs.getBoolean("PANEL_AUTO_HIDE", this.autoHide));
    	this.setTwoFingerZoomEnabled(prefs.getBoolean("TWOFINGERZOOM_ENABLED", this.twoFingerZoomEnabled));
	}

	
	/**
	 * At most one delayed scroll-back is pending; ACTION_DOWN cancels it and ACTION_UP starts one
	 * only if none exists.
	 */
	private AsyncTask<Void, Void, Void> scrollBackTask=null;
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		//when the touch ends, launch a task to scroll back to zero
		switch(e.getAction()){
			case MotionEvent.ACTION_DOWN:
				if(this.scrollBackTask != null){
					this.scrollBackTask.cancel(true);
					this.scrollBackTask = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				if(this.scrollBackTask == null){
				scrollBackTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						// cancel(true) interrupts the sleep, and the exception ends the loop
						// early; later iterations skip sleeping once the task is cancelled.
						for(int i=0; i<100; i++){
							try{
							if(!isCancelled())
								Thread.sleep(50);
							}catch(Exception e) {break;}
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Clears the field once the scroll has run, so the next ACTION_UP can
						// schedule another task.
						if(!isCancelled()){
							pmHScroll.smoothScrollTo(0, 0);
						}
						scrollBackTask = null;
					}
				}; //end AsyncTask
				scrollBackTask.execute();
				}
				break;
		}
		
		//send up the touch to everyone so that the horizontal scroll view still works
		return false;
	}

	/**
	 * The undo/redo enabled state comes from the CAN_UNDO and CAN_REDO booleans in the message
	 * body. Colour and tool messages go through the same setters the panel uses itself.
	 */
	public void handleMessage(ActionMessage am) {
		if(ActionMessage.ActionMessageType.Notify_Undo_State == am.id) {
			boolean canUndo = am.body.getBoolean("CAN_UNDO");
			this.undoButton.setImageResource(canUndo ? R.drawable.ic_menu_revert : R.drawable.ic_menu_revert_disabled);
			this.undoButton.setEnabled(canUndo);
			boolean canRedo = am.body.getBoolean("CAN_REDO");
			this.redoButton.setImageResource(canRedo ? R.drawable.ic_menu_redo : R.drawable.ic_menu_redo_disabled);
			this.redoButton.setEnabled(canRedo);
		}
		
		//change in drawing color
		if(ActionMessage.ActionMessageType.ForegroundColor == am.id)
			this.setSelectedColor(am.ToColor(am));
		//change in background color
		if(ActionMessage.ActionMessageType.BackgroundColor == am.id) {
			palette.setColor(am.ToColor(am), PaletteViewGroup.PaletteViewMode.PALETTE_MODE_BACKGROUND);
		//handle any tool changes
		} else if(ActionMessage.ActionMessageType.IsToolMessage(am))
			this.setSelectedTool(DrawingToolSettings.CreateInstance(am));
	}

	public boolean isUIThread() {
		return true;
	}

	/**
	 * Both palette callbacks are left empty; colours are committed only through the mini preview
	 * tap.
	 */
	@Override
	public void paletteViewCancel() {}


	@Override
	public void paletteViewAccept(int color) {}

	/**
	 * Previews the picked colour and keeps it pending in selectedColor.
	 */
	@Override
	public void paletteViewSelect(int color) {
		pmMiniPreview.handleMessage(ActionMessage.FromColor(color, 1), false);
		this.selectedColor = color;				
	}


	/**
	 * Passes release on to the mini preview.
	 */
	public void release() {
		this.pmMiniPreview.release();
	}

}
