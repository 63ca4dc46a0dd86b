/*
 * Declares a serializable rule that files a bounce into a category. It holds sender, subject and
 * body match texts, each also offered as a compiled java.util.regex Pattern, plus a string id and
 * a string priority.
 */
package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.regex.Pattern;

public interface BounceClassificationRule extends Serializable
{
	public void setCategory(String category);

	public String getCategory();

	public void setId(String id);

	public String getId();

	public void setSender(String sender);

	public String getSender();

	public Pattern getSenderPattern();

	public void setSubjectMatch(String subjectMatch);

	public String getSubjectMatch();

	public Pattern getSubjectMatchPattern();

	public void setBodyMatch(String bodyMatch);

	public String getBodyMatch();

	public Pattern getBodyMatchPattern();

	public void setPriority(String priority);

	public String getPriority();

	public void dump();
}
