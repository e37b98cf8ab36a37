package galbeto.animation;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import galbeto.animation.nativeCore.PFM_Project;

/**
 * The timeline: one cell a panel. A tap on a cell makes its panel the current one.
 */
public class TimelineCtrl
{
  private final List<TimelineCellView> mCells = new ArrayList<TimelineCellView>();

  TimelineCtrl(Context context, LinearLayout layout)
  {
    for (int i = 0; i < PFM_Project.instance().getNumPanels(); ++i)
    {
      final int panel = i;
      TimelineCellView cell = TimelineCellView.createCell(context, this);
      cell.setPosition(panel);
      cell.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v)
        {
          PFM_Project.instance().setCurrentPanel(panel);
          updateFrames();
        }
      });
      layout.addView(cell);
      mCells.add(cell);
    }
    updateFrames();
  }

  /**
   * The current panel gets the current frame, a panel with nothing drawn the unused one.
   */
  void updateFrames()
  {
    PFM_Project project = PFM_Project.instance();
    for (int i = 0; i < mCells.size(); ++i)
    {
      if (i == project.getCurrentPanel())
        mCells.get(i).setFrame(TimelineCellView.CURRENT);
      else if (project.isPanelEmpty(i))
        mCells.get(i).setFrame(TimelineCellView.UNUSED);
      else
        mCells.get(i).setFrame(TimelineCellView.DEFAULT);
    }
  }

  public void onThemeChanged()
  {
    updateFrames();
  }
}
