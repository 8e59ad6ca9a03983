package ye.Mp3Info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable wrapper for a list of Mp3Info objects, which are Serializable too.
 */
public class Mp3InfoList implements Serializable {
	
	public List<Mp3Info> mp3infolist = new ArrayList<Mp3Info>();
	
	public List<Mp3Info> getMp3list()
	{
		return mp3infolist;
	}
	
	public void setMp3list(List<Mp3Info> mp3infolist)
	{
		// The list is stored by reference, so later changes by the caller show here too.
		this.mp3infolist = mp3infolist;
	}
}
