/*
 * Runs the phone's ThreadRun on a thread named webphonemain, marking each stage in
 * PhoneCore.progress. The call-count and call-state queries return zero or false when phone or its
 * common part is null.
 */
package quarivia;

public class MainThread extends Thread
{
	quarivia_2 phone = null;
	public MainThread(quarivia_2 arg)
	{
		phone = arg;
	}
    
    public void run()
    {
		PhoneCore.progress = 497;
		setName("webphonemain");
		PhoneCore.progress = 498;
		phone.ThreadRun();
		PhoneCore.progress = 499;
    }//run

    public int getConnectedCallCount() { return phone != null ? phone.API_GetCurrentConnectedCallCount() : 0; }
    public boolean hasCallInProgress() { return phone != null && phone.common != null && phone.common.isInCall(); }
    public boolean hasCallInSpeaking() { return phone != null && phone.common != null && phone.common.hasActiveCall(); }
}//MainThread
