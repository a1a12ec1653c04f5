package com.landeza.voicemorpher;

import java.io.Serializable;
import java.util.Date;

/**
 * A recorded file shown in the records list.
 */
public final class RecordItem implements Serializable, Comparable {
	private String name;
	private String size;
	private Date date;




	/**
	 * @return the last modification date
	 */
	public final Date getDate() {
		return date;
	}

	/**
	 * @param date the last modification date to set
	 */
	public final void setDate(Date date) {
		this.date = date;
	}

	
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	
	public final String getSize() {
		return size;
	}
	
	public final void setSize(String size) {
		this.size = size;
	}


	/**
	 * To sort list in descending order based on timestamp.
	 */
	public final int compareTo(Object object) {
		// Throws ClassCastException for anything that is not a RecordItem.
		RecordItem t= (RecordItem) object;
		// Operands are swapped so sorting gives the newest first. A null date on either item
		// throws NullPointerException.
		return t.date.compareTo(this.date);
	}

}
