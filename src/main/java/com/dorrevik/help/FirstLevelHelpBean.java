/*
 * Holds one help chapter's title and content, both fixed at construction; HelpAdapter shows the
 * title as a group and the content as that group's only child.
 */
package com.dorrevik.help;

/**
 * 一个帮助章节：标题和内容
 */
public class FirstLevelHelpBean {
	private String title;
	private String content;

	public FirstLevelHelpBean(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
