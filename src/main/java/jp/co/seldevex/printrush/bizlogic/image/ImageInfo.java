package jp.co.seldevex.printrush.bizlogic.image;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ImageInfo implements Parcelable, Serializable {
	/** Serial ID. */
	private static final long serialVersionUID = 1L;
	
	/** Path of the image physical file. */
	private String path;
	
	/** Last modified time of the image physical file. */
	private long lastModified;
	
	/** Quantity (number of prints). */
	private int quantity;
	
	
	public static final Parcelable.Creator<ImageInfo> CREATOR
	= new Parcelable.Creator<ImageInfo>() {
		@Override
		public ImageInfo createFromParcel(Parcel source) {
			return new ImageInfo(source);
		}

		@Override
		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};
	
	/**
	 * Fields must be read in the same order writeToParcel writes them: path, lastModified, then
	 * quantity. writeValue boxes the primitives, so they come back as Long and Integer and are
	 * unboxed here.
	 */
	private ImageInfo(Parcel parcel) {
		path = (String) parcel.readValue(ImageInfo.class.getClassLoader());
		lastModified = (Long) parcel.readValue(ImageInfo.class.getClassLoader());
		quantity = (Integer) parcel.readValue(ImageInfo.class.getClassLoader());
	}
	
	
	/**
	 * Creates a image information instance.
	 * @param path Path of the image file.
	 * @param lastModified Last modified time of the image file.
	 * @param quantity Quantity (number of prints).
	 */
	public ImageInfo(String path, long lastModified, int quantity) {
		this.path = path;
		this.lastModified = lastModified;
		this.quantity = quantity;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	
	// Getter/Setter
	
	/**
	 * Returns last modified time.
	 */
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * Returns path of the image physical file in which the information is represented.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns path of the image physical file in which the information
	 * is represented for printing.
	 */
	public String getPathToPrint() {
		return Uri.parse(path).getPath();
	}

	/**
	 * Returns quantity.
	 */
	public int getQuantity() {
		return quantity;
	}

	/**
	 * Sets of last modified time.
	 * @param lastModified Last modified time to set.
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	/**
	 * Sets quantity.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(path);
		dest.writeValue(lastModified);
		dest.writeValue(quantity);
	}
}
