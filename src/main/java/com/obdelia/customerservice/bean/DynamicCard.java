/*
 * A LatestDynamic that also carries an ordered list of child LatestDynamic entries, added one at a
 * time by appendDynamic. Both constructors create the list, so getSubDynamics never returns null;
 * it hands back the live list itself.
 */
package com.obdelia.customerservice.bean;

import java.util.ArrayList;
import java.util.List;

public class DynamicCard extends LatestDynamic {
	private List<LatestDynamic> subDynamics;
	
	public DynamicCard() {
		subDynamics = new ArrayList<LatestDynamic>();
	}

	public DynamicCard(int type, int flag, String updateTime, String title, String publisher, String publishTime,
			String detail, String imageUrl, String videoUrl) {
		super(type, flag, updateTime, title, publisher, publishTime, detail, imageUrl, videoUrl);
		subDynamics = new ArrayList<LatestDynamic>();
	}

	public void appendDynamic(LatestDynamic latestDynamic) {
		subDynamics.add(latestDynamic);
	}

	public List<LatestDynamic> getSubDynamics() {
		return subDynamics;
	}
	
	/**
	 * Equality rests only on update time: two cards match when the other card's update time equals
	 * this one's, and that value must be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof DynamicCard) {
			DynamicCard dynamicCard = (DynamicCard) obj;
			result = dynamicCard.getUpdateTime().equals(getUpdateTime());
		}
		return result;
	}
	
}
