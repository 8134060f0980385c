/*
 * Serializable record of one media file's store ID, path, orientation, duration and size.
 */
package jp.co.seldevex.printrush.model;

import java.io.Serializable;

public class MediaData implements Serializable{
	public int    id;
    public String path;
    public int orientation;
    public int duration;
    public long size;
}
