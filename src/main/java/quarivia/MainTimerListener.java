/*
 * Handles each Swing timer event by ticking the engine unless its worker flag is set, then, once
 * shared state looks idle, swaps the running timer for a fresh 40 ms one.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class MainTimerListener implements ActionListener
{
    private quarivia_2 engine = null;
    
    MainTimerListener(quarivia_2 o)
    {
        if (o != null)
            engine = o;
    }
    
    public void actionPerformed(ActionEvent ae)
    {
        if (engine != null)
        {
            if (engine.wpthreadrunning == false)
            {
                engine.QuariviaTick();
                // A 40 ms interval fails the >60 test, so this swap runs once per slower timer;
                // e.g. 100 ms, busyState 0, nothing pending triggers it.
                if (engine.common != null && engine.common.busyState == 0 && engine.common.mainRef != null && engine.common.timerInterval > 60 &&
                    engine.common.pendingCount < 1)
                {
                    // restart the main timer with a 40 ms interval
                    engine.maintimer.stop();
                    engine.maintimer = null;
                    engine.common.timerInterval = 40;
                    engine.maintimer = new javax.swing.Timer(40, new MainTimerListener(engine));
                    engine.maintimer.start();
                }
            }
            // Runs on every event, even when the tick was skipped.
            if (engine.runtimerdone < 3)
                engine.runtimerdone = 3;
        }
    }
}
