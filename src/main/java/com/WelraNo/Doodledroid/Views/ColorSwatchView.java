/*
 * Shows a scrollable grid of color swatches read from a flat array of RGB triples, and reports a
 * tapped swatch as the selected color. The scroll view holds only an empty contentView whose
 * measured height covers every row, so it supplies a scroll offset and touches. The drawingView
 * beneath it uses that offset to paint the visible rows from cached row bitmaps, plus a selection
 * marker. onSizeChanged must run before any drawing, because it sets buttonsPerRow, numRows and
 * rowsPerScreen and allocates bufferRows. As the first visible row changes, updateBitmapRows moves
 * row bitmaps between bufferRows and the unusedBuffers pool.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.WelraNo.Doodledroid.BitmapWrapper;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.PaletteSetting;
import com.WelraNo.Doodledroid.Drawing.Utilities.PreviewGenerator;
import com.WelraNo.Doodledroid.Views.Controls.SnappingVScrollView;
import com.WelraNo.Doodledroid.Views.Events.PaletteTabEventListener;

import java.util.ArrayList;

public class ColorSwatchView extends FrameLayout implements IPaletteView {

    private final int buttonSize;
    private final int buttonPadding;

    private View drawingView;    // draws the visible rows, behind scrollView
    private View contentView;    // this is what actually gets scrolled.

    private int[] colors;
    private int buttonsPerRow;
    private int buttonSpacing;
    /**
     * Extra rows kept drawn above and below the visible ones, so a small scroll finds them ready.
     */
    private int offscreenRows = 1;
    private int numRows;        // total
    private int rowsPerScreen;
    private int fullHeight; // total height of all contentView rows.

    private BitmapWrapper[] bufferRows;
    private ArrayList<BitmapWrapper> unusedBuffers;

    /**
     * First visible row that bufferRows was last built for; -1 makes the next draw rebuild the
     * rows.
     */
    private int bufferedPosition = -1;

    private Paint paint;

    private PreviewGenerator previewGenerator;
    /**
     * Index into colors of the red component of the selected swatch, so a multiple of 3, or -1
     * when the selected color is not in the palette.
     */
    private int selectedColorIndex;

    private PaletteTabEventListener _listener;
    private SnappingVScrollView scrollView;

    private int _selectedColor;
    private Context context;

    /**
     * Swatch index under the last ACTION_DOWN, compared on ACTION_UP to detect a click.
     */
    private int downColorIndex = -1;

    //region Init

    public ColorSwatchView(Context context) {
        super(context);
        this.context = context;

        buttonSize = DoodleManager.dipToPx(60);
        buttonPadding = DoodleManager.dipToPx(4);

        init(context);
    }

    public ColorSwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        buttonSize = DoodleManager.dipToPx(60);
        buttonPadding = DoodleManager.dipToPx(4);

        init(context);
    }

    private void init(Context context) {
        colors = new int[] { 0,0,0,115,106,98,139,134,128,200,200,205,255,255,255,237,10,63,195,33,72,
                253,14,53,198,45,66,204,71,75,204,51,54,225,44,44,217,33,33,185,78,72,255,63,52,
                254,76,64,254,111,94,179,59,36,204,85,61,230,115,92,255,153,128,229,144,115,255,
                112,52,255,104,31,255,136,100,255,185,123,236,177,118,231,114,0,255,174,66,242,
                186,73,251,231,178,242,198,73,248,213,104,252,214,103,254,216,93,252,232,131,241,
                231,136,255,235,0,181,179,92,236,235,189,250,250,55,255,255,153,255,255,159,217,
                230,80,172,191,96,175,227,19,190,230,75,197,225,122,94,140,49,123,160,91,157,224,
                147,99,183,108,77,140,87,58,166,85,108,166,124,95,167,119,147,223,184,51,204,153,
                26,179,133,41,171,135,0,204,153,0,117,94,141,217,204,1,120,111,48,191,191,0,204,
                204,0,128,128,143,216,216,149,224,232,108,218,231,45,56,58,118,215,234,126,212,
                230,0,149,183,0,157,196,2,164,211,71,171,204,46,180,230,51,154,204,147,204,234,40,
                135,200,0,70,140,0,102,204,21,96,189,0,102,255,169,178,195,195,205,230,69,112,230,
                122,137,184,79,105,198,141,144,161,140,144,200,112,112,204,153,153,204,172,172,
                230,118,110,200,100,86,183,63,38,191,139,114,190,101,45,193,107,63,160,131,89,163,
                143,71,179,201,160,220,191,143,204,128,55,144,115,51,128,214,174,221,193,84,193,
                252,116,253,115,46,108,230,103,206,226,156,210,142,49,121,217,108,190,235,176,215,
                200,80,155,187,51,133,217,130,181,166,58,121,165,11,94,97,64,81,246,83,166,218,50,
                135,255,51,153,251,174,210,255,183,213,255,166,201,247,70,138,227,11,92,253,215,
                228,230,46,107,219,80,121,252,128,165,240,145,169,255,145,164,165,83,83,202,52,53,
                254,186,173,247,163,142,233,116,81,175,89,62,158,91,64,135,66,31,146,111,91,222,
                166,129,210,125,70,102,66,40,217,154,108,237,201,175,255,203,164,128,85,51,253,213,
                177,238,217,196,102,82,51,131,112,80,230,188,92,217,214,207,146,146,110,230,190,138,
                201,192,187,218,138,103,200,138,101 };

        previewGenerator = PreviewGenerator.getInstance(context);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        unusedBuffers = new ArrayList<>();   // used to store BitmapWrappers to be re-used for new rows.

        scrollView = new SnappingVScrollView(this.context) {
            @Override
            public int getSolidColor() {
                // A non-zero solid color lets the scroll view draw its fading edges as a fade into
                // this grey.
                return Color.rgb(219, 219, 219);
            }
        };

        scrollView.SnapUnitSize = PreviewGenerator.BUTTON_SIZE_PX;
        scrollView.setFadingEdgeLength(DoodleManager.dipToPx(12));
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setVerticalScrollBarEnabled(false);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // cancel the pending click if the scrollview is moving.
                downColorIndex = -1;
                    // drawingView is not itself scrolled, so it must repaint from the new scrollY
                    // on each scroll change.
                    drawingView.invalidate();
            }
        });

        FrameLayout.LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        addView(scrollView, params);

        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // get and store index of the 'touch down' (for onTouchUp)
                        downColorIndex = getColorIndexForPosition((int) event.getX(), (int) event.getY() + scrollView.getScrollY());
                        break;

                    case MotionEvent.ACTION_UP:
                        // get color index, if it is the same as when we pushed down, it's a sclick.
                        final int touchedIndex = getColorIndexForPosition((int) event.getX(), (int) event.getY() + scrollView.getScrollY());

                        // If both indices are -1 (a scroll cleared downColorIndex and the release
                        // landed outside the swatches), indexToColor(-1) throws and the empty
                        // catch below absorbs it, so nothing is selected.
                        if (touchedIndex == downColorIndex) {
                            try {
                                int color = indexToColor(touchedIndex);

                                setSelectedColor(color);

                                drawingView.invalidate();

                                if (_listener != null)  {
                                    // The listener receives only the color picked here; the other
                                    // fields are fixed -1 and zero values.
                                    _listener.paletteTabSelect(new PaletteSetting(-1, getSelectedColor(), new Point(0,0), -1,-1));
                                }
                            }
                            catch (ArrayIndexOutOfBoundsException ex) {
                            }
                        }

                        // Posted so it runs after the scroll view has handled this ACTION_UP,
                        // which it still gets because the listener returns false.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // snap to the nearest row
                                final int internalScroll = scrollView.getScrollY() % buttonSize ;

                                // if we're already snapped-to, return.
                                if (internalScroll == 0) {
                                    return;
                                }

                                final double scrollPosition = scrollView.getScrollY() / (double)buttonSize;
                                int targetScrollY = (int)(
                                        (internalScroll > ((double)buttonSize / 2d)
                                                ? Math.ceil(scrollPosition)
                                                : Math.floor(scrollPosition))
                                                * (double)buttonSize);

                                scrollView.scrollTo(0, targetScrollY);
                            }
                        });
                        break;
                }

                // Returning false lets the scroll view keep handling the touch, so scrolling still
                // works.
                return false;
            }
        });

        // The contentView is the thing that gets scrolled by the parent scrollView.
        contentView = new View(this.context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Until onSizeChanged sets fullHeight, the default measure is used; after
                        // that, the height spans every row so the scroll range covers the whole
                        // grid.
                        if (fullHeight == 0) {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                        else {
                            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), fullHeight);
                        }
                    }
                };

        // The screen height is only an initial value; onMeasure replaces it with fullHeight once
        // that is known.
        FrameLayout.LayoutParams bufferViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DoodleManager.ScreenHeight);

        scrollView.addView(contentView, bufferViewParams);

        // draw the rows, and the selector on top of them.
        drawingView = new View(this.context) {

            @Override
            protected void onDraw(Canvas canvas) {
                int scrollPosition = scrollView.getScrollY();
                int firstVisibleRow = scrollPosition / buttonSize;
                // Example with buttonSize 180 and scrollY 500: the first visible row is 2 and
                // offset is -140, so row 2 is drawn starting 140 px above the top edge.
                int offset = scrollPosition % buttonSize * -1;

                // first pass, paint the buffered rows we know we need to paint, and are available
                // also paint color selection, if it's going to be visible
                if (bufferedPosition != firstVisibleRow) {
                    updateBitmapRows();
                    bufferedPosition = firstVisibleRow;
                }

                // rowsPerScreen + 1 rows are drawn because a part-scrolled view shows a slice of
                // one more row, capped at numRows; with offscreenRows at 1, updateBitmapRows has
                // filled all of them.
                for (int i = firstVisibleRow, max = Math.min(numRows, rowsPerScreen + firstVisibleRow + 1); i < max; i++) {
                    int y = (i - firstVisibleRow) * buttonSize + offset;
                    canvas.drawBitmap(bufferRows[i].getBitmap(), 0, y, paint);

                    // if index is on this row
                    if (selectedColorIndex > -1) {
                        // Row bounds are measured in colors-array units, each row holding
                        // buttonsPerRow triples.
                        int indexOfFirstColorInRow = i * buttonsPerRow * 3;
                        int indexOfLastColorInRow = indexOfFirstColorInRow + (buttonsPerRow * 3);

                        if (selectedColorIndex >= indexOfFirstColorInRow && selectedColorIndex < indexOfLastColorInRow) {

                            // Dividing by 3 gives the swatch number; modulo buttonsPerRow gives
                            // its column.
                            int columnOfSelection = (selectedColorIndex / 3) % buttonsPerRow;
                            canvas.save();
                            canvas.translate(columnOfSelection * (buttonSize + buttonSpacing), y);
                            previewGenerator.drawColorSelectorSelection(canvas);
                            canvas.restore();
                        }
                    }
                }

                super.onDraw(canvas);
            }
        };

        addView(drawingView, params);
        // The scroll view goes on top so it receives touches, while its empty content lets
        // drawingView show through.
        scrollView.bringToFront();
    }

        //endregion

    //region draw

    // returns index of the first visible row.
    private int getFirstVisibleRow() {
        return scrollView.getScrollY() / buttonSize;
    }

    // looks at the scroll position and draws the appropriate rows into the bufferRows array.
    // rows that were drawn, and aren't visible anymore, go to the unused set.
    // also, draw into rows, which are supplied from the unused set of alrelady paitned rows.
    private void updateBitmapRows() {
        int firstVisibleRow = getFirstVisibleRow();

        int indexToDraw_min = Math.max(firstVisibleRow - offscreenRows, 0);
        // Example: first visible row 2, rowsPerScreen 4, offscreenRows 1 and numRows 20 give rows
        // 1 to 6 to keep drawn.
        int indexToDraw_max = Math.min((firstVisibleRow + rowsPerScreen - 1) + offscreenRows, numRows - 1);

        // first clear any previously drawn rows from the clean up region.
        for (int i = 0; i < firstVisibleRow; i++) {
            if (bufferRows[i] != null) {
                unusedBuffers.add(bufferRows[i]);
                bufferRows[i] = null;
            }
        }

        // Starting at indexToDraw_max pools that boundary row too, so it is also redrawn below.
        for (int i = indexToDraw_max; i < numRows; i++) {
            if (bufferRows[i] != null) {
                unusedBuffers.add(bufferRows[i]);
                bufferRows[i] = null;
            }
        }

        for (int i = indexToDraw_min; i <= indexToDraw_max; i++) {
            // if null, the buffer isn't in place. put it there.
            if (bufferRows[i] == null) {
                // Pooled bitmaps are reused, made again at the current width if the view was
                // resized. A new one, getWidth() by buttonSize, is made only when the pool is empty.
                bufferRows[i] = unusedBuffers.isEmpty() ? new BitmapWrapper(getWidth(), buttonSize) : unusedBuffers.remove(0);
                bufferRows[i].handleSizeChange(getWidth(), buttonSize);
                makeBufferRow(i);
            }
        }
    }

    private void makeBufferRow(int row) {
        BitmapWrapper wrapper = bufferRows[row];
        Canvas canvas = wrapper.getCanvas();

        // Pooled bitmaps still hold an old row, so they are cleared to transparent before drawing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // start drawing
        int currentRow = row * buttonsPerRow * 3;
        for (int i = 0; i < buttonsPerRow; i++) {
            // Stops when no full triple remains, so the last row can hold fewer swatches than
            // buttonsPerRow.
            if (currentRow + 2 >= colors.length) {
                // last row.
                break;
            }

            int left = i * (buttonSize + buttonSpacing);
            // Java evaluates arguments left to right, so the three post-increments read red, green
            // and blue in order.
            int color = Color.rgb(colors[currentRow++], colors[currentRow++], colors[currentRow++]);

            canvas.save();
            canvas.translate(left, 0);
            previewGenerator.drawColorSelector(canvas, color, false);
            canvas.restore();
        }
    }

    private int indexToColor(int i) {
        // i must be the index of a red component; -1 or an index near the end throws
        // ArrayIndexOutOfBoundsException.
        return Color.rgb(colors[i], colors[i+1], colors[i+2]);
    }

    // returns the index into colors of the swatch at the given content position, or -1.
    private int getColorIndexForPosition(int xPosition, int yPosition) {
        // Example with buttonSize 180 and spacing 25: x 400 gives column 400 / 205 = 1, y 500
        // gives row 2, and with 5 per row the index is (2 * 5 + 1) * 3 = 33. A touch in a gap
        // counts toward the column to its left.
        int columnWidth = (buttonSize + buttonSpacing);

        int tappedColumn = xPosition / (columnWidth);
        int tappedRow = yPosition / buttonSize;

        int colorIndex = ((tappedRow * buttonsPerRow) + tappedColumn) * 3;


        // This also returns -1 past the last swatch of a partial final row.
        if (colorIndex < 0 || colorIndex >= colors.length) {
            return -1;
        }

        return colorIndex;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {

            // Whole buttons that fit in the width, at least one. The leftover width is spread
            // between the columns, so the outer buttons touch both edges. Example: w=1000 with
            // buttonSize 180 gives 5 per row and a spacing of 100/4 = 25; one column has none.
            buttonsPerRow = Math.max(1, (int)Math.floor( w / (double)buttonSize));
            buttonSpacing = buttonsPerRow > 1 ? (w - (buttonsPerRow * buttonSize)) / (buttonsPerRow - 1) : 0;

            // colors.length / 3 is the swatch count; dividing by buttonsPerRow and rounding up
            // counts a partial last row.
            numRows = (int)Math.ceil((double)(colors.length / 3) / (double)buttonsPerRow);

            fullHeight = numRows * buttonSize;

            // A fresh array of nulls, so together with bufferedPosition = -1 every visible row is
            // drawn again at the new width.
            bufferRows = new BitmapWrapper[numRows];
            // Rounded up so that a partly visible bottom row still counts.
            rowsPerScreen = (int)Math.ceil(h / (double)(buttonSize));

            bufferedPosition = -1;
            postInvalidate();

            // Posted so contentView is measured again with the new fullHeight after the current
            // layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    contentView.requestLayout();
                }
            });
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setEventListener(PaletteTabEventListener listener) {
        _listener = listener;
    }

    @Override
    public int getSelectedColor() {
        return _selectedColor;
    }

    @Override
    public void setSelectedColor(int color) {

        _selectedColor = color;

        // set selector position.
        selectedColorIndex = -1;

        // Linear search; the first triple equal to the color wins, and no match leaves
        // selectedColorIndex at -1.
        for (int i = 0; i < colors.length; i+=3) {
            int swatchColor = Color.rgb(colors[i], colors[i+1], colors[i+2]);
            if (swatchColor == color) {
                selectedColorIndex = i;
                break;
            }
        }

        // if selectedindex is on screen, do not scroll to it, leave it be.
        if (selectedColorIndex > -1 && buttonsPerRow > 0) {
            // Top pixel of the selected swatch's row; with 5 per row and buttonSize 180, index 33
            // (swatch 11, row 2) gives 360.
            int threshold = (selectedColorIndex / 3 / buttonsPerRow)  * buttonSize;

            int top = scrollView.getScrollY();
            int bottom = scrollView.getScrollY() + drawingView.getHeight();

            // Only a row whose top lies outside the visible range is scrolled to, and it then
            // becomes the top row.
            if (threshold < top || threshold > bottom) {
                scrollView.scrollTo(0, threshold);
            }
        }

        if (drawingView !=  null) {
            drawingView.invalidate();
        }
    }


    //endregion

    public void release() {
        // bufferRows is null until onSizeChanged has run, so there is nothing to release yet.
        if (bufferRows == null || bufferRows.length <= 0) {
            return;
        }

        for (int i = 0; i < bufferRows.length; i++) {
            if (bufferRows[i] != null) {
                bufferRows[i].release();
            }
        }
    }
}
