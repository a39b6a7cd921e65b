/*
 * Hosts four colour-editing tabs (swatches and history, a palette with a saturation seek bar, a
 * picker over a bitmap, and an adjust view) and keeps one PaletteViewSettings per mode, background
 * or foreground, in settingsByMode. Each child reports a choice through paletteTabSelect, which
 * records the current mode's colour, selector position, saturation and tab, then passes the colour
 * to the outer listener. Leaving a tab copies that tab's colour into every child through
 * setSelectedColor. setMode restores a mode's stored settings or applies defaults, and hides the
 * picker tab in background mode. save and load persist the table as strings in SharedPreferences.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.PaletteSetting;
import com.WelraNo.Doodledroid.Drawing.Utilities.ColorHelper;
import com.WelraNo.Doodledroid.IBitmapProvider;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Controls.CustomSeekBar;
import com.WelraNo.Doodledroid.Views.Events.PaletteTabEventListener;
import com.WelraNo.Doodledroid.Views.Events.PaletteViewEventListener;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Serves as the listener for the seek bar, for the four child views' selections and for tab
 * changes, so all colour changes pass through this class.
 */
public class PaletteViewGroup extends LinearLayout  implements CustomSeekBar.OnCustomSeekChangeListener, PaletteTabEventListener, TabHost.OnTabChangeListener{

	/**
	 * These int constants are the keys used in settingsByMode and compared in setMode.
	 */
	public class PaletteViewMode
	{
		public static final int PALETTE_MODE_BACKGROUND = 0;
		public static final int PALETTE_MODE_FOREGROUND = 1;
	}
	
	private int mode;
	/**
	 * Holds at most one entry per mode, written by paletteTabSelect and load; a missing entry
	 * tells setMode to use defaults.
	 */
	private Hashtable<Integer, PaletteViewSettings> settingsByMode = new Hashtable<Integer, PaletteViewSettings>();
	private CustomSeekBar saturationSeek;
	private PaletteView paletteView;
	private TabHost tabs;
	private PickerView pickerView;
	private ColorAdjustView colorAdjustView;
	private ColorSwatchAndHistoryView colorSwatchAndHistoryView;
	private TabHost.TabSpec swatchTab;
	private TabHost.TabSpec colorsTab;
	private TabHost.TabSpec pickerTab;
	private TabHost.TabSpec adjustTab;
	/**
	 * Starts empty so the first onTabChanged finds no view to copy a colour from.
	 */
	private String selectedTabId = "";
	private PaletteViewEventListener listener;
	private BitmapDrawable satDrawable;
	private Bitmap bmpSat;
	
	public PaletteViewGroup(Context context) {
		super(context);
		Init(context);
	}
	
