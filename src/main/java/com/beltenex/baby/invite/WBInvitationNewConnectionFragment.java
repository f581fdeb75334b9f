/*
 * Builds the screen where the user picks one of the babies supplied through setBabies and starts
 * from that baby. Sizing waits for the root view's layout callback. Each pass that still lacks a
 * positive height or width resizes the top block and icon row, widens the button, rebuilds the
 * baby cells and selects the first cell. A single baby's cell is centred; otherwise cells are
 * spaced equally, and each cell sets its final left margin in its own layout callback once its
 * width is measured. Tapping a cell makes it the only selected one, and the button hands the
 * selected baby to the registered events listener.
 */
package com.beltenex.baby.invite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.views.BabyCellView;

import java.util.ArrayList;
import java.util.List;

public class WBInvitationNewConnectionFragment extends Fragment
{
    /**
     * Read only when the layout callback builds the cells, so setBabies must be called before the
     * first layout pass for any cell to appear.
     */
    private List<Babies> babies;
    private WBInvitationNewConnectionFragmentEvents events;
    /**
     * Rebuilt on every sizing pass in the same order as babies, so index 0 holds the first baby,
     * which is selected by default.
     */
    private List<BabyCellView> cells;

    /**
     * Each flag turns true once the root reports a positive size on that axis; when both are true,
     * later layout passes do nothing.
     */
    private boolean isHeightKnown = false;
    private boolean isWidthKnown = false;

    public WBInvitationNewConnectionFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.invite_new_connection, container, false);

        ViewTreeObserver observer = rootView.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {

                // A dead observer can't take further listener calls, so this pass is skipped.
                if (!rootView.getViewTreeObserver().isAlive())
                {
                    return;
                }

                // The whole setup runs with the current sizes even if one of them is still 0, so a
                // pass may lay out with a zero dimension and the next pass redoes it.
                if (!(isHeightKnown && isWidthKnown))
                {
                    int height = rootView.getHeight();

                    if (height > 0)
                    {
                        isHeightKnown = true;
                    }

                    int width = rootView.getWidth();

                    if (width > 0)
                    {
                        isWidthKnown = true;
                    }

                    configureTop(rootView, height);
                    configureIcons(rootView, width, height);
                    configureGetStartedButton(rootView, width);
                    // Cells must exist before selectFirstBaby runs, which is why the scroll setup
                    // comes right before it.
                    configureBabiesHorizontalScroll(rootView, width, height);
                    selectFirstBaby();
                }
            }
        });


        return rootView;

    }

    /**
     * Gives the button a baby to hand over without a tap; does nothing when there are no cells.
     */
    private void selectFirstBaby()
    {
        if (cells != null && !cells.isEmpty())
        {
            BabyCellView firstCell = cells.get(0);
            firstCell.setSelected(true);
        }
    }

    /**
     * Earlier passes may already have added cells, so the old ones are taken out of the container
     * before the list is replaced.
     */
    private void configureBabiesHorizontalScroll(View rootView, int width, int height)
    {
        if (cells != null)
        {
            RelativeLayout oldContainer = (RelativeLayout)rootView.findViewById(R.id.invite_new_connection_horizontal_layout_root);
            for (BabyCellView oldCell : cells)
            {
                oldContainer.removeView(oldCell);
            }
        }

        cells = new ArrayList<BabyCellView>();

        if (babies != null && babies.size() > 0)
        {
            // Cells are sized to a sixth of the root height, e.g. 1920 / 6 = 320 px.
            int nominalHeight = (int) (height / (float)6);
            int finalMaxCellsOnScreen = getMaxCellsThatFitOnScreenAtOnce(width, nominalHeight);

            RelativeLayout listContainer = (RelativeLayout)rootView.findViewById(R.id.invite_new_connection_horizontal_layout_root);

            for (int i = 0; i < babies.size(); i++)
            {
                addCell(i, width, nominalHeight, finalMaxCellsOnScreen, listContainer, babies.get(i));

            }

        }
        else
        {
            // With no babies, the cell row and the line above it are hidden instead of being left
            // empty.
            rootView.findViewById(R.id.invite_new_connection_horizontal_layout_root).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.invite_new_connection_you_can_now).setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Creates one cell for baby i and gives it the click and position rules. It then adds the cell
     * to both cells and listContainer, reusing the same params object that the later layout
     * callbacks modify.
     */
    private void addCell(final int i, final int totalWidth, int nominalHeight, final int finalMaxCellsOnScreen, RelativeLayout listContainer, Babies baby)
    {
        BabyCellView babyCellView = WBInvitationUI.getBabyCellView(getActivity(), baby, nominalHeight);
        babyCellView.setSelectedBorderOnlyAroundPhoto(true);
        babyCellView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Selection is exclusive: every cell, including this one, is cleared before the
                // tapped cell is marked.
                unSelectAllOthers();
                v.setSelected(true);
            }
        });

        // Positioning sets leftMargin on these params; the cell's real width is unknown until it
        // is measured.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (babies.size() == 1)
        {
            centerSingleView(totalWidth, nominalHeight, babyCellView, params);
        }
        else
        {
            equalSpacing(finalMaxCellsOnScreen, i, babyCellView, params, totalWidth);
        }

        cells.add(babyCellView);

        listContainer.addView(babyCellView, params);
    }

    /**
     * Width is divided by cell height, truncated and capped by the number of babies, e.g. 1080 /
     * 320 = 3.375 gives 3, while two babies give 2.
     */
    private int getMaxCellsThatFitOnScreenAtOnce(float totalWidth, float nominalHeight)
    {
        int maxCellsOnScreen = (int)(totalWidth/nominalHeight);

        maxCellsOnScreen = babies.size() < maxCellsOnScreen ? babies.size() : maxCellsOnScreen;

        return maxCellsOnScreen;
    }

    /**
     * Cell width is known only after layout, so the left margin from calculateX is applied in the
     * cell's first layout pass with a positive width; the flag then blocks further changes.
     */
    private void equalSpacing(final int finalMaxCellsOnScreen, final int i, final BabyCellView babyCellView, final RelativeLayout.LayoutParams params, final int totalWidth)
    {
        final ViewTreeObserver observer = babyCellView.getViewTreeObserver();
        if (observer != null)
        {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                private boolean didSetLeftMargin = false;

                @Override
                public void onGlobalLayout()
                {

                    if (babyCellView.getWidth() > 0 && !didSetLeftMargin)
                    {
                        params.leftMargin = calculateX(i, babyCellView.getWidth(), finalMaxCellsOnScreen, totalWidth);

                        babyCellView.setLayoutParams(params);
                        didSetLeftMargin = true;
                    }
                }
            });
        }
    }

    /**
     * The first margin estimates the cell width as nominalHeight, e.g. 1080 / 2 - 300 / 2 + 7 =
     * 397; the listener replaces it with a margin based on the measured width.
     */
    private void centerSingleView(final int totalWidth, int nominalHeight, final BabyCellView babyCellView, RelativeLayout.LayoutParams params)
    {
        float centerWidth = totalWidth / 2f;
        float centerCellWidth = nominalHeight / 2f;

        int midPoint = (int) (centerWidth - centerCellWidth) + 7 ;

        params.leftMargin = midPoint;

        final ViewTreeObserver observer = babyCellView.getViewTreeObserver();

        if (observer != null)
        {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {

                    // Set once, from the first measured width, e.g. (1080 - 200) / 2 = 440: setting
                    // the params again on every pass would start the next pass.
                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // A zero width means the cell hasn't been measured yet, so the listener stays
                    // registered for the next pass.
                    if (babyCellView.getWidth() > 0)
                    {
                        float centerWidth = totalWidth / 2f;
                        float centerCellWidth = babyCellView.getWidth() / 2f;
                        int midPoint = (int) (centerWidth - centerCellWidth);

                        params.leftMargin = midPoint;

                        babyCellView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        babyCellView.setLayoutParams(params);
                    }
                }
            });
        }
    }

    /**
     * Returns the left edge of cell i. Equal gaps share the width left after finalMaxCellsOnScreen
     * cells, and cell i sits after one gap plus i steps of a cell and a gap.
     */
    private int calculateX(int i, final int width, final int finalMaxCellsOnScreen, int totalWidth)
    {
        int x;

        int totalSpacing = totalWidth - (finalMaxCellsOnScreen * width);

        if (babies != null && babies.size() > finalMaxCellsOnScreen)
        {
            // When more babies exist than fit, half a cell width is taken out of the spacing. E.g.
            // width 1080, cells 200, 4 fit and 6 babies: 1080 - 800 - 100 = 180, each gap is 180 /
            // 5 = 36, and cell 2 starts at 36 + 2 * 236 = 508.
            totalSpacing = totalSpacing - (width/2);
        }

        // one gap more than the number of cells that fit on screen
        int itemSpacing = totalSpacing / (finalMaxCellsOnScreen + 1);

        if (i == 0)
        {
            return itemSpacing;
        }

        x = itemSpacing;

        // Adds i steps of one cell width plus one gap to the first gap.
        for (int j = 0; j < i; j++)
        {
            x = x + width + itemSpacing;
        }

        return x;
    }

    /**
     * Clears every cell, the tapped one included; the caller then re-selects it.
     */
    private void unSelectAllOthers()
    {
        for (BabyCellView cell : cells)
        {
            cell.setSelected(false);
        }
    }

    private void configureGetStartedButton(View rootView, int width)
    {
        Button getStartedBtn = (Button)rootView.findViewById(R.id.invite_new_connection_get_started_button);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams)getStartedBtn.getLayoutParams();
        // The button spans 87% of the root width, truncated, e.g. 1080 * .87 = 939.6 gives 939.
        btnParams.width = (int)(width * .87f);
        getStartedBtn.setLayoutParams(btnParams);
        getStartedBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (events != null)
                {
                    // The baby may be null when no cell is selected, e.g. when no babies were set.
                    events.onGetStarted(getSelectedBaby());
                }
            }
        });
    }

    /**
     * Returns the baby of the first selected cell in list order, or null if none is selected.
     */
    private Babies getSelectedBaby()
    {
        for (BabyCellView cell : cells)
        {
            if (cell.isSelected())
            {
                return cell.getBaby();
            }
        }
        return null;
    }

    private void configureIcons(View rootView, int width, int height)
    {
        View iconsView = rootView.findViewById(R.id.invite_new_connection_icons);
        RelativeLayout.LayoutParams iconsParams = (RelativeLayout.LayoutParams)iconsView.getLayoutParams();
        // The icon row takes a quarter of the root height, using integer division.
        iconsParams.height = height / 4;
        iconsView.setLayoutParams(iconsParams);

        WBInvitationUI.configureIconRow(getActivity(), iconsView, width, Color.parseColor("#767676"));
    }

    public void setBabies(List<Babies> babies)
    {
        this.babies = babies;
    }

    private void configureTop(View rootView, int height)
    {
        View topView = rootView.findViewById(R.id.invite_new_connection_top);
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
        // A quarter of the root height, the same share as the icon row.
        topParams.height = height / 4;
        topView.setLayoutParams(topParams);
    }


    public void setFragmentEvents(WBInvitationNewConnectionFragmentEvents events)
    {
        this.events = events;
    }


    /**
     * Implemented by the host to receive the chosen baby when the button is tapped.
     */
    public interface WBInvitationNewConnectionFragmentEvents
    {
        public void onGetStarted(Babies baby);
    }
}
