package reader;

public interface ResultCallback
{
	void onResult(Object obj);
}