	public PaletteViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	public void Init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.palette_view_group, this, true);
		
		//setup tabs
		tabs = (TabHost)findViewById(android.R.id.tabhost);
		tabs.setOnTabChangedListener(this);
		// A TabHost found by id needs setup() before any addTab call.
		tabs.setup();
		
		//setup swatch view
		swatchTab = tabs.newTabSpec("swatchTab");
		swatchTab.setContent(R.id.pvgSwatchLayout);
		swatchTab.setIndicator("",getResources().getDrawable(R.drawable.tab_swatches));
		colorSwatchAndHistoryView = (ColorSwatchAndHistoryView)findViewById(R.id.pvgSwatchView);
		colorSwatchAndHistoryView.setEventListener(this);
		tabs.addTab(swatchTab);
		
		//setup palette view
		colorsTab = tabs.newTabSpec("colorsTab");
		colorsTab.setContent(R.id.pvgColorsLayout);
		colorsTab.setIndicator("",getResources().getDrawable(R.drawable.tab_colors));
		
		saturationSeek = (CustomSeekBar)findViewById(R.id.pvgSaturationSeek);
		saturationSeek.setOnSeekBarChangeListener(this);
		saturationSeek.setPadding(0, DoodleManager.dipToPx(15), 0, DoodleManager.dipToPx(15));		
		saturationSeek.setBackgroundDrawable(getResources().getDrawable(R.drawable.seek_bar_progress));
		// 255 matches the divisor in OnCustomSeekChange and the multiplier in setSaturation, so
		// progress maps to saturation 0..1.
		saturationSeek.setMax(255);
		
		paletteView = (PaletteView)findViewById(R.id.pvgPaletteView);
		paletteView.setEventListener(this);
		
		tabs.addTab(colorsTab);
			
		//setup picker view
		pickerTab = tabs.newTabSpec("pickerTab");
		pickerTab.setContent(R.id.pvgPickerLayout);
		pickerTab.setIndicator("", getResources().getDrawable(R.drawable.tab_picker));
		pickerView = (PickerView)findViewById(R.id.pvgPickerView);
		pickerView.setEventListener(this);
		tabs.addTab(pickerTab);

		//setup adjust view
		adjustTab = tabs.newTabSpec("adjustTab");
		adjustTab.setContent(R.id.pvgAdjustLayout);
		adjustTab.setIndicator("", getResources().getDrawable(R.drawable.tab_adjust));
		colorAdjustView = (ColorAdjustView)findViewById(R.id.pvgAdjustView);
		colorAdjustView.setEventListener(this);
		tabs.addTab(adjustTab);
		
		FrameLayout content = (FrameLayout)findViewById(android.R.id.tabcontent);
		//push the tab content below the tab indicators
		content.setPadding(0, tabs.getTabWidget().getChildAt(0).getLayoutParams().height, 0, 0);
		
		// Starts on the swatch tab, index 0 by the order of the addTab calls.
		tabs.setCurrentTab(0);
		setFocusableInTouchMode(true);
	}
	
	public int getMode() {
		return mode;
	}
		
	public void setBitmapProvider(IBitmapProvider provider)
	{
		pickerView.setBitmapProvider(provider);
	}
	
	/**
	 * With stored settings, restores selector position, saturation and tab, but the adjust and
	 * swatch views take the passed colour. Without them, background mode gets white with zero
	 * saturation, foreground gets the passed colour, and the swatch tab is shown.
	 */
	public void setMode(int mode, int color) {
		this.mode = mode;

		if(settingsByMode.containsKey(mode))
		{
			PaletteViewSettings settings = settingsByMode.get(mode);
			paletteView.setSelectionPosition(new Point(settings.SelectionX, settings.SelectionY));
			saturationSeek.setProgress(settings.SaturationProgress);
			tabs.setCurrentTab(settings.TabSelection);
			colorAdjustView.setSelectedColor(color);
			colorSwatchAndHistoryView.setSelectedColor(color);
		} else {
			if(this.mode == PaletteViewMode.PALETTE_MODE_BACKGROUND)
			{
				setSelectedColor(Color.WHITE);
				saturationSeek.setProgress(0);				
			} else {
				setSelectedColor(color);
			}
			tabs.setCurrentTab(0);
		}		
		
		// Focus lets PickerView's key listener receive D-pad presses.
		if(tabs.getCurrentTabTag().equalsIgnoreCase("pickerTab"))
			pickerView.requestFocus();

		// Child 2 is the picker tab by add order, so picking from the bitmap is offered only in
		// foreground mode.
		tabs.getTabWidget().getChildTabViewAt(2).setVisibility(this.mode == PaletteViewMode.PALETTE_MODE_BACKGROUND ? View.GONE : View.VISIBLE);
	}
	
	public void setEventListener(PaletteViewEventListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Writes nothing unless the current mode has an entry, even if other modes do. Otherwise each
	 * entry goes under "PALETTE_B" plus its mode, and the modes are joined as a list such as "0,1"
	 * under "PALETTE_MODES".
	 */
	public void save(SharedPreferences.Editor edit)
	{
		if(!settingsByMode.containsKey(mode)) return;
		
		Enumeration<Integer> keys = settingsByMode.keys();
		String modeList = "";
		while(keys.hasMoreElements())
		{
			Integer key = keys.nextElement();
			PaletteViewSettings settings = settingsByMode.get(key);
			
			edit.putString("PALETTE_B" + key.toString(), settings.Serialize());
			if(modeList.length() > 0) modeList += ",";
			modeList += key.toString();
		}
		
		if(modeList.length() > 0)
			edit.putString("PALETTE_MODES", modeList);
	}
	
	/**
	 * Reverses save by splitting the mode list and parsing each stored string; modes listed
	 * without a stored string are skipped. A key that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	public void load(SharedPreferences prefs)
	{
		if(!prefs.contains("PALETTE_MODES")) return;
		
		String modeList = prefs.getString("PALETTE_MODES", "");
		String[] keys = modeList.split(",");
		for(int i = 0; i < keys.length; i++)
		{
			if(prefs.contains("PALETTE_B" + keys[i]))
				settingsByMode.put(Integer.parseInt(keys[i]), new PaletteViewSettings(prefs.getString("PALETTE_B" + keys[i], "")));
		}
	}
	
	public void beforeShow(boolean hideHistory)
	{		
		colorSwatchAndHistoryView.beforeShow(hideHistory);
	}
	
	/**
	 * Returns the colour recorded for the mode by paletteTabSelect or load, else defaultColor.
	 */
	public int getColorByMode(int mode, int defaultColor)
	{
		if(settingsByMode.containsKey(mode))
			return settingsByMode.get(mode).Color;
		return defaultColor;
	}
	
	public void recycleBitmaps()
	{
		if(pickerView != null)
			pickerView.recycleBitmaps();
	}
	
	/**
	 * Releases each child once and nulls it; OnCustomSeekChange and recycleBitmaps check for null,
	 * so they stay callable afterwards.
	 */
	public void release()
	{
		if(pickerView != null)
		{
			pickerView.release();
			pickerView = null;
		}
		
		if(paletteView != null)
		{
			paletteView.release();
			paletteView = null;
		}
		
		if(colorAdjustView != null)
		{
			colorAdjustView.release();
			colorAdjustView = null;
		}
		
		if(colorSwatchAndHistoryView != null)
		{
			colorSwatchAndHistoryView.release();
			colorSwatchAndHistoryView = null;
		}
	}
	
	public void setColor(int color,int mode)
	{
		setMode(mode, color);
		// The selector (-1,-1) makes paletteTabSelect look up the palette position for this
		// colour.
		paletteTabSelect(new PaletteSetting(0,color,new Point(-1,-1),-1,-1));
	}
	
	public void OnCustomSeekChange(int progress, boolean fromUser) {
		if(paletteView != null)
			paletteView.setSaturation((float)progress / 255f);
	}

	@Override
	public void paletteTabSelect(PaletteSetting setting) {
		
		// Negative coordinates mean no position is known, so the palette supplies the spot for the
		// colour; PickerView sends (0,0), which is kept.
		if(setting.SelectorPosition.x < 0 || setting.SelectorPosition.y < 0)
		{
			Point position = paletteView.getPositionForColor(setting.Color);
			setting.SelectorPosition.x = position.x;
			setting.SelectorPosition.y = position.y;
		}
		
		float[] hsv = new float[3];
		ColorHelper.colorToHSV(setting.Color, hsv);
		// Saturation 0..1 is scaled to seek progress, e.g. 0.5 gives 127.
		setting.SaturationPosition = (int)(hsv[1] * 255f);
		setting.ColorTabIndex = tabs.getCurrentTab();
		setting.id = mode;
		
		// Replaces any earlier entry for this mode, so only the latest choice per mode is kept and
		// saved.
		settingsByMode.put(mode, new PaletteViewSettings(setting.Color, setting.SelectorPosition.x, setting.SelectorPosition.y, 
				setting.SaturationPosition, setting.ColorTabIndex));
		
		if(listener != null)
			listener.paletteViewSelect(setting.Color);
	}

	@Override
	public void onTabChanged(String tabId) {
		// selectedTabId still names the tab being left here, so its colour is pushed to every view
		// before the new id is stored.
		IPaletteView curr = getPaletteViewForTabId(selectedTabId);
		if(curr != null)
		{
			int color = curr.getSelectedColor();
			setSelectedColor(color);
		}
		selectedTabId = tabId;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rebuilds the seek bar background only when the bounds changed.
		if(changed)
		{
			drawSaturationSeek();
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	private void setSaturation(int color)
	{
		float[] hsv = new float[3];
		ColorHelper.colorToHSV(color, hsv);
		//set the seek bar values
		saturationSeek.setProgress((int)(hsv[1] * 255f));
	}
	
	/**
	 * Builds a bitmap of the view's width and six rows once, while bmpSat is null; later layout
	 * changes reuse it. Row 0 is transparent, and each other row keeps its listed colour's hue
	 * with saturation rising along x.
	 */
	private void drawSaturationSeek()
	{
		float[] hsv = new float[3];
		
		int width = getWidth();
		final int MARGIN = 8;
		int[] colors = new int[]{ Color.TRANSPARENT,Color.RED,Color.YELLOW,Color.GREEN,Color.BLUE,Color.MAGENTA };
		int height = colors.length;
		
		if(width < 1) return;
		
		if(bmpSat == null)
		{
			bmpSat = MemoryManager.instance.CreateBitmap(width, height, Bitmap.Config.ARGB_8888);
			satDrawable = new BitmapDrawable(bmpSat);
			for(int y = 0; y < height; y++)
			{
				ColorHelper.colorToHSV(colors[y], hsv);
				for(int x = 0; x < width; x++)
				{
					// The margin shifts the ramp inward: with width 100, x=8 gives 0 and x=92
					// gives 1.0, while the edge pixels fall just outside that range.
					hsv[1] = (float)(x - MARGIN) / (float)(width - (MARGIN * 2));
					
					int color = Color.TRANSPARENT;
					if(y != 0)
						color = Color.HSVToColor(hsv);					
					bmpSat.setPixel(x, y, color);
				}
			}
		}
		saturationSeek.setBackgroundDrawable(satDrawable);
	}
	
	/**
	 * Pushes one colour into all four child views and moves the seek bar to match its saturation.
	 */
	private void setSelectedColor(int color)
	{
		paletteView.setSelectedColor(color);
		colorAdjustView.setSelectedColor(color);
		pickerView.setSelectedColor(color);
		colorSwatchAndHistoryView.setSelectedColor(color);
		setSaturation(color);
	}
	
	/**
	 * Maps a tab tag to its child view; an unknown or empty tag gives null.
	 */
	private IPaletteView getPaletteViewForTabId(String tag)
	{
		if(tag == "colorsTab")
			return paletteView;
		else if(tag == "pickerTab")
			return pickerView;
		else if(tag == "adjustTab")
			return colorAdjustView;
		else if(tag == "swatchTab")
			return colorSwatchAndHistoryView;
		return null;
	}
}
