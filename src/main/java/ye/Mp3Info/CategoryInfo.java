/*
 * Holds one category's name, count and URL as plain strings behind getters and setters; the count
 * is kept as text, not a number.
 */
package ye.Mp3Info;

public class CategoryInfo {

	private String category_name;
	private String category_count;
	private String category_url;

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public String getCategory_count() {
		return category_count;
	}

	public void setCategory_count(String category_count) {
		this.category_count = category_count;
	}

	public String getCategory_url() {
		return category_url;
	}

	public void setCategory_url(String category_url) {
		this.category_url = category_url;
	}
}
