/*
 * Plain Serializable record describing one mp3 by name, path, duration and size, all stored as
 * strings, so a whole instance can be put into an Intent or Bundle.
 */
package ye.Mp3Info;

/**
 * No serialVersionUID is declared, so the version is computed from the class shape.
 */
public class Mp3Info implements java.io.Serializable {

	private String mp3_name;// mp3的名字
	private String mp3_path;// mp3的路径
	private String mp3_duration;// mp3的时长
	private String mp3_size;// mp3的大小

	public String getMp3_name() {
		return mp3_name;
	}

	public void setMp3_name(String mp3_name) {
		this.mp3_name = mp3_name;
	}

	public String getMp3_path() {
		return mp3_path;
	}

	public void setMp3_path(String mp3_path) {
		this.mp3_path = mp3_path;
	}

	public String getMp3_duration() {
		return mp3_duration;
	}

	public void setMp3_duration(String mp3_duration) {
		this.mp3_duration = mp3_duration;
	}

	public String getMp3_size() {
		return mp3_size;
	}

	public void setMp3_size(String mp3_size) {
		this.mp3_size = mp3_size;
	}
}
