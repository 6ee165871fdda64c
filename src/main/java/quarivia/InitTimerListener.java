/*
 * Timer callback that runs the start-up step AfterStart(false) on the given quarivia_2, then any
 * pending display-name check.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InitTimerListener implements ActionListener
{
  private quarivia_2 af = null;

  InitTimerListener(quarivia_2 p)
  {
    af = p;
  }

  public void actionPerformed(ActionEvent evt)
  {
    // Setting inittimerdone to 3 below makes later timer events return here, so AfterStart runs
    // once.
    if (af.inittimerdone > 2)
    {
      return;
    }

    af.inittimerdone = 3;
    af.AfterStart(false);

    if ((af != null) && (af.common.displayNameCheckPending))
    {
      af.common.displayNameCheckPending = false;
      af.checkdisplayname();
    }

  }  // end actionPerformed

}

// end class InitTimerListener
