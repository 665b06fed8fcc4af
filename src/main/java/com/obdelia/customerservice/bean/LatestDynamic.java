package com.obdelia.customerservice.bean;

/**
 * 一条最新动态（新闻）：type 1文字 2图文 3视频；flag 0为一批的头条，1为其余各条
 */
public class LatestDynamic {
	private int type;
	private int flag;
	// 所属批次的更新时间（该批第0条的发布时间）
	private String updateTime;
	private String title;
	private String publisher;
	private String publishTime;
	private String detail;
	private String imageUrl;
	private String videoUrl;

	public LatestDynamic() {
	}

	public LatestDynamic(int type, int flag, String updateTime, String title, String publisher, String publishTime,
			String detail, String imageUrl, String videoUrl) {
		this.type = type;
		this.flag = flag;
		this.updateTime = updateTime;
		this.title = title;
		this.publisher = publisher;
		this.publishTime = publishTime;
		this.detail = detail;
		this.imageUrl = imageUrl;
		this.videoUrl = videoUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
