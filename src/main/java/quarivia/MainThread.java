package quarivia;

public class MainThread extends Thread
{
	Quarivia phone = null;
	public MainThread(Quarivia arg)
	{
		phone = arg;
	}
    
    public void run()
    {
		PhoneCore.progress = 497;
		setName("webphonemain");
		PhoneCore.progress = 498;
		// progress stays at 498 while ThreadRun runs and reaches 499 only after it returns.
		phone.ThreadRun();
		PhoneCore.progress = 499;
    }//run
}//MainThread
