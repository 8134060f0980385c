package jp.co.seldevex.printrush.model;

import java.util.ArrayList;

/**
 * A named group of media. The video screen makes one per storage bucket.
 */
public class Album {

	public static enum Type {IMAGE, VIDEO};
	/**
	 * List of medias in album
	 */
	private ArrayList<MediaData> mediaList = new ArrayList<MediaData>();
	/**
	 * Name of Album
	 */
	private String title;
	private Type type;

	/**
	 * Constructor of New media album.
	 */
	public Album(Type type) {
		// Type is fixed here; there is no setter.
		this.type = type;
	}

	/**
	 * Get list of all media(s) in the album.
	 * 
	 * @return {@link ArrayList}
	 */
	public ArrayList<MediaData> getMediaList() {
		// Returns the live list, so callers' changes alter the album.
		return mediaList;
	}

	/**
	 * Set title to the album
	 * 
	 * @param title
	 *            name of the album
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Add new media file in the album
	 * 
	 * @param item
	 */
	public void addMedia(MediaData item) {
		mediaList.add(item);
	}

	/**
	 * get name of album
	 * 
	 * @return {@link String}
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * get total media items in the album
	 * 
	 * @return size of album
	 */
	public int getMediaCount() {
		return mediaList.size();
	}
	
	public Type getType() {
		return type;
	}
}
